/*
 * Downloads the media behind a shared link and reports the outcome in dialogs. parse picks a site
 * key and posts it with the link to MainActivity.handler; the key comes from the site label shown
 * in MainActivity.titleView or, failing that, from SiteResolver. When a parsed result later
 * arrives on this object's handler, handlePage either saves one stream with saveVideo or saves a
 * list of image and audio URLs with extractImageUrls and downloadImages. These steps share
 * instance state: parseVideoUrl sets audioOnly and description, the download methods set
 * videoFile, audioFile, hasAudio and savedFileNames, and the dialogs and play methods read them
 * afterwards, so that order must hold.
 */
package com.jalsaren.jian.download;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.jalsaren.jian.MainActivity;
import com.jalsaren.jian.SettingFragment;
import com.jalsaren.jian.VideoEditActivity;
import com.jalsaren.jian.config.StartupManager;
import com.jalsaren.jian.util.QqLoginHelper;
import com.jalsaren.jian.util.NetClient;
import com.jalsaren.jian.util.QqLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Response;

public class VideoDownloader {

    /**
     * activity is used only to reach the UI thread; context builds the dialogs, intents and file
     * URIs.
     */
    private Activity activity;
    private Context context;
    private String url;
    /**
     * The file most recently written by saveVideo or downloadImages; the success dialog, the video
     * editor button and playVideo all open this one.
     */
    private File videoFile = null;
    /**
     * Holds the last .m4a written by downloadImages for playAudio and the music editor button; it
     * is not cleared between runs, so hasAudio decides whether those buttons appear.
     */
    private File audioFile = null;
    private String title = null;
    private String description = null;
    private String sourceSite = null;
    /**
     * Holds either the newline-separated names from downloadImages, which showImageDialog lists,
     * or the single name chosen by saveVideo.
     */
    private String savedFileNames = null;
    private String albumName = null;
    private String referer = null;
    private String userAgent = null;
    /**
     * Set by parseVideoUrl when the reply marks the video as audio; it sends handlePage down the
     * list-download path and makes downloadImages cut .m4a names at "&".
     */
    private boolean audioOnly = false;
    private boolean hasAudio = false;

    public VideoDownloader(Activity activity, Context context, String url) {
        this.activity = activity;
        this.context = context;
        this.url = url;
        // The label is read once, here, so later title changes do not affect this downloader;
        // handlePage branches on the same string.
        sourceSite = MainActivity.titleView.getText().toString();
    }

    /**
     * Known labels map straight to a key; any other label falls back to guessing from the link,
     * which can post a null site.
     */
    public void parse() {
        if (sourceSite.equals("快手")) {
            sendDownloadMessage(url, "kuaishou");
        } else if (sourceSite.equals("K歌")) {
            sendDownloadMessage(url, "kg");
        } else if (sourceSite.equals("抖音")) {
            sendDownloadMessage(url, "douyin");
        } else if (sourceSite.equals("皮皮虾")) {
            sendDownloadMessage(url, "pipixia");
        } else if (sourceSite.equals("微视")) {
            sendDownloadMessage(url, "weishi");
        } else if (sourceSite.equals("火山")) {
            sendDownloadMessage(url, "huoshan");
        } else if (sourceSite.equals("头条")) {
            sendDownloadMessage(url, "toutiao");
        } else if (sourceSite.equals("映客")) {
            sendDownloadMessage(url, "inke");
        } else {
            String siteName = SiteResolver.siteOf(url);
            sendDownloadMessage(url, siteName);
        }
    }

