/*
 * Builds an alert dialog from a script-supplied map and shows it through a lazily created
 * AlertDialogFragment. initializeDialog must run before show, since show reads title, message and
 * buttons straight from that map. show turns each button's action into a pending function on the
 * calling thread, then hands the prepared values to executeAppScriptsWorkers, which fills the
 * fragment and shows it once an activity is visible. dismiss acts on the same fragment instance
 * that show used.
 */
package com.prirero.android.appscripts.core.context.ui;

import androidx.annotation.VisibleForTesting;

import com.prirero.android.appscripts.core.context.JsAwareObject;
import com.prirero.android.appscripts.core.jscallback.AsFunction;
import com.prirero.android.fragments.AlertDialogFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.CouchTyper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsAlertDialog extends JsAwareObject {
  private static final long serialVersionUID = 6308487099722446879L;
  private AppHelper appHelper;
  private AlertDialogFragment adaptedAlertDialogFragment;
  private Map dialogData;

  public AppHelper getAppHelper() {
    // Falls back to the shared AppHelper instance unless a test has injected one.
    if (null == appHelper) {
      appHelper = AppHelper.INSTANCE;
    }

    return appHelper;
  }

  @VisibleForTesting
  public void setAppHelper(AppHelper appHelper) {
    this.appHelper = appHelper;
  }

  public void initializeDialog(Map dialogData) {
    this.dialogData = dialogData;
  }

  public void show() {
    // Title, message and button maps are built here, before the lambda is passed on, so the
    // deferred task only captures finished values.
    String dialogTitle = CouchTyper.toString(dialogData.get("title"));
    String dialogMessage = CouchTyper.toString(dialogData.get("message"));
    List<Map<String, Object>> buttons = new ArrayList<>();

    for (Map originButton : CouchTyper.<Map>toList(dialogData.get("buttons"))) {
      Map button = new HashMap();
      button.put("title", CouchTyper.toString(originButton.get("title")));
      // The action is cast to AsFunction, so any other non-null value fails here with
      // ClassCastException.
      button.put("appscript_action", toPendingFunction((AsFunction) originButton.get("action")));

      buttons.add(button);
    }

    executeAppScriptsWorkers(() -> {
      getAdaptedAlertDialogFragment().setButtons(buttons);
      getAdaptedAlertDialogFragment().setTitle(dialogTitle);
      getAdaptedAlertDialogFragment().setMessage(dialogMessage);

      //noinspection ResultOfMethodCallIgnored
      getAppHelper().onActivityVisible(manager ->
        getAdaptedAlertDialogFragment().show(manager, "alert_dialog"));
    });
  }

  public void dismiss() {
    getAdaptedAlertDialogFragment().dismiss();
  }

  private AlertDialogFragment getAdaptedAlertDialogFragment() {
    // Created once and then reused, so dismiss reaches the dialog that show displayed.
    if (adaptedAlertDialogFragment == null) {
      adaptedAlertDialogFragment = new AlertDialogFragment();
    }

    return adaptedAlertDialogFragment;
  }

  @VisibleForTesting
  public void setAdaptedAlertDialogFragment(AlertDialogFragment adaptedAlertDialogFragment) {
	this.adaptedAlertDialogFragment = adaptedAlertDialogFragment;
  }

}
