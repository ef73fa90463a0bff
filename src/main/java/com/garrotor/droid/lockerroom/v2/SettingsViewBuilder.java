package com.garrotor.droid.lockerroom.v2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.IdRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;

/**
 * A helper builder class that's used to simplify the creation of settings "views".
 *
 */
public class SettingsViewBuilder {

    private LayoutInflater inflater;
    private Context appContext;
    private boolean darkBackground;

    /**
     * The default constructor for this class.
     * @param context the context that should be used.
     * @param darkBackground whether the builder is constructed for views that go over a light / dark background
     */
    public SettingsViewBuilder(Context context, boolean darkBackground) {
        // Keeps the application context, not the passed one, so strings and drawables are resolved
        // against the application theme and the builder holds no reference to the caller's
        // context.
        appContext = context.getApplicationContext();
        this.darkBackground = darkBackground;

        // Both backgrounds are read once here; null means no configured color, and the
        // darkBackground flag then decides text and arrow colors.
        sectionBackground = VerveApplication.getInstance().getFlexibleUiHandler().getSettingsSectionBackground(context);
        cellBackground = VerveApplication.getInstance().getFlexibleUiHandler().getSettingsCellBackground(context);
        // The inflater comes from the passed context rather than the application context, so
        // inflated views follow that context's theme.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private Integer cellBackground = null;
    private Integer sectionBackground = null;

    /**
     * Creates a section item "view" that displays a 'title'
     * @param id the resource id of the text string to be displayed in this header.
     * @return the inflated view
     */
    public View createSectionItem(@StringRes int id) {
        // Inflated with a null parent, so the layout's root layout_* attributes are ignored; the
        // caller adds the view to its container.
        View vw = inflater.inflate( R.layout.settings_item_section, null);

        TextView title = (TextView) vw.findViewById(R.id.textLeft);
        title.setText(id);

        // Section titles are colored against the section background, not the cell background.
        applyTextColorForBackground(sectionBackground, title, null);

        // Runs after the text color is set, so whatever this applies is not overwritten by the
        // default colors above.
        VerveApplication.getInstance().getFlexibleUiHandler().applySettingsSectionItemRules(vw);
        return vw;
    }

    /**
     * Creates a seek bar item
     * @return the inflated seek bar view
     */
    public View createSeekBarItem() {
        View vw = inflater.inflate( R.layout.settings_item_with_seekbar, null);
        VerveApplication.getInstance().getFlexibleUiHandler().applySettingsItemRules(vw);
        return vw;
    }

    /**
     * Creates an item view that would display an arrow. The string title is expected to be set
     * later for the returned view.
     * @param position the item position
     * @param clickListener the click listener to call when the item is clicked
     * @return the inflated item view
     */
    View createArrowItem(int position, View.OnClickListener clickListener) {
        // A null message leaves the title as inflated; the caller sets it later.
        return buildArrowItem(null, position, clickListener);
    }

    /**
     * Creates an item view that would display an arrow. The string that is passed to this method
     * will be used to set the settings item title text.
     * @param message the item title
     * @param position the item position
     * @param clickListener the click listener to call when the item is clicked
     * @return the inflated item view
     */
    View createArrowItemFromResource(@StringRes int message, int position, View.OnClickListener clickListener) {
        return buildArrowItem(
                appContext.getString(message),
                position,
                clickListener);
    }

    private View buildArrowItem(String message, int position, View.OnClickListener clickListener) {
        View vw = inflater.inflate( R.layout.settings_item_with_arrow, null);
        TextView title = (TextView) vw.findViewById(R.id.textLeft);
        TextView text = (TextView) vw.findViewById(R.id.textRight);
        ImageView img = (ImageView) vw.findViewById(R.id.nav_arrow);
        applyTextColorForBackground(cellBackground, title, text);
        // Same rule as applyTextColorForBackground, so the arrow always matches the text: a
        // configured cell color decides, otherwise the constructor flag.
        boolean darkAnalyzedBackground = cellBackground != null ?
                VerveUtils.isColorDark(cellBackground) : darkBackground;
        if (darkAnalyzedBackground) {
            // The themed getDrawable overload exists only from API 21; older versions use the
            // unthemed one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                img.setImageDrawable(appContext.getResources().getDrawable(R.drawable.nav_arrow_dark, appContext.getTheme()));
            } else {
                img.setImageDrawable(appContext.getResources().getDrawable(R.drawable.nav_arrow_dark));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                img.setImageDrawable(appContext.getResources().getDrawable(R.drawable.nav_arrow_light, appContext.getTheme()));
            } else {
                img.setImageDrawable(appContext.getResources().getDrawable(R.drawable.nav_arrow_light));
            }
        }
        if (message != null) {
            title.setText(message);
        }
        vw.setOnClickListener(clickListener);
        // The position is stored as the plain tag, so one shared listener can tell rows apart by
        // reading getTag().
        vw.setTag(position);
        VerveApplication.getInstance().getFlexibleUiHandler().applySettingsItemRules(vw);
        return vw;
    }

