/*
 * Static helpers that turn parsed CSS rules into Android view state, and that build the attribute
 * maps and CSS elements used to match those rules. The attribute builders return null when they
 * have nothing to key on, and each apply method does nothing for null rules, so callers can pass
 * results straight through. Fonts named by a rule are created through one shared FontHelper, which
 * is made on first use or supplied with setFontHelper. Background and image names are resolved to
 * drawable resources in the app package, with everything from the first dot onward dropped.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.cssviews;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.StaticTextView;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSElement;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules;
import com.garrotor.droid.lockerroom.v2.flexibleui.FontHelper;
import com.garrotor.droid.lockerroom.v2.flexibleui.FontStyle;
import com.garrotor.droid.lockerroom.v2.flexibleui.LayoutOrigin;
import com.garrotor.droid.lockerroom.v2.flexibleui.ScalingMode;
import com.garrotor.droid.lockerroom.v2.flexibleui.Size;
import com.garrotor.droid.lockerroom.v2.flexibleui.TextDecoration;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class CssViewHelper {
    /**
     * Shared by all the apply methods. It is created lazily the first time a rule names a font and
     * can be replaced through setFontHelper.
     */
    private static FontHelper fontHelper;

    /**
     * Returns null for a null block. Otherwise it returns a map with contentType and name keys
     * holding whatever the block returns, including null values, which HashMap accepts.
     */
    @Nullable
    @SuppressWarnings("SameParameterValue")
    public static HashMap<String, String> createCSSAttributes(final DisplayBlock displayBlock) {
        HashMap<String, String> cssAttributes = null;

        if (displayBlock != null) {
            cssAttributes = new HashMap<>();

            cssAttributes.put("contentType", displayBlock.getType());
            cssAttributes.put("name", displayBlock.getName());
        }

        return cssAttributes;
    }

    /**
     * Adds a layoutTemplate key only when the lower-cased template contains a known word. The
     * thumbnail check runs first, so 'PhotoThumbnail' maps to 'thumbnails', 'photo_grid' maps to
     * 'photo', and 'list' adds nothing. A null map from the one-argument form is returned
     * unchanged.
     */
    @Nullable
    public static HashMap<String, String> createCSSAttributes(final DisplayBlock displayBlock, @NonNull String selectedTemplate) {
        HashMap<String, String> cssAttributes = createCSSAttributes(displayBlock);

        if (cssAttributes != null) {
            final String lowerCasedTemplate = selectedTemplate.toLowerCase();
            boolean templateValueFound = false;
            String templateValue = lowerCasedTemplate;

            if (lowerCasedTemplate.contains("thumbnail")) {
                templateValue = "thumbnails";
                templateValueFound = true;
            } else if (lowerCasedTemplate.contains("photo")) {
                templateValue = "photo";
                templateValueFound = true;
            }

            if (templateValueFound) {
                cssAttributes.put("layoutTemplate", templateValue.toLowerCase());
            }
        }

        return cssAttributes;
    }

    @Nullable
    public static HashMap<String, String> createCSSAttributes(final String name, final String contentType, final String menuSelectedCategory) {
        HashMap<String, String> cssAttributes = null;

        // The map exists only if name or contentType is non-empty. A category alone yields null.
        if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(contentType)) {
            cssAttributes = new HashMap<>();

            if (!TextUtils.isEmpty(name)) {
                cssAttributes.put("name", name);
            }
            if (!TextUtils.isEmpty(contentType)) {
                cssAttributes.put("contentType", contentType);
            }

            if (!TextUtils.isEmpty(menuSelectedCategory)) {
                cssAttributes.put("menuSelectedCategory", menuSelectedCategory);
            }
        }

        return cssAttributes;
    }

    /**
     * A null or empty status gives null, not an empty map.
     */
    public static HashMap<String, String> createCSSAttributesProtectedContent(String loggedInStatus) {
        HashMap<String, String> cssAttributes = null;

        if (!TextUtils.isEmpty(loggedInStatus)){
            cssAttributes = new HashMap<>();
            cssAttributes.put("loggedInStatus", loggedInStatus);
        }

        return cssAttributes;
    }

    /**
     * Reads the CSS id from index 0 and the class list from index 1 of the CssProperties
     * styleable, and trims both. Because classes is read before id, an exception keeps whatever
     * was read before it. recycle runs in finally, so the TypedArray is released on both paths.
     * CSSElement then parses the class string.
     */
    public static CSSElement createCssElement(final Context context, final AttributeSet attrs) {
        CSSElement cssElement;
        String id = null;
        String classes = null;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CssProperties);

        try {
            // Either attribute may be absent, in which case it stays null.
            classes = typedArray.getString(1);
            id = typedArray.getString(0);
            classes = classes != null ? classes.trim() : null;
            id = id != null ? id.trim() : null;
        } catch (Exception ignored) {
        } finally {
            typedArray.recycle();
        }

        cssElement = CSSElement.createWithClassesToParse(classes, id);

        return cssElement;
    }

    /**
     * Sets the image from the rule's background image name, then the scaling mode, then the tint.
     * A name with no matching drawable, a null scaling mode or a null tint leaves that part of the
     * view unchanged.
     */
    static void applyScaleTypeRules(CssScaleTypeImageView object, @Nullable CSSRules rules) {
        if (rules != null) {
            String backgroundImage = rules.getBackgroundImage();

            if (!TextUtils.isEmpty(backgroundImage)) {
                Drawable drawable = loadDrawable(object.getContext(), backgroundImage);
                if (drawable != null) {
                    object.setImageDrawable(drawable);
                }
            }

            ScalingMode scalingMode = rules.getScalingMode();
            if (scalingMode != null) {
                object.setScalingMode(scalingMode);
            }

            applyTintColor(object, rules.getTintColor());
        }
    }

    /**
     * The color and the image both go to the view's background, so when a rule has both, the image
     * is set second and replaces the color.
     */
    static void applyViewRules(View view, @Nullable CSSRules rules) {
        if (rules != null) {

            Integer backgroundRule = rules.getBackgroundColor();

            if (backgroundRule != null) {
                view.setBackgroundColor(backgroundRule);
            }

            String backgroundImage = rules.getBackgroundImage();
            if (!TextUtils.isEmpty(backgroundImage)) {
                // The rule's scaling mode, which may be null, is passed to the background
                // drawable.
                Drawable drawable = loadBackgroundDrawable(view.getContext(), backgroundImage, rules.getScalingMode());

                if (drawable != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        view.setBackground(drawable);
                    } else {
                        //noinspection deprecation
                        view.setBackgroundDrawable(drawable);
                    }
                }
            }
        }
    }

    /**
     * applyScaleTypeRules supplies the image, scaling and tint. A non-null background color is
     * then set as a ColorDrawable through the version-aware helper.
     */
    static void applyImageButtonRules(CssImageButtonInternal object, @Nullable CSSRules rules){
        if (rules != null) {
            applyScaleTypeRules(object, rules);

            Integer backgroundRule = rules.getBackgroundColor();
            if (backgroundRule != null) {
                setBackgroundDrawable(object, new ColorDrawable(backgroundRule));
            }
        }
    }

    /**
     * Text rules run first, including their background color. A non-null background color is then
     * set again as a ColorDrawable background.
     */
    static void applyButtonRules(CssButton button, CSSRules rules) {
        if (rules != null) {

            applyTextViewRules(button, rules);

            Integer bgColor = rules.getBackgroundColor();

            if (bgColor != null) {
                CssViewHelper.setBackgroundDrawable(button, new ColorDrawable(bgColor));
            }
        }
    }

    /**
     * Only CssViewImpl views are changed, and only when the rules carry a display value. The lock
     * is lifted just for the display change and then set again, so the view ignores ordinary
     * setVisibility calls until the lock is cleared.
     */
    static void applyVisibilityRules(View object, @Nullable CSSRules rules) {
        if (rules != null && rules.getDisplay() != null) {
            if (object instanceof CssViewImpl) {
                ((CssViewImpl) object).setVisibilityLock(false);
                applyDisplayRules(object, rules);
                ((CssViewImpl) object).setVisibilityLock(true);
            }
        }
    }

    /**
     * Each property is applied only when the rule has it, except underline. A decoration equal to
     * UNDERLINE_TEXT_FLAG sets the underline, and any other decoration, or none, clears it while
     * keeping the other paint flags. For example, with UNDERLINE|STRIKE_THRU and no decoration,
     * only STRIKE_THRU remains.
     */
    static void applyTextViewRules(TextView object, @Nullable CSSRules rules) {
        if (rules != null) {

            Integer color = rules.getColor();
            if (color != null) {
                object.setTextColor(color);
            }

            Float fontSize = rules.getFontSize();
            if (fontSize != null) {
                // The font size is in dp, so 14 becomes 28 px on a screen with density 2.
                object.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            }

            TextDecoration textDecoration = rules.getTextDecoration();
            if (textDecoration != null) {
                if (textDecoration.getValue() == Paint.UNDERLINE_TEXT_FLAG) {
                    object.setPaintFlags(object.getPaintFlags() | textDecoration.getValue());
                } else {
                    object.setPaintFlags(object.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                }
            } else {
                object.setPaintFlags(object.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }

            Typeface typeface = null;

            // A named font takes precedence over a font family. The family form is created in
            // normal style through Typeface.create.
            String font = rules.getFont();
            if (!TextUtils.isEmpty(font)) {

                if (fontHelper == null) {
                    fontHelper = new FontHelper();
                }

                typeface = fontHelper.createFont(font, object.getContext());
            } else {
                String fontFamily = rules.getFontFamily();
                if (!TextUtils.isEmpty(fontFamily)) {
                    typeface = Typeface.create(fontFamily, Typeface.NORMAL);
                }
            }

            if (typeface != null) {
                object.setTypeface(typeface);
            }

            FontStyle fontStyle = rules.getFontStyle();
            if (fontStyle != null) {
                // With a null typeface, TextView derives the style from the default family. A font
                // chosen just above is kept and given the style.
                object.setTypeface(typeface, fontStyle.getValue());
            }

            Integer backgroundRule = rules.getBackgroundColor();

            if (backgroundRule != null) {
                object.setBackgroundColor(backgroundRule);
            }
        }
    }

    @SuppressWarnings("deprecation")
    static void applyEditTextRules(EditText object, CSSRules rules) {
        if (rules != null) {

            Integer color = rules.getColor();
            if (color != null) {
                object.setTextColor(color);
            }

            Integer placeHolder = rules.getPlaceholder();
            if (placeHolder != null) {
                object.setHintTextColor(placeHolder);
            }

            Float fontSize = rules.getFontSize();
            if (fontSize != null) {
                object.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            }

            TextDecoration textDecoration = rules.getTextDecoration();
            if (textDecoration != null) {
                if (textDecoration.getValue() == Paint.UNDERLINE_TEXT_FLAG) {
                    object.setPaintFlags(object.getPaintFlags() | textDecoration.getValue());
                } else {
                    object.setPaintFlags(object.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                }
            } else {
                object.setPaintFlags(object.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }

            Typeface typeface = null;

            String font = rules.getFont();
            if (!TextUtils.isEmpty(font)) {

                if (fontHelper == null) {
                    fontHelper = new FontHelper();
                }

                typeface = fontHelper.createFont(font, object.getContext());
            } else {
                String fontFamily = rules.getFontFamily();
                if (!TextUtils.isEmpty(fontFamily)) {
                    typeface = Typeface.create(fontFamily, Typeface.NORMAL);
                }
            }

            if (typeface != null) {
                object.setTypeface(typeface);
            }

            FontStyle fontStyle = rules.getFontStyle();
            if (fontStyle != null) {
                object.setTypeface(typeface, fontStyle.getValue());
            }

            Integer backgroundRule = rules.getBackgroundColor();

            if (backgroundRule != null) {
                object.setBackgroundColor(backgroundRule);
            }
        }
    }


    @SuppressWarnings("deprecation")
    static void applyProgressBarRules(CssProgressBar progressBar, CSSRules cssRules) {
        if (cssRules != null) {
            Integer progressTintColor = cssRules.getTintColor();

            if(progressTintColor != null) {
                progressBar.getIndeterminateDrawable().setColorFilter(progressTintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static void applyStaticTextViewRules(StaticTextView object, CSSRules rules){
        if (rules != null) {

            Integer color = rules.getColor();
            if (color != null) {
                object.setTextColor(color);
            }

            Float fontSize = rules.getFontSize();
            if (fontSize != null) {
                // intValue drops the fraction before conversion, so a size of 14.7 is converted as
                // 14 dp.
                object.setTextSize(VerveUtils.pixFromDip(fontSize.intValue(), object.getContext()));
            }

            TextDecoration textDecoration = rules.getTextDecoration();
            if (textDecoration != null) {
                object.setUnderlined(textDecoration.getValue() == Paint.UNDERLINE_TEXT_FLAG);
            } else {
                object.setUnderlined(false);
            }

            Typeface typeface = null;

            String font = rules.getFont();
            if (!TextUtils.isEmpty(font)) {

                if (fontHelper == null) {
                    fontHelper = new FontHelper();
                }

                typeface = fontHelper.createFont(font, object.getContext());
            } else {
                String fontFamily = rules.getFontFamily();
                if (!TextUtils.isEmpty(fontFamily)) {
                    typeface = Typeface.create(fontFamily, Typeface.NORMAL);
                }
            }

            if (typeface != null) {
                object.setCustomTypeface(typeface);
            }

            FontStyle fontStyle = rules.getFontStyle();

            if (fontStyle != null) {
                // Typeface.create with a null family returns the default typeface in the given
                // style, so a style rule with no font still produces a typeface.
                object.setCustomTypeface(Typeface.create(typeface, fontStyle.getValue()));
            }
        }
    }

    /**
     * Adds cssClass to the shared builder as an image view, builds the rules, then calls
     * removeLast so the builder is back in its earlier state for the caller. removeLast runs even
     * when build returns null. The stub's layout params are cast to FrameLayout.LayoutParams, so
     * they must be of that type. A null overlay leaves the builder untouched.
     */
    public static void setOverlayGravityAndSize(Context context, CSSRules.Builder cssRule, ViewStub overlay, String cssClass) {
        if (overlay != null) {
            cssRule.addImageView(cssClass);
            CSSRules rules = cssRule.build(context);
            FrameLayout.LayoutParams newLayoutParams = null;

            if (rules != null) {
                LayoutOrigin origin = rules.getOrigin();

                if (origin != null) {
                    int gravity = origin.getGravity();
                    newLayoutParams = (FrameLayout.LayoutParams) overlay.getLayoutParams();
                    newLayoutParams.gravity = gravity;
                }

                Point offset = rules.getOffset();
                if (offset != null) {
                    if (newLayoutParams == null) {
                        newLayoutParams = (FrameLayout.LayoutParams) overlay.getLayoutParams();
                    }

                    int pixOffsetX = VerveUtils.pixFromDip(offset.x, overlay.getContext());
                    int pixOffsetY = VerveUtils.pixFromDip(offset.y, overlay.getContext());
                    // The same offset is used on opposite sides. An offset of (8, 4) dp gives left
                    // and right margins of 8 dp and top and bottom margins of 4 dp, each converted
                    // to pixels.
                    newLayoutParams.setMargins(pixOffsetX, pixOffsetY, pixOffsetX, pixOffsetY);
                }

                Size size = rules.getSize();
                if (size != null) {
                    if (newLayoutParams == null) {
                        newLayoutParams = (FrameLayout.LayoutParams) overlay.getLayoutParams();
                    }

                    newLayoutParams.width = VerveUtils.pixFromDip(size.getWidth(), overlay.getContext());
                    newLayoutParams.height = VerveUtils.pixFromDip(size.getHeight(), overlay.getContext());
                }

                // The params are written back only if at least one of origin, offset or size was
                // present.
                if (newLayoutParams != null) {
                    overlay.setLayoutParams(newLayoutParams);
                }
            }

            cssRule.removeLast();
        }
    }

    /**
     * setBackground exists only from API 16, so older releases need the deprecated
     * setBackgroundDrawable.
     */
    public static void setBackgroundDrawable(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * In portrait the whole image is fitted inside the view. In landscape the image fills the view
     * and the overflow is cropped.
     */
    public static void setImageDefaultScaleType(boolean isPortrait, CssImageView view) {
            if (isPortrait) {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
    }

    public static FontHelper getFontHelper() {
        return fontHelper;
    }

    /**
     * Passing null makes the next font rule create a new FontHelper.
     */
    public static void setFontHelper(FontHelper fontHelper) {
        CssViewHelper.fontHelper = fontHelper;
    }

    @Nullable
    private static Drawable loadBackgroundDrawable(Context context, String blockName, ScalingMode scalingMode) {
        int indexOf = blockName.indexOf('.');
        String drawableName;

        if (indexOf > 0) {
            drawableName = blockName.substring(0, indexOf);
        } else {
            drawableName = blockName;
        }

        Resources resources = context.getResources();
        int drawableId = resources.getIdentifier(drawableName, "drawable", context.getPackageName());

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        Drawable backgroundDrawable = null;
        if (bitmap != null) {
            backgroundDrawable = new BackgroundBitmapDrawable(resources, bitmap, scalingMode);
        }

        return backgroundDrawable;
    }

    @Nullable
    private static Drawable loadDrawable(Context context, String blockName) {
        int indexOf = blockName.indexOf('.');
        String drawableName;

        if (indexOf > 0) {
            drawableName = blockName.substring(0, indexOf);
        } else {
            drawableName = blockName;
        }

        Resources resources = context.getResources();
        int drawableId = resources.getIdentifier(drawableName, "drawable", context.getPackageName());

        Drawable drawable = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (drawableId != 0) {
                drawable = resources.getDrawable(drawableId, context.getTheme());
            }
        } else {
            if (drawableId != 0) {
                //noinspection deprecation
                drawable = resources.getDrawable(drawableId);
            }
        }

        return drawable;
    }

    /**
     * SRC_ATOP paints the tint only over the image's opaque pixels. A null tint leaves any earlier
     * filter in place.
     */
    private static void applyTintColor(ImageView object, Integer tintColor) {
        if (tintColor != null) {
            object.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    private static void applyDisplayRules(View object, CSSRules rules) {
        if (!rules.getDisplay().isDisplayNone()) {
            object.setVisibility(View.GONE);
        } else {
            object.setVisibility(View.VISIBLE);
        }
    }
}
