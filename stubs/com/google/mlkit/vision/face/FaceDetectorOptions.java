// Stand-in for ML Kit's FaceDetectorOptions (com.google.mlkit:face-detection, not served). With no
// model behind it, only the minimum face size changes what the FaceDetector stand-in reports.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_ACCURATE = 2;
    public static final int CLASSIFICATION_MODE_ALL = 2;
    public static final int CONTOUR_MODE_ALL = 2;

    final float minFaceSize;

    private FaceDetectorOptions(float minFaceSize) { this.minFaceSize = minFaceSize; }

    public static class Builder {
        private float minFaceSize = 0.1f;

        public Builder setPerformanceMode(int mode) { return this; }
        public Builder setClassificationMode(int mode) { return this; }
        public Builder setContourMode(int mode) { return this; }
        public Builder setMinFaceSize(float size) { minFaceSize = size; return this; }
        public FaceDetectorOptions build() { return new FaceDetectorOptions(minFaceSize); }
    }
}
