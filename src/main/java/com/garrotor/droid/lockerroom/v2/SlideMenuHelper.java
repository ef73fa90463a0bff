/*
 * Wraps the sliding panel found by id in the given activity, so the activity's layout must already
 * be set before construction. The constructor sets the fades, parallax, shadow, menu width and
 * drag area, and may open the menu; the other methods open, close, toggle or expose the panel.
 */
package com.garrotor.droid.lockerroom.v2;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.VerveSlidingPanelLayout;

public class SlideMenuHelper {
    private VerveSlidingPanelLayout slidingPanel;

    public SlideMenuHelper(Activity activity, boolean showMenuOnStart) {
        slidingPanel = (VerveSlidingPanelLayout) activity.findViewById(R.id.sliding_pane_layout);
        slidingPanel.setSliderFadeColor(Color.TRANSPARENT);

        // Alpha 150 of 255 gives a black overlay of about 59 percent over the covered content.
        slidingPanel.setCoveredFadeColor(Color.argb(150, 0,0,0));

        int distance = VerveUtils.pixFromDip( 70, activity );
        slidingPanel.setParallaxDistance(distance);

        Resources resources = activity.getResources();

        slidingPanel.setShadowDrawableLeft(ContextCompat.getDrawable(activity, R.drawable.shadow_gradient));

        slidingPanel.setMenuWidth(resources.getDimensionPixelSize(R.dimen.menu_fragment_width_size));

        // One dimension serves as both the drag trigger width and its vertical offset, so changing
        // it moves both.
        int dragTrigger = resources.getDimensionPixelSize(R.dimen.menu_fragment_content_offset);

        slidingPanel.setDragTriggerAreaWidth(dragTrigger);
        slidingPanel.setDragTriggerOffsetY(dragTrigger);

        // Opening comes last so the panel is fully configured before it is shown.
        if (showMenuOnStart)
            showMenu();
    }

    public boolean isMenuShown() {
        return slidingPanel.isOpen();
    }

    public void showMenu() {
        slidingPanel.openPane();
    }

    public void hideMenu() {
        slidingPanel.closePane();
    }

    public void toggle() {
        if (slidingPanel.isOpen())
            slidingPanel.closePane();
        else
            slidingPanel.openPane();
    }

    public VerveSlidingPanelLayout getPanel() {
        return slidingPanel;
    }
}
