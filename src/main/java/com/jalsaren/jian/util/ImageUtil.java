/*
 * Bitmap helpers used for images such as the avatar. toCircle centre-crops a bitmap to a square
 * and masks it to a circle. stackBlur applies a two-pass box mean through blurLines, first along
 * rows and then along columns of the same pixel array.
 */
package com.jalsaren.jian.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class ImageUtil {

    // 裁成圆形：取较短边的正方形，圆外透明
    public static Bitmap toCircle(Bitmap bitmap) {
        // For a 300x200 bitmap, size is 200.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the source only where the circle was drawn, so the corners stay
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The offsets centre the crop; for 300x200 the bitmap is drawn at (-50, 0).
        canvas.drawBitmap(bitmap, -(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f, paint);
        return output;
    }

    // 模糊：每个像素取半径 radius 内的均值，先横向后纵向
    public static Bitmap stackBlur(Bitmap bitmap, int radius, boolean canReuseInBitmap) {
        // With canReuseInBitmap true the input is changed in place and must be mutable; otherwise
        // a mutable copy is blurred.
        Bitmap out = canReuseInBitmap ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = out.getWidth();
        int h = out.getHeight();
        int[] pix = new int[w * h];
        out.getPixels(pix, 0, w, 0, 0, w, h);
        // Horizontal pass: h rows of w pixels, with neighbours 1 apart and rows w apart.
        blurLines(pix, w, h, 1, w, radius);
        // Vertical pass: w columns of h pixels, with neighbours w apart and columns 1 apart.
        blurLines(pix, h, w, w, 1, radius);
        out.setPixels(pix, 0, w, 0, 0, w, h);
        return out;
    }

    // 对 lines 条线各做一次一维均值模糊；线内相邻像素相距 step，线与线相距 lineStep
    private static void blurLines(int[] pix, int len, int lines, int step, int lineStep, int radius) {
        int[] line = new int[len];
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            // The line is copied first so that values written during this pass never feed later
            // averages in the same line.
            for (int i = 0; i < len; i++)
                line[i] = pix[base + i * step];
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    // Samples past either end repeat the edge pixel. With radius 1 at i=0 the
                    // samples are indices 0, 0 and 1.
                    int p = line[Math.min(len - 1, Math.max(0, i + k))];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                // The divisor is always 2*radius+1, since clamped samples still count.
                int n = 2 * radius + 1;
                pix[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
