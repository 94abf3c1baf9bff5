/*
 * Shows a full-screen lock dialog over the current activity that asks for the event's password,
 * with toolbar entries for the event list, a forgotten-password request and fingerprint login. The
 * fragment is the passive view: it builds the UI, passes user input to a ShowLockPresenter created
 * in onCreate, and reacts to the presenter's calls through ShowLockContract.View. Order matters
 * across the lifecycle: onCreateView wires views and saves the window's soft-input mode, onStart
 * closes other tagged dialogs and starts hiding the main toolbar, onResume asks the presenter to
 * load settings and attempts, and dismiss restores the saved window state before removing the
 * fragment.
 */
package com.prirero.android.lock.event.show;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Preconditions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.scanner.ScannerBottomSheet;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.lock.event.data.Injection;
import com.prirero.android.lock.event.fingerprint.FingerprintContract;
import com.prirero.android.lock.event.fingerprint.FingerprintDialog;
import com.prirero.android.lock.utils.LockUtil;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.ui.elements.gif.NoBitmapFailingLoadingListener;
import com.prirero.android.utils.BlurKit;

/**
 * Show password/forgotten password/fingerprint dialog fragment
 */
public class ShowLockFragment extends DialogFragment implements ShowLockContract.View {

    /**
     * Keys into the event theme tree; initBlurredBackground reads navigation_bar →
     * background_color as the fallback background.
     */
    private static final String BACKGROUND_COLOR = "background_color";
    private static final String NAVIGATION_BAR = "navigation_bar";

    /**
     * Translation keys resolved through TrHelper in initValues; they are lookup keys, not display
     * text.
     */
    private static final String EVENT_LIST_TEXT = "eventslist.title";
    private static final String LOCK_TITLE_TEXT = "event_lock.label.title";
    private static final String LOCK_SUBTITLE_TEXT = "event_lock.label.login_subtitle";
    private static final String PASSWORD_HINT_TEXT = "event_lock.label.enter_master_password";
    private static final String FORGOT_PASSWORD_TEXT = "event_lock.label.forgotten_password";
    private static final String FINGERPRINT_TEXT = "event_lock.label.fingerprint";

    /**
     * The blur works on the container scaled to 30% of its size with radius 25, which is cheaper
     * than blurring at full resolution.
     */
    private static final float BLUR_DOWNSCALE_FACTOR = 0.3f;
    private static final int BLUR_RADIUS = 25;

    /**
     * Presenter that owns the lock logic; created in onCreate, so it exists before any view
     * callback can reach it.
     */
    private ShowLockContract.UserActionListener userActionListener;
    /**
     * Holds the last fingerprint dialog created; stays null until showFingerprintDialog runs,
     * which hideFingerprintIfPresent relies on.
     */
    private FingerprintContract.View fingerprintView;

    private Toolbar toolbar;
    private View mainToolbarView;
    /**
     * Kept so onStop can remove the same listener instance that onStart registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener hideMainToolbarListener;

    private View blurredBackground;

    private ImageView eventImage;
    private TextView eventName;
    private TextView title;
    private TextView subtitle;
    private TextInputLayout passwordTextInputLayout;
    private TextInputEditText passwordTextInputEditText;
    private FloatingActionButton okButton;
    private RelativeLayout bottom;

    private MenuItem eventListItem;
    private MenuItem forgotPasswordItem;
    private MenuItem fingerprintItem;

    /**
     * Window soft-input mode captured before this dialog changes it, and written back in dismiss.
     */
    private int currentSoftInputMode;
    /**
     * Set by the presenter from fingerprintAvailable during onResume, then read in that same
     * onResume to decide whether to open the fingerprint dialog.
     */
    private boolean showFingerprintDialogOnResume;

    public static ShowLockFragment newInstance() {
        return new ShowLockFragment();
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle has to run before the dialog is created, which is why it is called from
        // onCreate rather than later.
        setDialogFullScreen();
        userActionListener = new ShowLockPresenter(Injection.provideLockDataRepository(), this);
    }

    private void setDialogFullScreen() {
        setStyle(STYLE_NO_FRAME, R.style.Theme_PrireRo_Fullscreen);
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock, container, true);

        blurredBackground = (View) view.findViewById(R.id.blurred_view);

        toolbar = (Toolbar) view.findViewById(R.id.header_layout);

        eventImage = (ImageView) view.findViewById(R.id.event_icon);
        eventName = (TextView) view.findViewById(R.id.event_name);
        title = (TextView) view.findViewById(R.id.lock_title);
        subtitle = (TextView) view.findViewById(R.id.lock_description);

