/*
 * Builds a diagnostics screen that shows app build details, replication and node status, and
 * switches that store debug settings in the default SharedPreferences. DiagnosticsViewHolder looks
 * up every widget and restores the stored switch states when it is created. setupViews then
 * attaches the click and change handlers: taps flush replication streams or the WebView pool,
 * re-query the directory service, reload notifications, or change preferences. The hosting
 * fragment fills in live data through updateReplicationSection, displayNodeSection and
 * setNotificationAdapter. Node details are fetched off the UI thread and shown by the task's
 * success or error callback.
 */
package com.prirero.android.ui.views;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.couchbase.lite.Manager;
import com.couchbase.lite.replicator.Replication;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.listviews.NotificationAdapter;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.exceptions.FindUserException;
import com.prirero.android.bottombar.BottomNavUtils;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.fragments.DiagnosticsFragment;
import com.prirero.android.functions.OpenEventsListFunction;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.ListViewHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.DeviceStatus;
import com.prirero.android.models.ReplSettings;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.notification.NotificationDispatcher;
import com.prirero.android.notification.NotificationParams;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.tasks.DirectoryServiceTask;
import com.prirero.android.ui.elements.DsOverrideDialog;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.WebViewPool;

import java.io.InputStream;
import java.util.Map;

public class DiagnosticFragmentView extends CoreFragmentView {

    /**
     * Created in the constructor after super returns, so any method that reads the widgets depends
     * on it being set.
     */
    DiagnosticsViewHolder diagnosticsViewHolder;
    /**
     * Shared application singleton, read for the active event, build details, the package name and
     * the HTTP server controls.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected ServiceManager serviceManager = ServiceManager.getInstance();

    /**
     * The view holder looks up the widgets and restores the stored switch states here; no handlers
     * exist until setupViews runs.
     */
    public DiagnosticFragmentView(CoreFragment fragment, View rootView) {
        super(fragment, rootView);
        diagnosticsViewHolder = new DiagnosticsViewHolder(rootView);
    }

    @Override
    public DiagnosticsViewHolder getViewHolder() {
        return diagnosticsViewHolder;
    }

