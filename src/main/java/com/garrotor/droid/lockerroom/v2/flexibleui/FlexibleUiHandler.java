/*
 * Resolves styling for screens, menus, settings, story and section views from a CSS style sheet
 * and applies the resulting rules to CSS-aware views. initialize loads a bundled default sheet.
 * When the category layout mode is CSS it merges an asset sheet over the default. It also installs
 * a pattern-views adapter that turns each display block into layout specs. Most apply and get
 * methods build a CSSRules.Builder selector chain from the shared styleSheet plus attributes from
 * a display block or from the current pattern handler's section, pushing and popping elements as
 * they walk child views. The diagnostics methods fetch remote CSS, merge it over the default again
 * and relaunch the navigation activity so the new rules take effect.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.BreakingNewsListAdapter;
import com.garrotor.droid.lockerroom.common.CornerBadgeView;
import com.garrotor.droid.lockerroom.common.StaticTextView;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules.Builder;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssEditText;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssFrameLayout;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageView;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssLinearLayout;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssProgressBar;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssRelativeLayout;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssScalableTextView;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssView;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssViewHelper;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssViewImpl;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssViewTypeRelativeLayout;
import com.garrotor.droid.lockerroom.v2.flexibleui.diagnostics.CSSAutoRefreshHandler;
import com.garrotor.droid.lockerroom.v2.weather.WeatherIconView;

import java.util.HashMap;
import java.util.Locale;

/**
 * Holds one effective style sheet and a keyed set of pattern-view handlers.
 * currentPatternViewsHandler is assigned only in initialize, switchPatternViewsHandler and
 * removePatternViewsHandler, so initialize must run before any method that reads the current
 * section attributes from it.
 */
public class FlexibleUiHandler {
	/**
	 * Asset holding the app-specific sheet that is merged on top of the defaults, read only when
	 * CSS mode is on.
	 */
	private static final String styleAssetName = "style.css";
	/**
	 * Asset holding the baseline sheet; every merge in this class uses it as the base, and it
	 * becomes the whole sheet when an overlay fails to parse.
	 */
	private static final String defaultStyleAssetName = "default_style.css";

	/**
	 * Key under which initialize registers the primary handler. switchPatternViewsHandler
	 * duplicates the handler stored here for keys it has not seen, and removePatternViewsHandler
	 * goes back to it when one entry is left.
	 */
	private final static String mainHandlerKey = "main_handler";

	/**
	 * Effective sheet read by the styling methods: the default merged with an overlay, or the
	 * default alone. It is null before initialize and after deinitialize, and the guarded methods
	 * then skip their work.
	 */
	private CSSStyleSheet styleSheet;
	private CSSStyleSheet defaultStyleSheet;
	/**
	 * Handler whose current section attributes feed the section-level selectors in the cell, story
	 * and paging methods; it is replaced when handlers are switched, removed or re-created.
	 */
	private PatternViewsHandler<ContentItem> currentPatternViewsHandler;
	/**
	 * One handler per key; every entry other than the main one is created by duplicating the main
	 * handler.
	 */
	private HashMap<String, PatternViewsHandler<ContentItem>> patternViewsHandlers = new HashMap<>();

    /**
     * Created lazily on the first diagnostics refresh and then kept, so a later stop call can
     * cancel the same instance.
     */
    private CSSAutoRefreshHandler autoRefreshHandler;
    /**
     * Raw text of the last overlay sheet, either from the asset or from a remote download. The
     * diagnostics callback compares new downloads against it.
     */
    private String cssSource;

    /**
     * True when the user's category layout mode is CSS. Many methods style nothing unless both
     * this flag and a loaded sheet are present; a few only check the sheet.
     */
    private boolean cssMode;

