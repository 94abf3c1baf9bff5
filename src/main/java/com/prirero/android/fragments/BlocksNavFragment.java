/*
 * Shows a navigation document as a series of blocks. The block descriptions are loaded once from
 * the document's source loader, cached in blocks, and handed to a BlocksFragmentView that builds,
 * themes and shows them. Configuration changes and reload triggers fetch the list again and
 * rebuild the views. Resume, pause, view destruction and change unregistration are forwarded to
 * that view. When a "send_data" navigation action is built, the values held by the registered
 * block creators are added to its parameters.
 */
package com.prirero.android.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.R;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.BlockInfo;
import com.prirero.android.models.ds.TypedSourceConsumer;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.ui.views.BlocksFragmentView;
import com.prirero.android.utils.ReloadTriggers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fragment for displaying NavDocs with Blocks content.
 *
 * @see BlocksFragmentView
 */
public class BlocksNavFragment extends NavFragment<NavDoc, BlocksFragmentView> {
    protected static final String TAG = "BlocksNavFragment";

    /**
     * Block creators whose input keys and values are read when a "send_data" action is built; the
     * code here only reads this list.
     */
    public List<BlockCreator> blockCreators = new ArrayList<>();

    protected BlocksFragmentView blocksFragmentView;
    private List<BlockInfo> blocks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup fragmentLayout = (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_blocks_nav);
        blocksFragmentView = new BlocksFragmentView(this, getNavDoc(), fragmentLayout);

        // The loaded list outlives the view, so a recreated view, for example on return from the
        // back stack, reuses it instead of loading and tracking the data source again.
        if (blocks == null) {
            trackDsLoadStart();
            getNavDoc().getSourceLoader().loadTypedSource(new TypeReference<List<BlockInfo>>() {
            }, new TypedSourceConsumer<List<BlockInfo>>() {
                @Override
                public void onTypedSourceLoaded(List<BlockInfo> blockCreators) {
                    trackDsLoadFinished();
                    BlocksNavFragment.this.blocks = blockCreators;
                    setupView(blocks);
                }
            });
        } else {
            setupView(blocks);
        }

        return blocksFragmentView.getView();
    }

    @Override
    protected void initAnalyticsTracking() {
        super.initAnalyticsTracking();
        analyticsNavEvent.setDs(getNavDoc().getDataSource());
    }

    /**
     * The order matters: the view needs the infos before it can build its views, and theming works
     * on views that already exist.
     */
    private void setupView(List<BlockInfo> blocks) {
        blocksFragmentView.setBlockInfos(blocks);
        blocksFragmentView.setupViews();
        blocksFragmentView.themeViews();
    }

    @Override
    protected void addParamsToNavigationAction(@NonNull String navigationActionName, Map<String, Object> params) {
        super.addParamsToNavigationAction(navigationActionName, params);

        // Each creator with a non-empty input key adds one entry; if two creators share a key, the
        // later one in the list overwrites the earlier value.
        if ("send_data".equals(navigationActionName)) {
            for (BlockCreator creator : blockCreators) {
                if (!TextUtils.isEmpty(creator.getBlockInputKey())) {
                    params.put(creator.getBlockInputKey(), creator.getBlockInputValue());
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Blocks are removed while the fragment view still exists, before the base class tears it
        // down.
        blocksFragmentView.removeAllBlocksFromScreen();
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reloadBlockInfo();
    }

    @Override
    protected void unregisterFromChanges() {
        super.unregisterFromChanges();
        blocksFragmentView.unregisterBlocksFromChanges();
    }

    @Override
    protected ReloadTriggers getReloadTriggers() {
        return super.getReloadTriggers();
    }

    @Override
    protected void onReloadTriggered() {
        reloadBlockInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        blocksFragmentView.onVisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        blocksFragmentView.onHide();
    }

    /**
     * Fetches the block list again and rebuilds the views without theming them again; the result
     * goes straight to the view and does not replace the cached blocks field.
     */
    private void reloadBlockInfo() {
        getNavDoc().getSourceLoader().loadTypedSource(new TypeReference<List<BlockInfo>>() {
        }, new TypedSourceConsumer<List<BlockInfo>>() {
            @Override
            public void onTypedSourceLoaded(List<BlockInfo> blockCreators) {
                blocksFragmentView.setBlockInfos(blockCreators);
                blocksFragmentView.setupViews();
            }
        });
    }
}
