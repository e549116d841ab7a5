/*
 * Checks each method of the ReactNativeGif module the way JavaScript would reach it: Start
 * launches MainActivity, calls a method by name with a JSON options object, and collects the maps
 * handed to the callback. Each test points external storage at an "sdcard" folder inside its own
 * temporary folder and copies a three-frame GIF fixture there first. Results are checked through
 * the callback replies (read by index in arrival order), the toasts, the broadcasts and the files
 * written. Written GIFs are checked with decode, and their pixels with assertColor, which
 * tolerates small palette rounding.
 */
package com.taltalin.idoutu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.bumptech.glide.testutil.TestResourceUtil;
import com.elderen.ImgTool;
import com.elderen.reactnativegif.GifManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.waynejo.androidndkgif.GifDecoder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

/** Each method of the ReactNativeGif module, called as JavaScript calls it after MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class GifManagerTest {
    /**
     * Solid colour of each fixture frame, by frame index; the tests check it only at points the
     * cover or title does not reach.
     */
    private static final int[] FRAME_COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Start app;
    private String gif;

    @Before
    public void start() throws Exception {
        // A new Start for each test, so storage() resolves inside this test's temporary folder.
        app = new Start(folder.newFolder("sdcard").getPath());
        gif = fixture("three.gif");
    }

    @Test
    public void startRegistersReactNativeGif() {
        assertTrue(app.activity.getNativeModule("ReactNativeGif") instanceof GifManager);
    }

    @Test
    public void getImageinfoGivesFrameCountAndSizeOrZeroFrames() throws Exception {
        app.call("getImageinfo", new JSONObject().put("imageFile", gif));
        app.call("getImageinfo", new JSONObject().put("imageFile", fixture("cover.png")));
        // The three values are joined so one assert reports them all; cover.png is not a GIF, so
        // the second reply gives frameNum 0.
        assertEquals("3 320 310", reply(0, "frameNum") + " " + reply(0, "width") + " " + reply(0, "height"));
        assertEquals("0", reply(1, "frameNum"));
    }

    @Test
    public void markGifPutsTheCroppedCoverOnEveryFrame() throws Exception {
        String dest = folder.getRoot() + "/marked.gif";
        app.call("markGif", new JSONObject().put("gifFile", gif).put("cover", fixture("cover.png")).put("destFile", dest));
        assertEquals(dest, reply(0, "ok"));
        GifDecoder out = decode(dest, 3, 320, 310);
        for (int i = 0; i < 3; i++) {
            // The 600x300 cover is yellow only in its middle 300 pixels, so yellow at the corner is its centre crop.
            assertColor(Color.YELLOW, out.frame(i).getPixel(2, 2));
            // The last pixel inside a 300-pixel-square area at the top-left is still cover, while
            // (310, 305) lies outside it and keeps the frame's own colour.
            assertColor(Color.YELLOW, out.frame(i).getPixel(297, 297));
            assertColor(FRAME_COLORS[i], out.frame(i).getPixel(310, 305));
        }
        // The written GIF's last frame has a 200 ms delay.
        assertEquals(200, out.getFrameDelay(2));
    }

    @Test
    public void markGifWithoutCoverGifFileOrAFolderForDestFile() throws Exception {
        String dest = folder.getRoot() + "/plain.gif";
        // A cover path that does not exist leaves the frames unmarked, so frame 1 stays green even
        // at the corner.
        app.call("markGif", new JSONObject().put("gifFile", gif).put("cover", "/no/such.png").put("destFile", dest));
        assertColor(Color.GREEN, decode(dest, 3, 320, 310).frame(1).getPixel(2, 2));
        // Without gifFile the reply is {bad: err}; that reply is index 1, after the first call's
        // reply.
        app.call("markGif", new JSONObject().put("destFile", dest));
        app.call("markGif", new JSONObject().put("gifFile", gif).put("cover", "/no/such.png").put("destFile", folder.getRoot() + "/no/such.gif"));
        assertEquals("err", reply(1, "bad"));
        // The destination's parent folder does not exist, so the third reply carries no "ok" key.
        assertNull("no path for a GIF that was not written", reply(2, "ok"));
    }

    @Test
    public void toPngsDrawsTheTitleOnEveryFrameOffTheMainThread() throws Exception {
        WritableMap options = Arguments.createMap();
        options.putString("gifFile", gif);
        options.putString("title", "Hello");
        options.putString("fontSize", "40");
        // Threads are snapshotted so that only those started by toPngs are joined; toPngs is
        // called directly because app.call would idle the main looper before the checks at the
        // existing comment.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ((GifManager) app.activity.getNativeModule("ReactNativeGif")).toPngs(options, args -> app.replies.add(args[0]));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // Each join is bounded to 60 seconds, so a stuck worker fails the asserts instead
                // of hanging the test.
                thread.join(60_000);
            }
        }
        // The main looper has not run yet, so the frames and the GIF were made on toPngs' own thread.
        assertEquals(gif + "marked.gif", reply(0, "ok"));
        decode(gif + "marked.gif", 3, 320, 310);
        // Runs the main-looper posts only now, so the toasts and PNG files checked below come
        // after the assertions on the worker's own output.
        shadowOf(Looper.getMainLooper()).idle();
        // gif is an absolute path, so the cache folder nests that whole path under idoutu/cache.
        String cache = storage() + "/idoutu/cache/" + gif;
        for (int i = 0; i < 3; i++) {
            Bitmap png = BitmapFactory.decodeStream(new FileInputStream(cache + "/f" + i + ".png"));
            // The pixel (160, 100) is above the title, so it shows the frame colour unchanged.
            assertEquals(FRAME_COLORS[i], png.getPixel(160, 100));
            assertTrue("title drawn in white near the bottom", count(png, Color.WHITE, 260) > 100);
            // Equal counts from row 0 and from row 260 mean no exactly white pixel lies above row
            // 260.
            assertEquals(count(png, Color.WHITE, 260), count(png, Color.WHITE, 0));
        }
        // Toasts 2 and 3 of this run are the cache folder path and then "Success".
        assertEquals(List.of(cache, "Success"), Start.toasts().subList(2, 4));
    }

    @Test
    public void toPngsWithoutGifFileOnAFileThatIsNoGifOrWithoutStorage() throws Exception {
        app.call("toPngs", new JSONObject());
        app.call("toPngs", new JSONObject().put("gifFile", fixture("cover.png")));
        // External storage that cannot be written, so no frame file is saved.
        ShadowEnvironment.setExternalStorageDirectory(folder.newFile("nostorage").toPath());
        app.call("toPngs", new JSONObject().put("gifFile", gif).put("title", "Hello").put("fontSize", "40"));
        assertEquals(List.of("err", "err", "err"), List.of(reply(0, "bad"), reply(1, "bad"), reply(2, "bad")));
        // The first two calls each give one "message" toast, and the third gives "message" then
        // "Failed".
        assertEquals(List.of("message", "message", "Failed", "message", "Failed"), Start.toasts());
    }

    @Test
    public void encodersWriteEveryFrame() throws Exception {
        // With no options, onEncodeGIF writes result.gif at the storage root: three 50x50 frames,
        // each with a 100 ms delay.
        app.call("onEncodeGIF", new JSONObject());
        GifDecoder result = decode(storage() + "/result.gif", 3, 50, 50);
        int[] colors = {Color.RED, Color.YELLOW, Color.WHITE};
        for (int i = 0; i < 3; i++) {
            assertColor(colors[i], result.frame(i).getPixel(25, 25));
            assertEquals(100, result.getFrameDelay(i));
        }
        assertTrue(Start.toasts().get(0).startsWith("start....") && Start.toasts().get(1).startsWith("OK."));

        // encodeGIF reads f0.png... back from a folder, as toPngs and markGif write them.
        String frames = folder.newFolder("frames").getPath();
        for (int i = 0; i < 3; i++) {
            ImgTool.saveBitmap(frames, "f" + i + ".png", result.frame(i));
        }
        String dest = frames + "/again.gif";
        ((GifManager) app.activity.getNativeModule("ReactNativeGif")).encodeGIF(50, 50, dest, 100, 3, frames);
        assertColor(Color.YELLOW, decode(dest, 3, 50, 50).frame(1).getPixel(0, 0));
    }

    @Test
    public void showCopiesAndLoadsTheSample() throws Exception {
        app.call("show", new JSONObject().put("title", "hi"));
        // In this setup there is no current Activity, so show answers through key ok2 with that
        // text.
        assertEquals("can't find current Activity", reply(0, "ok2"));
        byte[] asset = RuntimeEnvironment.getApplication().getAssets().open("test.gif").readAllBytes();
        // The test.gif asset is copied byte for byte into the storage root.
        assertArrayEquals(asset, Files.readAllBytes(new File(storage(), "test.gif").toPath()));
        assertTrue(Start.toasts().containsAll(List.of("frameNum:3", "Success")));
    }

    @Test
    public void show1AndFlashGallery() throws Exception {
        app.call("show1", new JSONObject());
        app.call("flashGallery", new JSONObject().put("imageFile", gif));
        assertEquals("can't find current Activity", reply(0, "ok1"));
        assertEquals(List.of("message"), Start.toasts());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + gif, scan.getData().toString());
    }

    private String reply(int i, String key) {
        // Index i counts callbacks in arrival order; a key the map lacks gives null, which the
        // assertNull check relies on.
        return ((ReadableMap) app.replies.get(i)).getString(key);
    }

    private static String storage() {
        return android.os.Environment.getExternalStorageDirectory().getPath();
    }

    private String fixture(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Files.copy refuses an existing target, so each fixture name can be copied only once per
        // test.
        Files.copy(TestResourceUtil.openResource(getClass(), name), file.toPath());
        return file.getPath();
    }

    private static GifDecoder decode(String path, int frames, int width, int height) {
        GifDecoder decoder = new GifDecoder();
        // getFrameNum loads the file, so width() and height() below describe this path.
        assertEquals(frames, decoder.getFrameNum(path));
        assertEquals(width + "x" + height, decoder.width() + "x" + decoder.height());
        return decoder;
    }

    /** GIF palettes may round each channel of a colour by a little. */
    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            // Compares each of the four ARGB bytes; for example, expected yellow 0xFFFFFF00 and
            // actual 0xFFFCFF03 pass, since red and blue each differ by 3.
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) <= 4);
        }
    }

    /** The pixels of the given colour in the rows of bitmap from fromRow on. */
    private static int count(Bitmap bitmap, int color, int fromRow) {
        int n = 0;
        for (int y = fromRow; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // An exact match, so the anti-aliased edge pixels of the title, which are only
                // nearly white, are not counted.
                n += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }
}
