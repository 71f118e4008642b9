// Stand-in for the LanSong video editing SDK (com.lansosdk.videoeditor), which is not served:
// every job runs Debian's ffmpeg (/usr/bin/ffmpeg) in a child process.
package com.lansosdk.videoeditor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each execute method blocks until ffmpeg ends, so callers run it off the main thread. The
 * methods that make a file return its path, or null when ffmpeg failed.
 */
public class VideoEditor {
    private static final String TAG = "VideoEditor";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private onVideoEditorProgressListener progressListener;
    private onVideoEditorEncodeChangedListener encodeChangedListener;

    public void setOnProgessListener(onVideoEditorProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Kept for the SDK's hardware-to-software switch, which never happens with libx264.
     */
    public void setOnEncodeChangedListener(onVideoEditorEncodeChangedListener listener) {
        encodeChangedListener = listener;
    }

    /**
     * The audio track, copied as it is into a new .m4a in MP3_DIR.
     */
    public String executeGetAudioTrack(String videoFile) {
        return runToFile(LanSongFileUtil.createFileInBox(LanSongFileUtil.MP3_DIR, ".m4a"),
                "-i", videoFile, "-vn", "-acodec", "copy");
    }

    public String executeM4aToMp3(String audioFile) {
        return runToFile(LanSongFileUtil.createFileInBox(LanSongFileUtil.MP3_DIR, ".mp3"),
                "-i", audioFile, "-vn", "-acodec", "libmp3lame");
    }

    /**
     * The video track alone: the audio is removed.
     */
    public String executeGetVideoTrack(String videoFile) {
        return runToFile(LanSongFileUtil.createMp4FileInBox(), "-i", videoFile, "-an", "-vcodec", "copy");
    }

    /**
     * Picture and sound played backwards.
     */
    public String executeVideoReverse(String videoFile) {
        return runToFile(LanSongFileUtil.createMp4FileInBox(), "-i", videoFile, "-vf", "reverse", "-af", "areverse");
    }

    /**
     * Flipped left to right.
     */
    public String executeVideoRotateHorizontally(String videoFile) {
        return runToFile(LanSongFileUtil.createMp4FileInBox(), "-i", videoFile, "-vf", "hflip", "-acodec", "copy");
    }

    /**
     * Flipped upside down.
     */
    public String executeVideoRotateVertically(String videoFile) {
        return runToFile(LanSongFileUtil.createMp4FileInBox(), "-i", videoFile, "-vf", "vflip", "-acodec", "copy");
    }

    /**
     * The left half, with its mirror image as the right half.
     */
    public String executeVideoMirrorH(String videoFile) {
        return runToFile(LanSongFileUtil.createMp4FileInBox(), "-i", videoFile,
                "-vf", "crop=iw/2:ih:0:0,split[a][b];[b]hflip[c];[a][c]hstack", "-acodec", "copy");
    }

    /**
     * The top half, with its mirror image as the bottom half.
     */
    public String executeVideoMirrorV(String videoFile) {
        return runToFile(LanSongFileUtil.createMp4FileInBox(), "-i", videoFile,
                "-vf", "crop=iw:ih/2:0:0,split[a][b];[b]vflip[c];[a][c]vstack", "-acodec", "copy");
    }

    private String runToFile(String outFile, String... args) {
        List<String> cmd = new ArrayList<>(Arrays.asList(args));
        cmd.add("-y");
        cmd.add(outFile);
        if (executeVideoEditor(cmd.toArray(new String[0])) == 0) {
            return outFile;
        }
        LanSongFileUtil.deleteFile(outFile);
        return null;
    }

    /**
     * Runs ffmpeg with these arguments (the SDK's encoder "lansoh264_enc" becomes libx264) and
     * returns its exit code, or -1 if it could not be started. Progress is the output time against
     * the "-t" length, or else the first input's duration.
     */
    public int executeVideoEditor(String[] args) {
        List<String> cmd = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg", "-nostdin", "-v", "error",
                "-progress", "pipe:1"));
        float duration = 0;
        for (int i = 0; i < args.length; i++) {
            cmd.add(args[i].equals("lansoh264_enc") ? "libx264" : args[i]);
            if (i + 1 < args.length && args[i].equals("-t")) {
                duration = Float.parseFloat(args[i + 1]);
            } else if (i + 1 < args.length && args[i].equals("-i") && duration == 0) {
                MediaInfo info = new MediaInfo(args[i + 1]);
                duration = Math.max(info.vDuration, info.aDuration);
            }
        }
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            String lastError = "";
            int lastPercent = -1;
            while ((line = reader.readLine()) != null) {
                // Progress comes as key=value lines; out_time_us may be N/A at first.
                if (line.matches("out_time_us=\\d+") && duration > 0) {
                    int percent = (int) Math.min(100, Long.parseLong(line.substring(12)) / 10000 / duration);
                    if (percent > lastPercent) {
                        lastPercent = percent;
                        postProgress(percent);
                    }
                } else if (!line.matches("\\w+=.*")) {
                    lastError = line;
                }
            }
            int code = process.waitFor();
            if (code != 0) {
                Log.e(TAG, "ffmpeg " + cmd + " failed (" + code + "): " + lastError);
            }
            return code;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private void postProgress(final int percent) {
        if (progressListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressListener.onProgress(VideoEditor.this, percent);
                }
            });
        }
    }

    /**
     * The next multiple of 16 (a multiple of 16 stays).
     */
    public static int make16Next(int value) {
        return (value + 15) / 16 * 16;
    }

    /**
     * A bit rate in bit/s for a picture of this many pixels: 3 bits per pixel and second, e.g.
     * about 2.8 Mbit/s for 720x1280.
     */
    public static int getSuggestBitRate(int pixels) {
        return pixels * 3;
    }
}
