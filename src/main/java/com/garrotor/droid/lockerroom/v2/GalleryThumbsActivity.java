/*
 * Shows thumbnails of one story's media in a GalleryThumbsFragment, with a bottom banner ad and
 * the header's weather icon. The intent carries the content item position and the content cache
 * id, and a ContentCacheHandler resolves the cache entry from that id. onVCreate builds the
 * fragment and header and applies the display block's headers. On each onVResume, except when
 * returning from a fullscreen ad, it reports a media-thumbs view and a content change and loads
 * the bottom banner. The ad view's resume, pause and destroy calls follow the activity's
 * lifecycle.
 */
package com.garrotor.droid.lockerroom.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.ads.MediationAdView;
import com.garrotor.droid.lockerroom.managers.ContentApiManager;
import com.garrotor.droid.lockerroom.managers.ContentCacheHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;
import com.garrotor.droid.lockerroom.v2.fragments.GalleryThumbsFragment;
import com.garrotor.droid.lockerroom.v2.weather.WeatherIconView;

/**
 * Shows the media thumbnails of a story.
 */
@Deprecated
public class GalleryThumbsActivity extends VerveFragmentActivity {
    /**
     * Tag for finding the gallery fragment again when the activity is recreated, so that a second
     * copy is not added.
     */
    private static final String galleryFragmentTag = "galleryfragment";
    private static final String contentItemPositionExtra = "GalleryThumbsActivity.ContentItemPosition";

    private MediationAdView bottomAdView;
    private WeatherIconView weatherIcon;
    private int itemPosition;
    private GalleryThumbsFragment galleryFragment;
    private ContentCacheHandler cacheHandler;

    public static Intent createIntent(int position, String cacheId, Context context) {
        Intent intent = new Intent(context, GalleryThumbsActivity.class);
        intent.putExtra(contentItemPositionExtra, position);
        intent.putExtra("ContentApiManager.VerveActivityCacheId", cacheId);
        return intent;
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        setContentView(R.layout.gallery_thumbs_activity);

        cacheHandler = new ContentCacheHandler() {
            @Override
            public String getContentCacheKey() {
                return getIntent().getStringExtra("ContentApiManager.VerveActivityCacheId");
            }
        };

        // Defaults to 0 when the extra is missing. The value indexes the cached content item list
        // in onVResume.
        itemPosition = getIntent().getIntExtra(contentItemPositionExtra, 0);

        // After recreation the fragment manager has already restored the fragment under this tag,
        // so it is reused instead of added again.
        galleryFragment = (GalleryThumbsFragment) getSupportFragmentManager().findFragmentByTag(galleryFragmentTag);
        if (galleryFragment == null) {
            // The fragment gets the same item position and cache key, so it reads the same cached
            // content as this activity.
            galleryFragment = GalleryThumbsFragment.newInstance(itemPosition, cacheHandler.getContentCacheKey());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_placeholder, galleryFragment, galleryFragmentTag).commit();
        }
        else if (galleryFragment.isDetached()) {
            getSupportFragmentManager().beginTransaction().attach(galleryFragment).commit();
        }

        TextView textLeft = (TextView)findViewById(R.id.textLeft);
        textLeft.setText(getResources().getString(R.string.story_media));

        CssImageButton backButton = (CssImageButton)findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        weatherIcon = (WeatherIconView)findViewById(R.id.weatherIcon);
        weatherIcon.setIntentMode(0);

        bottomAdView = (MediationAdView)findViewById(R.id.adview_bottom);

        // The display block from the cache entry named by the intent supplies the header styling.
        DisplayBlock displayBlock = cacheHandler.getContentCache().getDisplayBlock();
        VerveApplication.getInstance().getFlexibleUiHandler().applyHeaders(this, displayBlock);
    }

    @Override
    protected void onVResume(boolean resumedAfterFullscreenAd) {
        super.onVResume(resumedAfterFullscreenAd);
        // The ad and the weather icon refresh on every resume, including the return from a
        // fullscreen ad.
        bottomAdView.onResume();
        weatherIcon.refreshWeatherIcon();

        if (!resumedAfterFullscreenAd) {
            // Report story media thumbs view & content changed unless we are returning from a fullscreen ad
            ContentApiManager.ContentCache cache = cacheHandler.getContentCache();
            DisplayBlock dp = cache.getDisplayBlock();
            // itemPosition must be within the cached content item list.
            ContentItem item = cache.getContentItems().get(itemPosition);
            VerveApplication.getInstance().getCAPI().reportMediaThumbsView(dp, item);
            VerveApplication.getInstance().getCAPI().reportContentChanged(dp, this);

            // The fragment's touch view goes to the ad loader, or null when there is no fragment.
            View touchView = galleryFragment != null
                    ? galleryFragment.getViewForTouchInteraction()
                    : null;

            bottomAdView.loadBannerAd(dp, null, touchView);
        }
    }

    @Override
    protected void onVPause() {
        super.onVPause();
        bottomAdView.onPause();
    }

    @Override
    protected void onVDestroy() {
        super.onVDestroy();
        // The ad view is destroyed along with the activity, after the base class teardown.
        bottomAdView.onDestroy();
    }
}
