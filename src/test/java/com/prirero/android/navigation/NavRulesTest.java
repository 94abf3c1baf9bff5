/*
 * Checks, under Robolectric, the rules the navigation runs on. PrireRoUri turns a string, or a map
 * of method and params, into a PrireRoFunction chosen by its authority. NavEventsUtils fills row
 * values into a target and posts it as a local broadcast. Name lookups for row types, decorations,
 * toolbar items and nav types fall back to a default. Further tests bind a session row, check that
 * a sync row's inflater keeps no hold on its view, and check that a typed load with no active
 * event ends in an error.
 */
package com.prirero.android.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.NavFragmentType;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.functions.EmptyFunction;
import com.prirero.android.functions.OpenNavFunction;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.functions.SystemFunction;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.models.ToolbarItem;
import com.prirero.android.models.navdoc.RowRenderType;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.ui.inflaters.Session2RowInflater;
import com.prirero.android.ui.inflaters.SpotmanProfileRowInflater;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.ui.inflaters.rowinfo.Session2RowInfo;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.observers.TestObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the navigation jobs rest on: URI parsing, function selection, target rendering. */
@RunWith(RobolectricTestRunner.class)
public class NavRulesTest {

    @Test
    public void uriGivesMethodAndJsonParamsInBothForms() {
        // The query is a JSON object placed directly after '?', not key=value pairs. Its "_id"
        // becomes a function parameter; the extra "x" is not asserted on.
        PrireRoUri uri = PrireRoUri.parse("prirero://opennav?{\"_id\":\"nav_list\",\"x\":1}");
        assertEquals("prirero", uri.getScheme());
        assertEquals("opennav", uri.getAuthority());
        PrireRoFunction function = uri.getFunction();
        assertTrue(function instanceof OpenNavFunction);
        assertEquals("nav_list", function.getParameters().get("_id"));

        // The map form carries the same data under "method" (the authority) and "params" (the
        // parameter map), and must give the same function type.
        Map<String, Object> raw = new HashMap<>();
        raw.put("method", "opennav");
        Map<String, Object> params = new HashMap<>();
        params.put("_id", "nav_home1");
        raw.put("params", params);
        PrireRoFunction fromMap = PrireRoUri.parse(raw).getFunction();
        assertTrue(fromMap instanceof OpenNavFunction);
        assertEquals("nav_home1", fromMap.getParameters().get("_id"));
    }

    @Test
    public void eachFunctionTypeMapsToItsHandlerAndUnknownOnesToEmptyFunction() {
        for (PrireRoFunction.PrireRoFunctionType type : PrireRoFunction.PrireRoFunctionType.values()) {
            if (type.getStringValue().isEmpty()) {
                continue;
            }
            PrireRoFunction function = PrireRoUri.parse("prirero://" + type.getStringValue()).getFunction();
            // The parsed function's own URI must carry the type's string as its authority. Both
            // sides are lowercased so a camel-case name still matches.
            assertEquals(type.name(), type.getStringValue().toLowerCase(),
                    function.getUri().getAuthority().toLowerCase());
            assertTrue(type.name() + " gave " + function.getClass(), !(function instanceof EmptyFunction));
        }
        // Case does not matter: closeLastNav is written in camel case.
        assertTrue(!(PrireRoUri.parse("prirero://closelastnav").getFunction() instanceof EmptyFunction));
        // Fallbacks: an unknown prirero authority gives EmptyFunction, a URI with another scheme
        // goes to SystemFunction, and a string with no scheme at all gives EmptyFunction.
        assertTrue(PrireRoUri.parse("prirero://nosuchfunction").getFunction() instanceof EmptyFunction);
        assertTrue(PrireRoUri.parse("https://example.com/page").getFunction() instanceof SystemFunction);
        assertTrue(PrireRoUri.parse("no scheme").getFunction() instanceof EmptyFunction);
    }

    @Test
    public void targetsAreRenderedWithTheRowValuesBeforeTheyAreBroadcast() {
        Context app = PrireRoApplication.getInstance();
        List<Intent> sent = new ArrayList<>();
        // Records every intent posted on the function-running action, in the order it is
        // delivered, so the assertions can tell the two calls apart.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.prirero.android.EXECUTE_PRIRERO_FUNCTION"));
        // runAction replaces "{{_id}}" inside the nested _ds_ctx with the render value, so
        // {"pid":"{{_id}}"} is sent as {"pid":"p1"}.
        RenderValues values = new RenderValues();
        values.put("_id", "p1");
        NavEventsUtils.runAction("prirero://opennav?{\"_id\":\"nav_person\",\"_ds_ctx\":{\"pid\":\"{{_id}}\"}}", values);
        // runEvent takes a raw method map rather than a string, so its intent carries the map
        // under "target_object" and no "target" string.
        HashMap<String, Object> object = new HashMap<>();
        object.put("method", "closeLastNav");
        NavEventsUtils.runEvent(object);
        // Queued work is run before counting, so both intents have reached the receiver by the
        // time the list is read.
        NavApp.idle();

        // Exactly two intents, in call order: first the rendered string target, then the map.
        assertEquals(2, sent.size());
        assertEquals("prirero://opennav?{\"_id\":\"nav_person\",\"_ds_ctx\":{\"pid\":\"p1\"}}", sent.get(0).getStringExtra("target"));
        assertNull(sent.get(1).getStringExtra("target"));
        assertEquals(object, sent.get(1).getSerializableExtra("target_object"));
    }

