/*
 * Applies the user's subtitle appearance settings from the default shared preferences to one
 * TextView. updateStyle rereads every setting and applies typeface, size, text color, background
 * color and shadow in turn, so it must be called again after the preferences change. Each setting
 * is stored as a string. Values the switches do not know fall back to medium size, black color or
 * no shadow.
 */
package com.zalvono.dsvideo;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import androidx.core.content.ContextCompat;
import android.util.TypedValue;
import android.widget.TextView;

public class SubtitleStyleSetter {

    private static final String SUB_STYLE_FONT_SIZE_XS = "xs";
    private static final String SUB_STYLE_FONT_SIZE_S = "s";
    private static final String SUB_STYLE_FONT_SIZE_M = "m";
    private static final String SUB_STYLE_FONT_SIZE_L = "l";
    private static final String SUB_STYLE_FONT_SIZE_XL = "xl";

    private static final String SUB_STYLE_COLOR_BLACK = "black";
    private static final String SUB_STYLE_COLOR_RED = "red";
    private static final String SUB_STYLE_COLOR_GREEN = "green";
    private static final String SUB_STYLE_COLOR_YELLOW = "yellow";
    private static final String SUB_STYLE_COLOR_BLUE = "blue";
    private static final String SUB_STYLE_COLOR_MAGENTA = "magenta";
    private static final String SUB_STYLE_COLOR_CYAN = "cyan";
    private static final String SUB_STYLE_COLOR_WHITE = "white";

    private static final String SUB_STYLE_SHADOW_NONE = "none";
    private static final String SUB_STYLE_SHADOW_UNIFORM = "uniform";
    private static final String SUB_STYLE_SHADOW_DROP_SHADOW = "dropshadow";
    private static final String SUB_STYLE_SHADOW_RAISED = "raised";
    private static final String SUB_STYLE_SHADOW_DEPRESS = "depress";

    private TextView mTextView;
    private SharedPreferences mPref;
    private Resources mRes;

    public SubtitleStyleSetter(TextView textView) {
        mTextView = textView;
        // Both the preferences and the resources come from the application context, not from the
        // TextView's own context.
        mPref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        mRes = App.getContext().getResources();
    }

    public void updateStyle() {
        setFont();
        setFontSize();
        setTextColor();
        setBackgroundColor();
        setShadow();
    }

    private void setFont() {
        // Typeface.create takes a family name; an unknown family yields the platform default
        // typeface.
        String fontName = mPref.getString("pref_subtitle_fonts_key", "sans-serif");
        Typeface subtitleTypeface = Typeface.create(fontName, Typeface.NORMAL);
        mTextView.setTypeface(subtitleTypeface);
    }

