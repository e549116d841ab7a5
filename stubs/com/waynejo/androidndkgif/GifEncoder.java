/*
 * Stand-in for the GifEncoder of the JNI library com.waynejo.androidndkgif, which no reachable
 * registry serves. It writes a looping GIF through Glide's AnimatedGifEncoder.
 */
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;

public class GifEncoder {
    private final AnimatedGifEncoder encoder = new AnimatedGifEncoder();

    /** Opens path for a GIF of the given size; false when the file cannot be written. */
    public boolean init(int width, int height, String path) {
        encoder.setSize(width, height);
        encoder.setRepeat(0);
        return encoder.start(path);
    }

    public void encodeFrame(Bitmap bitmap, int delayMs) {
        encoder.setDelay(delayMs);
        encoder.addFrame(bitmap);
    }

    /** Writes the GIF's trailer and closes the file. */
    public void close() {
        encoder.finish();
    }
}
