/*
 * Wraps android.util.Log behind two compile-time flags, tagging each message with the caller's
 * class name and dropping null or empty messages before logging. measure hands out a TimeStamp: a
 * shared do-nothing stub, or, only when both ENABLED and DEVELOP are true, a timer that records
 * its start time and reports the elapsed time through info when finish is called.
 */
package com.cylatra.util;

import android.util.Log;

public class Debug {

    /**
     * With ENABLED false, every method here returns without logging or printing, and measure
     * always returns the stub.
     */
    public static final boolean ENABLED = false;

    public static final boolean DEVELOP = false;

    public static void verbose(Class caller, String message) {
        if (ENABLED && notEmpty(message)) {
            Log.v(caller.getName(), message);
        }
    }

    public static void debug(Class caller, String message) {
        if (ENABLED && notEmpty(message)) {
            Log.d(caller.getName(), message);
        }
    }

    public static void error(Class caller, String message) {
        if (ENABLED && notEmpty(message)) {
            Log.e(caller.getName(), message);
        }
    }

    public static void info(Class caller, String message) {
        if (ENABLED && notEmpty(message)) {
            Log.i(caller.getName(), message);
        }
    }

    /**
     * The message is used as a String.format pattern, so a pattern that does not match the
     * arguments throws from String.format.
     */
    public static void info(Class caller, String message, Object... arguments) {
        if (ENABLED && notEmpty(message)) {
            Log.i(caller.getName(), String.format(message, arguments));
        }
    }

    public static void warning(Class caller, String message) {
        if (ENABLED && notEmpty(message)) {
            Log.w(caller.getName(), message);
        }
    }

    private static boolean notEmpty(String string) {
        return string != null && !"".equals(string);
    }

    public static void error(Throwable e) {
        if (ENABLED) {
            e.printStackTrace();
        }
    }

    /**
     * One stateless stub can be shared by all callers because its finish does nothing.
     */
    private static final TimeStamp TIMESTAMP_STUB = new TimestampStub();

    public static TimeStamp measure(String name) {
        if (ENABLED && DEVELOP) {
            return new TimestampImpl(name);
        } else {
            return TIMESTAMP_STUB;
        }
    }

    private static class TimestampStub implements TimeStamp {

        @Override
        public void finish() {
        }

    }

    private static class TimestampImpl implements TimeStamp {

        private final String name;
        private final long start;

        protected TimestampImpl(String name) {
            this.name = name;
            start = System.currentTimeMillis();
        }

        @Override
        public void finish() {
            StringBuilder builder = new StringBuilder();
            builder.append(name).append(" finished in ");
            long passed = System.currentTimeMillis() - start;
            // Example: 125340 ms elapsed appends "2min " and leaves 5340 ms, which prints as
            // "5.340sec".
            if (passed >= 60000) {
                builder.append(passed / 60000).append("min ");
                passed %= 60000;
            }
            builder.append(passed / 1000).append(".").append(passed % 1000).append("sec");
            Debug.info(TimestampImpl.class, builder.toString());
        }

    }

}
