/*
 * Applies JSON theme definitions to Android views and widgets. Each theme method usually steps
 * into the sub-node named by its parent key when that key exists, then resolves device-state
 * selector blocks through applySelectors, then reads keys such as background_color or font_color
 * and passes their text to the shared ThemeHelper. Selector resolution merges each matching block
 * into a copy of the node with merge, and caches each result per node until clearTopSelectors
 * runs. The static colorPrimary is written by the bar-theming methods and read later by the scroll
 * view, view pager and list methods for their edge glow, so it only takes effect once a bar has
 * been themed.
 */
package com.prirero.android.helpers;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.common.base.Strings;
import com.makeramen.roundedimageview.RoundedImageView;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.enums.TextGravity;
import com.prirero.android.models.enums.VerticalGravity;
import com.prirero.android.ui.drawable.CheckMark;
import com.prirero.android.ui.drawable.CheckMarkRight;
import com.prirero.android.ui.drawable.Expander;
import com.prirero.android.ui.drawable.RightArrow;
import com.prirero.android.ui.elements.gif.ScaleMode;
import com.prirero.android.ui.views.MaterialProgressBarDeterminate;
import com.prirero.android.utils.PrireRoLog;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All members are static, so theme state such as colorPrimary and the selector cache is shared by
 * every caller in the process.
 */
public class Themer {

    /**
     * Both singletons are fetched once, when the class loads, and reused by every theme method and
     * selector predicate.
     */
    protected static final ThemeHelper mHelper = ThemeHelper.getInstance();
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = Themer.class.getSimpleName();
    /**
     * Holds the last colour parsed from a bar's background_color. It stays null until a bar is
     * themed, and the tab layout, collapsing toolbar and toolbar methods overwrite it even when
     * parsing gives null.
     */
    protected static Integer colorPrimary;

    public static Integer getColorPrimary() {
        return colorPrimary;
    }

    /**
     * One predicate per ThemeSelector, evaluated against the device state at the moment of the
     * call.
     */
    private interface ThemeSelectorCallback {
        boolean resolve();
    }

    /**
     * Maps a theme font_type string to a weight and to the two key strings handed on through
     * getFontFilePath. The weights 0, 1 and 2 are unique, so fromWeight can reverse them.
     */
    public enum ThemeFontSelector {

        Bold("bold", 1, "font_bold_name", "font_bold_file"),
        Italic("italic", 2, "font_italic_name", "font_italic_file"),
        Regular("regular", 0, "font_regular_name", "font_regular_file");

        protected final String mKey;
        protected final int mWeight;
        protected final String mName;
        protected final String mFile;

        ThemeFontSelector(final String key, final int weight, final String name, final String file) {
            mKey = key;
            mWeight = weight;
            mName = name;
            mFile = file;
        }

        public int getWeight() {
            return mWeight;
        }

        public String getName() {
            return mName;
        }

        public String getFile() {
            return mFile;
        }

        /**
         * Matching ignores case, so "BOLD" gives Bold. A null, empty or unknown key gives Regular,
         * so a font is always chosen.
         */
        public static ThemeFontSelector fromKey(final String key) {
            if (Strings.isNullOrEmpty(key)) {
                return Regular;
            }
            for (ThemeFontSelector selector: values()) {
                if (key.equalsIgnoreCase(selector.mKey)) {
                    return selector;
                }
            }
            return Regular;
        }

        /**
         * A weight with no entry, such as 5, falls back to Regular.
         */
        public static ThemeFontSelector fromWeight(final int weight) {
            for (ThemeFontSelector selector: values()) {
                if (weight == selector.mWeight) {
                    return selector;
                }
            }
            return Regular;
        }
    }

    /**
     * Suffix keys of state sub-nodes that sit next to the plain values in a theme node. Splitting
     * "_selected" gives the parts "_" and "_selected", and neither names a ThemeSelector, so
     * applyTopSelectors leaves these sub-nodes in place for the theme methods to read.
     */
    public enum SpecificThemeSelector {

        Disabled("_disabled"),
        Highlighted("_highlighted"),
        Selected("_selected"),
        Secondary("_secondary"),
        Placeholder("_placeholder");

        protected final String mSelectorText;

        SpecificThemeSelector(final String text) {
            mSelectorText = text;
        }

        public String getText() {
            return mSelectorText;
        }
    }

    /**
     * A key made only of selector suffixes, such as "_tablet_landscape", names a block that
     * applies only when every listed predicate holds for the current device state.
     */
    public enum ThemeSelector {

        /**
         * Android always matches and iOS never does, so "_android" blocks are always merged and
         * "_ios" blocks are always dropped.
         */
        Android("_android", new ThemeSelectorCallback() {
            @Override
            public boolean resolve() {
                return true;
            }
        }),
        iOS("_ios", new ThemeSelectorCallback() {
            @Override
            public boolean resolve() {
                return false;
            }
        }),
        /**
         * Orientation is read from the application's current configuration on every call, so a
         * cached result goes stale after rotation until the cache is cleared.
         */
        Landscape("_landscape", new ThemeSelectorCallback() {
            @Override
            public boolean resolve() {
                Resources resources = mApp.getResources();
                Configuration configuration = resources.getConfiguration();
                return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
            }
        }),
        Phone("_phone", new ThemeSelectorCallback() {
            @Override
            public boolean resolve() {
                return !mApp.isTablet();
            }
        }),
        Portrait("_portrait", new ThemeSelectorCallback() {
            @Override
            public boolean resolve() {
                Resources resources = mApp.getResources();
                Configuration configuration = resources.getConfiguration();
                return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
            }
        }),
        Tablet("_tablet", new ThemeSelectorCallback() {
            @Override
            public boolean resolve() {
                return mApp.isTablet();
            }
        }),
        DualPane("_2panels", new ThemeSelectorCallback() {
            @Override
            public boolean resolve() {
                return mApp.isDualPanes();
            }
        });

        protected final String mSelectorText;
        protected final ThemeSelectorCallback mCallback;

        ThemeSelector(final String text, final ThemeSelectorCallback callback) {
            mSelectorText = text;
            mCallback = callback;
        }

        /**
         * Parses a key into selectors. For "_Tablet_landscape", split gives "", "Tablet" and
         * "landscape", which become "_", "_tablet" and "_landscape"; the bare "_" matches nothing,
         * so the result is [Tablet, Landscape]. Keys not starting with "_", such as "font_color",
         * give an empty list and so are never treated as selectors.
         */
        public static List<ThemeSelector> fromString(final String text) {
            final List<ThemeSelector> selectors = new ArrayList<>();
            if (text == null || !text.startsWith("_")) {
                return selectors;
            }

            // Lowercasing each part makes matching case-insensitive, and the prefix restores the
            // underscore that split removed.
            List<String> keys = new ArrayList<>();
            for (String key: (List<String>) Arrays.asList(text.split("_"))) {
                key = "_" + key.toLowerCase();
                keys.add(key);
            }

            // Unknown parts are skipped silently, so "_foo_tablet" yields only [Tablet], while
            // "_foo" alone yields an empty list and counts as an ordinary key.
            for (String key: keys) {
                final ThemeSelector selector = ThemeSelector.matchSelector(key);
                if (selector != null) {
                    selectors.add(selector);
                }
            }

            return selectors;
        }