    /**
     * Receives remote CSS during diagnostics. A changed sheet replaces styleSheet and relaunches
     * the navigation activity, so the screens are built again against the new rules.
     */
    CSSAutoRefreshHandler.CssStreamCallback cssStreamCallback = new CSSAutoRefreshHandler.CssStreamCallback() {
        @Override
        public void onSuccess(String cssStr) {
            // No activity is held here, so the application context serves both the toasts and the
            // activity launch below; launching from it is why NEW_TASK is set.
            Context context = VerveApplication.getInstance().getApplicationContext();
            // Text identical to the last source means no reparse, no settings change and no
            // relaunch.
            if (cssStr.equals(cssSource)) {
                Toast.makeText(context, "Remote CSS received. No Update!", Toast.LENGTH_SHORT).show();    
            } else {
                // Stored before parsing, so a later identical download is reported as unchanged
                // even when this one fails to parse.
                cssSource = cssStr;
                try {
                    // The default sheet is the merge base, so selectors absent from the remote
                    // sheet still resolve to the defaults.
                    styleSheet = defaultStyleSheet.styleSheetByMergingStyleSheet(new CSSStyleSheet(context, cssSource));
                } catch (Exception e) {
                    Log.e("Verve", "CSS StyleSheet parse error!!!");
                    // On a parse error styling falls back to the defaults alone; the relaunch
                    // below still happens.
                    styleSheet = defaultStyleSheet;
                }
                Toast.makeText(context, "Remote CSS received.", Toast.LENGTH_SHORT).show();
                // Records in settings that this relaunch comes from a CSS refresh.
                SettingsManager.getInstance().setCSSAutoRefreshRestart(true);
                Intent i = new Intent(context, NavigationActivity.class);
                // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TOP
                // finishes the activities above an existing NavigationActivity so navigation
                // returns to that screen.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            }
        }

        @Override
        public void onError() {
            Context context = VerveApplication.getInstance().getApplicationContext();
            Toast.makeText(context, "Remote CSS error!", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Context context = VerveApplication.getInstance().getApplicationContext();
            Toast.makeText(context, "Remote CSS Canceled!", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * With forceInitialization, initialize runs right away. cssMode is set to true here, but
     * initialize recomputes it from settings on its first line, so the settings value is what
     * remains.
     */
    public FlexibleUiHandler(Context context, boolean forceInitialization) {
		if (forceInitialization || defaultStyleSheet == null) {
            cssMode = true;
			initialize(context);
		}
	}

	/**
	 * Computes cssMode and loads the sheets only while styleSheet is null, so repeated calls keep
	 * the current sheet until deinitialize. It then builds a new adapter and a new main handler on
	 * every call, regardless of that check.
	 */
	public void initialize(final Context context) {
        // The CSS layout mode and the stored mode are compared by name, ignoring case.
        cssMode = SettingsManager.CategoryLayoutMode.CSS.getName()
                .equalsIgnoreCase(SettingsManager.getInstance().getCategoryLayoutMode().getName());
		// Loaded only once. deinitialize clears styleSheet, so the next call reloads both sheets
		// and reads the overlay asset again.
		if (styleSheet == null) {
			// Unlike the overlay, this parse is not wrapped in a try block.
			defaultStyleSheet = loadDefaultStyleSheet(context);
			//fallback
			styleSheet = defaultStyleSheet;
			// Outside CSS mode the default sheet alone is used and the overlay asset is never
			// read, which leaves cssSource unchanged.
			if (cssMode) {
                try {
                    // readStyleSheet also records the raw overlay text in cssSource before the
                    // merge.
                    styleSheet = defaultStyleSheet.styleSheetByMergingStyleSheet(readStyleSheet(context));
                } catch (Exception e) {
                    Log.e("Verve", "CSS StyleSheet parse error!!!");
                    // A malformed overlay leaves the app styled by the defaults rather than by a
                    // partial merge.
                    styleSheet = defaultStyleSheet;
                }
            }
		}

		// The adapter captures the context passed here and reads styleSheet and cssMode at call
		// time. A sheet swapped in by the diagnostics callback is therefore used without
		// rebuilding the adapter.
		PatternViewsHandlerAdapter patternViewsHandlerAdapter = new PatternViewsHandlerAdapter() {
			@Override
			public LayoutSpecs getLayoutSpecs(DisplayBlock displayBlock) {
				LayoutSpecs layoutSpecs;

                // Video blocks use the adapter's default specs only when the editorial video
                // gallery flag is on; otherwise they fall through to the sheet lookup below.
                if (displayBlock.getType().contains("video")) {
                    if (VerveUtils.isVideoGalleryAsEditorialEnabledCPROV())
                        return getDefaultLayoutSpecs();
                } else if (displayBlock.getType().contains("savedPhotos")) {
                    // Portrait column count for saved photos; landscape uses four.
                    final int itemNumberColumns = 3;
                    boolean isTablet = VerveUtils.isTablet();
                    boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    // Saved photos ignore the sheet and get a fixed grid. For example, a phone in
                    // portrait gets "3 4/3 photo-only repeat" and a tablet in landscape gets "4
                    // 16/9 title-below-photo repeat". Locale.US keeps the digits ASCII whatever
                    // the device locale is.
                    String layoutSpecification = String.format(Locale.US, "%d %s %s repeat",
                            isLandscape ? 4 : itemNumberColumns,
                            isLandscape ? "16/9" : "4/3",
                            isTablet ? "title-below-photo" : "photo-only");
                    return LayoutSpecs.specWithStringSpecification(layoutSpecification);
                }

                // Without a sheet the layout comes from LayoutSpecs.defaultSpecs(), not from the
                // device-dependent getDefaultLayoutSpecs below.
                if (styleSheet == null) {
                    layoutSpecs = LayoutSpecs.defaultSpecs();
				} else {
                    HashMap<String, String> attributes;
                    // In CSS mode the selectors match on the block's own attributes. Otherwise a
                    // category name from resolveCategoryName is passed as well, so rules can vary
                    // with the chosen layout mode.
                    if (cssMode) {
                        attributes = CssViewHelper.createCSSAttributes(displayBlock);
                    } else {
                        attributes = CssViewHelper.createCSSAttributes(displayBlock,
                                resolveCategoryName(displayBlock));
                    }
					CSSRules.Builder cssRulesBuilder = new CSSRules.Builder(styleSheet, attributes);
					// Only the layout of the section screen rule is used here. A sheet that
					// defines no layout for this block falls back to getDefaultLayoutSpecs.
					CSSRules rules = cssRulesBuilder.add(CSSElement.CSSKind.SCREEN, "section").build(context.getApplicationContext());
					layoutSpecs = rules.getLayout();
					if (layoutSpecs == null) {
						layoutSpecs = getDefaultLayoutSpecs();
					}
				}
                
                return layoutSpecs;
			}

            // Returns the configured layout mode name, except that a block whose lowercase name
            // contains "photo" or "video" is treated as "gallery". For example, a block named
            // "Video Highlights" yields "gallery" in any mode.
            private String resolveCategoryName(DisplayBlock displayBlock) {
                String categoryLayoutMode = SettingsManager.getInstance().getCategoryLayoutMode().getName();
                String  name = displayBlock.getName().toLowerCase();
                if (name.contains("photo") || name.contains("video")) {
                    categoryLayoutMode = "gallery";
                }
                return categoryLayoutMode;
            }

			// Device-dependent fallback. Tablets get repeating 240px thumbnail-on-right-with-body
			// cells, two per row in landscape and one in portrait. Phones get a 16:8
			// title-over-photo lead cell followed by repeating 120px thumbnail-on-right cells.
			@Override
			public LayoutSpecs getDefaultLayoutSpecs() {
				if (VerveUtils.isTablet()) {
					boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    return LayoutSpecs.specWithStringSpecification(String.format("%s 240px thumbnail-on-right-with-body repeat", isLandscape ? "2" : "1"));
				} else {
					return LayoutSpecs.specWithStringSpecification("1 16:8 title-over-photo, 1 120px thumbnail-on-right repeat");
				}
			}
		};
		// Each initialize call replaces the handler stored under mainHandlerKey with this one and
		// makes it current.
		currentPatternViewsHandler = new PatternViewsHandler<>();
		currentPatternViewsHandler.setAdapter(patternViewsHandlerAdapter);

		patternViewsHandlers.put(mainHandlerKey, currentPatternViewsHandler);
	}

	/**
	 * Makes the handler for key current and returns it. A key seen for the first time gets a
	 * duplicate of the main handler, stored under that key. The main handler is looked up for new
	 * keys, so initialize must have run first.
	 */
	public PatternViewsHandler<ContentItem> switchPatternViewsHandler(String key) {
		if (patternViewsHandlers.containsKey(key)) {
			currentPatternViewsHandler = patternViewsHandlers.get(key);
		} else {
			PatternViewsHandler<ContentItem> cloned = patternViewsHandlers.get(mainHandlerKey).duplicate();
			patternViewsHandlers.put(key, cloned);
			currentPatternViewsHandler = cloned;
		}

		return currentPatternViewsHandler;
	}

	public PatternViewsHandler<ContentItem> getCurrentPatternViewsHandler() {
		return currentPatternViewsHandler;
	}

	/**
	 * The current handler changes only when a single entry remains, and then it becomes the entry
	 * under mainHandlerKey. With three entries, removing one leaves currentPatternViewsHandler as
	 * it was.
	 */
	public void removePatternViewsHandler(String key) {
		patternViewsHandlers.remove(key);
		if (1 == patternViewsHandlers.size()) {
			currentPatternViewsHandler = patternViewsHandlers.get(mainHandlerKey);
		}
	}

	/**
	 * Clears only styleSheet, so the next initialize reloads both sheets. Until then, methods
	 * guarded on styleSheet skip their work, while cssMode and the handlers keep their values.
	 */
	public void deinitialize() {
		styleSheet = null;
	}

	/**
	 * Side effect: stores the raw asset text in cssSource, which the diagnostics callback later
	 * compares against.
	 */
	private CSSStyleSheet readStyleSheet(Context context) {
		cssSource = VerveUtils.readAsset(styleAssetName);
		return new CSSStyleSheet(context, cssSource);
	}

	private CSSStyleSheet loadDefaultStyleSheet(Context context) {
		return new CSSStyleSheet(context, VerveUtils.readAsset(defaultStyleAssetName));
	}

	/**
	 * Null before initialize and after deinitialize.
	 */
	public CSSStyleSheet getStyleSheet() {
		return styleSheet;
	} 

	/**
	 * Unlike the menu methods, this runs when either a sheet is loaded or cssMode is on. It styles
	 * the settings root with settings-screen rules and then the title views with one more pushed
	 * element.
	 */
	public void applySettingsRules(View settingsView) {
        if (styleSheet != null || cssMode) {
			Builder builder = new CSSRules.Builder(styleSheet, null);
			builder.addScreen("settings-screen");
			// The root must implement CssViewImpl, otherwise this cast throws a
			// ClassCastException.
			CssViewImpl v = (CssViewImpl)settingsView;
			if (v != null) {
				v.applyCSSRules(builder.build(settingsView.getContext().getApplicationContext()));
			}
			// This entry is pushed after settings-screen and never popped, so both title views
			// below are built from the same two-element chain.
			builder.addView("modal-navigation-bar");
			v = (CssViewImpl)settingsView.findViewById(R.id.title);
			if (v != null) {
				v.applyCSSRules(builder.build(settingsView.getContext().getApplicationContext()));
			}
			v = (CssViewImpl)settingsView.findViewById(R.id.text_title);
			if (v != null) {
				v.applyCSSRules(builder.build(settingsView.getContext().getApplicationContext()));
			}
		}
	}

	/**
	 * The header container and its text share the section-header rules. removeLast then swaps
	 * section-header for separator, so the divider is matched as settings-screen plus separator.
	 */
	public void applySettingsSectionItemRules(View settingsSectionItemView) {
		if (styleSheet != null || cssMode) {
			Builder builder = new CSSRules.Builder(styleSheet, null);
			builder.addScreen("settings-screen").addView("section-header");
			CssViewImpl v = (CssViewImpl)settingsSectionItemView.findViewById(R.id.settingsItemSection);
			if (v != null) {
				v.applyCSSRules(builder.build(settingsSectionItemView.getContext().getApplicationContext()));
			}
			v = (CssViewImpl)settingsSectionItemView.findViewById(R.id.textLeft);
			if (v != null) {
				v.applyCSSRules(builder.build(settingsSectionItemView.getContext().getApplicationContext()));
			}
			builder.removeLast();
			builder.addView("separator");
			v = (CssViewImpl)settingsSectionItemView.findViewById(R.id.settingsItemDivider);
			if (v != null) {
				v.applyCSSRules(builder.build(settingsSectionItemView.getContext().getApplicationContext()));
			}
		}
	}
	
	/**
	 * Walks the cell like a stack. The cell uses settings-screen and cell; each label adds title
	 * or detail on top and pops it; the divider follows after the chain is cut back.
	 */
	public void applySettingsItemRules(View settingsItemView) {
		if (styleSheet != null || cssMode) {
			Builder builder = new CSSRules.Builder(styleSheet, null);
			builder.addScreen("settings-screen").addView("cell");
			CssViewImpl v = (CssViewImpl)settingsItemView.findViewById(R.id.settingsItem);
			if (v != null) {
				v.applyCSSRules(builder.build(settingsItemView.getContext().getApplicationContext()));
			}
			builder.addLabel("title");
			v = (CssViewImpl)settingsItemView.findViewById(R.id.textLeft);
			if (v != null) {
				v.applyCSSRules(builder.build(settingsItemView.getContext().getApplicationContext()));
			}
			builder.removeLast();
			builder.addLabel("detail");
			v = (CssViewImpl)settingsItemView.findViewById(R.id.textRight);
			if (v != null) {
				v.applyCSSRules(builder.build(settingsItemView.getContext().getApplicationContext()));
			}
			// These two pops remove the detail label and then cell, leaving only settings-screen
			// before separator is pushed.
			builder.removeLast();
			builder.removeLast();
			builder.addView("separator");
			v = (CssViewImpl)settingsItemView.findViewById(R.id.settingsItemDivider);
			if (v != null) {
				v.applyCSSRules(builder.build(settingsItemView.getContext().getApplicationContext()));
			}
		}
	}

	/**
	 * Null when build returns null or when the matched rules set no background color; callers must
	 * handle a null result.
	 */
	public Integer getSettingsBackground(Context context) {
		Builder builder = new CSSRules.Builder(styleSheet, null);
		builder.addScreen("settings-screen");
		CSSRules rules = builder.build(context);
		if (rules != null) {
			return rules.getBackgroundColor();
		}
		return null;
	}

	/**
	 * Same lookup as getSettingsBackground with cell pushed after the screen.
	 */
	public Integer getSettingsCellBackground(Context context) {
		Builder builder = new CSSRules.Builder(styleSheet, null);
		builder.addScreen("settings-screen").addView("cell");
		CSSRules rules = builder.build(context);
		if (rules != null) {
			return rules.getBackgroundColor();
		}
		return null;
	}

	/**
	 * Same lookup with section-header pushed after the screen.
	 */
	public Integer getSettingsSectionBackground(Context context) {
		Builder builder = new CSSRules.Builder(styleSheet, null);
		builder.addScreen("settings-screen").addView("section-header");
		CSSRules rules = builder.build(context);
		if (rules != null) {
			return rules.getBackgroundColor();
		}
		return null;
	}

	/**
	 * Here modal-navigation-bar is added as the screen element on its own, not under
	 * settings-screen as in applySettingsRules.
	 */
	public Integer getSettingsNavigationBarBackground(Context context) {
		Builder builder = new CSSRules.Builder(styleSheet, null);
		builder.addScreen("modal-navigation-bar");
		CSSRules rules = builder.build(context);
		if (rules != null) {
			return rules.getBackgroundColor();
		}
		return null;
	}

    /**
     * Styles the footer, then the settings button. The entry added by addViewMulti stays on top of
     * footer, so the button's chain is menu, footer, then that entry.
     */
    public void applyMenuFooter(View menuView) {
        if (styleSheet != null && cssMode) {
            Builder builder = new CSSRules.Builder(styleSheet, null);
            builder.addScreen("menu").addView("footer");
            CssViewImpl v = (CssViewImpl)menuView.findViewById(R.id.menu_footer);
            if (v != null) {
                v.applyCSSRules(builder.build(menuView.getContext().getApplicationContext()));
            }
            builder.addViewMulti("settings button");
            v = (CssViewImpl)menuView.findViewById(R.id.button_settings);
            if (v != null) {
                v.applyCSSRules(builder.build(menuView.getContext().getApplicationContext()));
            }
        }
    }

    /**
     * Rules depend on the entry's type and name through the attributes map. The icon and the title
     * each push their own element and pop it, so each one sees menu and subheader beneath it.
     * Nothing is styled unless the subtitle container exists.
     */
    public void applyMenuSubHeader(View menuView, String type, String name) {
		if (styleSheet != null && cssMode) {
            CssViewImpl v = (CssViewImpl)menuView.findViewById(R.id.side_menu_subtitle);
            if (v != null) {
                HashMap<String, String> attributes = CssViewHelper.createCSSAttributes(type, name, null);
                Builder builder = new CSSRules.Builder(styleSheet, attributes);
                builder.addScreen("menu").addView("subheader");
                v.applyCSSRules(builder.build(menuView.getContext().getApplicationContext()));
                v = (CssViewImpl)menuView.findViewById(R.id.side_menu_sub_title_icon);
                if (v != null) {
                    v.applyCSSRules(builder.addImageView("icon").build(menuView.getContext().getApplicationContext()));
                    builder.removeLast();
                }
                v = (CssViewImpl)menuView.findViewById(R.id.side_menu_sub_title_text);
                if (v != null) {
                    v.applyCSSRules(builder.addLabel("title").build(menuView.getContext().getApplicationContext()));
                    builder.removeLast();
                }
            }
		}
	}

    /**
     * Runs with any loaded sheet, regardless of cssMode. The chain is a view followed by a
     * search-field label, with no screen element.
     */
    public void applySearchStyle(Context context, CssEditText editText) {
        if (styleSheet != null) {
            Builder builder = new CSSRules.Builder(styleSheet, null);
            builder.addView("view").addLabel("search-field");
            editText.applyCSSRules(builder.build(context));
        }
    }

	/**
	 * The same context argument is used for every build here, whereas most sibling methods take
	 * the view's application context.
	 */
	public void applyMenuHeader(Context context, View menuView) {
		if (styleSheet != null && cssMode) {
			Builder builder = new CSSRules.Builder(styleSheet, null);
			builder.addScreen("menu");
            CssViewImpl v = (CssViewImpl) menuView.findViewById(R.id.side_menu_id);
            if (v != null) {
                v.applyCSSRules(builder.build(context));
            }
            // This entry stays on the chain for all remaining children. Each child below pushes
            // one more element and pops it after styling.
            builder.addViewMulti("header secondary");
            v = (CssViewImpl)menuView.findViewById(R.id.side_menu_top_title);
			if (v != null) {
				v.applyCSSRules(builder.build(context));
			}
            v = (CssViewImpl)menuView.findViewById(R.id.back_button_menu);
			if (v != null) {
				// The push and the pop are both inside the null check, so a missing view leaves
				// the chain as it was for the next lookup.
				v.applyCSSRules(builder.addMulti(CSSElement.CSSKind.BUTTON, "back secondary").build(context));
                builder.removeLast();
			}
            v = (CssViewImpl)menuView.findViewById(R.id.side_menu_top_title_text);
			if (v != null) {
					v.applyCSSRules(builder.addLabel("title").build(context));
                builder.removeLast();
			}
			v = (CssViewImpl)menuView.findViewById(R.id.button_search);
            if (v != null) {
				v.applyCSSRules(builder.addMulti(CSSElement.CSSKind.BUTTON, "search-button").build(context));
				builder.removeLast();
            }
		}
	}

	/**
	 * Returns null outside CSS mode or without a sheet, so callers must fall back to their own
	 * styling.
	 */
	public CSSRules getMenuItemRules(Context context, String type, String name, String currentMenuType) {
		if (styleSheet != null && cssMode) {
			HashMap<String, String> attributes = CssViewHelper.createCSSAttributes(type, name, currentMenuType);
			Builder builder = new CSSRules.Builder(styleSheet, attributes);
			return builder.addScreen("menu").addView("cell").build(context);
		}
		return null;
	}

	/**
	 * A divider is set only when the separator rule yields a background color, with a fixed height
	 * of 2 pixels. Otherwise the list keeps whatever divider it already has.
	 */
	public void applyMenuSeparator(ListView menuListView) {
		if (styleSheet != null && cssMode) {
			Builder builder = new CSSRules.Builder(styleSheet, null);
			builder.addScreen("menu").addView("separator");
			Integer color = builder.build(menuListView.getContext().getApplicationContext()).getBackgroundColor();
			if (color != null) {
				menuListView.setDivider(new ColorDrawable(color));
				menuListView.setDividerHeight(2);
			}
		}
	}

	/**
	 * Same chain as getMenuItemRules, applied to the cell and then to its icon, title and arrow.
	 * currentMenuType goes into the attributes, so rules can vary with the current menu type.
	 */
	public void applyMenuItem(View menuItemView, String type, String name, String currentMenuType) {
		if (styleSheet != null && cssMode) {
			HashMap<String, String> attributes = CssViewHelper.createCSSAttributes(type, name, currentMenuType);
			Builder builder = new CSSRules.Builder(styleSheet, attributes);
			builder.addScreen("menu").addView("cell");
            CssViewImpl view = (CssViewImpl) menuItemView.findViewById(R.id.side_menu_item);
            if (view != null) {
                view.applyCSSRules(builder.build(menuItemView.getContext().getApplicationContext()));
            }
            view = (CssViewImpl) menuItemView.findViewById(R.id.side_menu_item_icon);
            if (view != null) {
                view.applyCSSRules(builder.addImageView("icon").build(menuItemView.getContext().getApplicationContext()));
                builder.removeLast();
            }
			view = (CssViewImpl) menuItemView.findViewById(R.id.side_menu_item_title);
			if (view != null) {
				view.applyCSSRules(builder.addLabel("title").build(menuItemView.getContext().getApplicationContext()));
				builder.removeLast();
			}
			view = (CssViewImpl) menuItemView.findViewById(R.id.nav_arrow);
			if (view != null) {
				view.applyCSSRules(builder.addImageView("arrow").build(menuItemView.getContext().getApplicationContext()));
				builder.removeLast();
			}
		}
	}

    /**
     * Calls applyDefaults on each view in order; an empty argument list does nothing.
     */
    public void applyViewDefaults(CssViewImpl ... views) {
		for (CssViewImpl view : views) {
			view.applyDefaults();
		}
	}

	/**
	 * Calls storeDefaults on each view in order; an empty argument list does nothing.
	 */
	public void storeViewDefaults(CssViewImpl ... views) {
		for (CssViewImpl view : views) {
			view.storeDefaults();
		}
	}

	/**
	 * setStatusBarColor exists from Lollipop on, so the annotation is paired with a runtime SDK
	 * check. Only the display block's attributes and the status bar view element feed the rule.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void applyStatusBarColor(Activity activity, DisplayBlock displayBlock) {
		if (styleSheet != null && cssMode) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				HashMap<String, String> attributes = CssViewHelper.createCSSAttributes(displayBlock);
				Builder builder = new CSSRules.Builder(styleSheet, attributes);
				builder.addView("android-system-status-bar");
				CSSRules rules = builder.build(activity.getApplicationContext());
				if (rules != null) {
					Integer color = rules.getBackgroundColor();
					if (color != null) {
						Window window = activity.getWindow();
						// The window must draw system bar backgrounds and must not have
						// translucent status set, or the color set next does not show.
						window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
						window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
						window.setStatusBarColor(color);
					}
				}
			}
		}
	}

	/**
	 * The display type is read before the guard. In classic display the block name and the divider
	 * are styled as well. The root view's element stays on the chain throughout, while the block
	 * name and the title push and pop their own elements.
	 */
	public void applyBreakingNews(Context context, BreakingNewsListAdapter.BreakingNewsViewHolder viewHolder){

		VerveUtils.BreakingNewsDisplayType breakingNewsDisplayType = VerveUtils.getBreakingNewsDisplayType();
		if (styleSheet != null && cssMode) {

			// Attributes come from the current pattern handler's section, not from a display
			// block.
			Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
			builder.addElement(viewHolder.getRootView().getElement());
			viewHolder.getRootView().applyCSSRules(builder.build(context));
			if (breakingNewsDisplayType.equals(VerveUtils.BreakingNewsDisplayType.CLASSIC)) {
				builder.addElement(((CssScalableTextView) viewHolder.getBlockName()).getElement());
				((CssScalableTextView) viewHolder.getBlockName()).applyCSSRules(builder.build(context));
				builder.removeLast();
			}
			builder.addElement(viewHolder.getNewsTitle().getElement());
			viewHolder.getNewsTitle().applyCSSRules(builder.build(context));
			builder.removeLast();
			if (breakingNewsDisplayType.equals(VerveUtils.BreakingNewsDisplayType.CLASSIC)) {
				builder.addElement(viewHolder.getLayoutDivider().getElement());
				viewHolder.getLayoutDivider().applyCSSRules(builder.build(context));
			}
		}
	}

	/**
	 * The progress bar must implement CssViewImpl for the cast. The chain is collection-cell and
	 * then activity-indicator, with no screen element.
	 */
	public void applyDetailsCollectionCellProgressBar(ProgressBar progressBar) {
		if (styleSheet != null && cssMode) {
			Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
			builder.addView("collection-cell");
			builder.addView("activity-indicator");
			((CssViewImpl)progressBar).applyCSSRules(builder.build(progressBar.getContext()));
		}
	}
	/**
	 * Styles four header groups in turn: the app header, the sub-header, the search header and the
	 * main content. The chain is cleared between groups, so each group starts from its own root
	 * entry.
	 */
	public void applyHeaders(Activity activity, DisplayBlock displayBlock) {
		if (styleSheet != null && cssMode) {
			HashMap<String, String> attributes = CssViewHelper.createCSSAttributes(displayBlock);
			Builder builder = new CSSRules.Builder(styleSheet, attributes);
			Context context = activity.getApplicationContext();
			
			//APP-HEADER
			builder.addViewMulti("navigation-header primary");
			// Passing false leaves navigation-header primary on the chain for the title and the
			// buttons below. The later calls pass true, so each element they push is popped once
			// its view is styled.
			applyRulesToView(context, builder, (CssViewImpl)activity.findViewById(R.id.topbar), false);
			applyRulesToView(context, builder, (CssViewImpl)activity.findViewById(R.id.toptitle), false);
			builder.addMulti(CSSElement.CSSKind.BUTTON, "menu-icon primary");
            applyRulesToView(context, builder, (CssViewImpl) activity.findViewById(R.id.hamburger_button_menu), true);
            builder.addMulti(CSSElement.CSSKind.BUTTON, "live-streaming-icon primary"); 
            applyRulesToView(context, builder, (CssViewImpl) activity.findViewById(R.id.liveStreamButton), true);
            builder.addImageView("masthead");
            applyRulesToView(context, builder, (CssViewImpl) activity.findViewById(R.id.masthead_logo), true);
            builder.addMulti(CSSElement.CSSKind.BUTTON, "back primary");
            applyRulesToView(context, builder, (CssViewImpl) activity.findViewById(R.id.button_back), true);
            builder.addView("separator");
            applyRulesToView(context, builder, (CssViewImpl) activity.findViewById(R.id.h_line_1), true);
            
            // The weather view is a compound view; its image and temperature children are styled
            // separately, each with its own pushed element.
            WeatherIconView w = (WeatherIconView)activity.findViewById(R.id.weatherIcon);
            if (w != null) {
            	builder.addImageView("weather-icon");
    			applyRulesToView(context, builder, w.getWeatherImage(), true);
    			builder.addLabel("weather-temperature");
                applyRulesToView(context, builder, w.getWeatherTemperature(), true);
            }
            
			//SUB-HEADER
			builder.clear();
			// The sub-header and search lookups below go through the window's root view.
			View content = activity.getWindow().getDecorView().getRootView();
		
			//subtitle
			builder.addViewMulti("navigation-subheader secondary");
			// These rules are kept for the paging label's gradient below as well as for the
			// subtitle view.
			CSSRules rulesSubHeader = builder.build(activity.getApplicationContext());
			CssViewImpl viewSubTitle = (CssViewImpl) content.findViewById(R.id.subtitle);
			if (viewSubTitle != null) {
				viewSubTitle.applyCSSRules(rulesSubHeader);
			}

			//left & right container labels
            builder.addLabel("subtitle");
            applyRulesToView(context, builder, (CssViewImpl)content.findViewById(R.id.textLeft), true);
			CssTextView customLabel = (CssTextView)content.findViewById(R.id.textRight);
			if (customLabel != null) {
				builder.addLabel("paging");
				customLabel.applyCSSRules(builder.build(activity.getApplicationContext()));
				builder.removeLast();
				if (rulesSubHeader != null) {
					Integer color = rulesSubHeader.getBackgroundColor();
					if (color != null) {
				        // The gradient runs from a fully transparent copy of the subheader color
				        // to the opaque color; masking with 0xffffff clears the alpha byte. For
				        // 0xFF336699 the stops are 0x00336699, 0xFF336699 and 0xFF336699, so the
				        // label fades in from its left edge.
				        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { color & 0xffffff, color, color });
				    	Float radius = 0.0f;
				        gradientDrawable.setCornerRadius(radius);
				        CssViewHelper.setBackgroundDrawable(customLabel, gradientDrawable);
					}
				}
			}

			//link buttons
			builder.addView("navigation-subheader secondary");
			// The entry added just above is left on the chain for the backward and forward buttons
			// that follow.
			applyRulesToView(context, builder, (CssViewImpl)content.findViewById(R.id.link_buttons_container), false);
            builder.addView("navigation-backward");
            applyRulesToView(context, builder, (CssViewImpl)content.findViewById(R.id.button_link_back), true);
            builder.addView("navigation-forward");
            applyRulesToView(context, builder, (CssViewImpl)content.findViewById(R.id.button_link_forward), true);
			
			//separator
			builder.addViewMulti("navigation-header primary separator");
            // The separator is matched with the link-button entries still beneath this entry.
            applyRulesToView(context, builder, (CssViewImpl)content.findViewById(R.id.separator), true);
            
            //SEARCH-HEADER
			builder.clear();
			builder.addViewMulti("navigation-header primary");
			applyRulesToView(context, builder, (CssViewImpl)content.findViewById(R.id.toptitle_search), false);
			builder.addButton("search-close");
			applyRulesToView(context, builder, (CssViewImpl)content.findViewById(R.id.button_close), true);
			builder.addButton("search-go");
			applyRulesToView(context, builder, (CssViewImpl)content.findViewById(R.id.button_go), true);
			builder.addLabel("search-go");
			applyRulesToView(context, builder, (CssViewImpl)content.findViewById(R.id.button_go_text), true);
			
            
			//CONTENT-MAIN
			builder.clear();
			// The content area is matched by the section screen alone.
			builder.addScreen("section");
			applyRulesToView(context, builder, (CssViewImpl)activity.findViewById(R.id.content_main), false);
		}
	}
	
	/**
	 * Builds rules from the chain as it stands and applies them. With removeElement set, the last
	 * element is popped afterwards, so callers can push one element per view. A null view skips
	 * both the build and the pop.
	 */
	public void applyRulesToView(Context context, Builder builder, CssViewImpl view, boolean removeElement) {
		if (view != null) {
			view.applyCSSRules(builder.build(context));
			if (removeElement) {
				builder.removeLast();
			}
		}
	}

    /**
     * Unlike most getters here, it has no sheet or cssMode guard and builds with whatever
     * styleSheet holds.
     */
    public CSSRules getInfoItemRules(Context context) {
        Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
        builder.addScreen("section");
        return builder.build(context);
    }

	/**
	 * Grid spacing and padding are set whenever a sheet exists; colors and the empty view's rules
	 * are applied only in CSS mode. The empty view's text color is then adjusted against a solid
	 * list background.
	 */
	public void applySection(RecyclerView recyclerView, CssTextView emptyView, DisplayBlock displayBlock) {
		if (styleSheet != null) {
			HashMap<String, String> attributes = CssViewHelper.createCSSAttributes(displayBlock);
			Builder builder = new CSSRules.Builder(styleSheet, attributes);
			builder.addScreen("section");
			CSSRules rules = builder.build(recyclerView.getContext().getApplicationContext());
			InterCellSpacing interCellSpacing = rules.getInterCellSpacing();
			Padding padding = rules.getPadding();

			boolean isVideoGalleryAsEditorialEnabledCPROV = VerveUtils.isVideoGalleryAsEditorialEnabledCPROV();
			// Without a layout rule, or with the editorial video flag on, fixed values replace the
			// sheet's. Tablets get 8dp gaps and 8dp padding; phones get 1dp gaps and no padding.
			if (rules.getLayout() == null || isVideoGalleryAsEditorialEnabledCPROV) {
                boolean isTablet = VerveUtils.isTablet();
				int spacing = isTablet ? 8 : 1;
				interCellSpacing = new InterCellSpacing(spacing, spacing);
				spacing = isTablet ? 8 : 0;
				padding = new Padding(spacing, spacing, spacing, spacing);
			}
			applyGridSpacingAndPadding(interCellSpacing, padding, recyclerView);
			Integer textColor = null;
			if (cssMode) {
				Integer backgroundColor = rules.getBackgroundColor();
				if (backgroundColor != null) {
					recyclerView.setBackgroundColor(backgroundColor);			
				}
				emptyView.applyCSSRules(rules);
                textColor = rules.getColor();
			}
			// Without a CSS text color, the empty text takes the opposite of a solid background
			// color. With one, it is changed only when it equals the background, for example white
			// text on a white list.
			if (textColor == null) {
                if (recyclerView.getBackground() instanceof ColorDrawable) {
                    emptyView.setTextColor(ColorHelper.getOpositeColor(((ColorDrawable)(recyclerView.getBackground())).getColor()));
                }
            } else {
                if (recyclerView.getBackground() instanceof ColorDrawable) {
                    int color = ((ColorDrawable)(recyclerView.getBackground())).getColor();
                    if (color == textColor) {
                        emptyView.setTextColor(ColorHelper.getOpositeColor(color));
                    }
                }
            }
		}
	}

	/**
	 * Runs without the cssMode check. No element is popped, so each view is matched with all
	 * earlier elements still on the chain. The password field, for example, is built from
	 * login-screen, enter-password-label, login-button, cancel-button, error-label and
	 * password-field.
	 */
	public void applyLoginScreen(View loginScreenView) {
        if (styleSheet != null) {
            Builder builder = new CSSRules.Builder(styleSheet, null);
            builder.addScreen("login-screen");
            CssViewImpl v = (CssViewImpl)loginScreenView.findViewById(R.id.rootView);
            if (v != null) {
                v.applyCSSRules(builder.build(loginScreenView.getContext().getApplicationContext()));
            }
            builder.addView("enter-password-label");
            v = (CssViewImpl)loginScreenView.findViewById(R.id.passwordLabel);
            if (v != null) {
                v.applyCSSRules(builder.build(loginScreenView.getContext().getApplicationContext()));
            }
            builder.addButton("login-button");
            v = (CssViewImpl)loginScreenView.findViewById(R.id.buttonLogin);
            if (v != null) {
                v.applyCSSRules(builder.build(loginScreenView.getContext().getApplicationContext()));
            }

            builder.addButton("cancel-button");
            v = (CssViewImpl)loginScreenView.findViewById(R.id.buttonCancel);
			if (v != null) {
				v.applyCSSRules(builder.build(loginScreenView.getContext().getApplicationContext()));
			}
            builder.addView("error-label");
            v = (CssViewImpl)loginScreenView.findViewById(R.id.textViewError);
			if (v != null) {
				v.applyCSSRules(builder.build(loginScreenView.getContext().getApplicationContext()));
			}
            builder.addView("password-field");
            v = (CssViewImpl)loginScreenView.findViewById(R.id.editTextPassword);
			if (v != null) {
				v.applyCSSRules(builder.build(loginScreenView.getContext().getApplicationContext()));
			}
        }
	}

	/**
	 * Root and image are styled from the same chain, the protected-edition-intro view with
	 * attributes built from category. The chain is built once per view.
	 */
	public void applyProtectedEditionStyle(View protectedEditionView, String category) {
        if (styleSheet != null) {
			HashMap<String, String> attributes = CssViewHelper.createCSSAttributesProtectedContent(category);
            Builder builder = new CSSRules.Builder(styleSheet, attributes);
            builder.addView("protected-edition-intro");
            CssViewImpl v = (CssViewImpl)protectedEditionView.findViewById(R.id.rootView);
            if (v != null) {
                v.applyCSSRules(builder.build(protectedEditionView.getContext().getApplicationContext()));
            }
            v = (CssViewImpl)protectedEditionView.findViewById(R.id.imageView);
            if (v != null) {
            	v.applyCSSRules(builder.build(protectedEditionView.getContext().getApplicationContext()));
            }
        }
	}

    /**
     * Halves each inter-cell gap for GridItemDecoration and subtracts the same halves from the
     * list padding. For example, if pixFromDip turns a 16dp gap into 32px, spaceWidth is 16, and a
     * 10dp left padding of 20px leaves 20 - 16 = 4px of list padding.
     */
    private void applyGridSpacingAndPadding(InterCellSpacing interCellSpacing, Padding padding, RecyclerView recyclerView) {
        Context context = recyclerView.getContext();

        int spaceWidth = 0;
        int spaceHeight = 0;
        if (interCellSpacing != null) {
            spaceWidth = Math.round(VerveUtils.pixFromDip(interCellSpacing.getHorizontal(), context) / 2.0f);
            spaceHeight = Math.round(VerveUtils.pixFromDip(interCellSpacing.getVertical(), context) / 2.0f);
        }
        // addItemDecoration appends, so each call adds another decoration to this list.
        recyclerView.addItemDecoration(new GridItemDecoration(spaceWidth, spaceHeight));

        // The padding starts from negative halves; with null padding these negatives are the whole
        // list padding.
        int left = -spaceWidth;
        int top = -spaceHeight;
        int right = -spaceWidth;
        int bottom = -spaceHeight;
        if (padding != null) {
            left += VerveUtils.pixFromDip(padding.left, context);
            top += VerveUtils.pixFromDip(padding.top, context);
            right += VerveUtils.pixFromDip(padding.right, context);
            bottom += VerveUtils.pixFromDip(padding.bottom, context);
        }
        recyclerView.setPadding(left, top, right, bottom);
    }

	/**
	 * Story galleries fall back to 9dp gaps and 9dp padding when there is no sheet or no layout
	 * rule. A background color is taken only from a rule set that defines a layout.
	 */
	public void applyStoryGallery(RecyclerView recyclerView, DisplayBlock displayBlock) {
		CSSRules rules = null;
		if (styleSheet != null) {
			HashMap<String, String> attributes = CssViewHelper.createCSSAttributes(displayBlock);
			Builder builder = new CSSRules.Builder(styleSheet, attributes);
			rules = builder.addScreen("story").addView("media-gallery-collection").build(recyclerView.getContext().getApplicationContext());
		}
		if (rules == null || rules.getLayout() == null) {
            applyGridSpacingAndPadding(new InterCellSpacing(9, 9), new Padding(9, 9, 9, 9), recyclerView);
		} else {
            applyGridSpacingAndPadding(rules.getInterCellSpacing(), rules.getPadding(), recyclerView);
            Integer backgroundColor = rules.getBackgroundColor();
            if (backgroundColor != null) {
                recyclerView.setBackgroundColor(backgroundColor);
            }
		}
	}

	/**
	 * Uses the caller's builder and returns with screen, collection-cell and the layout's element
	 * still on it; applyThumbnailBase relies on this to read the cell's own background. The date
	 * and thumbnail entries are popped when their views exist, and the title entry is always
	 * popped. The overlays are sized with the thumbnail already popped.
	 */
	public void applyCollectionCellBase(CSSRules.Builder builder, CssRelativeLayout viewTypeRelativeLayout, 
			StaticTextView title, CssTextView date, CssImageView image, 
			ViewStub videoView, ViewStub galleryView, boolean shouldApplyToParentLayout) {
		if (styleSheet != null && cssMode) {
			builder.addScreen("section").addView("collection-cell");
            builder.addElement(viewTypeRelativeLayout.getElement());
            if (shouldApplyToParentLayout) {
				viewTypeRelativeLayout.applyCSSRules(builder.build(viewTypeRelativeLayout.getContext().getApplicationContext()));
            }
			builder.addLabel("date");
			applyRulesToView(viewTypeRelativeLayout.getContext().getApplicationContext(), builder, date, true);
			builder.addLabel("title");
			CssViewHelper.applyStaticTextViewRules(title, builder.build(viewTypeRelativeLayout.getContext().getApplicationContext()));
			builder.removeLast();
			if (image != null) {
				builder.addImageView("thumbnail");
				applyRulesToView(viewTypeRelativeLayout.getContext().getApplicationContext(), builder, image, true);
				CssViewHelper.setOverlayGravityAndSize(viewTypeRelativeLayout.getContext().getApplicationContext(), builder, videoView, "video-overlay");
				CssViewHelper.setOverlayGravityAndSize(viewTypeRelativeLayout.getContext().getApplicationContext(), builder, galleryView, "gallery-overlay");	
			}
		}
	}

	/**
	 * Text-only cell: the same chain as applyCollectionCellBase without the thumbnail. The parent
	 * layout is always styled.
	 */
	public void applyTextOnly(CssRelativeLayout viewTypeRelativeLayout, StaticTextView title, CssTextView date) {
		if (styleSheet != null && cssMode) {
			Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
			builder.addScreen("section").addView("collection-cell");
            builder.addElement(viewTypeRelativeLayout.getElement());
            viewTypeRelativeLayout.applyCSSRules(builder.build(viewTypeRelativeLayout.getContext().getApplicationContext()));
			builder.addLabel("date");
			applyRulesToView(viewTypeRelativeLayout.getContext().getApplicationContext(), builder, date, true);
			builder.addLabel("title");
			CssViewHelper.applyStaticTextViewRules(title, builder.build(viewTypeRelativeLayout.getContext().getApplicationContext()));
			builder.removeLast();
		}
	}

	/**
	 * The element and the body label are pushed together, and only the label is popped afterwards.
	 */
	public void applyBodyOnly(CssRelativeLayout viewTypeRelativeLayout, StaticTextView body) {
		if (styleSheet != null && cssMode) {
			Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
			builder.addScreen("section").addView("collection-cell");
        	builder.addElement(viewTypeRelativeLayout.getElement()).addLabel("body");
			CssViewHelper.applyStaticTextViewRules(body, builder.build(viewTypeRelativeLayout.getContext().getApplicationContext()));
			builder.removeLast();
		}
	}

	public void applyOnlyPhoto(CssRelativeLayout viewTypeRelativeLayout, CssImageView image,
			ViewStub videoView, ViewStub galleryView) {
		if (styleSheet != null && cssMode) {
			Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
			builder.addScreen("section").addView("collection-cell");
            builder.addElement(viewTypeRelativeLayout.getElement());
            viewTypeRelativeLayout.applyCSSRules(builder.build(viewTypeRelativeLayout.getContext().getApplicationContext()));
            if (image != null){
                builder.addImageView("thumbnail");
                applyRulesToView(viewTypeRelativeLayout.getContext().getApplicationContext(), builder, image, true);
                CssViewHelper.setOverlayGravityAndSize(viewTypeRelativeLayout.getContext().getApplicationContext(), builder, videoView, "video-overlay");
                CssViewHelper.setOverlayGravityAndSize(viewTypeRelativeLayout.getContext().getApplicationContext(), builder, galleryView, "gallery-overlay");	
            }
		}
	}

	/**
	 * After the shared cell styling, the chain is cleared and rebuilt as a single collection-cell
	 * text-background view. Its background colors the strip behind the text: a solid color when
	 * set, otherwise the gradient drawable when the rule asks for a gradient.
	 */
	public void applyTitlePhotoBase(CssRelativeLayout viewTypeRelativeLayout, StaticTextView title, CssTextView date, CssImageView image, 
			ViewStub videoView, ViewStub galleryView, CssLinearLayout textBackground) {

		if (styleSheet != null && cssMode) {
			Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
			applyCollectionCellBase(builder, viewTypeRelativeLayout, title, date, image, videoView, galleryView, true);
			builder.clear();
			builder.addMulti(CSSElement.CSSKind.VIEW, "collection-cell text-background");
			CSSRules rules = builder.build(viewTypeRelativeLayout.getContext().getApplicationContext());

			if ((rules != null) && (textBackground != null)) {
				Integer backgroundColor = rules.getBackgroundColor();
				if (backgroundColor != null) {
					textBackground.setBackgroundColor(backgroundColor);
				} else if (rules.isBackgroundGradient()) {
					// The drawable is resolved through date's context, so date must be non-null
					// when this branch runs.
					Drawable backgroundDrawable = ContextCompat.getDrawable(date.getContext(), R.drawable.feature_img_gradient);
					if (backgroundDrawable != null) {
						CssViewHelper.setBackgroundDrawable(textBackground, backgroundDrawable);
					}
				}
			}
			builder.removeLast();
		}
	}

	/**
	 * Relies on applyCollectionCellBase leaving the cell's element on the chain. The rules built
	 * here are the cell's own, and their background color fills the image box.
	 */
	public void applyThumbnailBase(CssRelativeLayout viewTypeRelativeLayout, StaticTextView title, CssTextView date, CssImageView image, ViewStub videoOverlay, ViewStub galleryOverlay, CssFrameLayout imageBox) {
		if (styleSheet != null && cssMode) {
			Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
			applyCollectionCellBase(builder, viewTypeRelativeLayout, title, date, image, videoOverlay, galleryOverlay, true);
			CSSRules rules = builder.build(viewTypeRelativeLayout.getContext().getApplicationContext());
			if ((rules != null) && (imageBox != null)) {
				Integer backgroundColor = rules.getBackgroundColor();
				if (backgroundColor != null) {
					imageBox.setBackgroundColor(backgroundColor);
				}
			}
		}
	}
	
	/**
	 * The date view gets its rules plus, when set, the rule's background color or gradient
	 * drawable. The byline and underline entries are then pushed and popped in turn on the cell
	 * chain.
	 */
	public void applyTitleOverPhotoUnderlinedWithDetails(CssViewTypeRelativeLayout blockLayout, CssTextView author, CssTextView date, CssView underline) {
		if (styleSheet != null && cssMode) {
			Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
			builder.addScreen("section").addView("collection-cell");
			builder.addElement(blockLayout.getElement()).addLabel("date");
			// date receives the date rules; author is styled below with the byline rules.
			CSSRules rules = builder.build(blockLayout.getContext().getApplicationContext());
			if (date != null) {
				date.applyCSSRules(rules);
			}
			if (rules != null && date != null) {
				Integer backgroundColor = rules.getBackgroundColor();
				if (backgroundColor != null) {
					date.setBackgroundColor(backgroundColor);
				} else if (rules.isBackgroundGradient()) {
					Drawable backgroundDrawable = ContextCompat.getDrawable(date.getContext(), R.drawable.feature_img_gradient);
					if (backgroundDrawable != null) {
						CssViewHelper.setBackgroundDrawable(date, backgroundDrawable);
					}
				}
			}
			builder.removeLast();
			builder.addLabel("byline");
			applyRulesToView(blockLayout.getContext().getApplicationContext(), builder, author, true);
			builder.addView("underline");
			applyRulesToView(blockLayout.getContext().getApplicationContext(), builder, underline, true);
		}
	}

	/**
	 * No sheet or cssMode guard. The underline is matched as a label under the cell's element,
	 * whereas applyTitleOverPhotoUnderlinedWithDetails adds a view element of the same name.
	 */
	public void applyUnderline(CssViewTypeRelativeLayout blockLayout, CssView underline) {
		Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
		builder.addScreen("section").addView("collection-cell");
		builder.addElement(blockLayout.getElement()).addLabel("underline");
		underline.applyCSSRules(builder.build(blockLayout.getContext().getApplicationContext()));
	}

	/**
	 * Only the square image frame takes the cell's background color; the block layout itself gets
	 * no rules here. Date, title, byline and thumbnail each push and pop their own element.
	 */
	public void applySquarish(CssViewTypeRelativeLayout blockLayout, FrameLayout squarishImageLayout, StaticTextView title, CssTextView date, CssTextView author, CssImageView image, ViewStub videoView, ViewStub galleryView) {
		if (styleSheet != null && cssMode) {
			Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
			builder.addScreen("section").addView("collection-cell");
			builder.addElement(blockLayout.getElement());
			CSSRules rules = builder.build(blockLayout.getContext().getApplicationContext());
			if (rules != null) {
				Integer backgroundColor = rules.getBackgroundColor();
				if (backgroundColor != null) {
					squarishImageLayout.setBackgroundColor(backgroundColor);
				}
			}
			builder.addLabel("date");
			applyRulesToView(blockLayout.getContext().getApplicationContext(), builder, date, true);
			builder.addLabel("title");
			CssViewHelper.applyStaticTextViewRules(title, builder.build(blockLayout.getContext().getApplicationContext()));
			builder.removeLast();
			builder.addLabel("byline");
			applyRulesToView(blockLayout.getContext().getApplicationContext(), builder, author, true);
			
			if (image != null) {
				builder.addImageView("thumbnail");
				applyRulesToView(blockLayout.getContext().getApplicationContext(), builder, image, true);
				CssViewHelper.setOverlayGravityAndSize(blockLayout.getContext().getApplicationContext(), builder, videoView, "video-overlay");
				CssViewHelper.setOverlayGravityAndSize(blockLayout.getContext().getApplicationContext(), builder, galleryView, "gallery-overlay");
			}
		}
	}

	/**
	 * Styles only the details root view, using the display block's attributes.
	 */
	public void applyDetailsScreen(Activity activity, DisplayBlock displayBlock) {

		if (styleSheet != null && cssMode) {
			HashMap<String, String> attributes = CssViewHelper.createCSSAttributes(displayBlock);
			Builder builder = new CSSRules.Builder(styleSheet, attributes);
			builder.addScreen("");
			applyRulesToView(activity.getApplicationContext(), builder, (CssViewImpl)activity.findViewById(R.id.detailsRootView), false);
		}
	}

	/**
	 * Styles the story content container under the story screen.
	 */
	public void applyDetailsItem(View detailsContentContainer, DisplayBlock displayBlock) {
		if (styleSheet != null && cssMode) {
			HashMap<String, String> attributes = CssViewHelper.createCSSAttributes(displayBlock);
			Builder builder = new CSSRules.Builder(styleSheet, attributes);
			builder.addScreen("story");
			applyRulesToView(detailsContentContainer.getContext().getApplicationContext(), builder, (CssViewImpl) detailsContentContainer.findViewById(R.id.contentContainer), false);
		}
	}

	/**
	 * Sets only the background color, and runs with any loaded sheet regardless of cssMode.
	 */
	public void applyWebView(WebView webView, DisplayBlock displayBlock) {
		if (styleSheet != null) {
            if (webView != null) {
                HashMap<String, String> attributes = CssViewHelper.createCSSAttributes(displayBlock);
                Builder builder = new CSSRules.Builder(styleSheet, attributes);
                builder.addScreen("story");
                CSSRules rules = builder.build(webView.getContext().getApplicationContext());
                if (rules != null) {
                    Integer color = rules.getBackgroundColor();
                    if (color != null) {
                        webView.setBackgroundColor(color);
                    }
                }
            }
		}
	}
	
	/**
	 * Pushes values from the sheet into each web view by calling JavaScript functions the loaded
	 * page must define: body padding in pixels first, then link styling. applyRules is true only
	 * when more than one web view is passed. The last setBodyPadding argument is true for every
	 * position after the first, and null entries still advance the count.
	 */
	public void applyDetailsCssBridge(Context context, DisplayBlock displayBlock, WebView ...webViews) {
		if (styleSheet != null && cssMode) {
			boolean applyRules = webViews.length > 1;
			HashMap<String, String> attributes = CssViewHelper.createCSSAttributes(displayBlock);
			Builder builderContent = new CSSRules.Builder(styleSheet, attributes);
			builderContent.addView("story").addView("web-content");
			CSSRules steamContentRules = builderContent.build(context);
			Padding padding = steamContentRules.getPadding();
			if (padding != null) {
				// For example, if pixFromDip gives 16 for an 8dp top padding, the first argument
				// is '16px'; Locale.US keeps the digits ASCII.
				int top = VerveUtils.pixFromDip(padding.top, context);
				int right = VerveUtils.pixFromDip(padding.right, context);
				int bottom = VerveUtils.pixFromDip(padding.bottom, context);
				int left = VerveUtils.pixFromDip(padding.left, context);
				int i = 0;
				for (WebView webView : webViews) {
					if (webView != null) {
						webView.loadUrl(String.format(Locale.US,
								"javascript:setBodyPadding('%dpx', '%dpx', '%dpx', '%dpx', %b, %b);",
								top, right, bottom, left, applyRules, (i > 0)));
					}
					i++;
				}
			}

			// Pops web-content and pushes an anchor element, so the link rules are matched as
			// story followed by the anchor.
			CSSRules rules = builderContent.removeLast().add(CSSElement.CSSKind.A, 
					"").build(context);
			TextDecoration txtDecor = rules.getTextDecoration();
			// Builds the setATagStyle argument list as quoted strings: text decoration, color,
			// background color and, when display is set and not none, the display value. A missing
			// value becomes empty quotes, so with only a color set the list is empty quotes, the
			// quoted color string, then empty quotes again.
			StringBuilder sb = new StringBuilder();
			sb.append("'");
			if (txtDecor != null) {
				sb.append(txtDecor.getStringValue());
			}
			sb.append("'");
			sb.append(",");
			sb.append("'");
			Integer color = rules.getColor();
			if (color != null) {
				sb.append(ColorHelper.getCssColorString(color));
			}
			sb.append("'");
			sb.append(",");
			sb.append("'");
            Integer backgroundColor = rules.getBackgroundColor();
            if (backgroundColor != null) {
                sb.append(ColorHelper.getCssColorString(backgroundColor));
            }
            sb.append("'");
			
			Display display = rules.getDisplay();
			if (display != null && !display.isDisplayNone()) {
				sb.append(",");
				sb.append("'");
				sb.append(display.getStringValue());
				sb.append("'");
			}
			
			for (WebView webView : webViews) {
				if (webView != null) {
					webView.loadUrl(String.format("javascript:setATagStyle(%s);", sb.toString()));
				}
			}
		}
    }

    /**
     * The media item is matched as story plus its own element. For the icon and the progress bar,
     * the chain is cut back to story and media-gallery-inline is pushed. Whether or not the icon
     * exists, the progress bar ends with story, media-gallery-inline and activity-indicator.
     */
    public void applyMediaGalleryInlineItem(CssFrameLayout mediaItem) {
        if (styleSheet != null && cssMode) {
            Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            builder.addScreen("story").addElement(mediaItem.getElement());
            mediaItem.applyCSSRules(builder.build(mediaItem.getContext().getApplicationContext(), false));
            CssImageView imgIcon = (CssImageView) mediaItem.findViewById(R.id.imgIcon);
            if (imgIcon != null) {
                imgIcon.applyCSSRules(builder.removeLast().addView("media-gallery-inline")
                        .build(mediaItem.getContext().getApplicationContext(), false));
            }
            CssProgressBar progressBar = (CssProgressBar) mediaItem.findViewById(R.id.progressBar);
            if (progressBar != null) {
                progressBar.applyCSSRules(builder.removeLast().addView("media-gallery-inline").
                        addView("activity-indicator").build(mediaItem.getContext().getApplicationContext(), false));
            }
        }
    }

    /**
     * Both actions get one rule set built from the save action's element, so the unsave icon is
     * styled by the same rules.
     */
    public void applyDetailsPortraitSaveUnsaveActions(CssImageView saveAction, CssImageView unsaveAction, DisplayBlock displayBlock) {
        if (styleSheet != null && cssMode) {
            HashMap<String, String> attributes = CssViewHelper.createCSSAttributes(displayBlock);
            Builder builder = new CSSRules.Builder(styleSheet, attributes);
            builder.addScreen("story").addView("title-container");
            CSSRules rules = builder.addElement(saveAction.getElement()).build(saveAction.getContext().getApplicationContext(), false);
            saveAction.applyCSSRules(rules);
            unsaveAction.applyCSSRules(rules);
        }
    }

    /**
     * Shows a badge for items with a highlight position of 1 or more and hides an existing badge
     * otherwise. The badge sits in parent's own parent and is found there by tag. An existing
     * badge is reused; otherwise a new one is added to fill that container. Its text is the
     * block's badge text, or the block name when that is empty, in upper case.
     */
    public void applyCornerBadge(ViewGroup parent, ContentItem contentItem) {
        if (contentItem == null || parent == null) {
            return;
        }
        // For example, a highlight position of 0 hides the badge and 1 shows it.
        if (contentItem.getHighlightPosition() - 1 > -1) {
            DisplayBlock displayBlock = VerveApplication.getInstance().getCAPI().findBlockById(contentItem.getDisplayBlockId());
            if (displayBlock != null) {
                String label = !TextUtils.isEmpty(displayBlock.getBadgeText()) ? displayBlock.getBadgeText() : displayBlock.getName();
                if (!TextUtils.isEmpty(label)) {
                    CornerBadgeView badgeView = (CornerBadgeView) findCornerBadgeView(parent);
                    boolean isFound = true;
                    if (badgeView == null) {
                        isFound = false;
                        badgeView = new CornerBadgeView(parent.getContext());
                    }
                    badgeView.setText(label.toUpperCase());
                    if (styleSheet != null) {
                        // Without a sheet the badge keeps its own appearance and only gets text,
                        // tag and visibility.
                        Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
                        builder.addScreen("section").addView("collection-cell").addView("inclined-badge");
                        badgeView.applyCSSRules(builder.build(parent.getContext().getApplicationContext()));
                        builder.removeLast();
                    }
                    // This tag is what findCornerBadgeView looks for, so a badge added on one bind
                    // is found and reused on the next.
                    badgeView.setTag("CornerBadgeView");
                    if (isFound) {
                        badgeView.setVisibility(View.VISIBLE);
                    } else {
                        ((ViewGroup) parent.getParent()).addView(badgeView,
                                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                }
            }
        } else {
            View badgeView = findCornerBadgeView(parent);
            if (badgeView != null) {
                badgeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Searches only parent's own parent, by the tag that applyCornerBadge sets. Returns null when
     * parent has no parent.
     */
    private View findCornerBadgeView(View parent) {
        ViewGroup parentVG = (ViewGroup) parent.getParent();
        View badge = null;
        if (parentVG != null) {
            badge = parentVG.findViewWithTag("CornerBadgeView");
        }
        return badge;
    }

	/**
	 * Returns an empty CSSRules rather than null outside CSS mode, so callers can query it without
	 * a null check.
	 */
	public CSSRules getStoryPremiumRules(Context context, DisplayBlock displayBlock) {
        if (styleSheet != null && cssMode) {
            HashMap<String, String> attributes = CssViewHelper.createCSSAttributes(displayBlock);
            Builder builder = new CSSRules.Builder(styleSheet, attributes);
            return builder.addScreen("story").addView("web-content").addView("title-container")
                    .addViewMulti("badge premium").build(context, false);
        }
        return new CSSRules();
	}

	/**
	 * Same chain as getStoryPremiumRules, ending in badge sponsored instead of badge premium.
	 */
	public CSSRules getStorySponsoredRules(Context context, DisplayBlock displayBlock) {
        if (styleSheet != null && cssMode) {
            HashMap<String, String> attributes = CssViewHelper.createCSSAttributes(displayBlock);
            Builder builder = new CSSRules.Builder(styleSheet, attributes);
            return builder.addScreen("story").addView("web-content").addView("title-container")
                    .addViewMulti("badge sponsored").build(context, false);
        }
        return new CSSRules();
	}

	/**
	 * Null when there is no sheet, outside CSS mode, or when the rule has no background color.
	 */
	public Integer getStoryBackgroundColor(Context context, DisplayBlock displayBlock) {
        Integer backgroundColor = null;
        if (styleSheet != null && cssMode) {
            HashMap<String, String> attributes = CssViewHelper.createCSSAttributes(displayBlock);
            Builder builder = new CSSRules.Builder(styleSheet, attributes);
			builder.addScreen("story").addView("web-content");
            CSSRules rules = builder.build(context);
            if (rules != null) {
                backgroundColor = rules.getBackgroundColor();
            }
        }
        return backgroundColor;
    }

    /**
     * Uses view elements only, with story added as a view rather than a screen;
     * getMediaPagingTextRules adds it as a screen.
     */
    public Integer getMediaPagingSelectedColor(Context context) {
        Integer selectedColor = null;
        if (styleSheet != null && cssMode) {
			Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            CSSRules rules = builder.addView("story").addView("media-gallery-inline-paging")
                    .addView("selected-indicator").build(context, false);
            selectedColor = rules.getBackgroundColor();
        }
        return selectedColor;
    }

    public Integer getMediaPagingUnselectedColor(Context context) {
        Integer selectedColor = null;
        if (styleSheet != null && cssMode) {
            Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            CSSRules rules = builder.addView("story").addView("media-gallery-inline-paging")
                    .addView("unselected-indicator").build(context, false);
            selectedColor = rules.getBackgroundColor();
        }
        return selectedColor;
    }

    public Integer getMediaPagingBackgroundColor(Context context) {
        Integer backgroundColor = null;
        if (styleSheet != null && cssMode) {
            Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            CSSRules rules = builder.addView("story").addView("media-gallery-inline-paging").
                    build(context, false);
            backgroundColor = rules.getBackgroundColor();
        }
        return backgroundColor;
    }

    /**
     * True outside CSS mode. In CSS mode the result is true when there is no display value or the
     * display value reports none, and false for any other display value.
     */
    public boolean getMediaPagingDisplayed(Context context) {
        boolean isDisplayed = false;
        if (styleSheet != null && cssMode) {
            Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            CSSRules rules = builder.addView("story").addView("media-gallery-inline-paging").
                    build(context, false);
            Display display = rules.getDisplay();
             isDisplayed = display == null || display.isDisplayNone();
        } else {
            isDisplayed = true;
        }
        return isDisplayed;
    }

    /**
     * Null outside CSS mode or without a sheet; otherwise the rules for the paging view under the
     * story screen.
     */
    public CSSRules getMediaPagingTextRules(Context context) {
        CSSRules rules = null;
        if (styleSheet != null && cssMode) {
		Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            rules = builder.addScreen("story").addView("media-gallery-inline-paging")
                    .build(context, false);
        }
        return rules;
    }

    /**
     * Save and unsave share one image rule and one label rule: the first view of each pair is
     * styled with false so the entry stays for the second, which pops it. Comment and share push
     * and pop their own entries, and story plus story-actions-container stay underneath
     * throughout.
     */
    public void applyLandscapeStoryActions(View storyLandscape) {
        if (styleSheet != null && cssMode) {
            Context context = storyLandscape.getContext().getApplicationContext();
            Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            builder.addView("story").addView("story-actions-container");
            applyRulesToView(context, builder, (CssLinearLayout) storyLandscape.findViewById(R.id.story_actions_container), false);
            builder.addMulti(CSSElement.CSSKind.IMAGEVIEW, "actions save");
            applyRulesToView(context, builder, (CssImageView) storyLandscape.findViewById(R.id.saveImage), false);
            applyRulesToView(context, builder, (CssImageView) storyLandscape.findViewById(R.id.unsaveImage), true);
            builder.addMulti(CSSElement.CSSKind.LABEL, "actions save");
            applyRulesToView(context, builder, (CssTextView) storyLandscape.findViewById(R.id.saveText), false);
            applyRulesToView(context, builder, (CssTextView) storyLandscape.findViewById(R.id.unsaveText), true);
            builder.addMulti(CSSElement.CSSKind.IMAGEVIEW, "actions comment");
            applyRulesToView(context, builder, (CssImageView) storyLandscape.findViewById(R.id.commentImage), true);
            builder.addMulti(CSSElement.CSSKind.LABEL, "actions comment");
            applyRulesToView(context, builder, (CssTextView) storyLandscape.findViewById(R.id.commentText), true);
            builder.addMulti(CSSElement.CSSKind.IMAGEVIEW, "actions share");
            applyRulesToView(context, builder, (CssImageView) storyLandscape.findViewById(R.id.shareImage), true);
            builder.addMulti(CSSElement.CSSKind.LABEL, "actions share");
            applyRulesToView(context, builder, (CssTextView) storyLandscape.findViewById(R.id.shareText), true);
        }
    }

    /**
     * Both article cells share one rule set. The chain is then cleared for the title, and the
     * collection entry is pushed back with a collection-cell label for both article titles. Each
     * cast requires the listed view to exist and to be CSS-aware.
     */
    public void applyMoreArticlesTabletLandscape(View parentView) {
        if (styleSheet != null && cssMode) {
            Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            builder.addViewMulti("story related-stories-collection");
            CSSRules rules = builder.build(parentView.getContext().getApplicationContext());
            ((CssViewImpl) parentView.findViewById(R.id.more_article1)).applyCSSRules(rules);
            ((CssViewImpl) parentView.findViewById(R.id.more_article2)).applyCSSRules(rules);

            builder.clear().addViewMulti("story related-stories-title");
            ((CssViewImpl) parentView.findViewById(R.id.more_articles_title)).applyCSSRules
                    (builder.build(parentView.getContext().getApplicationContext()));
            builder.removeLast();

            builder.addViewMulti("story related-stories-collection").addLabel("collection-cell");
            CssViewHelper.applyStaticTextViewRules((StaticTextView) parentView.findViewById
                    (R.id.more_article1_title), builder.build(parentView.getContext().getApplicationContext()));
            CssViewHelper.applyStaticTextViewRules((StaticTextView) parentView.findViewById
                    (R.id.more_article2_title), builder.build(parentView.getContext().getApplicationContext()));
        }
    }

    /**
     * A single fetch with no repetition, signalled to runDiagnosticsAutoRefresh by -1.
     */
    public void diagnosticsRefresh(String url) {
       runDiagnosticsAutoRefresh(url, -1);
    }

    /**
     * Repeats the fetch every timeInSeconds; passing -1 gives a single fetch instead.
     */
    public void diagnosticsAutoRefresh(String url, int timeInSeconds) {
        runDiagnosticsAutoRefresh(url, timeInSeconds);
    }

    /**
     * Takes the URL and the interval from settings, so a stored interval of -1 gives one fetch.
     */
    public void diagnosticsAutoRefresh() {
        runDiagnosticsAutoRefresh(SettingsManager.getInstance().getCSSDiagnosticsUrl(),
                SettingsManager.getInstance().getCSSDiagnosticsRefreshTime());
    }

    // A time of -1 means a single refresh without auto refresh
    private void runDiagnosticsAutoRefresh(String url, int timeInSeconds) {
        // One handler instance serves all refreshes, so stopDiagnosticsAutoRefresh cancels the
        // same one. Every result arrives through cssStreamCallback.
        if (autoRefreshHandler == null) {
            autoRefreshHandler = new CSSAutoRefreshHandler();
        }
        if (timeInSeconds != -1) {
            autoRefreshHandler.startAutoRefresh(url, timeInSeconds, cssStreamCallback);
        } else {
            autoRefreshHandler.refresh(url, cssStreamCallback);
        }
    }

    /**
     * Does nothing when no refresh has ever been started.
     */
    public void stopDiagnosticsAutoRefresh() {
        if (autoRefreshHandler != null) {
            autoRefreshHandler.cancelAutoRefresh();
        }
    }

    /**
     * False until a diagnostics refresh has created the handler.
     */
    public boolean isAutoRefreshInProgress() {
        return (autoRefreshHandler != null) && autoRefreshHandler.isAutoRefreshInProgress();
    }

    /**
     * Null outside CSS mode or without a sheet; otherwise the rules for the comment view under
     * story, with the current section's attributes.
     */
    public CSSRules getCommentRules(Context context) {
        CSSRules rules = null;
        if (styleSheet != null && cssMode) {
			Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            rules = builder.addView("story").addView("comment").build(context, false);
        }
        return rules;
    }

    /**
     * Same as getCommentRules, ending in share instead of comment.
     */
    public CSSRules getShareRules(Context context) {
        CSSRules rules = null;
        if (styleSheet != null && cssMode) {
			Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            rules = builder.addView("story").addView("share").build(context, false);
        }
        return rules;
    }

    /**
     * True outside CSS mode. In CSS mode it is true when there are no rules, no display value, or
     * the display value reports none, and false otherwise.
     */
    public boolean isStoryImageShown(Context context) {
        boolean isShown = false;
        if (styleSheet != null && cssMode) {
            Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            CSSRules rules = builder.addView("story").addView("media-gallery-inline").
                    build(context, false);
            if (rules == null || rules.getDisplay() == null || rules.getDisplay().isDisplayNone()) {
                isShown = true;
            }
        } else {
            isShown = true;
        }
        return isShown;
    }

    /**
     * Same decision as isStoryImageShown, matched on the inline paging view under story.
     */
    public boolean isStoryImagePagerShown(Context context) {
        boolean isShown = false;
        if (styleSheet != null && cssMode) {
            Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            CSSRules rules = builder.addView("story").addView("media-gallery-inline-paging").
                    build(context, false);
            if (rules == null || rules.getDisplay() == null || rules.getDisplay().isDisplayNone()) {
                isShown = true;
            }
        } else {
            isShown = true;
        }
        return isShown;
    }

    /**
     * Same decision, matched on related-stories-collection alone, without story in front.
     */
    public boolean isMoreArticlesShown(Context context) {
        boolean isShown = false;
        if (styleSheet != null && cssMode) {
            Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
            CSSRules rules = builder.addView("related-stories-collection").
                    build(context, false);
            if (rules == null || rules.getDisplay() == null || rules.getDisplay().isDisplayNone()) {
                isShown = true;
            }
        } else {
            isShown = true;
        }
        return isShown;
    }
}
