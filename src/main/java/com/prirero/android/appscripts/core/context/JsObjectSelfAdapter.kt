package com.prirero.android.appscripts.core.context

import androidx.annotation.VisibleForTesting
import com.prirero.android.appscripts.core.JsObjectAdapter

interface JsObjectSelfAdapter : JsObjectAdapter<JsObjectSelfAdapter>, JsObject {

    // The adaptee is always the object itself; assigning another one has no effect.
    override var adaptee: JsObjectSelfAdapter
        get() = this
        /**
         * Setter exists only for tests; whatever is passed is dropped.
         */
        @VisibleForTesting
        set(ignored) {}
}
