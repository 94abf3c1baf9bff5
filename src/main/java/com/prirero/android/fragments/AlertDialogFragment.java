/*
 * Configurable alert dialog. Before it is shown, callers set a title, a message, and then either a
 * list of button maps, a single dismiss-only button text, or neither. onCreateDialog maps list
 * entries 0, 1 and 2 to the negative, positive and neutral buttons, rendering each "title" through
 * MustacheHelper. On a click, ButtonClickListener calls the matching subclass hook. It then either
 * triggers the entry's "appscript_action", or parses its templated "target" into a PrireRoUri and
 * runs that function. The fragment instance is retained across configuration changes.
 */
package com.prirero.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.base.Strings;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.appscripts.core.jscallback.pending.AsPendingFunction;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.List;
import java.util.Map;

public class AlertDialogFragment extends DialogFragment {

    protected static final String TAG = "AlertDialogFragment";
    protected String mTitle;
    protected String mMessage;
    protected List<Map<String, Object>> mButtons;
    /**
     * Values used to render button "target" templates. No method here fills it, so only subclasses
     * can add entries.
     */
    protected RenderValues mMappings = new RenderValues();
    protected String mSingleButtonText;
    /**
     * Passed to PrireRoUri.parse. When set to true, it also makes the dialog non-cancelable.
     */
    protected boolean mBeforeStart;

    private Fragment parentNavFragment;

    public AlertDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        setRetainInstance(true);
        ButtonClickListener listener = new ButtonClickListener();
        // Titles are rendered with this fresh empty RenderValues, not with mMappings, so title
        // templates see no values.
        RenderValues tempMappings = new RenderValues();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (!Strings.isNullOrEmpty(mTitle)) {
            builder.setTitle(mTitle);
        }

        if (!Strings.isNullOrEmpty(mMessage)) {
            builder.setMessage(mMessage);
        }

        // A button list takes priority over mSingleButtonText. An exception partway through stops
        // the remaining buttons from being added, but buttons already set stay.
        if (mButtons != null) {
            try {
                // Example: a two-entry list gives entry 0 as the negative button and entry 1 as
                // the positive button. The listener maps each back by the same index.
                if (mButtons.size() > 0) {
                    builder.setNegativeButton(MustacheHelper.execute(
                            CouchTyper.toString(mButtons.get(0).get("title")),
                            tempMappings), listener);
                }

                if (mButtons.size() > 1) {
                    builder.setPositiveButton(MustacheHelper.execute(
                            CouchTyper.toString(mButtons.get(1).get("title")),
                            tempMappings), listener);
                }

                if (mButtons.size() > 2) {
                    builder.setNeutralButton(MustacheHelper.execute(
                            CouchTyper.toString(mButtons.get(2).get("title")),
                            tempMappings), listener);
                }
            } catch (Exception e) {
                PrireRoLog.e(TAG, "Unable to add buttons to dialog", e);
            }
        } else if (mSingleButtonText != null) {
            // The single button only dismisses: no hook or action runs.
            builder.setPositiveButton(mSingleButtonText, (dialog, which) -> dialog.dismiss());
        } else {
            // With neither a list nor a single text, one negative button labelled with the
            // "general.dismiss" translation is added.
            builder.setNegativeButton(TrHelper.getInstance().find("general.dismiss"), (dialog, which) -> dialog.dismiss());
        }

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Keep the retained dialog from being dismissed along with the view
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public void setButtons(List<Map<String, Object>> buttons) {
        mButtons = buttons;
    }

    public void setBeforeStart(boolean beforeStart) {
        mBeforeStart = beforeStart;

        // Passing false does not make the dialog cancelable again.
        if (mBeforeStart) {
            setCancelable(false);
        }
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setSingleButton(String text) {
        mSingleButtonText = text;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setParentNavFragment(Fragment parentNavFragment) {
        this.parentNavFragment = parentNavFragment;
    }

    public Fragment getParentNavFragment() {
        return parentNavFragment;
    }

    protected void onPositiveButtonClick(DialogInterface dialog) {
    }

    protected void onNegativeButtonClick(DialogInterface dialog) {
    }

    protected void onNeutralButtonClick(DialogInterface dialog) {
    }

    class ButtonClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Map<String, Object> mappings = null;
            // The hook runs before the entry's action, so it runs even when that action later
            // fails.
            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:
                    onPositiveButtonClick(dialog);
                    mappings = mButtons.get(1);
                    break;
                case AlertDialog.BUTTON_NEGATIVE:
                    onNegativeButtonClick(dialog);
                    mappings = mButtons.get(0);
                    break;
                case AlertDialog.BUTTON_NEUTRAL:
                    onNeutralButtonClick(dialog);
                    mappings = mButtons.get(2);
                    break;
            }

            if (mappings != null) {
                try {
                    // If "appscript_action" holds a value that is not an AsPendingFunction, the
                    // cast throws and the catch below logs it.
                    AsPendingFunction asPending = (AsPendingFunction) mappings.get("appscript_action");

                    if (asPending != null) {
                        asPending.trigger();
                    } else {
                        // The target is rendered with mMappings and parsed with the before-start
                        // flag.
                        PrireRoUri prireRoUri = PrireRoUri.parse(MustacheHelper.execute(
                                CouchTyper.toString(mappings.get("target")),
                                mMappings
                        ), mBeforeStart);

                        PrireRoFunction function = prireRoUri.getFunction();
                        // The function runs against the parent nav fragment when one was set, and
                        // against this dialog otherwise.
                        function.execute(parentNavFragment != null ?
                                parentNavFragment
                                : AlertDialogFragment.this
                        );

                        if (function.isBeforeStartFunctionWithoutUi()) {
                            Intent ackIntent = new Intent("before_start_executed");
                            // Before-start functions without UI also send a local
                            // "before_start_executed" broadcast.
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(ackIntent);
                        }
                    }

                } catch (Exception e) {
                    PrireRoLog.e(TAG, "Unable to execute button template!", e);
                }
            }

            // The dialog is dismissed after every click, including after a failed action.
            dialog.dismiss();
        }
    }
}
