package com.prirero.android.functions;

import androidx.fragment.app.Fragment;

import com.prirero.android.helpers.AppHelper;
import com.prirero.android.utils.PermissionHelper;

/**
 * prirero://openappsettings: opens the system's settings screen of this app (e.g. for the user
 * to grant a permission refused before).
 */
public class OpenAppSettingsFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment frg) {
        AppHelper.INSTANCE.onActivityVisible(fm -> PermissionHelper.openAppSettings());
    }
}
