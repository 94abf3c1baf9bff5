/*
 * Checks the app's AsyncTask and SimpleTask classes: doInBackground runs on a worker thread while
 * onSuccess and onFailure run on the main looper's thread. It also checks that a finished task
 * cannot be executed again, and that a serial task cancelled while running never reports its
 * result and still lets the task queued behind it run. Threads are captured in AtomicReferences
 * and compared with the main looper's thread, and Foundation.waitFor drives the main looper until
 * a callback has set a value.
 */
package com.prirero.android.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.SimpleTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Background tasks (concurrent.AsyncTask, SimpleTask): work off the main thread, result on it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

    @Test
    public void taskWorksOffTheMainThreadAndReportsOnIt() throws Exception {
        Foundation.startApp();
        Thread main = Looper.getMainLooper().getThread();
        AtomicReference<Thread> worker = new AtomicReference<>();
        AtomicReference<Thread> reporter = new AtomicReference<>();
        AtomicReference<String> result = new AtomicReference<>();
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                worker.set(Thread.currentThread());
                // With "sync" as the only parameter, the result is "sync done".
                return params[0] + " done";
            }

            @Override
            protected void onSuccess(String value) {
                reporter.set(Thread.currentThread());
                result.set(value);
            }
        }.execute("sync");
        // The main looper has to run for onSuccess to be delivered on the main thread, which
        // Foundation.waitFor does while polling.
        Foundation.waitFor("the task's result", () -> result.get() != null);
        assertEquals("sync done", result.get());
        assertNotSame(main, worker.get());
        assertSame(main, reporter.get());
    }

    @Test
    public void failuresAndCancelledTasksReportOnTheMainThread() throws Exception {
        Foundation.startApp();
        Thread main = Looper.getMainLooper().getThread();
        AtomicReference<Thread> failedOn = new AtomicReference<>();
        SimpleTask failing = new SimpleTask() {
            @Override
            protected void doInBackground() throws IOException {
                // A checked exception from the background work goes to onFailure instead of
                // propagating out of execute.
                throw new IOException("offline");
            }

            @Override
            protected void onFailure() {
                failedOn.set(Thread.currentThread());
            }
        };
        failing.execute();
        Foundation.waitFor("the failure", () -> failedOn.get() != null);
        assertSame(main, failedOn.get());
        // Calling execute a second time on a task that has already run must throw
        // IllegalStateException.
        try {
            failing.execute();
            fail("a task ran twice");
        } catch (IllegalStateException expected) {
        }

        // The latch holds the first serial task inside doInBackground, so the cancel below hits it
        // while it is running; the await gives up after 10 s.
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean reported = new AtomicBoolean();
        AsyncTask<Void, Void, String> cancelled = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) throws InterruptedException {
                release.await(10, TimeUnit.SECONDS);
                return "late";
            }

            @Override
            protected void onSuccess(String value) {
                reported.set(true);
            }
        }.executeSerial();
        AtomicBoolean after = new AtomicBoolean();
        // Queued with executeSerial behind the blocked task, so it runs only once that task has
        // left doInBackground.
        new SimpleTask() {
            @Override
            protected void onSuccess() {
                after.set(true);
            }
        }.executeSerial();
        // cancel(false) does not interrupt the worker and returns true because the task had not
        // finished; the count-down then lets it return "late".
        assertTrue(cancelled.cancel(false));
        release.countDown();
        Foundation.waitFor("the task queued after the cancelled one", after::get);
        // Checked only after the queued task has succeeded, which follows the cancelled task's end
        // on the serial queue, so a suppressed onSuccess is told apart from one that simply has
        // not run yet.
        assertFalse(reported.get());
    }
}
