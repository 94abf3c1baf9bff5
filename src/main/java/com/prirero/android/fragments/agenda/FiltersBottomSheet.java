/*
 * Shows the agenda's filter categories in a bottom sheet and lets the user toggle options, writing
 * each change directly into the FilterOption objects given to setFilters. setFilters, and
 * optionally setFiltersObserver, must be called before the view is created, because onCreateView
 * builds one row per non-empty category from that list. Categories whose mode is "tags" become
 * wrapping chips, and every other mode becomes a list of checkable rows. When an observer is set,
 * each toggle or "clear all" marks the sheet as modified, notifies the observer and logs a filter
 * event. Dismissing the sheet logs one more event carrying the same flag.
 */
package com.prirero.android.fragments.agenda;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.core.graphics.ColorUtils;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.prirero.android.R;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.FilterCategory;
import com.prirero.android.utils.analytics.AnalyticManager;
import com.prirero.android.utils.analytics.events.FilterEvent;

import java.util.List;

/**
 * Display Agenda filters in a bottom sheet.
 */
public class FiltersBottomSheet extends BottomSheetDialogFragment
{

    //region Fields

    private static ThemeHelper themeHelper = ThemeHelper.getInstance();
    /**
     * Tint for the list check marks: unchecked is black at alpha 138 of 255 (about 54%), and
     * checked uses the theme's primary color. ColorStateList picks the first matching entry, and
     * the first entry matches any state that is not checked. Because the field is static,
     * Themer.getColorPrimary() is read once, when the class is initialized.
     */
    private static ColorStateList defaultColors = new ColorStateList(new int[][]{
            new int[]{-android.R.attr.state_checked},
            new int[]{android.R.attr.state_checked}
    }, new int[]{ColorUtils.setAlphaComponent(Color.BLACK, 138), Themer.getColorPrimary()});
    /**
     * May be null; the model then still changes, but no notification or tracking happens.
     */
    private FiltersObserver observer;
    /**
     * Shared with the caller and changed in place. onFiltersUpdated carries no data, so the new
     * selection exists only in these objects.
     */
    private List<FilterCategory> filterCategories;
    /**
     * Holds one inflated row per non-empty category; clearAll walks its children to uncheck the
     * option views.
     */
    private LinearLayout layout;
    /**
     * Set to true on the first change that reaches updateAgendaFilters and never reset, so every
     * later event from this sheet reports a modification.
     */
    private boolean isAFilterModified;

    public interface FiltersObserver
    {
        /**
         * Called with no arguments after each toggle and after "clear all".
         */
        void onFiltersUpdated();
    }

    //endregion

    //region Life Cycle

    /**
     * @param filters The filter categories to show.
     */
    public void setFilters(List<FilterCategory> filters)
    {
        filterCategories = filters;
    }

    /**
     * @param observer The observer object to propagate filter changes.
     */
    public void setFiltersObserver(FiltersObserver observer)
    {
        this.observer = observer;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        ViewGroup filtersContainer = (ViewGroup) inflater.inflate(R.layout.dialog_fragment_agenda_filter, container, true);

        // Must be assigned before showFilterOptions and clearAll run, since both read it.
        layout = filtersContainer.findViewById(R.id.filtersList);
        TrHelper tr = TrHelper.getInstance();

        TextView title = filtersContainer.findViewById(R.id.title);
        // The Regular font file is applied at Bold weight; the option labels below follow the same
        // pattern.
        themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                Themer.ThemeFontSelector.Bold.getWeight(), title);
        title.setText(tr.find("agenda_nav.filters.title"));

