/*
 * Loads media items from the content model in call() and hands them to the MediaListener, wrapping
 * failures in VerveError; includeAll is passed unchanged to getAllMediaItems.
 */
package com.garrotor.capi;

import java.util.List;

public class GetMediaTask extends AbstractVerveTask<List<MediaItem>> {
	private final MediaListener listener;
	private final boolean includeAll;
	
	public GetMediaTask(final MediaListener listener, final boolean includeAll) {
		this.listener = listener;
		this.includeAll = includeAll;
	}

	@Override
	public void finishedSuccessfully(final List<MediaItem> result) {
		listener.onMediaRecieved(result);
	}

	@Override
	public void failed(final Exception e) {
		listener.onMediaFailed(VerveError.createFromException(e));
	}

	@Override
	public List<MediaItem> call() throws Exception {
		return getContentModel().getAllMediaItems(includeAll);
	}
}
