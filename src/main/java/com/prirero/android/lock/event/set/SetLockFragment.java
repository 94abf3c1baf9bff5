/*
 * Shows a full-screen dialog where the user sets a new lock code for the active event by typing it
 * twice. onCreate builds a SetLockPresenter over the lock data repository and reads the lock
 * settings. onCreateView then binds the views and fills the titles, hints and input type from
 * those settings, so the settings must already be loaded. The OK button and the Enter or Done key
 * on the confirm field both pass the two typed values to the presenter, which calls back through
 * showError, clearErrors, showToastMessage and dismiss. Between onStart and onStop a layout
 * listener keeps the host's action bar hidden, and onResume runs the slide-in and button scale-up
 * animations.
 */
package com.prirero.android.lock.event.set;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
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

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Preconditions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.lock.data.LockFieldType;
import com.prirero.android.lock.data.LockProperties;
import com.prirero.android.lock.data.LockType;
import com.prirero.android.lock.event.data.Injection;
import com.prirero.android.lock.event.data.LockDataRepository;
import com.prirero.android.lock.utils.LockUtil;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.ui.elements.gif.NoBitmapFailingLoadingListener;
import com.prirero.android.utils.BlurKit;

public class SetLockFragment extends DialogFragment implements SetLockContract.View {

    /**
     * Keys into the event theme's default section, used to find the navigation bar background
     * color for the fallback background.
     */
    private static final String NAVIGATION_BAR = "navigation_bar";
    private static final String BACKGROUND_COLOR = "background_color";

    /**
     * Translation keys, each resolved through TrHelper.find for hints and the menu title.
     */
    private static final String PASSWORD_HINT_TEXT = "event_lock.label.password";
    private static final String PASSWORD_CONFIRM_HINT_TEXT = "event_lock.label.password_confirm";
    private static final String EVENT_LIST_TEXT = "eventslist.title";

    /**
     * Passed to BlurKit.fastBlur as the radius and downscale factor when the background snapshot
     * is blurred.
     */
    private static final int BLUR_RADIUS = 25;
    private static final float BLUR_DOWNSCALE_FACTOR = 0.3f;

    /**
     * Created in onCreate; it receives every save request and drives this view through the
     * contract methods.
     */
    private SetLockContract.UserActionListener actionListener;
    /**
     * Read once in onCreate and never refreshed; initValues throws if it is null.
     */
    private LockProperties lockProperties;

    private View blurredBackground;
    private Toolbar toolbar;
    private ImageView eventImage;
    private TextView eventName;
    private TextView title;
    private TextView subtitle;
    private TextInputLayout passwordTextInputLayout;
    private TextInputLayout passwordConfirmTextInputLayout;
    private TextInputEditText passwordTextInputEditText;
    private TextInputEditText passwordConfirmTextInputEditText;

    private FloatingActionButton okButton;
    private RelativeLayout bottom;
    /**
     * Kept in a field so that onStop can remove the same instance that onStart registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener hideMainToolbarListener;
    /**
     * Looked up in the host activity rather than in this layout, so it can be null; the hide
     * listener is skipped when it is.
     */
    private View mainToolbarView;
    /**
     * Found in initToolbar and given its title in initValues, so initToolbar has to run first.
     */
    private MenuItem eventListItem;

    public static SetLockFragment newInstance() {
        return new SetLockFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before the dialog is created, which is why it runs here in
        // onCreate.
        setDialogFullScreen();

        LockDataRepository lockDataRepository = Injection.provideLockDataRepository();
        actionListener = new SetLockPresenter(lockDataRepository, this);
        // The repository is refreshed before its settings are read, and lockProperties keeps that
        // single read for the life of this fragment.
        lockDataRepository.refreshData();
        lockProperties = lockDataRepository.getSettings();
    }

    private void setDialogFullScreen() {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_PrireRo_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With attachToRoot true and a non-null container, inflate returns the container itself,
        // so the lookups below search the whole container; with a null container it returns the
        // inflated layout.
        View content = inflater.inflate(R.layout.fragment_lock_new, container, true);

        blurredBackground = content.findViewById(R.id.blurred_view);
        toolbar = content.findViewById(R.id.header_layout);
        eventImage = content.findViewById(R.id.event_icon);
        eventName = content.findViewById(R.id.event_name);
        title = content.findViewById(R.id.lock_title);
        subtitle = content.findViewById(R.id.lock_description);
        passwordTextInputLayout = content.findViewById(R.id.passwordTextInputLayout);
        passwordConfirmTextInputLayout = content.findViewById(R.id.passwordConfirmTextInputLayout);
        passwordTextInputEditText = content.findViewById(R.id.password);
        passwordConfirmTextInputEditText = content.findViewById(R.id.password_confirm);
        okButton = content.findViewById(R.id.ok_button);
        bottom = content.findViewById(R.id.bottom_sheet);
        mainToolbarView = getActivity().findViewById(R.id.main_toolbar);

        // Order matters: initToolbar sets eventListItem, which initValues uses, and initValues
        // needs the bound views.
        initBlurredBackground();
        initToolbar();
        initListeners();
        initValues();
        setSoftKeyboardInputMode();

        return content;
    }

