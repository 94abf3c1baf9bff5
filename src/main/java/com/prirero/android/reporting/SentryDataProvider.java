/*
 * Holds the reporting state attached to each Sentry event: the current user, a bounded history of
 * breadcrumbs and handled exceptions, and four EventBuilderHelper objects that copy this state
 * plus app and device details into an EventBuilder. ReportingUtils records into it, and the
 * helpers read from it when an event is built, so later changes show up in later events. Both
 * histories share one sequence counter and are guarded by the instance monitor.
 */
package com.prirero.android.reporting;

import android.os.Build;

import com.google.common.base.Throwables;
import com.google.common.collect.EvictingQueue;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.utils.AndroidUDID;

import io.sentry.event.EventBuilder;
import io.sentry.event.helper.EventBuilderHelper;
import io.sentry.event.interfaces.UserInterface;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SentryDataProvider {

    /**
     * Day.month hour:minute, without year or seconds, to keep each history line short.
     */
    private static DateTimeFormatter shortFormatter = DateTimeFormat.forPattern("dd.MM HH:mm");

    private ReportingUtils.UserName userName;
    private String userNameDescription;

    private int maxBreadcrumbsCount;
    private int maxHandledExceptionCount;

    private EvictingQueue<BreadCrumbInfo> breadcrumbs;
    private EvictingQueue<HandledExceptionInfo> handledExceptions;

    /**
     * Shared by both histories, so numbers interleave: a breadcrumb, then an exception, then a
     * breadcrumb get 1, 2 and 3, which shows their relative order across the two lists.
     */
    private int breadcrumbsCounter; // so that we can report the order of breadcrumbs if needed

    private EventBuilderHelper userInfoBuilderHelper;
    private BreadCrumbsBuilderHelper breadCrumbsBuilderHelper;
    private AppInfoBuilderHelper appInfoBuilderHelper;
    private DeviceInfoBuilderHelper deviceInfoBuilderHelper;

    // Singleton pattern
    private static SentryDataProvider instance = new SentryDataProvider();
    /**
     * The instance is created eagerly when the class loads.
     */
    public static SentryDataProvider getInstance(){
        return instance;
    }

    private SentryDataProvider(){

        // Starts as the shared none() placeholder, so isNone() holds until setUsername is called.
        userName = ReportingUtils.UserName.none();
        userNameDescription = "no user name yet";

        ////////////////////////////////////////////////////////////////////////////////////////////
        //
        // A bread crumbs recording mechanism
        //
        ////////////////////////////////////////////////////////////////////////////////////////////
        maxBreadcrumbsCount = 100;
        maxHandledExceptionCount = 7;
        // EvictingQueue drops its oldest entry once full: with room for 100, adding a 101st
        // breadcrumb removes the first, and only the seven most recent handled exceptions are
        // kept.
        breadcrumbs = EvictingQueue.create(maxBreadcrumbsCount);
        handledExceptions = EvictingQueue.create(maxHandledExceptionCount);
        breadcrumbsCounter = 0;

        // The user and breadcrumb helpers keep a reference to this provider and read it at build
        // time; the app and device helpers need no state.
        userInfoBuilderHelper = new UserInfoBuilderHelper(this);
        breadCrumbsBuilderHelper = new BreadCrumbsBuilderHelper(this);
        appInfoBuilderHelper = new AppInfoBuilderHelper();
        deviceInfoBuilderHelper = new DeviceInfoBuilderHelper();
    }

    /**
     * Remembers a message as a bread crumb.
     */
    public void recordSentryBreadcrumb(String message) {
        // The counter increment and the add happen under one lock, so sequence numbers follow
        // insertion order within each queue.
        synchronized (this) {
            breadcrumbs.add(new BreadCrumbInfo(message, ++breadcrumbsCounter, DateTime.now()));
        }
    }

    /**
     * Remembers a handled exception in the locally tracked history of handled exceptions.
     */
    public void recordSentryHandledException(Throwable error) {
        // remember handled exception in the history
        synchronized (this) {
            handledExceptions.add(new HandledExceptionInfo(error, ++breadcrumbsCounter, DateTime.now()));
        }
    }

    public ReportingUtils.UserName getUsername() {
        return userName;
    }

    public void setUsername(ReportingUtils.UserName userName) {
        this.userName = userName;
    }

    public String getUserNameDescription() {
        return userNameDescription;
    }

    public void setUserNameDescription(String userNameDescription) {
        this.userNameDescription = userNameDescription;
    }

    public EventBuilderHelper getUserInfoBuilderHelper(){
        return userInfoBuilderHelper;
    }

    public BreadCrumbsBuilderHelper getBreadCrumbsBuilderHelper(){
        return breadCrumbsBuilderHelper;
    }

    public DeviceInfoBuilderHelper getDeviceInfoBuilderHelper(){
        return deviceInfoBuilderHelper;
    }

    public AppInfoBuilderHelper getAppInfoBuilderHelper(){
        return appInfoBuilderHelper;
    }

    /**
     * Renders breadcrumbs oldest first, one per line, as the number, a dot, the timestamp in
     * parentheses, two spaces and the message; an empty history gives an empty string.
     */
    protected String getBreadCrumbsAsStringTag(){
        StringBuilder sb = new StringBuilder();
        // Holds the lock while iterating, since recording adds to and may evict from the same
        // queue.
        synchronized (this){
            for(BreadCrumbInfo breadcrumb : breadcrumbs){
                sb.append(breadcrumb.sequentialNumber);
                sb.append(". ");
                sb.append("(");
                sb.append(shortFormatter.print(breadcrumb.dateTime));
                sb.append(")  ");
                sb.append(breadcrumb.message);
                sb.append(System.lineSeparator());
            }
        }

        return sb.toString();
    }

    protected String getHandledExceptionsAsStringTag(){
        StringBuilder sb = new StringBuilder();
        synchronized (this){
            for(HandledExceptionInfo exInfo : handledExceptions) {
                sb.append(exInfo.sequentialNumber);
                sb.append(". ");
                sb.append("(");
                sb.append(shortFormatter.print(exInfo.dateTime));
                sb.append(")  ");
                // Each entry carries the full stack trace, which spans several lines, so an extra
                // line separator leaves a blank line between entries.
                sb.append(Throwables.getStackTraceAsString(exInfo.error));
                sb.append(System.lineSeparator());
                sb.append(System.lineSeparator());
            }
        }
        return sb.toString();
    }

    /**
     * Immutable record of one handled exception with its shared sequence number and time of
     * recording.
     */
    public static class HandledExceptionInfo {
        public final int sequentialNumber;
        public final Throwable error;
        public final DateTime dateTime;
        public HandledExceptionInfo(Throwable error, int sequentialNumber, DateTime dateTime) {
            this.sequentialNumber = sequentialNumber;
            this.error = error;
            this.dateTime = dateTime;
        }
    }

    /**
     * Immutable record of one breadcrumb; its number comes from the same counter as the handled
     * exceptions.
     */
    public static class BreadCrumbInfo {
        public final int sequentialNumber;
        public final String message;
        public final DateTime dateTime;
        public BreadCrumbInfo(String message, int sequentialNumber, DateTime dateTime) {
            this.sequentialNumber = sequentialNumber;
            this.message = message;
            this.dateTime = dateTime;
        }
    }

    private static class UserInfoBuilderHelper implements EventBuilderHelper {
        SentryDataProvider sentryDataProvider;
        private UserInfoBuilderHelper(SentryDataProvider sentryDataProvider){
            this.sentryDataProvider = sentryDataProvider;
        }
        public void helpBuildingEvent(EventBuilder eventBuilder) {

            String userNameDescription = sentryDataProvider.getUserNameDescription();
            ReportingUtils.UserName userName = sentryDataProvider.getUsername();

            // The person id becomes the Sentry user id and the description its username; the IP
            // address is looked up again for each event.
            eventBuilder.withSentryInterface(
            new UserInterface(
                    userName.getPersonId(), userNameDescription, NetworkHelper.getIpAddress(), ""
            ))
                    .withTag("eid", userName.getEventId())
                    .withTag("activation_uuid", userName.getActivationUuid())
            ;
        }
    }

    /**
     * Public type, yet only the provider can create it, through the private constructor.
     */
    public static class BreadCrumbsBuilderHelper implements EventBuilderHelper {
        final SentryDataProvider sentryDataProvider;
        private BreadCrumbsBuilderHelper(SentryDataProvider sentryDataProvider){
            this.sentryDataProvider = sentryDataProvider;
        }
        public void helpBuildingEvent(EventBuilder eventBuilder) {
            // Both histories go into extras rather than tags, as free-form multi-line text.
            eventBuilder
                    .withExtra("bread_crumbs", sentryDataProvider.getBreadCrumbsAsStringTag())
                    .withExtra("handled_exceptions", sentryDataProvider.getHandledExceptionsAsStringTag())
            ;
        }
    }

    public static class AppInfoBuilderHelper implements EventBuilderHelper {
        private AppInfoBuilderHelper(){}
        /**
         * Adds fixed release and branding values, identical on every event.
         */
        public void helpBuildingEvent(EventBuilder eventBuilder) {
            eventBuilder
                    .withRelease("1.46.1")
                    .withTag("app_id", "com.example.brandedapp")
                    .withTag("branding_id", "brandedapp")
                    .withTag("branding_build_version", "1.46.1+1");
        }
    }

    public static class DeviceInfoBuilderHelper implements EventBuilderHelper {
        private DeviceInfoBuilderHelper(){}
        public void helpBuildingEvent(EventBuilder eventBuilder) {
            // Values that identify the device go in as tags, while display details such as
            // orientation, which can change at runtime, go in as extras.
            eventBuilder
                    .withTag("locale", DeviceHelper.getSystemDefaultLocaleString())
                    .withTag("device_model", DeviceHelper.getDeviceModelName())
                    .withTag("device_manufacturer", DeviceHelper.getDeviceManufacturer())
                    .withTag("platform", "android")
                    .withTag("platform_version", String.valueOf(Build.VERSION.SDK_INT))
                    .withTag("form_factor", DeviceHelper.getDeviceFormFactor().toString())
                    .withTag("device_id", AndroidUDID.getUdid())
                    .withExtra("resolution", DeviceHelper.getDeviceResolution())
                    .withExtra("orientation", DeviceHelper.getDeviceOrientationString())
                    .withExtra("display_density", DeviceHelper.getReadableDensity())
            ;
        }
    }
}
