/*
 * Wraps a Callable so that optional hooks run around it: a pre-execute callback before the call,
 * an error consumer when the call throws, and a post-execute callback afterwards whether the call
 * succeeded or failed. The constructors differ only in which hooks they set, and a hook left null
 * is skipped. The hook fields are protected and not final, so a subclass can assign them after
 * calling super, as LoggingCallableDecorator does.
 */
package com.prirero.android.appscripts.core.utils;

import com.annimon.stream.function.Consumer;
import com.prirero.android.utils.function.Callback;
import com.prirero.android.utils.function.ThrowingCallback;

import java.util.concurrent.Callable;

/**
 * Decorator for Callable
 */
public class CallableDecorator<V> implements Callable<V> {

    protected final Callable<V> decoratedCallable;
    protected Callback preExecuteCallBack;
    protected ThrowingCallback postExecuteCallback;
    protected Consumer<Throwable> onErrorCallBack;

    public CallableDecorator(Callable<V> decoratedCallable) {
        this.decoratedCallable = decoratedCallable;
        this.preExecuteCallBack = null;
        this.postExecuteCallback = null;
        this.onErrorCallBack = null;
    }

    public CallableDecorator(Callback preExecuteCallBack, Callable<V> decoratedCallable) {
        this.decoratedCallable = decoratedCallable;
        this.preExecuteCallBack = preExecuteCallBack;
        this.postExecuteCallback = null;
        this.onErrorCallBack = null;
    }

    public CallableDecorator(Callable<V> decoratedCallable, ThrowingCallback postExecuteCallback) {
        this.decoratedCallable = decoratedCallable;
        this.preExecuteCallBack = null;
        this.postExecuteCallback = postExecuteCallback;
        this.onErrorCallBack = null;
    }

    public CallableDecorator(Callback preExecuteCallBack, Callable<V> decoratedCallable, ThrowingCallback postExecuteCallback) {
        this.decoratedCallable = decoratedCallable;
        this.preExecuteCallBack = preExecuteCallBack;
        this.postExecuteCallback = postExecuteCallback;
        this.onErrorCallBack = null;
    }

    public CallableDecorator(Callable<V> decoratedCallable, ThrowingCallback postExecuteCallback, Consumer<Throwable> onErrorCallBack) {
        this.decoratedCallable = decoratedCallable;
        this.preExecuteCallBack = null;
        this.postExecuteCallback = postExecuteCallback;
        this.onErrorCallBack = onErrorCallBack;
    }

    /**
     * Takes the callable first and then the pre, post and error hooks; it is the only constructor
     * that sets all three.
     */
    public CallableDecorator(Callable<V> decoratedCallable, Callback preExecuteCallBack, ThrowingCallback postExecuteCallback, Consumer<Throwable> onErrorCallBack) {
        this.decoratedCallable = decoratedCallable;
        this.preExecuteCallBack = preExecuteCallBack;
        this.postExecuteCallback = postExecuteCallback;
        this.onErrorCallBack = onErrorCallBack;
    }

    @Override
    public V call() throws Exception {
        // The pre hook runs outside the try block. If it throws, the wrapped callable is never
        // called and neither the error consumer nor the post hook runs.
        if (preExecuteCallBack != null) {
            preExecuteCallBack.call();
        }
        try {
            return decoratedCallable.call();
        } catch (Throwable exception) {
            if (onErrorCallBack != null) {
                onErrorCallBack.accept(exception);
            }

            throw exception; // propagate
        } finally {
            // Runs on success and on failure alike. If it throws, its exception replaces the
            // returned value or the original exception.
            if (postExecuteCallback != null) {
                postExecuteCallback.call();
            }
        }
    }

}
