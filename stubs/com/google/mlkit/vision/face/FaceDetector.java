// Stand-in for ML Kit's FaceDetector (com.google.mlkit:face-detection, not served). Recognising a
// face needs a trained model that nothing served here has, so this detector reports, for each
// processed image, the faces that whoever runs the app says the camera sees now (see(...)), or the
// error it is told to fail with (failWith(...)). Results reach the listeners on the main thread
// through the real Task (play-services-tasks).
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FaceDetector implements Closeable {
    private static volatile List<Face> inView = new ArrayList<>();
    private static volatile Exception failure;

    private final FaceDetectorOptions options;
    private boolean closed;

    FaceDetector(FaceDetectorOptions options) { this.options = options; }

    /** The faces the camera sees from now on; none when called without faces. */
    public static void see(Face... faces) { inView = new ArrayList<>(Arrays.asList(faces)); failure = null; }

    /** Every later process call fails with this error. */
    public static void failWith(Exception e) { failure = e; }

    public Task<List<Face>> process(InputImage image) {
        TaskCompletionSource<List<Face>> result = new TaskCompletionSource<>();
        if (closed) result.setException(new IllegalStateException("This detector is already closed!"));
        else if (failure != null) result.setException(failure);
        else {
            List<Face> found = new ArrayList<>();
            for (Face f : inView)
                if (f.getBoundingBox().width() >= options.minFaceSize * image.getWidth()) found.add(f);
            result.setResult(found);
        }
        return result.getTask();
    }

    @Override
    public void close() { closed = true; }
}
