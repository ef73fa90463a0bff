/*
 * Shows one swipeable page of preview parameters per ad unit and size pair, and offers an options
 * menu that edits, stores, enables or disables the parameters of the page being viewed. The field
 * initPosition is the single source of truth for the current page: it is set from the launch
 * intent, updated on every page selection, saved on pause and restored on resume. Each menu action
 * uses initPosition to look up the page's list adapter through the pager adapter's tag lookup, and
 * skips its work when that page view is not currently found. Per-page parameters come from
 * SettingsManager and are written back only by the apply-changes action.
 */
package com.garrotor.droid.lockerroom.v2.qapreview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.VerveOptionsMenu;
import com.garrotor.droid.lockerroom.common.VerveOptionsMenuListener;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.adpreview.AbstractPreviewParametersAdapter;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;

import java.util.ArrayList;
import java.util.Locale;

public class QAPreviewParametersActivity extends VerveFragmentActivity implements VerveOptionsMenuListener {

    /**
     * Intent extra key holding the page index to open first; read back in onVCreate with a default
     * of 0.
     */
    private static final String INIT_POSITION_KEY = "QAPreviewParametersActivity.initPosition";

    /**
     * The menu item ids are the ordinals of these constants, so onItemClicked compares the
     * received id against ordinal() values.
     */
    private enum OptionItems {
        ITEM_ADD,
        ITEM_SELECT_ALL,
        ITEM_UNSELECT_ALL,
        ITEM_REMOVE,
        ITEM_APPLY_CHANGES,
        ITEM_CLEAR_FIELDS,
        ITEM_TOGGLE_ENABLE_DISABLE,
        ITEM_MEDIATION_CHAIN
    }

    private ViewPager viewPager;

    private VerveOptionsMenu optionsMenu;
    private View menuImageView;

    private int initPosition;
    private QAPreviewParametersPagerAdapter pagerAdapter;
    private TextView currentNameText;

    /**
     * Builds the launch intent. initPos should be a valid page index, because the activity indexes
     * the pager adapter's list with it during setup.
     */
    public static Intent createIntent(Context ctx, int initPos) {
        Intent intent = new Intent(ctx, QAPreviewParametersActivity.class);
        intent.putExtra(INIT_POSITION_KEY, initPos);
        return intent;
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        setContentView(R.layout.qa_preview_parameters_activity);

        // The header text is set from this index straight away, but the pager itself is only moved
        // to it in onVResume through setCurrentItem.
        initPosition = getIntent().getIntExtra(INIT_POSITION_KEY, 0);

        viewPager = (ViewPager) findViewById(R.id.viewPager);

        pagerAdapter = new QAPreviewParametersPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        currentNameText = (TextView) findViewById(R.id.textLeft);
        // getCurrentAdUnitSizeName throws if initPosition is outside the list, for example when no
        // ad unit sizes are configured.
        currentNameText.setText(pagerAdapter.getCurrentAdUnitSizeName(initPosition));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps initPosition equal to the visible page so that menu actions and the toggle
                // label target this page.
                initPosition = position;

                currentNameText.setText(pagerAdapter.getCurrentAdUnitSizeName(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ((CssImageButton) findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setupOptionsMenu();

        menuImageView = findViewById(R.id.menuImage);
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the menu between shown and hidden on each tap of the menu icon.
                boolean isVisible = optionsMenu.isOptionsMenuVisible();

                optionsMenu.showOptionsMenu(!isVisible);

                // While the icon is visible, relabels and re-filters the items so the remove count
                // and the enable or disable label reflect the current page's selection and
                // setting.
                if (menuImageView.getVisibility() == View.VISIBLE) {
                    updateMenuItemTexts();
                    updateMenuItemVisibility();
                }
            }
        });
    }

    @Override
    protected void onVResume(boolean resumedAfterFullscreenAd) {
        super.onVResume(resumedAfterFullscreenAd);

        // refresh rebuilds the item list and, because getItemPosition returns POSITION_NONE,
        // recreates every page. Pages therefore reload their parameters, and setCurrentItem then
        // returns to the page that was saved in onVPause.
        pagerAdapter.refresh();
        viewPager.setCurrentItem(initPosition);
    }

    @Override
    protected void onVPause() {
        super.onVPause();

        // Captures the visible page so the rebuild in onVResume can restore it.
        initPosition = viewPager.getCurrentItem();
    }

