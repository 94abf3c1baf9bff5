/*
 * Makes sure a set of documents (theme, replsettings, settings and the event document named by the
 * event id) is present in the event's local database. The task blocks until all of them have been
 * handled. setEvent must be called before execution, because onPreExecute adds the event id.
 * doInBackground merges these ids into the event's kickback set and handles each id on a fixed
 * thread pool. The document is read locally first; if that read fails it is fetched from the
 * remote node database, checked with validate and inserted locally through _bulk_docs with
 * new_edits false. Workers record failures in the shared volatile field, and the task rethrows
 * that error once the pool has finished.
 */
package com.prirero.android.tasks;

import androidx.annotation.CallSuper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.common.util.IOUtils;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.models.EventDocument;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.SettingsDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

/**
 * Task intended to download special important docs (kickbacks) in a quick and blocking mode.
 * Example: theme, replsettings, settings and the event document.
 */
public class LoadKickbackTask extends SimpleTask {
    protected final static PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected final static String TAG = LoadKickbackTask.class.getSimpleName();
    /**
     * Ids to be ensured locally; starts with the three fixed ids, and onPreExecute appends the
     * event id.
     */
    protected List<String> kickBacksMixIns = new ArrayList<>();
    private PrireRoEvent event;
    private static final int maxKickBackAttempt = 3;
    /** The failure of a kickback load, if any, which fails the task once all loads have ended. */
    private volatile Exception kickbackError;

    public LoadKickbackTask() {
        kickBacksMixIns.addAll(Arrays.asList("theme", "replsettings", "settings"));
    }

    public void setEvent(PrireRoEvent event) {
        this.event = event;
    }

    @Override
    @CallSuper protected void onPreExecute() {
        // Needs setEvent to have been called already; the event id is what names the event
        // document.
        this.kickBacksMixIns.add(this.event.getEventId());
    }

