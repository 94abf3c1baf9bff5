/*
 * Switches the app from its current event to a given one. onPreExecute records the outgoing event.
 * doInBackground tears down that event's scripts, JS executor, eTags and navigation, saves the new
 * event into the MeDoc, opens the new event's local and remote databases, makes it the active
 * event and starts a DirectoryServiceTask. onSuccess then stops the changes feed, clears view,
 * image and mapping caches, and closes the outgoing event's local database unless it is the one
 * just opened.
 */
package com.prirero.android.tasks;

import android.content.Context;

import androidx.annotation.WorkerThread;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.appscripts.core.AsGlobalEventHandlers;
import com.prirero.android.appscripts.core.JsEngine;
import com.prirero.android.helpers.ActivatedPersonExtensionsHelper;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.ui.views.SpotManFragmentView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.WebViewPool;

import io.reactivex.Completable;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

public class ActivateEventTask extends LocalDbTask<PrireRoEvent, Void, Void> {

	protected static final PrireRoApplication mApp = PrireRoApplication
			.getInstance();
	protected static final ServiceManager mSmgr = ServiceManager.getInstance();
	protected static final String TAG = ActivateEventTask.class.getSimpleName();

	/**
	 * Captured before doInBackground replaces the active event, so onSuccess still knows which
	 * local database to close; it is null when no event was active.
	 */
	private PrireRoEvent previousEvent;

	@Override
	protected void onPreExecute() {
		previousEvent = mApp.getActiveEvent();
	}

	/**
	 * Cleans up references and data left by the previously active event.
	 *
	 * @throws ExecutionException
	 *             when running the unload scripts fails.
	 */
	@WorkerThread
	protected void onPreviousEventCleanup() throws ExecutionException {
		// The active event here is still the outgoing one, because setActiveEvent runs only later
		// in doInBackground; with no previous event the unload scripts are skipped.
		if (mApp.getActiveEvent() != null
				&& AppScripts.INSTANCE.appScriptsEnabled()) {
			new AsGlobalEventHandlers().executeOnUnloadScripts();
			AppScripts.INSTANCE.initValues();
		}
		final Context activityContext = mApp.getJsActivityContext();
		if (activityContext != null
				&& activityContext instanceof PrireRoActivity) {
			((PrireRoActivity) activityContext).unregisterFromHomeConfigChanges();
		}
		// clean JS engine resources
		JsEngine.getInstance().reInitExecutor();
		// persist eTags data
		try {
			UrlCacher.UrlETags.getInstance().saveToStorage();
		} catch (IOException e) {
			// A failed eTag save is only logged, so cleanup and activation continue.
			PrireRoLog.i(TAG, "Unable to save eTags", e);
		}
		// clear navs of the previous event
		mApp.getAllNavs().clear();
	}

	@Override
	protected Void doInBackground(PrireRoEvent... events) throws Exception {
		// Loaded before cleanup; the new event is written into this document when the save below
		// is subscribed.
		MeDoc meDoc = MeDoc.getMeDocSync();
		onPreviousEventCleanup();

		PrireRoEvent event = events[0];

		PrireRoServer deviceServer = mApp.getDeviceServer();

		PrireRoDatabase evDb;


		// Nothing runs until subscription: blockingAwait holds this worker thread until the MeDoc
		// save completes and rethrows its error, so a failed save aborts activation before any
		// database is opened.
		Completable putEvent = MeDoc.get()
				.doOnSubscribe( _d -> {
					meDoc.putEvent(event);
					meDoc.setLastEvent(event);
				})
				.flatMapCompletable(MeDoc::save);

		// persist new activated event in MeDoc
		putEvent.blockingAwait();
		PrireRoLog.v(TAG, "Updated event "
				+ event.getEventId() + " on dbdev-prirero/me");


		// open/create local DB
		String evDbName = PrireRoApi.getEventLocalDatabaseName(event);
		try {
			evDb = deviceServer.openDatabase(evDbName, true);
		} catch (DatabaseAccessException e) {
			// A failure to open or create the local database ends the task with error code 1481,
			// and the event is left without a device database.
			throw new LocalDbException(1481, "general.operation_failed", e);
		}
		event.setDeviceDatabase(evDb);

		// initialize remote server and event database
		PrireRoServer remoteServer = new PrireRoServer(
				new URL(event.getNodeUrl()), event);
		PrireRoDatabase eventRdb;
		// For an event id "abc" the remote name is "dbnode-ev-abc".
		String remoteEventDbName = "dbnode-ev-" + event.getEventId();

		try {
			eventRdb = remoteServer.openDatabase(remoteEventDbName, false);
		} catch (DatabaseAccessException e) {
			// When the remote open throws, a database object for the same name is still built, so
			// an unreachable node does not stop activation and the event always gets a remote
			// database.
			eventRdb = new PrireRoDatabase(remoteServer, remoteEventDbName);
		}
		event.setEventRemoteDatabase(eventRdb);

		//attach remoteServer to app
		mApp.setRemoteServer(remoteServer);


		// set the active event
		mApp.setActiveEvent(event);

		ReportingUtils.setUsername(event.getReportingUsername());

		WebViewPool.getInstance().flush();

		new DirectoryServiceTask().execute();

		return null;

	}

	@Override
	protected void onSuccess(Void result)
	{
		super.onSuccess(result);

		// sleep and stop the changes feed
		mSmgr.sleep();
		mSmgr.stopChangesFeed();

		//Clean all global maps, as they're not event specific.
		RenderValues.clearGlobalMappingsAndActivatedPersonExtension();

		WebViewPool.getInstance().flush();

		SpotManFragmentView.cleanSpotManViewsCache();

		mSmgr.unregisterConfigDocUpdateReceiver();

		ActivatedPersonExtensionsHelper.clearListeners();

		// If the image loader was never initialised, its configuration is applied now; otherwise
		// only its memory cache is dropped, so images held for the old event leave memory.
		if(!ImageLoader.getInstance().isInited()) {
			PrireRoApplication.getInstance()
					.updateUniversalImageLoaderConfig();
		} else  {
			ImageLoader.getInstance().clearMemoryCache();
		}
		// Re-activating the same event (a relaunch) reopened that very database: it stays open.
		if (previousEvent != null && (mApp.getActiveEvent() == null || !PrireRoApi.getEventLocalDatabaseName(previousEvent)
				.equals(PrireRoApi.getEventLocalDatabaseName(mApp.getActiveEvent())))) {
			// Closing happens only after the switch succeeded; on the first activation
			// previousEvent is null and nothing is closed.
			mApp.getDeviceServer().closeDatabase(
					previousEvent.getDeviceDatabase());
		}

		// Reset so that no navigation fragment URI from the outgoing event is reused.
		mApp.setLastNavFragmentUri(null);

	}


}
