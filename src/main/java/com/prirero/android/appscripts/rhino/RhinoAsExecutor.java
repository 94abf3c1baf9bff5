/*
 * Runs app scripts on Rhino through a process-wide executor instance. Each event-loop thread gets
 * its own Rhino Context and scope, kept in ThreadLocals; doInitializeJsEngine fills them on every
 * loop and doClearContext empties them. A script is compiled as a function and called with a new
 * AsContext object, the params and a done callback. When that call fails, the callback is told and
 * the failure is wrapped with the script name for the logging decorator. killInstanceStatic swaps
 * in NullStateAsExecutor, whose methods ignore work, and reInitInstance builds a working instance
 * again.
 */
package com.prirero.android.appscripts.rhino;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.couchbase.lite.javascript.wrapper.CustomWrapFactory;
import com.google.common.base.Verify;
import com.prirero.android.appscripts.core.BaseAsExecutor;
import com.prirero.android.appscripts.core.JsDoneToJavaCallBack;
import com.prirero.android.appscripts.core.JsEngine;
import com.prirero.android.appscripts.core.OnScriptExecutedCallBack;
import com.prirero.android.appscripts.core.context.AsContext;
import com.prirero.android.appscripts.core.utils.LoggingCallableDecorator;
import com.prirero.android.appscripts.rhino.utils.RhinoLoggingCallableDecorator;
import com.prirero.android.appscripts.rhino.utils.ScopeFunctionsProvider;
import com.prirero.android.reporting.reporter.SentryAppScriptsReporter;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.concurrent.VoidCallable;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.commonjs.module.RequireBuilder;
import org.mozilla.javascript.commonjs.module.provider.SoftCachingModuleScriptProvider;

import patched.org.mozilla.javascript.commonjs.module.PatchedRequire;

public class RhinoAsExecutor extends BaseAsExecutor {
	protected static final String TAG = RhinoAsExecutor.class.getSimpleName();

	/**
	 * A Rhino Context belongs to the thread that entered it, so the context and the scope are
	 * stored per event-loop thread rather than shared.
	 */
	private ThreadLocal<Context> threadLocalContext;
	private ThreadLocal<ScriptableObject> threadLocalScope;
	protected static RhinoAsExecutor instance;

	@NonNull
	@Override
	protected JsEngine<?, ?> getJsEngine() {
		return RhinoJsEngine.INSTANCE;
	}

	/**
	 * Creates the instance only when none exists. The class lock keeps concurrent callers from
	 * creating two instances and also guards against a concurrent reinit or kill.
	 */
	public static synchronized RhinoAsExecutor getInstance() {
		if (instance == null) {
			instance = createAsExecutorInner();
		}
		return instance;
	}

	@Override
	public void reInitInstance() throws ExecutionException {
		reInitInstanceStatic();
	}

	@WorkerThread
	private static synchronized void reInitInstanceStatic() throws ExecutionException {
		if (instance != null) {
			instance.shutdown();
		}
		instance = createAsExecutorInner();
	}

	@NonNull
	private static RhinoAsExecutor createAsExecutorInner() {
		return new RhinoAsExecutor();
	}

	@Override
	@WorkerThread
	public void killInstance() throws ExecutionException {
		killInstanceStatic();
	}

	@WorkerThread
	public static synchronized void killInstanceStatic() throws ExecutionException {
		if (instance != null) {
			instance.shutdown();
		}
		// After this, getInstance returns the null-state executor instead of creating a new one,
		// because instance is no longer null. Only reInitInstance restores a working engine.
		instance = new NullStateAsExecutor();
	}

	private RhinoAsExecutor() {
		// singleton
	}

	@Override
	protected synchronized void initializeJsEngine() {
		// The ThreadLocals must exist before the per-loop setup below stores each thread's context
		// and scope in them.
		threadLocalContext = new ThreadLocal<>();
		threadLocalScope = new ThreadLocal<>();

		executeOnEachEventLoop("initialize", this::doInitializeJsEngine);
	}

