// Stand-in for com.kbeanie:multipicker's ImagePicker (not served here): opens the system's image
// chooser for result PICK_IMAGE_DEVICE; submit(data) (in Picker) hands the chosen image's file to
// the ImagePickerCallback as a ChosenImage, re-encoded as JPEG when the quality is below 100.
package com.kbeanie.multipicker.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

public class ImagePicker extends Picker {
    private ImagePickerCallback callback;
    private int quality = 100;
    private int requestId;

    public ImagePicker(Activity activity) {
        super(activity);
    }

    /** Sub-folder of the cache dir that chosen images are copied into. */
    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    /** The caller's own id for this pick, shown in the debug log; the request code stays PICK_IMAGE_DEVICE. */
    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    /** Accepted for the callers; this stand-in makes no thumbnails (the project uses none). */
    public void shouldGenerateThumbnails(boolean generate) {
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setImagePickerCallback(ImagePickerCallback callback) {
        this.callback = callback;
    }

    public void pickImage() {
        log("pick id " + requestId);
        start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE), PICK_IMAGE_DEVICE);
    }

    @Override
    void deliver(File file) throws IOException {
        if (quality < 100) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap == null) throw new IOException("Not an image: " + file);
            File out = new File(folder(), System.currentTimeMillis() + "_q" + quality + ".jpg");
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            }
            file = out;
        }
        if (callback != null) callback.onImagesChosen(Collections.singletonList(new ChosenImage(file.getPath())));
    }

    @Override
    void fail(String message) {
        if (callback != null) callback.onError(message);
    }
}
