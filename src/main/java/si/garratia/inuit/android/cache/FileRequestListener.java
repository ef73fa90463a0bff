package si.garratia.inuit.android.cache;

import java.io.File;

import si.garratia.inuit.android.util.HeaderedValue;

/**
 * Interface used for receiving events when download request is completed.
 * 
 */
public interface FileRequestListener {

	/**
	 * Called when network activity is started.
	 * 
	 * @param request
	 */
	void onStart(FileRequest request);

	/**
	 * Called when network error occured
	 * 
	 * @param request
	 */
	void onError(FileRequest request, Throwable e);

	/**
	 * Called when result is ready
	 * 
	 * @param request
	 * @param result
	 */
	void onComplete(FileRequest request, HeaderedValue<File> result);

	/**
	 * Called if network progress has changed
	 * 
	 * @param request
	 */
	void onProgressChanged(FileRequest request);

	/**
	 * Called from the request's cancel callback.
	 * 
	 * @param request
	 */
	void onRedownload(FileRequest request);
}
