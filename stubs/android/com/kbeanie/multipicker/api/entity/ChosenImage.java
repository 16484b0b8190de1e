// Stand-in for com.kbeanie:multipicker (not served here): an image ImagePicker handed over.
package com.kbeanie.multipicker.api.entity;

public class ChosenImage extends ChosenFile {
    public ChosenImage(String originalPath) {
        super(originalPath);
    }
}
