/*
 * Checks that an exception thrown on a background thread reaches the app's Sentry reporter as an
 * event with the exception message and the breadcrumbs. captureReports hooks into the reporter's
 * Sentry client before the crash happens. It collects each event and refuses to send it, and the
 * test then polls the collected list.
 */
package com.prirero.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.reporting.reporter.SentryReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Error reporting: a crash goes out with the breadcrumbs. */
@RunWith(RobolectricTestRunner.class)
public class ReportingJobsTest {
    @Test
    public void crashIsReportedWithTheBreadcrumbs() throws Exception {
        NavApp.start();
        List<io.sentry.event.Event> reports = captureReports();
        // The runnable throws at once and nothing catches it on that thread. join only waits for
        // the thread to end; the report may come later, hence the poll below.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("deliberate crash");
        });
        crashing.start();
        crashing.join();
        // Returning null means no report yet, so await keeps polling until the first captured
        // event is there.
        io.sentry.event.Event report = NavApp.await("the crash report", () -> reports.isEmpty() ? null : reports.get(0));
        io.sentry.event.interfaces.ExceptionInterface exception = (io.sentry.event.interfaces.ExceptionInterface)
                report.getSentryInterfaces().get(io.sentry.event.interfaces.ExceptionInterface.EXCEPTION_INTERFACE);
        assertNotNull(exception);
        assertEquals("deliberate crash", exception.getExceptions().getFirst().getExceptionMessage());
        // Breadcrumbs arrive as a single extra named "bread_crumbs" and are compared as a string;
        // one crumb is expected to read "showing log-in screen".
        assertTrue(String.valueOf(report.getExtra().get("bread_crumbs")).contains("showing log-in screen"));
    }

    /** The events the app's crash reporter sends (to Sentry), caught before sending. */
    private static List<io.sentry.event.Event> captureReports() throws Exception {
        // Copy-on-write because the callback adds from whichever thread reports, while the test
        // thread reads the list.
        List<io.sentry.event.Event> events = new CopyOnWriteArrayList<>();
        // Reads the private sentryClient field of the application's reporter by reflection;
        // renaming that field breaks this helper.
        java.lang.reflect.Field client = SentryReporter.class.getDeclaredField("sentryClient");
        client.setAccessible(true);
        ((io.sentry.SentryClient) client.get(PrireRoApplication.getInstance().getAndroidReporter()))
                .addShouldSendEventCallback(e -> {
                    events.add(e);
                    // False keeps the event from being sent, but it has already been recorded
                    // above.
                    return false;
                });
        return events;
    }
}
