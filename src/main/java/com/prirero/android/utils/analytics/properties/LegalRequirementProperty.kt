/*
 * Keeps a single string, written by setIsFromClass and returned unchanged by isFromClass,
 * alongside the is_from_class key constant.
 */
package com.prirero.android.utils.analytics.properties

class LegalRequirementProperty : EventProperty(), AnalyticEventProperty {

    companion object {
        const val IS_FROM_CLASS = "is_from_class"
    }

    private var isFromClassValue = ""

    fun setIsFromClass(isFromClass: String) {
        isFromClassValue = isFromClass
    }

    fun isFromClass(): String {
        return isFromClassValue
    }
}