    private void setupOptionsMenu() {
        // Menu item ids are the OptionItems ordinals. The toggle label is computed here from the
        // stored enabled flag of the page at initPosition.
        optionsMenu = new VerveOptionsMenu((ViewGroup) findViewById(R.id.optionsMenuParent), this);

        optionsMenu.addMenuItem(getString(R.string.ad_preview_parameters_add), OptionItems.ITEM_ADD.ordinal());
        optionsMenu.addMenuItem(getString(R.string.rich_push_menu_select_all), OptionItems.ITEM_SELECT_ALL.ordinal());
        optionsMenu.addMenuItem(getString(R.string.rich_push_menu_unselect_all), OptionItems.ITEM_UNSELECT_ALL.ordinal());
        optionsMenu.addMenuItem(getString(R.string.ad_preview_parameter_clear_fields), OptionItems.ITEM_CLEAR_FIELDS.ordinal());
        optionsMenu.addMenuItem(getString(R.string.ad_preview_parameter_remove), OptionItems.ITEM_REMOVE.ordinal());
        optionsMenu.addMenuItem(getString(R.string.ad_preview_apply_changes), OptionItems.ITEM_APPLY_CHANGES.ordinal());
        optionsMenu.addMenuItem(getToggleLabel(), OptionItems.ITEM_TOGGLE_ENABLE_DISABLE.ordinal());
        optionsMenu.addMenuItem(getString(R.string.qa_preview_mediation_chain), OptionItems.ITEM_MEDIATION_CHAIN.ordinal());
    }

    /**
     * itemId is the enum ordinal passed to addMenuItem.
     */
    @Override
    public void onItemClicked(int itemId) {
        // Each branch except add, toggle and mediation chain resolves the adapter of the visible
        // page first. A null result means the page view was not found, and the action is silently
        // skipped.
        if (itemId == OptionItems.ITEM_ADD.ordinal()) {
            showAddParameterDialog();
        } else if (itemId == OptionItems.ITEM_SELECT_ALL.ordinal()) {
            QAPreviewParametersAdapter itemAdapter = pagerAdapter.getCurrentAdunitItemAdapter(viewPager, initPosition);
            if (itemAdapter != null) {
                itemAdapter.selectAll();
            }
        } else if (itemId == OptionItems.ITEM_UNSELECT_ALL.ordinal()) {
            QAPreviewParametersAdapter itemAdapter = pagerAdapter.getCurrentAdunitItemAdapter(viewPager, initPosition);
            if (itemAdapter != null) {
                itemAdapter.unselectAll();
            }
        } else if (itemId == OptionItems.ITEM_REMOVE.ordinal()) {
            QAPreviewParametersAdapter itemAdapter = pagerAdapter.getCurrentAdunitItemAdapter(viewPager, initPosition);
            if (itemAdapter != null) {
                itemAdapter.deleteSelected();
            }
        } else if (itemId == OptionItems.ITEM_APPLY_CHANGES.ordinal()) {
            QAPreviewParametersAdapter itemAdapter = pagerAdapter.getCurrentAdunitItemAdapter(viewPager, initPosition);
            if (itemAdapter != null) {

                // Builds the full list to store: every visible label and value pair, followed by
                // two pairs that carry this page's ad unit and size under resource-string keys.
                ArrayList<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();

                for (AbstractPreviewParametersAdapter.AdParameterItem item : itemAdapter.getItems()) {
                    parameters.add(new Pair<String, String>(item.label, item.value));
                }

                String adUnit = itemAdapter.getAdUnit();
                String adUnitSize = itemAdapter.getAdUnitSize();

                parameters.add(new Pair<String, String>(getString(R.string.qa_preview_adunit), adUnit));
                parameters.add(new Pair<String, String>(getString(R.string.qa_preview_size), adUnitSize));

                // Hands the complete list to SettingsManager in a single call, so any edits made
                // in the list are kept only after this action runs.
                SettingsManager.getInstance().storeQAPreviewParameters(parameters, this);
            }
        } else if (itemId == OptionItems.ITEM_TOGGLE_ENABLE_DISABLE.ordinal()) {
            // Inverts the stored enabled flag for this unit and size. The toggle's label is
            // updated the next time updateMenuItemTexts runs.
            QAPreviewListAdapter.AdUnitItem adUnitItem = pagerAdapter.getAdUnitItem(initPosition);
            boolean currentValue = SettingsManager.getInstance().isQAPreviewAdUnitSizeEnabled(adUnitItem.adUnit, adUnitItem.size);
            SettingsManager.getInstance().setQAPreviewAdUnitSizeEnabled(adUnitItem.adUnit, adUnitItem.size, !currentValue);
        } else if (itemId == OptionItems.ITEM_CLEAR_FIELDS.ordinal()) {
            QAPreviewParametersAdapter itemAdapter = pagerAdapter.getCurrentAdunitItemAdapter(viewPager, initPosition);
            if (itemAdapter != null) {
                itemAdapter.clearAllFields();
            }
        } else if (itemId == OptionItems.ITEM_MEDIATION_CHAIN.ordinal()) {
            QAPreviewListAdapter.AdUnitItem adUnitItem = pagerAdapter.getAdUnitItem(initPosition);
            startActivity(QAPreviewMediationChainActivity.createAdUnitSizeIntent(this, adUnitItem.adUnit, adUnitItem.size));
        }
    }

