/*
 * Shows the About settings screen: a list of rows rebuilt on each resume and a click handler that
 * routes by each row's integer tag. onVCreate sets up the header and decides whether the settings
 * background is dark. onVResume uses that to style the rows and to choose the logo variant when
 * the cell colour gives no answer. Four taps on the powered-by row toggle the stored user mode
 * between admin and normal, which gates the QA preview and diagnostics deep links.
 */
package com.garrotor.droid.lockerroom.v2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotor.capi.PartnerModules;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SettingsAboutActivity extends VerveFragmentActivity implements View.OnClickListener {

	public static Intent createIntent(Context context) {
		return new Intent(context, SettingsAboutActivity.class);
	}
	
	/**
	 * Source-only marker for the ints onClick reads from a row's tag; UNKNOWN is the fallback when
	 * the tag is not an Integer.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface SettingsAboutType {
		int UNKNOWN = 0;
		int ABOUT_LEGAL = 1;
		int ABOUT_POWERED_BY = 2;
	}

	private LinearLayout settingsContainer;
	/**
	 * Counts taps on the powered-by row. It is not reset on resume, so taps add up across visits
	 * until a toggle sets it back to 0.
	 */
	private int clickCount = 0;
	private boolean isDarkBackground = false;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onVCreate(Bundle savedInstanceState) {
		super.onVCreate(savedInstanceState);
		
		setContentView(R.layout.settings_about_activity);
		
		settingsContainer = (LinearLayout) findViewById(R.id.settingsContainer);

		((TextView) findViewById(R.id.text_title)).setText(R.string.about);
		
		((Button) findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		SettingsViewBuilder.styleNavigationHeader(findViewById(R.id.rootView));
		
		VerveApplication.getInstance().getFlexibleUiHandler().applySettingsRules(findViewById(R.id.rootView));
		Integer backgroundColor = VerveApplication.getInstance().getFlexibleUiHandler().getSettingsBackground(getApplicationContext());
		// A missing background colour is treated as white, that is, as light.
		isDarkBackground = VerveUtils.isColorDark(backgroundColor == null ? Color.WHITE : backgroundColor);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onVResume(boolean resumedAfterFullscreenAd) {
		super.onVResume(resumedAfterFullscreenAd);

		SettingsViewBuilder settingsItemBuilder = new SettingsViewBuilder(this, isDarkBackground);
		LayoutInflater inflater = getLayoutInflater();
		
		// Cleared first because onVResume runs on every resume, and otherwise the rows would
		// repeat.
		settingsContainer.removeAllViews();
		
		settingsContainer.addView(settingsItemBuilder.createSettingsItemFromResources(R.string.application, R.string.app_name));
		
		// For example, version "3.2" with revision "45" shows as "3.2 (45)".
		String applicationVersion = VerveApplication.getInstance().getCAPI().getApiInfo().getApplicationVersion() + " (" + getString(R.string.app_revision) + ")";
		settingsContainer.addView(settingsItemBuilder.createSettingsItemWithValue(R.string.application_version, applicationVersion));
		settingsContainer.addView(settingsItemBuilder.createSettingsItemWithValue(R.string.application_ref, VerveApplication.getInstance().getCAPI().getApiInfo().getRegistrationId()));
		
		settingsContainer.addView(settingsItemBuilder.createArrowItemFromResource(R.string.application_legal, SettingsAboutType.ABOUT_LEGAL, this));
		
		View stateLayout = inflater.inflate(R.layout.settings_item_powered_by, null);
		ImageView logoImage = (ImageView) stateLayout.findViewById(R.id.imageViewLogo);
		Integer cellBackgroundColor = VerveApplication.getInstance().getFlexibleUiHandler().getSettingsCellBackground(SettingsAboutActivity.this);
		// A cell colour, when configured, decides the logo variant; otherwise the screen
		// background does.
		boolean isCellBackgroundColorDark = cellBackgroundColor != null ? VerveUtils.isColorDark(cellBackgroundColor) : isDarkBackground;

		if (isCellBackgroundColorDark) {
			// Uses the theme-aware getDrawable on Lollipop and later, and the one-argument form on
			// older releases.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				logoImage.setImageDrawable(getResources().getDrawable(R.drawable.selector_verve_dark, getTheme()));
			} else {
				logoImage.setImageDrawable(getResources().getDrawable(R.drawable.selector_verve_dark));
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				logoImage.setImageDrawable(getResources().getDrawable(R.drawable.selector_verve_light, getTheme()));
			} else {
				logoImage.setImageDrawable(getResources().getDrawable(R.drawable.selector_verve_light));
			}
		}

		stateLayout.setOnClickListener(this);
		// The tag lets onClick tell this row apart; this activity is its listener.
		stateLayout.setTag(SettingsAboutType.ABOUT_POWERED_BY);
		VerveApplication.getInstance().getFlexibleUiHandler().applySettingsItemRules(stateLayout);
		settingsContainer.addView(stateLayout);
		
		VerveApplication.getInstance().getCAPI().reportCustomPageview(null, null, PartnerModules.ABOUT);
	}

	@Override
	public void onClick(View v) {
		@SettingsAboutType
		int type = SettingsAboutType.UNKNOWN;

		try {
			// A tag that is not an Integer leaves type as UNKNOWN, so the click falls to the
			// default branch.
			type = (Integer) v.getTag();
		}
		catch (ClassCastException e) {
		}

		switch (type) {
		case SettingsAboutType.ABOUT_LEGAL:
			startActivity(LegalActivity.createIntent(this));
			break;
		case SettingsAboutType.ABOUT_POWERED_BY:
			clickCount++;
			// Taps 1 to 3 do nothing; tap 4 flips the mode and resets the count. The toast then
			// reads back the new mode.
			if (clickCount >= 4) {
				clickCount = 0;
				SettingsManager.getInstance().setUserMode(SettingsManager.getInstance().isAdmin() ? SettingsManager.UserMode.NORMAL : SettingsManager.UserMode.ADMIN);
				Toast.makeText(VerveApplication.getInstance(), String.format(getResources().getString(R.string.user_mode_active),
				SettingsManager.getInstance().isAdmin() ? getResources().getString(R.string.user_mode_admin) : getResources().getString(R.string.user_mode_normal)), Toast.LENGTH_LONG).show();
			}
			break;
		default:
			Logger.logDebug("Unknown SettingsAboutType passed when click occurred");
			break;
		}
	}
}
