/*
 * Builds the URLs and names the app uses to reach an event's node server, its node and device
 * databases, and the on-device server. It also derives the device database password. Most node API
 * URLs start from one of two private builders, one fed by the event's node API URL and one by a
 * bare node URL and event id, and each endpoint method appends its own path. Database names join a
 * fixed prefix to the event id, or to a local key taken from the cached MeDoc.
 */
package com.prirero.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.PrireRoLog;

import java.util.UUID;

/**
 * Central class to house node and Final Platform API URLs.
 *
 */
public final class PrireRoApi {

    private PrireRoApi() {
    }

    /**
     * Each constant holds the wire string it matches. fromString scans the values in order and
     * returns Unknown for any string with no match, including null. Example: "person_photo" gives
     * PersonPhoto.
     */
    public enum FpType {
        FlushWebViewPool("flushwebviewspool"),
        LocalNotification("local_notification"),
        NavDocument("nav"),
        Person("person"),
        PersonPhoto("person_photo"),
        Unknown("");

        public String fpType;

        FpType(String fpType) {
            this.fpType = fpType;
        }

        public static FpType fromString(String fpType) {
            for (FpType nextType : FpType.values()) {
                if (nextType.fpType.equals(fpType)) {
                    return nextType;
                }
            }
            return Unknown;
        }

    }

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    protected static final String TAG = PrireRoApi.class.getSimpleName();

    // web socket
    public static String getNodeWebSocketUrl(final PrireRoEvent prireRoEvent) {
        StringBuilder urlBuilder = new StringBuilder().append(prireRoEvent.getNodeApiUrl())
                                                      .append("websockets?")
           .append("source=nativeApp")
           .append("&eid=").append(prireRoEvent.getEventId())
           .append("&pid=").append(prireRoEvent.getPersonId());
        return urlBuilder.toString();
    }

    public static String getDeviceDatabasePassword() {
        // The password seed lives in the private "boot" preferences under key "s". Only a call
        // that finds it absent creates and stores one, so later calls derive the same password.
        SharedPreferences bootPrefs = mApp.getSharedPreferences("boot", Context.MODE_PRIVATE);
        String hash = bootPrefs.getString("s", null);

        try {
            if (hash == null) {
                // A new random UUID string is hex-encoded character by character with two
                // lowercase digits per character, so its 36 characters give 72 hex digits. commit
                // writes the seed synchronously before it is used.
                final String uuid = UUID.randomUUID().toString();
                final String name = new String(uuid.getBytes(), "UTF-8");
                final byte[] bytes = name.getBytes();
                final StringBuilder hex = new StringBuilder();
                for (final byte b : bytes) {
                    hex.append(String.format("%02x", b & 0xff));
                }
                hash = hex.toString();
                bootPrefs.edit().putString("s", hash).commit();
            }

            final char[] data = hash.toCharArray();
            final byte[] out = new byte[data.length / 2];
            final String[] bytes = new String[2];
            // Decodes the hex back to the UUID text. Even indexes hold the high digit, and each
            // odd index completes a pair that is parsed as one byte. UUID characters are ASCII, so
            // every pair stays within Byte's range.
            for (int i = 0, j = 0; i < data.length; i++) {

                String tmp = hash.substring(i, i + 1);
                if (i % 2 == 0) {
                    bytes[0] = tmp;
                }
                else {
                    bytes[1] = tmp;
                    out[j++] = Byte.parseByte(bytes[0] + bytes[1], 16);
                }
            }
            final String decoded = new String(out, "UTF-8");
            // The decoded UUID splits on hyphens into five blocks, which are returned in the order
            // 2, 4, 1, 3, 0. Example: "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee" becomes
            // "cccc-eeeeeeeeeeee-bbbb-dddd-aaaaaaaa".
            final String[] uuidBlocks = decoded.split("-");

            // reorder the uuid blocks

            return uuidBlocks[2] + "-" + uuidBlocks[4] + "-" + uuidBlocks[1] + "-" + uuidBlocks[3] + "-" + uuidBlocks[0];
        } catch (Exception e) {
            // Any failure, such as a stored seed that does not decode to five hyphen-separated
            // blocks, is logged and yields null instead of a password.
            PrireRoLog.e(TAG, "Unable to locate device database password!");
            return null;
        }
    }

    public static String getDeviceDatabaseNameUpstream(PrireRoEvent prireRoEvent) {
        return (prireRoEvent == null) ? null : "dbdev-evinq-" + prireRoEvent.getEventId();
    }

    public static String getEventLocalDatabaseName(PrireRoEvent prireRoEvent) {
        // Resolves the event's local key through the cached MeDoc, then prefixes it with
        // "dbdev-ev-".
        return getEventLocalDatabaseName(getEventLocalDatabaseKey(prireRoEvent));
    }


    public static String getEventLocalDatabaseKey(PrireRoEvent prireRoEvent) {
        return MeDoc.getCachedMeDocument().getEventLocalDatabaseKey(prireRoEvent);
    }

    public static String getEventLocalDatabaseName(String databaseKey) {
        return "dbdev-ev-" + databaseKey;
    }

