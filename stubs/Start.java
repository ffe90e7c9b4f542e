/*
 * The start, not a test: runs the stand-in PC (PcServer) on the folder of audio files given as
 * -Dmusic (default: music), prints its pairing code, launches MainActivity under Robolectric the
 * way Android starts the launcher, and saves the screen a new user first sees as a PNG
 * (-Dscreenshot, default target/start.png). It asserts nothing. See README.md for the command.
 */
package com.lanbenia.music.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import android.content.Intent;

import androidx.media3.session.MediaSessionService;

import com.lanbenia.music.MainActivity;
import com.lanbenia.music.PlaybackService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class Start {
    @Test public void start() throws Exception {
        try (PcServer pc = new PcServer(new File(System.getProperty("music", "music")).getAbsoluteFile())) {
            System.out.println("Pairing code: " + pc.pairingCode());
            playbackHost();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(activity.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("screenshot", "target/start.png")).getAbsoluteFile();
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("Screenshot of MainActivity: " + png);
        }
    }

    /**
     * What Android does when the app binds PlaybackService: starts it and hands its binder to
     * bindService (Robolectric hands on none by itself).
     */
    public static ServiceController<PlaybackService> playbackHost() {
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(service.get(), PlaybackService.class.getName());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            bind.getComponent(), service.get().onBind(bind));
        return service;
    }
}
