package si.garratia.inuit.android.log;

import android.util.Log;

/**
 * Static logging helpers that share one tag. Only debug output depends on DEBUG. The other levels
 * always log.
 */
public class Logger2 {
    /**
     * Being a compile-time false, this constant makes every debug() call a no-op.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = "Inuit";

    /**
     * Not instantiable. All members are static.
     */
    private Logger2() {

    }

    /**
     * Used to check if logging is enabled.
     *
     * @return true if DEBUG is enabled.
     */
    public static boolean isEnabled() {
        return DEBUG;
    }

    /**
     * Equivalent to {@link android.util.Log#d(String, String)}, but includes logic to disable when
     * {@link Logger2#DEBUG} is disabled.
     *
     * @param message message
     */
    public static void debug(String message) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }

    /**
     * Equivalent to {@link android.util.Log#d(String, String, Throwable)}, but includes logic to disable when
     * {@link Logger2#DEBUG} is disabled.
     *
     * @param message message
     * @param throwable the exception to log
     */
    public static void debug(String message, Throwable throwable) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }

    /**
     * Equivalent to {@link android.util.Log#i(String, String)}.
     *
     * @param message message
     */
    public static void info(String message) {
        Log.i(TAG, message);
    }

    /**
     * Equivalent to {@link android.util.Log#i(String, String, Throwable)}.
     *
     * @param message message
     * @param t the exception to log
     */
    public static void info(String message, Throwable t) {
        Log.i(TAG, message, t);
    }

    /**
     * Equivalent to {@link android.util.Log#v(String, String)}.
     *
     * @param message message
     */
    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    /**
     * Equivalent to {@link android.util.Log#v(String, String, Throwable)}.
     *
     * @param message message
     * @param t the exception to log
     */
    public static void verbose(String message, Throwable t) {
        Log.v(TAG, message, t);
    }

    /**
     * Equivalent to {@link android.util.Log#w(String, String)}.
     *
     * @param message message
     */
    public static void warning(String message) {
        Log.w(TAG, message);
    }

    /**
     * Equivalent to {@link android.util.Log#w(String, String, Throwable)}.
     *
     * @param message message
     * @param t the exception to log
     */
    public static void warning(String message, Throwable t) {
        Log.w(TAG, message, t);
    }

    /**
     * Equivalent to {@link android.util.Log#e(String, String)}.
     *
     * @param message message
     */
    public static void error(String message) {
        Log.e(TAG, message);
    }

    /**
     * Equivalent to {@link android.util.Log#e(String, String, Throwable)}.
     *
     * @param message message
     * @param t the exception to log
     */
    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    /**
     * Equivalent to {@link android.util.Log#wtf(String, String)}.
     *
     * @param message message
     */
    public static void wtf(String message) {
        Log.wtf(TAG, message);
    }

    /**
     * Equivalent to {@link android.util.Log#wtf(String, String, Throwable)}.
     *
     * @param message message
     * @param t the exception to log
     */
    public static void wtf(String message, Throwable t) {
        Log.wtf(TAG, message, t);
    }
}
