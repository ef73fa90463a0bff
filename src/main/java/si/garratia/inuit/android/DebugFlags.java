/*
 * Holds one compile-time boolean constant, DEBUG, fixed at false.
 */
package si.garratia.inuit.android;

public final class DebugFlags {

    public static final boolean DEBUG = false;
}
