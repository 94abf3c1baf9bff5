/*
 * Describes every kind of block the app can render and converts between the three ways a block
 * kind is identified: the type string read from incoming data, the integer view type, and the enum
 * constant. Each constant holds a plain and an elevated layout resource, a view holder class and a
 * default elevation flag. fromTypeString and fromViewType scan the constants in declaration order
 * and return UNKNOWN when nothing matches. createBlockViewHolder inflates the layout that matches
 * the elevation argument, then builds the holder class by reflection through its ViewGroup
 * constructor.
 */
package com.prirero.android.models.block;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.cardblock.CardBlockCreator;
import com.prirero.android.meeting.MeetingBlockCreator;
import com.prirero.android.models.block.common.AttachmentBlockCreator;
import com.prirero.android.models.block.common.HintEditTextBlockCreator;
import com.prirero.android.models.block.common.ListHeaderBlockCreator;
import com.prirero.android.models.block.common.SeparatorBlockCreator;
import com.prirero.android.models.block.common.ToggleBlockCreator;
import com.prirero.android.models.block.common.select.SelectBlockCreator;
import com.prirero.android.modules.feed.CommentBlockCreator;
import com.prirero.android.modules.feed.InlineBlockCreator;
import com.prirero.android.modules.feed.TopicBlockCreator;

/**
 * Supported block types.
 */
public enum BlockType {

    /**
     * Constructor arguments are, in order: the type string matched by fromTypeString, the plain
     * layout, the layout used when elevated, the view type matched by fromViewType, the holder
     * class instantiated by createBlockViewHolder, and the default elevation flag.
     */
    TEXT(
            Constants.BLOCK_TEXT,
            R.layout.block_text,
            R.layout.block_text_elevated,
            1,
            TextBlockCreator.TextBlockViewHolder.class,
            true
    ),
    IMAGE(
            Constants.BLOCK_IMAGE,
            R.layout.block_image,
            R.layout.block_image_elevated,
            2,
            ImageBlockCreator.ImageBlockViewHolder.class,
            true
    ),
    /**
     * Uses block_banner for both the plain and elevated cases and binds it with the slider's
     * holder class, so that layout must stay compatible with that holder; its own view type 3
     * keeps it apart from SLIDER in fromViewType.
     */
    BANNER_IMAGE(
            Constants.BLOCK_BANNER,
            R.layout.block_banner,
            R.layout.block_banner,
            3,
            SliderBlockCreator.SliderBlockViewHolder.class,
            false
    ),
    LIST(
            Constants.BLOCK_LIST,
            R.layout.block_list,
            R.layout.block_list_elevated,
            4,
            ListBlockCreator.ListBlockViewHolder.class,
            true
    ),
    LIST_ROW(
            Constants.BLOCK_LIST_ROW,
            R.layout.block_list_row,
            R.layout.block_list_row_elevated,
            5,
            ListRowBlockCreator.ListRowBlockViewHolder.class,
            false
    ),
    SLIDER(
            Constants.BLOCK_SLIDER,
            R.layout.block_slider,
            R.layout.block_slider_elevated,
            6,
            SliderBlockCreator.SliderBlockViewHolder.class,
            true
    ),
    FEED_TOPIC(
            Constants.BLOCK_FEED_TOPIC,
            R.layout.block_feed_topic,
            R.layout.block_feed_topic_elevated,
            7,
            TopicBlockCreator.FeedTopicViewHolder.class,
            true
    ),
    FEED_COMMENT(
            Constants.BLOCK_FEED_COMMENT,
            R.layout.block_feed_comment,
            R.layout.block_feed_comment_elevated,
            8,
            CommentBlockCreator.FeedCommentViewHolder.class,
            true
    ),
    EDIT_TEXT(
            Constants.BLOCK_COMMON_EDIT_TEXT,
            R.layout.block_hint_edit_text,
            R.layout.block_hint_edit_text_elevated,
            9,
            HintEditTextBlockCreator.HintEditTextViewHolder.class,
            false
    ),
    TOGGLE(
            Constants.BLOCK_TOGGLE,
            R.layout.block_toggle,
            R.layout.block_toggle_elevated,
            10,
            ToggleBlockCreator.ToggleViewHolder.class,
            false
    ),
    ATTACHMENT(
            Constants.BLOCK_COMMON_ATTACH_IMAGE_PREVIEW,
            R.layout.block_attachment,
            R.layout.block_attachment_elevated,
            11,
            AttachmentBlockCreator.AttachmentViewHolder.class,
            true
    ),
    /**
     * Matched by the type string "block_feed_reply" held in Constants.BLOCK_FEED_INLINE, so
     * incoming reply blocks resolve to this constant.
     */
    FEED_INLINE(
            Constants.BLOCK_FEED_INLINE,
            R.layout.block_feed_inline,
            R.layout.block_feed_inline,
            12,
            InlineBlockCreator.InlineBlockViewHolder.class,
            false
    ),
    EMPTY_STATE(
            Constants.BLOCK_EMPTY_STATE,
            R.layout.block_empty_state,
            R.layout.block_empty_state,
            13,
            EmptyStateBlockCreator.EmptyStateBLockViewHolder.class,
            false
    ),
    LIST_HEADER(
            Constants.BLOCK_LIST_HEADER,
            R.layout.block_list_header,
            R.layout.block_list_header,
            14,
            ListHeaderBlockCreator.ListHeaderBlockViewHolder.class,
            false
    ),
    SEPARATOR(
            Constants.BLOCK_SEPARATOR,
            R.layout.block_separator,
            R.layout.block_separator,
            15,
            SeparatorBlockCreator.SeparatorBlockViewHolder.class,
            false
    ),
    CARD(
            Constants.BLOCK_CARD,
            R.layout.block_card,
            R.layout.block_card_elevated,
            16,
            CardBlockCreator.CardBlockViewHolder.class,
            false
    ),
    MEETING(
            Constants.BLOCK_MEETING,
            R.layout.block_meeting,
            R.layout.block_meeting,
            17,
            MeetingBlockCreator.MeetingViewHolder.class,
            false
    ),
    SELECT(
            Constants.BLOCK_COMMON_EDIT_SELECT,
            R.layout.block_select,
            R.layout.block_select,
            18,
            SelectBlockCreator.SelectBlockViewHolder.class,
            false
    ),
    /**
     * Fallback returned by both lookups when nothing matches; it renders with the text layouts and
     * text holder, has view type 0 and is not elevated by default.
     */
    UNKNOWN(
            "",
            R.layout.block_text,
            R.layout.block_text_elevated,
            0,
            TextBlockCreator.TextBlockViewHolder.class,
            false
    );

