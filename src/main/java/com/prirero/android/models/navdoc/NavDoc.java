/*
 * Base screen definition that Jackson builds from navigation JSON, with navtype choosing the
 * subclass. It holds the title, data source and its context, render templates, lifecycle scripts,
 * event specs, features and a theme override. Getter and setter auto-detection is off, so only
 * annotated fields and methods are bound. Many getters replace missing parts with defaults: empty
 * lists or maps, LifecycleAppScripts.EMPTY, a fresh RenderInfo or MissingNode. Some of them create
 * a value lazily and store it. Titles and templates are rendered with Mustache, and equality
 * depends only on id, data source and render info.
 */
package com.prirero.android.models.navdoc;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.prirero.android.NavFragmentType;
import com.prirero.android.api.PrireRoDocument;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.meeting.data.MeetingNavDoc;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.ToolbarItem;
import com.prirero.android.models.actions.NavigationBarAction;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.notes.model.NoteNavDoc;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has subtypes JsonTypeInfo.Id.NAME for serialization and deserialization as defined by JsonProperty navtype.
 */
@JsonAutoDetect(
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "navtype", visible = true, defaultImpl = NavDoc.class)
@JsonSubTypes({
        // Several names share a class. For example, conversation_nav and newmessage_nav both give
        // MessageNavDoc. blocks_nav, as well as any unlisted or missing navtype, gives a plain
        // NavDoc through defaultImpl.
        @JsonSubTypes.Type(value = NoteNavDoc.class, name = "note_nav"),
        @JsonSubTypes.Type(value = MessageNavDoc.class, name = "conversation_nav"),
        @JsonSubTypes.Type(value = MessageNavDoc.class, name = "newmessage_nav"),
        @JsonSubTypes.Type(value = MeetingNavDoc.class, name = "newmeeting_nav"),
        @JsonSubTypes.Type(value = CameraNavDoc.class, name = "camera_nav"),
        @JsonSubTypes.Type(value = DecoratedNavDoc.class, name = "search_nav"),
        @JsonSubTypes.Type(value = NavDoc.class, name = "blocks_nav"),
        @JsonSubTypes.Type(value = BlocksListNavDoc.class, name = "blocks_list_nav"),
        @JsonSubTypes.Type(value = DecoratedNavDoc.class, name = "list_nav"),
        @JsonSubTypes.Type(value = WebViewNavDoc.class, name = "webview_nav"),
        @JsonSubTypes.Type(value = WebViewNavDoc.class, name = "vr_nav"),
        @JsonSubTypes.Type(value = WebViewNavDoc.class, name = "mail_nav"),
        @JsonSubTypes.Type(value = WebViewNavDoc.class, name = "scan_nav"),
        @JsonSubTypes.Type(value = ScannerNavDoc.class, name = "scanner_nav"),
        @JsonSubTypes.Type(value = VoteCommentNavDoc.class, name = "votecomment_nav"),
        @JsonSubTypes.Type(value = DocumentNavDoc.class, name = "document_nav"),
        @JsonSubTypes.Type(value = MediaNavDoc.class, name = "media_nav"),
        @JsonSubTypes.Type(value = SessionsNavDoc.class, name = "sessionslist_nav"),
        @JsonSubTypes.Type(value = AgendaNavDoc.class, name = "agenda_nav"),
        @JsonSubTypes.Type(value = BottomNavDoc.class, name = "navigation_bar_nav"),
        @JsonSubTypes.Type(value = EnumNavDoc.class, name = "enum_nav"),
        @JsonSubTypes.Type(value = ArNavDoc.class, name = "ar_nav"),
})
public class NavDoc extends PrireRoDocument implements Serializable{
    private static final long serialVersionUID = 4796600871401286794L;

    protected static final String TAG = "NavDoc";

    @JsonProperty("analytic_params")
    private Map<String, Object> analyticParams;

    @JsonProperty("title")
    private String title;

