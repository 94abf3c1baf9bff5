/*
 * Abstract activation scanner screen. It inflates the activation scan layout, shows the action
 * bar, and sorts each scan result into one of three kinds: an invitation link, an app-scheme
 * activation URL, or a URL carrying a "code" query value. An invitation carrying both email and
 * invitationToken goes to onInvitationEmailScanned. Every other result ends in
 * onActivationCodeScanned, stripped down to the code when one could be extracted. Subclasses
 * supply the two scan handlers and onFragmentDestroy, which runs after the base onDestroy.
 */
package com.prirero.android.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.helpers.ActivationHelper;
import com.prirero.android.ui.views.ScanFragmentView;
import com.prirero.android.utils.PrireRoLog;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public abstract class ActivateScanFragment extends ScanNavFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setOwnToolbar(false);
        View rootView = inflateFragmentView(inflater, container,
                R.layout.fragment_scan_activation);
        scanFragmentView = new ScanFragmentView(this, getNavDoc(), rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        // The flag is set before super.onResume runs.
        isActivationScanFragment = true;
        getActionBar().show();
        super.onResume();
    }

    @Override
    public void setNavMenu() {
        super.setNavMenu();

        getActionBar().setTitle(ActivationHelper.translateBranding("instantiation.scan.title"));
    }

    @Override
    protected void runScanEvents(String scanResult) {

        // Any result containing "invite" anywhere takes this branch. If email or invitationToken
        // is missing, the raw string falls through unchanged to onActivationCodeScanned.
        if (scanResult.contains("invite")) {
            String email = Uri.parse(scanResult).getQueryParameter("email");
            String invitationToken = Uri.parse(scanResult).getQueryParameter("invitationToken");
            if (email != null && invitationToken != null) {
                onInvitationEmailScanned(invitationToken, email);
                return;
            }
        } else if (scanResult.startsWith(mApp.getAppActivationScheme())) {
            // Strip the activation scheme prefix to keep only the code
            scanResult = scanResult.replace(mApp.getAppActivationScheme() + "://act?", "");
        } else {
            // When no code can be extracted, the raw scan result is passed on as the code.
            String parsedCodeFromUrl = getCodeFromUrl(scanResult);
            if (parsedCodeFromUrl != null) {
                scanResult = parsedCodeFromUrl;
            }
        }

        onActivationCodeScanned(scanResult);
    }

    /**
     * Returns the "code" query value, or null when there is no query, no code key, or anything
     * fails to parse. Pairs without a value are skipped.
     */
    protected String getCodeFromUrl(String scannedUrl) {
        try {
            // A string that is not a valid URL throws here, and the catch below turns that into a
            // null result.
            URL url = new URL(scannedUrl);

            String query = url.getQuery();
            if (query == null) {
                return null;
            }
            // Example: "code=AB12&lang=en" yields {code=AB12, lang=en}. Values are not
            // URL-decoded. For "code=a=b" only "a" is kept, and when a key repeats, the last value
            // wins.
            String[] pairs = query.split("&");
            Map<String, String> query_pairs = new HashMap<>();
            for (String pair : pairs) {
                String[] keyValue = pair.split("=");
                if (keyValue.length > 1) {
                    query_pairs.put(keyValue[0], keyValue[1]);
                }
            }

            return query_pairs.get("code");

        } catch (Exception e) {
            PrireRoLog.e(TAG, "Impossible to parse url with activation code", e);
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        onFragmentDestroy();
    }

    public abstract void onActivationCodeScanned(String scanResult);

    public abstract void onFragmentDestroy();

    public abstract void onInvitationEmailScanned(String invitationToken, String email);

}
