package com.prirero.android.appreload;

import android.content.IntentFilter;

import androidx.annotation.NonNull;

import com.prirero.android.utils.ReloadTriggers;

/**
 * Matches the reload broadcasts of the given triggers: a changed document (by id or by fp type),
 * and the named timers and in-app notifications, whose broadcast action is their own name.
 */
public class AppReloadFilter extends IntentFilter {

    private static final String DOC_ID_ACTION_PREFIX = "com.prirero.android.appreload.DOC_ID:";
    private static final String FP_TYPE_ACTION_PREFIX = "com.prirero.android.appreload.FP_TYPE:";

    public AppReloadFilter(@NonNull ReloadTriggers reloadTriggers) {
        for (String docId : reloadTriggers.getDocIds()) {
            addAction(docIdAction(docId));
        }
        for (String fpType : reloadTriggers.getFpTypes()) {
            addAction(fpTypeAction(fpType));
        }
        for (String notice : reloadTriggers.getTimersAndInAppNotices()) {
            addAction(notice);
        }
    }

    public AppReloadFilter(@NonNull String docId) {
        addAction(docIdAction(docId));
    }

    /**
     * The action broadcast when the document with this id changes.
     */
    public static String docIdAction(String docId) {
        return DOC_ID_ACTION_PREFIX + docId;
    }

    /**
     * The action broadcast when a document of this fp type changes.
     */
    public static String fpTypeAction(String fpType) {
        return FP_TYPE_ACTION_PREFIX + fpType;
    }
}
