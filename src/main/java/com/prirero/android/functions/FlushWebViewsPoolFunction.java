package com.prirero.android.functions;

import androidx.fragment.app.Fragment;

import com.prirero.android.utils.WebViewPool;

/**
 * prirero://flushwebviewspool: drops the pooled web views, so pages load afresh.
 */
public class FlushWebViewsPoolFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment frg) {
        WebViewPool.getInstance().flush();
    }
}
