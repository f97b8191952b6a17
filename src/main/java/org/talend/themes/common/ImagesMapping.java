/*
 * Resolves a requested image to the themed replacement declared in JSON mapping files. The request
 * is given either as a bundle symbolic name and path, or as a platform, bundleentry or
 * bundleresource URL. One lazily created instance reads the current theme id at construction. It
 * then loads every mapping file listed in bundle manifests, starting with this plugin's own bundle
 * so that other bundles can override its entries. Lookups pick the target for the current theme,
 * except that before the workbench runs most images use the default light theme, and they return a
 * URL string plus an optional scaled size.
 */
package org.talend.themes.common;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.talend.themes.common.bean.ImageMappingBean;
import org.talend.themes.common.bean.ImagesMappingConf;
import org.talend.themes.common.bean.SourceImageBean;
import org.talend.themes.common.bean.TargetImageBean;

public class ImagesMapping {

    private static final Logger LOG = Logger.getLogger(ImagesMapping.class);

    /**
     * Maps each source image to its definition, whose targets are re-keyed by theme id during
     * loading; only loadMapping fills it.
     */
    private Map<SourceImageBean, ImageMappingBean> mapping;

    /**
     * Maps a bundle id, as a decimal string, to its symbolic name; built by the first URL lookup
     * that needs it.
     */
    private Map<String, String> bundleIdMap;

    /**
     * Theme id chosen at construction; if it is null or blank, every lookup returns null.
     */
    private String curThemeId;

    private static volatile ImagesMapping inst;

    /** For debug only */
    private Set<String> imagePaths = null;

    /**
     * Cached only once true; null means the state is not yet known.
     */
    private static Boolean isWorkbenchLoaded;

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to other
     * threads. The constructor reads the plugin's bundle and bundle context, so the first call
     * must come after the plugin has started.
     */
    public static ImagesMapping get() {
        if (inst == null) {
            synchronized (ImagesMapping.class) {
                if (inst == null) {
                    inst = new ImagesMapping();
                }
            }
        }
        return inst;
    }

    /**
     * Order matters: the theme id is read first, and the plugin's own mappings load before those
     * of other bundles, so the others replace any duplicate sources.
     */
    private ImagesMapping() {
        mapping = new HashMap<SourceImageBean, ImageMappingBean>();
        checkThemeId();
        if (Constants.isTalendThemeDebug()) {
            imagePaths = new HashSet<>();
        }
        // loading
        long t1 = System.currentTimeMillis();
        loadMapping(TalendThemesCommonPlugin.getDefault().getBundle());
        long t2 = System.currentTimeMillis();
        loadMappingFromOtherBundles();
        long t3 = System.currentTimeMillis();
        if (Constants.isTalendThemeDebug()) {
            LOG.info("\n\n=====================\nTheme icon loading time\ndefault: " + (t2 - t1) + "\nothers: " + (t3 - t2) + "\n=====================");
        }
    }

    /**
     * Reads the comma-separated resource list in the manifest header. For example " a.json,
     * ,b.json" gives a.json and b.json after trimming and skipping blanks. Each file is loaded on
     * its own: a missing resource or a parse error is logged, and the next file is still tried.
     */
    public void loadMapping(Bundle bundle) {
        Dictionary<String, String> headers = bundle.getHeaders();
        if (headers == null) {
            return;
        }
        String mappingFiles = headers.get(Constants.MANIFEST_STUDIO_ICON_MAPPING);
        if (Utils.isBlank(mappingFiles)) {
            return;
        }

        String[] files = mappingFiles.split(",");
        String bundleName = bundle.getSymbolicName();
        for (String mappingFile : files) {
            try {
                mappingFile = mappingFile.trim();
                if (!Utils.isBlank(mappingFile)) {
                    URL resource = bundle.getResource(mappingFile);
                    if (resource == null) {
                        throw new FileNotFoundException("Can't find file " + mappingFile + " from " + bundleName);
                    }
                    try (InputStream in = resource.openStream()) {
                        loadMapping(bundleName, in);
                        LOG.info("Loaded icon defination: " + bundleName + ", " + mappingFile);
                    }
                }
            } catch (Throwable e) {
                LOG.error("Failed to load: " + bundleName + ", " + mappingFile, e);
            }
        }
    }

