/*
 * Holds the filter state saved for one nav: the document id, the selected choices and the filters
 * available. Only the annotated fields are serialized, because getter and setter detection is off.
 * The id is derived from the nav by generateFilterId, and the selection can be checked or cleared
 * in place.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.patched.ArrayMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class FiltersDocument implements Serializable {

    private static final long serialVersionUID = 792612240415061179L;

    @JsonProperty("id")
    String id;

    @JsonProperty("selected_choices")
    ArrayMap<Integer, HashSet<Integer>> selectedFilterChoices;

    @JsonProperty("available_filters")
    ArrayList<Filter> availableFilters;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * navDoc must be non-null. For example, nav id "agenda" gives "agenda-filter".
     */
    static public String generateFilterId(NavDoc navDoc) {
        return navDoc.getId() + "-filter";
    }

    public ArrayMap<Integer, HashSet<Integer>> getSelectedFilterChoices() {
        return selectedFilterChoices;
    }

    /**
     * Returns true as soon as any key has a non-empty set. It returns false for a null map, for an
     * empty map, or when every set is null or empty.
     */
    public boolean hashSelectedFilters() {
        if (selectedFilterChoices == null) {
            return false;
        }

        Collection<HashSet<Integer>> filterData = selectedFilterChoices.values();

        for (HashSet<Integer> choices : filterData) {
            if (choices != null && !choices.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties the existing map rather than replacing it, so anyone holding a reference to it sees
     * the change. A null map stays null.
     */
    public void clearSelectedFilters() {
        if (selectedFilterChoices != null) {
            selectedFilterChoices.clear();
        }
    }

    public void setSelectedFilterChoices(ArrayMap<Integer, HashSet<Integer>> selectedFilterChoices) {
        this.selectedFilterChoices = selectedFilterChoices;
    }

    public ArrayList<Filter> getAvailableFilters() {
        return availableFilters;
    }

    public void setAvailableFilters(ArrayList<Filter> availableFilters) {
        this.availableFilters = availableFilters;
    }

    @Override
    public String toString() {
        // The id is left out of this output.
        return MoreObjects.toStringHelper(this)
                .add("selectedFilterChoices", selectedFilterChoices)
                .add("availableFilters", availableFilters)
                .toString();
    }

}