    public final static int ELEVATION_MAGIC_NUMBER = 1000;
    public final static String ELEVATION_THEME_KEY = "card";

    /**
     * These strings are what fromTypeString compares with equals, so each must be unique. The
     * fields are package-private, so only code in this package reads them directly.
     */
    public static class Constants {

        final static String BLOCK_TEXT = "block_text";
        final static String BLOCK_IMAGE = "block_image";
        final static String BLOCK_LIST = "block_list";
        final static String BLOCK_LIST_ROW = "block_list_row";
        final static String BLOCK_SLIDER = "block_slider";
        final static String BLOCK_BANNER = "block_banner";
        final static String BLOCK_FEED_TOPIC = "block_feed_topic";
        final static String BLOCK_FEED_COMMENT = "block_feed_comment";
        final static String BLOCK_COMMON_EDIT_TEXT = "block_common_edit_text";
        final static String BLOCK_TOGGLE = "block_toggle";
        final static String BLOCK_COMMON_ATTACH_IMAGE_PREVIEW = "block_common_attach_image_preview";
        final static String BLOCK_FEED_INLINE = "block_feed_reply";
        final static String BLOCK_EMPTY_STATE = "block_empty_state";
        final static String BLOCK_LIST_HEADER = "block_list_header";
        final static String BLOCK_SEPARATOR = "block_separator";
        final static String BLOCK_CARD = "block_card";
        final static String BLOCK_MEETING = "block_meeting";
        final static String BLOCK_COMMON_EDIT_SELECT = "block_common_edit_select";
    }

    private final String typeString;
    private final int blockLayout;
    private final int elevatedBlockLayout;
    /**
     * Values 0 to 18 are unique across the constants. fromViewType returns the first match in
     * declaration order, so a duplicate value would hide the later constant.
     */
    private final int viewType;
    private final Class<? extends BlockCreator.BlockViewHolder> viewHolderClass;
    /**
     * Only exposed through isDefaultElevation; createBlockViewHolder takes elevation as a
     * parameter and does not read this field.
     */
    private final boolean defaultElevation;

    BlockType(String typeString,
              int blockLayout,
              int elevatedBlockLayout,
              int viewType,
              Class<? extends BlockCreator.BlockViewHolder> vhClass,
              boolean defaultElevation) {

        this.typeString = typeString;
        this.blockLayout = blockLayout;
        this.elevatedBlockLayout = elevatedBlockLayout;
        this.viewType = viewType;
        this.viewHolderClass = vhClass;
        this.defaultElevation = defaultElevation;
    }

    public String getTypeString() {
        return this.typeString;
    }

    public int getViewType() {
        return viewType;
    }

    public boolean isDefaultElevation() {
        return defaultElevation;
    }

    /**
     * Linear, case-sensitive scan. A null argument never matches because String.equals(null) is
     * false, so null and unrecognised strings both give UNKNOWN. For example, "block_feed_reply"
     * gives FEED_INLINE and "Block_Text" gives UNKNOWN.
     */
    public static BlockType fromTypeString(String typeString) {
        for (BlockType t : BlockType.values()) {
            if (t.typeString.equals(typeString)) {
                return t;
            }
        }

        return UNKNOWN;
    }

    /**
     * For example, 6 gives SLIDER and 3 gives BANNER_IMAGE, while 0 and 42 both give UNKNOWN.
     */
    public static BlockType fromViewType(int viewType) {
        for (BlockType t : BlockType.values()) {
            if (t.viewType == viewType) {
                return t;
            }
        }

        return UNKNOWN;
    }

    public BlockCreator.BlockViewHolder createBlockViewHolder(ViewGroup parent, boolean isElevated) {
        // attachToRoot is false, so the parent only supplies layout params and the view is not
        // added to it yet. The cast requires the layout root to be a ViewGroup, and because the
        // cast sits outside the try, a mismatch throws instead of returning null.
        ViewGroup item = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(isElevated ? this.elevatedBlockLayout : this.blockLayout, parent, false);

        try {
            // getConstructor finds only a public constructor whose single parameter is exactly
            // ViewGroup. Any reflection failure is printed and null is returned, so callers can
            // receive null.
            return viewHolderClass.getConstructor(ViewGroup.class).newInstance(item);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
