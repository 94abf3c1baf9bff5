/*
 * Shows a centred indeterminate progress bar while an AsyncTask fetches the nav doc's location
 * through UrlCacher. On success the fragment removes itself and passes the file to
 * PdfHandler.onPdfLoaded. On failure it logs, calls PdfHandler.onPdfLoadFailed, shows a toast if
 * still attached and removes itself. The task is started at most once per instance and cancelled
 * in onDestroy.
 */
package com.prirero.android.pdf.loading;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.common.base.Strings;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.models.navdoc.DocumentNavDoc;
import com.prirero.android.pdf.handler.PdfHandler;
import com.prirero.android.utils.PrireRoLog;

import java.io.File;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Shown in the full-screen container while the PDF of a document nav doc is fetched (through the
 * URL cache). Once the file is there, it removes itself and hands the file to the PdfHandler,
 * which opens the viewer.
 */
public class LoadPdfFragment extends Fragment {

    private static final String TAG = "LoadPdfFragment";
    static final String NAV_DOCUMENT_ARG = "nav_document_arg";

    private AsyncTask<String, Void, File> loadTask;

    public static LoadPdfFragment newInstanceWithNavDoc(@NonNull DocumentNavDoc navDoc) {
        // Fails at once on a null nav doc, instead of later when the view is built.
        checkNotNull(navDoc, "DocumentNavDoc is NULL!");
        Bundle arguments = new Bundle();
        arguments.putSerializable(NAV_DOCUMENT_ARG, navDoc);
        LoadPdfFragment fragment = new LoadPdfFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        // The clickable root takes touches, so they do not reach the views beneath the loading
        // screen.
        root.setClickable(true);
        ProgressBar progressBar = new ProgressBar(inflater.getContext());
        progressBar.setIndeterminate(true);
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only one load runs per fragment instance. If the view is created again while the task
        // exists, no second fetch starts.
        if (loadTask != null) {
            return;
        }
        DocumentNavDoc navDoc = (DocumentNavDoc) getArguments().getSerializable(NAV_DOCUMENT_ARG);
        // A missing nav doc gives a null url, which doInBackground turns into the error path.
        final String url = navDoc != null ? navDoc.getDocLocation() : null;
        loadTask = new AsyncTask<String, Void, File>() {
            @Override
            protected File doInBackground(String... urls) throws Exception {
                // Throwing here sends a null or empty location to onError instead of asking the
                // cache for it.
                if (Strings.isNullOrEmpty(urls[0])) {
                    throw new IllegalArgumentException("The document has no location");
                }
                return UrlCacher.getCachedFile(urls[0]);
            }

            @Override
            protected void onSuccess(File file) {
                // Queues its own removal before handing the file on, so the loader leaves the
                // container as the handler opens the viewer.
                removeSelf();
                PdfHandler.getInstance().onPdfLoaded(file);
            }

            @Override
            protected void onError(Throwable e) {
                PrireRoLog.e(TAG, "Unable to load pdf: " + url, e);
                PdfHandler.getInstance().onPdfLoadFailed();
                // The task may end after the fragment has left its activity. In that case only the
                // toast is skipped; the handler is still told.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Unable to load the document", Toast.LENGTH_SHORT).show();
                }
                removeSelf();
            }
        };
        loadTask.execute(url);
    }

    private void removeSelf() {
        if (isAdded()) {
            // The isAdded check skips a fragment already detached. commitAllowingStateLoss lets
            // the removal go through even when the task ends after the activity saved its state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            // Stops a fetch still running when the fragment is destroyed, so neither callback acts
            // on a dead fragment.
            loadTask.cancel(true);
        }
    }
}
