/*
 * Binds and themes a session row that may carry start and end times, a tag, a registration
 * checkmark, an expander, a side bar and a separator. createViewHolder looks up each of these
 * views once. setupViews then fills text and visibility from a precalculated Session2RowInfo.
 * themeView applies the row directives after putting per-row colors and the end-date flag into any
 * template values. Every view is null-checked, so layouts that leave some of them out still bind.
 */
package com.prirero.android.ui.inflaters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.helpers.Themer;
import com.prirero.android.ui.inflaters.rowinfo.Session2RowInfo;
import com.prirero.android.utils.PrireRoLog;

public class Session2RowInflater extends BaseSessionRowInflater<Session2RowInflater.SessionRowViewHolder, Session2RowInfo> {

    /**
     * Any id missing from the inflated layout leaves its field null, and the null checks in
     * setupViews and themeView rely on that.
     */
    @Override
    public SessionRowViewHolder createViewHolder(final View view) {
        SessionRowViewHolder holder = new SessionRowViewHolder(view);
        holder.itemView = view;
        holder.titleView = (TextView) view.findViewById(R.id.title);
        holder.subtitleView = (TextView) view.findViewById(R.id.subtitle);
        holder.imageView = (ImageView) view.findViewById(R.id.image);
        holder.badgeView = (TextView) view.findViewById(R.id.badge);
        holder.startTV = (TextView) view.findViewById(R.id.start);
        holder.endTV = (TextView) view.findViewById(R.id.end);
        holder.tagTV = (TextView) view.findViewById(R.id.tag);
        holder.hourLayout = (LinearLayout) view.findViewById(R.id.layout_hours);
        holder.checkmark = (ImageView) view.findViewById(R.id.checkmark);
        holder.expander = (ImageView) view.findViewById(R.id.expander);
        holder.number = (TextView) view.findViewById(R.id.number);
        holder.separator = view.findViewById(R.id.separator);
        holder.sideBar = view.findViewById(R.id.side_bar);

        return holder;
    }

