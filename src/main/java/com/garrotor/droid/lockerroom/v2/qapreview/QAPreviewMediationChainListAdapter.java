/*
 * Builds the ad network list from the comma-separated ad_mediation_chain preference and shows a
 * switch for each network. Each switch reads and writes SettingsManager in either the global chain
 * or one ad unit size's chain, as fixed by isGlobal in the two-argument constructor. That
 * constructor is the only place the list is loaded. The no-argument constructor leaves it empty
 * with global mode off.
 */
package com.garrotor.droid.lockerroom.v2.qapreview;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.ads.VerveAdUtils;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

import java.util.ArrayList;

class QAPreviewMediationChainListAdapter extends BaseAdapter {

    private ArrayList<MediationChainItem> items = new ArrayList<MediationChainItem>();
    private String adUnit;
    private String adUnitSize;
    private boolean isGlobal;

    /**
     * Leaves items empty and isGlobal false, so getCount returns 0 and nothing is shown.
     */
    public QAPreviewMediationChainListAdapter() {
    }

    public QAPreviewMediationChainListAdapter(String adUnit, String adUnitSize) {
        this.adUnit = adUnit;
        this.adUnitSize = adUnitSize;
        isGlobal = TextUtils.isEmpty(adUnit) && TextUtils.isEmpty(adUnitSize);
        loadMediationChain();
    }

    private void loadMediationChain() {
        UserPreferences up = VerveApplication.getInstance().getCAPI().getUserPreferences();
        String mediationChain = up.getValue("ad_mediation_chain", "");
        // Splits on commas together with any whitespace around them: "a , b,,c" gives "a", "b", ""
        // and "c". Empty entries, including the single one from an empty preference, are skipped
        // below.
        String[] adMediationNetworks = mediationChain.split("\\s*,\\s*");
        for (String adNetwork : adMediationNetworks) {
            if (!TextUtils.isEmpty(adNetwork)) {
                items.add(new MediationChainItem(adNetwork, isNetworkEnabled(adNetwork)));
            }
        }

        // Receives the raw split array, empty entries included. When that network is missing, it
        // is inserted at index 0, so it always appears first.
        if (!VerveAdUtils.isVerveAdInChain(adMediationNetworks)) { // if verve is not in chain, add it on 0 position
            items.add(0, new MediationChainItem("verve", isNetworkEnabled("verve")));
        }
    }

    /**
     * Per-size lookups use the adUnit and adUnitSize stored by the constructor.
     */
    private boolean isNetworkEnabled(String adNetwork) {
        return isGlobal
                ? SettingsManager.getInstance().isQAPreviewGlobalAdNetworkEnabledInChain(adNetwork)
                : SettingsManager.getInstance().isQAPreviewAdNetworkEnabledInChain(adUnit, adUnitSize, adNetwork);
    }

    private void setNetworkEnabled(String adNetwork, boolean enabled) {
        if (isGlobal) {
            SettingsManager.getInstance().setQAPreviewGlobalEnabledInChain(adNetwork, enabled);
        } else {
            SettingsManager.getInstance().setQAPreviewEnabledInChain(adUnit, adUnitSize, adNetwork, enabled);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // Final so the switch listener updates this row's item, not the item a recycled view
        // showed earlier.
        final MediationChainItem item = items.get(position);
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.qa_preview_mediation_chain_item, parent, false);
            vh.adNetwork = (TextView) convertView.findViewById(R.id.adnetwork_textview);
            vh.switchButton = (Switch) convertView.findViewById(R.id.adnetwork_switch_button);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        vh.adNetwork.setText(item.adNetwork);

        // detach the listener of a recycled row so it does not change the previous item
        vh.switchButton.setOnCheckedChangeListener(null);
        vh.switchButton.setChecked(item.enabled);
        vh.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.enabled = isChecked;
                // Persists immediately on every toggle; there is no separate save step.
                setNetworkEnabled(item.adNetwork, item.enabled);
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        public TextView adNetwork;
        public Switch switchButton;
    }

    private static class MediationChainItem {
        String adNetwork;
        /**
         * Read from settings when the list loads, then kept in step with the switch.
         */
        boolean enabled;

        MediationChainItem(String adNetwork, boolean enabled) {
            this.adNetwork = adNetwork;
            this.enabled = enabled;
        }
    }
}
