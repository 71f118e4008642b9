/*
 * Hosts the main screen, where the user pastes or copies a short-video link. The screen checks for
 * a proxy and for a QQ login, then hands the link to a VideoDownloader that runs on its own looper
 * thread. onCreate decrypts static config values, builds the views, wires the drawer and starts
 * the startup and update checks in the background. Background work reports back through the static
 * handler, which switches on message codes 0 to 6. Code 6 runs a script in the bundled WebView,
 * and the script's result goes back to the parse task's own handler. Views, the handler and the
 * current parse task live in static fields, so a recreated activity replaces what the previous one
 * set.
 */
package com.jalsaren.jian;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaren.jian.config.StartupManager;
import com.jalsaren.jian.update.UpdateManager;
import com.jalsaren.jian.util.AppHelper;
import com.jalsaren.jian.util.DesCipher;
import com.jalsaren.jian.util.DeviceUtils;
import com.jalsaren.jian.util.DrawerController;
import com.jalsaren.jian.util.FilePathUtils;
import com.jalsaren.jian.util.NetClient;
import com.jalsaren.jian.util.NetworkGuard;
import com.jalsaren.jian.util.QqLoginHelper;
import com.jalsaren.jian.util.SetupHelper;
import com.jalsaren.jian.util.SignatureUtils;
import com.jalsaren.jian.download.VideoDownloader;
import com.jalsaren.jian.view.Marquee;
import com.heinrichreimersoftware.materialdrawer.DrawerView;
import com.heinrichreimersoftware.materialdrawer.structure.DrawerProfile;
import com.lansosdk.videoeditor.LanSongFileUtil;
import com.tencent.tauth.Tencent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Static UI references are assigned in initViews each time an instance is created, so they can
     * be reached without an instance, and a new instance overwrites the previous one's views.
     */
    public static TextView titleView; //标题
    public static Marquee marquee; //跑马灯文字
    public static ProgressBar progressBar;
    /**
     * line1Layout and downloadLayout are toggled as a pair: message 0 shows line1 and hides the
     * download row, and message 1 does the reverse.
     */
    public static LinearLayout line1Layout; //默认主界面
    public static LinearLayout downloadLayout; //下载页面
    /**
     * Assigned in initViews; loadAvatar and any caller holding only the class post to it, so it
     * must be set before they send.
     */
    public static Handler handler;
    /**
     * Written by loadAvatar's thread just before it sends message 3, which reads it on the main
     * thread.
     */
    public static Bitmap profileBitmap;
    /**
     * Replaced on each parse by the worker thread that creates it; evaluateJs sends to its
     * handler, so a code 6 message needs a parse task to exist.
     */
    public static VideoDownloader parseTask; //视频解析任务
    /**
     * Static because evaluateJs is static and must reach it.
     */
    private static WebView webView; //加载解析页面
    /**
     * Created anew by showParsingDialog and cancelled by message 1 or 5, so one of those messages
     * should follow each showParsingDialog call.
     */
    public ProgressDialog progressDialog;
    private SharedPreferences preferences;
    private EditText urlInput; //视频地址输入框
    private TextView actionButtonText; //粘贴或清空按钮

    private ClipboardManager clipboardManager;
    /**
     * Kept in a field so onDestroy can remove this exact listener instance.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;

    public QqLoginHelper loginManager;
    private DrawerView drawerView;
    private DrawerProfile profile;
    private DrawerLayout drawerLayout;
    /**
     * Filled by the clipboard listener while the batch download switch is on.
     */
    private List<String> batchUrls; //批量下载视频网址

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes only when the launcher started this activity (launcher category plus MAIN
        // action) and it is not the task root; other intents that reach a non-root instance carry
        // on normally.
        if (!isTaskRoot()) { //非任务根且由桌面启动时，直接结束
            Intent intent = getIntent();
            String action = intent.getAction();

            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // Runs before startBackgroundTasks, so the decrypted static values are in place before the
        // background startup and update checks begin.
        initConfig(); //配置web访问网站，app解析密钥
        initViews(); //初始化控件实例
        // Must come after initViews: the drawer, profile, loginManager, title and input passed
        // here are all assigned there and would still be null otherwise.
        new DrawerController(this, this, drawerLayout, drawerView, profile, loginManager, titleView, urlInput)
                .setup(); //侧滑功能初始化
        SetupHelper.apply(this);
        startBackgroundTasks(); //后台联网任务
    }

    public void initViews() {
        // The layout is set first because initWebView and every findViewById below look their
        // views up in it.
        setContentView(R.layout.activity_main);

        initWebView();
        batchUrls = new ArrayList<>();

        //vivo 机型默认视频目录为“相机”
        if (DeviceUtils.getDeviceModel().contains("vivo")) {
            // This only changes the default; a folder saved in preferences, read just below, still
            // wins.
            SettingFragment.videoStoragePath = "/storage/emulated/0/相机";
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Example: with no saved video_storage_location, the path stays at the SettingFragment
        // default (or the device override); after SettingFragment saves a folder, that value is
        // used on the next start.
        SettingFragment.videoStoragePath = preferences.getString("video_storage_location", SettingFragment.videoStoragePath);
        SettingFragment.audioStoragePath = preferences.getString("audio_storage_location", SettingFragment.audioStoragePath);

        // The video library's working folders follow the same paths; SettingFragment updates these
        // two fields again when the user picks a new folder.
        LanSongFileUtil.TMP_DIR = SettingFragment.videoStoragePath;
        LanSongFileUtil.MP3_DIR = SettingFragment.audioStoragePath;

        urlInput = findViewById(R.id.etURL);
        titleView = findViewById(R.id.title);
        actionButtonText = findViewById(R.id.pasteOrClear);

        marquee = findViewById(R.id.marquee);
        progressBar = findViewById(R.id.pbDownload);
        line1Layout = findViewById(R.id.line1);
        downloadLayout = findViewById(R.id.line2);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerView = findViewById(R.id.drawer);

        //用户头像配置。
        profile = new DrawerProfile().setId(1)
                .setRoundedAvatar((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.avatar_h3))
                .setBackground(ContextCompat.getDrawable(this, R.drawable.bg_h3))
                .setName("Sample User")
                .setDescription("user@mail.example");

        //剪切板监听器，获取视频短链接
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Each clipboard change is scanned for a link. Batch mode is checked first, so with it on
        // the link is only queued. Auto mode repeats the parse button's flow without touching the
        // input field.
        clipboardManager.addPrimaryClipChangedListener(clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                String text = getClipboardText();
                Log.d("粘贴板内容：", "===" + text);

                final String url = extractUrl(text);
                Log.d("视频地址：", "===" + url);

                if (url != null) {
                    if (preferences.getBoolean("batch_download", false)) {
                        batchUrls.add(url);

                    } else if (preferences.getBoolean("auto_download", false)) {
                        // The app is brought to the front first, so the proxy warning, login
                        // dialog or progress dialog that follows appears over it.
                        AppHelper.bringAppToFront(MainActivity.this);
                        if (new NetworkGuard(MainActivity.this, MainActivity.this).showProxyWarningIfUsed())
                            return;

                        // A null openId is treated as not logged in, so the login dialog shows
                        // instead of a parse.
                        if (QqLoginHelper.openId == null) {
                            showLoginDialog();
                        } else {
                            showParsingDialog();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Looper.prepare gives this worker thread a message loop, so
                                    // handlers created during parse can receive messages such as
                                    // the JS result from evaluateJs; Looper.loop then blocks the
                                    // thread until that looper quits.
                                    Looper.prepare();
                                    parseTask = new VideoDownloader(MainActivity.this, MainActivity.this, url);
                                    parseTask.parse();
                                    Looper.loop();
                                }
                            }).start();
                        }
                    }
                }
            }
        });

        loginManager = new QqLoginHelper(this, this);
        loginManager.loginFromSession();

        //检测用户输入框内容，变换文字按钮
        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // These label strings are what pastOrEmpty compares against, so both places must
                // use the same text.
                if (TextUtils.isEmpty(urlInput.getText()))
                    actionButtonText.setText("粘贴");
                else
                    actionButtonText.setText("清空");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //handler消息队列，用于子线程与UI线程传递控制消息
        handler = new Handler() {
            // Built during onCreate on the main thread, so this handler binds to the main looper
            // and every case below runs there, even when a background thread sends the message.
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Code 0 restores the input row and shows the startup notice text.
                if (msg.what == 0) {
                    line1Layout.setVisibility(View.VISIBLE);
                    downloadLayout.setVisibility(View.GONE);
                    marquee.setText(StartupManager.noticeText);

                    //地址解析成功，显示下载进度
                } else if (msg.what == 1) {
                    // Code 1 means the address parsed: the spinner closes and the progress bar
                    // restarts at 0 before the download row shows.
                    progressDialog.cancel();
                    marquee.setText("地址解析成功，正在下载视频中，请稍等...");
                    progressBar.setProgress(0);
                    line1Layout.setVisibility(View.GONE);
                    downloadLayout.setVisibility(View.VISIBLE);

//                打开侧滑菜单栏
                } else if (msg.what == 2) {
                    drawerLayout.openDrawer(drawerView);

//                设置登录用户头像
                } else if (msg.what == 3) {
                    Log.d("picture", "更改图标");
                    // The avatar comes from profileBitmap, set by loadAvatar; the same profile
                    // object is passed to addProfile again after each change, as code 4 also does.
                    profile.setRoundedAvatar(new BitmapDrawable(profileBitmap));
                    drawerView.addProfile(profile);

//                设置QQ登录昵称
                } else if (msg.what == 4) {
                    profile.setName(QqLoginHelper.nickname);

                    // Unlimited users get a fixed label; everyone else sees the lastHb balance,
                    // read at the moment the message is handled.
                    if (UserInfoActivity.isUnlimited(MainActivity.this))
                        profile.setDescription("钻石VIP");
                    else
                        profile.setDescription("剩余花币:" + UserInfoActivity.lastHb + "HB");

                    drawerView.addProfile(profile);

                } else if (msg.what == 5) {
                    // Code 5 only closes the spinner and leaves the layout as it is.
                    progressDialog.cancel();
//              js 消息处理
                } else if (msg.what == 6) {
                    // The sender must put "site" and "url" in the bundle; a missing key reads as
                    // null, and escapeJs passes null straight through.
                    String site = msg.getData().getString("site");
                    String url = msg.getData().getString("url");

                    evaluateJs(site, url);
                }
            }
        };
    }

    public void initConfig() {
        // The key comes from the MD5 hash of the installed package's signing certificate, so the
        // values decrypt only under the matching signature.
        String sign = SignatureUtils.getSignatureHash(this.getApplicationContext(), this.getPackageName(), "MD5");

        try {
            DesCipher des = new DesCipher(sign);

            // Each field is replaced in place with its decrypted value. If one call throws, that
            // field and the ones after it keep their encrypted values, and the exception is only
            // printed.
            NetClient.keyA = des.decryptHex(NetClient.keyA);
            NetClient.postUrl = des.decryptHex(NetClient.postUrl);

            NetClient.sliceLength = des.decryptHex(NetClient.sliceLength);

            StartupManager.encryptedConfig = des.decryptHex(StartupManager.encryptedConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initWebView() {
        //用于加载H5网页解析视频地址
        webView = findViewById(R.id.wvPlayer);
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        // evaluateJs later calls a main function in the page loaded here, which needs JavaScript
        // enabled.
        settings.setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/wujian.html");
    }

    //转义字符，避免拼接进js字符串后改变脚本
    private static String escapeJs(String value) {
        if (value == null)
            return null;
        // Backslashes are doubled first so the backslashes added by the later replaces are not
        // doubled again. Example: O'Neil becomes O\'Neil, and a line break becomes the two
        // characters \n.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static void evaluateJs(String site, String url) {

        // Builds a call such as main('site','url'). WebView runs it and passes the script's
        // result, encoded as JSON text, to onReceiveValue on the main thread.
        webView.evaluateJavascript("javascript:main('" + escapeJs(site) + "','" + escapeJs(url) + "')", new ValueCallback() {
            @Override
            public void onReceiveValue(Object value) {
                this.sendResult((String) value);
            }

            public void sendResult(String result) {
                Log.d("JSResult", "=" + result);

                Message message = new Message();
                // This what=1 goes to the parse task's handler, not to the activity handler's code
                // 1; the result travels under the key JSResult.
                message.what = 1;
                Bundle bundle = new Bundle();
                bundle.putString("JSResult", result);
                message.setData(bundle);
                parseTask.handler.sendMessage(message);
            }
        });
    }

    public void startBackgroundTasks() {
        // When the proxy warning shows, neither check runs; otherwise the update check starts only
        // after checkStartup returns on the same thread.
        if (new NetworkGuard(this, this).showProxyWarningIfUsed()) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                new StartupManager(MainActivity.this, MainActivity.this).checkStartup();

                new UpdateManager(MainActivity.this, MainActivity.this).checkUpdate();
            }
        }).start();
    }

    /**
     * 解析按钮
     */
    public void OK(View view) {
        // extractUrl returns null unless the text contains "http", so a missing link gives the
        // toast before any network or login check.
        final String url = extractUrl(urlInput.getText().toString());

        if (url == null) {
            Toast.makeText(MainActivity.this, "请输入视频链接！", Toast.LENGTH_LONG).show();
        } else {
            if (new NetworkGuard(MainActivity.this, MainActivity.this).showProxyWarningIfUsed())
                return;

            if (QqLoginHelper.openId == null) {
                showLoginDialog();
            } else {
                showParsingDialog();
                // onParseStart is an empty hook called on the UI thread before the worker thread
                // starts.
                onParseStart();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Same looper setup as the clipboard path, so the parse task's handler can
                        // receive messages on this thread.
                        Looper.prepare();
                        parseTask = new VideoDownloader(MainActivity.this, MainActivity.this, url);
                        parseTask.parse();
                        Looper.loop();
                    }
                }).start();
            }
        }
    }

    /**
     * 登录弹窗
     */
    private void showLoginDialog() {
        // The dialog cannot be cancelled, so only its two buttons close it; the login result comes
        // back through onActivityResult.
        new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("您尚未登录，快通过QQ快捷登录吧！")
                .setCancelable(false)
                .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        loginManager.login();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * 解析进度条弹窗
     */
    private void showParsingDialog() {
        // A new dialog is made on every call and replaces the field; it cannot be cancelled, so it
        // stays until message 1 or 5 closes it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("视频地址解析中...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * 粘贴或清空内容
     */
    public void pastOrEmpty(View view) {
        // The label, kept current by the TextWatcher, decides whether the button clears or pastes.
        if (actionButtonText.getText().equals("清空")) {
            urlInput.setText("");
            actionButtonText.setText("粘贴");

        } else {
            String url = getClipboardText();

            // Checks run in order: empty clipboard, then no "http", then paste. Because the text
            // contains "http" here, extractUrl never returns null. Example: "watch httpABC more"
            // is pasted as "httpABC".
            if (TextUtils.isEmpty(url))
                Toast.makeText(this, "粘贴板内容为空！", Toast.LENGTH_SHORT).show();
            else if (!url.contains("http"))
                Toast.makeText(this, "粘贴板中无短视频链接！", Toast.LENGTH_SHORT).show();
            else {
                urlInput.setText(extractUrl(url));
                actionButtonText.setText("清空");
            }
        }
    }

    public void onParseStart(){

    }

    /**
     * 获取剪切板内容
     */
    public String getClipboardText() {
        // Returns null when the clipboard has no clip or its first item has no text, because the
        // exception thrown in that case is caught and printed.
        String clipboardText = null;
        try {
            //获取剪贴板管理器
            ClipData clipData = clipboardManager.getPrimaryClip();
            //获取ClipBoard中的文字
            clipboardText = clipData.getItemAt(0).getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return clipboardText;
    }

    public String extractUrl(String text) {
        // Keeps the text from the first "http" up to, but not including, the next space. Example:
        // "see httpXY now" gives "httpXY". Text with no space after the link keeps everything to
        // the end, and other whitespace such as a newline does not cut it.
        if (text == null || !text.contains("http"))
            return null;

        text = text.substring(text.indexOf("http"));

        //截取url
        if (text.contains(" "))
            text = text.substring(0, text.indexOf(' '));

        return text;
    }

    //异步线程根据url获取图像
    public static void loadAvatar(final String url) {
        // Downloads and decodes the image on a new thread. When decoding yields null nothing is
        // posted; I/O errors and out-of-memory errors are printed and dropped.
        Log.d("TAG", "getbitmap:" + url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL myFileUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) myFileUrl
                            .openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();

                    Log.d("TAG", "image download finished." + url);

                    if (bitmap != null) {
                        // The bitmap is stored before message 3 is sent, so the main thread reads
                        // the new image when it handles that code.
                        profileBitmap = bitmap;
                        handler.sendEmptyMessage(3);
                    }

                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();

                    Log.d("TAG", "getbitmap bmp fail---");
                }
            }
        }).start();
    }

    /**
     * 重写onBackPressed方法；点击按钮时，模拟HOME键退到后台，而不退出应用
     */
    @Override
    public void onBackPressed() {
        //Handle the back button
        if (drawerLayout.isDrawerOpen(drawerView)) {
            // An open drawer takes the first back press; otherwise a HOME intent sends the app to
            // the background without finishing this activity.
            drawerLayout.closeDrawer(drawerView);
        } else {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
        }
    }

    @Override
    protected void onDestroy() {
        // The listener was kept in clipListener so this exact instance can be removed; without
        // that, a destroyed instance would keep reacting to clipboard changes.
        super.onDestroy();
        // A recreated screen registers its own listener; this one must stop reacting.
        if (clipboardManager != null)
            clipboardManager.removePrimaryClipChangedListener(clipListener);
    }

    /**
     * 返回查询结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TAG", "-->onActivityResult：返回结果");

        //QQ 登录相关的请求码交给腾讯SDK处理
        if (requestCode == 11101 ||
                requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, loginManager.loginListener);

        } else if (resultCode == RESULT_OK) {
            // 获取用户选择文件的URI
            Uri uri = data.getData();

            // A file URI already carries its path. Above KitKat, FilePathUtils.getPath resolves
            // the URI; on older versions queryDataPath is used.
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                AppHelper.playVideo(this, uri.getPath());

            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                AppHelper.playVideo(this, FilePathUtils.getPath(this, uri));

            } else {
                AppHelper.playVideo(this, FilePathUtils.queryDataPath(this, uri));
            }
        }
    }
}
