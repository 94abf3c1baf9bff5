/*
 * Implements Dagger's MembersInjector contract for PrireRoActivity by filling its
 * fragmentDispatchingAndroidInjector field. The provider is kept and queried only when
 * injectMembers runs, not at construction.
 */
package com.prirero.android;

import androidx.fragment.app.Fragment;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class PrireRoActivity_MembersInjector implements MembersInjector<PrireRoActivity> {
  private final Provider<DispatchingAndroidInjector<Fragment>>
      fragmentDispatchingAndroidInjectorProvider;

  public PrireRoActivity_MembersInjector(
      Provider<DispatchingAndroidInjector<Fragment>> fragmentDispatchingAndroidInjectorProvider) {
    this.fragmentDispatchingAndroidInjectorProvider = fragmentDispatchingAndroidInjectorProvider;
  }

  public static MembersInjector<PrireRoActivity> create(
      Provider<DispatchingAndroidInjector<Fragment>> fragmentDispatchingAndroidInjectorProvider) {
    return new PrireRoActivity_MembersInjector(fragmentDispatchingAndroidInjectorProvider);
  }

  /**
   * Calls the provider on each injection, so any scoping of that value is decided by the provider.
   */
  @Override
  public void injectMembers(PrireRoActivity instance) {
    injectFragmentDispatchingAndroidInjector(
        instance, fragmentDispatchingAndroidInjectorProvider.get());
  }

  /**
   * Static and public so generated component code can set the field with a value it already holds.
   */
  public static void injectFragmentDispatchingAndroidInjector(
      PrireRoActivity instance,
      DispatchingAndroidInjector<Fragment> fragmentDispatchingAndroidInjector) {
    instance.fragmentDispatchingAndroidInjector = fragmentDispatchingAndroidInjector;
  }
}