	/**
	 * Sets up the calling event-loop thread: its Rhino context and scope with console, timers and
	 * require().
	 */
	void doInitializeJsEngine() {
		{
			Context cx = Context.enter();
			// Level -1 makes Rhino interpret scripts rather than generate JVM bytecode, which
			// Android cannot load.
			cx.setOptimizationLevel(-1);
			// Standard JS objects without Rhino's Java package access, so scripts cannot reach
			// Java classes through Packages.
			ScriptableObject scope = cx.initSafeStandardObjects();
			threadLocalContext.set(cx);
			threadLocalScope.set(scope);
			cx.setWrapFactory(new CustomWrapFactory());

			// Add console support
			ScriptableObject.putProperty(scope, "console", Context.javaToJS(new AsConsole(), scope));

			// Register timerProvider
			ScopeFunctionsProvider.register(scope, RhinoTimeOutProvider.class);

			// Register require()
			AppScriptsModuleProvider scriptProvider = new AppScriptsModuleProvider(getAppScripts());

			// Keeps compiled modules in soft references and passes each module's stored revision
			// back as the validator, so an unchanged revision reuses the cached module.
			SoftCachingModuleScriptProvider  cachingProvider = new SoftCachingModuleScriptProvider(scriptProvider);
			RequireBuilder requireBuilder = new RequireBuilder();
			requireBuilder.setModuleScriptProvider(cachingProvider);
			// Sandboxed require with no pre-exec or post-exec scripts, installed as a property of
			// this thread's scope.
			PatchedRequire require = new PatchedRequire(cx, scope, cachingProvider ,null , null, true);
			require.setParentScope(scope);
			require.setPrototype(scope);
			require.install(scope);
		}
	}

	@Override
	protected void shutdownJsEngine() throws ExecutionException {
		super.shutdownJsEngine();
		// The base shutdown runs first, and then the module cache and the per-thread contexts are
		// cleared.
		clearRequireCacheAndContext();
	}

	@Override
	public void cleanJsScriptsCache() throws ExecutionException {
		// Clears only the module cache; the per-thread contexts and scopes stay in place.
		clearRequire();
	}

	@NonNull
	public Context getContext() {
		Context context = getContextInner();
		// Fails with the thread debug info when the calling thread never ran doInitializeJsEngine
		// or has already run doClearContext.
		Verify.verifyNotNull(context, "No context found for thread: " + getDebugInfo());
		return context;
	}

	@NonNull
	public ScriptableObject getScope() {
		ScriptableObject scope = getScopeInner();
		Verify.verifyNotNull(scope, "No scope found for thread: " + getDebugInfo());
		return scope;
	}

	private Context getContextInner() {
		return threadLocalContext.get();
	}

	private ScriptableObject getScopeInner() {
		return threadLocalScope.get();
	}

	/**
	 * Clears the require cache and the per-thread context and scope.
	 * Skipped by {@link NullStateAsExecutor}.
	 */
	@WorkerThread
	protected void clearRequireCacheAndContext() throws ExecutionException {
		clearRequire();
		clearContext();
	}

	private void clearRequire() throws ExecutionException {
		// Runs on a single loop because invalidateCachedModules is a static call that is not tied
		// to any thread's context.
		executeOnEventLoopSync("clean Require", () -> {
			PatchedRequire.invalidateCachedModules();
		});
	}

	private void clearContext() throws ExecutionException {
		// Must run on every loop, because Context.exit only leaves the context entered on the
		// calling thread.
		executeOnEachEventLoopSync("clean-up context/scope", this::doClearContext);
	}

	/**
	 * Drops the calling event-loop thread's context and scope.
	 */
	void doClearContext() {
		{
			threadLocalContext.remove();
			threadLocalScope.remove();
			// Pairs with the Context.enter in doInitializeJsEngine on the same thread.
			Context.exit();
		}
	}

