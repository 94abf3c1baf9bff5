/*
 * Loads data-source rows from a Couch database for the active event on a background task, and
 * hands the result or a wrapped error to a callback consumer. Both load paths first look up the
 * active event, then build a repository through getPrireRoRepository. That method uses either the
 * event's own database or a remote one named by rendered templates, and it attaches any render
 * mapping set earlier through withAdditionalRenderMapping. The data source's flags then decide
 * whether the repository runs a show, returns one document, or runs a query whose result
 * parseRawResponse reshapes.
 */
package com.prirero.android.models.ds;

import android.net.Uri;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Strings;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.couchbase.PrireRoRepositorySupport;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.enums.UriScheme;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CouchSourceLoader extends SourceLoader {
    protected CouchSourceLoader(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * @param dataSource From which data will be loaded
     * @return Initialized loader
     */
    public static SourceLoader forDataSource(DataSource dataSource, String navDocId)
            throws IllegalStateException {
        if (dataSource == null) {
            throw new IllegalStateException("Source loading error, no DataSource found");
        }
        // This static method ignores the source type and always builds a CouchSourceLoader. It
        // hides the SourceLoader method rather than overriding it, so calls made through
        // SourceLoader still pick a loader by type.
        CouchSourceLoader loader = new CouchSourceLoader(dataSource);
        loader.setNavDocId(navDocId);
        return loader;
    }

    @Override
    public SourceLoader withAdditionalRenderMapping(Map<String, Object> additionalRenderMapping) {
        // The base class discards this mapping. Only this loader keeps it, for the repository
        // built in getPrireRoRepository.
        this.additionalRenderMapping = additionalRenderMapping;
        return this;
    }


    /**
     * Uses the event database when either the remote name or the remote URL is empty, and a remote
     * database otherwise. Throws IllegalArgumentException for a remote URL with no port whose
     * scheme is neither HTTP nor HTTPS, and passes on DatabaseAccessException from opening the
     * database.
     */
    private PrireRoRepositorySupport getPrireRoRepository(PrireRoEvent prireRoEvent)
            throws DatabaseAccessException, IllegalArgumentException {
        PrireRoDatabase sourceDb;

        if (dataSource.getRemoteDbName().isEmpty() || dataSource.getRemoteDbUrl().isEmpty()) {
            // Use event DB
            sourceDb = prireRoEvent.getEventDatabase();
        } else {
            // Remote DB
            RenderValues renderValues = new RenderValues();
            // The URL template is rendered before parsing, so the address may contain
            // placeholders. The same RenderValues instance later renders the database name.
            Uri sourceUrl = Uri.parse(MustacheHelper.execute(dataSource.getRemoteDbUrl(), renderValues));
            String scheme = sourceUrl.getScheme();
            String host = sourceUrl.getHost();
            int port = sourceUrl.getPort();

            if (port == -1) {
                UriScheme uriScheme = UriScheme.fromSchemeString(sourceUrl.getScheme());
                if (uriScheme == UriScheme.HTTP || uriScheme == UriScheme.HTTPS) {
                    port = uriScheme.getDefaultPort();
                } else {
                    throw new IllegalArgumentException("Unpexted url's protocol : " + sourceUrl);
                }
            }

            PrireRoServer prireRoServer = new PrireRoServer(scheme, host, port);
            String dbName = MustacheHelper.execute(dataSource.getRemoteDbName(), renderValues);
            sourceDb = prireRoServer.openDatabase(dbName);
        }

        PrireRoRepositorySupport prireRoRepository =
                new PrireRoRepositorySupport(sourceDb, dataSource);

        // Null means withAdditionalRenderMapping was never called, so the repository keeps only
        // its own mapping.
        if (additionalRenderMapping != null) {
            prireRoRepository.addMapping(additionalRenderMapping);
        }

        return prireRoRepository;
    }


    @Override
    public void loadSource(final SourceConsumer sourceConsumer) {
        // The checks in doInBackground run in order. A non-empty show wins over the raw-document
        // flag, which wins over the raw-response flag. Only when all three are off is the query
        // result flattened by parseRawResponse.
        new AsyncTask<Void, Void, List<Map<String, Object>>>() {
            @Override
            protected List<Map<String, Object>> doInBackground(Void... params) throws Exception {
                PrireRoEvent event = prireRoApplication.getActiveEvent();
                // With no active event, the consumer receives an empty list as a success, not an
                // error.
                if (event == null) {
                    return Collections.emptyList();
                }

                PrireRoRepositorySupport prireRoRepository = getPrireRoRepository(event);

                if (!Strings.isNullOrEmpty(dataSource.getShow())) {
                    return CouchTyper.toListWithoutNulls(prireRoRepository.show());
                }

                if (dataSource.isRawDocument()) {
                    return Collections.singletonList(prireRoRepository.getDocMap());
                }

                if (dataSource.isRawResponse()) {
                    List<Map<String, Object>> asList = new ArrayList<Map<String, Object>>();
                    Object loaded = prireRoRepository.queryRaw();
                    // A raw response is passed on whole as a single row, but only when it is a
                    // Map. A list or any other value gives an empty list.
                    if (loaded instanceof Map) {
                        asList.add((Map<String, Object>) loaded);
                    }
                    return asList;
                }

                return parseRawResponse(prireRoRepository.queryRaw());
            }

            @Override
            protected void onError(Throwable exception) {
                // On this path the consumer receives the IOException built by fillDetails, not the
                // raw exception.
                sourceConsumer.handleError(fillDetails(exception));
            }

            @Override
            protected void onSuccess(List<Map<String, Object>> result) {
                sourceConsumer.handleSource(result);
            }
        }.executeForCbl();
    }


    @Override
    public <T> void loadTypedSource(
            final TypeReference<? extends T> targetType,
            final TypedSourceConsumer<T> consumer
            ) {
        // Chooses the repository the same way as loadSource, but has no raw-document or
        // raw-response branches. The repository converts the show or query result to targetType,
        // and the unchecked cast relies on that conversion.
        new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) throws Exception {
                PrireRoEvent event = prireRoApplication.getActiveEvent();
                // With no active event the consumer gets null. load(TypeReference) then fails.
                if (event == null) {
                    return null;
                }

                PrireRoRepositorySupport prireRoRepository = getPrireRoRepository(event);

                if (!Strings.isNullOrEmpty(dataSource.getShow())) {
                    return (T) prireRoRepository.show(targetType);
                }

                return (T) prireRoRepository.queryRaw(targetType);
            }

            @Override
            protected void onError(Throwable exception) {
                consumer.handleError(fillDetails(exception));
            }

            @Override
            protected void onSuccess(T result) {
                consumer.handleTypedSource(result);
            }
        }.executeForCbl();
    }
}
