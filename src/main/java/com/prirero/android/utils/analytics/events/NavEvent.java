/*
 * Times a navigation screen: a timed event whose identity is the NavFragment instance it was built
 * from, so AnalyticManager runs one timer per fragment. Its NavProperty is filled at construction
 * from the fragment's nav document and the current network state. The fragment later adds data
 * source details and load time. Each setter below casts getProperty() to NavProperty, which holds
 * while the property set in initProperty is not replaced by another type.
 */
package com.prirero.android.utils.analytics.events;

import androidx.annotation.VisibleForTesting;

import com.google.common.base.Objects;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.utils.analytics.properties.AnalyticEventProperty;
import com.prirero.android.utils.analytics.properties.NavProperty;

import timber.log.Timber;

public class NavEvent extends TimedEvent {
    private static final String NAV_EVT_TYPE = "nav_evt";

    private int navFragmentInstanceHashCode; //identifies the fragment for equals() and hashCode()
    private NavDoc navDocument;
    /**
     * Set by onDsLoadStart; 0 until then.
     */
    private long dsLoadStartTimestamp;

    public NavEvent(NavFragment navFragment) {
        super(NAV_EVT_TYPE);
        // The document is read once here; a later change needs setNavDocument and another
        // initProperty call.
        this.navDocument = navFragment.getNavDoc();
        this.navFragmentInstanceHashCode = navFragment.hashCode();

        initProperty();
    }

    @VisibleForTesting
    public void initProperty() {
        NavProperty navProperty = new NavProperty();

        if (navDocument != null) {
            navProperty.setId(navDocument.getId());
            initConnectionModeProperty(navProperty);

            // The three params are copied only when all are present; if any one is missing, none
            // is set.
            if (navDocument.getAnalyticParams() != null && navDocument.getAnalyticParams().get("document_id") != null && navDocument.getAnalyticParams().get("document_type") != null && navDocument.getAnalyticParams().get("do_not_track") != null) {

                navProperty.setDocumentId((String) navDocument.getAnalyticParams().get("document_id"));
                navProperty.setDocumentType((String) navDocument.getAnalyticParams().get("document_type"));
                navProperty.setDoNotTrack((Boolean) navDocument.getAnalyticParams().get("do_not_track"));
            } else {
                showWarningLog("AnalyticParams for NavEvent are NULL");
            }
        } else {
            showWarningLog("navDocument is NULL");
        }

        // A NavProperty is set even when the document or params are missing, so the casts below
        // still hold.
        setProperty(navProperty);
    }

    @VisibleForTesting
    public void initConnectionModeProperty(NavProperty navProperty) {
        // Connectivity is sampled when the property is built, not when the event is tracked.
        NavProperty.ConnectionModeType connectionModeType = NavProperty.ConnectionModeType.
                fromBoolean(NetworkHelper.isConnectedToNetwork());
        navProperty.setConnectionMode(connectionModeType);
    }

    @Override
    public int hashCode() {
        // Overrides TimedEvent's name-based hash, which makes AnalyticManager key the timer by
        // fragment.
        return navFragmentInstanceHashCode;
    }

    @Override
    public void setProperty(AnalyticEventProperty eventProperty) {
        super.setProperty(eventProperty);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof NavEvent))
            return false;
        final NavEvent other = (NavEvent) obj;
        // Two NavEvents are equal when built from fragments with the same hash code, whatever
        // their documents or properties.
        return Objects.equal(this.navFragmentInstanceHashCode, other.navFragmentInstanceHashCode);
    }

    //--------------------DS dependencies --------------------//

    public void onDsLoadStart() {
        dsLoadStartTimestamp = System.currentTimeMillis();
    }

    public void onDsLoadCompleted() {
        long dsLoadFinishTimestamp = System.currentTimeMillis();
        // Kept in milliseconds, unlike the seconds AnalyticManager sets as event duration; a start
        // at 1000 and a completion at 1350 give 350.
        long duration = dsLoadFinishTimestamp - dsLoadStartTimestamp;

        ((NavProperty) getProperty()).setDsLoadDuration(duration);
    }

    public void setDsType(String type) {
        ((NavProperty) getProperty()).setDsType(type);
    }

    public void setDs(DataSource dataSource) {
        if (dataSource == null) return;

        // An UNDEFINED source is stored as the undefined tracking string rather than the type's
        // own string.
        if (dataSource.getSourceType() == DataSource.Type.UNDEFINED) {
            ((NavProperty) getProperty()).setDsType(DsTrackingParams.UNDEFINED.getType());
        } else {
            ((NavProperty) getProperty()).setDsType(dataSource.getSourceType().getType());
            // JavaScript sources record their script path as the as-path; URL and Couch sources
            // record their source URL; others record only the type.
            switch (dataSource.getSourceType()) {
                case JavaScript:
                    ((NavProperty) getProperty()).setAsPath(dataSource.getJsPath());
                    break;
                case URL:
                case Couch:
                    ((NavProperty) getProperty()).setRequestUrl(dataSource.getSourceUrl());
                    break;
                default:
                    break;
            }
        }
    }

    public void setRequestUrl(String url) {
        ((NavProperty) getProperty()).setRequestUrl(url);
    }

    @VisibleForTesting
    public void setNavDocument(NavDoc navDocument) {
        this.navDocument = navDocument;
    }

    @VisibleForTesting
    public void showWarningLog(String message) {
        Timber.w(message);
    }

    public enum DsTrackingParams {
        DURATION("ds_duration"),

        TYPE("ds_type"),

        REQUEST_URL("request_url"),

        AS_PATH("as_path"),

        DOCUMENT("document"),

        FSTG("frontstage"),

        UNDEFINED("undefined");


        private final String type;

        DsTrackingParams(String type) {
            this.type = type;
        }

        /**
         * Matches case-insensitively, so "DS_TYPE" gives TYPE; null gives null and an unknown
         * string gives UNDEFINED.
         */
        public static DsTrackingParams fromString(String type) {
            if (type == null) return null;

            for (DsTrackingParams dsParam : DsTrackingParams.values()) {
                if (dsParam.type.equalsIgnoreCase(type)) {
                    return dsParam;
                }
            }
            return UNDEFINED; //DS is not defined in the enum
        }

        public String getType() {
            return type;
        }
    }
}
