// Stand-in for the location services wrapper's GlobalEnvSetting, written for this project:
// it reports which vendor's services are on the class path; neither is here, so both answer false.
package com.dorbefen.xms.g.utils;

public class GlobalEnvSetting {
    public static boolean isGms() {
        return present("com.google.android.gms.common.GoogleApiAvailability");
    }

    public static boolean isHms() {
        return present("com.huawei.hms.api.HuaweiApiAvailability");
    }

    private static boolean present(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
