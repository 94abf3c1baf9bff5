/*
 * Prepares feed item views. applyFeedLinks rebuilds a TextView's text as a Spannable: web, email
 * and phone matches become bold links without underline, and LinkedText ranges get script actions.
 * It then installs a movement method that routes taps to those spans. placeImage loads a feed
 * image through Universal Image Loader and hides the wrapping layout when there is no URL or
 * loading fails; once loaded, the image opens a full-screen image or video dialog. A static
 * WeakHashMap, shared by placeImage and its callbacks, keeps the latest URL asked for each image
 * view, so a cancelled older request does not hide a reused view.
 */
package com.prirero.android.helpers;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.BaseMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.fragments.dialogs.feed.FeedExpandedVideoDialogFragment;
import com.prirero.android.fragments.dialogs.feed.FullscreenImageDialogFragment;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.LinkedText;
import com.prirero.android.reporting.ReportingUtils;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FeedHelper {

    /**
     * Key in each link's script params under which applyFeedLinks stores that LinkedText's
     * metadata.
     */
    public static final String LINK_PARAM_METADATA = "metadata";

    /** Latest url requested for each image view, so a superseded request does not change the view. */
    private static final Map<View, String> sRequestedUrls = new WeakHashMap<>();

    /**
     * Applies styles with onclick actions on the strings marked in the push notification template
     *
     * @param tv The notifications textview
     * @param links The notification link list from the API
     */
    public static void applyFeedLinks(final TextView tv,
                                         final List<LinkedText> links,
                                         AppScriptInfo appScriptInfo) throws IndexOutOfBoundsException {
        // Only the plain characters are kept, so any spans already on the view's text are dropped
        // and a repeat call starts from scratch.
        String text = tv.getText().toString();

        Spannable spannable = new SpannableStringBuilder(text);

        tv.setLinkTextColor(Themer.getColorPrimary());

        // Link URLs to browser
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        // Each URLSpan that Linkify produced is swapped for a URLSpanNoUnderline over the same
        // range, with a bold StyleSpan added on that range; start and end are read before
        // removeSpan because a removed span no longer has a position.
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            spannable.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        // Apply script actions on indicated linked texts
        if (links != null && appScriptInfo != null) {
            for (LinkedText link : links) {
                // Every link gets its own AppScriptInfo.clone result, and its metadata goes into
                // that object's params before applyStyle attaches the action at
                // link.getStartIndex(), rather than into the appScriptInfo the caller passed.
                AppScriptInfo appScriptInfoCopy = AppScriptInfo.clone(appScriptInfo);
                appScriptInfoCopy.getParams().put(LINK_PARAM_METADATA, link.getMetadata());
                link.applyStyle(spannable, link.getStartIndex(), appScriptInfoCopy);
            }
        }

        tv.setMovementMethod(ClickableMovementMethod.getInstance());
        // setMovementMethod makes a TextView clickable and long-clickable, so these two calls must
        // come after it; taps that hit no span are then not taken by the text view.
        tv.setClickable(false);
        tv.setLongClickable(false);
        // The text is set as SPANNABLE so the movement method receives a Spannable buffer it can
        // place selections on.
        tv.setText(spannable, TextView.BufferType.SPANNABLE);

        ThemeHelper themeHelper = ThemeHelper.getInstance();
        themeHelper.setFont(themeHelper.getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Regular.getWeight(), tv);
    }

    public static void animateInlineOnLoad(View view) {
        // Fades the view from 10% to full opacity over 400 ms.
        final ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(view, "alpha", 0.1f, 1f);
        fadeAnimation.setDuration(400);
        fadeAnimation.start();
    }

    /**
     * Suppresses lint's parcelable CREATOR check for this URLSpan subclass.
     */
    @SuppressLint("ParcelCreator")
    private static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The parent applies the link colour and the underline; the underline is then switched
            // off, leaving the colour plus the bold span added alongside.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Movement method that dispatches touches to clickable spans without allowing arbitrary selection.
     */
    private static class ClickableMovementMethod extends BaseMovementMethod {
        /**
         * Lazily created single instance shared by every text view that applyFeedLinks sets up.
         */
        private static ClickableMovementMethod sInstance;

        public static ClickableMovementMethod getInstance() {
            if (sInstance == null)
                sInstance = new ClickableMovementMethod();

            return sInstance;
        }

        @Override
        public boolean canSelectArbitrarily() {
            return false;
        }

        @Override
        public void initialize(TextView widget, Spannable text) {
            // Clears any selection left in the buffer when the method is attached, so no span
            // starts out highlighted.
            Selection.removeSelection(text);
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getActionMasked();
            // Only down and up are handled; any other action returns false and falls through to
            // the view's default handling.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Touch coordinates are moved into layout space by subtracting the total left and
                // top padding and adding the scroll offset. Example: a touch at x=60 with 16 px
                // left padding and no scroll maps to layout x=44.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                // The line under y and the character offset nearest x on that line locate the
                // touched character; spans covering that offset are the candidates.
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
                if (links.length > 0) {
                    // On down, the first span's range is selected to highlight it; on up, its
                    // onClick runs. Either way the event is consumed, so the view does not also
                    // treat it as a plain touch.
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].onClick(widget);
                    } else {
                        Selection.setSelection(buffer, buffer.getSpanStart(links[0]),
                                buffer.getSpanEnd(links[0]));
                    }
                    return true;
                } else {
                    // A touch outside every span clears the highlight and returns false, letting
                    // the event pass on.
                    Selection.removeSelection(buffer);
                }
            }
            return false;
        }
    }

    /**
     * Binds one feed image to a view that may be reused. A null or empty url hides wrappingLayout.
     * Otherwise the url is recorded in sRequestedUrls and displayImage starts, unless the loader
     * is already loading that same url into this view. The listener shows progressBar on start,
     * hides the wrapper and reports on failure, and on success hides the progress bar and installs
     * the full-screen click action.
     */
    public static void placeImage(String url, final View wrappingLayout, final ImageView loadedImage, final ProgressBar progressBar, ImageLoader imageLoader, DisplayImageOptions imageLoadingOptions, boolean isVideo, Uri videoUri) {
        // The old picture is cleared first, so a reused view never shows it while the new image
        // loads or after the wrapper is hidden.
        loadedImage.setImageDrawable(null);
        loadedImage.setOnClickListener(null); // Reset previous click listener, else we can have many click listeners that doesn't match the correct data.
        if (TextUtils.isEmpty(url)) {
            wrappingLayout.setVisibility(View.GONE);
        } else {
            wrappingLayout.setVisibility(View.VISIBLE); // is restored from GONE when recycled (and trying to load a new image)
            sRequestedUrls.put(loadedImage, url);
            if(!url.equals(imageLoader.getLoadingUriForView(loadedImage))) { // Make sure this view isn't in the process of loading this image

                imageLoader.displayImage(url, loadedImage, imageLoadingOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        wrappingLayout.setVisibility(View.GONE);
                        // The whole image area is collapsed and the cause is logged as a handled
                        // exception.
                        ReportingUtils.logHandledException(failReason.getCause(), "Feed image loading failed: " + failReason.getType() + ", " + failReason.toString());
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImageBitmap) {
                        progressBar.setVisibility(View.GONE);
                        // The listener captures this load's bitmap together with isVideo and
                        // videoUri, so a click matches the load that just finished; the next bind
                        // clears it again.
                        loadedImage.setOnClickListener(v -> {
                            Activity searched = ContextHelper.searchForActivity(loadedImage.getContext());
                            // A dialog opens only when the context resolves to a PrireRoActivity.
                            // isVideo selects the video dialog with videoUri; otherwise the bitmap
                            // is shown.
                            if (searched != null && searched instanceof PrireRoActivity) {
                                if (isVideo) {
                                    showFullScreenVideo(((PrireRoActivity) searched).getSupportFragmentManager(), videoUri);
                                } else {
                                    showFullScreenImage(((PrireRoActivity) searched).getSupportFragmentManager(), loadedImageBitmap);
                                }
                            }
                        });
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        // The wrapper is hidden only while url is still the newest one recorded
                        // for this view. Example: a reused view asked for A, then B; when A is
                        // cancelled the map holds B, the check fails, and B's image stays visible.
                        if (url.equals(sRequestedUrls.get(loadedImage))) {
                            wrappingLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    public static void showFullScreenImage(@NonNull FragmentManager activityFragmentManager, @NonNull Bitmap image) {
        // The bitmap from the completed load goes straight into the dialog, shown under the
        // ExpandedImageDialog tag.
        FullscreenImageDialogFragment.newInstance(image).show(activityFragmentManager, "ExpandedImageDialog");
    }

    public static void showFullScreenVideo(@NonNull FragmentManager activityFragmentManager, @NonNull Uri videoUri) {
        // The dialog receives the URI in string form.
        FeedExpandedVideoDialogFragment.newInstance(videoUri.toString()).show(activityFragmentManager, "FeedExpandedVideoDialog");
    }

}
