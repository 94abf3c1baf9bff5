/*
 * Shows a full-screen lock dialog that asks for a password and passes each attempt to a presenter
 * built from the lock-data and document repositories. Layout, toolbar, listeners and soft-input
 * mode are set up in onCreateView; onStart clears the field, and onResume loads lock properties
 * and plays the slide-in animation. Typing spins the knob. The presenter calls back through the
 * contract methods to show errors, labels and alerts, or to remove menu items. On success, dismiss
 * chains a green blink, a slide-out, restoring the activity's input mode and removing the
 * fragment, then hands the activity to the caller's callback.
 */
package com.prirero.android.lock.app.show;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.annotations.VisibleForTesting;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.lock.app.data.Injection;
import com.prirero.android.lock.app.edit.EditLockDialog;
import com.prirero.android.lock.app.fingerprint.FingerprintContract;
import com.prirero.android.lock.app.fingerprint.FingerprintDialog;
import com.prirero.android.lock.app.reset.ResetLockDialog;
import com.prirero.android.utils.BlurKit;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Random;

public class ShowLockFragment extends DialogFragment implements ShowLockContract.View {

    /**
     * JSON keys read from the bundled default theme to find the toolbar background colour, which
     * is the fallback when the blur fails.
     */
    private static final String TOOL_BAR = "tool_bar";
    private static final String BACKGROUND_COLOR = "background_color";
    /**
     * BlurKit scales the captured main layout by this factor before blurring with BLUR_RADIUS, so
     * the blur works on a smaller bitmap.
     */
    private static final float BLUR_DOWNSCALE_FACTOR = 0.3f;
    private static final int BLUR_RADIUS = 25;

    /**
     * Knob rotations are whole multiples of this step; MIN_RAND and MAX_RAND bound the random
     * multiplier in spinCircle.
     */
    private static final int STEP_DEGREES = 36;
    private static final int MIN_RAND = 1;
    private static final int MAX_RAND = 10;
    /**
     * Angle the knob currently rests at. Each spin starts here and stores its end angle back, so
     * spins accumulate instead of snapping back to zero.
     */
    private int fromDegrees = 0;

    private FingerprintContract.View fingerprintView;

    private FrameLayout coordinator;
    private Toolbar toolbar;
    private TextView alert;
    private TextInputLayout passwordTextInputLayout;
    private TextInputEditText passwordTextInputEditText;
    private View lockDialBackground;
    private View dial;
    private View knob;
    private View top;
    private View bottom;
    private View circle;
    private View blink;
    private MenuItem editCodeItem;
    private MenuItem forgotPasswordItem;
    private MenuItem fingerprintItem;

    private PrireRoApplication prireRoApplication;
    private ShowLockContract.UserActionListener userActionListener;
    /**
     * Set by the presenter through showFingerprintDialogOnResume and read in onResume to decide
     * whether the fingerprint dialog opens on its own.
     */
    private boolean showFingerprintDialogOnResume;
    /**
     * True while a knob rotation runs; spinCircle ignores text changes until the rotation's end
     * listener clears it.
     */
    private boolean isSpinning;

    /**
     * Colour string taken from the theme, filled in before initBlurredBackground runs inside the
     * same subscription.
     */
    private String navigationBarColor;

    /**
     * The activity's soft-input mode before this dialog replaced it, written back by
     * restoreSoftInputMode during dismiss.
     */
    private int currentSoftInputMode;

    private ThemeHelper themeHelper;

    public ShowLockFragment() {
        prireRoApplication = PrireRoApplication.getInstance();
        themeHelper = ThemeHelper.getInstance();
    }

    public static ShowLockFragment newInstance() {
        return new ShowLockFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogFullScreen();

        if (userActionListener == null) {
            userActionListener = new ShowLockPresenter(
                Injection.provideLockDataRepository(),
                Injection.provideDocumentRepository(),
                this
            );
        }
    }

