package com.prirero.android.eventlist.data

/**
 * An error about a third-party login account: the code shown to the user and the bundled
 * translation key of its message.
 */
data class TPLError(val uiErrorCode: Int, val i18nKey: String)
