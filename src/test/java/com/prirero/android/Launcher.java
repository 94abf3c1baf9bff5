package com.prirero.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.prirero.android.concurrent.ThreadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start: does the host's part only. Starts the app from its manifest (the application, then the
 * launcher activity), runs the main looper until the first screen's background work is done, and
 * writes what the screen shows to target/screen.png and its view tree to target/screen.txt, with the
 * app pointed at the stand-in servers.
 * Run: tools/test.sh -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        StandIn.pointAppAtStandIn();
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> activityClass =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        main.setClassName(app, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(activityClass, main).setup().get();
        // The first screen loads what it shows in the background (the landing page's choices come from
        // the app service): the main looper runs, its clock moving on, until that work is done.
        long end = System.currentTimeMillis() + 60_000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; quiet = busy() ? 0 : quiet + 1) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File("target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter tree = new PrintWriter(new File("target/screen.txt"))) {
            dump(root, "", tree);
        }
    }

    /** Tasks queued on the app's single-thread executors a round ago: done once the work before them is. */
    private static final List<Future<?>> probes = new ArrayList<>();

    /** The app's executors, AsyncTask's pool or an HTTP call still at work, or the main looper with a task due. */
    private static boolean busy() {
        boolean busy = probes.stream().anyMatch(probe -> !probe.isDone());
        probes.clear();
        probes.add(ThreadManager.getSerialExecutor().submit(() -> { }));
        probes.add(ThreadManager.getCblExecutor().submit(() -> { }));
        for (Executor executor : new Executor[] {ThreadManager.getParallelExecutor(), AsyncTask.THREAD_POOL_EXECUTOR}) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // OkHttp names its thread after the call it runs
            busy |= thread.getName().startsWith("OkHttp http");
        }
        return busy || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    private static void dump(View view, String indent, PrintWriter out) {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        out.println(indent + view.getClass().getSimpleName() + id
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)") + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
