package com.garrotor.capi;

import android.location.Location;

/**
 * Client API of the Verve content service. It gives access to content feeds,
 * the display block hierarchy, locales, saved stories and media, user
 * preferences and page view reporting. Display blocks may be hierarchical.
 * 
 */
public interface Verve {

	/**
	 * This method initializes the registration for this API for the given
	 * locale. This method must be called before accessing Verve API.
	 * 
	 * @param locale
	 * @param listener
	 */
	public void registerWithVerve(Locale locale, RegistrationListener listener);

	/**
	 * Checks whether or not the registration is already made for this API.
	 * 
	 * @return
	 */
	public boolean isRegistered();

	/**
	 * Synonym to registerWithVerve(null, listener)
	 * 
	 * @param listener
	 */
	public void registerWithVerve(RegistrationListener listener);

	/**
	 * Retrieves the current locale. Null if the locale is not yet selected
	 * 
	 * @return
	 */
	public Locale getLocale();

	/**
	 * Retrieves the list of supported locales. Data is retrieved
	 * asynchronously.
	 * 
	 * @param listener
	 */
	public void getLocales(LocaleListener listener);

	/**
	 * Gets the current user preferences
	 * 
	 * @return
	 */
	public UserPreferences getUserPreferences();

	/**
	 * Sets the current user preferences
	 * 
	 * @param preferences
	 */
	public void setPrefrences(UserPreferences preferences);

	/**
	 * Queries the hierarchy for the current locale. The method is asynchronous.
	 * 
	 * @param listener
	 */
	public void getContetHierarchy(HierarchyListener listener);

	/**
	 * Checks whether the cached hierarchy is obsolete for the current locale.
	 * 
	 * @return
	 */
	public boolean isCachedHierarchyObsolete();

	/**
	 * Saves the story.
	 * 
	 * @param item
	 * @param confirmationNeeded
	 */
	public void save(ContentItem item, boolean confirmationNeeded);

	/**
	 * Removes the item from the saved list.
	 * 
	 * @param item
	 * @param confirmationNeeded
	 */
	public void unsave(ContentItem item, boolean confirmationNeeded);

	/**
	 * Saves the media.
	 * 
	 * @param item
	 * @param selectedIndex
	 */
	public void saveMedia(MediaItem item, int selectedIndex, int pageIndex,
			int pageSize, int totalCount);

	/**
	 * Removes the item from the saved list.
	 * 
	 * @param item
	 */
	public void unsaveMedia(MediaItem item);

	/**
	 * Enumerates the saved media.
	 * 
	 * @param listener
	 * @param addDefaults
	 */
	public void getMedia(MediaListener listener, boolean addDefaults);

	/**
	 * Tries to determine if the media file is saved already.
	 * 
	 * @param listener
	 * @param link
	 */
	public void isMediaSaved(IsMediaSavedListener listener, String link);

	/**
	 * Returns the full image path for an image.
	 */
	public void getFullImagePath(MediaListener listener, String extId,
			int width, int height);

	/**
	 * Each content request has a display block, number of items requested and
	 * a page.
	 * 
	 */
	public void getContent(ContentRequest[] requests, ContentListener listener);

	/**
	 * Each content request has a display block, number of items requested and
	 * a page.
	 * 
	 */
	public void getContent(ContentRequest request, ContentListener listener);

	/**
	 * Same as getContent(ContentRequest[] requests, ContentListener listener)
	 * with a cache time-to-live.
	 * 
	 * @param requests
	 * @param cachettl
	 * @param listener
	 */
	public void getContent(ContentRequest[] requests, long cachettl,
			ContentListener listener);

	/**
	 * For details see getContent(ContentRequest[] requests, long cachettl,
	 * ContentListener listener)
	 * 
	 */
	public void getContent(ContentRequest request, long cachettl,
			ContentListener listener);

	/**
	 * Get content with highlighted block.
	 * 
	 */
	public void getContentWithHighlight(ContentRequest request,
			ContentListener listener);

	/**
	 * For details see getContentWithHighlight(ContentRequest request,
	 * ContentListener listener)
	 * 
	 */
	public void getContentWithHighlight(ContentRequest request, long cachettl,
			ContentListener listener);

	/**
	 * Search based on request
	 * 
	 * @param request
	 * @param listener
	 */
	public void search(SearchRequest request, SearchListener listener);

	/**
	 * Verve specific content lookup.
	 * 
	 * @param request
	 * @param listener
	 */
	public void contentLookup(ContentLookupRequest request,
			ContentLookupListener listener);

	/**
	 * Translates geolocation to the city name.
	 * 
	 * @param listener
	 * @param latitude
	 * @param longitude
	 */
	public void queryLocation(QueryLocationListener listener, double latitude,
			double longitude);

	/**
	 * Translates the postal code to a city.
	 * 
	 * @param listener
	 * @param postalcode
	 */
	public void queryLocation(QueryLocationListener listener, String postalcode);

	/**
	 * Sets the active location. Setting location forces session reporting.
	 * 
	 * @param location
	 */
	public void setLocation(Location location);

	/**
	 * Terminates all threads (including those scheduled)
	 */
	public void close();

	/**
	 * Flush any pending page views. This method may result in new web service
	 * call.
	 */
	public void flushPageviews();

	/**
	 * Causes the API to discard any saved registration details and force another
	 * call to the web service, whether or not the app is already registered.
	 *
	 * <p><i>This is an internal API and should not be used in client.</i></p>
	 */
	public void reset();

	/**
	 * Returns the metadata about this specific application version. The method is synchronous,
	 * and does not guarantee to return current api metadata.
	 */
	public ApiInfo getApiInfo();

	/**
	 * Report the view of a content item.
	 * 
	 * @param displayBlock
	 * @param contentItem
	 */
	public void reportContentView(DisplayBlock displayBlock,
			ContentItem contentItem);

	/**
	 * Custom type of impression.
	 * 
	 * @param contentGuid
	 * @param displayBlockId
	 * @param partnerModuleId
	 */
	public void reportCustomView(String contentGuid, Integer displayBlockId,
			Integer partnerModuleId);

	/**
	 * Report a content view
	 * 
	 * @param displayBlock
	 */
	public void reportContentListing(DisplayBlock displayBlock);

	/**
	 * Report view of media
	 * 
	 * @param contentItem
	 * @param mediaItem
	 */
	public void reportMediaView(ContentItem contentItem, MediaItem mediaItem);

	/**
	 * Gets live streaming.
	 * 
	 * @param listener
	 * @param locale
	 */
	public void getLiveStreamingItem(LiveStreamingItemListener listener,
			Locale locale);

	/**
	 * Get the current listener for out-of-band communication from the
	 * API. The value could be null.
	 *
	 * @return The current listener, or null
	 */
	public CapiStatusListener getCapiStatusListener();

	/**
	 * Setup listener for out-of-band communication from the API.
	 * The value could be null.
	 *
	 * @param listener
	 */
	public void setCapiStatusListener(CapiStatusListener listener);

	/**
	 * Returns device id. Note: this is an internal API and should not be
	 * used in the client
	 */
	public String getDeviceId();
}
