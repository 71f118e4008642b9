/*
 * Downloads the startup JSON from the address in encryptedConfig, parses it with Gson into
 * JsonBean, and copies the values it carries into public static fields that other classes read.
 * checkStartup does the network read on the calling thread. After the read it sends message 0 to
 * MainActivity's handler and posts the ad dialog to the UI thread, whether or not the read
 * succeeded. apply overwrites a field only when the config holds a non-null value for it.
 */
package com.jalsaren.jian.config;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.jalsaren.jian.MainActivity;
import com.jalsaren.jian.bean.JsonBean;
import com.jalsaren.jian.util.AdHelper;
import com.jalsaren.jian.util.NetClient;

/**
 * Reads the startup config (notice, update, ad, QQ) into the static fields. Until a config is
 * read, the defaults below stay.
 */
public class StartupManager {

    // 配置地址，由 MainActivity.initConfig 解密得到，源码中不含其值
    public static String encryptedConfig;

    public static String noticeText = "欢迎使用，粘贴短视频分享链接即可一键保存:)";
    public static int videoNameMaxLength = 20;
    public static String updateContent = "";
    public static String apkUrl = "";
    public static String versionCode = "0";
    public static String forcedUpdate = "false";
    public static String apkMd5 = "";
    public static String adShow = "false";
    public static String adLink = "false";
    public static String adUrl = "";
    public static String adPicUrl = "";
    public static String qq = "";
    public static String groupCard = "";

    private Activity activity;
    private Context context;

    public StartupManager(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public void checkStartup() {
        try {
            // A null or invalid encryptedConfig makes fetchPage return "", and Gson maps an empty
            // string to null, so apply is skipped and every default stands.
            JsonBean bean = new Gson().fromJson(NetClient.fetchPage(encryptedConfig), JsonBean.class);
            if (bean != null)
                apply(bean);
        } catch (Exception e) {
            // A failure inside apply, such as a non-numeric videoNameLength, lands here after the
            // earlier fields were already set. The config can therefore be applied in part.
            e.printStackTrace();
        }

        // 显示主界面与公告，再展示广告
        MainActivity.handler.sendEmptyMessage(0);
        // The dialog has to be shown on the UI thread; runOnUiThread lets checkStartup itself run
        // on a worker thread while the network read blocks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AdHelper(activity, context).showAdDialog();
            }
        });
    }

    // 配置中缺少的项保留原值
    private static void apply(JsonBean bean) {
        if (bean.apk != null) {
            versionCode = or(bean.apk.versionCode, versionCode);
            forcedUpdate = or(bean.apk.forcedUpdate, forcedUpdate);
            apkUrl = or(bean.apk.apkUrl, apkUrl);
            apkMd5 = or(bean.apk.apkMD5, apkMd5);
            updateContent = or(bean.apk.updateContent, updateContent);
        }
        if (bean.notice != null)
            noticeText = or(bean.notice.content, noticeText);
        if (bean.advertisement != null) {
            adShow = or(bean.advertisement.is_show, adShow);
            adPicUrl = or(bean.advertisement.pic_url, adPicUrl);
            adUrl = or(bean.advertisement.ad_url, adUrl);
            adLink = or(bean.advertisement.is_link, adLink);
        }
        if (bean.tencent != null) {
            qq = or(bean.tencent.qq, qq);
            groupCard = or(bean.tencent.group_card, groupCard);
        }
        // The value is trimmed before parsing, so " 30 " gives 30; any non-integer text throws.
        if (bean.videoNameLength != null)
            videoNameMaxLength = Integer.parseInt(bean.videoNameLength.trim());
    }

    /**
     * A null from the JSON means the key was absent, so the current value is kept; an empty string
     * still replaces it.
     */
    private static String or(String value, String current) {
        return value != null ? value : current;
    }
}
