package com.lanbenia.music;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbenia.music.stubs.PcServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Test data and waits shared by the tests: a small music folder, pairing, and the main looper. */
final class Fixture {
    /** Ann / First Album (a cover; disc 1 songs 1-2, disc 2 song 1), Bob / Second, a playlist. */
    static File music(File root) throws IOException {
        File first = new File(root, "Ann/First Album"), second = new File(root, "Bob/Second");
        first.mkdirs(); second.mkdirs();
        wav(new File(first, "2-01 Gamma.wav"), 3000); wav(new File(first, "02 Beta.wav"), 2000); wav(new File(first, "01 Alpha.wav"), 1000);
        wav(new File(second, "01 Delta.wav"), 4000);
        Files.write(new File(first, "cover.png").toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        Files.write(new File(root, "Road.m3u").toPath(), "#EXTM3U\nBob/Second/01 Delta.wav\nAnn/First Album/02 Beta.wav\n".getBytes(StandardCharsets.UTF_8));
        return root;
    }
    /** A mono 8 kHz 16-bit WAV file with the given number of sample bytes. */
    static void wav(File file, int data) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(header.array()); out.write(new byte[data]); }
    }
    /** Pairs as MainActivity does: the code's url and pin, POST /v1/pair, the token saved. */
    static JSONObject pair(Store store, PcServer pc) throws Exception {
        JSONObject code = new JSONObject(pc.pairingCode());
        JSONObject cfg = new JSONObject().put("url", code.getString("url")).put("pin", code.getString("pin"));
        cfg.put("token", Net.json(cfg, "/v1/pair", new JSONObject().put("code", code.getString("code"))).getString("token"));
        store.config(cfg);
        return cfg;
    }
    static String refresh(Store store) throws Exception { return LibrarySync.refresh(store, (path, body) -> Net.json(store.config(), path, body)); }
    static Track titled(Store store, String title) {
        for (Track t : store.tracks()) if (t.title.equals(title)) return t;
        throw new AssertionError("No song " + title);
    }
    /** Runs the main looper, with the clock, until the condition holds, for at most 20 seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
        }
        fail("Timed out");
    }
    /** The first view of the type whose text contains the given text. */
    static <T extends TextView> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && ((TextView) view).getText().toString().contains(text) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text); if (found != null) return found;
        }
        return null;
    }
}
