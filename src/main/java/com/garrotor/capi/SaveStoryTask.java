/*
 * Saves or unsaves a content item in the content model and passes the keepSynced flag on save; the
 * outcome is only logged.
 */
package com.garrotor.capi;

/**
 * Task that saves a story to the model
 */
class SaveStoryTask extends AbstractVerveTask<Boolean> {
	private final boolean save;
	private final ContentItem contentItem;
	/**
	 * Read only when save is true.
	 */
	private final boolean keepSynced;

	public SaveStoryTask(final ContentItem contentItem, final boolean save, final boolean keepSynced) {
		this.save = save;
		this.contentItem = contentItem;
		this.keepSynced = keepSynced;
	}

	@Override
	public Boolean call() throws Exception {
		ContentModel contentModel = getContentModel();
		if (save)
			contentModel.saveContentItem(contentItem, -1, keepSynced);
		else
			contentModel.unsaveContentItem(contentItem);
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
