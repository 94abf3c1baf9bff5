/*
 * Exposes UI operations to AppScripts code: checking and fetching navigation fragments, sharing
 * text or cached files, dispatching URLs or nav events, creating alert dialogs, opening a Custom
 * Tab browser and showing in-app messages. The navigation methods all query the app's JS fragment
 * manager by tag. When no manager is available they fall back to false, or to a nav adapter
 * initialised with null. Adapters for AsNav and AsAlertDialog come from the JS engine and are set
 * up through their adaptee before being returned to script. Work that runs nav actions is pushed
 * onto the AppScripts worker rather than the calling thread.
 */
package com.prirero.android.appscripts.core.context;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.core.JsObjectAdapter;
import com.prirero.android.appscripts.core.context.ui.AsAlertDialog;
import com.prirero.android.appscripts.core.context.ui.AsNav;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.notification.inapp.InAppNotificationDispatcherImpl;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.NativeObject;

/**
 * Bridge for AppScripts UI related methods
 */
public class AsUi extends JsAwareObject {

    private static final long serialVersionUID = 9153048783583437987L;
    private static final String TAG = AsUi.class.getSimpleName();

    /**
     * Check if nav is added
     *
     * @param navKey Nav key
     *
     * @return <tt>true</tt> if added to nav container
     */
    public boolean isNavAdded(final String navKey) {
        // The JS fragment manager can be null, and each nav query handles that by reporting the
        // nav as absent rather than throwing.
        final FragmentManager fragmentManager = getApp().getJsFragmentManager();
        if (fragmentManager == null) {
            return false;
        } else {
            final Fragment frag = fragmentManager.findFragmentByTag(navKey);
            return null != frag;
        }
    }

    /**
     * Check if nav is displayed
     *
     * @param navKey Nav key
     *
     * @return <tt>true</tt> if displayed
     */
    public boolean isNavDisplayed(final String navKey) {
        final FragmentManager fragmentManager = getApp().getJsFragmentManager();
        if (fragmentManager == null) {
            return false;
        } else {
            final Fragment frag = fragmentManager.findFragmentByTag(navKey);
            final Fragment topFrag = fragmentManager.findFragmentById(R.id.fullscreen_container);

            // A nav counts as displayed only if it is visible and either nothing occupies the
            // fullscreen container or it is that fullscreen fragment. For example, a visible nav
            // with another fragment in fullscreen_container yields false.
            return null != frag && frag.isVisible() && (topFrag == null || frag.equals(topFrag));
        }
    }

