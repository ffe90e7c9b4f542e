/*
 * Runs the app's self-update cycle: checking the signed feed, downloading and staging the APK, and
 * installing it through PackageInstaller. Work runs on one worker thread, and results come back
 * through a main-thread Handler. begin() hands out a token from the generation counter and marks
 * the manager busy. Going to the background and close() both advance the counter. publish() drops
 * any result whose token is no longer current, so a stale operation cannot overwrite state,
 * message or release. Staged APKs are stored under their hash with the signed envelope beside
 * them, and later checks and installs verify them again before use.
 */
package com.lanbenia.music;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class UpdateManager {
    /**
     * Called on the main thread after state, message or release change.
     */
    interface Listener { void changed(); }

    final Activity activity;
    /**
     * Every write from publish() and every busy reset in finish() runs through this handler, which
     * keeps those fields on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * With a single thread, check, download and install bodies run one after another and never
     * overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final SharedPreferences prefs;
    private final UpdateTransport transport;
    private final Listener listener;
    /**
     * elapsedRealtime of the last check that started, where 0 means none has started yet; used
     * only to throttle automatic checks.
     */
    private long lastCheck;
    /**
     * Volatile because the worker reads it in cancelled() while the main thread increments it.
     */
    private volatile long generation;
    /**
     * Set by begin() and cleared by finish() only if its token is still current; foreground(false)
     * clears it directly.
     */
    private boolean busy;
    /**
     * Set when install() sends the user to the install-permission screen; the next
     * foreground(true) reads it to resume the install.
     */
    private boolean waitingPermission;
    private volatile boolean foreground;
    private volatile boolean closed;
    /**
     * Holds one of: idle, checking, available, downloading, ready, current, error or installing.
     * install() acts only in "ready", and preference() starts a download only in "available".
     */
    String state = "idle";
    String message = "Signed updates from music-updates.example";
    volatile UpdateMetadata.Release release;

    UpdateManager(Activity activity, Listener listener) { this(activity, listener, new UpdateTransport()); }
    UpdateManager(Activity activity, Listener listener, UpdateTransport transport) {
        this.activity = activity; this.listener = listener; this.transport = transport;
        prefs = activity.getSharedPreferences("updates", Context.MODE_PRIVATE);
    }
    /**
     * Called from both threads; the result of mkdirs is ignored, so later file operations fail if
     * the directory cannot be created.
     */
    static File directory(Context context) {
        File directory = new File(context.getFilesDir(), "updates");
        directory.mkdirs(); return directory;
    }
    /**
     * Reschedules itself every 15 minutes (900,000 ms) while in the foreground. foreground()
     * removes any pending copy before posting a new one, so at most one timer is queued.
     */
    private final Runnable periodic = new Runnable() {
        @Override public void run() {
            if (!foreground || closed) return;
            check(false); main.postDelayed(this, 15L * 60L * 1000L);
        }
    };

    boolean autoDownload() { return prefs.getBoolean("autoDownload", true); }
    boolean mobileDownloads() { return prefs.getBoolean("mobileDownloads", false); }
    /**
     * Accepts only the two known keys and throws on any other. After saving, turning auto-download
     * on while an update is "available" on an allowed network starts the download at once.
     */
    void preference(String key, boolean value) {
        if (!key.equals("autoDownload") && !key.equals("mobileDownloads")) throw new IllegalArgumentException();
        prefs.edit().putBoolean(key, value).apply();
        if (autoDownload() && "available".equals(state) && unmetered()) download();
    }
    private boolean unmetered() {
        // Allowing mobile downloads skips the network test. Otherwise there must be an active
        // network that is not metered; with no active network the result is false.
        if (mobileDownloads()) return true;
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null && manager.getActiveNetwork() != null && !manager.isActiveNetworkMetered();
    }
    void foreground(boolean active) {
        foreground = active; main.removeCallbacks(periodic);
        // Advancing generation makes cancelled() true for work in flight and for results already
        // queued on the handler.
        if (!active) { generation++; busy = false; return; }
        if (waitingPermission) {
            waitingPermission = false;
            // Permission was granted on the settings screen, so the install goes ahead and this
            // return's regular check is skipped. If permission was not granted, the code falls
            // through to a normal check.
            if (activity.getPackageManager().canRequestPackageInstalls()) { install(); main.postDelayed(periodic, 15L * 60L * 1000L); return; }
        }
        listener.changed(); check(false); main.postDelayed(periodic, 15L * 60L * 1000L);
    }

    /**
     * Cannot be undone: shutdownNow interrupts the worker, and cancelled() reads that interrupt.
     */
    void close() { closed = true; foreground = false; generation++; main.removeCallbacksAndMessages(null); worker.shutdownNow(); }
    private boolean cancelled(long token) { return closed || !foreground || token != generation || Thread.currentThread().isInterrupted(); }
    private long begin() {
        // generation starts at 0 and is pre-incremented, so real tokens start at 1 and can never
        // equal the -1 refusal value.
        if (!foreground || closed || busy) return -1; busy = true; return ++generation;
    }
    /**
     * Posted so busy changes only on the main thread. When generation has moved on, busy belongs
     * to a later state and is left alone.
     */
    private void finish(long token) { main.post(() -> { if (token == generation) busy = false; }); }
    private void publish(long token, String nextState, String nextMessage, UpdateMetadata.Release nextRelease) {
        // cancelled() is evaluated again when the posted task runs, so a result queued just before
        // the app goes to the background is discarded.
        main.post(() -> { if (cancelled(token)) return; state = nextState; message = nextMessage; release = nextRelease; listener.changed(); });
    }

    private PublicKey key() throws Exception {
        try (InputStream input = activity.getResources().openRawResource(R.raw.update_signing_public)) {
            // The key resource is read once per check or install, capped at 4096 bytes and decoded
            // as ASCII.
            return UpdatePolicy.publicKey(new String(bounded(input, 4096), StandardCharsets.US_ASCII));
        }
    }

    // Reads the whole stream, failing once it grows past the given size.
    private static byte[] bounded(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read;
        // Example with a maximum of 4096: a first read of 4096 bytes fits, since 0+4096 is not
        // greater than 4096. A second read of 904 bytes brings the total to 5000, which exceeds
        // the cap and throws.
        while ((read = input.read(buffer)) != -1) { if (output.size() + read > maximum) throw new IOException("Saved update is too large"); output.write(buffer, 0, read); }
        return output.toByteArray();
    }

    private UpdateMetadata.Release restore(PublicKey key) {
        try (InputStream input = new FileInputStream(new File(directory(activity), "staged.json"))) {
            // The saved envelope is parsed again with the current time and SDK, so a staged
            // release that has expired or no longer qualifies is rejected. Its APK is then hashed
            // again. Any failure returns null without deleting the files.
            UpdateMetadata.Release staged = UpdateMetadata.parse(bounded(input, UpdatePolicy.MAX_FEED), key, System.currentTimeMillis(), Build.VERSION.SDK_INT);
            UpdateApk.verify(activity, new File(directory(activity), staged.sha256 + ".apk"), staged); return staged;
        } catch (Exception ignored) { return null; }
    }

    void check(boolean manual) {
        // Only automatic checks in an idle state are throttled to one per minute.
        if (!manual && lastCheck != 0 && SystemClock.elapsedRealtime() - lastCheck < 60_000 && !state.equals("downloading") && !state.equals("checking")) return;
        // lastCheck is recorded only after begin() succeeds, so a refused check does not restart
        // the throttle window.
        long token = begin(); if (token < 0) return; lastCheck = SystemClock.elapsedRealtime();
        publish(token, "checking", "Checking for updates…", release);
        worker.execute(() -> {
            UpdateMetadata.Release cached = null;
            try {
                PublicKey key = key();
                // The cached release is restored before the network call so the catch block can
                // still offer it if the feed fails.
                cached = restore(key); if (cancelled(token)) return;
                UpdateMetadata.Release remote = UpdateMetadata.parse(transport.feed(() -> cancelled(token)), key, System.currentTimeMillis(), Build.VERSION.SDK_INT);
                long installed = UpdateApk.version(UpdateApk.installed(activity));
                // The staged copy wins when its version is at least the remote one. For example,
                // cached 42 and remote 42 leads to "ready" with nothing downloaded.
                if (cached != null && cached.versionCode >= remote.versionCode) { publish(token, "ready", "Version " + cached.versionName + " is ready to install", cached); return; }
                // Example: with installed 42 and remote 42, every staged file is deleted and the
                // state becomes "current".
                if (remote.versionCode <= installed) { cleanup(); publish(token, "current", "You’re up to date", null); return; }
                // Fetches on this same worker task and token. Otherwise the release is shown as
                // "available", and the Wi-Fi hint appears only when auto-download is on but the
                // network is not allowed.
                if (autoDownload() && unmetered()) fetch(remote, token);
                else publish(token, "available", "Version " + remote.versionName + " is available" + (autoDownload() ? " · waiting for Wi-Fi" : ""), remote);
            } catch (Exception ignored) {
                // Any failure in key loading, the feed, parsing or fetch lands here, and a
                // restored staged release still takes priority over the error.
                if (cached != null) publish(token, "ready", "Saved update " + cached.versionName + " is ready", cached);
                else publish(token, "error", "Couldn’t check for updates. Try again when connected.", release);
            } finally { finish(token); }
        });
    }

    void download() {
        // The release is captured at call time. Nothing happens without a release, or while
        // another operation holds busy.
        UpdateMetadata.Release capture = release; if (capture == null) return; long token = begin(); if (token < 0) return;
        // On failure the captured release stays offered as "available" so the user can retry.
        worker.execute(() -> { try { fetch(capture, token); } catch (Exception ignored) { publish(token, "available", "Download interrupted or unverified. Tap to retry.", capture); } finally { finish(token); } });
    }

    private void fetch(UpdateMetadata.Release remote, long token) throws Exception {
        UpdatePolicy.newer(remote.versionCode, UpdateApk.version(UpdateApk.installed(activity)));
        File directory = directory(activity), temporary = new File(directory, "download.part"), staged = new File(directory, remote.sha256 + ".apk");
        // Requires the APK size plus 20 MiB (20,971,520 bytes) free. For example, a
        // 30,000,000-byte APK needs 50,971,520 usable bytes.
        if (directory.getUsableSpace() < remote.bytes + 20L * 1024L * 1024L) throw new IOException("Free some space for this update.");
        publish(token, "downloading", "Downloading version " + remote.versionName + "…", remote);
        try {
            // The download is synced to disk before it is verified and renamed. The transport
            // polls cancelled() so it can stop early.
            try (FileOutputStream output = new FileOutputStream(temporary)) { transport.apk(remote, output, () -> cancelled(token)); output.getFD().sync(); }
            // On cancellation the finally block deletes the partial file and no state is
            // published.
            if (cancelled(token)) return;
            UpdateApk.verify(activity, temporary, remote);
            // The APK reaches its hash name before the metadata does. staged.json is then replaced
            // by a temporary file and a move, so a new envelope only appears once its APK is in
            // place.
            Files.move(temporary.toPath(), staged.toPath(), StandardCopyOption.REPLACE_EXISTING);
            File metadataTemporary = new File(directory, "staged.tmp");
            try (FileOutputStream output = new FileOutputStream(metadataTemporary)) { output.write(remote.envelope.getBytes(StandardCharsets.UTF_8)); output.getFD().sync(); }
            Files.move(metadataTemporary.toPath(), new File(directory, "staged.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Deletes every other .apk in the directory, leaving only the newly staged one.
            for (File old : directory.listFiles() == null ? new File[0] : directory.listFiles()) if (old.getName().endsWith(".apk") && !old.equals(staged)) old.delete();
            publish(token, "ready", "Version " + remote.versionName + " is ready to install", remote);
        } finally { temporary.delete(); }
    }

    // Removes staged packages and metadata written by this class.
    private void cleanup() { for (File value : directory(activity).listFiles() == null ? new File[0] : directory(activity).listFiles()) if (value.getName().matches("[a-f0-9]{64}\\.apk|staged\\.json|download\\.part|staged\\.tmp")) value.delete(); }

    void install() {
        // Acts only on a "ready" release when no other operation is running.
        UpdateMetadata.Release capture = release; if (capture == null || !state.equals("ready") || busy) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            // Written directly, not through publish(), because this runs on the main thread; state
            // stays "ready".
            waitingPermission = true; message = "Allow Jester Music to install updates, then return here."; listener.changed();
            try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + UpdatePolicy.PACKAGE))); }
            catch (Exception ignored) { waitingPermission = false; message = "Open Android Settings → Install unknown apps → Jester Music."; listener.changed(); }
            return;
        }
        long token = begin(); if (token < 0) return;
        if (activity instanceof MainActivity) ((MainActivity) activity).rememberForUpdate();
        publish(token, "installing", "Applying the update…", capture);
        worker.execute(() -> {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller(); int id = -1; boolean committed = false;
            try {
                // The captured envelope is verified again with the current key, time and SDK, and
                // the file is hashed again, so a release that expired while held in memory is not
                // installed.
                UpdateMetadata.Release verified = UpdateMetadata.parse(capture.envelope.getBytes(StandardCharsets.UTF_8), key(), System.currentTimeMillis(), Build.VERSION.SDK_INT);
                File file = new File(directory(activity), verified.sha256 + ".apk"); UpdateApk.verify(activity, file, verified); if (cancelled(token)) return;
                // Drop inactive sessions left over from earlier attempts.
                for (PackageInstaller.SessionInfo info : installer.getMySessions()) if (!info.isActive()) try { installer.abandonSession(info.getSessionId()); } catch (Exception ignored) {}
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(UpdatePolicy.PACKAGE); params.setSize(verified.bytes);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                // Once id is set, the finally block abandons the session if any later step fails
                // or returns early.
                id = installer.createSession(params);
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    try (InputStream input = new FileInputStream(file); OutputStream output = session.openWrite("base.apk", 0, file.length())) {
                        // Copies the staged file into the session as base.apk and fsyncs it before
                        // the streams close.
                        byte[] buffer = new byte[32 * 1024]; int read; while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read); session.fsync(output);
                    }
                }
                if (cancelled(token)) return;
                // commit() writes synchronously, so the session id and version are stored before
                // the install is committed.
                prefs.edit().putInt("session", id).putString("installVersion", verified.versionName).commit();
                Intent result = new Intent(activity, UpdateResultReceiver.class).setAction("com.lanbenia.music.UPDATE_RESULT").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                // Using the session id as the request code keeps each session's PendingIntent
                // separate. FLAG_MUTABLE on Android 12 and later lets the installer add its status
                // extras.
                PendingIntent callback = PendingIntent.getBroadcast(activity, id, result, flags);
                // Once committed, the session is kept even if closing it fails.
                try (PackageInstaller.Session commit = installer.openSession(id)) { commit.commit(callback.getIntentSender()); committed = true; }
            } catch (Exception ignored) {
                // On failure, resuming is allowed, MainActivity is told on the main thread, and
                // the release is offered as "ready" again.
                prefs.edit().putBoolean("resumeAllowed", true).apply();
                main.post(() -> { if (activity instanceof MainActivity) ((MainActivity) activity).resumeAfterUpdate(); });
                publish(token, "ready", "Android couldn’t apply the update. Tap to try again.", capture);
            } finally { if (id >= 0 && !committed) try { installer.abandonSession(id); } catch (Exception ignored) {} finish(token); }
        });
    }
}
