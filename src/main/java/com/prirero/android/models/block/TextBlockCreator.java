/*
 * Fills and styles a text block: subtitle and body text, a title image, optional left and right
 * images, a coloured side tag and the vertical placement of the text column. setupBlockView hides
 * each text or side image whose rendered value is empty. It loads images without restarting a load
 * already running for the same URI. themeBlockView applies directive styles, picks the text
 * column's vertical alignment and then schedules setTextViewsLines, which trims line counts so the
 * texts fit the measured block height. adjustViewHeight enlarges elevated multi-height cards.
 */
package com.prirero.android.models.block;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.R;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.enums.VerticalGravity;

public class TextBlockCreator extends OldBlockCreator<TextContent, TextBlockCreator.TextBlockViewHolder> {

	@Override
	public TextBlockCreator setupBlockView() {
		super.setupBlockView();

		if (Strings.isNullOrEmpty(getBlockContent().getSubtitleText())) {
			viewHolder.subtitleView.setVisibility(View.GONE);
		} else {
			viewHolder.subtitleView.setVisibility(View.VISIBLE);
			viewHolder.subtitleView.setText(optionalRender(getBlockContent().getSubtitleText()));
		}

		if (Strings.isNullOrEmpty(getBlockContent().getBodyText())) {
			viewHolder.bodyView.setVisibility(View.GONE);
		} else {
			viewHolder.bodyView.setVisibility(View.VISIBLE);
			viewHolder.bodyView.setText(optionalRender(getBlockContent().getBodyText()));
		}

		// The accessibility click delegate is attached to the text column only when the block has
		// actions.
		if(getActions() != null) {
			ViewCompat.setAccessibilityDelegate(viewHolder.textsLayout, accessibilityClickDelegate);
		}

		ImageLoader imageLoader = getImageLoader();
		String loadingUri;
		String renderedUri;

		// Each image is fetched only when its rendered URI is non-empty and differs from the URI
		// the loader is already loading into that view, so a rebind with the same URI does not
		// restart the load.
		loadingUri = imageLoader.getLoadingUriForView(viewHolder.titleImageView);
		renderedUri = optionalRender(getBlockContent().getTitleImageUri());
		// Unlike the side images, the title image keeps its current visibility, and an empty URI
		// only skips loading.
		if (!Strings.isNullOrEmpty(renderedUri) && !renderedUri.equals(loadingUri)) {
			imageLoader.displayImage(renderedUri, viewHolder.titleImageView, noCacheOptions);
		}

		loadingUri = imageLoader.getLoadingUriForView(viewHolder.leftImageView);
		renderedUri = optionalRender(getBlockContent().getLeftImageUri());
		// Side images are shown for a non-empty rendered URI and set to GONE otherwise.
		if (!Strings.isNullOrEmpty(renderedUri)) {
			viewHolder.leftImageView.setVisibility(View.VISIBLE);
			if (!renderedUri.equals(loadingUri)) {
				imageLoader.displayImage(renderedUri, viewHolder.leftImageView, noCacheOptions);
			}
		} else {
			viewHolder.leftImageView.setVisibility(View.GONE);
		}

		loadingUri = imageLoader.getLoadingUriForView(viewHolder.rightImageView);
		renderedUri = optionalRender(getBlockContent().getRightImageUri());
		if (!Strings.isNullOrEmpty(renderedUri)) {
			viewHolder.rightImageView.setVisibility(View.VISIBLE);
			if (!renderedUri.equals(loadingUri)) {
				imageLoader.displayImage(renderedUri, viewHolder.rightImageView, noCacheOptions);
			}
		} else {
			viewHolder.rightImageView.setVisibility(View.GONE);
		}

		return this;
	}

	private void setTextViewsLines() {
		// Posted so that line counts and the block height are read after the view has been laid
		// out.
		viewHolder.blockContentView.post(() -> {
			//Single height block has no vertical margins, so a smaller padding factor is subtracted for it
			float titleTextSize = viewHolder.titleView.getTextSize();
			float subtitleTextSize = viewHolder.subtitleView.getTextSize();
			float bodyTextSize = viewHolder.bodyView.getTextSize();
			int titleLines = viewHolder.titleView.getLineCount();
			int subtitleLines = viewHolder.subtitleView.getLineCount();
			int bodyLines = viewHolder.bodyView.getLineCount();
			float totalTextHeight = titleLines * titleTextSize + subtitleLines * subtitleTextSize + bodyLines * bodyTextSize;
			int verticalPaddingsKoeff = 8;
			// The padding budget is 8 times the title's start padding, scaled by 1.4 for blocks
			// that are not single height.
			float totalTextPadding = (isSingleHeightBlock() ? 1 : 1.4f) * verticalPaddingsKoeff * viewHolder.titleView.getPaddingStart();
			float availibleViewSpaceForText = viewHolder.blockContentView.getHeight() - totalTextPadding;

			// Lines are removed one at a time from the body, then the subtitle, then the title,
			// and no view drops below one line. Example: title 1×40, subtitle 2×30 and body 3×30
			// total 190 px against 250 − 1.4·8·10 = 138 px. The body then drops to 2 lines (160
			// px) and to 1 line (130 px), which fits.
			while (totalTextHeight > availibleViewSpaceForText) {
				if (bodyLines > 1) {
					bodyLines--;
					totalTextHeight -= bodyTextSize;
				} else if (subtitleLines > 1) {
					subtitleLines--;
					totalTextHeight -= subtitleTextSize;
				} else if (titleLines > 1) {
					titleLines--;
					totalTextHeight -= titleTextSize;
				} else {
					break;
				}
			}

			// Only a view whose line count changed gets a fixed line count and an end ellipsis.
			if (viewHolder.titleView.getLineCount() != titleLines) {
				viewHolder.titleView.setLines(titleLines);
				viewHolder.titleView.setEllipsize(TextUtils.TruncateAt.END);
			}

			if (viewHolder.subtitleView.getLineCount() != subtitleLines) {
				viewHolder.subtitleView.setLines(subtitleLines);
				viewHolder.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
			}

			if (viewHolder.bodyView.getLineCount() != bodyLines) {
				viewHolder.bodyView.setLines(bodyLines);
				viewHolder.bodyView.setEllipsize(TextUtils.TruncateAt.END);
			}
		});
	}

