/*
 * Base reporter that creates one Sentry client per instance from the given DSN. It registers the
 * shared data provider's user, breadcrumb, app and device helpers so every event built through the
 * client carries that data. Subclasses use the protected client directly, plus a JS thread helper
 * that is applied per event rather than registered. isReportingEnabled() here always returns true
 * and is the gate subclasses check before sending.
 */
package com.prirero.android.reporting.reporter;

import com.prirero.android.reporting.SentryDataProvider;

import io.sentry.SentryClient;
import io.sentry.android.AndroidSentryClientFactory;
import io.sentry.event.EventBuilder;
import io.sentry.event.helper.EventBuilderHelper;

import org.mozilla.javascript.Context;

public class SentryReporter
{
    protected final SentryClient sentryClient;
    protected final JsThreadInfoBuilderHelper jsThreadInfoBuilderHelper = new JsThreadInfoBuilderHelper();

    public SentryReporter(String dsn)
    {
        sentryClient = AndroidSentryClientFactory.sentryClient(dsn);
        SentryDataProvider instance = SentryDataProvider.getInstance();
        sentryClient.addBuilderHelper(instance.getUserInfoBuilderHelper());
        sentryClient.addBuilderHelper(instance.getBreadCrumbsBuilderHelper());
        sentryClient.addBuilderHelper(instance.getAppInfoBuilderHelper());
        sentryClient.addBuilderHelper(instance.getDeviceInfoBuilderHelper());
    }

    public boolean isReportingEnabled()
    {
        return true;
    }

    protected static class JsThreadInfoBuilderHelper implements EventBuilderHelper
    {
        @Override
        public void helpBuildingEvent(EventBuilder eventBuilder)
        {
            // Records the thread that builds the event and whether a Rhino Context is entered on
            // it; getCurrentContext returns null on threads with no entered context.
            eventBuilder.withExtra("thread_name", Thread.currentThread().getName())
                    .withExtra("thread_has_js_context", Context.getCurrentContext() != null);
        }
    }
}
