/*
 * Wraps a remote HTTP body, from either an OkHttp Response or a Couchbase Lite router
 * URLConnection, in a BufferedInputStream. The stream keeps the resource's ETag header and reports
 * its Content-length header value from available().
 */
package com.prirero.android.patched;

import com.couchbase.lite.router.URLConnection;
import com.prirero.android.helpers.CouchTyper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

/**
 * This is based on the {@link java.io.BufferedInputStream}, but has a few behaviors that are different.
 * <ul>
 *   <li>An ETag for the remote resource</li>
 *   <li>A limit the number of bytes we have available to read</li>
 * </ul>
 */
public class RemoteBufferedInputStream extends BufferedInputStream {
  public static final String contentLengthHeader = "Content-length";
  public static final String eTagHeader = "ETag";

  final String eTag;
  final int totalBytesToRead;

  public static RemoteBufferedInputStream fromResponse(final Response response) throws IOException {
    final String eTag = response.header(eTagHeader);
    // The header text is turned into an int by CouchTyper.toInt, with 0 as its second argument;
    // OkHttp's Response.header returns null when the ETag header is absent.
    final int contentLength = CouchTyper.toInt(response.header(contentLengthHeader), 0);
    return new RemoteBufferedInputStream(response.body().byteStream(), eTag, contentLength);
  }

  public static RemoteBufferedInputStream fromURLConnection(final URLConnection connection) {
    final String eTag = connection.getHeaderField(eTagHeader);
    String contentLengthStr = connection.getHeaderField(contentLengthHeader);
    int totalBytesToRead = CouchTyper.toInt(contentLengthStr, 0);
    return new RemoteBufferedInputStream(connection.getResponseInputStream(), eTag, totalBytesToRead);
  }

  public RemoteBufferedInputStream(InputStream inputStream, String eTag, int contentLength) {
    super(inputStream);
    this.eTag = eTag;
    this.totalBytesToRead = contentLength;
  }

  /**
   * Same as the constructor above, but also sets the buffer size; BufferedInputStream throws
   * IllegalArgumentException when that size is zero or less.
   */
  public RemoteBufferedInputStream(InputStream inputStream, int bufferSize, String eTag, int contentLength) {
    super(inputStream, bufferSize);
    this.eTag = eTag;
    this.totalBytesToRead = contentLength;
  }

  /**
   * Returns the length fixed at construction on every call. The value does not shrink as bytes are
   * consumed and does not depend on the buffer or the wrapped stream.
   */
  @Override
  public synchronized int available() throws IOException {
    return totalBytesToRead;
  }

  public String getETag() { return eTag; }

}
