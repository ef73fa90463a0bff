package com.garrotor.advert.adattribution;

import java.util.Date;

/**
 * An iBeacon event with the beacon's description and image url.
 */
class BeaconEvent extends AdEvent2 {

    BeaconEvent(EventType type, String description, String imageUrl) {
        eventType = type;
        date = new Date();
        source = EventSource.BEACON;
        provider = "iBeacon";
        idValue = description;
        idName = imageUrl;
    }
}