    /**
     * Skips this plugin's own bundle, which the constructor has already loaded. Other bundles load
     * in the order the framework lists them, so for a source defined twice the last one listed
     * wins.
     */
    private void loadMappingFromOtherBundles() {
        Bundle[] bundles = TalendThemesCommonPlugin.getDefault().getBundleContext().getBundles();
        for (Bundle bundle : bundles) {
            String bundleName = bundle.getSymbolicName();
            if (TalendThemesCommonPlugin.PLUGIN_ID.equals(bundleName)) {
                continue;
            }
            loadMapping(bundle);
        }
    }

    /**
     * Parses one JSON mapping file with Jackson and merges it into mapping. Each target's theme
     * key is translated through the file's themes table, and keys missing from that table are kept
     * as ids: themes {dark: X} turns a target under dark into one under X. Targets without a
     * bundle name take the file's default target bundle. The beans are changed in place.
     */
    public void loadMapping(String bundleName, InputStream in) throws Exception {

        ImagesMappingConf mappingConf = new ObjectMapper().readValue(in, ImagesMappingConf.class);
        Map<String, String> themes = mappingConf.getThemes();
        String defaultTargetBundle = mappingConf.getDefaultTargetBundle();

        List<ImageMappingBean> mappingList = mappingConf.getMappings();
        for (ImageMappingBean mappingBean : mappingList) {
            Map<String, TargetImageBean> tarImages = mappingBean.getTarImages();
            if (tarImages != null) {
                // change from theme key to theme id
                Map<String, TargetImageBean> newTarImages = new HashMap<String, TargetImageBean>();
                tarImages.forEach((k, v) -> {
                    if (Utils.isBlank(v.getBundleName())) {
                        v.setBundleName(defaultTargetBundle);
                    }
                    String theme = themes.getOrDefault(k, k);
                    // If two keys translate to the same theme id, the later one is kept and an
                    // error is logged.
                    TargetImageBean existing = newTarImages.put(theme, v);
                    if (existing != null) {
                        LOG.error("Duplicated theme defination: " + mappingBean);
                    }
                });
                mappingBean.setTarImages(newTarImages);
            }
            // A source already mapped, in this file or an earlier one, is replaced by this
            // definition and a warning is logged.
            ImageMappingBean existingBean = mapping.put(mappingBean.getSrcImage(), mappingBean);
            if (existingBean != null) {
                mapping.remove(existingBean.getSrcImage());
                mapping.put(mappingBean.getSrcImage(), mappingBean);
                LOG.warn("Duplicate image defination in: " + bundleName + ", Src: " + mappingBean.getSrcImage().toString());
            }
        }
    }

