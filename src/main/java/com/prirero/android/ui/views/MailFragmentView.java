/*
 * Displays one mail message inside a navigation fragment. It reads a mail id from the nav doc's
 * data-source context, loads that document from the active event's database on a background task,
 * and then renders sender image, sender, time, subject and an HTML body through the nav doc's
 * mustache templates. Text views and the toolbar are themed from the nav theme directives, and the
 * web view is exposed so the fragment can attach a URL listener.
 */
package com.prirero.android.ui.views;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.fragments.MailNavFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.utils.RenderValues;

import java.io.IOException;
import java.util.Map;

public class MailFragmentView
    extends NavFragmentView<NavDoc, MailNavFragment>
{

    /**
     * Built once in the constructor and read by every theming and rendering step, so it must exist
     * before themeViews runs.
     */
    protected MailViewHolder mHolder;

    public MailFragmentView (MailNavFragment mailFrag, NavDoc navDoc, View view) {
        super(mailFrag,navDoc,view);

        mHolder = new MailViewHolder(view);

        // Runs only after mHolder is assigned, because themeViews reads the holder's text views
        // and toolbar.
        themeViews();
    }

    @Override
    public void setupViews(){

        // The corner radius comes from the nav theme's image_view.corner_radius and falls back to
        // 10 when that key is absent.
        final JsonNode imgTheme = getNavThemeDirectives().path("image_view");
        final int cornerRadius =
            imgTheme != null && imgTheme.get("corner_radius") != null
                ? imgTheme.get("corner_radius").asInt()
                : 10;


        new SimpleTask() {
            // Written on the background side and read in onSuccess, which carries the loaded mail
            // from the database read to the rendering code.
            private Map<String, Object> doc;

            @Override
            protected void doInBackground () throws IOException {
                PrireRoDatabase db = mApp.getActiveEvent().getEventDatabase();
                Map<String, Object> context = getNavDoc().getDsContext();
                Object docId = context.get("mail_id");
                // With no mail_id in the context, no read happens and doc stays null; that null is
                // then passed as is to RenderValues in onSuccess.
                if (docId != null) {
                    doc = db.get(Map.class, String.valueOf(docId));
                }
            }

            @Override
            protected void onSuccess () {
                ImageLoader iml = ImageLoader.getInstance();

                // One set of render values feeds all six templates (img, sender, time, subject,
                // body, css), so every field comes from the same mail document.
                RenderValues renderValues = new RenderValues(doc);

                String url = MustacheHelper.execute(getNavDoc().getMustacheTemplate("img"), renderValues);
                iml.displayImage(url, mHolder.senderImg ,new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri,
                                                  View view, Bitmap loadedImage) {
                        ImageViewAware imageAware = new ImageViewAware((ImageView) view, false);
                        // The radius, for example the default 10, is converted through
                        // DeviceHelper.fromDensity and truncated to int before rounding the loaded
                        // bitmap's corners.
                        RoundedBitmapDisplayer rd = new RoundedBitmapDisplayer((int)DeviceHelper.fromDensity(cornerRadius));
                        rd.display(loadedImage, imageAware, LoadedFrom.NETWORK);
                    }
                });

                mHolder.senderTv.setText(MustacheHelper.execute(getNavDoc().getMustacheTemplate("sender"), renderValues));
                mHolder.timeTv.setText(MustacheHelper.execute(getNavDoc().getMustacheTemplate("time"), renderValues));
                mHolder.subjectTv.setText(MustacheHelper.execute(getNavDoc().getMustacheTemplate("subject"), renderValues));
                // The body and css templates are rendered separately and joined into a single HTML
                // page by displayArticle.
                displayArticle(
                    MustacheHelper.execute(getNavDoc().getMustacheTemplate("body"), renderValues),
                    MustacheHelper.execute(getNavDoc().getMustacheTemplate("css"), renderValues)
                );

            }

        }.execute();

        // Runs right after the task is started, without waiting for the mail to load.
        setupToolBar();

    }

    @Override
    protected void themeViews () {
        super.themeViews();
        themeToolBar();

        JsonNode themeDirectives = getNavThemeDirectives();

        // The sender, subject and time views take the title, subtitle and datetime styles of the
        // nav theme.
        Themer.themeTextView("title", mHolder.senderTv, themeDirectives);
        Themer.themeTextView("subtitle", mHolder.subjectTv, themeDirectives);
        Themer.themeTextView("datetime", mHolder.timeTv, themeDirectives);

    }

    @Override
    public void reThemeViews () {
        super.reThemeViews();
        themeViews();
        // Re-running setupViews reloads the mail and renders it again under the new theme.
        setupViews();
    }

    public void setOnUrlRequestedListener(PrireRoWebView.WebViewPageListener listener) {
        if (mHolder.body != null) {
            mHolder.body.setOnUrlRequestedListener(listener);
        }
    }

    public PrireRoWebView getWebView() {
        return this.mHolder.body;
    }

    protected void displayArticle(String body, String css) {
        // The CSS goes into a style element in the head and the body template into the body,
        // loaded with no base URL as UTF-8 HTML, and the web view is made visible afterward.
        mHolder.body.loadDataWithBaseURL(null, "<html><head><style type=\"text/css\">" + css + "</style></head><body>" + body + "</body></html>",
            "text/html; charset=utf-8", "utf-8", null);
        mHolder.body.setVisibility(View.VISIBLE);
    }

    @Override
    public MailViewHolder getViewHolder() {
        return mHolder;
    }

    public class MailViewHolder extends NavFragmentViewHolder {

        protected final ViewGroup toolbar;
        protected final ImageView senderImg;
        protected final TextView senderTv;
        protected final TextView timeTv;
        protected final TextView subjectTv;
        protected final PrireRoWebView body;
        protected final LinearLayout topLayout;


        public MailViewHolder (View view) {
            super(view);

            // Mail item stuff
            toolbar = (ViewGroup)view.findViewById(R.id.toolbar);
            senderImg = (ImageView)view.findViewById(R.id.mailsender_img);
            senderTv = (TextView)view.findViewById(R.id.mailsender_tv);
            timeTv = (TextView)view.findViewById(R.id.mailtime_tv);
            subjectTv = (TextView)view.findViewById(R.id.mailsubject_tv);


            body = (PrireRoWebView)view.findViewById(R.id.mail_body);
            topLayout = (LinearLayout)view.findViewById(R.id.top_layout);
            // Turning off the wide viewport makes the mail HTML lay out to the web view's own
            // width.
            body.getSettings().setUseWideViewPort(false);
        }

    }

}
