/*
 * Runs FileRequest downloads on up to six processing threads, keeping one service per Android
 * context in a shared FileServiceRegistry. checkResult can put a request back at the head of the
 * queue for one more download instead of delivering it. findRequests looks up registered requests
 * by their UUID header.
 */
package si.garratia.inuit.android.cache;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import si.garratia.inuit.android.util.HeaderedValue;

public class FileService extends RequestService<FileRequest, File> {

	private static final String TAG = "FileService";

	public static synchronized FileService getInstance(Context context) {
		// Storage lives under the app cache dir in files, limited to 100 * 1024 * 1024 = 104857600
		// bytes; only the first call's storage is used, because the registry is created once.
		FileServiceRegistry registry = FileServiceRegistry.getInstance(new FileStorage(new File(context.getCacheDir(), "files"), 100 * 1024 * 1024), context);
		FileService service = registry.getService(context);
		if (service == null) {
			service = new FileService(registry);
			registry.register(context, service);
		}
		return service;
	}

	public FileService(FileServiceRegistry registry) {
		super(registry.getRequestHandler());
	}

	@Override
	protected FileRequest createRequest(Object owner, String url) {
		return createFileRequest(owner, url);
	}

	@Override
	protected int getThreadCount() {
		return 6;
	}

	protected FileRequest createFileRequest(Object owner, String url) {
		return new FileRequest(this, owner, url);
	}

	@Override
	protected void cancelQueued() {
		// Called from shutdown while the service lock is held.
		for (FileRequest request : queuedRequests) {
			request.cancel();
		}
	}

	@Override
	protected RequestResult<FileRequest, File> checkResult(FileRequest request, HeaderedValue<File> headeredValue) {
		RequestResult<FileRequest, File> result = null;

		// Example: the handler sets REDOWNLOAD_KEY to "true"; the first pass sets the in-progress
		// flag, requeues at index 0 and returns null, so nothing is delivered; the second pass
		// sees both flags and returns the normal result.
		if (Boolean.valueOf(request.getHeader(FileRequest.REDOWNLOAD_KEY)) && !Boolean.valueOf(request.getHeader(FileRequest.REDOWNLOAD_IN_PROGRESS_KEY))) {
			request.setHeader(FileRequest.REDOWNLOAD_IN_PROGRESS_KEY, Boolean.TRUE.toString());
			synchronized (FileService.this) {
				// Add to process top of the queue
				queuedRequests.add(0, request);
				handler.post(dispatchTask);
			}
		} else {
			result = super.checkResult(request, headeredValue);
		}

		return result;
	}

	public synchronized List<FileRequest> findRequests(String uuid) {

		// Returns null for a null uuid, otherwise a possibly empty list drawn from all registered
		// requests.
		List<FileRequest> requests = null;
		if (uuid != null) {
			requests = new ArrayList<FileRequest>();
			for (FileRequest fileRequest : pendingRequests) {
				if (uuid.equals(fileRequest.getHeader(FileRequest.UUID_KEY))) {
					requests.add(fileRequest);
				}
			}
		}

		return requests;
	}

	@Override
	public void resume() {
		super.resume();
	}

	@Override
	public void pause() {
		super.pause();
	}
}
