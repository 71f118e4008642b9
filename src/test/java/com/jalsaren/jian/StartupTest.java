/*
 * Covers what start does with StartupManager's static config: the notice marquee, the update
 * dialog and its VIP rule, and a downloaded package rejected on signature. It also covers the ad
 * dialog and the QQ group and chat links. Tests set the static fields before TestApp.start, and
 * defaults() resets the ones that switch features on, since statics outlast each test.
 * badUpdatePackageInstallsNothing also starts ParseService to serve the package from a temporary
 * folder.
 */
package com.jalsaren.jian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.jalsaren.jian.config.StartupManager;
import com.jalsaren.jian.update.UpdateManager;
import com.jalsaren.jian.util.FileUtils;
import com.jalsaren.jian.util.QqLauncher;
import com.jalsaren.jian.util.SignatureUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import parseservice.ParseService;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The application's shadow records activities started from any screen, so intents are read
     * from it.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private MainActivity main;

    @Before public void storageAllowed() { // else SetupHelper's permission request is the last started activity
        app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After public void defaults() {
        StartupManager.versionCode = "0";
        StartupManager.forcedUpdate = StartupManager.adShow = StartupManager.adLink = "false";
        UserInfoActivity.lastHb = 0;
    }

    /** Starts the app with a newer version in the config; returns the update dialog. */
    private Dialog updateOffered() throws Exception {
        // A version of 999 is meant to be newer than the app's own, so start shows the update
        // dialog.
        StartupManager.versionCode = "999";
        StartupManager.updateContent = "新版本";
        main = TestApp.start(true);
        return TestApp.dialog();
    }

    @Test public void startShowsNoticeAndIsUpToDate() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // The up-to-date message only goes to System.out, so output is captured until it appears
        // and restored before the checks.
        System.setOut(new PrintStream(out, true));
        TestApp.start(true);
        TestApp.waitFor(() -> out.toString().contains("已是最新版本"));
        System.setOut(old);
        TestApp.idle();
        // The notice goes into the marquee, the main row is visible, and no dialog appears.
        assertEquals(StartupManager.noticeText, MainActivity.marquee.getText().toString());
        assertEquals(View.VISIBLE, MainActivity.line1Layout.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test public void updateOfferedIsVipOnly() throws Exception {
        Dialog d = updateOffered();
        String shown = TestApp.texts(d);
        assertTrue(shown.contains("更新提醒") && shown.contains("以后再说") && shown.contains("加群更新"));
        TestApp.click(d.getWindow().getDecorView(), "在线更新");
        // A non-VIP user tapping online update only gets a VIP-only notice.
        assertTrue(TestApp.texts(TestApp.dialog()).contains("只对VIP用户"));
        StartupManager.forcedUpdate = "true";
        // A forced update re-checked on the same activity offers only 立即更新, with no way to
        // postpone or join the group.
        new UpdateManager(main, main).checkUpdate();
        shown = TestApp.texts(TestApp.dialog());
        assertTrue(shown.contains("立即更新") && !shown.contains("以后再说") && !shown.contains("加群更新"));
    }

    @Test public void badUpdatePackageInstallsNothing() throws Exception {
        File apk = tmp.newFile("wujian.apk");
        // A 4096-byte file is placed in the served folder as the update package.
        Files.write(apk.toPath(), new byte[4096]);
        StartupManager.apkUrl = "http://localhost:8765/wujian.apk";
        StartupManager.apkMd5 = FileUtils.getFileMd5(apk); // MD5 matches, the signature cannot
        com.sun.net.httpserver.HttpServer service = ParseService.start(8765, tmp.getRoot());
        try {
            Dialog d = updateOffered();
            UserInfoActivity.lastHb = 200000000; // the test's own balance: an unlimited user
            TestApp.click(d.getWindow().getDecorView(), "在线更新");
            // Download and checks run in the background; the test waits for the error dialog, then
            // confirms no installer activity started.
            TestApp.waitFor(() -> TestApp.texts(ShadowDialog.getLatestDialog()).contains("下载的更新包有误"));
            assertNull(app.getNextStartedActivity());
        } finally {
            // Stopping in finally frees port 8765 for the next test even when an assertion fails.
            service.stop(0);
        }
    }

    @Test public void adShowsAndOpensLinkOnlyWhenLinked() throws Exception {
        StartupManager.adShow = "true";
        StartupManager.adPicUrl = "http://localhost/ad.png";
        StartupManager.adUrl = "http://localhost/ad.html";
        TestApp.start(true);
        Dialog ad = TestApp.dialog();
        // The ad image is clicked by its URL text; while adLink is false the dialog stays open and
        // nothing starts, and once it is true the click opens adUrl and closes the dialog.
        TestApp.click(ad.getWindow().getDecorView(), StartupManager.adPicUrl);
        assertTrue(ad.isShowing());
        assertNull(app.getNextStartedActivity());
        StartupManager.adLink = "true";
        TestApp.click(ad.getWindow().getDecorView(), StartupManager.adPicUrl);
        assertEquals(StartupManager.adUrl, app.getNextStartedActivity().getDataString());
        assertFalse(ad.isShowing());
    }

    @Test public void uninstalledPackageHasNoSignatureHash() {
        // An unknown package gives null rather than a hash.
        assertNull(SignatureUtils.getSignatureHash(RuntimeEnvironment.getApplication(), "no.such.app", "MD5"));
    }

    @Test public void qqChatAndGroup() throws Exception {
        StartupManager.groupCard = "123456";
        StartupManager.qq = "654321";
        TestApp.click(updateOffered().getWindow().getDecorView(), "加群更新");
        Intent group = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, group.getAction());
        // The group button opens an mqqapi link carrying the group number; openChat opens an
        // mqqwpa chat link with the QQ number.
        assertTrue(group.getDataString().startsWith("mqqapi://") && group.getDataString().contains("uin=123456"));
        new QqLauncher(main).openChat();
        assertTrue(app.getNextStartedActivity().getDataString().startsWith("mqqwpa://im/chat?chat_type=wpa&uin=654321"));
        app.checkActivities(true); // no QQ app installed
        // Once unresolvable intents fail, openChat falls back to a toast.
        new QqLauncher(main).openChat();
        assertEquals("未安装QQ", ShadowToast.getTextOfLatestToast());
    }
}
