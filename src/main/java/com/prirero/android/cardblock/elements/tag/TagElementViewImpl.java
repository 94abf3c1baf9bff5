/*
 * Card element that shows tags as a horizontally scrolling row of chips under an optional bold
 * title. The constructor wires a presenter to this view; setupView lets the presenter call back
 * the enable, disable and set methods, which only store flags and data in fields. getView builds
 * the layout from those fields on its first call and returns the same container afterwards.
 * Clicking a tag that has an action runs its script, makes it the only selected tag when selection
 * is enabled, and then recolors every chip from its element's selected flag. tagsMap links each
 * element to its chip for that recoloring.
 */
package com.prirero.android.cardblock.elements.tag;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.cardblock.elements.CardElementImpl;
import com.prirero.android.cardblock.elements.CardElementMargin;
import com.prirero.android.cardblock.elements.CardElementType;
import com.prirero.android.cardblock.elements.actions.ActionElementImpl;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;

public class TagElementViewImpl extends CardElementImpl<TagElementConfig> implements TagElementContract.TagElementView {

    private static final String TRANSPARENT_COLOR = "#00000000";
    private static final int HORIZONTAL_SCROLL_LEFT_MARGIN_DP = 0;
    private static final int HORIZONTAL_SCROLL_TOP_MARGIN_DP = 8;
    private static final int HORIZONTAL_SCROLL_TOP_NO_TITLE_MARGIN_DP = 0;
    private static final int HORIZONTAL_LIST_LEFT_PADDING = 0;
    private static final int HORIZONTAL_LIST_TOP_PADDING = 0;
    private static final int HORIZONTAL_LIST_RIGHT_PADDING = 0;
    private static final int HORIZONTAL_LIST_BOTTOM_PADDING = 0;
    private static final int TAGS_LIST_HORIZONTAL_PADDING = 8;
    private static final int HORIZONTAL_SCROLL_RIGHT_MARGIN_DP = 0;
    private static final int HORIZONTAL_SCROLL_BOTTOM_MARGIN_DP = 0;
    public static final String DEFAULT_TITLE_COLOR = "#808080";
    private static final int TITLE_TEXT_LEFT_MARGIN_DP = 8;
    private static final int TITLE_TEXT_TOP_MARGIN_DP = 0;
    private static final int TITLE_TEXT_BOTTOM_MARGIN_DP = 8;
    private static final int TITLE_TEXT_RIGHT_MARGIN_DP = 0;
    private static final String DEFAULT_TAG_BACKGROUND_COLOR = "#f4511e";
    private static final String DEFAULT_TAG_STROKE_COLOR = "#f4511e";
    private TagElementPresenterImpl tagElementPresenter;
    private PrireRoApplication prireRoApplication;
    private ThemeHelper themeHelper;
    private RelativeLayout mainContainer;
    private HorizontalScrollView horizontalScrollView;
    private String title;
    private boolean isTitleEnabled;
    private boolean isSelectable;
    private boolean isListEnabled;
    private CardElementMargin cardElementMargin;
    private List<TagElementImpl> tagElements;
    /**
     * Insertion order follows the tag list, so chips appear and are recolored in list order.
     */
    private LinkedHashMap<TagElementImpl, TagView> tagsMap;

    public TagElementViewImpl() throws JSONException {
        tagsMap = new LinkedHashMap<>();
        prireRoApplication = PrireRoApplication.getInstance();
        themeHelper = ThemeHelper.getInstance();
        tagElementPresenter = new TagElementPresenterImpl(this);
    }

    @Override
    public CardElementType getElementType() {
        return CardElementType.TAG;
    }

    @Override
    public void setupView() {
        // Must run before getView: setContainerMarginEventually dereferences cardElementMargin,
        // which stays null until the presenter sets it.
        tagElementPresenter.setup(getCardElementConfig());
    }

