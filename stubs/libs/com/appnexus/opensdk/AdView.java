// Stand-in for AppNexus' AdView: keeps the custom keywords set on it.
package com.appnexus.opensdk;

import android.content.Context;
import android.util.Pair;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class AdView extends FrameLayout {

    private final ArrayList<Pair<String, String>> customKeywords = new ArrayList<Pair<String, String>>();

    public AdView(Context context) {
        super(context);
    }

    public void clearCustomKeywords() {
        customKeywords.clear();
    }

    public void addCustomKeywords(String key, String value) {
        customKeywords.add(new Pair<String, String>(key, value));
    }
}
