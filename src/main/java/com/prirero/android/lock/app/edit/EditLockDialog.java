/*
 * Shows a dialog fragment where the user changes the app lock PIN or password, and acts as the
 * passive view for EditLockPresenter. onCreate builds the presenter with this view. onCreateView
 * inflates and binds the widgets. Each onResume asks the presenter to load properties, and the
 * presenter calls back into showTitle, the hint setters and showKeyboard. An OK click hands the
 * three raw field strings to the presenter, which then drives showError, clearErrors, hide and
 * showToastMessage. Dismissal is forwarded to the listener registered through
 * setOnDismissListener, which must be set before the dialog can be dismissed.
 */
package com.prirero.android.lock.app.edit;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Preconditions;
import com.prirero.android.R;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.lock.app.data.Injection;
import com.prirero.android.lock.data.LockFieldType;
import com.prirero.android.lock.data.LockType;

/**
 * Dialog for changing the lock pin/password.
 */
public class EditLockDialog extends DialogFragment implements EditLockContract.View {

    private TextInputLayout oldPasswordTextInputLayout;

    private TextInputLayout newPasswordTextInputLayout;

    private TextInputLayout newPasswordConfirmTextInputLayout;

    private TextInputEditText oldPasswordTextInputEditText;

    private TextInputEditText newPasswordTextInputEditText;

    private TextInputEditText newPasswordConfirmTextInputEditText;

    private TextView editLockSubtitleTextView;

    private Button okButton;

    private Button cancelButton;

    /**
     * Button labels come from these fixed fields and are applied in onCreateView, not read from
     * resources.
     */
    private String okText = "OK";

    private String cancelText = "CANCEL";

    /**
     * The presenter created in onCreate; every user action and every screen refresh goes through
     * it.
     */
    private EditLockContract.UserActionListener userActionListener;

    /**
     * Receives every dismissal, including the presenter-driven hide() after a successful save or
     * when no attempts are left.
     */
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Returns instance of an edit lock fragment.
     */
    public static EditLockDialog newInstance() {
        return new EditLockDialog();
    }

    /**
     * Prepares state and creates presenter.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the framework Material light dialog theme; setStyle has effect only when called
        // before the dialog is created, which is why it sits in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);

        // A new presenter is built per fragment creation, with the shared lock repository and this
        // fragment as its view, so it lives as long as the fragment instance.
        userActionListener = new EditLockPresenter(
                Injection.provideLockDataRepository(), this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with attachToRoot false because DialogFragment attaches the returned view to
        // its dialog itself.
        View view = inflater.inflate(R.layout.edit_app_lock_dialog, container, false);
        oldPasswordTextInputLayout = (TextInputLayout) view.findViewById(R.id.oldPasswordTextInputLayout);
        newPasswordTextInputLayout = (TextInputLayout) view.findViewById(R.id.newPasswordTextInputLayout);
        newPasswordConfirmTextInputLayout = (TextInputLayout) view.findViewById(R.id.newPasswordConfirmTextInputLayout);
        oldPasswordTextInputEditText = (TextInputEditText) view.findViewById(R.id.oldPasswordTextInputEditText);
        newPasswordTextInputEditText = (TextInputEditText) view.findViewById(R.id.newPasswordTextInputEditText);
        newPasswordConfirmTextInputEditText = (TextInputEditText) view.findViewById(R.id.newPasswordConfirmTextInputEditText);
        editLockSubtitleTextView = (TextView) view.findViewById(R.id.edit_lock_subtitle);

        okButton = (Button) view.findViewById(R.id.ok);
        cancelButton = (Button) view.findViewById(R.id.cancel);
        okButton.setText(okText);
        cancelButton.setText(cancelText);

        // Listeners are bound only after the buttons have been found, since initListener
        // dereferences okButton and cancelButton.
        initListener();

        return view;
    }

    private void initListener() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, so the presenter always validates the current
                // field contents rather than any cached value.
                String oldPassword = oldPasswordTextInputEditText.getText().toString();
                String newPassword = newPasswordTextInputEditText.getText().toString();
                String confirmPassword = newPasswordConfirmTextInputEditText.getText().toString();

                // All validation happens in the presenter; the dialog passes the strings through
                // unchanged, including empty ones.
                userActionListener.savePassword(oldPassword, newPassword, confirmPassword);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing through dismiss() also runs onDismiss, so the registered listener is
                // notified on cancel as well.
                EditLockDialog.this.dismiss();
            }
        });
    }

    /**
     * Loads fields.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Loading on every resume refreshes the title, subtitle, hints and keyboard type, for
        // example after the fragment returns from the background.
        userActionListener.loadProperties();
    }

    /**
     * Notifies the dismissListener when the dialog is dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Forwards getDialog() rather than the dialog argument; dismissListener must be non-null
        // here, so setOnDismissListener has to be called before any dismissal.
        dismissListener.onDismiss(this.getDialog());
    }

    @Override
    public void showKeyboard(LockType lockType) {
        setKeyboardLayout(lockType);
    }

    /**
     * Chooses the keyboard and masking for each field from the lock type; the old-password field
     * is always a masked text field.
     */
    private void setKeyboardLayout(LockType lockType) {
        switch (lockType) {
            // For a PIN, only the new and confirm fields switch to a numeric keyboard, still
            // masked by the password transformation.
            case PIN:
                oldPasswordTextInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                oldPasswordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

                newPasswordTextInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                newPasswordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

                newPasswordConfirmTextInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                newPasswordConfirmTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

                break;
            // PASSWORD and any other type get identical settings: all three fields use masked text
            // input.
            case PASSWORD:
                oldPasswordTextInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                oldPasswordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

                newPasswordTextInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                newPasswordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

                newPasswordConfirmTextInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                newPasswordConfirmTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;
            default:
                oldPasswordTextInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                oldPasswordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

                newPasswordTextInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                newPasswordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

                newPasswordConfirmTextInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                newPasswordConfirmTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;

        }
    }

