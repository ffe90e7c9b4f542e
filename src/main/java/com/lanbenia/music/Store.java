package com.lanbenia.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own data: the saved pairing, the PC's catalog, favorite changes made on the phone
 * until the PC takes them, saved songs and covers, and the last song played.
 */
final class Store {
    private static final Object LOCK = new Object();
    private final Context context;
    private final SharedPreferences prefs;

    Store(Context context) { this.context = context; prefs = context.getSharedPreferences("store", Context.MODE_PRIVATE); }

    /** The saved pairing (url, pin, token and remoteUrl when given), empty before pairing. */
    JSONObject config() { return object(prefs.getString("config", "{}")); }
    void config(JSONObject cfg) { prefs.edit().putString("config", cfg.toString()).commit(); }

    void catalog(JSONObject library) throws IOException {
        synchronized (LOCK) { write(catalogFile(), library.toString().getBytes(StandardCharsets.UTF_8)); }
    }
    private JSONObject catalog() {
        try { return new JSONObject(new String(Files.readAllBytes(catalogFile().toPath()), StandardCharsets.UTF_8)); }
        catch (Exception e) { return new JSONObject(); }
    }
    private File catalogFile() { return new File(context.getFilesDir(), "catalog.json"); }
    /** The favorite changes made on the phone that the PC has not taken yet, by track id. */
    private JSONObject pending() { return object(prefs.getString("favorites", "{}")); }
    /** A fresh list in catalog order, with the favorite changes made on the phone applied. */
    ArrayList<Track> tracks() {
        JSONArray list = catalog().optJSONArray("tracks"); JSONObject pending = pending();
        ArrayList<Track> out = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i); if (json == null) continue;
            try { if (pending.has(json.optString("id"))) json.put("favorite", pending.getBoolean(json.optString("id"))); }
            catch (JSONException ignored) {}
            out.add(new Track(json));
        }
        return out;
    }
    Track track(String id) {
        for (Track t : tracks()) if (t.id.equals(id)) return t;
        throw new IllegalArgumentException("Unknown song");
    }
    JSONArray playlists() { JSONArray p = catalog().optJSONArray("playlists"); return p == null ? new JSONArray() : p; }

    File audio(Track t) { return new File(folder("music"), t.id + ".audio"); }
    File part(Track t) { return new File(folder("music"), t.id + ".part"); }
    File cover(Track t) { return new File(folder("covers"), coverKey(t)); }
    private static String coverKey(Track t) { return t.coverId.isEmpty() ? t.id : t.coverId; }
    private File folder(String name) { File f = new File(context.getFilesDir(), name); f.mkdirs(); return f; }

    /** True only when a complete file of the catalog's size was recorded and is still there. */
    boolean downloaded(Track t) { return prefs.getLong("saved:" + t.id, -1) == t.bytes && audio(t).isFile() && audio(t).length() == t.bytes; }
    void downloaded(Track t, long bytes) { prefs.edit().putLong("saved:" + t.id, bytes).commit(); }

    void cacheCover(Track t, JSONObject cfg) throws Exception { cacheCover(t, cfg, Net.client(cfg)); }
    void cacheCover(Track t, JSONObject cfg, OkHttpClient client) throws Exception {
        File target = cover(t); if (target.isFile()) return;
        try (Response response = client.newCall(new Request.Builder().url(cfg.getString("url") + "/v1/cover/" + coverKey(t)).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) throw Net.failure(response.code());
            write(target, response.body().bytes());
        }
    }
    /** Writes a temporary file and moves it into place, so the target only appears whole. */
    private static void write(File target, byte[] data) throws IOException {
        File temporary = File.createTempFile(target.getName(), ".tmp", target.getParentFile());
        try (FileOutputStream out = new FileOutputStream(temporary)) { out.write(data); out.getFD().sync(); }
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    Uri artUri(Track t) { return Uri.parse("content://com.lanbenia.music.artwork/" + t.id); }
    /** The playable item: the saved file when downloaded, else the PC's stream. */
    MediaItem item(Track t) {
        return new MediaItem.Builder().setMediaId(t.id)
            .setUri(downloaded(t) ? Uri.fromFile(audio(t)).toString() : config().optString("url") + "/v1/audio/" + t.id)
            .setMediaMetadata(new MediaMetadata.Builder().setTitle(t.title).setArtist(t.artist).setAlbumTitle(t.album)
                .setArtworkUri(artUri(t)).build()).build();
    }

    /** Keeps a favorite change made on the phone until syncFavorites hands it to the PC. */
    void favorite(String id, boolean favorite) {
        synchronized (LOCK) {
            JSONObject pending = pending();
            try { pending.put(id, favorite); } catch (JSONException ignored) {}
            prefs.edit().putString("favorites", pending.toString()).commit();
        }
    }
    /** Sends the kept changes; on failure it throws and keeps them for the next sync. */
    void syncFavorites(LibrarySync.Transport transport) throws Exception {
        JSONObject sent = pending(); if (sent.length() == 0) return;
        JSONArray changes = new JSONArray();
        for (Iterator<String> ids = sent.keys(); ids.hasNext();) { String id = ids.next(); changes.put(new JSONObject().put("id", id).put("favorite", sent.getBoolean(id))); }
        transport.request("/v1/favorites", new JSONObject().put("changes", changes));
        synchronized (LOCK) {
            // The catalog takes the accepted changes; a change made meanwhile stays pending.
            JSONObject pending = pending(), library = catalog();
            JSONArray list = library.optJSONArray("tracks");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject json = list.optJSONObject(i);
                if (json != null && sent.has(json.optString("id"))) json.put("favorite", sent.getBoolean(json.optString("id")));
            }
            for (Iterator<String> ids = sent.keys(); ids.hasNext();) { String id = ids.next(); if (pending.optBoolean(id) == sent.getBoolean(id)) pending.remove(id); }
            catalog(library);
            prefs.edit().putString("favorites", pending.toString()).commit();
        }
    }

    void remember(String id, long position) { prefs.edit().putString("lastId", id).putLong("lastPosition", position).apply(); }
    String lastId() { return prefs.getString("lastId", ""); }
    long lastPosition() { return prefs.getLong("lastPosition", 0); }

    private static JSONObject object(String text) {
        try { return new JSONObject(text); } catch (JSONException e) { return new JSONObject(); }
    }
}
