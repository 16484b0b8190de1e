// Stand-in for AbedElazizShe's LightCompressor (not served here): what VideoCompressor.start
// reports, on the main thread.
package com.abedelazizshe.lightcompressorlibrary;

public interface CompressionListener {
    void onStart();

    void onSuccess();

    void onFailure(String failureMessage);

    /** Percent done, 0..100. */
    void onProgress(float percent);

    /** Part of the interface the project implements; this stand-in cannot be cancelled, so never called. */
    void onCancelled();
}