	@Override
	protected void runScriptInner(String script, Map<String, Object> params, String name, JsDoneToJavaCallBack callback) {
		executeOnEventLoop(() -> {
			try {
				// The script always receives three arguments: a new AsContext object, the params
				// as a JS object, and the done callback. Null or empty params become an empty
				// NativeObject rather than a wrapped map.
				Object[] parameters = {
						getJsEngine().newObject(AsContext.class),
						params == null || params.isEmpty() ? new NativeObject() : Context.javaToJS(params, getScope()),
						new RhinoCallBackWrapper(callback)};

				// The script text must be a single function. It is compiled with line number 1,
				// and the name is used as its source name in JS stack traces.
				Function func = getContext().compileFunction(getScope(), script, name, 1, null);
				func.call(getContext(), getScope(), getScope(), parameters);
			} catch (Exception e) {
				// The callback is told about the failure first. If handling it throws, that is
				// only logged, so the original failure is still wrapped and thrown with the script
				// name and params for logAndReport to unpack.
				try {
					callback.handleErrorResult(e);
				} catch (Throwable subThrowable) {
					PrireRoLog.w(TAG, "Unable to handle AS errors", subThrowable);
				}
				throw new SentryAppScriptsReporter.TopLevelAppScriptCallException("As failed", e, name, params);
			}
		});
	}

	/**
	 * Runs the script as runScriptInner does (RunScriptInnerCallable).
	 */
	void runScriptInnerForTask(Map<String, Object> params, JsDoneToJavaCallBack callback, String script, String name) {
		runScriptInner(script, params, name, callback);
	}

	@NonNull
	@Override
	protected <R> LoggingCallableDecorator<R> decorateWithLogging(Callable<R> callable) {
		return new RhinoLoggingCallableDecorator<>(callable);
	}

	@Override
	@NonNull
	public String getDebugInfo() {
		// Example: "(thread: loop-1 {42}, context-null, scope-null)" on a thread that has no
		// context yet.
		return "(" + getCurrentThreadDebugInfo() + ", " + getContextDebugInfo() + ", " + getScopeDebugInfo() + ")";
	}

	@NonNull
	private String getCurrentThreadDebugInfo() {
		Thread thread = Thread.currentThread();
		return "thread: " + thread.getName() + " {" + thread.getId() + "}";
	}

	@NonNull
	private String getScopeDebugInfo() {
		ScriptableObject scope = getScopeInner();
		return scope != null ? "scope-" + scope.hashCode() : "scope-null";
	}

	@NonNull
	private String getContextDebugInfo() {
		Context context = getContextInner();
		return context != null ? "context-" + context.hashCode() : "context-null";
	}

	/**
	 * A stand-by executor whose overrides do nothing. The two executeOn/schedule methods return a
	 * shared NullStateScheduledFuture without running the callable.
	 */
	public static class NullStateAsExecutor extends RhinoAsExecutor implements NullStateExecutor {

		@Override
		protected void initialize() {
			// noop
		}

		@Override
		protected void shutdown() {
			// noop
		}

		@Override
		protected void clearRequireCacheAndContext() {
			// noop
		}

		@SuppressLint ("MissingSuperCall")
		@Override
		public void runScript(String script, Map<String, Object> params, String name, OnScriptExecutedCallBack callback) {
			// noop
		}

		@Override
		public <V> Future<V> executeOnEventLoop(Callable<V> runnable) {
			return NullStateScheduledFuture.instance;
		}

		@Override
		public <V> ScheduledFuture<V> scheduleOnCurrentEventLoop(Callable<V> runnable, long milliSeconds) {
			return NullStateScheduledFuture.instance;
		}

		@Override
		public void executeAppScriptsWorker(VoidCallable voidCallable) {
			// noop
		}
	}

	/**
	 * A JS-callable function passed as the script's third argument. When the script calls it, the
	 * call's arguments go to onDone and undefined is returned to JS.
	 */
	private class RhinoCallBackWrapper extends BaseFunction {

		private static final long serialVersionUID = 7774618789289040750L;

		private final JsDoneToJavaCallBack callback;

		public RhinoCallBackWrapper(JsDoneToJavaCallBack callback) {
			this.callback = callback;
		}
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			this.callback.onDone(args);
			return getJsEngine().getUndefined();
		}
	}
}
