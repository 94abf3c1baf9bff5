/*
 * Tests one in-app notification from start to dismissal. A script asks the UI group for a message
 * with a two-second duration and an action that runs sample/greeting. The test waits for exactly
 * one child in the activity's notification container, advances the paused main looper until the
 * bottom sheet should be expanded, and reads its title through a view tag. It then advances past
 * the duration and expects the sheet collapsed and pushed below the container's bottom edge.
 */
package com.prirero.android.appscripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The in-app notification: posted by a script through the UI group, shown on the activity, dismissed after its duration. */
@RunWith(RobolectricTestRunner.class)
public class InAppNotificationTest {
    @Test
    public void scriptPostsAnInAppNotificationThatDismissesAfterItsDuration() throws Throwable {
        Map<String, Object> tests = new HashMap<>();
        tests.put("notify", "function (ctx, params, callback) {"
                + " ctx.event.ui.showInAppMessage({title: 'Hello', subtitle: 'From a script', duration: 2,"
                + " icon_url: '', icon_color: '#000000', content_color: '#000000', background_color: '#ffffff',"
                + " action: {path: 'sample/greeting', params: {name: 'Alex'}}});"
                + " callback(null, true); }");
        // Starts the activity on the sample event with this one "tests" scripts doc, which makes
        // "tests/notify" runnable.
        PrireRoActivity activity = ScriptEventHelper.startWithSampleEvent(Collections.singletonMap("tests", tests));
        ViewGroup container = activity.findViewById(R.id.notification_container);

        ScriptEventHelper.run("tests/notify", null);
        // Exactly one child: a second notification view would fail the wait as well as none.
        ScriptEventHelper.waitFor(() -> container.getChildCount() == 1, 10000);
        View sheet = container.getChildAt(0);
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
        // Robolectric's main looper does not advance time on its own, so the sheet's expand
        // animation only finishes once time is moved forward by hand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());
        // The title view is found by its tag, not an id, within the sheet.
        assertEquals("Hello", ((android.widget.TextView) sheet.findViewWithTag("inAppNotificationTitleTag")).getText().toString());
        // With the 600 ms already advanced, two more seconds bring the clock to 2.6 s, past the
        // script's duration of 2, so the dismissal has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.getState());
        // Collapsed, the sheet is below the screen's bottom edge.
        assertTrue(sheet.getTop() >= container.getHeight());
    }
}