    public static String getLocalDeviceServerUrl() {
        PrireRoServer deviceServer = mApp.getDeviceServer();
        // Plain HTTP base of the device server with no trailing slash; getEventLocalDatabaseUrl
        // adds the slash before the database name.
        return "http://" + deviceServer.getHost() + ":" + deviceServer.getPort();
    }

    public static String getEventLocalDatabaseUrl(PrireRoEvent prireRoEvent) {
        return getLocalDeviceServerUrl() + "/" + getEventLocalDatabaseName(prireRoEvent);
    }

    public static String getNodeDatabaseUrl(PrireRoEvent prireRoEvent) {
        if (prireRoEvent == null) {
            return null;
        }
        if (prireRoEvent.isRcouchSyncEnabled()) {
            return prireRoEvent.getNodeUrl() + "/_db/dbnode-ev-" + prireRoEvent.getEventId();
        }
        else {
            return prireRoEvent.getNodeUrl() + "/dbnode-ev-" + prireRoEvent.getEventId();
        }
    }

    /**
     * Builds the URL of the node's incoming database for the event.
     *
     * @param prireRoEvent the event
     *
     * @return the URL, or null if the event is null
     */
    public static String getIncomingDatabaseName(PrireRoEvent prireRoEvent) {
        if (prireRoEvent == null) {
            return null;
        }
        // Same layout as getNodeDatabaseUrl, but for the "dbnode-evinq-" database.
        if (prireRoEvent.isRcouchSyncEnabled()) {
            return prireRoEvent.getNodeUrl() + "/_db/dbnode-evinq-" + prireRoEvent.getEventId();
        }
        else {
            return prireRoEvent.getNodeUrl() + "/dbnode-evinq-" + prireRoEvent.getEventId();
        }
    }

    @Nullable
    public static String getNodeApiEventUrl(PrireRoEvent event) {
        StringBuilder urlBuilderInner = getNodeApiEventUrlInner(event);
        return (urlBuilderInner == null) ? null : urlBuilderInner.toString();
    }

    @Nullable
    public static String getNodeApiEventUrl(String nodeUrl, String eventId) {
        StringBuilder urlBuilderInner = getNodeApiEventUrlInner(nodeUrl, eventId);
        return (urlBuilderInner == null) ? null : urlBuilderInner.toString();
    }

    @Nullable
    private static StringBuilder getNodeApiEventUrlInner(PrireRoEvent event) {
        // Uses the event's node API URL as given and appends "eid/<id>" directly, so that URL must
        // supply its own trailing separator. Returns null for a null event.
        return (event == null) ? null : new StringBuilder().append(event.getNodeApiUrl())
                                                           .append("eid/")
                                                           .append(event.getEventId());
    }

    @Nullable
    private static StringBuilder getNodeApiEventUrlInner(String nodeUrl, String eventId) {
        return (nodeUrl == null || eventId == null) ? null
                : new StringBuilder().append(nodeUrl).append("/api/v1/eid/").append(
                eventId);
    }

    public static String getActivateOnNodeByFullCodeUrl(String nodeUrl, String eventId) {
        // Callers must pass a non-null node URL and event id, because the inner builder's result
        // is appended to without a null check.
        return getNodeApiEventUrlInner(nodeUrl, eventId).append("/activation").toString();
    }

    public static String getActivateAuthUrl(String nodeUrl, String eventId) {
        return getNodeApiEventUrlInner(nodeUrl, eventId).append("/activation-auth").toString();
    }

    public static String getNodeAppScriptUrl(PrireRoEvent event, String scriptFileName) {
        // The event must be non-null for the same reason. Example: script "a.js" gives "<node API
        // URL>eid/<id>/appscripts/a.js".
        return getNodeApiEventUrlInner(event).append("/appscripts/")
                                             .append(scriptFileName)
                                             .toString();
    }

    public static String getNodeVersionUrl(PrireRoEvent prireRoEvent) {
        return prireRoEvent.getNodeApiUrl() + "nodeidentity";
    }

    public static String getNotificationUrl(PrireRoEvent event, String notificationId) {
        // A null notification id returns null before the event is used.
        if (notificationId == null) {
            return null;
        }
        return getNodeApiEventUrlInner(event).append("/push_notifications/")
                                             .append(notificationId)
                                             .toString();
    }

    public static String getOthersMeetingScheduleUrl(PrireRoEvent event) {
        return getNodeApiEventUrlInner(event).append("/appointment/busyslots").toString();
    }

    public static String getValidateNodeWithAppManifestUrl(PrireRoEvent event) {
        return getNodeApiEventUrlInner(event).append("/manifest").toString();
    }

    public static String getValidateNodeWithAppManifestUrl(String nodeUrl, String eventId) {
        return getNodeApiEventUrlInner(nodeUrl, eventId).append("/manifest").toString();
    }

    public static String getQuestionsUrl(PrireRoEvent event) {
        return getNodeApiEventUrlInner(event).append("/tagcloud/cloudentry").toString();
    }

    public static String getVotingUrl(PrireRoEvent event) {
        return getNodeApiEventUrlInner(event).append("/voting/votingballot").toString();
    }
}
