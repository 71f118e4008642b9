/*
 * Shows a full-screen advertisement dialog driven by StartupManager values. When adShow is "true",
 * loadAds builds a one-item list from the picture URL and AdManager displays it. A tap opens adUrl
 * and closes the dialog, but only when adLink is "true"; otherwise taps do nothing.
 */
package com.jalsaren.jian.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.jalsaren.jian.config.StartupManager;
import com.uuch.adlibrary.AdManager;
import com.uuch.adlibrary.bean.AdInfo;
import com.uuch.adlibrary.transformer.DepthPageTransformer;

import java.util.ArrayList;
import java.util.List;

public class AdHelper {
    private Activity activity;
    private Context context;

    private List<AdInfo> ads;

    public AdHelper(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public void showAdDialog(){
        // Exact text comparison, so any value other than "true" shows nothing.
        if (StartupManager.adShow.equals("true")) {
            loadAds();
            final AdManager adManager = new AdManager(activity, ads);
            // A ratio of 0.5625 is 9/16 width per height, a portrait image.
            adManager.setOverScreen(true)//设置广告为全屏模式
                    .setPageTransformer(new DepthPageTransformer())//设置广告切换特效
                    .setWidthPerHeight(0.5625f)//设置宽/高比例
                    .setOnImageClickListener(new AdManager.OnImageClickListener() {
                        @Override
                        public void onImageClick(View view, AdInfo advert) {
                            if(StartupManager.adLink.equals("true")) {//有效外链地址
                                Intent intent;
                                try {//尝试启动浏览器打开网页
                                    intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(StartupManager.adUrl));
                                    // Tries the stock browser component first. If that activity
                                    // isn't present, startActivity throws and the catch falls back
                                    // to a plain VIEW intent, which the system resolves.
                                    intent.setClassName("com.android.browser",
                                            "com.android.browser.BrowserActivity");// 调用系统默认浏览器
                                    context.startActivity(intent);
                                } catch (Exception e) {//没有浏览器，弹出整个界面，展示用哪些浏览器打开
                                    intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(StartupManager.adUrl));
                                    context.startActivity(intent);
                                    e.printStackTrace();
                                }
                                adManager.dismissAdDialog();
                            }
                        }
                    });
            adManager.showAdDialog(-11);
        }
    }

    private void loadAds() {
        // The list is rebuilt on every call, so repeated dialogs don't pile up duplicate entries.
        ads = new ArrayList<>();
        //要轮播的广告数据，这里只放了一个
        AdInfo advert = new AdInfo();
        advert.setActivityImg(StartupManager.adPicUrl);
        ads.add(advert);
    }
}
