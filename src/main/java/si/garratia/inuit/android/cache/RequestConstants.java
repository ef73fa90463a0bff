package si.garratia.inuit.android.cache;

/**
 * Project wide constants.
 * 
 */
class RequestConstants {
    /** Enable logging. */
    public static final boolean ENABLE_LOGGING = false;
    /** Timeout for the processing thread. */
    public static final long TIMEOUT_MS = 5 * 1000;
    /** Delay before delivering results while requests are still pending. */
    public static final int DELAY_MS = 100;
    /** Default buffer size. */
    public static final int BUFFER_SIZE = 8192;
}
