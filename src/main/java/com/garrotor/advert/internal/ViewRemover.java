/*
 * Runnable that detaches its view from the parent ViewGroup when run; if the view has no parent,
 * or a parent that is not a ViewGroup, run does nothing.
 */
package com.garrotor.advert.internal;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class ViewRemover implements Runnable {

    private final View view;

    public ViewRemover(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        ViewParent vp = view.getParent();
        if (vp instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) vp;
            vg.removeView(view);
        }
    }
}
