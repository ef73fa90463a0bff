/*
 * Fetches content items for a set of display-block requests. Each request is served from the local
 * content model while its stored copy is fresh, and the rest are fetched from the server. call()
 * first sorts requests into cache hits and misses using loadFromCache. A lone miss is fetched with
 * a GET to contentlist, while several misses, or any miss in highlight mode, share one XML POST to
 * multilist. parseContentResponses splits the returned channel by display-block id and stores each
 * part through the content model. On an IOException, missed requests that allow offline use fall
 * back to stored items. The parts are then combined by mergeResponses, or by mergeHighlights when
 * setHighlightMode(true) was called before the task ran.
 */
package com.garrotor.capi;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/*
 * Fetch content for the given blocks
 */
public class GetContentTask extends AbstractVerveTask<ContentResponse> {
	/**
	 * Used as the cache TTL when none is given: 60000 ms, so stored page-0 content younger than
	 * one minute is reused.
	 */
	private final static int defaultTimeout = 60000;
	private final ContentListener listener;
	private final ContentRequest[] requests;
	private String baseUrl;
	/**
	 * In milliseconds; loadFromCache reuses a block's stored items only while the time since its
	 * last recorded content request is below this value. The -1 initializer is always replaced by
	 * a constructor.
	 */
	private long cacheTtl = -1;
    /**
     * When true, every miss goes through the multilist POST, even a single one, and the result is
     * built by mergeHighlights instead of mergeResponses.
     */
    private boolean highlightMode;

	public GetContentTask(final ContentListener listener, final String url,
			final ContentRequest[] requests) {
		this.listener = listener;
		this.requests = requests;
		baseUrl = url;
		cacheTtl = defaultTimeout;
	}

	public GetContentTask(final ContentListener listener, final String url,
			final long cacheTtl, final ContentRequest[] requests) {
		this(listener, url, requests);
		this.cacheTtl = cacheTtl;
	}

	@Override
	public void finishedSuccessfully(final ContentResponse result) {
		listener.onContentRecieved(result);
	}

	@Override
	public void failed(final Exception e) {
		listener.onContentFailed(VerveError.createFromException(e));
	}

	@Override
	public ContentResponse call() throws Exception {
		if (Logger.isDebugEnabled()) {
			final StringBuilder message = new StringBuilder(
					"Getting content for ");
			for (final ContentRequest request : requests) {
				message.append(request.getDisplayBlock().getName()).append(" [").append(
						request.getDisplayBlock().getId()).append(" ][max: ").append(
						request.getItemCount()).append("]");
			}
			Logger.logDebug(message.toString());
		}

		// Cache hits keep their request order; both lists are later combined with the fetched
		// responses.
		final List<ContentResponse> fromCache = new ArrayList<ContentResponse>();
		final List<ContentRequest> notInCache = new ArrayList<ContentRequest>();
		for (final ContentRequest request : requests) {
			final ContentResponse cached = loadFromCache(request);
			if (cached != null) {
				fromCache.add(cached);
			} else {
				notInCache.add(request);
			}
		}

		// Example: three requests with one cache hit leave two misses, so singleRequest is false
		// and one POST carries both blocks.
		final boolean singleRequest = notInCache.size() == 1 && !highlightMode;
		ContentResponse res;
		// Enters whenever at least one request missed the cache; otherwise the else branch merges
		// cache hits only.
		if (singleRequest || !notInCache.isEmpty()) {
			List<ContentResponse> parsedResponses;
			try {
				if (singleRequest) {
					parsedResponses = parseContentResponses(
							requestSingleListing(notInCache.get(0)), notInCache);
				} else {
					parsedResponses = parseContentResponses(
							multipleFeedContentListing(notInCache), notInCache);
				}
			} catch (final IOException e) {
				// Offline fallback: only missed requests with isAllowOffline contribute stored
				// items, and the others are left out of the result.
				parsedResponses = new ArrayList<ContentResponse>();
				boolean offlineDataNotAvailable = false;
				for (final ContentRequest request : notInCache) {
					if (request.isAllowOffline()) {
						Logger.logDebug("Requesting data from cache");
						final ContentResponse cachedContent = getContentModel()
								.getContentItems(api.getLocale(), request.getDisplayBlock(),
										request.getPageNum());
						if (cachedContent.getItemCount() == 0) {
							offlineDataNotAvailable = true;
						} else {
							parsedResponses.add(cachedContent);
						}
					}
				}
				// The original IOException is rethrown if nothing was recovered or any
				// offline-allowed request had no stored items, so an offline-allowed block is
				// never returned empty.
				if (parsedResponses.isEmpty() || offlineDataNotAvailable) {
					throw e;
				}
			}
			// Cache hits are appended after the fetched responses, so mergeResponses keeps the
			// fetched copy when titles collide.
			if (!fromCache.isEmpty()) {
				parsedResponses.addAll(fromCache);
			}
			if (singleRequest && fromCache.isEmpty()) {
				// Index 0 is the fetched or offline response for the single missed request, and
				// nothing came from the cache.
				res = parsedResponses.get(0);
			} else {
                // mergeHighlights returns the main block's response decorated with links to the
                // other blocks; mergeResponses flattens all items into the first request's block.
                if (highlightMode) {
                    res = mergeHighlights(parsedResponses);
                } else {
                    res = mergeResponses(parsedResponses);
                }
			}
		} else {
            // All requests were cache hits, so no network call is made. requests must not be empty
            // here, since both merges read requests[0].
            if (highlightMode) {
                res = mergeHighlights(fromCache);
            } else {
                res = mergeResponses(fromCache);
            }
			Logger.logDebug("All in cache " + res.getItemCount());
		}
		return res;
	}

