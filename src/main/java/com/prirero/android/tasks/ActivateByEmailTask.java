/*
 * Asks the directory service to email invitations for an address and returns the token from a
 * successful reply. doInBackground posts the email, device language, app branding, scheme id and
 * page index. A failed reply becomes a BackEndException through throwException, which prefers an
 * error_code in the body over the HTTP status. Transport failures get code 1136.
 */
package com.prirero.android.tasks;

import androidx.annotation.VisibleForTesting;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.activation.data.DsEmailActivationResponse;
import com.prirero.android.api.PrireRoDS;
import com.prirero.android.dto.ServiceErrorInfo;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import timber.log.Timber;

public class ActivateByEmailTask extends BackEndTask<Object, Void, String> {

	protected static final String EMAIL_PARAM = "email";
	protected static final String LANGUAGE_PARAM = "language";
	protected static final String BRANDING_PARAM = "branding";
	protected static final String SCHEME_PARAM = "scheme";
	protected static final String PAGE_INDEX_PARAM = "page";

	protected final static PrireRoApplication mApp = PrireRoApplication.getInstance();

	@Override
	protected String doInBackground(Object... objects) throws Exception {

		// The email comes from objects[0] and the page index from objects[2], which is sent
		// unchanged, so at least three entries must be passed.
		String email = CouchTyper.toString(objects[0]);
		CouchTyper.toBoolean(objects[1]);
		Object pageIndex = objects[2];

		Response response;
		try {
			final Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put(EMAIL_PARAM, email);// the user's entered email
			parameters.put(LANGUAGE_PARAM, DeviceHelper.getSystemIso639Language());// e.g. "en"
			parameters.put(BRANDING_PARAM, mApp.getAppBranding());
			parameters.put(SCHEME_PARAM, mApp.getAppSchemeId());
			parameters.put(PAGE_INDEX_PARAM, pageIndex);

			response = PrireRoDS.requestInvitations(parameters);
		} catch (IOException e) {
			throw new BackEndException(1136, "instantiation.activation_connectivity_problem", e);
		}

		return validateResponse(response);
	}

	protected String validateResponse(Response response) throws BackEndException {
		if (response != null && response.isSuccessful()) {
			return parseResponse(response);
		} else {
			throwException(response);
			// Never reached with a response, because every branch of throwException throws.
			return "";
		}
	}

	@VisibleForTesting
	public void throwException(Response response) throws BackEndException {
		Timber.e("Error from DS. Status code: " + response.code() + ", status : " + response.message());
		String errorText = null;
		try {
			// If the body cannot be read, errorText stays null and is still handed to
			// ServiceErrorInfo.
			errorText = response.body().string();
		} catch (IOException e) {
			Timber.e(e, "Unable to get response string");
		}
		ServiceErrorInfo errorInfo = ServiceErrorInfo.fromErrorResponse(errorText);

		Integer errorCode = errorInfo.getErrorCode();
		if (null != errorCode) {
			Timber.e("Error from DS. 'error_code' = " + errorCode + ", text = " + errorInfo.getErrorText());
			// Body code 2002 maps to 1134, the same code as HTTP 404; unknown body codes pass
			// through with the generic assistance key.
			switch (errorCode) {
				case 1702:
					throw new BackEndException(1702, "account.email.token_failed");
				case 1707:
					throw new BackEndException(1707, "account.email.unknown_email");
				case 2002:
					throw new BackEndException(1134, "instantiation.email_not_found");
				default:
					throw new BackEndException(errorCode, "instantiation.activation_assistance");
			}
		}
		int responseCode = response.code();
		// Used only when the body had no error_code; for example, 404 gives 1134 and an unlisted
		// 503 gives 1132.
		switch (responseCode) {
			case HttpURLConnection.HTTP_BAD_REQUEST:
				throw new BackEndException(1135, "instantiation.email_not_found");
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new BackEndException(1134, "instantiation.email_not_found");
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
				throw new BackEndException(1131, "instantiation.activation_assistance");
			case HttpURLConnection.HTTP_BAD_GATEWAY:
				throw new BackEndException(1133, "instantiation.activation_assistance");
			case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
				throw new BackEndException(1130, "instantiation.activation_assistance");
			default:
				throw new BackEndException(1132, "instantiation.activation_assistance");
		}
	}

	@VisibleForTesting
	public String parseResponse(Response response) {
		try {
			// Returns only the token; any read or Jackson parse IOException is logged and yields
			// an empty string instead of an exception.
			return ObjectMapperFactory.getObjectMapper().readValue(response.body().bytes(), DsEmailActivationResponse.class).getToken();
		} catch (IOException e) {
			Timber.w(e);
			return "";
		}
	}
}
