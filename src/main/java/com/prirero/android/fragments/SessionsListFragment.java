/*
 * Shows a nav doc's session rows in an expandable list, which other components narrow by search
 * text or by a filters document sent as local broadcasts. A new instance gets its nav doc in the
 * arguments and its rows, search template, search text and filters as fields. onCreate restores
 * those fields from saved state when they are empty and registers the two receivers. onCreateView
 * builds the adapter once, then replays any stored template, search and filters into the adapter's
 * filter. Searching and filtering go through a Handler that runs the adapter's filter, and the
 * onFilteringFinished callback hides the progress bar and shows or hides a nothing-match
 * placeholder.
 */
package com.prirero.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.listviews.FilteringFinishedListener;
import com.prirero.android.adapters.listviews.SessionsModelAdapter;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.NoDataPlaceholder;
import com.prirero.android.models.navdoc.SessionsNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.ui.views.CoreFragmentView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is given this fragment as its FilteringFinishedListener, so every filter pass it
 * runs ends in onFilteringFinished.
 */
public class SessionsListFragment extends CoreFragment implements FilteringFinishedListener{

    /**
     * Intent actions that the two receivers listen for. A search broadcast carries its text in the
     * "search" extra, and a filter broadcast carries a serialized FiltersDocument in the "filter"
     * extra.
     */
    public static String SEARCH_RECEIVER = "search-receiver";
    public static String FILTER_RECEIVER = "filter-receiver";

