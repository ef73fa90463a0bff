/*
 * Asks the content model whether the media item with the stored id is saved, and hands the answer
 * to the listener.
 */
package com.garrotor.capi;

/**
 * Task to check if media item is saved or not.
 *
 */
public class IsMediaSavedTask extends AbstractVerveTask<Boolean>
{
	IsMediaSavedListener listener;
	String mediaId;
	
	public IsMediaSavedTask(IsMediaSavedListener listener, String mediaId)
	{
		super();
		this.listener = listener;
		this.mediaId = mediaId;
	}

	/* (non-Javadoc)
	 * @see com.garrotor.capi.AbstractVerveTask#finishedSuccessfully(java.lang.Object)
	 */
	@SuppressWarnings("synthetic-access")
	@Override
	public void finishedSuccessfully(Boolean result)
	{
		listener.isMediaSaved(result);
	}

	
	@SuppressWarnings("synthetic-access")
	@Override
	public void failed(Exception e)
	{
		// Any exception is reported as not saved, so the listener cannot tell a failed check from
		// a negative answer.
		listener.isMediaSaved(false);
	}

	/* (non-Javadoc)
	 * @see com.garrotor.capi.AbstractVerveTask#call()
	 */
	@SuppressWarnings({ "synthetic-access", "unboxing" })
	@Override
	public Boolean call() throws Exception
	{
		return getContentModel().isMediaSaved(mediaId);
	}

}
