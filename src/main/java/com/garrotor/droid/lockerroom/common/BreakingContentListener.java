/*
 * Callback pair for a breaking-content request: the received list on success, or the exception on
 * failure.
 */
package com.garrotor.droid.lockerroom.common;

import com.garrotor.droid.lockerroom.managers.ContentApiManager;

import java.util.List;

public interface BreakingContentListener {
    void onContentRecieved(List<ContentApiManager.BreakingContent> breakingContent);
    void onContentFailed(Exception ex);
}
