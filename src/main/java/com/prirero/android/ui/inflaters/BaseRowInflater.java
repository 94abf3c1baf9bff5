/*
 * Builds list rows from a nav document and fills each with a row info: title, subtitle, badge,
 * image with placeholder, and a click action, then applies theme directives. There are two paths.
 * fetchView and fetchCachedView load the document's source, turn the raw rows into row infos with
 * RowsDataCalculator, and on the main thread reuse or inflate one child per row in a vertical
 * container. An adapter instead calls fetchViewForAdapter, createViewHolder, setupViews and
 * themeView directly. init must run before either path, because navDoc and rowRenderType are read
 * throughout, and the theme directives are shared state written by the fetch methods and
 * setThemeDirectives.
 */
package com.prirero.android.ui.inflaters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.Strings;
import com.hipmob.gifanimationdrawable.GifAnimationDrawable;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.navdoc.RenderableNavDoc;
import com.prirero.android.models.navdoc.RowNavDoc;
import com.prirero.android.models.navdoc.RowRenderType;
import com.prirero.android.tasks.precalculaterows.RowsDataCalculator;
import com.prirero.android.ui.elements.gif.Imager;
import com.prirero.android.ui.elements.gif.ScaleMode;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.utils.RenderValues;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

public abstract class BaseRowInflater<H extends BaseRowInflater.BaseRowViewHolder, I extends BaseRowInfo> {

    /**
     * Characters allowed per line of a TextView. setupTextView multiplies this by the view's
     * maxLines, so a two-line title is capped at 300 characters.
     */
    private static final int MAX_CHARS_SINGLELINE = 150;

    /**
     * The application instance is shared by all inflaters; setupViews asks it for the active event
     * when deciding whether an image URL is usable.
     */
    protected final static PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final ThemeHelper mThemeHelper = ThemeHelper.getInstance();
    protected static final String TAG = BaseRowInflater.class.getSimpleName();

    @Nullable
    public static BaseRowInflater getInflater(RowNavDoc navDoc) {
        return navDoc.getInflater();
    }

    /* Settings */
    protected RenderableNavDoc navDoc;

    /* Rendered view properties & other caches */
    protected Context context;
    /**
     * Null until a fetch method or setThemeDirectives sets it; getNavThemeDirectives substitutes
     * MissingNode for null.
     */
    private JsonNode navThemeDirectives;
    private RowRenderType rowRenderType;
    /**
     * Set to true only by fetchView and fetchCachedView; the adapter methods leave it unchanged.
     * setupViews attaches click listeners only while it is true.
     */
    private boolean clickListenersActive = false;

    protected BaseRowInflater() {
        // Views are inflated with the application context, not an activity context.
        this.context = PrireRoApplication.getInstance();
    }

    /**
     * Inflate view and fill in it's contents from provided source. Calculates row datas once data becomes available.
     */
    public ViewGroup fetchView(final JsonNode navThemeDirectives) {
        final BaseRowInflater self = this;
        // The container is returned empty and is filled later, when the source load emits row
        // infos.
        final ViewGroup rowViewContainer = inflateContainerView(context);

        this.navThemeDirectives = navThemeDirectives;
        this.clickListenersActive = true;

        // The source loader hands over raw rows, RowsDataCalculator turns them into row infos, and
        // observeOn moves delivery to the main thread because setupDataViews changes views.
        navDoc.getSourceLoader()
            .loadSource(rowsData -> new RowsDataCalculator<>(self.getNavDoc(), rowsData).getRowInfos()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(rowInfos -> self.setupDataViews(rowViewContainer, rowInfos)));

        return rowViewContainer;
    }

    /**
     * Same flow as fetchView, but it binds into the caller's view group, so existing children are
     * rebound by index instead of being inflated again.
     */
    public View fetchCachedView(final ViewGroup viewGroup, final JsonNode navThemeDirectives) {
        final BaseRowInflater self = this;

        this.navThemeDirectives = navThemeDirectives;
        this.clickListenersActive = true;

        navDoc.getSourceLoader()
            .loadSource(rowsData -> new RowsDataCalculator<>(self.getNavDoc(), rowsData).getRowInfos()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(rowInfos -> self.setupDataViews(viewGroup, rowInfos)));

        return viewGroup;
    }

    /**
     * Adapter path: stores the directives and inflates one row from the render type given to init,
     * without loading data or enabling click listeners.
     */
    public View fetchViewForAdapter(ViewGroup parent, JsonNode themeDirectives) {
        this.navThemeDirectives = themeDirectives;
        return inflateView(parent);
    }

