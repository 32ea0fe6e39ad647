package com.fenvobex.meet.util;

import android.util.Log;

/**
 * A logger class which encapsulates the {@link android.util.Log} class.
 * This class has one major advantage over the {@link android.util.Log} class:<br>
 * Once logging is disabled each call to a Log method will not be executed.<br>
 * Moreover, it allows to conveniently access log methods using {@link Class}es instead
 * of {@link String}s.
 */
public final class TrLog {

    /**
     * Flag indicating whether logs are enabled.
     */
    private static volatile boolean sLoggingEnabled = false;

    // prevent instantiation
    private TrLog() {
        // Throwing also stops instantiation through reflection, which bypasses the private
        // modifier.
        throw new InstantiationError("This class should never be instantiated!");
    }

    /**
     * Send a verbose message.
     * @param origin    The {@link Class} the logging call is invoked from.
     * @param message   The message to print
     */
    public static void v(Class<?> origin, final String message) {
        // The Class overloads use the simple class name as tag and defer the enabled check to the
        // String overloads.
        v(origin.getSimpleName(), message);
    }

    /**
     * Send a verbose message with throwable.
     * @param origin    The {@link Class} the logging call is invoked from.
     * @param message   The message to print
     * @param tr        The throwable to print to the log
     */
    public static void v(Class<?> origin, final String message, final Throwable tr) {
        v(origin.getSimpleName(), message, tr);
    }

    /**
     * Send a debug message.
     * @param origin    The {@link Class} the logging call is invoked from.
     * @param message   The message to print
     */
    public static void d(Class<?> origin, final String message) {
        d(origin.getSimpleName(), message);
    }

    /**
     * Send a debug message with throwable.
     * @param origin    The {@link Class} the logging call is invoked from.
     * @param message   The message to print
     * @param tr        The throwable to print to the log
     */
    public static void d(Class<?> origin, final String message, final Throwable tr) {
        d(origin.getSimpleName(), message, tr);
    }

    /**
     * Send an information message.
     * @param origin    The {@link Class} the logging call is invoked from.
     * @param message   The message to print
     */
    public static void i(Class<?> origin, final String message) {
        i(origin.getSimpleName(), message);
    }

    /**
     * Send an information message with throwable.
     * @param origin    The {@link Class} the logging call is invoked from.
     * @param message   The message to print
     * @param tr        The throwable to print to the log
     */
    public static void i(Class<?> origin, final String message, final Throwable tr) {
        i(origin.getSimpleName(), message, tr);
    }

    /**
     * Send a warning message.
     * @param origin    The {@link Class} the logging call is invoked from.
     * @param message   The message you would like logged.
     */
    public static void w(Class<?> origin, final String message) {
        w(origin.getSimpleName(), message);
    }

    /**
     * Send a warning message with throwable.
     * @param origin    The {@link Class} the logging call is invoked from.
     * @param message   The message you would like logged.
     * @param tr        The throwable to print to the log
     */
    public static void w(Class<?> origin, final String message, final Throwable tr) {
        w(origin.getSimpleName(), message, tr);
    }

    /**
     * Send a warning throwable, without associated message.
     * @param origin    The {@link Class} the logging call is invoked from.
     * @param tr        The throwable you would like logged.
     */
    public static void w(Class<?> origin, final Throwable tr) {
        w(origin.getSimpleName(), tr);
    }

    /**
     * Send an error message.
     * @param origin    The {@link Class} the logging call is invoked from.
     * @param message   The message you would like logged.
     */
    public static void e(Class<?> origin, final String message) {
        e(origin.getSimpleName(), message);
    }

    /**
     * Send an error message with throwable.
     * @param origin    The {@link Class} the logging call is invoked from.
     * @param message   The message you would like logged.
     * @param tr        The throwable to print to the log.
     */
    public static void e(Class<?> origin, final String message, final Throwable tr) {
        e(origin.getSimpleName(), message, tr);
    }

    /**
     * Send a verbose message.
     * @param tag       The tag of the log message, usually the name of the calling class.
     * @param message   The message to print
     */
    public static void v(final String tag, final String message) {
        // The flag is volatile, so a change from setLoggingEnabled on another thread is seen here
        // without locking. The caller still builds the message string even when logging is off.
        if (sLoggingEnabled) {
            Log.v(tag, message);
        }
    }

