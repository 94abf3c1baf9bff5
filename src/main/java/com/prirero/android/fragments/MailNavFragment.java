/*
 * Displays a mail in a web view and marks it read. In onCreate, a mail id in the context whose
 * status is not "read" triggers a background task that writes a read-status document. onCreateView
 * builds the MailFragmentView and onActivityCreated sets it up. onResume and onPause attach the
 * URL listener and forward the pause and resume to the WebView. The listener decides which URLs
 * get special handling and runs app-specific URLs as functions.
 */
package com.prirero.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.models.navdoc.WebViewNavDoc;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.ui.views.MailFragmentView;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MailNavFragment extends NavFragment<WebViewNavDoc, MailFragmentView> {

    /**
     * Set in onCreateView; onResume and onPause guard against it still being null.
     */
    protected MailFragmentView mView;
    /**
     * One listener per fragment, attached again on each resume.
     */
    protected MailWebViewPageListener mListener = new MailWebViewPageListener();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mView.setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Map parentContext = getNavDoc().getDsContext();
        // A missing status counts as unread; for example mail_status "unread" with a mail_id
        // starts the task.
        if (parentContext.get("mail_id") != null && !"read".equals(parentContext.get("mail_status"))) {
            new SimpleTask() {
                @Override
                protected void doInBackground() {
                    // String.valueOf also covers ids that are not strings.
                    writeStatusDocument(String.valueOf(parentContext.get("mail_id")));
                }

                @Override
                protected void onError(Throwable e) {
                    // A failed write is only logged; the mail stays displayed.
                    PrireRoLog.e(CoreFragment.TAG, "Failed to update the status: " + e.getMessage(), e);
                }
            }.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateFragmentView(inflater, container, R.layout.fragment_mail_nav);

        mView = new MailFragmentView(this, getNavDoc(), view);

        return mView.getView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mView == null) {
            return;
        }

        if (getNavDoc() != null) {
            mView.setOnUrlRequestedListener(mListener);
        }

        if (mView.getWebView() != null) {
            mView.getWebView().onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mView == null) {
            return;
        }

        if (mView.getWebView() != null) {
            mView.getWebView().onPause();
        }
    }

    protected void writeStatusDocument(String mailId) {
        try {
            Map<String, Object> doc = new HashMap<>();
            doc.put("fp_type", "mail_status");
            doc.put("fp_owner", mApp.getActiveEvent().getActivatedPerson().getId());
            doc.put("parent_mail", mailId);
            // Seconds since the epoch, from milliseconds divided by 1000.
            doc.put("timestamp", System.currentTimeMillis() / 1000);
            doc.put("status", "read");
            doc.put("fp_repl", "safe");
            // An IOException is rethrown unchecked, so the task's onError sees it.
            mApp.getActiveEvent().getEventDatabase().create(doc);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onReloadTriggered() {
    }

    class MailWebViewPageListener implements PrireRoWebView.WebViewPageListener {
        @Override
        public boolean checkUrlAllowed(String url) {

            // Returns true for URLs containing callback= or starting with the device server host.
            // Http(s) URLs also return true when the nav doc disallows webview redirects, after an
            // external view intent is launched. Every other URL returns false.
            if (url.contains("callback=")) {
                return true;
            }

            if (url.startsWith(mApp.getDeviceServer().getHost())) {
                return true;
            }

            // Check for http/https done to let pass through unsupported protocols such as "mail" or "ftp"
            if (getNavDoc() != null && url.startsWith("http") && !getNavDoc().getWebviewRedirectAllowed()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivityForResult(intent, 27083);
                return true;
            }

            return false;
        }

        @Override
        public void onPrireRoUrl(String url) {
            try {
                // A null function is ignored, and any exception is logged as a warning without its
                // details.
                PrireRoFunction function = PrireRoUri.parse(url).getFunction();
                if (function != null) {
                    function.execute(MailNavFragment.this);
                }
            } catch (Exception e) {
                PrireRoLog.w(CoreFragment.TAG, "Failed to execute prirero url");
            }
        }
    }
}
