/*
 * Shows a simple alert with a title, a message and a single button that closes it.
 */
package com.jalsaren.jian.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class Dialogs {

    //只有一个确认按钮的提示框；在调用线程上显示（UI 线程或已 Looper.prepare() 的子线程）
    public static void showDialog(Context context, String title, String message, String buttonText) {
        // The builder shows the dialog on whichever thread calls it, so that thread needs a
        // Looper, as the comment above requires.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button has no other effect, so the caller gets no callback when the
                        // alert closes.
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
}
