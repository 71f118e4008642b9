/*
 * Starts MainActivity signed out and follows QQ sign-in from two places: the parse button's prompt
 * and the drawer's profile header. It checks the drawer text, QqLoginHelper's static openId and
 * the progress dialog. stopParse quits and clears any static parse task a test leaves behind, and
 * the last test checks UserInfoActivity's single-button alert.
 */
package com.jalsaren.jian;

import static com.jalsaren.jian.TestApp.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.jalsaren.jian.util.QqLoginHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** QQ sign-in from the app's screens, the saved session, and the one-button dialog. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Signed out, a link in the field and a tap on 解析 must bring up the sign-in prompt before any
     * parse.
     */
    private MainActivity startWithLink() throws Exception {
        MainActivity a = start(false);
        ((EditText) a.findViewById(R.id.etURL)).setText("http://v.douyin.com/abc/");
        click(a.getWindow().getDecorView(), "解析");
        assertTrue(texts(dialog()).contains("您尚未登录，快通过QQ快捷登录吧！"));
        return a;
    }

    @After
    public void stopParse() {
        if (MainActivity.parseTask != null) MainActivity.parseTask.handler.getLooper().quit();
        MainActivity.parseTask = null;
    }

    @Test
    public void signInFromDialogShowsProfileThenParses() throws Exception {
        MainActivity a = startWithLink();
        click(dialog().getWindow().getDecorView(), "登录");
        View drawer = a.findViewById(R.id.drawer);
        // Sign-in finishes off the main thread, so the test polls until the drawer shows the
        // nickname and a 0HB balance.
        waitFor(() -> texts(drawer).contains(QqLoginHelper.nickname + "\n剩余花币:0HB"));

        click(a.getWindow().getDecorView(), "解析");
        assertTrue(a.progressDialog.isShowing());
        assertTrue(texts(dialog()).contains("视频地址解析中..."));
        // The parse task is created after the progress dialog, so the test waits for it.
        waitFor(() -> MainActivity.parseTask != null);
    }

    @Test
    public void cancelClosesDialogAndStartsNothing() throws Exception {
        MainActivity a = startWithLink();
        Dialog d = dialog();
        click(d.getWindow().getDecorView(), "取消");
        assertFalse(d.isShowing());
        assertNull(QqLoginHelper.openId);
        assertNull(a.progressDialog);
    }

    @Test
    public void restartRestoresSessionWithoutDialog() throws Exception {
        MainActivity a = start(false);
        openDrawer(a);
        click(a.findViewById(R.id.drawer), "Sample User"); // the profile header
        String id = QqLoginHelper.openId;
        assertNotNull(id);

        // A second start(false) picks up the saved session, so openId matches and no sign-in
        // dialog appears.
        MainActivity b = start(false);
        assertEquals(id, QqLoginHelper.openId);
        View drawer = b.findViewById(R.id.drawer);
        waitFor(() -> texts(drawer).contains("剩余花币:0HB"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void emptyCardShowsOneButtonDialogThatCloses() throws Exception {
        UserInfoActivity u = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        click(u.getWindow().getDecorView(), "充值");
        Dialog d = dialog();
        // The regex removes blank lines from the collected texts, leaving title, message and the
        // single button.
        assertEquals("温馨提示\n请输入卡密再操作！\n好的\n", texts(d).replaceAll("(?m)^\\n", ""));
        click(d.getWindow().getDecorView(), "好的");
        assertFalse(d.isShowing());
    }
}
