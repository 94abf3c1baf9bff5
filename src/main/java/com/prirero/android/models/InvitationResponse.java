/*
 * Jackson model of an invitation reply: an SSO token, an account, categories, invitations, a url
 * and a landing event. The lists start empty and url starts as "", so these stay non-null when the
 * JSON omits them. Category resolves its name, which may be a plain string or a per-language map,
 * and sorts by its order value.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.TrHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InvitationResponse {

    @JsonProperty("sso_token")
    public String ssoToken;

    @JsonProperty("account")
    public String account;

    @JsonProperty("categories")
    public List<Category> categories = new ArrayList<>();

    @JsonProperty("invitations")
    public List<Invitation> invitations = new ArrayList<>();

    @JsonProperty("url")
    public String url = "";

    @JsonProperty("landing_event")
    public String landingEvent;

    public static class Category implements Comparable<Category> {

        @JsonProperty("id")
        public String id;

        //Can be just String or map of language code to name
        @JsonProperty("name")
        public Object name;

        @JsonProperty("order")
        public int order;

        /**
         * A String name is returned through CouchTyper. A Map is resolved by TrHelper for the
         * current or the event locale. Anything else, including null, gives "".
         */
        public String getName() {

            if (name instanceof String) {
                return CouchTyper.toString(name);
            } else if (name instanceof Map) {
                 return TrHelper.getInstance().getStringByCurrentOrEventLocale(CouchTyper.toMap(name));
            }

            return "";
        }

        /**
         * Two categories are equal when their ids match, so this instance's id must be set.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            if (o instanceof InvitationResponse.Category) {
                return id.equals(((Category) o).id);
            }

            return false;
        }

        /**
         * Sorts by order in ascending order, so order 1 comes before order 3. Categories with
         * different ids but the same order compare as 0.
         */
        @Override
        public int compareTo(Category category) {
            return Integer.compare(order, category.order);
        }

    }

}
