/*
 * Binds the agenda screen's views and themes them from the navigation document's theme directives.
 * The views are a session pager, a calendar picker, and an empty-state icon and label. The
 * constructor finds the views through the holder and themes them at once, so theming happens
 * before setupViews, which only prepares the toolbar. showNoData turns a relative icon path into a
 * full URL and loads it asynchronously, showing the image only once a bitmap arrives; hideNoData
 * hides both empty-state views.
 */
package com.prirero.android.ui.views;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.agenda.AgendaNavFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.navdoc.AgendaNavDoc;
import com.prirero.android.ui.views.agenda.CalendarPicker;

import java.nio.charset.CharacterCodingException;

import timber.log.Timber;

public class AgendaFragmentView extends NavFragmentView<AgendaNavDoc, AgendaNavFragment> {

    protected final AgendaViewHolder holder;

    public AgendaFragmentView(AgendaNavFragment fragment, AgendaNavDoc doc, View view) {
        super(fragment, doc, view);
        // The holder must be assigned before themeViews runs, because themeViews reads
        // holder.pager and holder.calendarPicker.
        this.holder = new AgendaViewHolder(view);
        themeViews();
    }

    @Override
    public AgendaViewHolder getViewHolder() {
        return holder;
    }


    @Override
    public void setupViews() {
        setupToolBar();
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        JsonNode navThemeDirectives = getNavThemeDirectives();

        themeToolBar();

        // The pager is styled from the "view" entry of the screen's theme directives.
        Themer.themeViewPager("view", holder.pager, navThemeDirectives);

        // Gives the calendar picker an elevation of 4, converted through DeviceHelper.fromDensity,
        // so it casts a shadow over the content beneath it.
        ViewCompat.setElevation(holder.calendarPicker, DeviceHelper.fromDensity(4.0F));
    }

    /**
     * Shows the empty-state icon and label; an icon or label that is null or empty is hidden
     * rather than left showing older content.
     */
    public void showNoData(AgendaNavDoc.EmptyStateData emptyState) {
        // The icon is checked for null and emptiness first, which also keeps the charAt(0) below
        // in range.
        if (emptyState.getIcon() != null && !emptyState.getIcon().isEmpty()) {
            String emptyStateIcon;
            try {
                // An icon with no "://" and no leading '/' is relative to the active event's base
                // URL: for example "img/empty.png" becomes base + "/img/empty.png". Full URLs and
                // paths starting with '/' are used unchanged.
                if (!emptyState.getIcon().contains("://") && emptyState.getIcon().charAt(0) != '/') {
                    emptyStateIcon = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase().getUrlBuilder().toUrlString().concat("/" + emptyState.getIcon());
                } else {
                    emptyStateIcon = emptyState.getIcon();
                }
                // Wraps the ImageView so the image loader can target it and deliver results
                // through the listener below.
                final ImageViewAware imageAware = new ImageViewAware(holder.noDataImage);
                ImageLoader.getInstance().displayImage(emptyStateIcon, imageAware, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // A failed load hides the image view, so no broken or stale picture stays
                        // on screen.
                        holder.noDataImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The view is made visible only here, once a bitmap has actually been
                        // loaded.
                        holder.noDataImage.setVisibility(View.VISIBLE);
                        holder.noDataImage.setImageBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            } catch (CharacterCodingException e) {
                // The exception can come from building the event base URL.
                Timber.w(e);
                // Returning here also skips the label update, so the label keeps whatever state it
                // already had.
                return;
            }
        } else {
            holder.noDataImage.setVisibility(View.GONE);
        }

        if(emptyState.getLabel() != null && !emptyState.getLabel().isEmpty()) {
            holder.noDataDescription.setVisibility(View.VISIBLE);
            // The label is treated as a translation key and resolved through TrHelper before
            // display.
            holder.noDataDescription.setText(TrHelper.getInstance().find(emptyState.getLabel()));
        } else {
            holder.noDataDescription.setVisibility(View.GONE);
        }
    }

    /**
     * Hides both empty-state views without touching the pager or the calendar picker.
     */
    public void hideNoData() {
        holder.noDataImage.setVisibility(View.GONE);
        holder.noDataDescription.setVisibility(View.GONE);
    }

    /**
     * Looks up the agenda views once by id so later calls do not search the view tree again.
     */
    public class AgendaViewHolder extends NavFragmentViewHolder {

        public final ViewPager pager;
        private final CalendarPicker calendarPicker;
        private final ImageView noDataImage;
        private final TextView noDataDescription;

        public AgendaViewHolder(View view) {
            super(view);
            this.pager = (ViewPager) view.findViewById(R.id.sessions_pager);
            this.calendarPicker = (CalendarPicker) view.findViewById(R.id.flCalendar);
            this.noDataImage = (ImageView) view.findViewById(R.id.noDataImage);
            this.noDataDescription = (TextView) view.findViewById(R.id.noDataDescription);
        }

        public CalendarPicker getCalendarPicker() {
            return calendarPicker;
        }
    }
}
