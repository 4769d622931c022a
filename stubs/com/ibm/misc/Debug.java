/*
 * Stand-in for the maker's trace facility, which is outside code that is not
 * had here. Written from its callers: a tracer that exists only while the
 * system property java.security.debug is set, and writes to System.err.
 */
package com.ibm.misc;

import java.util.Arrays;

public class Debug {

    private final String option;

    private Debug(String option) {
        this.option = option;
    }

    public static Debug getInstance(String option) {
        return System.getProperty("java.security.debug") == null ? null : new Debug(option);
    }

    public void entry(long type, String cls, String method, Object... parms) {
        print(type, cls, method, "entry " + Arrays.deepToString(parms));
    }

    public void exit(long type, String cls, String method) {
        print(type, cls, method, "exit");
    }

    public void exit(long type, String cls, String method, Object result) {
        print(type, cls, method, "exit " + result);
    }

    public void text(long type, String cls, String method, String text) {
        print(type, cls, method, text);
    }

    public void exception(long type, String cls, String method, Throwable t) {
        print(type, cls, method, "exception " + t);
    }

    private void print(long type, String cls, String method, String text) {
        System.err.println(option + " [" + type + "] " + cls + "." + method + ": " + text);
    }
}
