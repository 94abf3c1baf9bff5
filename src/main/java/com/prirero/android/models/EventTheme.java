/*
 * Holds one theme's JSON split into fonts, layouts, navs and activation screens, and builds the
 * effective theme for a nav, row or block. Each builder collects layered JsonNodes in a fixed
 * order and passes the list to Themer, which combines them. Font paths are Mustache templates,
 * rendered on request.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.prirero.android.NavFragmentType;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.block.BlockType;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.models.navdoc.RowRenderType;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.List;

public class EventTheme {

    protected JsonNode mLayouts;
    protected JsonNode mNavs;
    protected JsonNode mFonts;
    protected JsonNode activationScreens;

    protected boolean mBundledTheme = false;

    /**
     * path() returns a MissingNode rather than null for an absent key, so each section field is
     * non-null whenever json is non-null.
     */
    public EventTheme(JsonNode json, boolean bundledTheme) {
        mBundledTheme = bundledTheme;
        mFonts = json.path("fonts");
        mLayouts = json.path("layouts");
        mNavs = json.path("navs");
        activationScreens = json.path("activation_screens");
    }

    public JsonNode getDefault() {
        return mLayouts;
    }

    /**
     * Layers are added in this order: the shared layouts, the entry for the nav's type, the entry
     * for the nav's own id, and then the nav's override when it has one. A null navDoc gives a
     * MissingNode instead of a merge.
     */
    public JsonNode getNav(NavDoc navDoc) {
        if (navDoc == null) {
            return MissingNode.getInstance();
        }

        List<JsonNode> nodeList = new ArrayList<>();

        NavFragmentType navType = navDoc.getNavType();

        nodeList.add(mLayouts);

        if (mNavs != null) {
            nodeList.add(mNavs.path(navType.getNavString()));
            nodeList.add(mNavs.path(navDoc.getId()));
        }

        if (navDoc.getNavThemeOverride() != null) {
            nodeList.add(navDoc.getNavThemeOverride());
        }

        return Themer.mergeItems(nodeList);
    }

    /**
     * Merges only the shared layouts with the entry for navId. An id absent from navs contributes
     * a MissingNode.
     */
    public JsonNode getNav(String navId) {
        return Themer.merge(mLayouts, mNavs.path(navId));
    }

    /**
     * rowThemeOverride must be non-null. The common "list_row" section comes first, then the
     * section for the row type when one is given, and baseNode last.
     */
    public JsonNode getRow(RowRenderType rowRenderType, JsonNode rowThemeOverride, JsonNode baseNode) {
        List<JsonNode> nodeList = new ArrayList<>();

        nodeList.add(rowThemeOverride.path("list_row"));

        if (rowRenderType != null) {
            nodeList.add(rowThemeOverride.path(rowRenderType.getRowType()));
        }

        nodeList.add(baseNode);

        return Themer.mergeItems(nodeList);
    }

    /**
     * Uses the same layering as getRow, but picks the section by the block's type string.
     */
    public JsonNode getBlock(BlockType blockType, JsonNode rowThemeOverride, JsonNode baseNode) {
        List<JsonNode> nodeList = new ArrayList<>();

        nodeList.add(rowThemeOverride.path("list_row"));

        if (blockType != null) {
            nodeList.add(rowThemeOverride.path(blockType.getTypeString()));
        }

        nodeList.add(baseNode);

        return Themer.mergeItems(nodeList);
    }

    public boolean isBundled() {
        return mBundledTheme;
    }

    /**
     * The template is looked up under the selector's file key, and an absent key yields an empty
     * template. It is rendered with an empty RenderValues, so the template gets no row or event
     * data.
     */
    public String getFontFilePath(Themer.ThemeFontSelector selector) {
        RenderValues renderValues = new RenderValues();

        String tplFont = mFonts.path(selector.getFile()).asText();
        String executedFont = MustacheHelper.execute(tplFont, renderValues);

        return executedFont;
    }

    public JsonNode getActivationScreens() {
        return activationScreens;
    }
}
