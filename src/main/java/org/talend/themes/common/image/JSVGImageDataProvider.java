/*
 * Rasterizes an SVG into SWT ImageData at a requested zoom, using the JSVG library. getImageData
 * opens a stream through the SvgInputStream held by the parent class and parses it with one shared
 * SVGLoader. It then sizes a BufferedImage from either the SVG's own size or the custom size,
 * paints the document onto it with quality rendering hints, and hands the raster to the inherited
 * convert. Any failure is logged and replaced by the missing-image data at the same zoom, and a
 * stream that was opened is closed on every path. isValidSVG runs the same parse as a static check
 * on raw bytes.
 */
package org.talend.themes.common.image;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.FloatSize;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.talend.themes.common.Constants;

/**
 * {@code JSVGImageDataProvider} is a data provider for drawing SVG images.
 *
 */
@SuppressWarnings("restriction")
public class JSVGImageDataProvider extends SvgImageDataProvider {

    private static final Logger LOG = Logger.getLogger(JSVGImageDataProvider.class);

    /**
     * When true, getImageData logs how long each load took and isValidSVG logs parse failures.
     */
    private static boolean DEBUG = Constants.isTalendThemeDebug();

    /**
     * One loader is shared by every instance and by the static validity check.
     */
    private static final SVGLoader SVG_LOADER = new SVGLoader();

    /**
     * Map.of builds an immutable map, so the hints applied to every Graphics2D cannot be changed
     * at runtime.
     */
    private static final Map<RenderingHints.Key, Object> RENDERING_HINTS = Map.of(RenderingHints.KEY_ANTIALIASING, // Antialias graphics...
            RenderingHints.VALUE_ANTIALIAS_ON, //
            RenderingHints.KEY_ALPHA_INTERPOLATION, // Alpha blending...
            RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY, //
            RenderingHints.KEY_COLOR_RENDERING, // Color rendering...
            RenderingHints.VALUE_COLOR_RENDER_QUALITY, //
            RenderingHints.KEY_DITHERING, // Color dithering...
            RenderingHints.VALUE_DITHER_DISABLE, //
            RenderingHints.KEY_FRACTIONALMETRICS, // Fractional metrics...
            RenderingHints.VALUE_FRACTIONALMETRICS_ON, //
            RenderingHints.KEY_INTERPOLATION, // Image interpolation...
            RenderingHints.VALUE_INTERPOLATION_BICUBIC, //
            RenderingHints.KEY_RENDERING, // Perceptual rendering mode...
            RenderingHints.VALUE_RENDER_QUALITY, //
            RenderingHints.KEY_STROKE_CONTROL, // Stroke normalization...
            RenderingHints.VALUE_STROKE_PURE, //
            RenderingHints.KEY_TEXT_ANTIALIASING, // Antialias text...
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON //
    );

    /**
     * @param imgUrl URL of the SVG image
     */
    JSVGImageDataProvider(URL imgUrl) {
        super(new UrlSvgInputStream(imgUrl));
    }

    JSVGImageDataProvider(SvgInputStream in) {
        super(in);
    }

    /**
     * Stores a custom size in the parent. getImageData uses it only when both width and height are
     * positive; otherwise the SVG's own size is kept.
     */
    JSVGImageDataProvider(SvgInputStream in, int width, int height) {
        super(in);
        setCustomSize(width, height);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.swt.graphics.ImageDataProvider#getImageData(int)
     */
    @Override
    public ImageData getImageData(int zoom) {
        // Start time for the DEBUG timing that is logged in the finally block.
        long t1 = System.currentTimeMillis();

        InputStream inStream = null;
        try {
            inStream = openInputStream();
            // Check the SVG
            SVGDocument svgDocument = loadSVG(inStream);
            // SWT.error throws, and the catch below turns that into the missing image.
            if (svgDocument == null) {
                SWT.error(SWT.ERROR_INVALID_IMAGE);
            }
            // Create an image to paint on
            FloatSize sourceImageSize = svgDocument.size(); // SVG size...
            float svgW = (float) sourceImageSize.getWidth();
            float svgH = (float) sourceImageSize.getHeight();

            // The zoom is a percentage, so 100 gives a factor of 1.0 and 200 gives 2.0.
            float scalingFactor = zoom / 100f;

            float width = svgW;
            float height = svgH;
            if (getCustomWidth() > 0 && getCustomHeight() > 0) {
                width = getCustomWidth();
                height = getCustomHeight();
            }

            // Example: a 16x16 SVG at zoom 200 with no custom size gives 32x32; with a custom
            // 24x24 at zoom 150 it gives 36x36.
            int targetImageWidth = Math.round(width * scalingFactor);
            int targetImageHeight = Math.round(height * scalingFactor);

            BufferedImage rasterizedImage = new BufferedImage(targetImageWidth, targetImageHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = null;
            try {
                // Create the Graphics2D to paint the SVG on the
                // paint surface.
                g = rasterizedImage.createGraphics();
                // Set up the rendering hints.
                g.setRenderingHints(RENDERING_HINTS);
                // The scale maps SVG units onto the target pixels. A 16-unit-wide SVG drawn into
                // 36 pixels uses 2.25, and any rounding of the target size is absorbed here.
                float scaleX = targetImageWidth / svgW;
                float scaleY = targetImageHeight / svgH;
                g.scale(scaleX, scaleY);
                // Paint the image
                svgDocument.render(null, g);
            } finally {
                // The graphics context is disposed even if rendering throws.
                if (g != null) {
                    g.dispose();
                }
            }
            return super.convert(rasterizedImage);
        } catch (Throwable e) {
            LOG.error(e, e);
        } finally {
            try {
                if (inStream != null) {
                    closeInputStream(inStream);
                }
            } catch (Throwable e) {
                LOG.error(e, e);
            }
            if (DEBUG) {
                long t2 = System.currentTimeMillis();
                LOG.info("*** SVG loading time: " + (t2 - t1));
            }
        }
        // Reached only after an exception, since the success path returns inside the try.
        return ImageDescriptor.getMissingImageDescriptor().getImageData(zoom);
    }

    /**
     * Parses the bytes with the shared loader and returns true only when a document is produced.
     * An IOException yields false; other exceptions are not caught here.
     */
    public static boolean isValidSVG(byte[] bytes) {
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
            SVGDocument svgDocument = SVG_LOADER.load(inputStream, null, LoaderContext.createDefault());
            return svgDocument != null;
        } catch (IOException ioe) {
            if (DEBUG) {
                LOG.error(ioe);
            }
        }
        return false;
    }

    /**
     * Loads a SVG document.
     *
     * @param inputStream inputStream to read
     * @return the loaded {@link SVGDocument}, or <code>null</code> if it could not be loaded
     */
    private SVGDocument loadSVG(InputStream inputStream) {
        // Each call gets a new default LoaderContext.
        return SVG_LOADER.load(inputStream, null, LoaderContext.createDefault());
    }

}
