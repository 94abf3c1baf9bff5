package com.prirero.android.utils;

import java.util.Map;
import java.util.Collections;
import java.util.HashMap;

/**
 * Keeps the suggestion state of input blocks, keyed by block id, while their views come and go.
 */
public final class SuggestionsManager {

    private final Map<String, Object> suggestions = Collections.synchronizedMap(new HashMap<>());

    private SuggestionsManager() {
    }

    public static SuggestionsManager getInstance() {
        return Holder.INSTANCE;
    }

    public Map<String, Object> getSuggestions() {
        return suggestions;
    }

    private static final class Holder {
        static final SuggestionsManager INSTANCE = new SuggestionsManager();
    }
}
