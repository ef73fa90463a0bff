package com.garrotor.droid.lockerroom.common;

/**
 * onItemClicked is called after the menu has hidden itself, with the id passed to addMenuItem.
 */
public interface VerveOptionsMenuListener {
    /**
     * This method is called when a menu item is selected.
     *
     * @param itemId id of the clicked menu item
     */
    public void onItemClicked(int itemId);
}
