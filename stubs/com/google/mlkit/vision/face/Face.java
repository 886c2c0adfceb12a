// Stand-in for ML Kit's Face (com.google.mlkit:face-detection, not served): a face as whoever
// runs the app describes it to the FaceDetector stand-in.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
    private final Rect box;
    private final float pitch, yaw, roll;
    private final Float leftEyeOpen, rightEyeOpen;
    private final FaceContour leftEye, rightEye;

    public Face(Rect box, float pitch, float yaw, float roll, Float leftEyeOpen, Float rightEyeOpen,
                FaceContour leftEye, FaceContour rightEye) {
        this.box = box;
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
        this.leftEyeOpen = leftEyeOpen;
        this.rightEyeOpen = rightEyeOpen;
        this.leftEye = leftEye;
        this.rightEye = rightEye;
    }

    public Rect getBoundingBox() { return box; }
    public float getHeadEulerAngleX() { return pitch; }
    public float getHeadEulerAngleY() { return yaw; }
    public float getHeadEulerAngleZ() { return roll; }
    public Float getLeftEyeOpenProbability() { return leftEyeOpen; }
    public Float getRightEyeOpenProbability() { return rightEyeOpen; }

    /**
     * Any type but the two eyes gives null in this stub, unlike ML Kit, which can also return
     * outlines of the face, lips, nose and brows.
     */
    public FaceContour getContour(int type) {
        return type == FaceContour.LEFT_EYE ? leftEye : type == FaceContour.RIGHT_EYE ? rightEye : null;
    }
}
