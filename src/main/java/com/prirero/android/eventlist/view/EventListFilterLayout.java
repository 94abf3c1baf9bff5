/*
 * A LinearLayout strip of five text buttons that lets the user pick one event filter at a time and
 * reports each change to a listener. init builds a selected/unselected text colour list from the
 * container theme, adds the buttons in a fixed order, hides the TESTING button and selects ALL.
 * Each button's tag holds its FilterType. The shared click listener reads that tag, stores it in
 * currentSelection, reapplies setSelected across all buttons and notifies Callbacks. A button's
 * look depends only on its selected state, which drives both its ColorStateList and its
 * StateListDrawable background.
 */
package com.prirero.android.eventlist.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.prirero.android.R;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.utils.ScreenUtils;

import java.util.ArrayList;

public class EventListFilterLayout extends LinearLayout {

    public enum FilterType {
        ALL, TESTING, ONGOING, FUTURE, PAST
    }

    public static final int SELECTOR_FADE_DURATION = 200;
    public static final float BUTTON_TEXT_SIZE = 14f;
    public static final float BUTTON_ELEVATION = 0f;
    public static final int BUTTON_MARGIN_END = 10;
    private static TrHelper trHelper = TrHelper.getInstance();
    public static final String ALL_I18N = "eventslist.filters.all";
    public static final String FUTURE_I18N = "eventslist.filters.future";
    public static final String PAST_I18N = "eventslist.filters.past";
    public static final String TESTING_I18N = "eventslist.filters.testing";
    public static final String ONGOING_I18N = "eventslist.filters.ongoing";
    /**
     * One listener instance is shared by every button. It must exist before addButtons runs,
     * because each button is wired to it.
     */
    private FilterButtonClickListener clickListener = new FilterButtonClickListener();
    private Callbacks listener;
    private ArrayList<TextView> buttons;
    /**
     * Holds the one active filter and is compared by identity against button tags. init sets it to
     * ALL before any click can happen.
     */
    private FilterType currentSelection;
    /**
     * Built in init before addButtons, because addButton hands it to every TextView.
     */
    private ColorStateList textColorStates;

    public void setListener(Callbacks listener) {
        this.listener = listener;
    }

    private class FilterButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            // The tag is the FilterType set in addButton, so the cast cannot meet any other type
            // for these buttons.
            FilterType filter = (FilterType) view.getTag();
            // Tapping the already active filter returns early, so the listener gets no duplicate
            // onFilterChanged call.
            if (currentSelection == filter) {
                return;
            }
            currentSelection = filter;
            // Views are restyled before the callback, so the listener runs with the strip already
            // showing the new selection.
            updateSelection();
            if (listener != null) {
                listener.onFilterChanged(currentSelection);
            }
        }
    }

    public void hidePendingFilterButton() {
        // findViewWithTag matches by tag equality and finds the TESTING button. GONE also removes
        // its space, so the remaining buttons close the gap.
        findViewWithTag(FilterType.TESTING).setVisibility(GONE);
    }

    public void showPendingFilterButton() {
        findViewWithTag(FilterType.TESTING).setVisibility(VISIBLE);
    }

    public interface Callbacks {
        void onFilterChanged(FilterType type);
    }

    public EventListFilterLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public EventListFilterLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public EventListFilterLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        clickListener = new FilterButtonClickListener();
        // ColorStateList uses the first state set that matches. The selected state comes first and
        // the empty set matches every other state. The selected colour comes from the theme's
        // button title font_color, with white as the fallback, and every other state uses
        // gray_mid. blockingGet waits on the calling thread until the theme is available.
        textColorStates = new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}}, new int[]{
                ThemeHelper.getInstance().parseColor(
                        ThemeHelper.getInstance().getContainerTheme().blockingGet()
                                .getActivationScreens().path("button").path("title")
                                .path("font_color").asText(),
                        context.getResources().getColor(android.R.color.white)
                ),
                context.getResources().getColor(R.color.gray_mid)});
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(ScreenUtils.pxFromDp(context, 16), 0, 0, 0);
        // The order matters: textColorStates must exist before the buttons are created, and the
        // buttons must exist before the TESTING button can be hidden and the selection applied.
        addButtons();
        hidePendingFilterButton();
        currentSelection = FilterType.ALL;
        updateSelection();
    }

    private void addButtons() {
        buttons = new ArrayList<>();
        addButton(FilterType.ALL, ALL_I18N);
        addButton(FilterType.TESTING, TESTING_I18N);
        addButton(FilterType.ONGOING, ONGOING_I18N);
        addButton(FilterType.FUTURE, FUTURE_I18N);
        addButton(FilterType.PAST, PAST_I18N);
    }

    private void addButton(FilterType tag, String i18nKey) {
        TextView buttonView = new TextView(getContext());

        buttonView.setAllCaps(false);
        buttonView.setText(trHelper.findWithDefaultLanguageOrUseTheEnglishFallback(i18nKey));
        buttonView.setTag(tag);
        buttonView.setOnClickListener(clickListener);

        buttonView.setTextColor(textColorStates);
        buttonView.setBackground(getBackgroundSelector());

        buttonView.setElevation(BUTTON_ELEVATION);
        ViewCompat.setElevation(buttonView, BUTTON_ELEVATION);
        // A DIP unit means the text size does not follow the user's font-scale setting.
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BUTTON_TEXT_SIZE);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The 10 dp margin is converted to pixels and applied on the right of every button,
        // including the last one.
        layoutParams.rightMargin = ScreenUtils.pxFromDp(getContext(), BUTTON_MARGIN_END);
        buttonView.setLayoutParams(layoutParams);

        addView(buttonView);
        buttons.add(buttonView);
    }

    private void updateSelection() {
        for (TextView button : buttons) {
            // Enum constants are singletons, so reference comparison selects exactly the one
            // button whose tag equals currentSelection.
            button.setSelected(button.getTag() == currentSelection);
        }
    }

    /**
     * A new drawable is built for each button, because a StateListDrawable tracks the state of the
     * view it is drawn on.
     */
    private StateListDrawable getBackgroundSelector() {
        StateListDrawable drawable = new StateListDrawable();

        // Default, regular state background.
        int[] attrs = new int[]{android.R.attr.selectableItemBackground};
        // This resolves the theme's selectableItemBackground for unselected buttons. The
        // TypedArray is recycled as soon as the drawable has been read.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
        Drawable defaultIndicator = typedArray.getDrawable(0 /* index */);
        typedArray.recycle();

        // Selected state background, tinted with the theme's button color.
        int selectorBackgroundColor = ThemeHelper.getInstance().parseColor(
                ThemeHelper.getInstance().getContainerTheme().blockingGet()
                        .getActivationScreens().path("button").path("background_color")
                        .asText(),
                getContext().getResources().getColor(R.color.app_primary_color)
        );
        Drawable selectedIndicator = getContext().getResources().getDrawable(R.drawable.background_event_list_filter_button_selected);
        // SRC_ATOP paints the theme's button background_color, falling back to app_primary_color,
        // over the opaque pixels of the selected shape while keeping that shape's alpha.
        selectedIndicator.setColorFilter(selectorBackgroundColor, PorterDuff.Mode.SRC_ATOP);

        // StateListDrawable picks the first matching entry, so the selected state must be added
        // before the WILD_CARD fallback.
        drawable.addState(new int[]{android.R.attr.state_selected}, selectedIndicator);
        drawable.addState(StateSet.WILD_CARD, defaultIndicator);

        // When a button leaves a state, the old background fades out over 200 ms.
        drawable.setExitFadeDuration(SELECTOR_FADE_DURATION);

        return drawable;
    }
}
