/*
 * Helpers for the event list tests: reset and fill the app's MeDoc, call the DS and node over
 * HTTP, start the activity, and find fragments, rows and texts in its views. A test calls
 * emptyMeDoc first, because MeDoc outlives a test, then adds accounts or events, then starts the
 * activity. It then polls with waitFor while looking up rows. The blocking calls make each store
 * finish before the next step reads it.
 */
package com.prirero.android.eventlist;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.StandIn;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.navigation.NavApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The start of the app against the stand-in servers, with the accounts and events kept in MeDoc. */
final class EventListApp {
    /**
     * Must be set as a system property; NODE_URL calls replace on it when the class loads.
     */
    static final String DS_URL = System.getProperty("prirero.ds.url");
    static final String NODE_URL = DS_URL.replace("/api/v1/", "/node");
    static final String PASSWORD = "Sample-Pass-2026";

    private EventListApp() {
    }

    /** Points the app at the stand-in and empties the MeDoc (its instance outlives a test). */
    static MeDoc emptyMeDoc() {
        // Points the app at the servers before MeDoc is read and saved.
        StandIn.pointAppAtStandIn();
        MeDoc meDoc = MeDoc.get().blockingGet();
        meDoc.getAccounts().clear();
        meDoc.getEvents().clear();
        meDoc.setLastEventKey(null);
        meDoc.save().blockingAwait();
        return meDoc;
    }

    /** Signs the person in on the stand-in DS and keeps the account as the app does after sign-in. */
    static String addAccount(MeDoc meDoc, String email) throws Exception {
        // The JSON is built by concatenation, so the email must not contain quotes.
        String body = post(DS_URL + "account/signin", "{\"email\":\"" + email + "\",\"password\":\"" + PASSWORD + "\"}", null);
        // The body starts with the status and a space, e.g. "200 {...\"token\":\"abc\"...}" yields
        // "abc". If no token is present, replaceAll leaves the whole body unchanged.
        String token = body.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        meDoc.storeAccountLogin(email, token).blockingAwait();
        return token;
    }

    /** An installed event, kept as ActivateByCodeTask and ActivateEventTask keep it (no last event). */
    static PrireRoEvent addInstalledEvent(MeDoc meDoc, String code, String personId, String stage) throws Exception {
        // Asks the node to activate "demo2026" with the code; the auth_key is pulled from the
        // answer the same way as the sign-in token.
        String body = post(NODE_URL + "/api/v1/eid/demo2026/activation-auth", "{\"code\":\"" + code + "\"}", null);
        PrireRoEvent event = new PrireRoEvent();
        event.setServerAuthKey(body.replaceAll(".*\"auth_key\":\"([^\"]+)\".*", "$1"));
        event.setNodeUrl(NODE_URL);
        event.setEventId("demo2026");
        event.setPersonId(personId);
        event.setActcode(code);
        // The short code is the code's first three characters, e.g. "ABC654321" gives "ABC", so
        // codes need at least three.
        event.setShortcode(code.substring(0, 3));
        event.setStage(stage);
        // The event's local database, named from the event by PrireRoApi, is opened before the
        // event goes into MeDoc.
        PrireRoApplication.getInstance().getDeviceServer().openDatabase(PrireRoApi.getEventLocalDatabaseName(event), true);
        meDoc.putEvent(event);
        meDoc.save().blockingAwait();
        return event;
    }

    /**
     * Returns the status code, a space and the body, e.g. "401 {...}", which lets callers test the
     * status with startsWith. The auth header is sent only when a key is given.
     */
    static String post(String url, String json, String authKey) throws Exception {
        Request.Builder request = new Request.Builder().url(url).post(RequestBody.create(MediaType.parse("application/json"), json));
        if (authKey != null) {
            request.header("X-Auth-Key", authKey);
        }
        // try-with-resources closes the response after the body is read.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.code() + " " + response.body().string();
        }
    }

    static String get(String url, String authKey) throws Exception {
        Request.Builder request = new Request.Builder().url(url);
        if (authKey != null) {
            request.header("X-Auth-Key", authKey);
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.code() + " " + response.body().string();
        }
    }

    static PrireRoActivity start() {
        // A device has an ANDROID_ID (error reports read it).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "e7e1157000000007");
        // setup() drives the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(PrireRoActivity.class).setup().get();
    }

    static void idle() {
        // Advances the main looper's clock by 20 ms and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // True only when NavApp.poll gives a result before the timeout; null from poll means it
        // timed out.
        return NavApp.poll(timeoutMillis, condition::getAsBoolean) != null;
    }

    static EventListFragment eventList(PrireRoActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // isAdded skips fragments no longer attached; the first match wins.
            if (fragment instanceof EventListFragment && fragment.isAdded()) {
                return (EventListFragment) fragment;
            }
        }
        return null;
    }

    static <T> T fragmentOf(PrireRoActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The list's row (a child of the recycler view) showing this text, or null. */
    static View row(PrireRoActivity activity, String text) {
        EventListFragment list = eventList(activity);
        if (list == null || list.getView() == null) {
            return null;
        }
        RecyclerView recycler = list.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (findText(recycler.getChildAt(i), text) != null) {
                return recycler.getChildAt(i);
            }
        }
        return null;
    }

    static TextView findText(View view, String text) {
        // A depth-first search; isShown needs the view and all of its ancestors to be visible, so
        // hidden text is never matched.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