    /**
     * Same as above, but the layout comes from the given render type, not from the one stored by
     * init.
     */
    public View fetchViewForAdapter(ViewGroup parent, JsonNode navThemeDirectives, RowRenderType renderType) {
        this.navThemeDirectives = navThemeDirectives;
        return inflateView(parent, renderType.getResourceId());
    }

    public Context getContext() {
        return context;
    }

    public RenderableNavDoc getNavDoc() {
        return navDoc;
    }

    public ThemeHelper getThemeHelper() {
        return mThemeHelper;
    }

    /**
     * A vertical LinearLayout that matches the parent's width and wraps its height; setupDataViews
     * adds one child per row.
     */
    private ViewGroup inflateContainerView(final Context context) {
        final LinearLayout layoutContainer = new LinearLayout(context);
        final LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutContainer.setOrientation(LinearLayout.VERTICAL);
        layoutContainer.setLayoutParams(viewParams);

        return layoutContainer;
    }

    public View inflateView(ViewGroup container) {
        // Reads the render type stored by init, so init must run first.
        return inflateView(container, getRowRenderType().getResourceId());
    }

    private View inflateView(ViewGroup container, int rowLayout) {
        return inflateView(rowLayout, container);
    }

    protected View inflateView(int rowLayout, final ViewGroup rowContainer) {
        // attachToRoot is false, so the container's layout params are applied but the caller must
        // add the view; setupDataViews does this itself.
        return LayoutInflater.from(context)
                             .inflate(rowLayout, rowContainer, false);
    }

    /**
     * Must be called before any fetch or inflate, since both fields are used there without null
     * checks.
     */
    public void init(RenderableNavDoc navDoc, RowRenderType renderType) {
        this.navDoc = navDoc;
        this.rowRenderType = renderType;
    }

    public H createViewHolder(View view) {
        // The cast to H is unchecked; subclasses with their own holder type override this method.
        return (H) new BaseRowViewHolder(view);
    }

    public void setupViews(H viewHolder, I rowData) {
        setupTextView(rowData.title, viewHolder.titleView);
        setupTextView(rowData.subtitle, viewHolder.subtitleView);
        setupBadgeTextView(rowData.badge, viewHolder.badgeView);

        String imageUrl = Strings.nullToEmpty(rowData.img);
        String placeholderUrl = Strings.nullToEmpty(rowData.placeHolder);

        // An image URL that ends with the active event's local database name followed by "/" is
        // treated as no image. For a name "db", the URL ".../db/" becomes null, and only the
        // placeholder, if any, is shown.
        imageUrl = mApp.getActiveEvent() != null
                && imageUrl.endsWith(PrireRoApi.getEventLocalDatabaseName(mApp.getActiveEvent()) + "/")
                ? null
                : imageUrl;
        loadAndScaleImage(imageUrl, viewHolder.imageView, viewHolder.imageView, rowData, placeholderUrl);

        if (clickListenersActive) {
            setViewClickListeners(rowData.rawData, viewHolder.itemView);
        }

        // The row is made visible only after its contents are filled.
        viewHolder.itemView.setVisibility(View.VISIBLE);
    }