    private void setDialogFullScreen() {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_PrireRo_Fullscreen);
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {

        // All view references are looked up once here; the contract methods called by the
        // presenter later assume these fields are filled.
        View view = inflater.inflate(R.layout.fragment_app_lock, container, true);

        coordinator = view.findViewById(R.id.coordinator);
        toolbar = view.findViewById(R.id.header_layout);
        alert = view.findViewById(R.id.alert);
        passwordTextInputLayout = view.findViewById(R.id.passwordTextInputLayout);
        passwordTextInputEditText = view.findViewById(R.id.password);
        lockDialBackground = view.findViewById(R.id.dialBackground);
        dial = view.findViewById(R.id.dial);
        knob = view.findViewById(R.id.knob);
        top = view.findViewById(R.id.top);
        bottom = view.findViewById(R.id.bottom);
        circle = view.findViewById(R.id.lockCircle);
        blink = view.findViewById(R.id.blink);

        // The theme is loaded asynchronously and observed on the main thread, so the background is
        // set after the colour field is assigned and the blur touches views only on the UI thread.
        themeHelper.getBundledTheme()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(theme -> {
                navigationBarColor = theme.getDefault().get(TOOL_BAR).get(BACKGROUND_COLOR).asText();
                initBlurredBackground();
            });

        initToolbar();
        initListeners();
        setLockCircleImages();
        // The activity's mode has to be saved before setSoftKeyboardInputMode overwrites it,
        // otherwise dismiss would restore the changed mode.
        saveCurrentSoftKeyboardInputMode();
        setSoftKeyboardInputMode();
        // Back presses and outside taps cannot close the lock; it closes only through dismiss.
        setCancelable(false);

        return view;
    }

    private void initBlurredBackground() {
        // Blurs a snapshot of the activity's main layout to use as this dialog's background. If
        // BlurKit throws IllegalArgumentException, the background falls back to a plain fill
        // parsed from the theme's toolbar colour.
        try {
            BlurKit.init(PrireRoApplication.getInstance());
            Bitmap bitmap = BlurKit.getInstance()
                .fastBlur(
                    getActivity().findViewById(R.id.main_layout),
                    BLUR_RADIUS,
                    BLUR_DOWNSCALE_FACTOR);
            coordinator.setBackground(new BitmapDrawable(getResources(), bitmap));
        } catch (IllegalArgumentException exp) {
            coordinator.setBackground(
                new ColorDrawable(Color.parseColor(navigationBarColor))
            );
        }
    }

    /**
     * Decodes the dial and knob images and wraps each in a circular RoundedBitmapDrawable, so both
     * show as discs whatever shape the source bitmap has.
     */
    private void setLockCircleImages() {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dial);
        RoundedBitmapDrawable circularBitmapDrawable =
            RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        circularBitmapDrawable.setCircular(true);
        dial.setBackgroundDrawable(circularBitmapDrawable);

