package com.prirero.android.helpers;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Objects;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs work once a given event is the active, loaded one. SyncFragment calls
 * {@link #informActiveEvent} when an event's home is shown; work queued for that event (matched by
 * event id and person id) then runs on the main thread. Work for the event that is already loaded
 * runs at once.
 */
public final class EventHelper {

    public interface OnActiveEventListener {
        void onActiveEvent(PrireRoEvent event);
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final List<Pending> pending = new ArrayList<>();
    private static String loadedEventId;
    private static String loadedPersonId;

    private EventHelper() {
    }

    public static void onActiveEvent(PrireRoEvent event, OnActiveEventListener listener) {
        onActiveEvent(event.getEventId(), event.getPersonId(), listener);
    }

    public static void onActiveEvent(String eventId, String personId, OnActiveEventListener listener) {
        mainHandler.post(() -> {
            PrireRoEvent active = PrireRoApplication.getInstance().getActiveEvent();
            if (active != null && matches(active, eventId, personId)
                    && Objects.equal(loadedEventId, active.getEventId())
                    && Objects.equal(loadedPersonId, active.getPersonId())) {
                listener.onActiveEvent(active);
            } else {
                pending.add(new Pending(eventId, personId, listener));
            }
        });
    }

    /** The event is now active and loaded: runs the work waiting for it. */
    public static void informActiveEvent(PrireRoEvent event) {
        if (event == null) {
            return;
        }
        mainHandler.post(() -> {
            loadedEventId = event.getEventId();
            loadedPersonId = event.getPersonId();
            List<Pending> ready = new ArrayList<>();
            for (Iterator<Pending> it = pending.iterator(); it.hasNext(); ) {
                Pending p = it.next();
                if (matches(event, p.eventId, p.personId)) {
                    ready.add(p);
                    it.remove();
                }
            }
            for (Pending p : ready) {
                p.listener.onActiveEvent(event);
            }
        });
    }

    private static boolean matches(PrireRoEvent event, String eventId, String personId) {
        return Objects.equal(event.getEventId(), eventId)
                && (personId == null || Objects.equal(event.getPersonId(), personId));
    }

    private static final class Pending {
        final String eventId;
        final String personId;
        final OnActiveEventListener listener;

        Pending(String eventId, String personId, OnActiveEventListener listener) {
            this.eventId = eventId;
            this.personId = personId;
            this.listener = listener;
        }
    }
}
