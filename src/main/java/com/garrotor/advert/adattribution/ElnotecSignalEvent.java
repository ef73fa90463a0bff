/*
 * Builds an ELNOTEC-provider attribution event stamped with the current time, carrying the signal
 * id, name and source; latitude and longitude come from the location when one is given and
 * otherwise stay -999.0.
 */
package com.garrotor.advert.adattribution;

import android.location.Location;

import java.util.Date;

class ElnotecSignalEvent extends AdEvent2 {

	private ElnotecSignalEvent(EventType type, String signalId, String signalName, EventSource signalSource) {
		this.eventType = type;
		this.date = new Date();
		this.source = signalSource;
		this.provider = "ELNOTEC";
		this.signalId = signalId;
		this.signalName = signalName;
		this.latitude = -999.0;
		this.longitude = -999.0;
	}
	
	ElnotecSignalEvent(EventType type, String signalId, String signalName, Location location, EventSource signalSource) {
		this(type, signalId, signalName, signalSource);
		if(location != null ) {
			this.latitude = location.getLatitude();
			this.longitude = location.getLongitude();
		}
	}

}
