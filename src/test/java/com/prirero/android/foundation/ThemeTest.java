/*
 * Checks the bundled theme against a started activity and the colour parsing and drawables built
 * by ThemeHelper and Themer. One test reads the toolbar's and main layout's ColorDrawables after
 * start. Another runs parseColor over short and long hex, rgba and rgb forms, text that is not a
 * colour, and the overload that takes a fallback. A third checks that the themed backgrounds keep
 * their normal colour as the default and use the "_selected" or pressed colour only in the pressed
 * state.
 */
package com.prirero.android.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.fasterxml.jackson.databind.ObjectMapper;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The theme of the app's assets (theme.json), read by ThemeHelper and applied by Themer. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    @Test
    public void bundledThemeColoursTheStartedScreen() {
        PrireRoActivity activity = Foundation.startApp();
        // theme.json: layouts.navigation_bar.background_color
        assertEquals(0xFF1565C0, ((ColorDrawable) activity.getMainToolbar().getBackground()).getColor());

        // The main layout's background is read only after this call.
        activity.setNavBackground();
        // theme.json: layouts.background_color
        assertEquals(Color.WHITE, ((ColorDrawable) activity.findViewById(R.id.main_layout).getBackground()).getColor());
    }

    @Test
    public void themeColoursParseInTheirWrittenForms() {
        Foundation.startApp();
        ThemeHelper theme = ThemeHelper.getInstance();
        // Each digit of the three-digit form is doubled and the alpha is opaque: A, B, C become
        // AA, BB, CC, giving 0xFFAABBCC.
        assertEquals(Integer.valueOf(0xFFAABBCC), theme.parseColor("#ABC"));
        assertEquals(Integer.valueOf(0xFF1565C0), theme.parseColor("#1565C0"));
        // An alpha of 0.5 gives 127, not 128: 0.5 × 255 = 127.5, which is truncated here rather
        // than rounded.
        assertEquals(Integer.valueOf(Color.argb(127, 255, 128, 0)), theme.parseColor("rgba(255, 128, 0, 0.5)"));
        // The function name is matched without regard to case.
        assertEquals(Integer.valueOf(Color.rgb(10, 20, 30)), theme.parseColor("RGB(10,20,30)"));
        // The literal text "null" yields null, as unparseable text does.
        assertNull(theme.parseColor("null"));
        assertNull(theme.parseColor("not a colour"));
        // A two-digit hex is not an accepted form, so the overload returns the given fallback.
        assertEquals(Color.RED, theme.parseColor("#12", Color.RED));
    }

    @Test
    public void themedBackgroundsKeepTheirColourBesideAPressedOne() throws Exception {
        PrireRoActivity activity = Foundation.startApp();
        View view = new View(activity);
        Themer.themeBackgroundView("card", view, new ObjectMapper().readTree(
                "{\"card\":{\"background_color\":\"#FF00FF00\",\"border_color\":\"#FF000000\","
                        + "\"_selected\":{\"background_color\":\"#FFFF0000\"}}}"));
        // getColor returns a ColorStateList. Its default colour comes from background_color, and
        // its pressed colour from the "_selected" section.
        assertEquals(0xFF00FF00, ((GradientDrawable) view.getBackground()).getColor().getDefaultColor());
        assertEquals(0xFFFF0000, ((GradientDrawable) view.getBackground()).getColor()
                .getColorForState(new int[] {android.R.attr.state_pressed}, 0));

        // Gives a state-switching drawable whose getCurrent child depends on the state set below.
        Drawable button = ThemeHelper.getInstance().createColoredDrawable("#FF00FF00", "#FFFF0000", 4);
        // An empty state array selects the non-pressed child.
        button.setState(new int[0]);
        assertEquals(0xFF00FF00, ((GradientDrawable) button.getCurrent()).getColor().getDefaultColor());
        button.setState(new int[] {android.R.attr.state_pressed});
        assertEquals(0xFFFF0000, ((GradientDrawable) button.getCurrent()).getColor().getDefaultColor());
    }
}
