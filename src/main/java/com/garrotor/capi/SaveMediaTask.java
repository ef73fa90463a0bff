/*
 * Adds a media item to the content model together with its start, end, page and position indices,
 * or removes it. The task returns Boolean.TRUE when the model call completes, and any exception
 * goes to failed(), which only logs.
 */
package com.garrotor.capi;

/**
 * Task that saves media item to the model
 */
class SaveMediaTask extends AbstractVerveTask<Boolean> {
	private final MediaItem mediaItem;
	private final boolean add;
	private int startIndex;
	private int endIndex;
	private int pageIndex;
	private int position;

	public SaveMediaTask(final MediaItem mediaItem, final int startIndex, final int endIndex,
						 final int pageIndex, final int position) {
		// This constructor always adds.
		this(mediaItem, true, startIndex, endIndex, pageIndex, position);
	}

	public SaveMediaTask(final MediaItem mediaItem, final boolean add, final int startIndex,
						 final int endIndex, final int pageIndex, final int position) {
		this.add = add;
		this.mediaItem = mediaItem;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.pageIndex = pageIndex;
		this.position = position;
	}

	@Override
	public Boolean call() throws Exception {
		ContentModel contentModel = getContentModel();
		// On removal the four indices are ignored.
		if (add)
			contentModel.addMediaItem(mediaItem, startIndex, endIndex, pageIndex, position);
		else
			contentModel.removeMediaItem(mediaItem);
		return Boolean.TRUE;
	}

	@Override
	public void finishedSuccessfully(Boolean result) {
		Logger.logDebug("Story saved successfully");
	}

	@Override
	public void failed(Exception e) {
		Logger.logWarning("Failed to save the story", e);
	}
}
