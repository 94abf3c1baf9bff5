/*
 * Runs a JavaScript app script named by the uri. It reads "path" and the optional nested "params"
 * map, loads the source through AppScripts, and hands both to the shared AsExecutor. Failures
 * while loading or while running the script are only logged, and a successful result is discarded.
 */
package com.prirero.android.functions;

import androidx.fragment.app.Fragment;

import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.OnScriptExecutedCallBack;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.AppScripts;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.Map;

public class RunScriptFunction extends PrireRoFunction {

  @Override
  public void execute(Fragment frg) {
    Map<String, Object> params = getParameters();
    String path = CouchTyper.toString(params.get("path"));
    Map<String, Object> mapParams = CouchTyper.toNullableMap(params.get("params"));

    try {
      // An IOException while reading the source skips execution entirely and goes to the catch
      // below.
      String script = AppScripts.INSTANCE.getJsSourceCode(path);
      AsExecutor.getInstance().runScript(script, mapParams, path, new OnScriptExecutedCallBack() {
        @Override
        public void onSuccessResult(Object result) {
        }

        @Override
        public void onErrorResult(Throwable throwable) {
          PrireRoLog.e(PrireRoFunction.TAG,
              "Error at running prirero://runscript (" + path + ")", throwable);
        }
      });
    }
    catch (IOException e) {
      PrireRoLog.e(TAG, "Unable to execute prirero://runscript (" + path + ")", e);
    }
  }
}