	/**
	 * Returns stored items or null, and null marks the request as a miss for call().
	 */
	private ContentResponse loadFromCache(final ContentRequest request) {
		final ContentModel model = getContentModel();
		final DisplayBlock displayBlock = request.getDisplayBlock();
		final Locale locale = api.getLocale();
		final int pageNum = request.getPageNum();
		ContentResponse result;
		/*
		 * These blocks are always read from the model, without an expiry check
		 */
		if (displayBlock.getId() == DisplayBlock.SAVED_STORIES_ID
				|| displayBlock.getId() == DisplayBlock.SAVED_VIDEOS_ID) {
			result = model.getContentItems(locale, displayBlock, pageNum);
		} else {
			result = null;
			/*
			 * Load from cache if the check was done recently. Offset checks
			 * always miss.
			 */
			if (pageNum == 0) {
				final long now = System.currentTimeMillis();
				final Date lastRequest = model.getLastContentRequest(locale, displayBlock);
				if ((lastRequest != null) && (now - lastRequest.getTime() < cacheTtl)) {
					Logger.logDebug("Cache not yet expired, ttl:"
							+ (now - lastRequest.getTime()) + " ms");
					result = model.getContentItems(locale, displayBlock, pageNum);
				} else {
					request.setClearCache(true);
				}
			}
		}
		return result;
	}

	/**
	 * Items are deduplicated by title across all responses, keeping the first occurrence, so the
	 * order of responses decides which copy survives. Example: responses titled [A, B] and [B, C]
	 * merge to [A, B, C], with B taken from the first.
	 */
	private ContentResponse mergeResponses(final Collection<ContentResponse> responses) {
		// only the last update is respected
		final ContentRequest firstRequest = requests[0];
		Date lastUpdate = null;
		final Set<String> titles = new TreeSet<String>();
		final List<ContentItem> mergedItems = new ArrayList<ContentItem>();
		for (final ContentResponse response : responses) {
			final Date resLastUpdate = response.getLastUpdate();
			// The first response's date is taken even if null; after that, a later non-null date
			// replaces it when newer. The result is therefore the latest non-null date, or null if
			// no response has one.
			if (lastUpdate == null || (resLastUpdate != null && lastUpdate.before(resLastUpdate))) {
				lastUpdate = resLastUpdate;
			}
			int listStartIndex = mergedItems.size();
			for (final ContentItem item : response.getItems()) {
				final String title = item.getTitle();
				if (titles.add(title)) {
					mergedItems.add(item);
				}
			}
			// Each response's newly added segment is sorted by PublishDateComparator on its own,
			// so items never move across response boundaries; headline blocks keep the server
			// order.
			if (!response.getDisplayBlock().isHeadline()) {
				Collections.sort(mergedItems.subList(listStartIndex, mergedItems.size()),
						new PublishDateComparator());
			}
		}
		// The merged response is always labelled with the first request's display block, whichever
		// responses supplied the items.
		return new ContentResponse(firstRequest.getDisplayBlock(), mergedItems, lastUpdate);
	}

    /**
     * Must be set before the task runs, since call() reads the flag while choosing both the fetch
     * path and the merge.
     */
    void setHighlightMode(boolean highlightMode) {
        this.highlightMode = highlightMode;
    }