    /**
     * Forwards broadcast search text to search(). Before the view exists the adapter is null, so
     * search() drops the text.
     */
    private BroadcastReceiver mSearchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filterString = intent.getStringExtra("search");
            search(filterString);
        }
    };

    /**
     * Forwards a broadcast FiltersDocument to filter(). Like search(), it does nothing until
     * onCreateView has built the adapter.
     */
    private BroadcastReceiver mFilterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FiltersDocument yourFilters = (FiltersDocument) intent.getSerializableExtra("filter");
            filter(yourFilters);
        }
    };

    private SessionsListViewHolder sessionsListViewHolder;
    protected SessionsModelAdapter sessionsModelAdapter;
    /**
     * Posts the deferred filter runs. It is created in onCreateView together with the adapter, so
     * it is non-null whenever search() or filter() get past their null check.
     */
    protected SearchHandler searchHandler;
    /**
     * Rows shown by the adapter. When this is null, onCreateView builds no view.
     */
    protected List<BaseRowInfo> sessionsData;
    protected String searchTemplate;
    protected String searchText;
    protected FiltersDocument filtersDocument;

    public List<BaseRowInfo> getSessionsData() {
        return sessionsData;
    }

    /**
     * Casts the "nav_doc" argument that newInstance stored, so it relies on the fragment having
     * been created through newInstance.
     */
    public SessionsNavDoc getNavDoc() {
        return (SessionsNavDoc) getArguments().getSerializable("nav_doc");
    }

    /**
     * Only navDoc goes into the arguments Bundle. The search template, search text, filters and
     * session rows are plain fields, kept by onSaveInstanceState for a fragment the framework
     * recreates.
     */
    public static SessionsListFragment newInstance(SessionsNavDoc navDoc, List<BaseRowInfo> sessionsData, String searchValue, FiltersDocument filters){
        SessionsListFragment frag = new SessionsListFragment();
        Bundle args = new Bundle();
        args.putSerializable("nav_doc", navDoc);
        frag.setArguments(args);
        frag.searchTemplate = navDoc.getSearchTemplate();
        frag.searchText = searchValue;
        frag.filtersDocument = filters;
        frag.sessionsData = sessionsData;
        frag.setOwnToolbar(false);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false, false);
        // Saved state is read only when the fields are still empty. Values that newInstance set on
        // this same instance take precedence over the Bundle.
        if (savedInstanceState != null && sessionsData == null) {
            sessionsData = (List<BaseRowInfo>) savedInstanceState.getSerializable("sessions_data");
            searchTemplate = savedInstanceState.getString("search_template");
            searchText = savedInstanceState.getString("search_text");
            filtersDocument = (FiltersDocument) savedInstanceState.getSerializable("filters_document");
        }
        // Both receivers are registered with the application-wide LocalBroadcastManager, so they
        // stay active for the fragment's whole life until onDestroy and not just while its view is
        // shown.
        LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).registerReceiver( mSearchReceiver, new IntentFilter(SEARCH_RECEIVER) );
        LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).registerReceiver( mFilterReceiver, new IntentFilter(FILTER_RECEIVER) );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The rows are copied into an ArrayList because the field's List type is not itself
        // Serializable. All the elements must still be serializable for the Bundle to be written.
        if (sessionsData != null) {
            outState.putSerializable("sessions_data", new ArrayList<>(sessionsData));
        }
        outState.putString("search_template", searchTemplate);
        outState.putString("search_text", searchText);
        outState.putSerializable("filters_document", filtersDocument);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSearchReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFilterReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view holder is kept across view recreation, for example when the fragment comes back
        // from the back stack. The same inflated view, adapter and expand states are returned
        // without rebuilding them.
        if (sessionsListViewHolder != null) {
            return sessionsListViewHolder.getView();
        }

        // With no rows the fragment has no view, and the holder stays null. The placeholder and
        // progress-bar methods dereference that holder.
        if (getSessionsData() == null) {
            return null;
        }

        sessionsListViewHolder = new SessionsListViewHolder((FrameLayout) inflater.inflate(R.layout.fragment_sessions_list, container, false));
        searchHandler = new SearchHandler();

        // Create the adapter
        sessionsModelAdapter = new SessionsModelAdapter(this, getActivity(), getNavDoc(), getSessionsData());

        // Set the adapter on the ExpandableListView
        sessionsListViewHolder.listView.setAdapter((ExpandableListAdapter) sessionsModelAdapter);

        // These replays must follow the adapter's creation, because each setter returns early
        // while the adapter is null. search() also shows the progress bar and debounces by 500 ms,
        // while filter() runs at once.
        if (searchTemplate != null)
            setSearchTemplate(searchTemplate);

        if (searchText != null)
            search(searchText);

        if (filtersDocument != null)
            filter(filtersDocument);

        final Context context = sessionsListViewHolder.listView.getContext();

        // Clicks on group rows and child rows both run the nav doc's click events on the row's raw
        // data. The returned flag tells ExpandableListView whether the click was consumed.
        sessionsListViewHolder.listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                RenderValues rv = sessionsModelAdapter.getGroup(groupPosition).rawData;
                return runClickEvents(rv, context);
            }
        });

        sessionsListViewHolder.listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                RenderValues rv = sessionsModelAdapter.getChild(groupPosition, childPosition).rawData;
                return runClickEvents(rv, context);
            }
        });

        // Initialize group expand states from each group's expand flag
        int count = sessionsModelAdapter.getGroupCount();
        RenderValues emptyRv = new RenderValues();
        // Each group's expand flag decides whether it starts expanded or collapsed. For example,
        // with three groups flagged true, false, true, groups 0 and 2 open and group 1 closes.
        for (int i = 0; i < count; i++) {
            if (sessionsModelAdapter.getGroup(i).expand) {
                sessionsListViewHolder.listView.expandGroup(i);
            } else {
                sessionsListViewHolder.listView.collapseGroup(i);
            }
        }

        sessionsModelAdapter.notifyDataSetChanged();

        themeViews();

        return sessionsListViewHolder.getView();
    }

    /**
     * Styles the list with the "list" directives and the progress wheel with the "navigation_bar"
     * directives from the nav doc's theme.
     */
    protected void themeViews() {
        JsonNode themingDirectives = getNavThemeDirectives();

        Themer.themeList("list", sessionsListViewHolder.listView, themingDirectives, true);
        Themer.themeEndlessProgressWheel("navigation_bar", sessionsListViewHolder.progressBar, themingDirectives);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Run the nav doc's "click" events for the given session; master sessions are not handled
     */
    protected boolean runClickEvents(RenderValues rv, Context context) {
        boolean handled;

        try {
            // Returning false for Master sessions lets ExpandableListView do its default expand or
            // collapse of a group. Any other type consumes the click and runs the events instead.
            SessionsNavFragment.SessionType type = SessionsNavFragment.SessionType.fromSingleSessionData(rv);
            if (type == SessionsNavFragment.SessionType.Master) {
                handled = false;
            } else {
                handled = true;
                NavEventsUtils.runEvents(getNavDoc().getNavEventSpecs(), rv, context);
            }
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to process event specs", e);
            handled = false;
        }

        return handled;
    }

    /**
     * Called by the adapter when a filter pass ends. The progress bar is hidden in every case, and
     * the placeholder appears only for the two nothing-match results.
     */
    @Override
    public void onFilteringFinished(FilterResult result) {
        hideProgressBar();
        switch (result) {
            case NOTHING_MATCH_FILTERS:
                showNothingMatchPlaceholder(result);
                break;
            case NOTHING_MATCH_SEARCH:
                showNothingMatchPlaceholder(result);
                break;
            default:
                hideNothingMatchPlaceholder();
                break;
        }
    }

    /**
     * setNothingMatchData must run first, so the texts and the button's action match the current
     * result before the views become visible.
     */
    public void showNothingMatchPlaceholder(final FilterResult filterResult) {
        setNothingMatchData(filterResult);

        sessionsListViewHolder.noDataTitle.setVisibility(View.VISIBLE);
        sessionsListViewHolder.noDataDescription.setVisibility(View.VISIBLE);
        sessionsListViewHolder.noDataButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only the three placeholder children are toggled here. Their container's visibility is driven
     * separately by the progress-bar methods.
     */
    public void hideNothingMatchPlaceholder() {
        sessionsListViewHolder.noDataTitle.setVisibility(View.GONE);
        sessionsListViewHolder.noDataDescription.setVisibility(View.GONE);
        sessionsListViewHolder.noDataButton.setVisibility(View.GONE);
    }

    protected void setNothingMatchData(final FilterResult filterResult){
        // Start empty, so that a result other than the two nothing-match cases leaves blank
        // defaults.
        String defaultTitle = "", defaultDescription = "", defaultButtonCaption = "";

        switch (filterResult){
            case NOTHING_MATCH_FILTERS:
                defaultTitle = getTrHelper().find("list_nav.noresults.title");
                defaultDescription = getTrHelper().find("list_nav.noresults.subtitle");
                defaultButtonCaption = getTrHelper().find("list_nav.noresults.button");
                break;
            case NOTHING_MATCH_SEARCH:
                defaultTitle = getTrHelper().find("list_nav.nosearchresults.title");
                defaultDescription = getTrHelper().find("list_nav.nosearchresults.subtitle");
                defaultButtonCaption = getTrHelper().find("list_nav.nosearchresults.button");
                break;
        }

        // Each text from the nav doc's placeholder overrides its translated default on its own.
        // For example, a placeholder with only a title shows that title together with the
        // translated description and button caption.
        NoDataPlaceholder noDataPlaceholder = getNavDoc().getNothingMatchPlaceholder();

        String title;
        if (noDataPlaceholder != null && noDataPlaceholder.getTitle() != null) {
            title = noDataPlaceholder.getTitle();
        } else {
            title = defaultTitle;
        }
        sessionsListViewHolder.noDataTitle.setText(title);

        String description;
        if (noDataPlaceholder != null && noDataPlaceholder.getDescription() != null) {
            description = noDataPlaceholder.getDescription();
        } else {
            description = defaultDescription;
        }
        sessionsListViewHolder.noDataDescription.setText(description);

        String buttonCaption;
        if (noDataPlaceholder != null && noDataPlaceholder.getButtonCaption() != null) {
            buttonCaption = noDataPlaceholder.getButtonCaption();
        } else {
            buttonCaption = defaultButtonCaption;
        }
        sessionsListViewHolder.noDataButton.setText(buttonCaption);

        // The button hides the placeholder and broadcasts an action named by the nav doc id plus a
        // suffix. For an id "s1" with no search match, the action is "s1clear_search_broadcast";
        // for no filter match it uses the "doc_of_filters_with_choices" suffix.
        sessionsListViewHolder.noDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideNothingMatchPlaceholder();
                Intent intent;
                if (filterResult == FilterResult.NOTHING_MATCH_FILTERS) {
                    intent = new Intent(getNavDoc().getId() + "doc_of_filters_with_choices");
                    LocalBroadcastManager.getInstance(mApp).sendBroadcast(intent);
                }
                if (filterResult == FilterResult.NOTHING_MATCH_SEARCH) {
                    intent = new Intent(getNavDoc().getId() + "clear_search_broadcast");
                    LocalBroadcastManager.getInstance(mApp).sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * The template is held by the adapter's filter, not by this fragment. A call made before the
     * view exists is lost, unless it came from the stored field that onCreateView replays.
     */
    public void setSearchTemplate(String searchTemplate) {
        // Check if the sessionsModelAdapter is initialized
        if(sessionsModelAdapter==null) return;

        sessionsModelAdapter.getFilter().setSearchTemplate(searchTemplate);
    }

    /**
     * Stores the text so onSaveInstanceState keeps it, and hands it to the adapter's filter. The
     * filter run itself is deferred.
     */
    public void search(String searchText) {

        if(sessionsModelAdapter==null) return;

        this.searchText = searchText;
        showProgressBar();
        sessionsModelAdapter.getFilter().setSearchText(searchText);
        // Debounce: any pending run is dropped and a new one is queued 500 ms out. With rapid
        // typing, only the last text within that window triggers filtering.
        searchHandler.removeMessages(0);
        Message message = searchHandler.obtainMessage(0, searchText);
        searchHandler.sendMessageDelayed(message, 500);
    }

    /**
     * Unlike search(), this does not show the progress bar. It still clears any pending debounced
     * search, so a filter change made during typing replaces the queued run.
     */
    public void filter(FiltersDocument filtersDocument) {

        if(sessionsModelAdapter==null) return;

        this.filtersDocument = filtersDocument;
        sessionsModelAdapter.getFilter().setSelectedFilters(filtersDocument);
        searchHandler.removeMessages(0);
        // The message carries a null object, so the filter run receives null instead of text. The
        // search text already sits on the filter through setSearchText.
        Message message = searchHandler.obtainMessage(0, null);
        searchHandler.sendMessageDelayed(message, 0);
    }

    /**
     * Acts only when the bar is GONE, which makes repeated calls harmless. It swaps the list and
     * the placeholder container out for an indeterminate spinner.
     */
    private void showProgressBar() {
        if (sessionsListViewHolder.progressBar != null && sessionsListViewHolder.progressBar.getVisibility() == View.GONE) {
            sessionsListViewHolder.listView.setVisibility(View.GONE);
            sessionsListViewHolder.noDataPlaceHolderLayout.setVisibility(View.GONE);
            sessionsListViewHolder.progressBar.setIndeterminate(true);
            sessionsListViewHolder.progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The reverse of showProgressBar, and it acts only when the bar is VISIBLE. The placeholder
     * container is made visible again, while its children keep whatever visibility
     * onFilteringFinished gives them.
     */
    private void hideProgressBar() {
        if (sessionsListViewHolder.progressBar != null && sessionsListViewHolder.progressBar.getVisibility() == View.VISIBLE) {
            sessionsListViewHolder.progressBar.setIndeterminate(false);
            sessionsListViewHolder.progressBar.setVisibility(View.GONE);
            sessionsListViewHolder.listView.setVisibility(View.VISIBLE);
            sessionsListViewHolder.noDataPlaceHolderLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every message type 0 reaches here, and its object is passed to the adapter's filter as the
     * constraint. The adapter may be null by then, so it is checked again.
     */
    class SearchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (sessionsModelAdapter != null) {
                sessionsModelAdapter.getFilter().filter((CharSequence) msg.obj);
            }
        }
    }

    /**
     * Looks up the list, placeholder and progress views once from the inflated
     * fragment_sessions_list layout. Its private fields are read directly by the enclosing
     * fragment.
     */
    public static class SessionsListViewHolder extends CoreFragmentView.FragmentViewHolder {
        protected final ExpandableListView listView;
        private final TextView noDataTitle;
        private final TextView noDataDescription;
        private final Button noDataButton;
        private final LinearLayout noDataPlaceHolderLayout;
        private final ProgressBar progressBar;

        public SessionsListViewHolder(View v) {
            super(v);
            listView = (ExpandableListView) v.findViewById(R.id.list);
            noDataTitle = (TextView) v.findViewById(R.id.no_data_title);
            noDataDescription = (TextView) v.findViewById(R.id.no_data_description);
            noDataButton = (Button) v.findViewById(R.id.no_data_button);
            noDataPlaceHolderLayout = (LinearLayout) v.findViewById(R.id.no_data_placeholder_layout);
            progressBar = (ProgressBar) v.findViewById(R.id.loading_progressBar);
        }
    }
}
