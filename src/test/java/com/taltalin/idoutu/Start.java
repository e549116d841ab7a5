package com.taltalin.idoutu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.NativeModule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The app's start: runs MainActivity in Robolectric, then does the JavaScript side's part. It looks
 * up the native module ReactNativeGif, calls one of its methods by name with an options object and
 * prints what comes back.
 *
 * mvn -q test -Dtest=Start -Dcall=getImageinfo -Doptions='{"imageFile":"/path/to/a.gif"}' [-Dsdcard=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    final MainActivity activity;
    /** Every map the module handed to its callback, in order. */
    final List<Object> replies = new ArrayList<>();

    public Start() {
        // Without -Dsdcard, storage is target/sdcard below the working directory.
        this(System.getProperty("sdcard", "target/sdcard"));
    }

    /** Starts MainActivity with external storage in the folder sdcard. */
    Start(String sdcard) {
        // Absolute, so paths built from it do not depend on the working directory.
        File storage = new File(sdcard).getAbsoluteFile();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // Each AsyncTask gets a thread of its own, which waitForWork sees end.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(task).start());
        // setup() runs onCreate, where the modules of every package are registered.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void run() throws Exception {
        String name = System.getProperty("call");
        if (name == null) {
            throw new IllegalArgumentException("-Dcall=METHOD is needed");
        }
        call(name, new JSONObject(System.getProperty("options", "{}")));
        System.out.println("callback: " + replies);
        System.out.println("toasts: " + toasts());
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            System.out.println("broadcast: " + intent.getAction() + " " + intent.getData());
        }
    }

    /** Calls the method of ReactNativeGif named name and waits, bounded, for its work to end. */
    void call(String name, JSONObject options) throws Exception {
        NativeModule module = activity.getNativeModule("ReactNativeGif");
        WritableMap map = Arguments.createMap();
        for (Iterator<String> keys = options.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.putString(key, options.getString(key));
        }
        // A single argument is stored bare, several as the Object[] itself.
        Callback callback = args -> replies.add(args.length == 1 ? args[0] : args);
        // Snapshot before the call, so threads already alive are not waited for.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // The first public method of that name is called; with overloads, which comes first is
        // unspecified.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Every other parameter gets null, which makes invoke throw for a primitive
                    // one.
                    args[i] = types[i] == ReadableMap.class ? map : types[i] == Callback.class ? callback : null;
                }
                method.invoke(module, args);
                waitForWork(before);
                return;
            }
        }
        throw new IllegalArgumentException("ReactNativeGif has no method " + name);
    }

    /** Runs main-looper posts until the threads that the call started have ended. */
    private static void waitForWork(Set<Thread> before) throws InterruptedException {
        // After 120 seconds it returns even with threads still running, and reports nothing.
        long deadline = System.currentTimeMillis() + 120_000;
        boolean busy = true;
        while (busy && System.currentTimeMillis() < deadline) {
            // Idling each pass runs what worker threads post to the main thread while they are
            // still working.
            shadowOf(Looper.getMainLooper()).idle();
            // Any new thread counts, even one the call did not start.
            Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
            started.removeAll(before);
            busy = !started.isEmpty();
            Thread.sleep(busy ? 50 : 0);
        }
        // Runs what a thread posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of all toasts shown so far. */
    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast's text is read by reflection from its shadow's text field.
            texts.add(ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        return texts;
    }
}
