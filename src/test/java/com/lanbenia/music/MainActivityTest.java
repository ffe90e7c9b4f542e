/*
 * Drives MainActivity through Robolectric on a phone-sized screen against a PcServer that serves a
 * fresh music folder for each test. start() brings up the server, then the playback service, then
 * the activity, and keeps the decor view so Fixture.find can search every view on screen. stop()
 * takes them down in the reverse order. pair() is the shared precondition for the library tests,
 * and it polls because pairing and the first library load finish asynchronously.
 */
package com.lanbenia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanbenia.music.stubs.PcServer;
import com.lanbenia.music.stubs.Start;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** A new user on the phone screen, started the way Android starts the launcher, against the stand-in PC. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private PcServer pc;
    private ActivityController<MainActivity> screen;
    private ServiceController<PlaybackService> host;
    private View root;

    @Before public void start() throws Exception {
        pc = new PcServer(Fixture.music(folder.newFolder()));
        host = Start.playbackHost();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        root = screen.get().getWindow().getDecorView();
    }
    @After public void stop() throws IOException { screen.pause().stop().destroy(); host.destroy(); pc.close(); }

    private void pair() throws Exception {
        Fixture.find(root, EditText.class, "").setText(pc.pairingCode());
        Fixture.find(root, Button.class, "Pair").performClick();
        // The appearance of a Delta row is how the test knows that pairing and the first library
        // load are done, so callers can read rows directly afterwards.
        Fixture.await(() -> Fixture.find(root, TextView.class, "Delta") != null);
    }

    @Test public void aNewUserPairsAndSeesTheSongs() throws Exception {
        pair();
        // Each row text is passed as the assertion message, so a failure names the missing row.
        // Alpha and Delta are checked together with their artist · album second line.
        for (String row : new String[] {"Alpha\nAnn · First Album", "Beta", "Gamma", "Delta\nBob · Second"}) assertNotNull(row, Fixture.find(root, TextView.class, row));
        assertNotNull(Fixture.find(root, TextView.class, "4 songs in your library"));
        assertNotNull(Fixture.find(root, Button.class, "Sync library"));
    }

    @Test public void anEmptyCodeShowsAMessageAndSavesNothing() {
        Fixture.find(root, Button.class, "Pair").performClick();
        assertNotNull(Fixture.find(root, TextView.class, "Enter the pairing code shown by Jester Music on your PC."));
        // A fresh Store reads the saved config, which shows that the empty code stored no token.
        assertFalse(new Store(app).config().has("token"));
    }

    @Test public void aSongsSaveButtonSavesIt() throws Exception {
        pair();
        Fixture.find(root, Button.class, "Save").performClick();
        // Other services may be started before it, so started intents are skipped until the
        // DownloadService one turns up.
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(DownloadService.class.getName())) started = shadowOf(app).getNextStartedService();
        // Robolectric records started services without running them, so the test runs the captured
        // intent itself, with start id 1.
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        Store store = new Store(app);
        Fixture.await(() -> store.downloaded(Fixture.titled(store, "Alpha")));
        // The saved file and the button reading Saved are awaited separately, since the screen may
        // update after the store does.
        Fixture.await(() -> Fixture.find(root, Button.class, "Saved") != null);
        assertTrue(Fixture.find(root, TextView.class, "1 songs saved for offline listening") != null);
    }
}