    private void setFontSize() {
        String fontSize = mPref.getString("pref_subtitle_font_size_key", SUB_STYLE_FONT_SIZE_M);
        int fontResId;
        switch (fontSize) {
            case SUB_STYLE_FONT_SIZE_XS:
                fontResId = R.dimen.sub_font_size_xs;
                break;
            case SUB_STYLE_FONT_SIZE_S:
                fontResId = R.dimen.sub_font_size_s;
                break;
            case SUB_STYLE_FONT_SIZE_L:
                fontResId = R.dimen.sub_font_size_l;
                break;
            case SUB_STYLE_FONT_SIZE_XL:
                fontResId = R.dimen.sub_font_size_xl;
                break;
            case SUB_STYLE_FONT_SIZE_M:
            default:
                fontResId = R.dimen.sub_font_size_m;
                break;
        }

        // The dimension is converted to whole pixels here and passed with COMPLEX_UNIT_PX so it is
        // not scaled a second time.
        float textSize = mRes.getDimensionPixelSize(fontResId);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private void setTextColor() {
        String fontColor = mPref.getString("pref_subtitle_font_color_key", SUB_STYLE_COLOR_WHITE);
        // A stored color name the switch does not know maps to black, not to the white default.
        int color = ContextCompat.getColor(App.getContext(), getColorRes(fontColor));

        // The percent value is used directly as opacity: the default 100 gives fully opaque text.
        String transparency = mPref.getString("pref_subtitle_transparency_key", "100");
        int textAlpha = getAlpha(transparency);

        // Only the RGB channels of the resource color are kept; its own alpha is replaced by the
        // preference-derived one.
        int colorWithTransparency = Color.argb(textAlpha, Color.red(color), Color.green(color), Color.blue(color));
        mTextView.setTextColor(colorWithTransparency);
    }

    private void setBackgroundColor() {
        String backgroundColor = mPref.getString("pref_subtitle_background_color_key", SUB_STYLE_COLOR_BLACK);
        int bgColor = ContextCompat.getColor(App.getContext(), getColorRes(backgroundColor));

        // The default 0 makes the background fully transparent unless the user raises it.
        String bgTransparency = mPref.getString("pref_subtitle_background_transparency_key", "0");
        int bgAlpha = getAlpha(bgTransparency);

        int bgColorWithTransparency = Color.argb(bgAlpha, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
        // Requires the TextView's background to be a GradientDrawable; any other type throws
        // ClassCastException and a missing one a NullPointerException. The drawable's color is
        // changed in place.
        GradientDrawable backgroundDrawable = (GradientDrawable) mTextView.getBackground();
        backgroundDrawable.setColor(bgColorWithTransparency);
        mTextView.setBackground(backgroundDrawable);
    }

    /**
     * Shared by the text and background color lookups, so both accept the same color names.
     */
    private int getColorRes(String colorName) {
        int colorResId;
        switch (colorName) {
            case SUB_STYLE_COLOR_RED:
                colorResId = R.color.sub_red;
                break;
            case SUB_STYLE_COLOR_GREEN:
                colorResId = R.color.sub_green;
                break;
            case SUB_STYLE_COLOR_YELLOW:
                colorResId = R.color.sub_yellow;
                break;
            case SUB_STYLE_COLOR_BLUE:
                colorResId = R.color.sub_blue;
                break;
            case SUB_STYLE_COLOR_MAGENTA:
                colorResId = R.color.sub_magenta;
                break;
            case SUB_STYLE_COLOR_CYAN:
                colorResId = R.color.sub_cyan;
                break;
            case SUB_STYLE_COLOR_WHITE:
                colorResId = R.color.sub_white;
                break;
            case SUB_STYLE_COLOR_BLACK:
            default:
                colorResId = R.color.sub_black;
                break;
        }
        return colorResId;
    }

    /**
     * Maps a percent string to 0..255, truncating: 100 gives 255, 50 gives 127 from 127.5, and 0
     * gives 0. A non-numeric string makes Float.valueOf throw NumberFormatException.
     */
    private int getAlpha(String transparency) {
        float ratio = Float.valueOf(transparency) / 100f;
        return (int) ((ratio) * 255);
    }

    private void setShadow() {
        String shadow = mPref.getString("pref_subtitle_border_style_key", SUB_STYLE_SHADOW_NONE);
        // Shadow values are in pixels with positive dy pointing down: drop shadow sits 2 below,
        // raised 2 left and down, depress 2 right and up, and uniform is centered.
        int color = Color.BLACK;
        float radius = 0f, dx = 0f, dy = 0f;
        switch (shadow) {
            case SUB_STYLE_SHADOW_UNIFORM:
                radius = 3;
                dx = 0;
                dy = 0;
                break;
            case SUB_STYLE_SHADOW_DROP_SHADOW:
                radius = 3;
                dx = 0;
                dy = 2;
                break;
            case SUB_STYLE_SHADOW_RAISED:
                radius = 3;
                dx = -2;
                dy = 2;
                break;
            case SUB_STYLE_SHADOW_DEPRESS:
                radius = 3;
                dx = 2;
                dy = -2;
                break;
            case SUB_STYLE_SHADOW_NONE:
            default:
                break;
        }
        // For none the radius stays 0, which removes any shadow layer set by an earlier call.
        mTextView.setShadowLayer(radius, dx, dy, color);
    }

}
