/*
 * Drives VideoEditActivity under Robolectric on real clips that ffmpeg makes, with every edit run
 * by ffmpeg through the VideoEditor stub. Each test opens the screen with an intent, taps buttons
 * by their labels, reads the new file's path from the result dialog and checks it with ffprobe.
 * The static balance gates paid edits: with 0, they ask for a recharge instead of running. A
 * successful edit becomes the file the screen works on and deletes its input, so later edits
 * chain.
 */
package com.jalsaren.jian;

import static com.jalsaren.jian.TestApp.click;
import static com.jalsaren.jian.TestApp.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.VideoView;

import com.lansosdk.videoeditor.LanSongFileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

/** The edit screen as the app opens it, on clips that ffmpeg makes. */
@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {
    private final File root = Environment.getExternalStorageDirectory();
    private final String clip = root + "/clip.mp4";
    private VideoEditActivity activity;

    @Before
    public void setUp() throws Exception {
        // No MainActivity runs here to set these folders. createFileInBox only creates them when
        // an output path is named, so a missing TMP_DIR shows that no job ran.
        LanSongFileUtil.TMP_DIR = root + "/video";
        LanSongFileUtil.MP3_DIR = root + "/audio";
        UserInfoActivity.lastHb = 0;
        // A 2 second, 150x100, 10 fps test picture with a sine tone; the first test checks these
        // figures as "2 150 100 10".
        TestApp.run("ffmpeg", "-f", "lavfi", "-i", "testsrc=size=150x100:rate=10", "-f", "lavfi", "-i", "sine",
                "-t", "2", "-c:v", "libx264", "-c:a", "aac", clip);
    }

    /**
     * The type extra picks the layout: "mp3" shows the audio panel and hides the video one.
     */
    private View open(String path, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class)
                .putExtra("videoPath", path).putExtra("videoName", new File(path).getName()).putExtra("type", type);
        activity = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        return activity.getWindow().getDecorView();
    }

    /** Taps the button; gives the path that the result dialog names. */
    private String edit(View screen, String button) throws Exception {
        click(screen, button);
        TestApp.waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("详细路径为："));
        // The path is the rest of the line after the marker in the dialog text.
        return texts(ShadowDialog.getLatestDialog()).split("详细路径为：")[1].split("\n")[0];
    }

    private static String probe(String path, String entries) throws Exception {
        // csv=p=0 prints only the values, comma separated, as in "160,112".
        return new String(new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0",
                path).start().getInputStream().readAllBytes()).trim();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private String hint(int id) {
        // Adding "" turns a null hint into the text "null" rather than throwing.
        return field(id).getHint() + "";
    }

    private Intent started() {
        // Each call takes the next queued started intent, so one tap is matched by one call.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void openedWithVideoShowsItsFiguresAndDetails() throws Exception {
        View screen = open(clip, "mp4");
        assertEquals("2 150 100 10", hint(R.id.end_time_input) + " " + hint(R.id.width_input) + " "
                + hint(R.id.height_input) + " " + hint(R.id.frame_rate_input));
        // The bit rate is left to the encoder, so only its sign is checked.
        assertTrue(Integer.parseInt(hint(R.id.bit_rate_input)) > 0);

        click(screen, "视频信息");
        String info = texts(TestApp.dialog());
        // 44100 Hz is the sample rate of ffmpeg's sine source.
        assertTrue(info, info.contains("视频信息") && info.contains("150x100") && info.contains("44100Hz"));
    }

    @Test
    public void m4aBecomesMp3InAudioFolder() throws Exception {
        String m4a = root + "/song.m4a";
        TestApp.run("ffmpeg", "-f", "lavfi", "-i", "sine", "-t", "1", "-c:a", "aac", m4a);
        View screen = open(m4a, "mp3");
        assertTrue(activity.findViewById(R.id.layout_mp3).isShown());
        assertFalse(activity.findViewById(R.id.layout_video).isShown());

        String mp3 = edit(screen, "M4A转MP3");
        assertTrue(mp3.startsWith(LanSongFileUtil.MP3_DIR));
        assertEquals("mp3", probe(mp3, "stream=codec_name"));
        // The m4a input is deleted once the mp3 exists.
        assertFalse(new File(m4a).exists());

        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "播放");
        assertEquals("audio/*", started().getType());
    }

    @Test
    public void extractMusicSavesAudioTrack() throws Exception {
        // This edit runs with the balance of 0 from setUp, so it is not a paid one.
        String audio = edit(open(clip, "mp4"), "提取音乐");
        assertTrue(audio.startsWith(LanSongFileUtil.MP3_DIR));
        assertEquals("audio", probe(audio, "stream=codec_type"));
    }

    @Test
    public void paidEditWithoutBalanceAsksForRecharge() throws Exception {
        View screen = open(clip, "mp4");
        click(screen, "视频倒放");
        Dialog dialog = TestApp.dialog();
        String text = texts(dialog);
        assertTrue(text, text.contains("花币不足") && text.contains("立刻充值") && text.contains("联系作者"));
        assertFalse(new File(LanSongFileUtil.TMP_DIR).exists());

        // The recharge dialog's balance button opens the account screen.
        click(dialog.getWindow().getDecorView(), "查看余额");
        assertEquals(UserInfoActivity.class.getName(), started().getComponent().getClassName());
        // A second paid edit is refused as well, so the screen still holds the original clip.
        click(screen, "1080P翻转");
        click(screen, "播放"); // still the clip
        assertEquals(clip, started().getStringExtra("videopath"));
    }

    @Test
    public void failedEditKeepsInput() throws Exception {
        // A start after the end makes ffmpeg fail even though the balance allows the edit.
        UserInfoActivity.lastHb = 100;
        View screen = open(clip, "mp4");
        field(R.id.start_time_input).setText("2");
        field(R.id.end_time_input).setText("1");
        click(screen, "视频剪切");
        TestApp.waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("处理失败"));
        click(screen, "播放");
        assertEquals(clip, started().getStringExtra("videopath"));
    }

    @Test
    public void paidEditsChainAndRemoveEachInput() throws Exception {
        UserInfoActivity.lastHb = 100;
        View screen = open(clip, "mp4");
        String silent = edit(screen, "消除音乐");
        assertEquals("video", probe(silent, "stream=codec_type"));
        assertFalse(new File(clip).exists());

        // The border brings each side up to the next multiple of 16: 150 to 160 and 100 to 112.
        assertEquals("160,112", probe(edit(screen, "添加边框"), "stream=width,height"));
        assertFalse(new File(silent).exists());
        assertEquals("160,112", probe(edit(screen, "水平镜像"), "stream=width,height"));

        field(R.id.start_time_input).setText("0");
        field(R.id.end_time_input).setText("1");
        String cut = edit(screen, "视频剪切");
        // About one second, within 0.15 s for how the cut lands on frames.
        assertEquals(1.0, Double.parseDouble(probe(cut, "format=duration")), 0.15);

        field(R.id.width_input).setText("60");
        field(R.id.height_input).setText("40");
        field(R.id.frame_rate_input).setText("5");
        field(R.id.aspect_width_input).setText("2");
        field(R.id.aspect_height_input).setText("1");
        String resized = edit(screen, "视频编辑");
        // The requested 60x40 comes out as 64x48, each side rounded up to a multiple of 16, with a
        // 2:1 display aspect and 5 fps.
        assertEquals("64,48,2:1,5/1", probe(resized, "stream=width,height,display_aspect_ratio,avg_frame_rate"));
        assertFalse(new File(cut).exists());

        // 1080 rounds up to 1088, the next multiple of 16, with 1920 as the height.
        assertEquals("1088,1920", probe(edit(screen, "1080P翻转"), "stream=width,height"));
        assertFalse(new File(resized).exists());
    }

    @Test
    public void badInputRunsNothing() throws Exception {
        UserInfoActivity.lastHb = 100;
        View screen = open(clip, "mp4");
        field(R.id.end_time_input).setText("x");
        click(screen, "视频剪切");
        assertEquals("请输入想截取的开始时间和结束时间【单位：秒】！", ShadowToast.getTextOfLatestToast());
        // A time that is not a number clears both time fields after the toast.
        assertEquals("", field(R.id.start_time_input).getText() + "" + field(R.id.end_time_input).getText());

        // With no figure filled in, this edit explains in a dialog instead of running.
        click(screen, "视频编辑");
        assertTrue(texts(TestApp.dialog()).contains("请输入需要修改的视频参数哦！"));
        assertFalse(new File(LanSongFileUtil.TMP_DIR).exists());
    }

    @Test
    public void md5ChangesInPlace() throws Exception {
        // The MD5 change rewrites the clip at the same path, and the dialog shows the hash before
        // and after.
        byte[] before = Files.readAllBytes(new File(clip).toPath());
        View screen = open(clip, "mp4");
        click(screen, "修改MD5");
        TestApp.waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("修改成功"));
        String text = texts(ShadowDialog.getLatestDialog());
        byte[] after = Files.readAllBytes(new File(clip).toPath());
        assertTrue(text, text.contains(md5(before) + "\n修改后视频的MD5值为:\n" + md5(after)));
        assertNotEquals(md5(before), md5(after));
        new File(clip).delete(); // the spinner still goes
        click(screen, "修改MD5");
        // On a missing file, the run ends by closing its progress dialog.
        TestApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static String md5(byte[] data) throws Exception {
        // %032x keeps the leading zeros that BigInteger drops, giving all 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    @Test
    public void playOpensPlayerOrSaysFileIsGone() throws Exception {
        View screen = open(clip, "mp4");
        click(screen, "播放");
        // The player is built from the intent that the play button started, and its shadow records
        // the path and the playing state.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, started()).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals(clip, video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        new File(clip).delete();
        click(screen, "播放");
        // Once the file is gone, play shows a toast instead of starting the player.
        assertEquals("视频文件不存在！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userInfoOpensUserInfoActivity() {
        click(open(clip, "mp4"), "用户信息");
        assertEquals(UserInfoActivity.class.getName(), started().getComponent().getClassName());
    }
}
