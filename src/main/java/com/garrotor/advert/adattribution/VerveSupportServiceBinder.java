/*
 * Binder that hands its VerveSupportService to AppStateBinder unchanged.
 */
package com.garrotor.advert.adattribution;

public class VerveSupportServiceBinder extends AppStateBinder {

	VerveSupportServiceBinder(VerveSupportService svc) {
		super(svc);
	}
}
