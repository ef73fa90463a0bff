package com.garrotor.droid.lockerroom.v2;

/**
 * This interface should be implemented by the caller of the linking handler in order to receive
 * a callback with the status of the article lookup.
 */

public interface InterAppLinkingInterface {

    /**
     * Called when no article could be found for the URL.
     *
     * @param articleUrl the article URL.
     */
    void onArticleNotFound(String articleUrl);
}
