/*
 * Static helpers for the theme code: a blank-string test, platform URI strings for source and
 * target image beans, parsing a WIDTHxHEIGHT size out of an image name, and detecting whether the
 * platform was started with one of the command-line applications, cached after the first check.
 */
package org.talend.themes.common;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Point;
import org.talend.themes.common.bean.SourceImageBean;
import org.talend.themes.common.bean.TargetImageBean;

public class Utils {

    private static final Logger LOG = Logger.getLogger(Utils.class);

    /**
     * Null until isCommandline first runs; afterwards it holds the cached answer.
     */
    private static Boolean isCommandline = null;

    public static boolean isBlank(String str) {
        // Null, empty, or whitespace-only strings all count as blank.
        if (str == null || str.trim().length() <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Joins the prefix, bundle name, a slash and the image path; bundle b with path icons/a.png
     * gives the prefix followed by "b/icons/a.png".
     */
    public static String getPlatformUriPath(SourceImageBean bean) {
        return Constants.PLATFORM_URI_PREFIX
                + bean.getBundleName()
                + "/"
                + bean.getImagePath();
    }

    public static String getPlatformUriPath(TargetImageBean bean) {
        return Constants.PLATFORM_URI_PREFIX
                + bean.getBundleName()
                + "/"
                + bean.getImagePath();
    }
    
    public static Point resolveSize(String name) {
    	// Size is taken from the text after the last @ up to the first dot, e.g. name@16x16.png
    	int atIndex = name.lastIndexOf("@");
    	if (atIndex < 0) {
    		return null;
    	}
    	if (name.length() <= atIndex + 1) {
    		return null;
    	}
    	String subName = name.substring(atIndex + 1);
    	int dotIndex = subName.indexOf(".");
    	String sizeStr = null;
    	if (dotIndex < 0) {
    		sizeStr = subName;
    	} else {
    		sizeStr = subName.substring(0, dotIndex);
    	}
    	return readSize(sizeStr);
    }
    
    public static Point readSize(String sizeStr) {
    	if (isBlank(sizeStr)) {
    		return null;
    	}
    	// Splitting on lowercase x must give exactly two parts; "16x" gives one part because
    	// trailing empty strings are dropped, so it returns null. Non-numeric parts throw
    	// NumberFormatException, which is logged and turns into null.
    	String[] size = sizeStr.split("x");
    	if (size.length != 2) {
    		return null;
    	}
    	try {
        	int width = Integer.valueOf(size[0]);
	    	int height = Integer.valueOf(size[1]);
	    	return new Point(width, height);
    	} catch (Throwable e) {
    		LOG.error(e, e);
    	}
    	return null;
    }

    public static boolean isCommandline() {
        // Computed once and cached in the static field without synchronisation, so concurrent
        // first calls may each compute it.
        if (isCommandline == null) {
            try {
                String[] args = Platform.getCommandLineArgs();
                String application = null;
                // Stops one short of the end so that args[i + 1] exists; the flag is matched
                // case-insensitively, and if it appears more than once, the last value wins.
                for (int i = 0; i < args.length - 1; i++) {
                    if (args[i].equalsIgnoreCase("-application")) {
                        application = args[i + 1];
                    }
                }
                if (isBlank(application)) {
                    isCommandline = Boolean.FALSE;
                } else {
                    switch (application) {
                    case Constants.App.COMMANDLINE:
                        isCommandline = Boolean.TRUE;
                        break;
                    case Constants.App.UPGRADE_COMMANDLINE:
                        isCommandline = Boolean.TRUE;
                        break;
                    default:
                        isCommandline = Boolean.FALSE;
                        break;
                    }
                }
            } catch (Throwable e) {
                LOG.error(e, e);
            }
            // Covers an exception thrown before a value was assigned, so such a failure is
            // reported as not command line.
            if (isCommandline == null) {
                isCommandline = Boolean.FALSE;
            }
        }
        return isCommandline.booleanValue();
    }
}
