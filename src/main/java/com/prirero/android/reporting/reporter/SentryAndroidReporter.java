/*
 * Sends three kinds of events to Sentry through the client set up by SentryReporter. JS-related
 * exceptions go out at INFO level, with the wrapping exception's stack trace and JS thread details
 * added as extras. Handled exceptions go out at WARNING level, with caller data turned into tags.
 * App crashes go through the client's plain sendException path. Every path returns early when
 * isReportingEnabled() is false, and the two hand-built events run the client's builder helpers
 * before sending so the registered user, breadcrumb, app and device data is attached.
 */
package com.prirero.android.reporting.reporter;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;

import java.util.Map;

public class SentryAndroidReporter extends SentryReporter
{
    public SentryAndroidReporter(String dsn)
    {
        super(dsn);
    }

    public void reportJsRelatedException(Throwable throwable, Exception wrappingException)
    {
        if (!isReportingEnabled()) return;
        EventBuilder eventBuilder = new EventBuilder()
                .withSentryInterface(new ExceptionInterface(throwable))
                .withExtra("wrapping_exception", Throwables.getStackTraceAsString(wrappingException))
                .withLevel(Event.Level.INFO);
        // The JS thread helper is never added to the client's helper list, so it is applied by
        // hand here and only JS-related events carry the thread extras.
        jsThreadInfoBuilderHelper.helpBuildingEvent(eventBuilder);
        sentryClient.runBuilderHelpers(eventBuilder);
        sentryClient.sendEvent(eventBuilder.build());
    }

    public void reportHandledException(Throwable throwable, Map<String, Object> eventParams, String message)
    {
        // A null message passes null tags, so only customData becomes tags; otherwise the message
        // becomes the single tag "log_message".
        reportHandledException(throwable, eventParams, message == null ? null : ImmutableMap.of("log_message", message));
    }

    public void reportHandledException(Throwable throwable, Map<String, Object> customData, Map<String, String> additionalTags)
    {
        if (!isReportingEnabled() || throwable == null) return;
        EventBuilder eventBuilder = new EventBuilder()
                .withSentryInterface(new ExceptionInterface(throwable))
                .withLevel(Event.Level.WARNING);

        if (customData != null)
        {
            for (Map.Entry<String, Object> entry : customData.entrySet())
            {
                // Each customData value is turned into a tag with toString(), so values must be
                // non-null.
                eventBuilder.withTag(entry.getKey(), entry.getValue().toString());
            }
        }

        if (additionalTags != null)
        {
            for (Map.Entry<String, String> entry : additionalTags.entrySet())
            {
                eventBuilder.withTag(entry.getKey(), entry.getValue());
            }
        }
        sentryClient.runBuilderHelpers(eventBuilder);
        sentryClient.sendEvent(eventBuilder.build());
    }

    public void reportAppCrash(final Throwable throwable)
    {
        if (!isReportingEnabled()) return;
        // sendException builds the event itself, so crash events get the registered helpers but
        // not the JS thread extras.
        sentryClient.sendException(throwable);
    }
}
