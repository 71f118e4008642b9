// Stand-in for the QQ sign-in SDK (com.tencent.tauth.Tencent), a sign-in service that is not
// served here: login completes at once with a local identity made from the app's package name
// (the same openid every time), and no QQ app or activity result is involved.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    private final QQToken token = new QQToken();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        String pkg = activity.getPackageName();
        try {
            JSONObject response = new JSONObject();
            response.put("ret", 0);
            response.put("openid", localId(pkg + ":openid"));
            response.put("access_token", localId(pkg + ":token"));
            response.put("expires_in", "7776000");
            listener.onComplete(response);
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
        }
    }

    private static String localId(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "").toUpperCase();
    }

    public void setOpenId(String openId) {
        token.openId = openId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.accessToken = accessToken;
    }

    public QQToken getQQToken() {
        return token;
    }

    // Sign-in never leaves the app here, so there is no result to hand on.
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
