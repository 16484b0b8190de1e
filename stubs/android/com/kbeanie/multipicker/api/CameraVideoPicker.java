// Stand-in for com.kbeanie:multipicker's CameraVideoPicker (not served here): starts the system's
// video capture for result PICK_VIDEO_CAMERA with the caller's extras; pickVideo() returns the
// path the recording will be kept at, and submit(data) (in Picker) copies the captured video there
// and hands it to the VideoPickerCallback as a ChosenVideo. The capture app returns its own content
// Uri (no EXTRA_OUTPUT: a file Uri may not be passed to it), so the copy is made on submit.
package com.kbeanie.multipicker.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

public class CameraVideoPicker extends Picker {
    private VideoPickerCallback callback;
    private Bundle extras;
    private String path;

    public CameraVideoPicker(Activity activity) {
        super(activity);
    }

    /** Rebuilds a picker after its activity was recreated, with the path pickVideo() returned. */
    public CameraVideoPicker(Activity activity, String path) {
        super(activity);
        this.path = path;
    }

    /** Accepted for the callers; this stand-in makes no preview images (the project uses none). */
    public void shouldGeneratePreviewImages(boolean generate) {
    }

    /** Extras for the capture intent (e.g. MediaStore.EXTRA_DURATION_LIMIT). */
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public void setVideoPickerCallback(VideoPickerCallback callback) {
        this.callback = callback;
    }

    public String pickVideo() {
        try {
            path = new File(folder(), "VID_" + System.currentTimeMillis() + ".mp4").getPath();
        } catch (IOException e) {
            fail(e.getMessage());
            return null;
        }
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (extras != null) intent.putExtras(extras);
        start(intent, PICK_VIDEO_CAMERA);
        return path;
    }

    @Override
    File target(Uri uri) throws IOException {
        return path != null ? new File(path) : super.target(uri);
    }

    @Override
    void deliver(File file) {
        if (callback != null) callback.onVideosChosen(Collections.singletonList(new ChosenVideo(file.getPath())));
    }

    @Override
    void fail(String message) {
        if (callback != null) callback.onError(message);
    }
}
