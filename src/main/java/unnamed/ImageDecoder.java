/*
 * Turns an image stream or byte array into a Bitmap that fits a given box. decodeStream is the
 * stream entry point: it buffers everything through readStream, turns a read failure into null,
 * and leaves all sizing to decodeBytes. decodeBytes first reads only the dimensions, then works
 * out a target size, decodes with a power-of-two subsample and finally scales down to the exact
 * target. All methods are static and keep no state between calls.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes product images no larger than a maximum size. The bytes are read first, so the bounds
 * and the pixels can both be decoded from the same data. A power-of-two inSampleSize does most of
 * the reduction, and a final scale makes the bitmap fit the maximum exactly.
 */
public final class ImageDecoder {

    private ImageDecoder() {
    }

    /**
     * Reads the stream to its end and decodes it to fit maxWidth x maxHeight. The stream is not
     * closed. Returns null when the stream cannot be read or holds no image.
     */
    public static Bitmap decodeStream(InputStream in, int maxWidth, int maxHeight) {
        byte[] data;
        try {
            data = readStream(in);
        } catch (IOException e) {
            // The trace goes to standard error and decoding is skipped, so a read failure reaches
            // the caller as the same null as undecodable data.
            e.printStackTrace();
            return null;
        }
        return decodeBytes(data, maxWidth, maxHeight);
    }

    /** Reads all remaining bytes of the stream without closing it. */
    public static byte[] readStream(InputStream in) throws IOException {
        // A null stream is reported as IOException, which decodeStream then turns into null.
        if (in == null) {
            throw new IOException("no input stream");
        }
        // The output starts at 16 KiB and grows as needed. Reads are copied through an 8 KiB
        // buffer, and only the count each read returns is written.
        ByteArrayOutputStream out = new ByteArrayOutputStream(16 * 1024);
        byte[] buffer = new byte[8 * 1024];
        int read;
        // read may return fewer bytes than the buffer holds, or even zero, so only -1 ends the
        // loop.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Decodes the bytes to fit maxWidth x maxHeight, keeping the aspect ratio. Smaller images
     * are not enlarged. Returns null for null, empty or undecodable data.
     */
    public static Bitmap decodeBytes(byte[] data, int maxWidth, int maxHeight) {
        if (data == null || data.length == 0) {
            return null;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no pixels are allocated and only outWidth and outHeight are
        // filled. They are left non-positive when the data is not a decodable image, and the next
        // check turns that into null.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }

        double scale = 1.0;
        if (maxWidth > 0 && maxHeight > 0) {
            // A zero or negative maximum on either side leaves the scale at 1.0, so the image
            // keeps its size. Example: 4000x3000 into 800x800 gives min(1.0, min(0.2, 0.267)) =
            // 0.2, so the target is 800x600.
            scale = Math.min(1.0, Math.min((double) maxWidth / width, (double) maxHeight / height));
        }
        // floor keeps the target inside the box. max(1, ...) keeps a very thin image from getting
        // a zero-size side, which createScaledBitmap would reject.
        int targetWidth = Math.max(1, (int) Math.floor(width * scale));
        int targetHeight = Math.max(1, (int) Math.floor(height * scale));

        // The largest power of two that still keeps the decoded image at least as big as the
        // target, so the final scale only ever shrinks.
        int sampleSize = 1;
        // Trace for 4000x3000 with target 800x600: 2000 and 1500 pass, so 2; 1000 and 750 pass, so
        // 4; 500 is below 800 and stops it. sampleSize is 4 and the decode is about 1000x750.
        while (width / (sampleSize * 2) >= targetWidth && height / (sampleSize * 2) >= targetHeight) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // A fresh Options object is used so that inJustDecodeBounds is not carried into the pixel
        // decode.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return null;
        }

        // Continuing the example, the 1000x750 decode is scaled down to 800x600. A decode that is
        // already no larger than the target is returned as it is.
        if (bitmap.getWidth() > targetWidth || bitmap.getHeight() > targetHeight) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
            // createScaledBitmap can return the same object when nothing changes, so the source is
            // recycled only when a new bitmap was made.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }
}
