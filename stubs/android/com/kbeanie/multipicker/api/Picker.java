// Stand-in for com.kbeanie:multipicker (not served here): what ImagePicker and CameraVideoPicker
// share. A picker starts the system's pick or capture activity for result with its request code
// (PICK_IMAGE_DEVICE 3111, PICK_VIDEO_CAMERA 6444, which the callers' onActivityResult match), and
// submit(data) turns the result into a file path: a file Uri is used as it is, a content Uri is
// copied into the app's cache dir (setCacheLocation 400: internal cache, otherwise the external one,
// internal when there is none), in the picker's folder; the file goes to the picker's callback.
package com.kbeanie.multipicker.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Picker {
    public static final int PICK_IMAGE_DEVICE = 3111;
    public static final int PICK_VIDEO_CAMERA = 6444;
    private static final int CACHE_INTERNAL = 400;

    protected final Activity activity;
    protected boolean debug;
    protected String folderName = "multipicker";
    private int cacheLocation;

    Picker(Activity activity) {
        this.activity = activity;
    }

    /** When true, each step is logged. */
    public void setDebugglable(boolean debug) {
        this.debug = debug;
    }

    public void setCacheLocation(int cacheLocation) {
        this.cacheLocation = cacheLocation;
    }

    /** Accepted for the callers; this stand-in reads no metadata (the project uses none). */
    public void shouldGenerateMetadata(boolean generate) {
    }

    /** Handles the picked or captured result passed to onActivityResult. */
    public void submit(Intent data) {
        Uri uri = data == null ? null : data.getData();
        log("submit " + uri);
        try {
            File file = target(uri);
            if (uri != null && "file".equals(uri.getScheme())) {
                file = new File(uri.getPath());
            } else if (uri != null) {
                try (InputStream in = activity.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    if (in == null) throw new IOException("Cannot open " + uri);
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
            }
            if (!file.isFile() || file.length() == 0) throw new IOException("Nothing was picked");
            log("chosen " + file);
            deliver(file);
        } catch (IOException | RuntimeException e) {
            log("failed: " + e);
            fail(e.getMessage());
        }
    }

    /** The file a content Uri is copied to (capture pickers: where the capture was asked for). */
    File target(Uri uri) throws IOException {
        String name = uri == null ? null : uri.getLastPathSegment();
        return new File(folder(), System.currentTimeMillis() + "_" + (name == null ? "picked" : new File(name).getName()));
    }

    File folder() throws IOException {
        File base = cacheLocation == CACHE_INTERNAL ? null : activity.getExternalCacheDir();
        File dir = new File(base != null ? base : activity.getCacheDir(), folderName);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        return dir;
    }

    void start(Intent intent, int requestCode) {
        log("start " + intent.getAction() + " for request " + requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    void log(String message) {
        if (debug) Log.d("multipicker", getClass().getSimpleName() + ": " + message);
    }

    abstract void deliver(File file) throws IOException;

    abstract void fail(String message);
}