    private void initBlurredBackground() {
        // The theme color is read before the blur is tried, but it is only applied if the blur
        // throws.
        String backgroundColor = ThemeHelper.getInstance().getEventTheme().getDefault().get(NAVIGATION_BAR).get(BACKGROUND_COLOR).asText();
        try {
            BlurKit.init(PrireRoApplication.getInstance());
            // Blurs a snapshot of the host activity's sync_container view, which then shows behind
            // this dialog.
            Bitmap bitmap = BlurKit
                    .getInstance()
                    .fastBlur(getActivity().findViewById(R.id.sync_container),
                                    BLUR_RADIUS,
                                    BLUR_DOWNSCALE_FACTOR);
            blurredBackground.setBackground(new BitmapDrawable(getResources(), bitmap));
        } catch (IllegalArgumentException illegalArgumentException) {
            // An IllegalArgumentException from the blur falls back to a solid background in the
            // navigation bar color.
            blurredBackground.setBackground(new ColorDrawable(Color.parseColor(backgroundColor)));
        }
    }

    private void initToolbar() {
        // The menu is cleared before inflating so that a new view doesn't stack a second copy of
        // the items. The forgotten-password and fingerprint entries are then removed, which leaves
        // the events list entry.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.lock_menu);
        toolbar.getMenu().removeItem(R.id.forgotten_password_menu);
        toolbar.getMenu().removeItem(R.id.fingerprint_menu);

        eventListItem = toolbar.getMenu().findItem(R.id.events_list_menu);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.events_list_menu) {
                    showEventList();
                }
                // The click is reported as not consumed, even after the events list has been
                // shown.
                return false;
            }
        });
    }

    private void initListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The raw text of both fields is passed on unchanged; all checks are done in the
                // presenter.
                final String password = passwordTextInputEditText.getText().toString();
                final String confirmPassword = passwordConfirmTextInputEditText.getText().toString();
                actionListener.savePassword(password, confirmPassword);
            }
        });

        passwordConfirmTextInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The KeyEvent is null for IME editor actions, so it is checked for null before
                // its key code is read. Either a hardware Enter key or the Done action triggers a
                // save.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    final String password = passwordTextInputEditText.getText().toString();
                    final String confirmPassword = passwordConfirmTextInputEditText.getText().toString();
                    actionListener.savePassword(password, confirmPassword);
                }
                // Returning false leaves the editor's own handling of the action in place.
                return false;
            }
        });
    }

    private void setSoftKeyboardInputMode() {
        // This changes the host activity's window, not the dialog's. The keyboard stays hidden
        // when the window gains focus, and the window resizes when the keyboard does appear.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void initValues() {
        // checkNotNull throws a NullPointerException with the given message, so a missing active
        // event stops the view from being built.
        Preconditions.checkNotNull(lockProperties, "lockProperties are NULL!");
        PrireRoEvent event = Preconditions.checkNotNull(PrireRoApplication.getInstance().getActiveEvent(), "PrireRoEvent cannot be NULL!");
        TrHelper trHelper = TrHelper.getInstance();

        setEventImage(LockUtil.getEventIconURI(event));
        eventName.setText(event.getEventName());
        title.setText(trHelper.find(lockProperties.getLockTitle()));
        subtitle.setText(trHelper.find(lockProperties.getLockSubtitle()));

        // The lock type string from the settings decides which keyboard both fields use.
        LockType lockType = LockType.fromString(lockProperties.getLockType());
        setKeyboardLayout(lockType);

        eventListItem.setTitle(trHelper.find(EVENT_LIST_TEXT));

        passwordTextInputLayout.setHint(trHelper.find(PASSWORD_HINT_TEXT));
        passwordConfirmTextInputLayout.setHint(trHelper.find(PASSWORD_CONFIRM_HINT_TEXT));
    }

    /**
     * Loads the icon asynchronously; the bitmap is put into eventImage only once loading
     * completes.
     */
    private void setEventImage(final String imageUri) {
        ImageLoader.getInstance().displayImage(imageUri, eventImage, new NoBitmapFailingLoadingListener() {
            @Override
            public void onProperLoadingComplete(String s, View view, Bitmap bitmap) {
                eventImage.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadingFailed(final String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
            }
        });
    }

    /**
     * Both fields always get the same setup, so the confirmation uses the same keyboard as the
     * code. Each branch also sets a masking transformation, since TYPE_CLASS_NUMBER alone would
     * show the digits.
     */
    private void setKeyboardLayout(LockType lockType) {
        switch (lockType) {
            //numeric keyboard with masked input
            case PIN:
                passwordTextInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                passwordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordConfirmTextInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                passwordConfirmTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;
            //password input with masked text
            case PASSWORD:
                passwordTextInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordConfirmTextInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordConfirmTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;
            //same as password
            default:
                passwordTextInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordConfirmTextInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordConfirmTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so the listener is active only while the fragment is
        // started.
        addHideMainToolbarListener();
    }

    private void addHideMainToolbarListener() {
        if (mainToolbarView != null) {
            hideMainToolbarListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs on every layout pass, so if anything makes the main toolbar visible
                    // again while this screen is up, the action bar is hidden once more.
                    if (mainToolbarView.getVisibility() == View.VISIBLE) {
                        hideToolbar();
                    }
                }
            };
            mainToolbarView.getViewTreeObserver().addOnGlobalLayoutListener(hideMainToolbarListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the sheet slides in again whenever the fragment comes back to
        // the foreground.
        slideInBottomAndScaleUpFab();
    }

    private void slideInBottomAndScaleUpFab() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.lock_slide_in_from_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The button stays gone while the bottom sheet slides in; scaleUpFab makes it
                // visible again when its own animation starts.
                okButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scaleUpFab();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // nothing to do here
            }
        });
        bottom.startAnimation(animation);
    }

    @Override
    public void onStop() {
        super.onStop();
        removeHideMainToolbarListener();
    }

    private void removeHideMainToolbarListener() {
        // hideMainToolbarListener stays null if mainToolbarView was null in onStart, so both are
        // checked before removal.
        if (hideMainToolbarListener != null && mainToolbarView != null) {
            mainToolbarView.getViewTreeObserver().removeOnGlobalLayoutListener(hideMainToolbarListener);
        }
    }

    private void hideToolbar() {
        // Assumes the host is a PrireRoActivity; any other host throws ClassCastException.
        PrireRoActivity activity = (PrireRoActivity) super.getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().hide();
        }
    }

    private void scaleUpFab() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                okButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // nothing to do here
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // nothing to do here
            }
        });
        okButton.startAnimation(animation);
    }

    @Override
    public void dismiss(ViewDismissedCallback callback) {
        // A null activity means the fragment is detached; then nothing happens and the callback is
        // never called.
        PrireRoActivity activity = (PrireRoActivity) super.getActivity();
        if (activity != null) {
            // The keyboard is hidden before the removal, while getView still returns this
            // fragment's view.
            hideKeyboard();
            activity.themeViews();
            // commitNow removes the fragment synchronously, so it is already gone when the
            // callback receives the activity.
            activity.getSupportFragmentManager().beginTransaction().remove(this).commitNow();

            callback.onDismissed(activity);
        }
    }

    @Override
    public void showError(LockFieldType lockFieldType, String message) {
        // Only the two password fields can show errors; any other field type is ignored.
        switch (lockFieldType) {
            case PASSWORD:
                passwordTextInputLayout.setErrorEnabled(true);
                passwordTextInputLayout.setError(message);
                break;
            case CONFIRM_PASSWORD:
                passwordConfirmTextInputLayout.setErrorEnabled(true);
                passwordConfirmTextInputLayout.setError(message);
                break;
        }
    }

    @Override
    public void clearErrors() {
        // Disabling the error and clearing its text removes the message from each field before the
        // next round of checks.
        passwordTextInputLayout.setErrorEnabled(false);
        passwordTextInputLayout.setError("");
        passwordConfirmTextInputLayout.setErrorEnabled(false);
        passwordConfirmTextInputLayout.setError("");
    }

    private void hideKeyboard() {
        DeviceHelper.hideKeyboard(getActivity(), getView());
    }

    private void showEventList() {
        DeviceHelper.hideKeyboard(getActivity(), getView());
        // The keyboard is hidden first so that it doesn't cover the events list fragment added on
        // top.
        FragmentHelper.addEventListFragment(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void showToastMessage(String message) {
        // The text is shown as is; the presenter supplies the translated message.
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

}
