/*
 * Tests UserInfoActivity and ImageUtil under Robolectric, setting the static account fields on
 * UserInfoActivity and QqLoginHelper before the activity reads them, and serving an avatar from a
 * local ParseService. Results are read back as the joined text of the window's views or as bitmap
 * pixels.
 */
package com.jalsaren.jian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalsaren.jian.util.ImageUtil;
import com.jalsaren.jian.util.QqLoginHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import parseservice.ParseService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInfoActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These statics outlive a test in the same JVM, so the balance and avatar link are cleared
     * after each test; usedHb, openId and nickname are not reset here.
     */
    @After public void reset() {
        UserInfoActivity.lastHb = 0;
        QqLoginHelper.avatarUrl = null;
    }

    /**
     * The signed-in fields are set before setupActivity, which takes the activity through create,
     * start and resume.
     */
    private UserInfoActivity open() {
        QqLoginHelper.openId = "test-openid";
        QqLoginHelper.nickname = "小明";
        return Robolectric.setupActivity(UserInfoActivity.class);
    }

    /**
     * Width of the bitmap behind the view's background; a background that is not a BitmapDrawable
     * throws ClassCastException.
     */
    private static int side(ImageView v) {
        return ((BitmapDrawable) v.getBackground()).getBitmap().getWidth();
    }

    @Test public void showsAccountAndAvatar() throws Exception {
        // The width 40 marks the served image: the round avatar takes the shorter side, so 40x60
        // becomes 40x40.
        Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(tmp.newFile("qq.png")));
        com.sun.net.httpserver.HttpServer service = ParseService.start(8765, tmp.getRoot());
        QqLoginHelper.avatarUrl = "http://localhost:8765/qq.png";
        UserInfoActivity.usedHb = 3; // the test's own balance
        UserInfoActivity.lastHb = 7;
        UserInfoActivity a = open();
        String shown = TestApp.texts(a.getWindow().getDecorView());
        // texts puts one view's text per line, so "3HB\n7HB" means the used figure sits in the
        // view right before the remaining one.
        assertTrue(shown.contains("小明") && shown.contains(UserInfoActivity.startTime) && shown.contains("3HB\n7HB"));
        ImageView avatar = a.findViewById(R.id.icon);
        // The avatar loads off the main thread; waitFor idles and polls every 50 ms, up to 600
        // times.
        TestApp.waitFor(() -> side(avatar) == 40);
        assertEquals(40, side(a.findViewById(R.id.iv_blur)));
        service.stop(0);
        // With the service stopped, a huge balance followed by message 0 redraws both figures as
        // the unlimited text.
        UserInfoActivity.lastHb = 200000000;
        UserInfoActivity.messageHandler.sendEmptyMessage(0);
        TestApp.idle();
        assertTrue(TestApp.texts(a.getWindow().getDecorView()).contains("无限制\n无限制"));
    }

    @Test public void rechargeNeverSucceeds() throws Exception {
        UserInfoActivity a = open();
        ((EditText) a.findViewById(R.id.et_carmima)).setText("CARD-0001");
        TestApp.click(a.getWindow().getDecorView(), "充值");
        assertTrue(TestApp.texts(TestApp.dialog()).contains("充值失败！")); // shown by the request's thread
        // A failed recharge leaves the balance at 0.
        assertEquals(0, UserInfoActivity.lastHb);
    }

    @Test public void buyCardOpensShop() {
        TestApp.click(open().getWindow().getDecorView(), "购买卡密");
        assertEquals("http://cardshop.example/links/SHOP0001",
                shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test public void parseUserInfoReadsThreeFields() {
        UserInfoActivity.parseUserInfo("{\"used\":\"5\",\"last\":\"95\",\"starttime\":\"2021/3/4\"}");
        // A string that does not parse leaves the values from the good call in place.
        UserInfoActivity.parseUserInfo("broken");
        assertEquals(5, UserInfoActivity.usedHb);
        assertEquals(95, UserInfoActivity.lastHb);
        assertEquals("2021/3/4", UserInfoActivity.startTime);
    }

    @Test public void toCircleCutsCorners() {
        Bitmap b = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        Bitmap c = ImageUtil.toCircle(b);
        // 20x30 in gives 20 high: the circle uses the shorter side, with a transparent corner and
        // the source color at the middle.
        assertEquals(20, c.getHeight());
        assertEquals(0, Color.alpha(c.getPixel(0, 0)));
        assertEquals(Color.RED, c.getPixel(10, 10));
    }

    @Test public void stackBlurSoftensEdge() {
        Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLACK);
        // The left half is black and the right half white, so the edge lies between x=9 and x=10.
        for (int y = 0; y < 20; y++) for (int x = 10; x < 20; x++) b.setPixel(x, y, Color.WHITE);
        Bitmap s = ImageUtil.stackBlur(b, 3, false);
        int left = Color.red(s.getPixel(9, 10)), right = Color.red(s.getPixel(10, 10));
        assertTrue(left > 0 && left < 255 && right > 0 && right < 255);
        // With false as the last argument the source bitmap is left unchanged.
        assertEquals(Color.BLACK, b.getPixel(9, 10));
    }
}
