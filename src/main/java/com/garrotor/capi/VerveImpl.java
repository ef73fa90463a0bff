/*
 * Implements the client API on top of one background executor. Each call builds a task, and
 * setupAndExecuteTask hands it the shared HTTP client, request dispatcher, content model,
 * preferences and API info before queuing it. Registration state lives in registrationInfo, and
 * calls that need it fail their task at once when it is missing or has no auth token. A successful
 * registration installs the request dispatcher and starts a page session; connectivity broadcasts,
 * location changes, flushes and close queue further session tasks. Status flags reported back
 * update stored preferences and reach an optional listener through the handler.
 */
package com.garrotor.capi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Default implementation of the Verve API.
 *
 */
public class VerveImpl implements CapiChangeListener, Verve {
	private final Context context;

	/**
	 * Last location given to setLocation; it is also sent with page session updates triggered by
	 * connectivity broadcasts.
	 */
	private Location location;

	// preferences
	private RegistrationInfo registrationInfo; // may be null

	// resources (threads, http, db...)
	private ExecutorService executor;
	/**
	 * Null when unregistered or after registration was dropped; read by setupAndExecuteTask and
	 * replaced by registration or ensureRequestDispatcher.
	 */
	private AtomicReference<RequestDisptacher> dispatcher;
	private HttpClient httpClient;
	private ContentModel contentModel;
	private SharedPreferences preferences;

	// need it for switching from data connection to wifi
	// and vice versa
	private BroadcastReceiver connectivityReceiver;

	/**
	 * Created in the constructor, so it posts to the looper of the constructing thread; it is
	 * passed to every task wrapper and used for status notifications.
	 */
	private Handler handler;

	/**
	 * Written by the connectivity receiver from each broadcast.
	 */
	private boolean connected;

	private CapiStatusListener capiStatusListener; // the out-of-band channel
													// listener

	private boolean updateNotified; // true if update has been notified

	/**
	 * Constructs instance of VerveImpl with given application and version
	 * information.
	 */
	public VerveImpl(Context context, String application, String version) {
		this(context, new ApiInfo(application, version, ""));
	}

	/**
	 * Constructs instance of VerveImpl with meta data for the application.
	 */
	public VerveImpl(Context context, ApiInfo appInfo) {
		// The context is needed below for the content model, the preferences and the receiver
		// registration.
		if (context == null) {
			throw new IllegalArgumentException("Context must be non-null");
		}
		this.apiInfo = appInfo;

		handler = new Handler();
		dispatcher = new AtomicReference<RequestDisptacher>();
		connected = false;
		this.context = context;
		// A single thread runs queued tasks one at a time in submission order, so a registration
		// task queued before content tasks finishes first.
		executor = Executors.newSingleThreadExecutor();

		// init http client (threadsafe)
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// This throwaway client only supplies default parameters and its scheme registry for the
		// thread-safe connection manager of the shared client.
		ClientConnectionManager mgr = httpclient.getConnectionManager();
		HttpParams params = httpclient.getParams();
		// increase timeout for client connections
		HttpConnectionParams.setConnectionTimeout(params, 300000); // 5 min
		HttpConnectionParams.setSoTimeout(params, 300000); // 5 min
		HttpClientParams.setCookiePolicy(params,
				CookiePolicy.BROWSER_COMPATIBILITY);

		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(
				params, mgr.getSchemeRegistry()), params);

		// init resources
		contentModel = new ContentModelImpl(context);
		// This private store is passed to every task and to the hierarchy, registration and device
		// id helpers.
		preferences = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		connectivityReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (!intent.getAction().equals(
						ConnectivityManager.CONNECTIVITY_ACTION)) {

					Logger.assertTrue(false);
					return;
				}

				// EXTRA_NO_CONNECTIVITY defaults to false, so a broadcast without it counts as
				// connected.
				connected = !intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				NetworkInfo networkInfo = (NetworkInfo) intent
						.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (connected) {
					Logger.logDebug("Connected " + networkInfo.getTypeName()
							+ ", state:" + networkInfo.getDetailedState());
				} else {
					Logger.logDebug("No connectivity "
							+ networkInfo.getTypeName() + ", state:"
							+ networkInfo.getDetailedState());
				}

