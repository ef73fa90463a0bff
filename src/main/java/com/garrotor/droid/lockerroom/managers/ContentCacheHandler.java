/*
 * Gives subclasses read and remove access to the application's content API cache under a key each
 * subclass supplies. The manager is fetched once at construction, and the key is requested again
 * on every call.
 */
package com.garrotor.droid.lockerroom.managers;

import com.garrotor.droid.lockerroom.v2.VerveApplication;

public abstract class ContentCacheHandler {

    private ContentApiManager contentApiManager;

    public ContentCacheHandler() {
        contentApiManager = VerveApplication.getInstance().getCAPI();
    }

    abstract public String getContentCacheKey();

    public ContentApiManager.ContentCache getContentCache() {
        return contentApiManager.getFromCache(getContentCacheKey());
    }

    public void removeContentCache() {
        contentApiManager.removeFromCache(getContentCacheKey());
    }
}
