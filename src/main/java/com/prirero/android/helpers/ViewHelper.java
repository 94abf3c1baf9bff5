/*
 * Static helpers that give views the theme's ripple backgrounds, append thin colored separators,
 * undo animation transforms and inflate navigation icons. Each method works only on the views it
 * is given and keeps no state.
 */
package com.prirero.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.core.view.ViewCompat;

import com.prirero.android.R;

public class ViewHelper {

    public static boolean setBackgroundSelector(View view, boolean borderlessRipple) {
        TypedValue typedValue = new TypedValue();

        int attr;

        if (borderlessRipple)
            attr = android.R.attr.selectableItemBackgroundBorderless;
        else
            attr = android.R.attr.selectableItemBackground;

        // resolveRefs is true, so a reference attribute is followed to its final drawable resource
        // id. If the theme lacks the attribute, the background is left unchanged and false is
        // returned.
        boolean success = view.getContext().getTheme().resolveAttribute(attr, typedValue, true);

        if (success) {
            view.setBackgroundResource(typedValue.resourceId);
        }

        return success;

    }

    public static void addSeparatorLine(LinearLayout layout, String colorHex) {

        View line = new View(layout.getContext());

        line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
        // anything else, so a bad string fails before the line is added.
        line.setBackground(new ColorDrawable(Color.parseColor(colorHex)));

        layout.addView(line);
    }

    public static void resetViewState(View search) {
        ViewCompat.setAlpha(search, 1);
        ViewCompat.setScaleY(search, 1);
        ViewCompat.setScaleX(search, 1);
        ViewCompat.setTranslationY(search, 0);
        ViewCompat.setTranslationX(search, 0);
        ViewCompat.setRotation(search, 0);
        ViewCompat.setRotationY(search, 0);
        ViewCompat.setRotationX(search, 0);
        // Pivots go back to the centre using the measured size with integer division. For example,
        // a height of 101 gives a pivot of 50, and before the first measure both pivots are 0.
        ViewCompat.setPivotY(search, search.getMeasuredHeight() / 2);
        ViewCompat.setPivotX(search, search.getMeasuredWidth() / 2);
        search.clearAnimation();
    }

    public static View getNavigationIcon(Activity activity, @DrawableRes int iconResourceId, String label) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        View layout = inflater.inflate(R.layout.navigation_menu_item, null);

        TypedValue typedValue = new TypedValue();

        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);

        layout.setBackgroundResource(typedValue.resourceId);

        ImageView icon = (ImageView) layout.findViewById(R.id.navIcon);
        icon.setImageResource(iconResourceId);
        // The label is used only as the content description, which gives screen readers text for
        // an icon-only item.
        icon.setContentDescription(label);

        return layout;
    }
}
