/*
 * Answers connectivity checks before a fetch and copies a downloaded file into a storage folder.
 * isNetworkAvailable must run first: it is the only writer of the static manager, and until it has
 * run isVpnActive reports false and isMetered reports true. isProxyActive needs no manager, as it
 * reads only system properties. saveToFolder is independent of the checks and does blocking file
 * I/O.
 */
package network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Network checks before a fetch, and the copy of a downloaded file into one of the game's content
 * folders. The checks without a Context read the ConnectivityManager that isNetworkAvailable last
 * looked up: every caller asks isNetworkAvailable first.
 */
public class NetworkUtils {

    /** The game's content folders under external storage. */
    public static final String[] folderPaths = {
            "games/com.mojang/minecraftWorlds",
            "games/com.mojang/resource_packs",
            "games/com.mojang/behavior_packs",
            "games/com.mojang/skin_packs"
    };

    /**
     * Static, so it is shared by every caller and overwritten on each isNetworkAvailable call.
     */
    private static ConnectivityManager lastManager;

    public static boolean isNetworkAvailable(Context context) {
        lastManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo info = lastManager == null ? null : lastManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Android puts the system's proxy into these properties. */
    public static boolean isProxyActive() {
        String host = System.getProperty("http.proxyHost");
        return host != null && !host.isEmpty();
    }

    public static boolean isVpnActive() {
        if (lastManager == null)
            return false;
        // Only the active network is checked; null capabilities count as no VPN.
        NetworkCapabilities capabilities = lastManager.getNetworkCapabilities(lastManager.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    /** Metered unless the network last looked up is known to be unmetered. */
    public static boolean isMetered() {
        return lastManager == null || lastManager.isActiveNetworkMetered();
    }

    /**
     * Copies the file (a path, a file: or a content: URI) into the given folder of folderPaths under
     * external storage, keeping its name.
     */
    public static void saveToFolder(Activity activity, String folder, Uri file) throws IOException {
        // The copy keeps the source's last path segment as its name. For example, a URI ending in
        // /creature_pack.mcaddon with folder Download lands as creature_pack.mcaddon in Download
        // under external storage.
        File target = new File(new File(Environment.getExternalStorageDirectory(), folder), file.getLastPathSegment());
        // The result of mkdirs is not checked; if the folder cannot be made, Files.copy fails with
        // an IOException instead.
        target.getParentFile().mkdirs();
        // A bare path has no scheme and is read straight from the filesystem. file: and content:
        // URIs go through the ContentResolver, which opens both.
        try (InputStream input = file.getScheme() == null
                ? new FileInputStream(file.getPath())
                : activity.getContentResolver().openInputStream(file)) {
            // REPLACE_EXISTING overwrites an earlier copy with the same name instead of failing.
            // try-with-resources closes the input even when the copy throws.
            Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
