/*
 * Builds one pager page per configured ad unit and size, each page holding a ListView backed by
 * its own QAPreviewParametersAdapter. Pages are tagged with their position so that the activity
 * can later find the visible page's adapter by tag. refresh reloads the item list from
 * SettingsManager, and since getItemPosition returns POSITION_NONE, every page is then rebuilt.
 * Pager state is not saved; the activity restores the position itself.
 */
package com.garrotor.droid.lockerroom.v2.qapreview;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;

import java.util.ArrayList;
import java.util.List;

public class QAPreviewParametersPagerAdapter extends PagerAdapter {

    private static final String PAGE_TAG_PREFIX = "QAPraviewParametersPage_";

    /**
     * Page order follows the fixed unit order in loadAdUnitItems, then the order of sizes within
     * each unit.
     */
    private List<QAPreviewListAdapter.AdUnitItem> adUnitItems = new ArrayList<QAPreviewListAdapter.AdUnitItem>();

    public QAPreviewParametersPagerAdapter() {
        refresh();
    }

    public void refresh() {
        adUnitItems.clear();

        loadAdUnitItems();

        notifyDataSetChanged();
    }

    private void loadAdUnitItems() {

        // For example, if banner returns sizes "320x50" and "", it contributes one page, "banner
        // 320x50", because empty sizes are skipped.
        String[] adUnitArr = new String[]{"banner", "inter", "tinter", "splash"};

        for (String adUnit : adUnitArr) {

            for (String adUnitSize : SettingsManager.getInstance().getAdunitSizes(adUnit)) {
                if (!TextUtils.isEmpty(adUnitSize)) {

                    adUnitItems.add(new QAPreviewListAdapter.AdUnitItem(adUnit, adUnitSize, SettingsManager.getInstance().isQAPreviewAdUnitSizeEnabled(adUnit, adUnitSize)));
                }
            }
        }
    }

    @Override
    public int getCount() {
        return adUnitItems.size();
    }

    // Pages are always recreated after notifyDataSetChanged()
    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE for every page makes notifyDataSetChanged destroy and
        // reinstantiate them all, which discards any unsaved row edits.
        return POSITION_NONE;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public void finishUpdate(ViewGroup container) {
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Logger.logDebug("QAPreviewParametersPagerAdapter - destroyItem - position:" + position);
        container.removeView((ViewGroup) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        Context context = container.getContext();

        // A new adapter is created and initialized for each instantiation, so a recreated page
        // always starts from the stored parameters.
        QAPreviewListAdapter.AdUnitItem adUnitItem = adUnitItems.get(position);

        QAPreviewParametersAdapter itemAdapter = new QAPreviewParametersAdapter(context, adUnitItem.adUnit, adUnitItem.size);
        itemAdapter.initialize();

        ViewGroup pageView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.qa_preview_parameter_pager_item, null);

        ListView listView = (ListView) pageView.findViewById(R.id.parametersList);

        listView.setAdapter(itemAdapter);

        // This tag lets getCurrentAdunitItemAdapter locate the page with findViewWithTag.
        pageView.setTag(getPageTag(position));

        container.addView(pageView);
        return pageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key object that instantiateItem returns.
        return view == object;
    }

    public String getCurrentAdUnitSizeName(int position) {
        QAPreviewListAdapter.AdUnitItem adUnitItem = adUnitItems.get(position);
        return String.format("%s %s", adUnitItem.adUnit, adUnitItem.size);
    }

    /**
     * Returns null when the page at that position is not currently attached to the pager or has no
     * parameters list.
     */
    public QAPreviewParametersAdapter getCurrentAdunitItemAdapter(ViewPager viewPager, int initPosition) {
        View view = viewPager.findViewWithTag(getPageTag(initPosition));

        if (view != null) {
            ListView listView = (ListView) view.findViewById(R.id.parametersList);

            if (listView != null) {
                return (QAPreviewParametersAdapter) listView.getAdapter();
            }
        }

        return null;
    }

    /**
     * position must be in 0..getCount()-1; ArrayList.get throws otherwise.
     */
    public QAPreviewListAdapter.AdUnitItem getAdUnitItem(int position) {
        return adUnitItems.get(position);
    }

    private String getPageTag(int position) {
        return PAGE_TAG_PREFIX + position;
    }
}
