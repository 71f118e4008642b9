/*
 * Wraps one shared OkHttpClient for the app's synchronous HTTP calls: plain and phone-agent GETs,
 * a parse-link request that keeps a session cookie, and a form POST to the account service. Every
 * text-returning method funnels through bodyOf, which reads the body only on success and always
 * closes the response. All calls block, so they belong on worker threads. The static fields are
 * set by MainActivity.initConfig and shared across callers.
 */
package com.jalsaren.jian.util;

import com.google.gson.Gson;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP calls of the app. Every method that returns text returns "" on any failure, never null.
 */
public class NetClient {

    // 以下三项由 MainActivity.initConfig 解密得到，源码中不含其值
    public static String keyA;
    /**
     * postLogin sends its form here; while it is null, building the request throws and "" is
     * returned.
     */
    public static String postUrl;
    public static String sliceLength;

    // 解析服务设置的会话 Cookie，解析失败后由 VideoDownloader 清空
    public static String sessionCookie;

    private static final String PHONE_AGENT = "Mozilla/5.0 (Linux; Android 9; MI 8) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/74.0.3729.136 Mobile Safari/537.36";

    /**
     * One client is reused by every call so connections are pooled.
     */
    private static final OkHttpClient client = new OkHttpClient();

    // GET 请求；url 为空或无效、网络出错时抛出异常
    public static Response getResponse(String url) throws Exception {
        // Unlike the methods below, this returns the open response, so the caller must close it.
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }

    public static String fetchPage(String url) {
        try {
            return bodyOf(client.newCall(new Request.Builder().url(url).build()).execute());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // 以手机浏览器身份获取页面
    public static String fetchPageWithAgent(String url) {
        try {
            Request request = new Request.Builder().url(url).header("User-Agent", PHONE_AGENT).build();
            return bodyOf(client.newCall(request).execute());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // jsResult 为 WebView 回调得到的 JSON 字符串（带引号），解码后请求该解析链接
    public static String requestParsedLink(String jsResult) {
        try {
            String link = new Gson().fromJson(jsResult, String.class);
            Request.Builder builder = new Request.Builder().url(link);
            if (sessionCookie != null)
                builder.header("Cookie", sessionCookie);
            Response response = client.newCall(builder.build()).execute();
            String cookie = response.header("Set-Cookie");
            // Only the name=value part is kept, so "sid=abc; Path=/" is stored as "sid=abc" and
            // sent back on the next call.
            if (cookie != null)
                sessionCookie = cookie.split(";")[0];
            return bodyOf(response);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // 账号服务请求（登录、充值、扣费）；postUrl 未解密时返回 ""
    public static String postLogin(String user, String password, String action, String card) {
        try {
            FormBody form = new FormBody.Builder()
                    .add("user", user)
                    .add("password", password)
                    .add("action", action)
                    .add("card", card)
                    .build();
            Request request = new Request.Builder().url(postUrl).post(form).build();
            return bodyOf(client.newCall(request).execute());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String bodyOf(Response response) throws Exception {
        try {
            // A non-2xx status gives "" without reading the body.
            return response.isSuccessful() ? response.body().string() : "";
        } finally {
            // The response is closed in every case, even if reading the body throws.
            response.close();
        }
    }
}
