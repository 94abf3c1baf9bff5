package com.prirero.android.models;

import java.io.IOException;

/**
 * Where require() and app-script runs read their JavaScript from (AppScripts holds the event's
 * appscripts document).
 */
public interface JsSources {
    boolean appScriptsEnabled();

    /**
     * The source at a require path such as "lib/settings/widget_configs/rss".
     */
    String getJsSourceCode(String jsPath) throws IOException;

    /**
     * The revision of the document the sources came from.
     */
    String getCurrentRevision();

    /**
     * Source of a module loaded with require(id): the module id is its path in the sources.
     */
    default String getJsSourceForRequire(String moduleId) throws IOException {
        return getJsSourceCode(moduleId);
    }
}
