/*
 * Shows a modal message and reports the user's choice to a listener. The title, message, button
 * labels and an int counter all come from fragment arguments. The message is rendered as HTML when
 * it contains both '<' and '>'. Otherwise Java escape sequences are unescaped and web URLs are
 * linkified. In both cases links are tappable. The negative button calls onBlockerNotAgreed, and
 * the positive one passes the cpt argument to onBlockerAgreed, so setListener must be called
 * before either button is tapped.
 */
package com.prirero.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.common.base.Verify;
import com.prirero.android.R;

import org.apache.commons.lang3.StringEscapeUtils;

public class BlockerDialog extends DialogFragment {
    private BlockerDialogListener blockerDialogListener;

    public static final String TITLE_ARG = "title";
    public static final String MESSAGE_ARG = "message";
    public static final String CANCEL_BUTTON_TEXT_ARG = "cancel_button_text";
    public static final String NEXT_BUTTON_TEXT_ARG = "next_button_text";
    public static final String CPT_ARG = "cpt";

    public BlockerDialog() {
    }

    public void setListener(BlockerDialogListener blockerDialogListener) {
        this.blockerDialogListener = blockerDialogListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance keeps the fragment, and its listener field, across configuration
        // changes; onDestroyView relies on this flag.
        setRetainInstance(true);

        String title = getArguments().getString(TITLE_ARG);
        String message = getArguments().getString(MESSAGE_ARG);
        String cancelButtonText = getArguments().getString(CANCEL_BUTTON_TEXT_ARG);
        String nextButtonText = getArguments().getString(NEXT_BUTTON_TEXT_ARG);
        // getInt yields 0 when CPT_ARG is absent.
        int cpt = getArguments().getInt(CPT_ARG);

        SpannableString spannableString = null;
        Spanned spanned = null;
        // Only presence is tested, not order: "a > b < c" also takes the HTML path. "See
        // <b>terms</b>" is parsed as HTML, while a message holding a backslash followed by n gets
        // a real newline from unescapeJava.
        if (message.contains("<") && message.contains(">"))
            spanned = Html.fromHtml(message);
        else
            spannableString = SpannableString.valueOf(StringEscapeUtils.unescapeJava(message));

        TextView messageTextView = new TextView(getContext());
        messageTextView.setPadding(
                (int) getResources().getDimension(R.dimen.blocker_padding),
                (int) getResources().getDimension(R.dimen.blocker_padding),
                (int) getResources().getDimension(R.dimen.blocker_padding),
                (int) getResources().getDimension(R.dimen.blocker_padding)
        );
        if (spanned != null)
            messageTextView.setText(spanned);
        else {
            // Only the plain-text branch is linkified; links in the HTML branch come from its
            // anchor tags.
            Linkify.addLinks(spannableString, Linkify.WEB_URLS);
            messageTextView.setText(spannableString);
        }
        // Without a movement method, link spans in either branch would not respond to taps.
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder.setTitle(title)
                .setView(messageTextView)

                .setNegativeButton(cancelButtonText, (DialogInterface dialogInterface, int which) -> {
                    // Verify.verifyNotNull throws VerifyException when no listener has been set.
                    Verify.verifyNotNull(blockerDialogListener, "BlockerDialogListener is NULL!");
                    blockerDialogListener.onBlockerNotAgreed();
                })

                .setPositiveButton(nextButtonText, (DialogInterface dialogInterface, int which) -> {
                    Verify.verifyNotNull(blockerDialogListener, "BlockerDialogListener is NULL!");
                    // cpt was read from the arguments when the dialog was built, so the value
                    // shown with the dialog is the one passed back.
                    blockerDialogListener.onBlockerAgreed(cpt);
                })

                .create();
    }

    @Override public void onDestroyView() {
        // Clearing the dismiss message keeps the retained dialog from being dismissed when its
        // view is torn down during recreation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    public interface BlockerDialogListener {
        void onBlockerAgreed(int cpt);
        void onBlockerNotAgreed();
    }
}