        /**
         * Compares with case-sensitive equals, which works because fromString has already
         * lowercased the key. Returns null when nothing matches.
         */
        private static ThemeSelector matchSelector(final String text) {
            for (final ThemeSelector selector: values()) {
                if (selector.mSelectorText.equals(text)) {
                    return selector;
                }
            }
            return null;
        }

        public String getText() {
            return mSelectorText;
        }

        /**
         * Any exception thrown by a predicate counts as no match, so a failing check drops that
         * one block instead of aborting the theming.
         */
        public boolean matchCurrentState() {
            try {
                return mCallback.resolve();
            } catch (final Exception exception) {
                return false;
            }
        }
    }

    /**
     * Merges two Json objects/arrays recursively
     *
     * @param left
     * @param right
     * @return merged json objects
     */
    @SuppressWarnings("ConstantConditions")
    public static JsonNode merge(final JsonNode left, final JsonNode right) {
        // A null, missing or JSON-null right side returns the left node itself, not a copy.
        if (right == null || right.isMissingNode() || right.isNull()) {
            return left;
        }
        // A missing left side returns the right node itself. This is how mergeItems takes its
        // first item unchanged.
        if (left == null || left.isMissingNode()) {
            return right;
        }
        // Both arrays are concatenated into a copy of the left array, so [1,2] merged with [3]
        // gives [1,2,3] and leaves the left input untouched.
        if (left.isArray() && right.isArray()) {
            final ArrayNode clone = ((ArrayNode) left).deepCopy();
            return clone.addAll((ArrayNode) right);
        }
        // The left object is deep-copied and then updated field by field from the right object, so
        // neither input is modified.
        if (left.isObject() && right.isObject()) {
            final ObjectNode merged = ((ObjectNode) left).deepCopy();
            final Iterator<String> names = right.fieldNames();
            while (names.hasNext()) {
                final String name = names.next();
                final JsonNode valueLeft = merged.path(name);
                final JsonNode valueRight = right.path(name);
                // Nested objects merge recursively. Left {"a":{"x":1,"y":2}} with right
                // {"a":{"y":3}} gives {"a":{"x":1,"y":3}}. If the recursion throws, the warning is
                // logged and the left value stays.
                if (valueLeft.isObject() && valueRight.isObject()) {
                    try {
                        final JsonNode clonedValueLeft = ((ObjectNode) valueLeft).deepCopy();
                        merged.put(name, merge(clonedValueLeft, valueRight));
                    } catch (final Exception ex) {
                        PrireRoLog.w(TAG, "Unable to merge json map");
                    }
                } else if (valueLeft.isArray() && valueRight.isArray()) {
                    final ArrayNode clone = ((ArrayNode) valueLeft).deepCopy();
                    merged.put(name, clone.addAll((ArrayNode) valueRight));
                } else if ((valueLeft.isArray() && !valueRight.isArray()) || (valueLeft.isObject() && !valueRight.isObject())) {
                } else {
                    // Reached when the left value is missing or scalar, so the right value adds a
                    // new key or replaces a scalar. When the left value is an array or object and
                    // the right value is not, the empty branch above keeps the left value instead.
                    merged.put(name, valueRight);
                }
            }
            return merged;
        }
        // Top-level kinds that cannot merge, such as an object with an array, a scalar left side,
        // or a JSON null left side facing an object, return the left node unchanged.
        return left;
    }

    /**
     * Merges an array of json nodes recursively
     *
     * @param jsonNodes
     * @return merged json node
     */
    public static JsonNode mergeItems(final List<JsonNode> jsonNodes) {
        // Starting from MissingNode makes the first item the base, and each later item overrides
        // it, so [A,B,C] gives merge(merge(A,B),C). An empty list returns MissingNode, on which
        // has() is false and path() yields missing nodes.
        JsonNode node = MissingNode.getInstance();
        for (final JsonNode jsonNode: jsonNodes) {
            node = merge(node, jsonNode);
        }

        return node;
    }

    /**
     * Runs one selector pass after another until a pass matches nothing. This lets a block nested
     * inside a matched block, such as "_tablet":{"_landscape":{...}}, be resolved on the next
     * pass. For an object input, the final pass also strips any selector keys that did not match.
     */
    protected static JsonNode applySelectors(JsonNode node) {
        boolean isResolved = true;
        while (isResolved) {
            final Pair<JsonNode, Boolean> resultPair = applyTopSelectors(node);
            node = resultPair.first;
            isResolved = resultPair.second;
        }
        return node;
    }

    /**
     * Keyed by JsonNode, which Jackson compares by content, so equal theme nodes share one entry.
     * Cached nodes are handed to every caller, so results must not be modified. Entries reflect
     * the device state when they were built, so clearTopSelectors has to run before an orientation
     * or pane change can take effect.
     */
    private static ConcurrentHashMap<JsonNode, Pair<JsonNode, Boolean>> cacheTopSelector = new ConcurrentHashMap<>();

    private static Pair<JsonNode, Boolean> applyTopSelectors(final JsonNode node) {

        // A hit returns the same Pair instance as before, including its cached node.
        if (cacheTopSelector.containsKey(node)) {
            return cacheTopSelector.get(node);
        }

        // Non-object inputs such as text, arrays or missing nodes pass through with false, which
        // ends the loop in applySelectors.
        if (!node.isObject()) {
            Pair<JsonNode, Boolean> result = Pair.create(node, false);
            cacheTopSelector.put(node, result);
            return result;
        }

        boolean isResolved = false;
        ObjectNode nodeClone = ((ObjectNode) node).deepCopy(); // let's preserve the 'node' verbatim
        JsonNode clone = nodeClone;

        final Iterator<Map.Entry<String, JsonNode>> iter = nodeClone.fields();
        while (iter.hasNext()) {
            final Map.Entry<String, JsonNode> entry = iter.next();
            // Ordinary keys give no selectors and stay as they are.
            final List<ThemeSelector> selectors = ThemeSelector.fromString(entry.getKey());
            if (selectors.isEmpty()) {
                continue;
            }
            // Every selector key is removed from the copy whether or not it matches, so an
            // unmatched block like "_ios" leaves no trace in the result.
            iter.remove();
            final JsonNode value = entry.getValue();
            if (value == null || !value.isObject()) {
                // Top-level selector should match definition with object value
                continue;
            }
            // All selectors in the key must hold. "_tablet_landscape" therefore applies only on a
            // tablet held in landscape.
            boolean isAllSelectorsOk = true;
            for (final ThemeSelector selector: selectors) {
                if (!selector.matchCurrentState()) {
                    isAllSelectorsOk = false;
                    break;
                }
            }
            if (isAllSelectorsOk) {
                // This merges into the copy built so far, so keys from the matched block override
                // same-named plain keys and keys from earlier matched blocks.
                clone = merge(clone, value);
                ((ObjectNode) clone).remove(entry.getKey());
                isResolved = true;
            }
        }
        // The flag tells applySelectors whether the merged result needs another pass.
        final Pair<JsonNode, Boolean> result = Pair.create(clone, isResolved);
        cacheTopSelector.put(node, result);
        return result;
    }

    /**
     * Empties the selector cache so the next lookup re-evaluates orientation, tablet and dual-pane
     * predicates.
     */
    public static void clearTopSelectors() {
        cacheTopSelector.clear();
    }