    /**
     * The main block is the first request's block, and every other response becomes one highlight
     * link attached to it. A non-empty response contributes a duplicate() of its first item, which
     * is then decorated. An empty response yields a bare placeholder only for static-link blocks;
     * other empty blocks are dropped.
     */
    private ContentResponse mergeHighlights(List<ContentResponse> all) {
        int mainBlockId = requests[0].getDisplayBlock().getId();
        final ContentResponse mainBlockResponse = findResponseByBlockId(all, mainBlockId);
        List<ContentItem> links = new ArrayList<ContentItem>();
        for (ContentResponse response : all) {
            DisplayBlock displayBlock = response.getDisplayBlock();
            if (displayBlock.getId() == mainBlockId) {
                continue;
            }
            if (response.getItemCount() > 0) {
                ContentItem item = response.getItemAt(0).duplicate();
                applyBlockHighlight(item, displayBlock);
                links.add(item);
            } else if (isStaticLink(displayBlock)) {
                ContentItem item = new ContentItem();
                item.setDisplayBlockId(displayBlock.getId());
                item.setPartnerModuleName(displayBlock.getName());
                item.setBody("");
                applyBlockHighlight(item, displayBlock);
                links.add(item);
            }
        }
        // Returns null when no response carries the main block id; with no links, the main
        // response is returned unchanged.
        if (links.size() > 0 && mainBlockResponse != null) {
            mainBlockResponse.setHighlightedItems(links);
        }
        return mainBlockResponse;
    }

    /**
     * Block settings override the item's own: a valid block image URL or non-empty title replaces
     * the item's. Static links fall back to "app_icon" and the block name when those are missing.
     * A null body becomes "", and the block's highlight position is copied.
     */
    private void applyBlockHighlight(ContentItem item, DisplayBlock displayBlock) {
        final boolean isStaticLink = isStaticLink(displayBlock);
        item.setIsStaticHighlight(isStaticLink);
        String imageUrl = displayBlock.getImageUrl();
        if (!TextUtils.isEmpty(imageUrl) && URLUtil.isValidUrl(imageUrl)) {
            setItemImage(item, imageUrl);
        } else if (isStaticLink) {
            setItemImage(item, "app_icon");
        }
        String title = displayBlock.getTitle();
        if (!TextUtils.isEmpty(title)) {
            item.setTitle(title);
        } else if (isStaticLink) {
            item.setTitle(displayBlock.getName());
        }
        if (item.getBody() == null) {
            item.setBody("");
        }
        item.setHighlightPosition(displayBlock.getHighlightPosition());
    }

    private void setItemImage(ContentItem item, String url) {
        // Reuses the item's first media entry if present; otherwise a new entry is inserted at
        // index 0, so it becomes the entry this method reuses next time.
        MediaItem image = item.getMediaItems().size() > 0 ? item.getMediaItems().get(0) : null;
        boolean addImage = false;
        if (image == null) {
            image = new MediaItem();
            addImage = true;
        }
        if (image.getMediaType() == null || !image.getMediaType().startsWith("image")) {
            image.setMediaType("image/*");
        }
        image.setUrl(url);
        image.setThumbUrl(url);
        if (addImage) {
            item.getMediaItems().add(0, image);
        }
    }

    private boolean isStaticLink(DisplayBlock displayBlock) {
        // Substring match, so any type containing staticLink counts.
        return displayBlock.getType().contains("staticLink");
    }

    /**
     * First match wins; null when no response has the id.
     */
    private ContentResponse findResponseByBlockId(List<ContentResponse> source, int blockId) {
        for (ContentResponse resp : source) {
            if (resp.getDisplayBlock().getId() == blockId) {
                return resp;
            }
        }
        return null;
    }

	/**
	 * Example: block 42 with item count 10 and page 0 yields
	 * .../contentlist/db_42?itemCount=10&pageNum=0; negative counts or pages are left out of the
	 * query.
	 */
	private HttpResponse requestSingleListing(final ContentRequest contentRequest)
			throws IOException, XmlPullParserException {
		final DisplayBlock displayBlock = contentRequest.getDisplayBlock();
		final Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
		builder.appendEncodedPath("contentlist/");
		builder.appendPath("db_" + displayBlock.getId());
		if (contentRequest.getItemCount() >= 0) {
			builder.appendQueryParameter("itemCount", String.valueOf(contentRequest.getItemCount()));
		}
		if (contentRequest.getPageNum() >= 0) {
			builder.appendQueryParameter("pageNum", String.valueOf(contentRequest.getPageNum()));
		}
		// The postal code is sent only for localNewsModule blocks, and only when
		// VerveUtils.isValid accepts it.
		if ("localNewsModule".equals(displayBlock.getType())) {
			final String postalCode = contentRequest.getPostalCode();
			if (VerveUtils.isValid(postalCode)) {
				Logger.logDebug("Requesting local news for postal code:" + postalCode);
				builder.appendQueryParameter("postal_code", contentRequest.getPostalCode());
			}
		}
		return getRequestDispatcher().doGet(builder.toString(),
				contentRequest.getConnectionTimeout());
	}

