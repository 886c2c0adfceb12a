// Stand-in for ML Kit's FaceContour (com.google.mlkit:face-detection, not served): the outline
// points of one part of a face.
package com.google.mlkit.vision.face;

import android.graphics.PointF;
import java.util.List;

public class FaceContour {
    public static final int LEFT_EYE = 6;
    public static final int RIGHT_EYE = 7;

    private final List<PointF> points;

    public FaceContour(List<PointF> points) { this.points = points; }

    public List<PointF> getPoints() { return points; }
}
