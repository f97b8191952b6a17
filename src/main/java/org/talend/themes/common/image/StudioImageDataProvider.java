package org.talend.themes.common.image;

import java.awt.image.BufferedImage;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.graphics.PaletteData;

/**
 * {@code StudioImageDataProvider} is the base of the data providers behind a
 * {@link StudioImageDescriptor}: it holds the custom size and turns rendered images into SWT image
 * data.
 *
 */
public abstract class StudioImageDataProvider implements ImageDataProvider, Cloneable {

    /**
     * Size at zoom 100; {@link StudioImageDescriptor#SIZE_DEFAULT} keeps the image's own size.
     */
    private int customWidth = StudioImageDescriptor.SIZE_DEFAULT;

    private int customHeight = StudioImageDescriptor.SIZE_DEFAULT;

    /**
     * Set a custom size
     *
     * @param width the width or {@link StudioImageDescriptor#SIZE_DEFAULT}
     * @param height the height or {@link StudioImageDescriptor#SIZE_DEFAULT}
     */
    public void setCustomSize(int width, int height) {
        this.customWidth = width;
        this.customHeight = height;
    }

    public int getCustomWidth() {
        return this.customWidth;
    }

    public int getCustomHeight() {
        return this.customHeight;
    }

    /**
     * Converts an ARGB image into 24-bit SWT image data, with the alpha channel kept as alpha data.
     *
     * @param image the rendered image
     * @return the image data of the same size
     */
    protected ImageData convert(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        ImageData imageData = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
        int[] argb = new int[width];
        int[] pixels = new int[width];
        byte[] alphas = new byte[width];
        for (int y = 0; y < height; y++) {
            image.getRGB(0, y, width, 1, argb, 0, width);
            for (int x = 0; x < width; x++) {
                pixels[x] = argb[x] & 0xFFFFFF;
                alphas[x] = (byte) (argb[x] >>> 24);
            }
            imageData.setPixels(0, y, width, pixels, 0);
            imageData.setAlphas(0, y, width, alphas, 0);
        }
        return imageData;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#clone()
     */
    @Override
    public StudioImageDataProvider clone() {
        try {
            // A shallow copy: the image source is shared, the custom size is copied.
            return (StudioImageDataProvider) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.customWidth;
        result = prime * result + this.customHeight;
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
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        StudioImageDataProvider other = (StudioImageDataProvider) obj;
        return this.customWidth == other.customWidth && this.customHeight == other.customHeight;
    }

}
