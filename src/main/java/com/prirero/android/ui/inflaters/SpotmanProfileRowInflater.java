/*
 * Binds and themes a profile row drawn over an optional background picture. setupViews loads the
 * picture asynchronously and applies it only if the holder still shows the same URL. themeView
 * then sets the overlay's transparency from the row directives and makes the border of the round
 * profile image follow the row's background color.
 */
package com.prirero.android.ui.inflaters;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import androidx.annotation.VisibleForTesting;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirero.android.helpers.StringUtils;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;

public class SpotmanProfileRowInflater extends RowInflater {

    public static final String THEME_BANNER_OVERLAY_ALPHA = "banner_overlay_alpha";
    public static final float OVERLAY_DEFAULT_VALUE = 0.2f;

    @Override
    public void setupViews(final BaseRowViewHolder viewHolder, BaseRowInfo data) {
        super.setupViews(viewHolder, data);
        final String imageUrl = data.backgroundImage;
        // The URL is stored as the view tag even when blank. Any load still pending for a row this
        // holder showed before then no longer matches, and its image is dropped.
        viewHolder.backgroundImage.setTag(imageUrl);

        if (!StringUtils.isBlank(data.backgroundImage)) {
            ImageLoader.getInstance().loadImage(data.backgroundImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The holder may have been rebound to another row while loading. Comparing
                    // with the tag keeps a late image from landing on the wrong row.
                    if (imageUrl.equals(viewHolder.backgroundImage.getTag())) {
                        viewHolder.backgroundImage.setImageDrawable(new BitmapDrawable(loadedImage));
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    @Override
    public void themeView(BaseRowViewHolder holder, BaseRowInfo data) {
        super.themeView(holder, data);

        applyAlphaToTheBackgroundOverlay(holder, data);
        applyProfileRoundedImageBorderColor(holder);
    }

    @VisibleForTesting
    public void applyAlphaToTheBackgroundOverlay(BaseRowViewHolder holder, BaseRowInfo data) {
        // The background overlay is only visible if there is a
        // wallpaper image. If it is visible it makes the profile pic
        // more readable.
        if (!StringUtils.isBlank(data.backgroundImage)) {
            // The directive is a percentage, so 35 becomes 0.35. Without the directive the overlay
            // uses 0.2, and with no background picture it is fully transparent.
            if (getRowDirectives().has(THEME_BANNER_OVERLAY_ALPHA)) {
                int alpha = getRowDirectives().get(THEME_BANNER_OVERLAY_ALPHA).asInt();
                // setAlpha() expects a value between 0.0 and 1.0
                float alphaFloat = alpha / 100.0f;
                holder.backgroundOverlay.setAlpha(alphaFloat);
            } else {
                holder.backgroundOverlay.setAlpha(OVERLAY_DEFAULT_VALUE);
            }
        } else {
            holder.backgroundOverlay.setAlpha(0.f);
        }
    }

    @VisibleForTesting
    public void applyProfileRoundedImageBorderColor(BaseRowViewHolder holder) {
        // The image view must be a RoundedImageView, or the cast below fails. The border takes the
        // row's background_color directive.
        String background = getRowDirectives().get("background_color").asText("#ffffffff");
        int hexColor = getThemeHelper().parseColor(background);
        ColorStateList colorStateList = ColorStateList.valueOf(hexColor);
        RoundedImageView roundImg = (RoundedImageView) holder.imageView;
        roundImg.setBorderColor(colorStateList);
    }
}
