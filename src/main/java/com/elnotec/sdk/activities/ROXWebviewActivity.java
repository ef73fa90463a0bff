/*
 * Shows a web page passed in a message, inside a screen built in code: a black top bar holding an
 * X close button, with a JavaScript-enabled WebView laid out below it. The page address comes from
 * the message_data JSON extra each time the activity resumes, and it is loaded with an extra ROX
 * header. The page can drive the screen through special URLs it navigates to, which either close
 * the activity or collapse the top bar. While resumed, the activity is registered with
 * ELNOTECEngine, and it is unregistered on pause.
 */
package com.elnotec.sdk.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.elnotec.R;
import com.elnotec.sdk.ELNOTECEngine;
import com.elnotec.system.logging.Logger2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ROXWebviewActivity extends FragmentActivity {

private
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout.LayoutParams main_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        RelativeLayout main_layout = new RelativeLayout(this);
        main_layout.setGravity(Gravity.CENTER);


        final RelativeLayout top_bar = new RelativeLayout(this);
        // The WebView's BELOW rule refers to the bar by this id, so the bar needs one before that
        // rule is built.
        top_bar.setId(View.generateViewId());
        RelativeLayout.LayoutParams top_bar_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        top_bar.setBackgroundColor(Color.BLACK);
        top_bar.setLayoutParams(top_bar_layout);

        Button close_button = new Button(this);
        close_button.setText("X");
        close_button.setTextColor(Color.WHITE);
        close_button.setBackgroundColor(Color.TRANSPARENT);

        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,  RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);


        RelativeLayout.LayoutParams webview_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        webview_layout_params.addRule(RelativeLayout.BELOW, top_bar.getId());
        webView = new WebView(this);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, @NonNull String url) {

                // Matching is by substring, so the marker may appear anywhere in the navigated
                // URL; returning true stops the WebView from loading it.
                if (url.contains("rox://webview?action=close")) {
                    finish();
                    return true;
                }

                if (url.contains("rox://webviewconfig?hide_close=true")) {
                    // The bar's current pixel height is captured once, so the animation can shrink
                    // it linearly to 0 over 500 ms. With a 120 px bar the height is 60 px at
                    // interpolatedTime 0.5 and 0 at the end, and the WebView, anchored below the
                    // bar, moves up to fill the gap.
                    final int initialHeight = top_bar.getHeight();
                    Animation collapse = new Animation()
                    {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            int newHeight = initialHeight + (int)((0 - initialHeight) * interpolatedTime);
                            top_bar.getLayoutParams().height = newHeight;
                            top_bar.requestLayout();
                        }

                        @Override
                        public void initialize(int width, int height, int parentWidth, int parentHeight) {
                            super.initialize(width, height, parentWidth, parentHeight);
                            setDuration(500);
                        }
                    };
                    top_bar.startAnimation(collapse);
                    return true;
                }

                // Any other URL, including ordinary links, is loaded inside this WebView.
                return false;
            }
        });

        main_layout.addView(webView, webview_layout_params);
        top_bar.addView(close_button, params);
        main_layout.addView(top_bar, top_bar_layout);


        setContentView(main_layout, main_layout_params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so the activity is registered
        // only between resume and pause.
        ELNOTECEngine.registerNotificationActivity(this);
        Intent intent = getIntent();
        String messageObjectString = intent.getStringExtra("message_data");
        String url;
        JSONObject messageObject;
        try {
            messageObject = new JSONObject(messageObjectString);
            // The page is reloaded on every resume, for example after returning from another app,
            // not only after creation.
            url = messageObject.optString("message_url");

            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("ROX", "true");

            webView.loadUrl(url, extraHeaders);
        } catch (JSONException e) {
            // A malformed extra is logged, and the WebView stays on whatever it last showed.
            Logger2.error("Couldn't parse webview intent JSON", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ELNOTECEngine.unregisterNotificationActivity();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Intentionally saves no instance state
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_roxwebview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The settings item is reported as handled with no further action; any other item falls
        // back to the default handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
