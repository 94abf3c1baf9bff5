/*
 * Loads a nav document's sessions and shows them in a pager, one page per distinct page key.
 * onCreateView asks the nav doc's source loader for raw rows. RowsDataCalculator turns them into
 * row infos on the main thread, and they are appended to allDaysSessionData. CalculateDaysHeader
 * then groups them into key-sorted SessionPage objects, which go into the pager adapter, while
 * sessionPagesList keeps an immutable copy of the adapter's pages so a recreated view can be
 * refilled without loading again. Search and filter menu items narrow what the view shows, and
 * local broadcasts whose actions are prefixed with the nav doc id clear filters or search.
 * onReloadTriggered runs the same pipeline again but replaces pages instead of adding them.
 */
package com.prirero.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.pagers.SessionsViewPagerAdapter;
import com.prirero.android.api.KeyValueDb;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.models.navdoc.RowRenderType;
import com.prirero.android.models.navdoc.SessionsNavDoc;
import com.prirero.android.tasks.precalculaterows.RowsDataCalculator;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.ui.inflaters.rowinfo.BaseSessionRowInfo;
import com.prirero.android.ui.views.SessionsFragmentView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import timber.log.Timber;

/*
Fragment displays sessions in a pager, one page per day of the event.
*/
public class SessionsNavFragment extends FilterableNavFragment<SessionsNavDoc, SessionsFragmentView> {
	/**
	 * Key of the raw session property that fromSingleSessionData reads to pick a SessionType.
	 */
	public static final String AGENDA_TYPE = "agenda_type";
	protected SessionsFragmentView view;
	/**
	 * Pager index saved in onStop and before a reload; while it is null, slideToCurrentDay falls
	 * back to the rendered start-page key.
	 */
	protected Integer currentPage;
	/**
	 * Immutable copy of the adapter's pages, replaced after each page calculation and used to
	 * refill a fresh adapter view in onCreateView.
	 */
	List<SessionPage> sessionPagesList;
	/**
	 * Stays null until the first rows arrive, and onCreateView uses that null to decide whether to
	 * start a load; a reload clears it.
	 */
	List<BaseSessionRowInfo> allDaysSessionData;   // hold all session data for all pages
	protected SessionsViewPagerAdapter pagerAdapter;
	/**
	 * Subscription of the latest reload's row calculation; while it is not disposed, further
	 * reload results are dropped.
	 */
	Disposable reloadOn;
	private MenuItem searchItem;
	private SearchView searchView;
	/**
	 * Last query typed or submitted; showSearchTextIfNecessary puts it back when the menu is
	 * rebuilt, and clearSearch empties it.
	 */
	private String searchText;

	// Clears the selected filters, persists them and re-applies the filtering
	private BroadcastReceiver clearFiltersReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// No filters document has been loaded yet, so there is no selection to clear.
			if (filtersDocument == null) {
				return;
			}
			// The selection is cleared in memory first, so both the stored document and the filter
			// applied in onSuccess carry the empty selection.
			filtersDocument.clearSelectedFilters();

