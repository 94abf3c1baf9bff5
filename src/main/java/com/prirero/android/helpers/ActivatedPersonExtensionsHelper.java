/*
 * Loads each named data source as an activated person extension and publishes its data to
 * RenderValues and AsActPax under the source's name, then keeps it current by reloading whenever
 * one of that source's reload triggers is broadcast.
 * updateActivatedPersonExtensionsAndRegisterListeners does the first load and registers one
 * receiver per source with LocalBroadcastManager. Each receiver is also kept in a shared static
 * list so that clearListeners can unregister them all. The first load and every reload both go
 * through loadSource, so data is published the same way each time.
 */
package com.prirero.android.helpers;

import android.content.BroadcastReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.appreload.receivers.delayed.SimpleDelayedAppReloadReceiver;
import com.prirero.android.appscripts.core.context.AsActPax;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivatedPersonExtensionsHelper {

    protected static final ServiceManager mSmgr = ServiceManager.getInstance();
    /**
     * Static and shared across calls; receivers leave this list only through clearListeners.
     */
    protected static List<BroadcastReceiver> singleDsUpdateReceivers = new ArrayList<>();
    protected final ObjectMapper mMapper = ObjectMapperFactory.getObjectMapper();

    public static void updateActivatedPersonExtensionsAndRegisterListeners(Map<String, DataSource> datasources) {
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(PrireRoApplication.getInstance());

        for (Map.Entry<String, DataSource> datasource: datasources.entrySet()) {
            final String name = datasource.getKey();
            final DataSource dataSource = datasource.getValue();
            // Each loader is built once, with the path "activatedPersonExtension/" plus the map
            // key (key "address" gives "activatedPersonExtension/address"), and is reused by that
            // source's receiver.
            SourceLoader sourceLoader = SourceLoader.forDataSource(dataSource, "activatedPersonExtension/" + name);

            loadSource(name, sourceLoader, dataSource.isRawResponse());

            // name, sourceLoader and dataSource are fixed for this iteration, so each receiver
            // reloads only its own source.
            SimpleDelayedAppReloadReceiver rcv = new SimpleDelayedAppReloadReceiver() {
                @Override
                protected void onReloadTriggered() {
                    loadSource(name, sourceLoader, dataSource.isRawResponse());
                }
            };

            singleDsUpdateReceivers.add(rcv);
            mgr.registerReceiver(rcv, new AppReloadFilter(dataSource.getReloadTriggers()));
        }
    }

    protected static void loadSource(final String extensionName, SourceLoader sourceLoader, final boolean rawResponse) {
        sourceLoader.loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> data) {
                // A null or empty result makes this call publish nothing.
                if (data != null && !data.isEmpty()) {
                    // A raw response is a list of wrapper maps, so only each element's "rows"
                    // value is published and elements without "rows" are skipped; otherwise the
                    // whole list is published as is.
                    if (rawResponse) {
                        for (Map<String, Object> element : data) {
                            if (element.containsKey("rows")){
                                RenderValues.addActivatedPersonExtensionMapping(extensionName, element.get("rows"));
                                AsActPax.addActivatedPersonExtensionProperty(extensionName, element.get("rows"));
                            }
                        }
                    } else {
                        RenderValues.addActivatedPersonExtensionMapping(extensionName, data);
                        AsActPax.addActivatedPersonExtensionProperty(extensionName, data);
                    }
                }
            }
        });
    }

    public static void clearListeners() {
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(PrireRoApplication.getInstance());
        for (BroadcastReceiver rcv: singleDsUpdateReceivers) {
            mgr.unregisterReceiver(rcv);
        }
        // Emptying the list after unregistering lets a later update start from no receivers.
        singleDsUpdateReceivers.clear();
    }
}
