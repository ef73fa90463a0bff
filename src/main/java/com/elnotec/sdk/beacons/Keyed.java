/*
 * Supplies the string key that beacon lookups compare ignoring case.
 */
package com.elnotec.sdk.beacons;

public interface Keyed {

    String getKey();

}
