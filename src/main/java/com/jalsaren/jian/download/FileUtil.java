/*
 * Helpers for download files. They build random names, turn a video's description into a safe file
 * name of bounded length, and remove empty files left after a download.
 */
package com.jalsaren.jian.download;

import android.content.Context;

import java.io.File;
import java.util.Random;

public class FileUtil {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random random = new Random();

    // n 位随机字母和数字
    public static String randomName(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        return sb.toString();
    }

    // 视频描述转为文件名：去掉文件名中不能用的字符，最多 max 个字符
    public static String truncateName(String text, int max) {
        if (text == null)
            return "";
        // The characters removed are \ / : * ? " < > | and control characters, which file systems
        // reject.
        String name = text.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
        // Counting code points keeps an emoji or other surrogate pair from being split. With max
        // 20 and 25 code points, the first 20 are kept.
        int count = name.codePointCount(0, name.length());
        if (count > max)
            name = name.substring(0, name.offsetByCodePoints(0, max));
        return name;
    }

    // 下载结束后调用：删除未写入内容的空文件，保留已写入的文件
    public static void deleteFile(Context context, File file) {
        // Only a regular file of zero length is removed; a partly written file survives.
        if (file != null && file.isFile() && file.length() == 0)
            file.delete();
    }
}
