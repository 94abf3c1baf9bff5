package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.prirero.android.fragments.SessionsNavFragment;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.Serializable;
import java.util.Map;

/**
 * A nav doc whose data-source rows are drawn as rows of one {@link RowRenderType}: the type is the
 * "type" of its "render" section (the Mustache mapping and pagination stay as in NavDoc). Session
 * lists may give separate render sections per session type ("renders": regular, master, track).
 * The "row_theme" section overrides the theme of the rows.
 */
public class RenderableNavDoc extends NavDoc {
    private static final long serialVersionUID = -3954212335307931270L;

    private RowRenderInfo rowRenderInfo;

    @JsonProperty("renders")
    private Map<String, RowRenderInfo> typedRenderInfos;

    @JsonProperty("row_theme")
    private Map<String, Object> rowThemeOverrideMap;

    private transient JsonNode rowThemeOverride;

    /**
     * The "render" section, read with its row type.
     */
    @JsonProperty("render")
    public void setRowRenderInfo(RowRenderInfo rowRenderInfo) {
        this.rowRenderInfo = rowRenderInfo;
    }

    @Override
    public RowRenderInfo getRenderInfo() {
        if (rowRenderInfo == null) {
            rowRenderInfo = new RowRenderInfo();
        }
        return rowRenderInfo;
    }

    /**
     * The render section of a session type ("regular", "master", "track"), or the default one.
     */
    public RenderInfo getRenderInfo(String type) {
        if (typedRenderInfos != null && type != null && typedRenderInfos.get(type) != null) {
            return typedRenderInfos.get(type);
        }
        return getRenderInfo();
    }

    @JsonIgnore
    public RowRenderType getRowRenderType() {
        return RowRenderType.fromString(getRenderInfo().getRowNavRenderType());
    }

    /**
     * The render type of a row with the given agenda type: in session lists "regular", "master"
     * and "track" rows get their own session row types; otherwise the doc's row type.
     */
    public RowRenderType getRowRenderType(String agendaType) {
        if (agendaType != null) {
            for (SessionsNavFragment.SessionType type : SessionsNavFragment.SessionType.values()) {
                if (type.getString().equalsIgnoreCase(agendaType)) {
                    return type.rowRenderType;
                }
            }
        }
        return getRowRenderType();
    }

    /**
     * A new inflater for this doc's rows.
     */
    @JsonIgnore
    public BaseRowInflater getInflater() {
        return getRowRenderType().createInflater(this);
    }

    /**
     * Never null: MissingNode when the doc has no row theme.
     */
    @JsonIgnore
    public JsonNode getRowThemeOverride() {
        if (rowThemeOverrideMap == null) {
            return MissingNode.getInstance();
        }
        if (rowThemeOverride == null) {
            rowThemeOverride = ObjectMapperFactory.getObjectMapper().convertValue(rowThemeOverrideMap, JsonNode.class);
        }
        return rowThemeOverride;
    }

    /**
     * The row theme of one session type (its section of "row_theme"), or MissingNode.
     */
    public JsonNode getSessionRowThemeOverride(SessionsNavFragment.SessionType sessionType) {
        return getRowThemeOverride().path(sessionType.getString());
    }

    /**
     * The "render" section is read here, not into NavDoc's own render field, so it is compared
     * here too: rows that differ only in their type or mapping are different rows (ViewsCache keys
     * its row views by nav doc).
     */
    @Override
    public int hashCode() {
        return com.google.common.base.Objects.hashCode(super.hashCode(), getRenderInfo().getRowNavRenderType(), getMustacheTemplates());
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj) || !(obj instanceof RenderableNavDoc)) {
            return false;
        }
        RenderableNavDoc other = (RenderableNavDoc) obj;
        return com.google.common.base.Objects.equal(getRenderInfo().getRowNavRenderType(), other.getRenderInfo().getRowNavRenderType())
                && com.google.common.base.Objects.equal(getMustacheTemplates(), other.getMustacheTemplates());
    }

    /**
     * A render section that also names the row type ("type").
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
    public static class RowRenderInfo extends RenderInfo implements Serializable {
        private static final long serialVersionUID = 7011539640009519447L;

        @JsonProperty("type")
        private String rowNavRenderType;

        public String getRowNavRenderType() {
            return rowNavRenderType;
        }

        public void setRowNavRenderType(String rowNavRenderType) {
            this.rowNavRenderType = rowNavRenderType;
        }
    }
}
