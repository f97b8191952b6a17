/*
 * Boots Equinox inside this JVM and plays the host application. start wipes target/host, starts
 * the framework with the caller's arguments, installs the dependency jars (wrapping plain ones
 * into generated bundles), the plug-in and the example bundle, configures log4j, starts the
 * plug-in before the rest and optionally stores a theme id. request then calls JFace's
 * ImageDescriptor by reflection and saves the result as PNG through SWT's ImageLoader. start has
 * to run before request or imageDescriptor, and main shuts the framework down at the end.
 */
package org.talend.themes.common.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;

/**
 * Does the host application's part, and no more, to run the plug-in: starts Equinox in-process from
 * the build's bundles (target/dependency), installs target/classes as the plug-in and example/ as a
 * bundle that contributes icon mappings, starts the plug-in first and then asks JFace's
 * ImageDescriptor for icons the way the UI does.
 *
 * <pre>
 * ThemesHost [--theme id] [--out dir] [framework args, e.g. -application id] request...
 * </pre>
 *
 * A request is a URL (createFromURL) or class:name (createFromFile), e.g.
 * org.eclipse.jface.dialogs.Dialog:images/message_info.png. Each icon is printed and written as PNG
 * into the output folder (target/icons by default).
 */
public class ThemesHost {

    /** Jars of the closure that are no OSGi bundles: a manifest is generated for them. */
    private static final Pattern PLAIN_JAR = Pattern.compile(
            "(batik-css|batik-util|batik-i18n|batik-constants|batik-shared-resources|xmlgraphics-commons|xml-apis-ext|commons-logging)-([0-9.]+)\\.jar");

    /**
     * The framework's system context; every bundle lookup and install goes through it.
     */
    private final BundleContext context;

    /**
     * Folder for the PNGs written by request; it is created when the first image is saved, not at
     * start.
     */
    private final Path out;

    /**
     * Cached on the first imageDescriptor call; null until then.
     */
    private Class<?> imageDescriptor;

    /**
     * One icon as the UI gets it: the descriptor's class, its size at zoom 100 and the PNG written
     * (0x0 and no PNG when the descriptor has no image).
     */
    public record Icon(String descriptorClass, int width, int height, Path png) {
    }

    private ThemesHost(BundleContext context, Path out) {
        this.context = context;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        try {
            ThemesHost host = start(args);
            // Every argument that looks like a request is served in order; options and option
            // values without a colon are skipped.
            for (String arg : args) {
                if (isRequest(arg)) {
                    Icon icon = host.request(arg);
                    System.out.println(arg + " -> " + icon.descriptorClass() + " " + icon.width() + "x" + icon.height() + " -> "
                            + (icon.png() == null ? "no image" : icon.png()));
                }
            }
        } finally {
            // Runs even when start or a request throws, so the framework is stopped in every case.
            EclipseStarter.shutdown();
        }
    }

    private static boolean isRequest(String arg) {
        // Options start with '-'; a colon marks a URL scheme or the class:name form, so
        // 'platform:/plugin/x/a.png' and 'Dialog:images/a.png' count, while a theme id does not.
        return !arg.startsWith("-") && arg.contains(":");
    }

    private static String option(String[] args, String name, String defaultValue) {
        // Stops one short of the end, since a name in last place has no value; the first match
        // wins. Example: [--out, dir] gives dir, while [x, --out] gives the default.
        for (int i = 0; i < args.length - 1; i++) {
            if (name.equals(args[i])) {
                return args[i + 1];
            }
        }
        return defaultValue;
    }