    @JsonProperty("toolbar")
    private List<ToolbarItem> toolbar;

    // Preferred data-source context. getDsContext falls back to the deprecated _parent_ctx and
    // then to an empty map.
    @JsonProperty("_ds_ctx")
    private Map<String, Object> dsContext;

    @JsonProperty("ds")
    private DataSource datasource;

    @JsonProperty("render")
    private RenderInfo baseRender;

    @JsonProperty("_parent_ctx")
    @Deprecated
    private Map<String, Object> parentContext;

    @JsonProperty("i18n")
    private Map<String, Object> i18n;

    // Boxed so that an absent value stays null; isFullscreen treats null as false through
    // CouchTyper.
    @JsonProperty("fullscreen")
    private Boolean fullscreen;
    @JsonProperty("topbarhidden")
    private boolean topBarHidden;

    @JsonProperty("events")
    private LifecycleAppScripts lifecycleAppScripts;

    @JsonProperty("nav_bar_actions")
    private ArrayList<NavigationBarAction> navigationBarActions;

    @JsonProperty("features")
    private HashMap<String, Object> features;

    // Filled as well as used for type selection, because the type info is declared visible;
    // getNavType turns it into a NavFragmentType.
    @JsonProperty("navtype")
    private String navtype;

    // Stores only the raw map. The JsonNode view is transient and built lazily by
    // getNavThemeOverride, so it is rebuilt after Java deserialization.
    @JsonProperty("theme")
    public void setNavThemeOverrideMap(Map navThemeOverrideMap) {
        this.navThemeOverrideMap = navThemeOverrideMap;
    }

    private Map navThemeOverrideMap; /* Preserved original map for Serializable */
    private transient JsonNode navThemeOverride;

    // -1 means no bottom-navigation position. It is set from _parent_nav_id or through
    // setBottomNavIndex.
    private int bottomNavIndex = -1;

    // Stays null until setNavEventSpecs adds a parsed event or getNavEventSpecs first runs.
    private ArrayList<NavEvent> navEventSpecs;

    public CharSequence render(String template) {
        // Looks the named template up in render.mapping and renders it with this document as the
        // Mustache context, so the template can read this document's properties.
        return MustacheHelper.execute(getMustacheTemplate(template), this);
    }

    @Override
    public String getId() {
        // Never returns null. A missing id becomes the empty string, so getBreadcrumbName and the
        // NavEvent parse log never print "null".
        String id = super.getId();
        return id == null ? "" : id;
    }

    public static class LifecycleAppScripts implements Serializable {
        private static final long serialVersionUID = -6307979783165044917L;
        /**
         * Shared instance returned when events is absent. Nothing binds into it, so all three
         * hooks are null.
         */
        public static final LifecycleAppScripts EMPTY = new LifecycleAppScripts();

        @JsonProperty("on_load")
        private AppScriptInfo onLoad;

        @JsonProperty("on_appear")
        private AppScriptInfo onAppear;

        @JsonProperty("on_disappear")
        private AppScriptInfo onDisappear;

        public AppScriptInfo getOnLoad() {
            return onLoad;
        }

        public AppScriptInfo getOnAppear() {
            return onAppear;
        }

        public AppScriptInfo getOnDisappear() {
            return onDisappear;
        }
    }

    @JsonProperty("on")
    public void setNavEventSpecs(ArrayList<Object> events) {
        // Each entry is converted on its own, so a malformed event is logged and skipped while the
        // others are kept. Converted events are appended to any list already present.
        for(Object o : events) {
            try {
                NavEvent e = ObjectMapperFactory.getObjectMapper().convertValue(o, NavEvent.class);
                if (navEventSpecs == null) {
                    navEventSpecs = new ArrayList<>();
                }
                navEventSpecs.add(e);
            } catch (IllegalArgumentException iae) {
                PrireRoLog.e(TAG,"Unable to parse NavEvent for " + getId(), iae);
            }
        }
    }