    private void setupTextView(String text, TextView textView) {
        if (textView != null) {
            // Empty text, or a view whose maxLines is 0 or less, leaves the view INVISIBLE, so it
            // still takes layout space.
            if (!Strings.isNullOrEmpty(text) && textView.getMaxLines() > 0) {
                // With maxLines 2, a 400-character text is cut to 300 characters and ellipsized at
                // the end. For a very large maxLines the product overflows: 150 ×
                // Integer.MAX_VALUE wraps to -150, and the check below skips truncation.
                int maxCharacters = MAX_CHARS_SINGLELINE * textView.getMaxLines();
                if (maxCharacters > 0 && text.length() > maxCharacters) {
                    text = text.substring(0, maxCharacters);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                }
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.INVISIBLE);
            }

            // Runs in both branches, so an empty or null text also clears the content description.
            textView.setContentDescription(text);
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void setupBadgeTextView(@Nullable String value, @Nullable TextView textView) {
        if (textView == null) {
            return;
        }

        // A single space shows the badge without text
        if (shouldShowEmptyBadge(value)) {
            textView.setVisibility(View.VISIBLE);
            return;
        }

        String valueProcessed = value == null ? "" : value.trim();
        valueProcessed = validateStringNumberRepresentation(valueProcessed);

        // valueProcessed is guaranteed to be not null
        if (valueProcessed.isEmpty()) {
            textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setText(valueProcessed);
            textView.setVisibility(View.VISIBLE);
        }
    }

    @VisibleForTesting
    public boolean shouldShowEmptyBadge(@Nullable String value) {
        if (value == null) {
            return false;
        }

        return value.equals(" ");
    }

    @VisibleForTesting
    public String validateStringNumberRepresentation(String valueProcessed) {
        if (!valueProcessed.isEmpty()) {
            Float fl = CouchTyper.toFloat(valueProcessed);
            return fl == null || fl == 0 ? "" : String.valueOf(fl.intValue());
        } else {
            return "";
        }
    }

    protected void loadAndScaleImage(final String imageUrl, final ImageView imageView, final View imageWrapper, final I rowData,
                                     String placeHolderUrl) {
        // With neither an image nor a placeholder, the bitmap is cleared but visibility is left as
        // it was.
        if (Strings.isNullOrEmpty(imageUrl) && Strings.isNullOrEmpty(placeHolderUrl)) {
            if (imageView != null) {
                imageView.setImageBitmap(null);
            }

            return;
        }

        // The placeholder is shown first, and the real image is loaded once the placeholder
        // completes. If the placeholder fails, the no_placeholder tag is set, and later binds of
        // the same view skip the placeholder and load the image directly.
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);

            // the placeholder failed to load before, so load the image directly
            if (imageView.getTag(R.id.no_placeholder) != null) {
                imageView.setImageBitmap(null);
                loadImage(imageUrl, imageView, imageWrapper, rowData, true);
            } else {
                // Cancel any pending load on this view before showing the placeholder
                Imager.cancelDisplayTask(imageView);
                Imager.displayImage(placeHolderUrl, imageView, new Imager.PrireRoLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, ImageView view, Bitmap loadedImage, GifAnimationDrawable gifFrames) {
                        // A row with only a placeholder stops here, leaving the placeholder
                        // displayed.
                        if (Strings.isNullOrEmpty(imageUrl)) {
                            return;
                        }

                        loadImage(imageUrl, imageView, imageWrapper, rowData, true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, ImageView view) {
                        if (Strings.isNullOrEmpty(imageUrl)) {
                            return;
                        }

                        imageView.setImageBitmap(null);
                        // The tag stays on the view across rebinds. Passing false below means a
                        // failed main image then hides the view, since no placeholder is showing.
                        imageView.setTag(R.id.no_placeholder, true);

                        loadImage(imageUrl, imageView, imageWrapper, rowData, false);
                    }
                });
            }
        }
    }

    private void loadImage(final String imageUrl, final ImageView imageView, final View imageWrapper, final I rowData,
                           final Boolean placeHolderPresent) {
        // If this URL is already loaded on the view, no reload happens; only a global layout pass
        // is dispatched, so layout listeners run again.
        if (Imager.isUrlLoaded(imageView, imageUrl)) {
            imageView.getViewTreeObserver()
                     .dispatchOnGlobalLayout();
            return;
        }

        ScaleMode imageScaleMode = rowData.imageScaleMode;

        // Keep the current scale type for wrap-content views in aspect fill mode
        if (!(imageView.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT && imageScaleMode == ScaleMode.ASPECT_FILL)) {
            imageView.setScaleType(imageScaleMode.getImageViewScaleType());
        }
        RowRenderType rowRenderType = navDoc.getRowRenderType();

        // Adjusting view bounds lets the view take the image's aspect ratio. It applies only to
        // full-image and banner rows scaled by aspect fit or undefined. The render type comes from
        // navDoc here, not from the one stored by init.
        imageView.setAdjustViewBounds((rowRenderType == RowRenderType.FullImageRow || rowRenderType == RowRenderType.BannerRow) &&
                (imageScaleMode == ScaleMode.ASPECT_FIT || imageScaleMode == ScaleMode.UNDEFINED));

        Imager.displayImage(imageUrl, imageView, new Imager.PrireRoLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, ImageView view, Bitmap loadedImage, GifAnimationDrawable gifFrames) {
                // Here the wrapper is the same view as the image, as passed by setupViews.
                imageWrapper.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, ImageView view) {
                // When a placeholder is on screen, it stays after a failure; otherwise the image
                // is cleared and hidden.
                if (!placeHolderPresent) {
                    imageView.setImageDrawable(null);
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    protected JsonNode getNavThemeDirectives() {
        // MissingNode lets the theme code query paths without null checks.
        return navThemeDirectives != null ? navThemeDirectives : MissingNode.getInstance();
    }

    /**
     * Merges the event theme for this render type with the nav directives and the document's row
     * theme override; the session subclass supplies a different override.
     */
    protected JsonNode getRowDirectives() {
        return mThemeHelper.getEventTheme()
                           .getRow(getRowRenderType(), getNavThemeDirectives(), navDoc.getRowThemeOverride());
    }

    /*
     * Iterates and populates the UI rows
     */
    private void setupDataViews(final ViewGroup container, final List<I> rowDatas) {

        // With no rows, the container is GONE. In that case the loop below does nothing and the
        // trailing loop removes every child.
        container.setVisibility(rowDatas.isEmpty() ? View.GONE : View.VISIBLE);

        H viewHolder;

        // Children are matched to rows by index. A missing child is inflated and added. An
        // existing child is themed before setupViews and again after it, while a new child is
        // themed only after.
        for (int currectRowIndex = 0; currectRowIndex < rowDatas.size(); currectRowIndex++) {
            I rowData = rowDatas.get(currectRowIndex);
            View currentRowView = container.getChildAt(currectRowIndex);

            if (currentRowView == null) {
                currentRowView = inflateView(container);
                container.addView(currentRowView);
                viewHolder = createViewHolder(currentRowView);
            } else {
                viewHolder = createViewHolder(currentRowView);
                themeView(viewHolder, rowData);
            }

            setupViews(viewHolder, rowData);
            themeView(viewHolder, rowData);
        }

        // remove child views that are not used, assumes all row doc based views are of the same layout type..
        for (int index = container.getChildCount() - 1; index > rowDatas.size() - 1; index--) {
            container.removeViewAt(index);
        }
    }

    /**
     * Sets the directives without inflating or binding; they are used on the next themeView call.
     */
    public void setThemeDirectives(JsonNode themeDirectives) {
        navThemeDirectives = themeDirectives;
    }

    protected void setViewClickListeners(final RenderValues renderValues, final View itemView) {

        // The context is taken from the item view when the row is bound, not from the inflater's
        // application context.
        final Context context = itemView.getContext();
        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Runs the document's nav events with this row's render values.
                NavEventsUtils.runEvents(navDoc.getNavEventSpecs(), renderValues, context);
            }
        });
    }

    /**
     * The background is always themed. Each optional child is themed under its own directive key,
     * and only when the layout provides it.
     */
    public void themeView(H viewHolder, I rowData) {
        JsonNode rowDirectives = getRowDirectives();

        Themer.themeBackgroundView(viewHolder.itemView, rowDirectives);

        if (viewHolder.titleView != null) {
            Themer.themeTextView("title", viewHolder.titleView, rowDirectives);
        }

        if (viewHolder.subtitleView != null) {
            Themer.themeTextView("subtitle", viewHolder.subtitleView, rowDirectives);
        }

        if (viewHolder.badgeView != null) {
            Themer.themeTextView("badge", viewHolder.badgeView, rowDirectives);
        }

        if (viewHolder.arrow != null) {
            Themer.themeArrow("list_row", viewHolder.arrow, rowDirectives);
        }

        if (viewHolder.imageView != null) {
            Themer.themeImageView("image_view", viewHolder.imageView, rowDirectives);
        }
    }

    protected RowRenderType getRowRenderType() {
        return rowRenderType;
    }

    /**
     * Empty hook; subclasses may override it to prepare a recycled view.
     */
    public void initConvertedViewForAdapter(I rowInfo, View convertView) {

    }

    /**
     * Looks up a fixed set of view ids. Any id missing from a layout leaves its field null, and
     * the setup and theme methods check for null before using it.
     */
    public static class BaseRowViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView titleView;
        public ImageView imageView;
        public TextView subtitleView;
        public TextView badgeView;
        public ImageView arrow;

        public ImageView backgroundImage;
        public View backgroundOverlay;

        public BaseRowViewHolder(View view) {
            super(view);

            this.itemView = view;
            this.titleView = (TextView) view.findViewById(R.id.title);
            this.imageView = (ImageView) view.findViewById(R.id.image);
            this.subtitleView = (TextView) view.findViewById(R.id.subtitle);
            this.badgeView = (TextView) view.findViewById(R.id.badge);
            this.arrow = (ImageView) view.findViewById(R.id.image_arrow);

            this.backgroundImage = (ImageView) view.findViewById(R.id.backgroundImage);
            this.backgroundOverlay = view.findViewById(R.id.backgroundOverlay);
        }
    }

}
