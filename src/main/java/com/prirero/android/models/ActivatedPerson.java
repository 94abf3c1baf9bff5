/*
 * Models an activated person document that is built from a loosely typed map. newInstance reads
 * each known key through a typed lookup helper, which falls back to a default when the key is
 * missing, null or of the wrong type, and keeps the source map itself as the document's map
 * representation. Getters expose the typed fields, while the auth key and private key setters
 * write only into that map. updateInstance merges new values into an existing instance's map and
 * builds a fresh instance from the result. Jackson annotations bind the same fields for JSON,
 * skipping unknown properties and the raw map.
 */
package com.prirero.android.models;

import androidx.annotation.VisibleForTesting;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoDocument;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ActivatedPerson extends PrireRoDocument {

    @JsonProperty("do_not_track")
    private boolean doNotTrack;
    @JsonProperty("email")
    private String email;
    @JsonProperty("fname")
    private String fName;
    @JsonProperty("lname")
    private String lName;
    @JsonProperty("fp_status")
    private String fpStatus;
    @JsonProperty("fp_vault")
    private String fpVault;
    @JsonProperty("_ext")
    private Map<String, Object> activatedPersonExtensionsMap;
    /**
     * Holds the very map given to newInstance, not a copy, so writes through the key setters are
     * visible to whoever else holds that map; it is excluded from JSON binding.
     */
    @JsonIgnore
    private Map<String, Object> activatedPersonMap;

    private ActivatedPerson() {
    }

    /**
     * Any key missing or null in the map takes its default, so every string field except the
     * inherited revision ends up non-null; revision stays null when _rev is absent.
     */
    public static ActivatedPerson newInstance(final Map map) {

        final ActivatedPerson activatedPerson = new ActivatedPerson();

        activatedPerson.id = getStringValueOrDefault(map, "_id", "");
        activatedPerson.revision = getStringValueOrDefault(map, "_rev", null);
        activatedPerson.fName = getStringValueOrDefault(map, "fname", "");
        activatedPerson.fpStatus = getStringValueOrDefault(map, "fp_status", "");
        activatedPerson.fpVault = getStringValueOrDefault(map, "fp_vault", "");
        activatedPerson.lName = getStringValueOrDefault(map, "lname", "");
        activatedPerson.doNotTrack = getBooleanValueOrDefault(map, "do_not_track", false);
        activatedPerson.email = getStringValueOrDefault(map, "email", "");
        activatedPerson.activatedPersonExtensionsMap = getMapValueOrDefault(map, "_ext", new HashMap<String, Object>());

        // Stored after the typed reads, so later writes to this map change mapRepresentation but
        // not the typed fields already copied out of it.
        activatedPerson.setActivatedPersonMap(map);

        return activatedPerson;
    }

    @VisibleForTesting
    public static String getStringValueOrDefault(Map map, Object key, String def) {
        String value;
        if (!map.containsKey(key) || map.get(key) == null) {
            value = def;
        } else {
            value = String.valueOf(map.get(key));
        }

        return value;
    }

    @VisibleForTesting
    public static Boolean getBooleanValueOrDefault(Map map, Object key, Boolean def) {
        Boolean value;
        try {
            if (!map.containsKey(key) || map.get(key) == null) {
                value = def;
            } else {
                value = (Boolean) map.get(key);
            }
        } catch (ClassCastException cce) {
            value = def;
            Timber.w(cce);
        }

        return value;
    }

    @VisibleForTesting
    public static Map getMapValueOrDefault(Map map, Object key, Map def) {
        Map value;
        try {
            if (!map.containsKey(key) || map.get(key) == null) {
                value = def;
            } else {
                value = (Map) map.get(key);
            }
        } catch (ClassCastException cce) {
            value = def;
            Timber.w(cce);
        }

        return value;
    }

    /**
     * Keys in values overwrite existing ones and other keys are kept: fname "A" and email "x",
     * merged with fname "B", give fname "B" and email "x". The merge writes into the existing
     * instance's own map, so that map shows the new values while the old instance's typed fields
     * keep the old ones.
     */
    public static ActivatedPerson updateInstance(ActivatedPerson documentToUpdate, Map values) throws NullPointerException {
        if (documentToUpdate == null || values == null) {
            throw new NullPointerException("documentToUpdate or values are NULL");
        }

        Map<String, Object> updatedValuesMap = documentToUpdate.mapRepresentation();
        updatedValuesMap.putAll(values);

        return newInstance(updatedValuesMap);
    }

    public Map<String, Object> mapRepresentation() {
        return activatedPersonMap;
    }

    public boolean isDoNotTrack() {
        return doNotTrack;
    }

    public String getEmail() {
        return email;
    }

    public String getFName() {
        return fName;
    }

    public String getFpStatus() {
        return fpStatus;
    }

    public String getFpVault() {
        return fpVault;
    }

    public String getLName() {
        return lName;
    }

    public void setActivatedPersonExtensionsMap(Map activatedPersonExtensionsMap) {
        this.activatedPersonExtensionsMap = activatedPersonExtensionsMap;
    }

    public Map<String, Object> getActivatedPersonExtensionsMap() {
        return activatedPersonExtensionsMap;
    }

    /**
     * Writes only into the map representation; there is no typed field or getter for this key, and
     * the value is carried forward by updateInstance.
     */
    public void setServerAuthKey(String authKey) {
        activatedPersonMap.put("auth_key", authKey);
    }

    public void setPrivateKey(String privateKey) {
        activatedPersonMap.put("private_key", privateKey);
    }

    public void setActivatedPersonMap(Map activatedPersonMap) {
        this.activatedPersonMap = activatedPersonMap;
    }
}
