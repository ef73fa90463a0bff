package com.garrotor.droid.lockerroom.v2.wdt;

/**
 * Events of the WDT locations list.
 */
public interface OnWDTLocationListener {

    void onWDTLocationClicked(int position);

    void onWDTAddLocationClicked();

    /**
     * The selected location (the first row) changed.
     */
    void onWDTLocationChanged();
}