	@Override
	public BlockCreator adjustViewHeight() {
		super.adjustViewHeight();

		// Single-height and non-elevated blocks keep the base height set by the superclass.
		if (elevated && getViewHeight() != BlockInfo.UiInfo.Height.SINGLE) {
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) viewHolder.blockContentView.getChildAt(0).getLayoutParams();

			int footerHeight = (int) viewHolder.blockContentView.getContext().getResources().getDimension(R.dimen.cardview_margin);
			int heightMultiplier = getViewHeight().getHeightMultiplier();

			marginLayoutParams.height *= heightMultiplier;
			// The card child's height is multiplied first, then one overlap per extra unit is
			// added. footerHeight / 2 * 2 rounds an odd margin down to even, so margin 9 with
			// multiplier 3 gives height*3 + 8*2.
			marginLayoutParams.height += footerHeight / 2 * 2 * (heightMultiplier - 1); // Add overlap for each multiplied block
		}
		return this;
	}

	@Override
	public TextBlockCreator themeBlockView() {
		super.themeBlockView();
		JsonNode blockDirectives = getBlockDirectives();

		Themer.themeTextView("subtitle", viewHolder.subtitleView, blockDirectives);
		Themer.themeTextView("body", viewHolder.bodyView, blockDirectives);
		Themer.themeImageView("title_image", viewHolder.titleImageView, blockDirectives);
		Themer.themeImageView("left_image_view", viewHolder.leftImageView, blockDirectives);
		Themer.themeImageView("right_image_view", viewHolder.rightImageView, blockDirectives);
		Themer.themeBackgroundView("side_tag_view", viewHolder.colouredSideTagView, blockDirectives);

		RelativeLayout.LayoutParams textsLayoutParams = (RelativeLayout.LayoutParams) viewHolder.textsLayout.getLayoutParams();

		// Text is centred by default only when a title exists and both subtitle and body are
		// empty. An "alignment_vertical" directive overrides this default.
		String defaultVerticalGravity = (!Strings.isNullOrEmpty(getBlockContent().getTitleText()) && Strings.isNullOrEmpty(getBlockContent().getSubtitleText()) && Strings.isNullOrEmpty(getBlockContent().getBodyText())) ? "center" : "top"; //for case only title
		String verticalGravityAlignmentString = getBlockDirectives().path("alignment_vertical").asText(defaultVerticalGravity);
		VerticalGravity alignment = VerticalGravity.fromDbStrig(verticalGravityAlignmentString);

		// All three vertical rules are cleared before one is added, because a reused layout may
		// still carry the rule from a previous bind.
		textsLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
		textsLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
		textsLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		textsLayoutParams.addRule(alignment.getAlignmentRule());

		viewHolder.textsLayout.setLayoutParams(textsLayoutParams);

		// Runs last so the measurements see the final text styles and alignment.
		setTextViewsLines();
		return this;
	}

	public static class TextBlockViewHolder extends BlockCreator.BlockViewHolder {
		final TextView subtitleView;
		final TextView bodyView;
		final ImageView titleImageView;
		final RoundedImageView leftImageView;
		final RoundedImageView rightImageView;
		final View colouredSideTagView;
		final LinearLayout textsLayout;

		public TextBlockViewHolder(ViewGroup parent) {
			super(parent);
			subtitleView = (TextView) parent.findViewById(R.id.block_subtitle);
			bodyView = (TextView) parent.findViewById(R.id.block_body);
			titleImageView = (ImageView) parent.findViewById(R.id.block_title_image);
			leftImageView = (RoundedImageView) parent.findViewById(R.id.block_left_image);
			rightImageView = (RoundedImageView) parent.findViewById(R.id.block_right_image);
			colouredSideTagView = parent.findViewById(R.id.coloured_side_tag);
			textsLayout = (LinearLayout) parent.findViewById(R.id.llTexts);
		}
	}

}
