/*
 * Keeps one shared loading-status dispatcher for each set of hrefs, so every receiver that asks
 * about the same set is attached to the same dispatcher. Sets are map keys and match by content,
 * so a set must not change after it is used as a key. An entry stays until removeDispatcher is
 * called for it. A single static tracker typed to LoadingFragment is the only instance, because
 * the constructor is private.
 */
package com.prirero.android.helpers;

import com.prirero.android.fragments.LoadingFragment;

import java.util.HashMap;
import java.util.Set;

public final class OneTimeReplicationTracker<T extends UrlCacher.LoadingStatusReceiver> {
	private static OneTimeReplicationTracker<LoadingFragment> fragmentBasedReplicationTracker = new OneTimeReplicationTracker<LoadingFragment>();
	private HashMap<Set<String>, UrlCacher.LoadingStatusDispatcher<T>> activeDispatchers;

	private OneTimeReplicationTracker() {
		activeDispatchers = new HashMap<Set<String>, UrlCacher.LoadingStatusDispatcher<T>>();
	}

	public static OneTimeReplicationTracker<LoadingFragment> getFragmentBasedReplicationTracker() {
		return fragmentBasedReplicationTracker;
	}

	/**
	 * Gets the dispatcher for the set or creates one, and attaches the receiver in both cases, so
	 * a second caller with an equal set joins the existing dispatcher.
	 */
	public UrlCacher.LoadingStatusDispatcher<T> getLoadingDispatcher(Set<String> replicationHrefSet, T loadingStatusReceiver) {
		UrlCacher.LoadingStatusDispatcher<T> loadingDispatcher = activeDispatchers.get(replicationHrefSet);
		if (loadingDispatcher == null) {
			loadingDispatcher = new UrlCacher.LoadingStatusDispatcher<T>();
			activeDispatchers.put(replicationHrefSet, loadingDispatcher);
		}
		loadingDispatcher.attach(loadingStatusReceiver);
		return loadingDispatcher;
	}

	public void removeDispatcher(Set<String> replicationHrefSet) {
		activeDispatchers.remove(replicationHrefSet);
	}

	public boolean isLoadingDispatcherExists(Set<String> replicationHrefSet) {
		return activeDispatchers.containsKey(replicationHrefSet);
	}
}
