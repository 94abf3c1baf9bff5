package com.prirero.android.notification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirero.android.helpers.CouchTyper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One local notification as the config's data source (or an app script) describes it: title,
 * subtitle, the action urls run when it is opened, the target event and person, the time to show
 * it (notify_date, seconds since the epoch) and the optional sound, vibrate and led flags.
 */
public class NotificationParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> params;

    public NotificationParams(@NonNull Map<String, Object> params) {
        this.params = new HashMap<>(params);
    }

    public String getTitle() {
        return CouchTyper.toString(params.get("title"), "");
    }

    public String getSubtitle() {
        return CouchTyper.toString(params.get("subtitle"), "");
    }

    /**
     * The action urls; empty when there are none.
     */
    @NonNull
    public String[] getUrls() {
        List<String> urls = new ArrayList<>();
        for (Object url : CouchTyper.toList(params.get("urls"))) {
            if (url != null) {
                urls.add(CouchTyper.toString(url));
            }
        }
        return urls.toArray(new String[0]);
    }

    @Nullable
    public String getEid() {
        return CouchTyper.toString(params.get("eid"), null);
    }

    @Nullable
    public String getPid() {
        return CouchTyper.toString(params.get("pid"), null);
    }

    /**
     * Seconds since the epoch; 0 when not set (show at once).
     */
    public long getNotifyDate() {
        return CouchTyper.toLong(params.get("notify_date"), 0L);
    }

    @Nullable
    public String getId() {
        return CouchTyper.toString(params.get("_id"), null);
    }

    @Nullable
    public String getGroupId() {
        return CouchTyper.toString(params.get("notification_group_id"), null);
    }

    /**
     * Non-null when the notification should play the default sound.
     */
    @Nullable
    public Boolean getSound() {
        return flag("sound");
    }

    @Nullable
    public Boolean getVibrate() {
        return flag("vibrate");
    }

    @Nullable
    public Boolean getLed() {
        return flag("led");
    }

    private Boolean flag(String key) {
        return CouchTyper.toBoolean(params.get(key), false) ? Boolean.TRUE : null;
    }

    public HashMap<String, Object> toMap() {
        return new HashMap<>(params);
    }
}
