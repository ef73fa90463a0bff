package com.belronor.android.framework.map.settings.measurementunits;

import com.belronor.android.framework.map.settings.WSIMapSettings;
import com.belronor.android.framework.settings.MeasurementUnitsSystem;

public class WSIMapMeasurementUnitsSettings implements WSIMapSettings {

    private volatile MeasurementUnitsSystem mMeasurementUnitsSystem = MeasurementUnitsSystem.ENGLISH;

    public MeasurementUnitsSystem getMeasurementUnitsSystem() {
        return mMeasurementUnitsSystem;
    }

    public void setMeasurementUnitsSystem(final MeasurementUnitsSystem system) {
        mMeasurementUnitsSystem = system;
    }
}
