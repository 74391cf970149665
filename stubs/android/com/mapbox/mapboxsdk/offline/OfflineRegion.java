// Stand-in for the Mapbox Maps SDK renderer (9.x API): an offline region kept in memory for the process.
// Nothing is fetched: once set active, the download advances in a few steps on the main looper, reporting
// each status to the observer, until complete (1 style resource plus the region's tiles, 24 KB each); then,
// as in the SDK, the download goes inactive, so setting the region active again runs its download again
// (what it holds counts as done).
package com.mapbox.mapboxsdk.offline;

import android.os.Handler;
import android.os.Looper;

public class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private static final long BYTES_PER_RESOURCE = 24 * 1024;
    private static final int STEPS = 4;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OfflineManager manager;
    private final long id;
    private final OfflineRegionDefinition definition;
    private byte[] metadata;
    private OfflineRegionObserver observer;
    private int state = STATE_INACTIVE;
    private final long required;
    private long completed;
    private boolean deleted;

    OfflineRegion(OfflineManager manager, long id, OfflineRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
        long tiles = definition instanceof OfflineTilePyramidRegionDefinition
                ? ((OfflineTilePyramidRegionDefinition) definition).tileCount() : 1;
        this.required = 1 + tiles;
    }

    public long getID() {
        return id;
    }

    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public void setDownloadState(int state) {
        if (deleted || this.state == state) return;
        this.state = state;
        if (state == STATE_ACTIVE) {
            String url = definition.getStyleURL();
            final long tiles = required - 1;
            if (url != null && url.startsWith("mapbox://") && tiles > manager.tileCountLimit()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (observer != null) observer.mapboxTileCountLimitExceeded(manager.tileCountLimit());
                    }
                });
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    step();
                }
            });
        }
    }

    private void step() {
        if (deleted || state != STATE_ACTIVE) return;
        // Nothing is fetched: each posted step adds a quarter of required, rounded up, so with
        // required 9 the counts go 3, 6, 9, whereas the SDK counts resources as it actually
        // downloads them and can report failures to observer.onError, which this stub never calls.
        completed = Math.min(required, completed + (required + STEPS - 1) / STEPS);
        OfflineRegionStatus status = status();
        if (observer != null) observer.onStatusChanged(status);
        if (!status.isComplete()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    step();
                }
            });
        } else {
            state = STATE_INACTIVE;
        }
    }

    private OfflineRegionStatus status() {
        // Size is a flat 24 KB per completed resource, and the required count is always flagged
        // precise, where the SDK reports real byte totals and can flag the required count as an
        // estimate.
        return new OfflineRegionStatus(state, completed, completed * BYTES_PER_RESOURCE, required, true);
    }

    public void getStatus(final OfflineRegionStatusCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (deleted) {
                    callback.onError("The region has been deleted");
                } else {
                    callback.onStatus(status());
                }
            }
        });
    }

    public void delete(final OfflineRegionDeleteCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (deleted) {
                    callback.onError("The region has been deleted");
                    return;
                }
                deleted = true;
                manager.remove(OfflineRegion.this);
                callback.onDelete();
            }
        });
    }

    public void updateMetadata(final byte[] bytes, final OfflineRegionUpdateMetadataCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (deleted) {
                    callback.onError("The region has been deleted");
                    return;
                }
                metadata = bytes;
                callback.onUpdate(bytes);
            }
        });
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionStatusCallback {
        void onStatus(OfflineRegionStatus status);

        void onError(String error);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }

    public interface OfflineRegionUpdateMetadataCallback {
        void onUpdate(byte[] metadata);

        void onError(String error);
    }
}