    /**
     * Runs once the parsed page arrives. Every failure, whether an unsuccessful response or an
     * exception in any branch, ends in the failure dialog with status 0.
     */
    public void handlePage(String pageHtml) {

        try {
            Response response = null;

            if (sourceSite.equals("快手")) {
                // A page under this label without a "video":" field is treated as an image post,
                // and the original link is fetched again for its image and audio URLs.
                if (!pageHtml.contains("\"video\":\"")) {
                    downloadImages(extractImageUrls(url));
                    showImageDialog();
                    return;
                } else {
                    String videoUrl = parseVideoUrl(pageHtml);
                    response = NetClient.getResponse(videoUrl);
                }
            } else if (sourceSite.equals("K歌")) {
                // parseVideoUrl must run before audioOnly is read, because it resets and then sets
                // that flag.
                String videoUrl = parseVideoUrl(pageHtml);

                if (audioOnly) {
                    List<String> urlList = new ArrayList<>();
                    urlList.add(videoUrl);
                    // The single audio URL goes through the list path so that its .m4a name is
                    // routed to the audio folder and the audio buttons are offered.
                    downloadImages(urlList);
                    showImageDialog();
                    return;
                } else
                    response = NetClient.getResponse(videoUrl);
            } else if (sourceSite.equals("全民")) {
                // This label ignores pageHtml and fetches the original link itself.
                String videoUrl = extractMiniVideoUrl(url);
                response = NetClient.getResponse(videoUrl);
            } else {
                String videoUrl = parseVideoUrl(pageHtml);
                response = NetClient.getResponse(videoUrl);
            }

            if (response.isSuccessful()) {
                saveVideo(response);
                showResultDialog(1);
            } else {
                // The body is closed here only on failure; on success saveVideo closes its stream.
                response.close();
                MainActivity.handler.sendEmptyMessage(1);
                showResultDialog(0);
            }


        } catch (Exception e) {
            MainActivity.handler.sendEmptyMessage(1);
            showResultDialog(0);
            e.printStackTrace();
        }
    }