    /**
     * Starts the framework with all the arguments, as the host application's launcher hands them on.
     */
    public static ThemesHost start(String... args) throws Exception {
        Path home = Paths.get("target", "host").toAbsolutePath();
        if (Files.exists(home)) {
            try (Stream<Path> files = Files.walk(home)) {
                // Reverse order puts each path after everything inside it, so files are deleted
                // before their folders and every folder is empty when its turn comes.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Map<String, String> properties = new HashMap<>();
        properties.put("osgi.configuration.area", home.resolve("configuration").toUri().toString());
        properties.put("osgi.instance.area", home.resolve("workspace").toUri().toString());
        properties.put("eclipse.consoleLog", "true");
        // Set before startup reads them: the configuration and instance areas under the freshly
        // wiped folder give each run a clean framework state, and consoleLog sends the framework
        // log to the console.
        EclipseStarter.setInitialProperties(properties);
        // All arguments go in as given, so framework options such as -application reach Equinox,
        // while --theme and --out are read again below.
        BundleContext context = EclipseStarter.startup(args, null);

        Path wrapped = Files.createDirectories(home.resolve("wrapped"));
        List<Bundle> bundles = new ArrayList<>();
        try (Stream<Path> jars = Files.list(Paths.get("target", "dependency"))) {
            // Sorted for a fixed install order. Jars matching PLAIN_JAR get a generated manifest
            // under wrapped/, the org.eclipse.osgi jar is skipped because that framework is the
            // one already started, and every other jar is installed by reference in place.
            for (Path jar : (Iterable<Path>) jars.sorted()::iterator) {
                String name = jar.getFileName().toString();
                Matcher plain = PLAIN_JAR.matcher(name);
                if (plain.matches()) {
                    bundles.add(context.installBundle(wrap(jar, plain, wrapped.resolve(name)).toUri().toString()));
                } else if (!name.startsWith("org.eclipse.osgi-")) {
                    bundles.add(context.installBundle("reference:" + jar.toAbsolutePath().toUri()));
                }
            }
        }
        // Kept out of the list so it can be started on its own before the others.
        Bundle plugin = context.installBundle("reference:" + Paths.get("target", "classes").toAbsolutePath().toUri());
        bundles.add(context.installBundle("reference:" + Paths.get("example").toAbsolutePath().toUri()));

        ThemesHost host = new ThemesHost(context, Paths.get(option(args, "--out", "target/icons")));
        // Gives log4j a basic console setup before any bundle starts, so logged lines reach
        // standard output where the tests read them.
        host.bundle("log4j").loadClass("org.apache.log4j.BasicConfigurator").getMethod("configure").invoke(null);
        // Started before any other bundle, so it is active before classes such as ImageDescriptor
        // are loaded from the rest.
        plugin.start();
        for (Bundle bundle : bundles) {
            // Fragments cannot be started, so only host bundles are; START_ACTIVATION_POLICY
            // honours lazy activation, leaving a lazy bundle inactive until a class is loaded from
            // it.
            if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                bundle.start(Bundle.START_ACTIVATION_POLICY);
            }
        }
        String theme = option(args, "--theme", null);
        // The theme id goes into the instance preferences of the e4 CSS theme node under themeid,
        // by reflection because those classes live in framework bundles; without --theme nothing
        // is written.
        if (theme != null) {
            Bundle preferences = host.bundle("org.eclipse.equinox.preferences");
            Object scope = preferences.loadClass("org.eclipse.core.runtime.preferences.InstanceScope").getField("INSTANCE").get(null);
            Object node = scope.getClass().getMethod("getNode", String.class).invoke(scope, "org.eclipse.e4.ui.css.swt.theme");
            preferences.loadClass("org.osgi.service.prefs.Preferences").getMethod("put", String.class, String.class).invoke(node,
                    "themeid", theme);
        }
        return host;
    }

    /**
     * Copies a plain jar into a bundle that exports all its packages at the jar's version.
     */
    private static Path wrap(Path jar, Matcher plain, Path target) throws IOException {
        // Example: batik-css-1.14.jar gives symbolic name org.apache.batik.css and version 1.14.0,
        // as parseVersion fills in the missing micro part.
        String version = Version.parseVersion(plain.group(2)).toString();
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, "org.apache." + plain.group(1).replace('-', '.'));
        attributes.putValue(Constants.BUNDLE_VERSION, version);
        // Plain jars declare no imports, so the wrapped bundle may load any package at run time.
        attributes.putValue(Constants.DYNAMICIMPORT_PACKAGE, "*");
        try (JarFile in = new JarFile(jar.toFile())) {
            Set<String> packages = new TreeSet<>();
            for (Enumeration<JarEntry> entries = in.entries(); entries.hasMoreElements();) {
                String name = entries.nextElement().getName();
                // Each folder holding a class file becomes one exported package at the jar's
                // version; the TreeSet drops duplicates and sorts them. Classes at the jar root
                // have no package and are not exported.
                if (name.endsWith(".class") && name.contains("/")) {
                    packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.') + ";version=" + version);
                }
            }
            if (!packages.isEmpty()) {
                attributes.putValue(Constants.EXPORT_PACKAGE, String.join(",", packages));
            }
            // The constructor writes the generated manifest first, which is why the jar's own
            // manifest entry is left out below.
            try (JarOutputStream jarOut = new JarOutputStream(Files.newOutputStream(target), manifest)) {
                for (Enumeration<JarEntry> entries = in.entries(); entries.hasMoreElements();) {
                    JarEntry entry = entries.nextElement();
                    if (!entry.getName().startsWith("META-INF/MANIFEST.MF")) {
                        jarOut.putNextEntry(new JarEntry(entry.getName()));
                        try (InputStream entryIn = in.getInputStream(entry)) {
                            entryIn.transferTo(jarOut);
                        }
                    }
                }
            }
        }
        return target;
    }

