package com.garrotor.capi;

import android.location.Location;

import java.util.Date;
import java.util.List;

/**
 * Local store of the API: display blocks, content items, saved stories and media, user
 * preferences and queued page views.
 */
interface ContentModel {
	void clear();

	void updateContentHierachy(Locale locale, DisplayBlock rootDisplayBlock, LiveStreamingItem liveStreamingItem);

	LiveStreamingItem getLiveStreamingItem(Locale locale);

	DisplayBlock getContentHierachy(Locale locale);

	void saveContentItem(ContentItem item, int displayOrder, boolean fromFeatured);

	void unsaveContentItem(ContentItem item);

	void checkSavedContentItems(List<ContentItem> items);

	ContentResponse updateContentItems(Locale locale, ContentRequest contentRequest, List<ContentItem> allLoadedContentItems);

	Date getLastContentRequest(Locale locale, DisplayBlock displayBlock);

	ContentItem getContentItem(String guid);

	ContentResponse getContentItems(Locale locale, DisplayBlock displayBlock, int pageNum);

	List<ContentItem> search(DisplayBlock displayBlock, String searchText);

	List<ContentItem> contentLookup(DisplayBlock displayBlock, String lookupValue);

	void setPreferences(UserPreferences preferences);

	UserPreferences getPreferences();

	PageViewSession createPageViewSession(String networkType);

	void updatePageViewSession(String networkType, Location location);

	int addPageView(PageView pageView);

	List<PageView> getPageViews(long sessionId);

	List<PageViewSession> getPageViewSessions();

	void removePageViewSession(long sessionId);

	void addMediaItem(MediaItem mediaItem, int clientWidthInDP, int clientHeightInDP, int clientFeedWidthInDP,
			int clientFeedHeightInDP);

	void removeMediaItem(MediaItem mediaItem);

	List<MediaItem> getAllMediaItems(boolean allPhotoItems);

	String getFullImagePath(String fullImageUrl, int clientFeedWidthInDP, int clientFeedHeightInDP);

	boolean isMediaSaved(String mediaUrl);

	void close();
}
