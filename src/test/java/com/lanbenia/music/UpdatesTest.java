/*
 * Covers the update flow in three layers. The first is UpdateManager checking and downloading from
 * an UpdateHost through UpdateTransport. The second is UpdateResultReceiver turning installer
 * results into notices and saved state. The third is the parsing and policy rules of
 * UpdateMetadata and UpdatePolicy, called directly. checked() is the entry point for manager
 * tests: it builds the host, gives the manager a set-up activity and the host's connection opener,
 * brings it to the foreground to start a check, and polls until the state leaves idle and
 * checking. The updates preferences are shared with the receiver and hold the saved session id and
 * results.
 */
package com.lanbenia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.lanbenia.music.stubs.Start;
import com.lanbenia.music.stubs.UpdateHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Checking, downloading and reporting updates against the stand-in host, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * One day in milliseconds, used to build publish and expiry windows.
     */
    private static final long DAY = 86_400_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("updates", 0);
    private UpdateHost host;
    private UpdateManager manager;

    @After public void stop() throws IOException { if (manager != null) manager.close(); if (host != null) host.close(); }

    /** An activity's manager, brought to the foreground, after its first check against the host. */
    private UpdateManager checked(String version, long code, boolean tampered) throws Exception {
        // The served package bytes are plain text, so no download can pass verification. Setting
        // tampered makes the host serve a feed whose signature fails.
        host = new UpdateHost(version, code, "not a signed package".getBytes(StandardCharsets.UTF_8), UpdatePolicy.CERTIFICATE, tampered);
        // The manager gets a no-op callback and a transport that opens its connections through the
        // host.
        manager = new UpdateManager(Robolectric.buildActivity(Activity.class).setup().get(), () -> {}, new UpdateTransport(host::open));
        manager.foreground(true);
        // The check finishes asynchronously; any state past idle and checking ends the wait.
        Fixture.await(() -> !"idle".equals(manager.state) && !"checking".equals(manager.state));
        return manager;
    }

    @Test public void aNewerReleaseWaitsForWifiThenIsRefusedAtVerification() throws Exception {
        // Version code 2 is offered as newer, but by default the download holds until Wi-Fi is
        // available.
        assertEquals("Version 1.0.1 is available · waiting for Wi-Fi", checked("1.0.1", 2, false).message);
        manager.preference("mobileDownloads", true);
        // Allowing mobile data starts the download; the wait ends when the state is back to
        // available with a Download message.
        Fixture.await(() -> "available".equals(manager.state) && manager.message.startsWith("Download"));
        assertEquals("Download interrupted or unverified. Tap to retry.", manager.message);
        // The two requests are the feed and the package, and the refused download leaves the
        // update directory empty.
        assertEquals(2, host.requests());
        assertEquals(0, UpdateManager.directory(app).list().length);
    }

    @Test public void aReleaseNotNewerIsCurrent() throws Exception {
        assertEquals("You’re up to date", checked("1.0.0", 1, false).message);
    }

    @Test public void aFeedWhoseSignatureFailsIsAnError() throws Exception {
        // A feed that fails its signature check ends in the error state with the connection
        // message.
        assertEquals("Couldn’t check for updates. Try again when connected.", checked("1.0.1", 2, true).message);
        assertEquals("error", manager.state);
    }

    @Test public void theResultOfTheSavedSessionIsReportedAndOthersIgnored() {
        // Notifications are posted only once this runtime permission is granted.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Session 7 is the one saved as the app's own, along with the version being installed.
        prefs.edit().putInt("session", 7).putString("installVersion", "1.0.1").commit();
        // A result for session 8 must change nothing: no notice is posted and no result is saved.
        installerResult(8);
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(notices).getAllNotifications().size());
        assertNull(prefs.getString("result", null));
        // The matching result posts a notice, records the installed version, allows resumption and
        // clears the saved session, so the default -1 comes back.
        installerResult(7);
        Notification notice = shadowOf(notices).getAllNotifications().get(0);
        assertEquals("Jester Music is updated", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Updated to 1.0.1", prefs.getString("result", ""));
        assertTrue(prefs.getBoolean("resumeAllowed", false));
        assertEquals(-1, prefs.getInt("session", -1));
    }

    /** Sends a successful result for the session as the installer's PendingIntent does. */
    private void installerResult(int session) {
        app.sendBroadcast(new Intent("com.lanbenia.music.UPDATE_RESULT").setClass(app, UpdateResultReceiver.class)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // The broadcast is delivered on the main looper, so the looper has to be idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void aPendingConfirmationOpensOnTheVisibleScreenElseAsANotice() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // While MainActivity is resumed, the confirmation intent is started from it; once the
        // activity is paused, the same result becomes a notice instead.
        ServiceController<PlaybackService> playback = Start.playbackHost();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        prefs.edit().putInt("session", 3).commit();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Intent pending = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, 3)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm);
        new UpdateResultReceiver().onReceive(app, pending);
        assertEquals(confirm.getAction(), shadowOf(screen.get()).getNextStartedActivity().getAction());
        screen.pause();
        new UpdateResultReceiver().onReceive(app, pending);
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Confirm your Jester Music update", notice.extras.getString(Notification.EXTRA_TITLE));
        screen.destroy(); playback.destroy();
    }

    /**
     * A release that is valid at now: published an hour earlier, expiring in 30 days, with minSdk
     * 26, and a sha256 of 64 a's that the transport test expects not to match.
     */
    private static JSONObject payload(long now) throws Exception {
        return new JSONObject().put("packageName", "com.lanbenia.music").put("versionCode", 2).put("versionName", "1.0.1").put("minSdk", 26)
            .put("apkUrl", "https://www.music-updates.example/downloads/files/JesterMusic-1.0.1.apk").put("bytes", 3)
            .put("sha256", "a".repeat(64)).put("certificateSha256", UpdatePolicy.CERTIFICATE)
            .put("publishedAt", Instant.ofEpochMilli(now - 3_600_000).toString()).put("expiresAt", Instant.ofEpochMilli(now + 30 * DAY).toString());
    }
    private static String parseError(String envelope, PublicKey key, long now) {
        // Parses with 35 as the last argument and returns the message of whatever the parse
        // throws.
        return assertThrows(Exception.class, () -> UpdateMetadata.parse(envelope.getBytes(StandardCharsets.UTF_8), key, now, 35)).getMessage();
    }

    @Test public void metadataTakesOnlySignedFieldsOfTheRightKind() throws Exception {
        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        // The public key comes from the PEM in the app's raw resources; it is the key the
        // envelopes made by UpdateHost.sign are checked against.
        app.getResources().openRawResource(R.raw.update_signing_public).transferTo(pem);
        PublicKey key = UpdatePolicy.publicKey(pem.toString("US-ASCII"));
        long now = System.currentTimeMillis();
        assertEquals("1.0.1", UpdateMetadata.parse(UpdateHost.sign(payload(now).toString(), false).getBytes(StandardCharsets.UTF_8), key, now, 35).versionName);
        // Each case here changes one thing: an unknown field, versionCode as a string, versionName
        // as a number, minSdk under 26, notes over 2000 characters, and minSdk 36, above the 35
        // passed in.
        assertEquals("Unsupported update metadata.", parseError(UpdateHost.sign(payload(now).put("extra", 1).toString(), false), key, now));
        assertEquals("Invalid update number.", parseError(UpdateHost.sign(payload(now).put("versionCode", "2").toString(), false), key, now));
        assertEquals("Invalid update field.", parseError(UpdateHost.sign(payload(now).put("versionName", 101).toString(), false), key, now));
        assertEquals("Invalid minimum Android version.", parseError(UpdateHost.sign(payload(now).put("minSdk", 25).toString(), false), key, now));
        assertEquals("The update notes are too long.", parseError(UpdateHost.sign(payload(now).put("releaseNotes", "n".repeat(2001)).toString(), false), key, now));
        assertEquals("This update is invalid or incompatible with this phone.", parseError(UpdateHost.sign(payload(now).put("minSdk", 36).toString(), false), key, now));
        String envelope = UpdateHost.sign(payload(now).toString(), false);
        // These cases alter the envelope rather than the signed payload. An unknown schema is
        // reported as an unrecognized key, a flipped signature fails, and 16 KiB of padding makes
        // the feed too large.
        assertEquals("The update signing key is not recognized.", parseError(new JSONObject(envelope).put("schema", 2).toString(), key, now));
        assertEquals("The update signature could not be verified.", parseError(UpdateHost.sign(payload(now).toString(), true), key, now));
        assertEquals("The update feed is too large.", parseError(new JSONObject(envelope).put("pad", "p".repeat(16 * 1024)).toString(), key, now));
    }

    @Test public void releasesKeepToTheUpdateHostAndTheirTimeWindow() {
        // Each refused address breaks one rule: plain http, another host, another port, a query
        // string, or a different path.
        for (String url : new String[] {"http://www.music-updates.example/downloads/files/JesterMusic-1.0.1.apk",
            "https://evil.example/downloads/files/JesterMusic-1.0.1.apk", "https://www.music-updates.example:444/downloads/files/JesterMusic-1.0.1.apk",
            "https://www.music-updates.example/downloads/files/JesterMusic-1.0.1.apk?x=1", "https://www.music-updates.example/downloads/JesterMusic-1.0.1.apk"})
            assertEquals(url, "The update download address is not allowed.", assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.apkUri(url)).getMessage());
        String apk = "https://www.music-updates.example/downloads/files/JesterMusic-1.0.1.apk", sha = "a".repeat(64), c = UpdatePolicy.CERTIFICATE;
        long now = System.currentTimeMillis();
        // A release valid from a day ago to a day ahead passes without an exception.
        UpdatePolicy.release("com.lanbenia.music", 2, "1.0.1", 26, apk, 3, sha, c, at(now - DAY), at(now + DAY), now, 35);
        // versionName 1.0.2 is refused because the file in the download address is named for
        // 1.0.1.
        assertEquals("The update version does not match its download.", assertThrows(IllegalArgumentException.class,
            () -> UpdatePolicy.release("com.lanbenia.music", 2, "1.0.2", 26, apk, 3, sha, c, at(now - DAY), at(now + DAY), now, 35)).getMessage());
        // The refused windows are: one starting in two days, one that ended yesterday, a
        // zero-length one a day ago, and 400 days around now. The last shows that a window
        // containing now is still refused when it is that long.
        long[][] windows = {{now + 2 * DAY, now + 3 * DAY}, {now - 2 * DAY, now - DAY}, {now - DAY, now - DAY}, {now - 200 * DAY, now + 200 * DAY}};
        for (long[] w : windows)
            assertEquals("The update feed expired or the phone's clock needs correcting.", assertThrows(IllegalArgumentException.class,
                () -> UpdatePolicy.release("com.lanbenia.music", 2, "1.0.1", 26, apk, 3, sha, c, at(w[0]), at(w[1]), now, 35)).getMessage());
    }
    private static String at(long millis) { return Instant.ofEpochMilli(millis).toString(); }

    @Test public void transportRefusesAPackageOfAnotherSizeOrHash() throws Exception {
        byte[] apk = "package bytes".getBytes(StandardCharsets.UTF_8);
        host = new UpdateHost("1.0.1", 2, apk, UpdatePolicy.CERTIFICATE, false);
        UpdateTransport transport = new UpdateTransport(host::open);
        long now = System.currentTimeMillis();
        // A Release is built straight from a payload here; this one claims one byte more than the
        // host serves.
        UpdateMetadata.Release longer = new UpdateMetadata.Release(payload(now).put("bytes", apk.length + 1), "");
        assertEquals("The update size does not match its signed description.", assertThrows(IOException.class,
            () -> transport.apk(longer, new ByteArrayOutputStream(), () -> false)).getMessage());
        // The size is right, but the 64 a's are not the package's hash.
        UpdateMetadata.Release otherHash = new UpdateMetadata.Release(payload(now).put("bytes", apk.length), "");
        assertEquals("The update download could not be verified.", assertThrows(IOException.class,
            () -> transport.apk(otherHash, new ByteArrayOutputStream(), () -> false)).getMessage());
        // With size and hash both matching, the package is written to out unchanged.
        UpdateMetadata.Release same = new UpdateMetadata.Release(payload(now).put("bytes", apk.length).put("sha256", UpdatePolicy.hash(apk)), "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transport.apk(same, out, () -> false);
        assertEquals("package bytes", out.toString("UTF-8"));
        // A pause check that returns true aborts the transfer with the paused message.
        assertEquals("Update operation paused.", assertThrows(IOException.class, () -> transport.apk(same, out, () -> true)).getMessage());
    }
}
