/*
 * Script-facing context for the active event. It exposes identifiers held in static fields and
 * lazily built sub-objects. It also covers analytics tracking, in-app notification broadcasts,
 * event removal, parent-event navigation, online-only replication and websocket signals. The
 * identifier fields and the shared object are static, so every AsEvent instance sees the same
 * values. Asynchronous methods run their work inside executeAppScriptsWorkers, whose lambda
 * returns the argument array for the script callback: an error map alone, or null followed by a
 * result. Event-dependent methods read the application's current event on each call through
 * getActiveEvent.
 */
package com.prirero.android.appscripts.core.context;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.function.Supplier;
import com.google.common.collect.ImmutableMap;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.intents.InAppNotificationIntent;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.JsObjectAdapter;
import com.prirero.android.appscripts.core.context.cache.AsCaches;
import com.prirero.android.appscripts.core.jscallback.AsFunction;
import com.prirero.android.dialogs.SimpleDialog;
import com.prirero.android.helpers.CollectionHelper;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.tasks.RemoveEventTask;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.analytics.AnalyticManager;
import com.prirero.android.utils.analytics.events.CustomEvent;
import com.prirero.android.utils.websockets.WebSocketManager;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AsEvent extends JsAwareObject {

    private static final String TAG = AsEvent.class.getSimpleName();

    private JsObjectAdapter<AsInternationalization> i18n;
    private JsObjectAdapter<AsDatabase> db;
    private JsObjectAdapter<AsCaches> caches;
    private JsObjectAdapter<AsUi> ui;
    private JsObjectAdapter<AsLock> lock;
    private JsObjectAdapter<AsNode> node;
    private JsObjectAdapter<AsLocalNotifications> localNotifications;
    private JsObjectAdapter<AsDatetime> datetime;
    private JsObjectAdapter<AsActPax> actPax;
    private JsObjectAdapter<AsSettings> settings;
    private JsObjectAdapter<AsMustache> mustache;
    private JsObjectAdapter<AsEventInvitations> invitations;
    private static final long serialVersionUID = -6392418988346946772L;
    /**
     * One object held across all instances. The first supplier passed to getShared creates it, and
     * it stays until cleanShared clears it.
     */
    private static Object shared;

    /**
     * These identifiers are public static and are not assigned in this class. The getters below
     * return whatever they hold, or null before assignment.
     */
    public static String eid;
    public static String appeid;
    public static String uuid;
    public static String actcode;
    public static String shortcode;
    public static String pid;

    /**
     * Created on first access and cached per instance, the same lazy pattern the other sub-object
     * getters below follow.
     */
    public JsObjectAdapter<AsCaches> getCaches() throws IllegalAccessException, InstantiationException,
            InvocationTargetException {
        if (caches == null) {
            caches = getJsEngine().newObject(AsCaches.class);
        }
        return caches;
    }

    /**
     * Runs the removal task on the current active event. Only after the task reports success, and
     * after the base onSuccess runs, does it show a dialog using the "title" and "body" entries of
     * removalMessage.
     */
    public void revokeAccess(final Map removalMessage) throws IllegalAccessException, InstantiationException,
            InvocationTargetException {
        new RemoveEventTask.RemoveEventAndResetUiTask() {

            @Override
            protected void onSuccess(final Boolean removedEvent) {
                super.onSuccess(removedEvent);

                final String title = CouchTyper.toString(removalMessage.get("title"));
                final String body = CouchTyper.toString(removalMessage.get("body"));

                // show dialog
                new SimpleDialog().showSelf(title, body);
            }
        }.safelyExecute(getActiveEvent());
    }

    /**
     * Returns false without sending anything when the name is null or empty, or the attributes are
     * null. For example, track("open", {"screen":"home"}) sends a CustomEvent with
     * {"screen":"home"} and returns true.
     */
    public boolean track(String eventName, Map attributes) {
        boolean success = false;
        if (isTrackCompliant(eventName, attributes)) {
            JSONObject customAttributes = new JSONObject();
            for (Object key : attributes.keySet()) {
                Object value = attributes.get(key);
                try {
                    // Keys are cast to String. If JSONObject.put rejects a value, such as a
                    // non-finite number, the whole call returns false and no event is queued.
                    customAttributes.put((String) key, value);
                } catch (JSONException e) {
                    PrireRoLog.w(TAG, "track - json exception: " + e.toString());
                    return false;
                }
            }
            // Analytics services are started on demand, so tracking works even before they were
            // started elsewhere.
            if (!AnalyticManager.getInstance().isAllServicesStarted()) {
                AnalyticManager.getInstance().startServices(PrireRoApplication.getInstance().getApplicationContext());
            }

            AnalyticManager.getInstance().add(new CustomEvent(eventName, customAttributes));
            success = true;
        }

        return success;
    }

    private boolean isTrackCompliant(String eventName, Map attributes) {
        if (eventName == null || eventName.isEmpty()) {
            PrireRoLog.w(TAG, "track - message is NULL or empty!");
            return false;
        }
        if (attributes == null) {
            PrireRoLog.w(TAG, "track - properties are null!");
            return false;
        }
        return true;
    }


    public JsObjectAdapter<AsSettings> getSettings() throws IllegalAccessException, InstantiationException,
            InvocationTargetException {
        if (settings == null) {
            settings = getJsEngine().newObject(AsSettings.class);
        }
        return settings;
    }

    public JsObjectAdapter<AsActPax> getActPax() throws IllegalAccessException, InstantiationException,
            InvocationTargetException {
        if (actPax == null) {
            actPax = getJsEngine().newObject(AsActPax.class);
        }
        return actPax;
    }

    public JsObjectAdapter<AsDatabase> getDb() throws IllegalAccessException, InstantiationException,
            InvocationTargetException {
        if (db == null) {
            db = getJsEngine().newObject(AsDatabase.class);
        }
        return db;
    }

    public JsObjectAdapter<AsUi> getUi() throws IllegalAccessException, InstantiationException,
            InvocationTargetException {
        if (ui == null) {
            ui = getJsEngine().newObject(AsUi.class);
        }
        return ui;
    }

    /**
     * Unlike the other getters, this is not cached: each access returns a new AsLock adapter.
     */
    public JsObjectAdapter<AsLock> getLock() throws IllegalAccessException, InstantiationException,
            InvocationTargetException {
        return getJsEngine().newObject(AsLock.class);
    }

    public JsObjectAdapter<AsDatetime> getDatetime() throws IllegalAccessException, InstantiationException,
            InvocationTargetException {
        if (datetime == null) {
            datetime = getJsEngine().newObject(AsDatetime.class);
        }
        return datetime;
    }

    public JsObjectAdapter<AsInternationalization> getI18n() throws IllegalAccessException, InstantiationException,
            InvocationTargetException {
        if (i18n == null) {
            i18n = getJsEngine().newObject(AsInternationalization.class);
        }
        return i18n;
    }

    public JsObjectAdapter<AsNode> getNode() throws IllegalAccessException, InstantiationException,
            InvocationTargetException {
        if (node == null) {
            node = getJsEngine().newObject(AsNode.class);
        }
        return node;
    }

    public JsObjectAdapter<AsLocalNotifications> getLocalNotifications() throws IllegalAccessException,
            InstantiationException, InvocationTargetException {
        if (localNotifications == null) {
            localNotifications = getJsEngine().newObject(AsLocalNotifications.class);
        }
        return localNotifications;
    }

    /**
     * A null payload becomes an empty map. The payload is copied into a new HashMap for the intent
     * and sent as a local broadcast inside the app process.
     */
    public void sendInAppNotification(String title, Map payload) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(PrireRoApplication.getInstance());
        localBroadcastManager.sendBroadcast(new InAppNotificationIntent(title,
                new HashMap<String, Object>(CollectionHelper.nullToEmpty(payload))));
    }

    public JsObjectAdapter<AsMustache> getMustache() throws IllegalAccessException, InstantiationException,
            InvocationTargetException {
        if (mustache == null) {
            mustache = getJsEngine().newObject(AsMustache.class);
        }
        return mustache;
    }

    public JsObjectAdapter<AsEventInvitations> getInvitations() throws IllegalAccessException, InstantiationException,
            InvocationTargetException {
        if (invitations == null) {
            invitations = getJsEngine().newObject(AsEventInvitations.class);
        }
        return invitations;
    }

    /**
     * Later calls ignore their supplier and return the stored object under an unchecked cast.
     * Callers must therefore expect the type of the first stored object, or the use site fails
     * with ClassCastException.
     */
    public
    @NonNull
    <T> T getShared(Supplier<T> objectProvider) {
        if (shared == null) {
            shared = objectProvider.get();
        }

        //noinspection unchecked
        return (T) shared;
    }

    /**
     * After this, the next getShared call runs its supplier again.
     */
    public static void cleanShared() {
        shared = null;
    }

    public String getEid() {
        return eid;
    }

    public String getAppeid() {
        return appeid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getActcode() {
        return actcode;
    }

    public String getShortcode() {
        return shortcode;
    }

    public String getPid() {
        return pid;
    }

    /**
     * Replies with an error map for "No active event", "No parent event" or "Parent event not
     * installed", checked in that order. When several cached events share the parent ID, the first
     * is activated by its actcode, and the reply is an empty array with neither error nor result.
     */
    public void openParentEvent(AsFunction function) {
        executeAppScriptsWorkers(() -> {
            if (getActiveEvent() == null) {
                return toArray(toErrorMap("No active event"));
            }

            String parentEventId = null;
            if (getActiveEvent().getEventDoc().getParentEvent() != null) {
                parentEventId = getActiveEvent().getEventDoc().getParentEvent();
            }

            if (parentEventId == null) {
                return toArray(toErrorMap("No parent event"));
            }

            MeDoc meDoc = MeDoc.getCachedMeDocument();
            PrireRoEvent parentEvent = null;
            if (!meDoc.getEventsByEventId(parentEventId).isEmpty()) {
                parentEvent = meDoc.getEventsByEventId(parentEventId).get(0);
            }

            if (parentEvent == null) {
                return toArray(toErrorMap("Parent event not installed"));
            }

            AsApp.activate(parentEvent.getActcode());

            return toArray();
        }, function);
    }

    /**
     * True only when an active event exists and its initial load has not completed; with no active
     * event it is false.
     */
    public boolean getIsUsingInstantActivation() {
        PrireRoEvent activeEvent = getActiveEvent();
        return activeEvent != null && !activeEvent.isInitialLoadCompleted();
    }

    public boolean getIsInOnlineOnlyMode() {
        PrireRoEvent activeEvent = getActiveEvent();
        return activeEvent != null && activeEvent.isOnlineOnly();
    }

    /**
     * Requires an active event. It stores the flag on that event, saves MeDoc asynchronously, and
     * then notifies ServiceManager so services can react to the change.
     */
    public void replicate(@NonNull boolean replicate) {
        getActiveEvent().setReplicateInOnlineOnly(replicate);
        MeDoc.getAndSaveAsync();

        ServiceManager.getInstance().onOnlineOnlyChanged();
    }

    /**
     * Unlike openParentEvent, this only checks that the parent ID appears among the cached MeDoc
     * events and activates nothing.
     */
    public boolean isParentEventActivated() {
        if (getActiveEvent() == null) {
            return false;
        }

        String parentEventId = getActiveEvent().getEventDoc().getParentEvent();

        if (parentEventId == null) {
            return false;
        }

        MeDoc meDoc = MeDoc.getCachedMeDocument();

        return !meDoc.getEventsByEventId(parentEventId).isEmpty();
    }

    public void addSignalListener(String signal, String handlerPath, @NonNull AsFunction function) {
        executeAppScriptsWorkers(() -> {
            // The tag joins signal and path, so "chat" with "scripts/onChat.js" gives
            // "chat/scripts/onChat.js". removeSignalListener builds the same tag.
            String tag = signal + "/" + handlerPath;

            WebSocketManager.getInstance().addAppWebSocketListener(
                    new WebSocketManager.AppWebSocketListener(tag, signal) {
                        @Override
                        protected void onSignalReceived(Map params) {
                            AppScriptInfo appScriptInfo = new AppScriptInfo();
                            appScriptInfo.setJsPath(handlerPath);
                            appScriptInfo.setParams(params);

                            // Each received signal runs the handler script with the signal params.
                            // Its result and error are discarded, so the script caller learns
                            // nothing of handler failures.
                            AsExecutor.getInstance().runScript(appScriptInfo, new AsExecutor.Listener() {

                                @Override
                                public void onResult(String jsonResult) {
                                }

                                @Override
                                public void onError(String error) {

                                }
                            });
                        }
                    }
            );

            // The callback receives {"ok": "true"}, with the string "true", once the listener has
            // been added.
            return toArray(null, ImmutableMap.of("ok", "true"));
        }, function);
    }

    public void removeSignalListener(String signal, String handlerPath, @NonNull AsFunction function) {
        executeAppScriptsWorkers(() -> {
            String tag = signal + "/" + handlerPath;
            // The listener passed here is a new instance carrying the same tag and signal; this
            // class keeps no reference to the one registered earlier.
            WebSocketManager.getInstance().removeAppWebSocketListener(
                    new WebSocketManager.AppWebSocketListener(tag, signal)
            );

            return toArray(null, ImmutableMap.of("ok", "true"));
        }, function);
    }

    public void sendSignal(Map data, @NonNull AsFunction function) {
        executeAppScriptsWorkers(() -> {
            // The data map is forwarded unchanged, and the {"ok": "true"} reply follows as soon as
            // sendSignal returns without throwing.
            WebSocketManager.getInstance().sendSignal(data);
            return toArray(null, ImmutableMap.of("ok", "true"));
        }, function);
    }

    /**
     * May return null when no event is active; callers above either check for this or assume an
     * event exists.
     */
    private PrireRoEvent getActiveEvent() {
        return getApp().getActiveEvent();
    }
}
