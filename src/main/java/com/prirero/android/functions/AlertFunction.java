/*
 * Builds an alert dialog from this function's parameters and shows it once an activity is visible.
 * The title and message go through MustacheHelper with a fresh RenderValues. The button list is
 * passed on as it is. When the app lock is enabled but no lock has been set yet, the dialog is
 * marked before-start. It is then shown only after the set-lock screen reports that it was
 * dismissed.
 */
package com.prirero.android.functions;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.prirero.android.fragments.AlertDialogFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.utils.RenderValues;

import java.util.List;
import java.util.Map;

class AlertFunction extends PrireRoFunction {

    /**
     * Kept as a field so that the deferred set-lock listener shows the same dialog instance that
     * execute configured.
     */
    private AlertDialogFragment alertDialogFragment;
    private AppLockManager appLockManager = AppLockManager.getInstance();

    @Override
    public void execute(final Fragment parent) {
        AppHelper.INSTANCE.onActivityVisible(fm -> {
            Map<String, Object> parameters = getParameters();
            if(parameters != null) {
                List buttons = (List) parameters.get("buttons");
                String title = MustacheHelper.execute((String) parameters.get("title"), new RenderValues());
                String message = MustacheHelper.execute((String) parameters.get("message"), new RenderValues());
                // An empty parameter map leaves the dialog uncreated, so nothing is shown.
                if (!parameters.isEmpty()) {
                    alertDialogFragment = new AlertDialogFragment();
                    alertDialogFragment.setButtons(buttons);
                    alertDialogFragment.setTitle(title);
                    alertDialogFragment.setMessage(message);
                    alertDialogFragment.setBeforeStart(getUri().isBeforeStart());
                    alertDialogFragment.setParentNavFragment(parent);
                    showAlertAfterSetLockHasBeenDismissedIfNecessary(fm);
                }
            }
        });
    }

    private void showAlertAfterSetLockHasBeenDismissedIfNecessary(FragmentManager fm) {
        // Lock turned on but not configured means the set-lock screen comes first. Showing the
        // alert now would place it alongside that screen.
        if (appLockManager.isLockEnabled() && !appLockManager.isLockSet()) {
            // Overrides the before-start value taken from the URI, because a deferred dialog
            // always appears before normal start.
            alertDialogFragment.setBeforeStart(true);
            appLockManager.registerSetLockDismissedListener(() -> showAlertDialogFragment(fm));
        } else {
            showAlertDialogFragment(fm);
        }
    }

    private void showAlertDialogFragment(FragmentManager fm) {
        alertDialogFragment.show(fm,"alert_dialog");
    }
}
