/*
 * Abstract base for list screens that show the content items of one display block, hosted only by
 * NavigationActivity or, for a highlighted category, by DetailsActivity. onVCreateView picks the
 * block and sets the type flags. onVResume then reuses a one-shot list cached across recreation,
 * keeps the current list, or calls refreshData, whose results and failures come back through the
 * ContentListener callbacks. Subclasses own the views and rendering, supply onContentRecieved, and
 * use the shared helpers for merging highlights, filtering, paging and corner badges. isLoading is
 * shared by refreshData, loadMoreData and onContentFailed, so a new request is not started while
 * one is pending.
 */
package com.garrotor.droid.lockerroom.v2.fragments;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentListener;
import com.garrotor.capi.ContentRequest;
import com.garrotor.capi.ContentResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.MediaListener;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.CornerBadgeView;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.DetailsActivity;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.listingads.ListingAdsHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class NewsFragment extends VerveFragment implements ContentListener {

	/**
	 * Block whose content is listed; it is set once in onVCreateView and is used as the request
	 * and cache key.
	 */
	protected DisplayBlock displayBlock;

	/**
	 * Arguments key under which DetailsActivity passes the parcelable block to show as highlighted
	 * content.
	 */
	public static final String HIGHLIGHT_CATEGORY_BLOCK = "NewsFragment.HighlightCategoryBlock";

	// content items
	protected List<ContentItem> contentItems;

	// highlighted items
	protected List<ContentItem> highlightedItems;

	// boolean which is set if current data are highlighted
	protected boolean isHighlightedContent;

	// item holding the saved photos
	protected ContentItem savedPhotosItem;

	// views
	protected View contentContainer;
	protected View progressContainer;

	// boolean variable for indicating if data are currently loading
	protected boolean isLoading = false;

	// boolean which is set if current screen is a photo gallery block
	protected boolean isPhotoGalleryBlock = false;

	// number of items we add when we're refreshing or loading more data
	protected static final int ITEMS_PER_PAGE = 21;

	// update interval in milis
	public static final long UPDATE_DATA_PERIOD = 300000L;

	// current configuration
	protected boolean isTablet = false;

	// boolean which is set if current screen is a video gallery block
	protected boolean isVideoGalleryBlock = false;

	// boolean which is set if current screen is the saved news block
	protected boolean isSavedNews = false;
	// boolean which is set if current screen is the saved videos block
	protected boolean isSavedVideos = false;

	// boolean which is set if current screen is the saved photos block
	protected boolean isSavedPhotos = false;

	/**
	 * Sentinel external ids that mark placeholder rows in contentItems rather than real content;
	 * isLoadMoreItem, isNoMoreItem and isSearchOnlineItem match them.
	 */
	public static final String LOAD_MORE_ITEM_EXTERNAL_ID = "loadMore";
	public static final String NO_MORE_ITEM_EXTERNAL_ID = "noMoreItems";
	public static final String SEARCH_MORE_ITEM_EXTERNAL_ID = "searchMore";

	/**
	 * Saved-state key for the orientation at save time, which is read back as
	 * isOrientationPreviousPortrait.
	 */
	private static final String ORIENTATION_PORTRAIT_KEY = "orientation_portrait";

	// last updated time
	protected Date lastUpdate;

	// scrollable offset
	protected int scrollableOffset = 0;

	/**
	 * True when the CAPI reports the block as a homepage block; it selects the highlight-aware
	 * request and the skip of first-category highlights in mergeWithHighlightedItems.
	 */
	private boolean isHomepage;

	// whether the content (rather than the progress view) is currently shown
	protected boolean contentShown = true;

	// how much items in contentItems we have inserted as highlighted items
	protected int highlightedItemsInserted;

	// variables which is used for checking device orientation
	protected boolean isOrientationNowPortrait;
	protected boolean isOrientationPreviousPortrait;

	// boolean which is set to true if the device is in landscape orientation
	protected boolean isLandscape = false;

	// boolean which is set to true if activity was paused
	protected boolean isPaused = false;

	//true if last activity was paused for opening details screen
	protected boolean isPausedForDetailsScreen = false;

	//show NewsPublicationDate, hidden for the first category unless configured otherwise
	protected boolean showNewsPubDate = true;

	/**
	 * Only initialises state and returns no view, and it must run before onVResume, which reads
	 * displayBlock, lastUpdate and refreshIntervalMs. It throws IllegalStateException for any
	 * other host activity because the branches below cast to or read from those hosts.
	 */
	@Override
	public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (! (getActivity() instanceof NavigationActivity) && ! (getActivity() instanceof DetailsActivity) )
			throw new IllegalStateException("This fragment is made for NavigationActivity and DetailsActivity only (highlight category option)");
		isHighlightedContent = getActivity() instanceof DetailsActivity;
		// lastUpdate starts at creation time, so a paused-and-resumed fragment measures its
		// refresh age from here until a load replaces it.
		lastUpdate = new Date();
		if (isHighlightedContent) {
			displayBlock = getArguments().getParcelable(HIGHLIGHT_CATEGORY_BLOCK);
		} else {
			displayBlock = ((NavigationActivity) getActivity()).getContentFragmentDisplayBlock();
		}
		contentItems = new ArrayList<>();

		isHomepage = VerveApplication.getInstance().getCAPI().isHomepageBlock(displayBlock.getName());
		// The same threshold decides cache reuse in onVResume and is passed to the content
		// requests.
		refreshIntervalMs = VerveUtils.getContentRefreshTimeMs(displayBlock.getName(), isHomepage);

		// At most one flag is set because the first matching substring wins, and contains is
		// case-sensitive, so a type "savedVideos" does not match "video" and reaches its own
		// branch.
		String blockType = displayBlock.getType();
		if (blockType.contains("photo"))
			isPhotoGalleryBlock = true;
		else if (blockType.contains("video"))
			isVideoGalleryBlock = true;
		else if (blockType.contains("savedNews"))
			isSavedNews = true;
		else if (blockType.contains("savedVideos"))
			isSavedVideos = true;
		else if (blockType.contains("savedPhotos"))
			isSavedPhotos = true;
		else if (blockType.contains("search"))
			isSearchBlock = true;

		isTablet = VerveUtils.isTablet();
		isLandscape = (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

		// hide the publication date for the first category if configured so
		if (!isHighlightedContent && !getResources().getBoolean(R.bool.show_timestamp_for_first_category)) {

			// The size guard avoids get(0) on an empty menu, and equality with the first menu
			// entry marks the first category.
			if (((NavigationActivity) getActivity()).getMenuList().size() > 0) {
				if (((NavigationActivity) getActivity()).getMenuList().get(0).equals(displayBlock)) {

					showNewsPubDate = false;
				}	
			}


		}

		// Without a saved orientation, previous equals current, so a first creation never looks
		// like a rotation.
		isOrientationNowPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		if (savedInstanceState != null && savedInstanceState.containsKey(ORIENTATION_PORTRAIT_KEY)) {
			isOrientationPreviousPortrait = savedInstanceState.getBoolean(ORIENTATION_PORTRAIT_KEY);
		}
		else {
			isOrientationPreviousPortrait = isOrientationNowPortrait;
		}

		return null;
	}

	/**
	 * Does nothing when the requested state is already shown, so repeated calls do not restart the
	 * fades. The subclass must set progressContainer and contentContainer before the first call
	 * that changes state, and contentShown starts true.
	 */
	protected void setContentShown(boolean shown) {
		if (contentShown != shown) {
			contentShown = shown;
			if (shown) {
				progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						R.anim.fast_fade_out));
				progressContainer.setVisibility(View.GONE);
				contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						R.anim.fast_fade_in));
				contentContainer.setVisibility(View.VISIBLE);
			}
			else {
				progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						R.anim.fast_fade_in));
				progressContainer.setVisibility(View.VISIBLE);
				contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						R.anim.fast_fade_out));
				contentContainer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onVSaveInstanceState(Bundle outState) {
		super.onVSaveInstanceState(outState);
		outState.putBoolean(ORIENTATION_PORTRAIT_KEY, isOrientationNowPortrait);
		//cache saved items
		if (contentItems != null && !contentItems.isEmpty()) {
			ContentResponse contentResponse;
			// With listing ads active, the list is passed through
			// ListingAdsHandler.itemsWithoutAdItems before caching.
			if (VerveUtils.isListingAdActive()) {
				contentResponse = new ContentResponse(displayBlock, ListingAdsHandler.itemsWithoutAdItems(contentItems), lastUpdate);
			} else {
				contentResponse = new ContentResponse(displayBlock, contentItems, lastUpdate);
			}
			VerveApplication.getInstance().getCAPI().setCachedListContentOnOrientation(contentResponse);
			Logger.logDebug("cache content for block: " + displayBlock.getName());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onVResume() {
		super.onVResume();

		if (isSavedPhotos) {
			loadSavedPhotos();
		} else {
			ContentResponse contentResponse = VerveApplication.getInstance().getCAPI().getCachedListContentOnOrientation();
			// The slot is cleared right after reading, whether or not it is used, so a cached list
			// is consumed at most once.
			VerveApplication.getInstance().getCAPI().setCachedListContentOnOrientation(null);//always clear ContentResponse

			if (contentResponse != null) {
				Logger.logDebug("clear cached content for block: " + contentResponse.getDisplayBlock().getName());
			}

			// A resume without a prior pause reuses the cache only if it belongs to this block.
			// The cache must also be no older than the last change to saved news or videos and
			// younger than refreshIntervalMs; otherwise the list is reloaded.
			if (!isPaused) {
				if (isSavedPhotos) {
					Logger.logDebug("no cached content for block: " + displayBlock.getName());
					refreshData(false);
				} else if (contentResponse != null && contentResponse.getDisplayBlock() != null && contentResponse.getDisplayBlock().equals(
						displayBlock)) {
					if (isSavedNews && contentResponse.getLastUpdate().getTime() < SettingsManager.getInstance().getSavedNewsLastChange()
							|| isSavedVideos && contentResponse.getLastUpdate().getTime() < SettingsManager.getInstance().getSavedVideosLastChange()) {
						Logger
								.logDebug("cannot use cached content for block: " + displayBlock.getName() + " [cached: "
										+ contentResponse.getLastUpdate() + "]"
										+ " [last change: " + new Date(isSavedNews ? SettingsManager.getInstance().getSavedNewsLastChange()
												: SettingsManager.getInstance().getSavedVideosLastChange()) + "]");
						refreshData(false);
					} else if (new Date().getTime() - contentResponse.getLastUpdate().getTime() >= refreshIntervalMs) {
						Logger.logDebug("cannot use cached content for block: " + displayBlock.getName() + " [cached: "
								+ contentResponse.getLastUpdate() + "]");
						refreshData(false);
					} else {
						onContentRecieved(contentResponse);
						Logger.logDebug("use cached content for block: " + displayBlock.getName());
					}
				} else {
					Logger.logDebug("no cached content for block: " + displayBlock.getName());
					refreshData(false);
				}
			} else {
				// Returning after onVPause keeps the list already on screen and reloads it only
				// under the same saved-list and age rules, measured from lastUpdate; otherwise it
				// just reports a page view.
				if (isSavedPhotos) {
					Logger.logDebug("use cached content for block: " + displayBlock.getName());
					reportPageView();
				} else if (isSavedNews && lastUpdate.getTime() < SettingsManager.getInstance().getSavedNewsLastChange()
						|| isSavedVideos && lastUpdate.getTime() < SettingsManager.getInstance().getSavedVideosLastChange()) {
					Logger
							.logDebug("refresh content for block: " + displayBlock.getName() + " [last refresh: " + lastUpdate + "]"
									+ " [last change: " + new Date(isSavedNews ? SettingsManager.getInstance().getSavedNewsLastChange()
											: SettingsManager.getInstance().getSavedVideosLastChange()) + "]");
					refreshData(false);
				} else if (new Date().getTime() - lastUpdate.getTime() >= refreshIntervalMs) {
					Logger.logDebug("refresh content for block: " + displayBlock.getName() + " [last refresh: " + lastUpdate + "]");
					refreshData(false);
				} else {
					Logger.logDebug("use cached content for block: " + displayBlock.getName());
					reportPageView();
				}
			}
		}

		// Cleared only after the checks above, since they depend on whether a pause happened.
		isPaused = false;
		isPausedForDetailsScreen = false;
		
		VerveApplication.getInstance().getFlexibleUiHandler().applyStatusBarColor(getActivity(), displayBlock);
	}

	@Override
	public void onVPause() {
		super.onVPause();
		isPaused = true;
	}

	/**
	 * Set by onConfigurationChanged; it stays true until a caller resets it through
	 * setWasConfigurationChange.
	 */
	private boolean configurationChanged;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configurationChanged = true;
	}

	public boolean wasConfigurationChange() {
		return configurationChanged;
	}

	public void setWasConfigurationChange(boolean wasConfigurationChange) {
		this.configurationChanged = wasConfigurationChange;
	}

	/**
	 * Saved photos come from the CAPI media store rather than a content request. Each media item
	 * is wrapped in its own ContentItem and delivered through onContentRecieved like a content
	 * response.
	 */
	private void loadSavedPhotos() {
		if (isSavedPhotos) {
			VerveApplication.getInstance().getCAPI().getMedia(new MediaListener() {

				@Override
				public void onMediaFailed(VerveError verveError) {
					NewsFragment.this.onContentFailed(verveError);
				}

				@Override
				public void onMediaRecieved(List<MediaItem> mediaItems) {
					// The aggregate item is created once and reused, and only its media list is
					// replaced on each load.
					if (savedPhotosItem == null) {
						// create ContentItem with news being equal to "Saved photos"
						savedPhotosItem = new ContentItem();
						savedPhotosItem.setTitle(NewsFragment.this.getString(R.string.saved_photos));
						savedPhotosItem.setBody("");
					}
					savedPhotosItem.setMediaItems(mediaItems);

					ArrayList<ContentItem> tmpContentItems = new ArrayList<>();

					for (MediaItem mediaItem : mediaItems) {
						ContentItem contentItem = new ContentItem();
						contentItem.setBody(mediaItem.getCaption());
						ArrayList<MediaItem> mediaItemsArr = new ArrayList<>();
						mediaItemsArr.add(mediaItem);
						contentItem.setMediaItems(mediaItemsArr);
						tmpContentItems.add(contentItem);
					}
					// The response time is now, so the delivered list counts as fresh.
					ContentResponse contentResponse = new ContentResponse(displayBlock, tmpContentItems, new Date());
					onContentRecieved(contentResponse);
				}

				@Override
				public void onFullImagePathRecieved(String path) {
				}

				@Override
				public void onFullImagePathFailed(Exception e) {
				}

			}, true);
		}
	}

	/**
	 * Ignored while isLoading is true, until it is cleared again as onContentFailed does. A
	 * pull-to-refresh keeps the current content visible instead of switching to the progress view.
	 * Each branch asks for page 0 of ITEMS_PER_PAGE items.
	 */
	public void refreshData(boolean isPullToRefresh) {
		if (!isLoading) {
			isLoading = true;
			if (!isPullToRefresh) {
				setContentShown(false);
			}
			if (isSearchBlock) {
				// Search results are already held by the CAPI, so they are delivered synchronously
				// with no update time.
				onContentRecieved(new ContentResponse(displayBlock, VerveApplication.getInstance().getCAPI().getSearchContentItems(), null));
			} else if (isHomepage) {
				VerveApplication
						.getInstance()
						.getCAPI()
						.getContentWithHighlight(new ContentRequest(this.displayBlock, ITEMS_PER_PAGE, 0), refreshIntervalMs, this);
			} else {
				VerveApplication.getInstance().getCAPI()
						.getContent(new ContentRequest(this.displayBlock, ITEMS_PER_PAGE, 0), refreshIntervalMs, this);
			}
		}
	}

	public void loadMoreData() {
		if (!isLoading) {
			// The next page comes from the count of paged items. For example, 45 rows with 3
			// inserted highlights give 42 original items and page index 42 / 21 = 2, so page 2 is
			// requested. Fewer than 21 original items give index 0, and nothing is requested.
			int originalCount = contentItems.size() - aditionalItemsCount();
			int index = originalCount / ITEMS_PER_PAGE;
			if (index > 0) {
				isLoading = true;
				VerveApplication.getInstance().getCAPI().getContent(new ContentRequest(displayBlock, ITEMS_PER_PAGE, index), this);
			}
		}
	}

	/**
	 * Number of rows in contentItems that did not come from the paged request; subclasses can
	 * override it to count further inserted rows.
	 */
	protected int aditionalItemsCount() {
		return highlightedItemsInserted;
	}

	/**
	 * Does nothing once the fragment has no activity. A trailing load-more row means a next-page
	 * request failed, so that row is removed without a dialog; any other failure shows an error
	 * dialog. In both cases the content view returns and isLoading is cleared.
	 */
	@Override
	public void onContentFailed(VerveError verveError) {
		// remove loading more item
		if (getActivity() != null) {
			if (contentItems.size() > 0 && isLoadMoreItem(contentItems.size() - 1)) {
				contentItems.remove(contentItems.size() - 1);
			} else {
				// show the error dialog if it is not a loading more error
				VerveUtils.showDialogOK(getActivity().getString(R.string.error_title),
						VerveUtils.getErrorString(verveError, getActivity()), getActivity());
			}
			onDataFailed();
			setContentShown(true);
			refreshView();
			isLoading = false;
		}
	}

	@Override
	abstract public void onContentRecieved(ContentResponse contentResponse);

	/**
	 * Merge with highlighted items. Each highlighted item is inserted at its highlight position,
	 * or appended if that position lies beyond the current list.
	 */
	protected void mergeWithHighlightedItems() {
		// do not add highlighted items to the results if the highlighted items fragment is opened
		if (!isHighlightedContent && highlightedItems != null) {
			for (ContentItem i : highlightedItems) {
				// On the homepage, while the list is still empty, highlights from this block's own
				// category are skipped.
				if (isHomepage && contentItems.size() == 0 && i.getDisplayBlockId() == this.displayBlock.getId()) {
					// skip first category items if they are receiving as highlighted
					continue;
				}
				// Highlight positions are 1-based. With 5 items, position 3 gives index 2 and is
				// inserted there only if the item now at index 2 has no highlight position;
				// otherwise it is dropped. Positions 6 and 9 are both appended at the end. Each
				// insertion raises highlightedItemsInserted, which paging subtracts.
				int index = i.getHighlightPosition() - 1;
				if (index > contentItems.size()) {
					contentItems.add(i);
					highlightedItemsInserted++;
				}
				else if (index != contentItems.size()) {
					if ((contentItems.get(index).getHighlightPosition() - 1) < 0) { // only insert before a non-highlighted item
						contentItems.add(index, i);
						highlightedItemsInserted++;
					}
				}
				else {
					contentItems.add(index, i);
					highlightedItemsInserted++;
				}
			}
		}
	}

	/**
	 * Filter received content. If gallery block type apply filter on items that have media, otherwise
	 * return all items.
	 * 
	 * @param contentResponse to apply filter on
	 * @return List<ContentItem> of filtered items
	 */
	protected List<ContentItem> filterReceivedContent(ContentResponse contentResponse) {
		List<ContentItem> items = contentResponse.getItems();

		// Only blocks named by isFiltered are filtered, and there items without any media item are
		// dropped; a null list is returned unchanged.
		if (isFiltered() && items != null) {
			ArrayList<ContentItem> filteredItems = new ArrayList<ContentItem>(items.size());
			for (ContentItem i : items) {
				if (i.getMediaItems().size() > 0) {
					filteredItems.add(i);
				}
			}
			items = filteredItems;
		}
		return items;
	}

	protected abstract void reportPageView();

	/**
	 * View used for showing touch interaction from UI
	 * 
	 * @return view
	 */
	public abstract View getViewForTouchInteraction();

	/**
	 * Refresh view after invalidating contentItems.
	 */
	public abstract void refreshView();

	protected boolean showVideoOverlay(ContentItem item) {
		// Because && binds tighter than ||, this is true on video gallery and saved-video screens,
		// or for any item whose first media item has a type not starting with "image/".
		return isVideoGalleryBlock || isSavedVideos || item.getMediaItems().size() > 0
				&& ! (item.getMediaItems().get(0).getMediaType().startsWith("image/"));
	}

	protected boolean showGalleryOverlay(ContentItem item) {
		// Gallery items get no gallery overlay on video screens.
		return item.isGallery() && ! (isVideoGalleryBlock || isSavedVideos);
	}

	protected boolean isLoadMoreItem(int i) {
		return hasExternalId(i, LOAD_MORE_ITEM_EXTERNAL_ID);
	}

	protected boolean isNoMoreItem(int i) {
		return hasExternalId(i, NO_MORE_ITEM_EXTERNAL_ID);
	}

	/**
	 * i must be a valid index into contentItems, and a null entry counts as no match.
	 */
	private boolean hasExternalId(int i, @NonNull String externalId) {
		ContentItem contentItem = contentItems.get(i);
		return contentItem != null && externalId.equals((contentItem.getExternalId()));
	}

	protected boolean isSearchOnlineItem(int i) {
		ContentItem contentItem = contentItems.get(i);
		return contentItem != null && SEARCH_MORE_ITEM_EXTERNAL_ID.equals((contentItem.getExternalId()));
	}

	protected abstract void onDataReceived();

	protected abstract void onDataFailed();

	/**
	 * Decides whether a no-more-items row may be appended. It returns false for saved or search
	 * blocks and for an empty list, and true when originalCount is 0. Otherwise originalCount must
	 * not be a multiple of ITEMS_PER_PAGE, rows without inserted ones divided by pages must exceed
	 * ITEMS_PER_PAGE, and the last row must not be a placeholder. For example, originalCount 30
	 * with 33 rows and 3 highlights gives 30 / 1 = 30 > 21, so it returns true.
	 */
	protected boolean canAddNoMoreItem(int originalCount) {
		boolean noMoreItems = false;

		int size = contentItems.size();
		if (size != 0) {
			int i = size - 1;

			int divisor = originalCount / ITEMS_PER_PAGE;
			noMoreItems = (!isSavedNews
					&& !isSavedPhotos
					&& !isSavedVideos
					&& !isSearchBlock
					&& (originalCount == 0
					|| (originalCount % ITEMS_PER_PAGE != 0
					&& ((size - aditionalItemsCount())
					/ (divisor > 0 ? divisor : 1) > ITEMS_PER_PAGE)
					&& !isNoMoreItem(i)
					&& !isLoadMoreItem(i))));
		}
		return noMoreItems;
	}

	/**
	 * @param position of clicked news
	 */
	abstract protected void onNewsItemClick(int position);

	/**
	 * Applies the given scroll offset to the inner views.
	 */
	abstract protected void setOffsets(int offset);

	public void setScrollableOffset(int offset) {
		// Skips the subclass call when the offset is unchanged.
		if (offset != scrollableOffset) {
			scrollableOffset = offset;
			setOffsets(offset);
		}
	}

	/**
	 * A highlighted item (position 1 or more) gets an upper-cased badge from its source block's
	 * badge text, falling back to the partner module name; an empty label means no badge. The
	 * badge is found by tag and reused, or created and added, so parentView must be a ViewGroup.
	 * Unhighlighted items hide any badge left on the view. Nothing happens on the
	 * highlighted-content screen or for a null view.
	 */
	protected void applyCornerBadge(ContentItem contentItem, final View parentView) {
		if (!isHighlightedContent && parentView != null) {
			if ((contentItem.getHighlightPosition() - 1) > -1) {
				String labelName = null;
				DisplayBlock displayBlock = VerveApplication.getInstance().getCAPI().findBlockById(contentItem.getDisplayBlockId());
				if (displayBlock != null && !TextUtils.isEmpty(displayBlock.getBadgeText())) {
					labelName = displayBlock.getBadgeText();
				} else {
					labelName = contentItem.getPartnerModuleName();
				}

				if (!TextUtils.isEmpty(labelName)) {
					boolean exists = true;
					CornerBadgeView cornerBadgeView = (CornerBadgeView) findCornerBadge(parentView);

					if (cornerBadgeView == null) {
						exists = false;
						cornerBadgeView = new CornerBadgeView(getContext());
					}

					cornerBadgeView.setTag(CornerBadgeView.class.getSimpleName());
					cornerBadgeView.setText(labelName.toUpperCase());

					if (exists) {
						cornerBadgeView.setVisibility(View.VISIBLE);
					}
					else {
						((ViewGroup) parentView).addView(cornerBadgeView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
					}

					final CornerBadgeView badge = cornerBadgeView;

					// The parent's height is unknown until layout, so a one-shot layout listener
					// sizes the badge to it and then removes itself; below Jelly Bean the older
					// removeGlobalOnLayoutListener name is used.
					parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							final int parentHeight = parentView.getHeight();
							// A zero height leaves the badge size unchanged, and the listener is
							// still removed.
							if (parentHeight > 0) {
								badge.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
								badge.getLayoutParams().height = parentHeight;
								badge.requestLayout();
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								parentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							} else {
								parentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
						}
					});
				}
			} else {
				// hide current corner badge
				View view = findCornerBadge(parentView);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
		}
	}

	private View findCornerBadge(View parentView) {
		return parentView.<View> findViewWithTag(CornerBadgeView.class.getSimpleName());
	}

	/**
	 * Blocks whose lists keep only items with media, applied in filterReceivedContent.
	 */
	protected boolean isFiltered() {
		return isSavedPhotos || isVideoGalleryBlock || isSavedVideos;
	};

	protected boolean isSearchBlock = false;
	/**
	 * Starts as UPDATE_DATA_PERIOD (five minutes), and onVCreateView replaces it with the
	 * block-specific value.
	 */
	private long refreshIntervalMs = UPDATE_DATA_PERIOD;
}
