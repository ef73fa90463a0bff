/*
 * Hosts the live streaming content fragment in the weather_activity layout, reusing that layout's
 * header, back button, breaking news bar and bottom ad slot. onVCreate fetches the live streaming
 * display block from the CAPI object, reuses or creates the content fragment, hides the weather
 * icon, shows the link buttons and titles the header with the block name. The resume, pause and
 * destroy hooks pass the lifecycle on to the banner ad view and the breaking news handler. Network
 * status changes are passed to the fragment, which must already exist, so onVCreate has to run
 * first.
 */
package com.garrotor.droid.lockerroom.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.ads.MediationAdView;
import com.garrotor.droid.lockerroom.common.BreakingNewsHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;
import com.garrotor.droid.lockerroom.v2.fragments.StaticLinkFragment;
import com.garrotor.droid.lockerroom.v2.fragments.VerveFragment;
import com.garrotor.droid.lockerroom.v2.weather.WeatherIconView;

/**
 * Live Streaming activity: web view container for live streaming iframe.
 */
public class LiveStreamingActivity extends VerveFragmentActivity  {

    private BreakingNewsHandler breakingNewsHandler;

    private MediationAdView mediationAdView;

    /**
     * Lets onVCreate find a fragment restored after rotation or process death, so a second copy is
     * not added.
     */
    private static final String FRAGMENT_TAG = "LiveStreamingIframeContent";

    private VerveFragment fragment;

    private View linkButtonsContainer;

    /**
     * Set in onVCreate and used both for the header title and as the display block of the banner
     * ad loaded on resume.
     */
    private DisplayBlock displayBlock;


    public static Intent createIntent(final Context context){
        return new Intent(context, LiveStreamingActivity.class);
    }


    @Override
    protected void onVCreate(final Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        setContentView(R.layout.weather_activity);

        displayBlock = VerveApplication.getInstance().getCAPI().getLiveStreamingDisplayBlock().getDisplayBlock();

        // Find the fragment by tag - first check to see if we haven't
        // a) rotated, b) been killed with a running app
        fragment = (VerveFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);

        // Still haven't found the fragment?. Then we have to create it
        if (fragment == null) {

            // A new fragment is built from the delivery value of the live streaming item and added
            // under FRAGMENT_TAG into the placeholder.
            fragment = StaticLinkFragment.createLiveStreamingFragment(this,
                    VerveApplication.getInstance().getCAPI().getLiveStreamingItem().getDeliveryValue());

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_placeholder, fragment,
                            FRAGMENT_TAG).commit();

        } else if (fragment.isDetached()) {
            // A detached fragment keeps its state but has no view, so attaching it again rebuilds
            // its view.
            getSupportFragmentManager().beginTransaction().attach(fragment).commit();
        }

        final WeatherIconView weatherIconView = (WeatherIconView) findViewById(R.id.weatherIcon);
        // The weather layout is shared, so the weather icon is hidden and the link buttons
        // container is shown in its place.
        weatherIconView.setVisibility(View.GONE);

        linkButtonsContainer = findViewById(R.id.link_buttons_container);
        linkButtonsContainer.setVisibility(View.VISIBLE);

        final String liveStreamingTitle = displayBlock.getName();
        final TextView headerText = (TextView) findViewById(R.id.textLeft);
        headerText.setText(liveStreamingTitle);

        //back button
        ((CssImageButton)findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        // The handler shows its bar inside the activity root view, using the breaking news
        // recycler view.
        breakingNewsHandler = new BreakingNewsHandler(this, findViewById(R.id.weatherActivityRootView),
                R.id.recyclerViewBreakingNews, null);

        mediationAdView = (MediationAdView) findViewById(R.id.adview_bottom);
    }


    @Override
    protected void onVResume(final boolean resumedAfterFullscreenAd) {
        super.onVResume(resumedAfterFullscreenAd);

        mediationAdView.onResume();
        // Breaking news is requested again on every resume, even after a full-screen ad.
        breakingNewsHandler.requestBreakingNewsAndShowBar();

        if (!resumedAfterFullscreenAd) {
            // The banner is reloaded only on a normal resume; coming back from a full-screen ad
            // keeps the current banner.
            mediationAdView.loadBannerAd(displayBlock, null, null);
        }
    }


    @Override
    protected void onVPause() {
        super.onVPause();
        mediationAdView.onPause();
    }

    @Override
    protected void onVDestroy() {
        super.onVDestroy();

        // Handler and ad view are released after the base class has finished its own destroy
        // steps.
        breakingNewsHandler.destroyHandler();
        mediationAdView.onDestroy();
    }


    public DisplayBlock getVisibleBreakingNewsBarDisplayBlock() {
        return breakingNewsHandler.getVisibleBreakingNewsBarDisplayBlock();
    }


    @Override
    public void onNetworkStatusChanged(final boolean isInternetAvailable) {
        // This depends on onVCreate having set fragment first.
        fragment.onNetworkStatusChanged(isInternetAvailable);
    }


    @Override
    protected boolean isHandlingLiveStreamingItem() {
        // Returns true to the base-class hook for this activity.
        return true;
    }


    public View getLinkButtonsContainer() {
        return linkButtonsContainer;
    }

}
