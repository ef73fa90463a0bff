/*
 * Routes a notification or deep link to its destination screen. When it starts a new task it acts
 * as a splash screen, and otherwise as a placeholder details screen. onCreate reads the intent's
 * data URI: preview, QA preview and diagnostics hosts only change settings, while story, section
 * and other hosts set articleId or sectionPath. It then resets the content API's hierarchy or
 * cached data and calls ensureHierarchy, whose callback either opens a section or runs a chain of
 * content lookups. Each destination is started for a result; when it returns, or when nothing is
 * found, finishToNavigation may open the navigation screen and always finishes this activity.
 */
package com.garrotor.droid.lockerroom.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentListener;
import com.garrotor.capi.ContentLookupListener;
import com.garrotor.capi.ContentLookupRequest;
import com.garrotor.capi.ContentLookupResponse;
import com.garrotor.capi.ContentRequest;
import com.garrotor.capi.ContentResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.HierarchyListener;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;
import com.garrotor.droid.lockerroom.v2.weather.WeatherIconView;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the HierarchyListener in onCreate, so onHierarchyRecieved or onHierarchyFailed
 * drives everything after startup.
 */
public class NotificationRoutingActivity extends Activity implements HierarchyListener {
	
	/**
	 * The article id is read back in onCreate unless a deep link supplied one. The block name is
	 * read back only in openLinkOrNavigate, when every lookup has failed and the id holds no
	 * "http".
	 */
	public static Intent createIntent(String articleId, String navigateToBlockName, Context context) {
		Intent intent = new Intent(context, NotificationRoutingActivity.class);
		
		intent.putExtra(EXTRA_ARTICLE_ID, articleId);
		intent.putExtra(INTENT_NAVIGATION_BLOCK_NAME, navigateToBlockName);
		
		return intent;
	}
	
	public static final String INTENT_NAVIGATION_BLOCK_NAME = "NotificationRoutingActivity.NavigationBlockName";
	
	private static final String EXTRA_ARTICLE_ID = "NotificationRoutingActivity.ArticleId";

	/**
	 * Shared by every sub-activity started here; onActivityResult reacts only to this code.
	 */
	private static final int REQUEST_CODE_SUB_ACTIVITY = 1352;
	
	private ImageView splashView;
	
	private String articleId;
	private String navigationBlockName;
	/**
	 * Set from isTaskRoot in onCreate. True selects the splash layout and full-screen fade
	 * transitions; false selects the details-style layout with progress and empty views.
	 */
	private boolean isRootTask = false;
	/**
	 * Starts as true so that the setLoadingState(false) call in onCreate passes its change check
	 * and shows the progress view.
	 */
	private boolean isShowingContent = true;
	
	private View progressContainer;
	private View emptyContainer;
	
