/*
 * Runs a debounced search over the nav doc's data source and lists the results. Query text changes
 * in the toolbar SearchView are posted to mHandler one second late (submit with no delay),
 * replacing any pending message, and the handler calls performSearch. performSearch cancels the
 * previous SearchExecutor and row calculation, runs a new search, converts its rows on the main
 * thread and fills the adapter. The last rows and last query are kept in fields so a recreated
 * view or menu can show them again.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.navdoc.RenderableNavDoc;
import com.prirero.android.tasks.SearchExecutor;
import com.prirero.android.tasks.precalculaterows.BaseRowsDataCalculator;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.ui.views.SearchFragmentView;
import com.prirero.android.utils.PrireRoLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SearchNavFragment extends NavFragment<RenderableNavDoc, SearchFragmentView> {
	protected static final String TAG = "SearchNavFragment";

	/**
	 * Null until onCreateView; the query listeners post nothing while it is null.
	 */
	protected SearchFragmentView mView;
	protected SearchExecutor mCurrentTask;
	private Disposable mRowsDisposable;
	protected static final long SEARCH_DELAY = TimeUnit.SECONDS.toMillis(1);
	/**
	 * Last rows shown, re-added to the adapter when the view is recreated.
	 */
	List<BaseRowInfo> baseRowInfos;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed for the menu callbacks, including setNavMenu's search field, to be driven.
		setHasOptionsMenu(true);
	}

	private MenuItem searchItem;
	SearchView searchView;

	@Override
	public void setNavMenu() {
		// Detaches the listener of any earlier menu so a stale search field cannot post searches.
		clearQueryTextListener();
		Menu menu = inflateMenu(R.menu.list_nav_options);

		// set search item title
		searchItem = menu.findItem(R.id.menu_search);
		searchItem.setTitle(getTrHelper().find("general.search"));

		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setIconifiedByDefault(false);

		// Runs before the listener is attached and with submit false, so restoring the text starts
		// no search.
		restoreCurrentSearchEventually();

		// Focus and keyboard are only taken when the drawer is closed; the keyboard is shown 400
		// ms later.
		if (!getPrireRoActivity().isNavDrawerOpen()) {
			searchView.requestFocus();
			searchView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE |
					InputType.TYPE_TEXT_VARIATION_FILTER);
			searchView.postDelayed(new Runnable() {
				@Override
				public void run() {
					DeviceHelper.showKeyboard(searchView.getContext(), searchView.findFocus());
				}
			}, 400);
		}

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// Empty text is ignored, so clearing the field keeps the old results; removing
				// message 0 first means typing "a", "ab", "abc" within a second runs one search
				// for "abc".
				if (mView != null && newText != null && newText.length() > 0) {
					mHandler.removeMessages(0);
					Message msg = mHandler.obtainMessage(0, newText);
					mHandler.sendMessageDelayed(msg, SEARCH_DELAY);
				}

				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String newText) {
				// Submit uses the same message but with no delay, replacing any pending typed
				// search.
				if (mView != null && !Strings.isNullOrEmpty(newText)) {
					mHandler.removeMessages(0);
					Message msg = mHandler.obtainMessage(0, newText);
					mHandler.sendMessageDelayed(msg, 0);
				}

				return true;
			}
		});

		MenuItem filteringTrigger = menu.findItem(R.id.menu_filtering_trigger);
		if (filteringTrigger != null) {
			filteringTrigger.setVisible(false);
		}
	}

	/**
	 * Updated by the handler before each search; empty means there is nothing to restore.
	 */
	private String currentSearch = "";

	private void restoreCurrentSearchEventually() {
		if (searchView != null && !currentSearch.isEmpty()) {
			// restore old search
			searchView.setQuery(currentSearch, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflateFragmentView(inflater, container, R.layout.fragment_search_nav);

		mView = new SearchFragmentView(this, getNavDoc(), fragmentView);
		mView.setAdapter(getNavDoc());
		mView.setupViews();
		if (baseRowInfos != null && !baseRowInfos.isEmpty()) {
			mView.getAdapter().addAll(baseRowInfos);
			mView.getAdapter().notifyDataSetChanged();
		}
		return mView.getView();
	}

	@Override
	public void onDestroyOptionsMenu() {
		clearQueryTextListener();
	}

	@Override
	protected void onReloadTriggered() {
		// Do nothing.
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Nulls searchItem so a second call does nothing.
	 */
	private void clearQueryTextListener() {
		if (searchItem != null) {
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
			searchView.setOnQueryTextListener(null);

			this.searchItem = null;
		}
	}

	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Recorded even when the fragment is inactive, so the query is still restored later.
			currentSearch = (String) msg.obj;
			try {
				if (isActive()) {
					performSearch(currentSearch);
				}
			} catch (Exception e) {
				// Errors while searching are logged.
				PrireRoLog.e(TAG, "Search failed", e);
			}
		}
	};

	protected void performSearch(String searchText) {
		// Both the old search and its row calculation are stopped so results of an older query
		// cannot overwrite newer ones.
		if (mCurrentTask != null) {
			mCurrentTask.cancel(true);
			mCurrentTask = null;
		}
		if (mRowsDisposable != null) {
			mRowsDisposable.dispose();
			mRowsDisposable = null;
		}

		// Returns only after cancelling, so an empty query just stops pending work.
		if (Strings.isNullOrEmpty(searchText)) {
			return;
		}

		if (mView.getViewHolder().getSpinner() != null) {
			mView.getViewHolder().getSpinner().setVisibility(View.VISIBLE);
		}

		final DataSource dataSource = getNavDoc().getDataSource();

		mCurrentTask = new SearchExecutor(dataSource) {
			@Override
			protected void onDone(List<Map<String, Object>> list) {
				// The disposable is kept so the next search can drop this calculation; the
				// subscriber runs on the main thread and may touch views.
				mRowsDisposable = new BaseRowsDataCalculator(getNavDoc(), list)
						.getRowInfos()
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(rowInfos -> {
							// Replaces the adapter contents rather than appending, and keeps the
							// rows for a later onCreateView.
							baseRowInfos = rowInfos;
							mView.getAdapter().clear();
							mView.getAdapter().addAll(rowInfos);
							mView.getAdapter().notifyDataSetChanged();

							if (mView.getViewHolder().getSpinner() != null) {
								mView.getViewHolder().getSpinner().setVisibility(View.GONE);
							}

							searchView.clearFocus();
						});
			}

			@Override
			protected void onError(Throwable error) {
				// On failure only the spinner is hidden; the adapter keeps the previous results.
				super.onError(error);
				if (mView.getViewHolder().getSpinner() != null) {
					mView.getViewHolder().getSpinner().setVisibility(View.GONE);
				}
			}
		};

		mCurrentTask.execute(searchText);
	}
}
