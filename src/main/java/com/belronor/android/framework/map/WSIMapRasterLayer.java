package com.belronor.android.framework.map;

import com.belronor.android.framework.map.settings.rasterlayer.RasterLayerSettings;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * A raster layer of the map: a product of the weather tile service, shown as one tile layer per
 * valid frame.
 */
public class WSIMapRasterLayer {

    static final String PARAM_TESSERA_ID = "tesseraId";

    private final String mName;
    private final String mProduct;
    private final Map<String, String> mDataProviderParameters;
    private final String mFramesUrlPattern;
    private final String mTileUrlPattern;
    private final int mLegendResId;
    private final boolean mLoopingSupported;
    private final boolean mFutureSupported;
    private final RasterLayerSettings mLayer;

    /**
     * The URL patterns hold {product}; the tile pattern also {time}, {z}, {x} and {y}.
     */
    public WSIMapRasterLayer(final String name, final String product, final Map<String, String> dataProviderParameters,
            final String framesUrlPattern, final String tileUrlPattern, final int legendResId,
            final boolean loopingSupported, final boolean futureSupported, final RasterLayerSettings layer) {
        mName = name;
        mProduct = product;
        mDataProviderParameters = Collections.unmodifiableMap(dataProviderParameters);
        mFramesUrlPattern = framesUrlPattern;
        mTileUrlPattern = tileUrlPattern;
        mLegendResId = legendResId;
        mLoopingSupported = loopingSupported;
        mFutureSupported = futureSupported;
        mLayer = layer;
    }

    public String getName() {
        return mName;
    }

    public String getProduct() {
        return mProduct;
    }

    public boolean hasLegend() {
        return mLegendResId != 0;
    }

    public int getLegendResId() {
        return mLegendResId;
    }

    public boolean supportsDataDisplayMode(final WSIMapRasterLayerDataDisplayMode mode) {
        return mode == WSIMapRasterLayerDataDisplayMode.STATIC || mLoopingSupported;
    }

    public boolean supportsTimeDisplayMode(final WSIMapRasterLayerTimeDisplayMode mode) {
        return mode == WSIMapRasterLayerTimeDisplayMode.PAST || mFutureSupported;
    }

    public RasterLayerSettings getLayer() {
        return mLayer;
    }

    /**
     * Data provider parameters name the layer's data sets by their tessera ids.
     */
    public Map<String, String> getDataProviderParameters() {
        return mDataProviderParameters;
    }

    /**
     * The tessera id of the layer's data, or "" when it has none.
     */
    public String getFirstTesseraId() {
        final String id = mDataProviderParameters.get(PARAM_TESSERA_ID);
        return id == null ? "" : id;
    }

    String getFramesUrl() {
        return mFramesUrlPattern.replace("{product}", mProduct);
    }

    String getTileUrl(final String time, final int zoom, final int x, final int y) {
        return mTileUrlPattern.replace("{product}", mProduct).replace("{time}", time)
                .replace("{z}", String.valueOf(zoom)).replace("{x}", String.valueOf(x))
                .replace("{y}", String.valueOf(y));
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "WSIMapRasterLayer{%s, %s}", mName, mProduct);
    }
}
