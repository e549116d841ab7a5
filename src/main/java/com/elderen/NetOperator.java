/*
 * Turns a GIF into a folder of overlaid PNG frames, then joins those frames back into a looping
 * GIF. watermark decodes each frame with the given GifDecoder, passes it through
 * ImgTool.watermarkBitmap2 and saves it as f<i>.png under filePath. encodeGIFb then reads back the
 * same f0.png to f(frameNum-1).png names, so watermark must run first with the same filePath and
 * frameNum. operator only blocks the calling thread for about one second.
 */
package com.elderen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.waynejo.androidndkgif.GifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class NetOperator {
    public NetOperator() {

    }

    /**
     * An interrupt during the sleep is printed and swallowed, so the method still returns
     * normally.
     */
    public void operator() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates filePath and any missing parents before the loop. A frame the decoder returns as
     * null is logged and skipped, so no f<i>.png is written for that index. The method returns
     * "ok" whatever happened to the frames.
     */
    public String watermark(final String filePath, final int frameNum, final GifDecoder gifDecoder, final String gifFile, Bitmap watermark, String coverPath) {
        File file = new File(filePath);
        if (file.exists()) {
            System.out.println("该文件夹已经存在！");
        } else {
            file.mkdirs();
        }

        for (int i = 0; i < frameNum; i++) {
            Bitmap bitmap = gifDecoder.getFrame(gifFile, i);
            String frameFileName = "f" + i + ".png";
            if (bitmap != null) {
                System.out.println("doing watermarkBitmap2:" + frameFileName);
                // The overlaid result replaces the decoded frame, and that result is what is saved
                // and then recycled.
                bitmap = ImgTool.watermarkBitmap2(bitmap, watermark, coverPath, "0");
                ImgTool.saveBitmap(filePath, frameFileName, bitmap);
                // Recycling right after the save frees each frame's pixels inside the loop, so a
                // long GIF never holds every frame in memory at once.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } else {
                String frameInfo = frameFileName + "(" + i + ")";
                System.out.println("null bitmap:" + frameInfo);
            }
        }

        return "ok";
    }


    /**
     * Reads f0.png up to f(frameNum-1).png from filePath and writes a looping GIF to destSaveFile;
     * width, height and destFile are not used here. A failed write is thrown, as a missing frame is.
     */
    public String encodeGIFb(int width, int height, String destFile, int delayMs, int frameNum, String filePath,String destSaveFile) throws IOException {
        // The whole GIF is built in memory and written to disk only after finish(), so a frame
        // that fails to load leaves no partial output file.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        AnimatedGifEncoder animatedGifEncoder = new AnimatedGifEncoder();
        animatedGifEncoder.start(baos);//start
        animatedGifEncoder.setRepeat(0);//0为无限循环播放
        // One delay is set before any frame is added, so every frame gets the same delayMs.
        animatedGifEncoder.setDelay(delayMs);
        for (int i = 0; i < frameNum; i++) {
            FileInputStream fis = new FileInputStream(filePath + File.separator + "f" + i + ".png");
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            animatedGifEncoder.addFrame(bitmap);
            System.out.println("doing animatedGifEncoder addFrame:" + filePath + File.separator + "f" + i + ".png");
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        animatedGifEncoder.finish();

        try (FileOutputStream fos = new FileOutputStream(destSaveFile)) {
            baos.writeTo(fos);
            baos.flush();
            fos.flush();
            baos.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown after logging so the caller learns the write failed instead of getting a
            // path to a missing file.
            throw e;
        }
        return destSaveFile;
    }
}
