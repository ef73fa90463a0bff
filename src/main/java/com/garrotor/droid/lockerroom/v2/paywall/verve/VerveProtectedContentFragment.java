/*
 * Placeholder view shown in place of protected content, usable only inside NavigationActivity. The
 * inflated layout is styled by the flexible UI handler with a login status that is "authorized" or
 * "non-authorized" when the content paywall is "verve", and null otherwise.
 */
package com.garrotor.droid.lockerroom.v2.paywall.verve;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.fragments.VerveFragment;

public class VerveProtectedContentFragment extends VerveFragment {

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() instanceof NavigationActivity) {
            // With a null root, the inflater ignores the layout_ attributes on the layout's root
            // view.
            View view = inflater.inflate(R.layout.verve_protected_content_fragment, null);
            applyPaywallStyle(view);

            return view;
        } else {
            // Any other host activity is rejected when the view is created.
            throw new IllegalStateException("This fragment is made for NavigationActivity only");
        }
    }

    private void applyPaywallStyle(View view) {
        VervePaywallLoginHandler loginHandler = new VervePaywallLoginHandler();
        String loginStatus = null;
        if (VerveUtils.getContentPaywall().equals("verve")) {
            loginStatus = loginHandler.isUserLoggedIn() ? "authorized" : "non-authorized";
        }
        VerveApplication.getInstance().getFlexibleUiHandler().applyProtectedEditionStyle(view, loginStatus);
    }

}
