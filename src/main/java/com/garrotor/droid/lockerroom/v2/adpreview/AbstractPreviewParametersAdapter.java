/*
 * Backs a ListView of editable label/value rows. initialize fills the item list from the
 * subclass's getPreviewParameters, and getView binds each row's label, value field and checkbox to
 * one AdParameterItem, so edits flow straight back into that item. The bulk operations (select,
 * unselect, delete selected, clear values) change the same list and then call notifyDataSetChanged
 * so the visible rows rebind. initialize must run before the adapter is shown, and calling it
 * again appends the source pairs a second time. getItems returns the live list, so callers see
 * every edit already made in the rows.
 */
package com.garrotor.droid.lockerroom.v2.adpreview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractPreviewParametersAdapter extends BaseAdapter {

	/**
	 * Held only around the append in add.
	 */
	private final Object lock = new Object();

	private Context context;
	private boolean checkboxVisible = true;
	private ArrayList<AdParameterItem> items = new ArrayList<AdParameterItem>();

	/**
	 * Mutable row model that the row views write into directly. Because equals is not overridden,
	 * deleteSelected matches instances by identity, so two rows with the same label and value are
	 * still removed independently.
	 */
	public static class AdParameterItem {
		public String label;
		public String value;
		public boolean isChecked;

		public AdParameterItem(String label, String value) {
			this.label = label;
			this.value = value;
		}
	}

	/**
	 * Cached child views of one inflated row, stored as the row's tag so recycled rows skip
	 * findViewById. watcher remembers the listener attached to value so it can be detached when
	 * the row is rebound.
	 */
	private static class ViewHolder {
		TextView label;
		EditText value;
		CheckBox checkBox;
		TextWatcher watcher;
	}

	public AbstractPreviewParametersAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Appends, without clearing first, one item per source pair, in source order and unchecked.
	 */
	public void initialize() {
		ArrayList<Pair<String, String>> params = getPreviewParameters();

		for (Pair<String, String> param : params) {
			items.add(new AdParameterItem(param.first, param.second));
		}
	}

	protected abstract ArrayList<Pair<String, String>> getPreviewParameters();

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
		// The ID is just the position, so IDs shift for later rows after a deletion.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		final AdParameterItem item = items.get(position);

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.ad_preview_parameters_item, parent, false);
			viewHolder.label = (TextView) convertView.findViewById(R.id.parameterLabel);
			viewHolder.value = (EditText) convertView.findViewById(R.id.parameterValue);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.message_checkbox);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// A recycled view still carries the watcher of its previous item
		if (viewHolder.watcher != null) {
			viewHolder.value.removeTextChangedListener(viewHolder.watcher);
		}

		viewHolder.label.setText(item.label);
		viewHolder.value.setText(item.value);
		// Writes the field's final text back to the item at this row's position. setText above
		// runs before this watcher is attached, so binding a row does not cause a write.
		viewHolder.watcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void afterTextChanged(Editable s) {
				AbstractPreviewParametersAdapter.this.items.get(position).value = s.toString();
			}
		};
		viewHolder.value.addTextChangedListener(viewHolder.watcher);

		viewHolder.checkBox.setVisibility(checkboxVisible ? View.VISIBLE : View.GONE);
		// The listener is cleared first so that setChecked does not fire the previous item's
		// listener and copy this row's state into that item.
		viewHolder.checkBox.setOnCheckedChangeListener(null);
		viewHolder.checkBox.setChecked(item.isChecked);
		viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.isChecked = isChecked;
			}
		});

		return convertView;
	}

	/**
	 * Appends at the end and refreshes the list. Labels are not checked for duplicates.
	 */
	public void add(String label, String value) {
		synchronized (lock) {
			items.add(new AdParameterItem(label, value));
		}
		notifyDataSetChanged();
	}

	public void selectAll() {
		setAllChecked(true);
	}

	public void unselectAll() {
		setAllChecked(false);
	}

	/**
	 * Checked items are gathered first because removing inside the for-each over items would throw
	 * ConcurrentModificationException. For example, items A (checked), B and C (checked) leave
	 * only B.
	 */
	public void deleteSelected() {
		List<AdParameterItem> ads = new ArrayList<AdParameterItem>();

		for (AdParameterItem item : items) {
			if (item.isChecked) {
				ads.add(item);
			}
		}

		items.removeAll(ads);
		notifyDataSetChanged();
	}

	/**
	 * Sets isChecked to show on every item, then rebinds so the checkboxes match.
	 */
	private void setAllChecked(boolean show) {
		for (AdParameterItem item : items) {
			item.isChecked = show;
		}
		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		int count = 0;

		for (AdParameterItem item : items) {
			if (item.isChecked) {
				count++;
			}
		}

		return count;
	}

	public ArrayList<AdParameterItem> getItems() {
		return items;
	}

	/**
	 * Empties every value but keeps labels and checked state. On rebind each visible field shows
	 * "" while its old watcher is detached, so nothing is written back.
	 */
	public void clearAllFields() {
		Iterator<AdParameterItem> iterator = items.iterator();
		while (iterator.hasNext()) {
			AdParameterItem param = iterator.next();
			param.value = "";
		}
		notifyDataSetChanged();
	}

}
