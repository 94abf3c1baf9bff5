package com.prirero.android.functions;

/**
 * A function that changes what the screen shows (fragments, dialogs, loading screens). Its
 * execute must be called on the main thread.
 */
public abstract class UIPrireRoFunction extends PrireRoFunction {
}
