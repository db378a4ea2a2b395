/*
 * Thin wrappers over android.util.Log that derive the tag from a class or an instance, so a caller
 * can simply pass this.
 */
package org.fendarel.satellite.debug;

import android.util.Log;

/**
 * Logging helper: the tag is taken from the given object (a Class, or the object's class).
 */
public class L {

    public static void d(Object tag, String message) {
        // String.valueOf logs a null message as the text "null" instead of handing null to Log.
        Log.d(getTag(tag), String.valueOf(message));
    }

    public static void e(Object tag, String message) {
        Log.e(getTag(tag), String.valueOf(message));
    }

    private static String getTag(Object tag) {
        Class<?> c = tag instanceof Class ? (Class<?>) tag : tag.getClass();
        String name = c.getSimpleName();
        // Anonymous classes have an empty simple name.
        return name.length() > 0 ? name : c.getName();
    }
}
