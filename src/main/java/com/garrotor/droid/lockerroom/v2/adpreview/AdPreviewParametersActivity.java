/*
 * Screen for editing the stored ad preview parameters. onVCreate loads them into an
 * AdPreviewParametersAdapter for the list and builds an options menu whose item ids are
 * OptionItems ordinals. Menu clicks arrive at onItemClicked, which passes edits to the adapter.
 * Only the apply action copies the adapter's label/value pairs back to SettingsManager, so list
 * edits are not stored until then. Opening the menu recomputes the remove count, the preview
 * on/off label and which selection items are visible from the adapter's current state.
 */
package com.garrotor.droid.lockerroom.v2.adpreview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.VerveOptionsMenu;
import com.garrotor.droid.lockerroom.common.VerveOptionsMenuListener;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;

import java.util.ArrayList;
import java.util.Locale;

public class AdPreviewParametersActivity extends VerveFragmentActivity implements VerveOptionsMenuListener {

	/**
	 * The ordinals serve as menu item ids, so reordering the constants changes the ids. The order
	 * shown on screen follows the addMenuItem calls in initOptionsMenu instead.
	 */
	private enum OptionItems {
		ITEM_ADD,
		ITEM_SELECT_ALL,
		ITEM_UNSELECT_ALL,
		ITEM_REMOVE,
		ITEM_APPLY_CHANGES,
		ITEM_TOGGLE_AD_PREVIEW,
		ITEM_CLEAR_FIELDS,
	}

	private AdPreviewParametersAdapter parametersAdapter;
	private VerveOptionsMenu optionsMenu;
	private View menuImage;

