/*
 * Activates an event on a node from an activation code. doInBackground posts the code, app
 * manifest, language, blocker agreement, pax field and value, and the accepted legal-requirement
 * ids. The reply then becomes either a blockers callback or a stored PrireRoEvent, and failures at
 * each stage turn into a BackEndException carrying a numeric code and a message key. On success
 * the event record is built or updated, a pre-calculated database snapshot may be downloaded, the
 * local database is opened, an optional remote access check runs, event legal ids are cleared and
 * first installs are tracked for analytics. Subclasses decide how to react to blockers.
 */
package com.prirero.android.tasks;

import com.couchbase.lite.Misc;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoNode;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.dto.BlockersInfo;
import com.prirero.android.dto.EventInfo;
import com.prirero.android.dto.NodeInfo;
import com.prirero.android.dto.ServiceErrorInfo;
import com.prirero.android.dto.appscripts.AccessCheckInfo;
import com.prirero.android.dto.appscripts.ScriptResultInfo;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.legalrequirements.LegalRequirementsManagerImpl;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.services.gcm.content.MessageInfo;
import com.prirero.android.utils.DbSnapshotUtils;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.analytics.AnalyticManager;
import com.prirero.android.utils.analytics.events.ActivationEvent;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

import okhttp3.Response;

import timber.log.Timber;

/**
 * Abstract only for the blockers reaction; it also serves as the copy listener for the snapshot
 * download, so copied bytes become task progress.
 */
public abstract class ActivateByCodeTask extends BackEndTask<NodeInfo, Integer, PrireRoEvent> implements IoUtils.CopyListener {

	protected static final String TAG = ActivateByCodeTask.class.getSimpleName();

	private static final String CODE_PARAM = "code";
	private static final String APP_MANIFEST_PARAM = "app_manifest";
	private static final String LANGUAGE_PARAM = "language";
	private static final String AGREED_BLOCKERS_PARAM = "agreed_blockers";
	private static final String APP_LEGAL_REQUIREMENT_ACCEPTED_IDS_PARAM = "app_legal_requirements_ids";
	private static final String EVENT_LEGAL_REQUIREMENT_ACCEPTED_IDS_PARAM = "event_legal_requirements_ids";
	private static final String PAX_FIELD_PARAM = "pax_field";
	private static final String PAX_VALUE_PARAM = "pax_value";

	/**
	 * Application instance captured when the task is built and reused for the manifest, device
	 * server, active event and external files directory.
	 */
	private final PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();

	private final ObjectMapper objectMapper = ObjectMapperFactory.getObjectMapper();

