/*
 * Reads the live streaming item for one locale from the content model and hands it to the
 * listener. A null item is reported through onLiveStreamingItemFailed with its own exception
 * rather than as a success.
 */
package com.garrotor.capi;

/*
 * Retrieve streaming item URL.
 */
public class GetLiveStreamingItemTask extends AbstractVerveTask<LiveStreamingItem> {
    LiveStreamingItemListener listener;
    /**
     * The locale fixed at construction, not the API's current one, selects the item.
     */
    private Locale locale;

    public GetLiveStreamingItemTask(final LiveStreamingItemListener listener, Locale locale) {
        this.listener = listener;
        this.locale = locale;
    }

    @Override
    public void finishedSuccessfully(LiveStreamingItem result) {
        if (result != null) {
            listener.onLiveStreamingItemRecieved(result);
        } else {
            listener.onLiveStreamingItemFailed(new Exception("LiveStreamingItem is null"));
        }
    }

    @Override
    public void failed(Exception e) {
        listener.onLiveStreamingItemFailed(e);
    }

    @Override
    public LiveStreamingItem call() throws Exception {
        return getContentModel().getLiveStreamingItem(locale);
    }
}
