package com.garrotor.droid.lockerroom.v2.wsiweather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.SettingsViewBuilder;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class WsiRadarSettingsActivity extends VerveFragmentActivity implements View.OnClickListener {
	
	public static final String INTENT_AVAILABLE_LAYER_NAMES = "available_layer_names";
	public static final String INTENT_ACTIVE_LAYER_NAME = "active_layer_name";
	public static final String INTENT_TRANSPARENCY = "transparency";
	public static final String INTENT_IS_TRAFFIC = "WsiRadarSettingsActivity.IsTraffic";
	
	/**
	 * Type of a settings item, stored as the view tag under R.id.key_settings_type
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface SettingsWsiRadarType {
		
		/**
		 * Used when a clicked view has no readable type tag; onClick has no case for it, so the
		 * click does nothing.
		 */
		int UNKNOWN = 0;
		
		/**
		 * Used for selecting a radar layer 
		 */
		int SELECT_LAYER = 1;
		
		/**
		 * Used to show the legend in the radar map
		 */
		int MAP_SHOW_LEGEND	= 2;
		
		/**
		 * Used to either to show or not to show the incidents on the map
		 */
		int TRAFFIC_INCIDENTS = 3;
		
		/**
		 * Used to switch between C or F
		 */
		int MEASUREMENT_SYSTEM = 4;
		
	}
	
	/**
	 * Transparency is a percentage that the screen shows inverted as visibility; isTraffic
	 * switches the traffic-only sections on and also selects which stored legend and layer
	 * settings are used.
	 */
	public static Intent createIntent(Context context, String[] availableLayerNames, String activeLayerName, int transparency, boolean isTraffic) {
		Intent intent = new Intent(context, WsiRadarSettingsActivity.class);
		intent.putExtra(INTENT_AVAILABLE_LAYER_NAMES, availableLayerNames);
		intent.putExtra(INTENT_ACTIVE_LAYER_NAME, activeLayerName);
		intent.putExtra(INTENT_TRANSPARENCY, transparency);
		intent.putExtra(INTENT_IS_TRAFFIC, isTraffic);
		return intent;
	}
	
	/**
	 * Radio items for the layers, each tagged with its WsiRadarLayer so updateUI can find the one
	 * to check.
	 */
	private List<View> layerViews;
	
	private SeekBar seekBar;
	
	/**
	 * Name of the checked layer; null means none is checked and nothing is returned for it.
	 */
	private String activeLayerName;
	
	private boolean isTraffic;
	
	@Override
	protected void onVSaveInstanceState(Bundle savedInstanceState) {
		super.onVSaveInstanceState(savedInstanceState);
		// Only the layer choice is kept across recreation; onVCreate prefers this bundle value
		// over the intent extra.
		savedInstanceState.putString(INTENT_ACTIVE_LAYER_NAME, activeLayerName);
	}
	
	@Override
	protected void onVCreate(Bundle savedInstanceState) {
		super.onVCreate(savedInstanceState);
		
		setContentView(R.layout.settings_activity);
		
		isTraffic = getIntent().getBooleanExtra(INTENT_IS_TRAFFIC, false);
		
		// A null background from the UI handler is treated as white, and the resulting darkness
		// decides how SettingsViewBuilder styles the items.
		Integer backgroundColor = VerveApplication.getInstance().getFlexibleUiHandler().getSettingsBackground(getApplicationContext());
		if (backgroundColor == null) {
			backgroundColor = Color.WHITE;
		}
		boolean isDarkBackground = VerveUtils.isColorDark(backgroundColor);
		
		SettingsViewBuilder.styleNavigationHeader(findViewById(R.id.rootView));
		
		//Apply custom settings
		VerveApplication.getInstance().getFlexibleUiHandler().applySettingsRules(findViewById(R.id.rootView));
		
		SettingsViewBuilder viewStarter = new SettingsViewBuilder(this, isDarkBackground);
		
		LinearLayout settingsContainer = (LinearLayout) findViewById(R.id.settingsContainer);
		// Six is only the starting capacity; the list grows with the number of layers.
		layerViews = new ArrayList<View>(6);
		
		if (savedInstanceState != null) {
			activeLayerName = savedInstanceState.getString(INTENT_ACTIVE_LAYER_NAME);
		} else {
			activeLayerName = getIntent().getStringExtra(INTENT_ACTIVE_LAYER_NAME);
		}
		
		((TextView)findViewById(R.id.text_title)).setText(R.string.settings);
		((Button)findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});
		
		//Apply custom settings
		SettingsViewBuilder.styleNavigationHeader(findViewById(R.id.rootView));
		
		LayoutInflater inflater = getLayoutInflater();
		
		settingsContainer.addView( viewStarter.createSectionItem(R.string.wsi_layers));
		
		List<WsiRadarLayer> layers = WsiRadarLayerFactory.getCustomList(getIntent().getStringArrayExtra(INTENT_AVAILABLE_LAYER_NAMES),isTraffic);
		
		for(WsiRadarLayer layer: layers) {
			// Each layer row is tagged SELECT_LAYER and uses this activity as its click listener.
			View v = viewStarter.createItemWithRadioButton(layer.getDisplayName(), R.id.key_settings_type, SettingsWsiRadarType.SELECT_LAYER, this);
			v.setTag(R.id.key_settings_layer, layer);
			layerViews.add(v);
			settingsContainer.addView(v);
		}
		// Called after every layer row exists, so the row whose name matches activeLayerName gets
		// checked.
		updateUI();
		
		if (isTraffic) {
			settingsContainer.addView( viewStarter.createSectionItem(R.string.wsi_traffic_overlays));
			View v = viewStarter.createItemWithButton(R.string.wsi_traffic_incidents, R.id.key_settings_type, SettingsWsiRadarType.TRAFFIC_INCIDENTS, this);
			View button = v.findViewById(R.id.buttonOnOff);
			// The switch starts in the stored incidents state.
			SettingsViewBuilder.setOnOffButton(button, SettingsManager.getInstance().isWsiTrafficIncidentsEnabled());
			settingsContainer.addView(v);
		}
		
		settingsContainer.addView( viewStarter.createSectionItem(R.string.wsi_layer_visibility));
		
		View v = viewStarter.createSeekBarItem();
		
		seekBar = (SeekBar) v.findViewById(R.id.seekbar);
		// The slider shows visibility, so transparency 30 gives progress 70; a missing extra falls
		// back to the fragment's default.
		seekBar.setProgress( 100 - getIntent().getIntExtra(INTENT_TRANSPARENCY, WsiRadarFragment.DEFAULT_MAP_TRANSPARENCY));
		
		settingsContainer.addView(v);
		
		settingsContainer.addView( viewStarter.createSectionItem(R.string.wsi_map_legend));
		
		v = viewStarter.createItemWithButton(R.string.wsi_map_show_legend, R.id.key_settings_type, SettingsWsiRadarType.MAP_SHOW_LEGEND, this);
		// The legend setting is stored separately for traffic and non-traffic maps, chosen by
		// isTraffic.
		SettingsViewBuilder.setOnOffButton(v.findViewById(R.id.buttonOnOff), SettingsManager.getInstance().isWsiRadarLegendEnabled(isTraffic));
		settingsContainer.addView(v);
		
		if (isTraffic) {
			settingsContainer.addView( viewStarter.createSectionItem(R.string.settings_weather));
			// The off side is labelled Fahrenheit and the on side Celsius before updateUnitsButton
			// colours them to match the stored mode.
			View item = viewStarter.createItemWithButton(R.string.settings_weather_units, R.id.key_settings_type, SettingsWsiRadarType.MEASUREMENT_SYSTEM, this);
			settingsContainer.addView(item);
			View button = item.findViewById(R.id.buttonOnOff);
			((TextView)button.findViewById(R.id.textOff)).setText(R.string.weather_unit_fahrenheit);
			((TextView)button.findViewById(R.id.textOn)).setText(R.string.weather_unit_celsius);
			updateUnitsButton(button);
			
			// Inflated with no parent and then added to the container by hand.
			View copyrightView = inflater.inflate(R.layout.settings_item_traffic_copyright, null);
			TextView copyrightLabel = (TextView) copyrightView.findViewById(R.id.textLeft);
			copyrightLabel.setText(R.string.wsi_traffic_inrix_copyright);
			
			viewStarter.handleTextColorStates(VerveApplication.getInstance().getFlexibleUiHandler().getSettingsCellBackground(this), copyrightLabel);
			
			//Apply custom settings
			VerveApplication.getInstance().getFlexibleUiHandler().applySettingsItemRules(copyrightView);
			
			settingsContainer.addView(copyrightView);
		}
	}
	
	// units mode 0 is Fahrenheit (off side), anything else Celsius (on side)
	private void updateUnitsButton(View button) {
		// Mode 0 selects the off (Fahrenheit) look; the active label takes the "on" colour and the
		// other the "off" colour.
		if ( SettingsManager.getInstance().getWsiTrafficUnitsMode() == 0) {
			button.setBackgroundResource(R.drawable.settings_btn_off);
			((TextView)button.findViewById(R.id.textOff)).setTextColor(ContextCompat.getColor(this, R.color.appv2_settings_on) );
			((TextView)button.findViewById(R.id.textOn)).setTextColor(ContextCompat.getColor(this, R.color.appv2_settings_off) );
		} else {
			button.setBackgroundResource(R.drawable.settings_btn_on);
			((TextView)button.findViewById(R.id.textOff)).setTextColor(ContextCompat.getColor(this, R.color.appv2_settings_off) );
			((TextView)button.findViewById(R.id.textOn)).setTextColor(ContextCompat.getColor(this, R.color.appv2_settings_on) );
		}
	}
	
	private void updateUI() {
		for(View view : layerViews) {
			WsiRadarLayer layer;
			try {
				layer = (WsiRadarLayer) view.getTag(R.id.key_settings_layer);
			} catch(Exception ex) {
				continue;
			}
			// A null active name matches no layer, leaving every radio unchecked.
			boolean isChecked = layer.getLayerName().equals(activeLayerName);
			RadioButton button = ((RadioButton)view.findViewById(R.id.buttonCheck));
			button.setChecked(isChecked);
		}
	}

	@Override
	public void onClick(View v) {
		// A missing or non-integer tag leaves UNKNOWN, so no case below runs.
		int settingsType = SettingsWsiRadarType.UNKNOWN;
		try{
			settingsType = (Integer) v.getTag(R.id.key_settings_type);
		} catch(Exception ex) {
		}
		
		WsiRadarLayer trafficLayer = null;
		try{
			trafficLayer = (WsiRadarLayer) v.getTag(R.id.key_settings_layer);
		} catch(Exception ex) {
		}
		
		switch(settingsType) {
			case SettingsWsiRadarType.SELECT_LAYER:
				// A layer row with no layer tag clears the selection.
				activeLayerName = trafficLayer != null? trafficLayer.getLayerName(): null;
				updateUI();
				// The choice is saved right away, separately for traffic and non-traffic maps, as
				// well as returned in the result.
				SettingsManager.getInstance().setWsiRadarSelectedMapLayer(activeLayerName, isTraffic);
				break;

			case SettingsWsiRadarType.MAP_SHOW_LEGEND:
				{
					// Reads, flips, then reads the stored value back so the switch shows what was
					// actually stored.
					boolean show = SettingsManager.getInstance().isWsiRadarLegendEnabled(isTraffic);
					SettingsManager.getInstance().setWsiRadarLegendEnabled(!show, isTraffic);
					SettingsViewBuilder.setOnOffButton(v, SettingsManager.getInstance().isWsiRadarLegendEnabled(isTraffic));
				}
				break;
		
			case SettingsWsiRadarType.TRAFFIC_INCIDENTS:
				{
					boolean show = SettingsManager.getInstance().isWsiTrafficIncidentsEnabled();
					SettingsManager.getInstance().setWsiTrafficIncidentsEnabled(!show);
					SettingsViewBuilder.setOnOffButton(v, SettingsManager.getInstance().isWsiTrafficIncidentsEnabled());
				}
				break;
		
			case SettingsWsiRadarType.MEASUREMENT_SYSTEM:
				{
					int mode = SettingsManager.getInstance().getWsiTrafficUnitsMode();
					// Any non-zero mode becomes 0 and 0 becomes 1, so a mode of 2 toggles to
					// Fahrenheit.
					SettingsManager.getInstance().setWsiTrafficUnitsMode(mode != 0 ? 0 : 1);
					updateUnitsButton(v);
				}
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Backing out returns the same OK result as the close button instead of cancelling.
		finishWithResult();		
	}
	
	private void finishWithResult() {
		Intent intent = new Intent();
		// Each extra is left out when it has no value, so the caller must handle its absence;
		// progress 80 is returned as transparency 20.
		if (activeLayerName != null) intent.putExtra(INTENT_ACTIVE_LAYER_NAME, activeLayerName);
		if (seekBar != null) intent.putExtra(INTENT_TRANSPARENCY, 100 - seekBar.getProgress());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

}
