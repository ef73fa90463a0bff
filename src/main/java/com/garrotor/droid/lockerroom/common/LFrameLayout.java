package com.garrotor.droid.lockerroom.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * {@link android.widget.FrameLayout} that notifies a listener when its measured size changes.
 */
public class LFrameLayout extends FrameLayout {
    
    /** Callback for measurement. */
    public interface MeasureListener {
        /** Called when the measurement is complete. */
        void onMeasureFinished(int width, int height);
    }
    
    private MeasureListener measureListener;
    
    /**
     * -1 is never a measured size, so the first measurement with a listener set always notifies.
     */
    private int lastMeasuredWidth = -1;
    private int lastMeasuredHeight = -1;

    /**
     * Creates a new frame layout.
     * 
     * @param context The parent context.
     */
    public LFrameLayout(Context context) {
        super(context);
    }

    /**
     * Creates a new frame layout.
     * 
     * @param context The parent context.
     * @param attrs The attribute set.
     */
    public LFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates a new frame layout.
     * 
     * @param context The parent context.
     * @param attrs The attribute set.
     * @param defStyle The view style.
     */
    public LFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Sets the measurement callback.
     * 
     * @param l The callback.
     */
    public void setMeasureListener(MeasureListener l) {
        measureListener = l;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // Sizes are only tracked while a listener is set. A listener added later is notified at
        // the next measurement whose size differs from the last recorded one.
        if(measureListener != null) {
            int newWidth = getMeasuredWidth();
            int newHeight = getMeasuredHeight();
            
            // onMeasure can run several times per layout pass. Only an actual change in size is
            // reported.
            if(lastMeasuredWidth != newWidth || lastMeasuredHeight != newHeight) {
                lastMeasuredWidth = newWidth;
                lastMeasuredHeight = newHeight;
                
                measureListener.onMeasureFinished(newWidth, newHeight);
            }
        }
    }

}
