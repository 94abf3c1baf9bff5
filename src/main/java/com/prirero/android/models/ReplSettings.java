package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoDocument;

import java.io.Serializable;
import java.util.Map;

/**
 * The event's "replsettings" document: how the app replicates with the node (replication type,
 * repeat interval in seconds, batch size, whether removed documents are skipped, whether the rcouch
 * sync stream is used, and optional server filters per stream id).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReplSettings extends PrireRoDocument implements Serializable {
    private static final long serialVersionUID = -2851785190151359421L;

    public static final String DEFAULT_TYPE = "one_shot";
    public static final int DEFAULT_REPEAT_INTERVAL = 60;
    public static final int DEFAULT_BATCH_SIZE = 100;

    @JsonProperty("type")
    private String type;

    @JsonProperty("repeat_interval")
    private Integer repeatInterval;

    @JsonProperty("batch_size")
    private Integer batchSize;

    @JsonProperty("ignore_removed")
    private Boolean ignoreRemoved;

    @JsonProperty("rcouch_sync_enabled")
    private boolean rcouchSyncEnabled;

    @JsonProperty("filters")
    private Map<String, String> filters;

    public static ReplSettings newInstanceWithDefaultValues() {
        ReplSettings settings = new ReplSettings();
        settings.type = DEFAULT_TYPE;
        settings.repeatInterval = DEFAULT_REPEAT_INTERVAL;
        settings.batchSize = DEFAULT_BATCH_SIZE;
        settings.ignoreRemoved = true;
        return settings;
    }

    public String getType() {
        return type != null ? type : DEFAULT_TYPE;
    }

    /**
     * Always positive, since it bounds a random delay.
     */
    public int getRepeatInterval() {
        return repeatInterval != null && repeatInterval > 0 ? repeatInterval : DEFAULT_REPEAT_INTERVAL;
    }

    public Integer getBatchSize() {
        return batchSize != null && batchSize > 0 ? batchSize : DEFAULT_BATCH_SIZE;
    }

    public Boolean isIgnoreRemoved() {
        return ignoreRemoved == null || ignoreRemoved;
    }

    public boolean isRcouchSyncEnabled() {
        return rcouchSyncEnabled;
    }

    /**
     * The server filter ("design/filter") for a stream, or null.
     */
    public String getFilter(ReplStreamType streamType) {
        return filters != null && streamType != null ? filters.get(streamType.id) : null;
    }
}
