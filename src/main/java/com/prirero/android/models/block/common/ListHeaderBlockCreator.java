/*
 * Draws a list header. After the base setup, setupBlockView fills in the rendered subtitle and
 * hides its view when it renders empty, and themeBlockView styles the subtitle from the block's
 * directives after the base theming.
 */
package com.prirero.android.models.block.common;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.NewBlockCreator;

/**
 * A header above a list of blocks: the title and an optional subtitle (hidden when empty).
 */
public class ListHeaderBlockCreator extends NewBlockCreator<ListHeaderContent, ListHeaderBlockCreator.ListHeaderBlockViewHolder> {

  /**
   * Package-private: built by ListHeaderBlockInfo.
   */
  ListHeaderBlockCreator() {
  }

  @Override
  public ListHeaderBlockCreator setupBlockView() {
    super.setupBlockView();

    // The rendered text, not the raw subtitle, decides the visibility below.
    String subtitle = optionalRender(getBlockContent().getSubtitle());
    viewHolder.subtitleView.setText(subtitle);
    // An empty or null subtitle is removed from the layout (GONE), not just hidden, so it takes no
    // space.
    viewHolder.subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);

    return this;
  }

  @Override
  public ListHeaderBlockCreator themeBlockView() {
    super.themeBlockView();
    JsonNode directives = getBlockDirectives();
    // The subtitle's style comes from the "subtitle" key of the block directives.
    Themer.themeTextView("subtitle", viewHolder.subtitleView, directives);

    return this;
  }

  public static class ListHeaderBlockViewHolder extends BlockCreator.BlockViewHolder {

    final TextView subtitleView;

    public ListHeaderBlockViewHolder(ViewGroup viewGroup) {
      super(viewGroup);
      subtitleView = (TextView) viewGroup.findViewById(R.id.block_subtitle);
    }
  }
}
