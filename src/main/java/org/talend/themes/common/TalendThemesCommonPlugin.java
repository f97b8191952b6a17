/*
 * OSGi bundle activator that keeps a static handle to the started plugin and its bundle context,
 * which the icon mapping code reads. Outside headless mode it registers a weaving hook for icon
 * loading.
 */
package org.talend.themes.common;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.hooks.weaving.WeavingHook;

public class TalendThemesCommonPlugin extends AbstractUIPlugin {

    
    public static final String PLUGIN_ID = "org.talend.themes.common"; //$NON-NLS-1$
    
    private static TalendThemesCommonPlugin plugin;
    
    private BundleContext context;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        this.context = context;
        // Set before the hook is registered, since icon lookups reach the bundle context through
        // getDefault.
        plugin = this;
        // Icon loading is hooked in through class weaving, except in headless mode
        if (Utils.isCommandline()) {
            Platform.getLog(this.getClass()).info("Skipped icon loader in headless mode.");
        } else {
            context.registerService(WeavingHook.class, new TalendWeavingHook(), null);
        }
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
        // After stop, getDefault and getBundleContext return null.
        plugin = null;
        this.context = null;
    }

    public BundleContext getBundleContext() {
        return context;
    }

    public static TalendThemesCommonPlugin getDefault() {
        return plugin;
    }
}
