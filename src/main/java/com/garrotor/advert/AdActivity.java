package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.garrotor.advert.internal.ActivityDelegate;
import com.garrotor.advert.internal.CompletionCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * The one activity of the SDK's full-screen screens: it hosts the {@link ActivityDelegate} named in
 * its intent (interstitial, splash ad, expanded MRAID ad, full-screen video) and forwards its
 * lifecycle, keys and touches to it. The delegate's data is handed over in memory.
 */
public class AdActivity extends Activity {

    private static final String EXTRA_DELEGATE = "AdActivity.delegate";
    private static final String EXTRA_DATA_ID = "AdActivity.dataId";

    private static final Map<Integer, Object> pendingData = new HashMap<Integer, Object>();
    private static int nextDataId = 1;

    /**
     * The translucent variant, for ads that show the app behind them.
     */
    public static class Translucent extends AdActivity {
    }

    private ActivityDelegate delegate;

    /**
     * @param delegateClassName class name of the {@link ActivityDelegate} to host
     * @param data              handed to the delegate through {@link ActivityDelegate#setIntentData}
     * @param translucent       whether the app shows behind the ad
     */
    public static Intent createIntent(Context context, String delegateClassName, Object data, boolean translucent) {
        Intent intent = new Intent(context, translucent ? Translucent.class : AdActivity.class);
        intent.putExtra(EXTRA_DELEGATE, delegateClassName);
        if (data != null) {
            synchronized (pendingData) {
                int id = nextDataId++;
                pendingData.put(id, data);
                intent.putExtra(EXTRA_DATA_ID, id);
            }
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String delegateClassName = getIntent().getStringExtra(EXTRA_DELEGATE);
        try {
            delegate = (ActivityDelegate) Class.forName(delegateClassName).newInstance();
        } catch (Exception e) {
            VerveLog.logError("AdActivity can't host " + delegateClassName + ": " + e);
        }
        super.onCreate(savedInstanceState);
        if (delegate == null) {
            finish();
            return;
        }
        Object data;
        synchronized (pendingData) {
            data = pendingData.remove(getIntent().getIntExtra(EXTRA_DATA_ID, 0));
        }
        delegate.setActivity(this);
        delegate.setIntentData(data);
        delegate.onCreate(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (delegate != null) {
            delegate.onRestart();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (delegate != null) {
            delegate.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (delegate != null) {
            delegate.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (delegate != null) {
            delegate.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (delegate != null) {
            delegate.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (delegate != null) {
            delegate.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (delegate != null) {
            delegate.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (delegate != null) {
            delegate.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (delegate != null && delegate.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (delegate != null && delegate.onTouchEvent(event)) || super.onTouchEvent(event);
    }

    @Override
    public Object getSystemService(String name) {
        Object service = delegate != null ? delegate.getSystemService(name) : null;
        return service != null ? service : super.getSystemService(name);
    }

    public CompletionCallback getOrientationHandler() {
        return delegate != null ? delegate.getOrientationHandler() : null;
    }

    @Override
    public void finish() {
        super.finish();
        if (delegate != null) {
            delegate.finish();
        }
    }
}
