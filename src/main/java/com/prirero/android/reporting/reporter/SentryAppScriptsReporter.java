package com.prirero.android.reporting.reporter;

import java.util.Collections;
import java.util.Map;

import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;

/**
 * Reports failures of the event's app scripts (JavaScript), with the script's name and parameters,
 * to the app scripts' own Sentry project.
 */
public class SentryAppScriptsReporter extends SentryReporter
{
    public SentryAppScriptsReporter(String dsn)
    {
        super(dsn);
    }

    public void reportAppScriptError(JsErrorInfo info)
    {
        if (!isReportingEnabled() || info == null || info.getThrowable() == null) return;
        EventBuilder eventBuilder = new EventBuilder()
                .withSentryInterface(new ExceptionInterface(info.getThrowable()))
                .withLevel(Event.Level.ERROR);
        if (info.getJsScriptName() != null)
        {
            eventBuilder.withTag("js_script", info.getJsScriptName());
        }
        for (Map.Entry<String, Object> param : info.getScriptParams().entrySet())
        {
            eventBuilder.withExtra("param_" + param.getKey(), String.valueOf(param.getValue()));
        }
        jsThreadInfoBuilderHelper.helpBuildingEvent(eventBuilder);
        sentryClient.runBuilderHelpers(eventBuilder);
        sentryClient.sendEvent(eventBuilder.build());
    }

    /** A script failure: what was thrown, in which script, with which parameters. */
    public static class JsErrorInfo
    {
        private final Throwable throwable;
        private final String jsScriptName;
        private final Map<String, Object> scriptParams;

        public JsErrorInfo(Throwable throwable, String jsScriptName, Map<String, Object> scriptParams)
        {
            this.throwable = throwable;
            this.jsScriptName = jsScriptName;
            this.scriptParams = scriptParams;
        }

        public Throwable getThrowable()
        {
            return throwable;
        }

        public String getJsScriptName()
        {
            return jsScriptName;
        }

        /** Never null. */
        public Map<String, Object> getScriptParams()
        {
            return scriptParams != null ? scriptParams : Collections.<String, Object>emptyMap();
        }
    }

    /**
     * Thrown around a failure of a top-level script call, to carry the script's name and
     * parameters to the reporting; the cause is what the script threw.
     */
    public static class TopLevelAppScriptCallException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        private final String jsScriptName;
        private final transient Map<String, Object> scriptParams;

        public TopLevelAppScriptCallException(String message, Throwable cause, String jsScriptName, Map<String, Object> scriptParams)
        {
            super(message, cause);
            this.jsScriptName = jsScriptName;
            this.scriptParams = scriptParams;
        }

        public String getJsScriptName()
        {
            return jsScriptName;
        }

        public Map<String, Object> getScriptParams()
        {
            return scriptParams;
        }
    }
}
