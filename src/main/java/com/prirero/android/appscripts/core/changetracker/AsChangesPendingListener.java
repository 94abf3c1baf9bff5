/*
 * Adds a fixed name, set once at construction, to a pending listener, and prints it with the
 * inherited id in toString for logging.
 */
package com.prirero.android.appscripts.core.changetracker;

import com.google.common.base.MoreObjects;
import com.prirero.android.appscripts.core.jscallback.AsFunctionListener;
import com.prirero.android.appscripts.core.jscallback.pending.AsPendingListener;

import java.util.concurrent.ScheduledExecutorService;

/**
 * A pending listener for document changes; name tells what it listens to (the document id).
 */
public class AsChangesPendingListener extends AsPendingListener {

    /**
     * Kept as given; a null name is stored and printed as null.
     */
    private final String name;

    public AsChangesPendingListener(AsFunctionListener asFunctionToCallBack, String name, ScheduledExecutorService initialExecutorService) {
        super(asFunctionToCallBack, initialExecutorService);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Guava's helper yields text such as AsChangesPendingListener{id=..., name=...}, taking
        // the id from the superclass.
        return MoreObjects.toStringHelper(this)
                .add("id", getId())
                .add("name", name)
                .toString();
    }
}
