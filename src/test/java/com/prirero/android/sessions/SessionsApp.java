package com.prirero.android.sessions;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.models.AppScripts;
import com.prirero.android.navigation.NavApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Docs of this folder's tests (passed to NavApp.start) and small UI helpers. */
final class SessionsApp {
    private SessionsApp() {
    }

    /** A map from alternating keys and values. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static HashMap<String, Object> hashMap(Object... kv) {
        return new HashMap<>(map(kv));
    }

    static List<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** A design doc of this folder's own views (docs of fp_type "demo_session"). */
    static Map<String, Object> designDoc() {
        return map("_id", "_design/sessions", "language", "javascript", "views", map(
                "sessions", map("map", "function (doc) { if (doc.fp_type === 'demo_session') { emit(doc.start, doc); } }"),
                "conv", map("map", "function (doc) { if (doc.fp_type === 'mail' && doc.conversation_id === 'conv') { emit(doc.timestamp, doc); } }")));
    }

    static Map<String, Object> session(String id, String title, String location, int day, long start) {
        return map("_id", id, "fp_type", "demo_session", "title", title, "location", location, "day", "day" + day,
                "start", start, "end", start + 3600, "agenda_type", "regular");
    }

    /** A sessions nav with a page per day, a search template and a filter on the room. */
    static Map<String, Object> sessionsNav() {
        return map("_id", "nav_sessions_demo", "fp_type", "nav", "navtype", "sessionslist_nav", "title", "Sessions",
                "ds", map("type", "couch", "source", map("design_doc", "sessions", "view", "sessions")),
                "search", "{{title}}",
                "filters", list(map("title", "Room", "key", "{{location}}")),
                "render", map("type", "session2row_nav",
                        "mapping", map("title", "{{title}}", "subtitle", "{{location}}", "tag", "{{location}}", "agenda_type", "regular"),
                        "pagination", map("key", "{{day}}", "title", "Day {{key}}", "startpage_key", "day1")));
    }

    /** The event's appscripts doc gets this folder's scripts (group "sessions"), loaded as SyncFragment loads it. */
    @SuppressWarnings("unchecked")
    static void loadScripts(Map<String, Object> scripts) throws Exception {
        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();
        Map<String, Object> doc = db.get(Map.class, "appscripts");
        doc.put("sessions", scripts);
        db.update(doc);
        AppScripts.INSTANCE.setSources(db.get(Map.class, "appscripts"));
    }

    /**
     * The agenda's rows, as an app script answers them for a day's page: day 0 has a regular row,
     * a master with an inline row and a banner on page 0, then a page 1, then nothing; day 1 one
     * row. Rows are narrowed by params.filters (field/value) and params.search (in the title).
     */
    static final String AGENDA_SCRIPT = "function (ctx, params, callback) {"
            + " var p = params.page || {}; var day = Number(p.day), page = Number(p.page || 0); var rows = [];"
            + " if (day === 0 && page === 0) rows = ["
            + "  {id: 'a-key', type: 'regular', title: 'Agenda keynote', subtitle: 'Hall A', location: 'Hall A', actions: []},"
            + "  {id: 'a-track', type: 'master', title: 'Track block', location: 'Room 2', expanded: true, actions: [],"
            + "   inline_rows: [{id: 'a-talk', type: 'regular', title: 'Inline talk', actions: []}]},"
            + "  {id: 'a-banner', type: 'banner', title: 'Sponsor banner', location: 'Hall A', actions: [], next_page: {day: 0, page: 1}}];"
            + " else if (day === 0 && page === 1) rows = [{id: 'a-late', type: 'regular', title: 'Late session', location: 'Room 2', actions: [], next_page: {day: 0, page: 2}}];"
            + " else if (day === 1 && page === 0) rows = [{id: 'a-panel', type: 'regular', title: 'Day two panel', location: 'Hall A', actions: []}];"
            + " (params.filters || []).forEach(function (f) { rows = rows.filter(function (r) { for (var i = 0; i < f.value.length; i++) { if (String(f.value[i]) == r[f.field]) return true; } return false; }); });"
            + " if (params.search) rows = rows.filter(function (r) { return r.title.toLowerCase().indexOf(String(params.search).toLowerCase()) >= 0; });"
            + " callback(null, rows); }";

