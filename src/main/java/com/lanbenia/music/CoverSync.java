/*
 * Refreshes cover art for the Store's tracks on one background thread and posts a callback to the
 * main thread whenever a cover file changed. start ignores calls while a run is going or after
 * close, and close stops further runs and interrupts the current one.
 */
package com.lanbenia.music;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

final class CoverSync implements AutoCloseable {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean busy, closed;

    void start(Store store, JSONObject cfg, Runnable changed) {
        if (busy || closed) return;
        busy = true;
        worker.execute(() -> {
            try {
                OkHttpClient client = Net.client(cfg); Set<String> seen = new HashSet<>();
                for (Track track : store.tracks()) {
                    if (closed || Thread.currentThread().isInterrupted()) return;
                    // Tracks sharing a coverId are fetched once; an empty coverId falls back to
                    // the track id.
                    if (!seen.add(track.coverId.isEmpty() ? track.id : track.coverId)) continue;
                    // A failure on one cover skips only that track.
                    try {
                        File before = store.cover(track); long oldStamp = before.lastModified();
                        store.cacheCover(track, cfg, client); File after = store.cover(track);
                        // A change is a different file path or a different modified time; the
                        // posted callback checks closed again because it runs later.
                        if (!before.equals(after) || oldStamp != after.lastModified())
                            main.post(() -> { if (!closed) changed.run(); });
                    } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {} finally { busy = false; }
        });
    }
    @Override public void close() { closed = true; worker.shutdownNow(); }
}
