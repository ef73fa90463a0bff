/*
 * Builds a radar map settings list with a pair of base-layer radio rows, one overlay radio row per
 * layer from WDTRadarLayerFactory, a transparency seek bar, and on/off rows for GPS map type and
 * legend. Every row reports to the single onClick, which picks the action from the row's
 * SettingsWDTRadarType tag. Radio choices and toggles are written to SettingsManager at once,
 * while transparency is saved only in saveAndClose, on the close button or back. overlayId and
 * baseLayerId mirror the stored values and drive the checked state of the radio rows.
 */
package com.garrotor.droid.lockerroom.v2.wdt.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTLayer;
import com.garrotor.droid.lockerroom.v2.wdt.parse.WDTRadarLayerFactory;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class WDTRadarSettingsActivity extends VerveFragmentActivity implements View.OnClickListener
{
    /**
     * Plain int constants stored as each row's tag under key_settings_type. The annotation is kept
     * in source only and marks ints that must be one of these values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SettingsWDTRadarType {
        int UNKNOWN = 0;
        int SELECT_LAYER = 1;
        int MAP_SHOW_LEGEND = 2;
        int MAP_TYPE = 3;
        int BASE_OVERLAY = 4;
    }

    private SeekBar transparencySeekBar;
    /**
     * Only the overlay rows, each tagged with its WDTLayer under key_settings_layer;
     * updateLayerChecks walks this list.
     */
    private List<View> layerViews;
    private View weatherRadarItemView;
    private View satelliteItemView;
    /**
     * The current selections, loaded from SettingsManager in onVCreate and changed by onClick
     * before being written back.
     */
    private String overlayId;
    private String baseLayerId;


    public static Intent createIntent(final Context context)
    {
        return new Intent(context, WDTRadarSettingsActivity.class);
    }


    /**
     * Nothing extra is saved, because every selection except transparency is already written to
     * SettingsManager when it is clicked.
     */
    @Override
    protected void onVSaveInstanceState(Bundle aOutState) {
        super.onVSaveInstanceState(aOutState);
    }


    @Override
    protected void onVCreate(Bundle savedInstanceState)
    {
        super.onVCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        SettingsManager settingsManager = SettingsManager.getInstance();

        int wdtOverlayTransparency = settingsManager.getWDTOverlayTransparency();
        boolean wdtrMapTypeGPS = settingsManager.isWDTRMapTypeGPS();
        boolean wdtLegendEnabled = settingsManager.isWDTLegendEnabled();

        overlayId = settingsManager.getWDTMapOverlay();
        baseLayerId = settingsManager.getWDTMapBaseLayer();

        Integer background = VerveApplication.getInstance().getFlexibleUiHandler().getSettingsBackground(getApplicationContext());
        // Without a configured background, white is assumed, so the rows are styled for a light
        // background.
        boolean darkBackground = VerveUtils.isColorDark(background == null ? Color.WHITE : background);

        SettingsViewBuilder.styleNavigationHeader(findViewById(R.id.rootView));
        VerveApplication.getInstance().getFlexibleUiHandler().applySettingsRules(findViewById(R.id.rootView));

        SettingsViewBuilder builder = new SettingsViewBuilder(this, darkBackground);

        LinearLayout settingsContainer = (LinearLayout) findViewById(R.id.settingsContainer);
        layerViews = new ArrayList<>();

        ((TextView) findViewById(R.id.text_title)).setText(R.string.settings);
        ((Button) findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                saveAndClose();
            }
        });

        settingsContainer.addView(builder.createSectionItem(R.string.wdt_weather_layer));
        weatherRadarItemView = builder.createItemWithRadioButton(R.string.wdt_weather_radar, R.id.key_settings_type, SettingsWDTRadarType.BASE_OVERLAY, this);
        settingsContainer.addView(weatherRadarItemView);
        // Both base-layer rows carry the same BASE_OVERLAY tag, so onClick tells them apart by view.
        // A tap on a row selects that row's base layer id.
        satelliteItemView = builder.createItemWithRadioButton(R.string.wdt_weather_satellite, R.id.key_settings_type, SettingsWDTRadarType.BASE_OVERLAY, this);
        settingsContainer.addView(satelliteItemView);

        // Runs only after both base-layer rows exist and baseLayerId is loaded, because it sets
        // the radio button in each row.
        updateBaseLayerChecks();

        ArrayList<WDTLayer> availableLayers = WDTRadarLayerFactory.parseLayers(this);

        settingsContainer.addView(builder.createSectionItem(R.string.wdt_weather_overlays));
        for (WDTLayer layer : availableLayers){
            View targetView = builder.createItemWithRadioButton(layer.getDisplayName(), R.id.key_settings_type, SettingsWDTRadarType.SELECT_LAYER, this);
            ((TextView) targetView.findViewById(R.id.textLeft)).setText(layer.getDisplayName());
            targetView.setTag(R.id.key_settings_layer, layer);
            layerViews.add(targetView);
            settingsContainer.addView(targetView);
        }

//region transparency
        settingsContainer.addView(builder.createSectionItem(R.string.wdt_layer_visibility));

        View transparencyView = builder.createSeekBarItem();
        transparencySeekBar = ((SeekBar) transparencyView.findViewById(R.id.seekbar));
        // The bar shows visibility, the inverse of the stored transparency. For example, a stored
        // 30 gives progress 70, and saveAndClose turns 70 back into 30.
        transparencySeekBar.setProgress(100 - wdtOverlayTransparency);
        settingsContainer.addView(transparencyView);
