package com.garrotor.advert.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The close hot spot of a resized MRAID ad: a 50x50 dip area at the ad's custom close position,
 * drawing a close sign while the ad has no close control of its own.
 */
public class CloseControl extends View {

    private static final int SIZE_DP = 50;

    private final String position;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showDefaultIndicator;

    public CloseControl(Context context, String position, OnClickListener listener, boolean showDefaultIndicator) {
        super(context);
        this.position = position != null ? position : "top-right";
        this.showDefaultIndicator = showDefaultIndicator;
        setOnClickListener(listener);
        paint.setStrokeWidth(AdUtils.dpToPx(context, 3));
        int size = AdUtils.dpToPx(context, SIZE_DP);
        setLayoutParams(new FrameLayout.LayoutParams(size, size, gravity()));
    }

    private int gravity() {
        int vertical = position.startsWith("top") ? Gravity.TOP : position.startsWith("bottom") ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL;
        int horizontal = position.endsWith("left") ? Gravity.LEFT : position.endsWith("right") ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
        return vertical | horizontal;
    }

    /**
     * @return the top-left corner of the control inside an area of the size, in dips
     */
    public Point getCloseOffset(int width, int height) {
        int x = position.endsWith("left") ? 0 : position.endsWith("right") ? width - SIZE_DP : (width - SIZE_DP) / 2;
        int y = position.startsWith("top") ? 0 : position.startsWith("bottom") ? height - SIZE_DP : (height - SIZE_DP) / 2;
        return new Point(x, y);
    }

    public int getControlWidthDP() {
        return SIZE_DP;
    }

    public int getControlHeightDP() {
        return SIZE_DP;
    }

    public void setShowDefaultIndicator(boolean show) {
        showDefaultIndicator = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showDefaultIndicator) {
            float w = getWidth();
            float h = getHeight();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(160, 0, 0, 0));
            canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 3, paint);
            paint.setColor(Color.WHITE);
            float d = Math.min(w, h) / 6;
            canvas.drawLine(w / 2 - d, h / 2 - d, w / 2 + d, h / 2 + d, paint);
            canvas.drawLine(w / 2 + d, h / 2 - d, w / 2 - d, h / 2 + d, paint);
        }
    }
}