    /**
     * Get navigation object
     *
     * @param navKey Navigation key
     *
     * @return Nav view
     *
     */
    public
    @NonNull
    JsObjectAdapter<AsNav> getNav(final String navKey) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // The adapter is created up front, so a result is returned even when no NavFragment
        // matches. In that case, or when the tag names a non-NavFragment, initialize receives
        // null.
        final JsObjectAdapter<AsNav> result = getJsEngine().newObject(AsNav.class);
        final FragmentManager fragmentManager = getApp().getJsFragmentManager();
        NavFragment nav = null;
        if (fragmentManager != null) {
            final Fragment frag = fragmentManager.findFragmentByTag(navKey);
            if (frag instanceof NavFragment) {
                nav = (NavFragment) frag;
            }
        }
        AsNav jsNav = result.getAdaptee();
        jsNav.initialize(nav);
        return result;
    }

    /**
     * Share text
     *
     * @param text          Text to share
     * @param ignoredConfig Sharing parameters (will be ignored)
     */
    @Deprecated
    @SuppressWarnings("unused")
    public void shareText(String text, Map ignoredConfig) {
        final Intent share = new Intent();

        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.setType("text/plain"); // mime-type

        // The activity is started from the application object rather than an activity, which
        // Android requires to carry FLAG_ACTIVITY_NEW_TASK.
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final PrireRoApplication prireRoApp = getApp();
        prireRoApp.startActivity(share);
    }

    /**
     * Share binary file
     *
     * @param cachedUrl     Cached URL
     * @param ignoredConfig Sharing parameters (will be ignored)
     */
    @Deprecated
    @SuppressWarnings("unused")
    public void shareBinary(String cachedUrl, Map ignoredConfig) throws IOException {
        final Intent share = new Intent();

        share.setAction(Intent.ACTION_SEND);
        // The cached URL is first resolved to its local cached file, then turned into a URI that
        // the receiving app can read.
        share.putExtra(Intent.EXTRA_STREAM,
                FileHelper.getUriFromFile(
                        UrlCacher.getCachedFile(cachedUrl)));
        // setFlags replaces every existing flag, so it must come before the addFlags call below;
        // in the reverse order FLAG_ACTIVITY_NEW_TASK would be wiped.
        share.setFlags(FileHelper.getReadPermissionFlags());
        share.setType("image/*");

        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final PrireRoApplication prireRoApp = getApp();
        prireRoApp.startActivity(share);
    }

    /**
     * Dispatch the URL
     *
     * @param obj can be one of two formats
     *            1. String containing a URI
     *            2. map describing a nav event
     */
    @SuppressWarnings("unused")
    public void dispatchURL(final Object obj) {
        // A String is run as an action URI with empty render values. Any other object is converted
        // by Jackson into a HashMap and run as a nav event.
        executeAppScriptsWorkers(() -> {
            if (obj instanceof String) {
                NavEventsUtils.runAction(CouchTyper.toString(obj), new RenderValues());
            } else {
                NavEventsUtils.runEvent(ObjectMapperFactory.getObjectMapper().convertValue(obj, HashMap.class));
            }
        });
    }

    /**
     * Create alert
     *
     * @param dialogSettings Alert settings
     *
     * @return Alert object
     */
    @SuppressWarnings("unused")
    public JsObjectAdapter<AsAlertDialog> alert(final Map dialogSettings) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // The dialog is configured from the settings before the adapter is handed back, so script
        // receives a ready dialog object.
        final JsObjectAdapter<AsAlertDialog> result = getJsEngine().newObject(AsAlertDialog.class);
        AsAlertDialog dialog = result.getAdaptee();
        dialog.initializeDialog(dialogSettings);
        return result;
    }

    /**
     * Opens a System Browser Window
     *
     * @param obj String with URL or Object with url property
     */
    public void presentSystemBrowser(final Object obj) {
        // Without a JS activity context the call returns silently and no browser is opened.
        if (PrireRoApplication.getInstance().getJsActivityContext() == null) {
            return;
        }

        // Accepts either a plain URL string or a map whose "url" entry holds it.
        String url = obj instanceof String ? CouchTyper.toString(obj) : CouchTyper.toString(CouchTyper.toMap(obj).get("url"));

        Integer toolbarColor = null;
        // The toolbar colour comes from the default event theme's navigation_bar.background_color.
        // When either node is missing, the builder keeps its own default colour.
        JsonNode navBar = ThemeHelper.getInstance().getEventTheme().getDefault().get("navigation_bar");
        if (navBar != null && navBar.get("background_color") != null) {
            toolbarColor = ThemeHelper.getInstance().parseColor(
                    navBar.get("background_color").asText());
        }

        CustomTabsIntent.Builder builder =
                new CustomTabsIntent.Builder();

        if (toolbarColor != null) {
            builder.setToolbarColor(toolbarColor);
        }

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.intent.setData(Uri.parse(url));

        // When the app is visible the tab is launched from the current activity for a result.
        // Otherwise it is started from the application as a new task.
        if (getApp().isVisible()) {
            // 27083 is the custom tabs request code
            getApp().getCurrentActivity().startActivityForResult(customTabsIntent.intent, 27083);
        } else {
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApp().startActivity(customTabsIntent.intent);
        }
    }

    /**
     * Shows in-app message popup panel
     *
     * @param config message configuration
     */
    @SuppressWarnings("unused")
    public void showInAppMessage(final Object config) {
        // The config must be a Rhino NativeObject; any other type causes a ClassCastException.
        InAppNotificationDispatcherImpl.INSTANCE.dispatch((NativeObject) config);
    }
}
