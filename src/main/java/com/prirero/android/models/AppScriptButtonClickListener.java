/*
 * Runs a JavaScript script through the shared AsExecutor when a view is tapped, and in button mode
 * merges the script's result back into the button. An instance works in one of two modes: it holds
 * an AppScriptButton (with an optional view holder, block info and OnResult listener), or it holds
 * an AppScriptInfo. onClick tries button mode first. In button mode the view's click listener is
 * removed while the script runs and is put back on success, on script error and on a failed source
 * read. The result is converted into AppScriptButton objects, a single one is merged into the held
 * button, and then the listener is told. In info mode the script runs and its outcome is ignored.
 */
package com.prirero.android.models;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Strings;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.OnScriptExecutedCallBack;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.BlockInfo;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * OnClickListener attached to {@link AppScriptButton}'s view
 * When clicked, AppScriptButton's AppScript is executed and AppScriptButton may be updated according to result
 */
public class AppScriptButtonClickListener implements View.OnClickListener {

    /**
     * Mutated in place by updateAppScriptButtonEventually, so the instance handed to
     * OnResult.onSuccess already carries any new label or icon URL.
     */
    private AppScriptButton appScriptButton;
    /**
     * Called only when blockInfo is also set, which in practice means only the four-argument
     * constructor enables callbacks.
     */
    private OnResult listener;
    private BlockCreator.BlockViewHolder viewHolder;
    private BlockInfo blockInfo;

    /**
     * Read only when button mode does not apply, that is, when there is no button or its action
     * lacks a path or params.
     */
    private AppScriptInfo appScriptInfo;

    /**
     * Leaves listener and blockInfo null, so outcomes are never reported.
     */
    public AppScriptButtonClickListener(@NonNull AppScriptButton appScriptButton) {
        this.appScriptButton = appScriptButton;
    }

    /**
     * Script-only mode: appScriptButton stays null, so onClick always takes the second branch.
     */
    public AppScriptButtonClickListener(@NonNull AppScriptInfo appScriptInfo) {
        this.appScriptInfo = appScriptInfo;
    }

    public AppScriptButtonClickListener(@NonNull AppScriptButton appScriptButton,
                                        BlockCreator.BlockViewHolder viewHolder,
                                        BlockInfo blockInfo,
                                        OnResult listener) {
        this(appScriptButton);
        this.viewHolder = viewHolder;
        this.blockInfo = blockInfo;
        this.listener = listener;
    }

    @Override
    public void onClick(final View v) {
        // A button whose action has an empty path or null params falls through to the
        // appScriptInfo branch, and nothing happens if that is null too.
        if (appScriptButton != null
                && !Strings.isNullOrEmpty(appScriptButton.getAction().getJsPath())
                && appScriptButton.getAction().getParams() != null) {
            // prevent simultaneous clicks
            v.setOnClickListener(null);
            final AsExecutor ase = AsExecutor.getInstance();
            try {
                // Shallow copy into a new map, so the executor never receives the action's own
                // params map.
                Map<String, Object> params = new HashMap<>();
                params.putAll(appScriptButton.getAction().getParams());

                // The source is read before runScript is called, so an IOException from reading it
                // skips the script entirely and lands in the catch below.
                ase.runScript(
                        AppScripts.INSTANCE.getJsSourceCode(appScriptButton.getAction().getJsPath()),
                        params,
                        appScriptButton.getAction().getJsPath(),
                        new OnScriptExecutedCallBack() {
                            @Override
                            public void onSuccessResult(Object result) {
                                // re-enable click listener
                                v.setOnClickListener(AppScriptButtonClickListener.this);

                                AppScriptButton[] appScriptButtons = convertToAppScriptButtons(result);
                                if (appScriptButtons == null) {
                                    return;
                                }

                                // Empty and multi-element arrays count as updated without being
                                // merged. A single element must be non-null and supply a label or
                                // an icon URL. For example, {"label":"Stop"} fails array
                                // conversion, becomes a one-element array, replaces the label, and
                                // the listener gets the original button plus that array.
                                boolean appScriptButtonIsUpdated = true;
                                if (appScriptButtons.length == 1) {
                                    AppScriptButton updatedBtn = appScriptButtons[0];
                                    appScriptButtonIsUpdated = updatedBtn != null
                                            && updateAppScriptButtonEventually(updatedBtn);
                                }

                                if (appScriptButtonIsUpdated
                                        && listener != null
                                        && blockInfo != null) {
                                    listener.onSuccess(viewHolder, appScriptButton, blockInfo, appScriptButtons);
                                }
                            }

                            @Override
                            public void onErrorResult(Throwable throwable) {
                                // re-enable click listener
                                v.setOnClickListener(AppScriptButtonClickListener.this);
                                // Script errors are reported only when both listener and blockInfo
                                // are present, mirroring the success path.
                                if (listener != null && blockInfo != null) {
                                    listener.onError(throwable, viewHolder, blockInfo);
                                }
                            }
                        });
            } catch (IOException e) {
                // re-enable click listener
                v.setOnClickListener(this);
                // Reading the source failed after the listener was removed. It has just been
                // reattached, and the error is reported the same way as a script error.
                e.printStackTrace();
                if (listener != null && blockInfo != null) {
                    listener.onError(e, viewHolder, blockInfo);
                }
            }
        } else if (appScriptInfo != null) {
            final AsExecutor ase = AsExecutor.getInstance();
            try {
                Map<String, Object> params = new HashMap<>();
                // Unlike button mode, null params are accepted here and the script gets an empty
                // map.
                if (appScriptInfo.getParams() != null) {
                    params.putAll(appScriptInfo.getParams());
                }

                ase.runScript(
                        AppScripts.INSTANCE.getJsSourceCode(appScriptInfo.getJsPath()),
                        params,
                        appScriptInfo.getJsPath(),
                        new OnScriptExecutedCallBack() {
                            // Results and errors in info mode are deliberately discarded.
                            @Override
                            public void onSuccessResult(Object result) {
                            }

                            @Override
                            public void onErrorResult(Throwable throwable) {
                            }
                        });
            } catch (IOException e) {
                // A failed source read is only printed; no listener exists in this mode.
                e.printStackTrace();
            }
        }
    }

