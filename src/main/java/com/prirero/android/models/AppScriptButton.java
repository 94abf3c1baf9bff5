/*
 * Describes one action button read from JSON, with its order, icon URL, label, label side,
 * selected and disabled flags, and the script action it triggers. addAction inflates a button
 * layout and styles its label from a FooterToolbarText and the event theme. It loads the icon when
 * a URL is present, places the icon and label next to each other according to the label side, and
 * appends the result to the parent. Enabled buttons get a click listener bound to the block and
 * callback, while disabled ones are dimmed and stay inert.
 */
package com.prirero.android.models;

import android.annotation.SuppressLint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.R;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.BlockInfo;
import com.prirero.android.modules.feed.toolbar.FooterToolbarText;

import java.io.Serializable;

public class AppScriptButton implements Serializable {
    private static final long serialVersionUID = -1260681823461781157L;

    @JsonProperty("order")
    private int order;
    /**
     * Bound through the annotated setter instead of on the field; the icon is shown only when this
     * is non-empty.
     */
    private String iconUrl;
    @JsonProperty("label_position")
    private LabelPosition labelPosition = LabelPosition.RIGHT;
    @JsonProperty("action")
    private AppScriptInfo action;
    @JsonProperty("selected")
    private boolean selected;
    @JsonProperty("disabled")
    private boolean disabled;
    private String label;

    /**
     * Full image alpha on the 0 to 255 scale for enabled buttons; HALF_OPACITY, at 127, dims
     * disabled ones to about half.
     */
    private static final int NO_OPACITY = 255;
    private static final int HALF_OPACITY = 127;

    /**
     * The JSON strings left and right map to these constants through the annotations on each
     * constant.
     */
    enum LabelPosition {
        @JsonProperty("left") LEFT("left"),
        @JsonProperty("right") RIGHT("right");

        private String value;

        LabelPosition(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public String getIconUrl() {
        return iconUrl;
    }

    @JsonProperty("icon_url")
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getOrder() {
        return order;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Forces the label to be read as a String during deserialization.
     */
    @JsonProperty("label")
    @JsonDeserialize(as = String.class)
    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public AppScriptInfo getAction() {
        return action;
    }

    /**
     * Uses a FooterToolbarText built from the parent's context for styling, sizes and margins.
     */
    public void addAction(ViewGroup parent, BlockCreator.BlockViewHolder blockHolder, BlockInfo blockInfo,
                          AppScriptButtonClickListener.OnResult callback) {
        addAction(parent, blockHolder, blockInfo, callback, new FooterToolbarText(parent.getContext()));
    }

    @SuppressLint("InlinedApi")
    public void addAction(ViewGroup parent, BlockCreator.BlockViewHolder blockHolder, BlockInfo blockInfo,
                          AppScriptButtonClickListener.OnResult callback, FooterToolbarText text) {
        // Inflated without attaching so its padding and layout can be set first; the view is added
        // to the parent only at the end.
        RelativeLayout container = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_block_actions, parent, false);

        // Each flag zeroes one horizontal side and keeps the rest of the padding, so both flags
        // together clear left and right.
        if (text.getRemoveLeftParentPadding()) {
            container.setPadding(0, container.getPaddingTop(), container.getPaddingRight(), container.getPaddingBottom());
        }
        if (text.getRemoveRightParentPadding()) {
            container.setPadding(container.getPaddingLeft(), container.getPaddingTop(), 0, container.getPaddingBottom());
        }

        // set background to selectableItemBackgroundBorderless
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's borderless ripple attribute to a drawable resource id, following
        // references, for the touch feedback.
        parent.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);
        container.setBackgroundResource(typedValue.resourceId);

        TextView labelView = container.findViewById(R.id.tvActionLabel);
        // A zero style means none is applied. Size and colour are set after it, so they override
        // whatever the text appearance defines.
        if (text.getLabelStyle() != 0) {
            TextViewCompat.setTextAppearance(labelView, text.getLabelStyle());
        }
        labelView.setText(label);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize());
        labelView.setTextColor(text.getTextColor());
        final ThemeHelper themeHelper = ThemeHelper.getInstance();
        themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular),
                Themer.ThemeFontSelector.Regular.getWeight(), labelView);

        ImageView iconView = container.findViewById(R.id.ivActionIcon);

        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout.LayoutParams labelLayoutParams =
                (RelativeLayout.LayoutParams) labelView.getLayoutParams();
        RelativeLayout.LayoutParams iconLayoutParams = (RelativeLayout.LayoutParams) iconView.getLayoutParams();

        // When iconUrl is null or empty, the icon is hidden and no image is loaded. Otherwise the
        // icon is loaded asynchronously and described by the action's jsPath.
        if (!Strings.isNullOrEmpty(iconUrl)) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            iconView.setVisibility(View.VISIBLE);
            imageLoader.displayImage(iconUrl, iconView);
            iconView.setContentDescription(action.jsPath);
        } else {
            iconView.setVisibility(View.GONE);
        }

        // LEFT puts the label at the parent's left with a small gap before the icon. RIGHT, and
        // any other value, puts the icon first with the gap and the label after it.
        switch (labelPosition) {
            case LEFT:
                labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                labelLayoutParams.rightMargin =
                        (int) parent.getContext().getResources().getDimension(R.dimen.margin_4);
                iconLayoutParams.addRule(RelativeLayout.RIGHT_OF, labelView.getId());
                break;
            case RIGHT:
            default:
                iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                iconLayoutParams.rightMargin =
                        (int) parent.getContext().getResources().getDimension(R.dimen.margin_4);
                labelLayoutParams.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        }

        containerParams.leftMargin = text.getMarginLeft();
        containerParams.rightMargin = text.getMarginRight();
        iconView.setLayoutParams(iconLayoutParams);
        labelView.setLayoutParams(labelLayoutParams);
        container.setLayoutParams(containerParams);
        // The action is read here whether or not an icon exists, so every button that is added
        // needs a non-null action; its jsPath also becomes the container's tag.
        container.setTag(action.jsPath);

        // A disabled button gets no click listener, so taps do nothing; an enabled one passes
        // itself, the holder, the block and the callback to the listener.
        if (!isDisabled()) {
            iconView.setImageAlpha(NO_OPACITY);
            container.setOnClickListener(new AppScriptButtonClickListener(this, blockHolder, blockInfo, callback));
        } else {
            iconView.setImageAlpha(HALF_OPACITY);
        }

        parent.addView(container);
    }

}
