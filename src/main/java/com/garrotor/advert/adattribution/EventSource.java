package com.garrotor.advert.adattribution;

/**
 * What triggered an attribution event.
 */
public enum EventSource {
    BEACON, REGION, WIFI, PLACE, UNKNOWN
}
