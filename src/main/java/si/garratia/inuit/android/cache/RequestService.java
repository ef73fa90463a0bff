package si.garratia.inuit.android.cache;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import si.garratia.inuit.android.util.HeaderedValue;
import si.garratia.inuit.android.util.KeyedLock;

/**
 * Runs requests through four lists: pending (registered), queued, processing, and completed
 * results waiting for delivery. Dispatch and delivery are posted to the handler, while processing
 * runs on worker threads.
 */
abstract class RequestService<TRequest extends BaseRequest2<?, TResult>, TResult> {

	private static final String TAG = "BaseService";

	/**
	 * Reference to request handler to use.
	 */
	protected final BaseRequestHandler<TRequest, ?, TResult> requestHandler;

	/**
	 * The work signal which is go while requests are processed, and then
	 * blocked.
	 */
	private ThreadLatch workSignal = new ThreadLatch();

	/**
	 * Controller to lock writes to cache.
	 */
	protected KeyedLock<String> keyLocks;

	/**
	 * Any request that is registered for this service.
	 */
	protected List<TRequest> pendingRequests;

	/**
	 * Any request that is queued and waiting to be processed.
	 */
	protected List<TRequest> queuedRequests;

	/**
	 * Requests that is currently processed.
	 */
	protected List<TRequest> processingRequests;

	/**
	 * Completed requests.
	 */
	protected Queue<RequestResult<TRequest, TResult>> completedResults;

	/**
	 * The handler delaying the calls.
	 */
	protected Handler handler;

	/**
	 * Task to start processing threads.
	 */
	protected Runnable dispatchTask = new Runnable() {
		@Override
		public void run() {
			startThreads();
		}
	};

	/**
	 * Task to deliver.
	 */
	protected Runnable deliverTask = new Runnable() {
		@Override
		public void run() {
			deliverResults();
		}
	};

	/**
	 * The monitor that idle processing threads wait on.
	 */
	private Object monitor = new Object();

	/**
	 * The threads.
	 */
	private List<Thread> threads;

	/**
	 * Creates a new asynchronous request.
	 * 
	 * @param owner
	 *            the owner of a request
	 * @param url
	 *            the url to process
	 * @return the request
	 */
	public final synchronized TRequest newRequest(Object owner, String url) {
		TRequest request = createRequest(owner, url);
		pendingRequests.add(request);
		return request;
	}

	/**
	 * Finds a registered request of the given owner.
	 */
	public synchronized TRequest findRequest(Object owner) {
		if (owner != null) {
			for (TRequest request : pendingRequests) {
				if (request.getOwner() == owner) {
					return request;
				}
			}
		}

		return null;
	}

	/**
	 * Creates the service.
	 * 
	 * @param requestHandler
	 *            the request handler to use
	 */
	public RequestService(BaseRequestHandler<TRequest, ?, TResult> requestHandler) {
		pendingRequests = new ArrayList<TRequest>();
		queuedRequests = new ArrayList<TRequest>();
		processingRequests = new ArrayList<TRequest>();
		completedResults = new LinkedList<RequestResult<TRequest, TResult>>();
		// Handler() binds to the Looper of the constructing thread, so dispatchTask and
		// deliverTask always run on that thread.
		handler = new Handler();
		threads = new ArrayList<Thread>();
		keyLocks = new KeyedLock<String>();
		this.requestHandler = requestHandler;

		workSignal.release();
	}

	public final synchronized void shutdown() {
		resume();
		cancelQueued();

		// Only the registry of requests is cleared; the queued and processing lists keep their
		// entries.
		pendingRequests.clear();
	}

	protected abstract void cancelQueued();

	protected abstract TRequest createRequest(Object owner, String url);

	public void resume() {
		workSignal.release();
		// Allow threads to start
		handler.post(dispatchTask);
	}

	public void pause() {
		workSignal.block();
	}

	/**
	 * Removes and returns the first queued request, or null when the queue is empty.
	 */
	protected synchronized TRequest nextRequest() {

		TRequest request = null;
		// Dequeue the next request
		for (Iterator<TRequest> iter = queuedRequests.iterator(); iter.hasNext();) {
			request = iter.next();
			iter.remove();

			break;
		}

		return request;
	}

	private synchronized void startThreads() {
		int size = queuedRequests.size();
		// Starts at most one thread per queued request, capped at getThreadCount() live threads.
		// With a cap of 6, 2 running and 10 queued, 4 are started.
		while (threads.size() < getThreadCount() && size > 0) {
			size--;
			Thread t = new ProcessingThread();
			threads.add(t);
			t.start();
		}
	}

	/**
	 * Helper thread that processes queued requests.
	 */
	private class ProcessingThread extends Thread {
		public ProcessingThread() {
			setName("RequestProcessingThread");
		}

