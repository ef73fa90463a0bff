/*
 * Receives a composer's chosen frame times first, then each composed frame image with its index
 * and bounds.
 */
package com.valteno.android.googlemapslib;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Calendar;
import java.util.List;

interface FrameImageListener {

	void onFrameTimes(List<Calendar> frames);

	void onFrameImage(Bitmap image, int frameIndex, LatLngBounds bounds);

}
