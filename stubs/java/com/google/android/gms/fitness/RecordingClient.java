// Stand-in for Google Fit (com.google.android.gms:play-services-fitness), which is not served here:
// a plain in-memory history that reports back the step and distance points it is given.
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Records which data types an account has subscribed to. */
public class RecordingClient {
    private static final Set<String> SUBSCRIPTIONS = Collections.synchronizedSet(new HashSet<String>());

    private final GoogleSignInAccount account;

    RecordingClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Void> subscribe(DataType dataType) {
        SUBSCRIPTIONS.add((account == null ? null : account.getId()) + "/" + dataType.getName());
        return Tasks.forResult(null);
    }
}
