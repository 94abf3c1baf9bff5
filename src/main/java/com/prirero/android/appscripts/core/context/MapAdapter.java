package com.prirero.android.appscripts.core.context;

import java.util.HashMap;
import java.util.Map;

/**
 * A script's result as a map: a map result is copied; any other value is kept under "result".
 */
public class MapAdapter extends HashMap<String, Object> {

    private static final long serialVersionUID = 1817716932431616520L;

    public MapAdapter(Object scriptResult) {
        if (scriptResult instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) scriptResult).entrySet()) {
                put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (scriptResult != null) {
            put("result", scriptResult);
        }
    }
}
