/*
 * Shows a web page in a StaticLinkFragment under a header bar that displays the caller's title.
 * createIntent stores the title and url as extras, and onVCreate reads them back. It then reuses
 * any fragment already registered under the tag or adds a new one, and wires the back button. The
 * url and the link buttons container are exposed through getters. Back-key handling and
 * system-service lookups are passed to the fragment.
 */
package com.garrotor.droid.lockerroom.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;
import com.garrotor.droid.lockerroom.v2.fragments.StaticLinkFragment;
import com.garrotor.droid.lockerroom.v2.weather.WeatherIconView;

/**
 * The generic browser activity
 */

public class BrowserActivity extends VerveFragmentActivity {
    /**
     * Tag for finding the content fragment again when the activity is recreated, so that a second
     * copy is not added to the placeholder.
     */
    private static final String contentFragmentTag = "urlcontent";

    private String url;
    private StaticLinkFragment linkFragment;
    private View linkButtonsContainer;

    @Override
    protected boolean isHandlingLiveStreamingItem() {
        return true;
    }

    /**
     * The "title" and "url" keys must match the ones onVCreate reads back.
     */
    public static Intent createIntent(String title, String url, Context context) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);

        String title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");

        // After recreation the fragment manager has already restored the fragment under this tag;
        // adding a new one unconditionally would stack two fragments in the placeholder.
        linkFragment = (StaticLinkFragment) getSupportFragmentManager().findFragmentByTag(contentFragmentTag);
        if (linkFragment == null) {
            linkFragment = new StaticLinkFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_placeholder, linkFragment, contentFragmentTag).commit();
        }
        else if (linkFragment.isDetached()) {
            // A detached fragment keeps its instance but has no view, and attaching it rebuilds
            // that view.
            getSupportFragmentManager().beginTransaction().attach(linkFragment).commit();
        }

        TextView textLeft = (TextView)findViewById(R.id.textLeft);
        textLeft.setText(title);

        CssImageButton backButton = (CssImageButton)findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WeatherIconView weatherIcon = (WeatherIconView)findViewById(R.id.weatherIcon);
        // This screen hides the header's weather icon and shows the link buttons row instead.
        weatherIcon.setVisibility(View.GONE);

        linkButtonsContainer = findViewById(R.id.link_buttons_container);
        linkButtonsContainer.setVisibility(View.VISIBLE);

        // No display block is passed, because this screen is not tied to cached content.
        VerveApplication.getInstance().getCAPI().reportContentChanged(null, this);
    }

    public String getUrl() {
        return url;
    }

    public View getLinkButtonsContainer() {
        return linkButtonsContainer;
    }

    @Override
    public void onBackPressed() {
        // When the fragment reports that it did not consume the key, the activity closes;
        // linkFragment is set in onVCreate, so this relies on onVCreate having run.
        if (!linkFragment.onBackKeyPressed()) {
            finish();
        }
    }

    @Override
    public Object onGetSystemService(String name) {
        // Returns null until onVCreate has created the fragment.
        return linkFragment != null ? linkFragment.onGetSystemService(name) : null;
    }
}
