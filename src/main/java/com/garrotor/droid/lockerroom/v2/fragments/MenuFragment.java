/*
 * Shows a drill-down side menu as a ViewPager in which each page lists the children of one
 * DisplayBlock. For a stack of n parents, pages 0..n-1 show those parents and page n shows the
 * activity's active block. Tapping a row with children pushes the current block and pages forward.
 * Paging backward, by swiping or the back controls, makes the page-change listener pop a parent.
 * Tapping a leaf first goes through paywall checks, then opens an inbox, dialer, SMS app or
 * browser, or records the leaf as selected and asks the activity to show it. All navigation state
 * lives in the NavigationActivity, and pages are rebuilt from it.
 */
package com.garrotor.droid.lockerroom.v2.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.CapitalizedTextView;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.ShareManager;
import com.garrotor.droid.lockerroom.pushnotifications.PushHandler;
import com.garrotor.droid.lockerroom.pushnotifications.PushNavigationHandler;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.SideMenuAdapter;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;
import com.garrotor.droid.lockerroom.v2.paywall.verve.VervePaywallActivity;
import com.garrotor.droid.lockerroom.v2.paywall.verve.VervePaywallLoginHandler;

import java.util.Locale;
import java.util.Stack;

/**
 * Side menu
 */
public class MenuFragment extends VerveFragment {
	private CssImageButton settingsButton;
	private SearchCallback searchCallback;
	private NavigationActivity activity;
	private ViewPager pager;
	private MenuPageAdapter pageAdapter;

	public void setSearchCallback(SearchCallback searchCallback) {
		this.searchCallback = searchCallback;
	}

	@Override
	public View onVCreateView(LayoutInflater inflater, ViewGroup container,
							  Bundle savedInstanceState) {
        // Later code casts the host and reads its menu stacks, so any other host is rejected right
        // away.
        if (!(getActivity() instanceof NavigationActivity)){
            throw new IllegalStateException("This fragment is made for NavigationActivity only");
        }
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.side_menu, null);
		activity = (NavigationActivity) getActivity();
		pager = (ViewPager) view.findViewById(R.id.menu_pager);
		settingsButton = (CssImageButton) view
				.findViewById(R.id.button_settings);

