package com.prirero.android.models;

/**
 * The replication streams of an event. The id is the name used in flush requests
 * ("global", "personal", ...), and is also the replication id given to each replicator.
 */
public enum ReplStreamType {
    GLOBAL("global"),
    PERSONAL("personal"),
    SYNCSTREAM("syncstream"),
    UPSTREAM("upstream"),
    ON_DEMAND("on_demand"),
    UNKNOWN("unknown");

    public final String id;

    ReplStreamType(String id) {
        this.id = id;
    }

    /**
     * Matches the id (case-insensitive), or a replication id that ends with "-" + id. Anything else,
     * including null, gives UNKNOWN.
     */
    public static ReplStreamType from(String value) {
        if (value == null) {
            return UNKNOWN;
        }
        for (ReplStreamType type : values()) {
            if (type != UNKNOWN && type.id.equalsIgnoreCase(value)) {
                return type;
            }
        }
        for (ReplStreamType type : values()) {
            if (type != UNKNOWN && value.toLowerCase().endsWith("-" + type.id)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return id;
    }
}
