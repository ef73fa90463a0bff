/*
 * Backs the QA preview list with one row for each non-empty preview size of four ad unit types,
 * read from SettingsManager. Each row has a selection flag kept only in memory and an enabled flag
 * that is written to SettingsManager as soon as its switch is toggled. refreshItems rebuilds every
 * row and drops selection state. The delete methods remove sizes from settings and from the list
 * before notifying the view.
 */
package com.garrotor.droid.lockerroom.v2.qapreview;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.managers.SettingsManager;

import java.util.ArrayList;
import java.util.List;

class QAPreviewListAdapter extends BaseAdapter {

    /**
     * Row models in display order; a row's index here is also its item id.
     */
    private ArrayList<AdUnitItem> items = new ArrayList<AdUnitItem>();

    public QAPreviewListAdapter() {
        refreshItems();
    }

    private void loadAdUnits() {
        // Rows are grouped by ad unit in this fixed order, then follow the order SettingsManager
        // returns sizes in. Empty size strings never get a row.
        for (String adUnit : new String[]{"banner", "inter", "tinter", "splash"}) {
            for (String previewSize : SettingsManager.getInstance().getAdunitSizes(adUnit)) {
                if (!TextUtils.isEmpty(previewSize)) {
                    boolean isEnabled = SettingsManager.getInstance().isQAPreviewAdUnitSizeEnabled(adUnit, previewSize);
                    items.add(new AdUnitItem(adUnit, previewSize, isEnabled));
                }
            }
        }
    }

    public void refreshItems() {
        // Clearing first avoids duplicate rows, because loadAdUnits only appends.
        items.clear();
        loadAdUnits();
        notifyDataSetChanged();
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
        // Final so the listeners below capture this row's item rather than whatever item the
        // recycled view showed before.
        final AdUnitItem item = items.get(position);
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.qa_preview_item, parent, false);
            vh.checkBox = (CheckBox) convertView.findViewById(R.id.adUnit_checkbox);
            vh.adUnitName = (TextView) convertView.findViewById(R.id.adunit_textview);
            vh.switchButton = (Switch) convertView.findViewById(R.id.adunit_switch_button);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        vh.adUnitName.setText(String.format("%s %s", item.adUnit, item.size));
        // detach the listener of a recycled row so it does not change the previous item
        vh.checkBox.setOnCheckedChangeListener(null);
        vh.checkBox.setChecked(item.selected);
        vh.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Selection stays in memory only; the activity reads it through getSelectedCount.
                item.selected = isChecked;
            }
        });

        // The old listener is removed before setChecked. Otherwise restoring the state would write
        // the previous item's enabled flag to SettingsManager.
        vh.switchButton.setOnCheckedChangeListener(null);
        vh.switchButton.setChecked(item.enabled);
        vh.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.enabled = isChecked;
                SettingsManager.getInstance().setQAPreviewAdUnitSizeEnabled(item.adUnit, item.size, item.enabled);
            }
        });

        return convertView;
    }

    public void selectAll() {
        setAllSelected(true);
    }

    public void unselectAll() {
        setAllSelected(false);
    }

    public void deleteSelected() {
        List<AdUnitItem> itemsToRemove = new ArrayList<AdUnitItem>();
        // Collects the rows first and removes them after the loop, because removing from items
        // inside a for-each over it would throw ConcurrentModificationException.
        for (AdUnitItem item : items) {
            if (item.selected) {
                itemsToRemove.add(item);
                SettingsManager.getInstance().removeQAAdUnitSize(item.adUnit, item.size);
            }
        }
        items.removeAll(itemsToRemove);
        notifyDataSetChanged();
    }

    private void setAllSelected(boolean select) {
        for (AdUnitItem item : items) {
            item.selected = select;
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        int count = 0;
        for (AdUnitItem item : items) {
            if (item.selected) {
                count ++;
            }
        }
        return count;
    }

    private static class ViewHolder {
        public CheckBox checkBox;
        public TextView adUnitName;
        public Switch switchButton;
    }

    static class AdUnitItem {
        String adUnit;
        String size;

        /**
         * Starts false for every new item and is never persisted.
         */
        boolean selected;
        boolean enabled;

        AdUnitItem(String adUnit, String size, boolean enabled) {
            this.adUnit = adUnit;
            this.size = size;
            this.enabled = enabled;
        }
    }

    /**
     * Returns the live list, not a copy, so caller changes alter the rows without notifying the
     * view.
     */
    public ArrayList<AdUnitItem> getItems() {
        return items;
    }

    public void deleteAll() {
        for (AdUnitItem item : items) {
            // Each size is removed from settings before the list is cleared; after this,
            // refreshItems loads nothing for these sizes.
            SettingsManager.getInstance().removeQAAdUnitSize(item.adUnit, item.size);
        }
        items.clear();
        notifyDataSetChanged();
    }
}
