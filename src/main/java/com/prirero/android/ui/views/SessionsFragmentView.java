/*
 * Shows session pages in a ViewPager under a title indicator, themes both from the nav theme
 * directives, and forwards search text and filter documents to the pager adapter. The owner must
 * call setPagerAdapter before setupViews, onSearch, filter or updateAccessibility, because each of
 * those uses the adapter. When a search or filter leaves nothing, showNothingFoundPlaceholder
 * fills in and reveals a title, a description and an optional button, taking each text from the
 * nav doc's placeholder when it is set and from translations otherwise. The indicator reports page
 * changes to onPageSelected, which updates the indicator's content description.
 */
package com.prirero.android.ui.views;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.prirero.android.R;
import com.prirero.android.adapters.pagers.SessionsViewPagerAdapter;
import com.prirero.android.fragments.SessionsNavFragment;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.NoDataPlaceholder;
import com.prirero.android.models.navdoc.SessionsNavDoc;
import com.prirero.android.ui.views.agenda.TitlePageIndicator;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

public class SessionsFragmentView extends FilterableFragmentView<SessionsNavDoc, SessionsNavFragment>
        implements ViewPager.OnPageChangeListener {

    protected final static String TAG = "SessionsFragmentView";
    /**
     * Built in the constructor before themeViews runs, because theming reads the pager and
     * indicator from it.
     */
    protected final SessionsViewHolder holder;
    /**
     * Null until setPagerAdapter is called; setupViews hands whatever is stored here to the pager,
     * so it must be set first.
     */
    private SessionsViewPagerAdapter pagerAdapter;
    /**
     * Kept here because the placeholder methods read the nothing-found placeholder from it.
     */
    private SessionsNavDoc navDoc;

    public SessionsFragmentView(SessionsNavFragment fragment, SessionsNavDoc navDoc, View fragmentView) {
        super(fragment, navDoc, fragmentView);
        this.navDoc = navDoc;
        holder = new SessionsViewHolder(fragmentView);

        themeViews();
    }

    @Override
    public SessionsViewHolder getViewHolder() {
        return holder;
    }

    @Override
    public void setupViews() {
        holder.pager.setAdapter(pagerAdapter);
        // With saving disabled, Android neither saves nor restores the pager's own instance state.
        holder.pager.setSaveEnabled(false);
        // The indicator is bound after the adapter is set so that it reads page titles from a
        // populated pager.
        holder.indicator.setViewPager(holder.pager);
        holder.indicator.setTitlePadding(5);
        holder.indicator.setTextColor(Color.BLACK);
        setupToolBar();
        // The listener goes on the indicator rather than the pager, so onPageSelected runs for the
        // page changes the indicator reports.
        setOnPageChangeListener(this);
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        JsonNode theme = getNavThemeDirectives();
        themeToolBar();
        // The indicator takes the tool_bar background directives so it blends with the toolbar
        // above it.
        Themer.themeBackgroundView("tool_bar", holder.indicator, theme);
        Themer.themeViewPager("view", holder.pager, theme);
        // A transparent footer and no indicator style leave no underline under the selected title;
        // only the selected text color marks the current page.
        holder.indicator.setFooterColor(Color.TRANSPARENT);
        holder.indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.None);
        // The selected title takes navigation_bar.title.font_color from the theme, with white
        // passed as the fallback color.
        int selectedColor = ThemeHelper.getInstance().parseColor(
                theme.path("navigation_bar").path("title").path("font_color").asText(), Color.WHITE);
        holder.indicator.setSelectedColor(selectedColor);
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
    }

    public void showContent() {
        showViewWithAnimation(holder.pager);
    }

    public void hideContent() {
        hideViewWithAnimation(holder.pager);
    }

    public void setPagerAdapter(SessionsViewPagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    private void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // A layout without an indicator view leaves this null, and then no listener is registered.
        if (holder.indicator != null) {
            holder.indicator.setOnPageChangeListener(listener);
        }
    }

    public void resetSearch() {
        // Clears the search by sending an empty query through the same path as typed text.
        onSearch("");
    }

    public void onSearch(String query) {
        PrireRoLog.v(TAG, "Searching for: " + query);
        // Matching is done by the adapter; this view only logs and forwards the query.
        pagerAdapter.search(query);
    }

    @Override
    public void filter(FiltersDocument filters) {
        PrireRoLog.v(TAG, "Filtering : " + filters);
        pagerAdapter.filter(filters);
    }

    public void hideNoDataPlaceholder() {
        // All three widgets become GONE and take no layout space, unlike the INVISIBLE button
        // state used in showNothingFoundPlaceholder.
        holder.noDataTitle.setVisibility(View.GONE);
        holder.noDataDescription.setVisibility(View.GONE);
        holder.noDataButton.setVisibility(View.GONE);
    }

    public void showNothingFoundPlaceholder() {
        // Texts and the click listener are set first, and only then are the views shown.
        setNothingFoundData();
        // show all
        holder.noDataTitle.setVisibility(View.VISIBLE);
        holder.noDataDescription.setVisibility(View.VISIBLE);
        NoDataPlaceholder nothingToShowPlaceholder = navDoc.getNothingFoundPlaceholder();

        // The button is visible only when a placeholder exists and has at least one nav event to
        // run; a null placeholder or an empty event list keeps it hidden.
        if (nothingToShowPlaceholder == null || nothingToShowPlaceholder.getNavEventSpecs().isEmpty()) {
            // will reserve button's height but it will be invisible & unclickable
            holder.noDataButton.setVisibility(View.INVISIBLE);
        } else {
            holder.noDataButton.setVisibility(View.VISIBLE);
        }
    }

    private void setNothingFoundData() {
        // setup default values from translations
        String trTitle = getTrHelper().find("list_nav.nocontents.title");
        String trDescription = getTrHelper().find("list_nav.nocontents.subtitle");
        String trButton = getTrHelper().find("list_nav.nocontents.button");
        NoDataPlaceholder nothingToShowPlaceholder = navDoc.getNothingFoundPlaceholder();
        // override defaults with the values of the placeholder
        String title = nothingToShowPlaceholder != null &&
                nothingToShowPlaceholder.getTitle() != null ? nothingToShowPlaceholder.getTitle() : trTitle;
        // Each text falls back on its own: a placeholder that sets only a title shows that title
        // with the translated subtitle and button caption.
        holder.noDataTitle.setText(title);
        String description = nothingToShowPlaceholder != null &&
                nothingToShowPlaceholder.getDescription() != null ? nothingToShowPlaceholder.getDescription() : trDescription;
        holder.noDataDescription.setText(description);
        String button = nothingToShowPlaceholder != null &&
                nothingToShowPlaceholder.getButtonCaption() != null ? nothingToShowPlaceholder.getButtonCaption() : trButton;
        holder.noDataButton.setText(button);
        // The listener is attached only when there are nav events to run, and it runs them with a
        // new, empty RenderValues.
        if (nothingToShowPlaceholder != null && !nothingToShowPlaceholder.getNavEventSpecs().isEmpty()) {
            holder.noDataButton.setOnClickListener(v -> executeNavEvents(nothingToShowPlaceholder.getNavEventSpecs(),
                    new RenderValues()));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        // Keeps accessibility services announcing the title of the page now shown.
        updateAccessibility(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    public void updateAccessibility(int i) {
        // Fails with a NullPointerException carrying this message if setPagerAdapter was never
        // called.
        Preconditions.checkNotNull(pagerAdapter,"PagerAdapter is NULL!");
        // Positions past the end of the page list are ignored and the previous description stays;
        // with 3 pages, index 3 changes nothing.
        if(pagerAdapter.getSessionPages().size() > i){
            String title = pagerAdapter.getSessionPages().get(i).getTitle();
            holder.indicator.setContentDescription(title);
        }
    }

    /**
     * Looks up the pager, the indicator and the nothing-found widgets once by id; the placeholder
     * widgets are private, so only the enclosing view toggles them.
     */
    public class SessionsViewHolder extends NavFragmentView.NavFragmentViewHolder {

        public final ViewPager pager;
        public final TitlePageIndicator indicator;
        private final TextView noDataTitle;
        private final TextView noDataDescription;
        private final Button noDataButton;

        public SessionsViewHolder(View fragmentView) {
            super(fragmentView);
            pager = (ViewPager) fragmentView.findViewById(R.id.sessions_pager);
            indicator = (TitlePageIndicator) fragmentView.findViewById(R.id.indicator);

            noDataTitle = (TextView) fragmentView.findViewById(R.id.no_data_title);
            noDataDescription = (TextView) fragmentView.findViewById(R.id.no_data_description);
            noDataButton = (Button) fragmentView.findViewById(R.id.no_data_button);
        }
    }

}