		@Override
		public void run() {
			try {
				// Exit when no work is found right after start or after a wait
				boolean waited = true;
				// waited starts true, so a thread that finds no work right after starting exits
				// instead of idling.
				while (true) {
					TRequest request;
					// Try to get next request
					synchronized (RequestService.this) {
						if (!queuedRequests.isEmpty()) {
							request = nextRequest();
						} else {
							request = null;
						}
					}
					if (request != null) {
						waited = false;
						try {
							// Waits up to TIMEOUT_MS (5 s) while the signal is blocked after an
							// OutOfMemoryError. Only resume releases it again.
							workSignal.await(RequestConstants.TIMEOUT_MS);

							// If thread was blocked and timedout exit
							if (workSignal.isBlocked()) {
								break;
							}
						} catch (InterruptedException e) {
							Log.w(TAG, "File processing thread was interrupted", e);
							break;
						}

						processRequest(request);
					} else {
						if (waited) {
							break;
						}
						// No requests, await any work
						synchronized (monitor) {
							try {
								// Woken by process() or by the timeout. A second empty check after
								// a wait ends the thread.
								monitor.wait(RequestConstants.TIMEOUT_MS);
							} catch (InterruptedException e) {
								Log.w(TAG, "File processing thread was interrupted", e);
								break;
							}
							waited = true;
						}
					}
				}
			} finally {
				synchronized (RequestService.this) {
					// Removing the thread keeps the count in startThreads limited to live threads.
					threads.remove(this);
				}
			}
		}
	}

	private void deliverResults() {

		List<RequestResult<TRequest, TResult>> finishedList;
		// The batch is copied and cleared under the lock, so delivery callbacks run without
		// holding the service lock.
		synchronized (this) {

			finishedList = new ArrayList<RequestResult<TRequest, TResult>>(completedResults);
			completedResults.clear();
		}
		// Loop through all finished files, and deliver them
		for (RequestResult<TRequest, TResult> result : finishedList) {
			BaseRequest2<?, TResult> request = result.getRequest();

			// Results whose owner is gone are dropped without delivery.
			if (request.isActive()) {
				request.deliver(result.getResult(), result.getError());
			}
		}
	}

	public synchronized void cancel(TRequest request) {

		pendingRequests.remove(request);
		queuedRequests.remove(request);
		// Only a request already being processed is passed to the handler's cancel.
		if (processingRequests.remove(request)) {
			requestHandler.cancel(request);
		}
	}

	public synchronized void process(TRequest request) {

		// The same instance cannot be queued twice, so callers must not re-submit a request until
		// it leaves both lists.
		if (queuedRequests.contains(request) || processingRequests.contains(request)) {
			throw new IllegalArgumentException("Request in process:" + request);
		}
		queuedRequests.add(request);
		request.notifyStart();
		// Start processing threads
		if (queuedRequests.size() == 1 || threads.size() == 0) {
			// Threads are started when the queue goes from empty to one entry, or when none are
			// alive. Otherwise the notify below wakes an idle thread.
			handler.post(dispatchTask);
		}

		// Wake a waiting thread
		synchronized (monitor) {
			monitor.notify();
		}
	}

	private void processRequest(TRequest request) {
		RequestResult<TRequest, TResult> result = null;

		long startTime = System.currentTimeMillis();
		// Start processing

		synchronized (this) {
			processingRequests.add(request);
		}

		String key = request.getUrl();

		try {
			// Requests for the same URL are serialized, so two requests never write one cache
			// entry at once.
			keyLocks.acquire(key);

			HeaderedValue<TResult> headeredValue = requestHandler.process(request);

			// Only mark request as completed, if request was not cancelled.
			if (request.isActive()) {
				result = checkResult(request, headeredValue);
			}
		} catch (OutOfMemoryError e) {
			// Blocks the work signal so threads holding a dequeued request stop before processing
			// it. By default buildError returns null, so nothing is delivered.
			pause();
			result = buildError(request, e);
		} catch (Throwable e) {
			Log.i(TAG, "Exception while processing " + request, e);
			result = RequestResult.error(request, e);
		} finally {
			keyLocks.release(key);
			synchronized (this) {
				processingRequests.remove(request);

				// A result is kept only while the owner is still active.
				if (result != null && request.isActive()) {
					completedResults.add(result);
					// If first result, initiate deliver
					if (completedResults.size() == 1) {
						// Delivery is posted only for the first result of a batch. It waits 100 ms
						// while other requests remain, so several results go out in one pass, and
						// runs at once otherwise.
						int size = processingRequests.size() + queuedRequests.size();
						handler.postDelayed(deliverTask, size > 0 ? RequestConstants.DELAY_MS : 0);
					}
				}
			}
			Log.d(TAG, "It took " + (System.currentTimeMillis() - startTime) + " ms to process " + request);
		}
	}

	protected RequestResult<TRequest, TResult> checkResult(TRequest request, HeaderedValue<TResult> headeredValue) {
		// A null value becomes an IOException error result.
		return headeredValue == null ? RequestResult.<TRequest, TResult> error(request, new IOException(
				"Could not save file")) : RequestResult.success(request, headeredValue);
	}

	protected RequestResult<TRequest, TResult> buildError(TRequest request, Throwable t) {
		// Returning null means an OutOfMemoryError is never delivered unless a subclass overrides
		// this.
		return null;
	}

	/**
	 * Upper bound on live processing threads.
	 */
	protected abstract int getThreadCount();

}
