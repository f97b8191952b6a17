/*
 * Loads a raster image from a URL string and delivers it at a custom size multiplied by the zoom.
 * getImageData first decodes the image to learn its dimensions. If they already match the target,
 * it re-reads the URL so SWT decodes the original bytes; otherwise it scales the decoded image
 * bilinearly and converts it through the parent. Every failure is logged and answered with the
 * missing-image data.
 */
package org.talend.themes.common.image;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.ImageData;

/**
 * {@code ScaledImageDataProvider} is a data provider for drawing scaled images.
 *
 */
public class ScaledImageDataProvider extends StudioImageDataProvider {

    private static final Logger LOG = Logger.getLogger(ScaledImageDataProvider.class);

    private String imgUrl;

    /**
     * The width and height are stored in the parent and read back in getImageData as the target
     * size at zoom 100.
     */
    ScaledImageDataProvider(String imgUrl, int width, int height) {
        this.imgUrl = imgUrl;
        setCustomSize(width, height);
    }

    private String getImageUrl() {
        return this.imgUrl;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.swt.graphics.ImageDataProvider#getImageData(int)
     */
    @Override
    public ImageData getImageData(int zoom) {
        ImageData imageData = null;
        try {
            URL url = new URL(getImageUrl());
            try (InputStream in = url.openStream()) {
                BufferedImage img = ImageIO.read(in);
                int width = img.getWidth();
                int height = img.getHeight();
                // Float arithmetic to avoid integer division
                float x = 1.0f * zoom / 100.0f * getCustomWidth();
                float y = 1.0f * zoom / 100.0f * getCustomHeight();
                // Check if we need to rescale
                if (width == x && height == y) {
                    // A second stream is opened because ImageIO.read has already consumed the
                    // first one.
                    try (InputStream input = url.openStream()) {
                        if (input != null) {
                            imageData = new ImageData(input);
                        }
                    } catch (SWTException t) {
                        // The rethrown SWTException is caught by the enclosing catch, logged, and
                        // ends in the missing image.
                        throw t;
                    } catch (Throwable t) {
                        LOG.error(t, t);
                    }
                } else {
                    // The casts truncate, so a target of 22.5 becomes 22 pixels.
                    BufferedImage newImg = new BufferedImage((int) x, (int) y, BufferedImage.TYPE_INT_ARGB);

                    AffineTransform at = new AffineTransform();
                    // Example: a 64x64 source for a 32x32 target scales by 0.5 on each axis.
                    float rateX = x / width;
                    float rateY = y / height;
                    at.scale(rateX, rateY);
                    AffineTransformOp scaleOp = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
                    newImg = scaleOp.filter(img, newImg);

                    imageData = super.convert(newImg);
                }
            } catch (Throwable t) {
                LOG.error(t, t);
            }
        } catch (MalformedURLException e) {
            LOG.error(e, e);
        }
        if (imageData != null) {
            return imageData;
        }
        return ImageDescriptor.getMissingImageDescriptor().getImageData(zoom);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Combines the parent's hash with the URL string, so providers for different URLs hash
        // differently even when the parent state is equal.
        result = prime * result + Objects.hash(this.imgUrl);
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The parent's comparison runs first; the URL strings are compared only if it succeeds.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ScaledImageDataProvider other = (ScaledImageDataProvider) obj;
        return Objects.equals(this.imgUrl, other.imgUrl);
    }

}
