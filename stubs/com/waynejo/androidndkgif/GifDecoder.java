/*
 * Stand-in for the GifDecoder of the JNI library com.waynejo.androidndkgif, which no reachable
 * registry serves. It takes file paths as the app calls it and hands the decoding on to Glide's
 * StandardGifDecoder.
 */
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class GifDecoder {
    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();
    private String path;
    private int width;
    private int height;

    /** Decodes every frame of the GIF at path, as the GIF composes it; false when none can be read. */
    public boolean load(String path) {
        this.path = path;
        frames.clear();
        delays.clear();
        StandardGifDecoder decoder = new StandardGifDecoder(new BitmapMaker());
        try {
            decoder.read(Files.readAllBytes(Paths.get(path)));
        } catch (IOException | BufferUnderflowException e) {
            // Glide's parser runs past the end of a cut-off GIF; the GIF then reads as unreadable.
            e.printStackTrace();
        }
        width = decoder.getWidth();
        height = decoder.getHeight();
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            decoder.advance();
            frames.add(decoder.getNextFrame());
            delays.add(decoder.getDelay(i));
        }
        return !frames.isEmpty();
    }

    /** The frame count of the GIF at path, 0 when it is not a readable GIF. */
    public int getFrameNum(String path) {
        load(path);
        return frameNum();
    }

    /** Frame i of the GIF at path as a new Bitmap, or null when there is none. */
    public Bitmap getFrame(String path, int i) {
        if (!path.equals(this.path)) {
            load(path);
        }
        Bitmap frame = frame(i);
        return frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, true);
    }

    public Bitmap frame(int i) {
        return i < frames.size() ? frames.get(i) : null;
    }

    public int frameNum() {
        return frames.size();
    }

    public int getFrameDelay(int i) {
        return delays.get(i);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    private static class BitmapMaker implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
