package com.garrotor.droid.lockerroom.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentListener;
import com.garrotor.capi.ContentLookupListener;
import com.garrotor.capi.ContentLookupRequest;
import com.garrotor.capi.ContentLookupResponse;
import com.garrotor.capi.ContentRequest;
import com.garrotor.capi.ContentResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.lockerroom.common.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Handler for inter-app linking. It should be instantiated with the current URL and
 * the URL of the article to look up.
 * <p/>
 * After instancing the class, a call to {@link #findArticle(InterAppLinkingInterface)} should be made
 * in order to perform the actual article lookup. If the article is found, its details screen is
 * opened; if it's not, {@link InterAppLinkingInterface#onArticleNotFound(String)} will be called.
 */
public class InterAppLinkHandler {

    /**
     * Weak references keep pending lookups from holding the activity or listener alive; each use
     * checks for null.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<InterAppLinkingInterface> listenerRef;
    private String currentUrl;
    private String articleUrl;
    /**
     * Counts lookupArticle calls since the last findArticle. The parent retry needs a count below
     * 2, so at most one parent lookup follows the first.
     */
    private int lookupCount = 0;
    private boolean isRaycomPartner = false;

    public InterAppLinkHandler(String currentUrl, String articleUrl,
                               Activity activity) {
        this.currentUrl = currentUrl;
        this.articleUrl = articleUrl;
        this.isRaycomPartner = VerveUtils.isPartnerGroupRaycom();
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Order of attempts: offline lookup, then for partners an offline lookup of the parent URL
     * (with a new listener, so fallbackUsed is false again), then an online lookup on this same
     * listener, then onArticleNotFound.
     */
    private class ContentLookupListenerImpl implements ContentLookupListener {

        private boolean fallbackUsed = false;
        private boolean externalIdSuffixActive = false;

        @Override
        public void onContentLookupFinished(ContentLookupResponse response) {
            Activity activity = getActivity();

            if (null != activity && !activity.isFinishing()) {
                List<ContentItem> items = response.getItems();
                // An empty result goes down the failure path with a null error, so that path must
                // accept null.
                if (items.size() > 0) {
                    // Assume first one is the one and only.
                    openItem(items.get(0), fallbackUsed);
                } else {
                    // No items found. Call the failed method to continue the flow.
                    onContentLookupFailed(null);
                }
            } else {
                Logger.logDebug("Content lookup finished - too late!");
            }
        }

        @Override
        public void onContentLookupFailed(VerveError error) {

            Activity activity = getActivity();

            if (null != activity && !activity.isFinishing()) {
                if (!fallbackUsed) {
                    // The parent retry needs the partner flag, a valid article URL and fewer than
                    // two lookups so far.
                    if (isRaycomPartner && lookupCount < 2 && URLUtil.isValidUrl(articleUrl)) {
                        // Try the parent if raycom
                        lookupArticle(stripLastSegment(articleUrl), externalIdSuffixActive);
                    } else {
                        lookupOnline();
                    }
                } else {
                    // We've searched both local and online without success. Call
                    // the listener to indicate failure.
                    InterAppLinkingInterface iali = getListener();
                    if (iali != null) {
                        iali.onArticleNotFound(articleUrl);
                    }
                }
            } else {
                Logger.logDebug("Content lookup finished - too late!");
            }
        }

        ContentLookupListenerImpl(boolean isExternalIdSuffixActive) {
            externalIdSuffixActive = isExternalIdSuffixActive;
        }

        private void lookupOnline() {
            // Set this flag, so next time we know which way we got here.
            fallbackUsed = true;

            // This overwrites the articleUrl field, so a later onArticleNotFound reports the
            // sibling URL, not the original one.
            if (externalIdSuffixActive)
                // Expecting, that new external ID is in url (from suffix). Do not abort!
                articleUrl = buildSiblingUrl(articleUrl);

            DisplayBlock rootBlock = VerveApplication.getInstance().getCAPI().getMenuHierarchy();
            ContentLookupRequest newRequest = new ContentLookupRequest(rootBlock, articleUrl);
            // Online only; the offline cache was already searched.
            newRequest.setSearchOffline(false);

            // Search again
            VerveApplication.getInstance().getCAPI().contentLookup(newRequest, ContentLookupListenerImpl.this);
        }

        /**
         * Builds a one-item detail screen from the item alone, under the root menu block id.
         */
        private void openBlock(ContentItem item) {
            // We have no other info except the item itself, so the block is built from it.
            String moduleName = item.getPartnerModuleName();

            // Create block for the details fragment
            DisplayBlock block = new DisplayBlock();

            block.setId(VerveApplication.getInstance().getCAPI().getMenuHierarchy().getId());

            block.setAdCategoryId(999);
            block.setName(moduleName != null ? moduleName : "");
            block.setPartnerModuleId(item.getPartnerModuleId());
            block.setParentId(0);
            block.setType("contentlookup");
            block.setContentType("");
            block.setIconStyle("Search.png");
            block.setDisplayOrder(0);

            List<ContentItem> contentItems = new ArrayList<>(1);
            contentItems.add(item);

            // Open detail view
            Intent intent = DetailsActivity.createIntent(block, contentItems, 0, (Context) activityRef.get());

            startDetails(intent);
        }

        /**
         * Two items match only when title, external ID and plain body are all equal, with nulls
         * equal to nulls; a null item never matches.
         */
        private boolean isSameItem(ContentItem item1, ContentItem item2) {
            if ((null != item1) && (null != item2)) {
                if (equalsNullable(item1.getTitle(), item2.getTitle())
                        && equalsNullable(item1.getExternalId(), item2.getExternalId())
                        && equalsNullable(item1.getPlainBody(), item2.getPlainBody()))
                    return true;
            }

            return false;
        }

        private boolean equalsNullable(String s1, String s2) {
            return ((s1 != null) && (s1.equals(s2))) || ((s1 == null) && (s2 == null));
        }

        private void startDetails(Intent intent) {
            intent.putExtra("FragmentActivity.ApplayTransitionAnimation",
                    VerveFragmentActivity.TransitionAnimationStates.ANIMATION_NO_TRANSITION.name());

            Activity activity = liveActivity();
            if (activity == null) {
                return;
            }

            activity.startActivity(intent);
        }

        /**
         * The activity, or null, logged as too late, once it is gone or finishing.
         */
        private Activity liveActivity() {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                Logger.logDebug("Content lookup finished - too late!");
                return null;
            }
            return activity;
        }

        private void openItem(final ContentItem item, boolean openByContentLookup) {
            if (openByContentLookup) {
                // We got here as a fallback from trying to find the item in the local
                // cache and failed. Open a details screen for this one item only.
                openBlock(item);
            } else {
                // Items found offline are shown in their own block's list, so the user can page
                // through siblings.
                final DisplayBlock block = VerveApplication.getInstance().getCAPI().findBlockById(item.getDisplayBlockId());

                // Prepare request for the content for the list view
                ContentRequest request = new ContentRequest(block, 21, 0);

                // Retrieve the list of content item for the menu item
                VerveApplication.getInstance().getCAPI().getContent(request, new ContentListener() {
                    @Override
                    public void onContentRecieved(ContentResponse contentResponse) {
                        if (liveActivity() == null) {
                            return;
                        }
                        List<ContentItem> contentItems = contentResponse.getItems();

                        int contentSize = contentItems.size();
                        // An empty list opens nothing and calls no listener.
                        if (contentSize > 1) {
                            int position = 0;

                            // Find the original item among the returned content; if it is not
                            // there, open the item at position 0.
                            for (int i = 0; i < contentSize; ++i) {
                                if (isSameItem(item, contentItems.get(i))) {
                                    position = i;
                                    break;
                                }
                            }

                            // Open details fragment
                            Intent intent = DetailsActivity.createIntent(block, contentItems, position, (Context) activityRef.get());

                            startDetails(intent);
                        } else if (contentSize == 1) {
                            // The only item is the one we want.
                            openBlock(item);
                        }
                    }

                    @Override
                    public void onContentFailed(VerveError verveError) {
                        if (liveActivity() == null) {
                            return;
                        }
                        // Just open block instead.
                        openBlock(item);
                    }
                });
            }
        }

        private String buildSiblingUrl(String url) {
            if (!TextUtils.isEmpty(url)) {
                if (url.endsWith("/"))
                    url = url.substring(0, url.length() - 1);

                String[] split = url.split("/");
                if (split.length > 1) {
                    String newUrl = url.substring(0, url.length() - split[split.length - 1].length());

                    newUrl += VerveUtils.getLinkingExternalIdSuffix();

                    return newUrl;
                }
            }

            return "";
        }

        private String stripLastSegment(String url) {
            if (!TextUtils.isEmpty(url)) {
                if (url.endsWith("/"))
                    url = url.substring(0, url.length() - 1);

                String[] split = url.split("/");

                if (split.length > 1)
                    return url.substring(0, url.length() - split[split.length - 1].length());

            }

            return "";
        }
    }

    private Activity getActivity() {
        if (activityRef != null && activityRef.get() != null)
            return activityRef.get();
        return null;
    }

    private InterAppLinkingInterface getListener() {
        return (listenerRef != null && listenerRef.get() != null) ? listenerRef.get() : null;
    }

    public void findArticle(InterAppLinkingInterface listener) {
        boolean lookupCancelled = false;

        // Reset so each findArticle gets its own parent retry.
        lookupCount = 0;

        boolean externalIdSuffixActive = VerveUtils.isLinkingActive();

        // Parse URIs
        Uri urlURI = Uri.parse(articleUrl);
        Uri currentURI = Uri.parse(currentUrl);

        // Give up if the hosts differ or the URLs are the same.
        if (URLUtil.isValidUrl(currentUrl) && URLUtil.isValidUrl(articleUrl)) {
            // A link to another host, or to the current page itself, is reported as not found
            // before this method returns, and no lookup runs.
            if (!currentURI.getHost().equals(urlURI.getHost()) || currentUrl.equals(articleUrl)) {
                lookupCancelled = true;
                listener.onArticleNotFound(articleUrl);
            }
        }

        // If the clicked link does not contain an external ID (e.g. it is only a country
        // region like "/de/"), then ignore this item.
        if (!lookupCancelled && externalIdSuffixActive) {
            // With the suffix active, a link whose path holds no external ID is rejected at once.
            if (urlURI.getPathSegments().isEmpty()) {
                lookupCancelled = true;
                listener.onArticleNotFound(articleUrl);
            }
        }

        // Try this if not cancelled.
        if (!lookupCancelled) {
            // Save the listener so it can be called later on.
            listenerRef = new WeakReference<>(listener);

            // Send lookup request.
            lookupArticle(articleUrl, externalIdSuffixActive);
        }
    }

    /**
     * Each call uses a new listener, so its fallbackUsed starts false; the null root block
     * searches the whole hierarchy offline.
     */
    private void lookupArticle(String url, boolean externalIdSuffixActive) {
        // Create request
        ContentLookupRequest contentLookupRequest = new ContentLookupRequest(null, url);

        // Search locally first; the online lookup is the fallback.
        contentLookupRequest.setSearchOffline(true);

        // Incremented before the request, so the listener sees the count including this lookup.
        lookupCount = lookupCount + 1;
        // Do the search
        VerveApplication.getInstance().getCAPI().contentLookup(contentLookupRequest,
                new ContentLookupListenerImpl(externalIdSuffixActive));
    }

}
