/*
 * Pairs a payload of any type with its last-update time. Both are set once in the constructor and
 * only read afterwards.
 */
package com.garrotor.droid.lockerroom.v2.weather;

import java.util.Date;

public class WeatherData {

    private Date lastUpdate;
    private Object data;

    public WeatherData(Date lastUpdate, Object data) {
        this.lastUpdate = lastUpdate;
        this.data = data;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public Object getData() {
        return data;
    }

}
