/*
 * Builds the whole phone screen in code in onCreate, then connects a MediaController to
 * PlaybackService asynchronously. Pairing and sync run on the single worker thread and post their
 * results back through the main handler. render reloads the visible state from Store and from the
 * "car", "downloads" and "updates" preferences. While the screen is resumed, tick polls download
 * progress. rememberForUpdate and resumeAfterUpdate share the "wasPlaying" and "resumeAllowed"
 * flags in the "updates" preferences, so music paused before an install can play again afterwards.
 */
package com.lanbenia.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The phone screen, built in code: pairing, the synced library with covers, favorites, saving songs
 * for offline, playing through PlaybackService, download status, updates and the car line. Network
 * work runs on one background thread and reports on the main thread.
 */
public class MainActivity extends Activity {
    /** The resumed screen, cleared when it pauses; UpdateResultReceiver starts install prompts on it. */
    static WeakReference<Activity> visible = new WeakReference<>(null);
    /**
     * Every UI change made from worker results is posted through this handler, and tick
     * reschedules itself on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs pair and sync jobs one at a time, in submission order; shutdownNow in
     * onDestroy drops any job still queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The adapter's backing list, refilled in place by showTracks so that songs keeps the same
     * reference; it is read and written on the main thread.
     */
    private final ArrayList<Track> tracks = new ArrayList<>();
    private final Songs songs = new Songs();
    private Store store; private Artwork artwork; private CoverSync covers; private UpdateManager updates;
    /**
     * controller stays null until connecting completes, and play refuses to start before then.
     */
    private ListenableFuture<MediaController> connecting; private MediaController controller;
    private TextView message, downloads, car, updateText, updateResult; private EditText code;
    /**
     * shownStatus starts as null, so the first status call always draws the text.
     */
    private Button pair, sync, cancel, update; private String shownStatus;
    /** Download progress is read once a second while the screen is resumed. */
    private final Runnable tick = new Runnable() { @Override public void run() { status(); main.postDelayed(this, 1000); } };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        store = new Store(this); artwork = new Artwork(); covers = new CoverSync();
        // UpdateManager must exist before the two toggles below read its current settings.
        updates = new UpdateManager(this, this::showUpdates);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(12), dp(12), dp(12), dp(12));
        LinearLayout header = new LinearLayout(this); ImageView mark = new ImageView(this); mark.setImageResource(R.drawable.jester_mark);
        header.addView(mark, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView title = text("Jester Music"); title.setTextSize(22); title.setPadding(dp(8), 0, 0, 0); header.addView(title);
        root.addView(header);
        root.addView(message = text(""));
        code = new EditText(this); code.setHint("Pairing code shown by Jester Music on your PC"); root.addView(code);
        root.addView(pair = button("Pair", v -> pair()));
        root.addView(sync = button("Sync library", v -> sync()));
        // A width of 0 with weight 1 lets the status text take whatever space the Cancel button
        // leaves; -2 is WRAP_CONTENT.
        LinearLayout saving = new LinearLayout(this); saving.addView(downloads = text(""), new LinearLayout.LayoutParams(0, -2, 1));
        saving.addView(cancel = button("Cancel", v -> startService(new Intent(this, DownloadService.class).setAction("cancel"))));
        root.addView(saving);
        root.addView(car = text(""));
        LinearLayout updating = new LinearLayout(this); updating.addView(updateText = text(""), new LinearLayout.LayoutParams(0, -2, 1));
        updating.addView(update = button("Check", v -> updateAction()));
        root.addView(updating);
        root.addView(toggle("Download updates automatically", "autoDownload", updates.autoDownload()));
        root.addView(toggle("Download updates on mobile data", "mobileDownloads", updates.mobileDownloads()));
        root.addView(updateResult = text(""));
        RecyclerView list = new RecyclerView(this); list.setLayoutManager(new LinearLayoutManager(this)); list.setAdapter(songs);
        // Width -1 (MATCH_PARENT), with height 0 and weight 1, gives the song list all the height
        // below the controls.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // The listener below runs through main::post, so controller is assigned and
        // resumeAfterUpdate runs on the main thread.
        connecting = new MediaController.Builder(this, new SessionToken(this, new ComponentName(this, PlaybackService.class))).buildAsync();
        // Opening the screen after an update plays on where music stopped.
        connecting.addListener(() -> { try { controller = connecting.get(); resumeAfterUpdate(); } catch (Exception ignored) {} }, main::post);
    }

    /**
     * Converts dp to pixels with rounding; for example, at density 2.75 dp(12) is round(33.0) = 33
     * and dp(56) is 154.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value) { TextView view = new TextView(this); view.setText(value); return view; }
    private Button button(String label, View.OnClickListener click) { Button b = new Button(this); b.setText(label); b.setOnClickListener(click); return b; }
    private Switch toggle(String label, String key, boolean on) {
        // Each flip is written through updates.preference under the given key; the initial state
        // comes from UpdateManager.
        Switch s = new Switch(this); s.setText(label); s.setChecked(on); s.setOnCheckedChangeListener((b, checked) -> updates.preference(key, checked)); return s;
    }

    private void render() {
        // A saved token is what marks the phone as paired; config() is empty before pairing, so
        // the pairing controls show.
        boolean paired = store.config().has("token");
        code.setVisibility(paired ? View.GONE : View.VISIBLE); pair.setVisibility(paired ? View.GONE : View.VISIBLE);
        sync.setVisibility(paired ? View.VISIBLE : View.GONE);
        // The car line is read from the "car" preferences on each render, and an empty value hides
        // it.
        String connection = getSharedPreferences("car", MODE_PRIVATE).getString("connection", "");
        car.setText(connection); car.setVisibility(connection.isEmpty() ? View.GONE : View.VISIBLE);
        showTracks(); status(); showUpdates();
    }
    private void showTracks() { tracks.clear(); tracks.addAll(store.tracks()); songs.notifyDataSetChanged(); }
    private void status() {
        // While DownloadService runs, its live status is used; otherwise the last status saved in
        // the "downloads" preferences is shown.
        String text = DownloadService.active ? DownloadService.status : getSharedPreferences("downloads", MODE_PRIVATE).getString("status", "");
        cancel.setVisibility(DownloadService.active ? View.VISIBLE : View.GONE);
        // A changed status may mean finished songs, so the rows are drawn again.
        if (!text.equals(shownStatus)) { shownStatus = text; downloads.setText(text); songs.notifyDataSetChanged(); }
    }
    private void showUpdates() {
        updateText.setText(updates.message);
        // The label follows the update state: "ready" gives Install, "available" gives Download,
        // and any other state gives Check; updateAction branches the same way.
        update.setText("ready".equals(updates.state) ? "Install" : "available".equals(updates.state) ? "Download" : "Check");
        updateResult.setText(getSharedPreferences("updates", MODE_PRIVATE).getString("result", ""));
    }
    private void updateAction() {
        if ("ready".equals(updates.state)) updates.install(); else if ("available".equals(updates.state)) updates.download(); else updates.check(true);
    }

    private void pair() {
        String text = code.getText().toString().trim();
        // An empty code is caught before any work is queued on the worker.
        if (text.isEmpty()) { message.setText("Enter the pairing code shown by Jester Music on your PC."); return; }
        pair.setEnabled(false); message.setText("Pairing…");
        worker.execute(() -> {
            String error = null;
            try {
                JSONObject given = new JSONObject(text); Net.validate(given);
                // Only url, pin and a non-empty remoteUrl are copied from the code into the saved
                // config.
                JSONObject cfg = new JSONObject().put("url", given.getString("url")).put("pin", given.getString("pin"));
                if (!given.optString("remoteUrl").isEmpty()) cfg.put("remoteUrl", given.getString("remoteUrl"));
                // The pairing request carries no token yet.
                cfg.put("token", Net.json(cfg, "/v1/pair", new JSONObject().put("code", given.getString("code"))).getString("token"));
                // The config is saved only after a token arrives, so a failed pairing leaves the
                // stored config unchanged.
                store.config(cfg);
            } catch (IOException e) { error = e.getMessage(); }
            catch (Exception e) { error = "Use the pairing code shown by Jester Music on your PC."; }
            // error is copied into a final local so the posted lambda can capture it.
            String failure = error;
            main.post(() -> {
                pair.setEnabled(true);
                if (failure != null) { message.setText(failure); return; }
                // On success the code field is cleared, render hides the pairing controls, and a
                // first sync starts at once.
                code.setText(""); render(); sync();
            });
        });
    }
    private void sync() {
        sync.setEnabled(false); message.setText("Syncing your library…");
        worker.execute(() -> {
            String result;
            // refresh returns "" on full success or a message for partial success, such as
            // "Library refreshed; favorite changes will retry.".
            try { result = LibrarySync.refresh(store, (path, body) -> Net.json(store.config(), path, body)); }
            catch (Exception e) { result = e.getMessage() == null ? "Sync failed. Try again." : e.getMessage(); }
            String shown = result;
            main.post(() -> {
                // render reloads tracks first, so the count is current; for example, four songs
                // show "4 songs in your library".
                sync.setEnabled(true); render(); message.setText(shown.isEmpty() ? tracks.size() + " songs in your library" : shown);
                // Cover fetching starts after every sync, including failed ones, and redraws the
                // rows as covers arrive.
                covers.start(store, store.config(), songs::notifyDataSetChanged);
            });
        });
    }
    private void save(Track track) {
        // putStringArrayListExtra requires an ArrayList, so the single id is wrapped in one.
        startService(new Intent(this, DownloadService.class).putStringArrayListExtra("ids", new ArrayList<>(Collections.singletonList(track.id))));
    }
    private void play(Track track) {
        if (controller == null) { message.setText("The player is starting. Try again in a moment."); return; }
        // The item sent to the controller carries only the media id; no URI or metadata is set
        // here.
        controller.setMediaItem(new MediaItem.Builder().setMediaId(track.id).build()); controller.prepare(); controller.play();
    }

    /** Before an install: notes whether music plays, pauses it, and holds resuming until the install ends. */
    void rememberForUpdate() {
        boolean playing = controller != null && controller.isPlaying();
        // commit writes synchronously, so both flags are on disk before the pause and the install
        // that follows. resumeAllowed is reset to false until it is set again elsewhere.
        getSharedPreferences("updates", MODE_PRIVATE).edit().putBoolean("wasPlaying", playing).putBoolean("resumeAllowed", false).commit();
        if (controller != null) controller.pause();
    }
    /** Plays again once resuming is allowed and music was playing, then forgets it. */
    void resumeAfterUpdate() {
        SharedPreferences prefs = getSharedPreferences("updates", MODE_PRIVATE);
        // All three conditions must hold: a connected controller, resumeAllowed set, and music
        // playing before the install.
        if (controller == null || !prefs.getBoolean("resumeAllowed", false) || !prefs.getBoolean("wasPlaying", false)) return;
        // Only wasPlaying is removed, so a later call returns early and does not play again.
        prefs.edit().remove("wasPlaying").apply(); controller.play();
    }

    /**
     * visible is set before the update check is told the screen is in front, and tick starts right
     * away instead of after one second.
     */
    @Override protected void onResume() { super.onResume(); visible = new WeakReference<>(this); updates.foreground(true); render(); main.post(tick); }
    @Override protected void onPause() {
        // visible is cleared only if it still points at this screen, so a newer resumed screen
        // keeps its entry.
        if (visible.get() == this) visible = new WeakReference<>(null);
        updates.foreground(false); main.removeCallbacks(tick); super.onPause();
    }
    @Override protected void onDestroy() {
        // releaseFuture releases the controller if the connection finished, or cancels it if it is
        // still pending.
        updates.close(); artwork.close(); covers.close(); worker.shutdownNow(); MediaController.releaseFuture(connecting); super.onDestroy();
    }

    /** The song rows: cover, title with artist and album, favorite, save for offline; a tap plays. */
    private final class Songs extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The row count mirrors tracks, which showTracks refills before notifying.
         */
        @Override public int getItemCount() { return tracks.size(); }
        /**
         * Child order is fixed here (0 cover, 1 text, 2 favorite, 3 save), and onBindViewHolder
         * reads the children by these indices.
         */
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            LinearLayout row = new LinearLayout(MainActivity.this); row.setPadding(0, dp(6), 0, dp(6));
            row.setLayoutParams(new RecyclerView.LayoutParams(-1, -2)); row.setBaselineAligned(false);
            row.addView(new ImageView(MainActivity.this), new LinearLayout.LayoutParams(dp(56), dp(56)));
            TextView text = text(""); text.setPadding(dp(8), 0, dp(8), 0); row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            // Listeners are left null here because each bind sets them for its own track.
            row.addView(button("", null)); row.addView(button("", null));
            return new RecyclerView.ViewHolder(row) {};
        }
        /**
         * Recycled rows may still show the previous song's cover, so every bind resets the
         * placeholder before Artwork loads the new one.
         */
        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Track track = tracks.get(position); LinearLayout row = (LinearLayout) holder.itemView;
            ImageView cover = (ImageView) row.getChildAt(0); Button favorite = (Button) row.getChildAt(2), save = (Button) row.getChildAt(3);
            // The placeholder shows until Artwork.apply clears its tint, padding and background.
            cover.setImageResource(R.drawable.jester_art); cover.setImageTintList(ColorStateList.valueOf(0xFFD1C4E9));
            cover.setPadding(dp(10), dp(10), dp(10), dp(10)); cover.setBackgroundColor(0xFF311B92);
            artwork.load(cover, store.cover(track), dp(56));
            ((TextView) row.getChildAt(1)).setText(track.title + "\n" + track.artist + " · " + track.album);
            favorite.setText(track.favorite ? "♥" : "♡");
            // Track is immutable, so after recording the pending change the list is reloaded from
            // Store to show the new state.
            favorite.setOnClickListener(v -> { store.favorite(track.id, !track.favorite); showTracks(); });
            // A song counts as saved only when Store.downloaded confirms the full file; saved rows
            // disable the button.
            boolean saved = store.downloaded(track); save.setText(saved ? "Saved" : "Save"); save.setEnabled(!saved);
            save.setOnClickListener(v -> save(track));
            row.setOnClickListener(v -> play(track));
        }
    }
}
