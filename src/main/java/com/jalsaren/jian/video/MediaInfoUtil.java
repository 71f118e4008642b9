package com.jalsaren.jian.video;

import com.lansosdk.videoeditor.MediaInfo;

import java.io.File;
import java.util.Locale;

public class MediaInfoUtil {

    /**
     * Never null: a file that cannot be read gives a MediaInfo with every field 0.
     */
    public static MediaInfo probeMedia(String path) {
        return new MediaInfo(path);
    }

    /**
     * The text of the 视频信息 dialog. The video lines are left out for a file with no picture,
     * the audio lines for a file with no sound.
     */
    public static String describeMedia(String path) {
        MediaInfo info = probeMedia(path);
        StringBuilder sb = new StringBuilder();
        sb.append("文件：").append(new File(path).getName()).append("\n");
        sb.append(String.format(Locale.CHINA, "文件大小：%.2fMB\n", new File(path).length() / 1048576f));
        if (info.vWidth > 0) {
            sb.append(String.format(Locale.CHINA, "视频时长：%.2f秒\n", info.vDuration));
            sb.append("分辨率：").append(info.vWidth).append("x").append(info.vHeight).append("\n");
            sb.append(String.format(Locale.CHINA, "帧率：%.2f帧/秒\n", info.vFrameRate));
            sb.append("视频码率：").append(info.vBitRate / 1000).append("kbps\n");
        }
        if (info.aCodecName != null) {
            sb.append(String.format(Locale.CHINA, "音频时长：%.2f秒\n", info.aDuration));
            sb.append("音频格式：").append(info.aCodecName).append("\n");
            sb.append("采样率：").append(info.aSampleRate).append("Hz，声道数：").append(info.aChannels).append("\n");
            sb.append("音频码率：").append(info.aBitRate / 1000).append("kbps\n");
        } else {
            sb.append("无音频\n");
        }
        return sb.toString().trim();
    }
}