    @JsonProperty("on")
    public ArrayList<NavEvent> getNavEventSpecs() {
        // Creates and stores an empty list on first use, so callers and serialization get a list,
        // and additions made by callers stay in this document.
        if (navEventSpecs == null) {
            navEventSpecs = new ArrayList<>();
        }
        return navEventSpecs;
    }

    @NonNull
    public LifecycleAppScripts getLifecycleAppScripts() {
        return lifecycleAppScripts != null ? lifecycleAppScripts : LifecycleAppScripts.EMPTY;
    }

    public DataSource getDataSource() {
        return datasource;
    }

    public String getDataSourceMapping(String name) {
        // Requires the ds object to have been bound, because datasource is dereferenced without a
        // check.
        return datasource.getMapping(name);
    }

    @NonNull
    public Map<String, Object> getDsContext() {
        // ds context wins over the deprecated parent context; with neither present, an immutable
        // empty map is returned, so this is never null.
        if (dsContext != null) return dsContext;
        if (parentContext != null) return parentContext;
        return Collections.emptyMap();
    }

    public String getMustacheTemplate(String field) {
        // Goes through getRenderInfo, so a missing render or mapping gives an empty map and a null
        // lookup result before CouchTyper converts it to a string.
        return CouchTyper.toString(getMustacheTemplates().get(field));
    }

