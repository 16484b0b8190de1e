// Stand-in for AbedElazizShe's LightCompressor (JitPack only, not served here). Transcoding is out
// of scope: start() copies the input file to the output path on a background thread and reports
// onStart, onProgress (percent copied), then onSuccess or onFailure to the listener on the main
// thread. The quality and bitrate/resolution flags are accepted but nothing is re-encoded.
package com.abedelazizshe.lightcompressorlibrary;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCompressor {

    public static void start(String srcPath, String destPath, CompressionListener listener, VideoQuality quality,
                             boolean isMinBitRateEnabled, boolean keepOriginalResolution) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(listener::onStart);
        new Thread(() -> {
            try {
                File src = new File(srcPath);
                File dest = new File(destPath);
                File dir = dest.getParentFile();
                if (dir != null) dir.mkdirs();
                long total = Math.max(1, src.length()), done = 0;
                int reported = 0;
                try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
                    byte[] buf = new byte[64 * 1024];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        done += n;
                        final int percent = (int) (done * 100 / total);
                        if (percent > reported) {
                            reported = percent;
                            main.post(() -> listener.onProgress(percent));
                        }
                    }
                }
                main.post(listener::onSuccess);
            } catch (Exception e) {
                main.post(() -> listener.onFailure(String.valueOf(e.getMessage())));
            }
        }, "VideoCompressor").start();
    }
}