        TextView clearAll = filtersContainer.findViewById(R.id.clearAll);
        themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                Themer.ThemeFontSelector.Bold.getWeight(), clearAll);
        clearAll.setText(tr.find("agenda_nav.filters.clear_all"));
        // The model and views are reset first and the observer is notified afterwards, so it reads
        // an all-deselected state.
        clearAll.setOnClickListener(v ->
        {
            clearAll();
            updateAgendaFilters();
        });

        // Returns early when no filters were set, leaving the list empty.
        showFilterOptions();

        return filtersContainer;
    }

    /**
     * Deselect all filter options.
     */
    private void clearAll()
    {
        if (filterCategories == null || filterCategories.isEmpty())
        {
            return;
        }

        for (FilterCategory category : filterCategories)
        {
            // Categories without options are skipped here just as in showFilterOptions, which
            // keeps the model loop consistent with the rows that exist.
            if (category.getOptions() == null || category.getOptions().isEmpty())
            {
                continue;
            }

            for (FilterCategory.FilterOption option : category.getOptions())
            {
                option.setSelected(false);
            }
        }

        // A second pass is needed because the rows do not watch the model. List rows are Checkable
        // and are unchecked; tag chips are plain TextViews that track their state through
        // "selected".
        for (int i = 0; i < layout.getChildCount(); i++)
        {
            // Every child of layout is a category row with an options group, because only
            // showFilterOptions adds views to it.
            ViewGroup categoryLayout = layout.getChildAt(i).findViewById(R.id.options);

            for (int j = 0; j < categoryLayout.getChildCount(); j++)
            {
                View option = categoryLayout.getChildAt(j);

                if (option instanceof Checkable)
                    ((Checkable) option).setChecked(false);
                else
                    option.setSelected(false);
            }
        }
    }

    /**
     * Inflate filter layouts.
     */
    private void showFilterOptions()
    {
        if (filterCategories == null || filterCategories.isEmpty())
        {
            return;
        }

        // Clears earlier rows so that a repeated call does not duplicate categories.
        layout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (FilterCategory category : filterCategories)
        {
            if (category.getOptions() == null || category.getOptions().isEmpty())
            {
                continue;
            }

            BaseFilterCategoryViewHolder vh;

            // The mode is compared case-insensitively. Any other value, including null, falls back
            // to the list layout.
            if ("tags".equalsIgnoreCase(category.getMode()))
            {
                // The row is not attached here; it is added explicitly at the end of the loop,
                // after it has been filled.
                vh = new TagsFilterCategoryViewHolder(inflater.inflate(R.layout.row_agenda_filter_category_tags, layout, false));
            }
            else
            {
                vh = new ListFilterCategoryViewHolder(inflater.inflate(R.layout.row_agenda_filter_category_list, layout, false));
            }

            vh.title.setText(category.getLabel());
            themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                    Themer.ThemeFontSelector.Bold.getWeight(), vh.title);
            // Options are non-null and non-empty at this point because of the skip above, which
            // meets the @NonNull contract.
            vh.addOptions(category.getOptions());

            layout.addView(vh.itemView);
        }
    }

    /**
     * Propagate display filter changes to Agenda page and track the filter event.
     */
    private void updateAgendaFilters()
    {
        // Without an observer, the flag update and the tracking are both skipped.
        if (observer != null)
        {
            // Set before tracking so that this event is reported as a modification.
            isAFilterModified = true;
            observer.onFiltersUpdated();
            trackFilterEvent();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Logs once more on dismiss. For example, two toggles followed by a dismiss record three
        // events, all with the modified flag true.
        trackFilterEvent();
    }

    /**
     * Log the filter analytics event.
     */
    private void trackFilterEvent()
    {
        // Called from both updateAgendaFilters and onDismiss, so N changes produce N+1 events.
        AnalyticManager.getInstance().add(new FilterEvent(false, isAFilterModified));
    }

    //endregion

    //region Inner

    /**
     * Template for handling a Filter Category view implementation.
     */
    abstract class BaseFilterCategoryViewHolder<VG extends ViewGroup>
    {
        View itemView;
        TextView title;
        ImageView expandCollapse;
        VG optionsLayout;
        RelativeLayout headerLayout;
        /**
         * Rows start expanded; the 180-degree arrow rotation set in the constructor matches this
         * state.
         */
        private boolean expanded = true;

        BaseFilterCategoryViewHolder(View itemView)
        {
            this.itemView = itemView;

            title = itemView.findViewById(R.id.title);
            expandCollapse = itemView.findViewById(R.id.expandCollapse);
            optionsLayout = itemView.findViewById(R.id.options);
            headerLayout = itemView.findViewById(R.id.headerLayout);
            // 180 degrees marks the expanded state and 0 the collapsed one, matching the listener
            // below.
            expandCollapse.setRotation(180);

            // Java runs field initializers before the constructor body, so expandCollapseListener
            // is already set here even though it is declared later.
            headerLayout.setOnClickListener(expandCollapseListener);
        }

        /**
         * Add filter options. Must handle option selection.
         *
         * @param options Available options.
         */
        public abstract void addOptions(@NonNull List<FilterCategory.FilterOption> options);

        /**
         * Flips expanded. It either shows the options and turns the arrow to 180, or hides them
         * with GONE (so they take no space) and turns the arrow to 0. The arrow animates while the
         * visibility changes at once.
         */
        private View.OnClickListener expandCollapseListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!expanded)
                {
                    expandCollapse.animate().rotation(180).setInterpolator(new AccelerateDecelerateInterpolator());
                    optionsLayout.setVisibility(View.VISIBLE);
                    expanded = true;
                }
                else
                {
                    expandCollapse.animate().rotation(0).setInterpolator(new AccelerateDecelerateInterpolator());
                    optionsLayout.setVisibility(View.GONE);
                    expanded = false;
                }
            }
        };
    }

    /**
     * Handling List Filter category options.
     */
    private class ListFilterCategoryViewHolder extends BaseFilterCategoryViewHolder<LinearLayout>
    {
        ListFilterCategoryViewHolder(View itemView)
        {
            super(itemView);
        }

        @Override
        public void addOptions(@NonNull List<FilterCategory.FilterOption> options)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            for (FilterCategory.FilterOption option : options)
            {
                // Inflated against the outer list only to resolve layout parameters, without
                // attaching; the view is then added to this row's optionsLayout.
                AppCompatCheckedTextView checkedTextView = (AppCompatCheckedTextView) inflater.inflate(R.layout.row_agenda_filter_item, layout, false);
                // Tints the check mark with the shared unchecked/checked colors.
                checkedTextView.getCheckMarkDrawable().setTintList(defaultColors);
                themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                        Themer.ThemeFontSelector.Bold.getWeight(), checkedTextView);
                checkedTextView.setText(option.getLabel());
                checkedTextView.setContentDescription(option.getLabel());
                // The initial state mirrors the model, so reopening the sheet shows the earlier
                // selections.
                checkedTextView.setChecked(option.isSelected());
                checkedTextView.setOnClickListener(v ->
                {
                    // The view and the model are flipped separately; they stay in sync because
                    // both start equal.
                    checkedTextView.toggle();
                    option.setSelected(!option.isSelected());
                    updateAgendaFilters();
                });

                optionsLayout.addView(checkedTextView);
            }
        }

    }

    /**
     * Handling Tag Filter category options.
     */
    private class TagsFilterCategoryViewHolder extends BaseFilterCategoryViewHolder<FlexboxLayout>
    {

        TagsFilterCategoryViewHolder(View itemView)
        {
            super(itemView);
        }

        @Override
        public void addOptions(@NonNull List<FilterCategory.FilterOption> options)
        {
            // Converts 6dp to pixels; for example, 18 px at a density of 3.0.
            int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getContext().getResources().getDisplayMetrics());

            for (FilterCategory.FilterOption option : options)
            {
                TextView tagView = new TextView(getContext());

                FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                        FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                // Only right and bottom margins are set, so chips in wrapped lines are spaced 6dp
                // apart both across and down.
                layoutParams.setMargins(0, 0, spacing, spacing);

                tagView.setLayoutParams(layoutParams);
                // Uses the selected state because a TextView is not Checkable; clearAll and the
                // selector below both rely on it.
                tagView.setSelected(option.isSelected());
                tagView.setBackground(getSelector());
                tagView.setText(option.getLabel());
                tagView.setContentDescription(option.getLabel());
                tagView.setTextColor(getTextColors());
                tagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                ThemeHelper.getInstance().setFont(ThemeHelper.getInstance().getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                        Themer.ThemeFontSelector.Regular.getWeight(), tagView);
                tagView.setOnClickListener(v ->
                {
                    // The model is flipped first, and the view then copies the model's value.
                    option.setSelected(!option.isSelected());
                    tagView.setSelected(option.isSelected());
                    updateAgendaFilters();
                });

                optionsLayout.addView(tagView);
            }
        }

        /**
         * Tints both shapes with the primary color using SRC_ATOP. The selected shape is used for
         * the selected state. The wildcard matches every state, so it must be added last, because
         * StateListDrawable uses the first match. Leaving a state fades over 400 ms.
         */
        private StateListDrawable getSelector()
        {
            Drawable unselectedDrawable = getContext().getResources().getDrawable(R.drawable.shape_tag_filters_unselected);
            Drawable selectedDrawable = getContext().getResources().getDrawable(R.drawable.shape_tag_filters_selected);

            unselectedDrawable.setColorFilter(Themer.getColorPrimary(), PorterDuff.Mode.SRC_ATOP);
            selectedDrawable.setColorFilter(Themer.getColorPrimary(), PorterDuff.Mode.SRC_ATOP);
            StateListDrawable selector = new StateListDrawable();
            selector.setExitFadeDuration(400);
            selector.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
            selector.addState(StateSet.WILD_CARD, unselectedDrawable);

            return selector;
        }

        /**
         * White text when the chip is selected and black otherwise. The empty state set matches
         * any state, so it must come second.
         */
        private ColorStateList getTextColors()
        {
            return new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_selected},
                            new int[]{}
                    },
                    new int[]{Color.WHITE, Color.BLACK}
            );
        }
    }

    //endregion

}
