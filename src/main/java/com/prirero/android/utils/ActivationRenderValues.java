package com.prirero.android.utils;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;

/**
 * The values activation pages (shown before any event is active) render their templates with: the
 * app's branding, version and device details.
 */
public class ActivationRenderValues extends RenderValues {

    private static final long serialVersionUID = 1L;

    public ActivationRenderValues() {
        PrireRoApplication app = PrireRoApplication.getInstance();
        put("branding", app.getAppBranding());
        put("app_version", AppHelper.INSTANCE.getAppVersion());
        put("device_udid", app.getDeviceUdid());
        put("os", DeviceHelper.getOsType());
        put("os_version", DeviceHelper.getOsVersion());
        put("device_model", DeviceHelper.getDeviceLongName());
        put("lang", DeviceHelper.getSystemDefaultLanguage());
    }
}
