/*
 * Builds design-document URLs (`_view`, `_list`, `_show`) from a DataSource and fetches the
 * results through a PrireRoDatabase. The templated parts are rendered with Mustache against
 * accumulated render values. Callers first add mappings or replace the whole RenderValues, then
 * call getDocMap, queryRaw or show. Doc ids, view names and query params read mRenderValues at
 * call time, so mappings must be in place before the call. Headers and POST bodies are rendered
 * against a fresh, empty RenderValues instead. Failures are logged and turned into null or an
 * empty value rather than thrown.
 */
package com.prirero.android.couchbase;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.DataSource;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.UrlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PrireRoRepositorySupport {

   protected static final String TAG = PrireRoRepositorySupport.class.getSimpleName();

   protected PrireRoDatabase mDatabase;
   protected DataSource     mDataSource;

   /**
    * Shared render context for the doc id, view name and query params; setRenderMapping replaces
    * it as a whole rather than merging.
    */
   protected RenderValues mRenderValues = new RenderValues();

   public PrireRoRepositorySupport ( PrireRoDatabase database, DataSource dataSource ) {
      mDatabase = database;
      mDataSource = dataSource;
   }

   /**
    * Add a single mapping to the {@link com.prirero.android.utils.RenderValues} object.
    * @param key Mapping key
    * @param value Mapped value
    */
   public void addMapping(String key, Object value) {
      mRenderValues.put(key, value);
   }

   /**
    * Add a collection of mappings to the {@link com.prirero.android.utils.RenderValues} object.
    * @param mapping Collection containing key/value mappings
    */
   public void addMapping (Map<String, Object> mapping) {
      mRenderValues.putAll(mapping);
   }

   /**
    * Renders the data source's doc id template with the current mappings and loads that document
    * as a map. An IOException yields Collections.emptyMap(), which is immutable, so callers must
    * not write into the result.
    */
   public Map<String, Object> getDocMap () {

      try {
         String docId = MustacheHelper.execute(mDataSource.getDocId(), mRenderValues);

         return mDatabase.get(Map.class, docId);
      }
      catch (IOException e) {
         PrireRoLog.e(TAG, "Failed to get doc from db in DataSource", e);
         return Collections.emptyMap();
      }
   }

   /**
    * Query the provided {@link com.prirero.android.api.PrireRoDatabase} with the data source's
    * view or list and return an empty list if no result is obtained.
    *
    * @return The raw result, or an empty list
    */
   public Object queryRaw () {
      // Null from the typed overload is its failure signal; here it becomes a fresh empty list.
      Object result = queryRaw(new PrireRoDatabase.RawObjectTypeReference());

      return (result != null) ? result : new ArrayList<>();
   }

   /**
    * Query the provided {@link com.prirero.android.api.PrireRoDatabase} with the data source's
    * view or list and return the results.
    *
    * @return An object built using the TypeReference typeRef parameter, or null on failure
    */
   public <T> T queryRaw (TypeReference<T> typeRef) {
      ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

      // The URL is built once and reused for the request, the error log and the timing log.
      UrlBuilder url = buildQueryUrl(mDatabase.getUrlBuilder());

      Date startTime = new Date();

      // Stays empty in the error message if the URL cannot be encoded.
      String urlString = "";

      T result;
      try {
         Map<String, String> headers = getRenderedHeaders();

         if ("POST".equalsIgnoreCase(mDataSource.getMethod())) {

            // The body map is rendered with an empty RenderValues, not mRenderValues, then passed
            // through getCleanDbParams before JSON serialization; the JSON text is sent as UTF-8
            // bytes.
            String bodyString = mapper.writeValueAsString(UrlUtils.getCleanDbParams(
                    MustacheHelper.renderMap(mDataSource.getBody(), new RenderValues())));

            result = mDatabase.getObject(url,
                                         "POST", new ByteArrayInputStream(bodyString.getBytes("UTF-8")),
                                         headers, typeRef);
         }
         else {
            result = mDatabase.getObject(url, "GET", null, headers, typeRef);
         }
      }
      catch (IOException e) {
         // The URL string is only computed here, in its own try, so an encoding error while
         // logging cannot replace the original IOException.
         try {
            urlString = url.toUrlString();
         }
         catch (CharacterCodingException e2) {
            PrireRoLog.e(TAG, "Failed to toUrlString()", e2);
         }

         PrireRoLog.e(TAG, "Failed to obtain query result for url: " + urlString, e);

         // Null is what queryRaw() converts to an empty list.
         return null;
      }

      Date endTime = new Date();

      try {
         // Wall-clock time around the request only, logged for successful requests; e.g. start
         // 1000 and end 1250 logs "took 250 ms".
         PrireRoLog.i(TAG, "queryRaw: " + url.toUrlString() + " took " + (endTime.getTime() - startTime.getTime()) + " ms");

      }
      catch (CharacterCodingException e) {
         // ignored, only used for timing log
      }

      return result;
   }

   public void setRenderMapping (RenderValues renderValues) {
      mRenderValues = renderValues;
   }

   /**
    * Run the data source's show function on the provided
    * {@link com.prirero.android.api.PrireRoDatabase} and return the raw result.
    *
    * @return The raw result, or null on failure
    */
   public Object show () {
      return show(new PrireRoDatabase.RawObjectTypeReference());
   }

   /**
    * Run the data source's show function on the provided
    * {@link com.prirero.android.api.PrireRoDatabase} and return the result.
    *
    * @return An object built using the TypeReference typeRef parameter, or null on failure
    */
   public <T> T show (TypeReference<T> typeRef) {
      ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

      UrlBuilder url = buildShowUrl(mDatabase.getUrlBuilder());
      // Stays null if any step below throws IOException, which is what callers receive on failure.
      T result = null;

      InputStream is = null;

      try {
         Map<String, String> headers = getRenderedHeaders();

         if(!"POST".equalsIgnoreCase(mDataSource.getMethod())){
            is = mDatabase.getStream(url, "GET", null, headers);
         }
         else{
            Writer writer = new StringWriter();
            mapper.writeValue(writer, mDataSource.getBody());

            // Unlike queryRaw, the body is serialized to JSON first and the whole JSON text is
            // rendered as one Mustache template, again with empty render values.
            String renderedBody = MustacheHelper.execute(writer.toString(), new RenderValues());

            is = mDatabase.getStream(
                    url, "POST", new ByteArrayInputStream(renderedBody.getBytes("UTF-8")), headers
            );
            writer.close();
         }

         // Deserializing inside the try means a parse failure is logged and returns null, just
         // like a transport failure.
         result = mapper.readValue(is, typeRef);
      }
      catch (IOException e) {
         PrireRoLog.e(TAG, "Failed to convert show stream", e);
      }
      finally {
         // Any stream obtained is closed whatever the outcome; a failure to close only logs a
         // warning.
         if (is != null) {
            try {
               is.close();
            }
            catch (IOException e) {
               PrireRoLog.w(TAG, "Unable to close input stream", e);
            }
         }
      }

      return result;
   }

   /**
    * Renders both header names and values with an empty RenderValues. Two names that render to the
    * same text collapse into one entry, with the later one in iteration order winning. With no
    * source headers an immutable empty map is returned.
    */
   protected Map<String, String> getRenderedHeaders(){
      Map<String, String> mustacheHeaders = mDataSource.getSourceHeaders();

      if( mustacheHeaders.isEmpty() ){
         return Collections.emptyMap();
      }

      Map<String, String> result = new HashMap<>();
      RenderValues renderValues = new RenderValues();

      for(Map.Entry<String, String> entry : mustacheHeaders.entrySet()){
         String header = entry.getKey();
         String headerVal = entry.getValue();

         String renderedHeader = MustacheHelper.execute(header, renderValues);
         String renderedVal = MustacheHelper.execute(headerVal, renderValues);

         result.put(renderedHeader, renderedVal);
      }

      return result;
   }

   /**
    * Null params leave the URL unchanged. Otherwise the params are cleaned by getCleanDbParams and
    * copied into a HashMap, so their order in the URL is not fixed. Each key and non-null value is
    * rendered with mRenderValues; values pass through String.valueOf first, so a number 10 becomes
    * the template "10". A null value reaches queryParam as null.
    */
   protected UrlBuilder buildParamsUrl (UrlBuilder url, Map<String, Object> params) {
      if (params == null) {
         return url;
      }

      Map<String, Object> cleanParams = new HashMap<String, Object>(UrlUtils.getCleanDbParams(params));

      for (Map.Entry<String, Object> param : cleanParams.entrySet()) {
         String renderedVal = null;

         if (param.getValue() != null) {
            renderedVal = MustacheHelper.execute(String.valueOf(param.getValue()), mRenderValues);
         }

         url.queryParam(
                 MustacheHelper.execute(param.getKey(), mRenderValues),
                 renderedVal
                 );
      }

      return url;
   }

   /**
    * With a list set, gives `_design/{designDoc}/_list/{list}/{view}`; without one,
    * `_design/{designDoc}/_view/{view}`. Only the view name is rendered. With no view, any list is
    * ignored and the path ends at the design doc. Example: designDoc "app", view "by_date", no
    * list gives `_design/app/_view/by_date`.
    */
   protected UrlBuilder buildQueryUrl (UrlBuilder url) {
      String list = mDataSource.getList();
      String view = mDataSource.getView();
      Map<String, Object> params = mDataSource.getParams();

      url.pathSegment("_design").pathSegment(mDataSource.getDesignDoc());

      if (view != null) {
         if (!Strings.isNullOrEmpty(list)) {
            url.pathSegment("_list").pathSegment(list);
         }
         else {
            url.pathSegment("_view");
         }
         url.pathSegment(MustacheHelper.execute(view, mRenderValues));
      }

      return (params != null) ? buildParamsUrl(url, params) : url;
   }

   /**
    * Gives `_design/{designDoc}/_show/{show}/{docId}`; design doc and show name are used as given,
    * and only the doc id is rendered with the current mappings.
    */
   protected UrlBuilder buildShowUrl (UrlBuilder url) {
      url.pathSegment("_design")
              .pathSegment(mDataSource.getDesignDoc())
              .pathSegment("_show")
              .pathSegment(mDataSource.getShow())
              .pathSegment(MustacheHelper.execute(mDataSource.getDocId(), mRenderValues));

      return buildParamsUrl(url, mDataSource.getParams());
   }
}
