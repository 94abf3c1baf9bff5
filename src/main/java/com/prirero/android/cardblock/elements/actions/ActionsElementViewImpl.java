/*
 * Builds and caches the Android view for a card's actions row: a relative layout holding an
 * optional group of actions pinned to the start edge and another pinned to the end edge. The
 * constructor hands this view to a presenter, and setupView passes the card's config to it; the
 * setters then store margin, action lists and enabled flags for later use. The first getView call
 * reads that state once to build the layout, and later calls only detach and return the same
 * instance. Each action becomes a label, an icon or an icon-plus-label. A tap on any of them sends
 * a runscript URI to the navigation helper.
 */
package com.prirero.android.cardblock.elements.actions;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.cardblock.elements.CardElementImpl;
import com.prirero.android.cardblock.elements.CardElementMargin;
import com.prirero.android.cardblock.elements.actions.ActionsElementContract.ActionElement;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ActionsElementViewImpl extends CardElementImpl<ActionsElementConfig>
        implements ActionsElementContract.ActionsElementView {

    /**
     * Horizontal margin given to the outer edge of the first and last action in a group, so the
     * group sits flush with its container.
     */
    public static final int ZERO_MARGIN = 0;

    /**
     * Icon margins are in dp and are converted to pixels on each use; left and right apply only
     * between neighbouring actions.
     */
    public static final int ACTION_ICON_LEFT_MARGIN_DP = 8;
    public static final int ACTION_ICON_RIGHT_MARGIN_DP = 8;
    public static final int ACTION_ICON_TOP_MARGIN_DP = 5;
    public static final int ACTION_ICON_BOTTOM_MARGIN_DP = 5;

    /**
     * Label margins follow the same dp rules as the icon margins.
     */
    public static final int ACTION_LABEL_LEFT_MARGIN_DP = 8;
    public static final int ACTION_LABEL_RIGHT_MARGIN_DP = 8;
    public static final int ACTION_LABEL_TOP_MARGIN_DP = 5;
    public static final int ACTION_LABEL_BOTTOM_MARGIN_DP = 5;

    /**
     * Fixed icon size in dp, used as exact layout width and height, so every icon is drawn in a 30
     * by 30 dp box whatever the source image size.
     */
    public static final int ACTION_ICON_WIDTH_DP = 30;
    public static final int ACTION_ICON_HEIGHT_DP = 30;

    private PrireRoApplication prireRoApplication;
    private ImageLoader imageLoader;
    private ThemeHelper themeHelper;

    /**
     * Root view returned by getView; a non-null value means the layout is already built and the
     * setters no longer affect it.
     */
    private RelativeLayout mainContainer;
    private LinearLayout leftContainer;
    private LinearLayout rightContainer;

    private CardElementMargin cardElementMargin;

    private boolean isLeftActionsEnabled;
    private boolean isRightActionsEnabled;

    /**
     * Action lists are read only when the matching enabled flag is true at build time.
     */
    private List<ActionElementImpl> leftActions;
    private List<ActionElementImpl> rightActions;

    private int backgroundColor;

    private ActionsElementContract.ActionsElementPresenter actionsElementPresenter;

    public ActionsElementViewImpl() {
        prireRoApplication = PrireRoApplication.getInstance();
        imageLoader = ImageLoader.getInstance();
        themeHelper = ThemeHelper.getInstance();
        actionsElementPresenter = new ActionsElementPresenterImpl(this);
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void setMargin(@NonNull CardElementMargin cardElementMargin) {
        this.cardElementMargin = cardElementMargin;
    }

    @Override
    public void setLeftActions(@NonNull List<ActionElementImpl> actions) {
        this.leftActions = actions;
    }

    @Override
    public void setRightActions(@NonNull List<ActionElementImpl> actions) {
        this.rightActions = actions;
    }

    @Override
    public void enableLeftActions() {
        isLeftActionsEnabled = true;
    }

    @Override
    public void disableLeftActions() {
        isLeftActionsEnabled = false;
    }

    @Override
    public void enableRightActions() {
        isRightActionsEnabled = true;
    }

    @Override
    public void disableRightActions() {
        isRightActionsEnabled = false;
    }

    @Override
    public void setupView() {
        // The presenter gets this view from the constructor, so it can apply the config through
        // the setters; setupView has to run before the first getView for that state to be used.
        actionsElementPresenter.setup(getCardElementConfig());
    }

    @Override
    public View getView() {
        // A built container is reused. It is removed from its old parent first, because Android
        // throws if a view that still has a parent is added to another.
        if (mainContainer != null) {
            removeViewFromParentEventually();
        } else {
            // Build order: the container must exist before margins and children are set on it, and
            // left is added before right, though the left group's position rules refer to the
            // right group by id.
            initContainer();
            setMargins();
            setLefActionsEventually();
            setRightActionsEventually();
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
        // The application context is used for every view made here, not an activity context.
        mainContainer = new RelativeLayout(prireRoApplication);
        mainContainer.setId(R.id.cb_actions_container);
    }

    @VisibleForTesting
    public void setMargins() {
        // Full width and wrapped height. The margins come from cardElementMargin, so setMargin
        // must be called before the first build.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getLeftMargin()),
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getTopMargin()),
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getRightMargin()),
                ScreenUtils.pxFromDp(prireRoApplication, cardElementMargin.getBottomMargin()));
        mainContainer.setLayoutParams(layoutParams);
    }

    @VisibleForTesting
    public void setLefActionsEventually() {
        // Any failure, such as a null list or an unknown action type, is caught and logged.
        // Actions already made go into leftContainer, but leftContainer is never added to
        // mainContainer, so the whole group is left out and the right group is still built.
        try {
            if (isLeftActionsEnabled) {
                initLeftContainer();
                int index = 0;
                int actionsCount = leftActions.size();

                for (ActionElement actionImpl : leftActions) {
                    // index is incremented before the test. With three actions the flags go
                    // (first), (neither), (last); with one action both are true. An empty list
                    // adds an empty container.
                    boolean isFirstAction = ++index == 1;
                    boolean isLastAction = actionsCount == index;
                    leftContainer.addView(getActionView(actionImpl, isFirstAction, isLastAction));
                }
                // The group is attached only after all of its actions are built.
                mainContainer.addView(leftContainer);
            }
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
    }

    @VisibleForTesting
    public void initLeftContainer() {
        leftContainer = new LinearLayout(prireRoApplication);
        leftContainer.setId(R.id.cb_left_actions_container);
        leftContainer.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // START and LEFT are both set so the group sits at the leading edge on right-to-left
        // layouts and on platforms that only honour LEFT.
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Ends the left group where the right group begins, so a wide left group is limited to the
        // space before the right one instead of drawing under it.
        leftParams.addRule(RelativeLayout.START_OF, R.id.cb_right_actions_container);
        leftParams.addRule(RelativeLayout.LEFT_OF, R.id.cb_right_actions_container);
        leftContainer.setLayoutParams(leftParams);
        leftContainer.setOrientation(LinearLayout.HORIZONTAL);
    }

    @VisibleForTesting
    public void setRightActionsEventually() {
        // Same flow and error handling as the left group: a failure drops only this group, and the
        // left group is already attached by then.
        try {
            if (isRightActionsEnabled) {
                initRightContainer();
                int index = 0;
                int actionsCount = rightActions.size();

                for (ActionElement actionImpl : rightActions) {
                    boolean isFirstAction = ++index == 1;
                    boolean isLastAction = actionsCount == index;
                    rightContainer.addView(getActionView(actionImpl, isFirstAction, isLastAction));
                }
                mainContainer.addView(rightContainer);
            }
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
    }

    @VisibleForTesting
    public void initRightContainer() {
        rightContainer = new LinearLayout(prireRoApplication);
        // This id is the anchor that the left container's START_OF and LEFT_OF rules look up among
        // its siblings.
        rightContainer.setId(R.id.cb_right_actions_container);
        rightContainer.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pinned to the trailing edge with no rule about the left group, so the right group keeps
        // its full wrapped width.
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rightContainer.setLayoutParams(rightParams);
        rightContainer.setOrientation(LinearLayout.HORIZONTAL);
    }

    @VisibleForTesting
    public View getActionView(ActionElement actionElement, boolean isFirst, boolean isLast)
            throws Exception {
        // Chooses the view builder by action type; any other type throws, and the group builders
        // catch it and drop the whole group.
        switch (actionElement.getActionType()) {
            case LABEL:
                return getLabelActionView(actionElement, isFirst, isLast);
            case ICON:
                return getIconActionView(actionElement, isFirst, isLast);
            case ICON_WITH_LABEL:
                return getIconWithLabelActionView(actionElement, isFirst, isLast);
            default:
                throw new Exception("Invalid ActionType: UNKNOWN");
        }
    }

    @VisibleForTesting
    public View getLabelActionView(ActionElement actionElement, boolean isFirst, boolean isLast) {
        TextView textView = new TextView(prireRoApplication);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The outer edge of a group gets no horizontal margin. With three labels the margins in dp
        // (left, top, right, bottom) are 0,5,8,5 then 8,5,8,5 then 8,5,0,5, so neighbours are 16
        // dp apart and the group's ends line up with its container.
        if (isFirst && isLast) {
            layoutParams.setMargins(
                    ZERO_MARGIN,
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_LABEL_TOP_MARGIN_DP),
                    ZERO_MARGIN,
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_LABEL_BOTTOM_MARGIN_DP));
        } else if (isFirst) {
            layoutParams.setMargins(
                    ZERO_MARGIN,
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_LABEL_TOP_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_LABEL_RIGHT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_LABEL_BOTTOM_MARGIN_DP));
        } else if (isLast) {
            layoutParams.setMargins(
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_LABEL_LEFT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_LABEL_TOP_MARGIN_DP),
                    ZERO_MARGIN,
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_LABEL_BOTTOM_MARGIN_DP));
        } else {
            layoutParams.setMargins(
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_LABEL_LEFT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_LABEL_TOP_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_LABEL_RIGHT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_LABEL_BOTTOM_MARGIN_DP));
        }
        textView.setLayoutParams(layoutParams);
        // Each case sets the style bit on the current typeface, then asks the theme helper to
        // apply the event theme's Regular font file with the weight chosen for that style.
        switch (actionElement.getActionLabelFontStyle()) {
            case NORMAL:
                textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
                themeHelper.setFont(
                        themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                        Themer.ThemeFontSelector.Regular.getWeight(),
                        textView);
                break;
            case BOLD:
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                themeHelper.setFont(
                        themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                        Themer.ThemeFontSelector.Bold.getWeight(),
                        textView);
                break;
            case ITALIC:
                textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
                themeHelper.setFont(
                        themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                        Themer.ThemeFontSelector.Italic.getWeight(),
                        textView);
                break;
            case BOLD_ITALIC:
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD_ITALIC);
                themeHelper.setFont(
                        themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                        Themer.ThemeFontSelector.Bold.getWeight(),
                        textView);
                break;
            default:
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                themeHelper.setFont(
                        themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                        Themer.ThemeFontSelector.Regular.getWeight(),
                        textView);
                break;
        }
        textView.setText(actionElement.getActionLabelText());
        // TextView.setTextSize with one argument reads the value as scaled pixels, so the
        // configured size follows the user's font-scale setting.
        textView.setTextSize(actionElement.getActionLabelFontSize());
        // Single line keeps each label one row high, so all actions in a row share the same
        // vertical centring.
        textView.setSingleLine(true);
        textView.setTextColor(actionElement.getActionLabelColor());
        setActionClickListener(textView, actionElement);
        return textView;
    }

    @VisibleForTesting
    public View getIconActionView(ActionElement actionElement, boolean isFirst, boolean isLast) {
        ImageView imageView = new ImageView(prireRoApplication);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ScreenUtils.pxFromDp(prireRoApplication, ACTION_ICON_WIDTH_DP),
                ScreenUtils.pxFromDp(prireRoApplication, ACTION_ICON_HEIGHT_DP));
        // Same edge rules as labels. A lone icon gets only its 5 dp top and bottom margins, inside
        // a 30 dp box.
        if (isFirst && isLast) {
            layoutParams.setMargins(
                    ZERO_MARGIN,
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_ICON_TOP_MARGIN_DP),
                    ZERO_MARGIN,
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_ICON_BOTTOM_MARGIN_DP));
        } else if (isFirst) {
            layoutParams.setMargins(
                    ZERO_MARGIN,
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_ICON_TOP_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_ICON_RIGHT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_ICON_BOTTOM_MARGIN_DP));
        } else if (isLast) {
            layoutParams.setMargins(
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_ICON_LEFT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_ICON_TOP_MARGIN_DP),
                    ZERO_MARGIN,
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_ICON_BOTTOM_MARGIN_DP));
        } else {
            layoutParams.setMargins(
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_ICON_LEFT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_ICON_TOP_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_ICON_RIGHT_MARGIN_DP),
                    ScreenUtils.pxFromDp(prireRoApplication, ACTION_ICON_BOTTOM_MARGIN_DP));
        }
        imageView.setLayoutParams(layoutParams);
        // Starts from the application's shared option builder, but turns off disk and memory
        // caching, so each new icon view fetches its image from the URL again.
        final DisplayImageOptions options =
                prireRoApplication
                        .getImageOptionBuilder()
                        .cacheOnDisk(false)
                        .cacheInMemory(false)
                        .build();
        imageLoader.displayImage(actionElement.getActionIconUrl(), imageView, options);
        setActionClickListener(imageView, actionElement);
        return imageView;
    }

    @VisibleForTesting
    public View getIconWithLabelActionView(ActionElement actionElement, boolean isFirst, boolean isLast) {
        LinearLayout linearLayout = new LinearLayout(prireRoApplication);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Both children get the same first and last flags. For a middle action the icon's 8 dp
        // right margin and the label's 8 dp left margin put 16 dp between them. For a lone action
        // both sides are 0, so icon and label touch.
        View iconView = getIconActionView(actionElement, isFirst, isLast);
        View labelView = getLabelActionView(actionElement, isFirst, isLast);
        // Icon comes before label in the horizontal row. Each child has its own click listener and
        // the wrapping layout has none, so a tap on the gap between them does nothing.
        linearLayout.addView(iconView);
        linearLayout.addView(labelView);
        return linearLayout;
    }

    @VisibleForTesting
    public void setActionClickListener(View view, ActionElement actionElement) {
        // Path and params are read when the tap happens, not when the listener is set, so any
        // later change to the action element is what gets sent.
        view.setOnClickListener((View v) -> {
            ArrayList<String> data = new ArrayList<>();
            data.add("prirero://runscript?{" +
                    "\"path\":\"" +
                    actionElement.getActionPath() +
                    "\"" +
                    ",\"params\":" +
                    actionElement.getActionParams() +
                    "}");
            // The list always holds exactly one URI.
            NavEventsUtils.runActions(data);
        });
    }

    @VisibleForTesting
    public void setMainContainer(RelativeLayout mainContainer) {
        // A non-null container makes getView skip building and only detach and return it.
        this.mainContainer = mainContainer;
    }

    @VisibleForTesting
    public void setCardElementMargin(CardElementMargin cardElementMargin) {
        // Sets the same field as setMargin, so setMargins can be run without going through the
        // presenter.
        this.cardElementMargin = cardElementMargin;
    }
}
