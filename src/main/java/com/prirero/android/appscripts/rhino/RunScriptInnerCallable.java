package com.prirero.android.appscripts.rhino;

import com.prirero.android.appscripts.core.JsDoneToJavaCallBack;
import com.prirero.android.utils.concurrent.VoidCallable;

import java.util.Map;

/**
 * Captures the arguments for one runScriptInnerForTask call so it can be handed around as a task. The
 * map is held by reference, not copied, so changes made before voidCall are seen.
 */
public final class RunScriptInnerCallable implements VoidCallable {

    private final RhinoAsExecutor executor;
    private final Map map;
    private final JsDoneToJavaCallBack callback;
    private final String script;
    private final String scriptName;

    public RunScriptInnerCallable(
            RhinoAsExecutor executor,
            Map map,
            JsDoneToJavaCallBack callback,
            String script,
            String scriptName) {

        this.executor = executor;
        this.map = map;
        this.callback = callback;
        this.script = script;
        this.scriptName = scriptName;
    }

    @Override
    public void voidCall() {
        try {
            executor.runScriptInnerForTask(map, callback, script, scriptName);
        } catch (Throwable throwable) {
            // The original exception escapes unwrapped.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