    @Override
    public void setupViews(final SessionRowViewHolder holder, Session2RowInfo data) {
        super.setupViews(holder, data);

        String startString = data.start;
        String endString = data.end;
        String parentTitle = data.fullLineTitle;
        String tagString = data.tag;
        String registered = data.registered;

        // A title measured at exactly one line leaves room for a two-line subtitle. Any other
        // count, including the 0 reported before the title has been laid out, caps the subtitle at
        // one line.
        if (holder.titleView != null && holder.subtitleView != null && holder.titleView.getLineCount() == 1) {
            holder.subtitleView.setMaxLines(2);
        } else if (holder.subtitleView != null) {
            holder.subtitleView.setMaxLines(1);
        }

        if (holder.startTV != null) {
            // checkVisibility depends only on the text, so a reused holder whose start view was
            // hidden is shown again when a later row has a start value.
            if (checkVisibility(holder.startTV, startString)) {
                holder.startTV.setText(startString);
                holder.startTV.setVisibility(View.VISIBLE);
            } else {
                holder.startTV.setVisibility(View.GONE);
            }
        }

        // The end and tag views follow the same rule as the start view: they are GONE when their
        // text is null or empty, so they take no space.
        if (holder.endTV != null) {
            if (checkVisibility(holder.endTV, endString)) {
                holder.endTV.setText(endString);
                holder.endTV.setVisibility(View.VISIBLE);
            } else {
                holder.endTV.setVisibility(View.GONE);
            }
        }

        if (holder.tagTV != null) {
            if (checkVisibility(holder.tagTV, tagString)) {
                holder.tagTV.setText(tagString);
                holder.tagTV.setVisibility(View.VISIBLE);
            } else {
                holder.tagTV.setVisibility(View.GONE);
            }
        }

        // A full-line title replaces the hours column. The tag moves under the title and the
        // subtitle sits to the right of the tag. Other rows get the hours column back, the tag goes
        // back under the subtitle and the subtitle loses its rule.
        boolean fullLineTitle = !Strings.isNullOrEmpty(parentTitle);
        if (holder.hourLayout != null) {
            holder.hourLayout.setVisibility(fullLineTitle ? View.GONE : View.VISIBLE);
        }
        if (holder.tagTV != null) {
            // addRule overwrites any earlier BELOW anchor, so a reused holder switches between the
            // title and subtitle anchors without leftovers.
            RelativeLayout.LayoutParams tagLayout = (RelativeLayout.LayoutParams) holder.tagTV.getLayoutParams();
            tagLayout.addRule(RelativeLayout.BELOW, fullLineTitle ? R.id.title : R.id.subtitle);
            holder.tagTV.setLayoutParams(tagLayout);
        }
        if (holder.subtitleView != null) {
            RelativeLayout.LayoutParams subtitleLayout = (RelativeLayout.LayoutParams) holder.subtitleView.getLayoutParams();
            // Passing 0 as the anchor is what clears RIGHT_OF when there is no full-line title.
            subtitleLayout.addRule(RelativeLayout.RIGHT_OF, fullLineTitle ? R.id.tag : 0);
            holder.subtitleView.setLayoutParams(subtitleLayout);
        }

        // Only "true", in any case, shows the checkmark; "false", other text or none hides it.
        if (Boolean.parseBoolean(registered)) {
            if (holder.checkmark != null) {
                holder.checkmark.setVisibility(View.VISIBLE);
            }
        } else {
            if (holder.checkmark != null) {
                holder.checkmark.setVisibility(View.GONE);
            }
        }

        // The expander is shown on every row, and nothing in this method hides it.
        if (holder.expander != null) {
            holder.expander.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void themeView(SessionRowViewHolder holder, Session2RowInfo data) {
        super.themeView(holder, data);

        JsonNode rowDirectives = getRowDirectives();
        // The substitution edits the node returned by getRowDirectives in place. It must run
        // before the Themer calls below read the side bar, tag and secondary datetime values.
        addMustachedPerRowThemeOverride(rowDirectives, data);

        if (holder.startTV != null) {
            Themer.themeTextView("datetime", holder.startTV, rowDirectives);
        }

        if (holder.endTV != null) {
            // If the directives have no datetime entry, get returns null and the chained path call
            // throws. The catch logs this, and the end view is left without this styling.
            try {
                // The end view is themed from the secondary selector's entry under datetime
                // instead of the whole row directives.
                JsonNode secondaryDateTimeDirectives = rowDirectives.get("datetime").path(Themer.SpecificThemeSelector.Secondary.getText());
                Themer.themeTextView("datetime", holder.endTV, secondaryDateTimeDirectives);
            } catch (Exception e) {
                PrireRoLog.d(TAG, "unable to apply secondary on datetime");
            }
        }

        if (holder.tagTV != null) {
            Themer.themeTextView("tag", holder.tagTV, rowDirectives);
        }

        if (holder.sideBar != null) {
            Themer.themeBackgroundView("image_view", holder.sideBar, rowDirectives);
        }

        if (holder.checkmark != null) {
            Themer.themeCheckmarkRight(holder.checkmark, getRowDirectives());
        }

        if (holder.number != null) {
            // The number view reuses the tag text style.
            Themer.themeTextView("tag", holder.number, rowDirectives);
        }

        if (holder.expander != null) {
            Themer.themeExpander("title", holder.expander, rowDirectives);
        }

        if (holder.separator != null) {
            Themer.themeBottomBorder(holder.separator, rowDirectives);
        }
    }

    /**
     * Resolves three template values in the row directives against this row's data. Each raw text
     * is read with path(), which yields empty text for absent keys. If the row has a value and the
     * text mentions the matching calculator key, the entry is overwritten with that value.
     * Otherwise any text still holding a brace is removed, so the unresolved template never
     * reaches the Themer. Example: background_color "{{tag_color}}" with tagColor "#e53935"
     * becomes "#e53935"; with no tagColor the entry is removed.
     */
    private void addMustachedPerRowThemeOverride(JsonNode rowDirectives, Session2RowInfo data) {
        String backgroundColorMustache = rowDirectives.path("image_view").path("background_color").asText();
        // Only text that mentions the key or a brace leads to a get() call. Such text is non-empty
        // only when the entry exists, so get() finds the node being cast.
        if (!(Strings.isNullOrEmpty(data.tagColor)) && backgroundColorMustache.contains(Session2RowInfoCalculator.TAG_COLOR)) {
            ((ObjectNode) rowDirectives.get("image_view")).put("background_color", data.tagColor);
        } else if (backgroundColorMustache.contains("{")) {
            ((ObjectNode) rowDirectives.get("image_view")).remove("background_color");
        }

        String fontColor = rowDirectives.path("tag").path("font_color").asText();
        if (!(Strings.isNullOrEmpty(data.tagFontColor)) && fontColor.contains(Session2RowInfoCalculator.TAG_FONT_COLOR)) {
            ((ObjectNode) rowDirectives.get("tag")).put("font_color", data.tagFontColor);
        } else if (fontColor.contains("{")) {
            ((ObjectNode) rowDirectives.get("tag")).remove("font_color");
        }

        String endDateHiddenMustache = rowDirectives.path("datetime").path("_secondary").path("hidden").asText();
        // Unlike the colors, the end-date flag is a Boolean, so only null counts as absent and
        // false is still written in.
        if (data.endDateHidden != null && endDateHiddenMustache.contains(Session2RowInfoCalculator.END_DATE_HIDDEN)) {
            ((ObjectNode) rowDirectives.get("datetime").get("_secondary")).put("hidden", data.endDateHidden);
        } else if (endDateHiddenMustache.contains("{") &&
                rowDirectives.get("datetime") != null &&
                rowDirectives.get("datetime").get("_secondary") != null) {
            ((ObjectNode) rowDirectives.get("datetime").get("_secondary")).remove("hidden");
        }
    }

    /**
     * True only for non-empty text.
     */
    protected boolean checkVisibility(View view, String string) {
        return !Strings.isNullOrEmpty(string);
    }

    public static class SessionRowViewHolder extends BaseSessionRowInflater.BaseSessionRowViewHolder {

        public TextView startTV, endTV, tagTV, number;
        public LinearLayout hourLayout;
        public ImageView checkmark;
        public ImageView expander;
        public View separator, sideBar;

        public SessionRowViewHolder(View view) {
            super(view);
        }
    }
}
