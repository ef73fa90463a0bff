/*
 * Builds a fragment class name from the URI path and creates it reflectively. Non-empty path
 * segments are capitalized, concatenated after this class's package name, and suffixed with
 * "Fragment"; for example, /news/latest gives com.garrotor.droid.lockerroom.NewsLatestFragment.
 * Any failure returns null. Publisher settings are an empty list and reset does nothing.
 */
package com.garrotor.droid.lockerroom;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.fragments.VerveFragment;

import java.util.Collections;
import java.util.List;

public class DefaultPublisher implements Publisher {

    @Override
    public VerveFragment getFragmentFor(Uri uri) {
        VerveFragment fragment = null;
        // Uses the runtime class's package, so a subclass in another package changes the prefix
        // searched.
        StringBuilder tag = new StringBuilder(this.getClass().getPackage().getName());
        tag.append(".");
        for (String segment : uri.getPathSegments()) {
            if (segment.length() < 1) {
                continue;
            }
            tag.append(Character.toUpperCase(segment.charAt(0))).append(segment.substring(1));
        }
        tag.append("Fragment");
        VerveApplication.getInstance().getEventLogger().logDebugOther("Configuration", "Looking for fragment: , for Uri: "+uri);
        try {
            fragment = (VerveFragment)Class.forName(tag.toString()).newInstance();
        } catch (Exception e) {
            VerveApplication.getInstance().getEventLogger().logWarningOther("Configuration", "Could not create custom fragment. Missing publisher customization?: " + e.getMessage());
        }
        return fragment;
    }

    @Override
    public List<View> getPublisherSpecificSettings(Context context) {
        return Collections.emptyList();
    }

    @Override
    public void resetPublisherSpecificSettings() {

    }
}
