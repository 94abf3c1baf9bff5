/*
 * Binds person rows: the base title, subtitle, badge and image binding, plus a position line
 * styled with the "body" directives.
 */
package com.prirero.android.ui.inflaters;

import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.makeramen.roundedimageview.RoundedImageView;
import com.prirero.android.R;
import com.prirero.android.helpers.Themer;
import com.prirero.android.ui.inflaters.rowinfo.PersonRowInfo;

public class PersonRowInflater extends BaseRowInflater<PersonRowInflater.PersonRowViewHolder, PersonRowInfo> {

    /**
     * Hides the base class's TAG within this class.
     */
    protected static final String TAG = "PersonRowInflater";

    @Override
    public PersonRowViewHolder createViewHolder(View view) {
        PersonRowViewHolder holder = new PersonRowViewHolder(view);
        holder.itemView = view;
        holder.titleView = (TextView) view.findViewById(R.id.title);
        holder.subtitleView = (TextView) view.findViewById(R.id.subtitle);
        // The layout's image view must be a RoundedImageView, or this cast throws.
        holder.imageView = (RoundedImageView) view.findViewById(R.id.image);
        holder.badgeView = (TextView) view.findViewById(R.id.badge);
        holder.position = (TextView) view.findViewById(R.id.position);
        return holder;
    }

    @Override
    public void setupViews(PersonRowViewHolder viewHolder, PersonRowInfo rowData) {
        super.setupViews(viewHolder, rowData);

        String position = rowData.position;

        // position
        if (viewHolder.position != null) {
            if (!Strings.isNullOrEmpty(position)) {
                viewHolder.position.setText(position);
                viewHolder.position.setVisibility(View.VISIBLE);
            } else {
                viewHolder.position.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void themeView(PersonRowViewHolder viewHolder, PersonRowInfo rowData) {
        super.themeView(viewHolder, rowData);

        JsonNode rowDirectives = getRowDirectives();

        if (viewHolder.position != null) {
            // The position is styled with the "body" key, the same key message rows use for their
            // body text.
            Themer.themeTextView("body", viewHolder.position, rowDirectives);
        }
    }

    public static class PersonRowViewHolder extends BaseRowInflater.BaseRowViewHolder {
        TextView position;
        public PersonRowViewHolder(View view) {
            super(view);
        }
    }
}
