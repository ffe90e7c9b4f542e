/*
 * Serves cover files as read-only file descriptors through a content provider, after checking who
 * is calling. Every entry point that reads data first calls authorize. It accepts the app's own
 * uid and the system uid, and otherwise tests each package under the caller's uid against
 * CarHost.verified or, on API 28 and up, the media session manager's media-control check. openFile
 * then limits the URI to a single id segment and resolves it through Store, while the write
 * operations always throw.
 */
package com.lanbenia.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/** Serves cover images read-only to the app itself, the system, a verified
 * Android Auto host and trusted media controllers.
 */
public final class ArtworkProvider extends ContentProvider {
    private void authorize() {
        int caller = Binder.getCallingUid();
        if (caller != android.os.Process.myUid() &&
            caller != android.os.Process.SYSTEM_UID) {
            Context context = getContext();
            PackageManager packages =
                context.getPackageManager();
            // Several packages can share one uid, and one accepted package is enough; a null list
            // falls through to the exception.
            String[] names = packages.getPackagesForUid(caller);
            if (names != null) {
                for (String name : names) {
                    // Because && binds tighter than ||, the version check only guards the
                    // media-session test, and CarHost.verified is tried on every API level.
                    if (CarHost.verified(packages, name, caller) ||
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                        context.getSystemService(MediaSessionManager.class)
                        .isTrustedForMediaControl(
                        new MediaSessionManager.RemoteUserInfo(
                        name, Binder.getCallingPid(), caller))) {
                        return;
                    }
                }
            }
            throw new SecurityException(
                "Artwork is available to approved media controls only");
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException {
        // The caller is checked before the URI is parsed, so a rejected caller gets
        // SecurityException and learns nothing about which URIs exist.
        authorize();
        // Only mode "r", this provider's authority and exactly one path segment pass; for example,
        // a path of covers/abc has two segments and is refused.
        if (!"r".equals(mode) ||
            !"com.lanbenia.music.artwork".equals(uri.getAuthority()) ||
            uri.getPathSegments().size() != 1) {
            throw new FileNotFoundException("Unknown artwork");
        }
        String id = uri.getLastPathSegment();
        // The id must be 1 to 80 letters, digits or hyphens, so slashes and dots never reach
        // Store.
        if (id == null || !id.matches("[a-zA-Z0-9-]{1,80}")) {
            throw new FileNotFoundException("Unknown artwork");
        }
        Store store = new Store(getContext());
        try {
            // An IllegalArgumentException from the lookup is reported with the same
            // FileNotFoundException used for malformed URIs.
            return ParcelFileDescriptor.open(store.cover(store.track(id)),
                ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IllegalArgumentException ignored) {
            throw new FileNotFoundException("Unknown artwork");
        }
    }

    @Override
    public String getType(Uri uri) {
        authorize();
        // Authorized callers get a generic image type, and no file is opened to find it.
        return "image/*";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) {
        authorize();
        // The caller is still authorized here, but no rows are served and null is returned.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes fail for every caller, and authorize is not needed first.
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
        String[] args) {
        throw new UnsupportedOperationException("Read only");
    }
}
