package com.jalsaren.jian.video;

import com.lansosdk.videoeditor.LanSongFileUtil;
import com.lansosdk.videoeditor.MediaInfo;
import com.lansosdk.videoeditor.VideoEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits built as ffmpeg commands, like VideoEditActivity._1080PFanZhuan. Each returns the new
 * file's path, or null when the command failed.
 */
public class VideoTools {

    /**
     * 添加边框: the picture is centred on a black border that makes width and height the next
     * multiples of 16.
     */
    public static String padToMultipleOf16(VideoEditor videoEditor, String path) {
        MediaInfo info = MediaInfoUtil.probeMedia(path);
        int width = VideoEditor.make16Next(info.vWidth);
        int height = VideoEditor.make16Next(info.vHeight);

        List<String> commandList = new ArrayList<>();
        commandList.add("-i");
        commandList.add(path);
        commandList.add("-vf");
        commandList.add("pad=" + width + ":" + height + ":(ow-iw)/2:(oh-ih)/2:black");
        commandList.add("-vcodec");
        commandList.add("lansoh264_enc");
        commandList.add("-pix_fmt");
        commandList.add("yuv420p");
        commandList.add("-acodec");
        commandList.add("copy");
        return run(videoEditor, commandList);
    }

    /**
     * The part from startSeconds to endSeconds.
     */
    public static String cutVideo(VideoEditor videoEditor, String path, int startSeconds, int endSeconds) {
        List<String> commandList = new ArrayList<>();
        commandList.add("-ss");
        commandList.add(startSeconds + "");
        commandList.add("-t");
        commandList.add((endSeconds - startSeconds) + "");
        commandList.add("-i");
        commandList.add(path);
        commandList.add("-vcodec");
        commandList.add("lansoh264_enc");
        commandList.add("-pix_fmt");
        commandList.add("yuv420p");
        return run(videoEditor, commandList);
    }

    private static String run(VideoEditor videoEditor, List<String> commandList) {
        // -y and the output path stay last, as in VideoEditActivity.
        commandList.add("-y");
        String outputPath = LanSongFileUtil.createMp4FileInBox();
        commandList.add(outputPath);

        if (videoEditor.executeVideoEditor(commandList.toArray(new String[0])) == 0) {
            return outputPath;
        }
        LanSongFileUtil.deleteFile(outputPath);
        return null;
    }
}