	/**
	 * When true, the article id parsed from the URI is kept instead of being overwritten by the
	 * intent extra.
	 */
	private boolean isArticleDeepLink;
	private boolean isSectionDeepLink = false;
	private String sectionPath;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Picks the splash image for the new orientation; splashView is only assigned when this
		// activity is the task root.
		VerveUtils.setSplashImage(splashView, newConfig.orientation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent incomingIntent = getIntent();
		// Only URIs whose scheme matches deep_link_schema are handled; any other data is ignored,
		// and the intent extras are used as for a plain launch.
		if (incomingIntent.getData() != null) {
			
			Uri deepLinkUri = incomingIntent.getData();
			if (getString(R.string.deep_link_schema).equals(deepLinkUri.getScheme())) {

				// Either ad-preview host turns on ad preview and stores the query as name/value
				// pairs. No article id is set here, so the flow continues with the extra's id.
				if (getString(R.string.deep_link_schema_preview_host).equals(deepLinkUri.getHost())
					|| getString(R.string.deep_link_schema_preview_host_second).equals(deepLinkUri.getHost())) {

					SettingsManager settingsManager = SettingsManager.getInstance();
					settingsManager.setAdPreviewActivated(true);

					settingsManager.storeAdPreviewParameters(VerveUtils.parseQueryParams(deepLinkUri.getQuery()));

					settingsManager.setAdPreviewEnabled(true);
					settingsManager.setShowAdPreviewParametersOnDeepLink(true);
				}
				else {
					String host = deepLinkUri.getHost();
					boolean isQaPreviewHost = getString(R.string.deep_link_schema_qa_preview_host).equals(host)
							|| getString(R.string.deep_link_schema_qa_prview_host).equals(host);

					boolean isUserAdmin = SettingsManager.getInstance().isAdmin();

					// QA preview needs admin mode (toggled from SettingsAboutActivity) and
					// parameters that pass checkQAPreviewParameters. With bad parameters, only a
					// toast is shown.
					if (isUserAdmin && isQaPreviewHost) {
						ArrayList<Pair<String, String>> qaPreviewParameters = VerveUtils.parseQueryParams(deepLinkUri.getQuery());
						if (VerveUtils.checkQAPreviewParameters(qaPreviewParameters, this)) {
							SettingsManager settingsManager = SettingsManager.getInstance();
							settingsManager.setQAPreviewActivated(true);

							settingsManager.storeQAPreviewSize(qaPreviewParameters, this);
							settingsManager.storeQAPreviewParameters(qaPreviewParameters, this);

							settingsManager.setShowQAPreviewOnDeepLink(true);
						} else {
							Toast.makeText(this, getString(R.string.qa_preview_parameters_error), Toast.LENGTH_LONG).show();
						}

					} else if (isUserAdmin && getString(R.string.deep_link_diagnostics).equals(host)) {

						// Diagnostics deep link: "log=1" enables the event logs, "adsdk_configuration_endpoint" switches
						// the ad SDK configuration endpoint, otherwise the CSS diagnostics are shown.

						String adsdkConfigurationEndpoint = deepLinkUri.getQueryParameter("adsdk_configuration_endpoint");
						String diagnosticsEventLoggerEnabledFlag = deepLinkUri.getQueryParameter("log");

						// log=1 takes precedence over an endpoint given in the same link.
						if(!TextUtils.isEmpty(diagnosticsEventLoggerEnabledFlag) && "1".equals(diagnosticsEventLoggerEnabledFlag)) {
							SettingsManager.getInstance().setDiagnosticsEventLoggerEnabled(true);
							SettingsManager.getInstance().setShowEventLogsOnDeepLink(true);
						} else if(!TextUtils.isEmpty(adsdkConfigurationEndpoint)) {

							// The endpoint is stored only when the ad SDK instance exists;
							// otherwise the link only writes a debug log.
							if (VerveAdSDK.instance() != null) {
								SettingsManager.getInstance().setDiagnosticsConfigEndpoint(adsdkConfigurationEndpoint);
								InvokeHelper.setDiagnosticsConfigEndpoint(adsdkConfigurationEndpoint);
							} else {
								Logger.logDebug("VerveAdSDK instance is null !!!");
							}
						} else {
							// With neither parameter present, the whole query string is handed to
							// the CSS diagnostics.
							SettingsManager.getInstance().setShowCSSDiagnosticsOnDeepLink(true);
							SettingsManager.getInstance().setRemoteCssActivated(true);
							VerveUtils.applyCssDiagnostics(deepLinkUri.getQuery());
						}

					} else if (!getString(R.string.deep_link_paywall).equals(host)) {
						if (getString(R.string.deep_link_story).equals(deepLinkUri.getHost())) {
							isArticleDeepLink = true;
							articleId = deepLinkUri.toString().replace(String.format("%s://story/", deepLinkUri.getScheme()), "");

						} else if (getString(R.string.deep_link_section).equals(deepLinkUri.getHost())) {
							isSectionDeepLink = true;

							sectionPath = deepLinkUri.toString().replace(String.format("%s://section/", deepLinkUri.getScheme()), "");
							sectionPath = trimSectionPath(sectionPath);
						} else {
							isArticleDeepLink = true;
							articleId = deepLinkUri.toString().replace(String.format("%s://", deepLinkUri.getScheme()), "");
						}
					}
				}
			}
		}

		isRootTask = isTaskRoot();
		Logger.logDebug("onCreate - NotificationRoutingActivity = fake " + (isRootTask ? "SplashActivity" : "DetailsActivity"));		

		if (isRootTask) {
			// Without a splash image the screen is locked to portrait.
			if (!VerveUtils.hasSplashImage()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			setContentView(R.layout.splash_activity);
			
			splashView = (ImageView) findViewById(R.id.splashView);
			VerveUtils.setSplashImage(splashView, getResources().getConfiguration().orientation);
		}
		else {
			// setTheme is called before setContentView so the layout is inflated with the app
			// theme.
			setTheme(VerveUtils.getAppThemeId());
			setContentView(R.layout.notification_routing_activity);
			
			progressContainer = findViewById(R.id.progressContainer);
			emptyContainer = findViewById(R.id.emptyContainer);
			
			((TextView) findViewById(R.id.textLeft)).setText("");
			VerveUtils.setMastheadImage((ImageView) findViewById(R.id.masthead_logo));
			
			((CssImageButton) findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishToNavigation(false);
				}
			});
			
			((WeatherIconView) findViewById(R.id.weatherIcon)).setVisibility(View.GONE);
			
			// Shows the progress view; the empty view stays hidden until onHierarchyFailed calls
			// setLoadingState(true).
			setLoadingState(false);
		}

