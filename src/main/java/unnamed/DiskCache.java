/*
 * Chooses a cache root once, at construction, and writes entries on demand; the images folder is
 * created by store, not by the constructor. Because entries are keyed by hashCode, two URLs with
 * the same hash share one file, and the later store replaces the earlier one.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A plain file cache of downloaded images. Each entry is a file named by the decimal hashCode of
 * its URL, in the "images" folder of the app's cache directory (external when mounted, else
 * internal). Files are written under a temporary name and then renamed, so readers never see a
 * partial file.
 */
public class DiskCache {
    public File directory;

    public DiskCache(Context context) {
        File base = null;
        // External cache is used only while storage is mounted; getExternalCacheDir can still
        // return null, hence the internal fallback.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            base = context.getExternalCacheDir();
        }
        if (base == null) {
            base = context.getCacheDir();
        }
        directory = new File(base, "images");
    }

    /**
     * Stores the data for the URL, replacing any earlier entry. Failures are logged and leave no
     * entry behind.
     */
    public void store(String url, byte[] data) {
        if (url == null || data == null) {
            return;
        }
        // When the folder cannot be made, nothing is stored and nothing is logged.
        if (!directory.exists() && !directory.mkdirs()) {
            return;
        }

        String key = String.valueOf(url.hashCode());
        File target = new File(directory, key);
        // The thread id in the temporary name keeps two threads storing the same URL from writing
        // into one temp file.
        File temp = new File(directory, key + ".tmp" + Thread.currentThread().getId());

        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(data);
            }
            // renameTo may refuse to replace an existing file, so the old entry is deleted and the
            // rename tried once more.
            if (!temp.renameTo(target)) {
                target.delete();
                if (!temp.renameTo(target)) {
                    throw new IOException("cannot rename " + temp + " to " + target);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Removes the partial or unrenamed temp file.
            temp.delete();
        }
    }
}
