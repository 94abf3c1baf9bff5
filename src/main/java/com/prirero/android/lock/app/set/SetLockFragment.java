/*
 * Shows a full-screen dialog with two code fields that back presses cannot close. When the view is
 * built, the bundled settings are fetched from the shared repository. Once they arrive they set
 * the title and subtitle, choose a numeric or text keyboard and give the minimum length. Saving
 * runs every check, resets the failed-attempt count and stores a new LockData. The save callback
 * then shows a toast, removes this fragment and reports to AppLockManager.
 */
package com.prirero.android.lock.app.set;

import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.lock.app.data.AppLockDataRepository;
import com.prirero.android.lock.app.data.Injection;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.lock.app.managers.ResetAppDataManager;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockProperties;
import com.prirero.android.lock.data.LockType;

/**
 * Full-screen screen where the user chooses the app lock code: after the first sync, and after a
 * reset by token. The code is checked against the bundled lock settings and saved; closing the
 * screen tells AppLockManager, which runs the registered set-lock listener.
 */
public class SetLockFragment extends DialogFragment {

    /**
     * Translation keys resolved with TrHelper.findBundled; the length key is formatted with the
     * minimum length instead.
     */
    private static final String PASSWORD_HINT_TEXT = "app_lock.label.new_password";
    private static final String PASSWORD_CONFIRM_HINT_TEXT = "app_lock.label.confirm_new_password";
    private static final String PASSWORD_EMPTY_TEXT = "app_lock.error.password_empty";
    private static final String PASSWORD_DIFFERENT_TEXT = "app_lock.error.password_different";
    private static final String PASSWORD_MIN_LENGTH_TEXT = "app_lock.error.password_length";
    private static final String CODE_SAVED_TEXT = "app_lock.message.code_saved";

    private final TrHelper trHelper = TrHelper.getInstance();
    private AppLockDataRepository lockDataRepository;
    /**
     * Null until the settings callback runs; until then savePassword uses a minimum length of 0
     * and showProperties does nothing.
     */
    private LockProperties lockProperties;

    /**
     * Bound in onCreateView; showProperties checks title to tell whether the views exist yet.
     */
    private TextView title;
    private TextView subtitle;
    private TextInputLayout passwordTextInputLayout;
    private TextInputLayout passwordConfirmTextInputLayout;
    private TextInputEditText passwordTextInputEditText;
    private TextInputEditText passwordConfirmTextInputEditText;

