/*
 * Styles a separator line from the block's theme directives. themeBlockView reads a color and four
 * margins from the JSON node and writes them to the separator view held by the bound view holder.
 * That holder is built from a layout that has a vSeparator view inside a LinearLayout.
 */
package com.prirero.android.models.block.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.models.block.BlockContent;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.NewBlockCreator;

public class SeparatorBlockCreator extends NewBlockCreator<BlockContent, SeparatorBlockCreator.SeparatorBlockViewHolder> {

  private static final String THEME_COLOR = "color";

  private static final String THEME_MARGIN_TOP = "margin_top";
  private static final String THEME_MARGIN_BOTTOM = "margin_bottom";
  private static final String THEME_MARGIN_LEFT = "margin_left";
  private static final String THEME_MARGIN_RIGHT = "margin_right";

  SeparatorBlockCreator() {
  }

  @Override
  public BlockCreator setupBlockView() {
    return super.setupBlockView();
  }

  @Override
  public SeparatorBlockCreator themeBlockView() {
    JsonNode themeDirectives = getBlockDirectives();
    // The divider color resource is passed to parseColor as the default. path() returns a missing
    // node rather than null, so an absent key needs no null check.
    viewHolder.separator.setBackgroundColor(
        ThemeHelper.getInstance().parseColor(themeDirectives.path(THEME_COLOR).asText(),
            viewHolder.separator.getResources().getColor(R.color.divider)));

    // The cast requires the separator's parent to be a LinearLayout; any other parent makes it
    // throw ClassCastException.
    final LinearLayout.LayoutParams separatorLayoutParams = (LinearLayout.LayoutParams) viewHolder.separator.getLayoutParams();

    // Margins are taken as raw integers, with 0 when a key is absent or not numeric. No density
    // conversion happens here, so a value of 8 gives an 8-pixel margin.
    separatorLayoutParams.topMargin = themeDirectives.path(THEME_MARGIN_TOP).asInt(0);
    separatorLayoutParams.bottomMargin = themeDirectives.path(THEME_MARGIN_BOTTOM).asInt(0);
    separatorLayoutParams.leftMargin = themeDirectives.path(THEME_MARGIN_LEFT).asInt(0);
    separatorLayoutParams.rightMargin = themeDirectives.path(THEME_MARGIN_RIGHT).asInt(0);
    // Assigning the params back is what makes the view request a new layout with the changed
    // margins.
    viewHolder.separator.setLayoutParams(separatorLayoutParams);
    return this;
  }

  public static class SeparatorBlockViewHolder extends BlockCreator.BlockViewHolder {

    private final View separator;

    public SeparatorBlockViewHolder(final ViewGroup itemView) {
      super(itemView);
      separator = itemView.findViewById(R.id.vSeparator);
    }
  }
}
