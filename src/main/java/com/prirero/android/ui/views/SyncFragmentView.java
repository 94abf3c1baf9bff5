/*
 * Drives the loading screen shown while event data loads: a progress text, a determinate bar, a
 * spinner, a splash background image and a rotating sponsor banner. The constructor runs
 * setupViews, which caches the display before theming, because reOrderViews places the loading box
 * from the screen height. reThemeViews swaps in the device-specific background image and, once
 * that is set, themes again and shows the progress bar for an active event. startSponsors cycles
 * sponsor images from the event database on a background thread, posting layout changes to the
 * main thread, and destroyView stops that thread.
 */
package com.prirero.android.ui.views;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.PrireRoEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * View handler for the Sync screen.
 */
public class SyncFragmentView extends CoreFragmentView {

    protected SyncViewHolder mViewHolder;
    /**
     * A single thread, so sponsor ticks never overlap and the per-task caches in startSponsors are
     * touched by that thread only.
     */
    private ScheduledExecutorService sponsorsExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Set by updateDisplay and read by reOrderViews, so it must be filled before any theming pass.
     */
    private Display display;

    /**
     * Looks up the loading box, splash, sponsor image, spinner, loading text and progress bar once
     * by id.
     */
    public class SyncViewHolder extends FragmentViewHolder {

        protected final LinearLayout loadingLayout;
        protected final ProgressBar spinner;
        protected final TextView progressText;
        protected final MaterialProgressBarDeterminate progressBar;
        public final FullScreenSplashImage splash;
        public final ImageView sponsors;

        public SyncViewHolder(View fragmentView) {
            super(fragmentView);

            loadingLayout = (LinearLayout) fragmentView.findViewById(R.id.loading_view);
            splash = (FullScreenSplashImage) fragmentView.findViewById(R.id.splash);
            sponsors = (ImageView) fragmentView.findViewById(R.id.sponsors);
            spinner = (ProgressBar) fragmentView.findViewById(R.id.progress_loading);
            progressText = (TextView) fragmentView.findViewById(R.id.text_loading);
            progressBar = (MaterialProgressBarDeterminate) fragmentView.findViewById(R.id.activation_horizontal_progress);
        }

    }

    public SyncFragmentView(CoreFragment coreFragment, View fragmentView) {
        super(coreFragment, fragmentView);

        setupViews();
    }

    @Override
    public SyncViewHolder getViewHolder() {
        return mViewHolder;
    }

    @Override
    public void showProgressBar() {
        mViewHolder.progressBar.setVisibility(View.VISIBLE);
    }

    public void setProgress(int progress) {
        mViewHolder.progressBar.setProgress(progress);
    }

    public void setLoadingText(String text) {
        mViewHolder.progressText.setText(text);
    }

    @SuppressWarnings("deprecation")
    public void setupViews() {
        updateDisplay();
        // The holder is created only once; later calls reuse it and just refresh the loading text
        // and the theme.
        if (mViewHolder == null) {
            mViewHolder = new SyncViewHolder(fragmentView);
        }
        mViewHolder.progressText.setText(getTrHelper().findBundled("general.loading_data"));
        themeViews();
    }

    @Override
    protected void themeViews() {
        JsonNode theme = getNavThemeDirectives();
        mViewHolder.splash.setAlreadyRendered(false);

        Themer.themeTextView("title", mViewHolder.progressText, theme);
        Themer.themeMaterialProgressBar("progress_view", mViewHolder.progressBar, theme);
        Themer.themeBackgroundRoundedCorners("loading_view", mViewHolder.loadingLayout, theme, 10);

        Themer.themeEndlessProgressWheel("activity_indicator", mViewHolder.spinner, theme);

        // Repositions the loading box from the current screen height, so display must already be
        // set.
        reOrderViews();

        // Every theming pass ends by making the loading box visible.
        mViewHolder.loadingLayout.setVisibility(View.VISIBLE);

        // The activity is null when the fragment is detached, and then the nav background step is
        // skipped.
        if (getFragment().getPrireRoActivity() != null) {
            getFragment().getPrireRoActivity().setNavBackground();
        }
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
        String assetFileName;

        // Tablets get the tablet background asset; every other device gets the phone asset.
        if (mApp.isTablet()) {
            assetFileName = "background_tablet.png";
        } else

        {
            assetFileName = "background_phone.png";
        }

        //set background image with animation
        mViewHolder.splash.setTag(R.id.animate_image, 200);
        getThemeHelper().setBackgroundImage(assetFileName, mViewHolder.splash, new Runnable() {
            @Override
            public void run() {
                // The callback can arrive after the fragment has left its activity, and it then
                // does nothing.
                if (getFragment().getActivity() == null) {
                    return;
                }

                // Only once the new background is in place is the activity's loading background
                // removed and the views themed again.
                getFragment().getPrireRoActivity().removeLoadingBackground();

                themeViews();

                // The progress bar is shown only while an event is active.
                if (mApp.getActiveEvent() != null) {
                    showProgressBar();
                }

            }
        });
    }

    @SuppressWarnings("deprecation")
    public void updateDisplay() {
        // Needs the fragment attached to an activity, since it reads that activity's window
        // manager.
        display = getFragment().getActivity().getWindowManager().getDefaultDisplay();
    }

