/*
 * Detects whether an HTTP proxy is configured and, if so, shows a blocking warning dialog.
 */
package com.jalsaren.jian.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

public class NetworkGuard {

    private Activity activity;
    private Context context;

    public NetworkGuard(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    // 系统设置了 HTTP 代理时弹出警告并返回 true，调用方随即停止
    public boolean showProxyWarningIfUsed() {
        // With no proxy, nothing is shown and the caller continues.
        if (!isProxyUsed())
            return false;
        // setCancelable(false) means only the single button dismisses the warning.
        new AlertDialog.Builder(activity)
                .setTitle("温馨提示")
                .setMessage("检测到您正在使用网络代理，请关闭代理后再使用！")
                .setCancelable(false)
                .setPositiveButton(QqLoginHelper.greeting, null)
                .create()
                .show();
        return true;
    }

    private boolean isProxyUsed() {
        // The JVM proxy property is checked first, then the default proxy from
        // ConnectivityManager.
        if (!TextUtils.isEmpty(System.getProperty("http.proxyHost")))
            return true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ProxyInfo proxy = cm == null ? null : cm.getDefaultProxy();
        // A proxy object with an empty host is treated as no proxy.
        return proxy != null && !TextUtils.isEmpty(proxy.getHost());
    }
}
