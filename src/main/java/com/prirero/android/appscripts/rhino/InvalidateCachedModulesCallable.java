/*
 * Stateless task that calls the static PatchedRequire.invalidateCachedModules when run; the
 * private constructor leaves INSTANCE as the one shared, reusable object.
 */
package com.prirero.android.appscripts.rhino;

import com.prirero.android.utils.concurrent.VoidCallable;

import patched.org.mozilla.javascript.commonjs.module.PatchedRequire;

public final class InvalidateCachedModulesCallable implements VoidCallable {

    public static final InvalidateCachedModulesCallable INSTANCE = new InvalidateCachedModulesCallable();

    private InvalidateCachedModulesCallable() {
    }

    @Override
    public void voidCall() {
        PatchedRequire.invalidateCachedModules();
    }
}
