package com.garrotor.droid.lockerroom.v2.paywall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentListener;
import com.garrotor.capi.ContentRequest;
import com.garrotor.capi.ContentResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.HierarchyListener;
import com.garrotor.capi.VerveError;
import com.garrotor.capi.server.ContentApiServer;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.managers.ContentApiManager;
import com.garrotor.droid.lockerroom.v2.SettingsActivity;
import com.garrotor.droid.lockerroom.v2.SplashActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** What the paywall tests share: the "paywall" preference set, the app registered, articles fetched, listener events. */
public final class PaywallTests {

	private static DisplayBlock hierarchy;
	/** What SplashActivity started once the app was registered. */
	public static Intent main;

	private PaywallTests() {
	}

	/** Sets the preferences (name, value pairs), starts the app (SplashActivity registers it), loads the hierarchy; returns the handler the app picks. */
	public static PaywallHandler handler(String... prefs) throws Exception {
		for (int i = 0; i < prefs.length; i += 2) {
			ContentApiServer.setUserPref(prefs[i], prefs[i + 1]);
		}
		AppTests.startServers();
		final Activity splash = Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		AppTests.idleUntil(() -> (main = shadowOf(splash).getNextStartedActivity()) != null, 30000);
		final ContentApiManager capi = VerveApplication.getInstance().getCAPI();
		final Object[] done = new Object[1];
		capi.ensureHierarchy(new HierarchyListener() {
			public void onHierarchyRecieved(DisplayBlock root) {
				done[0] = root;
			}

			public void onHierarchyFailed(VerveError error) {
				done[0] = error;
			}
		});
		AppTests.idleUntil(() -> done[0] != null, 20000);
		if (done[0] instanceof VerveError) {
			throw new AssertionError(String.valueOf(done[0]));
		}
		hierarchy = (DisplayBlock) done[0];
		return PaywallUtils.createPaywallHandler();
	}

	/** The articles of the Top News block. */
	public static List<ContentItem> articles() throws Exception {
		final Object[] done = new Object[1];
		VerveApplication.getInstance().getCAPI().getContent(new ContentRequest(block(42)), new ContentListener() {
			public void onContentRecieved(ContentResponse response) {
				done[0] = response.getItems();
			}

			public void onContentFailed(VerveError error) {
				done[0] = error;
			}
		});
		AppTests.idleUntil(() -> done[0] != null, 20000);
		if (done[0] instanceof VerveError) {
			throw new AssertionError(String.valueOf(done[0]));
		}
		@SuppressWarnings("unchecked")
		List<ContentItem> items = (List<ContentItem>) done[0];
		return items;
	}

	/**
	 * Opens the settings screen and logs out from its subscriptions row; returns the row's text before and after,
	 * or null when the screen shows no such row.
	 */
	public static String logOutFromSettings() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		final View row = settings.getWindow().getDecorView().findViewWithTag(30);
		if (row == null) {
			return null;
		}
		final TextView text = (TextView) row.findViewById(R.id.textLeft);
		String before = text.getText().toString();
		row.performClick();
		final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// a progress dialog shown while logging out is not the answer
		AppTests.idleUntil(() -> !before.equals(text.getText().toString())
				|| ShadowAlertDialog.getLatestAlertDialog() != confirm && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog), 20000);
		return before + " -> " + text.getText();
	}

	/** Waits for a showing dialog that holds the text and returns the view with it, the latest dialog's first. */
	public static View awaitDialogText(int textRes) throws Exception {
		final String text = VerveApplication.getInstance().getString(textRes);
		return awaitDialog(root -> withText(root, text));
	}

	/** Waits for a showing dialog that holds a view of that id and returns the view. */
	public static View awaitDialogView(final int id) throws Exception {
		return awaitDialog(root -> root.findViewById(id));
	}

	private static View awaitDialog(final Function<View, View> finder) throws Exception {
		final View[] found = new View[1];
		AppTests.idleUntil(() -> {
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			for (int i = dialogs.size() - 1; i >= 0 && found[0] == null; i--) {
				if (dialogs.get(i).isShowing()) {
					found[0] = finder.apply(dialogs.get(i).getWindow().getDecorView());
				}
			}
			return found[0] != null;
		}, 20000);
		return found[0];
	}

	private static View withText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View child = withText(((ViewGroup) view).getChildAt(i), text);
				if (child != null) {
					return child;
				}
			}
		}
		return null;
	}

	/** The hierarchy's block of that id, breaking-news blocks included. */
	public static DisplayBlock block(int id) {
		return find(hierarchy, id);
	}

	private static DisplayBlock find(DisplayBlock block, int id) {
		if (block.getId() == id) {
			return block;
		}
		for (DisplayBlock child : block.getDisplayBlocks()) {
			DisplayBlock found = find(child, id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Records what a handler reports, in order. */
	public static class Events implements PaywallListener, PaywallLogoutListener {
		public final List<String> list = Collections.synchronizedList(new ArrayList<String>());

		public void onLoginSuccess() {
			list.add("login");
		}

		public void onLoginFailed(Exception e) {
			list.add("loginFailed");
		}

		public void onRequiresLogin() {
			list.add("requiresLogin");
		}

		public void onAuthorizeContentSuccess() {
			list.add("authorized");
		}

		public void onAuthorizeContentFailed(Exception e) {
			list.add("refused");
		}

		public void onLogoutSuccess() {
			list.add("logout");
		}

		public void onLogoutFailed() {
			list.add("logoutFailed");
		}

		/** Waits for the next event and takes it. */
		public String next() throws Exception {
			AppTests.idleUntil(() -> !list.isEmpty(), 20000);
			return list.remove(0);
		}
	}
}
