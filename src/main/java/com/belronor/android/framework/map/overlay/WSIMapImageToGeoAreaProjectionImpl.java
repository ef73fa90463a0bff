/*
 * Maps points between screen pixels and the pixels of an image that covers a geographic bounding
 * box on the map. obtain takes an instance from a pool of five, and initialize projects the
 * image's corner coordinates to the screen through a pooled Mercator projection. From those
 * corners it derives the image's on-screen rectangle, whether that rectangle touches the screen,
 * and an image-to-screen pixel ratio. The two converters use the corner points as an offset and
 * the ratio as a scale. A read-write lock guards all state; callers obtain, use, then release,
 * after which the instance may be reset and handed out again.
 */
package com.belronor.android.framework.map.overlay;

import android.graphics.PointF;
import android.graphics.RectF;

import com.google.android.gms.maps.model.LatLngBounds;
import com.belronor.android.framework.map.settings.MapConfigInfo;
import com.belronor.android.framework.utils.instantiation.InstancesPool;
import com.belronor.android.framework.utils.instantiation.InstancesPoolDelegate;
import com.belronor.android.framework.utils.instantiation.InstancesPoolFactory;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class WSIMapImageToGeoAreaProjectionImpl implements WSIMapImageToGeoAreaProjection {

    private static final int INSTANCES_POOL_SIZE = 5;
    
    /**
     * The delegate below is how the pool builds new instances and resets returned ones through
     * restoreInitialState.
     */
    private static final InstancesPool<WSIMapImageToGeoAreaProjectionImpl> INSTANCES_POOL = InstancesPoolFactory
            .createInstancesPool(INSTANCES_POOL_SIZE, new WSIMapImageToGeoAreaProjectionImplInstancesPoolDelegateImpl());
    
    private static class WSIMapImageToGeoAreaProjectionImplInstancesPoolDelegateImpl 
            implements InstancesPoolDelegate<WSIMapImageToGeoAreaProjectionImpl> {
    
        private static final String POOL_NAME = "WSIMapImageToGeoAreaProjectionImplInstancesPool";
        
        @Override
        public String getInstancesPoolName() {
            return POOL_NAME;
        }

        @Override
        public WSIMapImageToGeoAreaProjectionImpl createInstance() {
            return new WSIMapImageToGeoAreaProjectionImpl();
        }

        @Override
        public void restoreInstanceInitialState(final WSIMapImageToGeoAreaProjectionImpl instance) {
            instance.restoreInitialState();
        }
    }
    
    private final String                                                      mTag            = getClass().getSimpleName();

    private LatLngBounds                                                      mMapVisibleRegion;
    private LatLngBounds                                                      mImageBounds;

    private final ReadWriteLock                                               mStateLock      = new ReentrantReadWriteLock();
    
    private final PointF                                                      mImageOnScrnTopRightPoint    = new PointF();
    private final PointF                                                      mImageOnScrnBottomLeftPoint    = new PointF();
    private final RectF                                                       mScrnArea       = new RectF();
    private final RectF                                                       mImageOnScrnArea = new RectF();
    private float                                                             mImagePixelToScrnPixelRatio;
    private boolean                                                           mImageVisible;
    
    private boolean                                                           mReleased;

    
    private WSIMapImageToGeoAreaProjectionImpl() {        
        // New instances start marked released; only initialize clears the flag.
        mReleased = true;
    }
    
    static WSIMapImageToGeoAreaProjection obtain(final LatLngBounds mapVisibleRegion, final int screenWidth, final int screenHeight, 
            final int imageWidth, final int imageHeight, final LatLngBounds imageBounds) {
        WSIMapImageToGeoAreaProjectionImpl newProjection = INSTANCES_POOL.takeInstance();
        // A pooled instance may carry state from earlier use, and initialize overwrites every
        // field that the converters read.
        newProjection.initialize(mapVisibleRegion, screenWidth, screenHeight, imageWidth, imageHeight, imageBounds);
        return newProjection;
    }
    
    private void initialize(final LatLngBounds mapVisibleRegion, final int screenWidth, final int screenHeight,
            final int imageWidth, final int imageHeight, final LatLngBounds imageBounds) {
        MapConfigInfo.d(mTag, 
                    "initialize :: mapVisibleRegion = " + mapVisibleRegion +
                    ", mapViewWidth = " + screenWidth +
                    ", mapViewHeight = " + screenHeight +
                    ", imageWidth = " + imageWidth +
                    ", imageHeight = " + imageHeight +
                    ", imageBounds = " + imageBounds);
        
        try {
            mStateLock.writeLock().lock();
            
            mMapVisibleRegion = mapVisibleRegion;            
            mImageBounds = imageBounds;
            
            mScrnArea.bottom = screenHeight;
            mScrnArea.right = screenWidth;
            
            // The Mercator projection is borrowed only for the two corner conversions and returned
            // right after, so it is not used beyond this block.
            final MercatorWSIMapProjection weatherImageProjection = MercatorWSIMapProjection.INSTANCES_POOL.takeInstance();
            weatherImageProjection.initialize(screenWidth, mapVisibleRegion);        
            weatherImageProjection.toOnScreenCoordinates(imageBounds.northeast, mImageOnScrnTopRightPoint);
            weatherImageProjection.toOnScreenCoordinates(imageBounds.southwest, mImageOnScrnBottomLeftPoint);
            weatherImageProjection.release();
            
            // Screen y grows downward, so the northeast corner gives the top and right edges and
            // the southwest corner gives the bottom and left.
            mImageOnScrnArea.top = mImageOnScrnTopRightPoint.y;
            mImageOnScrnArea.left = mImageOnScrnBottomLeftPoint.x;
            mImageOnScrnArea.bottom = mImageOnScrnBottomLeftPoint.y;
            mImageOnScrnArea.right = mImageOnScrnTopRightPoint.x;
            
            // RectF.intersect returns whether the rectangles overlap and, if they do, shrinks
            // mImageOnScrnArea to the overlap, so getImageOnScreenArea reports only the visible
            // part; without overlap the rectangle is left unclipped.
            mImageVisible = mImageOnScrnArea.intersect(mScrnArea);
            
            // The ratio is image pixels per screen pixel, taking the smaller of the horizontal and
            // vertical ratios and built from the unclipped corner points. Example: a 512x256 image
            // whose corners land 1024 pixels apart across and 512 apart down gives min(0.5, 0.5) =
            // 0.5. A zero on-screen span divides by zero in double arithmetic and gives infinity,
            // so the other axis wins unless both spans are zero.
            final double imagePixelToScrnPixelSizeRatio = Math.min((double)imageWidth / (mImageOnScrnTopRightPoint.x - mImageOnScrnBottomLeftPoint.x), 
                    (double)imageHeight / (mImageOnScrnBottomLeftPoint.y - mImageOnScrnTopRightPoint.y));
            mImagePixelToScrnPixelRatio = (float) imagePixelToScrnPixelSizeRatio;

            mReleased = false;
            
        } finally {
            mStateLock.writeLock().unlock();
        }
    }
    
    private void restoreInitialState() {
        // Reached only through the pool delegate's restoreInstanceInitialState; zeroing every
        // field and setting mReleased keeps a returned instance from reporting the last image's
        // state.
        try {
            mStateLock.writeLock().lock();
            
            mImageOnScrnTopRightPoint.x = 0;
            mImageOnScrnTopRightPoint.y = 0;
            
            mImageOnScrnBottomLeftPoint.x = 0;
            mImageOnScrnBottomLeftPoint.y = 0;
            
            mScrnArea.top = 0;
            mScrnArea.left = 0;
            mScrnArea.bottom = 0;
            mScrnArea.right = 0;
            
            mImageOnScrnArea.top = 0;
            mImageOnScrnArea.left = 0;
            mImageOnScrnArea.bottom = 0;
            mImageOnScrnArea.right = 0;
                        
            mImagePixelToScrnPixelRatio = 0;
            mImageVisible = false;
            
            mMapVisibleRegion = null;
            mImageBounds = null;
            
            mReleased = true;
            
        } finally {
            mStateLock.writeLock().unlock();
        }
    }
    
    @Override
    public LatLngBounds getImageBounds() {
        try {
            mStateLock.readLock().lock();
        
            return mImageBounds;
            
        } finally {
            mStateLock.readLock().unlock();
        }
    }
    
    @Override
    public RectF getImageOnScreenArea() {
        try {
            mStateLock.readLock().lock();
        
            // Hands out the internal RectF rather than a copy, so the lock covers only the
            // reference read, and a later initialize or reset changes what the caller holds.
            return mImageOnScrnArea;
            
        } finally {
            mStateLock.readLock().unlock();
        }
    }
    
    @Override
    public LatLngBounds getMapVisibleRegion() {
        try {
            mStateLock.readLock().lock();
        
            return mMapVisibleRegion;
            
        } finally {
            mStateLock.readLock().unlock();
        }
    }
    
    @Override
    public boolean isImageVisible() {
        try {
            mStateLock.readLock().lock();
        
            return mImageVisible;
            
        } finally {
            mStateLock.readLock().unlock();
        }
    }
    
    @Override
    public boolean isReleased() {
        try {
            mStateLock.readLock().lock();
        
            return mReleased;
            
        } finally {
            mStateLock.readLock().unlock();
        }
    }
    
    @Override
    public void release() {
        // Hands this instance back to the pool; the caller must not use it afterwards, since
        // obtain may give it to another caller.
        INSTANCES_POOL.notifyInstanceNotInUse(this);
    }
    
    @Override
    public void toImageCoordinates(final PointF position, final PointF positionOnImage) {
        try {
            mStateLock.readLock().lock();
        
            // Shifts the point by the image's top-left on-screen corner, then scales it into image
            // pixels. Example: corner at (100, 50) and ratio 0.5 turn screen point (300, 250) into
            // image point (100, 100).
            positionOnImage.x = (position.x - mImageOnScrnBottomLeftPoint.x) * mImagePixelToScrnPixelRatio;
            positionOnImage.y = (position.y - mImageOnScrnTopRightPoint.y) * mImagePixelToScrnPixelRatio;
            
        } finally {
            mStateLock.readLock().unlock();
        }
    }
    
    @Override
    public void toOnScreenCoordinates(final PointF positionOnImage, final PointF position) {
        try {
            mStateLock.readLock().lock();
        
            // Inverse of toImageCoordinates: image point (100, 100) with ratio 0.5 and corner
            // (100, 50) maps back to (300, 250). On a released instance the ratio is 0, so the
            // division yields infinite or NaN values.
            position.x = positionOnImage.x / mImagePixelToScrnPixelRatio + mImageOnScrnBottomLeftPoint.x;
            position.y = positionOnImage.y / mImagePixelToScrnPixelRatio + mImageOnScrnTopRightPoint.y;
            
        } finally {
            mStateLock.readLock().unlock();
        }
    }
}
