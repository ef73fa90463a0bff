/*
 * Binds each DisplayBlock in the list to a side-menu row, reusing recycled rows through a holder
 * kept in the row's tag. For each row it sets an optional state-dependent icon, the block name and
 * a child-arrow. It then lets the FlexibleUiHandler style the row and reads that handler's CSS
 * rules to pick the ripple colours. Selection is read from the NavigationActivity on every bind,
 * so a row shows the selection as it stood when the row was last bound.
 */
package com.garrotor.droid.lockerroom.v2;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules;
import com.garrotor.droid.lockerroom.v2.flexibleui.FlexibleUiHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssRelativeLayout;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.ripple.RippleHelper;

import java.util.List;

/**
 * The adapter for the side menu items
 *
 */
public class SideMenuAdapter extends ArrayAdapter<DisplayBlock> {
    private NavigationActivity activity = null;
    private List<DisplayBlock> items = null;
    private FlexibleUiHandler uiHandler = null;
    /**
     * When false, the icon view is set to GONE for every row instead of being filled.
     */
    private boolean showIcon;

    /**
     * A holder helper class (used to hold info for the cells)
     */
    private static class SideMenuItemHolder {
        ImageView icon;
        TextView title;
        ImageView arrow;
    }

    /**
     * The default constructor
     * @param activity the NavigationActivity that would use this adapter
     * @param items the items being used in the menu
     * @param showIcon defines whether the icon for the side menu will be show or not.
     */
    public SideMenuAdapter(NavigationActivity activity, List<DisplayBlock> items, boolean showIcon) {
        super(activity, R.layout.side_menu_item, items);
        this.activity = activity;
        this.items = items;
        this.showIcon = showIcon;
        uiHandler = VerveApplication.getInstance().getFlexibleUiHandler();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        SideMenuItemHolder holder;

        // A fresh row caches its three child views in a holder stored as the view tag; a recycled
        // row reuses that holder, so the layout must keep these ids and nothing else may overwrite
        // the tag.
        if (convertView == null) {
            holder = new SideMenuItemHolder();

            convertView = activity.getLayoutInflater().inflate( R.layout.side_menu_item, null);

            holder.icon = (ImageView) convertView.findViewById(R.id.side_menu_item_icon);
            holder.title = (TextView) convertView.findViewById(R.id.side_menu_item_title);
            holder.arrow = (ImageView) convertView.findViewById(R.id.nav_arrow);

            convertView.setTag(holder);
        } 
        else {
            holder = (SideMenuItemHolder) convertView.getTag();
        }

        DisplayBlock displayBlock = items.get(position);

        if (showIcon) {
            // we should use two icons and create a states list drawable in order to mimic pressed/normal states
            Drawable lightIcon = VerveUtils.getNavLightIcon(displayBlock,
                    parent.getContext());
            Drawable darkIcon = VerveUtils.getNavDarkIcon(displayBlock,
                    parent.getContext());

            // StateListDrawable uses the first entry whose states match, so the catch-all empty
            // state set must stay last; placed earlier, it would match every state and the light
            // icon would never appear.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[] {android.R.attr.state_pressed}, lightIcon);
            drawable.addState(new int[] {android.R.attr.state_selected}, lightIcon);
            drawable.addState(new int[] {android.R.attr.state_focused}, lightIcon);
            drawable.addState(new int[] {}, darkIcon);

            holder.icon.setImageDrawable(drawable);
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setColorFilter(0x8b);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        holder.title.setText(displayBlock.getName());

        // The arrow shows only for blocks that have child blocks, e.g. a section with three
        // sub-blocks gets an arrow and a leaf gets none.
        if ((displayBlock.getDisplayBlocks().size() > 0))
            holder.arrow.setVisibility(View.VISIBLE);
        else
            holder.arrow.setVisibility(View.GONE);

        // A row counts as selected if it is the current block or any ancestor on the parent stack,
        // so the whole path to the current item is highlighted.
        boolean selected = activity.getMenuSelectedBlock().equals(displayBlock)
            || activity.getMenuSelectedParentBlockStack().contains(displayBlock);

        // The handler takes the selection as the string "TRUE" or "FALSE"; the same value is used
        // again for the rule lookup below so that styling and colours agree.
        uiHandler.applyMenuItem(convertView, displayBlock.getName(), displayBlock.getType(), selected ? "TRUE" : "FALSE");

        CssRelativeLayout layout = (CssRelativeLayout) convertView.findViewById(R.id.side_menu_item);
        CSSRules rules = uiHandler.getMenuItemRules(getContext().getApplicationContext(), displayBlock.getName(), displayBlock.getType(), selected ? "TRUE" : "FALSE");

        Integer textColor, pressedColor;
        textColor = pressedColor = null;

        // With no rules, both colours stay null and the colour resources below are used instead.
        if (rules != null) {
            // The rule's background colour, despite the variable name, becomes the ripple's base
            // colour; the selected colour becomes the pressed colour.
            textColor = rules.getBackgroundColor();
            pressedColor = rules.getSelectedColor();
        }

        int defaultPressClr = ContextCompat.getColor(getContext(), R.color.appv2_sidemenu_background_pressed);

        int pressColor = pressedColor != null ? pressedColor : defaultPressClr;

        if (selected) {
            RippleHelper.applyVerveRipple(textColor != null ?
                            textColor
                            :ContextCompat.getColor(getContext(), R.color.appv2_sidemenu_background_selected),
                    pressColor,
                    layout);
        } else {
            String dispType = displayBlock.getType();

            // Matching uses contains, so any type that includes one of these words, such as
            // "savedNewsArchive", also gets the special background.
            if (dispType.contains("savedNews")
                    || dispType.contains("savedPhotos")
                    || dispType.contains("savedVideos")
                    || dispType.contains("settings")
                ) {
                RippleHelper.applyVerveRipple(textColor != null ?
                                textColor
                                :ContextCompat.getColor(getContext(), R.color.appv2_sidemenu_background_special),
                        pressColor,
                        layout );

            } else {
                RippleHelper.applyVerveRipple(textColor != null ?
                        textColor
                        :ContextCompat.getColor(getContext(), R.color.appv2_sidemenu_background),
                        pressColor,
                        layout );
            }
        }

        return convertView;
    }
}
