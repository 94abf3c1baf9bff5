/*
 * Extends the base row calculation with a person's position. The base fields are filled first,
 * then the rendered "position" value is stored as text on the same row info object.
 */
package com.prirero.android.ui.inflaters;

import com.prirero.android.ui.inflaters.datacalculator.BaseRowInfoCalculator;
import com.prirero.android.ui.inflaters.rowinfo.PersonRowInfo;
import com.prirero.android.utils.RenderValues;

public class PersonRowInfoCalculator extends BaseRowInfoCalculator<PersonRowInfo> {

    private static final String POSITION = "position";

    @Override
    public PersonRowInfo preCalculateRow(RenderValues rawData) {
        PersonRowInfo rowInfo = super.preCalculateRow(rawData);
        rowInfo.position = renderString(rawData, POSITION);
        return rowInfo;
    }

    @Override
    protected PersonRowInfo createInfoObject() {
        return new PersonRowInfo();
    }
}