    @Override
    public void setMargin(@NonNull CardElementMargin cardElementMargin) {
        this.cardElementMargin = cardElementMargin;
    }

    @Override
    public void setBackgroundColor(int color) {

    }

    @Override
    public View getView() {
        // Built once; later calls reuse the same tree and detach it from any previous parent,
        // because Android rejects adding a view that already has a parent. Flag changes after the
        // first call are not applied.
        if (mainContainer != null) {
            removeViewFromParentEventually();
        } else {
            // initContainer runs first because each later step adds to or changes mainContainer or
            // horizontalScrollView.
            initContainer();
            setContainerMarginEventually();
            addTitleEventually();
            addElementsEventually();
        }
        return mainContainer;
    }

    private void removeViewFromParentEventually() {
        if (mainContainer.getParent() != null) {
            ((ViewGroup) mainContainer.getParent()).removeView(mainContainer);
        }
    }

    @VisibleForTesting
    public void initContainer() {
        mainContainer = new RelativeLayout(prireRoApplication);
        mainContainer.setId(R.id.cb_tag_list_main_layout);
        horizontalScrollView = new HorizontalScrollView(prireRoApplication);
        RelativeLayout.LayoutParams horizontalLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Places the scroll view below the title by id; with no title,
        // updateHorizontalScrollViewMargin replaces these params.
        horizontalLayoutParams.addRule(RelativeLayout.BELOW, R.id.cb_tag_list_title);
        horizontalLayoutParams.setMargins(ScreenUtils.pxFromDp(prireRoApplication, HORIZONTAL_SCROLL_LEFT_MARGIN_DP), ScreenUtils.pxFromDp(prireRoApplication, HORIZONTAL_SCROLL_TOP_MARGIN_DP), ScreenUtils.pxFromDp(prireRoApplication, HORIZONTAL_SCROLL_RIGHT_MARGIN_DP), ScreenUtils.pxFromDp(prireRoApplication, HORIZONTAL_SCROLL_BOTTOM_MARGIN_DP));
        horizontalScrollView.setLayoutParams(horizontalLayoutParams);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        horizontalScrollView.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);
        // The scroll view takes focus itself, in touch mode too.
        horizontalScrollView.setFocusable(true);
        horizontalScrollView.setFocusableInTouchMode(true);
        mainContainer.addView(horizontalScrollView);
    }

    @VisibleForTesting
    public void setContainerMarginEventually() {
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each margin side is converted from dp to pixels; a side left null would fail on
        // unboxing, which the presenter's defaults prevent.
        containerLayoutParams.setMargins(ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getLeftMargin()), ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getTopMargin()), ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getRightMargin()), ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getBottomMargin()));
        mainContainer.setLayoutParams(containerLayoutParams);
    }

    @VisibleForTesting
    public void addTitleEventually() {
        if (isTitleEnabled) {
            TextView title = initTitle();
            // The title is added after the scroll view, which is fine because RelativeLayout
            // resolves the BELOW rule by id and not by child order.
            mainContainer.addView(title);
        } else {
            updateHorizontalScrollViewMargin();
        }
    }

    /**
     * New params with no BELOW rule and a 0 dp top margin instead of 8, so the row sits at the top
     * when there is no title.
     */
    private void updateHorizontalScrollViewMargin() {
        RelativeLayout.LayoutParams horizontalLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        horizontalLayoutParams.setMargins(ScreenUtils.pxFromDp(prireRoApplication, HORIZONTAL_SCROLL_LEFT_MARGIN_DP), ScreenUtils.pxFromDp(prireRoApplication, HORIZONTAL_SCROLL_TOP_NO_TITLE_MARGIN_DP), ScreenUtils.pxFromDp(prireRoApplication, HORIZONTAL_SCROLL_RIGHT_MARGIN_DP), ScreenUtils.pxFromDp(prireRoApplication, HORIZONTAL_SCROLL_BOTTOM_MARGIN_DP));
        horizontalScrollView.setLayoutParams(horizontalLayoutParams);
    }

    private TextView initTitle() {
        TextView titleTextView = new TextView(prireRoApplication);
        titleTextView.setId(R.id.cb_tag_list_title);
        titleTextView.setText(title);
        titleTextView.setTextColor(themeHelper.parseColor(DEFAULT_TITLE_COLOR));
        titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.setMargins(ScreenUtils.pxFromDp(prireRoApplication, TITLE_TEXT_LEFT_MARGIN_DP), ScreenUtils.pxFromDp(prireRoApplication, TITLE_TEXT_TOP_MARGIN_DP), ScreenUtils.pxFromDp(prireRoApplication, TITLE_TEXT_RIGHT_MARGIN_DP), ScreenUtils.pxFromDp(prireRoApplication, TITLE_TEXT_BOTTOM_MARGIN_DP));
        titleTextView.setLayoutParams(layoutParams);
        return titleTextView;
    }

    @VisibleForTesting
    public void addElementsEventually() {
        // With the list disabled the scroll view gets no child and only the title, if any, shows.
        if (isListEnabled) {
            LinearLayout list = initList();
            horizontalScrollView.addView(list);
        }
    }

    private LinearLayout initList() {
        LinearLayout tagsContainer = new LinearLayout(prireRoApplication);
        tagsContainer.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagsContainer.setLayoutParams(layoutParams);
        tagsContainer.setPadding(ScreenUtils.pxFromDp(prireRoApplication, HORIZONTAL_LIST_LEFT_PADDING), ScreenUtils.pxFromDp(prireRoApplication, HORIZONTAL_LIST_TOP_PADDING), ScreenUtils.pxFromDp(prireRoApplication, HORIZONTAL_LIST_RIGHT_PADDING), ScreenUtils.pxFromDp(prireRoApplication, HORIZONTAL_LIST_BOTTOM_PADDING));
        // Fills tagsMap before the loop below reads its values; this runs once, since getView
        // builds the list only once.
        initTagsMap();
        View paddingStartView = new View(prireRoApplication);
        // An 8 dp leading spacer; each chip adds its own 5 dp right margin, and a 3 dp spacer
        // closes the row.
        paddingStartView.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtils.pxFromDp(prireRoApplication, TAGS_LIST_HORIZONTAL_PADDING), ViewGroup.LayoutParams.MATCH_PARENT));
        tagsContainer.addView(paddingStartView);
        for (View tagView : tagsMap.values()) {
            tagsContainer.addView(tagView);
        }
        View paddingEndView = new View(prireRoApplication);
        paddingEndView.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtils.pxFromDp(prireRoApplication, 3), ViewGroup.LayoutParams.MATCH_PARENT));
        tagsContainer.addView(paddingEndView);
        return tagsContainer;
    }

    private void initTagsMap() {
        for (TagElementImpl tagElement : tagElements) {
            TagView tagView = new TagView(prireRoApplication);
            tagView.setText(tagElement.getLabel());
            setTagBackgroundAndStrokeColor(tagView, tagElement);
            setTagAction(tagView, tagElement);
            tagsMap.put(tagElement, tagView);
        }
    }

    /**
     * A selected tag uses the selected text color and fills and strokes in the element's color. An
     * unselected tag uses the default text color, a transparent fill, and a stroke in the
     * element's color. For color "#123456" and selected=false: fill transparent, stroke #123456,
     * text from text_color.default or #000000. A null or empty color falls back to the default tag
     * color, which is also passed to parseColor as the fallback.
     */
    private void setTagBackgroundAndStrokeColor(TagView tagView, TagElementImpl tagElement) {
        String tagElementBackgroundColor = tagElement.getBackgroundColor();
        if (tagElement.isSelected()) {
            tagView.setTextColor(themeHelper.parseColor(tagElement.getTextSelectedColor()));
            if (tagElementBackgroundColor != null && !tagElementBackgroundColor.isEmpty()) {
                tagView.setTagBackgroundColor(themeHelper.parseColor(tagElementBackgroundColor, Color.parseColor(DEFAULT_TAG_BACKGROUND_COLOR)));
                tagView.setTagStrokeColor(themeHelper.parseColor(tagElementBackgroundColor, Color.parseColor(DEFAULT_TAG_STROKE_COLOR)));
            } else {
                tagView.setTagBackgroundColor(themeHelper.parseColor(DEFAULT_TAG_BACKGROUND_COLOR));
                tagView.setTagStrokeColor(themeHelper.parseColor(DEFAULT_TAG_STROKE_COLOR));
            }
        } else {
            tagView.setTextColor(themeHelper.parseColor(tagElement.getTextDefaultColor()));
            tagView.setTagBackgroundColor(themeHelper.parseColor(TRANSPARENT_COLOR));
            if (tagElementBackgroundColor != null && !tagElementBackgroundColor.isEmpty())
                tagView.setTagStrokeColor(themeHelper.parseColor(tagElementBackgroundColor, Color.parseColor(DEFAULT_TAG_STROKE_COLOR)));
            else
                tagView.setTagStrokeColor(themeHelper.parseColor(DEFAULT_TAG_STROKE_COLOR));
        }
    }

    private void setTagAction(TagView tagView, TagElementImpl tagElement) {
        final ActionElementImpl tagElementAction = tagElement.getAction();
        // Tags without an action get no click listener, so they can never change the selection.
        if (tagElementAction != null) {
            setActionClickListener(tagView, tagElement, tagElementAction);
        }
    }

    @VisibleForTesting
    public void setActionClickListener(TagView tagView, TagElementImpl tagElement, ActionElementImpl tagElementAction) {
        // Order matters: the script runs first, then the selection changes, then every chip is
        // recolored so the tag that was selected before loses its highlight.
        tagView.setOnClickListener(view -> {
            runScript(tagElementAction);
            changeSelectableStatus(tagElement);
            updateTagsBackgroundColor();
        });
    }

    private void runScript(ActionElementImpl action) {
        List<String> actions = new ArrayList<>();
        actions.add("prirero://runscript?{\"path\":\"" + action.getActionPath() + "\",\"params\":" + action.getActionParams() + "}");
        NavEventsUtils.runActions(actions);
    }

    private void changeSelectableStatus(TagElementImpl tag) {
        // When not selectable, the click leaves every flag as it was, and the recoloring that
        // follows changes nothing.
        if (isSelectable) {
            // Clears all tags first so exactly one tag stays selected, even if the JSON marked
            // several.
            for (TagElementImpl tagElementImpl : tagElements) {
                tagElementImpl.selected(false);
            }
            tag.selected(true);
        }
    }

    private void updateTagsBackgroundColor() {
        // Recomputes every chip from its element's current flag instead of only the two that
        // changed.
        for (TagElementImpl tagElement : tagsMap.keySet()) {
            TagView tagView = tagsMap.get(tagElement);
            setTagBackgroundAndStrokeColor(tagView, tagElement);
        }
    }

    @Override
    public void enableTitle() {
        // Like every enable, disable and set method below, this only stores a value, which getView
        // reads on its first call.
        this.isTitleEnabled = true;
    }

    @Override
    public void disableTitle() {
        this.isTitleEnabled = false;
    }

    @Override
    public void setTitle(@NonNull String title) {
        this.title = title;
    }

    @Override
    public void enableList() {
        this.isListEnabled = true;
    }

    @Override
    public void disableList() {
        this.isListEnabled = false;
    }

    @Override
    public void setList(@NonNull List<TagElementImpl> tagElements) {
        this.tagElements = tagElements;
    }

    @Override
    public void enableSelectable() {
        this.isSelectable = true;
    }

    @Override
    public void disableSelectable() {
        this.isSelectable = false;
    }
}
