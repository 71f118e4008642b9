// Stand-in for the QQ sign-in SDK (com.tencent.tauth), which is not served: the SDK's callback.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