    /**
     * If the node has no key named parent, the node itself is used, so callers may pass either the
     * whole theme or the sub-node.
     */
    public static void themeActionBar(final String parent, final ActionBar actionBar, JsonNode node) {
        if (node.has(parent)) {
            node = node.path(parent);
        }
        node = applySelectors(node);
        if (node.has("background_color")) {
            // The dark-gray default means colorPrimary is never null after this method finds the
            // key, even when the text does not parse.
            colorPrimary = mHelper.parseColor(node.path("background_color").asText(), Color.DKGRAY);
            actionBar.setBackgroundDrawable(new ColorDrawable(colorPrimary));
        }
    }

    /**
     * Unlike the action bar, parsing has no default here. An unparsable colour sets colorPrimary
     * to null and leaves the tab background unchanged.
     */
    public static void themeTabLayout(final String parent, final TabLayout tabLayout, JsonNode node) {
        if (node.has(parent)) {
            node = node.path(parent);
        }
        node = applySelectors(node);
        if (node.has("background_color")) {
            colorPrimary = mHelper.parseColor(node.path("background_color").asText());
            if (colorPrimary != null) {
                tabLayout.setBackground(new ColorDrawable(colorPrimary));
            }
        }
    }

    /**
     * Sets only the content scrim, the colour shown when the layout collapses, and updates
     * colorPrimary the same way as the tab layout.
     */
    public static void themeCollapsingToolbarLayout(final String parent, final CollapsingToolbarLayout collapsingToolbarLayout, JsonNode node) {
        if (node.has(parent)) {
            node = node.path(parent);
        }
        node = applySelectors(node);
        if (node.has("background_color")) {
            colorPrimary = mHelper.parseColor(node.path("background_color").asText());
            if (colorPrimary != null) {
                collapsingToolbarLayout.setContentScrim(new ColorDrawable(colorPrimary));
            }
        }
    }

    /**
     * Follows the same parent lookup, selector pass and colorPrimary update as the tab layout,
     * applied to the toolbar background.
     */
    public static void themeToolbar(final String parent, final Toolbar toolbar, JsonNode node) {
        if (node.has(parent)) {
            node = node.path(parent);
        }
        node = applySelectors(node);
        if (node.has("background_color")) {
            colorPrimary = mHelper.parseColor(node.path("background_color").asText());
            if (colorPrimary != null) {
                toolbar.setBackgroundDrawable(new ColorDrawable(colorPrimary));
            }
        }
    }

