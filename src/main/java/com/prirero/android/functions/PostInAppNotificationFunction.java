package com.prirero.android.functions;

import androidx.fragment.app.Fragment;

import com.prirero.android.concurrent.ThreadManager;
import com.prirero.android.notification.inapp.InAppNotificationDispatcherImpl;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import java.util.Map;

/**
 * prirero://postnotification?{"title", "subtitle", "icon_url", "icon_color", "content_color",
 * "background_color", "duration", "action"}: shows an in-app notification, as app scripts do. Its
 * icon is loaded off the main thread.
 */
public class PostInAppNotificationFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment frg) {
        Map<String, Object> params = getParameters();
        if (params == null) {
            InAppNotificationDispatcherImpl.INSTANCE.dispatch(null);
            return;
        }
        final NativeObject config = new NativeObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            config.defineProperty(entry.getKey(), entry.getValue(), ScriptableObject.EMPTY);
        }
        ThreadManager.getParallelExecutor().execute(() -> InAppNotificationDispatcherImpl.INSTANCE.dispatch(config));
    }
}
