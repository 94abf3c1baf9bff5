/*
 * Lets the user pick a meeting duration from a list of suggestion items and reports the chosen
 * duration and title to a listener. setDurationsAdapter must be called before the dialog is
 * created, because onCreateDialog hands the adapter straight to the list. The listener must be set
 * before an item is tapped. A tap converts the item's "duration" and "title" values with
 * CouchTyper, then dismisses the dialog.
 */
package com.prirero.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.DialogFragment;

import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.meeting.newmeeting.NewMeetingNavUi;

import java.util.Map;

public class DurationSelectDialog extends DialogFragment {
    /**
     * Static, so all instances share one TrHelper, fetched when the class is initialised.
     */
    private static final TrHelper trHelper = TrHelper.getInstance();

    private DurationSelectDialogListener durationSelectDialogListener;
    private ArrayAdapter<NewMeetingNavUi.SuggestionItem> durationsAdapter;

    public DurationSelectDialog() {
    }

    public void setDurationSelectDialogListener(DurationSelectDialogListener durationSelectDialogListener) {
        this.durationSelectDialogListener = durationSelectDialogListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DurationSelectDialog dialog = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        setRetainInstance(true);

        builder.setTitle(trHelper.find("newmeeting_nav.select_duration"))
                .setCancelable(true)
                .setAdapter(durationsAdapter, (DialogInterface dialogInterface, int which) -> {
                    NewMeetingNavUi.SuggestionItem item = durationsAdapter.getItem(which);

                    // A null item skips the callback, but the dialog is still dismissed below.
                    if (item != null) {
                        Map<String, Object> values = item.getValues();

                        dialog.durationSelectDialogListener.onDurationSelected(
                                CouchTyper.toInt(values.get("duration")),
                                CouchTyper.toString(values.get("title"))
                        );
                    }

                    // Runs whether or not an item was found, so any tap closes the list.
                    dialog.dismiss();
                });

        return builder.create();
    }

    public interface DurationSelectDialogListener {
        void onDurationSelected(int duration, String formattedTitle);
    }

    public void setDurationsAdapter(ArrayAdapter<NewMeetingNavUi.SuggestionItem> durationsAdapter) {
        this.durationsAdapter = durationsAdapter;
    }
}
