// Stand-in for the Mapbox Maps SDK renderer (9.x API): creates and lists offline regions, kept in memory
// for the life of the process. Callbacks arrive on the main looper.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class OfflineManager {
    private static OfflineManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Regions live only in this list, so a new process lists none, unlike the SDK, which keeps
     * created regions in its offline database on disk across restarts.
     */
    private final List<OfflineRegion> regions = new ArrayList<>();
    private long nextId = 1;
    private long tileCountLimit = 6000;

    private OfflineManager() {
    }

    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) instance = new OfflineManager();
        return instance;
    }

    public void listOfflineRegions(final ListOfflineRegionsCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                OfflineRegion[] list;
                synchronized (regions) {
                    list = regions.toArray(new OfflineRegion[0]);
                }
                callback.onList(list);
            }
        });
    }

    public void createOfflineRegion(final OfflineRegionDefinition definition, final byte[] metadata,
                                    final CreateOfflineRegionCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (definition == null || definition.getBounds() == null) {
                    callback.onError("Invalid region definition");
                    return;
                }
                OfflineRegion region;
                synchronized (regions) {
                    region = new OfflineRegion(OfflineManager.this, nextId++, definition, metadata);
                    regions.add(region);
                }
                callback.onCreate(region);
            }
        });
    }

    public void setOfflineMapboxTileCountLimit(long limit) {
        tileCountLimit = limit;
    }

    long tileCountLimit() {
        return tileCountLimit;
    }

    void remove(OfflineRegion region) {
        synchronized (regions) {
            regions.remove(region);
        }
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }
}
