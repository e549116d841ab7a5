/*
 * Exposes GIF tools to JavaScript as the React Native module "ReactNativeGif". toPngs and markGif
 * split a GIF into per-frame PNGs in a per-source cache folder under external storage, draw a
 * title or a cover over each frame, and re-encode the frames into a looping GIF. Each reports the
 * result as {"ok": path} or {"bad": "err"} through its callback. getImageinfo returns a GIF's
 * frame count and size, and flashGallery asks the media scanner to index a file. The f0.png-onward
 * frame files are the shared state: the splitting step must write them before encodeGIFb reads
 * them back, and toasts raised off the main thread go through showToast.
 */
package com.elderen.reactnativegif;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.waynejo.androidndkgif.GifDecoder;
import com.waynejo.androidndkgif.GifEncoder;
import com.elderen.ImgTool;
import com.elderen.ProgressBarAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifManager extends ReactContextBaseJavaModule {
  public GifManager(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Returns at once. All frame work runs on a new plain Thread, so the success or failure callback
   * is invoked from that thread. Without a gifFile key the callback gets {"bad": "err"}
   * immediately.
   */
  @ReactMethod
  public void toPngs(final ReadableMap options, final Callback callback) {
    Toast.makeText(getReactApplicationContext(), "message", Toast.LENGTH_LONG).show();

    Boolean hasGifFile = options.hasKey("gifFile");// 源文件

    if (hasGifFile) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          // 原始图片路径
          final String gifFile = options.getString("gifFile");
          // 添加的标题
          final String title = options.getString("title");
          final String fontSize = options.getString("fontSize");
          final GifDecoder gifDecoder = new GifDecoder();
          // Decoding, titling and encoding all run on this worker thread, off the main thread;
          // width and height are valid only after this call.
          final int frameNum = gifDecoder.getFrameNum(gifFile);
          final int width = gifDecoder.width();
          final int height = gifDecoder.height();

          // A frame count of zero or less means the GIF could not be read, so the callback gets
          // {"bad": "err"} and "Failed" is shown.
          if (frameNum > 0) {
            // Frames are cached under <external storage>/idoutu/cache/<gifFile>. Because gifFile
            // is the source's full path, that whole path is repeated beneath cache; for example,
            // /x/a.gif gives .../idoutu/cache//x/a.gif, a folder named a.gif.
            final String filePath = Environment.getExternalStorageDirectory() + File.separator + "idoutu" + File.separator + "cache" + File.separator + gifFile;
            File file = new File(filePath);
            // An existing folder is reused, so frames from an earlier run are overwritten index by
            // index.
            if (file.exists()) {
              System.out.println("该文件夹已经存在！");
            } else {
              file.mkdirs();
            }
            for (int i = 0; i < frameNum; i++) {
              Bitmap bitmap = gifDecoder.getFrame(gifFile, i);
              String frameFileName = "f" + i + ".png";//f0.png,f1.png,...f100.png
              if (bitmap != null) {
                // The titled frame is saved before it is recycled, so encodeGIFb below reads it.
                bitmap = ImgTool.watermarkBitmap(bitmap, null, title,fontSize);
                ImgTool.saveBitmap(filePath, frameFileName, bitmap);
                if (!bitmap.isRecycled()) {
                  bitmap.recycle();
                }
              } else {
                String frameInfo = frameFileName + "(" + i + ")";
                // No file is written for a null frame. encodeGIFb then throws on that index,
                // unless a file is left from an earlier run, and the caller gets {"bad": "err"}.
                System.out.println("null bitmap:" + frameInfo);
              }

            }
            // Only frame 0's delay is taken. encodeGIFb applies it to every frame, so a source
            // with varying frame timings comes out evenly timed.
            int delayMs = gifDecoder.getFrameDelay(0);
            System.out.println(delayMs);
            System.out.println("start to encode gif...");
            String retEncodeb = null;
            try {
              // Output goes to gifFile + "marked.gif", next to the source; a missing frame
              // file or a failed write gives {"bad": "err"} and "Failed".
              retEncodeb = encodeGIFb(width, height, gifFile + "marked.gif", delayMs, frameNum, filePath);
              WritableMap response = Arguments.createMap();
              response.putString("ok", retEncodeb);
              callback.invoke(response);
              System.out.println(retEncodeb);
              // Shows the cache folder path, then a success toast. Both are posted to the main
              // thread, because this code runs on the worker.
              showToast(filePath, Toast.LENGTH_SHORT);
              showToast("Success", Toast.LENGTH_SHORT);
            } catch (IOException e) {
              e.printStackTrace();
              WritableMap response = Arguments.createMap();
              response.putString("bad", "err");
              callback.invoke(response);
              showToast("Failed", Toast.LENGTH_SHORT);
            }

          } else {
            WritableMap response = Arguments.createMap();
            response.putString("bad", "err");
            callback.invoke(response);
            showToast("Failed", Toast.LENGTH_SHORT);
          }
        }
      }).start();
    } else {
      final WritableMap response = Arguments.createMap();
      response.putString("bad", "err");
      callback.invoke(response);
    }

  }

  @ReactMethod
  public void flashGallery(ReadableMap options, final Callback callback) {
    String imageFile = options.getString("imageFile");
    if (imageFile != null) {
      Uri contentUri = Uri.parse("file://" + imageFile);
      getReactApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
    }
  }

  /**
   * Decodes on the calling thread and returns all three numbers as decimal strings, for example
   * {"frameNum":"12","width":"240","height":"180"}. No check on frameNum is made here.
   */
  @ReactMethod
  public void getImageinfo(ReadableMap options, final Callback callback) {
    String imageFile = options.getString("imageFile");

    GifDecoder gifDecoder = new GifDecoder();
    int frameNum = gifDecoder.getFrameNum(imageFile);
    int width = gifDecoder.width();
    int height = gifDecoder.height();

    final WritableMap response = Arguments.createMap();
    response.putString("frameNum", String.valueOf(frameNum));
    response.putString("width", String.valueOf(width));
    response.putString("height", String.valueOf(height));
    callback.invoke(response);
  }

  /**
   * Decodes on the calling thread only to learn the frame count, size and first delay. The
   * per-frame overlay and encode work is handed to ProgressBarAsyncTask, and the GIF is written to
   * the options' destFile.
   */
  @ReactMethod
  public void markGif(final ReadableMap options, final Callback callback) {
    Boolean hasGifFile = options.hasKey("gifFile");// 源文件
    if (!hasGifFile) {
      System.out.println("do not have key gifFile!!!");
      WritableMap response = Arguments.createMap();
      response.putString("bad", "err");
      callback.invoke(response);
    } else {
      // 原始图片路径
      String gifFile = options.getString("gifFile");
      // 添加的标题
      String title = options.getString("title");
      // 遮罩图片路径
      String coverFile = options.getString("cover");
      String fontSize = options.getString("fontSize");
      String destFile = options.getString("destFile");
      GifDecoder gifDecoder = new GifDecoder();
      final int frameNum = gifDecoder.getFrameNum(gifFile);
      final int width = gifDecoder.width();
      final int height = gifDecoder.height();

      WritableMap response = Arguments.createMap();
      // A frame count of zero or less sends {"bad": "err"}; otherwise the task's onPostExecute calls
      // the callback and the width and height put here are never sent.
      if (frameNum > 0) {
        // Uses the same cache folder rule as toPngs, so calls on the same gifFile through either
        // method write the same f<i>.png files.
        final String filePath = Environment.getExternalStorageDirectory() + File.separator + "idoutu" + File.separator + "cache" + File.separator + gifFile;
        // Frame 0's delay becomes the delay for every output frame.
        int delayMs = gifDecoder.getFrameDelay(0);
        System.out.println(delayMs);
        System.out.println("start to encode gif...");

        // 新建异步线程
        ProgressBarAsyncTask asyncTask = new ProgressBarAsyncTask(width, height, gifFile + "marked.gif", delayMs, frameNum, filePath,gifDecoder,gifFile,null,coverFile,destFile,callback);
        // execute returns immediately. With AsyncTask's default serial executor, a second markGif
        // task waits until the first one finishes.
        asyncTask.execute(0);
        response.putString("width", String.valueOf(width));
        response.putString("height", String.valueOf(height));
      } else {
        response.putString("bad", "err");
        callback.invoke(response);
      }
    }
  }

  /**
   * Same encoding as NetOperator.encodeGIFb but writes to destFile and shows a toast; a missing
   * frame file or a failed write is thrown.
   */
  public String encodeGIFb(int width, int height, String destFile, int delayMs, int frameNum, String filePath) throws IOException {
    // The encoded GIF is buffered in memory until finish(), then written to destFile in one go.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    AnimatedGifEncoder animatedGifEncoder = new AnimatedGifEncoder();
    animatedGifEncoder.start(baos);//start
    animatedGifEncoder.setRepeat(0);//0为无限循环播放
    animatedGifEncoder.setDelay(delayMs);
    for (int i = 0; i < frameNum; i++) {
      // Frame files must run contiguously from f0.png to f(frameNum-1).png. The first missing
      // index throws FileNotFoundException out of this method.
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

    try (FileOutputStream fos = new FileOutputStream(destFile)) {
      baos.writeTo(fos);
      baos.flush();
      fos.flush();
      baos.close();
      fos.close();
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    }
    // Goes through showToast because toPngs calls this method from a worker thread.
    showToast("Gif已生成。保存路径：" + destFile, Toast.LENGTH_LONG);
    return destFile;
  }

  /**
   * A second encoder, from androidndkgif. It reads the same f<i>.png frames, but it streams each
   * one into destFile as it is encoded, each with delayMs, at the width and height given to init.
   * close() completes the file.
   */
  public void encodeGIF(int width, int height, String destFile, int delayMs, int frameNum, String filePath) throws IOException {
    GifEncoder gifEncoder = new GifEncoder();
    gifEncoder.init(width, height, destFile);
    for (int i = 0; i < frameNum; i++) {
      FileInputStream fis = new FileInputStream(filePath + File.separator + "f" + i + ".png");
      Bitmap bitmap = BitmapFactory.decodeStream(fis);
      fis.close();
      gifEncoder.encodeFrame(bitmap, delayMs);
      if (!bitmap.isRecycled()) {
        bitmap.recycle();
      }
    }
    gifEncoder.close();
  }

  /** Shows a toast from any thread; it is posted to the main thread, as toasts need a Looper. */
  private void showToast(final String text, final int duration) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getReactApplicationContext(), text, duration).show();
      }
    });
  }

  /**
   * Shows a fixed "message" toast and answers with a constant string under "ok1". The string
   * reflects no actual check on the Activity.
   */
  @ReactMethod
  public void show1(final Callback callback) {
    Toast.makeText(getReactApplicationContext(), "message", Toast.LENGTH_LONG).show();
    final WritableMap response = Arguments.createMap();
    response.putString("ok1", "can't find current Activity");
    callback.invoke(response);
  }


  /**
   * Answers the callback at once with a constant "ok2" string, without waiting for the background
   * work. With a title key, it also starts a thread that copies the bundled test.gif out and loads
   * it, then reports the frame count or "Failed" by toast on the main thread.
   */
  @ReactMethod
  public void show(ReadableMap options, final Callback callback) {
    Toast.makeText(getReactApplicationContext(), "message", Toast.LENGTH_LONG).show();

    final WritableMap response = Arguments.createMap();
    Boolean hasTitle = options.hasKey("title");

    if (hasTitle) {
      new Thread(new Runnable() {
        @Override
        public void run() {

          // Copies the bundled test.gif to external storage and returns its path there.
          final String destFile = setupSampleFile();
          final GifDecoder gifDecoder = new GifDecoder();
          // The load result is captured in a final variable so the main-thread Runnable can read
          // it after the worker has posted it.
          final boolean isSucceeded = gifDecoder.load(destFile);
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              if (isSucceeded) {
                gifDecoder.frame(1);
                String frameNum = String.valueOf(gifDecoder.frameNum());
                String filePath = Environment.getExternalStorageDirectory() + File.separator;
                Toast.makeText(getReactApplicationContext(), filePath, Toast.LENGTH_SHORT).show();
                Toast.makeText(getReactApplicationContext(), "frameNum:" + frameNum, Toast.LENGTH_SHORT).show();
                Toast.makeText(getReactApplicationContext(), "Success", Toast.LENGTH_SHORT).show();
              } else {
                Toast.makeText(getReactApplicationContext(), "Failed", Toast.LENGTH_SHORT).show();
              }
            }
          });
        }
      }).start();
      // Shown on the calling thread right away, before any toast from the worker.
      Toast.makeText(getReactApplicationContext(), options.getString("title"), Toast.LENGTH_LONG).show();
    }
    response.putString("ok2", "can't find current Activity");
    callback.invoke(response);
  }

  /**
   * Overwrites any test.gif already at the storage root. Copy errors are only logged inside
   * copyFile, so the returned path may name a missing or partial file.
   */
  private String setupSampleFile() {
    AssetManager assetManager = getReactApplicationContext().getAssets();
    String srcFile = "test.gif";
    String destFile = Environment.getExternalStorageDirectory() + File.separator + srcFile;
    copyFile(assetManager, srcFile, destFile);
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getReactApplicationContext(), "destFile...." + destFile, Toast.LENGTH_SHORT).show();
      }
    });
    return destFile;
  }

  /**
   * Copies in 1024-byte chunks. read returns -1 at end of stream, and a short read writes only the
   * bytes actually read.
   */
  private void copyFile(AssetManager assetManager, String srcFile, String destFile) {
    try {
      InputStream is = assetManager.open(srcFile);
      FileOutputStream os = new FileOutputStream(destFile);
      byte[] buffer = new byte[1024];
      int read;
      while ((read = is.read(buffer)) != -1) {
        os.write(buffer, 0, read);
      }
      is.close();
      os.flush();
      os.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Ignores v and runs the sample encodeGIF on a new thread.
   */
  public void onEncodeGIF(View v) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          encodeGIF();
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * Writes result.gif at the storage root: a 50x50 GIF of three frames, red, yellow and then
   * white, each shown for 100 ms.
   */
  private void encodeGIF() throws FileNotFoundException {
    String dstFile = "result.gif";
    String filePath = Environment.getExternalStorageDirectory() + File.separator + dstFile;

    int width = 50;
    int height = 50;
    int delayMs = 100;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getReactApplicationContext(), "start...." + filePath, Toast.LENGTH_SHORT).show();
      }
    });

    GifEncoder gifEncoder = new GifEncoder();
    gifEncoder.init(width, height, filePath);

    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint p = new Paint();

    int[] colors = {Color.RED, Color.YELLOW, Color.WHITE};
    for (int color : colors) {
      p.setColor(color);
      // The rectangle covers the whole bitmap, so each frame is one solid color. The same bitmap
      // is repainted before each encodeFrame call.
      canvas.drawRect(0, 0, width, height, p);
      System.out.println(delayMs);
      gifEncoder.encodeFrame(bitmap, delayMs);
    }

    gifEncoder.close();

    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getReactApplicationContext(), "OK." + filePath, Toast.LENGTH_SHORT).show();
      }
    });

  }

  @Override
  public String getName() {
    // JavaScript reaches this module as NativeModules.ReactNativeGif, so renaming it breaks every
    // JavaScript caller.
    return "ReactNativeGif";
  }

}
