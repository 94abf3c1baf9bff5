/*
 * Describes one filter: its title template, its fixed values, the template that produces a row's
 * values, and its mode. Jackson fills it through package-private setters mapped to "title",
 * "values", "key" and "mode", because field detection is off. getRenderedFilterChoiceValuesForRow
 * renders the "key" template for one row and splits the result into that row's choices.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.utils.RenderValues;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class FilterSettings implements Serializable {

    private static final long serialVersionUID = 1084344038526930886L;
    private static String listFilterModeValue = "list";
    /**
     * Only the "sublist" and "reset" strings are checked when the mode is set.
     */
    private static String collapsedFilterModeValue = "sublist";
    private static String resetModeValue = "reset";

    String titleTemplate;
    List<String> predefinedValues;
    String templateForComparison;

    private boolean collapsed;
    boolean reset;

    public String getTitleTemplate() {
        return titleTemplate;
    }

    @JsonProperty("title")
    void setTitleTemplate(String titleTemplate) {
        this.titleTemplate = titleTemplate;
    }

    public List<String> getPredefinedValues() {
        // Returns an immutable empty list instead of null when "values" was absent.
        return predefinedValues != null ? predefinedValues : Collections.<String>emptyList();
    }

    @JsonProperty("values")
    void setPredefinedValues(List<String> predefinedValues) {
        this.predefinedValues = predefinedValues;
    }

    /**
     * Renders the key template with the given row values and splits the result on "|". For
     * example, "a|b||c" becomes [a, b, "", c], and dropping the empty strings leaves [a, b, c]. A
     * result with no "|" becomes a single choice, and an empty result gives an empty list.
     */
    @JsonIgnore
    public ArrayList<String> getRenderedFilterChoiceValuesForRow(RenderValues renderValues) {
        String tpl = getTemplateForComparison();

        String rendered = MustacheHelper.execute(tpl, renderValues);

        ArrayList<String> choices;

        if (rendered.contains("|")) {
            // The pipe is escaped because split takes a regex. Empty trailing parts are dropped by
            // split itself.
            String[] array = rendered.split("\\|");
            choices = new ArrayList<>(Arrays.asList(array));
        } else {
            choices = new ArrayList<>(1);
            choices.add(rendered);
        }

        // Empty value shall never be returned.
        choices.removeAll(Collections.singletonList(""));

        return choices;
    }

    public String getTemplateForComparison() {
        return templateForComparison;
    }

    @JsonProperty("key")
    void setTemplateForComparison(String templateForComparison) {
        this.templateForComparison = templateForComparison;
    }

    @JsonIgnore
    public boolean isReset() {
        return reset;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * "reset" sets only reset, and "sublist" sets only collapsed. Any other value, including
     * "list" or null, clears both flags.
     */
    @JsonProperty("mode")
    void setResetModePersistent(String mode) {
        this.reset = resetModeValue.equals(mode);
        this.collapsed = collapsedFilterModeValue.equals(mode);
    }

}
