package com.prirero.android.foundation;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.StandIn;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.utils.ObjectMapperFactory;

import org.robolectric.Robolectric;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared steps of the foundation tests: the app's start, waiting for background work, an event. */
final class Foundation {
    private Foundation() {
    }

    /** Starts the app as the launcher does (application from the manifest, then the launcher activity). */
    static PrireRoActivity startApp() {
        StandIn.pointAppAtStandIn();
        PrireRoActivity activity = Robolectric.buildActivity(PrireRoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        NavApp.await(what, condition::getAsBoolean);
    }

    /** An event as the activation stores it (eid, pid, node), not installed on the device. */
    static PrireRoEvent event(String eid, String pid) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("eid", eid);
        json.put("pid", pid);
        json.put("cloudinstance", System.getProperty("prirero.ds.url", "").replaceFirst("/api/v1/?$", "/node"));
        return ObjectMapperFactory.getObjectMapper().convertValue(json, PrireRoEvent.class);
    }
}
