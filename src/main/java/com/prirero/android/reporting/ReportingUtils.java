package com.prirero.android.reporting;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.reporting.reporter.SentryAndroidReporter;

import java.util.Map;

/**
 * Delegates API calls to specific reporting services.
 * Support for multiple reporting backends, decouples app from using
 * a specific service.
 */
public class ReportingUtils {

    /**
     * Read once, when ReportingUtils is first loaded. The application must already supply its
     * reporter by then, and a reporter replaced later is never picked up.
     */
    protected static SentryAndroidReporter sentryAndroidReporter =
            PrireRoApplication.getInstance().getAndroidReporter();

    protected static final String TAG = ReportingUtils.class.getSimpleName();

    /**
     * Used for specifying a user just in a way so it can be described in more than one place.
     */
    public static class UserName {
        /**
         * All three placeholders share one value, so none().toString() gives
         * "none_yet-none_yet-none_yet".
         */
        private final static String noEventSet = "none_yet";
        private final static String noPersonSet = "none_yet";
        private final static String noActivationIdSet = "none_yet";

        private static UserName none = null;

        /**
         * Use this to specify that this user name is undetermined
         */
        public static UserName none() {
            // Cached so that isNone can compare identity. A UserName built with the constructor
            // from the same three values is not none.
            if(none == null) {
                none = new UserName(noEventSet, noPersonSet, noActivationIdSet);
            }
            return none;
        }

        public static UserName fromActivationCode(final String activationCode) {
            // The activation code fills the personId slot. For example, code "ABC" gives toString
            // "none_yet-ABC-none_yet".
            return new ReportingUtils.UserName(noEventSet, activationCode, noActivationIdSet);
        }

        public static UserName fromEventAndActivationCode(final String eventId, final String activationCode) {
            return new ReportingUtils.UserName(eventId, activationCode, noActivationIdSet);
        }

        final String eventId;
        final String personId;
        final String activationUuid;

        public UserName(String eventId, String personId, String activationUuid) {
            this.eventId = eventId;
            this.personId = personId;
            this.activationUuid = activationUuid;
        }

        public String getEventId() {
            return eventId;
        }

        public String getPersonId() {
            return personId;
        }

        public String getActivationUuid() {
            return activationUuid;
        }

        /**
         * Reference comparison: only the instance returned by none() counts.
         */
        public boolean isNone(){
            return this == none;
        }

        @Override
        public String toString() {
            return eventId + "-" + personId + "-" + activationUuid;
        }
    }

    /**
     * Pass info about the user to the reporting services.
     * This will "tag" all future events/breadcrumbs/crashes to this user in order to allow
     * for easier identification of who causes issues.
     * @param userName the user to identify all the future tracked actions with (doesn't influence past tracked actions)
     */
    public static void setUsername(UserName userName) {
        // The first breadcrumb is recorded while the old user is still set. The second is recorded
        // under the new one.
        leaveBreadcrumb("logging-in as a new user: " + userName);
        getSentryDataProvider().setUsername(userName);
        // Clears the previous user's description, so setUserNameDescription has to be called after
        // setUsername, not before.
        getSentryDataProvider().setUserNameDescription("");
        leaveBreadcrumb("logged-in as a new user: " + userName);
    }

    /**
     * Provide a description of the user.
     */
    public static void setUserNameDescription(String userNameDescription) {
        getSentryDataProvider().setUserNameDescription(userNameDescription);
        leaveBreadcrumb("Set user meta-data for " + getSentryDataProvider().getUsername());
    }

    /**
     * The overloads pass null for any metadata or breadcrumb message that is left out.
     */
    public static void logHandledException(Throwable e) {
        logHandledException(e, null, null);
    }

    public static void logHandledException(Throwable e, String breadCrumpMessage) {
        logHandledException(e, null, breadCrumpMessage);
    }

    public static void logHandledException(Throwable e, Map<String, java.lang.Object> exMetaData) {
        logHandledException(e, exMetaData, null);
    }

    /**
     * Reports a handled exception to the backend reporting service and remembers it
     * in a locally tracked history of handled exceptions.
     */
    public static void logHandledException(Throwable e, Map<String, java.lang.Object> exMetaData, String breadCrumpMessage) {
        // Every overload both reports the exception and records it in the local history, in this
        // order.
        getSentryAndroidReporter().reportHandledException(e, exMetaData, breadCrumpMessage);
        // remember handled exception in the history
        getSentryDataProvider().recordSentryHandledException(e);
    }

    /**
     * Pass an unhandled exception to the reporting service
     */
    public static void reportAppCrash(Throwable e) {
        getSentryAndroidReporter().reportAppCrash(e);
    }

    /**
     * Records a message as a breadcrumb.
     */
    public static void leaveBreadcrumb(String message) {
        getSentryDataProvider().recordSentryBreadcrumb(message);
    }

    /**
     * Returns the entry point for retrieving and passing the reporting data to sentry.
     */
    public static SentryDataProvider getSentryDataProvider() {
        return SentryDataProvider.getInstance();
    }

    private static SentryAndroidReporter getSentryAndroidReporter() {
        return sentryAndroidReporter;
    }

    /**
     * Leaves a bread crump about a screen that has been opened/closed.
     */
    public static void leaveOpenScreenBreadcrumb(String screenName) {
        ReportingUtils.leaveBreadcrumb("showing " + screenName + " screen");
    }

    public static void leaveCloseScreenBreadcrumb(String screenName) {
        ReportingUtils.leaveBreadcrumb("leaving " + screenName + " screen");
    }

}
