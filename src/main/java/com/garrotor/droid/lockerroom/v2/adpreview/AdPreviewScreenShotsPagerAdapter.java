/*
 * Supplies one page per .jpg-named file in the screenshots folder, each page an inflated view with
 * the file name and its image. refresh rebuilds the name list from disk. Because getItemPosition
 * reports every old page as gone, the ViewPager then destroys and re-creates all pages. The page
 * view is also the key object, which isViewFromObject and destroyItem rely on.
 */
package com.garrotor.droid.lockerroom.v2.adpreview;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link PagerAdapter} showing the ad preview screenshots, one per page
 */
public class AdPreviewScreenShotsPagerAdapter extends PagerAdapter {

    private List<String> fileNames = new ArrayList<>();

    /**
     * Null when the folder could not be made, which leaves the list empty.
     */
    private String folderPath;

    public AdPreviewScreenShotsPagerAdapter() {
        folderPath = AdPreviewScreenShotsAdapter.createScreenShootsFolder();
        refresh();
    }

    public void refresh() {
        if (!TextUtils.isEmpty(folderPath)) {
            List<String> items = new ArrayList<>();
            File folder = new File(folderPath);
            File[] fileList = folder.listFiles(new AdPreviewScreenShotsAdapter.JpgFileFilter());
            if(fileList != null) {
                for (File file : fileList) {
                    Logger.logDebug("Ad Preview Jpg filename found: " + file.getName());
                    items.add(file.getName());
                }
            }
            fileNames.clear();
            fileNames = items;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return fileNames.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop every existing page on notifyDataSetChanged, so a
        // deleted or replaced file is not left on screen.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Parcelable saveState() {
        // No adapter state is saved; the page list is rebuilt from disk on each refresh.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // Do nothing
    }

    @Override
    public void startUpdate(ViewGroup collection) {
        //No-op
    }

    @Override
    public void finishUpdate(ViewGroup collection) {
        //No-op
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object object) {
        Logger.logDebug("AdPreviewScreenShotAdapter - destroyItem - position:"+position);
        // The object is the ViewGroup that instantiateItem returned.
        collection.removeView((ViewGroup) object);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        Context ctx = collection.getContext();
        String fileName = fileNames.get(position);
        // Inflated without a parent and added by hand below, because the pager expects
        // instantiateItem to attach the page to the collection.
        ViewGroup layout = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.ad_preview_screenshots_pager_item, null);
        TextView textView = layout.findViewById(R.id.fileNameText);
        textView.setText(fileName);
        ImageView image = layout.findViewById(R.id.screenshotImage);
        String imagePath = folderPath + File.separator + fileName;
        File file = new File(imagePath);
        // If the file is missing, the page's image stays empty but the page still shows its name.
        if (file.exists()) {
            image.setImageURI(Uri.fromFile(file));
        }
        collection.addView(layout);
        return layout;
    }
}
