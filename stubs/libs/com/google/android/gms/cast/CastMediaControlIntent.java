// Stand-in for Play services' CastMediaControlIntent (b = categoryForCast).
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    public static String b(String applicationId) {
        return CATEGORY_CAST + "/" + applicationId;
    }
}
