/*
 * Drives the whole parse-and-download path against a local HTTP service. Each test writes pages
 * and media into a temporary folder, which ParseService serves on port 8765. download() then works
 * the main screen and runs the app's page script in Rhino in place of the WebView, until the
 * result dialog appears. Assertions read the files saved under the external-storage folders "v"
 * and "a", which startService points SettingFragment at. The last three tests call parseVideoUrl,
 * siteOf and truncateName directly, with no service or screen.
 */
package com.jalsaren.jian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalsaren.jian.download.FileUtil;
import com.jalsaren.jian.download.SiteResolver;
import com.jalsaren.jian.download.VideoDownloader;
import com.jalsaren.jian.util.NetClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import parseservice.ParseService;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Each test gets a fresh root, so files served in one test are gone in the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer service;
    private File videos, audios;
    /**
     * Same port as the one passed to ParseService.start; pages are fetched as this prefix plus a
     * name given to serve().
     */
    private final String site = "http://localhost:8765/";

    @Before public void startService() throws Exception {
        service = ParseService.start(8765, tmp.getRoot());
        File ext = Environment.getExternalStorageDirectory();
        // Both static paths are set before every test so downloads land in folders the test can
        // list; the local fields keep the File objects for that.
        SettingFragment.videoStoragePath = (videos = new File(ext, "v")).getPath();
        SettingFragment.audioStoragePath = (audios = new File(ext, "a")).getPath();
    }

    @After public void stop() {
        service.stop(0);
        // parseTask is static and outlives the activity, so its handler's looper is quit here
        // rather than left running into the next test.
        if (MainActivity.parseTask != null) MainActivity.parseTask.handler.getLooper().quit();
    }

    /**
     * Writes the text as UTF-8 under the served root and returns the bytes, so a test can compare
     * them with what was saved.
     */
    private byte[] serve(String name, String text) throws Exception {
        byte[] data = text.getBytes("UTF-8");
        Files.write(new File(tmp.getRoot(), name).toPath(), data);
        return data;
    }

    /** Picks the site in the drawer, enters the link, taps the parse button and runs the page script as WebView would. */
    private AlertDialog download(String siteName, String link) throws Exception {
        MainActivity a = TestApp.start(true);
        TestApp.openDrawer(a);
        TestApp.click(a.findViewById(R.id.drawer), siteName);
        ((EditText) a.findViewById(R.id.etURL)).setText(link);
        TestApp.click(a.findViewById(R.id.line1), "解析");
        ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.wvPlayer));
        // The app hands its parse call to WebView.evaluateJavascript, which Robolectric does not
        // run, so the test waits until the shadow has recorded the call.
        TestApp.waitFor(() -> web.getLastEvaluatedJavascript() != null);
        String html = new Scanner(a.getAssets().open("wujian.html"), "UTF-8").useDelimiter("\\A").next();
        Context cx = Context.enter();
        // Level -1 makes Rhino interpret the script rather than compile it to classes.
        cx.setOptimizationLevel(-1);
        Scriptable scope = cx.initStandardObjects();
        // The offset 8 is the length of "<script>", so only the body of the first script block in
        // wujian.html is evaluated, defining its functions in scope.
        cx.evaluateString(scope, html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>")), "wujian", 1, null);
        // The recorded call string is evaluated against those functions, giving the value the page
        // script would return.
        Object parseLink = cx.evaluateString(scope, web.getLastEvaluatedJavascript(), "call", 1, null);
        Context.exit();
        // evaluateJavascript delivers a JSON-encoded value, so the result is made a string and
        // JSON-quoted before it reaches the app's callback, which starts the real parse.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(new Gson().toJson(Context.toString(parseLink)));
        // Parsing and downloading run off the main thread; the test polls until an AlertDialog is
        // the newest dialog, for success or failure alike.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks one dialog button, runs the main looper, and returns the next activity intent the
     * application recorded.
     */
    private Intent tap(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        TestApp.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test public void videoPageSavesVideoUnderTitle() throws Exception {
        // 50000 NUL chars, each replaced by 'x', give a 50000-byte body.
        byte[] video = serve("v.mp4", new String(new char[50000]).replace('\0', 'x'));
        serve("p.html", "<html><title>好看的视频</title><video src=\"v.mp4\"></video></html>");
        AlertDialog d = download("抖音", site + "p.html");
        String shown = TestApp.texts(d);
        File[] saved = videos.listFiles();
        assertTrue(shown.contains("下载成功") && shown.contains(saved[0].getPath()));
        // The saved name starts with the page title followed by "_", and the dialog shows the
        // file's full path.
        assertTrue(saved[0].getName().startsWith("好看的视频_"));
        assertArrayEquals(video, Files.readAllBytes(saved[0].toPath()));
        assertEquals(android.view.View.VISIBLE, MainActivity.downloadLayout.getVisibility());
        // The negative button plays the file through the app's FileProvider authority; the neutral
        // button opens the editor with the path and "mp4".
        Intent play = tap(d, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("video/*", play.getType());
        assertEquals("com.jalsaren.jian.fileprovider", play.getData().getAuthority());
        Intent edit = tap(d, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(saved[0].getPath(), edit.getStringExtra("videoPath"));
        assertEquals("mp4", edit.getStringExtra("type"));
    }

    @Test public void kuaishouPostSavesImagesAndMusic() throws Exception {
        serve("1.jpg", "img1");
        serve("2.jpg", "img2");
        serve("bgm.m4a", "music");
        // The image sources are protocol-relative ("//localhost:8765/1.jpg") while the bgm source
        // is absolute, so both URL forms must reach the service.
        serve("post.html", "<title>图集</title><audio id=\"bgm\" src=\"" + site + "bgm.m4a\"></audio>"
                + "<img class=\"swiper-slide play-images\" src=\"//localhost:8765/1.jpg\">"
                + "<img class=\"swiper-slide play-images\" src=\"//localhost:8765/2.jpg\">");
        AlertDialog d = download("快手", site + "post.html");
        // Both images go to the video folder and the music goes to the audio folder.
        assertEquals(2, videos.listFiles().length);
        File music = audios.listFiles()[0];
        assertEquals("music", new String(Files.readAllBytes(music.toPath())));
        String shown = TestApp.texts(d);
        assertTrue(shown.contains(music.getName()));
        for (File image : videos.listFiles()) assertTrue(shown.contains(image.getName()));
        assertTrue(shown.contains("播放音乐"));
        Intent edit = tap(d, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(music.getPath(), edit.getStringExtra("videoPath"));
        // The music reaches the editor as "mp3" although it was served as bgm.m4a.
        assertEquals("mp3", edit.getStringExtra("type"));
    }

    @Test public void quanminPageSavesMiniVideoUnderDescription() throws Exception {
        byte[] video = serve("m.mp4", "mini video");
        // The URL is written with JSON-escaped slashes, as inside a script literal; the meta
        // content becomes the name prefix.
        serve("quanmin.html", "<meta content=\"某个描述\"><script>var d = {\"mini_video_landing\":"
                + "{\"url\":\"http:\\/\\/localhost:8765\\/m.mp4\"}};</script>");
        String shown = TestApp.texts(download("全民", site + "quanmin.html"));
        File saved = videos.listFiles()[0];
        assertTrue(saved.getName().startsWith("某个描述_") && shown.contains(saved.getPath()));
        assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
    }

    @Test public void kgAudioPageSavesAudio() throws Exception {
        serve("song", "song bytes");
        // The served file "song" has no extension and the link uses "&amp;" as HTML does, so the
        // ".m4a" expected below can only come from the fname query value.
        serve("kg.html", "<title>歌</title><audio src=\"song?fname=a.m4a&amp;fromtag=46\"></audio>");
        assertTrue(TestApp.texts(download("K歌", site + "kg.html")).contains("下载成功"));
        File[] saved = audios.listFiles();
        assertTrue(saved[0].getName().endsWith(".m4a"));
        assertEquals("song bytes", new String(Files.readAllBytes(saved[0].toPath())));
    }

    @Test public void unfetchablePageFails() throws Exception {
        // A stale cookie is planted so the test can show that a failed page fetch clears it.
        NetClient.sessionCookie = "sid=old";
        String shown = TestApp.texts(download("抖音", site + "missing.html"));
        assertTrue(shown.contains("解析失败") && shown.contains("加群反馈"));
        assertNull(NetClient.sessionCookie);
    }

    @Test public void missingOrUnsavableVideoFails() throws Exception {
        serve("p.html", "<video src=\"gone.mp4\"></video>");
        assertTrue(TestApp.texts(download("抖音", site + "p.html")).contains("解析失败"));
        // The first run's parse task is stopped before the second run creates another.
        MainActivity.parseTask.handler.getLooper().quit();
        // gone.mp4 now exists, so the second failure comes only from the storage path set next.
        serve("gone.mp4", "video");
        SettingFragment.videoStoragePath = tmp.newFile().getPath(); // a file, not a folder
        // Without the reset, the first run's failure dialog would already satisfy download()'s
        // wait, and the assertion would read that old dialog.
        ShadowDialog.reset();
        assertTrue(TestApp.texts(download("抖音", site + "p.html")).contains("解析失败"));
    }

    @Test public void parseVideoUrlReadsThreeShapes() {
        // No activity is started in this test, so the static title view is given a plain TextView
        // first.
        MainActivity.titleView = new TextView(RuntimeEnvironment.getApplication());
        VideoDownloader d = new VideoDownloader(null, null, "u");
        // "video" may be a string, an object with "url", or a one-element array; a retDesc other
        // than "成功" yields null.
        assertEquals("http://a/1.mp4", d.parseVideoUrl("{\"retDesc\":\"成功\",\"video\":\"http://a/1.mp4\",\"text\":\"t\"}"));
        assertEquals("http://a/2.mp4", d.parseVideoUrl("{\"retDesc\":\"成功\",\"video\":{\"url\":\"http://a/2.mp4\"},\"text\":\"t\"}"));
        assertEquals("http://a/3.mp4", d.parseVideoUrl("{\"retDesc\":\"成功\",\"video\":[\"http://a/3.mp4\"],\"text\":\"t\"}"));
        assertNull(d.parseVideoUrl("{\"retDesc\":\"失败\"}"));
    }

    @Test public void siteOfShareLinks() {
        assertEquals("douyin", SiteResolver.siteOf("https://v.douyin.com/J8aBcD/"));
        assertEquals("kuaishou", SiteResolver.siteOf("https://v.kuaishou.com/5xYz9Q"));
        assertEquals("kg", SiteResolver.siteOf("https://kg.qq.com/node/play?s=AbC123"));
        assertEquals("huoshan", SiteResolver.siteOf("https://share.huoshan.com/hotsoon/s/Ab12/"));
        assertEquals("toutiao", SiteResolver.siteOf("https://m.toutiao.com/is/Jf3kQ/"));
        // A link with no known host, such as the local service, resolves to no site.
        assertNull(SiteResolver.siteOf("http://localhost:8765"));
    }

    @Test public void truncateNameMakesFileName() {
        // "/", ":" and "?" are dropped ("a/b: c?" becomes "ab c"), the limit counts characters
        // (five Chinese characters cut to three), and null becomes "".
        assertEquals("ab c", FileUtil.truncateName("a/b: c?", 20));
        assertEquals("一二三", FileUtil.truncateName("一二三四五", 3));
        assertEquals("", FileUtil.truncateName(null, 20));
    }
}
