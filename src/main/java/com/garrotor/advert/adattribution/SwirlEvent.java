/*
 * Beacon-sourced event for the swirl provider that keeps an id value and name but no signal
 * fields; its coordinates are fixed at -999.0.
 */
package com.garrotor.advert.adattribution;

import java.util.Date;

class SwirlEvent extends AdEvent2 {

	SwirlEvent(EventType type, String idValue, String idName) {
		eventType = type;
		date = new Date();
		source = EventSource.BEACON;
		this.idValue = idValue;
		provider = "swirl";
		signalId = null;
		signalName = null;
		latitude = -999.0;
		longitude = -999.0;
		this.idName = idName;
	}

}
