/*
 * Shows a dialog that cannot be cancelled and that collects a branding name, handing each user
 * action to a SetBrandingContract.UserActionListener, which drives the dialog back through the
 * View methods. The listener is a new SetBrandingPresenter unless a test supplies one.
 * onCreateView binds the views and attaches the button listeners before the listener's setup runs.
 * The busy-state methods switch to the UI thread through the host activity.
 */
package com.prirero.android.branding.set;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.common.base.Preconditions;
import com.prirero.android.R;

public class SetBrandingDialog extends DialogFragment implements SetBrandingContract.View {
    private SetBrandingContract.UserActionListener userActionListener;

    private TextView subtitleTextView;
    private TextInputEditText brandingTextInputEditText;
    private ProgressBar progressBar;
    private Button okButton;
    private Button cancelButton;

    /**
     * Set only through registerBrandingViewListener; if nothing registered it, confirm passes null
     * and the presenter's null check throws.
     */
    private BrandingViewListener brandingViewListener;

    public static SetBrandingDialog newInstance() {
        return new SetBrandingDialog();
    }

    @VisibleForTesting
    public static SetBrandingDialog newInstanceForTesting(SetBrandingContract.UserActionListener listener) {
        return new SetBrandingDialog(listener);
    }

    /**
     * The framework uses this no-argument constructor when it recreates the fragment, so a
     * recreated dialog always gets a fresh SetBrandingPresenter.
     */
    public SetBrandingDialog() {
        userActionListener = new SetBrandingPresenter(this);
    }

    /**
     * A fragment recreated by the system comes back through the no-argument constructor, so a
     * listener given here does not survive recreation.
     */
    @SuppressLint("ValidFragment")
    @VisibleForTesting
    public SetBrandingDialog(SetBrandingContract.UserActionListener userActionListener) {
        this.userActionListener = userActionListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it sits in onCreate
        // rather than onCreateView.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.set_branding_dialog, container, false);
        initViewComponents(view);
        initListeners();
        // Back presses and outside touches do not dismiss the dialog; it closes only through
        // closeView.
        setCancelable(false);
        // Runs last because setup writes the subtitle into subtitleTextView, which stays null
        // until initViewComponents binds it.
        userActionListener.setup();
        return view;
    }

    private void initViewComponents(View view) {
        subtitleTextView = view.findViewById(R.id.subtitleTextView);
        brandingTextInputEditText = view.findViewById(R.id.brandingTextInputEditText);
        progressBar = view.findViewById(R.id.progressBar);
        okButton = view.findViewById(R.id.ok);
        cancelButton = view.findViewById(R.id.cancel);
    }

    private void initListeners() {
        okButton.setOnClickListener(v -> confirm());
        cancelButton.setOnClickListener(v -> cancel());
    }

    @VisibleForTesting
    public void confirm() {
        // The text is passed untrimmed, so "acme " with a trailing space is checked exactly as
        // typed.
        String brandingName = brandingTextInputEditText.getText().toString();
        userActionListener.setBranding(brandingName, brandingViewListener);
    }

    @VisibleForTesting
    public void cancel() {
        userActionListener.cancelOperation();
    }

    @Override
    public void setTitle(String title) {
        // Touches the dialog without runOnUiThread, so it must be called on the main thread, as
        // setup is from onCreateView.
        getDialog().setTitle(title);
    }

    @Override
    public void setSubtitle(String subtitle) {
        subtitleTextView.setText(subtitle);
    }

    @Override
    public void registerBrandingViewListener(@NonNull BrandingViewListener brandingViewListener) {
        this.brandingViewListener = Preconditions.checkNotNull(brandingViewListener, "BrandingViewListener is NULL!");
    }

    @Override
    public void showToastMessage(@NonNull String message) {
        // runOnUiThread runs the action at once when already on the UI thread and posts it
        // otherwise, so this and the visibility methods below may be called from any thread.
        getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void closeView() {
        // No thread switch here; the presenter calls this from a callback that BrandingManagerImpl
        // has already posted to the main looper.
        dismiss();
    }

    @Override
    public void showInputText() {
        getActivity().runOnUiThread(()-> brandingTextInputEditText.setVisibility(View.VISIBLE));
    }

    @Override
    public void hideInputText() {
        // GONE removes the field from the layout as well as hiding it.
        getActivity().runOnUiThread(()-> brandingTextInputEditText.setVisibility(View.GONE));
    }

    @Override
    public void showProgressBar() {
        getActivity().runOnUiThread(()-> progressBar.setVisibility(View.VISIBLE));
    }

    @Override
    public void hideProgressBar() {
        getActivity().runOnUiThread(()-> progressBar.setVisibility(View.GONE));
    }

    @Override
    public void disableButtons() {
        // Both buttons are toggled together, so Cancel is also unavailable while a check is
        // running.
        getActivity().runOnUiThread(() -> {
            okButton.setEnabled(false);
            cancelButton.setEnabled(false);
        });
    }

    @Override
    public void enableButtons() {
        getActivity().runOnUiThread(() -> {
            okButton.setEnabled(true);
            cancelButton.setEnabled(true);
        });
    }
}
