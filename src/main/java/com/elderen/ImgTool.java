package com.elderen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws a watermark and a title onto GIF frames and saves frames as PNG files.
 */
public class ImgTool {

    /**
     * Returns a copy of src with watermark (when not null) at the top-left corner and title (when
     * not null) in white at text size fontSize, centred near the bottom.
     */
    public static Bitmap watermarkBitmap(Bitmap src, Bitmap watermark, String title, String fontSize) {
        // Offset "0" puts the watermark exactly at the corner; the title goes onto this copy,
        // never onto src.
        Bitmap result = watermarkBitmap2(src, watermark, null, "0");
        if (title != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            // fontSize is parsed only when title is set, and then parseFloat throws unless it is a
            // number.
            paint.setTextSize(Float.parseFloat(fontSize));
            paint.setTextAlign(Paint.Align.CENTER);
            // CENTER alignment makes x the text's middle; the baseline sits descent plus 4 pixels
            // above the bottom.
            new Canvas(result).drawText(title, result.getWidth() / 2f, result.getHeight() - paint.descent() - 4, paint);
        }
        return result;
    }

    /**
     * Returns a copy of src with watermark (when not null) drawn offset pixels from the top-left
     * corner; coverPath is where the watermark was read from.
     */
    public static Bitmap watermarkBitmap2(Bitmap src, Bitmap watermark, String coverPath, String offset) {
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);
        if (watermark != null) {
            // One offset serves both x and y; the watermark keeps its own size and is clipped at
            // the edges.
            float position = Float.parseFloat(offset);
            canvas.drawBitmap(watermark, position, position, null);
        }
        return result;
    }

    /**
     * Writes bitmap as a PNG file named fileName into dirPath.
     */
    public static void saveBitmap(String dirPath, String fileName, Bitmap bitmap) {
        try {
            FileOutputStream fos = new FileOutputStream(new File(dirPath, fileName));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
