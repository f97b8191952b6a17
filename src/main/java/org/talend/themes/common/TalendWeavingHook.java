/*
 * Rewrites the bytecode of JFace's ImageDescriptor as it is loaded, so that its static
 * createFromFile and createFromURL factories first consult a BiFunction patch object from the
 * org.talend.themes.common bundle. weave filters by class name and guards the rewrite with a
 * double-checked lock. weavePatchCodesIntoImageDescriptor then uses Javassist to add a lazily
 * initialised patchFunc field, rename the two originals to *_orig, and insert replacement methods.
 * Each replacement passes its method name and a PARAMS list to the patch, then hands the returned
 * map to callMappingMethod, which either calls an original or returns a supplied value; a null
 * patch or a null result falls back to the original.
 */
package org.talend.themes.common;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.URL;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.hooks.weaving.WeavingHook;
import org.osgi.framework.hooks.weaving.WovenClass;

public class TalendWeavingHook implements WeavingHook {

    /**
     * Shared monitor for the second check-and-weave in weave, so that concurrent attempts to load
     * the class serialise around the bytecode rewrite.
     */
    private static final Object weavingLock = new Object();

    @Override
    public void weave(WovenClass wovenClass) {
        try {
            // A class whose weaving is already complete can no longer have its bytes changed, so
            // it is left untouched.
            if (wovenClass.isWeavingComplete()) {
                return;
            }
            String wovenClassName = wovenClass.getClassName();

            if ("org.eclipse.jface.resource.ImageDescriptor".equals(wovenClassName)) {
                // Checked once without the lock for the common case and again inside it, so that
                // only one thread performs the rewrite.
                if (!isImageDescriptorWeaved(wovenClass)) {
                    synchronized (weavingLock) {
                        if (!isImageDescriptorWeaved(wovenClass)) {
                            weavePatchCodesIntoImageDescriptor(wovenClass);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, including linkage errors, is swallowed so the class still loads,
            // unmodified if setBytes was not reached. If logging through the platform fails too,
            // both throwables are printed to standard error.
            try {
                Platform.getLog(getClass()).error(e.getMessage(), e);
            } catch (Throwable ex) {
                ex.printStackTrace();
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when a declared field named patchFunc exists on the runtime class of the given
     * WovenClass object, found by reflecting over that object's own class.
     */
    private boolean isImageDescriptorWeaved(WovenClass wovenClass) throws Exception {
        Class clazz = wovenClass.getClass();
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if ("patchFunc".equals(field.getName())) {
                return true;
            }
        }
        return false;
    }

    private void weavePatchCodesIntoImageDescriptor(WovenClass wovenClass) throws Exception {
        byte[] originalBytes = wovenClass.getBytes();
        // If the default pool cannot locate this hook class, the hook's class path is appended so
        // that Javassist can look up classes through the hook's class loader.
        ClassPool classPool = ClassPool.getDefault();
        URL hookClassUrl = classPool.find(getClass().getCanonicalName());
        if (hookClassUrl == null) {
            classPool.appendClassPath(new ClassClassPath(getClass()));
        }
        // The class is built from the bytes about to be defined rather than looked up by name, so
        // the edits apply to exactly the version the framework is loading.
        CtClass imageDescriptorClass = classPool.makeClass(new ByteArrayInputStream(originalBytes));

        // volatile lets the unsynchronised first read in getPatchFunc see a patch published by
        // another thread inside the lock.
        imageDescriptorClass.addField(CtField.make("private static volatile java.util.function.BiFunction patchFunc;",
                imageDescriptorClass));
        imageDescriptorClass.addField(CtField.make("private static Object patchFuncLock = new Object();", imageDescriptorClass));
        StringBuilder getPatchFuncStr = new StringBuilder();
        // Generated getPatchFunc: on first use it searches the bundles reported by the context of
        // the bundle that loaded FileLocator for symbolic name org.talend.themes.common, loads
        // ImageDescriptorPatch from it and instantiates it through its first declared constructor.
        // If no bundle matches or loading throws, null is returned and the lookup is retried on
        // the next call.
        getPatchFuncStr.append("private static java.util.function.BiFunction getPatchFunc() {");
        getPatchFuncStr.append("    if (patchFunc != null) {");
        getPatchFuncStr.append("        return patchFunc;");
        getPatchFuncStr.append("    }");
        getPatchFuncStr.append("    synchronized (patchFuncLock) {");
        getPatchFuncStr.append("        if (patchFunc == null) {");
        getPatchFuncStr.append(
                "            org.osgi.framework.Bundle equinoxCommonBundle = org.osgi.framework.FrameworkUtil.getBundle(org.eclipse.core.runtime.FileLocator.class);");
        getPatchFuncStr.append("            try {");
        getPatchFuncStr.append(
                "                org.osgi.framework.BundleContext equinoxCommonBundleContext = equinoxCommonBundle.getBundleContext();");
        getPatchFuncStr.append("                org.osgi.framework.Bundle[] bundles = equinoxCommonBundleContext.getBundles();");
        getPatchFuncStr.append("                for (int i = 0; i < bundles.length; i++) {");
        getPatchFuncStr.append("                    org.osgi.framework.Bundle bundle = bundles[i];");
        getPatchFuncStr.append("                    if (\"org.talend.themes.common\".equals(bundle.getSymbolicName())) {");
        getPatchFuncStr.append("                        Class clazz = bundle.loadClass(\"org.talend.themes.common.ImageDescriptorPatch\");");
        getPatchFuncStr.append(
                "                        patchFunc = (java.util.function.BiFunction) clazz.getDeclaredConstructors()[0].newInstance(new Object[0]);");
        getPatchFuncStr.append("                        return patchFunc;");
        getPatchFuncStr.append("                    }");
        getPatchFuncStr.append("                }");
        getPatchFuncStr.append("            } catch (Throwable ex) {");
        getPatchFuncStr.append("                ex.printStackTrace();");
        getPatchFuncStr.append("            }");
        getPatchFuncStr.append("        }");
        getPatchFuncStr.append("    }");
        getPatchFuncStr.append("    return patchFunc;");
        getPatchFuncStr.append("}");
        CtMethod getPatchFuncMethod = CtMethod.make(getPatchFuncStr.toString(), imageDescriptorClass);
        imageDescriptorClass.addMethod(getPatchFuncMethod);

        // Renaming keeps the original bodies callable as *_orig and frees the names for the
        // wrappers added below with the same signatures, so existing callers reach the wrappers.
        CtMethod originCreateFromFileMethod = imageDescriptorClass.getDeclaredMethod("createFromFile");
        originCreateFromFileMethod.setName("createFromFile_orig");
        
        CtMethod originCreateFromURLMethod = imageDescriptorClass.getDeclaredMethod("createFromURL");
        originCreateFromURLMethod.setName("createFromURL_orig");

        StringBuilder callMappingMethodStr = new StringBuilder();
        // Interprets the map returned by the patch: METHOD selects the action and PARAMS holds its
        // arguments. For example, {METHOD=createFromURL, PARAMS=[u]} delegates to
        // createFromURL_orig(u), {METHOD=return, PARAMS=[d]} returns d as is, and an unrecognised
        // METHOD yields null.
        callMappingMethodStr.append("private static Object callMappingMethod(java.util.Map map) {");
        callMappingMethodStr.append("    String mapMethod = (String) map.get(\"METHOD\");");
        callMappingMethodStr.append("    if (\"createFromFile\".equals(mapMethod)) {");
        callMappingMethodStr.append("        java.util.List params = (java.util.List) map.get(\"PARAMS\");");
        callMappingMethodStr.append("        return createFromFile_orig((Class) params.get(0), (String) params.get(1));");
        callMappingMethodStr.append("    } else if (\"createFromURL\".equals(mapMethod)) {");
        callMappingMethodStr.append("        java.util.List params = (java.util.List) map.get(\"PARAMS\");");
        callMappingMethodStr.append("        return createFromURL_orig((java.net.URL) params.get(0));");
        callMappingMethodStr.append("    } else if (\"return\".equals(mapMethod)) {");
        callMappingMethodStr.append("        java.util.List params = (java.util.List) map.get(\"PARAMS\");");
        callMappingMethodStr.append("        return params.get(0);");
        callMappingMethodStr.append("    }");
        callMappingMethodStr.append("    return null;");
        callMappingMethodStr.append("}");
        CtMethod callMappingMethod = CtMethod.make(callMappingMethodStr.toString(), imageDescriptorClass);
        imageDescriptorClass.addMethod(callMappingMethod);
        
        StringBuilder createFromFileMethodStr = new StringBuilder();
        // Wrapper: the patch is applied with "createFromFile" and a map whose PARAMS list is
        // [location, filename]. A null patch or a null result runs the original; otherwise the
        // result goes through callMappingMethod and is cast to ImageDescriptor.
        createFromFileMethodStr.append(
                "public static org.eclipse.jface.resource.ImageDescriptor createFromFile(Class location, String filename) {");
        createFromFileMethodStr.append("    java.util.function.BiFunction func = getPatchFunc();");
        createFromFileMethodStr.append("    if (func == null) {");
        createFromFileMethodStr.append("        return createFromFile_orig(location, filename);");
        createFromFileMethodStr.append("    } else {");
        createFromFileMethodStr.append("        java.util.Map options = new java.util.HashMap();");
        createFromFileMethodStr.append("        java.util.List params = new java.util.ArrayList();");
        createFromFileMethodStr.append("        params.add(location);");
        createFromFileMethodStr.append("        params.add(filename);");
        createFromFileMethodStr.append("        options.put(\"PARAMS\", params);");
        createFromFileMethodStr.append("        Object result = func.apply(\"createFromFile\", options);");
        createFromFileMethodStr.append("        if (result == null) {");
        createFromFileMethodStr.append("            return createFromFile_orig(location, filename);");
        createFromFileMethodStr.append("        }");
        createFromFileMethodStr.append(
                "        return (org.eclipse.jface.resource.ImageDescriptor) callMappingMethod((java.util.Map) result);");
        createFromFileMethodStr.append("    }");
        createFromFileMethodStr.append("}");
        
        CtMethod createFromFileMethod = CtMethod.make(createFromFileMethodStr.toString(), imageDescriptorClass);
        imageDescriptorClass.addMethod(createFromFileMethod);

        StringBuilder createFromURLMethodStr = new StringBuilder();
        // Same scheme as the createFromFile wrapper, with PARAMS holding only [url].
        createFromURLMethodStr.append(
                "public static org.eclipse.jface.resource.ImageDescriptor createFromURL(java.net.URL url) {");
        createFromURLMethodStr.append("    java.util.function.BiFunction func = getPatchFunc();");
        createFromURLMethodStr.append("    if (func == null) {");
        createFromURLMethodStr.append("        return createFromURL_orig(url);");
        createFromURLMethodStr.append("    } else {");
        createFromURLMethodStr.append("        java.util.Map options = new java.util.HashMap();");
        createFromURLMethodStr.append("        java.util.List params = new java.util.ArrayList();");
        createFromURLMethodStr.append("        params.add(url);");
        createFromURLMethodStr.append("        options.put(\"PARAMS\", params);");
        createFromURLMethodStr.append("        Object result = func.apply(\"createFromURL\", options);");
        createFromURLMethodStr.append("        if (result == null) {");
        createFromURLMethodStr.append("            return createFromURL_orig(url);");
        createFromURLMethodStr.append("        }");
        createFromURLMethodStr.append(
                "        return (org.eclipse.jface.resource.ImageDescriptor) callMappingMethod((java.util.Map) result);");
        createFromURLMethodStr.append("    }");
        createFromURLMethodStr.append("}");
        
        CtMethod createFromURLMethod = CtMethod.make(createFromURLMethodStr.toString(), imageDescriptorClass);
        imageDescriptorClass.addMethod(createFromURLMethod);

        // Replacing the bytes makes the framework define the rewritten class instead of the
        // original one.
        byte[] modifiedBytes = imageDescriptorClass.toBytecode();
        
        wovenClass.setBytes(modifiedBytes);
    }
}
