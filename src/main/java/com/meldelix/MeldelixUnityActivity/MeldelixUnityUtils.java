/*
 * Reflection helpers for the lifecycle hook lists. invokeConfigs loads each entry's class with the
 * target's class loader and calls the named static method, passing the target only when its type
 * fits the named parameter class. A failing entry is logged and later entries still run.
 */
package com.meldelix.MeldelixUnityActivity;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public class MeldelixUnityUtils {
    // Each config entry has the form "className:staticMethodName[:parameterClassName]"
    public static void invokeConfigs(Object target, String[] configs) {
        for (String config : configs) {
            String[] parts = config.split(":");
            // Entries without a colon are skipped; "com.a.B:init" splits into two parts and takes
            // the no-argument branch.
            if (parts.length > 1) {
                try {
                    // true runs the class's static initializers before the method lookup.
                    Class targetClass = Class.forName(parts[0], true, target.getClass().getClassLoader());
                    Method method = null;
                    if (parts.length > 2) {
                        Class paramClass = Class.forName(parts[2], false, target.getClass().getClassLoader());
                        // getDeclaredMethod finds only methods declared on that class itself, with
                        // exactly this parameter type.
                        method = targetClass.getDeclaredMethod(parts[1], paramClass);
                        if (paramClass.isAssignableFrom(target.getClass())) {
                            method.invoke(null, target);
                        } else {
                            Log.e(target.getClass().getName(), "param " + paramClass.getName() + " isn't assignable from " + target.getClass().getName());
                        }
                    } else {
                        method = targetClass.getDeclaredMethod(parts[1]);
                        method.invoke(null);
                    }
                    Log.d(target.getClass().getName(), targetClass.getName() + ":" + method.getName());
                } catch (Exception e) {
                    Log.e(target.getClass().getName(), String.valueOf(e.getMessage()));
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean isClass(Object obj, String className) {
        try {
            Class.forName(className, false, obj.getClass().getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isKindle() {
        return Build.MANUFACTURER.equals("Amazon");
    }
}
