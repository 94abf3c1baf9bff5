/*
 * Base for feed block creators that keeps a block in step with pushed events. The receiver it
 * builds sends document changes and plain notifications to onReloadTriggered. It passes
 * notification data to onNotificationData, which inserts or removes inline blocks or merges new
 * content and actions, and then rebuilds or redraws the view. After every notification event the
 * receiver also posts a createInnerBlocks call onto the block content view. The remaining helpers
 * choose which action list fills the footer, show or hide action containers, and read the footer
 * text sizes.
 */
package com.prirero.android.modules.feed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.R;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.AppReloadReceiver;
import com.prirero.android.models.AppScriptButton;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.MultipleActionBlockData;
import com.prirero.android.models.block.NewBlockCreator;
import com.prirero.android.modules.feed.data.BaseFeedContent;
import com.prirero.android.modules.feed.data.FeedToolbarActions;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.ReloadTriggers;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BaseFeedBlockCreator<C extends BaseFeedContent, H extends BlockCreator.BlockViewHolder> extends NewBlockCreator<C, H> {

    /**
     * One mapper is shared by all instances; it converts inserted blocks and merges updates into
     * existing objects.
     */
    private static final ObjectMapper objectMapper = ObjectMapperFactory.getObjectMapper();

    /**
     * Subclasses rebuild the inner block views here; it is called after a matching insert or
     * removal, and the receiver posts it again after every notification.
     */
    protected abstract void createInnerBlocks();

    @Override
    protected ReloadTriggers getReloadTriggers() {
        // The block's own getReloadOn list takes precedence; without one the parent's triggers
        // apply.
        if (getBlockInfo().getReloadOn() != null) {
            return new ReloadTriggers(getBlockInfo().getReloadOn());
        }
        return super.getReloadTriggers();
    }

    @NonNull
    @Override
    protected BaseAppReloadReceiver getBlockReloadReceiver() {
        // Each call builds a new anonymous receiver bound to this creator.
        return new AppReloadReceiver() {
            @Override
            protected void onDocumentChanged(HashMap<String, Object> params) {
                BaseFeedBlockCreator.this.onReloadTriggered();
            }

            @Override
            protected void onNotify() {
                BaseFeedBlockCreator.this.onReloadTriggered();
            }

            @Override
            protected void onNotificationData(String event, HashMap<String, Object> response) {
                BaseFeedBlockCreator.this.onNotificationData(event, response);
                // The post queues the rebuild to run after this handler returns, for every event,
                // including ones that matched nothing; viewHolder must already be bound.
                viewHolder.blockContentView.post(() -> createInnerBlocks());
            }
        };
    }

    /**
     * Handles three event names, and any other is ignored; each reads the target id from the
     * response's target entry.
     */
    final void onNotificationData(String event, HashMap<String, Object> response) {
        String id;
        switch (event) {
            case "blocks:insert":
                id = (String) response.get("target");
                // Insert applies only when the target equals this block's id, ignoring case.
                if (getId().equalsIgnoreCase(id)) {
                    InlineBlockInfo blockInfo = objectMapper.convertValue(response.get("block"), InlineBlockInfo.class);
                    // contains relies on InlineBlockInfo equality, so a block already present is
                    // not added twice, but the inner blocks are still rebuilt.
                    if (!getBlockContent().getInlineBlocks().contains(blockInfo))
                        getBlockContent().getInlineBlocks().add(blockInfo);
                    createInnerBlocks();
                }
                break;
            case "blocks:remove":
                id = (String) response.get("target");
                // Remove matches the target against inline block ids, not this block's id; it
                // drops the first match, rebuilds and stops, and no match changes nothing.
                for (Iterator<InlineBlockInfo> iterator = getBlockContent().getInlineBlocks().iterator(); iterator.hasNext(); ) {
                    InlineBlockInfo inlineBlock = iterator.next();
                    if(inlineBlock.getId().equalsIgnoreCase(id)) {
                        iterator.remove();
                        createInnerBlocks();
                        break;
                    }
                }
                break;
            case "blocks:update":
                id = ((String) response.get("target"));
                if (getId().equalsIgnoreCase(id)) {
                    // Unchecked cast: updates is read as section names mapped to field maps, and
                    // only the content and actions sections are used.
                    Map<String, Map<String, Object>> updates =
                            (Map<String, Map<String, Object>>) response.get("updates");
                    Map<String, Object> updatedData = updates.get("content");
                    Map<String, Object> actionData = updates.get("actions");
                    boolean isUpdated = true;
                    if (updatedData != null) {
                        try {
                            // The map is written back to JSON bytes and read into the existing
                            // object, so only the keys present overwrite fields; an update
                            // carrying one key changes just that field.
                            objectMapper.readerForUpdating(getBlockContent())
                                    .readValue(objectMapper.writeValueAsBytes(updatedData));
                        } catch (IOException e) {
                            // A failure in either section skips the redraw, but a section that was
                            // already merged stays merged.
                            isUpdated = false;
                            PrireRoLog.e(getClass().toString(), "Parsing failed onUpdate");
                        }
                    }
                    if (actionData != null) {
                        try {
                            objectMapper.readerForUpdating(getActions())
                                    .readValue(objectMapper.writeValueAsBytes(actionData));
                        } catch (IOException e) {
                            isUpdated = false;
                            PrireRoLog.e(getClass().toString(), "Parsing failed onUpdate");
                        }
                    }

                    // Redraws once, after both sections have been merged.
                    if (isUpdated) {
                        setupBlockView();
                    }
                }
                break;
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    protected List<AppScriptButton> getFooterActionList(MultipleActionBlockData.Actions actions) {
        FeedToolbarActions toolbarActions = actions.getFeedToolbarActions();

        if (hasFooterActions(toolbarActions)) {
            return toolbarActions.getFooterActions();
        }

        if (hasBlockActions(toolbarActions)) {
            return toolbarActions.getFooterBlock();
        }

        return actions.getLeftActions();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    protected boolean hasLeftActions(MultipleActionBlockData.Actions actions) {
        // These checks call isEmpty directly, so each list must be non-null.
        return !actions.getLeftActions().isEmpty();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    protected boolean hasRightActions(MultipleActionBlockData.Actions actions) {
        return !actions.getRightActions().isEmpty();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    protected boolean hasFooterActions(FeedToolbarActions actions) {
        return !actions.getFooterActions().isEmpty();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    protected boolean hasBlockActions(FeedToolbarActions actions) {
        return !actions.getFooterBlock().isEmpty();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    protected void cleanActionsContainer(ViewGroup container) {
        container.removeAllViews();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    protected void showOrHideActionContainer(@NonNull List actions, @NonNull ViewGroup container) {
        if (isActionListEmpty(actions)) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    protected boolean isActionListEmpty(@NonNull List actions) {
        return actions.isEmpty();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    protected float getFooterToolbarTextSize(@NonNull Context context) {
        // getDimension returns the 14 dimension in pixels for toolbar text; footer-block text
        // below uses the 12 dimension.
        return context.getResources().getDimension(R.dimen.textSize_14);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    protected float getFooterBlockTextSize(@NonNull Context context) {
        return context.getResources().getDimension(R.dimen.textSize_12);
    }

}