	@Override
	protected PrireRoEvent doInBackground(NodeInfo... params) throws IOException {

		// Only the first argument is read, so the caller must pass at least one NodeInfo.
		NodeInfo nodeInfo = params[0];
		Response response;

		try {
			final Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put(CODE_PARAM, nodeInfo.getActivationCode());
			parameters.put(APP_MANIFEST_PARAM, prireRoApplication.getAppManifest());
			parameters.put(LANGUAGE_PARAM, DeviceHelper.getSystemIso639Language());// e.g. "en"
			parameters.put(AGREED_BLOCKERS_PARAM, nodeInfo.isBlockersAgreed());

			// getActivationPlus() is dereferenced without a check, so the node info must carry
			// one; a NullPointerException here is not caught by the IOException handlers below.
			parameters.put(PAX_FIELD_PARAM, nodeInfo.getActivationPlus().getPaxField());
			parameters.put(PAX_VALUE_PARAM, nodeInfo.getActivationPlus().getPaxValue());

			parameters.put(APP_LEGAL_REQUIREMENT_ACCEPTED_IDS_PARAM, getAppLegalRequirementsAcceptedIds(prireRoApplication));
			parameters.put(EVENT_LEGAL_REQUIREMENT_ACCEPTED_IDS_PARAM, getEventLegalRequirementsAcceptedIds(prireRoApplication));

			response = PrireRoNode.activate(nodeInfo, parameters);

		} catch (SSLException e) {
			//Unrecoverable error. There is no need in automatic retry multiple times
			throw new BackEndException(1172,
					"instantiation.activation_assistance_noretry", e);
		} catch (IOException e) {
			// SSLException is a subclass of IOException, so its catch must stay first; otherwise
			// an SSL failure would get connectivity code 1159 instead of 1172.
			throw new BackEndException(1159,
					"instantiation.activation_connectivity_problem", e);
		}

		String responseBody;
		try {
			// The body is read once into a string because an OkHttp body can be consumed only
			// once; validation and both parses below reuse this string.
			responseBody = response.body().string();
		} catch (IOException e) {
			throw new BackEndException(1155, "instantiation.activation_assistance", e);
		}

		// Throws only for non-2xx replies; a successful status falls through to the parsing below.
		validate(responseBody, response, nodeInfo);

		// Blockers check
		if (responseBody.contains("blockers")) {
			// Any successful body containing the text blockers is taken as a blockers reply; a
			// parse failure here leaves doInBackground as a plain IOException, not a
			// BackEndException.
			final BlockersInfo blockersInfo = objectMapper.readValue(responseBody, BlockersInfo.class);

			onBlockersReceived(blockersInfo);

			// Null marks the blockers outcome: no event is created, and the event
			// legal-requirement ids are not cleared on this path.
			return null;
		}

		EventInfo eventResponse;
		try {
			eventResponse = objectMapper.readValue(responseBody, EventInfo.class);
		} catch (Exception e) {
			//Server has returned a successful status but a response that can't be parsed
			throw new BackEndException(1155,
					"instantiation.activation_assistance",
					e);
		}

		PrireRoLog.v(TAG, "Activated event info: " + eventResponse);

		// Builds or reuses the event record and opens its local database, possibly after
		// downloading a snapshot.
		PrireRoEvent event = createEventDocument(nodeInfo.getNodeUrl(), eventResponse, nodeInfo.getActivationCode());
		// The installed event keeps the stage the directory service gave for its code.
		event.setStage(nodeInfo.getStage());

		// Runs after the database is ready; if it throws, the legal ids are not cleared and
		// nothing is sent to analytics.
		validateEventAccess(event);

		clearEventLegalRequirementsAcceptedIds(prireRoApplication);

		// Must run after createEventDocument, whose reused record already carries this activation
		// code.
		trackAnalyticActivationEventIfNotInstalled(event);

		return event;
	}

	/**
	 * These three helpers delegate to the legal requirements manager singleton, passing the
	 * application as context.
	 */
	private Set<String> getAppLegalRequirementsAcceptedIds(PrireRoApplication prireRoApplication) {
		return LegalRequirementsManagerImpl.INSTANCE.getAppLegalRequirementsAcceptedIds(prireRoApplication);
	}

	private Set<String> getEventLegalRequirementsAcceptedIds(PrireRoApplication prireRoApplication) {
		return LegalRequirementsManagerImpl.INSTANCE.getEventLegalRequirementsAcceptedIds(prireRoApplication);
	}

	private void clearEventLegalRequirementsAcceptedIds(PrireRoApplication prireRoApplication) {
		LegalRequirementsManagerImpl.INSTANCE.clearEventLegalRequirementsAcceptedIds(prireRoApplication);
	}

	private void trackAnalyticActivationEventIfNotInstalled(PrireRoEvent event) {
		try {
			boolean wasInstalled = false;
			// A record reused by createEventDocument is the same object and already holds this
			// code, so re-activating an installed event/person pair sends no analytics event;
			// codes are compared ignoring case.
			MeDoc meDoc = MeDoc.getMeDocSync();
			for (PrireRoEvent installedEvent : meDoc.getEvents().values()) {
				if (event.getActcode().equalsIgnoreCase(installedEvent.getActcode())) {
					wasInstalled = true;
					break;
				}
			}

			if (!wasInstalled) {
				AnalyticManager.getInstance().add(new ActivationEvent(event.getEventId(), event.getPersonId(),
						PrireRoApplication.getInstance().getAppBranding()));
			}
		} catch (LocalDbTask.LocalDbException e) {
			// A local database failure is only logged, so analytics never blocks activation.
			Timber.e(e);
		}
	}

