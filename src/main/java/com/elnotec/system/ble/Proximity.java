package com.elnotec.system.ble;

/**
 * Closest first; ProximityAction and the proximity log rely on this order.
 */
public enum Proximity {
    IMMEDIATE, NEAR, FAR, UNKNOWN
}
