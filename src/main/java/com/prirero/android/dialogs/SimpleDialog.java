/*
 * An alert dialog fragment with one OK button, whose title and message travel in its arguments
 * bundle. showSelf stores them and waits through AppHelper until an activity is visible, then
 * shows the dialog. onCreateDialog builds the AlertDialog from those arguments and passes the
 * builder to onBuilderConstructed, which subclasses override to set their own buttons.
 */
package com.prirero.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.TrHelper;

public class SimpleDialog extends DialogFragment {
    /**
     * Supplies the translated button labels looked up by key.
     */
    protected TrHelper trHelper = TrHelper.getInstance();

    /**
     * Does nothing itself; AlertDialog still dismisses the dialog when the button is pressed.
     */
    protected final DialogInterface.OnClickListener emptyListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {

        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps this fragment, and any subclass fields such as listeners, across configuration
        // changes.
        setRetainInstance(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(geTitle())
                .setMessage(geMessage());

        // Runs after title and message are set and before create(), so overrides can add buttons.
        onBuilderConstructed(builder);

        return builder.create();
    }

    protected void onBuilderConstructed(AlertDialog.Builder builder) {
        builder.setPositiveButton(trHelper.findBundled("general.ok"), emptyListener);
    }

    public void showSelf(String title, String message) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        setArguments(args);

        AppHelper.INSTANCE.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
            @Override
            public void onAppVisible(FragmentManager fragmentManager) {
                // The unqualified hashCode() here is the callback's, which differs per call,
                // giving tags such as "simple_dialog_<hash>" that keep simultaneous dialogs apart.
                SimpleDialog.this.show(fragmentManager, getDialogPrefixName() + "_" + hashCode());
            }
        });
    }

    /**
     * Reads the arguments stored by showSelf; yields null if the key was never put.
     */
    public String geMessage() {
        return getArguments().getString("message");
    }

    public String geTitle() {
        return getArguments().getString("title");
    }

    @Override public void onDestroyView() {
        // Clearing the dismiss message stops a retained dialog from being dismissed when its view
        // is torn down during a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @NonNull
    protected String getDialogPrefixName() {
        return "simple_dialog";
    }
}