    /**
     * @return true if AppScriptButton has been updated
     */
    @VisibleForTesting
    public boolean updateAppScriptButtonEventually(AppScriptButton updatedAppScriptButton) {
        // A null field in the update keeps the current value, while any non-null value, even an
        // empty string, replaces it. With icon null and label "Go", only the label changes and the
        // method returns true.
        String updatedIconUrl = updatedAppScriptButton.getIconUrl();
        String updatedLabel = updatedAppScriptButton.getLabel();
        appScriptButton.setIconUrl(updatedIconUrl == null
                ? appScriptButton.getIconUrl()
                : updatedIconUrl);
        appScriptButton.setLabel(updatedLabel == null
                ? appScriptButton.getLabel()
                : updatedLabel);
        return updatedIconUrl != null || updatedLabel != null;
    }

    @VisibleForTesting
    public AppScriptButton[] convertToAppScriptButtons(final Object result) {
        AppScriptButton[] appScriptButtons;
        try {
            // Jackson throws IllegalArgumentException when the result is not array-shaped. The
            // fallback wraps a single-object conversion, so the array then has exactly one
            // element, which may be null.
            appScriptButtons = ObjectMapperFactory.getObjectMapper()
                    .convertValue(result, AppScriptButton[].class);
        } catch (IllegalArgumentException e) {
            appScriptButtons = new AppScriptButton[]{convertToAppScriptButton(result)};
        }
        return appScriptButtons;
    }

    @VisibleForTesting
    public AppScriptButton convertToAppScriptButton(final Object result) {
        AppScriptButton appScriptButton;
        try {
            // Returns null after logging when the result matches neither an array nor an object of
            // AppScriptButton.
            appScriptButton = ObjectMapperFactory.getObjectMapper()
                    .convertValue(result, AppScriptButton.class);
        } catch (IllegalArgumentException e) {
            Timber.w(e); //failed both array and object
            appScriptButton = null;
        }
        return appScriptButton;
    }


    /**
     * Outcome callback for button mode. onSuccess receives the held button (already merged when
     * one button came back) and every converted button.
     */
    public interface OnResult {

        void onSuccess(BlockCreator.BlockViewHolder viewHolder,
                       AppScriptButton originalAppScriptButton,
                       BlockInfo blockInfo,
                       AppScriptButton[] newAppScriptButtons);

        void onError(Throwable error, BlockCreator.BlockViewHolder viewHolder, BlockInfo blockInfo);
    }
}
