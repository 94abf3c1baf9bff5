/*
 * Injects a TrHelper from the provider into an EventListFragment's trHelper field; create builds
 * the injector and injectMembers calls provider.get() once per injected instance.
 */
package com.prirero.android.eventlist;

import com.prirero.android.helpers.TrHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EventListFragment_MembersInjector implements MembersInjector<EventListFragment> {
  private final Provider<TrHelper> trHelperProvider;

  public EventListFragment_MembersInjector(Provider<TrHelper> trHelperProvider) {
    this.trHelperProvider = trHelperProvider;
  }

  public static MembersInjector<EventListFragment> create(Provider<TrHelper> trHelperProvider) {
    return new EventListFragment_MembersInjector(trHelperProvider);
  }

  @Override
  public void injectMembers(EventListFragment instance) {
    injectTrHelper(instance, trHelperProvider.get());
  }

  /**
   * Writes the field directly, so the fragment needs trHelper visible within this package.
   */
  public static void injectTrHelper(EventListFragment instance, TrHelper trHelper) {
    instance.trHelper = trHelper;
  }
}
