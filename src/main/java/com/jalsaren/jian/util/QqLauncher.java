/*
 * Opens a chat or a group card in an external messaging app through mqqwpa and mqqapi URIs built
 * from ids in StartupManager. When no installed app handles the URI, startActivity throws, the
 * error is caught and a short toast is shown instead.
 */
package com.jalsaren.jian.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.jalsaren.jian.config.StartupManager;

public class QqLauncher {

    private Context context;

    public QqLauncher(Context context) {
        this.context = context;
    }

    public void openChat() {
        String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + StartupManager.qq + "&version=1";
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "未安装QQ", Toast.LENGTH_SHORT).show();
        }
    }

    public void openGroupCard() {
        String key = StartupManager.groupCard;
        try {
            // VideoDownloader's failure dialog calls this from its group button.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=" + key + "&card_type=group&source=qrcode")));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "未安装QQ", Toast.LENGTH_SHORT).show();
        }
    }
}
