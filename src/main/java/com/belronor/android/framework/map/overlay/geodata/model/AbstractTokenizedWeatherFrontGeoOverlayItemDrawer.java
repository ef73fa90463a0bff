/*
 * Draws tokenized weather-front polylines onto a Canvas. getPolylineTokenProcessor fills a
 * subclass-supplied processor with the render context, and the processor then handles each token
 * in two ways. It strokes the token's points, and it draws a shape for the token's additional
 * geometry, which the subclass builds in addAdditionalGeometry, often with addClosingSegment or
 * addArcSegment. Every coordinate is multiplied by scaleFactor before it reaches the Path. Pooled
 * Paint, Path and PointF instances are returned in finally blocks, and drawing is abandoned as
 * soon as the render callback reports cancellation.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;

import com.belronor.android.framework.map.overlay.RenderOverlayTaskCallback;
import com.belronor.android.framework.map.overlay.WSIMapProjection;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.utils.ServiceUtils;

import java.util.List;

abstract class AbstractTokenizedWeatherFrontGeoOverlayItemDrawer
        extends AbstractTokenizedPolylineGeoOverlayItemDrawer {

    /**
     * addArcSegment approximates each arc with this many straight steps.
     */
    private static final int ADDITIONAL_GEOMETRY_ARC_SEGMENTS_COUNT = 100;
    /**
     * These two values are multiplied into the angle step, so the sign alone decides whether the
     * sweep angle decreases or increases.
     */
    private static final int ADDITIONAL_GEOMETRY_ARC_ANGLE_DIRECTION_COUNTER_CLOCKWISE = -1;
    private static final int ADDITIONAL_GEOMETRY_ARC_ANGLE_DIRECTION_CLOCKWISE = 1;

    /**
     * Holds the per-render state for one drawing pass. Every setter must run before processing,
     * because stopProcessing dereferences renderCallback and the drawing methods use canvas,
     * context and overlayItem. reset clears that state again.
     */
    protected static abstract class AbstractTokenProcessor
            extends AbstractTokenizedWeatherFrontGeoOverlayItemTokenProcessor {

        double scaleFactor;
        WSIMapProjection mapProjection;
        int zoom;
        RenderOverlayTaskCallback renderCallback;
        PolylineGeoOverlayItem overlayItem;
        WSIMapSettingsHolder settingsHolder;
        Canvas canvas;
        Context context;


        /**
         * Called with destPath already holding the segment points, scaled and joined. The
         * implementation appends the rest of the shape in the same scaled space, and the caller
         * then draws the path with the additional-geometry paint.
         */
        abstract protected void addAdditionalGeometry(
                int tokenIndex,
                List<PointF> srcList,
                PointF boundsCenter,
                PointF boundsBottomPointF,
                PointF boundsTopPointF,
                float geometryLength,
                Path destPath);

        void setScaleFactor(double scaleFactor) {
            this.scaleFactor = scaleFactor;
        }

        void setMapProjection(WSIMapProjection mapProjection) {
            this.mapProjection = mapProjection;
        }

        void setOverlayItem(PolylineGeoOverlayItem overlayItem) {
            this.overlayItem = overlayItem;
        }

        void setZoom(int zoom) {
            this.zoom = zoom;
        }

        void setRenderCallback(RenderOverlayTaskCallback renderCallback) {
            this.renderCallback = renderCallback;
        }

        void setCanvas(Canvas canvas) {
            this.canvas = canvas;
        }

        void setSettingsHolder(WSIMapSettingsHolder settingsHolder) {
            this.settingsHolder = settingsHolder;
        }

        void setContext(Context context) {
            this.context = context;
        }


        @Override
        public boolean stopProcessing() {
            return renderCallback.isCanceled();
        }

        /**
         * Closes the shape by going from the path's current end to the bounds center and back to
         * the first source point. srcList must not be empty.
         */
        void addClosingSegment(Path destPath, List<PointF> srcList, PointF boundsCenter) {
            destPath.lineTo(
                    (float) (boundsCenter.x * scaleFactor),
                    (float) (boundsCenter.y * scaleFactor));
            PointF startPoint = srcList.get(0);
            destPath.lineTo(
                    (float) (startPoint.x * scaleFactor),
                    (float) (startPoint.y * scaleFactor));
        }

        /**
         * Appends an arc of radius bundleSemiAxis around boundsCenter. It runs from the last
         * source point back to the first and bends toward one of the two sweeps according to where
         * boundsTopPointF lies. A single pooled PointF is reused for every step.
         */
        void addArcSegment(
                Path destPath,
                List<PointF> srcList,
                PointF boundsCenter,
                PointF boundsTopPointF,
                float bundleSemiAxis) {

            PointF pointFToBePutToPath = GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.takeInstance();

            try {
                PointF startPointOfArc = srcList.get(srcList.size() - 1);
                PointF endPointOfArc = srcList.get(0);
                // Angles of the top point and of both arc ends are measured around the center and
                // passed through the helper so the three can be compared on one scale.
                double axisAngle = ServiceUtils.calculateASin(boundsCenter, boundsTopPointF);
                double startAngle = ServiceUtils.calculateASin(boundsCenter, startPointOfArc);
                double endAngle = ServiceUtils.calculateASin(boundsCenter, endPointOfArc);


                axisAngle = ServiceUtils.convertToPositiveAngleIfNecessary(axisAngle);
                startAngle = ServiceUtils.convertToPositiveAngleIfNecessary(startAngle);
                endAngle = ServiceUtils.convertToPositiveAngleIfNecessary(endAngle);


                // The arc goes the way that does not pass the axis point
                int direction = ADDITIONAL_GEOMETRY_ARC_ANGLE_DIRECTION_CLOCKWISE;

                // The sweep kept is the one whose angle range holds axisAngle. For example, with
                // start 0.5, end 2.0 and axis 1.2, direction stays 1 and the angle rises from 0.5
                // through 1.2 to 2.0. With axis 3.0 it becomes -1 and the angle falls from 0.5,
                // wrapping through 3.0 to 2.0.
                if (endAngle > startAngle) {
                    if (axisAngle > endAngle || axisAngle < startAngle) {
                        direction = ADDITIONAL_GEOMETRY_ARC_ANGLE_DIRECTION_COUNTER_CLOCKWISE;
                    }
                }  else {
                    if (axisAngle > endAngle && axisAngle < startAngle) {
                        direction = ADDITIONAL_GEOMETRY_ARC_ANGLE_DIRECTION_COUNTER_CLOCKWISE;
                    }
                }

                // Length of the increasing sweep from start to end, wrapped into the range 0 to
                // 2π. For start 5.0 and end 1.0 the difference of -4.0 becomes 2π - 4.0, about
                // 2.283.
                double absAngleLength = endAngle - startAngle;
                if (0.0 > absAngleLength) {
                    absAngleLength = 2 * Math.PI - Math.abs(absAngleLength);
                }
                // A falling sweep covers the complement. In the example above, direction -1 gives
                // 2π - 2.283 = 4.0 radians.
                double relAngleLength = direction > 0 ? absAngleLength : 2 * Math.PI - absAngleLength;

                // Step i lands at startAngle + (i + 1) * step * direction, so the hundredth point
                // falls on endAngle and the start point, already in the path, is not repeated.
                double angleStep = relAngleLength / (double) ADDITIONAL_GEOMETRY_ARC_SEGMENTS_COUNT;

                for (int i = 0; i < ADDITIONAL_GEOMETRY_ARC_SEGMENTS_COUNT; i++) {
                    double angle = startAngle + (i + 1) * angleStep * direction;
                    ServiceUtils.calculatePointOnCircle(boundsCenter, angle, bundleSemiAxis, pointFToBePutToPath);
                    destPath.lineTo(
                            (float) (pointFToBePutToPath.x * scaleFactor),
                            (float) (pointFToBePutToPath.y * scaleFactor));
                }

                // Ends exactly on the source point, so the path joins the polyline even when
                // bundleSemiAxis differs from that point's distance to the center.
                destPath.lineTo(
                        (float) (endPointOfArc.x * scaleFactor),
                        (float) (endPointOfArc.y * scaleFactor));
            } finally {
                GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.notifyInstanceNotInUse(pointFToBePutToPath);
            }
        }

        /**
         * Strokes one token as an open polyline with the token's width, color and path effect,
         * scaling the width like the points. If cancellation is seen while the path is built,
         * nothing is drawn, and the finally block still returns both pooled objects.
         */
        @Override
        protected void doProcessToken(List<PointF> srcList, int tokenIndex) {
            if (!stopProcessing()) {
                Paint paintToBeUsed = GeoDataModelUtilityStuff.PAINT_INSTANCES_POOL.takeInstance();
                paintToBeUsed.setAntiAlias(true);
                paintToBeUsed.setDither(true);
                paintToBeUsed.setStrokeCap(Paint.Cap.ROUND);
                paintToBeUsed.setStyle(Paint.Style.STROKE);
                paintToBeUsed.setStrokeWidth(
                        (float) (getTokenLineWidth(context.getResources(), tokenIndex) * scaleFactor));
                paintToBeUsed.setColor(getTokenLineColor(context, tokenIndex));
                paintToBeUsed.setPathEffect(getTokenPathEffect(tokenIndex));

                Path pathToBeUsed = GeoDataModelUtilityStuff.PATH_INSTANCES_POOL.takeInstance();

                try {
                    boolean isFirstPoint = true;
                    for (PointF p : srcList) {
                        if (!stopProcessing()) {
                            if (isFirstPoint) {
                                isFirstPoint = false;
                                pathToBeUsed.moveTo((float) (p.x * scaleFactor), (float) (p.y * scaleFactor));
                            } else {
                                pathToBeUsed.lineTo((float) (p.x * scaleFactor), (float) (p.y * scaleFactor));
                            }
                        } else {
                            return;
                        }
                    }

                    if (!stopProcessing()) {
                        canvas.drawPath(pathToBeUsed, paintToBeUsed);
                    }


                } finally {
                    GeoDataModelUtilityStuff.PAINT_INSTANCES_POOL.notifyInstanceNotInUse(paintToBeUsed);
                    GeoDataModelUtilityStuff.PATH_INSTANCES_POOL.notifyInstanceNotInUse(pathToBeUsed);
                }
            }
        }

        /**
         * Fill by default, so the shape built in processTokenAdditionalGeometry is painted solid;
         * subclasses can override this per token.
         */
        Paint.Style getTokenAdditionalGeometryPaintStyle(int tokenIndex) {
            return Paint.Style.FILL;
        }

        /**
         * The overlay item's geo object must be a weather front, as the length comes from its
         * front type.
         */
        @Override
        protected double getTokenAdditionalGeometrySegmentLength() {
            return overlayItem
                    .getGeoObject().asWeatherFront().getType().getLineTokenAdditionalGeometrySegmentLength();
        }

        /**
         * Color, width and effect are the same for every token here; tokenIndex lets subclasses
         * vary them per token.
         */
        int getTokenLineColor(Context context, int tokenIndex) {
            return overlayItem.getLineColor(context);
        }

        float getTokenLineWidth(Resources resources, int tokenIndex) {
            return overlayItem.getLineWidth(resources);
        }

        PathEffect getTokenPathEffect(int tokenIndex) {
            return overlayItem.getLineEffect();
        }

        /**
         * Builds the additional-geometry shape by starting a path through the segment points and
         * letting addAdditionalGeometry complete it. Unlike doProcessToken, no path effect is set
         * on this paint. Cancellation before the draw leaves the canvas untouched, and the pooled
         * paint and path are returned either way.
         */
        @Override
        protected void processTokenAdditionalGeometry(
                int tokenIndex,
                List<PointF> additionalGeometrySegmentPoints,
                PointF additionalGeometrySegmentBoundsCenter,
                PointF additionalGeometryBoundsBottomPointF, PointF additionalGeometryBoundsTopPointF,
                float additionalGeometryLength) {
            if (!stopProcessing()) {

                Paint paintToBeUsed = GeoDataModelUtilityStuff.PAINT_INSTANCES_POOL.takeInstance();
                paintToBeUsed.setAntiAlias(true);
                paintToBeUsed.setDither(true);
                paintToBeUsed.setStrokeCap(Paint.Cap.ROUND);
                paintToBeUsed.setStyle(getTokenAdditionalGeometryPaintStyle(tokenIndex));
                paintToBeUsed.setStrokeWidth(
                        (float) (getTokenLineWidth(context.getResources(), tokenIndex) * scaleFactor));
                paintToBeUsed.setColor(getTokenLineColor(context, tokenIndex));

                Path pathToBeUsed = GeoDataModelUtilityStuff.PATH_INSTANCES_POOL.takeInstance();
                try {
                    boolean isFirstPoint = true;
                    for (PointF p : additionalGeometrySegmentPoints) {
                        if (!stopProcessing()) {
                            if (isFirstPoint) {
                                isFirstPoint = false;
                                pathToBeUsed.moveTo((float) (p.x * scaleFactor), (float) (p.y * scaleFactor));
                            } else {
                                pathToBeUsed.lineTo((float) (p.x * scaleFactor), (float) (p.y * scaleFactor));
                            }
                        } else {
                            return;
                        }

                    }

                    if (!stopProcessing()) {
                        addAdditionalGeometry(
                                tokenIndex,
                                additionalGeometrySegmentPoints,
                                additionalGeometrySegmentBoundsCenter,
                                additionalGeometryBoundsBottomPointF,
                                additionalGeometryBoundsTopPointF,
                                additionalGeometryLength,
                                pathToBeUsed);
                        canvas.drawPath(pathToBeUsed, paintToBeUsed);
                    }

                } finally {
                    GeoDataModelUtilityStuff.PAINT_INSTANCES_POOL.notifyInstanceNotInUse(paintToBeUsed);
                    GeoDataModelUtilityStuff.PATH_INSTANCES_POOL.notifyInstanceNotInUse(pathToBeUsed);
                }
            }
        }

        /**
         * Drops the canvas, context, callback and item references, and zeroes zoom and scale, so
         * the setters must run again before the processor is reused.
         */
        void reset() {
            overlayItem = null;
            zoom = 0;
            mapProjection = null;
            renderCallback = null;
            canvas = null;
            scaleFactor = 0.0;
            settingsHolder = null;
            context = null;
        }

    }

    /**
     * Each call to getPolylineTokenProcessor reconfigures whatever instance this returns.
     */
    protected abstract AbstractTokenProcessor getPolylineTokenProcessorInstance();

    @Override
    protected PolylineGeoOverlayItemTokinizationUtils.PolylineGeoOverlayItemTokenProcessor getPolylineTokenProcessor(
            PolylineGeoOverlayItem overlayItem,
            int zoom,
            WSIMapProjection mapProjection,
            RenderOverlayTaskCallback renderCallback,
            Canvas canvas,
            double scaleFactor,
            WSIMapSettingsHolder settingsHolder,
            Context context) {

        // All eight setters run before the processor is returned, so the processor has its full
        // context before any token is handled.
        AbstractTokenProcessor processor = getPolylineTokenProcessorInstance();
        processor.setOverlayItem(overlayItem);
        processor.setZoom(zoom);
        processor.setMapProjection(mapProjection);
        processor.setRenderCallback(renderCallback);
        processor.setCanvas(canvas);
        processor.setScaleFactor(scaleFactor);
        processor.setSettingsHolder(settingsHolder);
        processor.setContext(context);

        return processor;
    }


    /**
     * The reference token length comes from the weather front's type, so the overlay item must
     * hold a weather front.
     */
    @Override
    protected double getTokenEtalonLength(PolylineGeoOverlayItem overlayItem) {
        return overlayItem
                .getGeoObject().asWeatherFront().getType().getLineTokeEtalonLength();
    }

}