    /**
     * The toolbar's title and its text actions (each as it is added) take the navigation bar's
     * title colour, white when the theme gives none.
     */
    public static void themeToolbarTexts(final Toolbar toolbar, JsonNode node) {
        // Reads the fixed navigation_bar, title, font_color path from the given node, without a
        // parent lookup or selector pass, and falls back to white.
        final int color = mHelper.parseColor(node.path("navigation_bar").path("title").path("font_color").asText(), Color.WHITE);
        toolbar.setTitleTextColor(color);
        toolbar.getMenu(); // makes the toolbar's ActionMenuView
        // setOnHierarchyChangeListener replaces any listener already set on that ActionMenuView.
        // Text views already present when this runs are not recoloured.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ActionMenuView) {
                ((ActionMenuView) toolbar.getChildAt(i)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        if (child instanceof TextView) {
                            ((TextView) child).setTextColor(color);
                        }
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
            }
        }
    }

    /**
     * The background is themed first. The edge glow then uses whatever colorPrimary the last bar
     * theming left, and is skipped if none has run.
     */
    public static void themeScrollView(final String parent, final ScrollView scrollView, JsonNode node) {
        themeBackgroundView(parent, scrollView, node);

        if (colorPrimary != null) {
            EdgeGlowColorHelper.setEdgeGlowColor(scrollView, colorPrimary);
        }
    }

    /**
     * The parent and node are not read. Only the edge glow is set, from colorPrimary.
     */
    public static void themeViewPager(final String parent, final ViewPager viewPager, JsonNode node) {
        if (colorPrimary != null) {
            EdgeGlowColorHelper.setEdgeGlowColor(viewPager, colorPrimary);
        }
    }

    /**
     * Passes an empty parent. has("") is true only if the theme has an empty-string key, so
     * normally the whole node is used.
     */
    public static void themeBackgroundView(final View view, final JsonNode node) {
        themeBackgroundView("", view, node);
    }

    /**
     * Theme keys read are background_image, background_color, border_color, border_width and
     * hidden, plus the background values of the "_selected" sub-node.
     */
    public static void themeBackgroundView(final String parent, final View view, JsonNode node) {
        if (node.has(parent)) {
            node = node.path(parent);
        }
        node = applySelectors(node);

        // When there is no "_selected" sub-node, path returns a missing node whose asText is an
        // empty string, so the helpers receive "" as the selected value.
        final JsonNode selectedNode = node.path(SpecificThemeSelector.Selected.getText());

        View targetView = view;

        // For a CardView, the image and colour go to its first child instead of the card. The
        // clearing branch and the hidden flag still act on the card itself.
        if (view instanceof CardView) {
            try {
                targetView = ((ViewGroup) view).getChildAt(0);
            } catch (Exception ex) {
                throw new RuntimeException("CardView must have at least on child view");
            }
        }

        if (node.has("background_image")) {
            mHelper.setBackgroundImage(
                    node.path("background_image").asText(),
                    selectedNode.path("background_image").asText(),
                    targetView
            );
        }

        // The colour branches run only for non-empty text. Otherwise the background of view, not
        // targetView, is cleared.
        if (node.has("background_color") && !Strings.isNullOrEmpty(node.path("background_color").asText())) {

            // Without a border colour a plain colour background is used. With one, a
            // GradientDrawable carries the fill, the stroke and a corner radius.
            if (!node.has("border_color")) {
                Integer color = mHelper.parseColor(node.path("background_color").asText());
                Integer sColor = mHelper.parseColor(selectedNode.path("background_color").asText());

                // Returning here also skips hideIfRequired at the end, so a hidden flag is not
                // applied when the colour cannot be parsed.
                if (color == null) {
                    // if the color is not presence in theme data then we just don't use it
                    // this will allow us to show the desired value from the background image
                    return;
                } else {
                    mHelper.setBackgroundColor(
                            node.path("background_color").asText(),
                            selectedNode.path("background_color").asText(),
                            targetView
                    );
                }
            } else {
                // mutate gives this drawable its own state, separate from any shared drawable
                // state.
                GradientDrawable backgroundDrawable = (GradientDrawable) new GradientDrawable().mutate();

                // border_width is used as the corner radius in raw pixels. "8" rounds by 8, and
                // "-3" is clamped to 0. Text that is not an integer, such as "1.5", makes
                // Integer.valueOf throw out of this method.
                String backgroundRadius = node.path("border_width").asText();
                if (!Strings.isNullOrEmpty(backgroundRadius)) {
                    int backgroundRadiusInt = Integer.valueOf(backgroundRadius);
                    backgroundRadiusInt = backgroundRadiusInt > 0 ? backgroundRadiusInt : 0;
                    backgroundDrawable.setCornerRadius(backgroundRadiusInt);
                }

                if (node.has("background_color")) {
                    mHelper.setColor(backgroundDrawable,
                            node.path("background_color").asText(),
                            selectedNode.path("background_color").asText());
                }

                mHelper.setBorderColor(backgroundDrawable, node.path("border_color").asText());
                mHelper.setBackground(backgroundDrawable, targetView);
            }

        } else {
            // Passes null as the colour to the helper for the plain view.
            mHelper.setBackgroundColor(null, view);
        }

        // The hidden flag is applied last, so it holds whatever backgrounds were set above.
        hideIfRequired(view, node);
    }

    /**
     * Rounds by roundPixels through DeviceHelper.toDensity and fills with background_color, with
     * no selected state, no border and no hidden handling.
     */
    @SuppressWarnings("SameParameterValue")
    public static void themeBackgroundRoundedCorners(final String parent, final View view, JsonNode node, int roundPixels) {
        if (node.has(parent)) {
            node = node.path(parent);
        }
        node = applySelectors(node);

        if (node.has("background_color")) {

            GradientDrawable bg = (GradientDrawable) new GradientDrawable().mutate();
            bg.setCornerRadius(DeviceHelper.toDensity(roundPixels));
            mHelper.setColor(bg, node.path("background_color").asText());
            view.setBackground(bg);
        }
    }

    /**
     * parseBoolean ignores case, so "true" or "TRUE" hides the view with GONE. Any other value,
     * including "1" or "yes", makes it VISIBLE. A missing key leaves visibility alone. Returns
     * true only when the view was hidden.
     */
    private static boolean hideIfRequired(final View view, final JsonNode node) {
        boolean isHideKeyPresent = node.has("hidden");
        if (isHideKeyPresent) {
            if (Boolean.parseBoolean(node.path("hidden").asText())) {
                view.setVisibility(View.GONE);
                return true;
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
        return false;
    }

    /**
     * There is no parent lookup: the given node must already be the section that holds these keys.
     */
    public static void themeBottomBorder(final View view, JsonNode node) {
        node = applySelectors(node);

        final JsonNode selectedNode = node.path(SpecificThemeSelector.Selected.getText());
        // bottom_border_color takes precedence over list.separator_color. Either one fills the
        // whole border view.
        if (node.has("bottom_border_color")) {
            mHelper.setBackgroundColor(
                    node.path("bottom_border_color").asText(),
                    selectedNode.path("bottom_border_color").asText(),
                    view
            );
        } else if (node.has("list") && node.path("list").has("separator_color")) {
            // The list separator has no selected variant, so the same colour is passed for both
            // states.
            mHelper.setBackgroundColor(
                    node.path("list").path("separator_color").asText(),
                    node.path("list").path("separator_color").asText(),
                    view
            );
        }

        hideIfRequired(view, node);
    }

    /**
     * The title is themed first, then a background from one of two branches (border or plain
     * colour), and finally an optional background image.
     */
    public static void themeButton(final String parent, final Button button, JsonNode node) {
        if (node.has(parent)) {
            node = node.path(parent);
        }
        // The title is looked up before the selectors are applied
        final JsonNode unresolvedNode = node;
        node = applySelectors(node);

        final JsonNode selectedNode = node.path(SpecificThemeSelector.Selected.getText());
        if (unresolvedNode.has("title")) {
            // Passes the unresolved title sub-node, so a title defined only inside a button-level
            // selector block such as "_tablet" is ignored. Selectors inside the title itself are
            // still resolved by themeTextView.
            Themer.themeTextView(parent, button, unresolvedNode.path("title"));
        }

        // With a border colour, border_width serves as the corner radius and goes through
        // DeviceHelper.fromDensity before use. Non-integer text throws, as in themeBackgroundView.
        if (node.has("border_color")) {
            int cornerRadius = 0;
            String backgroundRadius = node.path("border_width").asText();
            if (!Strings.isNullOrEmpty(backgroundRadius)) {
                cornerRadius = Integer.valueOf(backgroundRadius);
            }

            Drawable backgroundDrawable = null;

            if (node.has("background_color")) {
                // With a fill colour, the helper builds a drawable from the fill, the selected
                // fill, the border and the radius. Without one, a border-only GradientDrawable is
                // made below.
                backgroundDrawable = mHelper.createColoredDrawable(node.path("background_color").asText(), selectedNode.path("background_color").asText(), node.path("border_color").asText(), (int) DeviceHelper.fromDensity(cornerRadius));
            } else {
                String color = node.path("border_color").asText();
                backgroundDrawable = new GradientDrawable().mutate();
                mHelper.setBorderColor((GradientDrawable) backgroundDrawable, color, cornerRadius);
            }

            mHelper.setBackground(backgroundDrawable, button);

        } else if (node.has("background_color") && mHelper.parseColor(node.path("background_color").asText()) != null) {
            int cornerRadius = 0;

            String backgroundRadius = node.path("corner_radius").asText();
            if (!Strings.isNullOrEmpty(backgroundRadius)) {
                cornerRadius = Integer.valueOf(backgroundRadius);
            }

            // pressed falls back to primary when the selected colour is absent or does not parse.
            int primary = mHelper.parseColor(node.path("background_color").asText());
            int pressed = selectedNode != null
                    ? mHelper.parseColor(selectedNode.path("background_color").asText(), primary)
                    : primary;

            // One empty state set matches every state, so the ripple always uses the pressed
            // colour: the normal fill shows at rest and the selected fill shows in the ripple.
            int[][] buttonColors = new int[][]{new int[0]};
            int[] rippleColors = new int[]{pressed};
            ColorStateList rippleColor = new ColorStateList(buttonColors, rippleColors);
            GradientDrawable roundedFill = (GradientDrawable) new GradientDrawable().mutate();
            roundedFill.setColor(primary);
            roundedFill.setCornerRadius((int) DeviceHelper.fromDensity(cornerRadius));
            // With no mask layer, RippleDrawable clips the ripple to its content, so the ripple
            // follows the rounded corners.
            Drawable backgroundDrawable = new RippleDrawable(rippleColor, roundedFill, null);
            button.setBackground(backgroundDrawable);
        }

        // Runs after either branch, so a theme may set an image on top of a colour or border
        // background.
        if (node.has("background_image")) {
            mHelper.setBackgroundImage(
                    node.path("background_image").asText(),
                    selectedNode.path("background_image").asText(),
                    button
            );
        }
    }

    /**
     * Colour, tint, border and image steps run in that order and each one depends only on its own
     * key. The border step builds a new drawable after the colour step has run.
     */
    public static void themeImageButton(final String parent, final ImageButton imageButton, JsonNode node) {
        if (node.has(parent)) {
            node = node.path(parent);
        }
        node = applySelectors(node);
        final JsonNode selectedNode = node.path(SpecificThemeSelector.Selected.getText());
        if (node.has("background_color")) {
            mHelper.setBackgroundColor(
                    node.path("background_color").asText(),
                    selectedNode.path("background_color").asText(),
                    imageButton
            );
        }
        // tint_color acts as a colour filter on the button's image, not on its background.
        if (node.has("tint_color")) {
            mHelper.setColorFilter(imageButton, node.path("tint_color").asText());
        }
        // border_width again serves as the corner radius, passed to the helper in raw units with
        // no density conversion.
        if (node.has("border_color")) {
            Drawable backgroundDrawable = null;
            backgroundDrawable = new GradientDrawable().mutate();
            String color = node.path("border_color").asText();
            String backgroundRadius = node.path("border_width").asText();
            int cornerRadius = 0;
            if (!Strings.isNullOrEmpty(backgroundRadius)) {
                cornerRadius = Integer.valueOf(backgroundRadius);
            }
            mHelper.setBorderColor((GradientDrawable) backgroundDrawable, color, cornerRadius);
            mHelper.setBackground(backgroundDrawable, imageButton);
        }
        // image_view holds the image reference passed to the helper for this button.
        if (node.has("image_view")) {
            mHelper.setBackgroundImage(node.path("image_view").asText(), imageButton);
        }
    }

    /**
     * withSeparator false leaves the list's existing divider untouched, whatever the theme says.
     */
    public static void themeList(final String parent, final ListView listView, JsonNode node, final boolean withSeparator) {
        if (node.has(parent)) {
            node = node.path(parent);
        }
        node = applySelectors(node);

        final JsonNode selectedNode = node.path(SpecificThemeSelector.Selected.getText());

        if (node.has("background_color")) {
            mHelper.setBackgroundColor(
                    node.path("background_color").asText(),
                    selectedNode.path("background_color").asText(),
                    listView
            );
        }
        // The divider is a 1 dp square drawable in the separator colour, and the divider height is
        // set to the same 1 dp.
        if (withSeparator && node.has("separator_color")) {
            listView.setDividerHeight((int) DeviceHelper.toDensity(1));
            GradientDrawable separatorColorDrawable = (GradientDrawable) new GradientDrawable().mutate();
            separatorColorDrawable.setSize((int) DeviceHelper.toDensity(1), (int) DeviceHelper.toDensity(1));
            mHelper.setColor(separatorColorDrawable, node.path("separator_color").asText());
            listView.setDivider(separatorColorDrawable);
        }
        // As with the scroll view, the glow colour comes from the last bar theming and is skipped
        // when none has run.
        if (colorPrimary != null) {
            EdgeGlowColorHelper.setEdgeGlowColor(listView, colorPrimary);
        }
    }

    /**
     * Only the background colour and its selected variant are applied here.
     */
    public static void themeRecyclerView(final String parent, final RecyclerView recyclerView, JsonNode node, final boolean withSeparator) {
        if (node.has(parent)) {
            node = node.path(parent);
        }
        node = applySelectors(node);

        final JsonNode selectedNode = node.path(SpecificThemeSelector.Selected.getText());

        if (node.has("background_color")) {
            mHelper.setBackgroundColor(
                    node.path("background_color").asText(),
                    selectedNode.path("background_color").asText(),
                    recyclerView
            );
        }
        // TODO Create and apply here some DividerItemDecoration of a needed color if the "withSeparator" and "separator_color"

    }

    /**
     * Theme keys read are scale_mode, padding, icons_color, corner_radius, is_rounded and hidden.
     */
    public static void themeImageView(final String parent, final ImageView imageView, JsonNode node) {
        if (node.has(parent)) {
            node = node.path(parent);
        }
        node = applySelectors(node);

        if (node.has("scale_mode")) {
            ImageView.ScaleType scaleType = ScaleMode.fromString(node.path("scale_mode").asText()).getImageViewScaleType();
            imageView.setScaleType(scaleType);
        }

        // padding is a fraction of the view's height, applied once the height is known. "0.1" on a
        // 200 px tall view gives 20 px on every side. Text that does not parse skips the padding.
        if (node.has("padding")) {
            final Float paddingPercentage = CouchTyper.toFloat(node.path("padding").asText());
            if (paddingPercentage != null) {
                AppHelper.INSTANCE.waitViewHeight(imageView, new AppHelper.OnHeightCalculatedCallBack() {
                    @Override
                    public void onHeightCalculated(int viewHeight) {
                        int padding = (int) (viewHeight * paddingPercentage);
                        imageView.setPadding(padding, padding, padding, padding);
                    }
                });
            }
        }
        themeImageViewTintColor(node, imageView);

        // Rounding applies only to RoundedImageView. corner_radius is read as an int and passed
        // through DeviceHelper.toDensity.
        if (imageView instanceof RoundedImageView) {
            if (node.has("corner_radius")) {
                ((RoundedImageView) imageView).setCornerRadius(DeviceHelper.toDensity(node.get("corner_radius").asInt()));
            }
            // is_rounded false does not call setOval(false), so an oval shape set earlier stays.
            if (node.has("is_rounded") && node.get("is_rounded").asBoolean()) {
                ((RoundedImageView) imageView).setOval(true);
            }
        }
        // The hidden flag is checked last, after every other setting is applied.
        hideIfRequired(imageView, node);
    }

    /**
     * Tints only when icons_color.enabled is true (a JSON boolean or the text "true") and a color
     * key exists. Returns true in that case even if the colour then fails to parse.
     */
    @VisibleForTesting
    public static boolean themeImageViewTintColor(final JsonNode node, final ImageView imageView) {
        if (!node.has("icons_color")) {
            return false;
        }
        JsonNode iconsColor = node.path("icons_color");
        if (iconsColor.path("enabled").asBoolean(false) && iconsColor.has("color")) {
            setImageTintList(imageView, iconsColor.path("color").asText("#000000"));
            return true;
        }
        return false;
    }

    /**
     * An unparsable colour leaves the existing tint list unchanged.
     */
    @VisibleForTesting
    public static void setImageTintList(final ImageView imageView, final String color) {
        Integer parsedColor = mHelper.parseColor(color);
        if (parsedColor != null) {
            ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(parsedColor));
        }
    }

    /**
     * A null view is ignored. Otherwise the URI for key comes from the icons block after its
     * selectors are resolved, so a block such as "_tablet" inside icons can override one icon.
     */
    public static void themeCustomMenuIcon(final String key, final ImageView iconView, final JsonNode customization, @DrawableRes final Integer defaultImageResource) {
        if (iconView == null) return;

        // A missing icons block or key gives an empty string, which falls through to the default
        // resource.
        final String iconUri = applySelectors(customization.path("icons")).path(key).asText();

        // Set background if the uri is defined, otherwise use the default image
        if (!Strings.isNullOrEmpty(iconUri)) {
            mHelper.setBackgroundImage(iconUri, iconView);
        } else if (defaultImageResource != null) {
            iconView.setImageResource(defaultImageResource);
        }
    }

    /**
     * Only background_image and its selected variant are applied, and both go to the item's action
     * view.
     */
    public static void themeMenuItem(final String parent, final MenuItem menuItem, JsonNode node) {
        if (node.has(parent)) {
            node = node.path(parent);
        }
        node = applySelectors(node);

        final JsonNode selectedNode = node.path(SpecificThemeSelector.Selected.getText());
        if (node.has("background_image")) {
            mHelper.setBackgroundImage(
                    node.path("background_image").asText(),
                    selectedNode.path("background_image").asText(),
                    menuItem.getActionView()
            );
        }
    }

    /**
     * The colour comes from the event theme's default navigation bar title colour, white when
     * absent, which matches the colour themeToolbarTexts uses for toolbar text.
     */
    public static void themeMenuIcons(final Menu menu) {
        themeMenuIcons(menu, mHelper.parseColor(
                mHelper.getEventTheme().getDefault().path("navigation_bar").path("title").path("font_color").asText(),
                Color.WHITE
        ));

    }

    /**
     * Only top-level items are visited. Items of submenus keep their icons as they are.
     */
    public static void themeMenuIcons(final Menu menu, final int color) {
        for (int i = 0; i < menu.size(); i++) {
            themeMenuItemIcon(menu.getItem(i), color);
        }

    }

    public static void themeMenuItemIcon(final MenuItem menuItem) {
        final Drawable drawable = menuItem.getIcon();
        if (drawable != null) {
            final int color = mHelper.parseColor(
                    mHelper.getEventTheme().getDefault().path("navigation_bar").path("title").path("font_color").asText(),
                    Color.WHITE
            );
            // Android drawables share state between users of the same resource, so mutate keeps
            // the filter on this icon only. SRC_ATOP recolours the icon's opaque pixels in the
            // given colour.
            drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public static void themeMenuItemIcon(final MenuItem menuItem, final int color) {
        final Drawable drawable = menuItem.getIcon();
        if (drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Uses the same navigation bar title colour as the menu icons, so the search field matches the
     * toolbar.
     */
    public static void themeSearchView(final SearchView searchView) {
        if (searchView == null) {
            return;
        }

        final int color = mHelper.parseColor(
                mHelper.getEventTheme().getDefault().path("navigation_bar").path("title").path("font_color").asText(),
                Color.WHITE
        );

        // Looks up the search button, the close button and the text field by these R ids, then
        // gives them the colour: a filter on both buttons, and text and hint colour on the field.
        ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_button);
        searchButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        ImageView searchClose = (ImageView) searchView.findViewById(R.id.search_close_btn);
        searchClose.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(color);
        searchEditText.setHintTextColor(color);
    }

    /**
     * Theme keys read are tint_color and title. Without a tint the button is made transparent.
     */
    public static void themeSegmentedControl(final String parent, final View buttonView, JsonNode node) {
        if (node.has(parent)) {
            node = node.path(parent);
        }

        // The title is looked up before the selectors are applied
        final JsonNode unresolvedNode = node;
        node = applySelectors(node);

        // The segment gets a white fill with 4 dp corners. A colour filter and a border in the
        // tint colour are then applied to it.
        if (node.has("tint_color")) {
            GradientDrawable bg = (GradientDrawable) new GradientDrawable().mutate();
            bg.setCornerRadius(DeviceHelper.toDensity(4));
            bg.setColor(Color.WHITE);
            mHelper.setColorFilter(bg,
                    node.path("tint_color").asText());
            mHelper.setBorderColor(bg, node.path("tint_color").asText());
            mHelper.setBackground(bg, buttonView);
        } else {
            buttonView.setBackgroundColor(Color.TRANSPARENT);
        }
        // The title is taken from the node as it was before selectors were applied, and only when
        // the view is a TextView.
        if (unresolvedNode.has("title") && buttonView instanceof TextView) {
            Themer.themeTextView(parent, (TextView) buttonView, unresolvedNode.get("title"));
        }
    }

    /**
     * Text styling comes from the theme, but the colours come from the arguments. The theme's
     * corner_radius decides whether a rounded drawable or a flat colour is used.
     */
    public static void themeTagTextView(final String parent, final TextView textView, JsonNode node, final String backgroundColor, final String borderColor, final String textColor) {
        Themer.themeTextView(parent, textView, node);
        if (node.has(parent)) {
            node = node.path(parent);
        }

        node = applySelectors(node);
        // Only in this rounded branch is the text colour set, from textColor or white. The flat
        // branches leave the text colour from themeTextView alone.
        if (node.has("corner_radius")) {
            int cornerRadius = 0;

            GradientDrawable mainDrawable = (GradientDrawable) new GradientDrawable().mutate();
            String backgroundRadius = node.path("corner_radius").asText();

            if (!Strings.isNullOrEmpty(backgroundRadius)) {
                cornerRadius = Integer.valueOf(backgroundRadius);
            }
            mainDrawable.setCornerRadius((int) DeviceHelper.fromDensity(cornerRadius));

            if (!Strings.isNullOrEmpty(backgroundColor)) {
                mHelper.setColor(mainDrawable, backgroundColor);
            }

            if (!Strings.isNullOrEmpty(borderColor)) {
                mHelper.setBorderColor(mainDrawable, borderColor);
            }

            if (!Strings.isNullOrEmpty(textColor)) {
                mHelper.setTextColor(textColor, null, textView);
            } else {
                textView.setTextColor(Color.WHITE);
            }

            mHelper.setBackground(mainDrawable, textView);
        } else if (!Strings.isNullOrEmpty(backgroundColor)) {
            mHelper.setBackgroundColor(backgroundColor, textView);
        } else {
            textView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * A null arrowView is ignored in both branches.
     */
    public static void themeArrow(final String parent, final ImageView arrowView, JsonNode node) {
        if (node.has(parent)) {
            node = node.path(parent);
        }

        node = applySelectors(node);
        String colorStr = node.path("disclosure_color").asText();

        // A missing or unparsable disclosure_color hides the arrow with GONE instead of drawing it
        // in some default colour.
        Integer color = mHelper.parseColor(colorStr);
        if (arrowView != null && color != null) {
            arrowView.setVisibility(View.VISIBLE);
            arrowView.setImageDrawable(new RightArrow(color));
        } else if (arrowView != null) {
            arrowView.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike themeButton, the title here is read after selectors are applied, so a selector block
     * can override it.
     */
    public static void themeTextField(final String parent, final EditText editText, JsonNode node) {
        if (node.has(parent)) {
            node = node.path(parent);
        }

        node = applySelectors(node);

        final JsonNode selectedNode = node.path(SpecificThemeSelector.Selected.getText());
        if (node.has("title")) {
            Themer.themeTextView(parent, editText, node.get("title"));
        }

        if (node.has("background_color")) {
            mHelper.setBackgroundColor(node.path("background_color").asText(),
                    selectedNode.path("background_color").asText(),
                    editText);
        }
    }

    /**
     * Merges the "_secondary" overrides into the parent sub-node first, then themes the text
     * normally.
     */
    public static void themeSecondaryTextView(final String parent, final TextView textView, JsonNode node) {
        themeTextView(parent, textView, withSecondaryApplied(parent, node));
    }

    /**
     * Applies secondary selectors to the node, returning a new copy.
     *
     * @param parent Parent key for the node.
     * @param node   Node to be themed.
     * @return Copy of the node with secondary selectors applied to the original node.
     */
    public static JsonNode withSecondaryApplied(final String parent, JsonNode node) {
        // Non-object nodes are returned as they are. The input is never modified, because the work
        // happens on a deep copy.
        if (!node.isObject()) return node;

        ObjectNode nodeClone = ((ObjectNode) node).deepCopy();
        JsonNode valueNode = nodeClone.path(parent);
        JsonNode secondaryNode = valueNode.path(SpecificThemeSelector.Secondary.getText());
        // Example: with parent "label", {"label":{"font_color":A,"_secondary":{"font_color":B}}}
        // gives label.font_color B. The "_secondary" key stays inside the merged value.
        valueNode = merge(valueNode, secondaryNode);
        return nodeClone.set(parent, valueNode);
    }

    /**
     * Applies font size, font, colour, shadow, alignment, vertical placement, background and
     * visibility from the resolved node. Every key except the font is optional.
     */
    public static void themeTextView(final String parent, final TextView textView, JsonNode node) {
        if (node.has(parent)) { // If the node contains parent, we should apply theming to the "parent" node
            node = node.path(parent);
        }
        node = applySelectors(node);

        final JsonNode selectedNode = node.path(SpecificThemeSelector.Selected.getText());

        // The parsed size is passed to the helper even when the text does not parse and size is
        // null.
        if (node.has("font_size")) {
            Float size = CouchTyper.toFloat(node.path("font_size").asText());
            mHelper.setTextSize(size, textView);
        }
        // A font is set on every call, Regular when font_type is absent, so a bold font from an
        // earlier theming is replaced.
        ThemeFontSelector themeFontSelector = node.has("font_type")
                ? ThemeFontSelector.fromKey(node.path("font_type").asText())
                : ThemeFontSelector.Regular;

        // The font file path comes from the event theme for the chosen selector, and the weight
        // goes along with it.
        String theme = mHelper.getEventTheme().getFontFilePath(themeFontSelector);
        mHelper.setFont(theme, themeFontSelector.getWeight(), textView);
        if (node.has("font_color")) {
            mHelper.setTextColor(node.path("font_color").asText(), selectedNode.path("font_color").asText(), textView);
        }
        if (node.has("font_shadow_color")) {
            mHelper.setTextShadow(node.path("font_shadow_color").asText(), node.path("font_shadow_offset").asText(), textView);
        }
        // Alignment text that maps to UNDEFINED leaves the current gravity unchanged.
        if (node.has("alignment")) {
            TextGravity gravity = TextGravity.fromDbStrig(node.path("alignment").asText());
            if (gravity != TextGravity.UNDEFINED) {
                textView.setGravity(gravity.getGravity());
            }
        }

        // Vertical placement works only when the parent is a RelativeLayout. For other layouts
        // this key is ignored.
        if (node.has("alignment_vertical")) {
            ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
            if (layoutParams instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams relLayoutParams = (RelativeLayout.LayoutParams) layoutParams;

                // reset alignment
                for (VerticalGravity verticalGravity : VerticalGravity.values()) {
                    // Removing every vertical rule first means exactly one remains after the
                    // addRule below, even when this method runs again with a different value.
                    relLayoutParams.removeRule(verticalGravity.getAlignmentRule());
                }

                relLayoutParams.addRule(VerticalGravity.fromDbStrig(node.path("alignment_vertical").asText()).getAlignmentRule());

                textView.setLayoutParams(relLayoutParams);
            }
        }

        // Background precedence is corner_radius, then background_color, then inset_color. The
        // rounded branch ignores the selected colour.
        if (node.has("corner_radius")) {
            int cornerRadius = 0;

            Drawable backgroundDrawable = new GradientDrawable().mutate();
            String backgroundRadius = node.path("corner_radius").asText();

            if (!Strings.isNullOrEmpty(backgroundRadius)) {
                cornerRadius = Integer.valueOf(backgroundRadius);
            }

            ((GradientDrawable) backgroundDrawable).setCornerRadius((int) DeviceHelper.fromDensity(cornerRadius));

            if (node.has("background_color")) {
                mHelper.setColor(((GradientDrawable)backgroundDrawable), node.path("background_color").asText());
            }

            mHelper.setBackground(backgroundDrawable, textView);
        } else if (node.has("background_color")) {
            mHelper.setBackgroundColor(
                    node.path("background_color").asText(),
                    selectedNode.path("background_color").asText(),
                    textView
            );
        } else if (node.has("inset_color")) {
            // An inset background is a fill in inset_color with a fixed radius of 10, passed
            // through DeviceHelper.fromDensity.
            Drawable background = new GradientDrawable().mutate();
            ((GradientDrawable) background).setCornerRadius((int) DeviceHelper.fromDensity(10));

            if (node.has("inset_color")) {
                mHelper.setColor(((GradientDrawable)background), node.path("inset_color").asText());
            }

            mHelper.setBackground(background, textView);
        }

        // Only themeTextView applies the hidden flag. themeChatBubble skips it, along with the
        // corner and inset handling.
        hideIfRequired(textView, node);
    }

    /**
     * Styles the text the same way as themeTextView, but recolours the bubble's existing
     * background instead of making a new one.
     */
    public static void themeChatBubble(final String parent, final TextView textView, JsonNode node) {
        if (node.has(parent)) {
            node = node.path(parent);
        }

        node = applySelectors(node);
        final JsonNode selectedNode = node.path(SpecificThemeSelector.Selected.getText());

        // A view with no background keeps none. Any existing background must be a
        // GradientDrawable, or the cast below throws.
        Drawable d = textView.getBackground();
        if (d != null) {
            // mutate stops the colour change from reaching other bubbles that share the same
            // background resource.
            GradientDrawable background = (GradientDrawable) d.mutate();
            mHelper.setColor(background, node.path("background_color").asText());
            mHelper.setBackground(background, textView);
        }

        if (node.has("font_size")) {
            Float size = CouchTyper.toFloat(node.path("font_size").asText());
            mHelper.setTextSize(size, textView);
        }
        ThemeFontSelector themeFontSelector = node.has("font_type")
                ? ThemeFontSelector.fromKey(node.path("font_type").asText())
                : ThemeFontSelector.Regular;

        String theme = mHelper.getEventTheme().getFontFilePath(themeFontSelector);
        mHelper.setFont(theme, themeFontSelector.getWeight(), textView);
        if (node.has("font_color")) {
            mHelper.setTextColor(node.path("font_color").asText(), selectedNode.path("font_color").asText(), textView);
        }
        if (node.has("font_shadow_color")) {
            mHelper.setTextShadow(node.path("font_shadow_color").asText(), node.path("font_shadow_offset").asText(), textView);
        }
        if (node.has("alignment")) {
            TextGravity gravity = TextGravity.fromDbStrig(node.path("alignment").asText());
            if (gravity != TextGravity.UNDEFINED) {
                textView.setGravity(gravity.getGravity());
            }
        }

        if (node.has("alignment_vertical")) {
            ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
            if (layoutParams instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams relLayoutParams = (RelativeLayout.LayoutParams) layoutParams;

                // reset alignment
                for (VerticalGravity verticalGravity : VerticalGravity.values()) {
                    relLayoutParams.removeRule(verticalGravity.getAlignmentRule());
                }

                relLayoutParams.addRule(VerticalGravity.fromDbStrig(node.path("alignment_vertical").asText()).getAlignmentRule());

                textView.setLayoutParams(relLayoutParams);
            }
        }
    }

    /**
     * Other people's bubbles use the parent sub-node with its "_secondary" overrides merged in.
     */
    public static void themeOthersChatBubble(final String parent, final TextView textView, JsonNode node) {
        themeChatBubble(parent, textView, withSecondaryApplied(parent, node));
    }

    /**
     * @param parent text field selector
     * @param view   view to put into correct position
     * @param node   theme configuration
     * @param height height within what one should apply the calculations
     */
    public static void themeViewTopMargin(final String parent, final View view,
                                          JsonNode node, final int height) {
        // The view's layout params must be MarginLayoutParams, or this cast throws before any
        // theme key is read.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        if (node.has(parent)) {
            node = node.path(parent);
        }

        node = applySelectors(node);

        if (node.has("margin_top")) {
            Float verticalPositionRelative = CouchTyper.toFloat(node.path("margin_top").asText());
            if (verticalPositionRelative == null) {
                return;
            }

            // margin_top is a fraction of height. Values below 0 or above 0.99 would move the view
            // off the visible area, so they are logged and ignored.
            if (verticalPositionRelative < 0 || verticalPositionRelative > 0.99F) {
                PrireRoLog.e(TAG, "Unexpected vertical position: " + verticalPositionRelative + " : It takes target view " + view + " away from visible screen area");
                return;
            }
            // Example: 0.25 with a height of 800 gives a top margin of 200 px.
            int displacement = (int) (height * verticalPositionRelative);
            layoutParams.topMargin = displacement;
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * tint_color takes precedence, and background_color is used only when no tint key exists. An
     * unparsable colour leaves the drawable unchanged.
     */
    public static void themeEndlessProgressWheel(final String parent, final ProgressBar progressWheel, JsonNode node) {
        if (node.has(parent)) {
            node = node.path(parent);
        }

        node = applySelectors(node);

        if (node.has("tint_color")) {
            String colorStr = node.path("tint_color").asText();
            Integer color = mHelper.parseColor(colorStr);

            if (color != null) {
                // LightingColorFilter multiplies RGB by black, which gives zero, and then adds the
                // colour, so every pixel turns the theme colour while keeping its own alpha.
                progressWheel.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, color));
            }
        } else if (node.has("background_color")) {
            String colorStr = node.path("background_color").asText();
            Integer color = mHelper.parseColor(colorStr);

            if (color != null) {
                progressWheel.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, color));
            }
        }
    }

    /**
     * Only separator_color is read. Without it, the container's divider settings stay as they are.
     */
    @SuppressLint("NewApi")
    public static void themeEnumViewDivider(final String parent, final LinearLayout container, JsonNode node) {
        if (node.has(parent)) {
            node = node.path(parent);
        }
        node = applySelectors(node);

        if (node.has("separator_color")) {
            String colorStr = node.path("separator_color").asText();
            GradientDrawable drawable = (GradientDrawable) new GradientDrawable().mutate();
            drawable.setSize((int) DeviceHelper.toDensity(1), (int) DeviceHelper.toDensity(1));
            mHelper.setColor(drawable, colorStr);
            // SHOW_DIVIDER_MIDDLE draws the 1 dp divider only between children, never before the
            // first or after the last.
            container.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            container.setDividerDrawable(drawable);
        }
    }

    /**
     * Reads the default checkmark_color and background_color keys.
     */
    public static void themeCheckmark(final ImageView imageView, JsonNode node) {
        themeCheckmark("checkmark_color", "background_color", imageView, node);
    }

    public static void themeCheckmarkRight(final ImageView imageView, JsonNode node) {
        themeCheckmarkRight("checkmark_color", "background_color", imageView, node);
    }

    /**
     * No parent lookup is done. Colours that are missing or fail to parse reach the CheckMark as
     * null.
     */
    public static void themeCheckmark(final String checkmarkKey, final String backgroundKey, final ImageView imageView, JsonNode node) {
        node = applySelectors(node);

        final String checkmarkColorStr = node.path(checkmarkKey).asText();
        final Integer checkmarkColor = mHelper.parseColor(checkmarkColorStr);

        final String colorStr = node.path(backgroundKey).asText();
        final Integer color = mHelper.parseColor(colorStr);

        final CheckMark drawable = new CheckMark(checkmarkColor, color);
        imageView.setImageDrawable(drawable);
    }

    /**
     * The same lookup as themeCheckmark, drawing a CheckMarkRight instead.
     */
    public static void themeCheckmarkRight(final String checkmarkKey, final String backgroundKey, final ImageView imageView, JsonNode node) {
        node = applySelectors(node);

        final String checkmarkColorStr = node.path(checkmarkKey).asText();
        final Integer checkmarkColor = mHelper.parseColor(checkmarkColorStr);

        final String colorStr = node.path(backgroundKey).asText();
        final Integer color = mHelper.parseColor(colorStr);

        final CheckMarkRight drawable = new CheckMarkRight(checkmarkColor, color);
        imageView.setImageDrawable(drawable);
    }

    /**
     * Selectors are resolved on the whole node, not inside the parent sub-node.
     */
    public static void themeExpander(final String parent, final ImageView imageView, final JsonNode node) {
        try {
            final JsonNode themeNode = applySelectors(node);
            // get returns null for an absent font_color, so asText throws. That failure, like any
            // other here, is caught and logged, and the image is left unchanged.
            final String colorStr = themeNode.path(parent).get("font_color").asText();
            final Integer color = mHelper.parseColor(colorStr);
            imageView.setImageDrawable(new Expander(color));
        } catch (Exception colorException) {
            PrireRoLog.e(TAG, "Unable to set the expander color: " + colorException);
        }
    }

    /**
     * A null bar is ignored.
     */
    public static void themeMaterialProgressBar(final String parent, final MaterialProgressBarDeterminate determinateProgressBar, JsonNode node) {
        if(determinateProgressBar == null){
            return;
        }

        if (node.has(parent)) {
            node = node.path(parent);
        }

        node = applySelectors(node);

        // Despite the local names, backgroundColor holds the progress colour (progression_color,
        // else progression_tint_color). progressColor holds the track colour (background_color,
        // else track_tint_color).
        String backgroundColor = node.path("progression_color").asText();
        if(backgroundColor.isEmpty()) backgroundColor = node.path("progression_tint_color").asText();
        String progressColor = node.path("background_color").asText();
        if(progressColor.isEmpty()) progressColor = node.path("track_tint_color").asText();

        // The track colour from background_color or track_tint_color becomes the bar's background.
        // Unparsable values leave it unchanged.
        Integer backgroundColorValue = mHelper.parseColor(progressColor);
        if (backgroundColorValue != null) {
            determinateProgressBar.setBackgroundColor(backgroundColorValue);
        }

        Integer progressColorValue = mHelper.parseColor(backgroundColor);
        if (progressColorValue != null) {
            determinateProgressBar.setProgressColor(progressColorValue);
        }
    }

    /**
     * Only image_width is read. Without it the layout params are left untouched.
     */
    public static void themeImagePagerSize(final String parent, final View imagePager, JsonNode node, final int maxWidth) {
        if (node.has(parent)) {
            node = node.path(parent);
        }

        node = applySelectors(node);

        if (node.has("image_width")) {
            // image_width is a fraction of maxWidth, defaulting to 1 when it does not parse. 0.8
            // with a maxWidth of 1000 gives 800 px, and the height always becomes MATCH_PARENT.
            Float size = CouchTyper.toFloat(node.path("image_width").asText(), 1f);
            ViewGroup.LayoutParams layoutParams = imagePager.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = (int) (maxWidth * size);
            imagePager.setLayoutParams(layoutParams);
        }
    }

    /**
     * tint_color sets the indicator's fill and circle_color sets its stroke. Each colour must
     * parse to be applied.
     */
    public static void themeCirclePagerIndicator(final String parent, final CirclePageIndicator circlePageIndicator, JsonNode node) {
        if (node.has(parent)) {
            node = node.path(parent);
        }

        node = applySelectors(node);

        if (node.has("tint_color")) {
            Integer color = mHelper.parseColor(node.path("tint_color").asText());
            if (color != null) {
                circlePageIndicator.setFillColor(color);
            }
        }

        if (node.has("circle_color")) {
            Integer color = mHelper.parseColor(node.path("circle_color").asText());
            if (color != null) {
                circlePageIndicator.setStrokeColor(color);
            }
        }

        hideIfRequired(circlePageIndicator, node);
    }

    /**
     * @deprecated Use @{@link #withSecondaryApplied(String, JsonNode)} directly in
     * {@link #themeTextView(String, TextView, JsonNode)}.
     */
    @Deprecated
    public static String getSecondaryValue(final String parent, final String key, JsonNode node) {
        // Resolves the parent sub-node and then returns one key of its "_secondary" block as text.
        if (node.has(parent)) {
            node = node.path(parent);
        }

        node = applySelectors(node);

        final JsonNode secondaryNode = node.path(SpecificThemeSelector.Secondary.getText());

        // secondaryNode is a missing node when absent and get(key) returns null, so any missing
        // part gives a null result rather than an empty string.
        if (secondaryNode != null && secondaryNode.get(key) != null) {
            return secondaryNode.path(key).asText();
        }

        return null;
    }

}
