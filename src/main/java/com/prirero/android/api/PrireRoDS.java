/*
 * Thin wrappers that send directory-service requests through RemoteUrlLoader and return the raw
 * OkHttp Response, which the caller must close.
 */
package com.prirero.android.api;

import com.prirero.android.models.PrireRoEvent;

import java.io.IOException;
import java.util.Map;

import okhttp3.Response;

public class PrireRoDS {

   private PrireRoDS() {
   }

   public static Response requestInvitations(Map<String, Object> data) throws IOException {
      // Serializes the map to JSON and posts it to the invitation request endpoint.
      return new RemoteUrlLoader(DirectoryService.requestInvitations()).post(data);
   }

   public static Response findNode(String shortCode, Map<String, String> headers) throws IOException {
      final String url = DirectoryService.getActivateByShortCodeUrl(shortCode);
      return new RemoteUrlLoader(url).get(headers);
   }

   public static Response getNearestNode(PrireRoEvent nearestNodeEvent, Map<String, String> headers, Map<String, String> queryParams)
      throws IOException {
      final String url = DirectoryService.getNearestNodeUrl(nearestNodeEvent);
      // Here the headers map goes to the loader as request headers, and queryParams are appended
      // to the URL.
      return new RemoteUrlLoader(url, headers).get(queryParams);
   }
}
