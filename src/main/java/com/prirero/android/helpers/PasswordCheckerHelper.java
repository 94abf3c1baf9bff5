/*
 * Checks password strength as the user types. checkPassword only schedules a message on the
 * handler, and the handler later calls sendPassword. sendPassword cancels any running task and
 * starts a new one. That task posts the password to the directory service, reads back a score,
 * keeps it in a per-helper cache and then colours the input layout by the score. The helper, the
 * handler and each task share the same TextInputLayout and cache.
 */
package com.prirero.android.helpers;

import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.textfield.TextInputLayout;
import com.prirero.android.R;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.utils.ObjectMapperFactory;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class PasswordCheckerHelper {
	protected Handler mHandler;
	protected static final long SEARCH_DELAY = 200;
	private TextInputLayout textInputLayout;
	private PasswordCheckerTask passwordCheckerTask;
	private Map<String, Integer> cache;

	public PasswordCheckerHelper(TextInputLayout textInputLayout) {
		this.textInputLayout = textInputLayout;
		// The no-argument Handler binds to the looper of the constructing thread, so the helper
		// has to be built on the UI thread for the delayed messages to arrive there.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				String password = (String) message.obj;
				sendPassword(password);
			}
		};
		cache = new HashMap<String, Integer>();
	}

	public void checkPassword(String text) {
		// Debounce: each call drops the pending message with what 0 and schedules the new text 200
		// ms out. If "a", "ab" and "abc" come 50 ms apart, only "abc" is checked, 200 ms after the
		// last keystroke.
		mHandler.removeMessages(0);
		Message msg = mHandler.obtainMessage(0, text);
		mHandler.sendMessageDelayed(msg, SEARCH_DELAY);
	}

	private void sendPassword(String password) {
		// Asks the previous task to cancel before replacing it, so that normally only the newest
		// password's result colours the field.
		if (passwordCheckerTask != null) {
			passwordCheckerTask.cancel(true);
		}
		passwordCheckerTask = new PasswordCheckerTask(textInputLayout);
		passwordCheckerTask.executeSerial(new String[]{password});
	}

	/**
	 * Jackson target for the service reply, and only its "score" field is bound.
	 */
	public static class DsAccountLoginPasswordCheckResponse {
		@JsonProperty("score")
		public int score;
	}

	private class PasswordCheckerTask extends AsyncTask<String, Void, Integer> {
		private TextInputLayout textInputLayout;
		final RemoteUrlLoader remoteUrlLoader;

		public PasswordCheckerTask(TextInputLayout textInputLayout) {
			this.remoteUrlLoader = new RemoteUrlLoader(DirectoryService.getDirectoryServiceUrl() + "/account/password/check");
			this.textInputLayout = textInputLayout;
		}

		@Override
		protected Integer doInBackground(String... params) throws Exception {
			String password = params[0];

			Map<String, String> data = new HashMap<String, String>();
			data.put("password", password);

			Response response = remoteUrlLoader.post(data);

			// The cache is keyed by the exact password string, so a repeated password returns its
			// stored score instead of parsing the body again.
			if (cache.get(password) != null) {
				return cache.get(password);
			} else {
				ObjectMapper objectMapper = ObjectMapperFactory.getObjectMapper();
				DsAccountLoginPasswordCheckResponse apiResponse =
						objectMapper.readValue(response.body().bytes(),
								DsAccountLoginPasswordCheckResponse.class);
				cache.put(password, apiResponse.score);

				return apiResponse.score;
			}
		}

		@Override
		protected void onSuccess(Integer score) {
			// The score is stored as a view tag under password_strength, so other code can read
			// the last strength from the layout itself.
			textInputLayout.setTag(R.id.password_strength, score);

			int color = 0;

			// Scores 0, 1 and 2 map to low, medium and strong, and any other value falls to very
			// strong. For example, a score of 3 shows general.password_check.very_strong in
			// password_strength_4, and so does -1.
			switch (score) {
				case 0:
					textInputLayout.setError(TrHelper.getInstance().findBundled(TrHelper.getInstance().findBundled("general.password_check.low")));
					color = ContextCompat.getColor(textInputLayout.getContext(), R.color.password_strength_1);
					break;
				case 1:
					textInputLayout.setError(TrHelper.getInstance().findBundled(TrHelper.getInstance().findBundled("general.password_check.medium")));
					color = ContextCompat.getColor(textInputLayout.getContext(), R.color.password_strength_2);
					break;
				case 2:
					textInputLayout.setError(TrHelper.getInstance().findBundled(TrHelper.getInstance().findBundled("general.password_check.strong")));
					color = ContextCompat.getColor(textInputLayout.getContext(), R.color.password_strength_3);
					break;
				default:
					textInputLayout.setError(TrHelper.getInstance().findBundled(TrHelper.getInstance().findBundled("general.password_check.very_strong")));
					color = ContextCompat.getColor(textInputLayout.getContext(), R.color.password_strength_4);
					break;
			}

			try {
				// Reflection on the private mErrorView field recolours the error text. If the
				// field is not found, the exception jumps past the edit-text tint below as well,
				// so neither colour is applied.
				Field errorViewField = textInputLayout.getClass().getDeclaredField("mErrorView");
				errorViewField.setAccessible(true);
				if (errorViewField != null) {
					TextView errorView = (TextView) errorViewField.get(textInputLayout);
					if (errorView != null) {
						errorView.setTextColor(color);
					}
				}
				textInputLayout.getEditText().getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}


}
