package com.prirero.android.di;

import com.prirero.android.eventlist.EventListFragment;

import dagger.Subcomponent;
import dagger.android.AndroidInjector;

/**
 * What Dagger generates for {@code @ContributesAndroidInjector EventListFragment contributeEventListFragment()}: the subcomponent
 * that injects a EventListFragment, built by DaggerAppComponent.
 */
public abstract class FragmentsModule_ContributeEventListFragment {
    private FragmentsModule_ContributeEventListFragment() {
    }

    @Subcomponent
    public interface EventListFragmentSubcomponent extends AndroidInjector<EventListFragment> {
        @Subcomponent.Builder
        abstract class Builder extends AndroidInjector.Builder<EventListFragment> {
        }
    }
}
