package com.lanbenia.music;

import java.util.Locale;

import org.json.JSONObject;

/** One song of the PC's catalog, as one entry of /v1/library lists it. */
final class Track {
    final String id, title, artist, album, albumArtist, coverId;
    final boolean unavailable, favorite;
    final int disc, number;
    final long bytes;

    Track(JSONObject json) {
        id = json.optString("id"); title = json.optString("title"); artist = json.optString("artist");
        album = json.optString("album"); albumArtist = json.optString("albumArtist"); coverId = json.optString("coverId");
        unavailable = json.optBoolean("unavailable"); favorite = json.optBoolean("favorite");
        disc = json.optInt("disc", 1); number = json.optInt("number"); bytes = json.optLong("bytes");
    }

    /** The same for every song of one album: album artist and album title, case folded. */
    String albumKey() { return (albumArtist + "\n" + album).toLowerCase(Locale.ROOT); }
}