	/**
	 * Maps a non-2xx reply to a BackEndException, and an error_code in the body wins over the HTTP
	 * status. For example, status 401 with body error_code 2103 gives 1151, while 401 with no
	 * error_code gives 1152.
	 */
	private void validate(String responseBody, Response response, NodeInfo nodeInfo) throws BackEndException {

		if (!response.isSuccessful()) {
			int httpCode = response.code();
			final StringBuilder text = new StringBuilder("Error at activation on node: ").append(" code: ")
					.append(nodeInfo.getActivationCode()).append(", status code: ").append(httpCode).append(", status message : ")
					.append(response.message());
			PrireRoLog.e(TAG, text.toString());

			ServiceErrorInfo errorInfo = ServiceErrorInfo.fromErrorResponse(responseBody);
			Integer errorCode = errorInfo.getErrorCode();
			if (null != errorCode) {
				PrireRoLog.e(TAG, "Error from Node. 'error_code' = " + errorCode + ", text = " + errorInfo.getErrorText());
				// Node codes 2100 to 2105 map to app codes, and 2105 keeps its own number; any
				// other node code passes through unchanged with the generic assistance key.
				switch (errorCode) {
					case 2100:
						throw new BackEndException(1152,
								"instantiation.invalid_activation_code");
					case 2101:
						throw new BackEndException(1150,
								"instantiation.invalid_activation_code");
					case 2102:
						throw new BackEndException(1153,
								"instantiation.activation_assistance_noretry");
					case 2103:
						throw new BackEndException(1151,
								"instantiation.manifest_incompatibility");
					case 2104:
						throw new BackEndException(1171,
								"instantiation.invalid_activation_code");
					case 2105:
						throw new BackEndException(2105,
								"instantiation.activation_wrong_information");
					default:
						throw new BackEndException(errorCode, "instantiation.activation_assistance");

				}
			}

			// Reached only when the body had no error_code; 405 and 412 both count as manifest
			// incompatibility.
			if ((httpCode == 405 || httpCode == 412)) {
				throw new BackEndException(1151, "instantiation.manifest_incompatibility");
			} else if (httpCode == 500) {
				throw new BackEndException(1158,
						"instantiation.activation_assistance");
			} else if (httpCode == 502) {
				throw new BackEndException(1157, "instantiation.activation_assistance");
			} else if (httpCode == 504) {
				throw new BackEndException(1156, "instantiation.activation_assistance");
			}
			// For example, 403 or 503 match none of the checks above and fall through to 1154.
			switch (httpCode) {
				case 400:
					throw new BackEndException(1150, "instantiation.invalid_activation_code");
				case 401:
					throw new BackEndException(1152, "instantiation.invalid_activation_code");
				default:
					throw new BackEndException(1154, "instantiation.activation_assistance");

			}
		}
	}

