/*
 * Concrete activation scanner. A scanned code is first checked for legal requirements, keyed on
 * the app branding and the code's first three characters. A sync fragment is then started with the
 * code: straight away when no requirements exist, or through an event policy dialog when
 * requirements are returned. A scanned invitation stores the email account on MeDoc and replaces
 * the full-screen content with a new event list. Both paths do their fragment work inside
 * AppHelper.onActivityVisible, which supplies the FragmentManager.
 */
package com.prirero.android.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prirero.android.R;
import com.prirero.android.eventlist.EventListFragment;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.fragments.sync.data.SyncParams;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.legalrequirements.LegalRequirementsManager;
import com.prirero.android.legalrequirements.LegalRequirementsManagerImpl;
import com.prirero.android.legalrequirements.data.LegalRequirement;
import com.prirero.android.legalrequirements.dialog.EventPolicyDialog;
import com.prirero.android.models.MeDoc;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

import timber.log.Timber;

public class ActivationWithScanFragment extends ActivateScanFragment {

    @Override
    public void onActivationCodeScanned(String scanResult) {
        AppHelper.INSTANCE.onActivityVisible(fragmentManager ->
                activateByCodeOrShowLegalRequirements(scanResult, fragmentManager));
    }

    private void activateByCodeOrShowLegalRequirements(final String code, final FragmentManager fragmentManager) {
        String shortCode;
        // Example: "ABC123" gives shortCode "ABC". Codes shorter than three characters, such as
        // "AB", give an empty shortCode.
        if (!code.isEmpty() && code.length() >= 3) {
            shortCode = code.substring(0, 3);
        } else {
            shortCode = "";
        }
        String brand = mApp.getAppBranding();
        LegalRequirementsManagerImpl.INSTANCE.getLegalRequirementsForBrandAndShortCode(brand, shortCode, new LegalRequirementsManager.LoadLegalRequirementsCallback() {
            @Override
            public void onDownloadSuccess(@NonNull ArrayList<LegalRequirement> legalRequirements) {
                showPolicyDialog(code, legalRequirements, fragmentManager);
            }

            @Override
            public void onDownloadFailed(@NonNull Throwable error) {
                Timber.e(error.toString());
                // If the download fails, a generic operation-failed dialog is shown and no
                // activation is attempted.
                ErrorUiNotifier.showDialogBundled(1721,
                        "general.operation_failed");

            }

            @Override
            public void onDownloadMissing() {
                // Pop backstack of scanner
                fragmentManager.popBackStackImmediate();
                activateByCode(code);
            }
        }, "ActivationWithScanFragment");
    }

    private void showPolicyDialog(String code, ArrayList<LegalRequirement> legalRequirements, final FragmentManager fragmentManager) {
        // The lambda repeats the no-requirements path: pop the scanner, then activate.
        // EventPolicyDialog decides when to invoke it.
        final EventPolicyDialog eventPolicyDialog = EventPolicyDialog.newInstance(
                () -> {
                    // Pop backstack of scanner
                    fragmentManager.popBackStackImmediate();
                    activateByCode(code);
                });

        Bundle bundle = new Bundle();
        // putSerializable relies on the list and its LegalRequirement elements being serializable
        // whenever the dialog's arguments are saved.
        bundle.putSerializable("legal_requirements", legalRequirements);
        eventPolicyDialog.setArguments(bundle);
        // The dialog is shown on the activity's support FragmentManager, not on the manager passed
        // in by onActivityVisible.
        eventPolicyDialog.show(getPrireRoActivity().getSupportFragmentManager(), "event_policy_dialog");
    }

    private void activateByCode(String code) {
        // Sync is started as opened from the event list and not as an invitation.
        SyncFragment.startSyncFragmentWithActCode(code, SyncParams.INSTANCE.openedFromEventList(true).isAnInvitation(false));
    }

    @Override
    @SuppressLint("CheckResult")
    public void onInvitationEmailScanned(String invitationToken, String email) {
        // The email and token are stored on the MeDoc, then the result is observed on the main
        // thread. Errors are only logged through Timber.w, so a failed store leaves the user on
        // the scanner.
        MeDoc.get()
                .flatMapCompletable((meDoc) -> meDoc.storeEmailAccount(
                        email,
                        invitationToken
                ))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> AppHelper.INSTANCE.onActivityVisible(fragmentManager -> {
                            // The back stack is cleared first, then whatever occupies
                            // fullscreen_container is swapped for a new EventListFragment tagged
                            // "events" in a single transaction.
                            FragmentHelper.clearFragmentsBackStack(fragmentManager);
                            Fragment contentFragment = fragmentManager.findFragmentById(R.id.fullscreen_container);
                            EventListFragment eventListFragment = new EventListFragment();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            if (contentFragment != null) {
                                fragmentTransaction.remove(contentFragment);
                            }
                            fragmentTransaction.add(R.id.fullscreen_container, eventListFragment, "events");
                            fragmentTransaction.commit();
                        }),
                        Timber::w
                );
    }

    @Override
    public void onFragmentDestroy() {
        // Hides the action bar that onResume shows.
        getActionBar().hide();
    }

}
