/*
 * Holds the live-slides options read from JSON and turns them into a request URL. Only the four
 * annotated fields are bound, because getter and setter detection is switched off, and each
 * accessor substitutes a built-in default when its field is missing. getLiveSlidesUrl renders the
 * chosen template through MustacheHelper, with the session id as the only value it supplies.
 */
package com.prirero.android.models.navdocsections;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.utils.RenderValues;

import java.io.Serializable;

/**
 * Turns off getter and setter detection, so the public accessors below, which return defaults, are
 * not treated as JSON properties.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class LiveSlidesSettings implements Serializable {

   private static final long serialVersionUID = -8266353928211793177L;

   private static final int defaultRefreshInterval = 2;
   private static final int defaultTimeOutInterval = 30;

   @JsonProperty("session_id")
   String mSessionId;

   @JsonProperty("refresh_interval")
   Integer mRefreshInterval;

   @JsonProperty("request_timeout")
   Integer mTimeOutToCancelRequest;

   @JsonProperty("session_url")
   String mLiveSlidesUrlTemplate;


   private static final String defaultLiveSlidesUrlTemplate =
           "{{cloudinstanceurl}}/_fphandler/api/v1/eid/{{{eid}}}/slidesession/{{{session_id}}}/slide";

   /**
    * A settings object whose session id is null or "" counts as invalid, since the URL template
    * has a session_id slot to fill.
    */
   public boolean isValid() {
      return !Strings.isNullOrEmpty(mSessionId);
   }

   public int getRefreshInterval() {
      // Falls back to 2 when "refresh_interval" was absent or null; an explicit 0 is returned
      // unchanged.
      return mRefreshInterval != null ? mRefreshInterval : defaultRefreshInterval;
   }

   public Integer getTimeOutToCancelRequest() {
      return mTimeOutToCancelRequest != null ? mTimeOutToCancelRequest : defaultTimeOutInterval;
   }

   public String getLiveSlidesUrl() {

      // An empty "session_url" is treated like a missing one, and the built-in template is used.
      String urlTemplate = !Strings.isNullOrEmpty(mLiveSlidesUrlTemplate) ? mLiveSlidesUrlTemplate : defaultLiveSlidesUrlTemplate;

      final RenderValues renderValues = new RenderValues();
      // Only session_id is supplied here; the triple braces in the default template make Mustache
      // insert it without HTML escaping.
      renderValues.put("session_id", mSessionId);

      return MustacheHelper.execute(urlTemplate, renderValues);
   }


}