	@Override
	protected void onVCreate(Bundle savedInstanceState) {
		super.onVCreate(savedInstanceState);
		setContentView(R.layout.ad_preview_parameter_activity);

		ListView parametersList = (ListView) findViewById(R.id.parametersList);
		parametersAdapter = new AdPreviewParametersAdapter(this);
		// initialize runs before setAdapter so the first layout already holds the stored rows;
		// initialize itself does not notify the list.
		parametersAdapter.initialize();
		parametersList.setAdapter(parametersAdapter);

		final TextView textLeft = (TextView) findViewById(R.id.textLeft);
		textLeft.setText(getString(R.string.ad_preview_parameters));

		final CssImageButton backButton = (CssImageButton) findViewById(R.id.button_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		initOptionsMenu();

		menuImage = findViewById(R.id.menuImage);
		menuImage.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				boolean visible = optionsMenu.isOptionsMenuVisible();
				optionsMenu.showOptionsMenu(!visible);

				// The menu text and visibility are refreshed here because checking a row only
				// updates its item and never touches the menu.
				if (menuImage.getVisibility() == View.VISIBLE) {
					updateMenuItemsText();
					updateMenuItemsVisibility();
				}
			}
		});
	}

	private void initOptionsMenu() {
		// Attaches the menu to optionsMenuParent and has it report clicks back to this activity
		// through onItemClicked.
		optionsMenu = new VerveOptionsMenu((ViewGroup) findViewById(R.id.optionsMenuParent), this);
		optionsMenu.addMenuItem(getString(R.string.ad_preview_parameters_add), OptionItems.ITEM_ADD.ordinal());
		optionsMenu.addMenuItem(getString(R.string.rich_push_menu_select_all), OptionItems.ITEM_SELECT_ALL.ordinal());
		optionsMenu.addMenuItem(getString(R.string.rich_push_menu_unselect_all), OptionItems.ITEM_UNSELECT_ALL.ordinal());
		optionsMenu.addMenuItem(getString(R.string.ad_preview_parameter_clear_fields), OptionItems.ITEM_CLEAR_FIELDS.ordinal());
		optionsMenu.addMenuItem(getString(R.string.ad_preview_parameter_remove), OptionItems.ITEM_REMOVE.ordinal());
		optionsMenu.addMenuItem(getString(R.string.ad_preview_apply_changes), OptionItems.ITEM_APPLY_CHANGES.ordinal());
		// The label reflects the setting at creation time; updateMenuItemsText replaces it each
		// time the menu opens.
		optionsMenu.addMenuItem(getAdPreviewToggleText(), OptionItems.ITEM_TOGGLE_AD_PREVIEW.ordinal());
	}

	@Override
	public void onItemClicked(int id) {
		if (id == OptionItems.ITEM_ADD.ordinal()) {
			showAddParameterDialog();
		} else if (id == OptionItems.ITEM_SELECT_ALL.ordinal()) {
			parametersAdapter.selectAll();
		} else if (id == OptionItems.ITEM_UNSELECT_ALL.ordinal()) {
			parametersAdapter.unselectAll();
		} else if (id == OptionItems.ITEM_REMOVE.ordinal()) {
			parametersAdapter.deleteSelected();
		} else if (id == OptionItems.ITEM_APPLY_CHANGES.ordinal()) {
			// Copies the pairs in list order, empty values included, into new Pair objects instead
			// of handing over the adapter's items.
			ArrayList<Pair<String, String>> paramsToStore = new ArrayList<Pair<String, String>>();

			for (AdPreviewParametersAdapter.AdParameterItem item : parametersAdapter.getItems()) {
				paramsToStore.add(new Pair<String, String>(item.label, item.value));
			}

			SettingsManager.getInstance().storeAdPreviewParameters(paramsToStore);
		} else if (id == OptionItems.ITEM_TOGGLE_AD_PREVIEW.ordinal()) {
			// Reads the stored preview flag and saves its inverse before calling
			// handleAdPreviewButton.
			boolean wasEnabled = SettingsManager.getInstance().isAdPreviewEnabled();
			SettingsManager.getInstance().setAdPreviewEnabled(!wasEnabled);
			handleAdPreviewButton();
		} else if (id == OptionItems.ITEM_CLEAR_FIELDS.ordinal()) {
			parametersAdapter.clearAllFields();
		}
	}

	private void updateMenuItemsText() {
		// Locale.US keeps the count in ASCII digits. With 3 rows checked, the item reads as the
		// delete string followed by " (3)".
		String removeString = String.format(Locale.US, "%s (%d)", getString(R.string.rich_push_menu_delete), parametersAdapter.getSelectedCount());
		optionsMenu.updateMenuItemText(removeString, OptionItems.ITEM_REMOVE.ordinal());
		optionsMenu.updateMenuItemText(getAdPreviewToggleText(), OptionItems.ITEM_TOGGLE_AD_PREVIEW.ordinal());
	}

	private String getAdPreviewToggleText() {
		return SettingsManager.getInstance().isAdPreviewEnabled() ? getString(R.string.ad_preview_turn_off) : getString(R.string.ad_preview_turn_on);
	}

	private void updateMenuItemsVisibility() {
		int checkedCount = parametersAdapter.getSelectedCount();
		// Select all is hidden once every row is checked, which also hides it for an empty list (0
		// == 0). Unselect all shows only when at least one row is checked. Remove shows whenever
		// any row exists.
		optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_SELECT_ALL.ordinal(), parametersAdapter.getCount() == checkedCount ? View.GONE : View.VISIBLE);
		optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_UNSELECT_ALL.ordinal(), checkedCount > 0 ? View.VISIBLE : View.GONE);
		optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_REMOVE.ordinal(), parametersAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
	}

	private void showAddParameterDialog() {
		// Inflated without a parent because the dialog supplies the container through setView.
		final View dialogView = getLayoutInflater().inflate(R.layout.ad_preview_add_dialog, null);
		final EditText labelEdit = (EditText) dialogView.findViewById(R.id.parameterLabel);
		final EditText valueEdit = (EditText) dialogView.findViewById(R.id.parameterValue);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogView);
		builder.setPositiveButton(getString(R.string.ad_preview_add), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String label = labelEdit.getText().toString();
				String value = valueEdit.getText().toString();

				// An empty label is dropped without notice. The value may be empty and is then
				// added as "".
				if (!TextUtils.isEmpty(label)) {
					parametersAdapter.add(label, value == null ? "" : value);
				}
			}
		});
		builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

}
