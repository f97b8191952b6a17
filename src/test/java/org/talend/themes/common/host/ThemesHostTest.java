/*
 * Starts the host once with no arguments, so the plug-in runs in UI mode with the default light
 * theme, and checks the weaving hook, the woven ImageDescriptor and the descriptor class, size and
 * centre colour of each icon request. Standard output is captured before start so the mapping-file
 * log lines can be checked. The constants and helpers are shared with the other host tests.
 */
package org.talend.themes.common.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.hooks.weaving.WeavingHook;

/**
 * The plug-in started in Equinox with the example bundle, UI mode and the light default theme.
 */
public class ThemesHostTest {

    /**
     * Base URL of the example bundle's icons folder; tests append a file name.
     */
    static final String ICONS = "platform:/plugin/org.talend.themes.example/icons/";

    static final String STUDIO = "org.talend.themes.common.image.StudioImageDescriptor";

    static final String JFACE_URL = "org.eclipse.jface.resource.URLImageDescriptor";

    /**
     * Colours as 0xRRGGBB, matching rgb's result with the alpha masked off.
     */
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00, MAGENTA = 0xFF00FF;

    private static ThemesHost host;

    private static ByteArrayOutputStream output;

    /**
     * Copies standard output into a buffer from now on, so that a test can read the log.
     */
    static ByteArrayOutputStream captureOutput() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Each byte goes both to the old console and to the buffer, and the print stream flushes
        // automatically; the buffer keeps everything written from here on.
        System.setOut(new PrintStream(new OutputStream() {

            @Override
            public void write(int b) {
                console.write(b);
                buffer.write(b);
            }
        }, true));
        return buffer;
    }

    /**
     * The colour at the centre of the icon's PNG, without alpha.
     */
    static int rgb(ThemesHost.Icon icon) throws Exception {
        java.awt.image.BufferedImage image = ImageIO.read(icon.png().toFile());
        // Only the centre pixel is read, so the icon's edges don't affect the result. Example: for
        // 16x16 the pixel at (8, 8).
        return image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xFFFFFF;
    }

    static void assertIcon(ThemesHost.Icon icon, String descriptorClass, int width, int height, int rgb) throws Exception {
        assertEquals(descriptorClass, icon.descriptorClass());
        assertEquals(width, icon.width());
        assertEquals(height, icon.height());
        assertEquals(rgb, rgb(icon));
    }

    @BeforeAll
    static void start() throws Exception {
        output = captureOutput();
        // No arguments: no theme is stored and no -application is given, unlike the dark and
        // headless tests.
        host = ThemesHost.start();
    }

    @Test
    public void startRegistersWeavingHook() throws Exception {
        ServiceReference<?>[] hooks = host.getContext().getServiceReferences(WeavingHook.class.getName(), null);
        assertNotNull(hooks);
        boolean found = false;
        for (ServiceReference<?> hook : hooks) {
            // Several hooks may be registered; one of them belonging to the plug-in bundle is
            // enough.
            found |= "org.talend.themes.common".equals(hook.getBundle().getSymbolicName());
        }
        assertTrue(found);
    }

    @Test
    public void imageDescriptorIsWoven() throws Exception {
        // The woven class has to declare both _orig methods with the same parameter types as the
        // factories they sit beside.
        assertNotNull(host.imageDescriptor().getDeclaredMethod("createFromURL_orig", URL.class));
        assertNotNull(host.imageDescriptor().getDeclaredMethod("createFromFile_orig", Class.class, String.class));
    }

    @Test
    public void createFromUrlOfMappedIcons() throws Exception {
        // svg.png: target without bundle (defaultTargetBundle), theme alias "light", and
        // overrides.json, loaded later, replaces icons.json's blue PNG
        assertIcon(host.request(ICONS + "svg.png"), STUDIO, 16, 16, GREEN);
        assertIcon(host.request(ICONS + "scaled.png"), STUDIO, 16, 16, YELLOW);
        assertIcon(host.request(ICONS + "mapped.png"), JFACE_URL, 16, 16, BLUE);
        assertIcon(host.request("platform:/plugin/org.talend.themes.example/$nl$/icons/mapped.png"), JFACE_URL, 16, 16, BLUE);
        String entry = host.bundle("org.talend.themes.example").getEntry("icons/mapped.png").toString();
        assertTrue(entry.startsWith("bundleentry://"));
        assertIcon(host.request(entry), JFACE_URL, 16, 16, BLUE);
    }

    @Test
    public void createFromUrlOfUnmappedIcons() throws Exception {
        // An unmapped SVG still becomes a Studio descriptor, here 24x24, while an unmapped PNG
        // stays JFace's URL descriptor.
        assertIcon(host.request(ICONS + "unmapped.svg"), STUDIO, 24, 24, MAGENTA);
        assertIcon(host.request(ICONS + "plain.png"), JFACE_URL, 16, 16, RED);
    }

    @Test
    public void createFromFile() throws Exception {
        assertIcon(host.request("org.eclipse.jface.dialogs.Dialog:images/message_info.png"), STUDIO, 16, 16, GREEN);
        // An SVG target keeps its own 16x12 shape rather than a square.
        ThemesHost.Icon svg = host.request("org.eclipse.help.IHelp:/command_link.svg");
        assertEquals(STUDIO, svg.descriptorClass());
        assertEquals(16, svg.width());
        assertEquals(12, svg.height());
        // No mapping for this file, so JFace's FileImageDescriptor stays in place.
        ThemesHost.Icon unmapped = host.request("org.eclipse.jface.dialogs.Dialog:images/message_warning.png");
        assertEquals("org.eclipse.jface.resource.FileImageDescriptor", unmapped.descriptorClass());
        assertEquals(16, unmapped.width());
    }

    @Test
    public void missingMappingFileIsLoggedAndTheOthersLoad() throws Exception {
        // Requests an icon first so that the mapping files have been loaded by the time the log is
        // read.
        host.request(ICONS + "plain.png");
        String log = output.toString();
        assertTrue(log.contains("Failed to load: org.talend.themes.example, mapping/missing.json"), log);
        assertTrue(log.contains("Loaded icon defination: org.talend.themes.example, mapping/overrides.json"), log);
    }
}
