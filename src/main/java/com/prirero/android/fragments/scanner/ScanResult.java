package com.prirero.android.fragments.scanner;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.cardblock.data.CardBlockInfo;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Holder for the Scanner Result:
 * header: card block shown as the header of the result.
 * nav: Navigation document to which the guest should be sent to.
 */
@SuppressWarnings("WeakerAccess")
public class ScanResult implements Serializable {
    /**
     * Kept fixed so serialized instances stay compatible when this class changes.
     */
    private static final long serialVersionUID = -8796397756323513620L;

    /**
     * Transient, so Java serialization skips it and a ScanResult restored that way has a null
     * header.
     */
    @JsonProperty("header")
    private transient CardBlockInfo headerCardBlock;

    @JsonProperty("nav")
    private HashMap<String, Object> nav;

    /**
     * Stays false when the "expand_nav" key is missing.
     */
    @JsonProperty("expand_nav")
    private boolean expandNav = false;

    public CardBlockInfo getHeaderCardBlock() {
        return headerCardBlock;
    }

    public HashMap<String, Object> getNav() {
        return nav;
    }

    public boolean isExpandNav(){
        return expandNav;
    }

    @Override
    public String toString() {
        return "ScanResult{" +
                "headerCardBlock=" + headerCardBlock +
                ", nav=" + nav +
                ", expand_nav=" + expandNav +
                '}';
    }
}
