/*
 * Builds a banner row as a ViewFlipper with one ImageView per image. setupViews loads the source
 * asynchronously, renders the "images" Mustache template into a JSON list of URLs, and calls
 * setupBannerInfo to pair those URLs by index with the raw image entries and on_tap contexts. It
 * then adds one view per paired entry. Tapping a view renders every nav event target against its
 * tap context and sends each as a local broadcast. bannerInfo and viewFlipper are instance state
 * shared by these steps and by the click listeners.
 */
package com.prirero.android.ui.inflaters;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.models.navdoc.RowNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class BannerRowInflater extends BaseRowInflater {
    protected static final String TAG = "BannerRowInflater";
    /**
     * Keyed by the raw image entry. Insertion order sets the flip order; a duplicate entry keeps
     * its first position but takes the later URL and tap context.
     */
    private Map<String, BannerInfo> bannerInfo = new LinkedHashMap<>();
    private ViewFlipper viewFlipper;

    @Override
    public RowNavDoc getNavDoc() {
        return (RowNavDoc) super.getNavDoc();
    }

    @Override
    public void setupViews(final BaseRowViewHolder holder, BaseRowInfo info) {
        super.setupViews(holder, info);
        // The row's item view must be a ViewFlipper, or this cast throws.
        viewFlipper = (ViewFlipper) holder.itemView;

        navDoc.getSourceLoader().loadSource(sourceItems -> {
            // Only the first source item is read, so the list must hold at least one item.
            Map<String, Object> sourceItemContext = sourceItems.get(0);
            Map<String, Object> mustacheTemplates = navDoc.getMustacheTemplates();
            // setup images array
            List<String> images = (List<String>) sourceItemContext.get("images");
            List<String> image_urls = null;
            // This writes the raw images into info.rawData so the "images" template can render
            // against them.
            info.rawData.put("images", images);
            try {
                String rendered_urls = MustacheHelper.execute((String) mustacheTemplates.get("images"), info.rawData);
                // The rendered text must be a JSON array. If it fails to parse, the error is
                // logged and the callback returns before any views are added.
                image_urls = ObjectMapperFactory.getObjectMapper().readValue(rendered_urls, List.class);
            } catch (Exception e) {
                PrireRoLog.e(SourceConsumer.TAG, "Failed to parse urls", e);
                return;
            }
            setupBannerInfo(images, image_urls, sourceItemContext);
            // generate views
            int rowHeightPx = (int) DeviceHelper.toDensity(getNavDoc().getRowHeight());
            // A zero or negative height after density conversion falls back to MATCH_PARENT, so
            // the row fills its parent.
            if (rowHeightPx <= 0) {
                rowHeightPx = FrameLayout.LayoutParams.MATCH_PARENT;
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams
                    .MATCH_PARENT, rowHeightPx);
            for (final String imageUrl : bannerInfo.keySet()) {
                final BannerInfo bi = bannerInfo.get(imageUrl);
                if (bi.url != null) {
                    ImageView iv = new ImageView(holder.itemView.getContext());
                    FrameLayout.LayoutParams iv_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    iv.setLayoutParams(iv_params);
                    loadAndScaleImage(bi.url, iv, viewFlipper, info, "");
                    viewFlipper.addView(iv, layoutParams);
                    if (bi.tapContext != null) {
                        // The tag stores the map key, so the click listener looks up the banner's
                        // info when the tap happens instead of capturing it now.
                        iv.setTag(imageUrl);
                        iv.setOnClickListener(view -> {
                            final String tappedImageUrl = (String) view.getTag();
                            BannerInfo tappedBannerInfo = bannerInfo.get(tappedImageUrl);
                            if (tappedBannerInfo == null) {
                                return;
                            }
                            // execute action
                            if (tappedBannerInfo.tapContext == null) {
                                return;
                            }
                            final RenderValues ctx = new RenderValues(tappedBannerInfo.tapContext);
                            List<NavEvent> conf = getNavDoc().getNavEventSpecs();
                            // Each nav event produces its own broadcast with its target rendered
                            // against the tap context; an empty list sends nothing.
                            for (final NavEvent navSpec : conf) {
                                String msg = MustacheHelper.execute(navSpec.getTarget(), ctx);
                                Intent intent = new Intent("com.prirero.android.EXECUTE_PRIRERO_FUNCTION");
                                intent.putExtra("target", msg);
                                LocalBroadcastManager.getInstance(mApp).sendBroadcast(intent);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Pairs entries by index and adds to bannerInfo without clearing it. Example: images [a,b,c],
     * URLs [u1,u2] and on_tap [t1] give a→(u1,t1) and b→(u2,no tap), while c is skipped because it
     * has no URL. Null images or URLs leave the map unchanged.
     */
    private void setupBannerInfo(List<String> images, List<String> image_urls, Map<String, Object> sourceItemContext) {
        if (images == null || image_urls == null) {
            return;
        }
        List<Map<String, Object>> tapContextArray = (List<Map<String, Object>>) sourceItemContext.get("on_tap");
        for (int i = 0; i < images.size(); i++) {
            BannerInfo new_bi = new BannerInfo();
            if (i < image_urls.size()) {
                new_bi.url = image_urls.get(i);
            }
            if (tapContextArray != null && i < tapContextArray.size()) {
                new_bi.tapContext = tapContextArray.get(i);
            }
            // do not create views for images that did not produce an url
            // (e.g. bad mustache tags)
            if (new_bi.url != null) {
                bannerInfo.put(images.get(i), new_bi);
            }
        }
    }

    @Override
    public BaseRowViewHolder createViewHolder(View itemView) {
        return super.createViewHolder(itemView);
    }

    /**
     * Holds the rendered URL and the optional tap context for one banner image.
     */
    private class BannerInfo {
        public String url;
        private Map<String, Object> tapContext;
    }
}
