/*
 * Turns a PrireRoUri into a runnable handler and gives handlers access to the arguments carried by
 * that uri. create asks the nested enum for the type matching the uri's scheme and authority,
 * builds that handler class through its no-arg constructor, and then injects the uri with setUri.
 * Subclasses implement execute(Fragment) and read their arguments through getParameters, which
 * prefers the uri's already-parsed params map and otherwise decodes JSON from the query string.
 * addParam and addParams are static helpers that merge key/value pairs into a request-style map
 * under its "params" key.
 */
package com.prirero.android.functions;

import androidx.annotation.VisibleForTesting;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public abstract class PrireRoFunction {
    protected static final String TAG = "PrireRoFunction";

    protected PrireRoUri mUri;

    /**
     * The uri lookup and the reflective construction share one catch, so any failure is logged and
     * an EmptyFunction comes back instead; the caller never receives null.
     */
    public static PrireRoFunction create(PrireRoUri targetUri) {
        try {
            PrireRoFunctionType type = PrireRoFunctionType.fromUri(targetUri);
            PrireRoFunction function = type.handlerClass.newInstance();

            // The uri is passed through the setter, handler classes only have a no-arg constructor
            function.setUri(targetUri);

            return function;
        }
        catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to instantiate class from the uri: " + targetUri);
            return new EmptyFunction();
        }
    }

    public static Map<String, Object> addParam(Map<String, Object> params, Pair<String,Object> p) {
        return addParams(params, Collections.singletonList(p));
    }

    /**
     * Mutates the given map in place and returns it. Nothing changes when params is null or when p
     * is null or empty. For example, {method: "runscript"} plus ("a", 1) becomes {method:
     * "runscript", params: {params: {a: 1}}}, while {method: "x"} becomes {method: "x", params:
     * {a: 1}}. A key that is already present is overwritten.
     */
    public static Map<String, Object> addParams(Map<String, Object> params, List<Pair<String,Object>> p) {
        if ( params != null && p != null &&  !p.isEmpty() ) {
            boolean runScript = false;
            // runscript calls take their arguments nested under params.params
            if ( params.get("method") != null && ((String)params.get("method")).equalsIgnoreCase("runscript") ) {
                runScript = true;
                // The outer map is created first so that the nested lookup below has something to
                // read from.
                if ( params.get("params") == null ) {
                    params.put("params", new HashMap<String, Object>());
                }
                if ( params.get("params") != null && (HashMap)( (HashMap)params.get("params") ).get("params") == null ) {
                    ( (HashMap)params.get("params") ).put( "params" , new HashMap<String, String>() );
                }
            } else if ( params.get("params") == null) {
                params.put("params", new HashMap<String, String>());
            }
            for ( Pair<String,Object> pair : p) {
                if ( runScript ) {
                    ( (HashMap)( (HashMap)params.get("params") ).get("params") ).put( pair.first, pair.second );
                } else {
                    ( (HashMap)params.get("params") ).put( pair.first, pair.second );
                }
            }
        }
        return params;
    }

    /**
     * Returns null when there is no uri, or when the uri has neither params nor query params. A
     * params map takes precedence and is converted through Jackson's convertValue. Only if it is
     * absent is the query string decoded and parsed.
     */
    public <T> T getParameters(final Class<T> type) {
        if (mUri != null && (mUri.getParams() != null || mUri.getQueryParams() != null)) {
            try {
                ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

                if (mUri.getParams() != null) {
                    return mapper.convertValue(mUri.getParams(), type);
                }

                // Query params hold URL-encoded JSON; stray '%' signs are escaped before decoding
                String jsonPayload = URLDecoder.decode(
                    mUri.getQueryParams().replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8"
                );

                // The decoded text must be JSON matching type. For example, the query "50%off"
                // becomes "50%25off" and then decodes to "50%off" instead of throwing on the bad
                // escape. URLDecoder also turns '+' into a space.
                return mapper.readValue(jsonPayload, type);
            }
            catch (Exception e) {
                showWarningLog("Failed to parse: " + mUri.getQueryParams() + e.getMessage());
                try {
                    // Falls back to an empty instance built with type's no-arg constructor. If
                    // that constructor cannot be used, the method ends up returning null.
                    return type.newInstance();
                }
                catch (InstantiationException ignored) {
                }
                catch (IllegalAccessException ignored) {
                }
            }
        }

        return null;
    }

    @VisibleForTesting
    public void showWarningLog(final String message) {
        Timber.w(message);
    }

    /**
     * Hands back the uri's params map as it is. Otherwise it decodes the query into a Map, which
     * yields null when there is no uri or it carries neither form of arguments.
     */
    public Map<String, Object> getParameters() {
        if (mUri != null && mUri.getParams() != null) {
            return mUri.getParams();
        }

        return getParameters(Map.class);
    }

    public abstract void execute(Fragment frg);

    public PrireRoUri getUri() {
        return mUri;
    }

    protected void setUri(PrireRoUri uri) {
        mUri = uri;
    }

    /**
     * Returns true only for handlers other than OpenNav and Alert whose uri reports isBeforeStart.
     * It returns false when no uri is set.
     */
    public boolean isBeforeStartFunctionWithoutUi() {
        return !(this instanceof OpenNavFunction) && !(this instanceof AlertFunction) && mUri != null && mUri.isBeforeStart();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("uri", mUri).toString();
    }

    /**
     * Each constant pairs the authority string that selects it with the handler class that create
     * instantiates.
     */
    public enum PrireRoFunctionType implements Serializable {
        Alert("alert", AlertFunction.class),
        CloseFullScreen("closefullscreennav", CloseFullScreenNavFunction.class),
        CloseLastNav("closeLastNav", CloseLastNavFunction.class),
        Eval("eval", EvalFunction.class),
        FlushReplications("flushreplications", FlushReplicationsFunction.class),
        FlushWebViewsPool("flushwebviewspool", FlushWebViewsPoolFunction.class),
        HideSpotman("hidespotman", HideSpotmanFunction.class),
        HttpReq("httpreq", HttpReqFunction.class),
        NativeCall("nativecall", NativeCallFunction.class),
        CacheFile("cachefile", CacheFileFunction.class),
        OneTimeReplication("singlerepl", OneTimeReplicationFunction.class),
        OpenNav("opennav", OpenNavFunction.class),
        PresentNav("presentnav", PresentNavFunction.class),
        OpenEventsList("openeventslist", OpenEventsListFunction.class),
        OpenAppSettingsFunction("openappsettings", OpenAppSettingsFunction.class),
        PlaySound("playsound", PlaySoundFunction.class),
        SaveAttach("saveattach", SaveAttachFunction.class),
        SavePhoto("savephoto", SavePhotoFunction.class),
        ShowNav("shownav", ShowNavFunction.class),
        SystemFunction("", SystemFunction.class),
        Vibrate("vibrate", VibrateFunction.class),
        AddToCalendarFunction("nativecalendar", AddToCalendarFunction.class),
        AddContactFunction("nativeaddressbook", AddContactFunction.class),
        RunScriptFunction("runscript", RunScriptFunction.class),
        PostInAppNotificationFunction("postnotification", PostInAppNotificationFunction.class),
        ResetNavigation("resetnavigation", ResetNavigationFunction.class),
        ShowLegalRequirements("showlegalrequirements", ShowLegalRequirementsFunction.class),
        Logout("logout", LogoutFunction.class),
        UnknownFunction("", EmptyFunction.class);

        final String stringValue;
        final Class<? extends PrireRoFunction> handlerClass;

        PrireRoFunctionType(String stringValue, Class<? extends PrireRoFunction> handlerClass) {
            this.stringValue = stringValue;
            this.handlerClass = handlerClass;
        }

        protected static PrireRoFunctionType fromUri(PrireRoUri uri) {
            if (uri == null || uri.getScheme() == null) {
                return UnknownFunction;
            }

            // The scheme comparison ignores case. Any other scheme, such as https, maps to
            // SystemFunction.
            if (!uri.getScheme().equalsIgnoreCase("prirero")) {
                return SystemFunction;
            }

            String customType = uri.getAuthority();

            // The first match in declaration order wins. A prirero uri whose authority is the
            // empty string therefore matches SystemFunction, not UnknownFunction, because both
            // carry "" and SystemFunction is declared first. A null authority matches nothing and
            // falls through to UnknownFunction.
            for (PrireRoFunctionType type : PrireRoFunctionType.values()) {
                if (type.stringValue.equalsIgnoreCase(customType)) {
                    return type;
                }
            }

            return UnknownFunction;
        }

        public String getStringValue() {
            return stringValue;
        }
    }
}