    @Override
    public void hide() {
        // Called by the presenter after a successful save, or when the failed-attempt count
        // reaches zero.
        dismiss();
    }

    @Override
    public void showError(LockFieldType fieldType, String errorString) {
        // Maps each field type to its input layout; a field type not listed here leaves the view
        // unchanged.
        switch (fieldType) {
            case OLD_PASSWORD:
                oldPasswordTextInputLayout.setErrorEnabled(true);
                oldPasswordTextInputLayout.setError(errorString);
                break;
            case PASSWORD:
                newPasswordTextInputLayout.setErrorEnabled(true);
                newPasswordTextInputLayout.setError(errorString);
                break;
            case CONFIRM_PASSWORD:
                newPasswordConfirmTextInputLayout.setErrorEnabled(true);
                newPasswordConfirmTextInputLayout.setError(errorString);
                break;
        }
    }

    @Override
    public void clearErrors() {
        // Hides the soft keyboard first, so each OK click that reaches validation also closes the
        // keyboard.
        DeviceHelper.hideKeyboard(getContext(), getView());
        oldPasswordTextInputLayout.setErrorEnabled(false);
        // Resets each layout to an empty error after disabling it, so no stale message remains
        // before the presenter shows new errors.
        oldPasswordTextInputLayout.setError("");
        newPasswordTextInputLayout.setErrorEnabled(false);
        newPasswordTextInputLayout.setError("");
        newPasswordConfirmTextInputLayout.setErrorEnabled(false);
        newPasswordConfirmTextInputLayout.setError("");
    }

    @Override
    public void showToastMessage(String messageString) {
        Toast.makeText(getContext(), messageString, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showTitle(String titleString) {
        // getDialog() is non-null here because this is reached from onResume, after the dialog has
        // been created.
        getDialog().setTitle(titleString);
    }

    @Override
    public void showSubtitle(String subtitelString) {
        editLockSubtitleTextView.setText(subtitelString);
    }

    @Override
    public void showOldPasswordHint(String hintString) {
        oldPasswordTextInputLayout.setHint(hintString);
    }

    @Override
    public void showNewPasswordHint(String hintString) {
        newPasswordTextInputLayout.setHint(hintString);
    }

    @Override
    public void showConfirmNewPasswordHint(String hintString) {
        newPasswordConfirmTextInputLayout.setHint(hintString);
    }

    @Override
    public void setOnDismissListener(@NonNull DialogInterface.OnDismissListener listener) {
        // checkNotNull throws NullPointerException with the given message on null, so a null
        // listener is rejected at registration rather than at dismissal.
        dismissListener = Preconditions.checkNotNull(listener, "OnDismissListener is NULL!");
    }

}