    @Override
    protected void doInBackground() throws Exception {
        final ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

        // The kickback set is replaced with an empty one when there is no activation flow or no
        // set yet.
        if (this.event.getEventManifest().getActivationFlow() == null || this.event.getKickbacks() == null) {
            this.event.setKickbacks(new HashSet<>());
        }
        // After this line and the next, the event's set holds its earlier ids plus every id in
        // kickBacksMixIns.
        this.kickBacksMixIns.removeAll(this.event.getKickbacks());
        this.event.getKickbacks().addAll(this.kickBacksMixIns);

        // One thread per kickback, capped at the core count: with 8 cores and 4 ids, 4 threads.
        // The set is never empty here because the constructor's ids were just merged into it.
        int threadPoolSize = Math.min(Runtime.getRuntime().availableProcessors(), this.event.getKickbacks().size());
        ExecutorService executorService = Executors.newFixedThreadPool(threadPoolSize);
        for (final String kickback : this.event.getKickbacks()) {
            // Load the kickbacks in parallel
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    int attempt = 1;
                    boolean isKickbackLoaded = false;
                    // attempt is incremented before each pass, so the condition attempt < 4 allows
                    // at most three passes.
                    while (!isKickbackLoaded && attempt < 4) {
                        attempt++;
                        JsonNode jsonInput;
                        try {
                            // A failed local read is taken to mean the document is absent and
                            // starts the remote load; a document found locally skips the fetch and
                            // handleKickback.
                            jsonInput = getDeviceDatabase().get(JsonNode.class, kickback);
                        } catch (IOException e) {
                            PrireRoLog.i(TAG, "Kickback is not in the local db, starting loading: " + kickback);
                            long start = System.currentTimeMillis();
                            // revs=true brings the document's revision history, which the
                            // new_edits false insert below needs to store the document under its
                            // existing revision.
                            String url = PrireRoApi.getNodeDatabaseUrl(event) + "/" + kickback + "?attachments=true&revs=true";
                            Response response;

                            try {
                                response = new RemoteUrlLoader(url).get();
                            } catch (IOException e1) {
                                PrireRoLog.e(TAG, "Wrong url for kickback", e1);
                                // Errors go to the shared field for doInBackground to rethrow;
                                // break leaves this kickback unmarked and skips the event-document
                                // update.
                                kickbackError = e1;
                                //Do not proceed with further attempts
                                break;
                            }

                            try {
                                // Any status outside 200-399 throws here. The response is closed
                                // on that path because its body will not be read.
                                validate(response, kickback);
                            } catch (BackEndTask.BackEndException e1) {
                                PrireRoLog.e(TAG, "Invalid response for kickback", e1);
                                kickbackError = e1;
                                response.close();
                                //Do not proceed with further attempts
                                break;
                            }

                            InputStream is = response.body().byteStream();
                            try {
                                jsonInput = mapper.readTree(is);
                            } catch (IOException e1) {
                                PrireRoLog.e(TAG, "Invalid format for kickback", e1);
                                kickbackError = e1;
                                //Do not proceed with further attempts
                                break;
                            }

                            //Because the node is retrieved from remote while the docs needs to be inserted into local, a conversion is needed
                            ObjectNode rootNode = JsonNodeFactory.instance.objectNode();
                            // new_edits false makes _bulk_docs store the document with the
                            // revision it already carries instead of creating a new one, so the
                            // local copy matches the remote revision.
                            rootNode.put("new_edits", false);
                            ArrayNode docsNode = JsonNodeFactory.instance.arrayNode();
                            docsNode.add(jsonInput);
                            rootNode.set("docs", docsNode);

                            // Insert the doc in the database
                            ByteArrayInputStream inputStream = null;
                            String local_url = PrireRoApi.getEventLocalDatabaseUrl(event) + "/_bulk_docs";

                            try {
                                byte[] requestBodyBytes = mapper.writeValueAsBytes(rootNode);
                                inputStream = new ByteArrayInputStream(requestBodyBytes);
                                // The local POST goes through the device database's request router
                                // rather than over the network.
                                int status = getDeviceDatabase().getRequestLocal(UrlBuilder.fromUrl(new URL(local_url)), "POST", inputStream, null).getResponseCode();

                                // Any status outside 200-399 becomes a BackEndException with code
                                // 1182, which the catch below records like every other insert
                                // failure.
                                if (status < 200 || status >= 400) {
                                    throw new BackEndTask.BackEndException(1182, "instantiation.activation_assistance");
                                }
                            } catch (Exception e1) {
                                PrireRoLog.e(TAG, "Cannot insert kickback", e1);
                                kickbackError = e1;
                                //Do not proceed with further attempts
                                break;
                            } finally {
                                // Runs on both paths, so the request body stream is closed whether
                                // the insert succeeded or not.
                                IOUtils.closeQuietly(inputStream);
                            }

                            long end = System.currentTimeMillis();
                            PrireRoLog.i(TAG, "Kickback " + kickback + " took " + (end - start) + " ms to load");
                            //Apply the handling specific to the kickback
                            handleKickback(kickback);
                        }

                        //The event document updates the event's doc and parent event
                        if (event.getEventId().equals(kickback)) {
                            // Runs for both local and remote loads; jsonInput holds whichever copy
                            // was read.
                            EventDocument eventDoc = ObjectMapperFactory.getObjectMapper().convertValue(jsonInput, EventDocument.class);
                            event.setEventDoc(eventDoc);
                            event.setParentEvent(eventDoc.getParentEvent());
                            MeDoc.getAndSaveAsync();
                        }
                        // Marks success, which ends the retry loop after this pass.
                        isKickbackLoaded = true;
                    }
                }
            });
        }

        try {
            // shutdown accepts no new loads but lets queued ones finish; the wait is capped at one
            // minute.
            executorService.shutdown();
            executorService.awaitTermination(1L, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            PrireRoLog.w(TAG, "Unable to load kickbacks", e);
        } finally {
            // In every case, whether the wait finished, timed out or was interrupted, loads still
            // running are interrupted here.
            executorService.shutdownNow();
        }
        if (kickbackError != null) {
            // Rethrown on the task's thread so the task fails; if several loads failed, the error
            // written last is the one reported.
            throw kickbackError;
        }
    }

    private PrireRoDatabase getDeviceDatabase() {
        return event.getDeviceDatabase();
    }

    private void handleKickback(String argKickback) {
        // Only "settings" needs extra handling. It is read back from the local database and stored
        // on the event, and the event's settings become null if that read fails.
        if (argKickback.equals("settings")) {
            SettingsDocument settingsDocument = null;

            PrireRoDatabase deviceDatabase = getDeviceDatabase();

            try {
                settingsDocument = deviceDatabase.get(SettingsDocument.class, "settings");
            } catch (IOException e) {
                PrireRoLog.e(TAG, "handleKickback: " + e.toString());
            }

            event.setSettingsDocument(settingsDocument);
        }
    }

    /**
     * Handles first level of response errors, with specific errors for server errors 500, 502, 504
     *
     * @param response Response needed to be validated
     * @throws BackEndTask.BackEndException Interrupt workflow if there is error in response
     */
    private void validate(Response response, String kickback)
            throws BackEndTask.BackEndException {
        int code = response.code();
        // Statuses 200-399 pass; for example 302 returns without error.
        if ((code < 400 && code >= 200)) {
            return;
        }

        PrireRoLog.e(TAG, "Loading of kickback failed: " + kickback +", Status code: " + code + "; " + response.message());
        // Gateway and server errors get their own codes: 500 becomes 1192, 502 becomes 1191 and
        // 504 becomes 1193, while any other failure, such as 404, falls through to 1190.
        if(code == 500) {
            throw new BackEndTask.BackEndException(1192, "instantiation.activation_assistance");
        }
        if(code == 502) {
            throw new BackEndTask.BackEndException(1191, "instantiation.activation_assistance");
        }
        if(code == 504) {
            throw new BackEndTask.BackEndException(1193, "instantiation.activation_assistance");
        }
        //everything else is a generic error
        throw new BackEndTask.BackEndException(1190, "instantiation.activation_assistance");
    }
}
