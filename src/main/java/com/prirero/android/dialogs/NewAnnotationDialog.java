/*
 * Collects free text for an annotation in a scrollable edit field and reports each change, the
 * button choice and the dismissal to one listener. onCreateDialog reads the title, hint and
 * initial text from the arguments into fields. It then passes a fresh edit field to
 * getDialogBuilder, which subclasses override to change the buttons while keeping the scroll view,
 * watcher and title. Every callback path checks the listener with Preconditions, so it must be set
 * before the user types, taps or dismisses; otherwise NullPointerException is thrown.
 */
package com.prirero.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import com.google.common.base.Preconditions;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.ui.views.FastRenderingEditText.FastRenderingEditText;

public class NewAnnotationDialog extends DialogFragment {
    /**
     * Shared by the text watcher, both buttons and onDismiss.
     */
    private NewAnnotationDialogListener annotationDialogListener;

    public static final String ANNOTATION_TITLE_ARG = "ANNOTATION_TITLE_ARG";
    public static final String ANNOTATION_HINT_ARG = "ANNOTATION_HINT_ARG";
    public static final String ANNOTATION_TEXT_ARG = "ANNOTATION_TEXT_ARG";

    /**
     * Fields rather than locals because getDialogBuilder, which subclasses may override, reads
     * annotationTitleArg after onCreateDialog fills it.
     */
    private String annotationTitleArg;
    private String annotationHintArg;
    private String annotationTextArg;

    public NewAnnotationDialog() { }

    public void setNewAnnotationListener(NewAnnotationDialogListener annotationDialogListener) {
        this.annotationDialogListener = annotationDialogListener;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true);

        // get all passed args
        annotationTitleArg = getArguments().getString(ANNOTATION_TITLE_ARG);
        annotationHintArg = getArguments().getString(ANNOTATION_HINT_ARG);
        annotationTextArg = getArguments().getString(ANNOTATION_TEXT_ARG);

        // set the editText
        FastRenderingEditText editText = new FastRenderingEditText(getActivity(), null);
        editText.setHint(annotationHintArg);
        // The initial text is set before getDialogBuilder attaches the watcher, so it does not
        // reach onTextChanged.
        editText.setText(annotationTextArg);

        // build dialog and return it
        return getDialogBuilder(editText).create();
    }

    @Override public void onDismiss(DialogInterface dialog) {
        Preconditions.checkNotNull(annotationDialogListener, "NewAnnotationListener is NULL!");
        // Runs on every dismissal, including after OK or Cancel: AlertDialog calls the button
        // handler first and then dismisses, so onDialogDismissed follows the button callback.
        annotationDialogListener.onDialogDismissed();
        super.onDismiss(dialog);
    }

    protected AlertDialog.Builder getDialogBuilder(final FastRenderingEditText annotationContentView) {
        // The ScrollView lets a long annotation scroll inside the dialog instead of stretching it.
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.addView(annotationContentView);
        annotationContentView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Preconditions.checkNotNull(annotationDialogListener, "NewAnnotationListener is NULL!");
                // Sends the whole current text, not only the changed range: typing "c" after "ab"
                // sends "abc".
                annotationDialogListener.onTextChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The title comes from the field set in onCreateDialog, so this builder must be requested
        // only after those reads.
        return builder.setTitle(annotationTitleArg).setView(scrollView).setPositiveButton(TrHelper.getInstance().find("general.ok"), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int which) {
                Preconditions.checkNotNull(annotationDialogListener, "NewAnnotationListener is NULL!");
                annotationDialogListener.onOkButton(annotationContentView.getText().toString());
            }
        }).setNeutralButton(TrHelper.getInstance().find("general.cancel"), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int which) {
                Preconditions.checkNotNull(annotationDialogListener, "NewAnnotationListener is NULL!");
                annotationDialogListener.onCancelButton();
            }
        });
    }

    @Override public void onDestroyView() {
        // Clearing the dismiss message keeps a retained dialog from being dismissed, and onDismiss
        // from firing, when its view is destroyed during recreation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    public interface NewAnnotationDialogListener {
        void onOkButton(String text);
        void onCancelButton();
        void onTextChanged(String text);
        void onDialogDismissed();
    }
}