			new SimpleTask() {
				@Override
				protected void doInBackground() throws IOException, KeyValueDb.KeyValueDbException {
					// Runs off the main thread and stores the document in the active event's
					// settings store under an id derived from this nav doc.
					KeyValueDb eventSettingsDb = mApp.getActiveEvent().getEventSettingsDb();
					eventSettingsDb.put(FiltersDocument.generateFilterId(SessionsNavFragment.this.getNavDoc()),
							SessionsNavFragment.this.filtersDocument);
				}

				@Override
				protected void onError(Throwable e) {
					super.onError(e);
					ErrorUiNotifier.showDialog(1600, "general.operation_failed");
				}

				@Override
				protected void onSuccess() {
					// Reached only after the store succeeds; on failure a dialog is shown and the
					// view keeps its old filtering, though the in-memory selection is already
					// cleared.
					SessionsNavFragment.this.view.filter(SessionsNavFragment.this.filtersDocument);
				}
			}.execute();
		}
	};

	/**
	 * Listens for the nav doc's clear-search action that onCreate registers.
	 */
	private BroadcastReceiver clearSearchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			clearSearch();
		}
	};

	@VisibleForTesting
	public void clearSearch() {
		// Emptying searchText stops showSearchTextIfNecessary from restoring the old query; needs
		// searchView set by initSearchView or setSearchView.
		searchText = "";
		searchView.setIconified(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action names are prefixed with the nav doc id, so with id "agenda" this listens for
		// "agendadoc_of_filters_with_choices"; without an id nothing is registered, and onDestroy
		// checks the same condition before unregistering.
		if (getNavDoc().getId() != null) {
			IntentFilter filterClear = new IntentFilter(getNavDoc().getId() + "doc_of_filters_with_choices");
			LocalBroadcastManager.getInstance(mApp).registerReceiver(clearFiltersReceiver, filterClear);

			IntentFilter clearSearchFilter = new IntentFilter(getNavDoc().getId() + "clear_search_broadcast");
			LocalBroadcastManager.getInstance(mApp).registerReceiver(clearSearchReceiver, clearSearchFilter);
		}

		registerBackStackListener();
	}

	@Override
	public void onStart() {
		super.onStart();
		getView().setTag("with_pager");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflateFragmentView(inflater, container, R.layout.fragment_sessions_nav);
		view = new SessionsFragmentView(this, getNavDoc(), rootView);

		// Null data means no rows were ever received, so a new adapter is built and loading
		// starts; otherwise the retained fields are reused for the new view.
		if (allDaysSessionData == null) {
			pagerAdapter = new SessionsViewPagerAdapter(getChildFragmentManager(), mApp, getNavDoc());
			pagerAdapter.notifyDataSetChanged();
			view.setPagerAdapter(pagerAdapter);

			view.showProgressBar();

			// Both callbacks run later and touch view, which is the SessionsFragmentView made
			// above.
			getNavDoc().getSourceLoader().loadSource(new SourceConsumer() {
				@Override
				public void onSourceLoaded(final List<Map<String, Object>> rawRowData) {

					// Each batch the calculator emits is appended to the full list and turned into
					// pages separately; completion handles placeholders and filter choices once
					// for all batches.
					new RowsDataCalculator<BaseSessionRowInfo>(getNavDoc(), rawRowData)
							.getRowInfos()
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(rowInfos -> {

								addSessionsInList(rowInfos);

								// The pagination templates give the page title template and the
								// start-page key template.
								NavDoc.RenderInfo.PaginationTemplates paginationInfo = ((SessionsNavDoc)getNavDoc()).getRenderInfo().getPaginationTemplates();

								new CalculateDaysHeader(rowInfos, paginationInfo.getTitle())
										.prepareValues()
										.observeOn(AndroidSchedulers.mainThread())
										.subscribe(sessionPages -> {
											addInSessionPagesList(sessionPages);

											// slide to the startPage (specified in pagination data)
											slideToCurrentDay(paginationInfo);

											view.hideProgressBar();
											view.showContent();

											// the page the pager now shows
											view.updateAccessibility(view.getViewHolder().pager.getCurrentItem());
										}, error -> Timber.e(error, "Unable to calculate days headers"));

							}, error -> Timber.e(error, "Unable to calculate rows"),
									() -> {
										// On completion, empty raw data shows the nothing-found
										// placeholder, and the filter choices are built from every
										// accumulated row.
										if (rawRowData.isEmpty()) {
											view.hideProgressBar();
											view.showNothingFoundPlaceholder();
										} else {
											view.hideNoDataPlaceholder();
										}

										loadAndBuildFiltersChoices(true, allDaysSessionData);
									});

				}

				@Override
				public void onError() {
					// A failed source load ends the progress display with the nothing-found
					// placeholder.
					view.hideProgressBar();
					view.showNothingFoundPlaceholder();
				}
			});

			// Runs as soon as loadSource returns, which can be before any rows have arrived.
			view.setupViews();

		} else if (sessionPagesList != null) {
			view.setPagerAdapter(pagerAdapter);
			// The retained adapter may still hold its pages, so it is cleared before the copy is
			// added back, which avoids duplicate pages.
			pagerAdapter.clear();
			addInPagerList(sessionPagesList);
			view.setupViews();

			// currentPage comes from onStop, so the pager returns to the page shown before the
			// view was torn down.
			if (currentPage != null) {
				slideToCurrentDay(getNavDoc().getRenderInfo().getPaginationTemplates());
				view.updateAccessibility(currentPage);
			}
		}
		return view.getView();
	}

	/**
	 * After adding the batch, the copy is taken from the adapter rather than from the batch, so
	 * sessionPagesList always mirrors everything the adapter holds.
	 */
	final void addInSessionPagesList(List<SessionPage> sessionPages) {
		if (sessionPagesList == null) {
			sessionPagesList = new ArrayList<>();
		}

		addInPagerList(sessionPages);

		// Fill sessionPagesList with result from pagerAdapter
		sessionPagesList = ImmutableList.copyOf(pagerAdapter.getSessionPages());
	}

	private void addInPagerList(List<SessionPage> sessionPages) {
		pagerAdapter.addList(sessionPages);
	}

	/**
	 * Appends a batch of rows, creating the list on first use; these rows feed the filter choices.
	 */
	public void addSessionsInList(List<BaseSessionRowInfo> rowInfos) {
		if (allDaysSessionData == null) {
			allDaysSessionData = new ArrayList<>();
		}
		allDaysSessionData.addAll(rowInfos);
	}

	@Override
	public void setNavMenu() {
		Menu menu = inflateMenu(R.menu.list_nav_options);

		// Search is offered only for a searchable nav doc; otherwise the search item is hidden and
		// no listeners are attached.
		boolean isShowSearch = getNavDoc() != null && getNavDoc().isSearchable();

		addFiltersMenu(menu.findItem(R.id.menu_filtering_trigger));

		searchItem = menu.findItem(R.id.menu_search);
		Themer.themeMenuItemIcon(searchItem);
		if (!isShowSearch) {
			searchItem.setVisible(false);
		}

		if (isShowSearch) {
			if (searchItem == null) {
				return;
			}
			searchItem.setTitle(getTrHelper().find("general.search"));
			// Collapsing the search action resets the view's search results; returning true from
			// both callbacks lets the item expand and collapse.
			MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					if (view != null) {
						view.resetSearch();
					}
					return true;
				}
			});
			// Attached last, after the title and expand listener are set on searchItem.
			initSearchView();
		}

		Themer.themeMenuIcons(menu);
	}

	private void initSearchView() {
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		Themer.themeSearchView(searchView);

		// IME_FLAG_NO_EXTRACT_UI keeps the full-screen extract editor from covering the list in
		// landscape.
		searchView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_FILTER);
		int options = searchView.getImeOptions();
		searchView.setImeOptions(options | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		addListeners();

		// Has to follow addListeners, because submitting the restored query goes through the
		// submit listener.
		showSearchTextIfNecessary();
	}

	@VisibleForTesting
	public void addListeners() {
		// The filter item is hidden while search is open; the close listener returns false so
		// SearchView still does its default clear and collapse.
		searchView.setOnSearchClickListener(v -> hideFilterMenuItem());

		searchView.setOnCloseListener(() -> {
					showFilterMenuItem();
					return false;
				}
		);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String query) {
				searchText = query;
				if (view != null) {
					view.onSearch(searchText);
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				DeviceHelper.forceHideKeyboard(getActivity());
				searchText = query;
				if (view != null) {
					view.onSearch(searchText);
				}
				return true;
			}
		});

		// The keyboard is hidden whenever the search field loses focus.
		searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
			if (!hasFocus) {
				DeviceHelper.hideKeyboard(PrireRoApplication.getInstance().getApplicationContext(), v);
			}
		});
	}

	@VisibleForTesting
	public void showSearchTextIfNecessary() {
		if (!Strings.isNullOrEmpty(searchText)) {
			// Passing true submits the query, so onQueryTextSubmit runs and the view is searched
			// again with the saved text.
			searchView.setQuery(searchText, true);
			searchView.setIconified(false);
			searchView.requestFocus();
			hideFilterMenuItem();
		}
	}

	@VisibleForTesting
	public void hideFilterMenuItem() {
		// Relies on filtersMenuItem, which the base class or setFiltersMenuItem sets.
		if (filtersMenuItem.isVisible()) {
			filtersMenuItem.setVisible(false);
		}
	}

	@VisibleForTesting
	public void showFilterMenuItem() {
		// The item comes back only when a filters document exists, so no filter entry shows before
		// filters are loaded.
		if (!filtersMenuItem.isVisible() && filtersDocument != null) {
			filtersMenuItem.setVisible(true);
		}
	}

	@Override
	public void onDestroyOptionsMenu() {
		// The view's search is reset before the menu goes away, but searchText is kept so a
		// rebuilt menu can restore it.
		if (view != null) {
			view.resetSearch();
		}
		super.onDestroyOptionsMenu();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves the visible page so onCreateView and slideToCurrentDay can return to it.
		currentPage = view.getViewHolder().pager.getCurrentItem();
	}

	@Override
	public void onDestroy() {
		if (getNavDoc().getId() != null) {
			LocalBroadcastManager.getInstance(mApp).unregisterReceiver(clearFiltersReceiver);
			LocalBroadcastManager.getInstance(mApp).unregisterReceiver(clearSearchReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onPoppedFromBackStack() {
		// After returning from the filter screen, the filters document is dropped and the choices
		// are rebuilt from the rows held in memory; the flag is reset so later pops do nothing.
		if (filterMenuClicked) {
			filtersDocument = null;
			loadAndBuildFiltersChoices(false, allDaysSessionData);
			filterMenuClicked = false;
		}
	}

	/*
	Reloads the source and rebuilds the pages, keeping the current page
	*/
	@Override
	protected void onReloadTriggered() {
		getNavDoc().getSourceLoader().loadSource(new SourceConsumer() {
			@Override
			public void onSourceLoaded(final List<Map<String, Object>> rawRowData) {
				// A reload whose row calculation is still running makes this newer result get
				// ignored.
				if (reloadOn != null && !reloadOn.isDisposed()) {
					return;
				}
				// The page is captured before the adapter is cleared, so slideToCurrentDay brings
				// the user back to it.
				currentPage = view.getViewHolder().pager.getCurrentItem();
				if (allDaysSessionData != null) {
					// Rows are cleared so that addSessionsInList rebuilds the full list from the
					// new data only.
					allDaysSessionData.clear();
				}
				pagerAdapter.clear();

				reloadOn = new RowsDataCalculator<BaseSessionRowInfo>(getNavDoc(), rawRowData)
						.getRowInfos()
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(rowInfos -> {
							addSessionsInList(rowInfos);

							NavDoc.RenderInfo.PaginationTemplates paginationInfo = ((SessionsNavDoc)getNavDoc()).getRenderInfo().getPaginationTemplates();

							new CalculateDaysHeader(rowInfos, paginationInfo.getTitle())
									.prepareValues()
									.observeOn(AndroidSchedulers.mainThread())
									.subscribe(sessionPages -> {
										// updateList is used here, unlike addInPagerList on first
										// load; the copy is then refreshed from the adapter.
										pagerAdapter.updateList(sessionPages);
										sessionPagesList = ImmutableList.copyOf(pagerAdapter.getSessionPages());
										slideToCurrentDay(paginationInfo);
									});
						}, error -> PrireRoLog.e(TAG, "Unable to calculate rows", error),
								() -> {
									if (rawRowData.isEmpty()) {
										view.showNothingFoundPlaceholder();
									} else {
										view.hideNoDataPlaceholder();
									}

									loadAndBuildFiltersChoices(true, allDaysSessionData);
								});
			}
		});
	}

	/**
	 * A saved page always wins. Otherwise the start-page key template is rendered with empty
	 * values and matched against the page keys: with keys "a","b","c", a rendered "b" selects
	 * index 1.
	 */
	final void slideToCurrentDay(NavDoc.RenderInfo.PaginationTemplates paginationInfo) {
		if (currentPage != null) {
			view.getViewHolder().pager.setCurrentItem(currentPage, false);
		} else {
			try {
				String startPageKey = MustacheHelper.execute(paginationInfo.getStartPageKey(), new RenderValues());
				int page = getPageFromKey(startPageKey);
				if (page >= 0) {
					view.getViewHolder().pager.setCurrentItem(page, false);
				}
			} catch (Exception e) {
				// Any failure while rendering or matching the key is logged, and the pager stays
				// where it is.
				PrireRoLog.w(TAG, "Unable to find startpage key, no changes done to mActivationsAdapter");
			}
		}
	}

	/**
	 * Linear scan over the adapter's pages; no pages or no match gives 0, so a key "z" against
	 * "a","b","c" lands on the first page, and the caller's check for a negative index never
	 * fails.
	 */
	private int getPageFromKey(String key) {
		if (pagerAdapter == null || pagerAdapter.getSessionPages() == null || pagerAdapter.getSessionPages().size() == 0) {
			return 0;
		}
		for (int i = 0; i < pagerAdapter.getSessionPages().size(); i++) {
			String buffer = pagerAdapter.getSessionPages().get(i).getKey();
			if (key.equals(buffer)) {
				return i;
			}
		}
		return 0;
	}

	@VisibleForTesting
	public void setFiltersMenuItem(MenuItem filtersMenuItem) {
		this.filtersMenuItem = filtersMenuItem;
	}

	@VisibleForTesting
	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	@VisibleForTesting
	public String getSearchText() {
		return searchText;
	}

	@VisibleForTesting
	public void setFilterDocument(FiltersDocument filtersDocument) {
		this.filtersDocument = filtersDocument;
	}

	@VisibleForTesting
	public void setSearchView(SearchView searchView) {
		this.searchView = searchView;
	}

	/*********************************************************
	 * Utility Classes
	 **********************************************************/
	public static class SessionPage implements Comparable<SessionPage> {

		private String key;
		private String title;
		private List<BaseRowInfo> values;


		public SessionPage(String key, String title, List<? extends BaseRowInfo> values) {
			super();
			this.key = key;
			this.title = title;
			// The list passed in is stored as is, so addItems and merge grow the caller's list
			// too.
			this.values = (List<BaseRowInfo>) values;
		}

		public String getKey() {
			return key;
		}

		public String getTitle() {
			return title;
		}

		public List<BaseRowInfo> getValues() {
			return values;
		}

		public void addItems(List<? extends BaseRowInfo> items) {
			values.addAll(items);
		}

		@Override
		public String toString() {
			return key;
		}

		@Override
		public int compareTo(@NonNull SessionPage another) {
			return key.compareTo(another.key);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			SessionPage sessionPage = (SessionPage) o;
			return Objects.equal(key, sessionPage.key);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(key);
		}

		/**
		 * Appends the other page's rows; this page keeps its own key and title.
		 */
		public void merge(SessionPage sessionPage) {
			values.addAll(sessionPage.getValues());
		}
	}

	/**
	 * Maps an agenda type string or a row render type to one of three session kinds; null or
	 * unmatched input always falls back to Regular.
	 */
	public enum SessionType {
		Regular("regular", RowRenderType.RegularSession2Row),
		Master("master", RowRenderType.MasterSession2Row),
		Track("track", RowRenderType.TrackSession2Row);

		public final String type;
		public final RowRenderType rowRenderType;

		SessionType(String type, RowRenderType rowRenderType) {
			this.type = type;
			this.rowRenderType = rowRenderType;
		}

		/**
		 * Matching ignores case: "MASTER" gives Master and "keynote" gives Regular.
		 */
		public static SessionType fromString(String typeAsString) {
			if (typeAsString == null) {
				return Regular;
			}

			for (SessionType item : SessionType.values()) {
				if (item.type.equalsIgnoreCase(typeAsString)) {
					return item;
				}
			}
			return Regular;
		}

		public static SessionType fromRowRenderType(RowRenderType cellRenderType) {
			if (cellRenderType == null) {
				return Regular;
			}
			for (SessionType item : SessionType.values()) {
				if (item.rowRenderType == cellRenderType) {
					return item;
				}
			}
			return Regular;
		}

		public String getString() {
			return type;
		}

		public static SessionType fromSingleSessionData(Map<String, Object> props) {
			// The property is cast to String, so a value of another type throws ClassCastException
			// instead of falling back.
			return fromString((String) props.get(AGENDA_TYPE));
		}
	}

	/**
	 * Turns one batch of session rows into titled pages, all computed on the calling thread.
	 */
	public static class CalculateDaysHeader {
		private String pageTitleTemplate;
		private final List<BaseSessionRowInfo> sessionRowInfos;

		public CalculateDaysHeader(List<BaseSessionRowInfo> sessionRowInfos, String pageTitleTemplate) {
			this.sessionRowInfos = sessionRowInfos;
			this.pageTitleTemplate = pageTitleTemplate;
		}

		/*
		Groups the rows by page key and renders a title for every page, sorted by key.
		 */
		public Observable<List<SessionPage>> prepareValues() {

			// groupingBy makes one group per pageKey, and every group holds at least one row.
			List<SessionPage> sessionPages = Stream.of(Stream.of(sessionRowInfos)
					.collect(Collectors.groupingBy(i -> i.pageKey))
					.entrySet())
					.map(element -> {

						// The first row's rawData gets a "key" entry and serves as the title's
						// render values, which changes that row's own data.
						RenderValues dateRenderValues = element.getValue().iterator().next().rawData;
						dateRenderValues.put("key", element.getKey());

						String title = MustacheHelper.execute(pageTitleTemplate, dateRenderValues);

						return new SessionPage(element.getKey(), title, element.getValue());
					})
					.collect(Collectors.toList());

			// The grouping map has no fixed order, so pages are sorted by key to get a stable
			// pager order.
			Collections.sort(sessionPages);

			// All the work is done before the Observable exists; subscribing only emits the ready
			// list.
			return Observable.just(sessionPages);
		}
	}

	@Nullable
	@Override
	protected RecyclerView getRecyclerView() {
		// Supplies no RecyclerView to the base class; the rows are shown through the pager's pages
		// instead.
		return null;
	}
}
