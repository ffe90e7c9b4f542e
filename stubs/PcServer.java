/*
 * Stand-in for the Jester Music desktop program (the PC), which is not part of this repository. It
 * serves a folder of audio files over HTTPS on 127.0.0.1 with a self-signed certificate made at
 * start, speaking the protocol the phone app uses: the one-time pairing code it prints, bearer
 * tokens, /v1/library, /v1/audio, /v1/cover and /v1/favorites. Built on OkHttp's MockWebServer.
 *
 * Folder layout: <Artist>/<Album>/<[disc-]number title>.<audio extension>, an image beside the
 * songs is their cover, and each .m3u file is a playlist of the songs it names.
 */
package com.lanbenia.music.stubs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PcServer implements Closeable {
    private static final Pattern AUDIO = Pattern.compile("(?i).*\\.(mp3|m4a|aac|flac|ogg|opus|wav)$");
    private static final Pattern IMAGE = Pattern.compile("(?i).*\\.(jpg|jpeg|png)$");
    private static final Pattern NUMBERED = Pattern.compile("(?:(\\d+)-)?(\\d+)[ ._-]+(.+)");
    private final MockWebServer server = new MockWebServer();
    private final File folder;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Boolean> favorites = new ConcurrentHashMap<>();
    /** Every song listed so far, so one whose file is gone is listed as unavailable. */
    private final Map<String, File> known = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> listed = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String pin;
    private String code;
    /** While set, the PC refuses favorite changes (503), as a busy PC would. */
    public volatile boolean refuseFavorites;

    public PcServer(File folder) throws Exception {
        this.folder = folder;
        HeldCertificate certificate = new HeldCertificate.Builder().commonName("Jester Music PC")
            .addSubjectAlternativeName("127.0.0.1").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        pin = hex(MessageDigest.getInstance("SHA-256").digest(certificate.certificate().getEncoded()));
        code = token().substring(0, 8);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                try { return handle(request); } catch (Exception e) { return new MockResponse().setResponseCode(500); }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.out.println("Jester Music PC stand-in serving " + folder + ". Pairing code: " + pairingCode());
    }

    public String url() { return "https://127.0.0.1:" + server.getPort(); }
    /** The code the PC shows: its address, its certificate's SHA-256 and a one-time code. */
    public String pairingCode() throws Exception { return new JSONObject().put("url", url()).put("pin", pin).put("code", code).toString(); }
    public boolean favorite(String id) { return favorites.getOrDefault(id, false); }
    /** How many requests the PC has answered so far. */
    public int requests() { return server.getRequestCount(); }

    private MockResponse handle(RecordedRequest request) throws Exception {
        String path = request.getPath(), method = request.getMethod();
        if ("POST".equals(method) && "/v1/pair".equals(path)) {
            String given = new JSONObject(request.getBody().readUtf8()).optString("code");
            synchronized (this) { if (code == null || !code.equals(given)) return new MockResponse().setResponseCode(403); code = null; }
            String token = token(); tokens.add(token);
            return json(new JSONObject().put("token", token));
        }
        String auth = request.getHeader("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) return new MockResponse().setResponseCode(401);
        if ("GET".equals(method) && "/v1/library".equals(path)) return json(library());
        if ("GET".equals(method) && path.startsWith("/v1/audio/")) {
            File file = known.get(path.substring(10));
            return file == null || !file.isFile() ? new MockResponse().setResponseCode(404) : bytes(file, "application/octet-stream");
        }
        if ("GET".equals(method) && path.startsWith("/v1/cover/")) {
            String key = path.substring(10);
            for (File song : known.values()) {
                File cover = cover(song.getParentFile());
                if (cover != null && (key.equals(id(cover)) || key.equals(id(song)))) return bytes(cover, "image/*");
            }
            return new MockResponse().setResponseCode(404);
        }
        if ("POST".equals(method) && "/v1/favorites".equals(path)) {
            if (refuseFavorites) return new MockResponse().setResponseCode(503);
            JSONArray changes = new JSONObject(request.getBody().readUtf8()).getJSONArray("changes");
            for (int i = 0; i < changes.length(); i++) favorites.put(changes.getJSONObject(i).getString("id"), changes.getJSONObject(i).getBoolean("favorite"));
            return json(new JSONObject());
        }
        return new MockResponse().setResponseCode(404);
    }

    private JSONObject library() throws Exception {
        List<File> songs = new ArrayList<>(), lists = new ArrayList<>(); walk(folder, songs, lists);
        JSONArray tracks = new JSONArray(), playlists = new JSONArray(); Set<String> present = new HashSet<>();
        for (File song : songs) { String id = id(song); present.add(id); known.put(id, song); listed.put(id, track(id, song)); tracks.put(listed.get(id)); }
        for (Map.Entry<String, JSONObject> gone : listed.entrySet())
            if (!present.contains(gone.getKey())) tracks.put(new JSONObject(gone.getValue().toString()).put("unavailable", true).put("favorite", favorite(gone.getKey())));
        for (File list : lists) {
            JSONArray ids = new JSONArray();
            for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
                File song = new File(list.getParentFile(), line.trim());
                if (!line.startsWith("#") && !line.trim().isEmpty() && song.isFile()) ids.put(id(song));
            }
            playlists.put(new JSONObject().put("id", id(list)).put("name", list.getName().replaceAll("(?i)\\.m3u$", "")).put("ids", ids));
        }
        return new JSONObject().put("tracks", tracks).put("playlists", playlists);
    }
    private JSONObject track(String id, File song) throws Exception {
        File album = song.getParentFile(), artist = album.getParentFile(), cover = cover(album);
        Matcher m = NUMBERED.matcher(song.getName().replaceAll("\\.[^.]*$", ""));
        boolean numbered = m.matches();
        String artistName = album.equals(folder) || artist.equals(folder) ? "Unknown Artist" : artist.getName();
        return new JSONObject().put("id", id).put("title", numbered ? m.group(3) : song.getName().replaceAll("\\.[^.]*$", ""))
            .put("artist", artistName).put("album", album.equals(folder) ? "Unknown Album" : album.getName()).put("albumArtist", artistName)
            .put("coverId", cover == null ? "" : id(cover)).put("disc", numbered && m.group(1) != null ? Integer.parseInt(m.group(1)) : 1)
            .put("number", numbered ? Integer.parseInt(m.group(2)) : 0).put("bytes", song.length())
            .put("favorite", favorite(id)).put("unavailable", false);
    }
    private void walk(File dir, List<File> songs, List<File> lists) {
        File[] files = dir.listFiles(); if (files == null) return; Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) walk(f, songs, lists);
            else if (AUDIO.matcher(f.getName()).matches()) songs.add(f);
            else if (f.getName().toLowerCase(Locale.ROOT).endsWith(".m3u")) lists.add(f);
        }
    }
    private static File cover(File dir) {
        File[] images = dir.listFiles((d, name) -> IMAGE.matcher(name).matches());
        if (images == null || images.length == 0) return null; Arrays.sort(images); return images[0];
    }
    /** A song's id: the start of the SHA-256 of its path inside the folder. */
    private String id(File file) throws Exception {
        String relative = folder.toPath().relativize(file.toPath()).toString();
        return hex(MessageDigest.getInstance("SHA-256").digest(relative.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
    }
    private String token() { byte[] b = new byte[16]; random.nextBytes(b); return hex(b); }
    static String hex(byte[] value) { StringBuilder s = new StringBuilder(); for (byte b : value) s.append(String.format(Locale.ROOT, "%02x", b & 255)); return s.toString(); }
    private static MockResponse json(JSONObject body) { return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString()); }
    private static MockResponse bytes(File file, String type) throws IOException {
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
    }

    @Override public void close() throws IOException { server.shutdown(); }
}