    public BundleContext getContext() {
        return context;
    }

    public Bundle bundle(String symbolicName) {
        // The first bundle with the name wins; an unknown name throws instead of returning null,
        // so callers can chain on the result.
        for (Bundle bundle : context.getBundles()) {
            if (symbolicName.equals(bundle.getSymbolicName())) {
                return bundle;
            }
        }
        throw new IllegalArgumentException("No bundle " + symbolicName);
    }

    /**
     * JFace's ImageDescriptor from the org.eclipse.jface bundle: the class that the UI calls.
     */
    public Class<?> imageDescriptor() throws Exception {
        // Loaded from the jface bundle rather than the test class path, so it is the framework's
        // copy that the plug-in acts on.
        if (imageDescriptor == null) {
            imageDescriptor = bundle("org.eclipse.jface").loadClass("org.eclipse.jface.resource.ImageDescriptor");
        }
        return imageDescriptor;
    }

    /**
     * createFromURL for a URL, createFromFile for class:name (the class loaded from the bundle that
     * holds it); the image at zoom 100 is written as PNG.
     */
    public Icon request(String request) throws Exception {
        Object descriptor;
        // A dot before the first colon means class:name, as a URL scheme has none. Example:
        // 'org.eclipse.jface.dialogs.Dialog:images/a.png' takes the file branch,
        // 'platform:/plugin/...' the URL one. Text with no colon makes substring throw.
        int colon = request.indexOf(':');
        String className = request.substring(0, colon);
        if (className.contains(".")) {
            Class<?> location = null;
            String path = className.replace('.', '/') + ".class";
            // The class is loaded from the first bundle that holds its .class file as an entry; if
            // none does, location stays null.
            for (Bundle bundle : context.getBundles()) {
                if (bundle.getEntry(path) != null) {
                    location = bundle.loadClass(className);
                    break;
                }
            }
            descriptor = imageDescriptor().getMethod("createFromFile", Class.class, String.class).invoke(null, location,
                    request.substring(colon + 1));
        } else {
            descriptor = imageDescriptor().getMethod("createFromURL", URL.class).invoke(null, new URL(request));
        }
        Object data = imageDescriptor().getMethod("getImageData", int.class).invoke(descriptor, 100);
        // A descriptor without an image is reported as a 0x0 icon and no PNG is written.
        if (data == null) {
            return new Icon(descriptor.getClass().getName(), 0, 0, null);
        }
        Bundle swt = bundle("org.eclipse.swt");
        Class<?> loaderClass = swt.loadClass("org.eclipse.swt.graphics.ImageLoader");
        Object loader = loaderClass.getConstructor().newInstance();
        // ImageLoader.data is an ImageData array, built by reflection because the class comes from
        // the framework's SWT bundle.
        Object images = Array.newInstance(data.getClass(), 1);
        Array.set(images, 0, data);
        loaderClass.getField("data").set(loader, images);
        // The request without its extension, each run of other characters turned into one
        // underscore. Example: 'platform:/plugin/x/icons/a.png' becomes
        // 'platform_plugin_x_icons_a.png'.
        String name = request.replaceAll("\\.\\w+$", "").replaceAll("[^A-Za-z0-9._-]+", "_");
        Path png = Files.createDirectories(out).resolve(name + ".png");
        Method save = loaderClass.getMethod("save", String.class, int.class);
        save.invoke(loader, png.toString(), swt.loadClass("org.eclipse.swt.SWT").getField("IMAGE_PNG").getInt(null));
        // Width and height are the ImageData's own fields at zoom 100.
        return new Icon(descriptor.getClass().getName(), data.getClass().getField("width").getInt(data),
                data.getClass().getField("height").getInt(data), png);
    }
}
