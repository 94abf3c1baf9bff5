/*
 * Layout that watches touches passing to its children and opens a diagnostics fragment after three
 * quick two-finger taps. Each pointer-up with exactly two pointers down counts as a tap. The
 * handler clears the count 200 ms after the latest counted tap. On the third tap, if diagnostics
 * is not already visible, it shows a password dialog. If access was already granted, it opens the
 * fragment directly. A matched password calls back onPasswordMatched, which records access and
 * opens the fragment. When the top back-stack entry is nav_document or nav_slide, the gesture is
 * ignored.
 */
package com.prirero.android.ui.elements;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.bottombar.BottomNavUtils;
import com.prirero.android.fragments.DiagnosticsFragment;

import java.util.Arrays;
import java.util.List;

/**
 * Repeated two-finger taps open the diagnostic screen
 */
public class DiagnosticListenerLayout extends FrameLayout implements DiagnosticSignInDialogFragment.PasswordMatchListener {

    /**
     * Window within which the next two-finger tap must arrive before the count resets.
     */
    protected static final long TOUCH_INTERVAL_MILLIS = 200L;
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = DiagnosticListenerLayout.class.getSimpleName();
    protected static final long RELEASE_TOUCH_INTERVAL_MILLIS = TOUCH_INTERVAL_MILLIS;
    protected static final long DEBUG_TOUCH_INTERVAL_MILLIS = TOUCH_INTERVAL_MILLIS * 5;

    protected DiagnosticsTouchEventListener mDiagnosticTouchListener = new DiagnosticsTouchEventListener();
    protected Handler mHandler = new TouchHandler();
    /**
     * Written by the touch listener and cleared by mHandler. The handler uses the constructing
     * thread's looper, so both run on that thread.
     */
    protected int mTouchCount = 0;
    /**
     * Matched against the name of the top back-stack entry only.
     */
    private List<String> navsWithNoDiagnoticScreen = Arrays.asList("nav_document", "nav_slide");

    public DiagnosticListenerLayout(Context context) {
        super(context);
    }

    public DiagnosticListenerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiagnosticListenerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true makes the framework cancel the gesture for the children and route later
        // events of it to this layout.
        if (mDiagnosticTouchListener.onTouch(getRootView(), event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * A visible diagnostics fragment also triggers an immediate count reset, so taps made over
     * that screen start counting again from zero.
     */
    private boolean isDiagnosticFragmentAdded() {
        // Requires the view's context to be a PrireRoActivity.
        final Fragment fragment = ((PrireRoActivity) getContext()).getSupportFragmentManager().findFragmentByTag("diagnostics");
        boolean fragmentFound = fragment != null && fragment.isVisible();
        if (fragmentFound) {
            mHandler.sendEmptyMessage(0);
        }
        return fragmentFound;
    }

    /**
     * Replaces the activity container and records the change on the back stack under
     * "diagnostics", so Back removes the screen. It then pushes -1 through BottomNavUtils.
     */
    private void addDiagnosticFragment() {
        final DiagnosticsFragment diagnosticFragment = new DiagnosticsFragment();
        ((PrireRoActivity) getContext()).getSupportFragmentManager()
            .beginTransaction()
            .setCustomAnimations(R.anim.fade_in, R.anim.freeze, R.anim.freeze, R.anim.fade_out)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.activity_container, diagnosticFragment, "diagnostics")
            .addToBackStack("diagnostics")
            .commit();

        BottomNavUtils.pushToBackstack(-1);
    }

    @Override
    public void onPasswordMatched() {
        // The grant is stored on the application, so later gestures skip the dialog.
        mApp.setAccessDiagnosticScreen(true);
        addDiagnosticFragment();
    }

    protected class DiagnosticsTouchEventListener implements OnTouchListener {

        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getActionMasked();
            int pointerCount = event.getPointerCount();

            // getActionMasked() drops the pointer index bits, so this matches when either pointer
            // lifts while exactly two are down.
            if (action == MotionEvent.ACTION_POINTER_UP
                    && pointerCount == 2) {

                // The veto is checked only when the context is a PrireRoActivity with a nonempty
                // back stack.
                if (v.getContext() instanceof PrireRoActivity) {
                    FragmentManager fragmentManager = (((PrireRoActivity) v.getContext()).getSupportFragmentManager());
                    int count = fragmentManager.getBackStackEntryCount();
                    if (count > 0) {
                        FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(count - 1);
                        String fragmentName = entry.getName();

                        // veto
                        if (navsWithNoDiagnoticScreen.contains(fragmentName)) {
                            return false;
                        }
                    }
                }

                // Trace: the first tap moves the count from 0 to 1 and the second to 2, both
                // consuming the event. The third finds the count at 2 and opens diagnostics. If
                // diagnostics is already visible, the event is not consumed.
                if (mTouchCount == 2) {
                    final boolean fragmentAdded = isDiagnosticFragmentAdded();
                    if (!fragmentAdded) {
                        if (!mApp.isAccessDiagnosticScreen()) {
                            showSignInDialog();
                        } else {
                            addDiagnosticFragment();
                        }
                        return true;
                    }
                } else {
                    mTouchCount++;
                    // Clearing the pending reset before rescheduling restarts the 200 ms window
                    // with every tap. Taps at 0, 150 and 300 ms therefore still reach the third
                    // tap.
                    mHandler.removeMessages(0);
                    mHandler.sendEmptyMessageDelayed(0, TOUCH_INTERVAL_MILLIS);
                    return true;
                }
            }
            return false;
        }
    }

    protected class TouchHandler extends Handler {

        public void handleMessage(Message msg) {
            // Any message resets the count, whatever its what value.
            mTouchCount = 0;
        }
    }

    protected void showSignInDialog() {
        FragmentManager fragmentManager = ((PrireRoActivity) getContext()).getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // An earlier sign-in dialog is removed in the same transaction, so repeated gestures do
        // not stack dialogs. show commits that transaction.
        Fragment prev = fragmentManager.findFragmentByTag("diagnostic_sign_in_dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        DiagnosticSignInDialogFragment.newInstance(this).show(ft, "diagnostic_sign_in_dialog");
    }
}
