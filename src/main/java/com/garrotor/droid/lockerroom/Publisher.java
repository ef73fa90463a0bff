package com.garrotor.droid.lockerroom;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.garrotor.droid.lockerroom.v2.fragments.VerveFragment;

import java.util.List;

/**
 * Chosen by Configuration from a "publisher." key, else DefaultPublisher, so an implementation
 * needs an accessible no-arg constructor.
 */
public interface Publisher {

    /**
     * Method should, given valid uri, return instance of fragment specific for this publisher.
     * If there is no exiting fragment for requested uri, method should create and return instance of a new fragment.
     *
     * @param uri o uri for which fragment has to be instantiated
     * @return instance of fragment for desired publisher
     */
    VerveFragment getFragmentFor(Uri uri);

    /**
     * DefaultPublisher returns an empty list, so a publisher without extra settings contributes no
     * views.
     */
    List<View> getPublisherSpecificSettings(Context context);

    /**
     * Method to reset any options set in {@link #getPublisherSpecificSettings(Context)}
     */
    void resetPublisherSpecificSettings();
}