        passwordTextInputLayout = (TextInputLayout) view.findViewById(R.id.passwordTextInputLayout);
        passwordTextInputEditText = (TextInputEditText) view.findViewById(R.id.password);

        okButton = (FloatingActionButton) view.findViewById(R.id.ok_button);
        bottom = (RelativeLayout) view.findViewById(R.id.bottom_sheet);

        // Looked up in the host activity, not in this dialog's layout; it can be null, and the
        // listener code checks for that.
        mainToolbarView = getActivity().findViewById(R.id.main_toolbar);

        // The menu items must exist before initValues sets their titles, so initToolbar has to run
        // first.
        initBlurredBackground();
        initToolbar();
        initListeners();
        initValues();

        // Saving comes before changing the mode; otherwise dismiss would restore this dialog's own
        // mode.
        saveCurrentSoftKeyboardInputMode();
        setSoftKeyboardInputMode();

        return view;
    }

    private void initBlurredBackground() {
        // Resolved before the try, so a theme lookup failure is not caught by the blur fallback.
        String color = ThemeHelper.getInstance()
                .getEventTheme()
                .getDefault()
                .get(NAVIGATION_BAR)
                .get(BACKGROUND_COLOR)
                .asText();

        try {
            BlurKit.init(PrireRoApplication.getInstance());
            // Blurs a snapshot of the activity's sync container so the lock screen shows a frosted
            // copy of what lies behind it; an IllegalArgumentException from the blur switches to a
            // plain color.
            Bitmap bitmap = BlurKit.getInstance().fastBlur(getActivity().findViewById(R.id.sync_container),
                    BLUR_RADIUS, BLUR_DOWNSCALE_FACTOR);
            Drawable background = new BitmapDrawable(getResources(), bitmap);
            blurredBackground.setBackground(background);
        } catch (IllegalArgumentException e) {
            // Fall back to the theme's navigation bar color
            blurredBackground.setBackground(new ColorDrawable(Color.parseColor(color)));
        }
    }

    private void initToolbar() {
        // Clearing first stops items from piling up if the view is created again on the same
        // toolbar.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.lock_menu);
        forgotPasswordItem = toolbar.getMenu().findItem(R.id.forgotten_password_menu);
        fingerprintItem = toolbar.getMenu().findItem(R.id.fingerprint_menu);

        // On devices without fingerprint support the item is removed; the presenter may also
        // remove it later through disableFingerprintAuth.
        if (!DeviceHelper.isFingerprintSupported(getActivity())) {
            toolbar.getMenu().removeItem(R.id.fingerprint_menu);
        }

        eventListItem = toolbar.getMenu().findItem(R.id.events_list_menu);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.events_list_menu:
                        showEventList();
                        break;
                    case R.id.forgotten_password_menu:
                        showForgottenPasswordDialog();
                        break;
                    case R.id.fingerprint_menu:
                        showFingerprintDialog();
                        break;
                }

                // Returning false reports the click as not consumed, whichever branch ran.
                return false;
            }
        });
    }

    private void initListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed as typed, without trimming; an empty field is sent as an
                // empty string.
                String password = passwordTextInputEditText.getText().toString();
                userActionListener.authenticateWithPassword(password);
            }
        });

        passwordTextInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on either a hardware Enter key event or the keyboard's Done action;
                // returning false lets the platform's default handling go on as well.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    String password = passwordTextInputEditText.getText().toString();
                    userActionListener.authenticateWithPassword(password);
                }
                return false;
            }
        });

        passwordTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard is hidden whenever the password field loses focus.
                if (!hasFocus) {
                    hideKeyboard();
                }
            }
        });
    }

    private void initValues() {
        // Throws at once with this message if no active event is set, since every later line needs
        // the event.
        PrireRoEvent event = Preconditions.checkNotNull(PrireRoApplication.getInstance().getActiveEvent(),
                "PrireRoEvent cannot be NULL!");
        TrHelper TR = TrHelper.getInstance();

        setEventImage(LockUtil.getEventIconURI(event));
        eventName.setText(event.getEventName());
        title.setText(TR.find(LOCK_TITLE_TEXT));
        subtitle.setText(TR.find(LOCK_SUBTITLE_TEXT));
        eventListItem.setTitle(TR.find(EVENT_LIST_TEXT));
        forgotPasswordItem.setTitle(TR.find(FORGOT_PASSWORD_TEXT));
        fingerprintItem.setTitle(TR.find(FINGERPRINT_TEXT));
        passwordTextInputLayout.setHint(TR.find(PASSWORD_HINT_TEXT));
    }

    private void saveCurrentSoftKeyboardInputMode() {
        // Save current soft keyboard input mode to restore it later on dismiss
        currentSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
    }

    private void setSoftKeyboardInputMode() {
        // With ADJUST_RESIZE the window shrinks for the keyboard so the bottom sheet stays
        // visible, and ALWAYS_HIDDEN keeps the keyboard closed when the dialog opens.
        currentSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void setEventImage(String imageUri) {
        // Loads the icon asynchronously; the bitmap is set only in the success callback, and a
        // failure is left to the base listener.
        ImageLoader.getInstance().displayImage(imageUri, eventImage, new NoBitmapFailingLoadingListener() {
            @Override public void onProperLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                eventImage.setImageBitmap(bitmap);
            }

            @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
            }
        });
    }

    @Override public void onStart() {
        super.onStart();

        // Registered on every start and removed in onStop, so at most one listener is attached
        // while the dialog is visible.
        addHideMainToolbarListener();

        // Runs on every start, so dialogs that appeared while the lock was stopped are closed as
        // well.
        dismissUnwantedDialogs();
    }

    private void addHideMainToolbarListener() {
        // hides the action bar whenever the main toolbar becomes visible
        if (mainToolbarView != null) {
            hideMainToolbarListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    // Fires on every layout pass of the main toolbar and hides the action bar
                    // whenever the toolbar reads as visible again.
                    if (mainToolbarView.getVisibility() == View.VISIBLE) {
                        hideToolbar();
                    }
                }
            };
            mainToolbarView.getViewTreeObserver().addOnGlobalLayoutListener(hideMainToolbarListener);
        }
    }

    /**
     * Looks up each known dialog by tag in this fragment's manager and closes any that is present,
     * so none stays open next to the lock screen.
     */
    private void dismissUnwantedDialogs() {
        dismissAlertDialogIfPresent();
        dismissRemoveInstalledEventDialogIfPresent();
        dismissDeleteNoteDialogIfPresent();
        dismissPdfAnnotationEditorIfPresent();
        dismissAgendaDialogFilterIfPresent();
        dismissEditLockDialogIfPresent();
        dismissWarningPhotoDialogFilterIfPresent();
        dismissEventPolicyDialogIfPresent();
        dismissScannerBottomSheetIfPresent();
        dismissFullVideoFeedDialogIfPresent();
    }

    private void dismissAlertDialogIfPresent() {
        Fragment fragment = getFragmentManager().findFragmentByTag("alert_dialog");
        // The first three close with dismissAllowingStateLoss, which does not throw if the state
        // has already been saved; the rest use plain dismiss.
        if (fragment != null) ((DialogFragment) fragment).dismissAllowingStateLoss();
    }

    private void dismissRemoveInstalledEventDialogIfPresent() {
        Fragment fragment = getFragmentManager().findFragmentByTag("remove_installed_event_dialog");
        if (fragment != null) ((DialogFragment) fragment).dismissAllowingStateLoss();
    }

    private void dismissDeleteNoteDialogIfPresent() {
        Fragment fragment = getFragmentManager().findFragmentByTag("delete_note");
        if (fragment != null) ((DialogFragment) fragment).dismissAllowingStateLoss();
    }

    private void dismissPdfAnnotationEditorIfPresent() {
        Fragment fragment = getFragmentManager().findFragmentByTag("PSPDFKit.AnnotationEditor");
        if (fragment != null) ((DialogFragment) fragment).dismiss();
    }

    private void dismissAgendaDialogFilterIfPresent() {
        Fragment fragment = getFragmentManager().findFragmentByTag("agenda_filter_dialog");
        if (fragment != null) ((DialogFragment) fragment).dismiss();
    }

    private void dismissEditLockDialogIfPresent() {
        Fragment fragment = getFragmentManager().findFragmentByTag("event_lock_settings");
        if (fragment != null) ((DialogFragment) fragment).dismiss();
    }

    private void dismissWarningPhotoDialogFilterIfPresent() {
        Fragment fragment = getFragmentManager().findFragmentByTag("warning_photo_dialog");
        if (fragment != null) ((DialogFragment) fragment).dismiss();
    }

    private void dismissScannerBottomSheetIfPresent() {
        ScannerBottomSheet scannerBottomSheet = (ScannerBottomSheet) getFragmentManager()
                .findFragmentByTag("ScannerDialogBottomSheet");
        if (scannerBottomSheet != null) scannerBottomSheet.dismiss();
    }

    private void dismissEventPolicyDialogIfPresent() {
        Fragment fragment = getFragmentManager().findFragmentByTag("event_policy_dialog");
        if (fragment != null) ((DialogFragment) fragment).dismiss();
    }

    private void dismissFullVideoFeedDialogIfPresent() {
        Fragment fragment = getFragmentManager().findFragmentByTag("FeedExpandedVideoDialog");
        if (fragment != null) ((DialogFragment) fragment).dismiss();
    }

    @Override public void onResume() {
        super.onResume();

        // The bottom sheet slides in again on every resume, and the OK button stays hidden until
        // that slide ends.
        slideInBottomAndScaleUpFab();

        // loadLockProperties must come first: leftAttempts and fingerprintAvailable both read the
        // properties it loads.
        userActionListener.loadLockProperties();
        userActionListener.leftAttempts();
        userActionListener.fingerprintAvailable();

        // Set by fingerprintAvailable in the line above, so the fingerprint prompt opens
        // automatically when the stored user data asks for it.
        if (showFingerprintDialogOnResume) {
            showFingerprintDialog();
        }
    }

    @Override public void onStop() {
        super.onStop();

        removeHideMainToolbarListener();
    }

    private void removeHideMainToolbarListener() {
        if (hideMainToolbarListener != null && mainToolbarView != null) {
            mainToolbarView.getViewTreeObserver().removeOnGlobalLayoutListener(hideMainToolbarListener);
        }
    }

    private void slideInBottomAndScaleUpFab() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.lock_slide_in_from_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                // The button is hidden for the length of the slide and brought back by the
                // scale-up that starts when the slide ends.
                okButton.setVisibility(View.GONE);
            }

            @Override public void onAnimationEnd(Animation animation) {
                scaleUpFab();
            }

            @Override public void onAnimationRepeat(Animation animation) {

            }
        });
        bottom.startAnimation(animation);
    }

    private void scaleUpFab() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                okButton.setVisibility(View.VISIBLE);
            }

            @Override public void onAnimationEnd(Animation animation) {
            }

            @Override public void onAnimationRepeat(Animation animation) {

            }
        });
        okButton.startAnimation(animation);
    }

    @Override public void dismiss(ViewDismissedCallback callback) {
        // If the fragment is no longer attached the method returns early and the callback is never
        // called.
        PrireRoActivity activity = (PrireRoActivity) super.getActivity();
        if (activity == null) {
            return;
        }

        // The window is restored, the fingerprint dialog closed and the keyboard hidden before the
        // fragment is removed, while its views and activity are still reachable.
        restoreSoftInputMode(activity);
        hideFingerprintIfPresent();
        hideKeyboard();

        activity.themeViews();
        // commitNow removes the fragment synchronously, so the callback below runs only after the
        // lock is gone.
        activity.getSupportFragmentManager()
                .beginTransaction()
                .remove(this)
                .commitNow();

        callback.onDismissed(activity);
    }

    private void restoreSoftInputMode(PrireRoActivity activity) {
        activity.getWindow().setSoftInputMode(currentSoftInputMode);
    }

    @Override public void showError(String error) {
        // The error is shown under the password field.
        passwordTextInputLayout.setErrorEnabled(true);
        passwordTextInputLayout.setError(error);
    }

    @Override public void showFingerprintDialogOnResume(boolean show) {
        showFingerprintDialogOnResume = show;
    }

    @Override public void disableFingerprintAuth() {
        // Removing by id does nothing if initToolbar already took the item out on a device without
        // support.
        toolbar.getMenu().removeItem(R.id.fingerprint_menu);
    }

    private void hideKeyboard() {
        DeviceHelper.hideKeyboard(getActivity(), getView());
    }

    private void hideToolbar() {
        PrireRoActivity activity = (PrireRoActivity) super.getActivity();
        if (activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().hide();
        }
    }

    @Override public void showToastMessage(final String msg) {
        if (getView() != null) {
            // Posted to the view's queue so the toast shows on the UI thread; if the view is gone,
            // the message is dropped. The application context keeps the toast independent of this
            // fragment.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PrireRoApplication.getInstance().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void showForgottenPasswordDialog() {
        userActionListener.forgotPassword();
    }

    private void showEventList() {
        DeviceHelper.hideKeyboard(getActivity(), getView());
        // Adds the event list through the activity's fragment manager, so it opens beside the lock
        // rather than inside it.
        FragmentHelper.addEventListFragment(getActivity().getSupportFragmentManager(), null);
    }

    private void showFingerprintDialog() {
        // Checks the child manager for a fragment tagged fingerprint_dialog so repeated taps or
        // resumes do not stack several dialogs.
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
        if (fingerprintView != null) fingerprintView.hide();
    }

}
