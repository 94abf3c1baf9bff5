/*
 * Answers local _api/v1 HTTP requests by running an app script for the currently active event and
 * returning the script's result. performApiCall checks the path piece by piece. It then takes the
 * JavaScript source either from the request body or from AppScripts by script name, builds a
 * params map from the URL query or a JSON body, and runs the source synchronously on AsExecutor.
 * Most path errors report status -1. A missing active event and unexpected script failures report
 * 500, and an ErrorResultException from the script becomes 422.
 */
package com.prirero.android.appscripts.core;

import com.couchbase.lite.router.HttpJsApiCallBack;
import com.couchbase.lite.router.URLConnection;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.UrlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpAsApiCallBack implements HttpJsApiCallBack {

    @Override
    public Object performApiCall(String path, boolean isHead, URLConnection conn) throws HttpJsApiCallBack.ApiCallException {

        PrireRoEvent activeEvent = PrireRoApplication.getInstance().getActiveEvent();
        if(activeEvent == null) {
            throw new HttpJsApiCallBack.ApiCallException("No event active found", 500);
        }

        // Only the text after the first "_api/" is parsed. A path ending in "_api/" yields one
        // element, because split drops trailing empty strings, so it is rejected here.
        if(path.split("_api/").length < 2) {
            throw new HttpJsApiCallBack.ApiCallException("Unable to find api version", -1);
        }

        // apiPath[0] is the version and apiPath[2] must equal the active event id; apiPath[1] is
        // never checked. apiPath[3] holds the action and apiPath[4], if present, starts a script
        // name.
        String[] apiPath = path.split("_api/")[1].split("/");

        String apiVersion = apiPath[0];

        if(!"v1".equals(apiVersion)) {
            throw new HttpJsApiCallBack.ApiCallException("Unsupported _api version: " + apiVersion, -1);
        }

        if(apiPath.length < 3) {
            throw new HttpJsApiCallBack.ApiCallException("Event id has to be provided", -1);
        }

        String eventId = apiPath[2];

        if(!activeEvent.getEventId().equals(eventId)) {
            throw new HttpJsApiCallBack.ApiCallException("Requested event is not active", -1);
        }

        if(apiPath.length < 4) {
            throw new HttpJsApiCallBack.ApiCallException("action has to be provided (appscripts?)", -1);
        }

        String actionWithParam = apiPath[3];

        int questionMark = actionWithParam.indexOf("?");

        // A query string is cut off the action, for example "appscripts?x=1" becomes "appscripts".
        // A "?" at index 0 is not stripped, so that action fails the check below.
        String action = questionMark > 0 ? actionWithParam.split("\\?")[0] : actionWithParam;

        if(!"appscripts".equals(action)) {
            throw new HttpJsApiCallBack.ApiCallException("Unknown action", -1);
        }

        String jsSource;

        Map<String, Object> params = new HashMap<>();

        InputStream stream = conn.getRequestInputStream();

        URL url = conn.getURL();

        // When the body cannot be read, jsSource stays "" and params stays empty. When only the
        // query is malformed, the body source is kept and params stays empty.
        if (apiPath.length == 4) {
            // means no script name provided, but script code in body instead
            // for example, POST http://localhost:5200/<app-id>/_api/v1/<event-id>/appscripts?x=1
            jsSource = "";
            try {
                jsSource = getAsString(stream);
                params = UrlUtils.getQueryParams(url);
            }  catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            // The script name is the text after the first "appscripts/" up to any "?", with one
            // trailing slash removed, for example "appscripts/logtime/?a=b" gives "logtime".
            String scriptNameWithParams = path.split("appscripts/")[1];

            String scriptName = scriptNameWithParams.split("\\?")[0];

            if (scriptName.endsWith("/")) {
                // remove trailing "/"
                scriptName = scriptName.substring(0, scriptName.length() - 1);
            }

            try {
                jsSource = AppScripts.INSTANCE.getJsSourceCode(scriptName);
            } catch (IOException e) {
                throw new HttpJsApiCallBack.ApiCallException("Unable to obtain source of JS function : " + e.getMessage(), -1);
            }

            if(isHead) {
                // we don't really have params when no body the body is sent
                // get params from URL
                // for example, POST http://localhost:5200/<app-id>/_api/v1/<event-id>/appscripts/sign_and_alert?a=b

                try {
                    params = UrlUtils.getQueryParams(url);
                } catch (URISyntaxException e) {
                    // no params
                    e.printStackTrace();
                }
            } else {
                // body JSON object containing params
                // for example, POST http://localhost:5200/<app-id>/_api/v1/<event-id>/appscripts/logtime with body {"params":{"time_seconds":"201"}}
                try {
                    // The whole body is read as a Map and only its "params" member is kept. A
                    // malformed body, a missing member or any other failure leaves params empty
                    // instead of failing the call.
                    Object paramsValue = CouchTyper.toMap(ObjectMapperFactory.getObjectMapper().readValue(stream, Map.class)).get("params");
                    params = CouchTyper.toMap(paramsValue);
                } catch (Exception e) {
                    e.printStackTrace();
                    params = new HashMap<>();
                }
            }
        }

        try {
            // The request path is passed along with the source and params.
            Object result = AsExecutor.getInstance().runScriptSynchronously(jsSource, params, path);
            return result;
        } catch (ErrorResultException e) {
            // A script-reported error keeps the ErrorResultException as the cause and maps to 422;
            // every other failure maps to 500.
            throw new HttpJsApiCallBack.ApiCallErrorResultException(e, 422);
        } catch (Throwable e) {
            throw new HttpJsApiCallBack.ApiCallException("Unable to perform _api/ call", e, 500);
        }
    }


    private static String getAsString(InputStream stream) throws IOException {
        return CharStreams.toString(new InputStreamReader(stream, Charsets.UTF_8));
    }
}
