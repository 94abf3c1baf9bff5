/*
 * Turns the parameters of a nativecalendar uri into a calendar insert intent and starts it from
 * the current activity. Title, description and location default to empty text and all_day to
 * false; start and end go through toMillis and are put only when they give a time. The intent
 * waits until an activity is visible, and a device with no calendar app only logs a warning.
 */
package com.prirero.android.functions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.CalendarContract;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.CouchTyper;

import org.joda.time.DateTime;

import java.util.Map;

import timber.log.Timber;

/**
 * prirero://nativecalendar?{"title", "description", "location", "start", "end", "all_day"}: opens
 * the device's calendar with a new entry filled in, for the user to save. Times are ISO-8601 texts
 * or epoch milliseconds.
 */
public class AddToCalendarFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment frg) {
        Map<String, Object> params = getParameters();
        if (params == null) {
            Timber.w("%s: no calendar entry given", mUri);
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, CouchTyper.toString(params.get("title"), ""))
                .putExtra(CalendarContract.Events.DESCRIPTION, CouchTyper.toString(params.get("description"), ""))
                .putExtra(CalendarContract.Events.EVENT_LOCATION, CouchTyper.toString(params.get("location"), ""))
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, CouchTyper.toBoolean(params.get("all_day"), false));
        Long start = toMillis(params.get("start"));
        Long end = toMillis(params.get("end"));
        // An absent or unreadable time leaves that extra out of the intent.
        if (start != null) intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, (long) start);
        if (end != null) intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (long) end);
        AppHelper.INSTANCE.onActivityVisible(fm -> {
            try {
                FragmentActivity activity = PrireRoApplication.getInstance().getCurrentActivity();
                if (activity != null) activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Timber.w(e, "No calendar app");
            }
        });
    }

    /**
     * Numbers are cut to long (12.7 gives 12). Text is trimmed and tried first as epoch
     * milliseconds, so " 42 " gives 42, then as an ISO-8601 time through Joda's DateTime.parse.
     * Empty text gives null, and so does text neither can read, the latter with a warning.
     */
    static Long toMillis(Object value) {
        if (value == null) return null;
        if (value instanceof Number) return ((Number) value).longValue();
        String text = value.toString().trim();
        if (text.isEmpty()) return null;
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException notANumber) {
            try {
                return DateTime.parse(text).getMillis();
            } catch (IllegalArgumentException e) {
                Timber.w("Not a time: %s", text);
                return null;
            }
        }
    }
}
