/*
 * Decides whether a calling package is the car host named by PACKAGE and is signed with one of the
 * certificates in RELEASE. verified first ties the package name to the calling uid and then
 * compares signing certificates. On API 28 and up it asks PackageManager.hasSigningCertificate
 * with SHA-256 input, and below that it hashes the single reported signature itself.
 */
package com.lanbenia.music;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

/** Verifies that a caller is the Android Auto host package, signed with one
 * of the known release certificates.
 */
final class CarHost {
    static final String PACKAGE = "com.google.android.projection.gearhead";

    // SHA-256 digests of the accepted signing certificates.
    private static final String[] RELEASE = {
        "fdb00c43dbde8b51cb312aa81d3b5fa17713adb94b28f598d77f8eb89daceedf",
        "1ca8dcc0bed3cbd872d2cb791200c0292ca9975768a82d676b8b424fb65b5295"
    };

    static boolean verified(PackageManager packages, String name, int caller) {
        // Any other package name, or a negative uid, fails at once.
        if (!PACKAGE.equals(name) || caller < 0) {
            return false;
        }
        try {
            // Matching the installed uid to the caller stops a different uid from passing just by
            // giving this package name.
            if (packages.getApplicationInfo(name, 0).uid != caller) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                for (String hex : RELEASE) {
                    // Each pair of hex characters becomes one byte, so a 64-character entry yields
                    // a 32-byte digest.
                    byte[] digest = new byte[hex.length() / 2];
                    for (int i = 0; i < digest.length; i += 1) {
                        digest[i] = (byte) Integer.parseInt(
                            hex.substring(i * 2, i * 2 + 2), 16);
                    }
                    if (packages.hasSigningCertificate(name, digest,
                        PackageManager.CERT_INPUT_SHA256)) {
                        return true;
                    }
                }
                return false;
            }
            PackageInfo info = packages.getPackageInfo(
                name, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            // Zero or several signatures are refused, rather than checking only one of them.
            if (signatures == null || signatures.length != 1) {
                return false;
            }
            StringBuilder sha256 = new StringBuilder();
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(signatures[0].toByteArray());
            for (byte b : digest) {
                // b & 0xff turns the signed byte into a value from 0 to 255, so each byte prints
                // as exactly two lowercase hex digits, the same form as RELEASE.
                sha256.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            for (String release : RELEASE) {
                // contentEquals compares the String with the builder's characters directly,
                // without building a new string.
                if (release.contentEquals(sha256)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        // Any exception, such as a package that is not installed or SHA-256 being unavailable,
        // also ends here as false.
        return false;
    }
}
