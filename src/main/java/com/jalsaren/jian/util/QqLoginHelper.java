/*
 * Manages the QQ login state as public static fields that other screens read, plus a session kept
 * in default preferences under qq_openid, qq_token and qq_expires_at, with expiry stored as
 * absolute milliseconds. A fresh login goes through loginListener, which saves the session. A
 * restart goes through loginFromSession, which reuses a saved session that has not expired. Both
 * paths end in fetchUserInfo, which stores the nickname and avatar, then queries the balance on a
 * worker thread and sends message 4.
 */
package com.jalsaren.jian.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.jalsaren.jian.MainActivity;
import com.jalsaren.jian.UserInfoActivity;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * QQ 快捷登录。登录成功后保存会话，取昵称头像，再向账户服务器查询花币余额，
 * 最后发 handler 消息 4 让侧滑栏显示昵称和余额。
 */
public class QqLoginHelper {

    public static String openId; //未登录时为 null
    /**
     * Filled from the QQ user info response; it stays null until that call succeeds.
     */
    public static String nickname;
    public static String avatarUrl;
    public static String greeting = "好的"; //提示框唯一按钮的文字

    private static final String APP_ID = "local"; //QQ 互联的 AppID 不在源码中；替身 SDK 不用它

    private Activity activity;
    private Context context;
    private Tencent tencent;
    private SharedPreferences preferences;

    public QqLoginHelper(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        // The application context keeps the SDK instance from holding on to the activity.
        tencent = Tencent.createInstance(APP_ID, context.getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void login() {
        tencent.login(activity, "all", loginListener);
    }

    //恢复未过期的登录会话，不再弹出登录
    public void loginFromSession() {
        String savedId = preferences.getString("qq_openid", null);
        String token = preferences.getString("qq_token", null);
        long expiresAt = preferences.getLong("qq_expires_at", 0);
        // A missing id or a passed expiry time ends the restore silently, leaving openId null.
        if (savedId == null || expiresAt <= System.currentTimeMillis())
            return;

        tencent.setOpenId(savedId);
        // The SDK wants seconds remaining as text; an expiry one hour ahead gives "3600".
        tencent.setAccessToken(token, String.valueOf((expiresAt - System.currentTimeMillis()) / 1000));
        openId = savedId;
        // Runs after MainActivity.onCreate has set up its handler.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fetchUserInfo();
            }
        });
    }

    /**
     * Public so the SDK can deliver the result of login() through this same listener.
     */
    public IUiListener loginListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            try {
                // A missing openid, access_token or expires_in throws, which ends in the failure
                // toast before anything is saved.
                JSONObject json = (JSONObject) response;
                String id = json.getString("openid");
                String token = json.getString("access_token");
                String expiresIn = json.getString("expires_in");

                tencent.setOpenId(id);
                tencent.setAccessToken(token, expiresIn);
                preferences.edit()
                        .putString("qq_openid", id)
                        .putString("qq_token", token)
                        .putLong("qq_expires_at", System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000)
                        .apply();
                // openId is set only after the session is saved, so a non-null openId always has
                // stored tokens behind it.
                openId = id;
                fetchUserInfo();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "登录失败！", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(UiError error) {
            Toast.makeText(context, "登录失败：" + error.errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(context, "登录已取消", Toast.LENGTH_SHORT).show();
        }
    };

    //获取QQ昵称和头像，再查询余额
    private void fetchUserInfo() {
        new UserInfo(context, tencent.getQQToken()).getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object response) {
                JSONObject json = (JSONObject) response;
                nickname = json.optString("nickname");
                avatarUrl = json.optString("figureurl_qq_2");
                // The avatar is loaded as soon as its URL is known, before the balance query.
                MainActivity.loadAvatar(avatarUrl);

                // postLogin blocks, so it runs on a new thread, not in the SDK callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The openId serves as both user and password for the account service.
                        String result = NetClient.postLogin(openId, openId, "login", "");
                        UserInfoActivity.parseUserInfo(result);
                        // Message 4 is sent after parseUserInfo, so the drawer reads the updated
                        // balance.
                        MainActivity.handler.sendEmptyMessage(4);
                    }
                }).start();
            }

            @Override
            public void onError(UiError error) {
                Toast.makeText(context, "获取用户信息失败：" + error.errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
            }
        });
    }
}
