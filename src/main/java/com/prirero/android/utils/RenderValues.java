package com.prirero.android.utils;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.ActivatedPerson;
import com.prirero.android.models.PrireRoEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The values a Mustache template is rendered with. Each new instance starts with the global
 * mappings of the active event (see {@link #addGlobalMappings()}): {@code eid}, {@code pid},
 * {@code cloudinstanceurl}, the mappings added with {@link #addGlobalMapping}, such as
 * {@code settings}, and the activated person under {@code actpax} (its {@code _ext} map holds the
 * person extensions). Values given to the instance override the global ones.
 */
public class RenderValues extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public static final String EVENT_ID = "eid";
    public static final String PERSON_ID = "pid";
    public static final String CLOUD_INSTANCE_URL = "cloudinstanceurl";
    public static final String ACTIVATED_PERSON = "actpax";
    public static final String PERSON_EXTENSIONS = "_ext";

    private static final Map<String, Object> globalMappings = new ConcurrentHashMap<>();
    private static final Map<String, Object> activatedPersonExtensions = new ConcurrentHashMap<>();
    private static volatile Map<String, Object> activatedPerson;

    public RenderValues() {
        putGlobals();
    }

    public RenderValues(Map<String, ?> values) {
        putGlobals();
        if (values != null) {
            putAll(values);
        }
    }

    private void putGlobals() {
        putAll(globalMappings);
        Map<String, Object> person = activatedPerson;
        if (person != null || !activatedPersonExtensions.isEmpty()) {
            Map<String, Object> personValues = person == null ? new HashMap<>() : new HashMap<>(person);
            Object ext = personValues.get(PERSON_EXTENSIONS);
            Map<String, Object> extensions = new HashMap<>();
            if (ext instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) ext).entrySet()) {
                    extensions.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
            extensions.putAll(activatedPersonExtensions);
            personValues.put(PERSON_EXTENSIONS, extensions);
            put(ACTIVATED_PERSON, personValues);
        }
    }

    /**
     * Sets the active event's ids and node url as global mappings. Without an active event nothing
     * changes.
     */
    public static void addGlobalMappings() {
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        if (event == null) {
            return;
        }
        addGlobalMapping(EVENT_ID, event.getEventId());
        addGlobalMapping(PERSON_ID, event.getPersonId());
        addGlobalMapping(CLOUD_INSTANCE_URL, event.getNodeUrl());
    }

    /** A null value removes the mapping. */
    public static void addGlobalMapping(String key, Object value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            globalMappings.remove(key);
        } else {
            globalMappings.put(key, value);
        }
    }

    public static void setActivatedPerson(ActivatedPerson person) {
        activatedPerson = person == null ? null : person.mapRepresentation();
    }

    /** A null value removes the extension. */
    public static void addActivatedPersonExtensionMapping(String extensionName, Object value) {
        if (extensionName == null) {
            return;
        }
        if (value == null) {
            activatedPersonExtensions.remove(extensionName);
        } else {
            activatedPersonExtensions.put(extensionName, value);
        }
    }

    /** Forgets everything of the previous event: global mappings, person and extensions. */
    public static void clearGlobalMappingsAndActivatedPersonExtension() {
        globalMappings.clear();
        activatedPersonExtensions.clear();
        activatedPerson = null;
    }
}
