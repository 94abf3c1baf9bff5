/*
 * Binds message rows: sender image, title, subtitle and badge through the base binding, plus body
 * text, time and an unread marker. setupViews runs the base binding first and then the message
 * fields. themeView adds body and datetime styling after the base theming. The image can be hidden
 * through the document's hide_img template.
 */
package com.prirero.android.ui.inflaters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.makeramen.roundedimageview.RoundedImageView;
import com.prirero.android.R;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.ui.drawable.Circle;
import com.prirero.android.ui.inflaters.rowinfo.MessageRowInfo;

public class MessageRowInflater extends BaseRowInflater<MessageRowInflater.MessageRowViewHolder, MessageRowInfo> {

    @Override
    public MessageRowInflater.MessageRowViewHolder createViewHolder(View view) {
        // imageView and imageSender both point to image_sender, so the base image loading fills
        // the sender image. The cast requires that view to be a RoundedImageView.
        MessageRowViewHolder messageRowViewHolder = new MessageRowViewHolder(view);
        messageRowViewHolder.itemView = view;
        messageRowViewHolder.titleView = (TextView) view.findViewById(R.id.title);
        messageRowViewHolder.subtitleView = (TextView) view.findViewById(R.id.subtitle);
        messageRowViewHolder.imageView = (RoundedImageView) view.findViewById(R.id.image_sender);
        messageRowViewHolder.badgeView = (TextView) view.findViewById(R.id.badge);
        messageRowViewHolder.body = (TextView) view.findViewById(R.id.body);
        messageRowViewHolder.time = (TextView) view.findViewById(R.id.time);
        messageRowViewHolder.imageSender = (ImageView) view.findViewById(R.id.image_sender);
        messageRowViewHolder.orbImage = (ImageView) view.findViewById(R.id.image_orb);
        return messageRowViewHolder;
    }

    @Override
    public void setupViews(MessageRowInflater.MessageRowViewHolder viewHolder, MessageRowInfo rowData) {
        super.setupViews(viewHolder, rowData);

        // body
        String body = rowData.body;
        if (viewHolder.body != null) {
            if (!Strings.isNullOrEmpty(body)) {
                viewHolder.body.setText(body);
                viewHolder.body.setVisibility(View.VISIBLE);
            } else {
                viewHolder.body.setVisibility(View.INVISIBLE);
            }
        }

        // time
        String time = rowData.time;
        if (viewHolder.time != null) {
            if (!Strings.isNullOrEmpty(time)) {
                viewHolder.time.setText(time);
                viewHolder.time.setVisibility(View.VISIBLE);
            } else {
                viewHolder.time.setVisibility(View.INVISIBLE);
            }
        }

        if (viewHolder.orbImage != null) {
            String status = rowData.status;

            // Any status other than "read", null included, shows the unread marker.
            if (!"read".equals(status)) {
                viewHolder.orbImage.setVisibility(View.VISIBLE);

                // The Circle drawable is created once per view and kept across rebinds.
                if (viewHolder.orbImage.getDrawable() == null) {
                    viewHolder.orbImage.setImageDrawable(new Circle());
                }
            } else {
                // GONE, unlike the INVISIBLE used for empty text, frees the marker's space.
                viewHolder.orbImage.setVisibility(View.GONE);
            }
        }

        // hide image
        if (CouchTyper.toBoolean(getNavDoc().getMustacheTemplates().get("hide_img"), false)) {
            viewHolder.imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void themeView(MessageRowInflater.MessageRowViewHolder viewHolder, MessageRowInfo rowData) {
        super.themeView(viewHolder, rowData);

        JsonNode rowDirectives = getRowDirectives();

        if (viewHolder.body != null) {
            Themer.themeTextView("body", viewHolder.body, rowDirectives);
        }

        if (viewHolder.time != null) {
            Themer.themeTextView("datetime", viewHolder.time, rowDirectives);
        }
    }

    /**
     * These fields are package-private and filled by createViewHolder, not by the constructor.
     */
    public static class MessageRowViewHolder extends BaseRowViewHolder {
        TextView body;
        TextView time;
        ImageView imageSender;
        ImageView orbImage;

        public MessageRowViewHolder(View view) {
            super(view);
        }
    }
}
