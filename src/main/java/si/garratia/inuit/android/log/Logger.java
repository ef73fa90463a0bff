package si.garratia.inuit.android.log;

/**
 * Debug logging of the cache threads; output follows {@link Logger2}'s debug switch.
 */
public class Logger {

    private Logger() {
    }

    public static void debug(String message) {
        Logger2.debug(message);
    }
}
