package com.prirero.android.appscripts.core.context.cache.cacheresult;

import com.prirero.android.appscripts.rhino.AsConsole;
import com.prirero.android.utils.PrireRoLog;

/**
 * {@link AsCacheResult} subclasses that store values in memory should extend this class since it
 * deprecates / nulls methods that access filesystem. These methods only log an error and return null.
 */
public abstract class DeprecatesFileSystemMethodsCacheResult implements AsCacheResult {

  /**
   * Required by AsCacheResult; in-memory results have no backing file, so this logs an error and
   * returns null.
   */
  @Deprecated
  @Override
  public String uri() {
    PrireRoLog.e(AsConsole.TAG, "cacheResult.uri() is deprecated. Null is returned.");
    return null;
  }

  @Deprecated
  @Override
  public Void file() {
    PrireRoLog.e(AsConsole.TAG, "cacheResult.file() is deprecated. Null is returned.");
    return null;
  }

  /**
   * Same contract as uri() and file(): it never throws, despite the declared exception.
   */
  @Deprecated
  @Override
  public Void binary() throws IllegalArgumentException {
    PrireRoLog.e(AsConsole.TAG, "cacheResult.binary() is deprecated. Null is returned.");
    return null;
  }
}
