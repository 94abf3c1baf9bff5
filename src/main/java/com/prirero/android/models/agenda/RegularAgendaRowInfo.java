/*
 * Binds one regular agenda row, deserialized from JSON with its tags, inline images and
 * registration flag, into a recycled holder of the agenda day list. bindToViewholder resets every
 * view it touches, because the holder may still show the previous row: it sets the texts and
 * fonts, rebuilds the tag chips and image thumbnails inside the two flexbox layouts, and shows or
 * themes the checkmark. It then picks the bottom padding from which layouts ended up visible.
 * Images load asynchronously through Universal Image Loader and become circular bitmaps with a
 * border. When there is no URL, or the load fails, is cancelled or returns no bitmap, a letter or
 * plain oval drawable colored from the title is used instead. The methods marked for testing wrap
 * the theme lookup and drawable builders so tests can replace them.
 */
package com.prirero.android.models.agenda;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.flexbox.FlexboxLayout;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.recyclerviews.AgendaDayRecyclerAdapter;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.Themer.ThemeFontSelector;
import com.prirero.android.models.EventTheme;
import com.prirero.android.ui.drawable.CheckMarkRight;

import java.io.Serializable;
import java.util.List;

/**
 * Model for a row to be displayed in the agenda as regular agenda record
 */
public class RegularAgendaRowInfo extends BaseAgendaRowInfo {

    /**
     * Keeps Java serialization compatible; changing it makes previously serialized rows fail to
     * deserialize.
     */
    private static final long serialVersionUID = -3845899632905316365L;

    /**
     * Null or empty hides the tag layout entirely.
     */
    @JsonProperty("tags")
    protected List<Tag> tags;

    /**
     * Null or empty hides the image layout entirely.
     */
    @JsonProperty("inline_images")
    protected List<InlineImage> inlineImages;

    /**
     * Drives both the checkmark visibility and whether the checkmark is themed.
     */
    @JsonProperty("registered")
    protected boolean isRegistered;

    /**
     * One drawable instance is shared by the class and set on the checkmark view of every
     * registered row.
     */
    private static CheckMarkRight registeredImage = new CheckMarkRight();

    /**
     * Colors stay raw strings and are only parsed at bind time, with the primary theme color as
     * fallback for the background and white for the text.
     */
    public static class Tag implements Serializable  {
        private static final long serialVersionUID = 962804084259878542L;

        @JsonProperty("label")
        private String label;

        @JsonProperty("font_color")
        private String fontColor;

        @JsonProperty("background_color")
        private String backgroundColor;

        public String getLabel() {
            return label;
        }

        public String getFontColor() {
            return fontColor;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }

        @Override
        public String toString() {
            return "Tag{" +
                    "label='" + label + '\'' +
                    ", font_color='" + fontColor + '\'' +
                    ", backgroundColor='" + backgroundColor + '\'' +
                    '}';
        }
    }

    /**
     * A null URL skips loading and shows a placeholder built from the title.
     */
    public static class InlineImage implements Serializable {
        private static final long serialVersionUID = 7130477987343384108L;

        @JsonProperty("title")
        private String title;

        @JsonProperty("url")
        private String url;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "InlineImage{" +
                    "title='" + title + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * Holders of any other type are ignored silently. Because holders are recycled, each
     * visibility is set in both branches, not only in the one that differs from the layout
     * default.
     */
    public void bindToViewholder(AgendaDayRecyclerAdapter.BaseAgendaRowViewHolder holder, int position) {
        if (!(holder instanceof AgendaDayRecyclerAdapter.RegularAgendaViewHolder)) return;

        AgendaDayRecyclerAdapter.RegularAgendaViewHolder viewHolder =
                (AgendaDayRecyclerAdapter.RegularAgendaViewHolder)holder;

        // The first row has no divider above it.
        viewHolder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        viewHolder.startTime.setText(start);
        viewHolder.endTime.setText(end);
        viewHolder.title.setText(title);
        if (Strings.isNullOrEmpty(subtitle)) {
            viewHolder.subtitle.setVisibility(View.GONE);
        } else {
            viewHolder.subtitle.setText(subtitle);
            viewHolder.subtitle.setVisibility(View.VISIBLE);
        }

        // Clearing is required because the layouts still hold the previous row's chips and images;
        // without it they would accumulate on every rebind.
        viewHolder.tagsLayout.removeAllViews();
        viewHolder.imagesLayout.removeAllViews();

        final Context context = viewHolder.tagsLayout.getContext();

        // The title uses the theme's regular font file but with bold weight; subtitle and times
        // use the regular weight.
        ThemeHelper.getInstance().setFont(ThemeHelper.getInstance().getEventTheme().getFontFilePath(ThemeFontSelector.Regular), ThemeFontSelector.Bold.getWeight(), viewHolder.title);
        ThemeHelper.getInstance().setFont(ThemeHelper.getInstance().getEventTheme().getFontFilePath(ThemeFontSelector.Regular), ThemeFontSelector.Regular.getWeight(), viewHolder.subtitle,
                viewHolder.startTime,
                viewHolder.endTime);

        if (tags != null && !tags.isEmpty()) {
            // Converts 4dp to pixels and truncates, e.g. density 2.75 gives 11.0, so 11px.
            final int marginInPx = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 4, viewHolder.itemView.getResources().getDisplayMetrics());

            for (Tag t : tags) {
                TextView tag = new TextView(context);

                FlexboxLayout.LayoutParams flp = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only the right and bottom margins are set, so chips are spaced from their
                // neighbours as the flexbox wraps them into lines.
                flp.setMargins(0, 0, marginInPx, marginInPx);

                tag.setLayoutParams(flp);

                Drawable background = context.getResources().getDrawable(R.drawable.shape_tag);
                // SRC_ATOP paints the parsed color over the opaque pixels of the tag shape only,
                // keeping its outline.
                background.setColorFilter(ThemeHelper.getInstance().parseColor(t.getBackgroundColor(), Themer.getColorPrimary()), PorterDuff.Mode.SRC_ATOP);

                tag.setBackground(background);
                tag.setText(t.getLabel());
                tag.setTextColor(ThemeHelper.getInstance().parseColor(t.getFontColor(), Color.WHITE));
                tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                // Tags are excluded from accessibility, so screen readers do not announce them.
                tag.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                tag.setContentDescription(null);

                //get normal weight font
                ThemeHelper.getInstance().setFont(ThemeHelper.getInstance().getEventTheme().getFontFilePath(ThemeFontSelector.Regular), ThemeFontSelector.Regular.getWeight(), tag);

                viewHolder.tagsLayout.addView(tag);
            }
            viewHolder.tagsLayout.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.tagsLayout.setVisibility(View.GONE);
        }

