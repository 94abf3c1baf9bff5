package com.prirero.android.fragments;

import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.ui.views.NavFragmentView;

import java.util.Map;

/**
 * Base class for all conversation views as a nav fragments.
 *
 * @param <ND> nav doc
 * @param <V>  view type
 */
public abstract class BaseConversationNavFragment<ND extends NavDoc, V extends NavFragmentView> extends NavFragment<ND, V> {

    /**
     * Read from the nav doc's ds context under "conversation_id".
     */
    public String getConversationId() {
        return CouchTyper.toString(getNavDoc().getDsContext().get("conversation_id"));
    }

    /**
     * Read from the ds context under "participants" and converted to a string map.
     */
    public Map<String, String> getAllParticipants() {
        return CouchTyper.toMap(getNavDoc().getDsContext().get("participants"));
    }

}