    /**
     * Called from the copy loops once per buffer, so each bar update is posted to the UI thread
     * instead of touching the view directly.
     */
    protected void updateProgress(final int progress) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.progressBar.setProgress(progress);
            }
        });
    }


    /**
     * Fetches the link itself and takes the first "url":" value after the first
     * "mini_video_landing" marker. If the marker is missing, substring(-1) throws, the exception
     * is caught and null is returned.
     */
    public String extractMiniVideoUrl(String url) {
        String videoUrl = null;
        try {
            String pageHtml = NetClient.fetchPage(url);
            String landingHtml = pageHtml.substring(pageHtml.indexOf("mini_video_landing"));
            Log.d("myUrl", landingHtml);
            videoUrl = landingHtml.substring(landingHtml.indexOf("\"url\":\"") + "\"url\":\"".length());
            videoUrl = videoUrl.substring(0, videoUrl.indexOf("\""));
            videoUrl = videoUrl.replace("\\", "");

            String contentHtml = pageHtml.substring(pageHtml.indexOf("content=\"") + "content=\"".length());
            // The description is taken from the first content=" attribute anywhere in the page; if
            // this step throws after the URL was found, the URL is still returned.
            description = contentHtml.substring(0, contentHtml.indexOf("\""));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return videoUrl;
    }

    /**
     * MainActivity.handler receives what 6, with the key under "site" and the link under "url";
     * the message needs no instance, so the method is static.
     */
    public static void sendDownloadMessage(String url, String site) {
        Message msg = new Message();
        msg.what = 6;
        Bundle bundle = new Bundle();
        bundle.putString("site", site);
        bundle.putString("url", url);
        msg.setData(bundle);
        MainActivity.handler.sendMessage(msg);
    }

    /**
     * Reads the reply as text by substring search, not with a JSON parser; a reply without the
     * "retDesc" success marker returns null and leaves audioOnly false.
     */
    public String parseVideoUrl(String html) {
        String videoUrl = null;

        audioOnly = false;
        try {
            Log.d("html", "---" + html);
            // 获取视频链接
            if (html.contains("\"retDesc\":\"成功\"")) {
                String rest;
                // Three shapes are handled: a plain string after "video"; an object, for which the
                // last "url":" in the whole reply is taken; and an array, whose first element is
                // taken. Any other shape returns null.
                if (html.contains("\"video\":\"")) {
                    rest = html.substring(html.indexOf("\"video\":\"") + "\"video\":\"".length());
                } else if (html.contains("\"video\":{\"")) {
                    rest = html.substring(html.lastIndexOf("\"url\":\"") + "\"url\":\"".length());
                } else if (html.contains("\"video\":[\"")) {
                    rest = html.substring(html.indexOf("\"video\":[\"") + "\"video\":[\"".length());
                } else
                    return videoUrl;

                videoUrl = rest.substring(0, rest.indexOf("\""));


                // 获取视频描述
                String text = html.substring(html.indexOf("\"text\":\"") + "\"text\":\"".length());
                // Takes the first "text" value with every dot removed; an empty result keeps the
                // earlier description, which saveVideo later uses for the file name.
                text = text.substring(0, text.indexOf("\""));
                text = text.replace(".", "");
                if (!TextUtils.isEmpty(text))
                    description = text;

                // 是否是纯音频视频
                if (html.contains("\"videoType\":\"audio\""))
                    audioOnly = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return videoUrl;
    }

    /**
     * Scrapes the page by substring search and returns URLs in a fixed order: audio, poster,
     * single image, long images, slide images, then lazy-loaded images. Duplicates are kept,
     * because nothing removes them.
     */
    public List<String> extractImageUrls(String url) {

        List<String> urls = new ArrayList<>();
        String pageHtml = NetClient.fetchPageWithAgent(url);
        Log.d("html", "---" + pageHtml);
        if (pageHtml.contains("audio id")) {
            String tempHtml = pageHtml.substring(pageHtml.indexOf("audio id"));
            String musicUrl = tempHtml.substring(tempHtml.indexOf("src=\"") + "src=\"".length());
            musicUrl = musicUrl.substring(0, musicUrl.indexOf("\""));
            Log.d("musicUrl", "---" + musicUrl);
            urls.add(musicUrl);
        }

        if (pageHtml.contains("play-poster-img")) {
            String tempHtml = pageHtml.substring(pageHtml.indexOf("background-image:url(") + "background-image:url(".length());
            String backgroundImage = tempHtml.substring(0, tempHtml.indexOf(")"));
            Log.d("backgroundImage", "---" + backgroundImage);
            urls.add(backgroundImage);
        }

        if (pageHtml.contains("\"single-image\"")) {
            String tempHtml = pageHtml.substring(pageHtml.indexOf("\"single-image\""));
            String singleImage = tempHtml.substring(tempHtml.indexOf("src=\"") + "src=\"".length());
            singleImage = singleImage.substring(0, singleImage.indexOf("\""));
            Log.d("singleImage", "---" + singleImage);
            urls.add(singleImage);
        }

        int longImageCount = 0;
        String longImageHtml = pageHtml;
        // Each pass cuts the working copy past the marker and its src=", so the next contains()
        // searches further on; three markers give three URLs.
        while (longImageHtml.contains("\"play-long-image\"")) {
            longImageHtml = longImageHtml.substring(longImageHtml.indexOf("\"play-long-image\""));
            longImageHtml = longImageHtml.substring(longImageHtml.indexOf("src=\"") + "src=\"".length());
            String imageUrl = longImageHtml.substring(0, longImageHtml.indexOf("\""));
            Log.d("imageUrl", "---" + imageUrl);
            urls.add(imageUrl);
            longImageCount++;
        }
        Log.d("longImageCount", "---" + longImageCount);

        int slideImageCount = 0;
        String slideHtml = pageHtml;
        while (slideHtml.contains("\"swiper-slide play-images\"")) {
            slideHtml = slideHtml.substring(slideHtml.indexOf("\"swiper-slide play-images\""));
            slideHtml = slideHtml.substring(slideHtml.indexOf("src=\"") + "src=\"".length());
            String imageUrl = slideHtml.substring(0, slideHtml.indexOf("\""));
            Log.d("imageUrl", "---" + imageUrl);
            urls.add(imageUrl);
            slideImageCount++;
        }
        Log.d("slideImageCount", "---" + slideImageCount);

        int lazyImageCount = 0;
        // This loop consumes pageHtml itself, so it has to stay last; every data-lazy=" value up
        // to its closing quote is taken.
        while (pageHtml.contains("data-lazy=\"")) {
            pageHtml = pageHtml.substring(pageHtml.indexOf("data-lazy=\"") + "data-lazy=\"".length());
            String imageUrl = pageHtml.substring(0, pageHtml.indexOf("\""));
            Log.d("imageUrl", "---" + imageUrl);
            urls.add(imageUrl);
            lazyImageCount++;
        }
        Log.d("lazyImageCount", "---" + lazyImageCount);

        return urls;
    }

    /**
     * Saves the URLs one after another into the audio or video folder. The first failure is
     * rethrown as a RuntimeException, which stops the remaining URLs.
     */
    public void downloadImages(List<String> urls) {
        InputStream is = null;

        hasAudio = false;
        byte[] buf = new byte[2048];
        int len;

        FileOutputStream fos = null;
        // 已下载的文件名
        savedFileNames = "";
        if (!urls.isEmpty()) {
            for (int i = 0; i < urls.size(); i++) {
                String url = urls.get(i);
                if (url.contains("//")) {
                    if (!url.contains("http"))
                        url = "http:" + url;
                    // The extension is everything from the last dot, so a query can stay:
                    // a.m4a?k=1&t=2 gives ten random characters plus .m4a?k=1&t=2, which the
                    // audio-only branch trims to .m4a?k=1.
                    String fileName = FileUtil.randomName(10) + url.substring(url.lastIndexOf("."));
                    String savePath = null;
                    if (fileName.contains(".m4a")) {
                        hasAudio = true;
                        if (audioOnly && fileName.contains("&"))
                            fileName = fileName.substring(0, fileName.indexOf("&"));
                        savePath = SettingFragment.audioStoragePath;

                    } else
                        savePath = SettingFragment.videoStoragePath;
                    // The name is listed for the dialog before its bytes are fetched.
                    savedFileNames += fileName + "\n";
                    try {

                        Response response = NetClient.getResponse(url);
                        is = response.body().byteStream();
                        long total = 0;
                        long sum = response.body().contentLength();
                        // videoFile is replaced for each URL and ends as the last file written;
                        // audioFile follows only the .m4a ones.
                        videoFile = new File(savePath, fileName);
                        if (fileName.contains(".m4a"))
                            audioFile = videoFile;

                        File fileParent = videoFile.getParentFile();
                        if (!fileParent.exists())
                            fileParent.mkdirs();

                        fos = new FileOutputStream(videoFile);
                        // MainActivity receives what 1 once per file, before that file's bytes are
                        // copied.
                        MainActivity.handler.sendEmptyMessage(1);
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            total += len;

                            // Progress is per file and starts again at 0 for each one: with sum
                            // 4000 and total 1000, 1000 * 1.0f / 4000 * 100 gives 25.
                            int progress = (int) (total * 1.0f / sum * 100);
                            updateProgress(progress);
                        }
                        fos.flush();

                    } catch (Exception e) {
                        // handlePage shows the failure
                        throw new RuntimeException(e);
                    } finally {
                        if (is != null) try {
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (fos != null) try {
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        FileUtil.deleteFile(context, videoFile);
                    }
                }
            }
        }
    }

    /**
     * Builds the dialog on the UI thread. The positive button sends done and then what 5 to
     * MainActivity.handler; the play and edit buttons are added only when hasAudio is set.
     */
    public void showImageDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("下载成功").
                        setMessage("图片保存在【相册】中哦！\n" +
                                "背景音乐保存在【0视频达人】目录下哦！\n\n文件名为：\n" +
                                savedFileNames)
                        .setCancelable(false)
                        .setPositiveButton(QqLoginHelper.greeting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                sendDoneMessage();
                                MainActivity.handler.sendEmptyMessage(5);
                            }
                        });
                if (hasAudio)
                    builder.setNegativeButton("播放音乐", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            playAudio();
                            sendDoneMessage();
                        }
                    }).setNeutralButton("音乐编辑", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            sendDoneMessage();

                            Intent intent = new Intent(context, VideoEditActivity.class);
                            // The editor receives the last .m4a file, with type "mp3".
                            intent.putExtra("videoPath", audioFile.getAbsolutePath());
                            intent.putExtra("videoName", audioFile.getName());
                            intent.putExtra("type", "mp3");
                            context.startActivity(intent);
                        }
                    });


                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

    }


    /**
     * Streams the body into videoStoragePath under a name built from the description. Both streams
     * are closed before any failure is rethrown as a RuntimeException.
     */
    public void saveVideo(Response response) {
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len;
        FileOutputStream fos = null;
        // A truncated description such as "cat" becomes "cat_" plus five random characters plus
        // ".mp4"; a null or empty result falls back to buildFileName.
        savedFileNames = FileUtil.truncateName(description, StartupManager.videoNameMaxLength);
        if (TextUtils.isEmpty(savedFileNames))
            savedFileNames = buildFileName();
        else
            savedFileNames += "_" + FileUtil.randomName(5) + ".mp4";

        String savePath = SettingFragment.videoStoragePath;
        albumName = "相册";
        try {
            is = response.body().byteStream();
            long total = 0;
            long sum = response.body().contentLength();
            videoFile = new File(savePath, savedFileNames);
            File fileParent = videoFile.getParentFile();
            if (!fileParent.exists())
                fileParent.mkdirs();

            fos = new FileOutputStream(videoFile);
            MainActivity.handler.sendEmptyMessage(1);
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                total += len;

                int progress = (int) (total * 1.0f / sum * 100);
                updateProgress(progress);
            }
            fos.flush();

        } catch (Exception e) {
            // handlePage shows the failure
            throw new RuntimeException(e);
        } finally {
            if (is != null) try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fos != null) try {
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            FileUtil.deleteFile(context, videoFile);
        }

    }

    /**
     * Names are unique only to the second, using the pattern yyyy_MM_dd_HH_mm_ss plus .mp4 in the
     * default time zone.
     */
    public String buildFileName() {
        return new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").
                format(new Date(System.currentTimeMillis())) + ".mp4";
    }

    /**
     * Sends what 0 to MainActivity.handler; each dialog button in this class sends it once.
     */
    public void sendDoneMessage() {
        MainActivity.handler.sendEmptyMessage(0);
    }

    /**
     * Status 1 means success, 0 means parse failure and any other value means a link error. Both
     * non-success cases set NetClient.sessionCookie to null.
     */
    public void showResultDialog(final int status) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                String title = null;
                String message = null;
                if (status == 1) {
                    title = "下载成功";
                    // The path comes from videoFile, so saveVideo must have set it before status 1
                    // is shown.
                    message = "视频默认保存在【相册】中哦," +
                            "您也可以从设置中心自定义保存路径:)\n\n详细路径为：" + videoFile.getAbsolutePath();
                    builder.setNeutralButton("视频编辑", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            sendDoneMessage();

                            Intent intent = new Intent(context, VideoEditActivity.class);
                            intent.putExtra("videoPath", videoFile.getAbsolutePath());
                            intent.putExtra("videoName", videoFile.getName());
                            intent.putExtra("type", "mp4");
                            context.startActivity(intent);
                        }
                    }).setNegativeButton("播放", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            playVideo();
                            sendDoneMessage();
                        }
                    });
                } else if (status == 0) {
                    NetClient.sessionCookie = null;
                    title = "解析失败";
                    message = "不支持当前视频链接，可以加群联系作者寻求帮助:)";
                    builder.setNegativeButton("加群反馈", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            new QqLauncher(context).openGroupCard();
                            sendDoneMessage();
                        }
                    });
                } else {
                    NetClient.sessionCookie = null;
                    title = "链接错误";
                    message = "请检查您输入的链接是否正确！";
                }

                // Every status also gets a positive button, labelled with QqLoginHelper.greeting,
                // that only closes the dialog and sends done.
                builder.setTitle(title).
                        setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(QqLoginHelper.greeting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                sendDoneMessage();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

    }

    public void playVideo() {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uriForFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uriForFile = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", videoFile);
        } else
            uriForFile = Uri.fromFile(videoFile);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uriForFile, "video/*");
        context.startActivity(intent);
    }

    public void playAudio() {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uriForFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uriForFile = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", audioFile);
        } else
            uriForFile = Uri.fromFile(audioFile);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uriForFile, "audio/*");
        context.startActivity(intent);
    }

    // 收到 JS 结果后请求解析链接并处理返回的页面
    public Handler handler = new Handler() {
        // Only what 1 is handled. The no-argument Handler is bound to the Looper of the thread
        // that created this object, and handleMessage runs there.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Bundle bundle = msg.getData();
                String jsResult = bundle.getString("JSResult");
                // Fetching the page for the JSResult link, and every download in handlePage, runs
                // inside this callback.
                String pageHtml = NetClient.requestParsedLink(jsResult);
                handlePage(pageHtml);
            }
        }
    };
}
