// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common). The served vision-common's
// fromMediaImage reads the image planes, which Robolectric's camera images lack (getPlanes throws),
// and only the unserved face-detection package reads what it holds. This one keeps the width.
package com.google.mlkit.vision.common;

import android.media.Image;

public class InputImage {
    private final int width;

    private InputImage(int width) { this.width = width; }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(image.getWidth());
    }

    public int getWidth() { return width; }
}