	/**
	 * Skipped when the event manifest defines no access validation. Otherwise eid and pid, wrapped
	 * under a params key, are posted to the node's event-access-restrictions app script, and the
	 * method throws unless the script status is SUCCESSFUL.
	 */
	private void validateEventAccess(PrireRoEvent event) throws BackEndException {

		if (event.getEventManifest().getEventAccessValidation() == null) {
			return;
		}

		// The event is made active before the script URL is built; it is reset to null only after
		// a successful check.
		prireRoApplication.setActiveEvent(event);

		String sAppScriptUrl = PrireRoApi.getNodeAppScriptUrl(event, "event-access-validation/event-access-restrictions");
		Response response;
		try {
			final RemoteUrlLoader urlLoader = new RemoteUrlLoader(sAppScriptUrl);
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("eid", event.getEventId());
			params.put("pid", event.getPersonId());
			final Map<String, Object> postParams = new HashMap<String, Object>();
			postParams.put("params", params);
			response = urlLoader.post(postParams);
		} catch (SocketTimeoutException e) {
			// Timeouts get their own code 1504; this catch must precede the IOException one
			// because SocketTimeoutException is an IOException.
			throw new BackEndException(1504, "instantiation.activation_connectivity_problem", e);
		} catch (IOException e) {
			throw new BackEndException(1174, "instantiation.activation_connectivity_problem", e);
		}

		if (!response.isSuccessful()) {
			int code = response.code();
			PrireRoLog.e(TAG, "Unable to check access right. Status code: " + code + ", status message: " + response.message() + " at url: "
					+ sAppScriptUrl);
			// The response is closed before throwing because its body is not read on this path.
			response.close();
			throw new BackEndException(1174, "instantiation.activation_assistance");
		}

		final AccessCheckInfo accessCheckInfo;
		try {
			final String validationResult = response.body().string();
			accessCheckInfo = objectMapper.readValue(validationResult, AccessCheckInfo.class);
		} catch (IOException e) {
			throw new BackEndException(1160, "instantiation.activation_assistance", e);
		} catch (Exception e) {
			throw new BackEndException(1160, "instantiation.activation_assistance", e);
		}

		if (accessCheckInfo.getScriptResultStatus() != ScriptResultInfo.ScriptResultStatus.SUCCESSFUL) {
			// A failing script with a defined status and result data supplies the title and body
			// of a 1173 error; otherwise a generic 1174 carries the raw result for logging.
			if (accessCheckInfo.getScriptResultStatus() != ScriptResultInfo.ScriptResultStatus.UNDEFINED && accessCheckInfo.hasResultData()) {
				MessageInfo messageInfo = accessCheckInfo.getScriptResult().getMessageInfo();
				throw new BackEndException(1173, messageInfo.getTitle(), messageInfo.getBody());
			} else {
				throw new BackEndException(
						1174,
						"instantiation.activation_assistance",
						new IllegalArgumentException("Unable to process validation error message: " + accessCheckInfo.getScriptRawResultObj()));
			}
		}

		prireRoApplication.setActiveEvent(null);
	}

	/**
	 * Called from doInBackground when a successful reply lists blockers; the task then returns
	 * null.
	 */
	protected abstract void onBlockersReceived(BlockersInfo blockersInfo);