        Bitmap knobBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.knob);
        RoundedBitmapDrawable circularKnobDrawable =
            RoundedBitmapDrawableFactory.create(getResources(), knobBitmap);
        circularKnobDrawable.setCircular(true);
        knob.setBackgroundDrawable(circularKnobDrawable);
    }

    private void initToolbar() {
        // The menu is cleared before inflating so a repeated view creation does not add the items
        // twice. The three items are cached for the title setters the presenter calls later.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.app_lock_menu);
        editCodeItem = toolbar.getMenu().findItem(R.id.edit_menu);
        forgotPasswordItem = toolbar.getMenu().findItem(R.id.forgotten_password_menu);
        fingerprintItem = toolbar.getMenu().findItem(R.id.fingerprint_menu);

        // Devices without fingerprint support never show the fingerprint item; the presenter can
        // also remove it later through disableFingerprintAuth.
        if (!DeviceHelper.isFingerprintSupported(getActivity())) {
            toolbar.getMenu().removeItem(R.id.fingerprint_menu);
        }

        toolbar.setOnMenuItemClickListener(
            new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Each item opens its own child dialog; unknown ids are ignored.
                    switch (item.getItemId()) {
                        case R.id.edit_menu:
                            showEditDialog();
                            break;
                        case R.id.fingerprint_menu:
                            showFingerprintDialog();
                            break;
                        case R.id.forgotten_password_menu:
                            showForgottenPasswordDialog();
                            break;

                        default:
                            break;
                    }

                    return false;
                }
            }
        );
    }

    private void initListeners() {
        // Tapping the dial submits the current field text, the same as pressing Enter or Done in
        // the field. disableTouchListener clears this listener.
        lockDialBackground.setOnClickListener(view -> {
            String password = passwordTextInputEditText.getText().toString();
            userActionListener.authenticateWithPassword(password);
        });

        passwordTextInputEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts either a hardware Enter key event or the IME Done action. Returning false
            // leaves the event to the editor's default handling.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                || (actionId == EditorInfo.IME_ACTION_DONE)) {
                String password = passwordTextInputEditText.getText().toString();
                userActionListener.authenticateWithPassword(password);
            }
            return false;
        });

        passwordTextInputEditText.addTextChangedListener(
            new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every text change, including the clearing in onStart, asks for a knob spin;
                    // spinCircle skips it if one is already running.
                    spinCircle();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // left empty
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // left empty
                }
            }
        );

        passwordTextInputEditText.setOnFocusChangeListener(
            new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The keyboard is hidden whenever the field loses focus.
                    if (!hasFocus) {
                        dismissSoftKeyboard();
                    }
                }
            }
        );
    }

    private void saveCurrentSoftKeyboardInputMode() {
        currentSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
    }

    /**
     * Pans the window rather than resizing it and keeps the keyboard hidden by default while the
     * lock is shown.
     */
    private void setSoftKeyboardInputMode() {
        Window window = getActivity().getWindow();
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );
    }

    @Override
    public void onStart() {
        super.onStart();
        // Focus goes to the container rather than the field, so the keyboard does not open on its
        // own, and any text left from a previous showing is wiped.
        requestFocus();
        clearPasswordField();
    }

    private void requestFocus() {
        coordinator.requestFocus();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter reloads lock properties, the user document and fingerprint availability
        // each time the dialog resumes. The fingerprint flag is read as it stands after these
        // calls.
        userActionListener.loadLockProperties();
        userActionListener.loadUserDocument();
        userActionListener.fingerprintAvailable();

        if (showFingerprintDialogOnResume) {
            showFingerprintDialog();
        }
        slideInTopWithBottom();

        // The keyboard is hidden again after resume, since focus changes during the animations can
        // raise it.
        dismissSoftKeyboard();

    }

    /**
     * The circle and bottom slide-ins start from the top animation's start callback, so all three
     * pieces move in together.
     */
    private void slideInTopWithBottom() {
        Animation topAnimation = AnimationUtils.loadAnimation(prireRoApplication, R.anim.lock_slide_in_from_top);
        topAnimation.setAnimationListener(
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    slideInLockCircle();
                    slideInBottom();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // left empty
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // left empty
                }
            }
        );
        top.startAnimation(topAnimation);
    }

    private void slideInLockCircle() {
        Animation circleAnimation = AnimationUtils.loadAnimation(prireRoApplication, R.anim.lock_slide_circle_in_from_top);
        circle.startAnimation(circleAnimation);
    }

    private void slideInBottom() {
        Animation slideInFromBottom = AnimationUtils.loadAnimation(prireRoApplication, R.anim.lock_slide_in_from_bottom);
        bottom.startAnimation(slideInFromBottom);
    }

    /**
     * Picks a random multiple of STEP_DEGREES and a random direction. nextInt(10) gives 0 to 9,
     * minus 1 gives -1 to 8, so the step is -36 to 288 degrees. For example, 4 gives 36 times 3,
     * which is 108, and from 0 the knob turns to 108 or -108. A draw of 1 gives 0, so that spin
     * does not move.
     */
    private void spinCircle() {
        if (!isSpinning) {
            Random random = new Random();
            int toDegrees;
            int randomDegrees = STEP_DEGREES * (random.nextInt(MAX_RAND) - MIN_RAND);

            if (random.nextBoolean()) {
                toDegrees = fromDegrees + randomDegrees;
            } else {
                toDegrees = fromDegrees - randomDegrees;
            }

            // Rotates about the knob's own centre (0.5, 0.5 relative to itself). Fill-after keeps
            // the knob at the end angle, matching the fromDegrees update below.
            Animation animation = new RotateAnimation(fromDegrees, toDegrees,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            animation.setDuration(500);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setFillAfter(true);

            animation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        isSpinning = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        isSpinning = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // left empty
                    }
                }
            );

            // fromDegrees is updated before the animation starts, so the next spin begins from
            // this spin's end angle.
            fromDegrees = toDegrees;
            knob.startAnimation(animation);
        }
    }

    @Override
    public void dismiss(final ViewDismissedCallback callback) {
        // Captured before the animations start, because getActivity() can return null once the
        // fragment is detached. The host must be a PrireRoActivity or this cast throws.
        final PrireRoActivity prireRoActivity = (PrireRoActivity) super.getActivity();
        // Runs three steps in order, each in the previous step's end callback: a green blink, the
        // slide-out of top, circle and bottom, then cleanup and removal. If the activity captured
        // above is null, the final step does nothing and the callback never fires.
        blinkGreenOneTime(
            new AnimationEndedCallback() {
                @Override
                public void onAnimationEnd() {
                    slideOutTopWithBottom(
                        new AnimationEndedCallback() {
                            @Override
                            public void onAnimationEnd() {
                                if (prireRoActivity != null) {
                                    restoreSoftInputMode(prireRoActivity);
                                    hideFingerprintIfPresent();
                                    hideKeyboard();
                                    prireRoActivity.themeViews();
                                    // commitNow removes the fragment synchronously, so by the time
                                    // the caller's callback runs, this fragment is no longer in
                                    // the activity's fragment manager.
                                    prireRoActivity.getSupportFragmentManager().beginTransaction().remove(ShowLockFragment.this).commitNow();
                                    callback.onDismissed(prireRoActivity);
                                }
                            }
                        }
                    );
                }
            }
        );
    }

    private void restoreSoftInputMode(PrireRoActivity prireRoActivity) {
        prireRoActivity.getWindow().setSoftInputMode(currentSoftInputMode);
    }

    private void blinkGreenOneTime(final AnimationEndedCallback callback) {
        // The shared blink view is given a circle drawable tinted green and made visible. The
        // listener hides it again and hands control to the next step of dismiss.
        blink.setBackground(getResources().getDrawable(R.drawable.circle));
        blink.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.green)));
        blink.setVisibility(View.VISIBLE);

        Animation blinkGreenOnce = AnimationUtils.loadAnimation(prireRoApplication, R.anim.blink_green);
        blinkGreenOnce.setAnimationListener(
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // left empty
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    blink.setVisibility(View.GONE);
                    callback.onAnimationEnd();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // left empty
                }
            }
        );
        blink.startAnimation(blinkGreenOnce);
    }

    private void slideOutTopWithBottom(final AnimationEndedCallback callback) {
        Animation topAnimation = AnimationUtils.loadAnimation(prireRoApplication, R.anim.lock_slide_out_from_top);
        topAnimation.setAnimationListener(
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    slideOutLockCircle();
                    slideOutBottom();
                }

                // The three pieces are set to GONE once the top animation ends, so they do not
                // reappear in their start positions.
                @Override
                public void onAnimationEnd(Animation animation) {
                    top.setVisibility(View.GONE);
                    bottom.setVisibility(View.GONE);
                    circle.setVisibility(View.GONE);
                    callback.onAnimationEnd();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // left empty
                }
            }
        );
        top.startAnimation(topAnimation);
    }

    private void slideOutLockCircle() {
        Animation animation =
            AnimationUtils.loadAnimation(prireRoApplication, R.anim.lock_slide_circle_out_from_top);
        circle.startAnimation(animation);
    }

    private void slideOutBottom() {
        Animation slideOutFromBottom =
            AnimationUtils.loadAnimation(prireRoApplication, R.anim.lock_slide_out_from_bottom);

        bottom.startAnimation(slideOutFromBottom);
    }

    @Override
    public void showError(String error) {
        // Shows the presenter's message under the field and flashes the blink view red as visual
        // feedback for a rejected password.
        passwordTextInputLayout.setErrorEnabled(true);
        passwordTextInputLayout.setError(error);
        blinkRedThreeTimes();
    }

    @Override
    public void clearError() {
        // Turns the error state off and blanks the text, so the layout drops the error line.
        passwordTextInputLayout.setErrorEnabled(false);
        passwordTextInputLayout.setError("");
    }

    private void blinkRedThreeTimes() {
        // The blink view is shown for the red animation and set to GONE when it ends. The view
        // keeps whatever background it last had.
        blink.setVisibility(View.VISIBLE);
        Animation animation =
            AnimationUtils.loadAnimation(prireRoApplication, R.anim.blink_red);
        animation.setAnimationListener(
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // left empty
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    blink.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // left empty
                }
            }
        );
        blink.startAnimation(animation);
    }

    @Override
    public void showFingerprintDialogOnResume(boolean shouldShow) {
        // Only stores the flag; onResume acts on it.
        showFingerprintDialogOnResume = shouldShow;
    }

    @Override
    public void disableFingerprintAuth() {
        // Removes the item from the live menu; the cached fingerprintItem field still points to
        // the removed item.
        toolbar.getMenu().removeItem(R.id.fingerprint_menu);
    }

    @Override
    public void disableRecoverPassword() {
        toolbar.getMenu().removeItem(R.id.forgotten_password_menu);
    }

    private void hideKeyboard() {
        DeviceHelper.hideKeyboard(getActivity(), getView());
    }

    @Override
    public void showToastMessage(final String message) {
        if (getView() != null) {
            // Posting to the view's queue runs the toast on the UI thread whichever thread the
            // presenter calls from. Nothing is shown if the view no longer exists.
            getView().post(
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                            PrireRoApplication.getInstance().getApplicationContext(),
                            message,
                            Toast.LENGTH_SHORT
                        ).show();
                    }
                }
            );
        }
    }

    @Override
    public void showAlertText(String alertText) {
        alert.setVisibility(View.VISIBLE);
        alert.setText(alertText);
    }

    @Override
    public void showForgotPasswordText(String forgotPassword) {
        // The menu titles come from the presenter; each setter expects initToolbar to have cached
        // its item first.
        forgotPasswordItem.setTitle(forgotPassword);
    }

    @Override
    public void showFingerprintText(String text) {
        fingerprintItem.setTitle(text);
    }

    @Override
    public void showPasswordHint(String hint) {
        passwordTextInputLayout.setHint(hint);
    }

    @Override
    public void showEditCodeText(String text) {
        editCodeItem.setTitle(text);
    }

    @Override
    public void hidePasswordField() {
        passwordTextInputLayout.setVisibility(View.GONE);
    }

    @Override
    public void disableTouchListener() {
        // Clearing the listener stops dial taps from submitting; Enter and Done in the field still
        // submit.
        lockDialBackground.setOnClickListener(null);
    }

    @Override
    public void setToolbarMenuResetMode() {
        // Leaves only the forgotten-password item, removing fingerprint and edit actions from the
        // menu.
        toolbar.getMenu().removeItem(R.id.fingerprint_menu);
        toolbar.getMenu().removeItem(R.id.edit_menu);
    }

    private void showForgottenPasswordDialog() {
        DeviceHelper.hideKeyboard(getActivity(), getView());
        ResetLockDialog.newInstance().show(getChildFragmentManager(), "app_lock_forgotten_dialog");
    }

    private void showFingerprintDialog() {
        // Skips opening when a fragment tagged "fingerprint_dialog" is already in the child
        // fragment manager, so a menu tap and onResume cannot stack two dialogs.
        if (!isFingerprintDialogDisplayed()) {
            DeviceHelper.hideKeyboard(getActivity(), getView());
            fingerprintView = FingerprintDialog.newInstance();
            fingerprintView.show(getChildFragmentManager());
        }
    }

    private boolean isFingerprintDialogDisplayed() {
        return getChildFragmentManager().findFragmentByTag("fingerprint_dialog") != null;
    }

    private void hideFingerprintIfPresent() {
        // fingerprintView is only set once showFingerprintDialog has opened one; before that there
        // is nothing to hide.
        if (fingerprintView != null) {
            fingerprintView.hide();
        }
    }

    private void showEditDialog() {
        DeviceHelper.hideKeyboard(getActivity(), getView());
        EditLockDialog editLockDialog = EditLockDialog.newInstance();
        // When the edit dialog closes, the presenter is told, so it can refresh whatever the edit
        // changed.
        editLockDialog.setOnDismissListener(dialog -> userActionListener.dialogDismissed());
        editLockDialog.show(getChildFragmentManager(), "app_lock_settings");
    }

    private void clearPasswordField() {
        passwordTextInputEditText.setText("");
    }

    private void dismissSoftKeyboard() {
        DeviceHelper.hideKeyboard(getActivity(), getView());
    }

    /**
     * The following setters were created to allow better testing for this View class
     * Do not create new setter methods if not required by tests (class visible attributes)
     */

    @VisibleForTesting
    public void setThemeHelper(ThemeHelper themeHelper) {
        // Replaces the helper set in the constructor; it must be called before onCreateView for
        // the theme subscription to use it.
        this.themeHelper = themeHelper;
    }

    @VisibleForTesting
    public void setActionListener(ShowLockContract.UserActionListener userActionListener) {
        // A listener set here before onCreate stops onCreate from building the real presenter.
        this.userActionListener = userActionListener;
    }

    @VisibleForTesting
    public View getLockDialBackground() {
        return lockDialBackground;
    }

    @VisibleForTesting
    public void setPasswordEditText(TextInputEditText passwordTextInputEditText) {
        // Replaces the field reference used by the listeners and clearPasswordField; calling it
        // after onCreateView makes them use this field instead of the inflated one.
        this.passwordTextInputEditText = passwordTextInputEditText;
    }

    @VisibleForTesting
    public TextInputEditText getPasswordEditText() {
        return passwordTextInputEditText;
    }

}