    /**
     * Creates a view that would include a title on the left side and
     * a radio button on the right
     * @param message the message that would be used to build the title
     * @param tag the tag for the view
     * @param key the key for the view
     * @param clickListener the listener that would be added to the radio button
     * @return the inflated radio button view
     */
    public View createItemWithRadioButton(@StringRes int message, @IdRes int tag, int key, View.OnClickListener clickListener) {
        return createItemWithRadioButton(appContext.getString(message), tag, key, clickListener);
    }

    /**
     * Creates a view that would include a title on the left side and
     * a radio button on the right
     * @param message the message that would be used to build the title
     * @param tag the tag for the view
     * @param key the key for the view
     * @param clickListener the listener that would be added to the radio button
     * @return the inflated radio button view
     */
    public View createItemWithRadioButton(String message, @IdRes int tag, int key, View.OnClickListener clickListener) {
        View vw = inflater.inflate( R.layout.settings_item_with_radiobutton, null);
        TextView title = (TextView) vw.findViewById(R.id.textLeft);
        title.setText(message);

        applyTextColorForBackground(cellBackground, title, null);

        vw.setOnClickListener(clickListener);
        // -1 means no tag id: the key becomes the plain tag. Otherwise it is stored under tag,
        // which must be an app resource id, because setTag(int, Object) throws
        // IllegalArgumentException for other keys.
        if (tag != -1) {
            vw.setTag(tag, key);
        } else {
            vw.setTag(key);
        }

        VerveApplication.getInstance().getFlexibleUiHandler().applySettingsItemRules(vw);
        return vw;
    }

    /**
     * Creates a view that would include a title on the left side and
     * an ON/OFF button on the right
     * @param message the message that would be used to build the title
     * @param tag the tag for the view
     * @param key the key for the view
     * @param clickListener the listener that would be added to the ON/OFF button
     * @return the inflated button view
     */
    public View createItemWithButton(@StringRes int message, @IdRes int tag, int key, View.OnClickListener clickListener) {
        return buildButtonItem(appContext.getString(message), tag, key, clickListener);
    }

    /**
     * Creates a view that would include a title on the left side and
     * an ON/OFF button on the right.
     * @param message the message that would be used to build the title
     * @param key the key for the view
     * @param clickListener the listener that would be added to the ON/OFF button
     * @return the inflated button view
     */
    public View createItemWithButton(@StringRes int message, int key, View.OnClickListener clickListener) {
        // Passes -1 so the key ends up as the button's plain tag.
        return buildButtonItem(appContext.getString(message), -1, key, clickListener);
    }

    private View buildButtonItem(String message, @IdRes int tag, int key, View.OnClickListener clickListener) {
        View vw = inflater.inflate( R.layout.settings_item_with_button, null);
        TextView title = (TextView) vw.findViewById(R.id.textLeft);
        title.setText(message);
        applyTextColorForBackground(cellBackground, title, null);
        View buttonOnOff = vw.findViewById(R.id.buttonOnOff);
        // The listener and tag go on the inner button, not the row as in the radio item, so the
        // listener receives the button and must read the key from it.
        buttonOnOff.setOnClickListener(clickListener);
        if (tag != -1) {
            buttonOnOff.setTag(tag, key);
        } else {
            buttonOnOff.setTag(key);
        }
        VerveApplication.getInstance().getFlexibleUiHandler().applySettingsItemRules(vw);
        return vw;
    }

