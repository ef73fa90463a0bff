/*
 * Lists the .jpg-named files in a screenshots folder on external storage and binds each one to a
 * row with its name, its image and a selection checkbox. The constructor finds or creates the
 * folder once, and refresh then rebuilds the item list from disk. Each rebuild makes fresh items,
 * so a selection lasts only until the next refresh. Selection is stored on the ScreenShotItem
 * objects, which the checkbox listener, the select methods, getSelectedCount and deleteSelected
 * all share.
 */
package com.garrotor.droid.lockerroom.v2.adpreview;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * Adapter for showing all the captured ad preview screen shots
 */
public class AdPreviewScreenShotsAdapter extends BaseAdapter{

    private Context context;

    /**
     * Nothing in this class changes it, so every row shows its checkbox.
     */
    private boolean showCheckboxes = true;

    private ArrayList<ScreenShotItem> items = new ArrayList<>();

    /**
     * Absolute folder path, or null when the folder could not be made; refresh then does nothing
     * and the list stays empty.
     */
    private String folderPath;

    public static final String SCREENSHOTS_FOLDER_NAME = "AdPreviewScreenShots";

    /**
     * Creates a new adapter
     *
     * @param context Context
     */
    AdPreviewScreenShotsAdapter(Context context) {
        this.context = context;
        // Must run before refresh, which skips all work while folderPath is empty or null.
        folderPath = createScreenShootsFolder();
        refresh();
    }

    /**
     * Rebuilds the items from the files now in the folder. Each ScreenShotItem starts unselected,
     * so any call clears every selection.
     */
    public void refresh() {
        if (!TextUtils.isEmpty(folderPath)) {
            ArrayList<ScreenShotItem> items = new ArrayList<>();
            File folder = new File(folderPath);
            File[] fileList = folder.listFiles(new JpgFileFilter());
            if(fileList != null) {
                for (File file : fileList) {
                    Logger.logDebug("Ad Preview Jpg filename found: " + file.getName());
                    items.add(new ScreenShotItem(file.getName()));
                }
            }
            // Clearing the old list before the swap empties any list that getItems returned
            // earlier, instead of leaving it with stale items.
            this.items.clear();
            this.items = items;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the folder's absolute path if it exists or mkdir succeeds, else null. mkdir makes
     * only the last directory, so it fails if the storage root is missing.
     */
    public static String createScreenShootsFolder() {
        File folder = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath(), SCREENSHOTS_FOLDER_NAME);
        String folderPath = null;
        if (folder.exists()) {
            folderPath = folder.getAbsolutePath();
        } else {
            if (!folder.mkdir()) {
                Logger.logDebug("Cannot create Ad Preview Screenshots folder");
            } else {
                folderPath = folder.getAbsolutePath();
            }
        }

        return folderPath;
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
    public View getView(int position, View view, ViewGroup parent) {
        final ScreenShotItem item = items.get(position);
        View v = view;
        final ViewHolder holder;

        // Only a new row is inflated and has its child views looked up; a recycled row reuses the
        // ViewHolder stored in its tag.
        if(v == null) {
            holder = new ViewHolder();
            v = LayoutInflater.from(context).inflate(R.layout.ad_preview_screenshots_item, parent, false);
            holder.image = v.findViewById(R.id.screenshotImage);
            holder.fileName = v.findViewById(R.id.fileNameText);
            holder.checkBox = v.findViewById(R.id.message_checkbox);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.fileName.setText(item.fileName);
        // Items hold only the file name; the full path is rebuilt from folderPath each time.
        String imagePath = folderPath + File.separator + item.fileName;
        File file = new File(imagePath);
        if (file.exists()) {
            holder.image.setImageURI(Uri.fromFile(file));
        }

        holder.checkBox.setVisibility(showCheckboxes ? View.VISIBLE : View.GONE);
        // The listener is cleared before setChecked so that setting a recycled row's box does not
        // fire the old listener and write this state into the item the row showed before.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(item.selected);

        // Keep the selected status in the data set in sync with the checkbox
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.selected = isChecked;
            }
        });

        return v;
    }

    /**
     * Marks all items as selected
     */
    public void selectAll() {
        setAllSelected(true);
    }

    /**
     * Marks all items as unselected
     */
    public void unselectAll() {
        setAllSelected(false);
    }

    /**
     * Deletes all selected screenshots
     */
    public void deleteSelected() {
        ArrayList<Long> selectedMessageIds = new ArrayList<>();
        // Files that are already gone are skipped. The refresh that follows rebuilds the list from
        // disk, so deleted files drop out and the remaining items come back unselected.
        for (ScreenShotItem item : items) {
            if (item.selected) {
                String imagePath = folderPath + File.separator + item.fileName;
                File file = new File(imagePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        refresh();
    }

    private void setAllSelected(boolean selected) {
        for (ScreenShotItem screenShotItem : items) {
            screenShotItem.selected = selected;
        }
        notifyDataSetChanged();
    }

    /**
     * Returns number of selected screenshots
     *
     * @return int, number of selected screenshots
     */
    public int getSelectedCount() {
        // Counts with a full scan; for example, three items with two checked give 2.
        int count = 0;
        for (ScreenShotItem screenShotItem : items) {
            if (screenShotItem.selected) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the live list, not a copy; refresh clears it and then replaces the field.
     */
    public ArrayList<ScreenShotItem> getItems() {
        return items;
    }

    private static class ViewHolder {
        CheckBox checkBox;
        public ImageView image;
        TextView fileName;
    }

    static class ScreenShotItem {
        String fileName;
        boolean selected;

        public ScreenShotItem(String fileName) {
            this.fileName = fileName;
        }
    }

    /**
     * Accepts any file whose lowercased name ends in "jpg", so "shot.JPG" passes and "shot.png"
     * does not.
     */
    static class JpgFileFilter implements FileFilter {

        // Only return files that end in "jpg" for accepted file extensions
        private final String[] extensions = { "jpg" };

        @Override
        public boolean accept(File file) {
            for (String files : extensions) {
                if (file.getName().toLowerCase().endsWith(files)) {
                    return true;
                }
            }
            return false;
        }
    }
}
