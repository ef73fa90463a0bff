package com.garrotor.capi;

import java.util.List;

/**
 * Encapsulates result of the search.
 */
public class SearchResponse {
	private final List<ContentItem> items;
	private final boolean cached;

	public SearchResponse(final List<ContentItem> items, final boolean cached) {
		this.items = items;
		this.cached = cached;
	}

	public SearchResponse(final List<ContentItem> items) {
		this(items, false);
	}

	/**
	 * Gets all content items returned as the search result.
	 * @return results list
	 */
	public List<ContentItem> getItems() {
		return items;
	}

	/**
	 * Gets number of items returned by the search
	 * @return items count
	 */
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Indicates whether result content items are retrieved from server or cached.
	 * @return true if this result is cached, false if it was retrieved from backend
	 */
	public boolean isCached() {
		return cached;
	}

	/**
	 * Gets the result item at the given position.
	 * @param index position in the results list
	 * @return content item at that position
	 */
	public ContentItem getItemAt(int index) {
		return items.get(index);
	}
}