				// Page session updates need a registration; before it, connectivity changes are
				// only logged.
				if (isRegistered()) {
					updatePageSession(networkInfo);
				}
			}
		};
		// close unregisters this receiver, and a second close would make unregisterReceiver throw
		// for an unknown receiver.
		context.registerReceiver(connectivityReceiver, filter);
	}

	public VerveImpl(Context context) {
		this(context, ApiInfo.createFromContext(context));
	}

	/**
	 * Stops the background threads, waiting up to five seconds for running
	 * tasks before forcing the shutdown.
	 */
	@Override
	public void close() {
		Logger.logDebug("Shuting down the API threads");
		if (isRegistered()) {
			// The session task is queued before shutdown, and shutdown still runs queued tasks, so
			// it gets up to the five-second wait to finish.
			startPageSession(registrationInfo);
		}
		context.unregisterReceiver(connectivityReceiver);

		// stop the background executor
		Logger.logDebug("Stopping background executor");
		executor.shutdown();
		try {
			Logger.logDebug("Awaiting termination");
			if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
				Logger.logWarning("Forcing shutdown");
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			Logger.logDebug("Shutdown was interrupted");
			executor.shutdownNow(); // Cancel currently executing tasks
			// Restores the interrupt flag cleared by catching InterruptedException so the caller
			// can still see it.
			Thread.currentThread().interrupt();
		}
		Logger.logDebug("Shutdown completed");
		// release resources
		contentModel.close();
		httpClient.getConnectionManager().shutdown();
	}

	/***************************************************************************
	 * Preferences management
	 **************************************************************************/
	@Override
	public Locale getLocale() {
		Locale result = null;
		// The locale is stored as separate keys; only locale-key decides whether one was selected,
		// and the others fall back to defaults when absent.
		String key = preferences.getString("locale-key", null);
		if (key != null) {
			String name = preferences.getString("locale-name", "Unknown");
			int displayOrder = preferences.getInt("locale-displayOrder", 0);
			String iconUrl = preferences.getString("locale-iconUrl", "");
			result = new Locale(key, name, displayOrder, iconUrl);
		}

		return result;
	}

	@Override
	public UserPreferences getUserPreferences() {
		// Null before a registration completes or after registerWithVerve or reset dropped it.
		return registrationInfo == null ? null : registrationInfo
				.getPreferences();
	}

	@Override
	public void setPrefrences(UserPreferences preferences) {
		setupAndExecuteTask(
				new SetUserPreferencesTask(registrationInfo, preferences) {
					@Override
					public void finishedSuccessfully(UserPreferences object) {
						// Stores the preferences returned by the task on the current registration
						// before delegating to the base implementation.
						VerveImpl.this.registrationInfo.setPreferences(object);
						super.finishedSuccessfully(object);
					}
				}, true);
	}

	@Override
	public void getContetHierarchy(HierarchyListener listener) {
		// The base URL and hierarchy page are read from the current registration when the task is
		// built.
		setupAndExecuteTask(
				new HierachyTask(listener, registrationInfo.getBaseUrl(),
						registrationInfo.getHierachyPage()), true);
	}

	@Override
	public boolean isCachedHierarchyObsolete() {
		return HierachyTask.isUpdateDue(preferences, getLocale());
	}

	private <T> void executeTask(VerveTask<T> task, boolean requireRegistered) {
		// This failure is reported synchronously on the caller's thread and nothing is queued.
		if (!isRegistered() && requireRegistered) {
			task.failed(new IllegalStateException("Not registered"));
			return;
		}

		if (requireRegistered) {
			// Rebuilds a dispatcher when a registration exists but the dispatcher was cleared; the
			// check above guarantees registrationInfo is non-null here.
			ensureRequestDispatcher();
		}

		Logger.logDebug("Executing task:" + task.getClass().getCanonicalName()
				+ " in " + executor.getClass());
		// Rejection happens once close has shut the executor down; the task then fails on the
		// caller's thread.
		try {
			executor.execute(new VerveTaskWrapper<T>(handler, task));
		} catch (RejectedExecutionException e) {
			Logger.logWarning("Cannot schedule a new task", e);
			task.failed(e);
		}
	}

	@Override
	public void registerWithVerve(Locale locale,
			final RegistrationListener listener) {
		// drop the current registration; the request dispatcher is
		// recreated once the registration succeeds
		this.registrationInfo = null;
		// Cleared together with the registration so that tasks built from here on get no
		// dispatcher holding the old token.
		this.dispatcher.set(null);
		this.apiInfo.setRegistrationId(null);

		// not requiring registration here avoids triggering requestDispatcher
		// creation
		setupAndExecuteTask(
				new RegistrationTask(locale, listener) {
					@Override
					public void setupRegistrationInfo(
							RegistrationInfo registrationInfo) {
						// Assigned first because startPageSession below queues with
						// requireRegistered true, so isRegistered must already see this
						// registration, and the new dispatcher must be set so setupAndExecuteTask
						// hands it to the session task.
						VerveImpl.this.registrationInfo = registrationInfo;
						appInfo.setRegistrationId(VerveImpl.this.registrationInfo
								.getApiId());
						listener.setupRegistrationInfo(registrationInfo);
						VerveImpl.this.dispatcher.set(new RequestDispatcherImpl(
								registrationInfo.getApiId(), registrationInfo
										.getAuthToken(), httpClient, VerveImpl.this));
						startPageSession(registrationInfo);
					};
				}, false);
	}

	@Override
	public void reset() {
		this.registrationInfo = null;
		this.dispatcher.set(null);
		// The registration is dropped before ResetTask is queued, so that task receives no
		// dispatcher.
		setupAndExecuteTask(new ResetTask(), false);
		this.apiInfo.setRegistrationId(null);
	}

	private void startPageSession(RegistrationInfo registrationInfo) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network may be null when there is none; it becomes the session's starting
		// network.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		setupAndExecuteTask(new StartPageSessionTask(networkInfo,
				registrationInfo), true);
	}

	private void updatePageSession(NetworkInfo networkInfo) {
		if (isRegistered()) {
			Logger.assertTrue(isRegistered());
			// Sends the location last given to setLocation along with the network from the
			// broadcast.
			setupAndExecuteTask(new UpdatePageSessionTask(networkInfo,
					location), true);
		}
	}

	@Override
	public boolean isRegistered() {
		// A registration object without an auth token does not count as registered.
		return registrationInfo != null
				&& registrationInfo.getAuthToken() != null;
	}

	@Override
	public void registerWithVerve(RegistrationListener listener) {
		registerWithVerve(null, listener);
	}

	@Override
	public void getLocales(LocaleListener listener) {
		// Runs without registration, so a locale can be chosen before calling registerWithVerve.
		setupAndExecuteTask(new GetLocalesTask(listener), false);
	}

	@Override
	public void save(ContentItem item, boolean confirmationNeeded) {
		// The same task type handles save and unsave, told apart by the second argument.
		setupAndExecuteTask(
				new SaveStoryTask(item, true, confirmationNeeded), false);
	}

	@Override
	public void unsave(ContentItem item, boolean confirmationNeeded) {
		setupAndExecuteTask(
				new SaveStoryTask(item, false, confirmationNeeded), false);

	}

	@Override
	public void saveMedia(MediaItem item, int selectedIndex, int pageIndex,
			int pageSize, int totalNumber) {
		setupAndExecuteTask(new SaveMediaTask(item, selectedIndex, pageIndex,
				pageSize, totalNumber), false);
	}

	@Override
	public void unsaveMedia(MediaItem item) {
		setupAndExecuteTask(new SaveMediaTask(item, false, 0, 0, 0, 0), false);
	}

	@Override
	public void getMedia(MediaListener listener, boolean addDefaults) {
		setupAndExecuteTask(new GetMediaTask(listener, addDefaults), false);
	}

	@Override
	public void getFullImagePath(MediaListener listener, String extId,
			int width, int height) {
		setupAndExecuteTask(new GetFullImageTask(listener, extId, width,
				height), false);
	}

	@Override
	public void isMediaSaved(IsMediaSavedListener listener, String url) {
		setupAndExecuteTask(new IsMediaSavedTask(listener, url), false);
	}

	/**
	 * Null until a registration has been set up; the content task then reports the failure
	 * through its listener.
	 */
	private String getRegisteredBaseUrl() {
		return registrationInfo == null ? null : registrationInfo.getBaseUrl();
	}

	@Override
	public void getContent(final ContentRequest[] requests,
			ContentListener listener) {
		setupAndExecuteTask(new GetContentTask(listener, getRegisteredBaseUrl(), requests), true);
	}

	@Override
	public void getContent(ContentRequest request, ContentListener listener) {
		// Wraps the single request in a one-element array to reuse the batch task.
		setupAndExecuteTask(new GetContentTask(listener, getRegisteredBaseUrl(),
				new ContentRequest[] { request }), true);
	}

	@Override
	public void getContent(ContentRequest[] requests, long cachettl,
			ContentListener listener) {
		setupAndExecuteTask(
				new GetContentTask(listener, getRegisteredBaseUrl(),
						cachettl, requests), true);
	}

	@Override
	public void getContent(ContentRequest request, long cachettl,
			ContentListener listener) {
		setupAndExecuteTask(
				new GetContentTask(listener, getRegisteredBaseUrl(),
						cachettl, new ContentRequest[] { request }), true);
	}

	@Override
	public void getContentWithHighlight(ContentRequest request,
			ContentListener listener) {
		// -1 is the ttl value that the three-argument overload treats as no cache time-to-live.
		getContentWithHighlight(request, -1, listener);
	}

	@Override
	public void getContentWithHighlight(final ContentRequest request, final long ttl,
			final ContentListener listener) {
		// The hierarchy is fetched first, then a second task loads content for the request plus
		// each highlighted block found in that hierarchy.
		getContetHierarchy(new HierarchyListener() {

			@Override
			public void onHierarchyFailed(VerveError error) {
				// A hierarchy failure is passed on as a content failure, so the caller only
				// handles content callbacks.
				listener.onContentFailed(error);
			}

			@Override
			public void onHierarchyRecieved(DisplayBlock displayBlock) {
				GetContentTask contentTask = null;
				if (registrationInfo != null) {
					String baseUrl = registrationInfo.getBaseUrl();
					List<ContentRequest> requests = new ArrayList<ContentRequest>();
					// The caller's request stays first in the list, ahead of all highlighted
					// blocks.
					requests.add(request);

					List<DisplayBlock> highlightedBlocks = new ArrayList<DisplayBlock>();
					collectHighlightedBlocks(highlightedBlocks, displayBlock);
					// The requested block is removed so its content is not fetched twice.
					removeBlockById(request.getDisplayBlock().getId(),
							highlightedBlocks);
					sortBlocksByHighlight(highlightedBlocks);
					// Runs after sorting, because the adjustment compares each block with the one
					// before it.
					adjustHighlightPositions(highlightedBlocks);
					int itemCount = request.getItemCount();

					// Example: a request for block 5 with 10 items, where blocks 5 and 8 are
					// highlighted, yields requests for block 5 with 10 items and block 8 with 10
					// items at page 0.
					for (DisplayBlock block : highlightedBlocks) {
						ContentRequest contentRequest = new ContentRequest(
								block, itemCount, 0);
						requests.add(contentRequest);
					}

					// A ttl of -1 selects the constructor without a cache time-to-live.
					if (ttl == -1) {
						contentTask = new GetContentTask(listener, baseUrl,
								requests
										.toArray(new ContentRequest[requests
												.size()]));
					} else {
						contentTask = new GetContentTask(listener, baseUrl,
								ttl, requests
										.toArray(new ContentRequest[requests
												.size()]));
					}

					// Highlight mode is set before queuing, since the executor thread may start
					// the task right away.
					contentTask.setHighlightMode(true);
					setupAndExecuteTask(contentTask, true);
				}
			}
		});

	}

	private void removeBlockById(int blockId, List<DisplayBlock> highlighted) {
		for (DisplayBlock displayBlock : highlighted) {
			if (displayBlock.getId() == blockId) {
				highlighted.remove(displayBlock);
				// Stops at the first match; continuing the for-each after a removal would throw
				// ConcurrentModificationException.
				break;
			}
		}
	}

	private void collectHighlightedBlocks(List<DisplayBlock> highlighted,
			DisplayBlock displayBlock) {
		// Walks the tree depth-first, parent before children; only positive positions count, so
		// zero or negative means not highlighted.
		if (displayBlock.getHighlightPosition() > 0) {
			highlighted.add(displayBlock);
		}
		for (DisplayBlock childDisplayBlock : displayBlock.getDisplayBlocks()) {
			collectHighlightedBlocks(highlighted, childDisplayBlock);
		}
	}

	// pushes later blocks down so that no two blocks share a highlight position
	void adjustHighlightPositions(List<DisplayBlock> highlighted) {
		int size = highlighted.size();
		if (size > 1) {
			DisplayBlock previous = highlighted.get(0);
			for (int i = 1; i < size; i++) {
				int position = previous.getHighlightPosition();
				DisplayBlock block = highlighted.get(i);
				// Example: sorted positions 2, 2, 3 become 2, 3, 4; the second block is raised to
				// 3, which then collides with the third and raises it to 4.
				if (position >= block.getHighlightPosition()) {
					block.setHightlightPosition(position + 1);
				}
				// Compares against the updated previous block so raised positions cascade down the
				// list.
				previous = block;
			}
		}
	}

	void sortBlocksByHighlight(List<DisplayBlock> highlighted) {
		// Sorts ascending by highlight position; Collections.sort is stable, so equal positions
		// keep their tree-walk order.
		Collections.sort(highlighted, new Comparator<DisplayBlock>() {

			@Override
			public int compare(DisplayBlock o1, DisplayBlock o2) {
				return o1.getHighlightPosition() == o2.getHighlightPosition() ? 0
						: o1.getHighlightPosition() < o2.getHighlightPosition() ? -1
								: 1;
			}
		});
	}

	@Override
	public void search(SearchRequest request, SearchListener listener) {
		setupAndExecuteTask(
				new SearchTask(listener, registrationInfo.getBaseUrl(),
						request), true);
	}

	@Override
	public void contentLookup(ContentLookupRequest request,
			ContentLookupListener listener) {
		setupAndExecuteTask(new ContentLookupTask(listener, registrationInfo
				.getBaseUrl(), request), true);
	}

	@Override
	public void queryLocation(QueryLocationListener listener, double latitude,
			double longitude) {
		setupAndExecuteTask(
				new QueryLocationTask(listener, registrationInfo.getBaseUrl(),
						latitude, longitude), true);
	}

	@Override
	public void queryLocation(QueryLocationListener listener, String postalcode) {
		setupAndExecuteTask(
				new QueryLocationTask(listener, registrationInfo.getBaseUrl(),
						postalcode), true);
	}

	@Override
	public void setLocation(Location location) {
		Logger.logDebug("Setting location:" + location);
		// Stored even when unregistered, so later connectivity-driven session updates carry it.
		this.location = location;
		if (isRegistered()) {
			Logger.assertTrue(isRegistered());
			// No network info is passed because only the location changed.
			setupAndExecuteTask(new UpdatePageSessionTask(null, location), true);
		}
	}

	private final ApiInfo apiInfo;

	@Override
	public ApiInfo getApiInfo() {
		return apiInfo;
	}

	private void ensureRequestDispatcher() {
		if (dispatcher.get() == null) {
			// Also restores the registration id on the API info, which registerWithVerve and reset
			// clear.
			apiInfo.setRegistrationId(registrationInfo.getApiId());
			this.dispatcher.set(new RequestDispatcherImpl(registrationInfo
					.getApiId(), registrationInfo.getAuthToken(), httpClient,
					VerveImpl.this));
		}
	}

	// common initialization for all tasks
	protected <T> void setupAndExecuteTask(AbstractVerveTask<T> task,
			boolean requireRegistered) {
		// Every task shares the same HTTP client, content model and preferences, and gets this
		// object as its change listener.
		task.setRequestDispatcher(dispatcher.get());
		task.setHttpClient(httpClient);
		task.setContext(context);
		task.setAppInfo(apiInfo);
		task.setContentModel(contentModel);
		task.setApi(this);
		task.setPreferences(preferences);
		task.setCapiChangeListener(this);
		executeTask(task, requireRegistered);
	}

	@Override
	public void reportContentView(DisplayBlock displayBlock,
			ContentItem contentItem) {
		PageView pageView = new PageView(contentItem.getGuid(),
				displayBlock.getId(), contentItem.getPartnerModuleId());
		// Page views are queued without requiring registration.
		setupAndExecuteTask(new ReportPageViewTask(pageView), false);
	}

	@Override
	public void reportCustomView(String contentGuid, Integer displayBlockId,
			Integer partnerModuleId) {
		PageView pageView = new PageView(contentGuid, displayBlockId,
				partnerModuleId);
		setupAndExecuteTask(new ReportPageViewTask(pageView), false);
	}

	@Override
	public void reportContentListing(DisplayBlock displayBlock) {
		// A listing view has no content guid, only the block and its partner module.
		PageView pageView = new PageView(null, displayBlock.getId(),
				displayBlock.getPartnerModuleId());
		setupAndExecuteTask(new ReportPageViewTask(pageView), false);
	}

	@Override
	public void flushPageviews() {
		if (isRegistered()) {
			Logger.logDebug("Flusing page view sessions");
			// Flushing is done by starting a new page session; when unregistered nothing is
			// queued.
			startPageSession(registrationInfo);
		}
	}

	@Override
	public void reportMediaView(ContentItem contentItem, MediaItem mediaItem) {
	}

	@Override
	public CapiStatusListener getCapiStatusListener() {
		return capiStatusListener;
	}

	@Override
	public void setCapiStatusListener(CapiStatusListener listener) {
		this.capiStatusListener = listener;
	}

	@Override
	public void notifyCapiStatus(int capiStatus) {
		// The status is a bit mask read as 0x4 update, 0x2 hierarchy, 0x1 reregistration and 0x10
		// silent reregistration; for example 0x13 sets the hierarchy refresh and the
		// reregistration flag, and the listener hears of the hierarchy and reregistration but not
		// the silent bit.
		boolean updateAvailable = (capiStatus & 4) == 4 ? true : false;
		boolean hierarchyUpdated = (capiStatus & 2) == 2 ? true : false;
		boolean reregistrationRequired = (capiStatus & 1) == 1 ? true : false;
		boolean silentReregistrationRequired = (capiStatus & 0x10) == 0x10 ? true : false;

		if (hierarchyUpdated) {
			// need to force hierachy update
			Logger.logDebug("Hieararchy refresh");
			HierachyTask.setLastUpdate(preferences, getLocale(), -1);
		}

		if (reregistrationRequired || silentReregistrationRequired) {
			Logger.logDebug("Reregistration required");
			// Both reregistration bits set the stored flag, but only the non-silent one reaches
			// the listener below.
			RegistrationTask.setRegistrationNeeded(preferences, true);
		}

		if (capiStatusListener != null) {
			// Callbacks are posted to the handler thread; the listener is checked again inside
			// because it may be cleared before the runnable runs.
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (capiStatusListener != null) {
						// updateNotified makes updateAvailable fire at most once per instance,
						// however many statuses carry that bit.
						if (updateAvailable && !updateNotified) {
							updateNotified = true;
							capiStatusListener.updateAvailable();
						}
						if (hierarchyUpdated) {
							capiStatusListener.hiearachyUpdated();
						}
						if (reregistrationRequired) {
							capiStatusListener.reregistrationRequired();
						}
					}
				}
			});
		}
	}

    @Override
    public String getDeviceId() {
        // A new helper is made on each call; it loads or creates the id from this object's context
        // and shared preferences.
        return new DeviceIdUtils().loadOrCreateDeviceId(context, preferences);
    }

    @Override
    public void getLiveStreamingItem(LiveStreamingItemListener listener, Locale locale) {
        // Registration is required, so before registering the task fails at once.
        setupAndExecuteTask(new GetLiveStreamingItemTask(listener, locale), true);
    }
}