    @Override
    public void setupViews() {

        // Holds the outer instance so the anonymous DirectoryServiceTask can call its methods;
        // inside that class, `this` would mean the task itself.
        DiagnosticFragmentView thisFragment = this;

        // hack to make sure there's padding at the top, but also the background extends to the status bar.
        Rect rectangle = new Rect();
        // The top of the window's visible display frame is the status bar's height, so that offset
        // becomes the scroller's top padding.
        Window window = getFragment().getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;

        diagnosticsViewHolder.scroller.setPadding(0, statusBarHeight, 0, 0);
        // With clipping off, content scrolls through the padded strip and the background still
        // reaches the status bar.
        diagnosticsViewHolder.scroller.setClipToPadding(false);

        // Pops this screen and one bottom-navigation level before opening the events list, so the
        // new list is not removed by the pops.
        setParentClickListener(diagnosticsViewHolder.eventsList, arg -> {
            thisFragment.getFragmentManager().popBackStackImmediate();
            BottomNavUtils.popBackstack(1);
            new OpenEventsListFunction().execute(getFragment());
        });

        // When the active event uses rcouch sync, only the sync-stream row is shown; otherwise the
        // global and personal rows are shown and the sync-stream row is hidden. Each row's parent
        // is hidden because the parent is the clickable element.
        if (mApp.getActiveEvent() != null && mApp.getActiveEvent().isRcouchSyncEnabled()) {
            ((View) diagnosticsViewHolder.replicationGlobal.getParent()).setVisibility(View.GONE);
            ((View) diagnosticsViewHolder.replicationPersonal.getParent()).setVisibility(View.GONE);
        } else {
            ((View) diagnosticsViewHolder.replicationSyncStream.getParent()).setVisibility(View.GONE);
        }


        setParentClickListener(diagnosticsViewHolder.replicationGlobal, arg -> {
            displayShortToast("Flushing Global");
        });

        // Each row tap shows a toast and flushes one replication stream through the ServiceManager
        // singleton.
        setParentClickListener(diagnosticsViewHolder.replicationGlobal, arg -> {
            displayShortToast("Flushing Global");
            serviceManager.flushReplication(ReplStreamType.GLOBAL);
        });

        setParentClickListener(diagnosticsViewHolder.replicationPersonal, arg -> {
            displayShortToast("Flushing Personal");
            serviceManager.flushReplication(ReplStreamType.PERSONAL);
        });

        setParentClickListener(diagnosticsViewHolder.replicationUpstream, arg -> {
            displayShortToast("Flushing Upstream");
            serviceManager.flushReplication(ReplStreamType.UPSTREAM);
        });

        setParentClickListener(diagnosticsViewHolder.replicationOnDemand, arg -> {
            displayShortToast("Flushing OnDemand");
            serviceManager.flushReplication(ReplStreamType.ON_DEMAND);
        });

        setParentClickListener(diagnosticsViewHolder.replicationSyncStream, arg -> {
            displayShortToast("Flushing Sync Stream");
            serviceManager.flushReplication(ReplStreamType.SYNCSTREAM);
        });

        // Flushes every replication at once rather than a single stream.
        setParentClickListener(diagnosticsViewHolder.flushreplications, arg -> {
            displayShortToast("Flushing All Replications...");
            serviceManager.flushReplications();
        });

        setParentClickListener(diagnosticsViewHolder.flushwebviews, arg -> {
            displayShortToast("Flushing WebView Pool...");
            WebViewPool.getInstance().flush();
        });

        // Writes a fresh device status document; this view does not watch for or show the result.
        setParentClickListener(diagnosticsViewHolder.deviceStatus, arg -> {
            displayShortToast("Creating new DeviceStatus document...");
            DeviceStatus.updateDeviceStatusDocument();
        });

        setParentClickListener(diagnosticsViewHolder.nodeUrl, arg -> {
            displayShortToast("Re-querying Directory Service...");

            // Queries the directory service again and, on success, refreshes the node URL and
            // version labels.
            new DirectoryServiceTask() {
                @Override
                protected void onSuccess() {
                    thisFragment.updateNodeSection();
                }
            }.execute();
        });

        // Each step is null-checked before the map entry is queried.
        // Otherwise the bulk-get label keeps its layout visibility.
        if( serviceManager.getReplicators() != null && serviceManager.getReplicators().get(ReplStreamType.GLOBAL) != null && serviceManager.getReplicators().get(ReplStreamType.GLOBAL).isPull() ) { // the served CBL pulls in bulk on its own and has no isUsingBulkGet()
            diagnosticsViewHolder.replicationGlobalBulkGet.setVisibility(View.VISIBLE);
        };

        // Build details are read once when the views are set up and do not refresh while the
        // screen stays open.
        diagnosticsViewHolder.appVersion.setText(AppHelper.INSTANCE.getAppVersion());

        diagnosticsViewHolder.appBranch.setText(mApp.getAppBranch());
        diagnosticsViewHolder.appCommit.setText(mApp.getAppCommit());
        diagnosticsViewHolder.appBranding.setText(mApp.getAppBranding());
        diagnosticsViewHolder.appBuildDate.setText(mApp.getAppBuildDate());
        diagnosticsViewHolder.appIdentifier.setText(mApp.getPackageName());
        // The dev-app reload button is always hidden on this screen.
        diagnosticsViewHolder.reloadLatestDevApp.setVisibility(View.GONE);

        setParentClickListener(diagnosticsViewHolder.crashToFindUser, arg -> {
            // Throws out of the click callback, so the exception is raised during the UI thread's
            // click handling.
            throw new FindUserException("New Test error");
        });

        setParentClickListener(diagnosticsViewHolder.reloadNotices, arg -> {
            // Needs both an active event and its config doc. After the dispatcher reloads, the
            // hosting fragment is cast to DiagnosticsFragment so its list can reload too.
            if (mApp.getActiveEvent() != null && mApp.getActiveEvent().getConfigDoc() != null) {
                displayToast("Reloading local notifications ...");
                NotificationDispatcher.getInstance().reloadLocalNotifications(mApp, mApp.getActiveEvent().getConfigDoc());
                ((DiagnosticsFragment) getFragment()).loadLocalNotifications();
            } else {
                displayToast("Active event and/or config doc are NULL");
            }
        });

        // Each list item is a raw parameter map; it is wrapped in NotificationParams and
        // processed, then the fragment back stack is cleared.
        diagnosticsViewHolder.notificationList.setOnItemClickListener((parent, view, position, id) -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> notificationParams = (Map<String, Object>) parent.getItemAtPosition(position);
            NotificationDispatcher.getInstance().processNotification(new NotificationParams(notificationParams));
            thisFragment.dismissDiagnosticFragment();
        });

