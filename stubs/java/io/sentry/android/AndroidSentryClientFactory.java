// Stand-in for io.sentry.android.AndroidSentryClientFactory (sentry-android 1.7.x), which is not
// served here. Only the member the app calls: building a SentryClient from a DSN with the served
// core library. An empty DSN gives a client that sends nothing.
package io.sentry.android;

import io.sentry.DefaultSentryClientFactory;
import io.sentry.SentryClient;
import io.sentry.context.ContextManager;
import io.sentry.context.SingletonContextManager;
import io.sentry.dsn.Dsn;

public class AndroidSentryClientFactory extends DefaultSentryClientFactory {

    private static final String NOOP_DSN = "noop://localhost?async=false";

    /** An app has one user at a time, so one context (breadcrumbs, user) is shared by all threads. */
    @Override
    protected ContextManager getContextManager(Dsn dsn) {
        return new SingletonContextManager();
    }

    public static SentryClient sentryClient(String dsn) {
        String value = dsn == null || dsn.trim().isEmpty() ? NOOP_DSN : dsn.trim();
        return new AndroidSentryClientFactory().createSentryClient(new Dsn(value));
    }
}
