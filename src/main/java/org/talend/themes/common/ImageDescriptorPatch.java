/*
 * Redirects image descriptor creation to theme-specific icons. apply receives a factory name and
 * an options map whose PARAMS entry holds that factory's arguments. It answers with a map whose
 * METHOD entry is either "return", with a ready descriptor in PARAMS, or a factory name together
 * with the arguments to call it with. Both handlers ask ImagesMapping for a mapped target: an SVG
 * target is loaded as a vector descriptor, a target with a custom size is loaded scaled, and
 * otherwise the mapped URL replaces the original. When no mapping applies or loading fails, the
 * original arguments come back, except that unmapped SVG sources are still loaded as vector
 * descriptors.
 */
package org.talend.themes.common;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.internal.loader.ModuleClassLoader;
import org.eclipse.swt.graphics.Point;
import org.osgi.framework.Bundle;
import org.talend.themes.common.image.StudioImageDescriptor;
import org.talend.themes.common.image.SvgImageDataProvider;

public class ImageDescriptorPatch implements BiFunction<String, Map<String, Object>, Map<String, Object>> {

    private static final Logger LOG = Logger.getLogger(ImageDescriptorPatch.class);

    /**
     * Key used both in the incoming options and in the result map for the argument list.
     */
    private static final String PARAMS = "PARAMS";

    /**
     * Result key that names the next step: "return" or a factory method name.
     */
    private static final String METHOD = "METHOD";

    private static final String SVG_SUFFIX = ".svg";

    /**
     * Unchecked cast; a value that is not a List surfaces as a ClassCastException, which apply
     * catches.
     */
    private List<Object> getParams(Map<String, Object> options) {
        return (List<Object>) options.get(PARAMS);
    }

