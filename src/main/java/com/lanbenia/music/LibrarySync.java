/*
 * Reloads the catalog over the given transport, then syncs favorites; a favorites failure returns
 * a notice, whereas a catalog failure is thrown.
 */
package com.lanbenia.music;

import org.json.JSONObject;

final class LibrarySync {
    interface Transport { JSONObject request(String path, JSONObject body) throws Exception; }

    static String refresh(Store store, Transport transport) throws Exception {
        store.catalog(transport.request("/v1/library", null));
        try { store.syncFavorites(transport); return ""; }
        catch (Exception ignored) { return "Library refreshed; favorite changes will retry."; }
    }
}
