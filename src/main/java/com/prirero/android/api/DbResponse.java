package com.prirero.android.api;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The answer to a raw database request, local or remote. The body can be read once, either as a
 * parsed object or as a stream.
 */
public interface DbResponse {
    int getStatusCode();

    @Nullable
    String getStatusMessage();

    Map<String, List<String>> getHeaders();

    Object getResponseObject() throws IOException;

    InputStream getResponseInputStream() throws IOException;
}