    /**
     * Handles createFromFile(location, filename). The mapping source bundle is found through the
     * OSGi module class loader of location's class. A null location, or a class from any other
     * loader, gives no bundle name, so the mapping lookup is skipped and only the SVG check and
     * the default remain.
     */
    private Map<String, Object> mapCreateFromFile(final Class<?> location, final String filename) {
        Map<String, Object> map = new HashMap<>();

        String symbolicName = null;
        if (location != null) {
            ClassLoader classLoader = location.getClassLoader();
            if (classLoader instanceof ModuleClassLoader) {
                Bundle bundle = ((ModuleClassLoader) classLoader).getBundle();
                if (bundle != null) {
                    symbolicName = bundle.getSymbolicName();
                }
            }
        }
        if (!Utils.isBlank(symbolicName)) {
            ImagesMapping.MappingResult mappingResult = null;
            if (location != null) {
                // A leading slash marks a bundle-root path, which getMapping strips. A relative
                // name is resolved against the class's package, so package org.example.ui with
                // icons/a.png gives org/example/ui/icons/a.png.
                if (filename.startsWith("/")) {
                    mappingResult = ImagesMapping.get().getMapping(symbolicName, filename);
                } else {
                    String fullPath = location.getPackageName().replaceAll("[.]", "/") + "/" + filename;
                    mappingResult = ImagesMapping.get().getMapping(symbolicName, fullPath);
                }
            } else {
                mappingResult = ImagesMapping.get().getMapping(symbolicName, filename);
            }
            if (mappingResult != null) {
                String mapping = mappingResult.getUrl();

                // The extension check ignores case, so targets ending in .SVG also go to the
                // vector loader.
                if (mapping.toLowerCase().endsWith(SVG_SUFFIX)) {
                    try {
                        URL svgUrl = new URL(mapping);
                        StudioImageDescriptor descriptor = StudioImageDescriptor.loadSvgDescriptor(svgUrl);
                        map.put(METHOD, "return");
                        map.put(PARAMS, Arrays.asList(descriptor));
                        return map;
                    } catch (Throwable e) {
                        LOG.error(e.getMessage(), e);
                    }
                } else {

                    // The custom size comes from the target's scale size. When it is set, the
                    // raster target is loaded scaled instead of being handed back as a URL.
                    Point customSize = mappingResult.getCustomSize();
                    if (customSize != null) {
                        StudioImageDescriptor descriptor = StudioImageDescriptor.loadScaledImageDescriptor(mapping, customSize.x,
                                customSize.y);
                        map.put(METHOD, "return");
                        map.put(PARAMS, Arrays.asList(descriptor));
                        return map;
                    }

                    // A malformed mapped URL is logged, and control falls through to the unmapped
                    // handling below.
                    try {
                        map.put(METHOD, "createFromURL");
                        URL newUrl = new URL(mapping);
                        map.put(PARAMS, Arrays.asList(newUrl));
                        return map;
                    } catch (Throwable e) {
                        LOG.error(e.getMessage(), e);
                    }
                }
            }
        }

        // Reached when there is no bundle name, no mapping, or the mapped target failed to load.
        // SVG sources are still rendered as vectors from the original location.
        if (filename.toLowerCase().endsWith(SVG_SUFFIX)) {
            try {
                // Bytes are read only when get is called. With a location they come from the
                // class's resource, resolved relative to its package or absolutely with a leading
                // slash; without one they come from the file system path. get returns null if the
                // resource is missing or reading fails, and it closes any stream it opened.
                Supplier<ByteArrayInputStream> supplier = new Supplier<ByteArrayInputStream>() {

                    @Override
                    public ByteArrayInputStream get() {
                        InputStream inputStream = null;
                        try {
                            if (location != null) {
                                inputStream = location.getResourceAsStream(filename);
                            } else {
                                inputStream = new FileInputStream(filename);
                            }
                            if (inputStream != null) {
                                return new ByteArrayInputStream(inputStream.readAllBytes());
                            }
                        } catch (Throwable e) {
                            LOG.error(e, e);
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Throwable e) {
                                    LOG.error(e, e);
                                }
                            }
                        }
                        return null;
                    }

                };

                // Key passed with the stream. When the bundle name is known it is prefixed:
                // org.example with icons/a.svg gives org.example/icons/a.svg. Otherwise the
                // filename alone is used.
                String key = null;
                if (!Utils.isBlank(symbolicName)) {
                    key = symbolicName + "/" + filename;
                } else {
                    key = filename;
                }

                StudioImageDescriptor svgImageDescriptor = StudioImageDescriptor
                        .loadSvgDescriptor(new SvgImageDataProvider.SvgByteArrayInputStream(key, supplier));
                map.put(METHOD, "return");
                map.put(PARAMS, Arrays.asList(svgImageDescriptor));
                return map;

            } catch (Throwable e) {
                LOG.error(e, e);
            }

        }

        // Default: the original arguments are returned under createFromFile, leaving the request
        // as it was.
        map.put(METHOD, "createFromFile");
        // Class and String are both Serializable, so this array yields the two-element list
        // [location, filename].
        map.put(PARAMS, Arrays.asList(new Serializable[] { location, filename }));
        return map;
    }

    /**
     * Handles createFromURL(url). METHOD starts as createFromURL and switches to "return" only
     * when a descriptor is built here. Every path ends with a one-element PARAMS list.
     */
    private Map<String, Object> mapCreateFromURL(URL url) {
        Map<String, Object> map = new HashMap<>();
        map.put(METHOD, "createFromURL");

        URL newUrl = null;
        if (url != null) {
            ImagesMapping.MappingResult mappingResult = ImagesMapping.get().getMapping(url);
            if (mappingResult != null) {
                String mapping = mappingResult.getUrl();

                if (mapping.toLowerCase().endsWith(SVG_SUFFIX)) {
                    try {
                        URL svgUrl = new URL(mapping);
                        StudioImageDescriptor descriptor = StudioImageDescriptor.loadSvgDescriptor(svgUrl);
                        map.put(METHOD, "return");
                        map.put(PARAMS, Arrays.asList(descriptor));
                        return map;
                    } catch (Throwable e) {
                        LOG.error(e.getMessage(), e);
                    }
                } else {

                    Point customSize = mappingResult.getCustomSize();
                    if (customSize != null) {
                        StudioImageDescriptor descriptor = StudioImageDescriptor.loadScaledImageDescriptor(mapping, customSize.x,
                                customSize.y);
                        map.put(METHOD, "return");
                        map.put(PARAMS, Arrays.asList(descriptor));
                        return map;
                    }

                    // If the mapped string is not a valid URL, newUrl stays null and the original
                    // URL is used below.
                    try {
                        newUrl = new URL(mapping);
                    } catch (Throwable e) {
                        LOG.error(e.getMessage(), e);
                    }
                }

            } else if (url.toString().toLowerCase().endsWith(SVG_SUFFIX)) {
                try {
                    StudioImageDescriptor descriptor = StudioImageDescriptor.loadSvgDescriptor(url);
                    map.put(METHOD, "return");
                    map.put(PARAMS, Arrays.asList(descriptor));
                    return map;
                } catch (Throwable e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }
        // Covers a null url, no mapping, an unparsable mapping and a failed SVG load. The result
        // holds the original URL, or a list holding null when url was null.
        if (newUrl == null) {
            newUrl = url;
        }
        map.put(PARAMS, Arrays.asList(newUrl));
        return map;
    }

    @SuppressWarnings("unused")
    private void testPerformance() {
        String png = "platform:/plugin/org.talend.themes.common/resources/Light/hadoop-logo-16x16.png";
        String svg = "platform:/plugin/org.talend.themes.common/resources/Light/hadoop-logo-16x16.svg";
        testPerformance(png, svg);
        png = "platform:/plugin/org.talend.themes.common/resources/Light/down.png";
        svg = "platform:/plugin/org.talend.themes.common/resources/Light/joblet_batch.svg";
        testPerformance(png, svg);
    }

    private void testPerformance(String png, String svg) {
        System.out.println("\n\nPNG: " + png + "\nSVG: " + svg);
        long time1, time2, time3, time4, time5, time6;
        URL url = null;
        Method method = null;
        try {
            url = new URL(png);
            method = ImageDescriptor.class.getDeclaredMethod("createFromURL_orig", URL.class);

            int times = 10000;
            for (int j = 0; j < 3; j++) {
                times = 10000;
                time5 = System.currentTimeMillis();
                for (int i = 0; i < times; i++) {
                    ImageDescriptor desc = (ImageDescriptor) method.invoke(null, url);
                    desc.getImageData();
                }
                time6 = System.currentTimeMillis();
                System.out.println("Origin: " + (time6 - time5));
                time1 = System.currentTimeMillis();
                URL svgUrl = new URL(svg);

                for (int i = 0; i < times; i++) {
                    StudioImageDescriptor desc = StudioImageDescriptor.loadSvgDescriptor(svgUrl);
                    desc.getImageData();
                }
                time2 = System.currentTimeMillis();
                System.out.println("SVG: " + (time2 - time1));
                time3 = System.currentTimeMillis();
                for (int i = 0; i < times; i++) {
                    StudioImageDescriptor desc = StudioImageDescriptor.loadScaledImageDescriptor(png, 16, 16);
                    desc.getImageData();
                }
                time4 = System.currentTimeMillis();
                System.out.println("Scaled: " + (time4 - time3));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the factory name. Any failure, such as a missing argument list or a wrongly
     * typed argument, is logged and yields null, and so does an unknown name. The new Exception
     * only records the calling stack in the log.
     */
    @Override
    public Map<String, Object> apply(String functionName, Map<String, Object> options) {
        try {
            List<Object> params = getParams(options);
            switch (functionName) {
            case "createFromFile":
                return mapCreateFromFile((Class<?>) params.get(0), (String) params.get(1));
            case "createFromURL":
                return mapCreateFromURL((URL) params.get(0));
            default:
                LOG.error("Unknown function call: " + functionName, new Exception());
            }
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
        }
        return null;
    }

}
