/*
 * Names two disk caches, each constant owning a folder name that is resolved per event through
 * PrireRoEvent.getReactiveCache. The getCacheProvider overloads narrow step by step: key alone
 * uses the active event, key plus event picks that event's folder, and key plus ReactiveCache
 * builds the keyed provider. readCacheIfFail wraps a Single so that fresh values are stored and
 * stored values are served when the source errors.
 */
package com.prirero.android.functions;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;

import io.reactivecache2.Provider;
import io.reactivecache2.ReactiveCache;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleTransformer;

public enum RxCache {

  Activation("rx-cache-instant-activation"),
  Scripts("rx-cache-app-scripts");

  private final String cacheFolderName;

  RxCache(String cacheFolderName) {
    this.cacheFolderName = cacheFolderName;
  }

  private PrireRoEvent getActiveEvent() {
    return PrireRoApplication.getInstance().getActiveEvent();
  }

  public <T> Provider<T> getCacheProvider (String key, ReactiveCache reactiveCache) {
    return reactiveCache
        .provider()
        .withKey(key);
  }

  private ReactiveCache getReactiveCache(PrireRoEvent event) {
    return event.getReactiveCache(cacheFolderName);
  }

  public <T> Provider<T> getCacheProvider (String key, PrireRoEvent event) {
    return getCacheProvider(key, getReactiveCache(event));
  }

  /**
   * Binds to whichever event is active at the moment of the call.
   */
  public <T> Provider<T> getCacheProvider (String key) {
    return getCacheProvider(key, getActiveEvent());
  }

  /**
   * provider.replace() stores each successful value under the key. onErrorResumeNext then swaps
   * any error, from the source or from that store step, for the last value read back from the
   * cache.
   */
  public <T> Single<T> readCacheOnFailSingle(Single<T> observable, Provider<T> provider) {
    return observable
        .compose(provider.replace())
        .onErrorResumeNext(provider.read());
  }

  public <T> SingleTransformer<T, T> readCacheIfFail(final Provider<T> provider) {
    return single -> readCacheOnFailSingle(single, provider);
  }

  public <T> SingleTransformer<T,T> readCacheIfFail(String key) {
    return  readCacheIfFail(getCacheProvider(key));
  }

  /**
   * Clears only the active event's folder for this constant, not the other constant's folder and
   * not other events.
   */
  public Completable evict() {
    return  getReactiveCache(getActiveEvent()).evictAll();
  }

}
