/*
 * Runs the screen shown while an event is activated and its data is loaded, from checking an
 * activation code to handing over to the event's home screen. Each stage is sequenced through one
 * static SyncHandler shared by all instances: a stage posts a SyncActions message, and the handler
 * calls back into whichever fragment is attached. The chain runs CHECK_ACTIVE_EVENT, then node
 * lookup and activation tasks, then EVENT_LOADING, then replication and view indexing, then
 * loading of the core event documents, then COMPLETED, which opens home once all before-start
 * actions have run. Most failures post BACK_TO_PREVIOUS_PAGE, which returns to the event list or
 * the login screen. A DeviceHelper loading lock and the service manager's new-event-replicating
 * flag are held from EVENT_LOADING until the handler ends the flow.
 */
package com.prirero.android.fragments.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RxDatabase;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.appreload.intents.InAppNotificationIntent;
import com.prirero.android.appscripts.core.context.AsActPax;
import com.prirero.android.appscripts.core.context.AsEvent;
import com.prirero.android.appscripts.core.context.AsNode;
import com.prirero.android.bottombar.BottomNavUtils;
import com.prirero.android.dialogs.BlockerDialog;
import com.prirero.android.dialogs.NoInternetDialog;
import com.prirero.android.dto.BlockersInfo;
import com.prirero.android.dto.NodeInfo;
import com.prirero.android.eventlist.EventListFragment;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.fragments.SpotManNavFragment;
import com.prirero.android.fragments.sync.data.SyncParams;
import com.prirero.android.functions.RxCache;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.helpers.ActivatedPersonExtensionsHelper;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.EventHelper;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.listeners.ReplicationServicesCallBack;
import com.prirero.android.listeners.ReplicatorsStatusListener;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.lock.data.LockCommand;
import com.prirero.android.lock.event.managers.EventLockManager;
import com.prirero.android.models.ActivatedPerson;
import com.prirero.android.models.ActivatedPersonExtensions;
import com.prirero.android.models.ActivationInfo;
import com.prirero.android.models.ActivationPlus;
import com.prirero.android.models.ActivationStats;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.DeviceStatus;
import com.prirero.android.models.EventDocument;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.models.SettingsDocument;
import com.prirero.android.models.SpotManNavDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.models.navdoc.BottomNavDoc;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.receivers.ConnectivityChangedReceiver;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.tasks.ActivateByCodeTask;
import com.prirero.android.tasks.ActivateEventTask;
import com.prirero.android.tasks.BackEndTask;
import com.prirero.android.tasks.FetchAllNavsTask;
import com.prirero.android.tasks.FindNodeTask;
import com.prirero.android.tasks.IndexAllViewsTask;
import com.prirero.android.tasks.LoadKickbackTask;
import com.prirero.android.tasks.ReloadThemeTask;
import com.prirero.android.tasks.RemoveEventTask;
import com.prirero.android.ui.views.SyncFragmentView;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.analytics.AnalyticManager;
import com.prirero.android.utils.analytics.events.LoginEvent;
import com.prirero.android.utils.analytics.events.ProcessActivationCanceledEvent;
import com.prirero.android.utils.analytics.events.ProcessActivationEvent;
import com.prirero.android.utils.analytics.events.UsageEvent;
import com.prirero.android.utils.analytics.properties.LoginProperty;
import com.prirero.android.utils.websockets.WebSocketManager;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

/**
 * Fragment that hosts the activation UI. It implements BlockerDialog.BlockerDialogListener so each
 * blocker dialog reports agreement or refusal back to this instance.
 */
public class SyncFragment extends CoreFragment implements BlockerDialog.BlockerDialogListener {
    /**
     * Argument keys read back through getArguments(). OPEN_FROM_LOGIN_SCREEN_ARG decides where
     * backToPreviousPage returns and whether login analytics are built. IS_INVITATION is copied
     * onto the event after a successful code activation.
     */
    public static final String ACTCODE_ARG = "actcode";
    public static final String IS_INVITATION = "is_invitation";
    public static final String PAX_FIELD_LABEL_ARG = "pax_field_label";
    public static final String PAX_FIELD_VALUE_ARG = "pax_field_value";
    public static final String OPEN_FROM_LOGIN_SCREEN_ARG = "open_from_login_screen";
    static final String TAG = "SyncFragment";
    public static final String NAV_NAME = "instantiation_nav";
    /**
     * Full scale of the progress bar. The download stage scales its progress to
     * DOCS_LOADING_MAX_VALUE, so replication alone fills at most 80 of these 100 steps.
     */
    public static final long PROGRESSBAR_MAX_VALUE = 100;
    private static final long DOCS_LOADING_MAX_VALUE = 80;

    private static final String BREAD_CRUMB_NAME = "event data loading";

    /**
     * Codes of this length or shorter are rejected in checkCode before any task runs. For example,
     * "ABCD" fails, while "ABCD1" goes on to the node lookup.
     */
    private static final int MIN_POSSIBLE_CODE_LENGTH = 4;
    private static final int CALCULATION_TIME_VALUE = 20;

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    /**
     * One handler shared by every SyncFragment instance and kept for the life of the class.
     * Because of this, attach in onCreate and detach in clearHandlerAndLocks or
     * BACK_TO_PREVIOUS_PAGE decide which instance receives posted actions.
     */
    protected static final SyncHandler mHandler = new SyncHandler();
    /**
     * Set only by startSyncFragmentWithPublicActCode. It is consumed and reset to null inside
     * savePublicActivationFlagInMeDocumentEventually, so it applies to a single successful
     * activation.
     */
    private static String publicActivationCode;

