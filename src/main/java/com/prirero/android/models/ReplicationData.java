/*
 * Builds the replication properties for one stream of an event, with Jackson leaving out null
 * fields. Every factory goes through create, which picks the direction from the stream type and
 * chooses how documents are selected. Explicit document ids win over the stream's server filter,
 * and a filter is sent with the person and event ids as query parameters. The stream type is kept
 * outside the serialized form, and isValid uses it to reject on-demand replications that have no
 * ids.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.prirero.android.api.PrireRoApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The properties of one replication between the event's device database and the node, in the
 * form Couchbase Lite's Manager.getReplicator(Map) reads (source, target, continuous, doc_ids,
 * filter, query_params). UPSTREAM pushes to the node's incoming database; the other streams
 * pull from the node's event database. PERSONAL is filtered to the activated person.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReplicationData {

    public enum ReplicationType {
        CONTINUOUS("continuous", true),
        ONE_SHOT("one_shot", false);

        private final String name;
        private final boolean continuous;

        ReplicationType(String name, boolean continuous) {
            this.name = name;
            this.continuous = continuous;
        }

        public boolean isContinuous() {
            return continuous;
        }

        /**
         * Unknown or null values give ONE_SHOT.
         */
        public static ReplicationType fromString(String value) {
            for (ReplicationType type : values()) {
                // Both comparisons ignore case, so "continuous" and "CONTINUOUS" both match; a
                // null value matches nothing and falls through to ONE_SHOT.
                if (type.name.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return ONE_SHOT;
        }
    }

    @JsonProperty("source")
    private String source;

    @JsonProperty("target")
    private String target;

    @JsonProperty("continuous")
    private boolean continuous;

    @JsonProperty("doc_ids")
    private List<String> docIds;

    @JsonProperty("filter")
    private String filter;

    @JsonProperty("query_params")
    private Map<String, Object> queryParams;

    /**
     * Not serialized; kept so isValid can apply the on-demand rule.
     */
    @JsonIgnore
    private ReplStreamType streamType;

    public static ReplicationData forStreamType(ReplSettings settings, ReplStreamType streamType, PrireRoEvent event) {
        // With null settings the type is null and so ONE_SHOT, which gives a non-continuous
        // replication.
        return create(settings, streamType, null, event, ReplicationType.fromString(settings != null ? settings.getType() : null).isContinuous());
    }

    /**
     * A one-shot replication of the given documents on the stream's direction.
     */
    public static ReplicationData forStreamTypeAndDocIds(ReplSettings settings, ReplStreamType streamType, Set<String> docIds, PrireRoEvent event) {
        // Always one-shot, whatever the settings' replication type is.
        return create(settings, streamType, docIds, event, false);
    }

    /**
     * A one-shot pull (or push for UPSTREAM) of the given documents.
     */
    public static ReplicationData forDocIds(ReplSettings settings, ReplStreamType streamType, Set<String> docIds, PrireRoEvent event) {
        // A null stream becomes ON_DEMAND, which isValid only accepts when ids are given.
        return create(settings, streamType == null ? ReplStreamType.ON_DEMAND : streamType, docIds, event, false);
    }

    private static ReplicationData create(ReplSettings settings, ReplStreamType streamType, Set<String> docIds,
                                          PrireRoEvent event, boolean continuous) {
        ReplicationData data = new ReplicationData();
        data.streamType = streamType;
        // Returns with a null source and target, which isValid rejects, so callers must check
        // isValid before using the result.
        if (event == null || streamType == null || streamType == ReplStreamType.UNKNOWN) {
            return data;
        }
        String local = PrireRoApi.getEventLocalDatabaseName(event);
        // UPSTREAM pushes from the local database to the incoming one; every other stream pulls
        // from the node into the local database.
        if (streamType == ReplStreamType.UPSTREAM) {
            data.source = local;
            data.target = PrireRoApi.getIncomingDatabaseName(event);
        } else {
            data.source = PrireRoApi.getNodeDatabaseUrl(event);
            data.target = local;
        }
        // ON_DEMAND is never continuous, even when the settings type is "continuous".
        data.continuous = continuous && streamType != ReplStreamType.ON_DEMAND;
        // Ids take precedence: with ids {"a","b"} and a filter configured, only doc_ids ["a","b"]
        // is set and the filter is dropped.
        if (docIds != null && !docIds.isEmpty()) {
            data.docIds = new ArrayList<>(docIds);
        } else if (settings != null && settings.getFilter(streamType) != null) {
            data.filter = settings.getFilter(streamType);
            // The filter receives the activated person and the event, so PERSONAL can be limited
            // to that person.
            data.queryParams = new HashMap<>();
            data.queryParams.put("pid", event.getPersonId());
            data.queryParams.put("eid", event.getEventId());
        }
        return data;
    }

    /**
     * Valid when both ends are known; an on-demand replication also needs document ids.
     */
    @JsonIgnore
    public boolean isValid() {
        if (Strings.isNullOrEmpty(source) || Strings.isNullOrEmpty(target)) {
            return false;
        }
        // For example, forDocIds with a null stream and an empty id set gives ON_DEMAND with no
        // ids and no filter, so the result is invalid.
        return streamType != ReplStreamType.ON_DEMAND || (docIds != null && !docIds.isEmpty());
    }

    @JsonIgnore
    public ReplStreamType getStreamType() {
        return streamType;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public boolean isContinuous() {
        return continuous;
    }

    public List<String> getDocIds() {
        return docIds;
    }
}
