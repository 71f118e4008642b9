// Stand-in for the LanSong video editing SDK (com.lansosdk.videoeditor), which is not served:
// file helpers for the files that ffmpeg writes.
package com.lansosdk.videoeditor;

import java.io.File;

public class LanSongFileUtil {
    /**
     * Folder for new videos and folder for new audio files, set by MainActivity and
     * SettingFragment.
     */
    public static String TMP_DIR;
    public static String MP3_DIR;

    private static int count = 0;

    /**
     * A new, unused .mp4 path in TMP_DIR. The file itself is not created.
     */
    public static String createMp4FileInBox() {
        return createFileInBox(TMP_DIR, ".mp4");
    }

    /**
     * A new, unused path with the given suffix in dir; dir is created if missing.
     */
    public static synchronized String createFileInBox(String dir, String suffix) {
        new File(dir).mkdirs();
        File file;
        do {
            file = new File(dir, System.currentTimeMillis() + "_" + (count++) + suffix);
        } while (file.exists());
        return file.getAbsolutePath();
    }

    public static boolean fileExist(String path) {
        return path != null && new File(path).exists();
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }
}
