package com.prirero.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.intents.PrireRoIntent;
import com.prirero.android.intents.ResetAppLockIntent;
import com.prirero.android.intents.ResetEventLockIntent;
import com.prirero.android.lock.app.handler.AppLockHandler;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.lock.event.handler.EventLockHandler;
import com.prirero.android.lock.event.managers.EventLockManager;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.notification.inapp.data.InAppNotificationView;
import com.prirero.android.utils.HomeReloadReceiver;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.ReloadTriggers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import dagger.android.AndroidInjection;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.support.HasSupportFragmentInjector;

/**
 * The only activity: the launcher, and the target of the app's notifications. It holds the
 * containers that the screens are put in, runs the {@code prirero://} functions that the app
 * broadcasts, and adds the first screen.
 */
public class PrireRoActivity extends AppCompatActivity implements HasSupportFragmentInjector {
    private static final String TAG = PrireRoActivity.class.getSimpleName();
    /**
     * Action of the local broadcasts that functionReceiver handles; the intent carries the target
     * either as a serialized map under target_object or as a string under target.
     */
    public static final String EXECUTE_PRIRERO_FUNCTION = "com.prirero.android.EXECUTE_PRIRERO_FUNCTION";
    /**
     * Action of the local broadcast that closes the navigation drawer; the intent needs no extras.
     */
    public static final String CLOSE_NAV_DRAWER = "PrireRo#CloseNavDrawer";

    /**
     * True between onResume and onPause of this activity; being static, it is shared by all
     * instances and can be read without an activity reference.
     */
    public static boolean mIsAppForeground;

    /**
     * Set by AndroidInjection.inject at the start of onCreate and handed out by
     * supportFragmentInjector, so this activity's fragments can be injected.
     */
    @Inject
    DispatchingAndroidInjector<Fragment> fragmentDispatchingAndroidInjector;

    /**
     * Kept in registration order without duplicates; onBackPressed walks it from the end.
     */
    private final List<BackPressedListener> backPressedListeners = new ArrayList<>();
    private Toolbar mainToolbar;
    private DrawerLayout drawerLayout;
    /**
     * Non-null only while a home reload receiver is registered; registerForHomeConfigChanges
     * replaces it and unregisterFromHomeConfigChanges clears it.
     */
    private HomeReloadReceiver homeReloadReceiver;

    /**
     * Returning true consumes the back press, which stops the remaining listeners and the default
     * handling.
     */
    public interface BackPressedListener {
        boolean onBackPressed();
    }

