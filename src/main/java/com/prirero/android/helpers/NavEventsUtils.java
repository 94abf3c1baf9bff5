/*
 * Turns navigation events and action strings into local broadcasts. Each target is first rendered
 * as a Mustache template with the given RenderValues and then sent as the "target" extra of an
 * EXECUTE_PRIRERO_FUNCTION intent. The overloads without a Context use the application instance,
 * and those without RenderValues use an empty one. A HashMap variant sends its data unrendered
 * under "target_object".
 */
package com.prirero.android.helpers;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.NavEvent;
import com.prirero.android.utils.RenderValues;

import java.util.HashMap;
import java.util.List;

public class NavEventsUtils {
    private NavEventsUtils() {}

    /**
     * A null list does nothing. A null eventType matches every event; otherwise only events of
     * that type run, in list order.
     */
    public static void runEvents(List<NavEvent> events, NavEvent.NavEventType eventType, RenderValues renderValues, Context context) {
        if (events == null)
            return;
        for (NavEvent navEvent : events) {
            if (eventType == null || navEvent.getType() == eventType)
                runEvent(renderValues, context, navEvent.getTarget());
        }
    }

    public static void runEvents(List<NavEvent> events, RenderValues renderValues, Context context) {
        runEvents(events, null, renderValues, context);
    }

    public static void runEvents(List<NavEvent> events, NavEvent.NavEventType eventType, RenderValues renderValues) {
        runEvents(events, eventType, renderValues, PrireRoApplication.getInstance());
    }

    public static void runEvent(RenderValues renderValues, Context context, String target) {
        // A template that fails to render yields "", which is still broadcast.
        String actionToExecute = MustacheHelper.execute(target, renderValues);

        Intent executeFunctionIntent = new Intent("com.prirero.android.EXECUTE_PRIRERO_FUNCTION");
        executeFunctionIntent.putExtra("target", actionToExecute);

        // LocalBroadcastManager delivers the intent only to receivers registered in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(executeFunctionIntent);
    }

    public static void runAction(String target) {
        runAction(target, new RenderValues());
    }

    public static void runAction(String target, RenderValues renderValues) {
        runEvent(renderValues, PrireRoApplication.getInstance(), target);
    }

    public static void runEvent(HashMap eventData) {
        Intent executeFunctionIntent = new Intent("com.prirero.android.EXECUTE_PRIRERO_FUNCTION");
        // The map is sent as a Serializable extra without any Mustache rendering.
        executeFunctionIntent.putExtra("target_object", eventData);

        LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).sendBroadcast(executeFunctionIntent);
    }

    public static void runActions(List<String> actions) {
        runActions(actions, new RenderValues(), PrireRoApplication.getInstance());
    }

    /**
     * A null list does nothing; each target is rendered separately with the same renderValues and
     * sent in list order.
     */
    public static void runActions(List<String> targets, RenderValues renderValues, Context context) {
        if (targets == null)
            return;
        for(String target : targets) {
            runEvent(renderValues, context, target);
        }
    }
}
