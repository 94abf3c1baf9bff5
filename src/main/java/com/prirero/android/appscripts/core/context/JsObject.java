package com.prirero.android.appscripts.core.context;

import java.io.Serializable;

/**
 * Marks the objects that are exposed to app scripts.
 */
public interface JsObject extends Serializable {
}