    static Map<String, Object> agendaNav() {
        List<Object> days = list(
                map("date", 1, "day_of_week", "Fri", "accessibility_text", "Friday 1", "enabled", true, "page", map("day", 0)),
                map("date", 2, "day_of_week", "Sat", "accessibility_text", "Saturday 2", "enabled", true, "page", map("day", 1)));
        return map("_id", "nav_agenda_demo", "fp_type", "nav", "navtype", "agenda_nav", "title", "Agenda",
                "calendar_ds", map("type", "enum", "source", map("selected_day_index", 0, "days", days)),
                "filters_ds", map("type", "enum", "source", list(map("label", "Room", "field", "location",
                        "options", list(map("label", "Hall A", "value", "Hall A"), map("label", "Room 2", "value", "Room 2"))))),
                "no_content", map("label", "agenda.no_content"),
                "no_results", map("label", "agenda.no_results"),
                "ds", map("type", "javascript", "source", map("path", "sessions/agenda"), "params", map(),
                        "reload_on", map("notifications", list("rows:update", "agenda:reload-slot"))));
    }

    /** A conversation nav on conversation conv (Alex p1 and Blake p2), its messages from the view conv. */
    static Map<String, Object> conversationNav(Map<String, Object> actions) {
        return map("_id", "nav_conv", "fp_type", "nav", "navtype", "conversation_nav", "title", "Chat", "chat_name", "Our chat",
                "ds", map("type", "couch", "source", map("design_doc", "sessions", "view", "conv"), "reload_on", map("fp_types", list("mail"))),
                "render", map("type", "messagerow_nav", "mapping", map("time", "{{timestamp}}")),
                "actions", actions);
    }

    /** The target that opens nav_conv with its context (as a conversation list row's target does). */
    static final String OPEN_CONV = "prirero://opennav?{\"_id\":\"nav_conv\",\"_ds_ctx\":{\"conversation_id\":\"conv\","
            + "\"participants\":{\"p1\":\"Alex Sample\",\"p2\":\"Blake Example\"}}}";

    /** A message of conv from Blake, not read yet. */
    static Map<String, Object> blakesMessage(String id, String body, long timestamp) {
        return map("_id", id, "fp_type", "mail", "type", "conversationmessage", "conversation_id", "conv", "fp_owner", "p2",
                "sender", "Blake Example", "body", body, "timestamp", timestamp, "status", "unread");
    }

    /** The first doc of the event database with fp_type and field == value, else null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> findDoc(PrireRoDatabase db, String fpType, String field, Object value) {
        try {
            com.couchbase.lite.QueryEnumerator rows = db.getDatabase().createAllDocumentsQuery().run();
            while (rows.hasNext()) {
                Map<String, Object> doc = rows.next().getDocument().getProperties();
                if (fpType.equals(doc.get("fp_type")) && value.equals(doc.get(field))) {
                    return doc;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return null;
    }

    /** A vote/comment nav on interactive session is-vote: comments through the node's API, anonymous, with a replier. */
    static Map<String, Object> voteNav() {
        return map("_id", "nav_vote", "fp_type", "nav", "navtype", "votecomment_nav", "title", "Vote", "interactive_session_doc_id", "is-vote");
    }

    static Map<String, Object> interactiveSession() {
        return map("_id", "is-vote", "fp_type", "interactivesession",
                "vote", map("title", "Was it useful?", "confirm", "info",
                        "values", list(map("value", 1, "label", "Yes"), map("value", 2, "label", "No"))),
                "comments", map("confirm", "info", "method", "api", "anonymous", true,
                        "repliers", map("ds", map("type", "enum", "source", list(map("pid", "p2", "label", "Blake Example"))),
                                "render", map("mapping", map("label", "{{label}}", "pid", "{{pid}}")))));
    }

