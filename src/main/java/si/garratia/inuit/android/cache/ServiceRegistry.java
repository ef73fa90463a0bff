package si.garratia.inuit.android.cache;

import android.content.Context;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The base class with the common functionality for registering, fetching, and purging managed instances.
 * 
 * @param <TService>
 *            The type of managed service
 * @param <TRequestHandler>
 *            the request handler type
 */
abstract class ServiceRegistry<TService extends RequestService<?, ?>, TRequestHandler> {

	/**
	 * The request handler to pass to any managed service.
	 */
	protected TRequestHandler requestHandler;

	/**
	 * The registered services.
	 */
	protected List<Pair<WeakReference<Context>, TService>> services;

	public ServiceRegistry() {
		services = new ArrayList<Pair<WeakReference<Context>, TService>>();
	}
	/**
	 * Gets the registered service for the specified context.
	 * 
	 * @param context
	 *            The instance to match
	 * @return The matching service, or null if not found.
	 */
	public synchronized TService getService(Context context) {
		// Update registry
		purgeStale();

		// Get reference to instance
		TService service = null;
		// Only the first match is returned. register does not check for duplicates, so an older
		// entry for the same context wins.
		for (Pair<WeakReference<Context>, TService> pair : services) {
			// Contexts are matched by identity and held weakly, so the registry does not keep them
			// alive.
			if (pair.first.get() == context) {
				service = pair.second;
				break;
			}
		}
		return service;
	}

	protected synchronized void unregister(Context context) {
		for (Pair<WeakReference<Context>, TService> pair : services) {
			if (pair.first.get() == context) {
				// Clearing the weak reference makes purgeStale treat this entry as stale and shut
				// its service down.
				pair.first.clear();
				break;
			}
		}
		purgeStale();
	}

	/**
	 * Registers a service for the specified context.
	 * 
	 * @param context
	 *            the context which the service is registered for
	 * @param service
	 *            the service to register
	 */
	public synchronized void register(Context context, TService service) {
		// Remove stale entries before adding
		purgeStale();

		// Add instance
		services.add(Pair.create(new WeakReference<Context>(context), service));
	}

	/**
	 * Remove registered services that are no longer in use.
	 */
	public synchronized void purgeStale() {
		Iterator<Pair<WeakReference<Context>, TService>> iterator = services.iterator();
		while (iterator.hasNext()) {
			Pair<WeakReference<Context>, TService> pair = iterator.next();

			// If context is null, context was garbage collected so remove service
			if (pair.first.get() == null) {
				// The service cancels its queued requests and drops its pending ones before the
				// entry is removed.
				pair.second.shutdown();
				iterator.remove();
			}
		}
	}

	protected void setRequestHandler(TRequestHandler requestHandler) {
		this.requestHandler = requestHandler;
	}

	public TRequestHandler getRequestHandler() {
		return requestHandler;
	}
}