    protected SyncFragmentView view;
    /**
     * Event passed in by startSyncFragmentWithPendingEvent. CHECK_ACTIVE_EVENT prefers it over
     * actcode, and EVENT_LOADING clears it.
     */
    protected PrireRoEvent pendingEvent;
    protected String actcode;
    /**
     * Runs for each "before_start_executed" local broadcast and starts the next queued
     * before-start action. The before-start list therefore advances one entry per broadcast.
     */
    private BroadcastReceiver beforeStartExecutedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            safelyExecuteBeforeStartNav();
        }
    };
    protected BroadcastReceiver themeUpdateReceiver;
    protected final ServiceManager serviceManager = ServiceManager.getInstance();
    /**
     * Filled by onBlockersReceived. Indexes into this list are the counters passed back and forth
     * through the blocker dialogs.
     */
    protected List<BlockersInfo.Blocker> blockers;
    /**
     * Becomes true once the last blocker is agreed. The retried checkCode then copies it into the
     * NodeInfo handed to the activation task.
     */
    protected boolean agreedBlockers;

    /**
     * True only when the active event has a bootstrap config with a non-null db snapshot. It is
     * computed at EVENT_LOADING.
     */
    protected boolean isDbSnapshotAvaialbe;
    /**
     * Stays empty unless all three Standard Plus arguments are present. A non-empty value in
     * either pax field turns isStandardPlusAuth on.
     */
    private String paxFieldLabel = "";
    private String paxFieldValue = "";

    /**
     * Timestamps around the replication stage: replStart is taken when kickbacks finish loading,
     * and replEnd just before view indexing starts.
     */
    private Date replStart;
    private Date replEnd;
    /**
     * Set to true by any activity stop while this fragment is alive. The value is recorded in the
     * activation stats document.
     */
    private boolean appWasBackgrounded = false;
    private AppHelper.ActivityVisibleListener activityStoppedListener;

    /**
     * activationStarted is set only when a first-time data load begins, and activationFinished
     * once the core documents have loaded. If the view is destroyed with the first true and the
     * second false, checkIfTasksFinished reports a cancelled activation.
     */
    private boolean activationStarted;
    private boolean activationFinished;

    /**
     * Stage durations in whole seconds, truncated. Each stays null if its stage did not run in
     * this fragment; for example, the kickback time stays null on the loadEvent path.
     */
    private Integer kickbackDuration;
    private Integer replicationDuration;
    private Integer viewCalculationDuration;
    private ActivationStats activationStats;

    /**
     * Hides the offline snackbar when connectivity comes back and shows it again on loss. It is
     * registered in onResume and unregistered in onPause.
     */
    protected ConnectivityChangedReceiver connectivityChangedReceiver = new ConnectivityChangedReceiver(new ConnectivityChangedReceiver.ConnectivityChangeListener() {
        @Override
        public void onConnected() {
            hideConnectivitySnackbar();
        }

        @Override
        public void onDisconnected() {
            checkConnectionAndShowSnackbar();
        }
    });
    private Snackbar snackbar;

    /**
     * Builds a fragment for a Standard Plus login. The pax label and value make isStandardPlusAuth
     * true, and the login-screen flag is forced on. IS_INVITATION is not set, so isInvitation
     * returns false.
     */
    public static SyncFragment newInstanceWithActivationPlus(String actCode, ActivationPlus activationPlus) {
        Bundle bundle = new Bundle();
        bundle.putString(ACTCODE_ARG, actCode);
        bundle.putString(PAX_FIELD_LABEL_ARG, activationPlus.getPaxField());
        bundle.putString(PAX_FIELD_VALUE_ARG, activationPlus.getPaxValue());
        bundle.putBoolean(OPEN_FROM_LOGIN_SCREEN_ARG, true);

        SyncFragment fragment = new SyncFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Remembers the public code so a successful activation can store it in the MeDoc, then starts
     * as a code opened outside the event list.
     */
    public static void startSyncFragmentWithPublicActCode(String code) {
        publicActivationCode = code;
        startSyncFragmentWithActCode(code, SyncParams.INSTANCE.openedFromEventList(false));
    }

    /**
     * Starts activation from a code once an activity is visible. openedFromEventList false maps to
     * OPEN_FROM_LOGIN_SCREEN_ARG true, which later sends failures back to the login screen.
     */
    public static void startSyncFragmentWithActCode(final String actCode, SyncParams syncParams) {
        AppHelper.INSTANCE.onActivityVisible(manager -> {
            // Without a network connection only a dialog is shown, and no fragment is created.
            if (!NetworkHelper.isOnline()) {
                new NoInternetDialog().show(manager, "no_internet_dialog");
            } else {
                // Closes the previous event's web socket, clears the back stack and removes the
                // bottom navigation before the new activation starts.
                WebSocketManager.getInstance().closeWebSocketAndRemoveListeners(1002, "switch event");
                FragmentHelper.clearFragmentsBackStack(manager);
                BottomNavUtils.remove(manager);
                SyncFragment fragment = new SyncFragment();
                Bundle bundle = new Bundle();
                bundle.putString(ACTCODE_ARG, actCode);
                bundle.putBoolean(OPEN_FROM_LOGIN_SCREEN_ARG, !syncParams.isOpenedFromTheEventList());
                bundle.putBoolean(IS_INVITATION, syncParams.isInvitation());
                fragment.setArguments(bundle);
                FragmentTransaction transaction = manager.beginTransaction();
                // Any earlier sync or full-screen fragment is removed in the same transaction that
                // adds the new one, so only one SyncFragment remains in the sync container.
                Fragment syncFragment = manager.findFragmentById(R.id.sync_container);
                if (syncFragment != null) {
                    transaction.remove(syncFragment);
                }

                Fragment fullScreen = manager.findFragmentById(R.id.fullscreen_container);
                if (fullScreen != null) {
                    transaction.remove(fullScreen);
                }
                transaction.add(R.id.sync_container, fragment, "sync");
                transaction.commit();
            }
        });
    }

    public static void startSyncFragmentWithPendingEvent(final PrireRoEvent event) {
        // The event is marked as activating at once, before a fragment manager is available.
        // Unlike the code path, this path does not check connectivity.
        event.setActivating(true);
        AppHelper.INSTANCE.onActivityVisible(manager -> {
            WebSocketManager.getInstance().closeWebSocketAndRemoveListeners(1002, "switch event");
            FragmentHelper.clearFragmentsBackStack(manager);
            BottomNavUtils.remove(manager);
            SyncFragment syncFragment = new SyncFragment();
            // Assigned directly rather than through arguments; with no ACTCODE_ARG,
            // CHECK_ACTIVE_EVENT takes its code from this event.
            syncFragment.pendingEvent = event;
            manager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .add(R.id.sync_container, syncFragment, "sync")
                    .commit();
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPrireRoActivity().closeNavDrawer();
        getPrireRoActivity().addLoadingBackground();
        // Removes the home and spotman fragments left over from an earlier event before the
        // loading UI takes over.
        cleanHomeSpotman();
        mThemeHelper.resetEventTheme();
        // Order matters: the plain code is read first, then the Plus variant. The Plus variant
        // overwrites actcode with the same value and fills the pax fields only when all three keys
        // are present.
        setValuesForStandardActivationIfAvailable();
        setValuesForStandardPlusActivationIfAvailable();
        setOwnToolbar(false);
        // Both local receivers registered here are unregistered in onDestroy, so they live as long
        // as the fragment and not just its view.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(beforeStartExecutedReceiver, new IntentFilter("before_start_executed"));
        themeUpdateReceiver = new BroadcastReceiver() {
            /** Listener used to handle the THEME_UPDATED_ACTION broadcast */
            @Override
            public void onReceive(Context context, Intent intent) {
                view.reThemeViews();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(themeUpdateReceiver, new IntentFilter("com.prirero.android.services.ChangesFeed.THEME_UPDATED_ACTION"));
        // From here on, actions posted to the shared handler reach this instance.
        mHandler.attach(this);
        activityStoppedListener = new AppHelper.ActivityVisibleListener() {
            @Override
            public void onActivityStopped(@NotNull Activity activity) {
                SyncFragment.this.appWasBackgrounded = true;
            }
        };
        // Registered on the application, so a stop of any activity counts as the app being
        // backgrounded during activation.
        mApp.registerActivityLifecycleCallbacks(activityStoppedListener);
    }

    private void setValuesForStandardActivationIfAvailable() {
        if (this.getArguments() != null && this.getArguments().getString(ACTCODE_ARG) != null) {
            actcode = this.getArguments().getString(ACTCODE_ARG);
        }
    }

    private void setValuesForStandardPlusActivationIfAvailable() {
        if (this.getArguments() != null && this.getArguments().getString(ACTCODE_ARG) != null
                && this.getArguments().getString(PAX_FIELD_LABEL_ARG) != null &&
                this.getArguments().getString(PAX_FIELD_VALUE_ARG) != null
        ) {
            actcode = this.getArguments().getString(ACTCODE_ARG);
            paxFieldLabel = this.getArguments().getString(PAX_FIELD_LABEL_ARG);
            paxFieldValue = this.getArguments().getString(PAX_FIELD_VALUE_ARG);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        view.updateDisplay();
        // Clearing the splash's rendered flag makes it draw again for the new configuration before
        // the views are re-themed.
        view.getViewHolder().splash.setAlreadyRendered(false);
        view.reThemeViews();
    }

    @Override
    public void onStart() {
        ReportingUtils.leaveOpenScreenBreadcrumb(BREAD_CRUMB_NAME);
        super.onStart();

        // The back-pressed listener is registered on every start, which routes back presses to
        // onBackPressed below.
        registerBackPressedListener();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        hideActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateThemedView(container, inflater,
                R.layout.fragment_sync, android.R.style.Theme_Black_NoTitleBar, false);

        // Checked before the field is replaced, to tell a first view creation from a rebuilt one.
        boolean alreadyExists = this.view != null;

        view = new SyncFragmentView(this, root);
        if (!alreadyExists) {
            // Only the first view creation starts the flow. On a rebuilt view the activation is
            // already running, so the progress bar is shown instead of posting CHECK_ACTIVE_EVENT
            // a second time.
            mHandler.sendEmptyMessage(SyncActions.CHECK_ACTIVE_EVENT);
        } else {
            view.showProgressBar();
        }

        return view.getView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getPrireRoActivity() != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            // Listens for the system connectivity broadcast while resumed. It is paired with the
            // unregister call in onPause.
            getPrireRoActivity().registerReceiver(connectivityChangedReceiver, filter);

            if (getPrireRoActivity().getSupportActionBar() != null)
                getPrireRoActivity().getSupportActionBar().hide();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.getActivity() != null) {
            this.getActivity().unregisterReceiver(connectivityChangedReceiver);
            // The keyboard is hidden on pause only when neither the app lock nor the event lock is
            // enabled.
            if (!AppLockManager.getInstance().isLockEnabled() && !EventLockManager.getInstance().isLockEnabled()) {
                DeviceHelper.hideKeyboard(getActivity(), view.getView());
            }
        }
    }

    @Override
    public void onStop() {
        ReportingUtils.leaveCloseScreenBreadcrumb(BREAD_CRUMB_NAME);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Runs before the view is torn down, so an activation left half done is reported as
        // cancelled.
        checkIfTasksFinished();
        getPrireRoActivity().removeLoadingBackground();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        view.destroyView();
        mApp.unregisterActivityLifecycleCallbacks(activityStoppedListener);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(themeUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(beforeStartExecutedReceiver);
        super.onDestroy();
    }

    /**
     * Adds a ProcessActivationCanceledEvent only when a first-time load started but the core
     * documents never finished loading.
     */
    private void checkIfTasksFinished() {
        if (this.activationStarted && !this.activationFinished) {
            AnalyticManager.getInstance().add(new ProcessActivationCanceledEvent());
        }
    }

    /**
     * Stops the flow before leaving: queued actions are dropped and the handler is detached, so
     * results from tasks still running are ignored, while CLEAN_LOCKS still releases the loading
     * lock. It returns true to consume the back press.
     */
    @Override
    public boolean onBackPressed() {
        clearHandlerAndLocks();
        backToPreviousPage(this.getFragmentManager());
        return true;
    }

    /**
     * Order matters. Removing callbacks first drops pending actions, including a delayed COMPLETED
     * retry. Detaching next turns later messages into no-ops. CLEAN_LOCKS, sent last, is the one
     * action handled without a fragment, and its fall-through releases the lock and resets the
     * replicating flag.
     */
    protected void clearHandlerAndLocks() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.detach();
        mHandler.sendEmptyMessage(SyncActions.CLEAN_LOCKS);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Shows blocker number cpt as a non-cancelable dialog once an activity is visible. cpt must be
     * a valid index into blockers. The dialog passes it back to onBlockerAgreed, which chains to
     * the next blocker.
     */
    private void showBlockerDialog(int cpt) {
        AppHelper.INSTANCE.onActivityVisible(manager -> {
            BlockersInfo.Blocker blocker = blockers.get(cpt);
            Bundle args = new Bundle();
            args.putString("title", blocker.getTitle());
            args.putString("message", blocker.getMessage());
            args.putString("cancel_button_text", blocker.getCancelButtonText());
            args.putString("next_button_text", blocker.getNextButtonText());
            args.putInt("cpt", cpt);
            BlockerDialog blockerDialogFragment = new BlockerDialog();
            blockerDialogFragment.setArguments(args);
            blockerDialogFragment.setListener(this);
            blockerDialogFragment.setCancelable(false);
            blockerDialogFragment.show(manager, null);
        });
    }

    @Override
    public void onBlockerNotAgreed() {
        // Refusing any one blocker abandons the activation.
        mHandler.sendEmptyMessage(SyncActions.BACK_TO_PREVIOUS_PAGE);
    }

    @Override
    public void onBlockerAgreed(int counter) {
        // With three blockers, agreeing to index 0 shows 1 and agreeing to 1 shows 2. Agreeing to
        // index 2 sets agreedBlockers and reruns the whole checkCode with the same code.
        if (counter == this.blockers.size() - 1) {
            agreedBlockers = true;
            checkCode(actcode); //check again the code
        } else {
            showBlockerDialog(counter + 1);
        }
    }

    private void checkConnectionAndShowSnackbar() {
        if (!NetworkHelper.isOnline()) {
            // stringId only selects the text. An event whose initial load has completed gets
            // "connect_to_update"; any other state, including no active event, gets
            // "connect_to_finish_activation".
            int stringId;
            if (mApp.getActiveEvent() != null && mApp.getActiveEvent().isInitialLoadCompleted()) {
                stringId = 0;
            } else {
                stringId = 1;
            }

            // The snackbar is indefinite. It stays until hideConnectivitySnackbar dismisses it on
            // reconnection or when home loads.
            snackbar = Snackbar.make(view.getView(),
                    stringId != 0 ? TrHelper.getInstance().find("instantiation.connect_to_finish_activation") : TrHelper.getInstance().find("instantiation.connect_to_update"),
                    Snackbar.LENGTH_INDEFINITE);

            snackbar.show();
        }
    }

    private void hideConnectivitySnackbar() {
        if (snackbar != null)
            snackbar.dismiss();
    }

    /**
     * Checks that the code is long enough, finds its node, activates the event there
     * (showing one pop up per blocker when asked) and then loads the kickbacks.
     */
    protected void checkCode(String code) {
        actcode = code;
        // The reporting user name is derived from the code before validation, so even rejected
        // codes are attributed.
        ReportingUtils.setUsername(ReportingUtils.UserName.fromActivationCode(code));

        // Rejection picks its error code and text by login type, shows the dialog, builds the
        // failed login event, then returns to the previous page.
        if (this.actcode.length() <= MIN_POSSIBLE_CODE_LENGTH) {
            Integer errorCode;
            String errorText;

            if (isStandardPlusAuth()) {
                errorCode = 1175;
                errorText = "instantiation.activation_wrong_information";
            } else {
                errorCode = 1100;
                errorText = "instantiation.invalid_activation_code";
            }

            ErrorUiNotifier.showDialog(errorCode, errorText);
            trackAnalyticLoginEventFailed(errorCode);
            mHandler.sendEmptyMessage(SyncActions.BACK_TO_PREVIOUS_PAGE);
        } else {
            // The last of three chained tasks. It is defined first because the activation task's
            // success callback needs to reference it.
            final LoadKickbackTask kickback = new LoadKickbackTask() {
                private Date startKickbackTime;

                @Override
                protected void doInBackground() throws Exception {
                    // With instant activation allowed, the kickback load is skipped, and the task
                    // goes straight to onSuccess as if it had succeeded.
                    if (!mApp.getActiveEvent().isInstantActivationAllowed()) {
                        super.doInBackground();
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    startKickbackTime = new Date();
                }

                @Override
                protected void onSuccess() {
                    // EVENT_LOADING starts data loading for the now active event.
                    mHandler.sendEmptyMessage(SyncActions.EVENT_LOADING);
                    if (mApp.getActiveEvent() != null) {
                        mApp.getActiveEvent().setKickbacksLoaded(true);
                    }
                    replStart = new Date();
                    // Kickback time in whole seconds, truncated by integer division; for example,
                    // 4,700 ms gives 4.
                    kickbackDuration = (int) ((replStart.getTime() - startKickbackTime.getTime()) / 1000);
                    PrireRoLog.i(TAG, "Kickbacks took " + kickbackDuration + " secondes to load");
                }

                @Override
                protected void onError(Throwable e) {
                    super.onError(e);
                    PrireRoLog.e(TAG, "KickBacks were not loaded: 1184", e);
                    ErrorUiNotifier.showDialog(1184, "instantiation.activation_assistance");
                    // On kickback failure the just activated event is removed and the UI reset,
                    // instead of returning through BACK_TO_PREVIOUS_PAGE.
                    new RemoveEventTask.RemoveEventAndResetUiTask().safelyExecute(mApp.getActiveEvent());
                }
            };

            final ActivateByCodeTask activationTask = new ActivateByCodeTask() {

                // Time of the last progress bar update, used to throttle progress to at most one
                // update per second.
                long lastUiUpdateTime;

                @Override
                protected void onPreExecute() {
                    view.setLoadingText(TrHelper.getInstance().findBundled("instantiation.activating"));
                    view.showProgressBar();
                }

                @Override
                protected void onServiceError(BackEndTask.BackEndException e) {
                    // Logging is turned off before the base error handling runs.
                    // onEventLoadingError then clears the active event and goes back.
                    disableLogging();
                    super.onServiceError(e);
                    onEventLoadingError(e, "Error at activation on node");
                    trackAnalyticLoginEventFailed(e.getUiErrorCode());
                }

                @Override
                protected void onWorkflowError(Throwable e) {
                    super.onWorkflowError(e);
                    ErrorUiNotifier.showDialog(1140, "instantiation.activation_assistance");
                    onEventLoadingError(e, "Activation at node failed: 1140");
                    trackAnalyticLoginEventFailed(1140);
                }

                @Override
                protected void onBlockersReceived(BlockersInfo blockersInfo) {
                    // The blocker list is stored, and the dialogs are shown from the handler on
                    // the main thread.
                    blockers = blockersInfo.getBlockers();
                    mHandler.sendEmptyMessage(SyncActions.SHOW_BLOCKERS);
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    // Progress values arriving within one second of the last shown one are
                    // discarded, including a final one, so the bar can lag the real value.
                    if ((SystemClock.uptimeMillis() - lastUiUpdateTime) < TimeUnit.SECONDS.toMillis(1))
                        return;

                    lastUiUpdateTime = SystemClock.uptimeMillis();

                    Integer progress = values[0];
                    view.setProgress(progress);
                }

                @Override
                protected void onSuccess(final PrireRoEvent event) {
                    // The public-code flag is saved and the success login event built before the
                    // event itself is activated locally.
                    savePublicActivationFlagInMeDocumentEventually();
                    trackAnalyticLoginEventSuccess();

                    // A null event ends the chain silently: no kickback load and no EVENT_LOADING.
                    if (event != null) {
                        new ActivateEventTask() {

                            @Override
                            protected void onSuccess(Void result) {
                                super.onSuccess(result);

                                // The invitation flag from the arguments is set on the event only
                                // after local activation succeeds, just before the kickbacks load.
                                event.setIsInvitation(isInvitation());
                                kickback.setEvent(event);
                                kickback.execute();
                            }
                        }.execute(event);
                    }
                }
            };

            FindNodeTask nodeTask = new FindNodeTask() {

                // Overridden with an empty body, so the base class's pre-execute step does not run
                // for the node lookup.
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected void onServiceError(BackEndTask.BackEndException e) {
                    super.onServiceError(e);
                    // A service error goes back without a dialog from this class, unlike the
                    // workflow error below, which shows error 1105.
                    mHandler.sendEmptyMessage(SyncActions.BACK_TO_PREVIOUS_PAGE);
                    trackAnalyticLoginEventFailed(e.getUiErrorCode());
                }

                @Override
                protected void onWorkflowError(Throwable e) {
                    super.onWorkflowError(e);
                    PrireRoLog.e(TAG, "Unable to find node: 1105", e);
                    ErrorUiNotifier.showDialog(1105, "instantiation.activation_assistance");
                    mHandler.sendEmptyMessage(SyncActions.BACK_TO_PREVIOUS_PAGE);
                }

                @Override
                protected void onSuccess(NodeInfo nodeInfo) {
                    // The blocker agreement and the pax fields go with the node info into the
                    // activation task. On a first attempt agreedBlockers is false.
                    nodeInfo.setBlockersAgreed(agreedBlockers);
                    nodeInfo.setActivationPlus(new ActivationPlus(paxFieldLabel, paxFieldValue));
                    activationTask.execute(nodeInfo);
                }
            };

            // The node lookup takes the upper-cased code, so "abc12" is sent as "ABC12". It also
            // takes the Standard Plus flag as the string "true" or "false".
            nodeTask.execute(this.actcode.toUpperCase(Locale.ENGLISH), String.valueOf(isStandardPlusAuth()));
        }
    }

    @SuppressLint("CheckResult")
    private void savePublicActivationFlagInMeDocumentEventually() {
        // Runs at most once per public code, because the static field is nulled after the MeDoc is
        // updated and saved.
        if (publicActivationCode != null && !publicActivationCode.isEmpty()) {
            MeDoc.get().subscribe(meDocument -> {
                meDocument.setPublicAppCode(publicActivationCode);
                meDocument.saveAsync();

                publicActivationCode = null;
            });
        }
    }

    private void trackAnalyticLoginEventSuccess() {
        // Login analytics are built only for activations opened from the login screen. The type is
        // StandardPlus when either pax field is filled.
        if (isFromLoginScreen()) {
            new LoginEvent(isStandardPlusAuth() ? ActivationInfo.Type.StandardPlus : ActivationInfo.Type.Standard,
                    mApp.getAppBranding(), LoginProperty.State.Ok);
        }
    }

    private void trackAnalyticLoginEventFailed(Integer errorCode) {
        if (isFromLoginScreen()) {
            new LoginEvent(isStandardPlusAuth() ? ActivationInfo.Type.StandardPlus : ActivationInfo.Type.Standard,
                    mApp.getAppBranding(), LoginProperty.State.Ko, errorCode);
        }
    }

    private boolean isStandardPlusAuth() {
        // Both fields default to "", so a plain code activation returns false.
        return !paxFieldValue.isEmpty() || !paxFieldLabel.isEmpty();
    }

    /**
     * Used when a pending event already has its kickbacks loaded. Node lookup and kickbacks are
     * skipped, local activation runs, and EVENT_LOADING follows; errors go back to the previous
     * page.
     */
    protected void loadEvent(final PrireRoEvent event) {
        new ActivateEventTask() {

            @Override
            protected void onSuccess(Void result) {
                super.onSuccess(result);
                mHandler.sendEmptyMessage(SyncActions.EVENT_LOADING);
            }

            @Override
            protected void onServiceError(BackEndTask.BackEndException e) {
                super.onServiceError(e);
                mHandler.sendEmptyMessage(SyncActions.BACK_TO_PREVIOUS_PAGE);
            }

            @Override
            protected void onWorkflowError(Throwable e) {
                PrireRoLog.w(TAG, e);
                super.onWorkflowError(e);
                ErrorUiNotifier.showDialog(1480, "general.operation_failed");
                mHandler.sendEmptyMessage(SyncActions.BACK_TO_PREVIOUS_PAGE);
            }
        }.execute(event);
    }

    protected void cleanHomeSpotman() {
        if (getFragmentManager() == null) {
            return;
        }
        Fragment spotman = getFragmentManager().findFragmentByTag("spotman");
        Fragment home = getFragmentManager().findFragmentByTag("home");

        // Home is removed together with spotman only when a spotman fragment exists.
        if (spotman != null) {
            getFragmentManager().beginTransaction().remove(spotman).remove(home).commit();
        }
    }

    protected void reloadTheme() {
        // With no active event, no theme reload is started.
        if (mApp.getActiveEvent() == null) {
            return;
        }

        new ReloadThemeTask().execute();
    }

    /**
     * Starts loading the active event's data. Depending on whether the initial load completed and
     * whether instant activation is allowed, it runs initializeDataTask at once, starts the
     * replication-then-indexing path, or both. On the success and indexing-error paths
     * initializeDataTask is reached once.
     */
    protected void loadEventData() {
        final PrireRoEvent activeEvent = mApp.getActiveEvent();

        checkConnectionAndShowSnackbar();

        // Built up front but run only after every replication finishes. Its callbacks write the
        // stage timings and, unless instant activation is allowed, continue to initializeDataTask.
        final IndexAllViewsTask indexAllViewsTask = new IndexAllViewsTask() {

            private String processingDataText = TrHelper.getInstance().findBundled("general.processing_data");
            private Date endIndexingViews;

            @Override
            protected void onPreExecute() {
                replEnd = new Date();
                if (replStart != null) {
                    // Replication time in seconds, left null when replStart was never set, as on
                    // the loadEvent path.
                    replicationDuration = CouchTyper.toInt(replEnd.getTime() - replStart.getTime()) / 1000;
                }
            }

            @Override
            protected Void doInBackground(Void... pVoid) throws IOException, IllegalStateException {
                super.doInBackground(pVoid);
                // After the base task indexes the views, the event is marked as initially loaded
                // on the background thread. A later loadEventData for this event then skips
                // replication.
                mApp.getActiveEvent().setInitialLoadCompleted(true);
                MeDoc.getAndSaveAsync();
                return null;
            }

            @Override
            protected void onSuccess(Void result) {
                endIndexingViews = new Date();
                // Indexing time is measured from replEnd. For example, 12,900 ms gives 12 seconds.
                viewCalculationDuration = CouchTyper.toInt((endIndexingViews.getTime() - replEnd.getTime()) / 1000);
                PrireRoLog.i(TAG, "IndexAllViews took " + viewCalculationDuration + " secondes to load");
                saveActivationStatsDoc(activeEvent);
                // Only a successful indexing run flushes on-demand replication and starts the
                // changes feed here. The error path below skips this but still records stats and
                // continues.
                onReplicationAndViewCalculationFinished();
                if (!activeEvent.isInstantActivationAllowed()) {
                    initializeDataTask();
                }
            }

            @Override
            protected void onError(Throwable e) {
                PrireRoLog.e(TAG, "Unable to index all views: ", e);
                saveActivationStatsDoc(activeEvent);
                if (!activeEvent.isInstantActivationAllowed()) {
                    initializeDataTask();
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // values[0] and values[1] form the "done/total" text, and values[2] is the bar
                // position. Instant-activation events only log progress.
                String text = processingDataText + " " + values[0] + "/" + values[1];
                PrireRoLog.i(TAG, text);

                if (!activeEvent.isInstantActivationAllowed()) {
                    view.setLoadingText(text);
                    view.setProgress(values[2]);
                }
            }
        };

        // Data initialization starts immediately when the event was already loaded once, or when
        // instant activation lets the UI proceed while data still replicates.
        if (activeEvent.isInitialLoadCompleted() || (activeEvent.isInstantActivationAllowed())) {
            initializeDataTask();
        }

        // Only a first-time load replicates. activationStarted marks it so abandoning the screen
        // can be reported as cancelled.
        if (!activeEvent.isInitialLoadCompleted()) {
            activationStarted = true;
            serviceManager.addServiceConnectedCallBack(new ReplicationServicesCallBack() {
                @Override
                public void onServiceConnected() {
                    final String simpleName = SyncFragment.class.getSimpleName();
                    PrireRoLog.i(TAG, "Replication service started. Waiting for the end of replication.");

                    serviceManager.getReplicatorsStatus().addListener(simpleName, new ReplicatorsStatusListener() {

                        private final Handler uiHandler = new Handler(Looper.getMainLooper());

                        private String downloadingDataText = TrHelper.getInstance().findBundled("general.downloading_data");

                        @Override
                        public void onAllReplicationsFinished() {
                            // The listener removes itself first, so later replication rounds do
                            // not run indexing again.
                            serviceManager.getReplicatorsStatus().removeListener(simpleName);

                            // The event image path is computed on an io thread, after which the
                            // MeDoc is saved. Errors are only logged and do not stop indexing.
                            Completable.fromAction(activeEvent::calculateEventImageFilePath)
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(MeDoc::getAndSaveAsync,
                                            Timber::v);

                            indexAllViewsTask.execute();
                        }

                        @Override
                        public void onPersistentReplicationError(Throwable error, ReplStreamType streamType) {
                            String message = "Unable to perform initial replication of " + activeEvent.getEventId() + " (" + streamType + "): " + error;

                            ReportingUtils.leaveBreadcrumb(message);

                            // A persistent replication error aborts the activation: it logs, goes
                            // back, clears the active event, then shows error 1602.
                            onEventLoadingError(error, message);

                            ErrorUiNotifier.showDialog(1602, "instantiation.activation_assistance");
                        }

                        @Override
                        public void onProgressChanged(int current, int total) {
                            // Guards the division below when nothing is to be replicated.
                            if (total == 0)
                                return;

                            String message = downloadingDataText + " " + current + "/" + total;
                            PrireRoLog.i(TAG, message);

                            if (!activeEvent.isInstantActivationAllowed()) {
                                // Update the views on the main thread
                                uiHandler.post(() -> {
                                    view.setLoadingText(message);
                                    // Scales download progress into 0..80 with integer math. For
                                    // example, 3 of 7 documents gives 80*3/7 = 34, and 7 of 7
                                    // gives 80.
                                    view.setProgress((int) (DOCS_LOADING_MAX_VALUE * current / total));
                                });
                            }
                        }
                    });
                }
            });
        }

    }

    /**
     * Records one ActivationStats document in the event database with the owner, activation id,
     * stage durations, snapshot use, network class and backgrounding flag. Missing durations stay
     * null.
     */
    private void saveActivationStatsDoc(PrireRoEvent activeEvent) {
        activationStats = new ActivationStats();

        activationStats.fpOwner = activeEvent.getPersonId();
        activationStats.eventUuid = activeEvent.getActivationUuid();
        activationStats.setDurations(kickbackDuration, replicationDuration, viewCalculationDuration);
        activationStats.dbSnapshot = activeEvent.getBootstrapConfig() != null && activeEvent.getBootstrapConfig().getDbSnapshot() != null;
        activationStats.networkType = NetworkHelper.getNetworkClass();
        activationStats.appWasBackgrounded = appWasBackgrounded;

        activeEvent.getEventDatabase().createAsync(activationStats);
    }

    private void onReplicationAndViewCalculationFinished() {
        setGlobalMappings();
        // Once the first load and indexing are done, on-demand replication is flushed and the
        // changes feed started, before the rest of the app is notified.
        serviceManager.flushReplication(ReplStreamType.ON_DEMAND);
        serviceManager.startChangesFeed();
        mHandler.sendEmptyMessage(SyncActions.COMPLETED_REPLICATION_AND_VIEW_CALCULATION);

        // Local broadcast through the application context, so it does not depend on this
        // fragment's activity.
        LocalBroadcastManager.getInstance(mApp)
                .sendBroadcast(new InAppNotificationIntent("event_data_replicated_and_calculated"));

        // Clear the activation RxCache
        RxCache.Activation.evict().subscribe(
                () -> Timber.i("Online-Only RxCache cleaned"),
                e -> Timber.e(e, "Unable to clean RxCache")
        );
    }

    @SuppressLint("CheckResult")
    protected void loadHome() {
        // The offline snackbar belongs to this screen and is dismissed before home replaces it.
        hideConnectivitySnackbar();
        ConfigDocument.FunctionalityConfig config = mApp.getActiveEvent().getConfigDoc().getHomeConfig();

        // A configured home launcher builds home from its data source; otherwise, or when the
        // launcher fails, selectHomeFragment picks a fixed nav document.
        if (config != null && config.getEnabled()) {
            getPrireRoActivity().registerForHomeConfigChanges(config.getDataSource().getReloadTriggers());

            final SyncFragment fragment = this;
            SourceLoader.forDataSource(config.getDataSource(), "home")
                    .load(new TypeReference<Map<String, Object>>() {
                    }) // from here we got the raw map (the launcher)
                    .subscribeOn(Schedulers.io())
                    .map(options -> {
                        // When the launcher names a document id, its options are laid over that
                        // stored document, so launcher keys win. For example, stored {title: A,
                        // color: red} plus {_id: x, title: B} gives {title: B, color: red, _id:
                        // x}.
                        String id = CouchTyper.toString(options.get("_id"));
                        if (id.isEmpty()) {
                            return options;
                        }
                        PrireRoDatabase db = mApp.getActiveEvent().getEventDatabase();
                        Map<String, Object> existing = new HashMap<>();
                        try {
                            existing = db.get(Map.class, id);
                        } catch (DatabaseOperationException e) {
                            Timber.w(e, "DatabaseOperationException during loading of home-launcher");
                        }
                        existing.putAll(options);
                        return existing;
                    })
                    .subscribeOn(Schedulers.computation())
                    .map(map -> ObjectMapperFactory.getObjectMapper().convertValue(map, NavDoc.class))
                    .compose(RxCache.Activation.readCacheIfFail("home"))
                    .subscribe(
                            // this is the success callback
                            fragment::openHomeFragment,
                            // this is the error callback
                            error -> {
                                PrireRoLog.e(TAG, "Unable to executes appscript home launcher", error);
                                fragment.selectHomeFragment();
                            });

        } else {
            selectHomeFragment();
        }
    }

    /**
     * Opens the launcher-built home. The NavFragment is created right away, and the transaction
     * waits for a visible activity.
     */
    private void openHomeFragment(NavDoc navDoc) {
        ReportingUtils.leaveBreadcrumb("opening screen " + navDoc.getBreadcrumbName());
        final NavFragment fragment = NavFragment.createNavFragment(navDoc);
        fragment.setOwnToolbar(false);
        AppHelper.INSTANCE.onActivityVisible(manager -> {
            onHomeFragmentLoaded(fragment, manager);
        });
    }

    private void selectHomeFragment() {
        // Events with a home blocks configuration use "nav_home"; all others use "nav_home1".
        if (mApp.getActiveEvent().getEventManifest().getHomeBlocksConfig() != null) {
            loadHomeDocAndShowHomeFragment("nav_home");
        } else {
            loadHomeDocAndShowHomeFragment("nav_home1");
        }
    }

    protected void loadHomeDocAndShowHomeFragment(String nodeId) {
        // A null id is ignored, so no home is shown and the flow stays on this screen.
        if (nodeId == null) {
            return;
        }
        final SyncFragment fragment = this;

        // The nav document is read from the event database and turned into a NavFragment off the
        // main thread. A missing document ends the activation with error 1601.
        mApp.getActiveEvent().getRxDatabase()
                .getR(NavDoc.class, nodeId)
                .observeOn(Schedulers.computation())
                .map(NavFragment::createNavFragment)
                .doOnSuccess(navFragment -> navFragment.setOwnToolbar(false))
                .subscribe(
                        // this is the success callback
                        navFragment -> AppHelper.INSTANCE.onActivityVisible(manager -> {
                            fragment.onHomeFragmentLoaded(navFragment, manager);
                        }),
                        // this is the error callback
                        e -> fragment.reportEventLoadingError(e, "Home doc is missing in the db")
                );
    }

    protected void onHomeFragmentLoaded(NavFragment navFragment, FragmentManager manager) {
        SpotManNavFragment spotManNavFragment = new SpotManNavFragment();
        // Replaces this fragment with home and spotman in one transaction, committed at once so
        // they exist before the navigation update and the start-with function below. Allowing
        // state loss lets it run after state has been saved.
        manager.beginTransaction()
                .remove(this)
                .add(R.id.home_container, navFragment, "home")
                .add(R.id.menu_container, spotManNavFragment, "spotman")
                .commitNowAllowingStateLoss();

        // The new spotman fragment is published on the application for other screens to reach.
        mApp.setSpotManNavFragment(spotManNavFragment);

        BottomNavUtils.onNavigationUpdated(manager);
        try {
            FragmentHelper.clearFragmentsBackStack(manager, "new event loading");
        } catch (Exception e) {
            PrireRoLog.w(TAG, "Unable to pop stack on loading home screen.", e);
        }

        String startWith = mApp.getActiveEvent().getStartWith();

        // The start-with URI is rendered through Mustache and run against the home fragment, but
        // only for events with an activation flow.
        if (mApp.getActiveEvent().getEventManifest().getActivationFlow() != null && !Strings.isNullOrEmpty(startWith)) {
            startWith = MustacheHelper.execute(startWith, new RenderValues());
            PrireRoUri.parse(startWith).getFunction().execute(navFragment);
        }

        // A nav URI restored earlier is replayed once on top of home and then cleared, and the
        // last nav URI is reset for the new event.
        if (mApp.getLastRestoredNavFragmentUri() != null) {
            NavEventsUtils.runAction(mApp.getLastRestoredNavFragmentUri(), new RenderValues());
            mApp.setLastRestoredNavFragmentUri(null);
        }
        mApp.setLastNavFragmentUri(null);

        EventHelper.informActiveEvent(mApp.getActiveEvent());
        // Home is shown, so the handler is detached and the loading lock released through
        // CLEAN_LOCKS.
        clearHandlerAndLocks();
    }

    protected void reportEventLoadingError(Throwable error, String message) {
        // ", 1601" is appended to the logged message, and the dialog uses the no-retry assistance
        // text.
        onEventLoadingError(error, message + ", 1601");
        ErrorUiNotifier.showDialog(1601, "instantiation.activation_assistance_noretry");
    }

    protected void onEventLoadingError(Throwable e, String message) {
        PrireRoLog.e(TAG, "Unable to load event data: " + message, e);
        ReportingUtils.logHandledException(e, message);
        mHandler.sendEmptyMessage(SyncActions.BACK_TO_PREVIOUS_PAGE);
        // The active event is cleared right after BACK_TO_PREVIOUS_PAGE is posted. Since the
        // handler runs later on the main thread, the event is already null when the page changes.
        mApp.setActiveEvent(null);
    }

    protected void setGlobalMappings() {
        RenderValues.addGlobalMappings();
    }

    /**
     * Copies the server auth key, private key and person id from the active event into its
     * activated person and sets it back. If either is null, it only logs a warning.
     */
    private void setActivatedPaxInfo() {
        PrireRoEvent activeEvent = mApp.getActiveEvent();
        if (activeEvent != null && activeEvent.getActivatedPerson() != null) {
            ActivatedPerson activatedPerson = activeEvent.getActivatedPerson();
            activatedPerson.setServerAuthKey(activeEvent.getServerAuthKey());
            activatedPerson.setPrivateKey(activeEvent.getPrivateKey());
            activatedPerson.setId(mApp.getActiveEvent().getPersonId());
            activeEvent.setActivatedPerson(activatedPerson);
        } else {
            Timber.w("Active event or ActivatedPerson data are NULL!");
        }
    }

    public void backToPreviousPage(FragmentManager manager) {
        // Outside the login flow, a user who already has events or accounts returns to the event
        // list; otherwise the login screen reopens with the code and pax value filled in.
        if (!isFromLoginScreen() && MeDoc.getCachedMeDocument().hasEventsOrAccounts()) {
            EventListFragment frag = new EventListFragment();
            manager.beginTransaction().remove(SyncFragment.this).add(R.id.fullscreen_container, frag, "events").commit();
        } else {
            FragmentHelper.displayLoginFragmentWithBundle(manager, createExtraActivationBundle());
        }
    }

    /**
     * Only the code and the pax value are passed back; the pax label is not.
     */
    private Bundle createExtraActivationBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(ACTCODE_ARG, actcode);
        bundle.putString(PAX_FIELD_VALUE_ARG, paxFieldValue);
        return bundle;
    }

    public boolean isFromLoginScreen() {
        return getArguments() != null && getArguments().getBoolean(OPEN_FROM_LOGIN_SCREEN_ARG);
    }

    public boolean isInvitation() {
        return getArguments() != null && getArguments().getBoolean(IS_INVITATION);
    }

    /**
     * Runs the next before-start action once an activity is visible. If the app lock is enabled
     * but not yet set, the set-lock screen is shown first, and the action runs when it is
     * dismissed.
     */
    public void safelyExecuteBeforeStartNav() {
        AppHelper.INSTANCE.onActivityVisible(manager -> {
            if (AppLockManager.getInstance().isLockEnabled() && !AppLockManager.getInstance().isLockSet()) {
                AppLockManager.getInstance().fetchLockCommand(LockCommand.SHOW_SET_LOCK, manager);
                AppLockManager.getInstance().registerSetLockDismissedListener(this::executeBeforeStartNav);
            } else {
                executeBeforeStartNav();
            }
        });
    }

    /**
     * Runs one before-start action per call. When none remain, or the event has no activation
     * flow, it marks the before-starts as done, which COMPLETED waits for.
     */
    private void executeBeforeStartNav() {
        if (mApp.getActiveEvent() == null) {
            return;
        }
        if (mApp.getActiveEvent().getEventManifest().getActivationFlow() != null
                && (mApp.getActiveEvent().getBeforeStarts() != null) && !mApp.getActiveEvent().getBeforeStarts().isEmpty()) {
            // Reset to false while actions remain, so COMPLETED keeps retrying until an empty list
            // sets it back to true.
            mApp.getActiveEvent().setBeforeStartExecuted(false);
            // The action is removed from the event's list before it runs, so each one runs only
            // once.
            String action = mApp.getActiveEvent().getBeforeStarts().remove(0);
            action = MustacheHelper.execute(action, new RenderValues());
            PrireRoUri prireRoUri = PrireRoUri.parse(action, true);
            PrireRoFunction function = prireRoUri.getFunction();

            function.execute(this);
            // Actions without UI broadcast "before_start_executed" at once, which runs the next
            // one. For others, the next step waits until something else sends that broadcast.
            if (function.isBeforeStartFunctionWithoutUi()) {
                Intent intent = new Intent("before_start_executed");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        } else {
            mApp.getActiveEvent().setBeforeStartExecuted(true);
        }
    }

    @SuppressLint("CheckResult")
    private Completable initializeDataTask() {
        WebSocketManager.getInstance().openIfEnabled();

        if (!mApp.getActiveEvent().isInitialLoadCompleted()) {
            // On a first load, all nav documents are fetched as well.
            new FetchAllNavsTask().execute();
        }

        final SyncFragment fragment = this;
        Completable completable = initializeGlobalEventData();
        completable.subscribe(
                () -> AppHelper.INSTANCE.onActivityVisible(manager -> {
                    // The changes feed starts here only for events already loaded. On a first load
                    // it is started by onReplicationAndViewCalculationFinished.
                    if (mApp.getActiveEvent().isInitialLoadCompleted()) {
                        serviceManager.startChangesFeed();
                    }

                    serviceManager.startDirectoryServiceInquirer();

                    fragment.activationFinished = true;

                    // Activation stats exist only if saveActivationStatsDoc ran earlier, so the
                    // process event is added only after a first-time load.
                    if (fragment.activationStats != null) {
                        AnalyticManager.getInstance().add(new ProcessActivationEvent(fragment.activationStats));
                    }

                    AnalyticManager.getInstance().add(new UsageEvent());

                    mHandler.sendEmptyMessage(SyncActions.COMPLETED);
                }),
                e -> fragment.reportEventLoadingError(e, "Impossible to load mandatory docs")
        );

        return completable;
    }

    /**
     * Reads each core document once into the active event, and collects a Completable per
     * document. The merged Completable fails on the first mandatory error.
     */
    private Completable initializeGlobalEventData() {
        final PrireRoEvent spotmeevent = mApp.getActiveEvent();
        final RxDatabase rxDatabase = spotmeevent.getRxDatabase();

        List<Completable> completables = new ArrayList<>();

        // Each Single has two subscribers: one stores the document on the event, and the
        // Completable added to the list signals completion to the merge.
        final Single<SpotManNavDoc> spotManNavSingle = rxDatabase.getR(SpotManNavDoc.class, "nav_spotman");
        spotManNavSingle.subscribe(spotmeevent::setSpotManDoc, Timber::e);
        completables.add(spotManNavSingle.toCompletable());

        final Single<BottomNavDoc> bottomNavSingle = rxDatabase.getR(BottomNavDoc.class, "nav_navigation_bar");
        bottomNavSingle.subscribe(spotmeevent::setBottomNavDoc,
                e -> Timber.i("Bottom nav is not configured for this event"));
        // A missing bottom navigation document does not fail the merge; the event then has no
        // bottom nav.
        completables.add(bottomNavSingle.toCompletable()
                .onErrorComplete());

        Single<Map> tra = rxDatabase.getR(Map.class, "i18n");
        tra.subscribe(spotmeevent::setTranslationDocument, Timber::e);
        completables.add(tra.toCompletable());

        Single<ConfigDocument> conf = rxDatabase.getR(ConfigDocument.class, "config");
        conf.subscribe(doc -> {
            spotmeevent.setConfigDoc(doc);
            serviceManager.loadConfigDocument(doc);
        }, Timber::e);
        completables.add(conf.toCompletable());

        Single<Map> activatedPersonSingle = rxDatabase.getR(Map.class, mApp.getActiveEvent().getPersonId());
        // The activated person document also fills the app-scripts person context, including the
        // event's server auth key.
        activatedPersonSingle.subscribe(doc -> {
            ActivatedPerson activatedPerson = ActivatedPerson.newInstance(doc);
            AsActPax.setProperties(activatedPerson.mapRepresentation());
            AsActPax.addProperty("auth_key", mApp.getActiveEvent().getServerAuthKey());
            spotmeevent.setActivatedPerson(activatedPerson);
        }, Timber::e);
        completables.add(activatedPersonSingle.toCompletable());

        Single<EventDocument> eventDoc = rxDatabase.getR(EventDocument.class, mApp.getActiveEvent().getEventId());
        eventDoc.subscribe(doc -> {
            spotmeevent.setEventDoc(doc);
            spotmeevent.setParentEvent(doc.getParentEvent());
            spotmeevent.setCategoryId(doc.getCategoryId());

            MeDoc.getAndSaveAsync();
        }, e -> PrireRoLog.e(TAG, "event document not found for event: " + mApp.getActiveEvent().getEventId()));
        // The event document is optional. Its absence is logged, and the merge still completes.
        completables.add(eventDoc.toCompletable().onErrorComplete());

        // The settings, app-scripts and person-extensions documents are required only when the
        // manifest or AppScripts enables them.
        if (mApp.getActiveEvent().getEventManifest().getContextSettings() != null) {
            Single<Map> settingsDocument = rxDatabase.getR(Map.class, "settings");
            settingsDocument.subscribe(doc -> {
                SettingsDocument settingsDoc = SettingsDocument.newInstance(doc);
                mApp.getActiveEvent().setSettingsDocument(settingsDoc);
                RenderValues.addGlobalMapping("settings", settingsDoc.asMap());
            }, e -> PrireRoLog.e(TAG, "Unable to get the settings document"));
            completables.add(settingsDocument.toCompletable());
        }

        if (AppScripts.INSTANCE.appScriptsEnabled()) {
            Single<Map> appScriptsDocument = rxDatabase.getR(Map.class, "appscripts");
            appScriptsDocument.subscribe(AppScripts.INSTANCE::setSources,
                    e -> PrireRoLog.e(TAG, "Unable to read/initialize app-scripts doc", e));
            completables.add(appScriptsDocument.toCompletable());
        }

        // check if we added activated persons extensions to the manifest
        if (mApp.getActiveEvent().getEventManifest().getContextActivatedPersonExtensions() != null) {
            Single<ActivatedPersonExtensions> extensions = rxDatabase.getR(ActivatedPersonExtensions.class, "activatedperson_extensions");
            extensions.subscribe(doc -> {
                ActivatedPersonExtensionsHelper.updateActivatedPersonExtensionsAndRegisterListeners(doc.getDsValues());
            }, Timber::e);
            completables.add(extensions.toCompletable());
        }

        // Completes only when every collected Completable completes; any error not suppressed by
        // onErrorComplete fails it.
        return Completable.merge(completables);
    }

    /**
     * Static so that tasks finishing after a fragment has gone can still post actions. Those
     * actions are dropped unless a fragment is attached.
     */
    private static class SyncHandler extends Handler {

        /**
         * Loading lock acquired at EVENT_LOADING and released when a flow ends or a new load
         * begins.
         */
        private DeviceHelper.DataLoadingLock eventLoadingLock;

        private SyncFragment sync;
        private final ServiceManager serviceManager = ServiceManager.getInstance();

        private void attach(SyncFragment fragment) {
            this.sync = fragment;
        }

        private void detach() {
            this.sync = null;
        }

        /**
         * Every posted action lands here on the main thread. Actions that end in return skip the
         * tail of this method. BACK_TO_PREVIOUS_PAGE, COMPLETED (once before-starts are done) and
         * CLEAN_LOCKS end in break and fall through, which releases the loading lock and clears the
         * new-event-replicating flag.
         */
        @Override
        public void handleMessage(Message msg) {
            // from returns null for numbers that match no SyncActions value.
            SyncActions action = SyncActions.from(msg.what);

            // CLEAN_LOCKS is handled even when no fragment is attached
            if (sync == null && action != SyncActions.CLEAN_LOCKS) {
                PrireRoLog.w(TAG, "Got message " + action + " when no Sync UI is available");
                return;
            }

            switch (action) {
                case CHECK_ACTIVE_EVENT:
                    PrireRoLog.v(TAG, "<<<< Message received >>>> Checking for the activated event");

                    String code = null;

                    // A pending event with a non-empty code takes precedence over the actcode
                    // argument.
                    if (sync.pendingEvent != null && !TextUtils.isEmpty(sync.pendingEvent.getActcode())) {
                        code = sync.pendingEvent.getActcode();
                    } else if (sync.actcode != null) {
                        code = sync.actcode;
                    }

                    // A pending event whose kickbacks are already loaded skips the node lookup and
                    // activation entirely.
                    if (sync.pendingEvent != null && sync.pendingEvent.isKickbacksLoaded()) {
                        sync.loadEvent(sync.pendingEvent);
                    } else if (code != null) {
                        sync.checkCode(code);
                    } else {
                        PrireRoLog.e(TAG, "No event neither activation code provided. Nothing to activate!");
                        mHandler.sendEmptyMessage(SyncActions.BACK_TO_PREVIOUS_PAGE);
                    }

                    return;

                case BACK_TO_PREVIOUS_PAGE:
                    PrireRoLog.v(TAG, "<<<< Message received >>>> Move to code prompt");
                    // The fragment is kept in a local before detaching, so the deferred navigation
                    // can still reach it while other messages are ignored.
                    final SyncFragment previous = sync;
                    detach();
                    AppHelper.INSTANCE.onActivityVisible(manager -> previous.backToPreviousPage(manager));
                    break;

                case SHOW_BLOCKERS:
                    PrireRoLog.v(TAG, "<<<< Message received >>>> Showing blocker");
                    // Blockers are shown from the first one, and the chain continues through
                    // onBlockerAgreed.
                    if (sync.blockers != null)
                        sync.showBlockerDialog(0);
                    return;

                case EVENT_LOADING:
                    // The pending event has been consumed, so a later CHECK_ACTIVE_EVENT on this
                    // instance falls back to the code.
                    sync.pendingEvent = null;
                    sync.reloadTheme();
                    PrireRoLog.v(TAG, "<<<< Message received >>>> Event is loading");
                    sync.setGlobalMappings();
                    sync.setActivatedPaxInfo();

                    // Any lock from an earlier load is released before a new one is taken, so
                    // repeated EVENT_LOADING messages don't hold two locks.
                    if (eventLoadingLock != null) {
                        eventLoadingLock.releaseIfHeld();
                    }

                    eventLoadingLock = DeviceHelper.getLock(mApp.getApplicationContext(), "EventLoading");

                    // The replicating flag and service wake-up come before loadEventData, which
                    // waits for the replication service.
                    serviceManager.setNewEventReplicating(true);
                    serviceManager.wakeup();
                    DeviceStatus.updateDeviceStatusDocument();


                    // Before-start actions begin here, alongside data loading. COMPLETED later
                    // waits for them to finish.
                    sync.safelyExecuteBeforeStartNav();
                    // Sponsors start only when the event theme's default section has a "sponsors"
                    // entry.
                    if (mThemeHelper.getEventTheme().getDefault().get("sponsors") != null) {
                        sync.view.startSponsors();
                    }

                    PrireRoEvent activeEvent = mApp.getActiveEvent();
                    sync.isDbSnapshotAvaialbe = activeEvent.getBootstrapConfig() == null || activeEvent.getBootstrapConfig().getDbSnapshot() == null ? false : true;
                    // Copies the active event's identifiers and node URL into the static AsEvent
                    // and AsNode contexts before data loading starts.
                    AsEvent.eid = activeEvent.getEventId();
                    AsEvent.appeid = PrireRoApi.getEventLocalDatabaseKey(activeEvent);
                    AsEvent.uuid = activeEvent.getActivationUuid();
                    AsEvent.pid = activeEvent.getPersonId();
                    AsEvent.actcode = activeEvent.getActcode();
                    AsEvent.shortcode = activeEvent.getShortCode();
                    AsNode.setNodeInfo(PrireRoApi.getNodeApiEventUrl(activeEvent), activeEvent.getNodeDbUuid());

                    sync.loadEventData();

                    return;

                case COMPLETED:
                    // The flag is cleared and the lock released as soon as COMPLETED arrives, even
                    // when it must then wait for before-starts.
                    serviceManager.setNewEventReplicating(false);
                    eventLoadingLock.releaseIfHeld();

                    activeEvent = mApp.getActiveEvent();

                    if (activeEvent != null) {
                        // While before-starts are pending, COMPLETED is re-posted every two
                        // seconds until the event is marked as executed.
                        if (!activeEvent.isBeforeStartExecuted()) {
                            sendEmptyMessageDelayed(SyncActions.COMPLETED, TimeUnit.SECONDS.toMillis(2));
                            PrireRoLog.v(TAG, "<<<< Message received >>>> completed. Still Waiting ... for completing of 'before starts'");
                            return;
                        }
                        PrireRoLog.v(TAG, "<<<< Message received >>>> Load homescreen. activity: " + sync.getPrireRoActivity());
                        // Home loads only when the fragment still has an activity. In either case
                        // the message falls through to the cleanup at the end.
                        if (sync.getPrireRoActivity() != null) {
                            sync.loadHome();
                        }
                    } else {
                        // With no active event left, the activation ends with the loading error,
                        // which also goes back to the previous page.
                        sync.reportEventLoadingError(new IllegalStateException("No active event. Unable to finish activation."), "Unexpected situation occurred!");
                    }

                    break;

                // Only logged. Moving to home is left to COMPLETED.
                case COMPLETED_REPLICATION_AND_VIEW_CALCULATION:
                    PrireRoLog.e(TAG, "Initial loading and views' calculation is completed - offline mode is ON");
                    return;

                case CLEAN_LOCKS:
                    break;
            }

            // Shared cleanup for the actions that break out of the switch: the replicating flag is
            // cleared and any held loading lock is released.
            this.serviceManager.setNewEventReplicating(false);
            if (eventLoadingLock != null)
                eventLoadingLock.releaseIfHeld();
        }

        /**
         * Sends the enum's numeric value, which from turns back into the action in handleMessage.
         */
        void sendEmptyMessage(SyncActions action) {
            sendEmptyMessage(action.value);
        }

        public void sendEmptyMessageDelayed(SyncActions action, long delay) {
            sendEmptyMessageDelayed(action.value, delay);
        }
    }

    /**
     * Actions carried in Message.what. The numbers are not contiguous, and from matches them by
     * value rather than by position.
     */
    private enum SyncActions {
        CHECK_ACTIVE_EVENT(1),
        BACK_TO_PREVIOUS_PAGE(3),
        SHOW_BLOCKERS(4),
        EVENT_LOADING(6),
        COMPLETED(7),
        COMPLETED_REPLICATION_AND_VIEW_CALCULATION(8),

        CLEAN_LOCKS(9);

        public int value;

        SyncActions(int pValue) {
            this.value = pValue;
        }

        /**
         * Linear search over the values; any unmatched number gives null.
         */
        public static SyncActions from(int value) {
            for (SyncActions action : SyncActions.values()) {
                if (action.value == value) return action;
            }

            return null;
        }
    }
}
