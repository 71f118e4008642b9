/*
 * Turns a shared link into a short site key. A few substrings are checked anywhere in the link
 * first. Otherwise the last host label before the top-level suffix is looked up in a static table
 * where many labels share one key, and a label that is not there gives null.
 */
package com.jalsaren.jian.download;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SiteResolver {

    /**
     * Keys are single labels with no dots, such as "ixigua", because siteOf looks up only one
     * label; the static block fills the map once, when the class is initialised.
     */
    public static Map<String, String> siteByHost = new HashMap<>();

    static {

        siteByHost.put("huoshan", "huoshan"); // 火山

        siteByHost.put("gifshow", "kuaishou"); // 快手
        siteByHost.put("kuaishou", "kuaishou"); // 快手
        siteByHost.put("kwai", "kuaishou"); // 快手
        siteByHost.put("chenzhongtech", "kuaishou"); // 快手
        siteByHost.put("kspkg", "kuaishou"); // 快手


        siteByHost.put("miaopai", "weibo"); // 秒拍
        siteByHost.put("xiaokaxiu", "weibo"); // 秒拍
        siteByHost.put("yixia", "weibo"); // 秒拍
        siteByHost.put("weibo", "weibo"); // 微博
        siteByHost.put("weico", "weibo"); // 微博


        siteByHost.put("toutiao", "toutiao"); // 头条
        siteByHost.put("365yg", "toutiao"); // 头条
        siteByHost.put("ixigua", "toutiao"); // 头条
        siteByHost.put("xiguaapp", "toutiao"); // 头条
        siteByHost.put("xiguavideo", "toutiao"); // 头条
        siteByHost.put("xiguashipin", "toutiao"); // 头条
        siteByHost.put("pstatp", "toutiao"); // 头条
        siteByHost.put("zijiecdn", "toutiao"); // 头条
        siteByHost.put("zijieimg", "toutiao"); // 头条
        siteByHost.put("toutiaocdn", "toutiao"); // 头条
        siteByHost.put("toutiaoimg", "toutiao"); // 头条
        siteByHost.put("toutiao12", "toutiao"); // 头条
        siteByHost.put("toutiao11", "toutiao"); // 头条
        siteByHost.put("neihanshequ", "toutiao"); // 头条


        siteByHost.put("meipai", "meipai"); // 美拍


        siteByHost.put("douyin", "douyin"); // 抖音
        siteByHost.put("iesdouyin", "douyin"); // 抖音
        siteByHost.put("amemv", "douyin"); // 抖音
        siteByHost.put("douyinshortvideo", "douyin"); // 抖音
        siteByHost.put("tiktokv", "douyin"); // 抖音
        siteByHost.put("tiktokcdn", "douyin"); // 抖音
        siteByHost.put("tiktok", "douyin"); // 抖音


        siteByHost.put("musical", "muse"); // Muse
        siteByHost.put("musemuse", "muse"); // Muse
        siteByHost.put("muscdn", "muse"); // Muse


        siteByHost.put("xiaoying", "xiaoying"); // 小影
        siteByHost.put("vivavideo", "xiaoying"); // 小影


        siteByHost.put("immomo", "momo"); // Momo
        siteByHost.put("momocdn", "momo"); // Momo


        siteByHost.put("inke", "inke"); // inke


        siteByHost.put("flipagram", "flipagram"); // Flipagram


        siteByHost.put("163", "yunyinyue"); // 网易云音乐


        siteByHost.put("qq", "weishi"); // 微视


        siteByHost.put("hulushequ", "pipixia"); //皮皮虾


        siteByHost.put("kg", "kg"); // K歌
    }

    public static String siteOf(String url) {
        Log.d("Url", url);
        String site = null;
        // Order matters: "huoshan" or "hotsoon" anywhere in the link, even in the path, wins over
        // the host, and "quanmin" returns a key the table does not hold.
        if (url.contains("huoshan") || url.contains("hotsoon"))
            site = siteByHost.get("huoshan");
        else if (url.contains("qq.com/node/"))
            site = siteByHost.get("kg");
        else if (url.contains("quanmin"))
            site = "quanmin";
        else {
            url = url.substring(url.indexOf("//") + "//".length());
            if (url.contains("/"))
                url = url.substring(0, url.indexOf("/"));
            if (url.contains("."))
                url = url.substring(0, url.lastIndexOf("."));
            if (url.contains(".")) {
                url = url.substring(url.lastIndexOf(".") + ".".length());
            }
            site = siteByHost.get(url);
        }
        return site;
    }
}