	/**
	 * Reuses the stored event whose event and person ids match ignoring case, or else creates one
	 * with initial load marked incomplete. In both cases the reply's fields are then copied onto
	 * it.
	 */
	private PrireRoEvent createEventDocument(String nodeUrl, EventInfo eventResponse, String actCode) throws IOException {
		MeDoc meDoc = MeDoc.getMeDocSync();

		PrireRoServer server = prireRoApplication.getDeviceServer();

		PrireRoEvent event = null;

		String eventId = eventResponse.getEventId();
		String personId = eventResponse.getPersonId();

		//Check if this event has already been installed before
		for (PrireRoEvent currentEvent : meDoc.getEvents().values()) {
			String eid = currentEvent.getEventId();
			String pid = currentEvent.getPersonId();

			if (eid.equalsIgnoreCase(eventId) && pid.equalsIgnoreCase(personId)) {
				event = currentEvent;
				break;
			}
		}

		//No event_record has been found for this Event/Pax. We create a new one
		if (event == null) {
			event = new PrireRoEvent();
			event.setInitialLoadCompleted(false);
		}

		event.setServerAuthKey(eventResponse.getAuthenticationKey());
		event.setNodeUrl(nodeUrl);
		event.setEventId(eventId);
		event.setManifest(eventResponse.getAppManifest());
		event.setPersonId(personId);
		event.setPrivateKey(eventResponse.getPrivateKey());
		event.setKickbacks(eventResponse.getKickbacks());
		event.setBeforeStarts(eventResponse.getBeforeStarts());
		event.setStartWith(eventResponse.getStartWith());
		event.setBootstrapConfig(eventResponse.getBootstrapConfig());
		event.setActcode(actCode);
		// Requires an activation code of at least three characters; for example, ABC12345 gives
		// ABC.
		event.setShortcode(actCode.substring(0, 3));//We use the first 3 char of the actcode as the shortcode
		// The reply must include replsettings, since it is dereferenced directly.
		event.setRcouchSyncEnabled(eventResponse.getReplsettings().isRcouchSyncEnabled());
		event.setMixPanelPid(eventResponse.getMixPanelPid());
		//Use the activationUuid from the response, or generate a new one
		event.setActivationUuid(eventResponse.getActivationUuid() != null ? eventResponse.getActivationUuid() : Misc.CreateUUID().replace("-",
				""));

		// Computed from the fully populated event, after all ids are set.
		String dbName = PrireRoApi.getEventLocalDatabaseName(event);
		ReportingUtils.setUsername(event.getReportingUsername());// the event reporting username

		boolean snapShotLoaded = false;
		boolean dbSnapshotAllowed = event.getBootstrapConfig() != null && event.getBootstrapConfig().getDbSnapshot() != null;
		// A snapshot is tried only when the bootstrap config has a db snapshot entry and instant
		// activation is not allowed.
		if (dbSnapshotAllowed && !event.isInstantActivationAllowed()) {
			//the idea is to retry precalculate db loading if it is failed.
			int attempT = 1;
			// At most five attempts. If the fifth one fails, snapShotLoaded stays false and the
			// database is opened below without a snapshot.
			while (!snapShotLoaded && attempT <= 5) {
				// A fresh lock is taken on each attempt and released in finally, even when the
				// attempt throws.
				DeviceHelper.DataLoadingLock lock = DeviceHelper.getLock(prireRoApplication.getApplicationContext(),
						"PreCalculatedDbLoading");
				try {
					prireRoApplication.setActiveEvent(event);//For rendering snapshot url with mustache
					final String snapshotUrl = MustacheHelper.execute(CouchTyper.toString(event.getBootstrapConfig().getDbSnapshot().get("url")),
							new RenderValues());
					PrireRoLog.i(TAG, "db snapshot url is: " + snapshotUrl);
					prireRoApplication.setActiveEvent(null);

					final File dbSnapshotFolder = prireRoApplication.getExternalFilesDir("db");

					// Any previous database is removed first so the snapshot loads into an empty
					// slot; a failed attempt removes the partial one again.
					DbSnapshotUtils.removeOldDb(dbName);
					// Passing this as the listener routes download progress to onBytesCopied.
					DbSnapshotUtils.loadPreCalculatedDb(snapshotUrl, dbSnapshotFolder, event, this);
					event.setInitialLoadCompleted(false);
					snapShotLoaded = true;
				} catch (Exception e) {
					DbSnapshotUtils.removeOldDb(dbName);
					final String errorMessage = "Impossible to load pre-calculated db. Attempt " + attempT;
					PrireRoLog.e(TAG, errorMessage, e);
					ReportingUtils.leaveBreadcrumb(errorMessage + ". Caused by " + e);
					ReportingUtils.logHandledException(e);
				} finally {
					lock.releaseIfHeld();
				}
				attempT++;
			}
		}

		PrireRoDatabase deviceDatabase;
		try {
			deviceDatabase = server.openDatabase(dbName, true);

			// Only a freshly loaded snapshot gets its UUIDs replaced and, if configured,
			// encrypted; an encryption IllegalStateException is logged and the plaintext database
			// is kept.
			if (snapShotLoaded) {
				deviceDatabase.replaceUUIDs();

				if (event.isEncryptDbSnapshot()) {
					try {
						deviceDatabase.encryptPlaintextDb();
					} catch (IllegalStateException e) {
						Timber.w("Unable to encrypt db snapshot", e);
					}
				}
			}

		} catch (DatabaseAccessException e) {
			throw new BackEndException(1204, "instantiation.activation_assistance", e);
		}

		event.setDeviceDatabase(deviceDatabase);

		return event;
	}

	@Override
	public boolean onBytesCopied(int current, int total) {
		// Uses long multiplication so large copies cannot overflow: 30,000,000 of 60,000,000 gives
		// 3,000,000,000 / 60,000,000 = 50. A total of zero would throw ArithmeticException.
		int percent = (int) ((current * 100L) / total);
		publishProgress(percent);
		// Always returns true, so the listener never asks the copy to stop.
		return true;
	}
}
