// Stand-in for the QQ sign-in SDK (com.tencent.connect.auth.QQToken), not served: the session's ids.
package com.tencent.connect.auth;

public class QQToken {
    public String openId;
    public String accessToken;
}
