// Stand-in for com.yalantis:ucrop's crop screen (the served 2.2.0 needs the old support library):
// a screen without UI that does the crop UCrop asked for and finishes with the result.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri source = in.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri destination = in.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            Bitmap bitmap = crop(decode(source, in.getIntExtra(UCrop.EXTRA_MAX_X, 0), in.getIntExtra(UCrop.EXTRA_MAX_Y, 0)),
                    in.getFloatExtra(UCrop.EXTRA_ASPECT_X, 0), in.getFloatExtra(UCrop.EXTRA_ASPECT_Y, 0),
                    in.getIntExtra(UCrop.EXTRA_MAX_X, 0), in.getIntExtra(UCrop.EXTRA_MAX_Y, 0));
            try (OutputStream out = "file".equals(destination.getScheme())
                    ? new FileOutputStream(destination.getPath()) : getContentResolver().openOutputStream(destination)) {
                if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, in.getIntExtra(UCrop.EXTRA_QUALITY, 90), out)) {
                    throw new IOException("Cannot write " + destination);
                }
            }
            // Only the output Uri goes back in this stub, unlike uCrop, whose result also carries
            // the crop's aspect ratio and the output image's width, height and offsets.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, destination));
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    /** Decodes the image, halving it while it stays at least the max size, to save memory. */
    private Bitmap decode(Uri source, int maxW, int maxH) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream is = getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(is, null, o);
        }
        o.inJustDecodeBounds = false;
        o.inSampleSize = 1;
        while (maxW > 0 && maxH > 0 && o.outWidth / (o.inSampleSize * 2) >= maxW && o.outHeight / (o.inSampleSize * 2) >= maxH) {
            o.inSampleSize *= 2;
        }
        try (InputStream is = getContentResolver().openInputStream(source)) {
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, o);
            if (bitmap == null) throw new IOException("Not an image: " + source);
            return bitmap;
        }
    }

    /** The centre of the image at aspect ratio x:y, scaled down to fit maxW x maxH. */
    private static Bitmap crop(Bitmap b, float x, float y, int maxW, int maxH) {
        int w = b.getWidth(), h = b.getHeight();
        if (x > 0 && y > 0) {
            if (w * y > h * x) w = Math.round(h * x / y);
            else h = Math.round(w * y / x);
            b = Bitmap.createBitmap(b, (b.getWidth() - w) / 2, (b.getHeight() - h) / 2, Math.max(1, w), Math.max(1, h));
        }
        if (maxW > 0 && maxH > 0 && (b.getWidth() > maxW || b.getHeight() > maxH)) {
            float s = Math.min((float) maxW / b.getWidth(), (float) maxH / b.getHeight());
            b = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * s)), Math.max(1, Math.round(b.getHeight() * s)), true);
        }
        return b;
    }
}
