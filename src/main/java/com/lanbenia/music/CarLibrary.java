/*
 * Builds the browse tree a car media browser shows, as Media3 items drawn from the tracks a Store
 * holds. The root lists four fixed folders; "albums" and "playlists" list subfolders, and every
 * other parent id is turned by selection into playable song items. Song ids encode both the parent
 * and the track as "car|parent|trackId", so item can rebuild any shown entry and playable can map
 * a chosen song back to the Store's own playable item. page slices any child list for paged
 * browsing.
 */
package com.lanbenia.music;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class CarLibrary {
    static final String ROOT = "car-root";
    final Store store;
    final ArrayList<Track> tracks;

    CarLibrary(Store store) {
        this.store = store; this.tracks = store.tracks();
        // Tracks flagged unavailable stay only if they are already downloaded; the filter runs
        // once here, and every lookup below uses this list.
        tracks.removeIf(t -> t.unavailable && !store.downloaded(t));
    }
    static MediaItem folder(String id, String title, String subtitle) {
        return new MediaItem.Builder().setMediaId(id).setMediaMetadata(
            new MediaMetadata.Builder().setTitle(title).setSubtitle(subtitle)
                .setIsBrowsable(true).setIsPlayable(false).build()).build();
    }
    MediaItem song(Track t, String parent) {
        // For example, parent "album:t7" and track "t9" give "car|album:t7|t9", which item and
        // playable split with a limit of 3 parts.
        return new MediaItem.Builder().setMediaId("car|" + parent + "|" + t.id).setMediaMetadata(
            new MediaMetadata.Builder().setTitle(t.title).setArtist(t.artist).setAlbumTitle(t.album)
                .setArtworkUri(store.artUri(t))
                .setIsBrowsable(false).setIsPlayable(true).setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC).build()).build();
    }
    /**
     * This is a linear scan; a missing id throws with a message meant for the user.
     */
    Track find(String id) { for (Track t : tracks) if (t.id.equals(id)) return t;
        throw new IllegalArgumentException("This song is no longer available. Sync your library on the phone."); }
    ArrayList<Track> selection(String parent) {
        ArrayList<Track> out = new ArrayList<>();
        // The parent id picks the rule; an id matching none of these prefixes yields an empty
        // list.
        if (parent.equals("downloads")) { for (Track t : tracks) if (store.downloaded(t)) out.add(t); }
        else if (parent.equals("favorites")) { for (Track t : tracks) if (t.favorite) out.add(t); }
        else if (parent.startsWith("album:")) { String key = find(parent.substring(6)).albumKey();
            for (Track t : tracks) if (t.albumKey().equals(key)) out.add(t);
            // List.sort is stable, so tracks with equal disc and number keep library order.
            out.sort(Comparator.comparingInt((Track t) -> t.disc).thenComparingInt(t -> t.number)); }
        else if (parent.startsWith("playlist:")) {
            JSONArray playlists = store.playlists();
            for (int i = 0; i < playlists.length(); i++) {
                JSONObject p = playlists.optJSONObject(i);
                // substring(9) strips "playlist:"; only the first playlist with a matching id is
                // used, because of the break below.
                if (p == null || !p.optString("id").equals(parent.substring(9))) continue;
                JSONArray ids = p.optJSONArray("ids");
                if (ids != null) for (int j = 0; j < ids.length(); j++)
                    try { out.add(find(ids.optString(j))); } catch (IllegalArgumentException skipped) {}
                break;
            }
        }
        else if (parent.startsWith("search:")) { String q = parent.substring(7).trim().toLowerCase(Locale.ROOT);
            if (!q.isEmpty()) for (Track t : tracks) if ((t.title + " " + t.artist + " " + t.album)
                .toLowerCase(Locale.ROOT).contains(q)) out.add(t); }
        return out;
    }
    List<MediaItem> children(String parent) {
        ArrayList<MediaItem> out = new ArrayList<>();
        if (parent.equals(ROOT)) {
            out.add(folder("downloads", "Downloads", "Ready to play away from home"));
            out.add(folder("albums", "Albums", "Your synced desktop collection"));
            out.add(folder("favorites", "Favorites", "Songs you love"));
            out.add(folder("playlists", "Playlists", "Your desktop playlists"));
        } else if (parent.equals("albums")) {
            Set<String> seen = new HashSet<>();
            // The first track seen for each album key names the folder and gives its id "album:" +
            // that track id; the metadata folder builds is replaced so that artist and artwork are
            // added.
            for (Track t : tracks) if (seen.add(t.albumKey())) out.add(folder("album:" + t.id, t.album, t.albumArtist)
                .buildUpon().setMediaMetadata(new MediaMetadata.Builder().setTitle(t.album).setArtist(t.albumArtist)
                    .setSubtitle(t.albumArtist).setIsBrowsable(true).setIsPlayable(false)
                    .setArtworkUri(store.artUri(t)).build()).build());
        } else if (parent.equals("playlists")) {
            JSONArray playlists = store.playlists();
            for (int i = 0; i < playlists.length(); i++) {
                JSONObject p = playlists.optJSONObject(i);
                if (p != null) out.add(folder("playlist:" + p.optString("id"), p.optString("name", "Playlist"),
                    "Synced from your PC"));
            }
        } else for (Track t : selection(parent)) out.add(song(t, parent));
        return out;
    }
    static List<MediaItem> page(List<MediaItem> items, int pageIndex, int pageSize) {
        if (pageIndex < 0 || pageSize < 1) throw new IllegalArgumentException("Invalid page");
        // A page never exceeds 200 items, whatever pageSize is, and pages start at multiples of
        // that size, so none are skipped.
        int size = Math.min(pageSize, 200);
        // The long product avoids int overflow for huge page indexes; with 450 items and size 200,
        // page 2 starts at 400 and returns the last 50 items.
        long start = (long) pageIndex * size;
        if (start >= items.size()) return Collections.emptyList();
        // The copy keeps the result independent of the caller's list.
        return new ArrayList<>(items.subList((int) start,
            (int) Math.min(items.size(), start + size)));
    }
    MediaItem item(String mediaId) {
        if (mediaId.equals(ROOT)) return folder(ROOT, "Jester Music",
            tracks.isEmpty() ? "Pair and sync on your phone first" : "Your music, on your terms");
        // Browsable ids are found by rebuilding the children of these three parents on each call,
        // rather than by parsing the id.
        for (String parent : Arrays.asList(ROOT, "albums", "playlists"))
            for (MediaItem child : children(parent)) if (child.mediaId.equals(mediaId)) return child;
        if (mediaId.startsWith("car|")) { String[] p = mediaId.split("\\|", 3);
            // find throws if the track has since been removed from the list.
            if (p.length == 3) return song(find(p[2]), p[1]); }
        throw new IllegalArgumentException("Unknown library item");
    }
    MediaItem playable(MediaItem selected) {
        String id = selected.mediaId;
        // A bare track id is accepted as well as a "car|" song id.
        if (id.startsWith("car|")) { String[] p = id.split("\\|", 3); if (p.length != 3) throw new IllegalArgumentException("Invalid song"); id = p[2]; }
        return store.item(find(id));
    }
}
