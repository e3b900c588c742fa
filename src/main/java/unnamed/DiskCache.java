package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A plain file cache of downloaded images. Each entry is a file named by the decimal hashCode of
 * its URL, in the "images" folder of the app's cache directory (external when mounted, else
 * internal). Files are written under a temporary name and then renamed, so readers never see a
 * partial file. The folder is trimmed to 20 MiB, oldest entries first.
 */
public class DiskCache {
    /** The folder may hold up to 20 MiB; older entries are deleted beyond that. */
    private static final long MAX_BYTES = 20L * 1024 * 1024;

    public File directory;

    public DiskCache(Context context) {
        File base = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            base = context.getExternalCacheDir();
        }
        if (base == null) {
            base = context.getCacheDir();
        }
        directory = new File(base, "images");
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * Stores the data for the URL, replacing any earlier entry. Failures are logged and leave no
     * entry behind.
     */
    public void store(String url, byte[] data) {
        if (url == null || data == null) {
            return;
        }
        if (!directory.exists() && !directory.mkdirs()) {
            return;
        }

        String key = String.valueOf(url.hashCode());
        File target = new File(directory, key);
        File temp = new File(directory, key + ".tmp" + Thread.currentThread().getId());

        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(data);
            }
            if (!temp.renameTo(target)) {
                target.delete();
                if (!temp.renameTo(target)) {
                    throw new IOException("cannot rename " + temp + " to " + target);
                }
            }
            trim();
        } catch (IOException e) {
            e.printStackTrace();
            temp.delete();
        }
    }

    /** Deletes the least recently modified entries while the folder holds more than MAX_BYTES. */
    private synchronized void trim() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        if (total <= MAX_BYTES) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long diff = a.lastModified() - b.lastModified();
                return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
            }
        });
        for (File file : files) {
            if (total <= MAX_BYTES) {
                break;
            }
            long length = file.length();
            if (file.delete()) {
                total -= length;
            }
        }
    }
}
