package si.garratia.inuit.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StaticTextView2Test {

    static void measureAtWidth(View view, int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    /** Lays the measured view out and draws it, keeping each line of text it draws and its baseline. */
    static class DrawnText extends Canvas {
        final List<String> lines = new ArrayList<String>();
        final List<Float> baselines = new ArrayList<Float>();

        DrawnText(View view) {
            super(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(this);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            lines.add(text.subSequence(start, end).toString());
            baselines.add(y);
        }
    }

    @Test
    public void cutsToMaxLinesAndEllipsizesTheLastShownLine() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append("word").append(i).append(' ');
        }
        StaticTextView2 view = new StaticTextView2(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, text.toString().trim())
                .addAttribute(android.R.attr.maxLines, "2")
                .build());
        measureAtWidth(view, 200);
        List<String> lines = new DrawnText(view).lines;
        assertEquals(lines.toString(), 2, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("word0 "));
        assertTrue(lines.get(1), lines.get(1).endsWith("\u2026"));
        assertTrue(view.getMeasuredHeight() > 0);
    }

    @Test
    public void viewWithoutTextMeasures() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        StaticTextView2 view = new StaticTextView2(activity, Robolectric.buildAttributeSet().build());
        measureAtWidth(view, 200);
        assertEquals(200, view.getMeasuredWidth());
    }

    @Test
    public void topPaddingMovesTheTextDown() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        StaticTextView2 view = new StaticTextView2(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "word")
                .build());
        view.setPadding(0, 40, 0, 0);
        measureAtWidth(view, 200);
        List<Float> ys = new DrawnText(view).baselines;
        assertEquals(1, ys.size());
        assertTrue(String.valueOf(ys.get(0)), ys.get(0) > 40);
    }

    @Test
    public void remeasureAtANarrowerWidthAfterDrawCountsTheNewLines() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            text.append("word").append(i).append(' ');
        }
        StaticTextView2 view = new StaticTextView2(activity, Robolectric.buildAttributeSet().build());
        view.setText(text.toString().trim());
        measureAtWidth(view, 400);
        int wideHeight = view.getMeasuredHeight();
        new DrawnText(view);

        measureAtWidth(view, 100);
        assertTrue(view.getMeasuredHeight() + " <= " + wideHeight, view.getMeasuredHeight() > wideHeight);
    }
}
