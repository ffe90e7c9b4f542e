/*
 * Exercises the app's media jobs the way Android starts them: DownloadService from a start intent,
 * PlaybackService through a MediaController or MediaBrowser, CarLibrary directly, and the artwork
 * provider through the ContentResolver. start() pairs a Store with a PcServer and loads its
 * library, so every test can look songs up by title. Saves are observed through DownloadService's
 * static active flag and status text. The download helper polls the flag, and the tests read the
 * status afterwards. Only tests that assign the playback host have one, which is why stop() checks
 * it for null.
 */
package com.lanbenia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanbenia.music.stubs.PcServer;
import com.lanbenia.music.stubs.Start;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

/** Saving, playing, car browsing and the cover provider, each started the way Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private PcServer pc;
    private Store store;
    private File music;
    private ServiceController<PlaybackService> host;

    @Before public void start() throws Exception {
        // The folder is kept so tests can change or delete files after the library has been
        // listed.
        pc = new PcServer(music = Fixture.music(folder.newFolder()));
        store = new Store(app); Fixture.pair(store, pc); Fixture.refresh(store);
    }
    @After public void stop() throws IOException { if (host != null) host.destroy(); pc.close(); }

    private void download(String... titles) throws Exception {
        ArrayList<String> ids = new ArrayList<>();
        for (String title : titles) ids.add(Fixture.titled(store, title).id);
        // The ids extra names the songs to save; create() followed by startCommand(0, 1) runs the
        // service once with start id 1.
        Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class).putStringArrayListExtra("ids", ids)).create().startCommand(0, 1);
        // The flag drops whether the run succeeds or fails, so callers read the status to tell
        // which happened.
        Fixture.await(() -> !DownloadService.active);
    }
    /**
     * Waits for completion first, so get() returns at once or throws the failure wrapped in an
     * ExecutionException.
     */
    private <T> T get(ListenableFuture<T> future) throws Exception { Fixture.await(future::isDone); return future.get(); }

    @Test public void savingTwoSongsLeavesBothCompleteAndKeepsTheStatus() throws Exception {
        download("Alpha", "Delta");
        for (String title : new String[] {"Alpha", "Delta"}) {
            Track t = Fixture.titled(store, title);
            // A complete save means three things: the store marks the song downloaded, the audio
            // file has exactly the byte count the PC listed, and no partial file remains.
            assertTrue(store.downloaded(t)); assertEquals(t.bytes, store.audio(t).length()); assertFalse(store.part(t).exists());
        }
        assertEquals("2 songs saved for offline listening", DownloadService.status);
        // The static status must match the text persisted under the status key of the downloads
        // preferences.
        assertEquals(DownloadService.status, app.getSharedPreferences("downloads", 0).getString("status", ""));
    }

    @Test public void aSongChangedOnThePcIsNotSaved() throws Exception {
        // Appending 10 bytes after the library was loaded makes the served file differ from what
        // was listed. The save must then be refused, leaving neither an audio file nor a partial
        // file.
        Files.write(new File(music, "Bob/Second/01 Delta.wav").toPath(), new byte[10], StandardOpenOption.APPEND);
        download("Delta");
        Track delta = Fixture.titled(store, "Delta");
        assertEquals("This song changed on the PC. Sync the library and try again.", DownloadService.status);
        assertFalse(store.downloaded(delta)); assertFalse(store.audio(delta).exists()); assertFalse(store.part(delta).exists());
    }

    @Test public void cancelStopsARun() throws Exception {
        ArrayList<String> ids = new ArrayList<>(List.of(Fixture.titled(store, "Alpha").id, Fixture.titled(store, "Beta").id));
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Both commands go to one service instance: start id 1 begins saving two songs, and start
        // id 2 carries the cancel action right after it.
        service.onStartCommand(new Intent(app, DownloadService.class).putStringArrayListExtra("ids", ids), 0, 1);
        service.onStartCommand(new Intent(app, DownloadService.class).setAction("cancel"), 0, 2);
        Fixture.await(() -> !DownloadService.active);
        assertFalse(store.downloaded(Fixture.titled(store, "Alpha"))); assertFalse(store.downloaded(Fixture.titled(store, "Beta")));
        // Cancelling saves neither song; the status only has to differ from the success text,
        // whatever the cancel reports.
        assertNotEquals("2 songs saved for offline listening", DownloadService.status);
    }

    @Test public void aSongPlaysStreamedThenSavedAndIsOfferedAgainOnResumption() throws Exception {
        host = Start.playbackHost();
        SessionToken token = new SessionToken(app, new ComponentName(app, PlaybackService.class));
        MediaController controller = get(new MediaController.Builder(app, token).buildAsync());
        String id = Fixture.titled(store, "Beta").id;
        // The PC's request count shows where the audio comes from: a rise means streaming, and no
        // change means the saved file.
        int before = pc.requests();
        controller.setMediaItem(new MediaItem.Builder().setMediaId(id).build()); controller.prepare(); controller.play();
        Fixture.await(() -> controller.getPlaybackState() == Player.STATE_READY && controller.isPlaying());
        assertTrue("streamed from the PC", pc.requests() > before);
        // Playing records the song's id in the store, and that same id is what a new controller
        // must get back after release.
        assertEquals(id, store.lastId());
        controller.stop();
        download("Beta");
        before = pc.requests();
        controller.setMediaItem(new MediaItem.Builder().setMediaId(id).build()); controller.prepare(); controller.play();
        Fixture.await(() -> controller.getPlaybackState() == Player.STATE_READY && controller.isPlaying());
        // Equal counts mean the second play made no request at all, so it used the file saved by
        // download.
        assertEquals("played from the saved file", before, pc.requests());
        controller.release();
        MediaController resumed = get(new MediaController.Builder(app, token).buildAsync());
        // Calling play() on a fresh controller with nothing queued must bring back the last song
        // as a one-item queue.
        resumed.play();
        Fixture.await(() -> resumed.getMediaItemCount() == 1);
        assertEquals(id, resumed.getCurrentMediaItem().mediaId);
    }

    @Test public void aCarBrowsesTheLibraryAndQueuesAFolder() throws Exception {
        host = Start.playbackHost();
        MediaBrowser car = get(new MediaBrowser.Builder(app, new SessionToken(app, new ComponentName(app, PlaybackService.class))).buildAsync());
        assertEquals(CarLibrary.ROOT, get(car.getLibraryRoot(null)).value.mediaId);
        // The root lists these four folders in this fixed order; page 0 with size 10 asks for the
        // first ten children.
        assertEquals(List.of("downloads", "albums", "favorites", "playlists"), ids(get(car.getChildren(CarLibrary.ROOT, 0, 10, null)).value));
        ImmutableList<MediaItem> albums = get(car.getChildren("albums", 0, 10, null)).value;
        assertEquals(2, albums.size());
        String alpha = Fixture.titled(store, "Alpha").id, beta = Fixture.titled(store, "Beta").id, gamma = Fixture.titled(store, "Gamma").id;
        String album = albums.get(0).mediaId;
        // Child ids take the form car|parent|track id. The same song under two folders therefore
        // gets distinct ids, and the folder can be recovered when the song is played.
        assertEquals(List.of("car|" + album + "|" + alpha, "car|" + album + "|" + beta, "car|" + album + "|" + gamma),
            ids(get(car.getChildren(album, 0, 10, null)).value));
        // Page 1 of size 2 covers positions 2 and 3 of the album; only position 2, Gamma, exists.
        assertEquals(List.of("car|" + album + "|" + gamma), ids(get(car.getChildren(album, 1, 2, null)).value));
        store.favorite(gamma, true);
        assertEquals(List.of("car|favorites|" + gamma), ids(get(car.getChildren("favorites", 0, 10, null)).value));
        assertEquals(0, get(car.getChildren("downloads", 0, 10, null)).value.size());
        // The first playlist keeps its own order, Delta before Beta, rather than the album order.
        String road = get(car.getChildren("playlists", 0, 10, null)).value.get(0).mediaId;
        assertEquals(List.of("car|" + road + "|" + Fixture.titled(store, "Delta").id, "car|" + road + "|" + beta),
            ids(get(car.getChildren(road, 0, 10, null)).value));
        get(car.search("alp", null));
        // The search must be run before its results are read; the results sit under a parent named
        // search: followed by the query.
        assertEquals(List.of("car|search:alp|" + alpha), ids(get(car.getSearchResult("alp", 0, 10, null)).value));
        assertEquals("Beta", get(car.getItem("car|" + album + "|" + beta)).value.mediaMetadata.title.toString());
        // A track id that the album does not contain gives RESULT_ERROR_BAD_VALUE, not an empty
        // result.
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, get(car.getItem("car|" + album + "|gone")).resultCode);
        // Setting one car item queues its whole folder of three songs. The chosen song is current
        // at index 1, and the car| prefix is stripped from its media id.
        car.setMediaItem(new MediaItem.Builder().setMediaId("car|" + album + "|" + beta).build());
        Fixture.await(() -> car.getMediaItemCount() == 3);
        assertEquals(1, car.getCurrentMediaItemIndex());
        assertEquals(beta, car.getCurrentMediaItem().mediaId);
    }
    private static List<String> ids(List<MediaItem> items) { List<String> out = new ArrayList<>(); for (MediaItem i : items) out.add(i.mediaId); return out; }

    @Test public void theCoverProviderServesTheAppAndRefusesOthers() throws Exception {
        Track alpha = Fixture.titled(store, "Alpha");
        store.cacheCover(alpha, store.config());
        Uri uri = store.artUri(alpha);
        // Reading through the resolver must give back exactly the bytes of the cached cover file.
        try (ParcelFileDescriptor.AutoCloseInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(app.getContentResolver().openFileDescriptor(uri, "r"))) {
            assertEquals(new String(Files.readAllBytes(store.cover(alpha).toPath())), new String(in.readAllBytes()));
        }
        // Three kinds of name are refused as missing: one that is not a cached cover, one
        // containing a dot, and one hiding a slash as %2F. Opening a real cover for writing is
        // refused the same way.
        for (String bad : new String[] {"missing", "a.b", "a%2Fb"})
            assertThrows(bad, FileNotFoundException.class, () -> app.getContentResolver().openFileDescriptor(Uri.parse("content://com.lanbenia.music.artwork/" + bad), "r"));
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openFileDescriptor(uri, "w"));
        // The call is then made as uid 54321, owned by another package, and the provider must
        // refuse it. The finally block resets the uid so later tests call as the app again.
        shadowOf(app.getPackageManager()).setPackagesForUid(54321, "com.other.player");
        ShadowBinder.setCallingUid(54321);
        try { assertThrows(SecurityException.class, () -> app.getContentResolver().openFileDescriptor(uri, "r")); }
        finally { ShadowBinder.reset(); }
    }

    @Test public void carSongIdsAndPagesKeepTheirBounds() {
        CarLibrary car = new CarLibrary(store);
        Track beta = Fixture.titled(store, "Beta");
        // playable accepts a plain track id or a three-part car id and returns the plain id; a
        // two-part car id is refused.
        assertEquals(beta.id, car.playable(new MediaItem.Builder().setMediaId(beta.id).build()).mediaId);
        assertEquals(beta.id, car.playable(new MediaItem.Builder().setMediaId("car|favorites|" + beta.id).build()).mediaId);
        assertThrows(IllegalArgumentException.class, () -> car.playable(new MediaItem.Builder().setMediaId("car|" + beta.id).build()));
        // item refuses a car id with four parts and an id outside the car scheme.
        assertThrows(IllegalArgumentException.class, () -> car.item("car|albums|" + beta.id + "|x"));
        assertThrows(IllegalArgumentException.class, () -> car.item("elsewhere"));
        assertTrue(car.selection("search:   ").isEmpty());
        // Worked cases with 450 items: page 0 asking for 1000 is capped at 200, and page 2 of size
        // 200 starts at 400 and holds the last 50. A page of Integer.MAX_VALUE must not overflow
        // into a valid offset. A negative page or a size of 0 is refused.
        List<MediaItem> many = new ArrayList<>(Collections.nCopies(450, car.item(CarLibrary.ROOT)));
        assertEquals(200, CarLibrary.page(many, 0, 1000).size());
        assertEquals(50, CarLibrary.page(many, 2, 200).size());
        assertTrue(CarLibrary.page(many, Integer.MAX_VALUE, Integer.MAX_VALUE).isEmpty());
        assertThrows(IllegalArgumentException.class, () -> CarLibrary.page(many, -1, 10));
        assertThrows(IllegalArgumentException.class, () -> CarLibrary.page(many, 0, 0));
    }

    @Test public void aSongGoneFromThePcStaysOnlyWhenSaved() throws Exception {
        download("Alpha");
        // Both Alpha and Beta vanish from the PC, but only Alpha was saved.
        new File(music, "Ann/First Album/01 Alpha.wav").delete(); new File(music, "Ann/First Album/02 Beta.wav").delete();
        Fixture.refresh(store);
        assertTrue(Fixture.titled(store, "Alpha").unavailable);
        CarLibrary car = new CarLibrary(store);
        // find still resolves the saved, now unavailable Alpha, while the unsaved Beta is refused.
        car.find(Fixture.titled(store, "Alpha").id);
        assertThrows(IllegalArgumentException.class, () -> car.find(Fixture.titled(store, "Beta").id));
    }
}
