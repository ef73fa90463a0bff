package com.garrotor.droid.lockerroom.common;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;

public class VerveOptionsMenu {
    private View menuView;
    private ViewGroup menuLayout;
    private boolean visible;
    private ViewGroup rootView;
    private VerveOptionsMenuListener listener;

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Without a listener a click does nothing, not even hide the menu. Hiding comes before
            // the callback, so the listener sees the menu already closed.
            if (listener != null) {
                hideMenu();
                // The tag is the Integer id given to addMenuItem.
                listener.onItemClicked((Integer) view.getTag());
            }
        }
    };

    public VerveOptionsMenu(ViewGroup rootView, VerveOptionsMenuListener listener) {
        this.listener = listener;
        this.rootView = rootView;
        LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        // Inflated with no parent; it is attached to rootView only in showMenu.
        menuView = inflater.inflate(R.layout.verve_options_menu, null);
        menuLayout = (ViewGroup) menuView.findViewById(R.id.verveOptionsMenuLayout);
        // A touch on the menu's backdrop hides the menu and is consumed.
        menuView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideMenu();
                return true;
            }
        });
    }

    /**
     * Adds new item to the menu
     *
     * @param name Text for the menu item
     * @param id   Id of the menu item
     */
    public void addMenuItem(String name, int id) {
        // Throws IllegalArgumentException when findViewById already finds a view with this id in
        // the layout.
        if (menuLayout.findViewById(id) == null) {
            menuLayout.addView(createMenuItemView(name, id));
        } else
            throw new IllegalArgumentException();
    }

    /**
     * Creates menu item view for the menu item
     *
     * @param text Menu item text
     * @return Menu item view
     */
    private View createMenuItemView(String text, int id) {
        LayoutInflater inflater = LayoutInflater.from(menuLayout.getContext());
        View itemView = inflater.inflate(R.layout.verve_options_menu_item, null);
        ((TextView)itemView.findViewById(R.id.menuItemTextView)).setText(text);
        itemView.setTag(id);
        itemView.setOnClickListener(itemClickListener);
        return itemView;
    }

    /**
     * Updates menu item caption
     *
     * @param text   New menu item caption
     * @param itemId Id of the menu item
     */
    public void updateMenuItemText(String text, int itemId) {
        // findViewWithTag compares with equals, so the autoboxed id matches the Integer tag set in
        // createMenuItemView.
        View itemView = menuLayout.findViewWithTag(itemId);
        if (itemView != null)
            ((TextView) itemView.findViewById(R.id.menuItemTextView)).setText(text);
    }

    /**
     * Changes menu item visibility
     * @param itemId Id of the menu item
     * @param visibility Visibility state of the menu item (should be one of View.VISIBLE, View.GONE and View.INVISIBLE)
     */
    public void updateMenuItemVisibility(int itemId, int visibility) {
        View itemView = menuLayout.findViewWithTag(itemId);
        if (itemView != null)
            itemView.setVisibility(visibility);
    }

    /**
     * Makes options menu visible
     */
    private void showMenu() {
        // The guard avoids adding menuView twice, since a view can have only one parent.
        if (!visible) {
            rootView.addView(menuView);
            visible = true;
        }
    }

    /**
     * Hides options menu
     */
    private void hideMenu() {
        if (rootView != null)
            rootView.removeView(menuView);
        visible = false;
    }

    /**
     * Shows/hides options menu
     *
     * @param visible true, if options menu should be shown and vice-versa
     */
    public void showOptionsMenu(boolean visible) {
        if (visible) showMenu();
        else hideMenu();
    }

    /**
     * Returns current options menu visibility state
     */
    public boolean isOptionsMenuVisible() {
        return visible;
    }
}
