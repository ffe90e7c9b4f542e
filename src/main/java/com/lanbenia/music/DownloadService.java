/*
 * Downloads the audio of queued tracks from the paired PC into local storage, one song at a time
 * on a single worker thread, under a foreground notification and a partial wake lock. Start
 * intents add track ids to a deduplicated queue, and the first one starts the download loop; later
 * ones only extend it, and a "cancel" intent stops it. Each song streams into a part file, is
 * checked against the expected size, then moved into place. The outcome is written to the static
 * status and to the "downloads" preferences when the run ends on the main thread.
 */
package com.lanbenia.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class DownloadService extends Service {
    /**
     * Set on the first start and cleared only by the completion handler or onDestroy; other
     * components read it and status directly.
     */
    public static volatile boolean active;
    public static volatile String status = "";
    private final Queue<String> queue = new ConcurrentLinkedQueue<>();
    /**
     * Dedupes ids across start commands. Ids leave the set after each attempt and on a cancel, so
     * they can be requested again.
     */
    private final Set<String> queued = ConcurrentHashMap.newKeySet();
    /**
     * cancelled is checked between songs and on each buffer read; call is kept so a cancel can
     * abort a blocked network read.
     */
    private volatile boolean cancelled; private volatile Call call;
    private Store store; private ExecutorService worker; private PowerManager.WakeLock wake;
    @Override public void onCreate() {
        super.onCreate(); store = new Store(this); worker = Executors.newSingleThreadExecutor();
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("music-downloads", "Music downloads", NotificationManager.IMPORTANCE_LOW));
        wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            "JesterMusic:Download");
    }
    private Notification notification(String text, int percent) {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent cancel = PendingIntent.getService(this, 1, new Intent(this, DownloadService.class)
            .setAction("cancel"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(this, "music-downloads").setSmallIcon(R.drawable.ic_music)
            .setContentTitle("Saving your music").setContentText(text).setContentIntent(open)
            .setOnlyAlertOnce(true).setOngoing(true)
            .addAction(new Notification.Action.Builder(null, "Cancel", cancel).build());
        // A negative percent shows an indeterminate bar.
        if (percent >= 0) b.setProgress(100, percent, false); else b.setProgress(0, 0, true);
        return b.build();
    }
    private void update(String text, int percent) {
        // Uses the same id 21 as startForeground, so the one notification is replaced in place.
        status = text; getSystemService(NotificationManager.class).notify(21, notification(text, percent));
    }
    @Override public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        // Clearing both queue and queued lets the same ids be requested again at once; the running
        // loop then sees cancelled and stops.
        if ("cancel".equals(intent.getAction())) { cancelled = true; queue.clear(); queued.clear(); if (call != null) call.cancel(); return START_NOT_STICKY; }
        ArrayList<String> ids = intent.getStringArrayListExtra("ids"); if (ids == null) return START_NOT_STICKY;
        // Ids already queued or still being downloaded are dropped here.
        for (String id : ids) if (queued.add(id)) queue.add(id);
        // While a run is going, new ids only join the queue, which the loop polls.
        if (active) return START_NOT_STICKY;
        active = true; cancelled = false; startForeground(21, notification("Starting download…", -1));
        // The wake lock times out after six hours (21,600,000 ms) even if never released.
        wake.acquire(6 * 60 * 60 * 1000L); worker.execute(this::download); return START_NOT_STICKY;
    }
    private void download() {
        int saved = 0; String failure = null;
        try {
            JSONObject cfg = store.config();
            // Without a pairing token the whole run fails before any request.
            if (!cfg.has("token")) throw new IOException("Pair with your PC first.");
            OkHttpClient client = Net.client(cfg); String id;
            while (!cancelled && (id = queue.poll()) != null) { try {
                Track track = store.track(id); if (store.downloaded(track)) continue;
                File part = store.part(track); long minimum = 20L * 1024 * 1024;
                // Requires room for the song plus a 20 MiB margin: an 8 MiB song needs 28 MiB
                // usable.
                if (part.getParentFile().getUsableSpace() < track.bytes + minimum)
                    throw new IOException("Not enough free storage for " + track.title);
                update(track.title, -1); call = client.newCall(new Request.Builder()
                    .url(cfg.getString("url") + "/v1/audio/" + track.id).build());
                try (Response response = call.execute()) {
                    if (!response.isSuccessful()) throw Net.failure(response.code());
                    if (response.body() == null) throw new IOException("Empty song response");
                    long total = response.body().contentLength();
                    // An unknown length (-1) or any length other than the catalog's byte count is
                    // rejected before writing.
                    if (total <= 0 || total != track.bytes) throw new IOException("This song changed on the PC. Sync the library and try again.");
                    long done = 0, lastUi = 0;
                    try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[64 * 1024]; int read;
                        while ((read = in.read(buffer)) != -1) {
                            if (cancelled) throw new IOException("Download cancelled");
                            // Stops as soon as the server sends more bytes than it announced.
                            done += read; if (done > total) throw new IOException("Song size did not match");
                            out.write(buffer, 0, read); long now = SystemClock.elapsedRealtime();
                            // Progress updates are throttled to one per 500 ms; 3 MiB done of 12
                            // MiB shows 25%.
                            if (now - lastUi > 500) { update(track.title + " · " + (100 * done / total) + "%",
                                (int) (100 * done / total)); lastUi = now; }
                        }
                        // The data is flushed to disk before the move, so a finished file is never
                        // left half written.
                        out.getFD().sync();
                    }
                    // A stream that ends early leaves done below total.
                    if (done != total) throw new IOException("Download interrupted. Tap Download to retry.");
                    // The part file only takes the audio file's place after the full size check.
                    Files.move(part.toPath(), store.audio(track).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    store.downloaded(track, done); saved++;
                    // A cover failure does not count against the song just saved.
                    try { store.cacheCover(track, cfg); } catch (Exception ignored) {}
                } finally { Files.deleteIfExists(part.toPath()); call = null; } 
                } finally { queued.remove(id); }
            }
        } catch (Exception error) { failure = cancelled ? "Download cancelled" : error.getMessage(); } finally {
            // reason stays null only when the queue drained without error; total is the count of
            // songs moved into place.
            final String reason = failure; final int total = saved; new Handler(Looper.getMainLooper()).post(() -> {
                // Ids that arrive after the loop drained, or after a cancel, start a new run on the
                // same worker, unless the service was destroyed, without leaving the active state.
                if ((reason == null || cancelled) && !queue.isEmpty() && !worker.isShutdown()) { cancelled = false; worker.execute(this::download); return; }
                // After an error, leftover ids are dropped rather than retried.
                queue.clear();
                queued.clear(); active = false;
                // For example, "3 songs saved for offline listening"; the saved copy outlives this
                // service.
                status = reason == null ? total + " songs saved for offline listening" : reason;
                getSharedPreferences("downloads", MODE_PRIVATE).edit().putString("status", status).apply();
                if (wake.isHeld()) wake.release();
                stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); });
        }
    }
    @Override public void onTimeout(int startId, int type) {
        // The completion handler still runs after the loop notices the cancel.
        cancelled = true; if (call != null) call.cancel(); stopSelf();
    }
    /**
     * Shutting the worker down also stops the completion handler from starting a new run.
     */
    @Override public void onDestroy() { cancelled = true; if (call != null) call.cancel(); worker.shutdownNow();
        if (wake.isHeld()) wake.release(); active = false; super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
