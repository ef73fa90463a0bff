package com.belronor.android.framework.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * List adapter whose rows show content only and cannot be selected.
 */
public class UnselectableArrayAdapter<T> extends ArrayAdapter<T> {

    public UnselectableArrayAdapter(final Context context, final int resource, final int textViewResourceId,
            final List<T> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(final int position) {
        return false;
    }
}
