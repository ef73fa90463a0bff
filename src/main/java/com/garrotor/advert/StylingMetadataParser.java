/*
 * Measures a closed view and an optional expanded view against a size limit, then walks each view
 * tree into nested JSON. The JSON describes frame, padding, margin, gravity, font, text,
 * alignment, background, image, alpha and visibility. measureViews must run first: it fills the
 * two style fields that buildMetadata later wraps. Only Button, TextView, ImageView, LinearLayout
 * and FrameLayout are described, and any other view anywhere in a tree makes that whole tree null.
 * Private framework fields (the system font map and LinearLayout gravity) are read by reflection,
 * and failures there are swallowed.
 */
package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extracts styling attributes of views (font, color, layout etc.) as JSON.
 */
@SuppressWarnings("deprecation")
class StylingMetadataParser {
    /**
     * Set by measureViews, and null when the closed view could not be described.
     */
    private JSONObject unexpandedStyle;
    /**
     * Null until measureViews is given an expanded view that parses.
     */
    private JSONObject expandedStyle;


    /**
     * Returns false when the closed view, or the expanded view if one is given, produced no JSON.
     */
    boolean measureViews(@NonNull View closedView,
                         @Nullable View expandedView,
                         @NonNull Point size) {
        // AT_MOST lets each view take its wrapped size up to the limit. A 320x50 Point, for
        // example, caps measured width at 320 and height at 50.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(size.y, View.MeasureSpec.AT_MOST);

        closedView.measure(widthSpec, heightSpec);
        // Parsing comes after measure because every frame reports getMeasuredWidth and
        // getMeasuredHeight.
        unexpandedStyle = parseView(closedView);

        if (expandedView != null) {
            expandedView.measure(widthSpec, heightSpec);
            expandedStyle = parseView(expandedView);
        }

        if (expandedView == null) {
            return unexpandedStyle != null;

        } else {
            return unexpandedStyle != null && expandedStyle != null;
        }
    }

    boolean hasUnexpandedStyle() {
        return unexpandedStyle != null;
    }


    /**
     * A null unexpandedStyle leaves that key absent, because JSONObject.put with null removes the
     * mapping. A missing expanded style becomes an empty object.
     */
    JSONObject buildMetadata() {
        JSONObject result = new JSONObject();
        try {
            result.put("unexpandedStyle", unexpandedStyle);
            if (expandedStyle != null) {
                result.put("expandedStyle", expandedStyle);
            } else {
                result.put("expandedStyle", new JSONObject());
            }
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Returns null for an unsupported view, a JSONException, or any NullPointerException raised by
     * the helpers, such as a null typeface read in fontStyle.
     */
    @Nullable
    private JSONObject parseView(View view) {
        try {
            JSONObject result = new JSONObject();

            // Button is tested before TextView because Button extends TextView. Reversing the
            // order would report buttons as labels.
            if (view instanceof Button) {
                result.put("button", parseButton((Button) view));

            } else if (view instanceof TextView) {
                result.put("label", parseTextView((TextView) view));

            } else if (view instanceof ImageView) {
                result.put("imageView", parseImageView((ImageView) view));

            } else if (view instanceof ViewGroup &&
                    (view instanceof LinearLayout || view instanceof FrameLayout)) {

                // Other ViewGroups, such as RelativeLayout, fall through to the exception.
                result.put("view", parseViewGroup((ViewGroup) view));

            } else {
                throw new UnsupportedViewException("View of type " + view.getClass().getSimpleName() + " is not supported by StylingMetadataParser");
            }

            return result;

        } catch (JSONException | UnsupportedViewException | NullPointerException ignored) {
            //see UnsupportedViewException javadoc
            return null;
        }
    }

    /**
     * Children are wrapped in one-key objects naming their kind (button, label, imageView or view)
     * and kept in child order. Nested groups recurse. A single unsupported descendant throws and
     * voids the whole tree in parseView.
     */
    private JSONObject parseViewGroup(ViewGroup viewGroup) throws JSONException, UnsupportedViewException {
        JSONObject result = parseGroupAttributes(viewGroup);
        JSONArray subviews = new JSONArray();

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);

            if (child instanceof Button) {
                JSONObject button = new JSONObject();
                button.put("button", parseButton((Button) child));
                subviews.put(button);

            } else if (child instanceof TextView) {
                JSONObject label = new JSONObject();
                label.put("label", parseTextView((TextView) child));
                subviews.put(label);

            } else if (child instanceof ImageView) {
                JSONObject imageView = new JSONObject();
                imageView.put("imageView", parseImageView((ImageView) child));
                subviews.put(imageView);

            } else if (child instanceof ViewGroup &&
                    (child instanceof LinearLayout || child instanceof FrameLayout)) {
                JSONObject nestedView = new JSONObject();
                nestedView.put("view", parseViewGroup((ViewGroup) child));
                subviews.put(nestedView);

            } else {
                throw new UnsupportedViewException("View of type " + child.getClass().getSimpleName() + " is not supported by StylingMetadataParser");
            }
        }

        // A group with no children gets an empty subviews array.
        result.put("subviews", subviews);
        return result;
    }