        if (inlineImages != null && !inlineImages.isEmpty()) {
            // Thumbnails are 42dp squares with 6dp right and bottom spacing.
            final int wdInPx = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 42, viewHolder.itemView.getResources().getDisplayMetrics());
            final int marginInPx = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 6, viewHolder.itemView.getResources().getDisplayMetrics());

            for (InlineImage inlineImage : inlineImages) {
                viewHolder.imagesLayout.addView(getInlineImage(context, inlineImage, wdInPx, marginInPx));
            }
            viewHolder.imagesLayout.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.imagesLayout.setVisibility(View.GONE);
        }
        // The visibilities are read back from the layouts just set above, so this must run after
        // both blocks. The padding is 8dp when neither tags nor images show, and 4dp otherwise.
        final int bottomPaddingInPx;
        if (viewHolder.tagsLayout.getVisibility() != View.VISIBLE &&
                viewHolder.imagesLayout.getVisibility() != View.VISIBLE) {
            bottomPaddingInPx = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 8, viewHolder.itemView.getResources().getDisplayMetrics());
        } else {
            bottomPaddingInPx = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 4, viewHolder.itemView.getResources().getDisplayMetrics());
        }
        // Theming runs after the drawable is set, and only does anything for registered rows.
        showOrHideRegistrationCheckMark(viewHolder, isRegistered, registeredImage);
        themeRegistrationCheckMarkIconEventually(viewHolder, isRegistered);
        viewHolder.itemView.setPadding(0, 0, 0, bottomPaddingInPx);
    }

    /**
     * Hides the view with GONE, so an unregistered row takes no space for the checkmark.
     */
    @VisibleForTesting
    public void showOrHideRegistrationCheckMark(AgendaDayRecyclerAdapter.RegularAgendaViewHolder viewHolder, boolean isRegistered, CheckMarkRight checkMarkRight) {
        if (isRegistered) {
            viewHolder.registeredCheck.setImageDrawable(checkMarkRight);
            viewHolder.registeredCheck.setVisibility(View.VISIBLE);
        } else {
            viewHolder.registeredCheck.setVisibility(View.GONE);
        }
    }

    @VisibleForTesting
    public void themeRegistrationCheckMarkIconEventually(AgendaDayRecyclerAdapter.RegularAgendaViewHolder viewHolder, boolean isRegistered) {
        JsonNode objectListRow;
        if (isRegistered) {
            final EventTheme eventTheme = getEventTheme();
            final JsonNode sessionsListNav = eventTheme.getNav("sessionslist_nav");
            if (sessionsListNav!=null &&
                    sessionsListNav.get("list_row")!=null) {
                objectListRow = eventTheme.getNav("sessionslist_nav").get("list_row");
                themeCheckMarkRight(viewHolder.registeredCheck, objectListRow);
            }
        }
    }

    @VisibleForTesting
    public void themeCheckMarkRight(ImageView checkMarkRight, JsonNode objectListRow) {
        Themer.themeCheckmarkRight(checkMarkRight, objectListRow);
    }

    @VisibleForTesting
    public EventTheme getEventTheme() {
        return ThemeHelper.getInstance().getEventTheme();
    }

    /**
     * Returns a new square view sized imageSize. It skips loading when the URL is null (the
     * placeholder is set at once) or when the loader already reports the same URI, ignoring case,
     * for this view. In that second case the view is returned without any drawable being set.
     */
    private ImageView getInlineImage(Context context, final InlineImage imageData, int imageSize, int margin) {
        final ImageView imageView = new ImageView(context);
        FlexboxLayout.LayoutParams flp = new FlexboxLayout.LayoutParams(imageSize, imageSize);
        flp.setMargins(0, 0, margin, margin);
        imageView.setLayoutParams(flp);

        ImageLoader imageLoader = ImageLoader.getInstance();
        String oldImageUri = imageLoader.getLoadingUriForView(imageView);

        if (imageData.getUrl() == null || (oldImageUri != null && oldImageUri.equalsIgnoreCase(imageData.getUrl()))) {
            if (imageData.getUrl() == null){
                imageView.setImageDrawable(buildInlineRoundImageDrawable((imageData)));
            }
            return imageView;
        }

        // Any pending load bound to this view is cancelled first, so a late result from an older
        // request cannot overwrite the new one.
        imageLoader.cancelDisplayTask(imageView);
        // Every callback writes to the captured imageView; only a non-null bitmap gives the real
        // image, and every other outcome gives the title placeholder.
        imageLoader.displayImage(imageData.getUrl(), imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                imageView.setImageDrawable(buildInlineRoundImageDrawable(imageData));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                if (bitmap != null) {
                    //Image loaded with success -> create round bitmap on the fly
                    imageView.setImageDrawable(createRoundedBitmapDrawableWithBorder(bitmap));
                }
                else imageView.setImageDrawable(buildInlineRoundImageDrawable(imageData));
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                imageView.setImageDrawable(buildInlineRoundImageDrawable(imageData));
            }
        });
        return imageView;
    }

    /**
     * Crops to a square of the shorter side plus borderWidthHalf, draws a stroked circle in the
     * divider color, then rounds the result. Example with a 100x80 bitmap and borderWidthHalf 1:
     * radius 40 and size 81. The bitmap is drawn at (-19, 1), so its left 19px are cut off. The
     * 2px stroke circles the center (40, 40) at radius 40, and the corner radius is set to 40.
     */
    private RoundedBitmapDrawable createRoundedBitmapDrawableWithBorder(Bitmap bitmap){
        // first, calculate width and height
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int borderWidthHalf = (int)DeviceHelper.fromDensity(0.5f);

        int radius = Math.min(bitmapWidth, bitmapHeight) / 2;
        int size = Math.min(bitmapWidth,bitmapHeight) + borderWidthHalf;

        Bitmap roundedImage = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundedImage);
        canvas.drawBitmap(bitmap, size-bitmapWidth, size-bitmapHeight, null);

        // divider-colored border
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidthHalf*2);
        paint.setColor(PrireRoApplication.getInstance().getResources().getColor(R.color.divider));
        paint.setAntiAlias(true);
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getWidth() / 2, size / 2, paint);

        RoundedBitmapDrawable roundedDrawable =
                RoundedBitmapDrawableFactory.create(PrireRoApplication.getInstance().getResources(), roundedImage);
        roundedDrawable.setCornerRadius(radius);
        roundedDrawable.setAntiAlias(true);
        return roundedDrawable;
    }

    /**
     * Build drawable which will be presented as icon in agenda tab
     *
     * Drawable is build from InlineImage object -> from its attributes.
     * If there is no image URL and a title, Drawable with the first letter of the title on colored
     * background will be created.
     * Otherwise, an oval Drawable with colored background will be created.
     *
     * @param imageData - model object holding information about title and url.
     * @return drawable which will be added to item view.
     */
    @VisibleForTesting
    public Drawable buildInlineRoundImageDrawable(@NonNull InlineImage imageData) {
        // Equal titles produce equal colors, since the color is keyed by the title string; a null
        // title becomes "" first.
        String imageURL = imageData.getUrl();
        String title = Strings.nullToEmpty(imageData.getTitle());
        int color = getMaterialColor(title);

        // The failure and cancellation callbacks pass an image whose URL is non-null, so those
        // paths always produce the colored oval, never a letter. For example, URL null and title
        // "Keynote" gives "K".
        if (Strings.isNullOrEmpty(imageURL) &&
                title.length() >= 1) {
            return getRoundTextDrawable(title.substring(0, 1), color);
        } else {
            ShapeDrawable shapeDrawable = getOvalShapeDrawable();
            shapeDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            return shapeDrawable;
        }
    }

    /**
     * Picks from the library's material palette using the key's hash, so the same key always maps
     * to the same color.
     */
    @VisibleForTesting
    public int getMaterialColor (Object key) {
        return ColorGenerator.MATERIAL.getColor(key);
    }

    @VisibleForTesting
    public Drawable getRoundTextDrawable (String string, int color) {
        return TextDrawable.builder().buildRound(string,color);
    }

    @VisibleForTesting
    public ShapeDrawable getOvalShapeDrawable () {
         return new ShapeDrawable(new OvalShape());
    }
}
