/*
 * Compares a server version code with the installed one and, when the server's is higher, runs the
 * user through an update dialog, a background download, a check of the file and then the system
 * installer. Every server value is read from static fields on StartupManager, so those must be
 * filled in before checkUpdate runs. The positive button creates progressDialog and starts a
 * worker thread running downloadApk. That thread writes the shared apkFile field and moves the
 * progress bar through updateProgress. verifyAndInstall then checks the MD5 and the signing
 * certificates before installApk launches the installer and ends the process.
 */
package com.jalsaren.jian.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.jalsaren.jian.UserInfoActivity;
import com.jalsaren.jian.config.StartupManager;
import com.jalsaren.jian.util.FileUtils;
import com.jalsaren.jian.util.NetClient;
import com.jalsaren.jian.util.QqLauncher;
import com.jalsaren.jian.util.QqLoginHelper;
import com.jalsaren.jian.util.SignatureUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import okhttp3.Response;

public class UpdateManager {

    private Activity activity;
    private Context context;
    private ProgressDialog progressDialog;

    public UpdateManager(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    /**
     * 检测软件更新
     */
    public void checkUpdate() {
        int serverVersionCode = getServerVersion();
        int currentVersionCode = getVersionCode(context);
        // Both codes fall back to 0 when they can't be read, so a server value that fails to parse
        // never offers an update.
        if(serverVersionCode > currentVersionCode) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUpdateDialog(StartupManager.updateContent, StartupManager.apkUrl);
                }
            });
        } else {
            // Splits the code into one-digit parts, so 123 prints as "1.2.3". Any larger hundreds
            // part stays whole: 1012 prints as "10.1.2".
            String major = (currentVersionCode / 100) + ".";
            String minor = ((currentVersionCode % 100) / 10) + ".";
            String revision = (currentVersionCode % 10) +"";
            String versionText = major + minor + revision;
            System.out.println("已是最新版本(Version:" + versionText +")");
        }
    }

    /**
     * 获取当前客户端版本信息
     */
    public int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // Stays 0 if the package lookup throws.
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 获取服务端版本信息
     */
    public int getServerVersion() {
        int newVerCode = 0;
        try {
            // Parsing as a double accepts "105.0", and the cast truncates, so "105.9" becomes 105.
            // Null or non-numeric text leaves 0.
            newVerCode = (int) Double.parseDouble(StartupManager.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newVerCode;
    }

    /**
     * 弹出更新对话框
     */
    private void showUpdateDialog(String content, final String serverFileUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("更新提醒").setMessage(content)
                .setCancelable(false);

        String ok = "在线更新";
        // Only the exact text "true" forces the update. The dialog then has just the positive
        // button and can't be cancelled, so the user can't dismiss it without updating.
        if (StartupManager.forcedUpdate.equals("true")) {
            ok = "立即更新";
        } else {
            builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setNeutralButton("加群更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    QqLauncher qqLauncher = new QqLauncher(context);
                    qqLauncher.openGroupCard();
                }
            });
        }

        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only users that pass isUnlimited get the in-app download. Everyone else
                        // sees showVipDialog instead.
                        if (UserInfoActivity.isUnlimited(context)) {
                            // 显示下载对话框
                            progressDialog = new ProgressDialog(context);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setTitle("正在下载");
                            progressDialog.setMessage("请稍候...");
                            progressDialog.setCancelable(false);
                            progressDialog.setProgress(0);
                            // Both progress and max are set in kilobytes, to match this format.
                            progressDialog.setProgressNumberFormat("%1d Kb /%2d Kb");
                            progressDialog.show();

                            // Network and file I/O run off the main thread. The URL comes from
                            // StartupManager.apkUrl.
                            new Thread(new Runnable() {
                                public void run() {
                                    downloadApk(StartupManager.apkUrl);
                                }
                            }).start();
                        } else {
                            showVipDialog();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Set by downloadApk and later read by verifyAndInstall on the same worker thread.
     */
    private File apkFile;
    public void downloadApk(String serverFileUrl) {
        long totalRead = 0;
        InputStream is = null;
        FileOutputStream os = null;
        byte[] buf = new byte[2048];// 缓冲区
        // installApk rebuilds this same path and file name separately, so the two must change
        // together.
        String PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.jalsaren.jian/files/apk";
        apkFile = new File(PATH, "wujian.apk");
        try {
            File dir = apkFile.getParentFile();
            if (!dir.exists()) dir.mkdirs();
            // Opened before the request, so an earlier download at this path is overwritten even
            // if the request then fails.
            os = new FileOutputStream(apkFile);

            Response response = NetClient.getResponse(serverFileUrl);
            long size = response.body().contentLength();
            // The cast happens before the division: 5,242,880 bytes gives a max of 5120. An
            // unknown length of -1 gives a max of 0.
            progressDialog.setMax((int) size / 1024);
            is = response.body().byteStream();

            int len = 0;
            //读取文件数据，读入缓冲区，下载长度总合
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
                totalRead += len;
                // Posts one UI update for each chunk of up to 2048 bytes read.
                updateProgress((int) totalRead / 1024); // 刷新进度
            }

            //检验文件正确性，安装
            verifyAndInstall();
        } catch (Exception e) {
            // Any exception in the download, the check or the install cancels the progress dialog
            // and shows a toast.
            showDownloadError();
            e.printStackTrace();
        } finally {
            // Closing is wrapped on its own, so a failure here is only logged.
            try {
                os.flush();
                os.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 刷新进度条读数进度
     */
    protected void updateProgress(final int progress) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.setProgress(progress);
            }
        });
    }

    /**
     * 校验文件正确性，安装
      */
    public void verifyAndInstall() {
        // Both the MD5 match, as an exact string comparison with StartupManager.apkMd5, and the
        // signature check must pass. Otherwise the user is offered a retry instead of the install.
        if (FileUtils.getFileMd5(apkFile).equals(StartupManager.apkMd5)
                && isSignedLikeInstalledApp(apkFile)) {//更新包有效
            installApk();
        } else {// 更新包损坏
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog.cancel();
                    showRedownloadDialog();
                }
            });
        }
    }

    private boolean isSignedLikeInstalledApp(File file) {
        // Returns null for an archive the platform can't parse, so a truncated file is rejected
        // here.
        PackageInfo archiveInfo = context.getPackageManager().getPackageArchiveInfo(
                file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // The archive must also declare this app's own package name.
        if (archiveInfo == null || archiveInfo.signatures == null
                || !context.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        Signature[] installed = SignatureUtils.getSignatures(context, context.getPackageName());
        // Arrays.equals compares element by element, so the number and order of signers must match
        // the installed app exactly.
        return installed != null && installed.length > 0
                && Arrays.equals(installed, archiveInfo.signatures);
    }

    /**
     * 安装apk
     */
    public void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//适配Android7.0
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                    new File(Environment.getExternalStorageDirectory().getAbsolutePath()+
                            "/Android/data/com.jalsaren.jian/files/apk", "wujian.apk"));
        } else {
            uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+
                    "/Android/data/com.jalsaren.jian/files/apk", "wujian.apk"));
        }
        // Needed because the intent may be started from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
        // The current process is ended right after the installer is launched.
        android.os.Process.killProcess(android.os.Process.myPid()); // 结束进程
    }

    /**
     * 下载中断异常
     */
    public void showDownloadError() {
        // Called from the worker thread, so the UI changes are posted to the main thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.cancel();
                Toast.makeText(activity, "更新失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shown after a failed file check. It doesn't retry on its own: the user can only cancel or
     * open the group card.
     */
    public void showRedownloadDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("温馨提示")
                .setMessage("下载的更新包有误！\n请重新下载或加群下载最新更新包!")
                .setCancelable(false)
                .setNegativeButton("取消更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("加群更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        QqLauncher qqLauncher = new QqLauncher(context);
                        qqLauncher.openGroupCard();
                    }
                })
        .create().show();
    }

    /**
     * Shown to users who don't pass isUnlimited. The positive button takes its label from
     * QqLoginHelper.greeting and only closes the dialog.
     */
    public void showVipDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("温馨提示")
                .setMessage("在线更新功能只对VIP用户开发!")
                .setCancelable(false)
                .setNegativeButton("加群更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        QqLauncher qqLauncher = new QqLauncher(context);
                        qqLauncher.openGroupCard();
                    }
                })
                .setPositiveButton(QqLoginHelper.greeting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }
}