    public static SetLockFragment newInstance() {
        return new SetLockFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame plus the fullscreen theme makes this dialog cover the whole activity.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_PrireRo_Fullscreen);
        // The shared instance from Injection, the same one the fingerprint prompt writes through.
        lockDataRepository = Injection.provideLockDataRepository();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_lock_new, container, false);

        Toolbar toolbar = content.findViewById(R.id.header_layout);
        // The layout's toolbar menu is emptied so this screen offers no menu actions.
        toolbar.getMenu().clear();
        ImageView icon = content.findViewById(R.id.event_icon);
        // The header shows the app's own icon and label, read through the package manager.
        icon.setImageDrawable(getContext().getApplicationInfo().loadIcon(getContext().getPackageManager()));
        TextView name = content.findViewById(R.id.event_name);
        name.setText(getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()));
        title = content.findViewById(R.id.lock_title);
        subtitle = content.findViewById(R.id.lock_description);
        passwordTextInputLayout = content.findViewById(R.id.passwordTextInputLayout);
        passwordConfirmTextInputLayout = content.findViewById(R.id.passwordConfirmTextInputLayout);
        passwordTextInputEditText = content.findViewById(R.id.password);
        passwordConfirmTextInputEditText = content.findViewById(R.id.password_confirm);
        FloatingActionButton okButton = content.findViewById(R.id.ok_button);

        passwordTextInputLayout.setHint(trHelper.findBundled(PASSWORD_HINT_TEXT));
        passwordConfirmTextInputLayout.setHint(trHelper.findBundled(PASSWORD_CONFIRM_HINT_TEXT));

        okButton.setOnClickListener(v -> savePassword());
        // A hardware Enter or the IME Done action on the confirm field also saves. Returning false
        // leaves the action unconsumed, so the keyboard's default handling still runs.
        passwordConfirmTextInputEditText.setOnEditorActionListener((v, actionId, event) -> {
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                savePassword();
            }
            return false;
        });

        // The code must be chosen: back presses do not close this screen.
        setCancelable(false);

        // The views are already bound here, so a callback that runs at once can fill them straight
        // away.
        lockDataRepository.getSettings(properties -> {
            lockProperties = properties;
            showProperties();
        });
        return content;
    }

    private void showProperties() {
        // Skips while settings or views are missing, leaving the layout's own texts and input
        // type.
        if (lockProperties == null || title == null) {
            return;
        }
        title.setText(trHelper.findBundled(lockProperties.getLockTitle()));
        subtitle.setText(trHelper.findBundled(lockProperties.getLockSubtitle()));

        // Only a "pin" setting, in any case, gives the number keyboard; any other or missing value
        // falls back to a text password through LockType.fromString.
        int inputType = LockType.fromString(lockProperties.getLockType()) == LockType.PIN
                ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        passwordTextInputEditText.setInputType(inputType);
        // Set after the input type on both fields, so PIN digits, whose plain number type is not a
        // password variation, are masked too.
        passwordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordConfirmTextInputEditText.setInputType(inputType);
        passwordConfirmTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * The same checks as the change-code dialog: not empty, both entries equal, at least the
     * configured length. Nothing is saved until all of them pass.
     */
    private void savePassword() {
        String password = passwordTextInputEditText.getText().toString();
        String confirmPassword = passwordConfirmTextInputEditText.getText().toString();
        // Until the settings load the length check cannot fail, since no length is below 0.
        int minLength = lockProperties != null ? lockProperties.getMinLength() : 0;
        // Serves as the pass flag: it stays empty only if no check fails, because each failed
        // check overwrites it.
        String errorMessage = "";

        // Errors from the previous attempt are cleared first, so only the current failures show.
        clearErrors();
        if (password.isEmpty()) {
            errorMessage = trHelper.findBundled(PASSWORD_EMPTY_TEXT);
            showError(passwordTextInputLayout, errorMessage);
        }
        // Compares the exact text, so "1234" against "1234 " fails.
        if (!password.equals(confirmPassword)) {
            errorMessage = trHelper.findBundled(PASSWORD_DIFFERENT_TEXT);
            showError(passwordConfirmTextInputLayout, errorMessage);
        }
        // Shares the first field with the empty check. For an empty entry with a minimum of 4, the
        // length message replaces the empty message there.
        if (password.length() < minLength) {
            errorMessage = trHelper.findBundledAndFormat(PASSWORD_MIN_LENGTH_TEXT, minLength);
            showError(passwordTextInputLayout, errorMessage);
        }

        if (errorMessage.isEmpty()) {
            // Reset as soon as the checks pass, before the asynchronous save reports back.
            ResetAppDataManager.getInstance().resetLeftAttempts();
            // Dismissal waits for the save callback, so the screen stays up until the store
            // reports success.
            lockDataRepository.saveUserData(new LockData(password), () -> {
                Toast.makeText(getContext(), trHelper.findBundled(CODE_SAVED_TEXT), Toast.LENGTH_SHORT).show();
                dismissSetLock();
            });
        }
    }

    /**
     * The error is enabled before its text is set, so the layout shows the message under the
     * field.
     */
    private void showError(TextInputLayout layout, String message) {
        layout.setErrorEnabled(true);
        layout.setError(message);
    }

    private void clearErrors() {
        passwordTextInputLayout.setErrorEnabled(false);
        passwordTextInputLayout.setError("");
        passwordConfirmTextInputLayout.setErrorEnabled(false);
        passwordConfirmTextInputLayout.setError("");
    }

    private void dismissSetLock() {
        // getActivity is null once the fragment is detached; then nothing is removed and
        // AppLockManager is not told.
        PrireRoActivity activity = (PrireRoActivity) getActivity();
        if (activity != null) {
            DeviceHelper.hideKeyboard(activity, getView());
            activity.themeViews();
            // commitNow removes the fragment synchronously, so it is gone before AppLockManager is
            // told.
            activity.getSupportFragmentManager().beginTransaction().remove(this).commitNow();
            AppLockManager.getInstance().onSetLockDismissed(activity);
        }
    }
}
