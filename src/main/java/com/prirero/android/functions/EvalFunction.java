/*
 * Runs the "js" parameter as JavaScript in the first child of the scan web view container, or the
 * general web view container if the first is absent.
 */
package com.prirero.android.functions;

import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.prirero.android.R;
import com.prirero.android.utils.PrireRoLog;

class EvalFunction extends PrireRoFunction {

	@Override
	public void execute(Fragment parent) {

		String js = (String) getParameters().get("js");

		// A missing activity or missing child view raises NullPointerException, which is only
		// logged.
		try {
            ViewGroup webViewContainer = parent.getActivity().findViewById(R.id.scan_webview_container);
            // Fallback lookup when the scan layout is not present.
            if(webViewContainer == null) {
                webViewContainer = parent.getActivity().findViewById(R.id.webview_container);
            }
			if (webViewContainer != null) {
				((WebView)webViewContainer.getChildAt(0)).loadUrl("javascript:" + js);
			}
		} catch (NullPointerException e) {
			PrireRoLog.e(EvalFunction.class.getSimpleName(), "Impossible to execute eval function: ", e);
		}
	}
}
