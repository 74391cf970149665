// Stand-in for the Mapbox Maps SDK renderer (9.x API): "renders" a map image off screen. Nothing is drawn:
// start answers on the main looper with a plain bitmap of the requested size in the map background colour.
package com.mapbox.mapboxsdk.snapshotter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

public class MapSnapshotter {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Options options;
    private boolean cancelled;

    public MapSnapshotter(Context context, Options options) {
        this.options = options;
    }

    public void start(final SnapshotReadyCallback callback) {
        cancelled = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelled) return;
                Bitmap bitmap = Bitmap.createBitmap(options.width, options.height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(0xFFEAE6DC);
                callback.onSnapshotReady(new MapSnapshot(bitmap));
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(MapSnapshot snapshot);
    }

    public static class Options {
        private final int width;
        private final int height;

        public Options(int width, int height) {
            if (width == 0 || height == 0) throw new IllegalArgumentException("Unable to create a snapshot with width or height set to 0");
            this.width = width;
            this.height = height;
        }
    }
}
