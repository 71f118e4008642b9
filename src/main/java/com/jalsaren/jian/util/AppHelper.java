/*
 * Static helpers that check whether this app's main process is in the foreground and bring its
 * task forward when it isn't. playVideo sends an existing file path to VideoEditActivity, or shows
 * a dialog when the file is missing.
 */
package com.jalsaren.jian.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalsaren.jian.VideoEditActivity;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class AppHelper {
    public static boolean isAppForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> it = appProcesses.iterator();
        // Returns on the first match. An empty list yields false.
        while (it.hasNext()) {
            ActivityManager.RunningAppProcessInfo appProcess = it.next();
            // Only this app's own main process name counts.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(context.getApplicationInfo().processName))
                return true;
        }
        return false;
    }

    public static void bringAppToFront(Context context) {
        // Skips the task search when a foreground process already matches.
        if (isAppForeground(context)) {//在前台就不用显示了
            return;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Checks up to 100 tasks and moves the first one whose top activity is in this package. If
        // none matches, nothing happens.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (task.topActivity.getPackageName().equals(context.getPackageName())) {
                activityManager.moveTaskToFront(task.id, 0);
                return;
            }
        }
    }

    public static void playVideo(Context context, String path) {
        Log.d("选择文件路径", "===" + path);
        File file = new File(path);
        if (!file.exists()) {
            Dialogs.showDialog(context, "提示", "您选择的视频文件不存在！", QqLoginHelper.greeting);
        } else {
            // Text after the last '/', so "/sdcard/a/b.mp4" gives "b.mp4". A path with no slash
            // yields the whole string, because -1 + 1 is 0.
            String videoName = path.substring(path.lastIndexOf("/") + 1);
            Intent intent = new Intent(context, VideoEditActivity.class);
            intent.putExtra("videoPath", path);
            intent.putExtra("videoName", videoName);
            // Always "mp4", whatever the file's real extension.
            intent.putExtra("type", "mp4");
            context.startActivity(intent);
        }
    }
}
