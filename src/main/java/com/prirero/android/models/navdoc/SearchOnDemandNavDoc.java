package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.NavFragmentType;
import com.prirero.android.adapters.recyclerviews.ConversationRowInfoCalculator;
import com.prirero.android.ui.inflaters.datacalculator.RowInfoCalculator;
import com.prirero.android.ui.inflaters.rowinfo.RowInfo;

/**
 * A nav doc whose list (of people to message or invite) is only loaded for a search term when
 * "search_on_demand" is set, instead of all at once.
 */
public class SearchOnDemandNavDoc extends SearchableAndFilterableNavDoc {
    private static final long serialVersionUID = 8377244606722733779L;

    @JsonProperty("search_on_demand")
    private boolean searchOnDemand;

    public boolean isSearchOnDemand() {
        return searchOnDemand;
    }

    /**
     * A new calculator for this doc's rows: conversation messages for a conversation nav, else the
     * row type's calculator.
     */
    @SuppressWarnings("unchecked")
    public <I extends RowInfo> RowInfoCalculator<I> getRowInfoCalculator() {
        if (getNavType() == NavFragmentType.ConversationNav) {
            ConversationRowInfoCalculator calculator = new ConversationRowInfoCalculator();
            calculator.init(this, getRowRenderType());
            return (RowInfoCalculator<I>) (RowInfoCalculator) calculator;
        }
        return getRowRenderType().getRowInfoCalculator(this);
    }
}
