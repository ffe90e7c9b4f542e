/*
 * Each test starts a fresh PcServer over the fixture music folder and a Store on the Robolectric
 * application. The tests then drive pairing, refresh, favorites and covers through the same calls
 * that MainActivity uses. pc.requests() counts the requests that reached the server, which shows
 * when Store skips or stops a request. The Net tests pin down which pairing codes validate accepts
 * and which message each server refusal becomes.
 */
package com.lanbenia.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lanbenia.music.stubs.PcServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pairing, sync, favorites and covers against the stand-in PC, and the rules Net holds them to. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * TemporaryFolder gives each test a new folder for the music files and deletes it afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private PcServer pc;
    private Store store;
    private File music;

    @Before public void start() throws Exception {
        pc = new PcServer(music = Fixture.music(folder.newFolder()));
        store = new Store(RuntimeEnvironment.getApplication());
    }
    @After public void stop() throws IOException { pc.close(); }

    @Test public void pairingThenRefreshFillsTheLibrary() throws Exception {
        Fixture.pair(store, pc);
        assertEquals("", Fixture.refresh(store));
        List<String> titles = new ArrayList<>();
        for (Track t : store.tracks()) titles.add(t.title);
        // Catalog order puts an album's disc 1 songs in track order before its disc 2 song, then
        // the next album, even though the fixture writes Gamma first.
        assertEquals(List.of("Alpha", "Beta", "Gamma", "Delta"), titles);
        Track gamma = Fixture.titled(store, "Gamma");
        // 3044 bytes is the 44-byte WAV header plus Gamma's 3000 sample bytes.
        assertEquals("Ann", gamma.artist); assertEquals("First Album", gamma.album); assertEquals(2, gamma.disc); assertEquals(3044, gamma.bytes);
        assertEquals(gamma.albumKey(), Fixture.titled(store, "Alpha").albumKey());
        assertFalse(gamma.albumKey().equals(Fixture.titled(store, "Delta").albumKey()));
        assertEquals(gamma.id, store.track(gamma.id).id);
        assertThrows(IllegalArgumentException.class, () -> store.track("missing"));
        // The playlist is named after the Road.m3u file in the music folder.
        assertEquals("Road", store.playlists().getJSONObject(0).getString("name"));
    }

    @Test public void aFavoriteReachesThePcOnTheNextRefreshAndWaitsWhileRefused() throws Exception {
        Fixture.pair(store, pc); Fixture.refresh(store);
        String id = Fixture.titled(store, "Beta").id;
        store.favorite(id, true);
        // The pending change is already applied to tracks() before any sync.
        assertTrue(store.track(id).favorite);
        pc.refuseFavorites = true;
        // A refused favorite upload still refreshes the library and keeps the change pending, so
        // both the PC and the phone keep their own values.
        assertEquals("Library refreshed; favorite changes will retry.", Fixture.refresh(store));
        assertFalse(pc.favorite(id)); assertTrue(store.track(id).favorite);
        pc.refuseFavorites = false;
        assertEquals("", Fixture.refresh(store));
        assertTrue(pc.favorite(id)); assertTrue(store.track(id).favorite);
        int before = pc.requests();
        Fixture.refresh(store);
        // With nothing pending, a refresh makes exactly one request, so no favorites request is
        // sent.
        assertEquals("nothing is left to send", before + 1, pc.requests());
    }

    @Test public void aCoverIsFetchedOnceAndAMissingOneThrows() throws Exception {
        JSONObject cfg = Fixture.pair(store, pc); Fixture.refresh(store);
        Track alpha = Fixture.titled(store, "Alpha"), beta = Fixture.titled(store, "Beta");
        store.cacheCover(alpha, cfg);
        int after = pc.requests();
        // Alpha and Beta share the album's cover.png, so Beta's file already exists and no request
        // is made.
        store.cacheCover(beta, cfg);
        assertEquals(after, pc.requests());
        assertArrayEquals(Files.readAllBytes(new File(music, "Ann/First Album/cover.png").toPath()),
            Files.readAllBytes(store.cover(beta).toPath()));
        Track delta = Fixture.titled(store, "Delta");
        // Delta's album has no cover, so the server refuses and no file is left behind.
        assertEquals("This song is unavailable on the PC.", assertThrows(IOException.class, () -> store.cacheCover(delta, cfg)).getMessage());
        assertFalse(store.cover(delta).exists());
    }

    @Test public void validateTakesOnlyBareHttpsPrivateAddressesAndAPin() throws Exception {
        String pin = "ab".repeat(32);
        for (String url : new String[] {"https://10.0.0.2:4443", "https://127.0.0.1:1", "https://192.168.1.20:9", "https://172.31.0.1:9"})
            Net.validate(new JSONObject().put("url", url).put("pin", pin));
        // A wrong scheme, a path or user info gives the generic pairing message, while a host name
        // or a public address gives the address message.
        String[][] refused = {
            {"http://10.0.0.2:4443", "Use the pairing code shown by Jester Music on your PC."},
            {"https://10.0.0.2:4443/v1", "Use the pairing code shown by Jester Music on your PC."},
            {"https://user@10.0.0.2:4443", "Use the pairing code shown by Jester Music on your PC."},
            {"https://music.example:4443", "Invalid home music server address."},
            {"https://172.32.0.1:4443", "Invalid home music server address."},
            {"https://8.8.8.8:4443", "Invalid home music server address."}};
        for (String[] c : refused)
            assertEquals(c[0], c[1], assertThrows(IOException.class, () -> Net.validate(new JSONObject().put("url", c[0]).put("pin", pin))).getMessage());
        // The same pin in upper case is refused, so the pin is compared exactly as given.
        assertEquals("Invalid PC identity. Scan a new pairing code.", assertThrows(IOException.class,
            () -> Net.validate(new JSONObject().put("url", "https://10.0.0.2:1").put("pin", pin.toUpperCase()))).getMessage());
        assertEquals("Unrecognized remote music server.", assertThrows(IOException.class, () -> Net.validate(new JSONObject()
            .put("url", "https://10.0.0.2:1").put("pin", pin).put("remoteUrl", "https://remote.example/other"))).getMessage());
    }

    @Test public void aPcWhoseCertificateIsNotThePinIsRefused() throws Exception {
        // Only the pin is changed after a real pairing, so the certificate check alone causes the
        // refusal.
        JSONObject cfg = Fixture.pair(store, pc).put("pin", "0".repeat(64));
        assertThrows(IOException.class, () -> Net.json(cfg, "/v1/library", null));
        // The count stays at 1, the pairing request, so the library request never reached the
        // server.
        assertEquals(1, pc.requests());
    }

    @Test public void jsonTurnsRefusalsIntoMessages() throws Exception {
        JSONObject code = new JSONObject(pc.pairingCode());
        JSONObject cfg = new JSONObject().put("url", code.getString("url")).put("pin", code.getString("pin"));
        // A wrong pairing code comes back as the plain status message for 403.
        assertEquals("PC returned 403. Try syncing again.", assertThrows(IOException.class,
            () -> Net.json(cfg, "/v1/pair", new JSONObject().put("code", "wrong"))).getMessage());
        // A token the server does not know maps to the re-pair message.
        assertEquals("Pairing expired or phone disconnected. Pair again on the PC.", assertThrows(IOException.class,
            () -> Net.json(new JSONObject(cfg.toString()).put("token", "stale"), "/v1/library", null)).getMessage());
        Fixture.pair(store, pc);
        assertEquals("This song is unavailable on the PC.", assertThrows(IOException.class,
            () -> Net.json(store.config(), "/v1/audio/none", null)).getMessage());
        assertEquals("Unexpected music server address.", assertThrows(IOException.class,
            () -> Net.json(store.config(), "/other", null)).getMessage());
    }
}
