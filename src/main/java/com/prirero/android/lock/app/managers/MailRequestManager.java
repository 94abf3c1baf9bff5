/*
 * Sends the app-lock reset request. The MailMessage's string form is RSA-encrypted with a public
 * key passed as a string, then Base64 encoded. The result goes as a JSON POST, with branding and
 * scheme id, to the directory service's app-lock reset path, using the application's shared OkHttp
 * client. MailListener gets the outcome: success only for HTTP 200, an error with null for other
 * codes or failed encryption, and the IOException for network failures. If the JSON cannot be
 * built, no request is sent and the listener is not called.
 */
package com.prirero.android.lock.app.managers;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Preconditions;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.lock.app.data.MailMessage;
import com.prirero.android.utils.RSAEncryptionUtil;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.security.PublicKey;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MailRequestManager implements MailRequest {

	/**
	 * JSON field names for the request body built in createJson.
	 */
	private static final String BRANDING_PARAM = "branding";
	private static final String SCHEME_PARAM = "scheme";
	private static final String TOKEN_QUERY_PARAM = "token";
	private static final String TAG = "MailRequestManager";
	private PrireRoApplication prireRoApplication;

	private MailRequestManager() {
		prireRoApplication = PrireRoApplication.getInstance();
	}

	private static class SingletoneHelper {
		private static final MailRequestManager INSTANCE = new MailRequestManager();
	}

	public static MailRequestManager getInstance() {
		return SingletoneHelper.INSTANCE;
	}

	@Override
	public void sendEncrypt(@NonNull String toEmail, @NonNull MailMessage message, @NonNull String publicKey,
							@NonNull MailListener mailListener) {
		Preconditions.checkNotNull(toEmail, "EmailAccount is NULL!");
		Preconditions.checkNotNull(message, "MailMessage is NULL!");
		Preconditions.checkNotNull(publicKey, "PublicKey is NULL!");
		Preconditions.checkNotNull(mailListener, "MailListener is NULL!");

		OkHttpClient okHttpClient = prireRoApplication.getHttpClient();

		// If encryption fails, this is an empty string and an error is reported instead of sending.
		String encryptedToken = encryptMessage(message, publicKey);
		// An encryption failure is reported on the caller's thread before any network work, with a
		// null cause.
		if (encryptedToken.isEmpty()) {
			mailListener.onDeliveredError(null);
			return;
		}
		// HttpUrl.parse returns null for a string that is not a valid http or https URL, and this
		// line then throws NullPointerException.
		String fullUrl = HttpUrl.parse(getResetAppLockUrl()).newBuilder().build().toString();

		JSONObject jsonObject = createJson(encryptedToken);

		if (jsonObject != null) {
			RequestBody body = RequestBody.create(MediaType.parse("application/json"),
												  jsonObject.toString());

			// enqueue runs the call asynchronously; OkHttp invokes the callbacks on its own
			// background threads, not the main thread.
			okHttpClient.newCall(new Request.Builder()
										 .url(fullUrl)
										 .post(body).build()).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					mailListener.onDeliveredError(e);
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {
						// Only exactly 200 counts as delivered; other 2xx codes such as 204 are
						// reported as errors.
						if (response.code() == 200) {
							mailListener.onDeliveredSuccess();
						} else {
							mailListener.onDeliveredError(null);
						}
					} finally {
						// Closing in finally releases the response even if the listener throws.
						response.close();
					}
				}
			});
		}
	}

	private String getResetAppLockUrl() {
		// The path is appended with no separator, so the base URL must end with a slash. With
		// branding "demo" the result is base + "app-lock/demo/reset".
		return DirectoryService.getDirectoryServiceUrl() + "app-lock/" + prireRoApplication.getAppBranding() + "/reset";
	}

	@Nullable
	private JSONObject createJson(String encryptedToken) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject();
			jsonObject.put(TOKEN_QUERY_PARAM, encryptedToken);
			jsonObject.put(BRANDING_PARAM, prireRoApplication.getAppBranding());
			jsonObject.put(SCHEME_PARAM, prireRoApplication.getAppSchemeId());
		} catch (JSONException e) {
			PrireRoLog.w(TAG, "createJson - " + e.toString());
			// A null result makes sendEncrypt skip sending.
			jsonObject = null;
		}
		return jsonObject;
	}

	private String encryptMessage(MailMessage mailMessage, String publicKey) {
		byte[] encryptedMessage;
		// Stays empty when any step below throws, which sendEncrypt treats as an encryption
		// failure.
		String decodedSKey = "";

		try {
			final PublicKey backendPublicKey = RSAEncryptionUtil.getPublicKeyFromString(publicKey);
			encryptedMessage = RSAEncryptionUtil.encrypt(mailMessage.toString(), backendPublicKey);
			// Base64.DEFAULT wraps lines and ends with a newline, so the token string sent in the
			// JSON contains line breaks.
			decodedSKey = Base64.encodeToString(encryptedMessage, Base64.DEFAULT);
		} catch (Exception e) {
			PrireRoLog.e(TAG, "encryptMessage: " + e.toString());
		}

		return decodedSKey;
	}
}
