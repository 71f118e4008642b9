/*
 * Returns the device model name that the platform reports in Build.MODEL.
 */
package com.jalsaren.jian.util;

import android.os.Build;

public class DeviceUtils {

    // 设备型号
    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
