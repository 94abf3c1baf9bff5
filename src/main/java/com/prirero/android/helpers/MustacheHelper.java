/*
 * Renders Mustache templates with compiled templates cached by source text, and applies them
 * recursively to maps and collections. Each execute overload ends in execute(String, Object),
 * which returns the template unchanged for DoNotRenderValues.instance and "" for empty input or
 * any rendering error. renderMap and renderCollection call each other through renderInner to
 * render every key and scalar value. The executeRx variants wrap the same call in an RxJava
 * Single.
 */
package com.prirero.android.helpers;

import androidx.annotation.NonNull;

import com.google.common.base.Strings;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.utils.DoNotRenderValues;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class MustacheHelper {

    private MustacheHelper() {}

    /**
     * Shared by all threads and keyed by the raw template text; entries are never removed in this
     * class.
     */
    protected static ConcurrentMap<String, Template> tplCache = new ConcurrentHashMap<>(500);
    private static final String TAG = MustacheHelper.class.getSimpleName();

    @NonNull
    public static String execute(String template, Object values) {
        // This is an identity check, so the template comes back unrendered, even when it is null.
        if(values == DoNotRenderValues.instance) return template;
        try {
            if(Strings.isNullOrEmpty(template)) return "";
            Template t;
            // Check and put are separate steps, so two threads may compile the same template; the
            // later put replaces an equivalent Template.
            if(!tplCache.containsKey(template)) {
                // defaultValue("") makes missing or null variables render as empty text instead of
                // failing.
                t = Mustache.compiler()
                        .defaultValue("")
                        .compile(template);
                tplCache.put(template, t);
            } else {
                t = tplCache.get(template);
            }
            return t.execute(values);
        } catch (Exception e) {
            // Every failure is logged and turned into "", so callers never get null.
            PrireRoLog.e(TAG,"Failed to execute template:" + template + " error: " + e.getMessage());
        }
        return "";
    }

    public static String execute(String template) {
        return execute(template, new RenderValues());
    }

    public static String execute(String template, String key, String value) {
        final RenderValues renderValues = new RenderValues();
        renderValues.put(key, value);
        return execute(template, renderValues);
    }

    /**
     * Nothing runs until subscription; rendering happens on the computation scheduler and the
     * result is delivered on the Android main thread.
     */
    public static Single<String> executeRx(String template, Object renderValues) {
        return Single.fromCallable(() -> execute(template, renderValues))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Single<String> executeRx(String template) {
        return Single.fromCallable(() -> execute(template))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @NonNull
    public static String executeNavRenderMappings(String path, NavDoc navDoc, RenderValues renderValues) {
        return execute(navDoc.getMustacheTemplate(path), renderValues);
    }

    @NonNull
    public static String execute(String key, Map<String, Object> pagePaths, RenderValues renderValues) {
        // A missing key passes null through CouchTyper.toString, and the result is then rendered.
        return execute(CouchTyper.toString(pagePaths.get(key)), renderValues);
    }

    /**
     * Keys and values are both rendered, and order follows the input map. Example: with a=k,
     * {"{{a}}": "x"} becomes {"k": "x"}; if two keys render to the same text, the later entry
     * wins.
     */
    public static Map<String, Object> renderMap(Map<String, Object> map, Object renderValues) {
        final Map<String, Object> res = new LinkedHashMap<String,Object>(map.size());
        for (Map.Entry<String, Object> stringObjectEntry : map.entrySet()) {
            String key = stringObjectEntry.getKey();
            Object value = stringObjectEntry.getValue();

            res.put(execute(key, renderValues), renderInner(value, renderValues));
        }
        return res;
    }

    private static Object renderInner(final Object value, final Object renderValues) {
        Object res;
        if(value instanceof Map) {
            res = renderMap((Map) value, renderValues);
        } else if(value instanceof Collection) {
            res = renderCollection((Collection)value, renderValues);
        } else if(value instanceof String || value instanceof Number || value instanceof Boolean || value == null){
            res = execute(String.valueOf(value), renderValues);
        } else {
            // This exception is not caught here, so it escapes from renderMap and
            // renderCollection.
            throw new IllegalArgumentException("Only strings, maps and lists are supported. But got: " + value);
        }
        return res;

    }

    /**
     * The result is always an ArrayList, whatever the input type, in the input's iteration order.
     */
    public static Object renderCollection(Collection collection, Object renderValues) {
        final List<Object> res = new ArrayList<>(collection.size());
        for (Object o : collection) {
            res.add(renderInner(o, renderValues));
        }
        return res;
    }
}
