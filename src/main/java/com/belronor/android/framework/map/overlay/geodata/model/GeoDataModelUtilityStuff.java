package com.belronor.android.framework.map.overlay.geodata.model;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.belronor.android.framework.utils.UnitsConvertor;
import com.belronor.android.framework.utils.instantiation.InstancesPool;
import com.belronor.android.framework.utils.instantiation.InstancesPoolDelegate;
import com.belronor.android.framework.utils.instantiation.InstancesPoolFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared lengths of the weather front symbols (screen pixels) and pools of the drawing helpers:
 * PointF, Path, Paint and RectF.
 */
final class GeoDataModelUtilityStuff {

    private static final int POOL_SIZE = 64;

    static final double WEATHER_FRONT_TOKEN_LENGTH = UnitsConvertor.convertDipToPx(40.0);
    static final double WEATHER_FRONT_ADDITIONAL_SEGMENT_LENGTH = UnitsConvertor.convertDipToPx(14.0);

    static final float TROUGH_DASH_LENGTH = UnitsConvertor.convertDipToPx(10.0);
    static final float TROUGH_GAP_LENGTH = UnitsConvertor.convertDipToPx(6.0);

    static final float SQUAL_LINE_DASH_LENGTH = UnitsConvertor.convertDipToPx(12.0);
    static final float SQUAL_LINE_DASH_GAP_LENGTH = UnitsConvertor.convertDipToPx(5.0);
    static final float SQUAL_LINE_DOT_LENGTH = UnitsConvertor.convertDipToPx(1.0);
    static final float SQUAL_LINE_DOT_GAP_LENGTH = UnitsConvertor.convertDipToPx(4.0);

    static final InstancesPool<PointF> POINTS_INSTANCES_POOL = createPointsPool("PointsInstancesPool");

    static final InstancesPool<List<PointF>> POINTS_LISTS_INSTANCES_POOL = InstancesPoolFactory.createInstancesPool(
            POOL_SIZE, new InstancesPoolDelegate<List<PointF>>() {
                @Override
                public List<PointF> createInstance() {
                    return new ArrayList<PointF>();
                }

                @Override
                public String getInstancesPoolName() {
                    return "PointsListsInstancesPool";
                }

                @Override
                public void restoreInstanceInitialState(final List<PointF> instance) {
                    instance.clear();
                }
            });

    static final InstancesPool<PointF> POINTF_INSTANCES_POOL = createPointsPool("PointFInstancesPool");

    static final InstancesPool<Path> PATH_INSTANCES_POOL = InstancesPoolFactory.createInstancesPool(POOL_SIZE,
            new InstancesPoolDelegate<Path>() {
                @Override
                public Path createInstance() {
                    return new Path();
                }

                @Override
                public String getInstancesPoolName() {
                    return "PathInstancesPool";
                }

                @Override
                public void restoreInstanceInitialState(final Path instance) {
                    instance.reset();
                }
            });

    static final InstancesPool<Paint> PAINT_INSTANCES_POOL = InstancesPoolFactory.createInstancesPool(POOL_SIZE,
            new InstancesPoolDelegate<Paint>() {
                @Override
                public Paint createInstance() {
                    return new Paint();
                }

                @Override
                public String getInstancesPoolName() {
                    return "PaintInstancesPool";
                }

                @Override
                public void restoreInstanceInitialState(final Paint instance) {
                    instance.reset();
                }
            });

    static final InstancesPool<RectF> RECTF_INSTANCES_POOL = InstancesPoolFactory.createInstancesPool(POOL_SIZE,
            new InstancesPoolDelegate<RectF>() {
                @Override
                public RectF createInstance() {
                    return new RectF();
                }

                @Override
                public String getInstancesPoolName() {
                    return "RectFInstancesPool";
                }

                @Override
                public void restoreInstanceInitialState(final RectF instance) {
                    instance.setEmpty();
                }
            });

    private GeoDataModelUtilityStuff() {
    }

    private static InstancesPool<PointF> createPointsPool(final String name) {
        return InstancesPoolFactory.createInstancesPool(POOL_SIZE, new InstancesPoolDelegate<PointF>() {
            @Override
            public PointF createInstance() {
                return new PointF();
            }

            @Override
            public String getInstancesPoolName() {
                return name;
            }

            @Override
            public void restoreInstanceInitialState(final PointF instance) {
                instance.set(0f, 0f);
            }
        });
    }
}
