package com.prirero.android.appscripts.core.context.cache.cacheresult;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;

/**
 * An AsCacheResult that reads its string and object representations at most once each and
 * keeps them in memory.
 */
public abstract class SingleParseCacheResult<T> extends DeprecatesFileSystemMethodsCacheResult implements AsCacheResult {

  protected final T cacheSource;
  private final String cacheKeyForDebug;

  /**
   * Filled lazily by getAsObject and getAsString. Null means not read yet, so a source that reads
   * as null is read again on every call.
   */
  private Object convertedToObject;
  private String objectAsString;

  /**
   * Creates a new instance with content specified by cacheSource.
   *
   * @param cacheSourceForParsing source to parse, must be non null.
   */
  public SingleParseCacheResult(T cacheSourceForParsing, String cacheKeyForDebug) {
    // cacheKeyForDebug is only used to label conversion errors.
    this.cacheSource = cacheSourceForParsing;
    this.cacheKeyForDebug = cacheKeyForDebug;
  }

  @Override
  public String string() throws IllegalArgumentException {
    try {
      return getAsString();
    } catch (IOException e) {
      // The checked IOException becomes IllegalArgumentException, carrying the key, so callers
      // handle one unchecked failure type.
      throw new IllegalArgumentException("Unable to convert cache to String, key: " + cacheKeyForDebug, e);
    }
  }

  @Override
  public boolean isString() {
    // The check performs the read, so a true result leaves the string cached for string().
    try {
      getAsString();
      return true;
    } catch (IOException ignore) {
      return false;
    }
  }

  public String getAsString() throws IOException {
    if (objectAsString == null) {
      objectAsString = readAsString();
    }

    return objectAsString;
  }

  @Override
  public Object object() throws IllegalArgumentException {
    try {
      return getAsObject();
    } catch (IOException e) {
      throw new IllegalArgumentException("Unable to convert cache to Object, key: " + cacheKeyForDebug + ", origin is ", e);
    }
  }

  @Override
  public boolean isObject() {
    // Same as isString: a successful check caches the parsed object.
    try {
      getAsObject();
      return true;
    } catch (IOException ignore) {
      return false;
    }
  }

  public Object getAsObject() throws IOException {
    if (convertedToObject == null) {
      convertedToObject = readAsObject();
    }

    return convertedToObject;
  }

  protected ObjectMapper getObjectMapper() {
    return ObjectMapperFactory.getObjectMapper();
  }

  /**
   * Returns cache source as Object. Implementations should throw {@link IOException} whenever unable
   * to convert the origin source to Object (bad json etc.).
   *
   * @throws IOException When unable to perform conversion
   */
  protected abstract Object readAsObject() throws IOException;

  /**
   * Returns cache source as a String. Implementations should throw {@link IOException} whenever unable
   * to convert the origin source to String (invalid UTF8 bytes etc.).
   *
   * @throws IOException When unable to perform conversion
   */
  protected abstract String readAsString() throws IOException;
}
