// Stand-in for Couchbase Lite Android's com.couchbase.lite.android.AndroidContext (the Android
// build of Couchbase Lite, with its native SQLite, is not served). It gives the served
// couchbase-lite-java-core the app's folders, a network reachability manager and a storage engine
// written on the served sqlite-jdbc driver, which loads on Arm and x86.
package com.couchbase.lite.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

import java.io.File;

public class AndroidContext implements com.couchbase.lite.Context {

    private final Context wrappedContext;
    private NetworkReachabilityManager networkReachabilityManager;

    public AndroidContext(Context wrappedContext) {
        this.wrappedContext = wrappedContext.getApplicationContext() != null
                ? wrappedContext.getApplicationContext() : wrappedContext;
    }

    @Override
    public File getFilesDir() {
        return wrappedContext.getFilesDir();
    }

    @Override
    public File getTempDir() {
        File tempDir = new File(wrappedContext.getCacheDir(), "cblite-temp");
        if (!tempDir.isDirectory()) {
            tempDir.mkdirs();
        }
        return tempDir;
    }

    @Override
    public void setNetworkReachabilityManager(NetworkReachabilityManager networkReachabilityManager) {
        this.networkReachabilityManager = networkReachabilityManager;
    }

    @Override
    public synchronized NetworkReachabilityManager getNetworkReachabilityManager() {
        if (networkReachabilityManager == null) {
            networkReachabilityManager = new ConnectivityReachabilityManager(wrappedContext);
        }
        return networkReachabilityManager;
    }

    @Override
    public SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
        return JdbcSQLiteStorageEngine::new;
    }

    @Override
    public String getUserAgent() {
        return "CouchbaseLite/1.4.1 (Android)";
    }

    /**
     * Online when the connectivity service reports a connected network (or there is no such
     * service to ask); tells the listeners when connectivity changes.
     */
    static class ConnectivityReachabilityManager extends NetworkReachabilityManager {
        private final Context context;
        private BroadcastReceiver receiver;

        ConnectivityReachabilityManager(Context context) {
            this.context = context;
        }

        @Override
        public synchronized void startListening() {
            if (receiver != null) {
                return;
            }
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    if (isOnline()) {
                        notifyListenersNetworkReachable();
                    } else {
                        notifyListenersNetworkUneachable();
                    }
                }
            };
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        @Override
        public synchronized void stopListening() {
            if (receiver != null) {
                try {
                    context.unregisterReceiver(receiver);
                } catch (IllegalArgumentException ignored) {
                    // was not registered
                }
                receiver = null;
            }
        }

        @Override
        public boolean isOnline() {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return true;
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
    }
}
