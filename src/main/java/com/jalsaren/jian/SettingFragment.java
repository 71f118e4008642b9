/*
 * Shows the settings screen, which keeps the auto-download and batch-download switches from
 * staying on together, opens the buy page, and lets the user choose a storage folder for videos or
 * audio. A folder is chosen by picking any file in the system content picker; onActivityResult
 * turns the returned URI into a path, and saveStoragePath keeps that file's directory. The static
 * path fields are shared with MainActivity, which loads the saved values at startup, and every
 * change is written to the same preference keys and to LanSongFileUtil.
 */
package com.jalsaren.jian;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.Toast;

import com.jalsaren.jian.util.FilePathUtils;
import com.lansosdk.videoeditor.LanSongFileUtil;

public class SettingFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    private SharedPreferences preferences;
    private SharedPreferences.Editor prefEditor;

    private SwitchPreference autoDownloadPref;
    private SwitchPreference batchDownloadPref;

    private Preference vipPref;

    private Preference videoStoragePref;
    private Preference audioStoragePref;

    /**
     * True while the pending picker result is for the video folder and false for audio; it is read
     * only when that result arrives.
     */
    private boolean pickingVideoPath;

    /**
     * These are the defaults; MainActivity replaces them at startup with a device-specific folder
     * or a saved preference.
     */
    public static String videoStoragePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera";
    public static String audioStoragePath = Environment.getExternalStorageDirectory().getPath() + "/0视频达人";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.MT_Bin);
        initPreferences();
    }

    private void initPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefEditor = preferences.edit();

        autoDownloadPref = (SwitchPreference) findPreference("auto_download");
        autoDownloadPref.setOnPreferenceClickListener(this);

        batchDownloadPref = (SwitchPreference) findPreference("batch_download");
        batchDownloadPref.setOnPreferenceClickListener(this);

        vipPref = findPreference("vip");
        vipPref.setOnPreferenceClickListener(this);

        // The batch switch title changes only for users who are not unlimited; the switch itself
        // works the same.
        if (!UserInfoActivity.isUnlimited(getActivity())) {
            batchDownloadPref.setTitle("批量下载【非VIP用户限制5条视频】");
        }

        videoStoragePref = findPreference("video_storage_location");
        videoStoragePref.setOnPreferenceClickListener(this);
        videoStoragePref.setSummary(videoStoragePath);

        audioStoragePref = findPreference("audio_storage_location");
        audioStoragePref.setOnPreferenceClickListener(this);
        audioStoragePref.setSummary(audioStoragePath);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        if (preference == autoDownloadPref) {
            // Each branch acts only when both switches are on after the click, and then turns off
            // the switch that was not clicked. Example: with batch on, turning auto on switches
            // batch off.
            if (autoDownloadPref.isChecked()) {
                if (batchDownloadPref.isChecked())
                    batchDownloadPref.setChecked(false);
            }

        } else if (preference == batchDownloadPref) {
            if (autoDownloadPref.isChecked()) {
                if (batchDownloadPref.isChecked())
                    autoDownloadPref.setChecked(false);
            }

        } else if (preference == vipPref) {
            UserInfoActivity.openBuyPage(getActivity());

        } else if (preference == videoStoragePref) {
            // The flag is set after the picker starts, which is fine because
            // startActivityForResult returns at once and the result arrives later.
            openFilePicker();
            pickingVideoPath = true;

        } else if (preference == audioStoragePref) {
            openFilePicker();
            pickingVideoPath = false;
        }

        return true;
    }

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // 设置文件类型，*/* 为任意类型
        intent.setType("*/*");
        // 设置可打开状态
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // 设置返回requestCode
        startActivityForResult(intent, 1);

        Log.d("TAG:SettingFragment", "进入文件管理");
    }

    private void saveStoragePath(String path) {
        Log.d("存储路径", path);

        // Keeps the folder of the picked file: "/a/b/c.mp4" becomes "/a/b". A path with no slash
        // is kept as it is.
        if (path.contains("/"))
            path = path.substring(0, path.lastIndexOf("/"));

        if (pickingVideoPath) {
            videoStoragePath = path;
            LanSongFileUtil.TMP_DIR = path;

            // Saved under the same key MainActivity reads at startup; commit writes synchronously,
            // so the value is stored before the toast shows.
            prefEditor.putString("video_storage_location", path);
            prefEditor.commit();
            videoStoragePref.setSummary(path);
            Toast.makeText(getActivity(), "视频存放目录修改成功:)\n" + path, Toast.LENGTH_LONG).show();

        } else {
            audioStoragePath = path;
            // The audio branch mirrors the video one: static field, library folder, preference key
            // and summary are all updated together.
            LanSongFileUtil.MP3_DIR = path;

            prefEditor.putString("audio_storage_location", path);
            prefEditor.commit();
            audioStoragePref.setSummary(path);
            Toast.makeText(getActivity(), "音乐存放目录修改成功:)\n" + path, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 重写onActivityResult方法；
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TAG", "-->onActivityResult：返回结果");

        // The request code is not checked, so any successful result reaching this fragment is
        // treated as a folder pick.
        if (resultCode == Activity.RESULT_OK) {
            // 获取用户选择文件的URI
            Uri uri = data.getData();

            // The URI is resolved the same way as in MainActivity: a file URI's own path,
            // FilePathUtils.getPath above KitKat, and queryDataPath below.
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                saveStoragePath(uri.getPath());

            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                saveStoragePath(FilePathUtils.getPath(getActivity(), uri));

            } else {
                saveStoragePath(FilePathUtils.queryDataPath(getActivity(), uri));
            }
        }
    }
}
