/*
 * Starts the host as the command-line application and checks that the plug-in then leaves JFace
 * alone: the skip is logged, no weaving hook service exists, ImageDescriptor declares no _orig
 * methods, and mapped.png comes back as JFace's own URL descriptor in red instead of the blue it
 * has when the plug-in is active.
 */
package org.talend.themes.common.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.hooks.weaving.WeavingHook;

/**
 * Started as the command line application: no hook, icons stay JFace's own.
 */
public class HeadlessTest {

    private static ThemesHost host;

    private static ByteArrayOutputStream output;

    @BeforeAll
    static void start() throws Exception {
        output = ThemesHostTest.captureOutput();
        // The -application argument is handed straight to the framework by start.
        host = ThemesHost.start("-application", "org.talend.commandline.CommandLine");
    }

    @Test
    public void skipsIconLoader() throws Exception {
        assertTrue(output.toString().contains("Skipped icon loader in headless mode."), output.toString());
        // OSGi returns null, not an empty array, when no service matches.
        assertNull(host.getContext().getServiceReferences(WeavingHook.class.getName(), null));
        for (Method method : host.imageDescriptor().getDeclaredMethods()) {
            assertFalse(method.getName().endsWith("_orig"), method.getName());
        }
        ThemesHost.Icon icon = host.request(ThemesHostTest.ICONS + "mapped.png");
        assertEquals(ThemesHostTest.JFACE_URL, icon.descriptorClass());
        assertEquals(ThemesHostTest.RED, ThemesHostTest.rgb(icon));
    }
}
