/*
 * Paints a rounded, translucent black rectangle behind the children of a LinearLayout;
 * setInnerPaint can swap in another paint.
 */
package com.garrotor.droid.lockerroom.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TransparentPanel extends LinearLayout {
    private Paint paint;

    public TransparentPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public TransparentPanel(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint(){
        paint = new Paint();
        // Alpha 160 of 255 makes the black about 63% opaque.
        paint.setARGB(160, 0, 0, 0);
        paint.setAntiAlias(true);
    }

    public void setInnerPaint(Paint paint){
        this.paint = paint;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        RectF rect = new RectF();
        rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        // Drawn before super.dispatchDraw so the children are painted over the rectangle, not
        // under it.
        canvas.drawRoundRect(rect, 5, 5, paint);
        super.dispatchDraw(canvas);
    }
}