    /** Runs a broadcast {@code prirero://} target on the fragment on top. */
    private final BroadcastReceiver functionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A target_object extra wins over the target string when both are present.
            PrireRoUri uri = intent.hasExtra("target_object")
                    ? PrireRoUri.parse((Map) intent.getSerializableExtra("target_object"))
                    : PrireRoUri.parse(intent.getStringExtra("target"));
            // The function gets whatever getTopFragment finds, which is null when none of the
            // searched containers holds a fragment.
            uri.getFunction().execute(getTopFragment());
        }
    };

    private final BroadcastReceiver closeNavDrawerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            closeNavDrawer();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection comes before super.onCreate, so the fragment injector is set before
        // super.onCreate restores any saved fragments.
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainToolbar = findViewById(R.id.main_toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        // mainToolbar has to be found before setSupportActionBar and themeViews below, which both
        // use it.
        setSupportActionBar(mainToolbar);

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        // Registered here and unregistered only in onDestroy, so these receivers stay active while
        // the activity is stopped.
        broadcasts.registerReceiver(functionReceiver, new IntentFilter(EXECUTE_PRIRERO_FUNCTION));
        broadcasts.registerReceiver(closeNavDrawerReceiver, new IntentFilter(CLOSE_NAV_DRAWER));

        themeViews();
        // A recreated activity (rotation, process death) had its link handled when it was first made.
        if (savedInstanceState == null) {
            addFirstScreen();
            handleLink(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent rather than the one that
        // first started the activity.
        setIntent(intent);
        handleLink(intent);
    }

    /** The lock reset links ({@code <scheme>://resetAppLock?token=...}, {@code resetLock}). */
    private void handleLink(Intent intent) {
        if ("com.prirero.android.notification".equals(intent.getAction())) {
            // A tapped notification (NotificationHelper): its URLs and app script run in the event it is for.
            // Only the app's own notifications carry a PendingIntent that this app created; another app can't make one.
            PendingIntent sender = intent.getParcelableExtra("notification_sender");
            if (sender == null || !getPackageName().equals(sender.getCreatorPackage())) {
                return;
            }
            PrireRoEvent active = PrireRoApplication.getInstance().getActiveEvent();
            String eventId = intent.getStringExtra("event_id");
            // By Java's precedence this reads active == null || (eventId != null && mismatch): a
            // notification with no event_id still runs when some event is active, while one for
            // event B when A is active, or any notification when no event is active, is dropped.
            if (active == null || eventId != null && !eventId.equals(active.getEventId())) {
                PrireRoLog.w(TAG, "Notification for event " + eventId + ", which is not the active one");
                return;
            }
            // The notification's URLs run before its app script.
            com.prirero.android.helpers.NavEventsUtils.runActions(intent.getStringArrayListExtra("notification_urls"));
            Object appScript = intent.getSerializableExtra("app_script");
            if (appScript != null) {
                com.prirero.android.helpers.NotificationHelper.getInstance().runAppScript((com.prirero.android.models.AppScriptInfo) appScript);
            }
            // A notification intent never reaches the link handling below.
            return;
        }
        PrireRoIntent link = new PrireRoIntent(intent);
        if (!link.isValid()) {
            // Intents that PrireRoIntent reports as invalid end here without effect.
            return;
        }
        if (link.getPrireRoIntentType() == PrireRoIntent.PrireRoIntentType.RESET_APP_LOCK) {
            AppLockManager.getInstance().resetLockCode(new ResetAppLockIntent(intent), getSupportFragmentManager());
        } else if (link.getPrireRoIntentType() == PrireRoIntent.PrireRoIntentType.RESET_EVENT_LOCK) {
            EventLockManager.getInstance().resetLockCode(new ResetEventLockIntent(intent), getSupportFragmentManager());
        } else if (link.getPrireRoIntentType() == PrireRoIntent.PrireRoIntentType.ACTIVATION) {
            // <scheme>://act?CODE: the code is all after "?", as in scanned links and form replies.
            SyncFragment.startSyncFragmentWithActCode(intent.getData().getEncodedQuery(),
                    com.prirero.android.fragments.sync.data.SyncParams.INSTANCE.openedFromEventList(false).isAnInvitation(false));
        } else if (link.getPrireRoIntentType() == PrireRoIntent.PrireRoIntentType.INVITATION) {
            // <scheme>://invite?email=...&invitationToken=...: as a scanned invitation, the account's events.
            String email = intent.getData().getQueryParameter("email");
            String token = intent.getData().getQueryParameter("invitationToken");
            // A link missing either parameter is ignored.
            if (email != null && token != null) {
                // Stores the account from the link in MeDoc, then shows the event list; observeOn
                // moves the fragment transaction to the main thread, and a failure is only logged,
                // leaving the current screen in place.
                MeDoc.get().flatMapCompletable(meDoc -> meDoc.storeEmailAccount(email, token))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(() -> FragmentHelper.displayEventListFragment(getSupportFragmentManager()),
                                e -> PrireRoLog.w(TAG, e));
            }
        } else if (link.getPrireRoIntentType() == PrireRoIntent.PrireRoIntentType.PASSWORD_RECOVERY) {
            // <scheme>://password-reset?token=...: the account's new password form.
            Fragment reset = new com.prirero.android.activation.accountlogin.resetpassword.ActivationAccountResetPasswordFragment();
            Bundle arguments = new Bundle();
            // Uri.getQueryParameter gives null when the link has no token, and that null is what
            // the fragment receives.
            arguments.putString("token", intent.getData().getQueryParameter("token"));
            reset.setArguments(arguments);
            // Off the back stack: saving the new password clears it, then shows the login page from this page.
            getSupportFragmentManager().beginTransaction().add(R.id.sync_container, reset, "account_login_reset_fragment").commit();
        }
    }

    /** An installed event opens on its home, else the event list when there are events or accounts, else the landing page. */
    private void addFirstScreen() {
        MeDoc meDoc;
        try {
            // At a fresh start no load has filled MeDoc's cache yet: read the stored document.
            meDoc = MeDoc.get().blockingGet();
        } catch (RuntimeException e) {
            // Any runtime failure of the read counts as having no stored document, so the login
            // fragment is shown below.
            meDoc = null;
        }
        PrireRoEvent lastEvent = meDoc == null ? null : meDoc.getLastEvent();
        if (lastEvent != null) {
            SyncFragment.startSyncFragmentWithPendingEvent(lastEvent);
        } else if (meDoc != null && meDoc.hasEventsOrAccounts()) {
            FragmentHelper.displayEventListFragment(getSupportFragmentManager());
        } else {
            FragmentHelper.displayLoginFragment(getSupportFragmentManager());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called after super.onStart, while onStop calls both lock handlers before super.onStop,
        // so the handlers always act while the activity is still started.
        AppLockHandler.getInstance().onActivityStarted(getSupportFragmentManager());
    }

    @Override
    protected void onStop() {
        AppLockHandler.getInstance().onActivityStopped();
        EventLockHandler.getInstance().onActivityStopped();
        super.onStop();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        AppLockHandler.getInstance().onMultiWindowModeChanged(getSupportFragmentManager());
    }

    /** Results of the other apps started with request code 27083 (browser, share, settings...). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both lock handlers get every result, whatever its request code; nothing is filtered
        // here.
        AppLockHandler.getInstance().onActivityResult(requestCode, resultCode);
        EventLockHandler.getInstance().onActivityResult(requestCode, resultCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsAppForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsAppForeground = false;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        broadcasts.unregisterReceiver(functionReceiver);
        broadcasts.unregisterReceiver(closeNavDrawerReceiver);
        // Does nothing when no home reload receiver is registered.
        unregisterFromHomeConfigChanges();
        super.onDestroy();
    }

    @Override
    public AndroidInjector<Fragment> supportFragmentInjector() {
        return fragmentDispatchingAndroidInjector;
    }

    public void registerBackPressedListener(BackPressedListener listener) {
        // A listener that is already present is not added again and keeps its original place in
        // the order.
        if (!backPressedListeners.contains(listener)) {
            backPressedListeners.add(listener);
        }
    }

    public void removeBackPressedListener(BackPressedListener listener) {
        // Removing a listener that was never registered does nothing.
        backPressedListeners.remove(listener);
    }

    /** The listener registered last hears the back key first; the first that handles it ends it. */
    @Override
    public void onBackPressed() {
        // An open drawer takes the back press before any listener is asked.
        if (isNavDrawerOpen()) {
            closeNavDrawer();
            return;
        }
        // Example: with A registered and then B, B is asked first; if B returns false, A is asked;
        // if both return false, the default back handling runs.
        for (int i = backPressedListeners.size() - 1; i >= 0; i--) {
            if (backPressedListeners.get(i).onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    public void themeViews() {
        // The toolbar takes the default section of the current event theme.
        themeViews(ThemeHelper.getInstance().getEventTheme().getDefault());
    }

    public void themeViews(JsonNode navTheme) {
        Themer.themeToolbar("navigation_bar", mainToolbar, navTheme);
        Themer.themeToolbarTexts(mainToolbar, navTheme);
    }

    public void setNavBackground() {
        Themer.themeBackgroundView("background", findViewById(R.id.main_layout),
                ThemeHelper.getInstance().getEventTheme().getDefault());
    }

    /** The event's loading background behind the sync screen. */
    public void addLoadingBackground() {
        Themer.themeBackgroundView("loading", findViewById(R.id.sync_container),
                ThemeHelper.getInstance().getEventTheme().getDefault());
    }

    public void removeLoadingBackground() {
        // Clearing the background undoes addLoadingBackground.
        findViewById(R.id.sync_container).setBackground(null);
    }

    public Toolbar getMainToolbar() {
        return mainToolbar;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /** Large screens (layout-sw600dp) show the menu beside the navs, in no drawer. */
    public void closeNavDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    public boolean isNavDrawerOpen() {
        // False when the layout has no drawer.
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /** The view of the full-screen fragment, if one is shown. */
    public View getFullscreenView() {
        Fragment fullscreen = getSupportFragmentManager().findFragmentById(R.id.fullscreen_container);
        // Null both when fullscreen_container is empty and when its fragment has no view yet.
        return fullscreen == null ? null : fullscreen.getView();
    }

    /** Adds an in-app notification bottom sheet over the screen. */
    public InAppNotificationView addInAppNotificationViewToMainLayout() {
        ViewGroup container = findViewById(R.id.notification_container);
        // Inflated with attachToRoot false so the container supplies the layout params, then added
        // by hand.
        ViewGroup sheet = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.in_app_notification, container, false);
        container.addView(sheet);
        // BottomSheetBehavior.from throws unless the sheet's layout params carry a
        // BottomSheetBehavior in a CoordinatorLayout; each call adds one more sheet, and none is
        // removed here.
        return new InAppNotificationView(sheet, BottomSheetBehavior.from((View) sheet));
    }

    /** The home nav is reloaded when a document of its reload triggers changes. */
    public void registerForHomeConfigChanges(ReloadTriggers reloadTriggers) {
        // The old receiver is removed first, so at most one home reload receiver is registered at
        // a time.
        unregisterFromHomeConfigChanges();
        homeReloadReceiver = new HomeReloadReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(homeReloadReceiver, new AppReloadFilter(reloadTriggers));
    }

    public void unregisterFromHomeConfigChanges() {
        if (homeReloadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(homeReloadReceiver);
            homeReloadReceiver = null;
        }
    }

    private Fragment getTopFragment() {
        FragmentManager manager = getSupportFragmentManager();
        // Search order: the fragment under the tag FragmentHelper reports as top, then
        // fullscreen_container, then home_container, then sync_container; the first non-null wins.
        String tag = FragmentHelper.getTopFragmentTag(manager);
        Fragment top = tag == null ? null : manager.findFragmentByTag(tag);
        if (top == null) {
            top = manager.findFragmentById(R.id.fullscreen_container);
        }
        if (top == null) {
            top = manager.findFragmentById(R.id.home_container);
        }
        if (top == null) {
            top = manager.findFragmentById(R.id.sync_container);
        }
        PrireRoLog.d(TAG, "Running function on " + top);
        return top;
    }
}
