/*
 * Shows the screenshots one per page in a ViewPager, opening at the position passed in the intent.
 * That position lives in initPosition. It is read from the intent once on create, applied after
 * the refresh on each resume, and saved from the pager on pause, so coming back to the screen
 * shows the page last viewed.
 */
package com.garrotor.droid.lockerroom.v2.adpreview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;

public class AdPreviewScreenShotsPagerActivity extends VerveFragmentActivity {

    private static final String INIT_POSITION_KEY = "AdPreviewScreenShotsPagerActivity.initPosition";

    private int initPosition;

    private ViewPager viewPager;

    private AdPreviewScreenShotsPagerAdapter pagerAdapter;

    /**
     * The position is an index into the list screen's adapter; both adapters list the same folder
     * with the same filter.
     */
    public static Intent createIntent(Context context, int initPosition) {
        Intent intent = new Intent(context, AdPreviewScreenShotsPagerActivity.class);
        intent.putExtra(INIT_POSITION_KEY, initPosition);
        return intent;
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        setContentView(R.layout.ad_preview_screenshot_viewpager_activity);

        // Defaults to the first page when the extra is absent.
        initPosition = getIntent().getIntExtra(INIT_POSITION_KEY, 0);

        viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new AdPreviewScreenShotsPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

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
    }

    @Override
    protected void onVResume(boolean afterChildActivity) {
        super.onVResume(afterChildActivity);
        // Refresh runs first so that setCurrentItem works on the current file list. ViewPager
        // clamps a position past the end, so 5 with three files shows the third.
        pagerAdapter.refresh();
        viewPager.setCurrentItem(initPosition);
    }

    @Override
    protected void onVPause() {
        super.onVPause();
        initPosition = viewPager.getCurrentItem();
    }
}