    /**
     * With 3 rows selected, the remove item reads "<delete label> (3)". Locale.US keeps the digits
     * in ASCII.
     */
    private void updateMenuItemTexts() {
        QAPreviewParametersAdapter itemAdapter = pagerAdapter.getCurrentAdunitItemAdapter(viewPager, initPosition);

        if (itemAdapter != null) {
            String removeText = String.format(Locale.US, "%s (%d)", getString(R.string.rich_push_menu_delete), itemAdapter.getSelectedCount());
            optionsMenu.updateMenuItemText(removeText, OptionItems.ITEM_REMOVE.ordinal());
            optionsMenu.updateMenuItemText(getToggleLabel(), OptionItems.ITEM_TOGGLE_ENABLE_DISABLE.ordinal());
        }
    }

    /**
     * Reports the opposite of the current state: the disable label when the pair is enabled, and
     * the enable label when it is disabled.
     */
    private String getToggleLabel() {
        QAPreviewListAdapter.AdUnitItem adUnitItem = pagerAdapter.getAdUnitItem(initPosition);
        return SettingsManager.getInstance().isQAPreviewAdUnitSizeEnabled(adUnitItem.adUnit, adUnitItem.size)
                ? getString(R.string.qa_preview_adunit_disable) : getString(R.string.qa_preview_adunit_enable);
    }

    /**
     * Select all is hidden once every row is selected, which includes an empty list because 0
     * equals 0. Unselect all is shown only when at least one row is selected. Remove is shown
     * whenever the pager has any pages.
     */
    private void updateMenuItemVisibility() {
        QAPreviewParametersAdapter itemAdapter = pagerAdapter.getCurrentAdunitItemAdapter(viewPager, initPosition);

        if (itemAdapter != null) {
            int selectedCount = itemAdapter.getSelectedCount();
            optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_SELECT_ALL.ordinal(), itemAdapter.getItems().size() == selectedCount ? View.GONE : View.VISIBLE);
            optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_UNSELECT_ALL.ordinal(), selectedCount > 0 ? View.VISIBLE : View.GONE);
            optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_REMOVE.ordinal(), pagerAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void showAddParameterDialog() {
        View view = getLayoutInflater().inflate(R.layout.ad_preview_add_dialog, null);

        final EditText parameterLabel = (EditText) view.findViewById(R.id.parameterLabel);
        final EditText parameterValue = (EditText) view.findViewById(R.id.parameterValue);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setView(view);
        alertBuilder.setPositiveButton(getString(R.string.ad_preview_add), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String label = parameterLabel.getText().toString();
                String value = parameterValue.getText().toString();

                // A blank label is dropped without feedback, while an empty value is accepted as
                // "".
                if (!TextUtils.isEmpty(label)) {

                    if (value == null) {
                        value = "";
                    }

                    // The page is resolved when the add button is pressed, not when the dialog
                    // opens, so the new row goes to whichever page initPosition names at that
                    // moment.
                    QAPreviewParametersAdapter itemAdapter = pagerAdapter.getCurrentAdunitItemAdapter(viewPager, initPosition);
                    if (itemAdapter != null) {
                        itemAdapter.add(label, value);
                    }
                }
            }
        });

        alertBuilder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        alertBuilder.create().show();
    }

}
