/*
 * Renders one carousel slide: an image with an optional title and three optional captions (top,
 * golden and bottom) taken from the fragment arguments. After the image loads, the image's parent
 * is resized to the image, and the golden caption is moved down to about 62% of the image height.
 * Theming directives set through setDirectives before the view is created are applied to the title
 * and captions, including left or right alignment of each caption. The owning carousel can toggle
 * caption visibility with showData and hideData, and can attach a tap action once the view exists.
 */
package com.prirero.android.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.hipmob.gifanimationdrawable.GifAnimationDrawable;
import com.prirero.android.R;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.ui.elements.gif.Imager;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

public class CarouselPageFragment extends Fragment {

    protected static final String TAG = "CarouselPageFragment";

    private ImageView imageView;
    private TextView title;
    private TextView captionTop;
    private TextView captionGolden;
    private TextView captionBottom;

    private String imgPath;

    private String imageTitle;

    private String imageCaptionTop;
    private String imageCaptionGolden;
    private String imageCaptionBottom;

    private JsonNode mDirectives;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page instance is not kept across configuration changes, so it is rebuilt and reads
        // its arguments again.
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_carousel_page, container, false);

        imageView = (ImageView) rootView.findViewById(R.id.image);
        title = (TextView) rootView.findViewById(R.id.title);
        captionTop = (TextView) rootView.findViewById(R.id.caption_top);
        captionGolden = (TextView) rootView.findViewById(R.id.caption_golden);
        captionBottom = (TextView) rootView.findViewById(R.id.caption_bottom);

        // The arguments are read on every view creation; getArguments must not be null, so the
        // page has to be created with a bundle that holds these keys.
        imageTitle = getArguments().getString("title");
        imageCaptionTop = getArguments().getString("caption_top");
        imageCaptionGolden = getArguments().getString("caption_golden");
        imageCaptionBottom = getArguments().getString("caption_bottom");
        imgPath = getArguments().getString("img");

        // Missing or empty texts are skipped, so the matching views keep whatever the layout gives
        // them.
        if (!Strings.isNullOrEmpty(imageTitle)) {
            title.setText(imageTitle);
        }
        if (!Strings.isNullOrEmpty(imageCaptionTop)) {
            captionTop.setText(imageCaptionTop);
        }
        if (!Strings.isNullOrEmpty(imageCaptionGolden)) {
            captionGolden.setText(imageCaptionGolden);
        }
        if (!Strings.isNullOrEmpty(imageCaptionBottom)) {
            captionBottom.setText(imageCaptionBottom);
        }

        Imager.displayImage(imgPath, this.imageView, new Imager.PrireRoLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, ImageView view) {

            }

            @Override
            public void onLoadingComplete(String imageUri, ImageView imageView, Bitmap bmpBitmap, GifAnimationDrawable gifDrawable) {
                // Posting defers the sizing until the image view has been laid out, so getWidth
                // and getHeight return its laid-out size rather than zero.
                CarouselPageFragment.this.imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        ((View) CarouselPageFragment.this.imageView.getParent()).getLayoutParams().width = CarouselPageFragment.this.imageView.getWidth();
                        ((View) CarouselPageFragment.this.imageView.getParent()).getLayoutParams().height = CarouselPageFragment.this.imageView.getHeight();
                        if (!Strings.isNullOrEmpty(imageCaptionGolden)) {
                            // The margin comes from the image height, not the parent's: for a 500
                            // px tall image the top margin becomes (int)(500 * 0.62) = 310 px.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) captionGolden.getLayoutParams();
                            // Place the golden caption at about the golden ratio of the image height
                            params.setMargins(0, (int) (CarouselPageFragment.this.imageView.getHeight() * 0.62), 0, 0);
                            captionGolden.setLayoutParams(params);
                        }
                    }
                });
            }
        });

        // Directives take effect only if they are set before the view is created; calling
        // setDirectives afterwards stores them without theming the views again.
        if(mDirectives!=null){
            themeViews(mDirectives);
        }

        return rootView;
    }

    /**
     * Only views with non-empty text are touched, so absent captions keep the visibility the
     * layout gives them.
     */
    public void showData() {

        if (!Strings.isNullOrEmpty(imageTitle)) {
            title.setVisibility(View.VISIBLE);
        }
        if (!Strings.isNullOrEmpty(imageCaptionTop)) {
            captionTop.setVisibility(View.VISIBLE);
        }
        if (!Strings.isNullOrEmpty(imageCaptionGolden)) {
            captionGolden.setVisibility(View.VISIBLE);
        }
        if (!Strings.isNullOrEmpty(imageCaptionBottom)) {
            captionBottom.setVisibility(View.VISIBLE);
        }

    }

    public void hideData() {
        if (!Strings.isNullOrEmpty(imageTitle)) {
            // The title becomes INVISIBLE and keeps its space in the layout, while the captions
            // become GONE and give up theirs.
            title.setVisibility(View.INVISIBLE);
        }
        if (!Strings.isNullOrEmpty(imageCaptionTop)) {
            captionTop.setVisibility(View.GONE);
        }
        if (!Strings.isNullOrEmpty(imageCaptionGolden)) {
            captionGolden.setVisibility(View.GONE);
        }
        if (!Strings.isNullOrEmpty(imageCaptionBottom)) {
            captionBottom.setVisibility(View.GONE);
        }
    }

    /**
     * This needs the image view, so it must be called after onCreateView; each tap runs the
     * document's LastPageTap events with fresh render values.
     */
    public void addOnTapAction(final NavFragment fragment, final NavDoc navDocument) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.executeEvents(navDocument.getNavEventSpecs(), NavEvent.NavEventType.LastPageTap, new RenderValues());
            }
        });
    }


    protected void themeViews(JsonNode mDirectives) {
        // The title is themed from the whole directives node, while each caption uses the "title"
        // style of its own sub-node.
        Themer.themeTextView("title", title, mDirectives);

        JsonNode directives = mDirectives;
        // For an absent key, path yields a missing node rather than null, so caption theming goes
        // ahead even without these sub-nodes.
        Themer.themeTextView("title", captionTop, directives.path("header_view"));
        Themer.themeTextView("title", captionGolden, directives.path("content_view"));
        Themer.themeTextView("title", captionBottom, directives.path("footer_view"));

        try{
            // For an absent key, get returns null, so a missing header_view, title or alignment
            // ends in the catch block and the caption keeps its layout position.
            String alignment = directives.get("header_view").get("title").get("alignment").asText();
            RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams) captionTop.getLayoutParams();
            // Only "left" and "right" add a rule; any other value leaves the parameters as they
            // were.
            if(alignment.equals("left")){
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }else if(alignment.equals("right")){
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            captionTop.setLayoutParams(params);
        }catch (Exception ex){
            PrireRoLog.v(TAG, "No alignment for top caption");
        }

        try{
            // The same lookup as for the top caption, on the content_view node.
            String alignment = directives.get("content_view").get("title").get("alignment").asText();
            RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams) captionGolden.getLayoutParams();
            if(alignment.equals("left")){
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }else if(alignment.equals("right")){
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            captionGolden.setLayoutParams(params);
        }catch (Exception ex){
            PrireRoLog.v(TAG, "No alignment for golden caption");
        }

        try{
            // The same lookup again, on the footer_view node.
            String alignment = directives.get("footer_view").get("title").get("alignment").asText();
            RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams) captionBottom.getLayoutParams();
            if(alignment.equals("left")){
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }else if(alignment.equals("right")){
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            captionBottom.setLayoutParams(params);
        }catch (Exception ex){
            PrireRoLog.v(TAG, "No alignment for bottom caption");
        }
    }

    public JsonNode getDirectives() {
        return mDirectives;
    }

    public void setDirectives(JsonNode mDirectives) {
        this.mDirectives = mDirectives;
    }
}