		// Plain launches take the id from the extra set by createIntent. It may be null, which
		// lookupContent treats as nothing to open.
		if (!isArticleDeepLink) {
			articleId = getIntent().getStringExtra(EXTRA_ARTICLE_ID);
		}

		// Keep a valid hierarchy and only drop cached data, otherwise clear the hierarchy
		if (!VerveApplication.getInstance().getCAPI().isRegistered() ||
				VerveApplication.getInstance().getCAPI().isHierarchyObsolete()) {
			VerveApplication.getInstance().getCAPI().clearHierarchy();
		}
		else {
			VerveApplication.getInstance().getCAPI().clearCachedDataAndBlocks();
		}

		VerveApplication.getInstance().getFlexibleUiHandler().applyHeaders(this, null);
		// Runs after the reset above. Its result reaches onHierarchyRecieved or onHierarchyFailed
		// on this activity.
		VerveApplication.getInstance().getCAPI().ensureHierarchy(this);
	}
	
	private void initFlexibleUi() {
		VerveApplication.getInstance().getFlexibleUiHandler().initialize(getApplicationContext());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Records this instance's hash as the most recent foreground activity in the application
		// object.
		VerveApplication.getInstance().setLastActivityInForegroundHash(hashCode());
	}

	@Override
	public void onHierarchyRecieved(DisplayBlock result) {
		// A hierarchy result that comes after the activity started finishing is ignored.
		if(!isFinishing()) {

			// Initialise flexible UI, then continue with the section or the content look up
            initFlexibleUi();
			
			// Reload cached weather data
			if (VerveApplication.getInstance().getCAPI().getAccuWeatherBlock().isCached()) {
				VerveApplication.getInstance().getCAPI().loadAccuWeatherData(true, null);
			} else if (VerveApplication.getInstance().getCAPI().getWsiForecastBlock().isCached()) {
				VerveApplication.getInstance().getCAPI().loadWsiWeatherData(true, null);
			}
			
			// Section links search the hierarchy passed to this callback; every other case looks
			// up articleId.
			if (isSectionDeepLink) {
				openSection(result);
			} else {
				lookupContent();
			}
		}
	}

	@Override
	public void onHierarchyFailed(VerveError error) {
		if(!isFinishing()) {
			
			// Initialise flexible UI
            initFlexibleUi();

			// On failure an OK dialog is shown and the progress view is swapped for the empty
			// view. The activity stays open until back is pressed.
			VerveUtils.showDialogOK(getString(R.string.error_title), VerveUtils.getErrorString(error, this), this);
			
			setLoadingState(true);
		}
	}
	
	/**
	 * True hides the progress view and shows the empty view, and false does the reverse, each with
	 * a fade. Nothing happens when the state is unchanged or the views are null, as in the splash
	 * layout.
	 */
	private void setLoadingState(boolean loadingState) {
		if (isShowingContent != loadingState
				&& progressContainer != null && emptyContainer != null) {
			
			isShowingContent = loadingState;
			
			if (loadingState) {
				progressContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fast_fade_out));
				progressContainer.setVisibility(View.GONE);
				
				emptyContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fast_fade_in));
				emptyContainer.setVisibility(View.VISIBLE);
			}
			else {
				progressContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fast_fade_in));
				progressContainer.setVisibility(View.VISIBLE);
				
				emptyContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fast_fade_out));
				emptyContainer.setVisibility(View.GONE);
			}
		}
	}
	
	private void lookupContent() {
		// With no id there is nothing to look up, so the activity goes straight to navigation.
		if (articleId == null || articleId.length() == 0) {
			finishToNavigation(false);
			return;
		}
		
		// First step: an offline lookup with no block. The listener below keeps state across its
		// own follow-up requests.
		ContentLookupRequest lookupRequest = new ContentLookupRequest(null, articleId);
		lookupRequest.setSearchOffline(true);

		final ContentLookupListener lookupListener = new ContentLookupListener() {
			
			// Deep-linked ids may still need an "http://" prefix
			private boolean tryHttpPrefix = isArticleDeepLink && !articleId.startsWith("http://");
			
			// Set once the menu hierarchy has been searched; found items are then opened directly
			private boolean menuSearched = false;
			
			@Override
			public void onContentLookupFinished(ContentLookupResponse response) {
				if (isFinishing()) {
					Logger.logDebug("Content lookup finished - too late!");
					return;
				}
				
				List<ContentItem> items = response.getItems();
				// An empty result is handled as a failure, so it advances the same chain.
				if (items.size() > 0) {
					ContentItem item = items.get(0);
					// An item found by the menu search is opened alone; one found by the first
					// lookup is shown together with the other items of its block.
					handleLookupItem(item, menuSearched);
				}
				else {
					onContentLookupFailed(null);
				}
			}
			
			@Override
			public void onContentLookupFailed(VerveError error) {
				if (isFinishing()) {
					Logger.logDebug("Content lookup finished - too late!");
					return;
				}
				
				if (tryHttpPrefix) {
					if (!menuSearched) {
						searchMenuHierarchy();
					}
					else {
						// Try to add HTTP start to make the link absolute
						tryHttpPrefix = false;
						menuSearched = false;
						// The prefix is added only once; resetting menuSearched sends the prefixed
						// id through both steps again.
						articleId = String.format("http://%s", articleId);
						
						ContentLookupRequest request = new ContentLookupRequest(null, articleId);
						request.setSearchOffline(true);
						
						VerveApplication.getInstance().getCAPI().contentLookup(request, this);
					}
				}
				else {
					if (!menuSearched) {
						searchMenuHierarchy();
					}
					else {
						openLinkOrNavigate();
					}
				}
			}
			
			private void searchMenuHierarchy()
			{
				menuSearched = true;

				DisplayBlock hierarchy = VerveApplication.getInstance().getCAPI().getMenuHierarchy();
				ContentLookupRequest request = new ContentLookupRequest(hierarchy, articleId);
				
				// Unlike the other lookups, the menu search does not search offline.
				request.setSearchOffline(false);
				
				VerveApplication.getInstance().getCAPI().contentLookup(request, this);
			}
			
			private void handleLookupItem(ContentItem item, boolean openArticle) {
				// The item's module name becomes the target used by openContentDetails and, later,
				// finishToNavigation.
				navigationBlockName = item.getPartnerModuleName();
				
				if (openArticle) {
					openContentDetails(item);
				}
				else {
					DisplayBlock block = VerveApplication.getInstance().getCAPI().findBlockById(item.getDisplayBlockId());

					// Loads the item's block so the details screen can page through its items.
					// With one item or fewer, or on failure, only the found item is shown.
					VerveApplication.getInstance().getCAPI().getContent(new ContentRequest(block, 21, 0), new ContentListener() {

						@Override
						public void onContentRecieved(ContentResponse contentResponse) {
							List<ContentItem> items = contentResponse.getItems();
							int count = items.size();

							if (count > 1) {
								// Defaults to the first position when no loaded item matches; a
								// match at position 3 opens the details screen at 3.
								int itemIndex = 0;
								for (int i = 0; i < count; i++) {
									ContentItem candidate = items.get(i);
									if (isSameItem(item, candidate)) {
										itemIndex = i;
										break;
									}
								}

								Intent intent = DetailsActivity.createIntent(block, items, itemIndex, NotificationRoutingActivity.this);
								startWithTransition(intent);
							} else {
								openContentDetails(item);
							}
						}

						@Override
						public void onContentFailed(VerveError verveError) {
							openContentDetails(item);
						}
					});
				}
			}

			private boolean isSameItem(ContentItem it1, ContentItem it2) {
				// Items count as the same when title, external id and plain body all match, with
				// null equal only to null.
				boolean isSameItem =
						it1 != null && it2 != null
								&& equalsNullable(it1.getTitle(), it2.getTitle())
								&& equalsNullable(it1.getExternalId(), it2.getExternalId())
								&& equalsNullable(it1.getPlainBody(), it2.getPlainBody());

				return isSameItem;
			}

			private boolean equalsNullable(String s1, String s2) {
				// Two nulls are equal; null against a non-null string is not.
				return (s1 != null && s1.equals(s2)) || (s1 == null && s2 == null);
			}
			
			private void openContentDetails(ContentItem item) {
				DisplayBlock rootHierarchy = VerveApplication.getInstance().getCAPI().getMenuHierarchy();
				
				// Builds a standalone block to host the single item. It takes its id from the menu
				// root and its name from navigationBlockName, or "" when that is unset.
				DisplayBlock intermediateBlock = new DisplayBlock();
				intermediateBlock.setId(rootHierarchy.getId());
				intermediateBlock.setAdCategoryId(999);
				intermediateBlock.setName(navigationBlockName != null ? navigationBlockName : "");
				intermediateBlock.setPartnerModuleId(item.getPartnerModuleId());
				intermediateBlock.setParentId(0);
				
				intermediateBlock.setType("contentlookup");
				intermediateBlock.setContentType("");
				intermediateBlock.setIconStyle("Search.png");
				intermediateBlock.setDisplayOrder(0);
				
				List<ContentItem> items = new ArrayList<>(1);
				items.add(item);
				
				Intent intent = DetailsActivity.createIntent(intermediateBlock, items, 0, NotificationRoutingActivity.this);
				
				startWithTransition(intent);
			}
			
			private void startWithTransition(Intent intent) {
				// As the task root, the next screen fades in over the splash. Otherwise it appears
				// with no transition over this details-style screen.
				if (isRootTask) {
					intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_FULL_SCREEN_FADE.name());
				}
				else {
					intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_NO_TRANSITION.name());
				}
				
				startActivityForResult(intent, REQUEST_CODE_SUB_ACTIVITY);
			}
			
			private void openLinkOrNavigate() {
				// Any id containing "http" anywhere, including one given the prefix, opens in the
				// browser with an empty title. The block name is cleared, so a later
				// finishToNavigation passes null.
				if (articleId.contains("http")) {
					navigationBlockName = null;
					Intent intent = BrowserActivity.createIntent("", articleId, NotificationRoutingActivity.this);
					if (isRootTask) {
						intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_FULL_SCREEN_FADE.name());
					}
					else {
						intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_NO_TRANSITION.name());
					}

					startActivityForResult(intent, REQUEST_CODE_SUB_ACTIVITY);
				}
				else {
					// Any other id falls back to the block name from the intent extra and leaves
					// for navigation.
					navigationBlockName = getIntent().getStringExtra(INTENT_NAVIGATION_BLOCK_NAME);
					finishToNavigation(false);
				}
			}
		};
		
		VerveApplication.getInstance().getCAPI().contentLookup(lookupRequest, lookupListener);
	}
	
	private void openSection(DisplayBlock menuHierarchy) {
		if (sectionPath == null || sectionPath.length() == 0) {
			finishToNavigation(false);
			return;
		}
		
		// The full path is tried first. If any segment misses, the last segment alone is searched
		// anywhere in the tree, for example "Local Sport" from "News/Local Sport".
		DisplayBlock sectionBlock = findBlockByPath(menuHierarchy, sectionPath);
		
		if (sectionBlock == null) {
			sectionBlock = findBlockByName(lastPathSegment(sectionPath), menuHierarchy);
		}
		
		if (sectionBlock != null) {
			// Opens navigation at the found section inside its parent.
			Intent intent = NavigationActivity.createIntent(sectionBlock.getParentId(), sectionBlock.getId(), NotificationRoutingActivity.this);
			
			if (isRootTask) {
				intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_FULL_SCREEN_FADE.name());
			}
			else {
				intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_NO_TRANSITION.name());
			}
			
			startActivityForResult(intent, REQUEST_CODE_SUB_ACTIVITY);
		}
		else {
			finishToNavigation(false);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When any sub-activity returns, this activity also leaves, with the slide animation.
		if (requestCode == REQUEST_CODE_SUB_ACTIVITY) {
			finishToNavigation(true);
		}
	}
	
	@Override
	public void onBackPressed() {
		finishToNavigation(false);
	}
	
	/**
	 * While the hierarchy is still required, no navigation screen is started and the activity only
	 * finishes. Otherwise NavigationActivity is brought up with CLEAR_TOP, so it reuses any
	 * instance already in the task.
	 */
	private void finishToNavigation(boolean finishSliding) {
		if (!VerveApplication.getInstance().getCAPI().isHierarchyRequired()) {
			Intent intent = NavigationActivity.createIntent(navigationBlockName, null, NotificationRoutingActivity.this);
			// The slide is used when returning from a sub-activity or when not the task root. A
			// root activity leaving directly fades instead.
			if (finishSliding || !isRootTask) {
				intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_SLIDE_RIGHT.name());
			}
			else {
				intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_FULL_SCREEN_FADE.name());
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}
	
	private String trimSectionPath(String sectionPath) {
		// Removes a single trailing slash and decodes only %20; other percent escapes stay as they
		// are.
		if (sectionPath.endsWith("/")) {
			sectionPath = sectionPath.substring(0, sectionPath.length() - 1);
		}
		
		return sectionPath.replace("%20", " ");
	}
	
	private String lastPathSegment(String path) {
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		
		// For example "News/Local Sport/" gives "Local Sport".
		String[] array = path.split("/");
		return array[array.length - 1].replace("%20", " ");
	}
	
	private DisplayBlock findBlockByName(String name, DisplayBlock hierarchy) {
		DisplayBlock result = null;
		
		// Case-insensitive, whitespace-trimmed, depth-first match in which the root itself is
		// checked first; the first match in pre-order wins.
		if (!hierarchy.getName().toUpperCase().trim().equals(name.toUpperCase().trim())) {
			if (hierarchy.getDisplayBlocks() != null) {
				for (DisplayBlock block : hierarchy.getDisplayBlocks()) {
					result = findBlockByName(name, block);
					if (result != null) {
						return result;
					}
				}
			}
		}
		else {
			result = hierarchy;
		}
		
		return result;
	}
	
	private DisplayBlock findBlockByPath(DisplayBlock hierarchy, String sectionPath) {
		DisplayBlock result = null;
		
		// For example "News/Local Sport" gives ["News", "Local Sport"]. Each segment must be a
		// direct child of the block matched before it, and the walk returns null at the first
		// miss.
		String[] path = sectionPath.split("/");
		
		if (hierarchy != null || path.length > 0) {
			result = hierarchy;
			for (String sectionName : path) {
				result = findChildByName(result, sectionName);
				if (result == null) {
					break;
				}
			}
		}
		
		return result;
	}
	
	private DisplayBlock findChildByName(DisplayBlock hierarchy, String name) {
		// Checks direct children only and returns the first case-insensitive, trimmed name match.
		for (DisplayBlock block : hierarchy.getDisplayBlocks()) {
			if (block.getName().toUpperCase().trim().equals(name.toUpperCase().trim())) {
				return block;
			}
		}
		
		return null;
	}
}
