/*
 * Shows a list dialog of candidate forecast cities and passes the tapped one to the hosting
 * WsiForecastLocationActivity through onCitySelected. The list is handed in by newInstance. Across
 * a configuration change it is parked in an application-wide cache on save and taken back when the
 * dialog is rebuilt, and the cache is then cleared. If no list can be found, the dialog dismisses
 * itself instead.
 */
package com.garrotor.droid.lockerroom.v2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.WindowManager;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.wsiweather.WsiForecastCity;
import com.garrotor.droid.lockerroom.v2.wsiweather.WsiForecastLocationActivity;

import java.util.List;

public class SettingsWsiForecastLocationDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    public static SettingsWsiForecastLocationDialogFragment newInstance(List<WsiForecastCity> cities) {
        SettingsWsiForecastLocationDialogFragment f = new SettingsWsiForecastLocationDialogFragment();
        f.setCities(cities);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast in onCreateDialog relies on this check, so attaching to any other activity
        // fails here rather than later with a ClassCastException.
        if (!(activity instanceof WsiForecastLocationActivity)) {
            throw new IllegalStateException(getClass() + " can be attached only to WsiForecastLocationActivity");
        }
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // A fragment recreated by the framework does not go through newInstance, so its cities
        // field starts null; restoreCities looks for the list here.
        VerveApplication.getInstance().getCAPI().setCachedWSIForecastCitiesOnOrientation(cities);
    }

    private void setCities(List<WsiForecastCity> cities) {
        this.cities = cities;
    }

    /**
     * Returns true when a list is available, either still held by this instance or taken from the
     * cache. The cache is cleared on every call, so a list cannot carry over into a later dialog.
     */
    private boolean restoreCities() {
        if (cities == null) {
            cities = VerveApplication.getInstance().getCAPI().getCachedWSIForecastCitiesOnOrientation();
        }

        //reset cache
        VerveApplication.getInstance().getCAPI().setCachedWSIForecastCitiesOnOrientation(null);

        return cities != null;
    }

    // region onCreateDialog

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {

        // With nothing to show, dismiss and return the default dialog, because this method must
        // still return a non-null Dialog.
        if (!restoreCities()) {
            dismiss();

            return super.onCreateDialog(savedInstanceState);
        }

        final WsiForecastLocationActivity activity = (WsiForecastLocationActivity) getActivity();

        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        String[] list = new String[cities.size()];
        int i = 0;
        for (WsiForecastCity city : cities) {

            // The label is the city name, then the state and country code when they are non-empty,
            // each after ", "; for example "Paris" with an empty state and code "FR" gives "Paris,
            // FR".
            StringBuilder sb = new StringBuilder(city.getCityName());
            if (!TextUtils.isEmpty(city.getStateName())) {
                sb.append(", ").append(city.getStateName());
            }

            if (!TextUtils.isEmpty(city.getCountryCode())) {
                sb.append(", ").append(city.getCountryCode());
            }

            list[i++] = sb.toString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_location);
        builder.setItems(list, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // item is the tapped row index, which matches the city's position because list was
                // filled in the same iteration order.
                WsiForecastCity currentItem = cities.get(item);
                activity.onCitySelected(currentItem);
            }
        });

        return builder.create();
    }

    // endregion

    private List<WsiForecastCity> cities;
}
