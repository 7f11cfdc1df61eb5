/*
 * Resolves colour strings to ints and applies title or label colours to views. Colours come from
 * three sources in order: the item's own ServiceData colour, a config entry looked up under path
 * plus a suffix in the global structure, and the global default from Globals. The per-view setters
 * branch on widget type, so an ImageView gets a background colour while text widgets get a text
 * colour. The Deep variants walk a whole view tree instead of styling a single view.
 */
package pt.pritedor.unicorn.utils;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;

import pt.pritedor.unicorn.globals.Config;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.SquareButton;
import pt.pritedor.unicorn.services.ServiceData;

public class ColorUtils {
    public static int getColor(String valueStr) {
        return getColor(valueStr, Color.WHITE);
    }

    /**
     * Null input skips parsing and yields defaultValue. Otherwise the trimmed string is parsed
     * first; if that throws, the untrimmed string is retried with "#" prepended. For example,
     * "ff0000" fails the first parse but "#ff0000" succeeds. If both parses throw, defaultValue is
     * returned.
     */
    public static int getColor(String valueStr, int defaultValue) {
        int value = defaultValue;
        try {
            if (valueStr != null) {
                value = Color.parseColor(valueStr.trim());
            }
        } catch (Exception e) {
            try {
                value = Color.parseColor("#" + valueStr);
            } catch (Exception e2) { value = defaultValue; }
        }

        return value;
    }

    /**
     * Recurses depth-first through nested groups. EditText is excluded even though it is a
     * TextView, and because it is not a ViewGroup it is skipped entirely. Views that are neither
     * TextView nor ViewGroup are left untouched.
     */
    public static void setTextColorDeep(View view, int color) {
        if (view instanceof TextView && !(view instanceof EditText)) {
            ((TextView) view).setTextColor(color);
        }
        else if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = g.getChildAt(i);
                setTextColorDeep(v, color);
            }
        }
    }

    /**
     * Start from the ServiceData colour, falling back to the global title colour when there is no
     * ServiceData or its colour does not parse. Then consult the config entry at path +
     * ".titlecolor".
     */
    public static void setTitleColor(View view, ServiceData serviceData, String path) {
        if (view == null) return;

        Config titleColor = null;
        if (Globals.getStructure() != null) {
            titleColor = Globals.getStructure().getConfig(path + ".titlecolor");
        }

        int color = 0;
        if (serviceData != null) {
            color = getColor(serviceData.getColor(), Globals.getTitleColor());
        }
        else {
            color = Globals.getTitleColor();
        }

        // The config colour only replaces a value that came out equal to the global title colour.
        // An explicit, distinct ServiceData colour therefore beats config, and config beats the
        // global default. A config value that does not parse leaves color unchanged.
        if (Globals.getTitleColor() == null || color == Globals.getTitleColor()) {
            if (titleColor != null) {
                String value = titleColor.getColorValue();
                if (value != null) {
                    try {
                        color = Color.parseColor(value.trim());
                    } catch (Exception e) {}
                }
            }
        }

        // These are independent ifs, not else-ifs, so a view matching several types, such as a
        // CheckBox (also a TextView), is set more than once with the same colour. An ImageView has
        // no text, so it gets the colour as its background.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
        if (view instanceof CheckBox) {
            ((CheckBox) view).setTextColor(color);
        }
        if (view instanceof SquareButton) {
            ((SquareButton) view).setTextColor(color);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setBackgroundColor(color);
        }

    }

    /**
     * Uses the fixed global white-background title colour only, with no ServiceData or config
     * lookup, and applies it to the same widget types as setTitleColor.
     */
    public static void setTitleColorWhiteBack(View view) {
        if (view == null) return;

        int color = Globals.getTitleColorWb();

        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
        if (view instanceof CheckBox) {
            ((CheckBox) view).setTextColor(color);
        }
        if (view instanceof SquareButton) {
            ((SquareButton) view).setTextColor(color);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setBackgroundColor(color);
        }

    }

    /**
     * Same precedence as setTitleColor, but using the label colours and the ".labelcolor" config
     * key. It covers radio buttons and the AppCompat widgets but not ImageView, so image views are
     * left unchanged here.
     */
    public static void setLabelColor(View view, ServiceData serviceData, String path) {
        if (view == null) return;

        Config labelColor = null;
        if (Globals.getStructure()  != null) {
            labelColor = Globals.getStructure().getConfig(path + ".labelcolor");
        }

        int color = 0;
        if (serviceData != null) {
            color = getColor(serviceData.getLabelColor(), Globals.getLabelColor());
        }
        else {
            color = Globals.getLabelColor();
        }

        if (Globals.getLabelColor() == null || color == Globals.getLabelColor()) {
            if (labelColor != null) {
                String value = labelColor.getColorValue();
                if (value != null) {
                    try {
                        color = Color.parseColor(value.trim());
                    } catch (Exception e) {}
                }
            }
        }

        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
        if (view instanceof CheckBox) {
            ((CheckBox) view).setTextColor(color);
        }
        if (view instanceof RadioButton) {
            ((RadioButton) view).setTextColor(color);
        }
        if (view instanceof AppCompatCheckBox) {
            ((AppCompatCheckBox) view).setTextColor(color);
        }
        if (view instanceof AppCompatRadioButton) {
            ((AppCompatRadioButton) view).setTextColor(color);
        }
        if (view instanceof SquareButton) {
            ((SquareButton) view).setTextColor(color);
        }

    }

    /**
     * Applies the global white-background label colour to the same widget types as setLabelColor,
     * without consulting ServiceData or config.
     */
    public static void setLabelColorWhiteBack(View view) {
        if (view == null) return;

        int color = Globals.getLabelColorWb();

        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
        if (view instanceof CheckBox) {
            ((CheckBox) view).setTextColor(color);
        }
        if (view instanceof RadioButton) {
            ((RadioButton) view).setTextColor(color);
        }
        if (view instanceof AppCompatCheckBox) {
            ((AppCompatCheckBox) view).setTextColor(color);
        }
        if (view instanceof AppCompatRadioButton) {
            ((AppCompatRadioButton) view).setTextColor(color);
        }
        if (view instanceof SquareButton) {
            ((SquareButton) view).setTextColor(color);
        }

    }


    /**
     * Resolves only ServiceData against the global label colour, with no config lookup, then
     * applies the result to every non-editable text view in the tree.
     */
    public static void setLabelColorDeep(View view, ServiceData serviceData) {
        if (view == null) return;

        int color = 0;
        if (serviceData != null) {
            color = getColor(serviceData.getLabelColor(), Globals.getLabelColor());
        }
        else {
            color = Globals.getLabelColor();
        }

        setTextColorDeep(view, color);
    }

    public static void setLabelColorDeep(View view, ServiceData serviceData, String path) {
        if (view == null) return;

        Config labelColor = null;
        if (Globals.getStructure() != null) {
            labelColor = Globals.getStructure().getConfig(path + ".labelcolor");
        }

        int color = 0;
        if (serviceData != null) {
            color = getColor(serviceData.getLabelColor(), Globals.getLabelColor());
        }
        else {
            color = Globals.getLabelColor();
        }

        // Unlike setLabelColor, a parsable config colour here always overrides, even when
        // ServiceData supplied its own distinct colour.
        if (labelColor != null) {
            String value = labelColor.getColorValue();
            if (value != null) {
                try {
                    color = Color.parseColor(value.trim());
                }
                catch (Exception e) {}
            }
        }

        setTextColorDeep(view, color);
    }


}
