package com.prirero.android.di;

import com.prirero.android.PrireRoActivity;

import dagger.Subcomponent;
import dagger.android.AndroidInjector;

/**
 * What Dagger generates for {@code @ContributesAndroidInjector PrireRoActivity bindPrireRoActivity()}: the subcomponent
 * that injects a PrireRoActivity, built by DaggerAppComponent.
 */
public abstract class BuildersModule_BindPrireRoActivity {
    private BuildersModule_BindPrireRoActivity() {
    }

    @Subcomponent
    public interface PrireRoActivitySubcomponent extends AndroidInjector<PrireRoActivity> {
        @Subcomponent.Builder
        abstract class Builder extends AndroidInjector.Builder<PrireRoActivity> {
        }
    }
}
