/*
 * Exercises MainActivity's own controls under Robolectric. Every test starts from a signed-in
 * screen built by TestApp.start(true) and uses TestApp's click, idle, settle and dialog helpers.
 * Results are read from toasts, the URL field, the static title view, the progress dialog field
 * and started intents. Clipboard tests put text on the system clipboard and idle so the activity
 * can react. The last two tests call NetworkGuard and FilePathUtils directly, with DataProvider
 * registered under the authorities FilePathUtils queries.
 */
package com.jalsaren.jian;

import static com.jalsaren.jian.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.*;

import com.jalsaren.jian.util.FilePathUtils;
import com.jalsaren.jian.util.NetworkGuard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The main screen's jobs, the proxy rule and FilePathUtils' URI kinds. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MainActivity a;

    @Before
    public void startSignedIn() throws Exception {
        a = start(true);
    }

    @After
    public void tidy() {
        // The proxy property is JVM-wide and would make every later parse show the proxy warning.
        System.clearProperty("http.proxyHost");
        if (MainActivity.parseTask != null) MainActivity.parseTask.handler.getLooper().quit();
        // Quitting the looper leaves the static field set, so it is cleared too; otherwise a later
        // wait on parseTask != null would pass at once.
        MainActivity.parseTask = null;
    }

    private View screen() { return a.getWindow().getDecorView(); }

    private String field() { return ((EditText) a.findViewById(R.id.etURL)).getText().toString(); }

    private void copy(String text) {
        a.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", text));
        // idle lets the activity's clipboard listener run before the test checks its effect.
        idle();
    }

    private void drawerItem(String label) {
        openDrawer(a);
        click(a.findViewById(R.id.drawer), label);
    }

    private Intent opened() { return shadowOf(a).getNextStartedActivity(); }

    private String openedClass() { return opened().getComponent().getShortClassName(); }

    /** Picks a video in the drawer; the picker answers this URI. */
    private Intent pick(Uri uri) {
        drawerItem("本地视频编辑");
        // The drawer item starts a picker for a result; answering it with RESULT_OK and the URI
        // drives onActivityResult, and idle lets the follow-up run before the editor intent is
        // read.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return opened();
    }

    @Test
    public void pasteAndClear() {
        TextView label = a.findViewById(R.id.pasteOrClear);
        // An empty clipboard and text without a link give two different toasts; a link inside text
        // is cut out on its own, and the label then switches to 清空, which empties the field.
        click(screen(), "粘贴");
        assertEquals("粘贴板内容为空！", ShadowToast.getTextOfLatestToast());
        copy("没有链接");
        click(screen(), "粘贴");
        assertEquals("粘贴板中无短视频链接！", ShadowToast.getTextOfLatestToast());
        copy("看这个 http://v.douyin.com/abc/ 复制打开");
        click(screen(), "粘贴");
        assertEquals("http://v.douyin.com/abc/", field());
        assertEquals("清空", label.getText());
        click(screen(), "清空");
        assertEquals("", field());
        assertEquals("粘贴", label.getText());
    }

    @Test
    public void parseWithEmptyFieldAsksForLink() {
        // A link while signed out (the 温馨提示 dialog) is SignInTest's.
        click(screen(), "解析");
        // With no link the check stops before any progress dialog is made, so the field stays
        // null.
        assertEquals("请输入视频链接！", ShadowToast.getTextOfLatestToast());
        assertNull(a.progressDialog);
    }

    @Test
    public void clipboardWatcherFollowsSwitches() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        copy("http://v.douyin.com/a/");
        prefs.edit().putBoolean("batch_download", true).putBoolean("auto_download", true).commit();
        // With batch and auto both on, a copied link starts no parse; with batch off and auto
        // still on, it shows the progress dialog at once.
        copy("http://v.douyin.com/b/");
        assertNull(a.progressDialog);
        prefs.edit().putBoolean("batch_download", false).commit();
        copy("http://v.douyin.com/c/");
        assertTrue(a.progressDialog.isShowing());
    }

    @Test
    public void recreatedScreenLeavesClipboardToNewOne() {
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("auto_download", true).commit();
        // recreate replaces the activity but a still refers to the old one, which must not react
        // to a link copied afterwards.
        a.recreate();
        idle();
        copy("http://v.douyin.com/c/");
        assertNull(a.progressDialog);
    }

    @Test
    public void drawerItemsAndProfile() {
        drawerItem("抖音");
        // Choosing a site closes the drawer and shows its name in the title; 自动识别网站 puts back the
        // app name.
        assertFalse(settle(a).isDrawerOpen(a.findViewById(R.id.drawer)));
        assertEquals("抖音", MainActivity.titleView.getText());
        drawerItem("自动识别网站");
        assertEquals(a.getString(R.string.app_name), MainActivity.titleView.getText());
        drawerItem("设置");
        assertEquals(".SettingActivity", openedClass());
        drawerItem("账户信息");
        assertEquals(".UserInfoActivity", openedClass());
        drawerItem("Sample User"); // signed in: the profile header opens user info
        assertEquals(".UserInfoActivity", openedClass());
        drawerItem("本地视频编辑");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The local-video item asks for any video through ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());
    }

    @Test
    public void localVideoOpensEditor() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        // A file URI passes its path, name and extension to the editor; a content URI under the
        // picker authority resolves to the same path through DataProvider.
        Intent edit = pick(Uri.fromFile(video));
        assertEquals(video.getPath(), edit.getStringExtra("videoPath"));
        assertEquals(video.getName(), edit.getStringExtra("videoName"));
        assertEquals("mp4", edit.getStringExtra("type"));
        Robolectric.setupContentProvider(DataProvider.class, "picker");
        assertEquals(video.getPath(), pick(Uri.parse("content://picker" + video.getPath())).getStringExtra("videoPath"));
        // A file URI to a path that does not exist ends in a dialog with that message.
        pick(Uri.parse("file:///nowhere/none.mp4"));
        assertTrue(texts(dialog()).contains("您选择的视频文件不存在！"));
    }

    @Test
    public void backClosesDrawerThenGoesHome() {
        View drawer = a.findViewById(R.id.drawer);
        assertTrue(openDrawer(a).isDrawerOpen(drawer));
        // The first back press closes the open drawer; the second starts the home screen and
        // leaves the activity unfinished.
        a.onBackPressed();
        assertFalse(settle(a).isDrawerOpen(drawer));
        a.onBackPressed();
        assertTrue(opened().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(a.isFinishing());
    }

    @Test
    public void proxyStopsParseButton() throws Exception {
        ((EditText) a.findViewById(R.id.etURL)).setText("http://v.douyin.com/abc/");
        // With the proxy property set, parse shows a dialog mentioning 代理 and never creates the
        // progress dialog.
        System.setProperty("http.proxyHost", "localhost");
        click(screen(), "解析");
        assertTrue(texts(dialog()).contains("代理"));
        assertNull(a.progressDialog);
    }

    @Test
    public void proxyRule() throws Exception {
        // showProxyWarningIfUsed returns false without http.proxyHost, and true, with the warning
        // dialog shown, once it is set.
        assertFalse(new NetworkGuard(a, a).showProxyWarningIfUsed());
        System.setProperty("http.proxyHost", "localhost");
        assertTrue(new NetworkGuard(a, a).showProxyWarningIfUsed());
        assertTrue(dialog().isShowing());
    }

    private String path(String authority, String id) {
        ResolveInfo info = new ResolveInfo(); // the system's documents providers
        info.providerInfo = new ProviderInfo();
        info.providerInfo.authority = "com.android." + authority + ".documents";
        // Registering a provider for PROVIDER_INTERFACE under the "com.android.<name>.documents"
        // authority lets the built URI count as a document URI before getPath decodes its id.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
        return FilePathUtils.getPath(a, DocumentsContract.buildDocumentUri(info.providerInfo.authority, id));
    }

    @Test
    public void filePathUriKinds() {
        // As the picker case below shows, DataProvider answers a query with the path of the URI it
        // was asked for.
        for (String authority : new String[]{"picker", "media", "downloads"})
            Robolectric.setupContentProvider(DataProvider.class, authority);
        // An externalstorage id "primary:Movies/a.mp4" maps onto the external storage root; a
        // downloads id 7 and a media id "video:5" come back as the paths of the content URIs they
        // are turned into.
        assertEquals(Environment.getExternalStorageDirectory() + "/Movies/a.mp4", path("externalstorage", "primary:Movies/a.mp4"));
        assertEquals("/public_downloads/7", path("providers.downloads", "7"));
        assertEquals("/external/video/media/5", path("providers.media", "video:5"));
        Uri content = Uri.parse("content://picker/x/b.mp4");
        assertEquals("/x/b.mp4", FilePathUtils.getPath(a, content));
        assertEquals("/x/b.mp4", FilePathUtils.queryDataPath(a, content));
        // A file URI gives its path unchanged.
        assertEquals("/x/c.mp4", FilePathUtils.getPath(a, Uri.parse("file:///x/c.mp4")));
    }
}
