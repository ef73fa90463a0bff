package com.garrotor.advert.adattribution;

import java.util.List;

/**
 * Receives the regions loaded from the {@link EventDatabase}.
 */
interface EventsCallback {

    void onEventsLoaded(List<GeofenceRecord> regions);
}
