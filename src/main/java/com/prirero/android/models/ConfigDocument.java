/*
 * Configuration document bound by Jackson, with each feature described by a FunctionalityConfig
 * that pairs a DataSource with an enabled flag. Local-notification and on-demand-replication
 * loaders are built from those data sources through SourceLoader.forDataSource. The event time
 * zone is looked up from the "datesettings" map.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoDocument;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.ReloadTriggers;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeZone;

/**
 * Getter and setter autodetection is off, so only the annotated fields are bound; derived values
 * such as the time zone never reach JSON.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ConfigDocument extends PrireRoDocument {
    private static final long serialVersionUID = -3141141989781005546L;

    @JsonProperty("home")
    private FunctionalityConfig homeConfig;

    @JsonProperty("web_socket_enabled")
    private boolean webSocketEnabled;

    @JsonProperty("ondemand_replication")
    protected FunctionalityConfig mOnDemandReplicationData;

    @JsonProperty("local_notifications")
    protected FunctionalityConfig mLocalNotifications;

    @JsonProperty("datesettings")
    protected Map<String, Object> mDateSettings;

    @JsonProperty("fp_owner")
    protected String mOwner;

    /**
     * The default converts the millisecond constant to seconds, truncating any remainder (1500 ms
     * would give 1), and a JSON value replaces it.
     */
    @JsonProperty("requery_ds_interval")
    protected int mRequeryDsInterval = (int) TimeUnit.MILLISECONDS.toSeconds(ServiceManager.REQUERY_DS_INTERVAL_MILLIS);

    @JsonProperty("manifest")
    protected PrireRoEvent.EventManifest eventManifest;

    @JsonProperty("diagnostic_screen_disabled")
    protected boolean mDiagnosticScreenDisabled;

    @JsonIgnore
    public DateTimeZone getEventTimeZone() {
        // Returns null when there are no date settings or no "timezone" key. A non-string value
        // fails the cast, and Joda's forID rejects unknown ids with IllegalArgumentException.
        if (mDateSettings == null) return null;

        String timeZoneId = (String) mDateSettings.get("timezone");
        if (timeZoneId == null) return null;

        return DateTimeZone.forID(timeZoneId);
    }

    /**
     * Dereferences mLocalNotifications directly, so "local_notifications" must be present in the
     * document.
     */
    public ReloadTriggers getLocalNotificationsReloadTriggers() {
        return mLocalNotifications.getDataSource().getReloadTriggers();
    }

    public boolean isLocalNotificationsEnabled() {
        // Requires both that the section is present and that its "enabled" flag is true.
        return (mLocalNotifications != null && mLocalNotifications.getEnabled());
    }

    public SourceLoader getLocalNotificationsSourceLoader() {
        return SourceLoader.forDataSource(mLocalNotifications.getDataSource(), "localNotifications");
    }

    public boolean isOnDemandReplicationEnabled() {
        // Presence of the section alone counts as enabled; its "enabled" flag is not consulted
        // here.
        return mOnDemandReplicationData != null;
    }

    public SourceLoader getOnDemandReplicationSourceLoader() {
        // Like the reload-trigger getter, this assumes the section is present.
        return SourceLoader.forDataSource(mOnDemandReplicationData.getDataSource(), "onDemandReplication");
    }

    public String getOwner() {
        return mOwner;
    }

    public int getRequeryDsInterval() {
        return mRequeryDsInterval;
    }

    public FunctionalityConfig getHomeConfig() {
        return homeConfig;
    }

    public boolean isWebSocketEnabled() {
        return webSocketEnabled;
    }

    public PrireRoEvent.EventManifest getEventManifest() {
        return eventManifest;
    }

    public void setEventManifest(PrireRoEvent.EventManifest eventManifest) {
        this.eventManifest = eventManifest;
    }

    public static class FunctionalityConfig implements Serializable {
        private static final long serialVersionUID = -6840134866081181123L;

        @JsonProperty("ds")
        protected DataSource mDataSource;

        /**
         * False when the key is absent, so a config without "enabled" is off.
         */
        @JsonProperty("enabled")
        protected boolean mEnabled = false;

        public DataSource getDataSource() {
            return mDataSource;
        }

        public boolean getEnabled() {
            return mEnabled;
        }
    }
}
