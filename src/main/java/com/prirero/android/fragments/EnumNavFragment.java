/*
 * Renders an enum nav document, with its headers and elements, through EnumFragmentView. Its
 * reload triggers add the data-source triggers of every header and element to the base triggers
 * for the document itself. Changes reported by the app reload receiver are routed by fragment
 * kind. The home fragment (id "nav_home1") fetches its document again from the event database on a
 * background task and then rebuilds the view. Other enum fragments only rebuild their views. In
 * dual-pane mode, the home fragment asks for the options menu to be rebuilt on resume and on
 * pause.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.delayed.DelayedAppReloadReceiver;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.navdoc.EnumNavDoc;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.ui.views.EnumFragmentView;
import com.prirero.android.utils.ReloadTriggers;

import java.util.HashMap;
import java.util.List;

public class EnumNavFragment extends NavFragment<EnumNavDoc, EnumFragmentView> {
    protected static final String TAG = "EnumNavFragment";

    /**
     * Created in onCreateView; the notify and document-change paths call setupViews on it, so they
     * depend on onCreateView having run.
     */
    protected EnumFragmentView mView;
    protected final PrireRoApplication mApp = PrireRoApplication.getInstance();

    protected boolean mDualColumn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows the action bar at creation time, but only when one is available.
        if (getActionBar() != null) getActionBar().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_enum_nav);

        mView = new EnumFragmentView(this, getNavDoc(), rootView);
        mView.setupViews();

        return mView.getView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // invalidateOptionsMenu makes the activity rebuild its options menu. It is called here and
        // again in onPause, so the menu follows the home fragment as it appears and disappears.
        if(isEnumHomeFragment() && mApp.isDualPanes()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(isEnumHomeFragment() && mApp.isDualPanes()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    protected ReloadTriggers getReloadTriggers() {

        // Without a nav document, only the base triggers are returned.
        ReloadTriggers triggers = super.getReloadTriggers(); // gets reload trigger for current navdoc
        if(getNavDoc()==null) return triggers;

        // add triggers from all header and nav-elements in this enum nav, since all of them will
        // be shown on the screen, we need to also add the nav associates with them
        for (NavDoc headerNavDoc : getNavDoc().getHeaders()) {
            // Headers that have no data source add no triggers; elements are handled the same way
            // below.
            DataSource headerDataSource = headerNavDoc.getDataSource();
            if (headerDataSource != null)
                triggers.addAll(headerDataSource.getReloadTriggers());
        }

        for (NavDoc elementNavDoc : getNavDoc().getElements()) {
            DataSource elementDataSource = elementNavDoc.getDataSource();
            if (elementDataSource != null)
                triggers.addAll(elementDataSource.getReloadTriggers());
        }

        return triggers;
    }

    @Override
    protected void onReloadTriggered() {
        // nothing to do here
    }

/* DUAL PANE RELATED STUFF **************************************************************************************************/

    protected boolean isEnumHomeFragment() {
        // A missing nav document means this is not the home fragment. The id comparison ignores
        // case, so "NAV_HOME1" matches as well.
        if(getNavDoc()==null) return false;
        return "nav_home1".equalsIgnoreCase(getNavDoc().getId());
    }


/* RELOAD FRAGMENT TRIGGERS **************************************************************************************************/

    @NonNull
    @Override
    protected BaseAppReloadReceiver getAppReloadReceiver() {
        // The receiver forwards both of its callbacks to this fragment's own methods, which decide
        // how much to rebuild.
        return new DelayedAppReloadReceiver() {
            @Override
            protected void onNotify() {
                EnumNavFragment.this.onNotify();
            }

            @Override
            protected void onDocumentChanged(List<HashMap<String, Object>> changedDocs) {
                EnumNavFragment.this.onDocumentChanged(changedDocs);
            }
        };
    }

    /**
     * The contents of changedDocs are not examined; any reported change starts the reload.
     */
    protected void onDocumentChanged(List<HashMap<String, Object>> changedDocs) {
        // if change in app document occurred and we're in enum home fragment, reload everything
        if(isEnumHomeFragment()) new EnumNavReloader().execute(); // for home fragment reload all (nav header & nav elements)
        else mView.setupViews(); //for other enum fragments reload only nav elements
    }

    /**
     * Rebuilds from the nav document that the view already holds.
     */
    protected void onNotify() {
        mView.setupViews(); // only setupViews without reloading the doc
    }

    /**
     * Fetches a fresh EnumNavDoc for the current id on a background thread and stores it in doc.
     * onSuccess then passes that doc to both the fragment and the view before the views are
     * rebuilt.
     */
    protected class EnumNavReloader extends SimpleTask {
        protected EnumNavDoc doc;

        @Override
        protected void doInBackground() throws Exception {
            String docId = getNavDoc().getId();
            if(docId == null) return;

            doc = mApp.getActiveEvent().getEventDatabase().get(EnumNavDoc.class, docId);
        }

        @Override
        protected void onSuccess() {
            // The fragment and the view each keep their own reference to the nav document, so both
            // are updated before setupViews runs.
            EnumNavFragment.this.setNavDoc(doc);
            mView.setNavDoc(doc);
            mView.setupViews();
        }
    }
}