    public JsonNode getNavThemeDirectives() {
        // Directives come from the instantiation_nav entry of the event theme rather than from
        // this screen's own nav.
        return getThemeHelper().getEventTheme().getNav("instantiation_nav");
    }

    public void reOrderViews() {
        JsonNode theme = getThemeHelper().getEventTheme().getNav("instantiation_nav");

        Point point = new Point();

        display.getSize(point);

        // The screen height is passed in; on a 1080x1920 portrait screen that is 1920.
        Themer.themeViewTopMargin("loading_view", mViewHolder.loadingLayout, theme, point.y);
    }

    public void destroyView() {
        // Stops future sponsor ticks; a tick already running may still finish and post its image.
        if (sponsorsExecutor != null) {
            sponsorsExecutor.shutdown();
        }
    }

    public void startSponsors() {
        // Runs at once, then every 2 seconds; each tick shows the next sponsor image.
        sponsorsExecutor.scheduleAtFixedRate(new Runnable() {

            // These fields of the anonymous Runnable persist between ticks: the theme doc is
            // fetched once, decoded images are cached by index, and cpt counts ticks.
            private JsonNode doc;
            private Map<Integer, BitmapDrawable> sponsorImages = new HashMap<>();
            // Starts at -1 so the first tick shows image 0; with 3 images the ticks show 0, 1, 2,
            // 0 and so on.
            private int cpt = -1;

            @Override
            public void run() {
                PrireRoEvent event = mApp.getActiveEvent();
                PrireRoDatabase db = event != null ? event.getEventDatabase() : null;
                // With no active event or database the tick ends before cpt is advanced.
                if(db == null) {
                    return;
                }
                cpt++;
                Display display = getFragment().getActivity().getWindowManager().getDefaultDisplay();

                Point point = new Point();
                display.getSize(point);
                int width = point.x;
                int height = point.y;

                // A failed fetch leaves doc null, so the next tick tries again.
                if (doc == null) {
                    try {
                        doc = db.get(JsonNode.class, "theme");
                    } catch (IOException e) {
                        return;
                    }
                }

                String _topMargin = doc.path("sponsors").path("margin_top").asText();
                // A missing margin_top reads as an empty string and gives 1, and 1 is also passed
                // as the parse fallback.
                final Float topMargin = (_topMargin != null && !_topMargin.isEmpty()) ? CouchTyper.toFloat(_topMargin, 1f) : 1f;

                //switch the width and height
                if (width > height) {
                    // Width becomes the shorter side, so sizes come out the same in portrait and
                    // landscape.
                    int temp = height;
                    height = width;
                    width = temp;
                }

                int sponsorImageWidth, sponsorImageHeight;
                final int sponsorMarginTop;

                // Width is 60% of the short side on tablets and 80% on phones, and height keeps a
                // 16:10 ratio; a 1080x1920 phone gives 864 by 540.
                if (mApp.isTablet()) {
                    sponsorImageWidth = (int) Math.round(0.6 * width);
                } else {  //phone
                    sponsorImageWidth = (int) Math.round(0.8 * width);
                }

                sponsorImageHeight = Math.round(sponsorImageWidth * 10.0f / 16.0f);

                // Scales the space left under the image by the margin fraction; in the phone
                // example a fraction of 1 gives (1920 - 540) * 1 = 1380 and 0.5 gives 690.
                sponsorMarginTop = Math.round((height - sponsorImageHeight) * topMargin.floatValue());

                // Final copies so the main-thread Runnable can capture them.
                final int imageWidth = sponsorImageWidth;
                final int imageHeight = sponsorImageHeight;

                JsonNode images = doc.path("sponsors").path("images");
                // path returns a missing node rather than null, so absent images give size 0 and
                // the tick ends there, after cpt has already advanced.
                if (images == null || images.size() == 0) {
                    return;
                }
                JsonNode image = images.path(cpt % images.size());

                final BitmapDrawable result;
                try {
                    // Each image is decoded from its database attachment once and then reused from
                    // the map.
                    if (sponsorImages.get(cpt % images.size()) != null) {
                        result = sponsorImages.get(cpt % images.size());
                    } else {
                        // The attachment is looked up on the theme document by the image entry's
                        // name.
                        InputStream in = db.getAttachment("theme", image.path("name").asText());
                        result = new BitmapDrawable(mApp.getResources(), BitmapFactory.decodeStream(in));
                        sponsorImages.put(cpt  % images.size(), result);
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    // A read failure skips this tick; nothing is cached for that index, so it is
                    // tried again on its next turn.
                    e.printStackTrace();
                    return;
                }

                result.setDither(true);

                // View changes must happen on the main thread, so the sizing and the image are
                // posted there.
                Handler mainThread = new Handler(Looper.getMainLooper());
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.width = imageWidth;
                        params.height = imageHeight;
                        params.setMargins(0, sponsorMarginTop, 0, 0);
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

                        mViewHolder.sponsors.setLayoutParams(params);
                        mViewHolder.sponsors.setImageDrawable(result);
                        mViewHolder.sponsors.setVisibility(View.VISIBLE);
                    }
                });
            }
        }, 0, 2, TimeUnit.SECONDS);
    }

}
