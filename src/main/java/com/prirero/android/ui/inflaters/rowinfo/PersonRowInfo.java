package com.prirero.android.ui.inflaters.rowinfo;

/**
 * Values of a person row: the base row values plus the rendered position.
 */
public class PersonRowInfo extends BaseRowInfo {

    private static final long serialVersionUID = -7353270981413386409L;

    public String position;
}