    /**
     * When no theme preference is stored, falls back to the default dark or light theme id
     * according to the system appearance. Any exception is logged only in debug mode and leaves
     * whatever value was set, possibly null, which disables every lookup.
     */
    private void checkThemeId() {
        try {
            final IEclipsePreferences pref = InstanceScope.INSTANCE.getNode(Constants.THEMES_PREF_ID);
            curThemeId = pref.get(Constants.KEY_THEME_ID, null);
            if (curThemeId == null || curThemeId.trim().isEmpty()) {
                if (Display.isSystemDarkTheme()) {
                    curThemeId = Constants.DEFAULT_DARK_THEME_ID;
                } else {
                    curThemeId = Constants.DEFAULT_LIGHT_THEME_ID;
                }
            }
        } catch (Throwable e) {
            if (Constants.isTalendThemeDebug()) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Splits a URL into bundle name and path. For platform:/plugin/org.example/$nl$/icons/a.png
     * the $nl$/ segment is removed, giving bundle org.example and path icons/a.png. Null input,
     * and URLs that cannot be resolved to a bundle, give null.
     */
    public MappingResult getMapping(URL platformUrl) {
        if (platformUrl == null) {
            return null;
        }
        String str = platformUrl.toString();
        if (str.startsWith(Constants.PLATFORM_URI_PREFIX)) {
            str = str.replace("$nl$/", "");
            String subStr = str.substring(Constants.PLATFORM_URI_PREFIX.length());
            int index = subStr.indexOf("/");
            // A URL with no slash or that ends right after the bundle name has no path to map.
            if (index < 0 || subStr.length() <= index + 1) {
                return null;
            }
            String bundleName = subStr.substring(0, index);
            String path = subStr.substring(index + 1);
            return getMapping(bundleName, path);
        } else if (str.startsWith(Constants.BUNDLE_ENTRY_URI_PREFIX) || str.startsWith(Constants.BUNDLE_RESOURCE_URI_PREFIX)) {
            Map<String, String> bdMap = getBundleIdMap();
            String bundleName = null;
            if (bdMap != null) {
                // The part of the host before the first dot is taken as the bundle id, so a host
                // of 42.1 yields 42. The id map turns it into a symbolic name; an unknown id gives
                // null.
                String bid = platformUrl.getHost().split("[.]")[0];
                bundleName = bdMap.get(bid);
                if (!Utils.isBlank(bundleName)) {
                    String path = platformUrl.getPath();
                    return getMapping(bundleName, path);
                }
            }
        } else if (str.startsWith(Constants.FILE_URI_PREFIX)) {
            if (Constants.isTalendThemeDebug()) {
                LOG.error("to be implemented: " + platformUrl.toString());
            }
        } else if (str.startsWith(Constants.JEEEYUL_URI_PREFIX)) {
            if (Constants.isTalendThemeDebug()) {
                LOG.error("to be implemented: " + platformUrl.toString());
            }
        } else {
            LOG.error("to be checked: " + platformUrl.toString());
        }

        return null;
    }

    /**
     * Built once from the bundles installed at that moment; bundles installed later are never
     * added, so their URLs never map.
     */
    private Map<String, String> getBundleIdMap() {
        if (bundleIdMap == null) {
            Map<String, String> map = new HashMap<>();
            Bundle[] bundles = TalendThemesCommonPlugin.getDefault().getBundleContext().getBundles();
            for (Bundle bundle : bundles) {
                map.put(String.valueOf(bundle.getBundleId()), bundle.getSymbolicName());
            }
            bundleIdMap = map;
        }
        return bundleIdMap;
    }

    /**
     * Normalises the path so it has no leading slash, then looks it up first without and then with
     * a leading slash, since mapping files may write either form. The size comes from the target's
     * scale size and may be null.
     */
    public MappingResult getMapping(String bundleName, String path) {
        if (Utils.isBlank(curThemeId) || Utils.isBlank(bundleName) || Utils.isBlank(path)) {
            return null;
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // Debug mode only: records every requested path.
        if (imagePaths != null) {
            imagePaths.add(bundleName + "/" + path);
        }

        SourceImageBean imageBean = new SourceImageBean();
        imageBean.setBundleName(bundleName);
        imageBean.setImagePath(path);

        ImageMappingBean mappingBean = mapping.get(imageBean);
        if (mappingBean == null) {
            imageBean.setImagePath("/" + path);
            mappingBean = mapping.get(imageBean);
        }

        if (mappingBean != null) {
            // The theme key is taken from the stored source bean, whose life cycle came from the
            // mapping file; the lookup bean carries only the bundle and path.
            Map<String, TargetImageBean> tarImages = mappingBean.getTarImages();
            // The target is chosen by theme key; a mapping with no targets or no entry for that key
            // yields null.
            TargetImageBean tarImageBean = tarImages == null ? null : tarImages.get(getThemeKey(mappingBean.getSrcImage()));
            if(tarImageBean == null) {
                return null;
            }
            String url = Utils.getPlatformUriPath(tarImageBean);
            return new MappingResult(url, Utils.readSize(tarImageBean.getScaleSize()));
        }
        return null;
    }

    /**
     * Before the workbench is running, only images marked for all life cycles use the current theme; the rest use
     * the default light theme.
     */
    private String getThemeKey(SourceImageBean imageBean) {
        if (!isWorkbenchLoaded() && !SourceImageBean.LifeCycle.ALL.equals(imageBean.getLifeCycle())) {
            return Constants.DEFAULT_LIGHT_THEME_ID;
        }
        return curThemeId;
    }

    /**
     * Caches only a true answer; while the workbench is not yet running, each call asks again. If
     * the check throws, the workbench is treated as loaded from then on.
     */
    private static boolean isWorkbenchLoaded() {
        if (isWorkbenchLoaded == null) {
            try {
                if (!PlatformUI.isWorkbenchRunning()) {
                    return false;
                }
                isWorkbenchLoaded = true;
            } catch (Throwable e) {
                LOG.error(e, e);
                isWorkbenchLoaded = true;
            }
        }
        return isWorkbenchLoaded;
    }

    /**
     * Holds the mapped target URL as a string plus an optional size; with a null size,
     * ImageDescriptorPatch uses the URL as it is instead of scaling.
     */
    public static class MappingResult {

        private String url;

        private Point customSize;

        public MappingResult(String url, Point customSize) {
            this.url = url;
            this.customSize = customSize;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Point getCustomSize() {
            return customSize;
        }

        public void setCustomSize(Point customSize) {
            this.customSize = customSize;
        }
    }

}
