package com.belronor.android.framework.map.overlay.geodata.model;

import android.graphics.PointF;

import java.util.List;

/**
 * Processes one token of a weather front: the token's line, then its symbol ("additional
 * geometry"), which stands on the stretch of the token's additional segment length centred in
 * the token. The symbol's bounds reach half that length to each side of the stretch; the top
 * side lies left of the direction of travel.
 */
abstract class AbstractTokenizedWeatherFrontGeoOverlayItemTokenProcessor
        implements PolylineGeoOverlayItemTokinizationUtils.PolylineGeoOverlayItemTokenProcessor {

    protected abstract void doProcessToken(List<PointF> srcList, int tokenIndex);

    protected abstract double getTokenAdditionalGeometrySegmentLength();

    protected abstract void processTokenAdditionalGeometry(int tokenIndex, List<PointF> additionalGeometrySegmentPoints,
            PointF additionalGeometrySegmentBoundsCenter, PointF additionalGeometryBoundsBottomPointF,
            PointF additionalGeometryBoundsTopPointF, float additionalGeometryLength);

    @Override
    public void processToken(final List<PointF> tokenPoints, final int tokenIndex, final double tokenSegmentLength,
            final double pointSegmentLength) {
        doProcessToken(tokenPoints, tokenIndex);
        final double segmentLength = getTokenAdditionalGeometrySegmentLength();
        if (stopProcessing() || segmentLength <= 0 || pointSegmentLength < segmentLength) {
            return;
        }

        final List<PointF> segmentPoints = GeoDataModelUtilityStuff.POINTS_LISTS_INSTANCES_POOL.takeInstance();
        final PointF center = GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.takeInstance();
        final PointF bottom = GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.takeInstance();
        final PointF top = GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.takeInstance();
        try {
            final double start = (pointSegmentLength - segmentLength) / 2;
            final double end = start + segmentLength;
            double walked = 0;
            for (int i = 0; i < tokenPoints.size() - 1; i++) {
                final PointF p1 = tokenPoints.get(i);
                final PointF p2 = tokenPoints.get(i + 1);
                final double length = Math.hypot(p2.x - p1.x, p2.y - p1.y);
                if (length == 0) {
                    continue;
                }
                if (segmentPoints.isEmpty() && walked + length >= start) {
                    segmentPoints.add(pointAt(p1, p2, (start - walked) / length));
                }
                if (!segmentPoints.isEmpty()) {
                    if (walked + length >= end) {
                        segmentPoints.add(pointAt(p1, p2, (end - walked) / length));
                        break;
                    }
                    segmentPoints.add(pointAt(p1, p2, 1.0));
                }
                walked += length;
            }
            if (segmentPoints.size() < 2) {
                return;
            }

            final PointF first = segmentPoints.get(0);
            final PointF last = segmentPoints.get(segmentPoints.size() - 1);
            center.set((first.x + last.x) / 2, (first.y + last.y) / 2);
            final double chord = Math.hypot(last.x - first.x, last.y - first.y);
            if (chord == 0) {
                return;
            }
            final float halfLength = (float) (segmentLength / 2);
            final float normalX = (float) ((last.y - first.y) / chord);
            final float normalY = (float) (-(last.x - first.x) / chord);
            top.set(center.x + normalX * halfLength, center.y + normalY * halfLength);
            bottom.set(center.x - normalX * halfLength, center.y - normalY * halfLength);

            processTokenAdditionalGeometry(tokenIndex, segmentPoints, center, bottom, top, halfLength);
        } finally {
            for (PointF point : segmentPoints) {
                GeoDataModelUtilityStuff.POINTS_INSTANCES_POOL.notifyInstanceNotInUse(point);
            }
            GeoDataModelUtilityStuff.POINTS_LISTS_INSTANCES_POOL.notifyInstanceNotInUse(segmentPoints);
            GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.notifyInstanceNotInUse(top);
            GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.notifyInstanceNotInUse(bottom);
            GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.notifyInstanceNotInUse(center);
        }
    }

    private static PointF pointAt(final PointF p1, final PointF p2, final double fraction) {
        final PointF point = GeoDataModelUtilityStuff.POINTS_INSTANCES_POOL.takeInstance();
        point.set((float) (p1.x + (p2.x - p1.x) * fraction), (float) (p1.y + (p2.y - p1.y) * fraction));
        return point;
    }
}