    /** The docs of the node's event database with fp_type and field == value. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> nodeDocWith(String key, String fpType, String field, Object value) throws Exception {
        okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(nodeUrl() + "/dbnode-ev-demo2026/_all_docs?include_docs=true").header("X-Auth-Key", key).build()).execute();
        Map<String, Object> all = com.prirero.android.utils.ObjectMapperFactory.getObjectMapper().readValue(r.body().string(), Map.class);
        for (Map<String, Object> row : (List<Map<String, Object>>) all.get("rows")) {
            Map<String, Object> doc = (Map<String, Object>) row.get("doc");
            if (doc != null && fpType.equals(doc.get("fp_type")) && value.equals(doc.get(field))) {
                return doc;
            }
        }
        return null;
    }

    /** A new message nav whose audience is the event's people (the sample's persons view). */
    static Map<String, Object> newMessageNav() {
        String name = "{{fname}} {{lname}}";
        return map("_id", "nav_newmsg", "fp_type", "nav", "navtype", "newmessage_nav", "title", "New message",
                "ds", map("type", "couch", "source", map("design_doc", "sample", "view", "persons")),
                "render", map("mapping", map("pid", "{{_id}}", "search", name, "token", name, "name", name, "sender", name)));
    }

    static String nodeUrl() {
        return System.getProperty("prirero.ds.url").replace("/api/v1/", "/node");
    }

    /** The event guide (the node's PDF) as live slides of session live-session, whose polls open nav_vote on is-vote. */
    static Map<String, Object> liveSlidesNav() {
        Map<String, Object> vote = map("_id", "nav_vote", "fp_type", "nav", "navtype", "votecomment_nav", "title", "Vote");
        return map("_id", "nav_live_slides", "fp_type", "nav", "navtype", "document_nav", "title", "Live slides",
                "doc_location", nodeUrl() + "/dbnode-ev-demo2026/document-guide/guide.pdf",
                "slidesession", map("session_id", "live-session", "refresh_interval", 1),
                "live_polling", map("enabled", true, "nav", vote, "default_session_id", "is-vote"));
    }

    /** Writes doc to the node's event database (over its earlier revision). */
    @SuppressWarnings("unchecked")
    static void putNodeDoc(String key, Map<String, Object> doc) throws Exception {
        Map<String, Object> old = nodeDoc(key, (String) doc.get("_id"));
        if (old != null) {
            doc.put("_rev", old.get("_rev"));
        }
        String body = com.prirero.android.utils.ObjectMapperFactory.getObjectMapper().writeValueAsString(doc);
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(nodeUrl() + "/dbnode-ev-demo2026/" + doc.get("_id")).header("X-Auth-Key", key)
                .put(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), body)).build()).execute()) {
            if (!r.isSuccessful()) {
                throw new AssertionError("PUT " + doc.get("_id") + ": " + r.code());
            }
        }
    }

    /** A doc of the node's event database, or null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> nodeDoc(String key, String id) throws Exception {
        okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(nodeUrl() + "/dbnode-ev-demo2026/" + id).header("X-Auth-Key", key).build()).execute();
        return r.code() == 200 ? com.prirero.android.utils.ObjectMapperFactory.getObjectMapper().readValue(r.body().string(), Map.class) : null;
    }

    static MenuItem menuItem(PrireRoActivity activity, int id) {
        Menu menu = activity.getMainToolbar().getMenu();
        return menu.findItem(id);
    }

    /** The views under root that are instances of type. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /** As NavApp.await, also moving the main looper's clock on (delayed posts: debounces, polls). */
    static <T> T await(String what, Supplier<T> condition) {
        return NavApp.await(what, condition);
    }

    static void dump(View view) {
        if (view != null && Boolean.getBoolean("nav.log")) {
            System.out.println(NavApp.tree(view, ""));
        }
    }
}
