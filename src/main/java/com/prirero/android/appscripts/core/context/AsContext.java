/*
 * Backs the script's context object. It lazily creates and caches the event, app and device module
 * adapters through the JS engine, and runs HTTP requests on the script worker pool. request turns
 * its argument into a URL and an option map, calls asHttpRequest on a worker, and passes the
 * callback an error/result pair built by toArray. asHttpRequest maps the options onto a
 * RemoteUrlLoader call and turns the okhttp response into a map of status code, headers and body.
 */
package com.prirero.android.appscripts.core.context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.appscripts.core.JsObjectAdapter;
import com.prirero.android.appscripts.core.jscallback.AsFunction;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.UrlUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * Interface between prirero application engine JavaScript code and appropriate Java objects.
 *
 * Written using javascript getters/setters.
 *
 * Represent context object ('ctx') in JS and contain references to appopriate Java objects (modules).
 */
public class AsContext extends JsAwareObject {

	private static final long serialVersionUID = 4437013584870366943L;
	private static final String TAG = "AsContext";

	public static final String environment = "mobileapp";

	private JsObjectAdapter<AsEvent> event;
	private JsObjectAdapter<AsApp> app;
	private JsObjectAdapter<AsDevice> device;

	public JsObjectAdapter<AsEvent> getEvent() throws IllegalAccessException, InstantiationException, InvocationTargetException {
		// Created on first access and then reused, so the script sees the same adapter on every
		// read.
		if (event == null) {
			event = getJsEngine().newObject(AsEvent.class);
		}

		return event;
	}

	public JsObjectAdapter<AsApp> getAsApp() throws IllegalAccessException, InstantiationException, InvocationTargetException {
		if (app == null) {
			app = getJsEngine().newObject(AsApp.class);
		}
		return app;
	}

	public JsObjectAdapter<AsDevice> getDevice() throws IllegalAccessException, InstantiationException, InvocationTargetException {
		if (device == null) {
			device = getJsEngine().newObject(AsDevice.class);
		}
		return device;
	}

	public void request(final Object incData, @NonNull final AsFunction callback) {
		executeAppScriptsWorkers(() -> {

			final String url;
			final Map params;

			// A plain string is taken as the URL with no options; anything else is cast to Map and
			// must carry the URL under "url".
			if (incData instanceof String) {
				url = CouchTyper.toString(incData);
				params = null;
			} else {
				params = (Map) incData;
				url = null;
			}

			String splitUrl = url;

			if (params != null) {
				splitUrl = CouchTyper.toString(params.get("url"));
			}

			Map error = null;
			Map results = null;

			try {
				results = asHttpRequest(splitUrl, params);
			} catch (UnknownHostException ex) {
				PrireRoLog.w(TAG, "UnknownHostException: url: " + splitUrl + ", params: " + params, ex);

				error = new HashMap();
				error.put("error_code", 4000);
				error.put("message", "No connection with server");
			} catch (Exception ex) {
                PrireRoLog.w(TAG, "Request failed. Incoming data: url: " + splitUrl + ", params: " + params, ex);
				error = Collections.singletonMap("message", ex.getMessage());
			}
			// Exactly one of error and results is non-null when this returns.
			return toArray(error, results);
		}, callback);
	}

	public static Map<String, Object> asHttpRequest(String url, Map params) throws IOException {
		Map<String, Object> results = new HashMap<>();

		// retrieve params:
		String method = "";
		Map headers = null;
		byte[] bytesBody = null;
		// With no params the query map stays empty and non-null, so the query branch is used; with
		// params lacking "query" it becomes null and plain get() is used.
		Map<String, Object> queryParams = new HashMap<>();
		Map postBody;

		if (params != null) {
			method = CouchTyper.toString(params.get("method"));
			headers = (Map) params.get("headers");
			queryParams = (Map)params.get("query");

			Object bodyRaw = params.get("body");

			// A Map body is passed as-is, while a String body is sent as bytes in the platform
			// default charset; any other type aborts before any request is made.
			if (bodyRaw != null) {
				if (bodyRaw instanceof Map) {
					postBody = (Map) bodyRaw;
				} else if(bodyRaw instanceof String) {
					bytesBody = ((String)bodyRaw).getBytes();
					postBody = null;
				} else {
					throw new IllegalArgumentException("Unexpected body, unable to send: " + bodyRaw);
				}
			} else {
				postBody = null;
			}
		} else {
			postBody = null;
		}

		// create RemoteUrlLoader object:
		RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(url, headers);

		Response response;

		// make call:
		switch (method) {
			case "POST":
				if (bytesBody != null) {
					response = remoteUrlLoader.post(bytesBody);
				} else {
					response = remoteUrlLoader.post(postBody);
				}
				break;
			case "PUT":
				if (bytesBody != null) {
					response = remoteUrlLoader.put(bytesBody);
				} else {
					response = remoteUrlLoader.put(postBody);
				}
				break;
			case "GET":
			default:
				if (queryParams != null) {
					response = remoteUrlLoader.get(UrlUtils.fromJsToStringQueryParams(queryParams));
				} else {
					response = remoteUrlLoader.get();
				}

		}

		// prepare headers:
		Map responseHeaders = new HashMap();
		// A header with one value maps to a string, and a repeated one to its list, e.g. two
		// Set-Cookie lines give a two-element list.
		for (String name : response.headers().names()) {
			if (response.headers().values(name).size() == 1){
				responseHeaders.put(name, response.headers().values(name).get(0));
			}else{
				responseHeaders.put(name, response.headers().values(name));
			}
		}

		results.put("statusCode", response.code());
		results.put("headers", responseHeaders);

		// Successful bodies are parsed as JSON into maps, lists or scalars; text that is not JSON,
		// such as OK, is kept as the raw string. Error responses are never parsed.
		if (response.isSuccessful()) {
			String json = response.body().string();
			try {
				results.put("body", ObjectMapperFactory.getObjectMapper().readValue(json, Object.class));
			} catch (JsonParseException | JsonMappingException ex) {
				results.put("body", json);
			}
		} else {
			results.put("body", response.body().string());
		}

		return results;
	}


	// test-purpose method
	@VisibleForTesting
	public JsObjectAdapter<? extends JsObjectSelfAdapter> createAsModelClassForTest(String className) throws ClassNotFoundException {
		// Test helper that builds any adapter class by name through the engine.
		Class clazz = Class.forName(className);
		return getJsEngine().newObject(clazz);
	}

	// test-purpose method
	@VisibleForTesting
	public void executeCallBackWithIncomingArg(final Object objectToConvert, @NonNull final AsFunction callback) {
		executeAppScriptsWorkers(() -> {
			// Test helper that hands the argument straight back as the callback result with no
			// error.
			return toArray(null, objectToConvert);
		}, callback);
	}


	public String getEnv() {
		return environment;
	}
}
