/*
 * Shows one agenda day as a paged RecyclerView, fetching rows from an AgendaProvider by the day
 * index stored in the fragment arguments. The first page is requested with a null next-page map;
 * each later page is requested when the list is scrolled to its last row, using that row's
 * next-page map. isBusy keeps requests one at a time, and an empty page turns paging off for good.
 * Local "rowsUpdated" and "slotUpdated" broadcasts patch rows in place. Saved state keeps the rows
 * and the time of the last load, so the day is reloaded only when the provider reports newer
 * narrowing or there is nothing to show.
 */
package com.prirero.android.fragments.agenda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.recyclerviews.AgendaDayRecyclerAdapter;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.agenda.BaseAgendaRowInfo;
import com.prirero.android.models.agenda.MasterAgendaRowInfo;
import com.prirero.android.models.ds.TypedSourceConsumer;
import com.prirero.android.models.navdoc.AgendaNavDoc;
import com.prirero.android.ui.views.CoreFragmentView;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class AgendaDayFragment extends CoreFragment {

    /**
     * Bundle key for the adapter's row list, which is saved and restored as one Serializable
     * value.
     */
    final public static String KEY_LIST = "list-items";
    final private static String BUNDLE_LAST_LOADING_TIMESTAMP = "AgendaDayFragment#lastLoadingTimestamp";

    public static final String KEY_AGENDA_DAY_INDEX = "AgendaDayFragment#AgendaDayIndex";

    /**
     * Injected through setAgendaProvider rather than the arguments; onCreateView reads it without
     * a null check, so it has to be set before the view is created.
     */
    private AgendaProvider agendaProvider;
    private AgendaListViewHolder viewHolder;
    protected AgendaDayRecyclerAdapter adapter;

    /**
     * isBusy is true from the start of a loadDs request until its success or error callback.
     * disableLoadMore is set once any page comes back as an empty non-null list, and nothing here
     * clears it.
     */
    private boolean disableLoadMore, isBusy = false;
    /**
     * Wall-clock millis of the last load that reached the adapter; onCreateView compares it with
     * the provider's narrowing timestamp to decide whether to reload.
     */
    private long lastLoadTimestamp;

    public AgendaDayFragment() { }

    public void setAgendaProvider(AgendaProvider agendaProvider) {
        this.agendaProvider = agendaProvider;
    }

    public int getAgendaDayIndex() {
        return getArguments().getInt(KEY_AGENDA_DAY_INDEX);
    }

    /**
     * The day index goes into the arguments rather than a field, so getAgendaDayIndex can read it
     * back after the fragment is recreated from its arguments.
     */
    public static AgendaDayFragment newInstance(int agendaDayIndex) {
        AgendaDayFragment fragment = new AgendaDayFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_AGENDA_DAY_INDEX, agendaDayIndex);
        fragment.setArguments(args);

        fragment.setOwnToolbar(false);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both actions share one receiver, and onReceive switches on the action; it is registered
        // on the application context mApp and removed in onDestroy.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(updateReceiver,
                new IntentFilter("rowsUpdated"));
        LocalBroadcastManager.getInstance(mApp).registerReceiver(updateReceiver,
                new IntentFilter("slotUpdated"));
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(BUNDLE_LAST_LOADING_TIMESTAMP, lastLoadTimestamp);

        // Rows are saved only once an adapter exists; the timestamp above is always written, even
        // when it is still 0.
        if(adapter != null && adapter.getList() != null) {
            outState.putSerializable(KEY_LIST, adapter.getList());
        }
    }
    @Override
    public void setTitle() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_agenda_list, container, false);
        this.viewHolder = new AgendaDayFragment.AgendaListViewHolder(view);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        viewHolder.recyclerView.setLayoutManager(layoutManager);

        // The adapter outlives the view, so when only the view is destroyed the rows loaded
        // earlier are reused.
        if(adapter == null)
            adapter = new AgendaDayRecyclerAdapter();
        viewHolder.recyclerView.setAdapter(adapter);
        viewHolder.recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Paging fires only when no request is pending, paging is still on, and the last
                // visible position is the final adapter position; with 20 rows, seeing index 19
                // reads row 19's next-page map.
                if(!isBusy && !disableLoadMore && layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                    BaseAgendaRowInfo rowInfo = adapter.getList().get(layoutManager.findLastVisibleItemPosition());

                    // A null next-page map on the last row means there is nothing further to
                    // fetch.
                    if(rowInfo.getNextPage() != null)
                        loadDs(rowInfo.getNextPage());
                }
            }
        });


        // restore state.
        List<BaseAgendaRowInfo> rows = new ArrayList<>(adapter.getList());
        // Saved state takes the place of the adapter's copy; if no list was saved, getSerializable
        // yields null, and that forces a fresh load below.
        if(savedInstanceState != null) {
            rows = (List<BaseAgendaRowInfo>) savedInstanceState.getSerializable(KEY_LIST);
            lastLoadTimestamp = savedInstanceState.getLong(BUNDLE_LAST_LOADING_TIMESTAMP);
        }

        //if master agenda data changed since the last load or there are no rows to show.
        if (agendaProvider.getLastNarrowingTimestamp() > lastLoadTimestamp
                || (rows == null || rows.isEmpty()))
            loadDs(null);

        else {
            final List<BaseAgendaRowInfo> finalRows = rows;
            // The list is posted to the view's message queue, so the adapter is filled after this
            // method has returned the view.
            viewHolder.getView().post(() -> adapter.setList(finalRows));
        }

        themeViews();

        return viewHolder.getView();
    }

    /**
     * A null nextPage means the first page, shown with the full-screen progress bar; a non-null
     * one appends a page behind the adapter's own loading row. Either way, results are appended
     * through addAll.
     */
    private void loadDs(final Map<String, Object> nextPage) {
        // Drops the call while another request is pending, so repeated scroll events cannot start
        // duplicate requests.
        if (isBusy) {
            return;
        }

        if (agendaProvider == null) {
            showNoData();
            return;
        }

        isBusy = true;

        if(nextPage != null)
            adapter.setLoading(true);
        else
            viewHolder.progressBar.setVisibility(View.VISIBLE);

        if (agendaProvider != null) {
            agendaProvider.getAgendaRows(getAgendaDayIndex(), nextPage, new TypedSourceConsumer<List<BaseAgendaRowInfo>> () {
                @Override
                public void onTypedSourceLoaded(List<BaseAgendaRowInfo> newDs) {
                    isBusy = false;

                    // Only an empty list stops paging; a null result leaves scroll paging enabled.
                    if (newDs != null && newDs.isEmpty()) {
                        disableLoadMore = true;
                    }

                    if(nextPage != null)
                        adapter.setLoading(false);
                    else
                        viewHolder.progressBar.setVisibility(View.GONE);

                    // Rows are kept when the new page has items or the adapter already holds some.
                    // For example, an empty second page with 20 rows on screen still calls
                    // hideNoData and addAll, and the empty state appears only when both are empty.
                    if (!(newDs == null || newDs.isEmpty()) ||
                            !(adapter.getList() == null || adapter.getList().isEmpty())) {

                        hideNoData();
                        adapter.addAll(newDs);
                        lastLoadTimestamp = System.currentTimeMillis();

                    } else {
                        showNoData();
                    }
                }

                // On failure only the busy flag and the loading indicator are reset;
                // disableLoadMore is left alone, so a later scroll to the end can request the same
                // page again.
                @Override
                protected void onError() {
                    super.onError();

                    isBusy = false;

                    if(nextPage != null)
                        adapter.setLoading(false);
                    else
                        viewHolder.progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Update Ui after data updated.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;

            // The "data" extra carries the id of the target row under "target" and, for
            // "rowsUpdated", the changed fields under "updates".
            HashMap<String, Object> data = (HashMap<String, Object>) intent.getSerializableExtra("data");

            switch (intent.getAction()) {
                case "rowsUpdated":
                    if (data != null)
                        tryUpdatingRow((String) data.get("target"), data.get("updates"),
                                adapter.getList(), -1);
                    break;
                case "slotUpdated":
                    // Only top-level rows are searched here. The first master row whose id matches
                    // the target, ignoring case, loses its inline rows and is redrawn.
                    for (int i = 0; i < adapter.getList().size(); i++) {
                        BaseAgendaRowInfo rowInfo = adapter.getList().get(i);

                        if ("master".equalsIgnoreCase(rowInfo.getRowType()) && rowInfo.getId()
                                .equalsIgnoreCase((String) data.get("target"))) {

                            if (rowInfo instanceof MasterAgendaRowInfo) {
                                ((MasterAgendaRowInfo) rowInfo).getInlineRows().clear();
                            }
                            adapter.notifyItemChanged(i);
                            break;
                        }
                    }
            }
        }
    };

    /**
     * Searches depth first and returns true as soon as one row is patched. masterPos is -1 at the
     * top level; nested rows pass the index of their top-level master, because that is the
     * position the adapter actually holds.
     */
    private boolean tryUpdatingRow(String target, Object updates, List<BaseAgendaRowInfo> list,
                                   int masterPos) {
        for (int i = 0; i < list.size(); i++) {
            BaseAgendaRowInfo rowInfo = list.get(i);

            // A master row whose inline rows are null or empty falls to the else branch and is
            // matched on its own id.
            if ("master".equalsIgnoreCase(rowInfo.getRowType()) && (((MasterAgendaRowInfo) rowInfo).getInlineRows() != null
                    && !((MasterAgendaRowInfo) rowInfo).getInlineRows().isEmpty())) {
                if (tryUpdatingRow(target, updates, ((MasterAgendaRowInfo) rowInfo).getInlineRows(),
                        masterPos == -1 ? i : masterPos))
                    return true;
            } else {
                if (rowInfo.getId().equalsIgnoreCase(target)) {
                    try {
                        // The updates object is written to JSON bytes and merged into the existing
                        // row through readerForUpdating, so only fields present in updates change
                        // and the same row instance stays in the list.
                        ObjectMapperFactory.getObjectMapper().readerForUpdating(rowInfo)
                                .readValue(
                                        ObjectMapperFactory.getObjectMapper().writeValueAsBytes(updates));
                        // For example, an inline row inside the master at top-level index 3
                        // redraws position 3, not its own index within the inline list.
                        adapter.notifyItemChanged(masterPos == -1 ? i : masterPos);

                        return true;
                    } catch (IOException e) {
                        PrireRoLog.e(getClass().toString(), "Parsing failed rows:update");
                        // Returning false ends the scan of this list only; a caller one level up
                        // goes on with its remaining rows.
                        return false;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // One unregister call removes the receiver for both filters it was registered with.
        LocalBroadcastManager.getInstance(mApp).unregisterReceiver(updateReceiver);
    }

    private void showNoData() {
        AgendaNavDoc.EmptyStateData emptyStateData = agendaProvider.getEmptyStateData();

        if (emptyStateData.getIcon() != null && !emptyStateData.getIcon().isEmpty()) {
            String imageUrl = "";
            try {
                // An icon that contains "://" or starts with '/' is used as is; any other value is
                // appended after a '/' to the active event's base URL, so "img/empty.png" becomes
                // the base URL followed by "/img/empty.png".
                imageUrl = emptyStateData.getIcon().contains("://") || emptyStateData.getIcon().charAt(0) == '/'
                        ? emptyStateData.getIcon() : PrireRoApplication.getInstance().getActiveEvent().getEventDatabase()
                        .getUrlBuilder().toUrlString().concat("/" + emptyStateData.getIcon());
            } catch (CharacterCodingException e) {
                Timber.w(e);
                // Returning here skips the label handling below, so a failure to build the URL
                // leaves the description unchanged.
                return;
            }
            ImageViewAware imageViewAware = new ImageViewAware(viewHolder.noDataImage);
            ImageLoader.getInstance().displayImage(imageUrl, imageViewAware, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // The image view is hidden when loading fails and shown only once a bitmap
                    // arrives.
                    viewHolder.noDataImage.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    viewHolder.noDataImage.setVisibility(View.VISIBLE);
                    viewHolder.noDataImage.setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        } else
            viewHolder.noDataImage.setVisibility(View.GONE);

        if (emptyStateData.getLabel() != null && !emptyStateData.getLabel().isEmpty()) {
            viewHolder.noDataDescription.setVisibility(View.VISIBLE);
            // The label is a key looked up through TrHelper, not text shown directly.
            viewHolder.noDataDescription.setText(TrHelper.getInstance().find(agendaProvider.getEmptyStateData().getLabel()));
        } else
            viewHolder.noDataDescription.setVisibility(View.GONE);
    }

    private void hideNoData() {
        viewHolder.noDataImage.setVisibility(View.GONE);
        viewHolder.noDataDescription.setVisibility(View.GONE);
    }

    protected void themeViews() {
        // The navigation theme directives supply the "list" styling for the RecyclerView and the
        // "navigation_bar" styling for the progress bar.
        JsonNode theme = getNavThemeDirectives();

        ThemeHelper.getInstance().setFont(ThemeHelper.getInstance().getEventTheme().getFontFilePath(Themer.ThemeFontSelector.Regular), Themer.ThemeFontSelector.Bold.getWeight(), viewHolder.noDataDescription);

        Themer.themeRecyclerView("list", viewHolder.recyclerView, theme, true);
        Themer.themeEndlessProgressWheel("navigation_bar", viewHolder.progressBar, theme);
    }

    /**
     * Looks up the four child views of fragment_agenda_list once when the view is created, so
     * later calls reuse them without searching again.
     */
    public static class AgendaListViewHolder extends CoreFragmentView.FragmentViewHolder {
        final RecyclerView recyclerView;
        final ProgressBar progressBar;
        final ImageView noDataImage;
        final TextView noDataDescription;

        public AgendaListViewHolder(View root) {
            super(root);

            recyclerView = (RecyclerView) root.findViewById(R.id.list);
            progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
            noDataImage = (ImageView) root.findViewById(R.id.noDataImage);
            noDataDescription = (TextView) root.findViewById(R.id.noDataDescription);
        }
    }
}
