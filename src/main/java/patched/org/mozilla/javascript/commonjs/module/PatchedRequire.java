package patched.org.mozilla.javascript.commonjs.module;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.commonjs.module.ModuleScriptProvider;
import org.mozilla.javascript.commonjs.module.Require;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import timber.log.Timber;

/**
 * Rhino's CommonJS require() whose module cache can be dropped: after invalidateCachedModules the
 * next require() of a module loads it again from the module provider (used when the event's app
 * scripts change).
 */
public class PatchedRequire extends Require {

    private static final long serialVersionUID = -3520163925357497165L;

    /**
     * Every require() created so far; weak, so a dropped scope takes its require with it.
     */
    private static final Set<PatchedRequire> instances = Collections.newSetFromMap(new WeakHashMap<>());

    public PatchedRequire(Context cx, Scriptable nativeScope, ModuleScriptProvider moduleScriptProvider,
                          Script preExec, Script postExec, boolean sandboxed) {
        super(cx, nativeScope, moduleScriptProvider, preExec, postExec, sandboxed);
        synchronized (instances) {
            instances.add(this);
        }
    }

    /**
     * Forgets the modules every require() has loaded.
     */
    public static void invalidateCachedModules() {
        synchronized (instances) {
            for (PatchedRequire require : instances) {
                require.clearExportedModules();
            }
        }
    }

    /**
     * Rhino keeps the loaded modules' exports in a private map of Require, with no way to clear it.
     */
    private void clearExportedModules() {
        try {
            Field cacheField = Require.class.getDeclaredField("exportedModuleInterfaces");
            cacheField.setAccessible(true);
            ((Map<?, ?>) cacheField.get(this)).clear();
        } catch (NoSuchFieldException | IllegalAccessException | ClassCastException e) {
            Timber.e(e, "Unable to clear the require() module cache");
        }
    }
}
