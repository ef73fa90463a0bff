/*
 * Holds the shared state for building storm cell objects: an id, a valid time, a position, a type,
 * a speed and a direction, plus two display angles derived from the direction. Each setter stores
 * its value and returns the builder so calls can be chained. reset delegates to the superclass and
 * then zeroes every field declared here. At this level both is methods report false and both as
 * methods throw, so a caller should check the is method before using the matching as method.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

import java.util.Date;

abstract class AbstractStormCellBaseBuilderImpl
    extends AbstractGeoObjectBuilder
    implements StormCellBaseBuilder {

    /**
     * Offsets added to the truncated direction in setDirection; for direction 30.7 the cast gives
     * 30, so coneAngle is 270 and arrowAngle is 300, with no wrap at 360.
     */
    private static final int CONE_ANGLE_CORRECTION = 240;
    private static final int ARROW_ANGLE_CORRECTION = 270;

    String stormId;
    Date validTime;
    float direction;
    float speed;
    int coneAngle;
    int arrowAngle;

    @Override
    public StormCellBaseBuilder reset() {
        super.reset();

        stormId = null;
        validTime = null;
        direction = 0.f;
        speed = 0.f;

        coneAngle = 0;
        arrowAngle = 0;

        return this;
    }


    @Override
    public StormCellBaseBuilder setStormId(String strId) {
        stormId= strId;
        return this;
    }


    @Override
    public StormCellBaseBuilder setValidTime(Date date){
        validTime = date;
        return this;
    }


    @Override
    public StormCellBaseBuilder setPosition(LatLng latLng){
        super.setPosition(latLng);
        return this;
    }


    @Override
    public StormCellBaseBuilder setDirection(float dir){
        direction = dir;
        // The cast truncates toward zero, and both angles are set only here, so after reset they
        // stay 0 until setDirection runs.
        coneAngle = (int) direction + CONE_ANGLE_CORRECTION;
        arrowAngle = (int) direction + ARROW_ANGLE_CORRECTION;
        return this;
    }


    @Override
    public StormCellBaseBuilder setSpeed(float sp) {
        speed = sp;
        return this;
    }

    @Override
    public StormCellBaseBuilder setGeoDataType(GeoDataType geoDataType) {
        super.setGeoDataType(geoDataType);
        return this;
    }



    @Override
    public boolean isEWSDStormCellBuilder() {
        return false;
    }

    @Override
    public EWSDStormCellBuilder asEWSDStormCellBuilder() {
        // Only a builder whose is method returns true is expected to answer this call.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isStormCellBuilder() {
        return false;
    }

    @Override
    public StormCellBuilder asStormCellBuilder() {
        throw new UnsupportedOperationException();
    }


}
