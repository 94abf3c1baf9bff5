/*
 * Turns the parameters of a nativeaddressbook uri into a contacts insert intent and starts it from
 * the current activity. Each field is read as text, and empty ones are left out of the intent by
 * putIfPresent. The intent is started once an activity is visible, and a device with no app for it
 * only logs a warning.
 */
package com.prirero.android.functions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.ContactsContract;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.CouchTyper;

import java.util.Map;

import timber.log.Timber;

/**
 * prirero://nativeaddressbook?{"fname", "lname", "email", "phone", "company", "position"}: opens
 * the device's contacts with a new contact filled in, for the user to save.
 */
public class AddContactFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment frg) {
        Map<String, Object> params = getParameters();
        if (params == null) {
            Timber.w("%s: no contact given", mUri);
            return;
        }
        // First and last name are joined with a space, dropping missing or empty parts: {"fname":
        // "Ada"} gives "Ada", and neither part gives "", which putIfPresent then skips.
        String name = Joiner.on(' ').skipNulls().join(
                Strings.emptyToNull(CouchTyper.toString(params.get("fname"), null)),
                Strings.emptyToNull(CouchTyper.toString(params.get("lname"), null)));
        final Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION)
                .setType(ContactsContract.RawContacts.CONTENT_TYPE);
        putIfPresent(intent, ContactsContract.Intents.Insert.NAME, name);
        putIfPresent(intent, ContactsContract.Intents.Insert.EMAIL, CouchTyper.toString(params.get("email"), null));
        putIfPresent(intent, ContactsContract.Intents.Insert.PHONE, CouchTyper.toString(params.get("phone"), null));
        putIfPresent(intent, ContactsContract.Intents.Insert.COMPANY, CouchTyper.toString(params.get("company"), null));
        putIfPresent(intent, ContactsContract.Intents.Insert.JOB_TITLE, CouchTyper.toString(params.get("position"), null));
        // startActivity runs later, when an activity is visible, on whichever activity is current
        // then rather than on the given fragment.
        AppHelper.INSTANCE.onActivityVisible(fm -> {
            try {
                FragmentActivity activity = PrireRoApplication.getInstance().getCurrentActivity();
                if (activity != null) activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Timber.w(e, "No contacts app");
            }
        });
    }

    /**
     * Adds the extra only for non-empty text, so a missing field puts no extra at all.
     */
    private static void putIfPresent(Intent intent, String key, String value) {
        if (!Strings.isNullOrEmpty(value)) {
            intent.putExtra(key, value);
        }
    }
}
