/*
 * Supplies the parameter rows for one ad unit and size pair. It reads the stored pairs from
 * SettingsManager and hides the entries keyed "size" and "adunit", which the activity instead
 * re-adds from getAdUnit and getAdUnitSize when it stores changes.
 */
package com.garrotor.droid.lockerroom.v2.qapreview;

import android.content.Context;
import android.util.Pair;

import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.adpreview.AbstractPreviewParametersAdapter;

import java.util.ArrayList;

public class QAPreviewParametersAdapter extends AbstractPreviewParametersAdapter {

    private String adUnit;
    private String adUnitSize;

    public QAPreviewParametersAdapter(Context context, String adUnit, String adUnitSize) {
        super(context);

        this.adUnit = adUnit;
        this.adUnitSize = adUnitSize;
    }

    @Override
    protected ArrayList<Pair<String, String>> getPreviewParameters() {
        // The returned list is modified in place below.
        ArrayList<Pair<String, String>> keyValuePairs = SettingsManager.getInstance().getAQPreviewParameters(adUnit, adUnitSize);

        // "size" and "adunit" entries are not shown in the list
        ArrayList<Pair<String, String>> toInvisible = new ArrayList<Pair<String, String>>();

        // Matches are collected first and removed in a second pass, so removals never shift the
        // indices the loop is still walking.
        for (int i = 0, size = keyValuePairs.size(); i < size; i++) {
            Pair<String, String> keyValue = keyValuePairs.get(i);

            if ("size".equals(keyValue.first) || "adunit".equals(keyValue.first)) {
                toInvisible.add(keyValue);
            }
        }

        // For example, ("size","320x50"), ("foo","1"), ("adunit","banner") becomes just
        // ("foo","1"). Pair equality compares contents, so each remove call drops one matching
        // element.
        for (Pair<String, String> keyValue : toInvisible) {
            keyValuePairs.remove(keyValue);
        }

        return keyValuePairs;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public String getAdUnitSize() {
        return adUnitSize;
    }

}
