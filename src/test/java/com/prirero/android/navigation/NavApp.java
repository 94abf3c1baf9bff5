package com.prirero.android.navigation;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.StandIn;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.fragments.SpotManNavFragment;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.ActivatedPerson;
import com.prirero.android.models.EventDocument;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.SpotManNavDoc;
import com.prirero.android.models.navdoc.BottomNavDoc;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;

import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Starts the app from its launcher activity, then makes the stand-in's sample event demo2026 active
 * the way the app does for an installed event (PrireRoApplication.setActiveEvent with an event whose
 * device database holds the sample docs, written through PrireRoDatabase), and shows its home and
 * menu as SyncFragment does once an event is loaded.
 */
public final class NavApp {
    public static final String SAMPLE = "stubs/server/sample/";

    /** The activity started last (see finish). */
    private static org.robolectric.android.controller.ActivityController<PrireRoActivity> started;

    private NavApp() {
    }

    /**
     * Ends the activity started last, as the system does when the app closes. Tests of one class
     * share the JVM, and an activity left running still hears the app's broadcasts: it would run
     * each prirero:// function of the next test a second time.
     */
    public static void finish() {
        if (started != null) {
            started.pause().stop().destroy();
            started = null;
            idle();
        }
    }

    public static PrireRoActivity start(Map<String, Object>... extraDocs) throws Exception {
        if (Boolean.getBoolean("nav.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            if (timber.log.Timber.treeCount() == 0) {
                timber.log.Timber.plant(new timber.log.Timber.DebugTree());
            }
        }
        // The device's id (a Robolectric device has none; the crash reporter reads it).
        android.provider.Settings.Secure.putString(PrireRoApplication.getInstance().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
        StandIn.pointAppAtStandIn();
        started = Robolectric.buildActivity(PrireRoActivity.class).setup();
        PrireRoActivity activity = started.get();
        idle();
        activateSampleEvent(extraDocs);
        return activity;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> sampleDocs() throws Exception {
        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        List<Map<String, Object>> docs = new ArrayList<>();
        for (String name : new String[] {"docs-core.json", "docs-i18n.json", "docs-navs.json"}) {
            // ${NODE_URL} made the node's URL, as the stand-in does.
            String json = new String(java.nio.file.Files.readAllBytes(new File(SAMPLE + name).toPath()), java.nio.charset.StandardCharsets.UTF_8)
                    .replace("${NODE_URL}", System.getProperty("prirero.ds.url", "http://10.233.0.2/api/v1/").replace("/api/v1/", "/node"));
            Map<String, Object> file = mapper.readValue(json, new TypeReference<Map<String, Object>>() {});
            docs.addAll((List<Map<String, Object>>) file.get("docs"));
        }
        Map<String, Object> directory = mapper.readValue(new File(SAMPLE + "directory.json"), new TypeReference<Map<String, Object>>() {});
        for (Map<String, Object> p : (List<Map<String, Object>>) directory.get("people")) {
            Map<String, Object> person = new HashMap<>();
            person.put("_id", p.get("pid"));
            person.put("fp_type", "person");
            for (String key : new String[] {"fname", "lname", "email", "company", "position"}) {
                person.put(key, p.get(key) == null ? "" : p.get(key));
            }
            docs.add(person);
        }
        return docs;
    }

    public static PrireRoEvent activateSampleEvent(Map<String, Object>... extraDocs) throws Exception {
        PrireRoApplication app = PrireRoApplication.getInstance();
        PrireRoEvent event = new PrireRoEvent();
        event.setEventId("demo2026");
        event.setPersonId("p1");
        // An installed event holds the node's auth key from its activation.
        event.setServerAuthKey("sample-auth-key");
        event.setNodeUrl(System.getProperty("prirero.ds.url", "http://10.233.0.2/api/v1/").replace("/api/v1/", "/node"));
        // The installed event is recorded in the device's MeDoc, as ActivateEventTask does.
        MeDoc meDoc = MeDoc.getMeDocSync();
        meDoc.putEvent(event);
        meDoc.save().blockingAwait();
        PrireRoDatabase db = app.getDeviceServer().openDatabase(PrireRoApi.getEventLocalDatabaseName(event), true);
        List<Map<String, Object>> docs = sampleDocs();
        for (Map<String, Object> extra : extraDocs) {
            docs.add(extra);
        }
        for (Map<String, Object> doc : docs) {
            doc.remove("_attachments");
            try {
                db.create(doc);
            } catch (com.prirero.android.api.exceptions.DatabaseOperationException alreadyThere) {
                // written by an earlier test of this run (the device's databases outlive a test)
            }
        }
        event.setDeviceDatabase(db);
        event.setInitialLoadCompleted(true);
        event.setConfigDoc(db.get(ConfigDocument.class, "config"));
        event.setSpotManDoc(db.get(SpotManNavDoc.class, "nav_spotman"));
        event.setTranslationDocument(db.get(Map.class, "i18n"));
        event.setEventDoc(db.get(EventDocument.class, "demo2026"));
        event.setActivatedPerson(ActivatedPerson.newInstance(db.get(Map.class, "p1")));
        for (Map<String, Object> extra : extraDocs) {
            if ("nav_navigation_bar".equals(extra.get("_id"))) {
                event.setBottomNavDoc(db.get(BottomNavDoc.class, "nav_navigation_bar"));
            }
        }
        app.setActiveEvent(event);
        // As ReloadThemeTask does.
        ThemeHelper.getInstance().loadEventTheme(new EventTheme(db.get(JsonNode.class, "theme"), false));
        return event;
    }

    /** Home and menu, as SyncFragment.onHomeFragmentLoaded puts them. */
    public static NavFragment showHome(PrireRoActivity activity, String homeId) throws Exception {
        NavDoc homeDoc = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase().get(NavDoc.class, homeId);
        NavFragment home = NavFragment.createNavFragment(homeDoc);
        home.setOwnToolbar(false);
        SpotManNavFragment spotMan = new SpotManNavFragment();
        FragmentManager fm = activity.getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        // The screen in the sync container (here the landing page) makes way, as SyncFragment does.
        Fragment sync = fm.findFragmentById(R.id.sync_container);
        if (sync != null) {
            ft.remove(sync);
        }
        ft
                .add(R.id.home_container, home, "home")
                .add(R.id.menu_container, spotMan, "spotman")
                .commitNowAllowingStateLoss();
        PrireRoApplication.getInstance().setSpotManNavFragment(spotMan);
        idle();
        return home;
    }

    /** The active event's ids, template values, scripts and settings, as SyncFragment sets them once the event is loaded. */
    @SuppressWarnings("unchecked")
    public static void loadEvent() throws Exception {
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        com.prirero.android.appscripts.core.context.AsEvent.eid = event.getEventId();
        com.prirero.android.appscripts.core.context.AsEvent.pid = event.getPersonId();
        RenderValues.addGlobalMappings();
        event.setSettingsDocument(com.prirero.android.models.SettingsDocument.newInstance(event.getDeviceDatabase().get(Map.class, "settings")));
        com.prirero.android.models.AppScripts.INSTANCE.setSources(event.getDeviceDatabase().get(Map.class, "appscripts"));
    }

    /** Taps the side menu's row that shows the title, as the user does. */
    public static void tapMenu(PrireRoActivity activity, String title) {
        View menu = activity.findViewById(R.id.menu_container);
        await("menu row " + title, () -> find(menu, title)).performClick();
        idle();
    }

    /** Sends a target the way rows and buttons do. */
    public static void run(String target) {
        NavEventsUtils.runAction(target);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a script "FOLDER/NAME" to the active event's appscripts doc and loads it, as SyncFragment does. */
    @SuppressWarnings("unchecked")
    public static PrireRoDatabase withScript(String folder, String name, String source) throws Exception {
        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();
        Map<String, Object> scripts = db.get(Map.class, "appscripts");
        Map<String, Object> mine = scripts.get(folder) instanceof Map ? (Map<String, Object>) scripts.get(folder) : new HashMap<>();
        mine.put(name, source);
        scripts.put(folder, mine);
        db.update(scripts);
        com.prirero.android.models.AppScripts.INSTANCE.setSources(db.get(Map.class, "appscripts"));
        return db;
    }

    /** The document, or null while it is missing. */
    public static Map<?, ?> get(PrireRoDatabase db, String id) {
        try {
            return db.get(Map.class, id);
        } catch (Exception missing) {
            return null;
        }
    }

    /** Runs the main looper until the condition gives a non-null, non-false value; fails after 60 s (a busy machine is slow). */
    public static <T> T await(String what, Supplier<T> condition) {
        return await(what, 60000, condition);
    }

    /** await, failing after the given time. */
    public static <T> T await(String what, long millis, Supplier<T> condition) {
        T value = poll(millis, condition);
        if (value == null) {
            throw new AssertionError("Timed out waiting for " + what);
        }
        return value;
    }

    /**
     * The tests' one wait: runs the main looper, its clock moving on 100 ms a round so that the app's
     * delayed steps (such as the sync's 2 s retry) come due, until the condition gives a non-null,
     * non-false value; null when the time is up.
     */
    public static <T> T poll(long millis, Supplier<T> condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Fragment top(PrireRoActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        int n = fm.getBackStackEntryCount();
        return n == 0 ? null : fm.findFragmentByTag(fm.getBackStackEntryAt(n - 1).getName());
    }

    public static Fragment awaitTop(PrireRoActivity activity, String tag) {
        return await("fragment " + tag, () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isResumed() && f.getView() != null ? f : null;
        });
    }

    /** The texts shown under a view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static String tree(View view, String indent) {
        StringBuilder sb = new StringBuilder(indent + view.getClass().getSimpleName()
                + (view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "")
                + (view.getVisibility() == View.VISIBLE ? "" : " (vis " + view.getVisibility() + ")")
                + (view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : "") + "\n");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(tree(((ViewGroup) view).getChildAt(i), indent + "  "));
            }
        }
        return sb.toString();
    }

    /** The clickable row (or view) that shows the text. */
    public static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            View v = view;
            while (v != null && !v.hasOnClickListeners()) {
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            return v != null ? v : view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static boolean shows(View view, String text) {
        for (String t : texts(view)) {
            if (t.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The text view that shows exactly the text. */
    public static TextView label(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = label(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The plain colour of a view's background (a ripple's content), 0 when it has none. */
    public static int colour(View view) {
        Drawable background = view.getBackground();
        if (background instanceof RippleDrawable && ((RippleDrawable) background).getNumberOfLayers() > 0) {
            background = ((RippleDrawable) background).getDrawable(0);
        }
        if (background instanceof ColorDrawable) {
            return ((ColorDrawable) background).getColor();
        }
        if (background instanceof GradientDrawable && ((GradientDrawable) background).getColor() != null) {
            return ((GradientDrawable) background).getColor().getDefaultColor();
        }
        return 0;
    }

    /** The view whose opaque colour is drawn under the middle of the view (the view itself or one drawn before it), or null. */
    public static View backdrop(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View[] found = new View[1];
        drawnUnder(view.getRootView(), view, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2, found);
        return found[0];
    }

    /** Walks the views in drawing order until the target; true once it is reached. */
    private static boolean drawnUnder(View v, View target, int x, int y, View[] found) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        if (x >= at[0] && x < at[0] + v.getWidth() && y >= at[1] && y < at[1] + v.getHeight() && Color.alpha(colour(v)) == 255) {
            found[0] = v;
        }
        if (v == target) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (drawnUnder(((ViewGroup) v).getChildAt(i), target, x, y, found)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a text reads on what is drawn under it: a contrast ratio of at least 4.5:1 (WCAG's for text). */
    public static boolean readable(TextView text) {
        View under = backdrop(text);
        if (under == null) {
            return false;
        }
        int back = colour(under);
        int fore = text.getCurrentTextColor();
        float a = Color.alpha(fore) / 255f;
        double l1 = luminance(Color.red(fore) * a + Color.red(back) * (1 - a), Color.green(fore) * a + Color.green(back) * (1 - a),
                Color.blue(fore) * a + Color.blue(back) * (1 - a));
        double l2 = luminance(Color.red(back), Color.green(back), Color.blue(back));
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05) >= 4.5;
    }

    private static double luminance(double r, double g, double b) {
        double[] c = {r / 255, g / 255, b / 255};
        for (int i = 0; i < 3; i++) {
            c[i] = c[i] <= 0.03928 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
        }
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    /** A document written as JSON with ' for " (\\' for an escaped quote inside a string). */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> doc(String json) throws Exception {
        return ObjectMapperFactory.getObjectMapper().readValue(json.replace('\'', '"'), HashMap.class);
    }

    /** Sends a target given as an object ({'method':..., 'params':{...}}), as bottom tabs do. */
    public static void runObject(String json) throws Exception {
        NavEventsUtils.runEvent(new HashMap<>(doc(json)));
        idle();
    }

    /** The node's auth key of the sample's Alex (ABC123456) from the stand-in, for the node API calls. */
    public static String useNodeAuthKey() throws Exception {
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(event.getNodeUrl() + "/api/v1/eid/demo2026/activation-auth")
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), "{\"code\":\"ABC123456\"}"))
                .build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            Map<?, ?> body = ObjectMapperFactory.getObjectMapper().readValue(response.body().string(), Map.class);
            event.setServerAuthKey((String) body.get("auth_key"));
        }
        // The node URL and ids that templates read ({{cloudinstanceurl}}, {{eid}}), as SyncFragment sets them.
        RenderValues.addGlobalMappings();
        return event.getServerAuthKey();
    }

    /**
     * showHome, once the event list that the start shows when the device already holds events (an
     * earlier test's, in the same JVM) has closed, as it closes when an event is opened from it.
     */
    public static NavFragment home(PrireRoActivity activity, String homeId) throws Exception {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment events = fm.findFragmentByTag("events");
        if (events != null) {
            fm.beginTransaction().remove(events).commitNowAllowingStateLoss();
        }
        return showHome(activity, homeId);
    }
}