    @Test
    public void rowTypesDecorationsAndToolbarItemsAreChosenByTheirNamesInAnyCase() {
        // Lookup ignores case and, as the first case shows, a trailing "_nav" suffix. An unknown
        // name or null falls back to the plain Row type.
        assertEquals(RowRenderType.PersonRow, RowRenderType.fromString("personrow_nav"));
        assertEquals(RowRenderType.PersonRow, RowRenderType.fromString("PERSONROW"));
        assertEquals(RowRenderType.RegularSession2Row, RowRenderType.fromString("RegularSession2Row"));
        assertEquals(RowRenderType.Row, RowRenderType.fromString("no_such_row"));
        assertEquals(RowRenderType.Row, RowRenderType.fromString(null));
        // Both profile rows bind through the side menu's profile inflater, each with its own layout.
        assertTrue(RowRenderType.ProfileNewRow.createInflater(null) instanceof SpotmanProfileRowInflater);
        // A null argument is enough here because only the inflater's class is checked.
        assertTrue(RowRenderType.TrackSession2Row.createInflater(null) instanceof Session2RowInflater);

        // "sticky" maps to PlainDecoration. Unknown toolbar and nav type names fall back to
        // Unknown and UNKNOWN rather than failing.
        assertEquals(NavFragment.DecorationType.GroupedDecoration, NavFragment.DecorationType.fromString("Grouped"));
        assertEquals(NavFragment.DecorationType.PlainDecoration, NavFragment.DecorationType.fromString("sticky"));
        assertEquals(ToolbarItem.ToolbarItemType.SegmentedControl, ToolbarItem.ToolbarItemType.fromString("segmented_control"));
        assertEquals(ToolbarItem.ToolbarItemType.Unknown, ToolbarItem.ToolbarItemType.fromString("slider"));
        assertEquals(NavFragmentType.UNKNOWN, NavFragmentType.fromString("no_such_nav"));
    }

    @Test
    public void aSessionRowWhoseRegisteredTextIsFalseShowsNoCheckmark() {
        // Binds a session row against the row_nav_session2 layout. Because registered is a String,
        // the text "false" must count as not registered and leave the checkmark GONE.
        Session2RowInflater inflater = new Session2RowInflater();
        Session2RowInflater.SessionRowViewHolder holder = inflater.createViewHolder(
                LayoutInflater.from(PrireRoApplication.getInstance()).inflate(R.layout.row_nav_session2, null));
        Session2RowInfo row = new Session2RowInfo();
        row.registered = "false";
        inflater.setupViews(holder, row);
        assertEquals(View.GONE, holder.checkmark.getVisibility());
    }

    @Test
    public void aSyncRowLetsItsViewGoOnceTheRowIsDropped() {
        // The view is referenced only by this local and, below, a weak reference. Once the local
        // is nulled, only a reference held through the sync row's inflater could keep it
        // reachable.
        View view = new View(PrireRoApplication.getInstance());
        RowRenderType.SyncRow.createInflater(null).setupViews(new BaseRowInflater.BaseRowViewHolder(view), new BaseRowInfo());
        WeakReference<View> row = new WeakReference<>(view);
        view = null;
        // System.gc() is a request, not a guarantee, so it is retried up to ten times, stopping as
        // soon as the view is collected.
        for (int i = 0; i < 10 && row.get() != null; i++) {
            System.gc();
        }
        assertNull(row.get());
    }

    @Test
    public void typedLoadWithNoActiveEventFailsInsteadOfWaiting() throws Exception {
        // Precondition: the application has no active event, which is the case the load must fail
        // on.
        assertNull(PrireRoApplication.getInstance().getActiveEvent());
        // NavApp.doc builds the data source map from single-quoted JSON, and Jackson converts that
        // map into a DataSource.
        DataSource ds = ObjectMapperFactory.getObjectMapper().convertValue(
                NavApp.doc("{'type':'couch','source':{'design_doc':'sample','view':'persons'}}"), DataSource.class);
        TestObserver<Map<String, Object>> result = SourceLoader.forDataSource(ds, "nav_list")
                .load(new TypeReference<Map<String, Object>>() {}).test();
        // The condition returns null, not false, until a value or an error has arrived, and true
        // after that. The 10000 bound keeps a load that hangs from blocking the test.
        NavApp.await("an answer", 10000, () -> result.valueCount() + result.errorCount() > 0 ? true : null);
        // The load must end in exactly one error instead of waiting for an event.
        assertEquals(1, result.errorCount());
    }
}
