// Stand-in for CameraX (androidx.camera, old 1.0.0-alpha API with CameraView), which is not served here: only the members the app calls.
package androidx.camera.core;

import java.io.File;

public final class VideoCapture {
    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_FILE_IO = 4;

    private VideoCapture() {
    }

    public interface OnVideoSavedCallback {
        void onVideoSaved(File file);

        void onError(int videoCaptureError, String message, Throwable cause);
    }
}