    /**
     * Send a verbose message with throwable.
     * @param tag       The tag of the log message, usually the name of the calling class.
     * @param message   The message to print
     * @param tr        The throwable to print to the log
     */
    public static void v(final String tag, final String message, final Throwable tr) {
        if (sLoggingEnabled) {
            // Every String overload is a no-op while logging is disabled, including errors and
            // warnings.
            Log.v(tag, message, tr);
        }
    }

    /**
     * Send a debug message.
     * @param tag       The tag of the log message, usually the name of the calling class.
     * @param message   The message to print
     */
    public static void d(final String tag, final String message) {
        if (sLoggingEnabled) {
            Log.d(tag, message);
        }
    }

    /**
     * Send a debug message with throwable.
     * @param tag       The tag of the log message, usually the name of the calling class.
     * @param message   The message to print
     * @param tr        The throwable to print to the log
     */
    public static void d(final String tag, final String message, final Throwable tr) {
        if (sLoggingEnabled) {
            Log.d(tag, message, tr);
        }
    }

    /**
     * Send an information message.
     * @param tag       The tag of the log message, usually the name of the calling class.
     * @param message   The message to print
     */
    public static void i(final String tag, final String message) {
        if (sLoggingEnabled) {
            Log.i(tag, message);
        }
    }

    /**
     * Send an information message with throwable.
     * @param tag       The tag of the log message, usually the name of the calling class.
     * @param message   The message to print
     * @param tr        The throwable to print to the log
     */
    public static void i(final String tag, final String message, final Throwable tr) {
        if (sLoggingEnabled) {
            Log.i(tag, message, tr);
        }
    }

    /**
     * Send a warning message.
     * @param tag       The tag of the log message, usually the name of the calling class.
     * @param message   The message you would like logged.
     */
    public static void w(final String tag, final String message) {
        if (sLoggingEnabled) {
            Log.w(tag, message);
        }
    }

    /**
     * Send a warning message with throwable.
     * @param tag       The tag of the log message, usually the name of the calling class.
     * @param message   The message you would like logged.
     * @param tr        The throwable to print to the log
     */
    public static void w(final String tag, final String message, final Throwable tr) {
        if (sLoggingEnabled) {
            Log.w(tag, message, tr);
        }
    }

    /**
     * Send a warning throwable, without associated message.
     * @param tag       The tag of the log message, usually the name of the calling class.
     * @param tr        The throwable you would like logged.
     */
    public static void w(final String tag, final Throwable tr) {
        if (sLoggingEnabled) {
            // This overload logs only the throwable's stack trace under the tag.
            Log.w(tag, tr);
        }
    }

    /**
     * Send an error message.
     * @param tag       The tag of the log message, usually the name of the calling class.
     * @param message   The message you would like logged.
     */
    public static void e(final String tag, final String message) {
        if (sLoggingEnabled) {
            Log.e(tag, message);
        }
    }

    /**
     * Send an error message with throwable.
     * @param tag       The tag of the log message, usually the name of the calling class.
     * @param message   The message you would like logged.
     * @param tr        The throwable to print to the log.
     */
    public static void e(final String tag, final String message, final Throwable tr) {
        if (sLoggingEnabled) {
            // Errors are suppressed like every other level when logging is disabled.
            Log.e(tag, message, tr);
        }
    }

    /**
     * Enable or disable logging. This will control whether messages
     * are printed.
     * @param enabled Whether logging should be enabled.
     */
    public static synchronized void setLoggingEnabled(final boolean enabled) {
        // This goes to Log directly, so both enabling and disabling are always reported.
        final String msg = "Logging " + (enabled ? "enabled" : "disabled") + ".";
        // always display this message regardless of the current state!
        Log.i(TrLog.class.getSimpleName(), msg);
        // The setter is synchronized so concurrent calls log and assign in a consistent order.
        // Readers do not lock and rely on the volatile flag.
        sLoggingEnabled = enabled;
    }

    /**
     * Check whether logging is currently enabled.
     *
     * @return True iff logging is enabled, false otherwise.
     */
    public static boolean isLoggingEnabled() {
        // The value is read without locking. It may change right after this returns.
        return sLoggingEnabled;
    }
}
