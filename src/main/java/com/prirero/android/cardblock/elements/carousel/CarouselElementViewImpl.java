/*
 * Builds and caches the view tree for a carousel card element: an outer RelativeLayout, an
 * optional title/detail row, and an optional PagerContainer holding a WrapContentHeightViewPager
 * with one page per CardBlockInfo. The constructor creates the presenter and hands it this view,
 * and setupView passes the element config to that presenter. The contract's setters and
 * enable/disable methods only store flags and styling in fields. getView reads those fields on its
 * first call to build the tree, so every value it needs must be set before that call. Later calls
 * return the same cached tree.
 */
package com.prirero.android.cardblock.elements.carousel;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.viewpager.widget.ViewPager;

import com.google.common.base.Preconditions;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.cardblock.CardBlockCreator;
import com.prirero.android.cardblock.data.CardBlockInfo;
import com.prirero.android.cardblock.elements.CardElementImpl;
import com.prirero.android.cardblock.elements.CardElementMargin;
import com.prirero.android.cardblock.elements.text.TextElementStyleType;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.ui.elements.PagerContainer;
import com.prirero.android.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class CarouselElementViewImpl extends CardElementImpl<CarouselElementConfig> implements CarouselElementContract.CarouselElementView {

    /**
     * All dimension constants here are in dp and become pixels through ScreenUtils.pxFromDp
     * against the application context when views are built; every setMargins/setPadding call takes
     * them in left, top, right, bottom order.
     */
    private static final int TITLE_DETAIL_CONTAINER_LEFT_MARGIN_DP = 8;
    private static final int TITLE_DETAIL_CONTAINER_TOP_MARGIN_DP = 0;
    private static final int TITLE_DETAIL_CONTAINER_RIGHT_MARGIN_DP = 8;
    private static final int TITLE_DETAIL_CONTAINER_BOTTOM_MARGIN_DP = 8;

    private static final int TITLE_TOP_MARGIN_DP = 0;
    private static final int TITLE_RIGHT_MARGIN_DP = 8;
    private static final int TITLE_BOTTOM_MARGIN_DP = 0;
    private static final int TITLE_LEFT_MARGIN_DP = 0;

    private static final int DETAIL_LABEL_TOP_MARGIN_DP = 0;
    private static final int DETAIL_LABEL_RIGHT_MARGIN_DP = 0;
    private static final int DETAIL_LABEL_BOTTOM_MARGIN_DP = 0;
    private static final int DETAIL_LABEL_LEFT_MARGIN_DP = 8;

    private static final int PAGER_LEFT_PADDING_DP = 8;
    private static final int PAGER_RIGHT_PADDING_DP = 8;
    private static final int PAGER_TOP_PADDING_DP = 0;
    private static final int PAGER_BOTTOM_PADDING_DP = 0;

    private static final int PAGER_LEFT_MARGIN_DP = 0;
    private static final int PAGER_RIGHT_MARGIN_DP = 0;
    private static final int PAGER_TOP_MARGIN_DP = 0;
    private static final int PAGER_BOTTOM_MARGIN_DP = 0;

    private static final int PAGE_MARGIN_DP = 8;

    private static final int CARD_PAGE_MARGIN_LEFT_DP = 0;
    private static final int CARD_PAGE_MARGIN_TOP_DP = 8;
    private static final int CARD_PAGE_MARGIN_RIGHT_DP = 0;
    private static final int CARD_PAGE_MARGIN_BOTTOM_DP = 8;

    /**
     * The flags default to false, so nothing optional is built unless the matching enable method
     * ran before the first getView.
     */
    private boolean isTitleEnabled;
    private boolean isDetailEnabled;
    private boolean isDetailActionEnabled;
    private boolean isPagerContainerEnabled;

    private int titleFontSize;
    private int titleFontColor;
    private TextElementStyleType titleFontStyle;
    private String title;

    private int detailLabelFontSize;
    private int detailLabelFontColor;
    private TextElementStyleType detailLabelFontStyle;
    private String detailLabel;

    private CarouselElementContract.CarouselDetailAction detailAction;

    /**
     * childWeight is only forwarded to the pager adapter; childHeight is in dp, and a value above
     * 0 fixes the pager height while 0 or less lets the pager wrap its tallest page.
     */
    private double childWeight;
    private int childHeight;

    private int backgroundColor;

    /**
     * setChilds replaces this list with the caller's list reference; blockCreators is derived from
     * it by initBlockCreators each time the adapter is set.
     */
    private List<CardBlockInfo> cardBlockInfos = new ArrayList<>();
    private ArrayList<CardBlockCreator> blockCreators = new ArrayList<>();
    private CarouselElementPagerAdapter carouselElementPagerAdapter;

    /**
     * Null until the first getView; its nullness is the only marker of whether the tree has been
     * built.
     */
    private RelativeLayout mainContainer;
    private RelativeLayout titleAndDetailContainer;

    private CarouselElementContract.CarouselElementPresenter carouselPresenter;
    private CardElementMargin cardElementMargin;

    private PrireRoApplication prireRoApplication;
    private ThemeHelper themeHelper;

    /**
     * Obtains the application and theme singletons used for every view and font below, and passes
     * this view to the presenter it creates.
     */
    public CarouselElementViewImpl() {
        prireRoApplication = PrireRoApplication.getInstance();
        themeHelper = ThemeHelper.getInstance();
        carouselPresenter = new CarouselElementPresenterImpl(this);
    }

    @Override
    public void setupView() {
        // The presenter receives the config here; field values only reach the screen if they are
        // set before getView first runs.
        final CarouselElementConfig elementConfig = getCardElementConfig();
        carouselPresenter.setup(elementConfig);
    }

    @Override
    public View getView() {
        // Once built, the tree is never rebuilt, so setter calls made after the first getView do
        // not change what is shown. The cached container is only detached from its old parent so
        // it can be added elsewhere.
        if (mainContainer != null) {
            removeViewFromParentEventually();
        } else {
            initContainer();
            setContainerMarginEventually();
            addTitleAndDetailContainerEventually();
            addTitleEventually();
            addDetailEventually();
            addPagerContainerEventually();
            setAdapterEventually();
        }
        return mainContainer;
    }

    /**
     * Detaching is needed because ViewGroup.addView throws IllegalStateException for a child that
     * already has a parent.
     */
    private void removeViewFromParentEventually() {
        if (mainContainer.getParent() != null) {
            ((ViewGroup) mainContainer.getParent()).removeView(mainContainer);
        }
    }

    @VisibleForTesting
    public void initContainer() {
        mainContainer = new RelativeLayout(prireRoApplication);
        // The id lets setAdapterEventually find the pager later through findViewById on this
        // container.
        mainContainer.setId(R.id.cb_carousel_container);
    }

    @VisibleForTesting
    public void setContainerMarginEventually() {

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // setMargin must have run before this, otherwise cardElementMargin is null here and the
        // call fails; each side is converted from dp separately.
        containerParams.setMargins(ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getLeftMargin()),
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getTopMargin()),
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getRightMargin()),
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getBottomMargin()));

        mainContainer.setLayoutParams(containerParams);
    }

    @VisibleForTesting
    public void addTitleAndDetailContainerEventually() {
        // The row is created when either part is enabled. Both addTitleEventually and
        // addDetailEventually add into it, so it has to be built before them, as getView does.
        if (isTitleEnabled || isDetailEnabled) {
            titleAndDetailContainer = new RelativeLayout(prireRoApplication);
            titleAndDetailContainer.setId(R.id.cb_carousel_title_detail_container);
            RelativeLayout.LayoutParams titleAndDetailContainerParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The row is pinned to the top with 8dp left, right and bottom margins; the pager is
            // later placed BELOW this row's id.
            titleAndDetailContainerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            titleAndDetailContainerParams.setMargins(ScreenUtils.pxFromDp(prireRoApplication, TITLE_DETAIL_CONTAINER_LEFT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, TITLE_DETAIL_CONTAINER_TOP_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, TITLE_DETAIL_CONTAINER_RIGHT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, TITLE_DETAIL_CONTAINER_BOTTOM_MARGIN_DP));

            titleAndDetailContainer.setLayoutParams(titleAndDetailContainerParams);
            mainContainer.addView(titleAndDetailContainer);
        }
    }

    @VisibleForTesting
    public void addTitleEventually() {
        if (isTitleEnabled) {
            TextView titleView = new TextView(prireRoApplication);
            titleView.setId(R.id.cb_carousel_title);
            titleView.setTextColor(titleFontColor);
            titleView.setTextSize(titleFontSize);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);

            // titleFontStyle must be set when the title is enabled, because a switch on a null
            // enum throws NullPointerException. Each case sets a typeface style and then applies
            // the theme's Regular font file with a weight: NORMAL uses the Regular weight, ITALIC
            // the Italic weight, and BOLD, BOLD_ITALIC and any other value the Bold weight.
            switch (titleFontStyle) {
                case NORMAL:
                    titleView.setTypeface(titleView.getTypeface(), Typeface.NORMAL);
                    themeHelper.setFont(
                            themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                            Themer.ThemeFontSelector.Regular.getWeight(), titleView);
                    break;
                case BOLD:
                    titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
                    themeHelper.setFont(
                            themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                            Themer.ThemeFontSelector.Bold.getWeight(), titleView);
                    break;
                case ITALIC:
                    titleView.setTypeface(titleView.getTypeface(), Typeface.ITALIC);
                    themeHelper.setFont(
                            themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                            Themer.ThemeFontSelector.Italic.getWeight(), titleView);
                    break;
                case BOLD_ITALIC:
                    titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD_ITALIC);
                    themeHelper.setFont(
                            themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                            Themer.ThemeFontSelector.Bold.getWeight(), titleView);
                    break;
                default:
                    // Unlisted style values fall back to bold for the title, while the detail
                    // label's fallback is normal.
                    titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
                    themeHelper.setFont(
                            themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                            Themer.ThemeFontSelector.Bold.getWeight(), titleView);
                    break;
            }

            RelativeLayout.LayoutParams titleViewParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            titleViewParams.setMargins(ScreenUtils.pxFromDp(prireRoApplication, TITLE_LEFT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, TITLE_TOP_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, TITLE_RIGHT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, TITLE_BOTTOM_MARGIN_DP));
            // The title hugs the left edge and is centred vertically. With the detail label
            // present, LEFT_OF stops it at the label's left edge, so a long title is cut with an
            // ellipsis instead of overlapping. RelativeLayout resolves sibling rules at layout
            // time, so the label may be added after the title.
            titleViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            titleViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
            if (isDetailEnabled) {
                titleViewParams.addRule(RelativeLayout.LEFT_OF, R.id.cb_carousel_detail_lable);
            }

            titleView.setLayoutParams(titleViewParams);
            titleView.setText(title);
            titleAndDetailContainer.addView(titleView);
        }
    }

    @VisibleForTesting
    public void addDetailEventually() {
        if (isDetailEnabled) {
            TextView detailLabelView = new TextView(prireRoApplication);
            detailLabelView.setId(R.id.cb_carousel_detail_lable);
            detailLabelView.setTextSize(detailLabelFontSize);
            detailLabelView.setSingleLine(true);

            // Same style mapping as the title, except unlisted values fall back to the normal
            // style with the Regular weight.
            switch (detailLabelFontStyle) {
                case NORMAL:
                    detailLabelView.setTypeface(detailLabelView.getTypeface(), Typeface.NORMAL);
                    themeHelper.setFont(
                            themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                            Themer.ThemeFontSelector.Regular.getWeight(), detailLabelView);
                    break;
                case BOLD:
                    detailLabelView.setTypeface(detailLabelView.getTypeface(), Typeface.BOLD);
                    themeHelper.setFont(
                            themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                            Themer.ThemeFontSelector.Bold.getWeight(), detailLabelView);
                    break;
                case ITALIC:
                    detailLabelView.setTypeface(detailLabelView.getTypeface(), Typeface.ITALIC);
                    themeHelper.setFont(
                            themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                            Themer.ThemeFontSelector.Italic.getWeight(), detailLabelView);
                    break;
                case BOLD_ITALIC:
                    detailLabelView.setTypeface(detailLabelView.getTypeface(), Typeface.BOLD_ITALIC);
                    themeHelper.setFont(
                            themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                            Themer.ThemeFontSelector.Bold.getWeight(), detailLabelView);
                    break;
                default:
                    detailLabelView.setTypeface(detailLabelView.getTypeface(), Typeface.NORMAL);
                    themeHelper.setFont(
                            themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                            Themer.ThemeFontSelector.Regular.getWeight(), detailLabelView);
                    break;
            }

            RelativeLayout.LayoutParams detailLabelParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            detailLabelParams.setMargins(ScreenUtils.pxFromDp(prireRoApplication, DETAIL_LABEL_LEFT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, DETAIL_LABEL_TOP_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, DETAIL_LABEL_RIGHT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, DETAIL_LABEL_BOTTOM_MARGIN_DP));
            // Right-aligned and vertically centred; the 8dp left margin is the gap kept between
            // the label and a title laid out LEFT_OF it.
            detailLabelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            detailLabelParams.addRule(RelativeLayout.CENTER_VERTICAL);

            detailLabelView.setLayoutParams(detailLabelParams);
            detailLabelView.setText(detailLabel);
            detailLabelView.setTextColor(detailLabelFontColor);

            // The click handler is attached only when the detail action was enabled before
            // getView. The listener captures the detailAction value at that moment, and a later
            // setDetailAction has no effect on it.
            if (isDetailActionEnabled) {
                setActionClickListener(detailLabelView, detailAction);
            }
            titleAndDetailContainer.addView(detailLabelView);
        }
    }

    private void setActionClickListener(View view, final CarouselElementContract.CarouselDetailAction action) {

        view.setOnClickListener(v -> {

            List<String> actions = new ArrayList<>();
            String mainAction = "prirero://runscript?" + "{" + "\"path\":" + "\"" + action.getActionPath() + "\"" + ","
                    + "\"params\":" + action.getActionParams() + "}";
            actions.add(mainAction);

            NavEventsUtils.runActions(actions);
        });
    }

    @VisibleForTesting
    public void addPagerContainerEventually() {

        if (isPagerContainerEnabled) {
            PagerContainer pagerContainer = new PagerContainer(prireRoApplication);
            pagerContainer.setId(R.id.cb_carousel_pager_container);
            RelativeLayout.LayoutParams pagerContainerParams;

            // A positive childHeight gives the container a fixed height, for example 200 becomes
            // pxFromDp(200). Otherwise the container wraps whatever height the pager reports.
            if (childHeight > 0) {
                pagerContainerParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ScreenUtils.pxFromDp(prireRoApplication, childHeight));
            } else {
                pagerContainerParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // When no title/detail row was built, no sibling carries this id, so RelativeLayout
            // places the pager container at the top.
            pagerContainerParams.addRule(RelativeLayout.BELOW, R.id.cb_carousel_title_detail_container);
            pagerContainerParams.setMargins(ScreenUtils.pxFromDp(prireRoApplication, PAGER_LEFT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, PAGER_TOP_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, PAGER_RIGHT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, PAGER_BOTTOM_MARGIN_DP));

            pagerContainer.setLayoutParams(pagerContainerParams);
            // With clipToPadding off and 8dp side padding, pages can draw into the padding, so
            // parts of neighbouring pages show beside the current one. setClipChildren(false) on
            // the pager in setAdapterEventually supports the same effect.
            pagerContainer.setClipToPadding(false);
            pagerContainer.setPadding(ScreenUtils.pxFromDp(prireRoApplication, PAGER_LEFT_PADDING_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, PAGER_TOP_PADDING_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, PAGER_RIGHT_PADDING_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, PAGER_BOTTOM_PADDING_DP));

            WrapContentHeightViewPager pager = new WrapContentHeightViewPager(prireRoApplication);
            FrameLayout.LayoutParams pagerViewParams;

            // The pager's own wrap mode follows the same childHeight test as the container. With a
            // fixed height it simply fills the container; otherwise it measures itself to its
            // tallest page.
            if (childHeight > 0) {
                pager.disableHeightWrapContent();
                pagerViewParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                pager.enableHeightWrapContent();
                pagerViewParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            pager.setId(R.id.cb_carousel_view_pager);
            // These margins put 8dp above and below the pages inside the container.
            pagerViewParams.setMargins(ScreenUtils.pxFromDp(prireRoApplication, CARD_PAGE_MARGIN_LEFT_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, CARD_PAGE_MARGIN_TOP_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, CARD_PAGE_MARGIN_RIGHT_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, CARD_PAGE_MARGIN_BOTTOM_DP));

            pager.setLayoutParams(pagerViewParams);

            // The container is given the pager as a reference and also hosts it as its child.
            pagerContainer.setViewPager(pager);
            pagerContainer.addView(pager);
            mainContainer.addView(pagerContainer);
        }
    }

    @VisibleForTesting
    public void setAdapterEventually() {
        // The lookup returns null when the pager container was not built, and both checks guard
        // the adapter setup against that case.
        ViewPager viewPager = mainContainer.findViewById(R.id.cb_carousel_view_pager);
        if (isPagerContainerEnabled && viewPager != null) {
            // Creators are rebuilt from the current cardBlockInfos right before the adapter is
            // made, so the adapter gets exactly one page per info.
            initBlockCreators();
            carouselElementPagerAdapter = new CarouselElementPagerAdapter(blockCreators);
            carouselElementPagerAdapter.setCardWeight(childWeight);
            carouselElementPagerAdapter.setCardHeight(childHeight);
            viewPager.setAdapter(carouselElementPagerAdapter);
            // Keeping every page attached lets WrapContentHeightViewPager measure all pages,
            // because it only looks at attached children. ViewPager raises a limit below 1 to 1,
            // which covers an empty list where getCount is 0.
            viewPager.setOffscreenPageLimit(carouselElementPagerAdapter.getCount());
            // Adds an 8dp gap between adjacent pages.
            viewPager.setPageMargin(ScreenUtils.pxFromDp(prireRoApplication, PAGE_MARGIN_DP));
            viewPager.setClipChildren(false);
        }
    }

    @VisibleForTesting
    public void initBlockCreators() {
        // Clearing first prevents a repeated call from appending a second set of creators.
        blockCreators.clear();
        for (CardBlockInfo cardBlockInfo : cardBlockInfos) {

            // Each info gets its own freshly inflated block_card view with no parent, plus a newly
            // generated view id. The creator returned by withUpdatedBlockInfo must be a
            // CardBlockCreator, or the cast below throws ClassCastException.
            ViewGroup view_card = (ViewGroup) ((LayoutInflater) prireRoApplication
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.block_card, null);

            BlockCreator blockCreator = cardBlockInfo.getNewBlockCreator()
                    .createNewBlockView(view_card, View.generateViewId())
                    .withUpdatedBlockInfo(cardBlockInfo);

            blockCreators.add((CardBlockCreator) blockCreator);
        }
    }

    @Override
    public void disableTitle() {
        this.isTitleEnabled = false;
    }

    @Override
    public void enableTitle() {
        this.isTitleEnabled = true;
    }

    @Override
    public void enablePagerContainer() {
        this.isPagerContainerEnabled = true;
    }

    @Override
    public void disablePagerContainer() {
        this.isPagerContainerEnabled = false;
    }

    @Override
    public void setChildWeight(double childWeight) {
        this.childWeight = childWeight;
    }

    @Override
    public void setChildHeight(int childHeight) {
        this.childHeight = childHeight;
    }

    @Override
    public void enableDetail() {
        this.isDetailEnabled = true;
    }

    @Override
    public void disableDetail() {
        this.isDetailEnabled = false;
    }

    /**
     * Preconditions.checkNotNull throws NullPointerException with this message on null, so a null
     * label fails here rather than when the view is built.
     */
    @Override
    public void setDetailLabel(@NonNull String label) {
        Preconditions.checkNotNull(label, "Detail label is NULL!");

        this.detailLabel = label;
    }

    @Override
    public void setDetailLabelColor(int color) {
        this.detailLabelFontColor = color;
    }

    @Override
    public void setDetailLabelFontSize(int fontSize) {
        this.detailLabelFontSize = fontSize;
    }

    @Override
    public void setDetailLabelFontStyle(@NonNull TextElementStyleType fontStyle) {
        Preconditions.checkNotNull(fontStyle, "DetailLabelFontStyle is NULL!");

        this.detailLabelFontStyle = fontStyle;
    }

    @Override
    public void enableDetailAction() {
        this.isDetailActionEnabled = true;
    }

    @Override
    public void disableDetailAction() {
        this.isDetailActionEnabled = false;
    }

    @Override
    public void setDetailAction(@NonNull CarouselElementContract.CarouselDetailAction action) {
        // The action is only read when getView attaches the click listener, and only if the detail
        // action is enabled by then.
        this.detailAction = action;
    }

    @Override
    public void setTitle(@NonNull String title) {
        this.title = title;
    }

    @Override
    public void setTitleColor(int color) {
        this.titleFontColor = color;
    }

    @Override
    public void setTitleFontSize(int fontSize) {
        this.titleFontSize = fontSize;
    }

    @Override
    public void setTitleFontStyle(@NonNull TextElementStyleType fontStyle) {
        Preconditions.checkNotNull(fontStyle, "TitleFontStyle is NULL!");

        this.titleFontStyle = fontStyle;
    }

    @Override
    public void setChilds(@NonNull List<CardBlockInfo> childs) {
        // The list is stored by reference; changes to it before the first getView decide which
        // pages are built.
        this.cardBlockInfos = childs;
    }

    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    @Override
    public void setMargin(@NonNull CardElementMargin margin) {
        // Required before the first getView, which reads all four margins without a null check.
        Preconditions.checkNotNull(margin, "CardElementMargin is NULL!");

        this.cardElementMargin = margin;
    }
}