//endregion

//region map type
        settingsContainer.addView(builder.createSectionItem(R.string.wdt_map_type));
        View mapGPSItemView = builder.createItemWithButton(R.string.wdt_map_type_gps, R.id.key_settings_type, SettingsWDTRadarType.MAP_TYPE, this);
        SettingsViewBuilder.setOnOffButton(mapGPSItemView.findViewById(R.id.buttonOnOff), wdtrMapTypeGPS);
        settingsContainer.addView(mapGPSItemView);
//endregion

//region show legend
        settingsContainer.addView(builder.createSectionItem(R.string.wdt_map_legend));
        View showLegendItemView = builder.createItemWithButton(R.string.wdt_map_show_legend, R.id.key_settings_type, SettingsWDTRadarType.MAP_SHOW_LEGEND, this);
        SettingsViewBuilder.setOnOffButton(showLegendItemView.findViewById(R.id.buttonOnOff), wdtLegendEnabled);
        settingsContainer.addView(showLegendItemView);
//endregion
        updateLayerChecks();
    }

    /**
     * Checks only the row whose layer id equals overlayId. A null or unmatched overlayId leaves
     * all rows unchecked. A row whose tag fails the cast is skipped.
     */
    private void updateLayerChecks(){
        for (View view : layerViews) {
            WDTLayer tag;
            try{
                tag =(WDTLayer)view.getTag(R.id.key_settings_layer);
            }catch (Exception e){
                continue;
            }
            boolean checked = tag.getId().equals(overlayId);
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.buttonCheck);
            radioButton.setChecked(checked);
        }
    }

    private void updateBaseLayerChecks(){
        // Any id other than the satellite one, an unknown one included, shows the radar row as
        // checked.
        if (baseLayerId.equals("irsatellitegrid")){
            ((RadioButton) weatherRadarItemView.findViewById(R.id.buttonCheck)).setChecked(false);
            ((RadioButton) satelliteItemView.findViewById(R.id.buttonCheck)).setChecked(true);
        }else{
            ((RadioButton) weatherRadarItemView.findViewById(R.id.buttonCheck)).setChecked(true);
            ((RadioButton) satelliteItemView.findViewById(R.id.buttonCheck)).setChecked(false);
        }
    }

    @Override
    public void onClick(View view) {
        // If the tag is missing, the unboxing cast throws and is ignored, so the type stays
        // UNKNOWN and the switch does nothing.
        @SettingsWDTRadarType int settingsType = SettingsWDTRadarType.UNKNOWN;
        try{
            settingsType = (int)view.getTag(R.id.key_settings_type);
        }catch (Exception ignore){
        }
        WDTLayer targetLayer = null;
        try {
            // Only overlay rows carry a layer tag; for every other row this stays null.
            targetLayer = (WDTLayer) view.getTag(R.id.key_settings_layer);
        }catch (Exception ignore){}

        switch (settingsType) {
            case SettingsWDTRadarType.SELECT_LAYER: {
                // A row without a layer clears the overlay, so no row is checked and null is
                // stored.
                overlayId = (targetLayer != null) ? targetLayer.getId() : null;
                updateLayerChecks();
                SettingsManager.getInstance().setWDTMapOverlay(overlayId);

            }
            break;

            case SettingsWDTRadarType.MAP_TYPE:
                boolean wdtrMapTypeGPS = SettingsManager.getInstance().isWDTRMapTypeGPS();
                // Flips the stored flag, then redraws the button from the stored value so the
                // display matches what was saved.
                SettingsManager.getInstance().setWDTMapTypeGPS(wdtrMapTypeGPS ? false : true);
                SettingsViewBuilder.setOnOffButton(view, SettingsManager.getInstance().isWDTRMapTypeGPS());
                break;

            case SettingsWDTRadarType.MAP_SHOW_LEGEND:
                boolean wdtLegendOverlay = SettingsManager.getInstance().isWDTLegendEnabled();
                // Same toggle-and-redraw sequence as the map type, applied to the legend flag.
                SettingsManager.getInstance().setWDTLegendEnabled(wdtLegendOverlay ? false : true);
                SettingsViewBuilder.setOnOffButton(view, SettingsManager.getInstance().isWDTLegendEnabled());
                break;
            case SettingsWDTRadarType.BASE_OVERLAY: {
                // The tapped row decides the base layer id, which is then written back below.
                if (view == satelliteItemView) {
                    baseLayerId = "irsatellitegrid";
                } else if (view == weatherRadarItemView) {
                    baseLayerId = "lowaltradarcontours";
                }
                // If the view matched neither row, baseLayerId is unchanged but is still redrawn
                // and written.
                updateBaseLayerChecks();
                SettingsManager.getInstance().setWDTMapBaseLayer(baseLayerId);
            break;
            }
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled like the close button, so the transparency is saved on either exit.
        saveAndClose();
    }

    /**
     * Converts the bar position back to transparency, for example progress 70 to 30, and stores
     * it. Then it returns RESULT_OK with an empty intent and finishes. The null check covers a
     * close that happens before the bar was built.
     */
    private void saveAndClose()
    {
        Intent intent = new Intent();
        if (transparencySeekBar != null) {
            int transparency = 100 - transparencySeekBar.getProgress();
            SettingsManager.getInstance().setWDTOverlayTransparency(transparency);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
