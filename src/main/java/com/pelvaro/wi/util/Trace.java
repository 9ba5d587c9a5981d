/*
 * Writes debug lines to standard error, each prefixed with the class name of the object or Class
 * passed as who. enabled reads the system property on every call, so changing it at run time takes
 * effect, and traceIf prints only when the flag it is given is true.
 */
package com.pelvaro.wi.util;

/**
 * Debug tracing to standard error. A category is on when it is named in the system property
 * "com.pelvaro.trace", a comma-separated list, e.g. -Dcom.pelvaro.trace=Network,SocketPool.
 */
public final class Trace {

    public static final String PROPERTY = "com.pelvaro.trace";

    private Trace() {
    }

    /**
     * Matching is exact and case-sensitive after trimming, e.g. " Network , SocketPool" turns on
     * "Network" but not "network"; an unset property or a null category gives false.
     */
    public static boolean enabled(String category) {
        String value = System.getProperty(PROPERTY);
        if (value == null || category == null) {
            return false;
        }
        String[] names = value.split(",");
        for (int i = 0; i < names.length; i++) {
            if (names[i].trim().equals(category)) {
                return true;
            }
        }
        return false;
    }

    public static void trace(Object who, String msg) {
        System.err.println(name(who) + ": " + msg);
    }

    public static void trace(Object who, String msg, Object detail) {
        // detail is appended right after msg with no separator, e.g. msg "len=" and detail 42
        // print "len=42".
        System.err.println(name(who) + ": " + msg + detail);
    }

    public static void traceIf(boolean on, Object who, String msg) {
        if (on) {
            trace(who, msg);
        }
    }

    public static void traceIf(boolean on, Object who, String msg, Object detail) {
        if (on) {
            trace(who, msg, detail);
        }
    }

    /**
     * A Class gives its own name, so static code can pass one; null gives an empty prefix, so the
     * line starts with ": ".
     */
    private static String name(Object who) {
        if (who == null) {
            return "";
        }
        if (who instanceof Class) {
            return ((Class) who).getName();
        }
        return who.getClass().getName();
    }
}
