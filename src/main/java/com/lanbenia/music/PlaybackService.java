/*
 * Runs the app's media playback service: an ExoPlayer that streams through the paired-server
 * client, and a media library session that browses, searches and builds queues for connected
 * controllers. Connections are accepted only from the app's own uid, from controllers the session
 * library marks as trusted, or from packages that CarHost verifies. Library requests run on one
 * single-thread executor, and each request builds a new CarLibrary over the shared Store. The
 * player listener and onDestroy save the current item and position through Store, and
 * onPlaybackResumption reads them back to rebuild a queue.
 */
package com.lanbenia.music;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionError;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class PlaybackService extends MediaLibraryService {
    private ExoPlayer player;
    private MediaLibrarySession session;
    private Store store;
    /**
     * Because there is one thread, library callbacks run in submission order, never at the same
     * time as each other, and never on the main thread; onDestroy stops this executor.
     */
    private final ListeningExecutorService library = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

    /**
     * Supplies onConnect's accept or reject decision; the checks run in order, so the uid and
     * trust checks short-circuit before CarHost.verified queries the package manager.
     */
    private boolean trusted(MediaSession.ControllerInfo info) {
        return info.getUid() == android.os.Process.myUid() || info.isTrusted() || CarHost.verified(getPackageManager(), info.getPackageName(), info.getUid());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        store = new Store(this);
        // The factory reads store.config() again each time a data source is created, so a new
        // pairing applies to the next load without rebuilding the player, and a config that
        // Net.client rejects surfaces as a playback error with the message below.
        DataSource.Factory http = () -> {
            try { return new OkHttpDataSource.Factory(Net.client(store.config())).createDataSource(); }
            catch (Exception e) { throw new IllegalStateException("Reconnect to your PC", e); }
        };
        // DefaultDataSource.Factory uses the http factory only for network URIs and handles local
        // ones, such as files, itself.
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, http)))
                .build();
        // The true flag lets the player manage audio focus, pausing or ducking when another app
        // takes it.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true);
        player.setHandleAudioBecomingNoisy(true);
        // Network wake mode holds CPU and Wi-Fi locks during playback, so streaming continues with
        // the screen off.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        // Saving on each track change and each play or pause keeps the resume point current
        // without polling the position.
        player.addListener(new Player.Listener() {
            @Override public void onMediaItemTransition(MediaItem item, int reason) { save(); }
            @Override public void onIsPlayingChanged(boolean playing) { save(); }
        });
        session = new MediaLibrarySession.Builder(this, player, new MediaLibrarySession.Callback() {
            @Override public MediaSession.ConnectionResult onConnect(MediaSession s, MediaSession.ControllerInfo info) {
                boolean ok = trusted(info);
                // For the CarHost package, the result of the check is written to the "car"
                // preferences under "connection", whether it passed or failed.
                if (CarHost.PACKAGE.equals(info.getPackageName()))
                    PlaybackService.this.getSharedPreferences("car", MODE_PRIVATE).edit()
                        .putString("connection", ok ? "Android Auto connected to Jester Music." : "Android Auto connection could not be verified.").apply();
                return ok ? MediaLibrarySession.Callback.super.onConnect(s, info) : MediaSession.ConnectionResult.reject();
            }
            @Override public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(MediaLibrarySession s, MediaSession.ControllerInfo i, LibraryParams p) {
                // Builds the root item on the library thread like the other callbacks; an
                // exception here fails the future instead of returning an error result.
                return library.submit(() -> LibraryResult.ofItem(new CarLibrary(store).item(CarLibrary.ROOT), p));
            }
            @Override public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(MediaLibrarySession s, MediaSession.ControllerInfo i, String parent, int page, int size, LibraryParams p) {
                return library.submit(() -> {
                    // page slices the children list by page and size; any failure, such as an
                    // unknown parent id, becomes ERROR_BAD_VALUE.
                    try { return LibraryResult.ofItemList(CarLibrary.page(new CarLibrary(store).children(parent), page, size), p); }
                    catch (Exception e) { return LibraryResult.ofError(SessionError.ERROR_BAD_VALUE); }
                });
            }
            @Override public ListenableFuture<LibraryResult<MediaItem>> onGetItem(MediaLibrarySession s, MediaSession.ControllerInfo i, String id) {
                return library.submit(() -> {
                    try { return LibraryResult.ofItem(new CarLibrary(store).item(id), null); }
                    catch (Exception e) { return LibraryResult.ofError(SessionError.ERROR_BAD_VALUE); }
                });
            }
            @Override public ListenableFuture<LibraryResult<Void>> onSearch(MediaLibrarySession s, MediaSession.ControllerInfo i, String query, LibraryParams p) {
                // Overlong queries are rejected immediately without queuing any work.
                if (query.length() > 200) return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE));
                return library.submit(() -> {
                    int count = new CarLibrary(store).selection("search:" + query).size();
                    // The count is computed on the library thread, but the notification is posted
                    // to the main looper, and it is skipped if the service has since been
                    // destroyed or the session replaced.
                    new Handler(getMainLooper()).post(() -> {
                        if (PlaybackService.this.session == s) s.notifySearchResultChanged(i, query, count, p);
                    });
                    return LibraryResult.ofVoid(p);
                });
            }
            @Override public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(MediaLibrarySession s, MediaSession.ControllerInfo i, String query, int page, int size, LibraryParams p) {
                return library.submit(() -> {
                    try {
                        // The 200-character limit is checked again because this callback can
                        // receive any query, not only one that passed onSearch.
                        if (query.length() > 200) throw new IllegalArgumentException();
                        return LibraryResult.ofItemList(CarLibrary.page(new CarLibrary(store).children("search:" + query), page, size), p);
                    } catch (Exception e) { return LibraryResult.ofError(SessionError.ERROR_BAD_VALUE); }
                });
            }
            @Override public ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession s, MediaSession.ControllerInfo i, List<MediaItem> items) {
                return library.submit(() -> {
                    // Throwing fails the returned future, so an oversized add request adds nothing
                    // instead of a partial queue.
                    if (items.size() > 1000) throw new IllegalArgumentException("Queue too large");
                    CarLibrary car = new CarLibrary(store);
                    List<MediaItem> result = new ArrayList<>();
                    // Each requested item is replaced, in order, by the playable item that
                    // CarLibrary resolves for it.
                    for (MediaItem item : items) result.add(car.playable(item));
                    return result;
                });
            }
            @Override public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(MediaSession s, MediaSession.ControllerInfo i, List<MediaItem> items, int index, long position) {
                return library.submit(() -> {
                    int startIndex = index;
                    CarLibrary car = new CarLibrary(store);
                    List<MediaItem> result = new ArrayList<>();
                    // A single browsed song id or a single search request is expanded into its
                    // whole list so that next and previous work; any other request is resolved
                    // item by item.
                    if (items.size() == 1 && (items.get(0).mediaId.startsWith("car|") || items.get(0).requestMetadata.searchQuery != null)) {
                        MediaItem item = items.get(0);
                        String bucket, selected = "";
                        if (item.requestMetadata.searchQuery != null) {
                            String query = item.requestMetadata.searchQuery;
                            if (query.length() > 200) throw new IllegalArgumentException("Search is too long");
                            bucket = "search:" + query;
                        } else {
                            // Ids have the form "car|bucket|trackId", and the limit of 3 keeps any
                            // further "|" inside the track id.
                            String[] parts = item.mediaId.split("\\|", 3);
                            if (parts.length != 3) throw new IllegalArgumentException("Invalid song");
                            bucket = parts[1];
                            selected = parts[2];
                        }
                        List<Track> selection = car.selection(bucket);
                        // For searches, selected stays "", so unless some track id is empty the
                        // queue starts at the first result.
                        startIndex = 0;
                        // If a track id appears more than once, the last matching index wins.
                        for (int j = 0; j < selection.size(); j++) if (selection.get(j).id.equals(selected)) startIndex = j;
                        // Queue at most 1000 songs around the selected one
                        int start = Math.max(0, startIndex - 499);
                        int end = Math.min(selection.size(), start + 1000);
                        for (int j = start; j < end; j++) {
                            // Resets startIndex to the song's position in the trimmed queue; if
                            // selected is never found, startIndex stays 0, the first queued song.
                            if (selection.get(j).id.equals(selected)) startIndex = result.size();
                            result.add(store.item(selection.get(j)));
                        }
                        // An empty bucket produces this message instead of an empty queue.
                        if (result.isEmpty()) throw new IllegalArgumentException("No matching songs. Download music on your phone before leaving home.");
                    } else {
                        if (items.size() > 1000) throw new IllegalArgumentException("Queue too large");
                        for (MediaItem item : items) result.add(car.playable(item));
                    }
                    // The requested position is passed through unchanged, so it applies to the
                    // song at startIndex.
                    return new MediaSession.MediaItemsWithStartPosition(result, startIndex, position);
                });
            }
            @Override public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onPlaybackResumption(MediaSession s, MediaSession.ControllerInfo i, boolean resetPosition) {
                return library.submit(() -> {
                    CarLibrary car = new CarLibrary(store);
                    Track track;
                    // If the last saved id cannot be found, playback resumes from the start of the
                    // first download.
                    try { track = car.find(store.lastId()); }
                    catch (Exception e) {
                        // Any failure of find, including a missing last id, falls back to the
                        // downloads bucket.
                        List<Track> downloads = car.selection("downloads");
                        if (downloads.isEmpty()) throw new IllegalArgumentException("Choose or download music on your phone first.");
                        track = downloads.get(0);
                    }
                    // The saved position is reused only when the resumed track is the one last
                    // remembered; a fallback download starts at 0.
                    return new MediaSession.MediaItemsWithStartPosition(Collections.singletonList(store.item(track)), 0, track.id.equals(store.lastId()) ? store.lastPosition() : 0);
                });
            }
        }).setSessionActivity(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build();
    }

    /**
     * Skipped when there is no player or nothing is loaded, so an empty queue never overwrites the
     * last remembered song.
     */
    private void save() {
        if (player != null && player.getCurrentMediaItem() != null)
            store.remember(player.getCurrentMediaItem().mediaId, player.getCurrentPosition());
    }

    /**
     * Every controller receives the same session; whether it may connect is decided in onConnect.
     */
    @Override
    public MediaLibrarySession onGetSession(MediaSession.ControllerInfo info) { return session; }

    @Override
    public void onDestroy() {
        // Saving first records the final position while the player still exists.
        save();
        if (session != null) session.release();
        // Clearing the field makes any pending search notification skip the released session.
        session = null;
        if (player != null) player.release();
        // shutdownNow interrupts the running library task and drops any queued ones.
        library.shutdownNow();
        super.onDestroy();
    }
}
