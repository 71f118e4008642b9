// Stand-in for the QQ sign-in SDK (com.tencent.connect.UserInfo), not served: answers the signed-in
// user's nickname and an avatar URL on localhost where nothing answers (the avatar load then fails).
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        try {
            JSONObject response = new JSONObject();
            response.put("ret", 0);
            response.put("nickname", "QQ用户" + token.openId.substring(0, 4));
            response.put("figureurl_qq_2", "http://localhost:9/qq/" + token.openId + "/100");
            listener.onComplete(response);
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
        }
    }
}
