/*
 * Resolves an activation code to its node through the directory service. The request sends the
 * code's first three characters as the event id, together with the device's local IP. Failed
 * requests, unreadable bodies, error responses and incomplete answers all become
 * BackEndExceptions, which BackEndTask.onError routes to onServiceError for a dialog. The second
 * input, read as a boolean, picks the message keys used for directory-service error codes. On
 * success the returned NodeInfo carries the activation code exactly as typed.
 */
package com.prirero.android.tasks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.prirero.android.api.PrireRoDS;
import com.prirero.android.dto.NodeInfo;
import com.prirero.android.dto.ServiceErrorInfo;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class FindNodeTask extends BackEndTask<String, Void, NodeInfo> {

	protected static final String TAG = "FindNodeTask";

    protected final ObjectMapper objectMapper = ObjectMapperFactory.getObjectMapper();

    /**
     * Set at the start of doInBackground and read by validate, so it must be set before validation
     * runs.
     */
    private boolean isStandardPlusActivation;

    @Override
	protected NodeInfo doInBackground(String... input) throws Exception {
        // The input needs at least two elements: the activation code and the standard-plus flag.
        final String activationCode = input[0];
        // The code must have at least three characters: for "ABC1234" the event id is "ABC", and a
        // shorter code throws StringIndexOutOfBoundsException.
        final String eventId = activationCode.substring(0, 3);
        // Boolean.valueOf yields true only for "true" in any letter case; null or any other text
        // means standard activation.
        isStandardPlusActivation = Boolean.valueOf(input[1]);

        final Map<String, String> requestParams = new HashMap<>();
        requestParams.put("localip", NetworkHelper.getIpAddress());

        Response response;

        try {
            // Any IOException here is treated as no connection and maps to 1116.
            response = PrireRoDS.findNode(eventId, requestParams);
        } catch (IOException ioe) {
            // no connection
            throw new BackEndException(
                    1116,
                    "instantiation.activation_connectivity_problem",
                    ioe);
        }

        String jsonResponse = null;
        try {
            jsonResponse = response.body().string();
        } catch (IOException e) {
            // A body that cannot be read maps to 1103, the same code as an unparseable body below.
            throw new BackEndException(
                    1103,
                    "instantiation.activation_assistance",
                    e);
        }

        //Validate response and throws errors if response is not successful
        validate(jsonResponse, response, activationCode);

        NodeInfo info = null;
        try {
            info = objectMapper.readValue(jsonResponse, NodeInfo.class);
        } catch (Exception ioe) {
            throw new BackEndException(
                    1103,
                    "instantiation.activation_assistance",
                    ioe);
        }

        final String message = "Received Node's info from DS: " + info;
        PrireRoLog.v(TAG, message);
        ReportingUtils.leaveBreadcrumb(message);
        // The reporting username is built from the event id and activation code in the response,
        // before the checks below and before the code is overwritten.
        ReportingUtils.setUsername(ReportingUtils.UserName.fromEventAndActivationCode(info.getEventId(), info.getActivationCode()));

        // A success status with a missing or empty event id or node URL still counts as a failure,
        // with code 1104.
        if (Strings.isNullOrEmpty(info.getEventId()) || Strings.isNullOrEmpty(info.getNodeUrl())) {
            // wrong response
            throw new BackEndException(
                    1104,
                    "instantiation.activation_assistance");
        }

        // set the activation code before going further
        info.setActivationCode(activationCode);

        return info;
    }

    private void validate(String jsonResponse, Response response, String activationCode)
            throws BackEndException {
        if (!response.isSuccessful()) {
            final int httpStatusCode = response.code();
            PrireRoLog.e(TAG, "Error from DS. activationCode: " +
                    activationCode + ", status: " + response.message());
            ServiceErrorInfo errorINfo = ServiceErrorInfo.fromErrorResponse(jsonResponse);
            Integer dsErrorCode = errorINfo.getErrorCode();
            // An error code in the body takes precedence over the HTTP status.
            if (dsErrorCode != null) {
                PrireRoLog.e(TAG, "Error from DS. 'error_code' = " + dsErrorCode +
                        ", text = " + errorINfo.getErrorText());

                if(isStandardPlusActivation) {
                    throwStandardPlusActivationError(dsErrorCode);
                } else {
                    throwStandardActivationError(dsErrorCode);
                }
            } else {
                // plain http errors
                if (httpStatusCode == 404) {
                    // Reached only when the body has no error code: 404 is the only status
                    // reported as an invalid code (1115), while 500, 502 and 504 map to 1113, 1112
                    // and 1111, and all others to 1110.
                    throw new BackEndException(
                            1115,
                            "instantiation.invalid_activation_code");
                } else if (httpStatusCode == 500) {
                    throw new BackEndException(
                            1113,
                            "instantiation.activation_assistance");
                } else if (httpStatusCode == 502) {
                    throw new BackEndException(
                            1112,
                            "instantiation.activation_assistance");
                } else if (httpStatusCode == 504) {
                    throw new BackEndException(
                            1111,
                            "instantiation.activation_assistance");
                } else {
                    throw new BackEndException(
                            1110,
                            "instantiation.activation_assistance");
                }
            }
        }
    }

    /**
     * In the standard mapping, 2001 reports an invalid code, while 2003 and 2000 show the no-retry
     * message; unlisted codes pass through as the UI code, so 2050 gives 2050 with the assistance
     * message.
     */
    private void throwStandardActivationError(int dsErrorCode) throws BackEndException {
        switch (dsErrorCode) {
            case 2001:
                throw new BackEndException(
                        1118,
                        "instantiation.invalid_activation_code");
            case 2003:
                throw new BackEndException(
                        1119,
                        "instantiation.activation_assistance_noretry");
            case 2000:
                throw new BackEndException(
                        1114,
                        "instantiation.activation_assistance_noretry");
            default:
                throw new BackEndException(
                        dsErrorCode,
                        "instantiation.activation_assistance");
        }
    }

    /**
     * Keeps the same UI codes as the standard mapping (2001 to 1118, 2003 to 1119, 2000 to 1114)
     * but shows the wrong-information message for all three; unlisted codes pass through
     * unchanged.
     */
    private void throwStandardPlusActivationError(int dsErrorCode) throws BackEndException {
        switch (dsErrorCode) {
            case 2001:
                throw new BackEndException(
                        1118,
                        "instantiation.activation_wrong_information");
            case 2003:
                throw new BackEndException(
                        1119,
                        "instantiation.activation_wrong_information");
            case 2000:
                throw new BackEndException(
                        1114,
                        "instantiation.activation_wrong_information");
            default:
                throw new BackEndException(
                        dsErrorCode,
                        "instantiation.activation_assistance");
        }
    }
}
