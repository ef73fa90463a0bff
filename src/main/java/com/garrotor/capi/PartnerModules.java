package com.garrotor.capi;

/**
 * Partner module ids of the app's own screens, reported with their page views.
 */
public class PartnerModules {
	public static final int SAVED_STORIES = 8951;
	public static final int SAVED_PHOTOS = 8952;
	public static final int SAVED_VIDEOS = 8953;
	public static final int SEARCH = 8954;
	public static final int SETTINGS = 8955;
	public static final int ABOUT = 8956;
}
