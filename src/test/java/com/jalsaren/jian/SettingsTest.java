/*
 * Builds SettingActivity with Robolectric and reaches its PreferenceFragment through the
 * content_setting container. It then works the preferences as a user would: tap() clicks the list
 * row holding a preference, and pick() also answers the GET_CONTENT picker that row opens. Results
 * are read back from default SharedPreferences, preference summaries, toasts and the static folder
 * paths in SettingFragment and LanSongFileUtil.
 */
package com.jalsaren.jian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.lansosdk.videoeditor.LanSongFileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings screen as SettingActivity hosts it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SettingActivity activity;
    private PreferenceFragment fragment;
    private SharedPreferences preferences;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Runs pending main-looper work so the fragment can be found by its container id.
        TestApp.idle();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_setting);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private Preference preference(String key) {
        return fragment.findPreference(key);
    }

    /** Taps the entry in the screen's list, as a user does. */
    private void tap(String key) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == preference(key))
                shadowOf(list).performItemClick(i);
        TestApp.idle();
    }

    /** Taps a folder entry and picks a file in the picker that it opens. */
    private void pick(String key, int result, Uri file) {
        tap(key);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The result goes straight to the activity; with RESULT_CANCELED the test passes a null
        // URI.
        shadowOf(activity).receiveResult(picker, result, new Intent().setData(file));
    }

    @Test
    public void showsSwitchesVipAndCurrentFolders() {
        assertEquals("自动下载", preference("auto_download").getTitle());
        assertEquals("批量下载【非VIP用户限制5条视频】", preference("batch_download").getTitle());
        assertEquals("开通VIP", preference("vip").getTitle());
        // Summaries show the folder paths currently held in the static fields.
        assertEquals(SettingFragment.videoStoragePath, preference("video_storage_location").getSummary());
        assertEquals(SettingFragment.audioStoragePath, preference("audio_storage_location").getSummary());
    }

    @Test
    public void autoAndBatchDownloadExcludeEachOther() {
        // Turning either switch on turns the other off; each check passes the opposite default, so
        // a missing key fails it too.
        tap("auto_download");
        assertTrue(preferences.getBoolean("auto_download", false));
        tap("batch_download");
        assertTrue(preferences.getBoolean("batch_download", false));
        assertFalse(preferences.getBoolean("auto_download", true));
        tap("auto_download");
        assertTrue(preferences.getBoolean("auto_download", false));
        assertFalse(preferences.getBoolean("batch_download", true));
    }

    @Test
    public void vipOpensCardShop() {
        tap("vip");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://cardshop.example/links/SHOP0001", view.getDataString());
    }

    @Test
    public void pickedFilesSetTheFoldersThatTheAppThenUses() throws Exception {
        pick("video_storage_location", Activity.RESULT_OK, Uri.parse("file:///sdcard/Movies/a.mp4"));
        assertEquals("/sdcard/Movies", preferences.getString("video_storage_location", null));
        assertEquals("/sdcard/Movies", preference("video_storage_location").getSummary());
        assertEquals("/sdcard/Movies", LanSongFileUtil.TMP_DIR);
        assertEquals("视频存放目录修改成功:)\n/sdcard/Movies", ShadowToast.getTextOfLatestToast());

        // A content URI is resolved to a file path through DataProvider under the picker
        // authority, and the audio folder goes to MP3_DIR.
        Robolectric.setupContentProvider(TestApp.DataProvider.class, "picker");
        pick("audio_storage_location", Activity.RESULT_OK, Uri.parse("content://picker/sdcard/Music/b.m4a"));
        assertEquals("/sdcard/Music", preferences.getString("audio_storage_location", null));
        assertEquals("/sdcard/Music", preference("audio_storage_location").getSummary());
        assertEquals("/sdcard/Music", LanSongFileUtil.MP3_DIR);

        // Clearing the statics and starting the app again shows they are reloaded from the saved
        // preferences.
        SettingFragment.videoStoragePath = SettingFragment.audioStoragePath = LanSongFileUtil.TMP_DIR = null;
        TestApp.start(false);
        assertEquals("/sdcard/Movies", SettingFragment.videoStoragePath);
        assertEquals("/sdcard/Music", LanSongFileUtil.MP3_DIR);
    }

    @Test
    public void cancelledPickerChangesNothing() {
        Object summary = preference("video_storage_location").getSummary();
        pick("video_storage_location", Activity.RESULT_CANCELED, null);
        // A cancelled pick leaves the key absent and the summary as it was.
        assertNull(preferences.getString("video_storage_location", null));
        assertEquals(summary, preference("video_storage_location").getSummary());
    }
}