        // apply() saves in the background. DB logging can only be toggled while app logging is on,
        // but this is enforced only when the app-logs switch changes.
        diagnosticsViewHolder.appLogsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mApp).edit();
            editor.putBoolean("appLogs", isChecked);
            editor.apply();
            diagnosticsViewHolder.dbLogsSwitch.setEnabled(isChecked);
        });

        diagnosticsViewHolder.dbLogsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mApp).edit();
            editor.putBoolean("dbLogs", isChecked);
            editor.apply();
        });

        diagnosticsViewHolder.showScanButtonSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mApp).edit();
            editor.putBoolean("showScanButton", isChecked);
            editor.apply();
        });

        diagnosticsViewHolder.adminModeButtonSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mApp).edit();
            editor.putBoolean("adminMode", isChecked);
            editor.apply();
        });

        // Opens the system app-details settings page for this package from the current activity.
        diagnosticsViewHolder.openSettings.setOnClickListener(v -> {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", mApp.getPackageName(), null);
            i.setData(uri);
            mApp.getCurrentActivity().startActivityForResult(i, 27083);
        });

        // The switch stays unclickable while the server is started or stopped in the background.
        // It becomes clickable again in onPostExecute on the UI thread, which also refreshes the
        // address label.
        diagnosticsViewHolder.httpServerBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            diagnosticsViewHolder.httpServerBtn.setClickable(false);

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    mApp.enableHttpServer(isChecked);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    diagnosticsViewHolder.httpServerBtn.setClickable(true);
                    updateHttpServerInfo(isChecked);
                }
            }.execute();
        });

        // Turning the override on opens a dialog prefilled with the stored URL, or empty if none
        // is stored. Turning it off clears the runtime URL and the stored flag but keeps the
        // stored URL, so the next dialog is prefilled with the last one.
        diagnosticsViewHolder.dsOverrideSwicth.setOnCheckedChangeListener((view, isChecked) -> {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mApp.getApplicationContext());
            final SharedPreferences.Editor editor = preferences.edit();

            if (isChecked) {
                DsOverrideDialog dialog = DsOverrideDialog.newInstance(preferences.getString("ds_override_url", ""), new DsOverrideDialog.DsOverrideListener() {
                    @Override
                    public void onNewDsSet(String url) {
                        // Stores the flag and URL, then applies the URL to DirectoryService so the
                        // override takes effect without a restart.
                        editor.putBoolean("ds_override", true);
                        editor.putString("ds_override_url", url);
                        editor.apply();
                        DirectoryService.setCustomDsUrl(url);

                        diagnosticsViewHolder.dsOverrideUrl.setText(url);
                    }

                    @Override
                    public void onCancelled() {
                        // Unchecking the switch runs this listener again with isChecked false,
                        // which takes the turn-off path and clears the override.
                        diagnosticsViewHolder.dsOverrideSwicth.setChecked(false);
                    }
                });

                dialog.show(getFragment().getFragmentManager().beginTransaction(), "diagnostic_ds_override_dialog");
            } else {
                editor.putBoolean("ds_override", false);
                editor.apply();
                DirectoryService.setCustomDsUrl("");
                diagnosticsViewHolder.dsOverrideUrl.setText("");
            }
        });

        diagnosticsViewHolder.disableAppLockSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // A failure to write the preference or show the toast is logged instead of crashing
            // the handler.
            try {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mApp).edit();
                editor.putBoolean("disableAppLock", isChecked);
                editor.apply();
                Toast.makeText(getView().getContext(), "Please close the app for apply the changes", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                PrireRoLog.e(TAG, "Unable to get shared preferences", e);
            }
        });

        diagnosticsViewHolder.debuggingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mApp).edit();
            // Only the preference is written here; the toast tells the user a restart is needed
            // for it to take effect.
            editor.putBoolean("debugInProduction", isChecked);
            editor.apply();
            Toast.makeText(getView().getContext(), "Re-start the app to see the changes.", Toast.LENGTH_SHORT).show();
        });

        // The address label starts from the stored "cbl_http_server" flag, the same key the view
        // holder uses to restore the switch.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp.getApplicationContext());
        updateHttpServerInfo(sp.getBoolean("cbl_http_server", false));
    }

    /**
     * Opens the URI with ACTION_VIEW from the hosting activity, using the same request code as the
     * settings intent.
     */
    private void openUri(Uri uri, View view) {
        Intent webview = new Intent(Intent.ACTION_VIEW, uri);
        getFragment().getActivity().startActivityForResult(webview, 27083);
    }

    public void setNotificationAdapter(NotificationAdapter notificationAdapter) {
        diagnosticsViewHolder.notificationList.setAdapter(notificationAdapter);
    }

    /**
     * Delegates to ListViewHelper to size the notification list from its rows; call it after the
     * adapter's data changes.
     */
    public void updateNotificationsHeight() {
        ListViewHelper.setHeightBasedOnChildren(diagnosticsViewHolder.notificationList);
    }

    public void displayNodeSection() {
        updateNodeSection();
    }

    /**
     * Shows the settings' type and repeat interval, then writes a status line into the row for the
     * given stream. Settings must not be null, because they are read first. For example, an active
     * replication that has finished 40 of 100 changes shows "active - 40/100". A null replication
     * shows "Replication not found".
     */
    public void updateReplicationSection(ReplStreamType type, Replication replication, ReplSettings settings) {

        diagnosticsViewHolder.replicationType.setText(settings.getType());
        diagnosticsViewHolder.replicationInterval.setText(String.valueOf(settings.getRepeatInterval()));

        StringBuilder sb = new StringBuilder();
        if( replication != null ) {
            sb.append(debugStateForReplication(replication));

            sb.append(" - ");
            sb.append(replication.getCompletedChangesCount());
            sb.append('/');
            sb.append(replication.getChangesCount());
        } else {
            sb.append("Replication not found");
        }

        // A stream type with no matching case leaves replView null, so no row's text changes.
        TextView replView = null;
        switch (type) {
            case GLOBAL: {
                replView = diagnosticsViewHolder.replicationGlobal;
                break;
            }
            case PERSONAL: {
                replView = diagnosticsViewHolder.replicationPersonal;
                break;
            }
            case UPSTREAM: {
                replView = diagnosticsViewHolder.replicationUpstream;
                break;
            }
            case ON_DEMAND: {
                replView = diagnosticsViewHolder.replicationOnDemand;
                break;
            }
            case SYNCSTREAM: {
                replView = diagnosticsViewHolder.replicationSyncStream;
                break;
            }
        }

        if(replView != null) {
            replView.setText(sb.toString());
        }
    }

    /**
     * Handlers go on the row's parent so the whole row is the tap target. A null view, or a parent
     * that is not a ViewGroup, throws; the exception is logged as a warning and the row gets no
     * handler.
     */
    protected void setParentClickListener(View view, View.OnClickListener listener) {
        try {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.setOnClickListener(listener);
        } catch (Exception e) {
            PrireRoLog.w(TAG, "Unable to assign click listener to parent!", e);
        }
    }


    /**
     * Clearing the whole fragment back stack closes this screen along with everything stacked
     * above it.
     */
    private void dismissDiagnosticFragment() {
        FragmentHelper.clearFragmentsBackStack(getFragmentManager());
    }

    /**
     * The node version URL for the active event is fetched and parsed in the background. The
     * fields carry the results from doInBackground to onSuccess, which runs after it.
     */
    protected void updateNodeSection() {

        new SimpleTask() {
            String libnodeVersion;
            String dbVersion;

            @Override
            protected void doInBackground() throws Exception {
                ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
                String url = PrireRoApi.getNodeVersionUrl(mApp.getActiveEvent());
                InputStream is = new RemoteUrlLoader(url, null).get().body().byteStream();
                Map<String, Object> response = mapper.readValue(is, Map.class);
                // The node's version text is read from the response's "status" entry.
                libnodeVersion = (String) response.get("status");
                // The database version is the local library's constant, not a value from the
                // server.
                dbVersion = Manager.VERSION;
            }

            @Override
            protected void onError(Throwable t) {
                // With no active event there is no node URL to show, so the labels keep their
                // previous text.
                if( mApp.getActiveEvent() == null) return;
                String nodeURL = mApp.getActiveEvent().getNodeUrl();
                diagnosticsViewHolder.nodeUrl.setText(nodeURL);
                diagnosticsViewHolder.dbVersion.setText("Unknown");
                diagnosticsViewHolder.nodeVersion.setText("Unknown");
            }

            @Override
            protected void onSuccess() {
                String nodeURL = mApp.getActiveEvent().getNodeUrl();

                diagnosticsViewHolder.nodeUrl.setText(nodeURL);
                diagnosticsViewHolder.dbVersion.setText(dbVersion);
                diagnosticsViewHolder.nodeVersion.setText(libnodeVersion);
            }
        }.execute();
    }

    protected void updateHttpServerInfo(boolean enabled) {
        String msg = "";
        if(enabled) {
            String ipAddress = NetworkHelper.getLocalIpAddress();
            int port = mApp.getHttpServerListenerPort();
            msg = ipAddress + ":" + port;
            if(ipAddress == null) {
                msg = "Unreachable";
            }
        }

        diagnosticsViewHolder.httpServerUrl.setText(msg);
    }

    /**
     * A stopped replication with no last error counts as "finished", and one with an error counts
     * as "error". Statuses with no case give "na".
     */
    protected String debugStateForReplication(Replication replication) {
        switch (replication.getStatus() ) {
            case REPLICATION_STOPPED: return replication.getLastError() == null ? "finished" : "error";
            case REPLICATION_OFFLINE: return "offline";
            case REPLICATION_IDLE: return "idle";
            case REPLICATION_ACTIVE: return "active";
            default: return "na";
        }
    }

    @Override
    protected void themeViews() {
        // This screen supports no theming, so the call only logs an error and styles nothing.
        PrireRoLog.e(TAG, "Trying to use theming, but expected no theming for : " + this.getClass().getSimpleName());
    }

    /**
     * Holds references to every widget on the diagnostics layout. The constructor restores switch
     * states before setupViews attaches the change listeners, so restoring them does not write
     * preferences back.
     */
    public class DiagnosticsViewHolder extends FragmentViewHolder {

        final ScrollView scroller;
        public final TextView eventsList;

        public final TextView dbVersion;
        public final TextView deviceStatus;
        public final TextView flushreplications;
        public final TextView flushwebviews;
        public final TextView nodeUrl;
        public final TextView nodeVersion;
        public final TextView replicationType;
        public final TextView replicationInterval;
        public final TextView replicationGlobal;
        public final TextView replicationGlobalBulkGet;
        public final TextView replicationPersonal;
        public final TextView replicationUpstream;
        public TextView replicationOnDemand;
        public final TextView replicationSyncStream;
        public final SwitchCompat appLogsSwitch;
        private final SwitchCompat dbLogsSwitch;
        public final SwitchCompat showScanButtonSwitch;
        public final SwitchCompat adminModeButtonSwitch;
        public final TextView openSettings;
        public final SwitchCompat disableAppLockSwitch;
        public final SwitchCompat debuggingSwitch;
        protected final TextView appIdentifier;
        protected final ImageButton reloadLatestDevApp;
        protected final TextView appVersion;
        protected final TextView appBranch;
        protected final TextView appCommit;
        protected final TextView appBranding;
        protected final TextView appBuildDate;
        protected final TextView httpServerUrl;
        protected final SwitchCompat httpServerBtn;
        protected final TextView crashToFindUser;
        protected final TextView reloadNotices;
        protected final ListView notificationList;
        protected final TextView dsOverrideUrl;
        protected final SwitchCompat dsOverrideSwicth;

        /**
         * A view ID missing from the layout gives a null reference, which fails later when
         * setupViews uses it.
         */
        public DiagnosticsViewHolder(View rootView) {
            super(rootView);

            scroller = (ScrollView) rootView.findViewById(R.id.diagnostic_scroller);
            eventsList = (TextView) rootView.findViewById(R.id.events_list);
            dbVersion = (TextView) rootView.findViewById(R.id.dbversion);
            deviceStatus = (TextView) rootView.findViewById(R.id.device_status);
            flushreplications = (TextView) rootView.findViewById(R.id.flushreplications);
            flushwebviews = (TextView) rootView.findViewById(R.id.flushwebviews);
            nodeUrl = (TextView) rootView.findViewById(R.id.nodeurl);
            nodeVersion = (TextView) rootView.findViewById(R.id.nodeversion);
            replicationType = (TextView) rootView.findViewById(R.id.replication_type);
            replicationInterval = (TextView) rootView.findViewById(R.id.replication_interval);
            replicationGlobal = (TextView) rootView.findViewById(R.id.globaldownstream);
            replicationGlobalBulkGet = (TextView) rootView.findViewById(R.id.tgv_global);
            replicationPersonal = (TextView) rootView.findViewById(R.id.personaldownstream);
            replicationUpstream = (TextView) rootView.findViewById(R.id.upstream);
            replicationOnDemand = (TextView) rootView.findViewById(R.id.on_demand);
            replicationSyncStream = (TextView) rootView.findViewById(R.id.sync_stream);

            appLogsSwitch = (SwitchCompat) rootView.findViewById(R.id.app_logs_switch);
            dbLogsSwitch = (SwitchCompat) rootView.findViewById(R.id.db_logs_switch);
            showScanButtonSwitch = (SwitchCompat) rootView.findViewById(R.id.show_scan_button);
            adminModeButtonSwitch = (SwitchCompat) rootView.findViewById(R.id.admin_mode_button);
            openSettings = (TextView) rootView.findViewById(R.id.open_settings);
            disableAppLockSwitch = (SwitchCompat) rootView.findViewById(R.id.app_lock_switch);
            debuggingSwitch = (SwitchCompat) rootView.findViewById(R.id.debug_in_production);
            appIdentifier = (TextView) rootView.findViewById(R.id.app_identifier);
            reloadLatestDevApp = (ImageButton) rootView.findViewById(R.id.reload_latest_dev_app);
            appVersion = (TextView) rootView.findViewById(R.id.app_version);
            appBranch = (TextView) rootView.findViewById(R.id.app_branch);
            appCommit = (TextView) rootView.findViewById(R.id.app_commit);
            appBranding = (TextView) rootView.findViewById(R.id.app_branding);
            appBuildDate = (TextView) rootView.findViewById(R.id.app_build_date);
            httpServerUrl = (TextView) rootView.findViewById(R.id.http_server_url);
            httpServerBtn = (SwitchCompat) rootView.findViewById(R.id.http_server_btn);
            crashToFindUser = (TextView) rootView.findViewById(R.id.crash_to_find_user);
            reloadNotices = (TextView) rootView.findViewById(R.id.reload_notices);
            notificationList = (ListView) rootView.findViewById(R.id.notices_list);
            dsOverrideUrl = (TextView) rootView.findViewById(R.id.ds_url);
            dsOverrideSwicth = (SwitchCompat) rootView.findViewById(R.id.activate_ds_override);

            // Each preference defaults to false when it is missing. The override URL is shown only
            // when the override flag is set. Any exception while reading is logged, and the
            // switches after the failing one keep their layout defaults.
            try {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApp.getApplicationContext());
                appLogsSwitch.setChecked(sharedPreferences.getBoolean("appLogs", false));
                dbLogsSwitch.setChecked(sharedPreferences.getBoolean("dbLogs", false));
                httpServerBtn.setChecked(sharedPreferences.getBoolean("cbl_http_server", false));
                showScanButtonSwitch.setChecked(sharedPreferences.getBoolean("showScanButton", false));
                adminModeButtonSwitch.setChecked(sharedPreferences.getBoolean("adminMode", false));
                disableAppLockSwitch.setChecked(sharedPreferences.getBoolean("disableAppLock", false));
                debuggingSwitch.setChecked(sharedPreferences.getBoolean("debugInProduction", false));

                boolean dsOverride = sharedPreferences.getBoolean("ds_override", false);
                dsOverrideSwicth.setChecked(dsOverride);
                if (dsOverride) {
                    String url = sharedPreferences.getString("ds_override_url", "");
                    dsOverrideUrl.setText(url);
                }

            } catch (Exception e) {
                PrireRoLog.e(TAG, "Unable to get shared preferences");
            }
        }

    }
}
