/*
 * Supplies the Android Context for injection by asking AppModule to derive it from the
 * PrireRoApplication its provider yields. get delegates to the static provideInstance, which
 * resolves the application and passes it to proxyProvideContext. That method throws
 * NullPointerException with the given message if the module returns null, so callers never receive
 * null.
 */
package com.prirero.android.di;

import android.content.Context;

import com.prirero.android.PrireRoApplication;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideContextFactory implements Factory<Context> {
    private final AppModule module;
    private final Provider<PrireRoApplication> applicationProvider;

    public AppModule_ProvideContextFactory(AppModule module, Provider<PrireRoApplication> applicationProvider) {
        this.module = module;
        this.applicationProvider = applicationProvider;
    }

    public Context get() {
        return provideInstance(this.module, this.applicationProvider);
    }

    public static Context provideInstance(AppModule module, Provider<PrireRoApplication> applicationProvider) {
        // The application provider is queried again on every get, and nothing is cached in this
        // factory.
        return proxyProvideContext(module, applicationProvider.get());
    }

    public static AppModule_ProvideContextFactory create(AppModule module, Provider<PrireRoApplication> applicationProvider) {
        return new AppModule_ProvideContextFactory(module, applicationProvider);
    }

    public static Context proxyProvideContext(AppModule instance, PrireRoApplication application) {
        return Preconditions.checkNotNull(instance.provideContext(application), "Cannot return null from a non-@Nullable @Provides method");
    }
}
