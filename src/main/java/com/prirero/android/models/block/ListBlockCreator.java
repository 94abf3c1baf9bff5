/*
 * Binds a list block whose rows are themselves blocks. setupBlockView sets the right button text,
 * loads row descriptors from the block's source loader, trims them to rowsNumber, builds nested
 * row creators and replaces the container's children with their views. setupActions shows or hides
 * the right button depending on whether it has actions, and themeBlockView styles that button and
 * keeps the outer block unclickable. A list whose measured height equals one block height shows a
 * single row that fills the container.
 */
package com.prirero.android.models.block;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.models.ds.TypedSourceConsumer;

import java.util.List;

public class ListBlockCreator extends
        ContainerBlockCreator<ListContent, ListBlockCreator.ListBlockViewHolder> {

    /**
     * Maximum number of rows shown. It is set to 1 for single-height lists and never set back, so
     * later loads on the same instance also show one row.
     */
    public int rowsNumber = 3;

    public ListBlockData getBlockData() {
        // The cast assumes this block's data is a ListBlockData; any other type throws
        // ClassCastException.
        return (ListBlockData) super.getBlockData();
    }

    @Override
    public ListBlockCreator setupBlockView() {
        super.setupBlockView();

        viewHolder.rightButtonView.setText(optionalRender(getBlockContent().getRightButtonText()));

        getRowBlocksSourceLoader().loadTypedSource(new TypeReference<List<ListRowBlockInfo>>() {
        }, new TypedSourceConsumer<List<ListRowBlockInfo>>() {
            @Override
            public void onTypedSourceLoaded(List<ListRowBlockInfo> listRowBlockInfos) {

                if (isSingleHeightBlock()) {
                    rowsNumber = 1;
                }

                // subList returns a view over the loaded list, not a copy. For example, with 5
                // rows and rowsNumber 3 it keeps rows 0 to 2; with 2 rows the list is used whole.
                List<ListRowBlockInfo> rowBlockInfoList = listRowBlockInfos.size() > rowsNumber ?
                        listRowBlockInfos.subList(0, rowsNumber) : listRowBlockInfos;

                // New row creators are built before the old views are removed, and the removal
                // ensures a rebind replaces the rows instead of adding to them.
                final List<BlockCreator> rowBlockCreators = buildNestedBlockCreators(rowBlockInfoList, viewHolder.rowBlocksContainer);

                viewHolder.rowBlocksContainer.removeAllViews();

                for (BlockCreator bc : rowBlockCreators) {
                    ViewGroup blockView = bc.getBlockView();

                    if (isSingleHeightBlock()) {
                        // In a single-height list the only row is stretched to fill the container
                        // in both directions.
                        blockView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    }

                    viewHolder.rowBlocksContainer.addView(blockView);
                }
            }
        });

        return this;
    }

    @Override
    protected BlockCreator setupActions() {

        // With a null or empty action list the button is hidden but keeps its space (INVISIBLE,
        // not GONE) and cannot be clicked.
        if (getRightButtonActions() == null || getRightButtonActions().isEmpty()) {
            viewHolder.rightButtonView.setClickable(false);
            viewHolder.rightButtonView.setVisibility(View.INVISIBLE);
        } else {
            final ListBlockCreator blockCreator = this;
            // The listener reads the actions when it is clicked, not when it is set, so it runs
            // whatever the block data holds at that moment.
            viewHolder.rightButtonView.setOnClickListener(v -> NavEventsUtils.runActions(blockCreator.getRightButtonActions()));
            viewHolder.rightButtonView.setClickable(true);
            viewHolder.rightButtonView.setVisibility(View.VISIBLE);
        }

        return super.setupActions();
    }


    @Override
    public ListBlockCreator themeBlockView() {
        super.themeBlockView();
        JsonNode directives = getBlockDirectives();
        // Styles the right button from the directive entry keyed "button".
        Themer.themeButton("button", viewHolder.rightButtonView, directives);

        // explicitly set block as not clickable, only inner blocks might be
        viewHolder.blockContentView.setClickable(false);

        return this;
    }

    /**
     * special list with one row have specific height and need to be handled differently
     */
    public boolean isSingleHeightBlock() {

        // getHeight is 0 until the container has been laid out, so before the first layout pass
        // this check is false unless block_height is 0. Both values are in pixels;
        // getDimensionPixelSize converts the dimension resource.
        int listHeight = viewHolder.blockListContainer.getHeight();
        Context ctx = viewHolder.blockListContainer.getContext();
        int singleBlockHeight = ctx.getResources().getDimensionPixelSize(R.dimen.block_height);

        return (listHeight == singleBlockHeight);
    }

    public SourceLoader getRowBlocksSourceLoader() {
        return getBlockData().getSourceLoader();
    }

    public List<String> getRightButtonActions() {
        return getBlockData().getRightButtonActions();
    }

    public static class ListBlockViewHolder extends BlockViewHolder {

        final RelativeLayout blockListContainer;
        final ViewGroup rowBlocksContainer;
        final Button rightButtonView;

        public ListBlockViewHolder(ViewGroup vg) {
            super(vg);
            // This container is looked up inside blockContentView, while the button and the rows
            // container are looked up from the whole item view.
            blockListContainer = (RelativeLayout) blockContentView.findViewById(R.id.block_list_container);
            rightButtonView = (Button) vg.findViewById(R.id.block_right_button);
            rowBlocksContainer = (ViewGroup) vg.findViewById(R.id.list_row_blocks_container);

        }
    }
}//end of class