    public Map<String, Object> getMustacheTemplates() {
        return getRenderInfo().getMustacheTemplates();
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
    public static class RenderInfo implements Serializable {
        private static final long serialVersionUID = -5080584483079433489L;

        Map<String, Object> mustacheTemplates;

        @JsonProperty("pagination")
        private PaginationTemplates paginationTemplates;

        public static class PaginationTemplates implements Serializable {
            private static final long serialVersionUID = -6243139660675517042L;
            @JsonProperty("key")
            private String key;

            @JsonProperty("title")
            private String title;

            @JsonProperty("startpage_key")
            private String startPageKey;

            @JsonProperty("start_time")
            private String startTime;

            @JsonProperty("end_time")
            private String endTime;

            @JsonProperty("day_start")
            private String dayStart;

            @JsonProperty("day_end")
            private String dayEnd;

            @JsonProperty("timeframe_start")
            private String timeframeStart;

            @JsonProperty("timeframe_end")
            private String timeframeEnd;

            @JsonProperty("selected_start_time")
            private String selectedStartTime;

            public String getKey() {
                return key;
            }

            public String getTitle() {
                return title;
            }

            public String getStartPageKey() {
                return startPageKey;
            }

            public String getStartTime() {
                return startTime;
            }

            public String getEndTime() {
                return endTime;
            }

            public String getDayStart() {
                return dayStart;
            }

            public String getDayEnd() {
                return dayEnd;
            }

            public String getTimeframeStart() {
                return timeframeStart;
            }

            public String getTimeframeEnd() {
                return timeframeEnd;
            }

            public String getSelectedStartTime() {
                return selectedStartTime;
            }
        }

        public PaginationTemplates getPaginationTemplates() {
            // A missing pagination object yields a new PaginationTemplates on every call, and all
            // of its getters return null.
            return paginationTemplates != null ? paginationTemplates : new PaginationTemplates();
        }

        public Map<String, Object> getMustacheTemplates() {
            // Returns an immutable empty map when mapping was absent, so callers must not write to
            // the result in that case.
            return mustacheTemplates != null ? mustacheTemplates : ImmutableMap.<String, Object>of();
        }

        @JsonProperty("mapping")
        public void setMustacheTemplates(Map<String, Object> mustacheTemplates) {
            this.mustacheTemplates = mustacheTemplates;
        }
    }

    public String getTitle() {
        // A null or empty title returns "" without running Mustache. Otherwise the title is a
        // template whose placeholders are filled from the i18n map, which may be null.
        if (Strings.isNullOrEmpty(title)) {
            return "";
        }
        return MustacheHelper.execute(title, new RenderValues(i18n));
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isFullscreen() {
        return CouchTyper.toBoolean(fullscreen, false);
    }

    public boolean isTopBarHidden() {
        return topBarHidden;
    }

    public ArrayList<NavigationBarAction> getNavigationBarActions() {
        // Created and stored on first call; this getter and getFeatures both hand out the stored
        // instance, so changes made by callers persist.
        if (navigationBarActions == null) {
            navigationBarActions = new ArrayList<>();
        }
        return navigationBarActions;
    }

    public HashMap<String, Object> getFeatures() {
        if (features == null) {
            features = new HashMap<>();
        }
        return features;
    }

    public String getBreadcrumbName() {
        // For example, title "Home" with id "abc" gives "Home (abc)", and a missing id gives "Home
        // ()".
        return getTitle() + " (" + getId() + ")";
    }

    public NavFragmentType getNavType() {
        return NavFragmentType.fromString(navtype);
    }

    public Map<String, Object> getI18n() {
        return i18n;
    }

    @JsonIgnore
    public JsonNode getNavThemeOverride() {
        // Without a theme map this returns the shared MissingNode rather than null. Otherwise the
        // map is converted once and cached in the transient field.
        if (navThemeOverrideMap == null) {
            return MissingNode.getInstance();
        }
        if(navThemeOverride==null) {
            navThemeOverride = ObjectMapperFactory.getObjectMapper().convertValue(navThemeOverrideMap, JsonNode.class);
        }
        return navThemeOverride;
    }

    public RenderInfo getRenderInfo() {
        // The fallback RenderInfo is not stored. Each call without render gets a new one whose
        // template map is the immutable empty map.
        return baseRender != null ? baseRender : new RenderInfo();
    }

    public List<ToolbarItem> getToolbar()
    {
        // Unlike the other list getters, this returns null when the toolbar key is absent.
        return toolbar;
    }

    public SourceLoader getSourceLoader() {
        // Builds a new loader on each call from the data source, the resolved ds context and the
        // never-null id.
        return SourceLoader.forDataSource(getDataSource(), getDsContext(), getId());
    }

    public Map<String, Object> getAnalyticParams() {
        return analyticParams;
    }

    public int getBottomNavIndex() {
        return bottomNavIndex;
    }

    public void setBottomNavIndex(int value) {
        bottomNavIndex = value;
    }

    @JsonProperty("_parent_nav_id")
    void setBottomNavIndex(Object value) {
        // Bound from the untyped _parent_nav_id value, which CouchTyper converts to an int with -1
        // as the fallback.
        bottomNavIndex = CouchTyper.toInt(value, -1);
    }

    @Override
    public String toString() {
        // Drops null entries from the getStringHelper output. Subclasses can override
        // getStringHelper to add their own fields.
        return getStringHelper().omitNullValues().toString();
    }

    @NonNull
    protected MoreObjects.ToStringHelper getStringHelper() {
        return MoreObjects.toStringHelper(this)
                .add("id", getId())
                .add("title", title)
                .add("datasource", datasource)
                .add("mustacheTemplates", getRenderInfo().getMustacheTemplates());
    }

    @Override
    public int hashCode() {
        //toolbar field not included
        return Objects.hashCode(id, datasource, baseRender);
    }

    @Override
    public boolean equals(Object obj) {
        //toolbar field not included
        if (this == obj) {
            return true;
        }

        // instanceof accepts subclasses, so a DocumentNavDoc and a plain NavDoc with the same id,
        // data source and render info compare equal.
        if(!(obj instanceof NavDoc)) {
            return false;
        }

        NavDoc nd = (NavDoc)obj;

        return Objects.equal(id, nd.id)
                && Objects.equal(datasource, nd.datasource)
                && Objects.equal(baseRender,nd.baseRender);
    }
}
