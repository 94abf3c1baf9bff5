/*
 * Forwards encrypt and decrypt to an AsCrypto made by createAdaptee. The data map is passed as
 * given and the callback after toAsFunction, and neither method returns anything to the caller.
 */
package com.prirero.android.appscripts.common.context

import com.prirero.android.appscripts.core.context.AsCrypto

interface AsCryptoCommonAdapter<F> : JsObjectCommonAdapter<AsCrypto, F> {
    override fun createAdaptee(): AsCrypto {
        return AsCrypto()
    }

    fun encrypt(cryptoData: Map<*, *>?, callBackFunction: F?) {
        adaptee.encrypt(cryptoData, toAsFunction(callBackFunction))
    }

    fun decrypt(cryptoData: Map<*, *>?, callBackFunction: F?) {
        adaptee.decrypt(cryptoData, toAsFunction(callBackFunction))
    }
}
