/*
 * Loads cover bitmaps into image views, shrinking large files while decoding on a two-thread pool
 * and handing each result back to the main looper. load first checks the byte-bounded cache, then
 * either joins a decode already pending for the same key or starts one. The posted callback
 * removes the pending entry, caches the bitmap and shows it through apply in every waiting view.
 * The pending map is changed both by load and by that main-looper callback, so load belongs on the
 * main thread.
 */
package com.lanbenia.music;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Bitmap loading plus a memory cache.
 */
final class Artwork implements AutoCloseable {
    /**
     * The limit of 12,582,912 is counted in bytes, because sizeOf reports each bitmap's allocation
     * size, so one large cover can evict several small ones.
     */
    private final LruCache<String, Bitmap> cache =
        new LruCache<String, Bitmap>(12_582_912) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getAllocationByteCount();
            }
        };
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, List<WeakReference<ImageView>>> pending =
        new HashMap<>();

    private boolean closed;

    void load(ImageView view, File file, int desired) {
        // The modification time and length in the key make an edited file miss its old entry, and
        // desired keeps different sizes apart; the tag lets a late callback tell whether the view
        // still wants this key.
        String key = file.getPath() + ":" + file.lastModified() + ":" +
            file.length() + ":" + desired;
        view.setTag(key);
        Bitmap hit = cache.get(key);
        if (hit != null) {
            apply(view, hit);
            return;
        }
        // A missing file or a closed loader leaves the view as it is, with no placeholder set.
        if (!file.isFile() || closed) {
            return;
        }
        // A decode for this key is already running, so the view waits for that result instead of
        // starting a second decode.
        if (pending.containsKey(key)) {
            pending.get(key).add(new WeakReference<>(view));
            return;
        }
        List<WeakReference<ImageView>> targets = new ArrayList<>();
        targets.add(new WeakReference<>(view));
        pending.put(key, targets);
        worker.execute(() -> {
            Bitmap decoded = null;
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), opts);
                // Example: a 4000x3000 image with desired 500 has a limit of 1000; the factor goes
                // 1, 2, 4 and stops at 4, giving about 1000x750.
                opts.inSampleSize = 1;
                // Halve until the image is at most twice the requested size.
                while (opts.outWidth / opts.inSampleSize > desired * 2 ||
                    opts.outHeight / opts.inSampleSize > desired * 2) {
                    opts.inSampleSize *= 2;
                }
                opts.inJustDecodeBounds = false;
                decoded = BitmapFactory.decodeFile(file.getPath(), opts);
            } catch (Exception ignored) {
            }
            // A failed decode leaves decoded null; the callback still clears the pending entry, so
            // a later load can try again.
            final Bitmap bitmap = decoded;
            main.post(() -> {
                List<WeakReference<ImageView>> views = pending.remove(key);
                if (closed || bitmap == null) {
                    return;
                }
                cache.put(key, bitmap);
                if (views != null) {
                    for (WeakReference<ImageView> reference : views) {
                        ImageView target = reference.get();
                        // Views that were collected, or rebound to another key since they were
                        // queued, are skipped.
                        if (target != null && key.equals(target.getTag())) {
                            apply(target, bitmap);
                        }
                    }
                }
            });
        });
    }

    /** Shows the decoded cover, clearing tint, padding and background.
     */
    private static void apply(ImageView view, Bitmap bitmap) {
        view.setImageTintList(null);
        view.setPadding(0, 0, 0, 0);
        view.setBackground(null);
        view.setImageBitmap(bitmap);
    }

    /** Cancels work and releases the private cache.
     */
    @Override
    public void close() {
        // Setting closed first makes any callback that is already posted return before caching or
        // applying.
        closed = true;
        pending.clear();
        worker.shutdownNow();
        cache.evictAll();
    }
}