		applyMenuFooter(view);
		return view;
	}

	@Override
	public void onVActivityCreated(Bundle savedInstanceState) {
		super.onVActivityCreated(savedInstanceState);
		// The page index equals the stack depth, so selecting the stack size opens the page of the
		// active block, which is always the last page.
		int pageToBeSelected = activity
				.getMenuActiveParentBlockStack().size();
		pager.setOffscreenPageLimit(4);// Each parent page will get into
		// memory and not be destroyed.

		pageAdapter = new MenuPageAdapter();
		pager.setAdapter(pageAdapter);
		pager.setCurrentItem(pageToBeSelected);

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				Logger.logDebug("menuPager - onPageSelected - position:"
						+ position);
				// Moving to a page below the active one means the user went back. One parent is
				// popped, restored as the active block, and the adapter is told to drop pages past
				// the new count.
				if (activity.getMenuActiveParentBlockStack().size() > position) {
					Logger.logDebug("menuPager - parent pop");
					DisplayBlock parent = activity
							.getMenuActiveParentBlockStack().pop();
					activity.setMenuActiveBlock(parent);
					pageAdapter.notifyDataSetChanged();
				}
			}
		});

		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showSettings();
			}
		});
	}

	/**
	 * Returns a URL only for static links whose xmlUrl ends with the open-in-browser suffix. The
	 * suffix is removed, the rest is trimmed, and the result must pass URLUtil.isValidUrl. In
	 * every other case it returns null, and handleItemClick then treats the block as ordinary
	 * content.
	 */
	private String getExternalBrowserUrl(DisplayBlock displayBlock){
		if(displayBlock.getType().contains("staticLink")){
			String xmlUrl = displayBlock.getXmlUrl();
			if(!TextUtils.isEmpty(xmlUrl)){
				String suffix = getString(R.string.static_link_url_open_browser_suffix);
				if(xmlUrl.toLowerCase(Locale.getDefault()).endsWith(suffix)){
					String url = VerveUtils.removeStaticLinkSuffix(xmlUrl, suffix);
					url = url.trim();
					Logger.logDebug("getExternalBrowserUrl: " + url);
					if(URLUtil.isValidUrl(url)){
						return url;
					}else{
						Logger.logDebug("Url not valid: " + url);
					}

				}
			}
		}
		return null;
	}

    /**
     * Handles certain schemes for static links that are not supported by default,
     * e.g. tel: and sms:, by starting the appropriate app.
     */
    private boolean handleSpecialLink(DisplayBlock item) {
        // It returns true only when it started another app, and handleItemClick then skips its
        // other leaf handling.
        if (item.getType().contains("staticLink")){
            String xmlUrl = item.getXmlUrl();
            if (xmlUrl == null) {
                return false;
            } else if (xmlUrl.startsWith("tel:")) {
                ShareManager.getInstance().openDialer(xmlUrl, getActivity());
                return true;
            } else if (xmlUrl.startsWith("sms:") || xmlUrl.startsWith("smsto:")) {
                ShareManager.getInstance().openSMSApp(xmlUrl, getActivity());
                return true;
            }
        }
        return false;
    }

	private void showParentPage() {
		// Selecting the page one below the active page fires onPageSelected, and that listener
		// does the stack pop. This method only moves the pager.
		int pageToBeSelected = activity
				.getMenuActiveParentBlockStack().size() - 1;
		pager.setCurrentItem(pageToBeSelected);
	}


	public void refreshMenuLists() {
		ListView tempMenuList;
		// Only the page views the pager currently holds are refreshed; pages created later get
		// fresh adapters in instantiateItem.
		int childCount = pager.getChildCount();
		for (int i = 0; i < childCount; i++) {
			// Each page is guarded on its own, so a failing child view, for example one without a
			// menu list, does not stop the other pages from refreshing.
			try {
				tempMenuList = (ListView) pager.getChildAt(i).findViewById(
						R.id.side_menu_list);
				SideMenuAdapter adapter = (SideMenuAdapter) tempMenuList
						.getAdapter();
				adapter.notifyDataSetChanged();
			} catch (Exception e) {

			}
		}
	}




	/**
	 * Builds the pager's pages from the activity's parent stack and active block, using each
	 * view's position as its tag.
	 */
	private class MenuPageAdapter extends PagerAdapter {

		@Override
		public int getItemPosition(Object object) {
			// The tag is the position the page was created at. When the stack shrinks, pages at or
			// beyond the new count return POSITION_NONE so the pager destroys them, and the other
			// pages keep their positions.
			int tag = (Integer) ((View) object).getTag();
			if (tag >= getCount()) {
				tag = POSITION_NONE;
			}
			return tag;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			DisplayBlock page;
			// The last position is the active block. Lower positions index the stack from the
			// bottom, so position 0 is the root menu.
			if (position == activity.getMenuActiveParentBlockStack().size()) {
				page = activity.getMenuActiveBlock();

			} else {
				page = activity.getMenuActiveParentBlockStack().get(position);
			}
			Logger.logDebug("menuPager - instantiateItem - position:"
					+ position);
			View view = getActivity().getLayoutInflater().inflate(
					R.layout.side_menu_page, null);
			view.setTag(position);

			//Search Button
			view.findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (searchCallback != null) {
						searchCallback.onSearch();
					}

				}
			});
			final CapitalizedTextView titleText = (CapitalizedTextView) view
					.findViewById(R.id.side_menu_top_title_text);
			CapitalizedTextView subTitle = (CapitalizedTextView) view
					.findViewById(R.id.side_menu_sub_title_text);
			View backButtonTop = view.findViewById(R.id.button_menu_view);
			CssImageButton backButtonMenu = (CssImageButton) view
					.findViewById(R.id.back_button_menu);
			ImageView subIcon = (ImageView) view
					.findViewById(R.id.side_menu_sub_title_icon);
			LinearLayout mainSubTitle = (LinearLayout) view
					.findViewById(R.id.side_menu_subtitle);

			View.OnClickListener backListener = new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					showParentPage();
				}
			};
			backButtonMenu.setOnClickListener(backListener);
			titleText.setOnClickListener(backListener);

			// The root page has no back button or subtitle bar. Page 1 shows the main header plus
			// the icon of its block. Deeper pages take their title from the parent on top of the
			// stack.
			if (position == 0) {
				titleText.setText(getActivity().getString(
						R.string.menu_header));
				backButtonTop.setVisibility(View.GONE);// back button
				mainSubTitle.setVisibility(View.GONE);// sub title bar
			} else {
				if (position == 1) {
					titleText.setText(getActivity().getString(
							R.string.menu_header));
					subIcon.setImageDrawable(VerveUtils.getNavLightIcon(
							page, getActivity()));
					subIcon.setVisibility(View.VISIBLE);
				} else {
					titleText.setText(activity
							.getMenuActiveParentBlockStack().peek()
							.getName());
					subIcon.setVisibility(View.GONE);
				}
				backButtonTop.setVisibility(View.VISIBLE);// back button
				mainSubTitle.setVisibility(View.VISIBLE);// sub title bar
				subTitle.setText(page.getName());

				VerveApplication.getInstance().getFlexibleUiHandler()
						.applyMenuSubHeader(view, page.getName(),
								page.getType());
			}
			ListView menuList = (ListView) view
					.findViewById(R.id.side_menu_list);

			VerveApplication.getInstance().getFlexibleUiHandler()
					.applyMenuSeparator(menuList);
			// The last argument is true only for the root page.
			menuList.setAdapter(new SideMenuAdapter(
					activity, page.getDisplayBlocks(), position == 0));

			menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View item,
										int position, long id) {
					DisplayBlock newPage;
					// The clicked row is looked up among the children of the currently active
					// block, not of the page variable captured above.
					newPage = activity.getMenuActiveBlock().getDisplayBlocks()
							.get(position);
					handleItemClick(newPage);
				}
			});

			// The view is attached to the container before the menu header styling is applied to
			// it.
			container.addView(view);
			VerveApplication
					.getInstance()
					.getFlexibleUiHandler()
					.applyMenuHeader(
							MenuFragment.this.getContext()
									.getApplicationContext(), view);
			// The view itself is the key object, which is why isViewFromObject compares by
			// identity.
			return view;
		}

        public int getCount() {
			return activity.getMenuActiveParentBlockStack().size() + 1;
		}

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * No pager state is saved; after recreation the pages are rebuilt from the stack held by
         * the activity.
         */
        public Parcelable saveState() {
            return null;
        }

        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        public void startUpdate(ViewGroup container) {
        }

        public void finishUpdate(ViewGroup container) {
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
			Logger.logDebug("menuPager - destroyItem - position:" + position);
			container.removeView((View) object);
		}
	}

	/**
	 * Handles a tap on a menu row. It runs paywall checks when the content paywall is "verve",
	 * then either drills into a block that has children or acts on a leaf. Only the
	 * locked-and-logged-out branch returns early; the other paywall outcomes fall through to
	 * normal navigation.
	 */
	public void handleItemClick(DisplayBlock nextBlock) {

		final DisplayBlock parent = activity.getMenuActiveBlock();

        if (VerveUtils.getContentPaywall().equals("verve")) {
            final VervePaywallLoginHandler loginHandler = new VervePaywallLoginHandler();
            if (VerveApplication.getInstance().getCAPI().isVervePaywallProtectedDisplayBlock(nextBlock)) {
                if (!loginHandler.isUserLoggedIn()) {
                    Intent intent = VervePaywallActivity.createIntent(getActivity());
                    // The paywall screen's result goes to the hosting activity under request code
                    // 9191.
                    getActivity().startActivityForResult(intent, 9191);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.paywall_content_dialog_logged_in_title));
                    builder.setMessage(getString(R.string.paywall_content_dialog_text_logged_in));
                    builder.setPositiveButton(R.string.paywall_content_dialog_button_ok, null);
                    // Logging out here clears the login handler's session and then tells the
                    // NavigationActivity to log out.
                    builder.setNegativeButton(R.string.paywall_content_dialog_button_log_out, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loginHandler.userLogout();
                            ((NavigationActivity) getActivity()).logout();
                        }
                    });
                    builder.show();
                }
                //  here we don't return because we want to still allow navigation
            } else if (VervePaywallLoginHandler.isDisplayBlockLocked(nextBlock) && !loginHandler.isUserLoggedIn()
                    && VerveApplication.getInstance().getCAPI().getPaywallLoginBlock().isCached()) {
                NavigationActivity navigationActivity = (NavigationActivity) getActivity();

                if (VerveApplication.getInstance().getCAPI().isVervePaywallProtectedDisplayBlock(nextBlock)) {
                    getActivity().startActivity(VervePaywallActivity.createIntent(getActivity()));
                    if(nextBlock.getDisplayBlocks().size() > 0){
                        navigationActivity.getSlideMenuHelper().hideMenu();
                    }
                } else {
                    VerveUtils.showDialogOK(getString(R.string.paywall_content_dialog_log_in_title),
                            getString(R.string.paywall_content_dialog_text_log_in),
                            getActivity());
                    // The content fragment is refreshed even though navigation stops here.
                    navigationActivity.invalidateContentFragment();
                    //  don't allow selecting this menu item
                    return;
                }
            }
        }

		// Drilling in: the current active block is pushed and the tapped block becomes active. If
		// the stack held 1 parent, it now holds 2, the adapter count becomes 3, and page 2 is
		// selected.
		if (nextBlock.getDisplayBlocks().size() > 0) {

			Logger.logDebug("menuPager - parent push");
			activity.getMenuActiveParentBlockStack().push(parent);

			activity.setMenuActiveBlock(nextBlock);

			pageAdapter.notifyDataSetChanged();
			int pageToBeSelected = activity
					.getMenuActiveParentBlockStack().size();
			pager.setCurrentItem(pageToBeSelected);

		} else {
			// A leaf that is already selected is handled only when a search display block exists;
			// otherwise the menu just closes, as in the last else branch.
			if (!activity.getMenuSelectedBlock().equals(nextBlock) || VerveApplication.getInstance().getCAPI().getSearchDisplayBlock() != null) {
				String xmlUrl = nextBlock.getXmlUrl();
				// An xmlUrl containing "uarichpush", in any letter case, opens the push inbox;
				// each step of the lookup is null-checked and silently does nothing if missing.
				if (!TextUtils.isEmpty(xmlUrl) && xmlUrl.toLowerCase().contains("uarichpush")) {

					// Opens the alert center.
					PushHandler pushHandler = VerveApplication.getInstance().getPushHandler();
					if (pushHandler != null) {
						PushNavigationHandler pushNavigationHandler = pushHandler.getNavigationHandler();
						if (pushNavigationHandler != null) {
							Intent intent = pushNavigationHandler.createInboxIntent();
							if (intent != null) {
								getActivity().startActivity(intent);
							}
						}
					}
				} else if (!handleSpecialLink(nextBlock)) {
					//Check for an open in browser link
					String externalBrowserUrl = getExternalBrowserUrl(nextBlock);
					if (externalBrowserUrl != null) {
						// The static link is reported before the browser is opened.
						VerveApplication.getInstance().getCAPI().reportStaticLinking(nextBlock, null, externalBrowserUrl, null);
						ShareManager.getInstance().openBrowser(externalBrowserUrl, getActivity());
					} else {

						//User has clicked a leaf item

						activity.setMenuSelectedParentBlockStack(
								(Stack<DisplayBlock>) activity.getMenuActiveParentBlockStack().clone());
						activity.getMenuSelectedParentBlockStack().push(parent);

						activity.setMenuSelectedBlock(nextBlock);
						// The lists are refreshed after the selected block is set, so every live
						// page shows the new selection.
						refreshMenuLists();//reflects the changes in background color of listview

						NavigationActivity navigationActivity = (NavigationActivity) getActivity();

						navigationActivity.closeSearch(false);

						navigationActivity.invalidateContentFragment();
						navigationActivity.getSlideMenuHelper().hideMenu();
					}
				}
			} else {
				NavigationActivity navigationActivity = (NavigationActivity) getActivity();
				navigationActivity.getSlideMenuHelper().hideMenu();
			}
		}
	}

	private void applyMenuFooter(View root) {
        VerveApplication.getInstance().getFlexibleUiHandler().applyMenuFooter(root);
	}

	public interface SearchCallback {
		public void onSearch();
	}

}
