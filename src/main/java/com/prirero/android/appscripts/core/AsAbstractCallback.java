package com.prirero.android.appscripts.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.prirero.android.utils.ObjectMapperFactory;

import timber.log.Timber;

/**
 * A script callback that takes the outcome as text: the result as JSON, or the error message
 * (which is logged unless onError is overridden).
 */
public abstract class AsAbstractCallback implements OnScriptExecutedCallBack, AsExecutor.Listener {

    @Override
    public void onSuccessResult(Object results) {
        String jsonResult;
        try {
            jsonResult = ObjectMapperFactory.getObjectMapper().writeValueAsString(results);
        } catch (JsonProcessingException e) {
            jsonResult = String.valueOf(results);
        }
        onResult(jsonResult);
    }

    @Override
    public void onErrorResult(Throwable err) {
        onError(err != null ? String.valueOf(err.getMessage()) : null);
    }

    @Override
    public void onError(String error) {
        Timber.w("AppScript failed: %s", error);
    }
}
