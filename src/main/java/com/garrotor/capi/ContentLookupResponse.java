package com.garrotor.capi;

import java.util.List;

/**
 * Data structure that encapsulates response for the content lookup request (found content items).
 */
public class ContentLookupResponse {

    /**
     * Set only through the constructor; the one-argument form leaves it false.
     */
    private final boolean cached;

    private final List<ContentItem> items;

    public ContentLookupResponse(List<ContentItem> items) {
        this(items, false);
    }

    public ContentLookupResponse(List<ContentItem> items, boolean cached) {
        // The list is kept as given, so the getters see later changes to it and fail if it is
        // null.
        this.items = items;
        this.cached = cached;
    }

    /**
     *
     * @return The found items.
     */
    public List<ContentItem> getItems() {
        return items;
    }

    /**
     * @return The number of found items.
     */
    public int getItemCount() {
        return items.size();
    }

    /**
     * Obtains an item at given position.
     *
     * @throws IndexOutOfBoundsException When using invalid index.
     */
    public ContentItem getItemAt(int index) {
        return items.get(index);
    }

    /**
     * @return True if last content are from the cache.
     */
    public boolean isCached() {
        return cached;
    }
}
