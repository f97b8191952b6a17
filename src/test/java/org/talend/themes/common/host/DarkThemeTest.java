/*
 * Starts the host once with the e4 dark theme id and debug mode on, then checks which icons follow
 * the theme and that load times are logged. The debug property is set and standard output is
 * captured before the host starts, so the plug-in's output from start-up on lands in the buffer.
 */
package org.talend.themes.common.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The dark theme stored before the first icon, in debug mode.
 */
public class DarkThemeTest {

    private static ThemesHost host;

    private static ByteArrayOutputStream output;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("talend.studio.theme.debug", "true");
        output = ThemesHostTest.captureOutput();
        host = ThemesHost.start("--theme", "org.eclipse.e4.ui.css.theme.e4_dark");
    }

    @Test
    public void onlyLifeCycleAllFollowsThemeBeforeWorkbench() throws Exception {
        // all.png comes out white under the dark theme, while startup.png keeps the blue it has in
        // the light mapping.
        assertEquals(0xFFFFFF, ThemesHostTest.rgb(host.request(ThemesHostTest.ICONS + "all.png")));
        assertEquals(ThemesHostTest.BLUE, ThemesHostTest.rgb(host.request(ThemesHostTest.ICONS + "startup.png")));
    }

    @Test
    public void debugLogsTimes() throws Exception {
        // An unmapped SVG goes through both the theme lookup and SVG loading, so both timings
        // should appear.
        host.request(ThemesHostTest.ICONS + "unmapped.svg");
        String log = output.toString();
        assertTrue(log.contains("Theme icon loading time"), log);
        assertTrue(log.contains("SVG loading time"), log);
    }
}
