/*
 * Checks the step manager with a Google account that is signed in but has not granted fitness
 * access. init must start the OAuth fitness request, and a step query over the last hour must
 * count only points from the manager's own step data source. The test writes four points to Fit
 * history, then calls getNumberOfSteps with a callback that stores either the value or an "error:
 * " message in an AtomicReference, which waitFor polls.
 */
package com.prirero.android.eventlist;

import static com.prirero.android.eventlist.EventListApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.steps.StepManager;
import com.prirero.android.steps.StepManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** The step counter on the Google Fit stand-in, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class StepCounterJobTest {

    @Test
    public void stepCounterAsksForFitAndCountsTheWalkedStepsOnly() throws Exception {
        emptyMeDoc();
        // The user is signed in to Google (the sign-in host's part) but has not granted Fit yet.
        GoogleSignInAccount account = GoogleSignInAccount.createDefault();
        // Saving the account as the default sign-in makes the app see a signed-in Google user.
        Storage.getInstance(RuntimeEnvironment.getApplication()).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
        PrireRoActivity activity = start();
        StepManagerImpl steps = StepManagerImpl.INSTANCE;

        // The step counter asks for Fit through Google sign-in.
        steps.init(activity);
        // The activity started for a result is the permission request; its request code identifies
        // the fitness OAuth flow.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(StepManagerImpl.REQUEST_OAUTH_FITNESS_CODE, asked.requestCode);
        AtomicReference<Object> value = new AtomicReference<>();

        // Fit holds 1200 walked steps and 300 typed in by hand within the last hour, and 50 from before.
        long now = System.currentTimeMillis();
        // Raw step deltas under the manually-added stream name and the Fit app's package, the
        // shape of steps typed in by hand, which the manager must leave out.
        DataSource typed = new DataSource.Builder().setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_RAW).setStreamName(StepManagerImpl.MANUALLY_ADDED_DATA_STREAM)
                .setAppPackageName("com.google.android.apps.fitness").build();
        // Walked points use the manager's own data source, the one its query counts.
        DataSource walked = steps.getStepDataSource();
        // Inside the last hour: walked 700 + 500 = 1200 and typed 300; the 50 walked steps two
        // hours ago fall outside the window.
        Fitness.getHistoryClient(activity, account).insertData(new DataSet(Arrays.asList(
                new DataPoint(walked, now - 600_000, 700), new DataPoint(walked, now - 300_000, 500),
                new DataPoint(typed, now - 200_000, 300), new DataPoint(walked, now - 7_200_000, 50))));

        value.set(null);
        // Times are passed in seconds: the start is one hour (3,600,000 ms) back, and the end adds
        // one second because now / 1000 truncates and could fall just before the latest points.
        steps.getNumberOfSteps(activity, (now - 3_600_000) / 1000, now / 1000 + 1, callback(value));
        assertTrue(waitFor(() -> value.get() != null, 5000));
        // Only 1200 passes; an error sets a String, so the wait still ends and this assert fails
        // instead of timing out.
        assertEquals(1200, value.get());
    }

    /**
     * Both outcomes set the reference to a non-null value, so a waiting condition ends on success
     * and on error alike.
     */
    private static StepManager.StepsManagerCallback callback(AtomicReference<Object> value) {
        return new StepManager.StepsManagerCallback() {
            @Override
            public void onValueReady(Object result) {
                value.set(result);
            }

            @Override
            public void onValueError(String message) {
                value.set("error: " + message);
            }
        };
    }
}
