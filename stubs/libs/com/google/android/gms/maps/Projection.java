// Stand-in for Google Play services maps Projection: Web Mercator (256 px world at zoom 0) around the camera target.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    static double worldX(double longitude, double zoom) {
        return (longitude + 180.0) / 360.0 * 256.0 * Math.pow(2, zoom);
    }

    static double worldY(double latitude, double zoom) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
        return y * 256.0 * Math.pow(2, zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double x = worldX(location.longitude, camera.zoom) - worldX(camera.target.longitude, camera.zoom) + width / 2.0;
        double y = worldY(location.latitude, camera.zoom) - worldY(camera.target.latitude, camera.zoom) + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = 256.0 * Math.pow(2, camera.zoom);
        double x = worldX(camera.target.longitude, camera.zoom) + point.x - width / 2.0;
        double y = worldY(camera.target.latitude, camera.zoom) + point.y - height / 2.0;
        double lng = x / scale * 360.0 - 180.0;
        double n = Math.PI * (1 - 2 * y / scale);
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    public VisibleRegion a() {
        return getVisibleRegion();
    }
}
