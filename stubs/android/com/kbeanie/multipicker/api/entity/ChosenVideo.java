// Stand-in for com.kbeanie:multipicker (not served here): a video CameraVideoPicker handed over.
package com.kbeanie.multipicker.api.entity;

public class ChosenVideo extends ChosenFile {
    public ChosenVideo(String originalPath) {
        super(originalPath);
    }
}
