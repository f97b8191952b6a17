/*
 * Shared string keys and defaults for the theme and icon code: the preference node and key that
 * hold the chosen theme id, the URI scheme prefixes recognised when mapping image URLs, fallback
 * light and dark theme ids, and the manifest header that names icon mapping files.
 */
package org.talend.themes.common;

public class Constants {

    public final static String THEMES_PREF_ID = "org.eclipse.e4.ui.css.swt.theme";
    public static final String KEY_THEME_ID = "themeid";

    public static final String PLATFORM_URI_PREFIX = "platform:/plugin/";
    public static final String BUNDLE_ENTRY_URI_PREFIX = "bundleentry://";
    public static final String BUNDLE_RESOURCE_URI_PREFIX = "bundleresource://";
    public static final String JEEEYUL_URI_PREFIX = "jeeeyul://";
    public static final String FILE_URI_PREFIX = "file:";

    public final static String DEFAULT_LIGHT_THEME_ID = "org.talend.themes.css.talend.default";
    public final static String DEFAULT_DARK_THEME_ID = "org.eclipse.e4.ui.css.theme.e4_dark";

    /**
     * Reads the JVM system property talend.studio.theme.debug; only the value true, in any case,
     * turns on the extra debug logging.
     */
    public static boolean isTalendThemeDebug() {
        return Boolean.getBoolean("talend.studio.theme.debug");
    }
    
    public static class App {
        public static final String COMMANDLINE = "org.talend.commandline.CommandLine";
        public static final String UPGRADE_COMMANDLINE = "org.talend.studiolite.p2.featmanage.UpgradeCommandlineApplication";
    }
    
    public static final String MANIFEST_STUDIO_ICON_MAPPING = "Studio-IconMapping";

}
