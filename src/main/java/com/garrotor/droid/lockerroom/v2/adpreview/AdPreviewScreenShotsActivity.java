package com.garrotor.droid.lockerroom.v2.adpreview;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.common.VerveOptionsMenu;
import com.garrotor.droid.lockerroom.common.VerveOptionsMenuListener;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Activity to display ad preview screenshots and view them (email, delete, etc).
 */
public class AdPreviewScreenShotsActivity extends VerveFragmentActivity implements VerveOptionsMenuListener {

    private static final boolean enabled = true;
    /**
     * Used both as the BufferedInputStream buffer size and as the chunk size of each read while
     * zipping.
     */
    private static final int BUFFER_SIZE = 80000;

    /**
     * Menu item ids are the ordinals of these constants, used both when adding items and in
     * onItemClicked. The on-screen order follows the addMenuItem calls in initOptionsMenu,
     * not this enum order.
     */
    private enum OptionItems {
        ITEM_SHOW_BUTTON,
        ITEM_SELECT_ALL,
        ITEM_UNSELECT_ALL,
        ITEM_DELETE,
        ITEM_SEND_EMAIL,
        ITEM_REFRESH
    }

    private View menuButton;

    private VerveOptionsMenu optionsMenu;

    private AdPreviewScreenShotsAdapter adapter;

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        setContentView(R.layout.ad_preview_screenshot_activity);
        ListView listView = findViewById(R.id.parametersList);

        adapter = new AdPreviewScreenShotsAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = AdPreviewScreenShotsPagerActivity.createIntent(AdPreviewScreenShotsActivity.this, position);
                startActivity(intent);
            }
        });

        // left action
        TextView leftText = findViewById(R.id.textLeft);
        leftText.setText(getString(R.string.ad_preview_screenshots));

        CssImageButton backButton = findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initOptionsMenu();

        menuButton = findViewById(R.id.menuImage);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the menu. Labels and item visibility are refreshed after each toggle,
                // because selection and settings may have changed since the menu was built.
                boolean isVisible = optionsMenu.isOptionsMenuVisible();
                optionsMenu.showOptionsMenu(!isVisible);
                if (menuButton.getVisibility() == View.VISIBLE) {
                    updateMenuItemsText();
                    updateMenuItemsVisibility();
                }
            }
        });
    }

    private void initOptionsMenu() {
        ViewGroup optionsParent = findViewById(R.id.optionsMenuParent);
        optionsMenu = new VerveOptionsMenu(optionsParent, this);
        optionsMenu.addMenuItem(getString(R.string.rich_push_menu_select_all), OptionItems.ITEM_SELECT_ALL.ordinal());
        optionsMenu.addMenuItem(getString(R.string.rich_push_menu_unselect_all), OptionItems.ITEM_UNSELECT_ALL.ordinal());
        optionsMenu.addMenuItem(getString(R.string.rich_push_menu_delete), OptionItems.ITEM_DELETE.ordinal());
        optionsMenu.addMenuItem(getString(R.string.ad_preview_email), OptionItems.ITEM_SEND_EMAIL.ordinal());
        // The label reflects the setting at creation time. updateMenuItemsText rewrites it
        // each time the menu button is pressed.
        optionsMenu.addMenuItem(getShowButtonToggleText(), OptionItems.ITEM_SHOW_BUTTON.ordinal());
        optionsMenu.addMenuItem(getString(R.string.ad_preview_refresh), OptionItems.ITEM_REFRESH.ordinal());
    }

    /**
     * Returns the label for the opposite action: the "hide" text while the capture button is
     * shown, the "show" text otherwise.
     */
    private String getShowButtonToggleText() {
        return SettingsManager.getInstance().isShowAdPreviewScreenshotButton() ? getString(R.string.ad_preview_hide_capture_button) : getString(R.string.ad_preview_show_capture_button);
    }

    @Override
    public void onItemClicked(int itemId) {
        if (itemId == OptionItems.ITEM_SELECT_ALL.ordinal()) {
            adapter.selectAll();
        } else if (itemId == OptionItems.ITEM_UNSELECT_ALL.ordinal()) {
            adapter.unselectAll();
        } else if (itemId == OptionItems.ITEM_DELETE.ordinal()) {
            adapter.deleteSelected();
        } else if (itemId == OptionItems.ITEM_SEND_EMAIL.ordinal()) {
            sendEmail();
        } else if (itemId == OptionItems.ITEM_SHOW_BUTTON.ordinal()) {
            boolean enabled = SettingsManager.getInstance().isShowAdPreviewScreenshotButton();
            SettingsManager.getInstance().setShowAdPreviewScreenshotButton(!enabled);
            handleAdPreviewButton();
        } else if (itemId == OptionItems.ITEM_REFRESH.ordinal()) {
            adapter.refresh();
        }
    }

    private void updateMenuItemsText() {
        // With 3 rows selected this yields "<delete text> (3)". Locale.US keeps the digits ASCII.
        String title = String.format(Locale.US, "%s (%d)", getString(R.string.rich_push_menu_delete), adapter.getSelectedCount());
        optionsMenu.updateMenuItemText(title, OptionItems.ITEM_DELETE.ordinal());
        optionsMenu.updateMenuItemText(getShowButtonToggleText(), OptionItems.ITEM_SHOW_BUTTON.ordinal());
    }

    /**
     * Updates the visibility of the options menu items before the menu is shown
     */
    private void updateMenuItemsVisibility() {
        int selectedCount = adapter.getSelectedCount();
        // Select-all is hidden when every row is selected, which also holds for an empty list (0
        // == 0). Delete shows whenever there are rows, even with none selected.
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_SELECT_ALL.ordinal(), adapter.getCount() == selectedCount ? View.GONE : View.VISIBLE);
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_UNSELECT_ALL.ordinal(), selectedCount > 0 ? View.VISIBLE : View.GONE);
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_DELETE.ordinal(), adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
        // Email needs a selection to be visible, but sendEmail zips every jpg in the folder, not
        // only the selected ones.
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_SEND_EMAIL.ordinal(), selectedCount > 0 ? View.VISIBLE : View.GONE);

        // The capture-button toggle is offered only while ad preview is enabled.
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_SHOW_BUTTON.ordinal(), SettingsManager.getInstance().isAdPreviewEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onVResume(boolean afterChildActivity) {
        super.onVResume(afterChildActivity);
        // Re-reads the folder so screenshots added or removed while this screen was not in front
        // show up. This also clears all selections.
        adapter.refresh();
    }

    private void sendEmail(){
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");

        final String EMAIL_SUBJECT = getString(R.string.ad_preview_email_subject);
        final String ZIP_FILE_TEXT = getString(R.string.ad_preview_file_containing_screenshots);
        i.putExtra(Intent.EXTRA_SUBJECT, EMAIL_SUBJECT);

        // Add screenshots folder path
        String screenshotsFolderPath = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath(), AdPreviewScreenShotsAdapter.SCREENSHOTS_FOLDER_NAME)
                .getPath();

        // Create zip folder to hold zipped files
        String zipFolderPath = screenshotsFolderPath + File.separator + "zipFiles";
        File tempZip = new File(zipFolderPath);
        // Removes any earlier zipFiles folder and the archives in it, so at most one archive
        // exists after this call. If mkdir fails, for example because the screenshots folder is
        // missing, nothing is sent and no chooser opens.
        deleteFileOrFolder(tempZip);
        boolean isZipFolderCreated = new File(zipFolderPath).mkdir();

        if(isZipFolderCreated) {
            // Build a time-stamped zip file name
            String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            final String ZIP_FILE_NAME = "_ad_feedback_screenshots";
            final String EXTENSION = ".zip";
            // Produces "yyyyMMdd_HHmmss_ad_feedback_screenshots.zip", using the current local
            // time.
            String zipFileName = String.format("%s%s%s", date, ZIP_FILE_NAME, EXTENSION);

            // Set the path of the zip file
            String zipFilePath = zipFolderPath + File.separator + zipFileName;

            //Create a list of all the jpg files in the screen shot folder
            List<File> files = new ArrayList<>();
            File folder = new File(screenshotsFolderPath);
            // only "jpg" files are returned; null if the folder cannot be listed
            File[] fileList = folder.listFiles(new AdPreviewScreenShotsAdapter.JpgFileFilter());
            if(fileList != null) {
                for (File file : fileList) {
                    Logger.logDebug("Ad Preview Jpg filename found: " + file.getName());
                    files.add(file);
                }
            }

            // If no jpg is found or zipping fails, the chooser still opens, with only the subject
            // and no attachment.
            boolean fileProcessed = false;
            if (files != null && files.size() > 0) {
                // convert List<File> to an array of file paths to satisfy input param
                String[] filePaths = new String[files.size()];
                for (int n = 0; n < files.size(); n++) {
                    filePaths[n] = files.get(n).getPath();
                }

                // if zipFiles returns true, this action completed fine and the zip file was created
                fileProcessed = zipFiles(filePaths, zipFilePath);
            }

            if (fileProcessed)
            {
                i.putExtra(Intent.EXTRA_TEXT, ZIP_FILE_TEXT);
                // Shared through the app's FileProvider: a file:// URI leaving the app throws from API 24.
                i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".adfeedback", new File(zipFilePath)));
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            Intent chooser = Intent.createChooser(i, getString(R.string.ad_preview_send_ad_preview_screenshots));
            // setFlags replaces every flag on the chooser intent with NEW_TASK alone.
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chooser);
        }
    }

    /**
     * Zips all file paths that are passed in using Buffered IO reader and zipOutPutStream
     *
     * @param filePaths paths of the files to add to the zip
     * @param zipFilePath path of the zip file to create
     * @return boolean, true if the zip file was created
     */
    private boolean zipFiles(String[] filePaths, String zipFilePath) {

        BufferedInputStream bufferedInputStream = null;
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        ZipOutputStream zipOutputStream = null;

        // Create buffer to write to zip file
        byte data[] = new byte[BUFFER_SIZE];

        try {
            //Create the destination directory if it does not exist.
            File dest = new File(zipFilePath).getParentFile();
            if(!dest.exists()) {
                dest.mkdirs();
            }

            // create a new zip
            fileOutputStream = new FileOutputStream(zipFilePath);

            zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));

            for (String filePath : filePaths) {
                Logger.logDebug("Compress: Adding: " + filePath);

                // grab the readable file from the working directory
                fileInputStream = new FileInputStream(filePath);
                // set the buffer input stream with a buffer size & fileInputStream
                bufferedInputStream = new BufferedInputStream(fileInputStream, BUFFER_SIZE);

                // name the zipped file the filepath minus the leading directory
                // i.e. / at the beginning of the full file name
                ZipEntry zipEntry = new ZipEntry(filePath.substring(filePath.lastIndexOf('/') + 1));
                zipOutputStream.putNextEntry(zipEntry);

                // write the next set of data to the zipped file while there is still data to read from the buffer input stream
                int count;
                // read returns up to BUFFER_SIZE bytes per call and -1 at end of file. Only the
                // count actually read is written.
                while ((count = bufferedInputStream.read(data, 0, BUFFER_SIZE)) != -1) {
                    zipOutputStream.write(data, 0, count);
                }

                bufferedInputStream.close();
            }

            // Closing writes the zip's central directory and closes the file stream. The archive
            // is not readable until this runs.
            zipOutputStream.close();

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            closeQuietly(bufferedInputStream);
            closeQuietly(fileInputStream);
            closeQuietly(zipOutputStream);
            closeQuietly(fileOutputStream);
            new File(zipFilePath).delete();
            return false;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. A missing path or
     * an unlistable directory is passed over silently, and delete's result is ignored.
     */
    public static void deleteFileOrFolder(File fileOrDir) {
        if (fileOrDir.isDirectory()) {
            File[] children = fileOrDir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFileOrFolder(child);
                }
            }
        }
        fileOrDir.delete();
    }
}
