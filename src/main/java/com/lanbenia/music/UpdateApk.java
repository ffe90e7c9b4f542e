package com.lanbenia.music;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Reads the installed app's identity and checks a downloaded package against a signed release. */
final class UpdateApk {
    static PackageInfo installed(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
    }
    static long version(PackageInfo info) { return info.getLongVersionCode(); }

    /** Throws unless the file is the release's bytes and a package that may replace this app. */
    static void verify(Context context, File file, UpdateMetadata.Release release) throws Exception {
        if (file.length() != release.bytes || !release.sha256.equals(UpdatePolicy.hash(Files.readAllBytes(file.toPath()))))
            throw new IOException("The update download could not be verified.");
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive == null || archive.applicationInfo == null) throw new IOException("The update is not an Android package.");
        PackageInfo installed = installed(context);
        UpdatePolicy.archive(archive.packageName, release.versionCode, release.minSdk, release.certificateSha256,
            version(installed), certificate(installed), version(archive), archive.applicationInfo.minSdkVersion,
            certificate(archive), Build.VERSION.SDK_INT);
    }
    /** The SHA-256 of a single signer's certificate, or "" when there is not exactly one. */
    private static String certificate(PackageInfo info) throws Exception {
        if (info.signingInfo == null || info.signingInfo.hasMultipleSigners()) return "";
        Signature[] signers = info.signingInfo.getApkContentsSigners();
        return signers == null || signers.length != 1 ? "" : UpdatePolicy.hash(signers[0].toByteArray());
    }
}