    /*
     * Creates an empty item view
     * @return the created item view
     */
    View createEmptyItem() {
        // Both texts null, so the layout's own texts are left unchanged.
        return buildSettingsItem(null, null);
    }

    /**
     * Creates a view with two texts, one on the left side and one on the right.
     * @param leftText the message (resource) for the left side text
     * @param rightText the message (resource) for the right side text
     * @return a view with both texts added
     */
    View createSettingsItemFromResources(@StringRes int leftText, @StringRes int rightText) {
        return buildSettingsItem(appContext.getString(leftText), appContext.getString(rightText));
    }

    /**
     * Creates a view with two texts, one on the left side and one on the right.
     * @param leftText the message (resource) for the left side text
     * @param rightText the text for the right side
     * @return a view with both texts added
     */
    View createSettingsItemWithValue(@StringRes int leftText, String rightText) {
        return buildSettingsItem(appContext.getString(leftText), rightText);
    }

    /**
     * Creates an empty item view
     * @return the created item view
     */
    View createEmptyVerticalItem() {
        // A null tag means no tag is set on the view.
        return buildVerticalItem(null, null, null);
    }

    /**
     * Creates a settings info item.
     * @param title the message to be added in the title of the item
     * @param description the text for the right side of the item
     * @param tag the tag that will be assigned for the view
     * @return an item view
     */
    public View createSettingsInfoItemVertical(@StringRes int title, String description, int tag) {
        // The int tag is boxed, so a tag is always set here, including 0.
        return buildVerticalItem(appContext.getString(title), description, tag);
    }

    private View buildSettingsItem(String title, String details) {
        View vw = inflater.inflate( R.layout.settings_item, null);
        return populateItem(vw, title, details, null);
    }

    private View buildVerticalItem(String title, String description, Integer tag) {
        View vw = inflater.inflate( R.layout.settings_item_vertical, null);
        return populateItem(vw, title, description, tag);
    }

    /**
     * A null title, description or tag skips its setter and keeps what the layout inflated.
     */
    private View populateItem(@NonNull View vw, String title, String description, Integer tag) {
        TextView leftText = (TextView) vw.findViewById(R.id.textLeft);
        TextView rightText = (TextView) vw.findViewById(R.id.textRight);

        // Reads the cell background from the handler again on each call instead of the value
        // cached at construction, so text color follows the handler's current value.
        Integer cellBackground = VerveApplication.getInstance().getFlexibleUiHandler().getSettingsCellBackground(appContext);
        applyTextColorForBackground(cellBackground, leftText, rightText);

        if (title != null) {
            leftText.setText(title);
        }

        if (description != null) {
            rightText.setText(description);
        }

        if (tag != null) {
            vw.setTag(tag);
        }

        VerveApplication.getInstance().getFlexibleUiHandler().applySettingsItemRules(vw);

        return vw;
    }

    private static final int NO_ID = -1;

