/*
 * Binds and themes a session row with a tag badge, a start time, a colored track indicator, a
 * registration checkmark, an expander and a separator. createViewHolder finds the views once, and
 * setupViews fills them from a precalculated SessionRowInfo. themeView applies the row directives
 * to every view except the separator, which takes the navigation theme directives. Missing views
 * are skipped through null checks.
 */
package com.prirero.android.ui.inflaters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.ui.inflaters.rowinfo.SessionRowInfo;
import com.prirero.android.utils.PrireRoLog;

public class SessionRowInflater extends BaseSessionRowInflater<SessionRowInflater.SessionRowViewHolder, SessionRowInfo> {

    @Override
    public SessionRowViewHolder createViewHolder(final View view) {
        SessionRowViewHolder holder = new SessionRowViewHolder(view);
        holder.itemView = view;
        holder.titleView = (TextView) view.findViewById(R.id.title);
        holder.subtitleView = (TextView) view.findViewById(R.id.subtitle);
        holder.imageView = (ImageView) view.findViewById(R.id.image);
        holder.badgeView = (TextView) view.findViewById(R.id.badge);
        holder.tag = (TextView) view.findViewById(R.id.tag);
        holder.start = (TextView) view.findViewById(R.id.start);
        holder.trackIndicator = view.findViewById(R.id.track_indicator);
        holder.checkmark = (ImageView) view.findViewById(R.id.image_orange_check);
        holder.expander = (ImageView) view.findViewById(R.id.expander);
        holder.separator = view.findViewById(R.id.separator);

        return holder;
    }

    @Override
    public void setupViews(final SessionRowViewHolder holder, SessionRowInfo data) {
        super.setupViews(holder, data);

        String tag = data.tag;
        String tagColor = data.tagColor;
        String tagTitleColor = data.tagTitleColor;
        String tagBorderColor = data.tagBorderColor;
        String trackIndicatorColor = data.trackIndicatorColor;

        JsonNode rowDirectives = getRowDirectives();

        // Empty text makes the tag INVISIBLE rather than GONE, so it keeps its space and the row
        // layout does not shift; the start view below does the same. Tag colors come from the row
        // data, so they are applied here together with the text.
        if (holder.tag != null) {
            if (!Strings.isNullOrEmpty(tag)) {
                holder.tag.setText(tag);
                holder.tag.setVisibility(View.VISIBLE);
                Themer.themeTagTextView("tag", holder.tag, rowDirectives, tagColor, tagBorderColor, tagTitleColor);
            } else {
                holder.tag.setVisibility(View.INVISIBLE);
            }
        }

        String start = data.start;
        if (holder.start != null) {
            if (!Strings.isNullOrEmpty(start)) {
                holder.start.setText(start);
                holder.start.setVisibility(View.VISIBLE);
            } else {
                holder.start.setVisibility(View.INVISIBLE);
            }
        }

        ThemeHelper themeHelper = getThemeHelper();
        // The track indicator takes its own color first and falls back to the tag color. With
        // neither color, this method leaves its background unchanged.
        if (holder.trackIndicator != null) {
            if (!Strings.isNullOrEmpty(trackIndicatorColor)) {
                themeHelper.setBackgroundColor(trackIndicatorColor, holder.trackIndicator);
            } else if (!Strings.isNullOrEmpty(tagColor)) {
                themeHelper.setBackgroundColor(tagColor, holder.trackIndicator);
            }
        }

        if (holder.checkmark != null) {
            // Hidden first so a reused holder never keeps the previous row's checkmark.
            // parseBoolean yields true only for "true" in any case, and false for null or any
            // other text.
            holder.checkmark.setVisibility(View.GONE);
            try {
                boolean isRegistered = Boolean.parseBoolean(data.registered);
                if (isRegistered) {
                    holder.checkmark.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                PrireRoLog.w(TAG, "Unable to parse boolean from registered string");
            }
        }
    }

    @Override
    public void themeView(SessionRowViewHolder holder, SessionRowInfo data) {
        super.themeView(holder, data);

        JsonNode rowDirectives = getRowDirectives();

        if (holder.tag != null) {
            Themer.themeTextView("tag", holder.tag, rowDirectives);
        }

        if (holder.start != null) {
            Themer.themeTextView("datetime", holder.start, rowDirectives);
        }

        if (holder.trackIndicator != null) {
            Themer.themeBackgroundView("track_tag", holder.trackIndicator, rowDirectives);
        }

        if (holder.checkmark != null) {
            Themer.themeCheckmark(holder.checkmark, rowDirectives);
        }

        if (holder.expander != null) {
            Themer.themeExpander("title", holder.expander, rowDirectives);
        }

        if (holder.separator != null) {
            // The separator uses the navigation-wide directives, not the row's own.
            Themer.themeBottomBorder(holder.separator, getNavThemeDirectives());
        }
    }

    /**
     * Fields are package-private, so only classes in this package can reach them.
     */
    public static class SessionRowViewHolder extends BaseSessionRowInflater.BaseSessionRowViewHolder {

        TextView start;
        TextView tag;
        View trackIndicator;
        ImageView expander;
        ImageView checkmark;
        View separator;

        public SessionRowViewHolder(View view) {
            super(view);
        }
    }
}
