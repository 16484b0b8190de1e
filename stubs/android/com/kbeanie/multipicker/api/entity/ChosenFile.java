// Stand-in for com.kbeanie:multipicker (not served here): a picked file, by its local path.
package com.kbeanie.multipicker.api.entity;

public class ChosenFile {
    private final String originalPath;

    ChosenFile(String originalPath) {
        this.originalPath = originalPath;
    }

    /** Absolute path of the picked file on this device. */
    public String getOriginalPath() {
        return originalPath;
    }
}