    private JSONObject parseGroupAttributes(ViewGroup viewGroup) throws JSONException {
        JSONObject result = new JSONObject();

        result.put("frame", parseFrame(viewGroup));

        if (viewGroup instanceof LinearLayout) {
            result.put("type", "LinearLayout");

            // Any orientation other than HORIZONTAL is reported as vertical.
            result.put("orientation",
                    ((LinearLayout) viewGroup).getOrientation() == LinearLayout.HORIZONTAL ? "horizontal" : "vertical");

        } else if (viewGroup instanceof FrameLayout) {
            result.put("type", "FrameLayout");
            // FrameLayout has no orientation, so a fixed placeholder is written.
            result.put("orientation", "N/A");
        }

        result.put("background", parseBackground(viewGroup));
        putAlphaAndVisibility(result, viewGroup);
        return result;
    }

    private JSONObject parseButton(Button button) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("frame", parseFrame(button));
        result.put("font", parseFont(button));
        result.put("background", parseBackground(button));
        result.put("subviews", new JSONArray());
        // Buttons carry the same frame, font and text as labels plus a background, but no
        // alignment or line count.
        result.put("text", button.getText());
        putAlphaAndVisibility(result, button);
        return result;
    }

    private JSONObject parseTextView(TextView textView) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("frame", parseFrame(textView));
        result.put("font", parseFont(textView));
        result.put("subviews", new JSONArray());
        result.put("text", textView.getText());
        result.put("alignment", textAlignment(textView));
        // getLineCount returns 0 when the TextView has no text layout yet.
        result.put("lines", textView.getLineCount());
        putAlphaAndVisibility(result, textView);
        return result;
    }

    private JSONObject parseImageView(ImageView imageView) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("frame", parseFrame(imageView));
        result.put("background", parseBackground(imageView));
        result.put("image", imageData(imageView));
        result.put("subviews", new JSONArray());
        putAlphaAndVisibility(result, imageView);
        return result;
    }

    private JSONObject parseBackground(View view) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("color", backgroundColor(view));
        result.put("image", backgroundImage(view));
        return result;
    }

    private JSONObject parseFont(TextView textView) throws JSONException {
        JSONObject result = new JSONObject();

        // Alpha is dropped from the text color, as with every color written here.
        result.put("color", colorToHex(textView.getCurrentTextColor()));
        result.put("style", fontStyle(textView));
        // text size in pixels
        result.put("size", textView.getTextSize());

        // There is no reliable way to get the font name of a typeface (fonts parsed from /assets don't even allow get methods)
        // This should work if a system font is used
        Typeface typeface = textView.getTypeface();
        // The reverse font map is rebuilt by reflection for every TextView parsed.
        Map<Typeface, String> systemFonts = systemFontNames();


        // Typefaces not found among system fonts, and every typeface when the reflection failed,
        // become N/A.
        result.put("name", systemFonts.containsKey(typeface) ? systemFonts.get(typeface) : "N/A");
        return result;
    }

    private JSONObject parseFrame(View view) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("width", view.getMeasuredWidth());
        result.put("height", view.getMeasuredHeight());
        result.put("padding", parsePadding(view));
        result.put("margin", parseMargin(view));
        // Gravity is written into the frame object itself, next to width and height.
        putGravity(result, view);
        return result;
    }

    private JSONObject putGravity(@NonNull JSONObject json,
                                  View view) throws JSONException {
        if (view instanceof LinearLayout) {
            json.put("gravity", gravityToString(readGravity((LinearLayout) view)));

        } else if (view instanceof FrameLayout) {
            // FrameLayout gravity is not read; it is always reported as top|left.
            json.put("gravity", "top|left");

        } else {
            // Buttons, labels and images get N/A here. Labels report their text alignment
            // separately.
            json.put("gravity", "N/A");
        }
        return json;
    }

    private JSONObject parsePadding(View view) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("left", view.getPaddingLeft());
        result.put("top", view.getPaddingTop());
        result.put("right", view.getPaddingRight());
        result.put("bottom", view.getPaddingBottom());
        return result;
    }

    private JSONObject parseMargin(View view) throws JSONException {
        JSONObject result = new JSONObject();
        // Views whose layout params carry no margins get all-zero margins.
        ViewGroup.MarginLayoutParams layoutParams = view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                ? (ViewGroup.MarginLayoutParams) view.getLayoutParams() : null;
        if (layoutParams != null) {
            // putInsets takes bottom before right, and the arguments follow that order, so each
            // value lands on its matching key.
            return putInsets(result, layoutParams.leftMargin, layoutParams.topMargin,
                    layoutParams.bottomMargin, layoutParams.rightMargin);

        } else {
            return putInsets(result, 0, 0, 0, 0);
        }
    }

    private JSONObject putAlphaAndVisibility(JSONObject json, View view) throws JSONException {
        // Alpha is the view's own float opacity, from 0 to 1.
        json.put("alpha", view.getAlpha());
        json.put("visibility", visibilityToString(view));
        return json;
    }

    private String colorToHex(int color) {
        // Masking with 0xFFFFFF drops the alpha byte, and %06X zero-pads. For example, 0x80FF0000
        // becomes "#FF0000" and 0xFF0000FF becomes "#0000FF".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    private String textAlignment(@NonNull TextView textView) {
        final String alignment;
        // View text alignment exists from API 17 on. Earlier versions fall back to converting
        // gravity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            switch (textView.getTextAlignment()) {
                case View.TEXT_ALIGNMENT_GRAVITY:
                    // TEXT_ALIGNMENT_GRAVITY defers to gravity, so a default TextView gravity of
                    // TOP|START gives "top|left".
                    alignment = gravityToString(textView.getGravity());
                    break;
                case View.TEXT_ALIGNMENT_CENTER:
                    alignment = "center";
                    break;
                case View.TEXT_ALIGNMENT_TEXT_END:
                case View.TEXT_ALIGNMENT_VIEW_END:
                    alignment = "right";
                    break;
                case View.TEXT_ALIGNMENT_TEXT_START:
                case View.TEXT_ALIGNMENT_VIEW_START:
                    alignment = "left";
                    break;
                case View.TEXT_ALIGNMENT_INHERIT:
                    alignment = "inherit";
                    break;
                default:
                    // Values not matched above become an empty string.
                    alignment = "";
            }
        } else {
            alignment = gravityToString(textView.getGravity());
        }

        return alignment;
    }

    private JSONObject putInsets(@NonNull JSONObject json,
                                 int left,
                                 int top,
                                 int bottom,
                                 int right) throws JSONException {
        json.put("left", left);
        json.put("top", top);
        json.put("right", right);
        json.put("bottom", bottom);

        return json;
    }

    @SuppressLint("RtlHardcoded")
    private String gravityToString(int gravity) {
        String alignment;
        switch (gravity) {
            // 0 is also what readGravity returns when reflection fails.
            case 0:
                alignment = "N/A";
                break;
            case Gravity.LEFT:
            case Gravity.START:
                alignment = "left";
                break;
            case Gravity.RIGHT:
            case Gravity.END:
                alignment = "right";
                break;
            case Gravity.CENTER:
                alignment = "center";
                break;
            case Gravity.CENTER_VERTICAL | Gravity.LEFT:
            case Gravity.CENTER_VERTICAL | Gravity.START:
                alignment = "left";
                break;
            case Gravity.CENTER_VERTICAL | Gravity.RIGHT:
            case Gravity.CENTER_VERTICAL | Gravity.END:
                alignment = "right";
                break;
            case Gravity.TOP:
                alignment = "top";
                break;
            case Gravity.TOP | Gravity.CENTER_HORIZONTAL:
                alignment = "top";
                break;
            case Gravity.TOP | Gravity.LEFT:
            case Gravity.TOP | Gravity.START:
                alignment = "top|left";
                break;
            case Gravity.TOP | Gravity.RIGHT:
            case Gravity.TOP | Gravity.END:
                alignment = "top|right";
                break;
            case Gravity.BOTTOM:
                alignment = "bottom";
                break;
            case Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL:
                alignment = "bottom";
                break;
            case Gravity.BOTTOM | Gravity.LEFT:
            case Gravity.BOTTOM | Gravity.START:
                alignment = "bottom|left";
                break;
            case Gravity.BOTTOM | Gravity.RIGHT:
            case Gravity.BOTTOM | Gravity.END:
                alignment = "bottom|right";
                break;
            default:
                alignment = "N/A";
                break;
        }
        return alignment;
    }

    /**
     * Both flags come from the typeface: bold and italic together give "bold italic", and neither
     * gives "normal".
     */
    private String fontStyle(@NonNull TextView textView) {
        String fontStyle = "";

        boolean isBold = textView.getTypeface().isBold();
        boolean isItalic = textView.getTypeface().isItalic();

        if (!isBold && !isItalic) {
            fontStyle = "normal";

        } else {
            if (isBold) {
                fontStyle = "bold";
            }

            if (isItalic) {
                fontStyle = fontStyle.isEmpty() ? "italic" : fontStyle + " italic";
            }
        }
        return fontStyle;
    }

    /**
     * Values other than the three standard visibilities become an empty string.
     */
    private String visibilityToString(@NonNull View view) {
        String stringVisibility;

        switch (view.getVisibility()) {
            case View.VISIBLE:
                stringVisibility = "visible";
                break;

            case View.INVISIBLE:
                stringVisibility = "invisible";
                break;

            case View.GONE:
                stringVisibility = "gone";
                break;

            default:
                stringVisibility = "";
        }

        return stringVisibility;
    }

    /**
     * Compresses to JPEG at quality 75, which discards any transparency, then Base64 encodes
     * without line breaks. A null bitmap gives N/A.
     */
    private String encodeBitmap(@Nullable Bitmap bitmap) {
        if (bitmap != null) {
            // for smaller size, we can lower the compression quality percentage
            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayBitmapStream);
            byte[] byteArray = byteArrayBitmapStream.toByteArray();

            return Base64.encodeToString(byteArray, Base64.NO_WRAP);

        } else {
            return "N/A";
        }
    }

    /**
     * The image field holds Base64 JPEG data for a bitmap drawable, a #RRGGBB color for a color
     * drawable, and N/A for a null drawable or any other drawable type.
     */
    private String imageData(@NonNull ImageView imageView) {
        String imageEncoded = "N/A";

        try {
            if (imageView.getDrawable() instanceof BitmapDrawable) {
                imageEncoded = encodeBitmap(((BitmapDrawable) imageView.getDrawable()).getBitmap());

            } else if (imageView.getDrawable() instanceof ColorDrawable) {
                imageEncoded = colorToHex(((ColorDrawable) imageView.getDrawable()).getColor());
            }
        } catch (NullPointerException | ClassCastException ignored) {
        }

        return imageEncoded;
    }

    private String backgroundImage(@NonNull View view) {
        // Backgrounds that are not bitmaps, including color backgrounds, give N/A here. Colors are
        // reported by backgroundColor instead.
        Bitmap bitmap = view.getBackground() instanceof BitmapDrawable ?
                ((BitmapDrawable) view.getBackground()).getBitmap() : null;

        return encodeBitmap(bitmap);
    }

    private String backgroundColor(@NonNull View view) {
        if (view.getBackground() instanceof ColorDrawable) {
            ColorDrawable backgroundDrawable = (ColorDrawable) view.getBackground();
            return backgroundDrawable != null ? colorToHex(backgroundDrawable.getColor()) : "N/A";

        } else {
            return "N/A";
        }
    }

    /**
     * Inverts the system font map from name-to-typeface into typeface-to-name. If the field is
     * absent or inaccessible the result stays empty. When several names share one Typeface, the
     * last name iterated wins.
     */
    private Map<Typeface, String> systemFontNames() {
        Map<Typeface, String> fontNamesMap = new HashMap<>();
        try {
            // This instance is only handed to Field.get, which ignores it for a static field.
            Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            Field field = Typeface.class.getDeclaredField("sSystemFontMap");
            field.setAccessible(true);
            // The cast is unchecked. A value of another type surfaces as an exception in the loop,
            // which the catch below absorbs.
            Map<String, Typeface> systemFontsMap = (Map<String, Typeface>) field.get(typeface);

            for (Map.Entry<String, Typeface> entry : systemFontsMap.entrySet()) {
                fontNamesMap.put(entry.getValue(), entry.getKey());
            }
        } catch (Exception ignored) {
        }

        return fontNamesMap;
    }

    /**
     * getDeclaredField searches only the exact runtime class. For a LinearLayout subclass, or when
     * access fails, the result stays 0, which gravityToString reports as N/A.
     */
    private int readGravity(@NonNull LinearLayout linearLayout) {
        int gravity = 0;
        try {
            Field mGravityField = linearLayout.getClass().getDeclaredField("mGravity");
            mGravityField.setAccessible(true);
            // The reflected value is unboxed from Integer, so a null would throw and also be
            // absorbed, leaving 0.
            gravity = (Integer) mGravityField.get(linearLayout);
        } catch (Exception ignored) {
        }

        return gravity;
    }


    /**
     * Thrown in {@link #parseView(android.view.View)} for an unsupported {@link View};
     * it is caught there, so the method returns null for all unsupported views.
     */
    private static class UnsupportedViewException extends Exception {
        UnsupportedViewException(String message) {
            super(message);
        }
    }
}
