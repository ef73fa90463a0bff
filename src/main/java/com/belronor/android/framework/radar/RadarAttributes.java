package com.belronor.android.framework.radar;

import com.belronor.android.framework.map.settings.rasterlayer.SweepArmSpeed;

/**
 * How one radar site (by its tessera layer id) is named and how its sweep arm looks.
 */
public class RadarAttributes {

    public final String tesseraId;
    public final String site;
    public final SweepArmSpeed sweepArmSpeed;
    public final float sweepArmTransparency;
    public final int sweepArmTint;

    public RadarAttributes(final String tesseraId, final String site, final SweepArmSpeed sweepArmSpeed,
            final float sweepArmTransparency, final int sweepArmTint) {
        this.tesseraId = tesseraId;
        this.site = site;
        this.sweepArmSpeed = sweepArmSpeed;
        this.sweepArmTransparency = sweepArmTransparency;
        this.sweepArmTint = sweepArmTint;
    }
}
