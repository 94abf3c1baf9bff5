/*
 * Shows download progress while a navigation loads: an indeterminate spinner or a determinate bar,
 * a title, a progress line in megabytes and a cancel button. Which indicator appears depends on
 * the fragment's isIndeterminate. The constructor binds the holder and themes it. setupViews fills
 * the texts, picks the indicator and wires cancel to request cancellation and then remove the
 * fragment. setProgress and setTextProgress update the bar and the text.
 */
package com.prirero.android.ui.views;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.LoadingFragment;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.navdoc.NavDoc;

import java.text.NumberFormat;

public class LoadingFragmentView extends NavFragmentView<NavDoc, LoadingFragment> {
    final LoadingFragmentHolder loadingFragmentHolder;
    private static final PrireRoApplication app = PrireRoApplication.getInstance();
    private TrHelper trHelper = TrHelper.getInstance();
    /**
     * These translations are looked up once, when the view is created.
     */
    private String navDownloadedText = trHelper.find("downloading_nav.downloaded");
    private String navOfText = trHelper.find("downloading_nav.of");
    private final NumberFormat numberFormat = NumberFormat.getInstance();

    {
        // Exactly one decimal place, so 1.5 shows as "1.5" and 2 as "2.0", with the default
        // locale's decimal separator.
        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setMinimumFractionDigits(1);
    }

    public LoadingFragmentView(LoadingFragment loadingFragment, NavDoc bundle, ViewGroup parentView) {
        super(loadingFragment, bundle, parentView);

        // The holder has to exist before themeViews, which reads its title, subtitle, button and
        // progress bar.
        loadingFragmentHolder = new LoadingFragmentHolder(parentView);
        themeViews();
    }

    @Override
    public LoadingFragmentHolder getViewHolder() {
        return loadingFragmentHolder;
    }

    @Override
    public void setupViews() {
        setIndeterminate(getNavFragment().isIndeterminate());
        loadingFragmentHolder.loadingTittle.setText(getNavFragment().getLoadingTitle());
        loadingFragmentHolder.cancelButton.setText(TrHelper.getInstance().find("general.cancel"));
        loadingFragmentHolder.cancelButton.setOnClickListener(view -> {
            getNavFragment().requestDownloadingCancellation();
            getNavFragment().removeSelf();
        });
    }

    @Override
    protected void themeViews() {
        JsonNode theme = getNavThemeDirectives();

        Themer.themeBackgroundView("content_view", loadingFragmentHolder.getView(), theme);
        Themer.themeTextView("title", loadingFragmentHolder.loadingTittle, theme);
        Themer.themeTextView("subtitle", loadingFragmentHolder.progressText, theme);
        Themer.themeButton("button", loadingFragmentHolder.cancelButton, theme);

        // Only the indeterminate case themes the spinner, and it uses the default event theme's
        // navigation_bar directives instead of this navigation's theme.
        if (getNavFragment().isIndeterminate()) {
            JsonNode eventTheme = ThemeHelper.getInstance().getEventTheme().getDefault();
            Themer.themeEndlessProgressWheel("navigation_bar", loadingFragmentHolder.loadingProgressBar, eventTheme);
        }
    }

    public class LoadingFragmentHolder extends NavFragmentViewHolder {
        protected final ProgressBar definiteBar;
        private final TextView loadingTittle;
        private final TextView progressText;
        private final Button cancelButton;

        public LoadingFragmentHolder(ViewGroup parentView) {
            super(parentView);

            definiteBar = (ProgressBar) parentView.findViewById(R.id.definite_circle_bar);
            // The bar starts at 0 until setProgress is called.
            definiteBar.setProgress(0);
            loadingTittle = (TextView) parentView.findViewById(R.id.loading_title);
            progressText = (TextView) parentView.findViewById(R.id.progress_text);
            cancelButton = (Button) parentView.findViewById(R.id.cancel_button);
        }
    }

    /**
     * Leaves exactly one indicator visible and sets the other to hidden.
     */
    private void setIndeterminate(boolean isIndeterminate){
        if (isIndeterminate) {
            showProgressBar();
            hideDefiniteBar();
        } else {
            showDefiniteBar();
            hideProgressBar();
        }
    }

    private void showDefiniteBar() {
        loadingFragmentHolder.definiteBar.setVisibility(View.VISIBLE);
    }

    private void hideDefiniteBar() {
        loadingFragmentHolder.definiteBar.setVisibility(View.GONE);
    }

    /**
     * The value is passed as is; ProgressBar keeps it within its own 0 to max range.
     */
    public void setProgress(int progress) {
        loadingFragmentHolder.definiteBar.setProgress(progress);
    }

    @SuppressLint("SetTextI18n")
    public void setTextProgress(int mediaFilesDownloaded, int mediaFilesAll){
        // The cast applies before the divisions, so no integer truncation happens. Dividing by
        // 1024 twice turns byte counts into megabytes: for example, 1572864 and 10485760 become
        // 1.5 and 10.0, and the line reads "<downloaded> 1.5 <of> 10.0 MB".
        float downloadedMb = (float) mediaFilesDownloaded/1024/1024;
        float allMb = (float) mediaFilesAll/1024/1024;
        loadingFragmentHolder.progressText.setText(navDownloadedText + " " + numberFormat.format(downloadedMb) +
                " " + navOfText + " " + numberFormat.format(allMb) + " MB");
    }
}
