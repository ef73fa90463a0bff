/*
 * Parses weather fronts and pressure centers from documents whose root is collection, registering
 * both kinds on every geo-object parent, each with its own builder. A front's FRONT_TYPE sets a
 * flag that gates both coordinate parsing and building, so a front whose type is missing or
 * resolves to NONE is dropped. When a front ends, the builder, the point list and the flag are
 * reset. Pressure centers collect valid time, source, type and pressure from text listeners and
 * are always built and added when their element ends.
 */
package com.belronor.android.framework.map.overlay.dataprovider;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.TextElementListener;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;
import com.belronor.android.framework.map.overlay.geodata.model.GeoDataItemsFactory;
import com.belronor.android.framework.map.overlay.geodata.model.PressureCenterBuilder;
import com.belronor.android.framework.map.overlay.geodata.model.PressureCenterType;
import com.belronor.android.framework.map.overlay.geodata.model.WeatherFrontBuilder;
import com.belronor.android.framework.map.overlay.geodata.model.WeatherFrontType;
import com.belronor.android.framework.utils.ParserUtils;
import com.belronor.android.framework.utils.TypedWrapper;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

// Responsible to parse Weather Front and Pressure Center objects together.
class TeSerraWeatherFrontsParser extends AbstractTeSerraGeoObjectsParser {

    private static final String E_FRONT = "FRONT";
    private static final String E_FRONT_TYPE = "FRONT_TYPE";

    private static final String E_PRESSURE_CENTER = "PRESSURE_CENTER";

    private static final String E_VALID_TIME = "VALID_TIME";
    private static final String E_PC_TYPE = "PC_TYPE";
    private static final String E_PRESSURE = "PRESSURE";
    private static final String E_PRESSURE_MB = "PRESSURE_MB"; // Same as E_PRESSURE
    private static final String E_SOURCE = "SOURCE";

    /**
     * An instance field, not a local, so one flag is shared by the FRONT_TYPE, coordinates and
     * FRONT end listeners. It relies on FRONT_TYPE ending before the coordinates begin.
     */
    private boolean mIsWeatherFrontTypeIdentifiable = false; // temporary state var.

    TeSerraWeatherFrontsParser(final String overlayIdentifier,
                               final String overlayCategoryIdentifier,
                               final GeoDataType defaultGeoDataType,
                               final boolean isDeclutteringEnabled) {
        super(overlayIdentifier, overlayCategoryIdentifier, defaultGeoDataType, isDeclutteringEnabled);
    }

    @Override
    protected RootElement createRootElement() {
        return new RootElement("collection");
    }

    @Override
    protected void initGeoObjectElement(final Element geoObjectElementParent, final GeoDataType dataType) {
        // Both child kinds hang off the same parent; registration order does not affect parsing
        // because each listens on a different element.
        initFrontElement(geoObjectElementParent, dataType);
        initPressureCenterElement(geoObjectElementParent, dataType);
    }

    // Responsible to handle Weather Front elements
    private void initFrontElement(final Element geoObjectElementParent, final GeoDataType dataType) {
        final Element frontElement = geoObjectElementParent.getChild(E_FRONT);

        // One builder per call, reused for every FRONT and reset at each end.
        final WeatherFrontBuilder builder = GeoDataItemsFactory.createWeatherFrontBuilder();

        final List<LatLng> geoPoints = new ArrayList<>();

        frontElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Fronts whose type never arrived or was NONE are skipped, but the cleanup below
                // still runs.
                if (mIsWeatherFrontTypeIdentifiable) {
                    for (LatLng point : geoPoints) {
                        builder.addPolylineGeoPoint(point);
                    }
                    addParsedGeoObject(builder.setGeoDataType(dataType).build());
                }
                builder.reset();
                geoPoints.clear();
                // Resetting here makes each FRONT start unidentified until its own FRONT_TYPE is
                // seen.
                mIsWeatherFrontTypeIdentifiable = false; // Do the cleanup for the future.
            }
        });

        frontElement.getChild(E_FRONT_TYPE).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String weatherFrontTypeStr) {
                // For example, a string that maps to WeatherFrontType.NONE leaves the flag false,
                // so this front's coordinates are ignored and no object is built.
                WeatherFrontType weatherFrontType = WeatherFrontType.getWeatherFrontTypeForStr(weatherFrontTypeStr);
                builder.setType(weatherFrontType);

                // Until the Weather Front Type has been parsed we will not know if parsed
                // objects and it's coordinates should be added later to the builder object.
                // So, we set the flag 'mIsWeatherFrontTypeIdentifiable' which we check later.
                mIsWeatherFrontTypeIdentifiable = WeatherFrontType.NONE == weatherFrontType ? false : true;
            }
        });

        // Carries the cs/ts attributes from start() to end(); it is filled only when the flag is
        // set.
        final TypedWrapper<Pair<String, String>> tracksWrapper = new TypedWrapper<>();
        frontElement.getChild("http://www.opengis.net/gml", "lineStringProperty").getChild("http://www.opengis.net/gml", "LineString")
                .getChild("http://www.opengis.net/gml", "coordinates").setTextElementListener(new TextElementListener() {
            @Override
            public void start(Attributes attributes) {
                // If the coordinates come before FRONT_TYPE, the flag is still false, so both
                // start() and end() skip and the wrapper stays unused for this front.
                if (mIsWeatherFrontTypeIdentifiable) {
                    tracksWrapper.value = new Pair<>(
                            attributes.getValue("", "cs"),
                            attributes.getValue("", "ts")
                    );
                }
            }

            @Override
            public void end(String body) {
                if (mIsWeatherFrontTypeIdentifiable) {
                    // As in the tropical parser, ts is passed before cs and points build up in
                    // geoPoints until the FRONT ends.
                    parseCoordinates(geoPoints, body, tracksWrapper.value.second, tracksWrapper.value.first);
                }
            }
        });
    }

    // Responsible to handle Pressure Center elements
    private void initPressureCenterElement(final Element geoObjectElementParent, final GeoDataType dataType) {
        final Element pressureCenterElement = geoObjectElementParent.getChild(E_PRESSURE_CENTER);

        // Shared by every PRESSURE_CENTER under this parent; reset after each one is added.
        final PressureCenterBuilder builder = GeoDataItemsFactory.createPressureCenterBuilder();

        pressureCenterElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // No validity check: every pressure center element yields an object, even if none
                // of its child fields were present.
                addParsedGeoObject(builder.setGeoDataType(dataType).build());
                builder.reset();
            }
        });

        pressureCenterElement.getChild(E_VALID_TIME).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                builder.setValidTimeStr(body);
            }
        });
        pressureCenterElement.getChild(E_SOURCE).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                builder.setSource(body);
            }
        });
        pressureCenterElement.getChild(E_PC_TYPE).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                builder.setType(PressureCenterType.getPressureCenterTypeForStr(body));
            }
        });
        // PRESSURE and PRESSURE_MB write the same field; if both appear, whichever ends later
        // wins, and text that does not parse goes through intValue with 0 as the fallback.
        pressureCenterElement.getChild(E_PRESSURE).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                builder.setPressureMillibars(ParserUtils.intValue(body, 0));
            }
        });
        pressureCenterElement.getChild(E_PRESSURE_MB).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                builder.setPressureMillibars(ParserUtils.intValue(body, 0));
            }
        });

        // Lets the parent class register its common child listeners on the same builder after the
        // specific ones above.
        initBuilderElement(pressureCenterElement, builder);
    }
}
