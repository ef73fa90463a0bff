/*
 * Lists the stored ad unit sizes through QAPreviewListAdapter and opens a parameters screen for a
 * tapped row. An options menu offers selection, deletion and the global mediation chain screen.
 * Menu items use OptionItems ordinals as ids, and these ids tie setupOptionsMenu, onItemClicked
 * and the update methods together. Each tap on the menu button recomputes the delete label and
 * item visibility from the adapter's current selection. The list is reloaded from settings on
 * every resume, so changes made in child screens show up on return.
 */
package com.garrotor.droid.lockerroom.v2.qapreview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.VerveOptionsMenu;
import com.garrotor.droid.lockerroom.common.VerveOptionsMenuListener;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;

import java.util.Locale;

public class QAPreviewActivity extends VerveFragmentActivity implements VerveOptionsMenuListener {

    /**
     * Ordinals act as menu item ids everywhere through ordinal(), so reordering constants stays
     * consistent. The shown order comes from the addMenuItem calls, not from this enum.
     */
    private enum OptionItems {
        ITEM_SELECT_ALL,
        ITEM_UNSELECT_ALL,
        ITEM_DELETE,
        ITEM_DELETE_ALL,
        ITEM_MEDIATION_CHAIN
    }

    private QAPreviewListAdapter adapter;
    private VerveOptionsMenu optionsMenu;
    private View menuImageView;

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        setContentView(R.layout.qa_preview_activity);

        ListView listView = (ListView) findViewById(R.id.adunitList);
        adapter = new QAPreviewListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the list position is passed to identify the row for the parameters screen.
                Intent intent = QAPreviewParametersActivity.createIntent(QAPreviewActivity.this, position);
                startActivity(intent);
            }
        });

        ((TextView)findViewById(R.id.textLeft)).setText(getString(R.string.qa_preview_settings));
        ((CssImageButton)findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must run before the menu button can be tapped, because its listener dereferences
        // optionsMenu.
        setupOptionsMenu();

        menuImageView = findViewById(R.id.menuImage);
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the menu either way. The refresh below runs on every tap while the
                // button is visible, including the tap that hides the menu.
                boolean isVisible = optionsMenu.isOptionsMenuVisible();
                optionsMenu.showOptionsMenu(!isVisible);
                if (menuImageView.getVisibility() == View.VISIBLE) {
                    updateDeleteMenuText();
                    updateMenuVisibility();
                }
            }
        });
    }

    private void setupOptionsMenu() {
        optionsMenu = new VerveOptionsMenu((ViewGroup) findViewById(R.id.optionsMenuParent), this);
        // Added first so it is listed at the top, even though its enum constant is last.
        optionsMenu.addMenuItem(getString(R.string.qa_preview_global_mediation_chain), OptionItems.ITEM_MEDIATION_CHAIN.ordinal());
        optionsMenu.addMenuItem(getString(R.string.rich_push_menu_select_all), OptionItems.ITEM_SELECT_ALL.ordinal());
        optionsMenu.addMenuItem(getString(R.string.rich_push_menu_unselect_all), OptionItems.ITEM_UNSELECT_ALL.ordinal());
        optionsMenu.addMenuItem(getString(R.string.rich_push_menu_delete), OptionItems.ITEM_DELETE.ordinal());
        optionsMenu.addMenuItem(getString(R.string.qa_preview_adunit_parameters_delete_all), OptionItems.ITEM_DELETE_ALL.ordinal());
    }


    @Override
    public void onItemClicked(int id) {
        if (id == OptionItems.ITEM_SELECT_ALL.ordinal()) {
            adapter.selectAll();
        } else if (id == OptionItems.ITEM_UNSELECT_ALL.ordinal()) {
            adapter.unselectAll();
        } else if (id == OptionItems.ITEM_DELETE.ordinal()) {
            // Both delete actions also remove the sizes from SettingsManager, not just from the
            // visible list.
            adapter.deleteSelected();
        } else if (id == OptionItems.ITEM_DELETE_ALL.ordinal()) {
            adapter.deleteAll();
        } else if (id == OptionItems.ITEM_MEDIATION_CHAIN.ordinal()) {
            startActivity(QAPreviewMediationChainActivity.createGlobalMediationChainInten(this));
        }
    }

    private void updateDeleteMenuText() {
        // Locale.US keeps the count in ASCII digits. With three rows checked the label becomes the
        // delete string followed by " (3)".
        String menuItemText = String.format(Locale.US,"%s (%d)", getString(R.string.rich_push_menu_delete), adapter.getSelectedCount());
        optionsMenu.updateMenuItemText(menuItemText, OptionItems.ITEM_DELETE.ordinal());
    }

    private void updateMenuVisibility() {
        int selectedCount = adapter.getSelectedCount();
        // Select all is hidden when every row is selected, which includes an empty list (0 == 0).
        // Unselect all shows only with at least one selection. Both delete items show whenever the
        // list has rows, even with nothing selected.
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_SELECT_ALL.ordinal(), (adapter.getCount() == selectedCount) ? View.GONE : View.VISIBLE);
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_UNSELECT_ALL.ordinal(), selectedCount > 0 ? View.VISIBLE : View.GONE);
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_DELETE.ordinal(), adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_DELETE_ALL.ordinal(), adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onVResume(boolean afterFullscreenAd) {
        super.onVResume(afterFullscreenAd);
        // Rebuilds rows from settings, which also clears all checkbox selections, since fresh
        // items start unselected.
        adapter.refreshItems();
    }
}
