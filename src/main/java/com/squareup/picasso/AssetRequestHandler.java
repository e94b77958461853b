/*
 * Lets Picasso load images bundled as app assets. canHandleRequest accepts file URIs whose first
 * path segment is android_asset, and load opens the rest of the path through the AssetManager as
 * an Okio source reported as loaded from disk.
 */
package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

import okio.Okio;
import okio.Source;

class AssetRequestHandler extends RequestHandler {
    private static final int ASSET_PREFIX_LENGTH = ("file:///android_asset/").length();

    private final Context context;
    private AssetManager assets;
    private final Object lock = new Object();

    AssetRequestHandler(Context context) {
        this.context = context;
    }

    @Override public boolean canHandleRequest(Request data) {
        Uri uri = data.uri;
        return "file".equals(uri.getScheme())
                && !uri.getPathSegments().isEmpty()
                && "android_asset".equals(uri.getPathSegments().get(0));
    }

    @Override public Result load(Request request, int networkPolicy)
            throws IOException {
        // The AssetManager is fetched on first load; the second null check inside the lock keeps
        // two concurrent first loads from each fetching it.
        if (assets == null) {
            synchronized (lock) {
                if (assets == null) {
                    assets = context.getAssets();
                }
            }
        }

        Source source = Okio.source(assets.open(getFilePath(request)));
        return new Result(source, Picasso.LoadedFrom.DISK);
    }

    static String getFilePath(Request data) {
        return data.uri.toString().substring(ASSET_PREFIX_LENGTH);
    }
}
