/*
 * Asks the content model, inside call(), for a local path to the full image with the given id at
 * the given width and height. The path goes to the listener, and a null path is reported as a
 * failure.
 */
package com.garrotor.capi;

/*
 * Download images for the application
 */
public class GetFullImageTask extends AbstractVerveTask<String>  {
	
	MediaListener listener;
	private String imageId;	
	private int width,height;
	
	public GetFullImageTask (final MediaListener listener, String imageId, int width, int height) {
		this.listener = listener;
		this.imageId = imageId;
		this.width = width;
		this.height = height;		
	}

	@Override
	public void finishedSuccessfully(String result) {
		if (result != null) {
			listener.onFullImagePathRecieved(result);
		} else {
			listener.onFullImagePathFailed(new Exception("Image path null"));
		}
	}

	@Override
	public void failed(Exception e) {
		listener.onFullImagePathFailed(e);
	}

	@Override
	public String call() throws Exception {
		return getContentModel().getFullImagePath(imageId, width, height);
	}

}
