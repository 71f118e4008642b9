/*
 * Plain public-field holder for startup settings, with nested groups for an update package,
 * contact details, a notice and an advertisement. Every value is a String, flags and version
 * numbers included, so readers compare against text such as "true" or parse numbers themselves.
 */
package com.jalsaren.jian.bean;

public class JsonBean{

    public String videoNameLength;
    public String makeMoneyCode;
    public String[] guide;
    public APK apk;
    public Tencent tencent;
    public Notice notice;
    public Advertisement advertisement;

    public static class Tencent {
        public String qq;
        public String group;
        public String group_on;
        public String qq_on;
        public String group_card;
    }

    public static class APK {
        public String versionCode;
        public String forcedUpdate;
        public String apkUrl;
        public String apkMD5;
        public String updateContent;
    }

    public static class Notice {
        public String content ;
        public String color ;
    }

    public static class Advertisement {
        public String is_show;
        public String pic_url;
        public String ad_url;
        public String is_link;
    }
}
