// Stand-in for Google Mobile Ads' AdSize (play-services-ads), under the obfuscated accessor names its callers use.
package com.google.android.gms.ads;

public final class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** getHeight */
    public int a() {
        return height;
    }

    /** getWidth */
    public int b() {
        return width;
    }

    @Override
    public String toString() {
        return width + "x" + height + "_as";
    }

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
}
