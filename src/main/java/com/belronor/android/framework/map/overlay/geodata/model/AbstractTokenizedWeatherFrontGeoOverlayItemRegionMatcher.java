/*
 * Decides whether a tokenized weather-front polyline touches a LatLngBounds region, working in
 * screen coordinates. getPolylineTokenProcessor fills a subclass-supplied processor, and the
 * tokenizer feeds it tokens. doProcessToken walks each segment of a token, first rejecting
 * segments whose bounding rectangle misses the region and then sampling points about a pixel
 * apart. checkSegmentIntersection tests the two legs from the first point to a bounds center and
 * on to the last point, using rectangles only. inRegion latches true, and because stopProcessing
 * returns it, work ends at the first hit and isInRegion reports the result.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.android.gms.maps.model.LatLngBounds;
import com.belronor.android.framework.map.overlay.WSIMapProjection;

import java.util.List;

abstract class AbstractTokenizedWeatherFrontGeoOverlayItemRegionMatcher
        extends AbstractTokenizedPolylineGeoOverlayItemRegionMatcher {

    protected static abstract class AbstractTokenProcessor
            extends AbstractTokenizedWeatherFrontGeoOverlayItemTokenProcessor
            implements RegionMatchingPolylineGeoOverlayItemTokenProcessor {

        WSIMapProjection mapProjection;
        LatLngBounds region;
        int zoom;
        PolylineGeoOverlayItem overlayItem;
        Resources resources;

        /**
         * Set once any tested point or rectangle is found in the region, and only reset clears it.
         */
        boolean inRegion;


        void setZoom(int zoom) {
            this.zoom = zoom;
        }

        void setResources(Resources resources) {
            this.resources = resources;
        }

        void setRegion(LatLngBounds region) {
            this.region = region;
        }

        void setMapProjection(WSIMapProjection mapProjection) {
            this.mapProjection = mapProjection;
        }

        void setOverlayItem(PolylineGeoOverlayItem overlayItem) {
            this.overlayItem = overlayItem;
        }

        /**
         * Builds the axis-aligned bounding box of a segment whatever the order of its ends. For p1
         * (10,5) and p2 (2,8) it gives left 2, top 5, right 10, bottom 8.
         */
        void computeSegmentRect(PointF p1, PointF p2, RectF r) {
            float rectTop = p1.y;
            float rectBottom = p2.y;

            if (p1.y > p2.y) {
                rectTop = p2.y;
                rectBottom = p1.y;
            }

            float rectLeft = p1.x;
            float rectRight = p2.x;

            if (p1.x < p2.x) {
                rectLeft = p1.x;
                rectRight = p2.x;
            } else {
                rectLeft = p2.x;
                rectRight = p1.x;
            }

            r.set(rectLeft, rectTop, rectRight, rectBottom);
        }

        /**
         * Projects the region's corners to the screen. Screen y grows downward, so the northeast
         * corner supplies the top edge and the southwest corner the bottom. region and
         * mapProjection must both be set.
         */
        void toScreenRegion(RectF r) {
            PointF southwestPoint = GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.takeInstance();
            PointF northeastPoint = GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.takeInstance();

            try {
                mapProjection.toOnScreenCoordinates(region.southwest, southwestPoint);
                mapProjection.toOnScreenCoordinates(region.northeast, northeastPoint);
                r.set(southwestPoint.x, northeastPoint.y, northeastPoint.x, southwestPoint.y);
            } finally {
                GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.notifyInstanceNotInUse(southwestPoint);
                GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.notifyInstanceNotInUse(northeastPoint);
            }

        }

        @Override
        public boolean stopProcessing() {
            return inRegion;
        }

        /**
         * Coarser than doProcessToken: a leg counts as a hit when its bounding rectangle overlaps
         * the region, even if the line itself passes beside it. region must be non-null here.
         */
        void checkSegmentIntersection(List<PointF> srcList, PointF boundsCenter) {
            if (!stopProcessing()) {
                RectF screenRegion = GeoDataModelUtilityStuff.RECTF_INSTANCES_POOL.takeInstance();
                RectF segmentRectangle = GeoDataModelUtilityStuff.RECTF_INSTANCES_POOL.takeInstance();

                try {
                    toScreenRegion(screenRegion);

                    computeSegmentRect(srcList.get(0), boundsCenter, segmentRectangle);
                    inRegion = RectF.intersects(screenRegion, segmentRectangle);

                    // The second leg is skipped once the first has already set inRegion.
                    if (!stopProcessing()) {
                        computeSegmentRect(boundsCenter, srcList.get(srcList.size() - 1), segmentRectangle);
                        inRegion = RectF.intersects(screenRegion, segmentRectangle);
                    }
                } finally {
                    GeoDataModelUtilityStuff.RECTF_INSTANCES_POOL.notifyInstanceNotInUse(segmentRectangle);
                    GeoDataModelUtilityStuff.RECTF_INSTANCES_POOL.notifyInstanceNotInUse(screenRegion);
                }
            }
        }

        @Override
        protected void doProcessToken(List<PointF> srcList, int tokenIndex) {
            // With no region, nothing is tested and inRegion stays false.
            if (region != null) {
                RectF screenRegion = GeoDataModelUtilityStuff.RECTF_INSTANCES_POOL.takeInstance();
                toScreenRegion(screenRegion);

                RectF segmentRectangle = GeoDataModelUtilityStuff.RECTF_INSTANCES_POOL.takeInstance();

                for (int i = 0; i < srcList.size() - 1; i++) {
                    PointF p1 = srcList.get(i);
                    PointF p2 = srcList.get(i + 1);

                    computeSegmentRect(p1, p2, segmentRectangle);

                    // Rectangle overlap is only a cheap filter; a hit is recorded only when a
                    // sampled point lies inside the region.
                    if (RectF.intersects(screenRegion, segmentRectangle)) {
                        PointF samplePoint = GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.takeInstance();

                        float dx = (p2.x - p1.x);
                        float dy = (p2.y - p1.y);

                        // Walk the segment in steps of about one pixel
                        int segmentsCount =
                                (int) Math.max(Math.abs(dx), Math.abs(dy));

                        // For p1 (0,0) and p2 (10,4) the count is 10 and the steps are (1, 0.4).
                        // When both |dx| and |dy| are below 1 the count is 0, so these divisions
                        // give no usable step, but the loop then runs zero times.
                        float kX = dx / (float) segmentsCount;
                        float kY = dy / (float) segmentsCount;

                        // The first sample tested is p1 plus one step, so p1 itself is never
                        // checked, and the last sample lands on p2 apart from float drift.
                        samplePoint.set(p1);

                        for (int j = 0; j < segmentsCount; j++) {
                            samplePoint.set(samplePoint.x + kX, samplePoint.y + kY);
                            if (screenRegion.contains(samplePoint.x, samplePoint.y)) {
                                inRegion = true;
                                break;
                            }

                        }

                        // The sample point is returned for each segment that passed the rectangle
                        // filter.
                        GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.notifyInstanceNotInUse(samplePoint);

                    }

                    // Stops scanning the remaining segments once any sample has matched.
                    if (inRegion) {
                        break;
                    }
                }

                // Both pooled rectangles are returned after the loop, whether or not a hit was
                // found.
                GeoDataModelUtilityStuff.RECTF_INSTANCES_POOL.notifyInstanceNotInUse(segmentRectangle);
                GeoDataModelUtilityStuff.RECTF_INSTANCES_POOL.notifyInstanceNotInUse(screenRegion);

            }
        }

        @Override
        protected double getTokenAdditionalGeometrySegmentLength() {
            return overlayItem
                    .getGeoObject().asWeatherFront().getType().getLineTokenAdditionalGeometrySegmentLength();
        }

        /**
         * Clearing inRegion matters: a reused processor would otherwise report a hit and stop at
         * once.
         */
        void reset() {
            overlayItem = null;
            region = null;
            zoom = 0;
            mapProjection = null;
            inRegion = false;
            resources = null;

        }

        @Override
        public boolean isInRegion() {
            return inRegion;
        }
    }

    protected abstract AbstractTokenProcessor getPolylineTokenProcessorInstance();

    @Override
    protected RegionMatchingPolylineGeoOverlayItemTokenProcessor getPolylineTokenProcessor(
            PolylineGeoOverlayItem overlayItem,
            LatLngBounds region,
            WSIMapProjection mapProjection,
            int zoom,
            Context context) {

        AbstractTokenProcessor processor = getPolylineTokenProcessorInstance();
        processor.setOverlayItem(overlayItem);
        processor.setRegion(region);
        processor.setMapProjection(mapProjection);
        processor.setZoom(zoom);
        // Only the Resources are kept from the context, which must be non-null here.
        processor.setResources(context.getResources());

        return processor;
    }


    /**
     * Uses the same weather-front type lookup as the drawer, so matching and drawing split the
     * polyline into tokens of the same reference length.
     */
    @Override
    protected double getTokenEtalonLength(PolylineGeoOverlayItem overlayItem) {
        return overlayItem
                .getGeoObject().asWeatherFront().getType().getLineTokeEtalonLength();
    }

}
