/*
 * Runs NetOperator's overlay-then-encode pipeline on an AsyncTask background thread and reports
 * the output path to a React Native callback. The constructor only stores its arguments.
 * doInBackground loads coverPath as a 300x300 overlay, has NetOperator.watermark write the PNG
 * frames under filePath, and then calls encodeGIFb to turn those frames into destSaveFile.
 * onPostExecute wraps the returned path as {"ok": path} for the callback.
 */
package com.elderen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableMap;
import com.waynejo.androidndkgif.GifDecoder;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The Integer params passed to execute are not read by doInBackground. The String result is the
 * written GIF path, or null.
 */
public class ProgressBarAsyncTask extends AsyncTask<Integer, Integer, String> {

    private ProgressBar progressBar;
    private TextView textView;

    private String destSaveFile;
    private int width;
    private int height;
    private String _destFile;

    private int delayMs;
    private int frameNum;
    private String filePath;
    private GifDecoder gifDecoder;
    private String gifFile;
    private Bitmap watermark;
    private String coverPath;

    /**
     * Invoked from onPostExecute with the result map.
     */
    private Callback callback;


    public ProgressBarAsyncTask(int width, int height, String destFile, int delayMs, int frameNum, String filePath, GifDecoder gifDecoder, String gifFile,Bitmap watermark,String coverPath,String destSaveFile,Callback callback) {
        this.destSaveFile = destSaveFile;
        this.width = width;
        this.height = height;
        this._destFile = destFile;

        this.delayMs = delayMs;
        this.frameNum = frameNum;
        this.filePath = filePath;
        this.gifDecoder = gifDecoder;
        this.gifFile = gifFile;
        this.watermark = watermark;
        this.coverPath = coverPath;
        this.callback = callback;
    }
    @Override
    //第三个泛型:onPostExecute()的参数类型
    protected String doInBackground(Integer... params) {
       NetOperator netOperator = new NetOperator();

        //先水印处理
        Bitmap wmBitmap = null;
        // If the cover file cannot be opened, the error is only printed and wmBitmap stays null.
        // watermark still runs, receiving a null overlay.
        try (FileInputStream cover = new FileInputStream(this.coverPath)) {
            wmBitmap = BitmapFactory.decodeStream(cover);
            // Scales and center-crops the decoded cover to exactly 300x300, whatever the cover's
            // own proportions are.
            wmBitmap = ThumbnailUtils.extractThumbnail(wmBitmap,300,300,0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Must complete before encoding starts, because encodeGIFb reads the f<i>.png files that
        // this call writes under filePath.
        netOperator.watermark(this.filePath, this.frameNum, this.gifDecoder, this.gifFile, wmBitmap, this.coverPath);

        //然后合并编码
        String retEncodeb = null;
        try {
            // On a missing frame file or a failed write retEncodeb stays null, so the callback gets
            // null under "ok".
            retEncodeb = netOperator.encodeGIFb(this.width, this.height, this._destFile, this.delayMs, this.frameNum, this.filePath,this.destSaveFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //这里return的数据会传到onPostExecute（）的result中
        return retEncodeb;
    }

    @Override
    //第一个参数result:就是doInBackground()中return的返回值
    //这里把结果通过callback返回
    protected void onPostExecute(String result) {
        System.out.println("异步操作执行结束" + result);
        final WritableMap response = Arguments.createMap();
        response.putString("ok", result);
        // AsyncTask calls onPostExecute on the main thread, so the callback is invoked from there
        // rather than from the worker.
        callback.invoke(response);
    }

    @Override
    protected void onPreExecute() {
        //这里只打印开始标志
        System.out.println("开始执行异步线程");
    }

    //第二个参数values:这个参数就是给
    //publishProgress()传递的参数，是一个数组类型
    @Override
    protected void onProgressUpdate(Integer... values) {
        //需要在主界面显示当前进度
        // progressBar is never assigned, so this throws if publishProgress is ever called.
        progressBar.setProgress(values[0]);
    }
}
