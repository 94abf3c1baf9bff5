/*
 * Builds the row views for a nav screen off the main thread and inserts them into a scrolling
 * linear layout. setupViews collects the nav doc's rows on a computation thread, dropping rows
 * handled elsewhere, then on the main thread turns them into views through a cache shared by all
 * instances, clears the layout and adds each view. A new setup cancels any pending one, and on
 * single-pane devices the first load for a fragment is delayed.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.bottombar.BottomNavUtils;
import com.prirero.android.fragments.SpotManNavFragment;
import com.prirero.android.helpers.EdgeGlowColorHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.SpotManNavDoc;
import com.prirero.android.models.navdoc.RowNavDoc;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.ViewsCache;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SpotManFragmentView extends NavFragmentView<SpotManNavDoc, SpotManNavFragment> {

    public static final String BACK_TO_HOME_ROW_ID = "back_to_home_row";
    /**
     * Static, so row views are cached across every instance of this view until
     * cleanSpotManViewsCache clears it.
     */
    private final static ViewsCache spotmanViewsCache = new ViewsCache();
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final ThemeHelper themeHelper = ThemeHelper.getInstance();
    protected static final String TAG = SpotManFragmentView.class.getSimpleName();
    /**
     * Holds the running setup so that a later call can cancel it and isFirstViewSetUpPending can
     * check its state.
     */
    private Disposable setupViewSubscription;
    protected SpotManViewHolder holder;

    public SpotManFragmentView(SpotManNavFragment navFragment, SpotManNavDoc navDoc, View fragmentView) {
        super(navFragment, navDoc, fragmentView);
        this.navDoc = navDoc;
        holder = new SpotManViewHolder(getView());
        themeViews();
    }

    @Override
    public void setupViews() {
        // Without a nav doc nothing is built and the current content is left untouched.
        if (getNavDoc() == null) {
            return;
        }
        // Disposing first keeps an earlier, possibly delayed, setup from adding its rows after the
        // new one has cleared the layout.
        if (setupViewSubscription != null) {
            setupViewSubscription.dispose();
        }
        // Rows are gathered into one list so the layout is cleared once, just before the new views
        // are added; an error before the list is complete is only logged and the existing rows
        // stay.
        setupViewSubscription = getElements()
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .map(this::replaceProfileRowRenderAndThemeWithNewOneEventually)
                .doOnSuccess(viewGroups -> holder.content.removeAllViews())
                .toObservable()
                .flatMapIterable(viewGroup -> viewGroup)
                .subscribe(viewGroup -> holder.content.addView(viewGroup),
                        e -> PrireRoLog.e(TAG, "Unable to load spotman row", e));
    }

    @NonNull
    private ArrayList<ViewGroup> replaceProfileRowRenderAndThemeWithNewOneEventually(
            Collection<? extends RowNavDoc> list) {
        JsonNode theme = getNavThemeDirectives();
        // In banner layout the first row rendered as profilerow_nav, matched case-insensitively,
        // is switched to profile_new_row_nav; later such rows keep their type.
        if (getNavDoc().isBannerLayoutEnabled()) {
            for (RowNavDoc rowNavDoc : list) {
                String rowType = rowNavDoc.getRenderInfo().getRowNavRenderType();
                if (rowType != null && rowType.equalsIgnoreCase("profilerow_nav")) {
                    rowNavDoc.getRenderInfo().setRowNavRenderType("profile_new_row_nav");
                    break;
                }
            }
            // The theme round-trips through a Map so that a key can be added; the new key gets the
            // profilerow_nav directives, or null if the theme has none, even when no row was
            // switched.
            ObjectMapper objectMapper = new ObjectMapper();
            Map elements = objectMapper.convertValue(theme, Map.class);
            // add the same directives to profile_new_row_nav (will be in use instead of profilerow_nav)
            elements.put("profile_new_row_nav", elements.get("profilerow_nav"));
            theme = objectMapper.valueToTree(elements);
        }
        return spotmanViewsCache.getViewsForDocs(list, theme);
    }

    public boolean isFirstViewSetUpPending() {
        // True while no setup has been started or the current one does not yet report itself
        // disposed.
        return setupViewSubscription == null || !setupViewSubscription.isDisposed();
    }

    public Observable<? extends RowNavDoc> getElements() {
        Observable<? extends RowNavDoc> result = Observable.fromIterable(navDoc.getElements())
                .subscribeOn(Schedulers.computation())
                .filter(rowNavDoc -> !mApp.isDualPanes() || !BACK_TO_HOME_ROW_ID.equals(rowNavDoc.getId()))
                .filter(rowNavDoc -> !BottomNavUtils.isEnabled() || !rowNavDoc.isInNavBar());
        // Setting the fragment's reSetupViews flag on the first call means only the first load per
        // fragment waits 7 seconds; later calls and dual-pane layouts load at once.
        if (!mApp.isDualPanes() && !getNavFragment().reSetupViews) {
            // delay the first load on single-pane layouts
            getNavFragment().reSetupViews = true;
            result = result.delay(7, TimeUnit.SECONDS);
        }
        return result;
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        JsonNode theme = getNavThemeDirectives();

        Themer.themeBackgroundView("view",
                holder.scroller, theme);
        Themer.themeEnumViewDivider("list", holder.content, theme);
        // The edge glow color is set only when a primary color is defined.
        if (Themer.getColorPrimary() != null) {
            EdgeGlowColorHelper.setEdgeGlowColor(holder.scroller, Themer.getColorPrimary());
        }
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
        // The rows are rebuilt, then the scroller and list are themed again.
        setupViews();
        themeViews();
    }

    public static void cleanSpotManViewsCache() {
        // Affects all instances at once, since the cache is static.
        spotmanViewsCache.clear();
    }

    @Override
    public SpotManViewHolder getViewHolder() {
        return null;
    }

    /**
     * Holds the scroll container and the linear layout that receives the row views.
     */
    protected class SpotManViewHolder extends NavFragmentViewHolder {

        protected final ScrollView scroller;
        protected final LinearLayout content;

        public SpotManViewHolder(View fragmentView) {
            super(fragmentView);
            this.scroller = (ScrollView) fragmentView.findViewById(R.id.scroller);
            this.content = (LinearLayout) fragmentView.findViewById(R.id.content);
        }

    }

}
