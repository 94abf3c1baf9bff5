// Stand-in for com.tbruyelle.rxpermissions2.RxPermissions (RxPermissions 0.10), which is not
// served here: asks for runtime permissions through a headless fragment of the activity and gives
// the answers as an Observable.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.ReplaySubject;

/**
 * Wraps runtime permission requests in an Observable: requestEach answers granted permissions at
 * once and routes the rest through one retained PermissionsFragment, whose per-permission subject
 * emits and completes when the system result arrives.
 */
public class RxPermissions {

    static final String FRAGMENT_TAG = "RxPermissions";
    private static final int REQUEST_CODE = 42;

    private final FragmentActivity activity;

    public RxPermissions(@NonNull FragmentActivity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * One answer per permission, in order: granted ones at once, the others once the user has
     * answered the system dialog.
     */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(() -> {
            List<Observable<Permission>> answers = new ArrayList<>();
            List<String> toAsk = new ArrayList<>();
            PermissionsFragment fragment = null;
            for (String permission : permissions) {
                if (isGranted(permission) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    answers.add(Observable.just(new Permission(permission, true, false)));
                } else {
                    if (fragment == null) {
                        fragment = getFragment();
                    }
                    answers.add(fragment.subjectFor(permission));
                    toAsk.add(permission);
                }
            }
            if (!toAsk.isEmpty()) {
                fragment.request(toAsk.toArray(new String[0]));
            }
            return Observable.concat(answers);
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    private PermissionsFragment getFragment() {
        FragmentManager manager = activity.getSupportFragmentManager();
        PermissionsFragment fragment = (PermissionsFragment) manager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new PermissionsFragment();
            manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
        }
        return fragment;
    }

    /** The headless fragment that receives the system's answers. */
    public static class PermissionsFragment extends Fragment {
        private final Map<String, ReplaySubject<Permission>> subjects = new HashMap<>();

        public PermissionsFragment() {
            setRetainInstance(true);
        }

        ReplaySubject<Permission> subjectFor(String permission) {
            ReplaySubject<Permission> subject = subjects.get(permission);
            if (subject == null) {
                subject = ReplaySubject.create();
                subjects.put(permission, subject);
            }
            return subject;
        }

        void request(String[] permissions) {
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode != REQUEST_CODE) {
                return;
            }
            for (int i = 0; i < permissions.length; i++) {
                ReplaySubject<Permission> subject = subjects.remove(permissions[i]);
                if (subject == null) {
                    continue;
                }
                boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                subject.onNext(new Permission(permissions[i], granted, shouldShowRequestPermissionRationale(permissions[i])));
                subject.onComplete();
            }
        }
    }
}