    /**
     * Styles a settings navigation header
     * @param headerView the view of the header
     */
    public static void styleNavigationHeader(View headerView){
        Context ctx = headerView.getContext();
        TextView textTitle = ((TextView) headerView.findViewById(R.id.text_title));
        Button closeButton = (Button) headerView.findViewById(R.id.button_close);

        Integer barFillColor = VerveApplication.getInstance().getFlexibleUiHandler().getSettingsNavigationBarBackground(ctx.getApplicationContext());

        // A missing bar color counts as white, so with no configuration the title is black and the
        // close button keeps its own colors.
        if (VerveUtils.isColorDark(barFillColor == null ? Color.WHITE : barFillColor)) {
            // getColor(int, Theme) exists only from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textTitle.setTextColor(ctx.getResources().getColor(R.color.solid_white, ctx.getTheme()));
            } else {
                textTitle.setTextColor(ctx.getResources().getColor(R.color.solid_white));
            }

            final Drawable drawable = ctx.getResources().getDrawable(R.drawable.btn_settings_close).mutate();
            // SRC_ATOP keeps the drawable's alpha and replaces its color, so the close icon keeps
            // its shape but turns white.
            drawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));

            // setBackground exists only from API 16; older versions need setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                closeButton.setBackground(drawable);
            } else {
                closeButton.setBackgroundDrawable(drawable);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textTitle.setTextColor(ctx.getResources().getColor(R.color.solid_black, ctx.getTheme()));
            } else {
                textTitle.setTextColor(ctx.getResources().getColor(R.color.solid_black));
            }
        }
    }

    /**
     * Sets the proper graphic if the button is on or Off.
     *
     * @param button the button view
     * @param isOn the state to be checked
     */
    public static void setOnOffButton(@NonNull View button, boolean isOn) {

        // button must contain R.id.textOn and R.id.textOff. The two labels swap colors: the label
        // for the current state gets appv2_settings_on, the other gets appv2_settings_off.
        if (isOn) {
            // + "ON"
            button.setBackgroundResource(R.drawable.settings_btn_on);
            TextView textViewOff = (TextView) button.findViewById(R.id.textOff);
            textViewOff.setTextColor(button.getContext().getResources().getColor(R.color.appv2_settings_off));

            TextView textViewOn = (TextView) button.findViewById(R.id.textOn);
            textViewOn.setTextColor(button.getContext().getResources().getColor(R.color.appv2_settings_on));
        } else {
            //+ "OFF"
            button.setBackgroundResource(R.drawable.settings_btn_off);
            TextView textViewOff = (TextView) button.findViewById(R.id.textOff);
            textViewOff.setTextColor(button.getContext().getResources().getColor(R.color.appv2_settings_on));

            TextView textViewOn = (TextView) button.findViewById(R.id.textOn);
            textViewOn.setTextColor(button.getContext().getResources().getColor(R.color.appv2_settings_off));
        }
    }

    /**
     * Applies text color states for the radio buttons in settings cells
     * @param cellBackground the background color of the cell, or null for the default
     * @param radioButton the radio button used
     */
    public void handleTextColorStates(final Integer cellBackground, TextView radioButton) {
        // A null cellBackground falls back to the constructor's darkBackground flag.
        applyTextColorForBackground(cellBackground, radioButton, null);
    }

    /**
     * A null color defers to the constructor flag; otherwise the color's darkness decides. Either
     * TextView may be null and is then skipped.
     */
    private void applyTextColorForBackground(Integer backgroundColor, TextView leftText, TextView rightText) {
        if (backgroundColor == null) {
            applyTextColorForDarkness(darkBackground, leftText, rightText);
        } else {
            applyTextColorForDarkness(VerveUtils.isColorDark(backgroundColor), leftText, rightText);
        }
    }

    /**
     * Color state lists give pressed and selected states their own colors.
     * Context.getColorStateList exists only from API 23; older versions go through Resources.
     */
    private void applyTextColorForDarkness(boolean darkness, TextView leftText, TextView rightText) {
        if (darkness) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (leftText != null) {
                    leftText.setTextColor(appContext.getColorStateList(R.color.appv2_sidemenu_item_text_dark));
                }
                if (rightText != null) {
                    rightText.setTextColor(appContext.getColorStateList(R.color.appv2_sidemenu_item_text_dark));
                }
            } else {
                if (leftText != null) {
                    leftText.setTextColor(appContext.getResources().getColorStateList(R.color.appv2_sidemenu_item_text_dark));
                }
                if (rightText != null) {
                    rightText.setTextColor(appContext.getResources().getColorStateList(R.color.appv2_sidemenu_item_text_dark));
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (leftText != null) {
                    leftText.setTextColor(appContext.getColorStateList(R.color.appv2_sidemenu_item_text_light));
                }
                if (rightText != null) {
                    rightText.setTextColor(appContext.getColorStateList(R.color.appv2_sidemenu_item_text_light));
                }
            } else {
                if (leftText != null) {
                    leftText.setTextColor(appContext.getResources().getColorStateList(R.color.appv2_sidemenu_item_text_light));
                }
                if (rightText != null) {
                    rightText.setTextColor(appContext.getResources().getColorStateList(R.color.appv2_sidemenu_item_text_light));
                }
            }
        }
    }
}
