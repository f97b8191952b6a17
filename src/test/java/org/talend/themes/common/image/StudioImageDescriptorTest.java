/*
 * Tests StudioImageDescriptor without OSGi, on an 8x4 SVG and small blue PNGs made in a temporary
 * folder: sizes at zoom 100 and 200, custom sizes, kept alpha, JFace's missing image for bad
 * input, clone and equality, SVG checking and an SWT Image made on a display. Colours are read
 * back through each ImageData's palette.
 */
package org.talend.themes.common.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SVG and scaled descriptors on tiny images made here.
 */
public class StudioImageDescriptorTest {

    /** 8x4: the left half red, the right half transparent. */
    private static final byte[] SVG = ("<svg xmlns='http://www.w3.org/2000/svg' width='8' height='4'>"
            + "<rect x='0' y='0' width='4' height='4' fill='#ff0000'/></svg>").getBytes(StandardCharsets.UTF_8);

    private static final RGB RED = new RGB(255, 0, 0);

    private static final RGB BLUE = new RGB(0, 0, 255);

    @TempDir
    Path dir;

    private static RGB rgb(ImageData data, int x, int y) {
        // getPixel gives a value in the palette's terms, so it is turned into an RGB through the
        // palette rather than compared raw.
        return data.palette.getRGB(data.getPixel(x, y));
    }

    private StudioImageDescriptor svgFromStream(byte[] bytes) {
        // The supplier makes a fresh stream over the same bytes each time it is called.
        return StudioImageDescriptor.loadSvgDescriptor(
                new SvgImageDataProvider.SvgByteArrayInputStream("test.svg", () -> new ByteArrayInputStream(bytes)));
    }

    private String bluePng(int size) throws Exception {
        // Every pixel is opaque blue; the file is always blue.png, so one call per test is
        // assumed.
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, Color.BLUE.getRGB());
            }
        }
        Path png = dir.resolve("blue.png");
        ImageIO.write(image, "png", png.toFile());
        return png.toUri().toString();
    }

    private static void assertMissingImage(ImageData data) {
        // JFace's missing image: a 6x6 red square
        assertEquals(6, data.width);
        // Point (3, 3) lies inside the 6x6 square.
        assertEquals(RED, rgb(data, 3, 3));
    }

    @Test
    public void svgFromUrlRendersAtSvgSizeKeepingAlpha() throws Exception {
        Path svg = Files.write(dir.resolve("half.svg"), SVG);
        // No custom size, so the SVG's own 8x4 is kept. Pixel (1, 1) is in the red rect (x 0 to 3)
        // and (6, 1) in the empty right half, hence alpha 0.
        ImageData data = StudioImageDescriptor.loadSvgDescriptor(svg.toUri().toURL()).getImageData();
        assertEquals(8, data.width);
        assertEquals(4, data.height);
        assertEquals(RED, rgb(data, 1, 1));
        assertEquals(255, data.getAlpha(1, 1));
        assertEquals(0, data.getAlpha(6, 1));
    }

    @Test
    public void svgFromStreamFollowsCustomSizeAndZoom() {
        StudioImageDescriptor descriptor = svgFromStream(SVG);
        // Zoom 200 doubles the SVG size: 8x4 becomes 16x8.
        ImageData zoomed = descriptor.getImageData(200);
        assertEquals(16, zoomed.width);
        assertEquals(8, zoomed.height);

        // Custom 16x8 at zoom 200 gives 32x16; the red half now spans x 0 to 15, so (4, 8) is red
        // and (28, 8) transparent.
        descriptor.setCustomSize(16, 8);
        ImageData custom = descriptor.getImageData(200);
        assertEquals(32, custom.width);
        assertEquals(16, custom.height);
        assertEquals(RED, rgb(custom, 4, 8));
        assertEquals(0, custom.getAlpha(28, 8));
    }

    @Test
    public void invalidSvgGivesMissingImage() throws Exception {
        assertMissingImage(svgFromStream("not an svg".getBytes(StandardCharsets.UTF_8)).getImageData());
        assertMissingImage(StudioImageDescriptor.loadSvgDescriptor(dir.resolve("none.svg").toUri().toURL()).getImageData());
    }

    @Test
    public void cloneAndEqualsFollowTheProvider() throws Exception {
        StudioImageDescriptor descriptor = svgFromStream(SVG);
        // Equality and hash follow the custom size; resizing the copy leaves the original 8 wide,
        // so the two do not share a size.
        StudioImageDescriptor copy = descriptor.clone();
        assertEquals(descriptor, copy);
        assertEquals(descriptor.hashCode(), copy.hashCode());
        copy.setCustomSize(16, 16);
        assertNotEquals(descriptor, copy);
        assertEquals(8, descriptor.getImageData().width);
        // Scaled descriptors differ by source URL even at equal size, and stream providers by
        // their bytes even under the same name.
        assertNotEquals(StudioImageDescriptor.loadScaledImageDescriptor("file:/a.png", 4, 4),
                StudioImageDescriptor.loadScaledImageDescriptor("file:/b.png", 4, 4));
        assertNotEquals(new SvgImageDataProvider.SvgByteArrayInputStream("", () -> new ByteArrayInputStream(SVG)),
                new SvgImageDataProvider.SvgByteArrayInputStream("", () -> new ByteArrayInputStream(new byte[0])));
    }

    @Test
    public void scaledImageIsRescaledTimesZoom() throws Exception {
        // Custom 8x6 at zoom 200 gives 16x12 from a 4x4 source; (8, 6) is the centre, blue and
        // opaque.
        ImageData data = StudioImageDescriptor.loadScaledImageDescriptor(bluePng(4), 8, 6).getImageData(200);
        assertEquals(16, data.width);
        assertEquals(12, data.height);
        assertEquals(BLUE, rgb(data, 8, 6));
        assertEquals(255, data.getAlpha(8, 6));
    }

    @Test
    public void scaledImageAtItsSizeOrUnreadable() throws Exception {
        // Scaling to the source's own 4x4 keeps it as it is; a missing file and text that is not a
        // URL both give the missing image.
        ImageData same = StudioImageDescriptor.loadScaledImageDescriptor(bluePng(4), 4, 4).getImageData();
        assertEquals(4, same.width);
        assertEquals(BLUE, rgb(same, 2, 2));
        assertMissingImage(StudioImageDescriptor.loadScaledImageDescriptor(dir.resolve("none.png").toUri().toString(), 4, 4)
                .getImageData());
        assertMissingImage(StudioImageDescriptor.loadScaledImageDescriptor("no url", 4, 4).getImageData());
    }

    @Test
    public void isValidSvg() {
        // Well-formed SVG markup passes, while an HTML start tag does not.
        assertTrue(JSVGImageDataProvider.isValidSVG(SVG));
        assertFalse(JSVGImageDataProvider.isValidSVG("<html>".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void createImageOnDisplay() {
        // Needs a working SWT display; the image is disposed in finally because SWT images hold
        // native resources.
        Display display = Display.getDefault();
        Image image = svgFromStream(SVG).createImage(true, display);
        try {
            assertEquals(8, image.getBounds().width);
            assertEquals(4, image.getBounds().height);
            assertEquals(RED, rgb(image.getImageData(), 1, 1));
        } finally {
            image.dispose();
        }
    }
}
