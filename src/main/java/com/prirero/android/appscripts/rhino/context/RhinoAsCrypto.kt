/*
 * Exposes an AsCrypto to Rhino scripts. encrypt and decrypt each take a NativeObject of data and a
 * Function callback, and forward both to AsCryptoCommonAdapter.
 */
package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.common.context.AsCryptoCommonAdapter
import com.prirero.android.appscripts.core.context.AsCrypto
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.annotations.JSFunction

class RhinoAsCrypto : AsScriptableObject<AsCrypto>(), AsCryptoCommonAdapter<Function> {

    @JSFunction
    fun encrypt(cryptoData: NativeObject?, callBackFunction: Function?) {
        super.encrypt(cryptoData, callBackFunction)
    }

    @JSFunction
    fun decrypt(cryptoData: NativeObject?, callBackFunction: Function?) {
        super.decrypt(cryptoData ,callBackFunction)
    }

    override fun createAdaptee() = super.createAdaptee()

    override fun jsConstructor() {}
}
