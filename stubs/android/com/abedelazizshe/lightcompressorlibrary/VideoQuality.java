// Stand-in for AbedElazizShe's LightCompressor (not served here): the quality asked of
// VideoCompressor.start (the stand-in copies without re-encoding).
package com.abedelazizshe.lightcompressorlibrary;

public enum VideoQuality {
    MEDIUM
}
