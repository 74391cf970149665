// Stand-in for CameraX (androidx.camera, old 1.0.0-alpha API with CameraView), which is not served here:
// a camera is a device, so this view shows a dark preview area; a picture writes a small JPEG and a
// recording writes a few video bytes when stopped, then the real callback types are called on the given executor.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.VideoCapture;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public class CameraView extends FrameLayout {
    public enum CaptureMode { IMAGE, VIDEO, MIXED }

    /** The start of an MPEG-4 file: an ftyp box. */
    private static final byte[] VIDEO_BYTES = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '2'};

    private CaptureMode captureMode = CaptureMode.IMAGE;
    private LifecycleOwner lifecycleOwner;
    private boolean frontCamera;
    private boolean torchOn;
    private int flash = ImageCapture.FLASH_MODE_OFF;
    private File recordingFile;
    private Executor recordingExecutor;
    private VideoCapture.OnVideoSavedCallback recordingCallback;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only a flat dark background is set here; CameraX draws a live camera preview in this
        // view.
        setBackgroundColor(Color.rgb(0x20, 0x20, 0x20));
    }

    public void bindToLifecycle(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    public CaptureMode getCaptureMode() {
        return captureMode;
    }

    public void setCaptureMode(CaptureMode captureMode) {
        this.captureMode = captureMode;
    }

    public void toggleCamera() {
        // Only flips the flag that picks the picture colour; CameraX switches the preview and
        // capture to the other lens.
        frontCamera = !frontCamera;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public void enableTorch(boolean torch) {
        // Only stores the value; CameraX turns the device torch on or off.
        torchOn = torch;
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    public int getFlash() {
        return flash;
    }

    public void setFlash(int flashMode) {
        flash = flashMode;
    }

    public void takePicture(final File file, Executor executor, final ImageCapture.OnImageSavedCallback callback) {
        if (captureMode == CaptureMode.VIDEO) {
            throw new IllegalStateException("Can not take picture under VIDEO capture mode.");
        }
        ImageCaptureException error = null;
        if (lifecycleOwner == null) {
            error = new ImageCaptureException(ImageCapture.ERROR_CAMERA_CLOSED, "Camera is not bound to a lifecycle", null);
        } else {
            // No frame is captured: the picture is one flat colour chosen by the front-camera
            // flag, while CameraX saves what the lens sees.
            Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            picture.eraseColor(frontCamera ? Color.rgb(0x8a, 0x6d, 0x4f) : Color.rgb(0x4f, 0x7a, 0x5a));
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                error = new ImageCaptureException(ImageCapture.ERROR_FILE_IO, "Failed to write image to file", e);
            }
        }
        final ImageCaptureException failure = error;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (failure != null) callback.onError(failure);
                else callback.onImageSaved(new ImageCapture.OutputFileResults(Uri.fromFile(file)));
            }
        });
    }

    public void startRecording(File file, Executor executor, final VideoCapture.OnVideoSavedCallback callback) {
        if (captureMode == CaptureMode.IMAGE) {
            throw new IllegalStateException("Can not record video under IMAGE capture mode.");
        }
        if (lifecycleOwner == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onError(VideoCapture.ERROR_UNKNOWN, "Camera is not bound to a lifecycle", null);
                }
            });
            return;
        }
        recordingFile = file;
        recordingExecutor = executor;
        recordingCallback = callback;
    }

    public void stopRecording() {
        if (recordingFile == null) return;
        final File file = recordingFile;
        final VideoCapture.OnVideoSavedCallback callback = recordingCallback;
        Executor executor = recordingExecutor;
        recordingFile = null;
        recordingExecutor = null;
        recordingCallback = null;
        IOException error = null;
        // Only the file-type header is written, with no frames or sound, while CameraX records
        // what the camera captured.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(VIDEO_BYTES);
        } catch (IOException e) {
            error = e;
        }
        final IOException failure = error;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (failure != null) callback.onError(VideoCapture.ERROR_FILE_IO, "Failed to write video to file", failure);
                else callback.onVideoSaved(file);
            }
        });
    }

    public boolean isRecording() {
        return recordingFile != null;
    }
}
