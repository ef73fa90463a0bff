/*
 * Lowercase network names stored in the chain lists and sent to tracking; NO_FILL marks an
 * exhausted chain.
 */
package com.garrotor.droid.lockerroom.ads;

public interface MediationNetwork {
    String VERVE = "verve";
    String DFP = "dfp";
    String ADX = "adx";
    String NO_FILL = "none";
}
