/*
 * Produces a recipient's id, token, name and sender by rendering template strings through
 * MustacheHelper against a value map on every getter call. The map constructor reads the templates
 * from the transform keys "pid", "search", "token", "name" and "sender". The two-string
 * constructor uses the given strings as templates and presets the search text to the token.
 * toString returns the search text, rendering it once and then caching it.
 */
package com.prirero.android.models;

import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.utils.RenderValues;

import java.util.Map;

public class Recipient {

    private RenderValues renderValues;
    private String cachedSearchString;

    protected String senderTemplate;
    protected String nameTemplate;
    protected String idTemplate;
    protected String tokenTemplate;
    protected String searchTemplate;

    public Recipient(final Map<String, Object> values, final Map<String, Object> transform) {
        renderValues = new RenderValues(values);

        // Each value is cast to String, so a non-string entry throws ClassCastException; a missing
        // key leaves that template null.
        idTemplate = (String) transform.get("pid");
        searchTemplate = (String) transform.get("search");
        tokenTemplate = (String) transform.get("token");
        nameTemplate = (String) transform.get("name");
        senderTemplate = (String) transform.get("sender");
    }

    public Recipient(String pid, String token) {
        idTemplate = pid;
        tokenTemplate = token;
        // Preset so toString returns the token without rendering; renderValues stays null with
        // this constructor.
        cachedSearchString = token;
    }

    public String getId() {
        return MustacheHelper.execute(idTemplate, renderValues);
    }

    public String getToken() {
        return MustacheHelper.execute(tokenTemplate, renderValues);
    }

    public String getName() {
        return MustacheHelper.execute(nameTemplate, renderValues);
    }

    public String getSenderName() {
        return MustacheHelper.execute(senderTemplate, renderValues);
    }

    private String getSearchTarget() {
        return MustacheHelper.execute(searchTemplate, renderValues);
    }

    public String toString() {
        if (cachedSearchString == null) {
            cachedSearchString = getSearchTarget();
        }
        return cachedSearchString;
    }

}