	/**
	 * Posts `<multipleFeedRequest><feedCategories><feedCategory type="displayBlock" id="42"
	 * itemCount="10"/>…` to `<base>/multilist`. The page number is not sent. The timeout comes
	 * from the first request, so `contentRequests` must not be empty.
	 */
	public HttpResponse multipleFeedContentListing(final List<ContentRequest> contentRequests)
			throws IOException {
		final XmlSerializer serializer = Xml.newSerializer();
		final StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		// A null encoding omits the encoding attribute from the XML declaration, and true marks
		// the document standalone.
		serializer.startDocument(null, true);
		serializer.startTag(null, "multipleFeedRequest").attribute(null, "version", "1.0");
		serializer.startTag(null, "feedCategories");
		for (final ContentRequest contentRequest : contentRequests) {
			final DisplayBlock displayBlock = contentRequest.getDisplayBlock();
			final int maxItems = contentRequest.getItemCount();
			serializer.startTag(null, "feedCategory");
			serializer.attribute(null, "type", "displayBlock");
			serializer.attribute(null, "id", String.valueOf(displayBlock.getId()));
			if (maxItems >= 0) {
				serializer.attribute(null, "itemCount", String.valueOf(maxItems));
			}
			serializer.endTag(null, "feedCategory");
		}
		serializer.endTag(null, "feedCategories");
		serializer.endTag(null, "multipleFeedRequest");
		serializer.endDocument();
		serializer.flush();
		final Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
		builder.appendPath("multilist");
		final VerveHttpPost post = new VerveHttpPost(builder.build().toString());
		post.setTimeout(contentRequests.get(0).getConnectionTimeout());
		post.setEntity(new StringEntity(writer.toString()));
		post.setHeader("Content-Type", "application/xml");
		return getRequestDispatcher().doPost(post);
	}

	/**
	 * Only HTTP 200 is parsed; any other status dumps the body and throws IOException, which
	 * call() turns into the offline fallback.
	 */
	private List<ContentResponse> parseContentResponses(final HttpResponse response,
			final List<ContentRequest> requests) throws IOException,
			XmlPullParserException {
		final ContentModel model = getContentModel();
		final List<ContentResponse> responses = new ArrayList<ContentResponse>(
				requests.size());
		try {
			final StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == 200) {
				final InputStream content = Logger.debugDump("Content response ",
						getStream(response));
				final XmlPullParser parser = Xml.newPullParser();
				parser.setInput(content, null);
				VerveUtils.skipToTag(parser, "channel");
				final Channel channel = new Channel();
				channel.parse(parser);
				// One channel holds items of every requested block. Each item is routed to
				// requests by its display-block id, so items for unrequested blocks are dropped,
				// and the responses list follows the order of requests.
				final List<ContentItem> allItems = channel.getItems();
				/*
				 * All requests has same page num
				 */
				final int pageNum = requests.get(0).getPageNum();
				for (final ContentRequest request : requests) {
					final List<ContentItem> requested = new ArrayList<ContentItem>(
							Math.max(0, request.getItemCount()));
					for (final ContentItem item : allItems) {
						if (item.getDisplayBlockId() == request.getDisplayBlock().getId()) {
							requested.add(item);
							item.setPageNum(pageNum);
						}
					}
					// Each block's items go through checkSavedContentItems before
					// updateContentItems stores them and builds the response for that request.
					model.checkSavedContentItems(requested);
					responses.add(model.updateContentItems(getApi().getLocale(), request, requested));
				}
				reportApiStatus(channel.getApiStatus());
			} else {
				Logger.debugDump("Failed", getStream(response));
				throw new IOException("Request failed with " + statusLine.getStatusCode());
			}
		} finally {
			// Runs on success and on any parse or status failure, releasing the response.
			VerveUtils.finished(response);
		}
		return responses;
	}
}
