/*
 * Downsamples, EXIF-orients and re-encodes an image from a local path or a network URL, then hands
 * the bytes to JavaScript as base64 or as a written file. Both bridge methods queue their work on
 * one background thread and share compressToArray. That method loads the image through load and
 * decodeAndResize, then encodes it as JPEG or WEBP, binary-searching the quality when a byte
 * target is given. Failures are logged and resolve the promise with null instead of rejecting it.
 */
package com.melbetor.melbetor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class OptimoImage extends ReactContextBaseJavaModule {
    private static final String TAG = "OptimoImage";
    private static final String KEY_N_BYTES = "nBytes";
    private static final String KEY_BASE64 = "base64";
    private static final String KEY_PATH = "path";

    private final ReactApplicationContext context;
    /**
     * One worker thread, so requests run one at a time in the order they were submitted, off the
     * bridge thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    public OptimoImage(ReactApplicationContext c) {
        super(c);
        context = c;
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Resolves with {nBytes, base64}, or with null if the image cannot be loaded. A 0 for either w
     * or h keeps the source size, and a negative targetBytes encodes once at the clamped
     * minQuality.
     */
    @ReactMethod
    public void compressToBase64(
            final String uri,
            final String format,
            final int w,
            final int h,
            final int targetBytes,
            final int minQuality,
            final int maxQuality,
            final Promise result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream baos = compressToArray(uri, format, w, h, targetBytes, minQuality, maxQuality);
                if (baos == null) {
                    result.resolve(null);
                    return;
                }

                WritableMap item = Arguments.createMap();
                item.putInt(KEY_N_BYTES, baos.size());
                // DEFAULT flags wrap the base64 text into lines, and nBytes is the size of the raw
                // encoded bytes.
                item.putString(KEY_BASE64, Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
                result.resolve(item);
            }
        });
    }

    /**
     * Same pipeline, but the bytes go to destFile, which may be a plain path or a file: URI. Any
     * other scheme resolves null before any image work is done.
     */
    @ReactMethod
    public void compressToFile(
            final String destFile,
            final String uri,
            final String format,
            final int w,
            final int h,
            final int targetBytes,
            final int minQuality,
            final int maxQuality,
            final Promise result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Uri dest = Uri.parse(destFile);
                final String scheme = dest.getScheme();
                if (scheme != null && !scheme.equalsIgnoreCase("file")) {
                    Log.d(TAG, "Invalid destination " + destFile);
                    result.resolve(null);
                    return;
                }

                final ByteArrayOutputStream baos = compressToArray(uri, format, w, h, targetBytes, minQuality, maxQuality);
                final String path = dest.getPath();
                final File output = new File(path);
                if (baos == null || !writeFile(output, baos)) {
                    result.resolve(null);
                } else {
                    final WritableMap item = Arguments.createMap();
                    item.putInt(KEY_N_BYTES, baos.size());
                    item.putString(KEY_PATH, path);
                    result.resolve(item);
                }
            }
        });
    }

    /**
     * Returns false after logging when the file cannot be opened or written, and
     * try-with-resources closes the stream either way.
     */
    private boolean writeFile(final File output, final ByteArrayOutputStream baos) {
        try (FileOutputStream fos = new FileOutputStream(output)) {
            baos.writeTo(fos);
            return true;
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage());
            return false;
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Returns null only when loading fails. Otherwise it returns the encoding, which can still
     * exceed targetBytes if even the lowest allowed quality is too large.
     */
    private ByteArrayOutputStream compressToArray(
            final String uri,
            final String format,
            final int w,
            final int h,
            final int targetBytes,
            final int minQuality,
            final int maxQuality) {

        final Bitmap bitmap = load(uri, w, h);
        if (bitmap == null) {
            return null;
        }

        // Only jpg or jpeg, in any letter case, select JPEG; any other string, png included, gives
        // WEBP.
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.WEBP;
        if (format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg")) {
            compressFormat = Bitmap.CompressFormat.JPEG;
        }

        // Clamps the range to 1..100 with max never below min: inputs 0 and 150 give 1..100, while
        // 90 and 50 give 90..90.
        final int min = Math.min(Math.max(1, minQuality), 100);
        final int max = Math.min(Math.max(min, maxQuality), 100);
        final ByteArrayOutputStream baos;
        if (targetBytes >= 0) {
            baos = compressToSize(bitmap, compressFormat, targetBytes, min, max);
        } else {
            baos = new ByteArrayOutputStream();
            bitmap.compress(compressFormat, min, baos);
        }
        return baos;
    }

    /**
     * Keeps the best encoding seen rather than the last one, which takes about seven encodings for
     * the range 1..100. A target of 0 ends with the smallest encoding.
     */
    private ByteArrayOutputStream compressToSize(
            final Bitmap bitmap,
            final Bitmap.CompressFormat compressFormat,
            final int targetBytes,
            final int min,
            final int max) {

        ByteArrayOutputStream bestSoFar = null;
        int minQuality = min, maxQuality = max;
        while (minQuality <= maxQuality) {
            final int trial = (minQuality + maxQuality) / 2; // start with binary search
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(compressFormat, trial, baos);

            if (bestSoFar != null) { // we don't abort search if target was missed
                // The signs put all sizes on one scale: a fit turns negative, so any fit beats any
                // miss, a larger fit beats a smaller one, and a smaller miss beats a larger one.
                // With target 1000 and trials of 1200, 800 and 950, best is 1200, then 800 (-800 <
                // 1200), then 950 (-950 < -800).
                final int current = baos.size() <= targetBytes ? -1 : 1;
                final int best = bestSoFar.size() <= targetBytes ? -1 : 1;
                if (current * baos.size() < best * bestSoFar.size()) {
                    bestSoFar = baos;
                }
            } else {
                bestSoFar = baos;
            }

            if (baos.size() <= targetBytes) {
                minQuality = trial + 1;
            } else {
                maxQuality = trial - 1;
            }
        }

        return bestSoFar;
    }

    /**
     * A null or file: scheme reads the path directly. Anything else is fetched with java.net.URL
     * into a temp file in the cache dir, because decodeAndResize works on a path that it opens
     * more than once.
     */
    private Bitmap load(final String uri, final int w, final int h) {
        try {
            final Uri imageUri = Uri.parse(uri);
            final String scheme = imageUri.getScheme();
            if (scheme == null || scheme.equalsIgnoreCase("file")) {
                // Local file
                final File source = new File(imageUri.getPath());
                if (!source.exists()) {
                    Log.d(TAG, "File: " + imageUri.getPath() + " doesn't exist");
                    return null;
                }
                return decodeAndResize(source.getAbsolutePath(), w, h);
            }

            // Get image from network and decode it
            final URL url = new URL(uri);
            final File cacheDir = this.context.getCacheDir();
            if (cacheDir == null) {
                Log.d(TAG, "Can't open cache dir");
                return null;
            }

            File buffer = null;
            try (InputStream input = url.openStream()) {
                if (input == null) {
                    Log.d(TAG, "Can't open url " + uri);
                    return null;
                }

                buffer = File.createTempFile("tmpimg", null, cacheDir);
                if (buffer == null) {
                    Log.d(TAG, "Failed to create a temp file");
                    return null;
                }

                final BufferedInputStream in = new BufferedInputStream(input);
                try (FileOutputStream os = new FileOutputStream(buffer)) {
                    final BufferedOutputStream out = new BufferedOutputStream(os);

                    final byte[] data = new byte[4096];
                    int count;
                    // Copies in 4096-byte chunks to the end of the stream, then flushes and closes
                    // so the file is complete before decoding.
                    while ((count = in.read(data, 0, 4096)) != -1) {
                        out.write(data, 0, count);
                    }

                    out.flush();
                    out.close();
                }

                return decodeAndResize(buffer.getAbsolutePath(), w, h);
            } finally {
                // Runs after success, after a null result or after an exception, so deletion of
                // the downloaded copy is tried in each case.
                if (buffer != null) {
                    // delete the temp file
                    buffer.delete();
                }
            }
        } catch (MalformedURLException e) {
            // An unknown protocol or a malformed URL ends here, as do network and file errors; all
            // of them return null.
            Log.d(TAG, e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * Falls back to ORIENTATION_NORMAL when the tag is missing or the metadata cannot be read.
     */
    private static int getOrientation(String path) {
        try {
            final ExifInterface reader = new ExifInterface(path);
            return reader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // Nothing to do here
        }
        return ExifInterface.ORIENTATION_NORMAL;
    }

    /**
     * Decodes at a power-of-two sample size, then draws onto a new ARGB_8888 bitmap scaled to fit
     * w x h with the aspect ratio kept and the EXIF orientation applied. w and h are given in
     * displayed orientation.
     */
    private Bitmap decodeAndResize(final String source, int w, int h) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass that fills outWidth and outHeight without allocating pixels, leaving
        // them at or below 0 when the file cannot be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source, options);

        final int orientation = getOrientation(source);
        // EXIF values from TRANSPOSE upward (transpose, rotate 90, transverse, rotate 270) are
        // stored sideways, so width and height are swapped.
        final boolean rotated = orientation >= ExifInterface.ORIENTATION_TRANSPOSE;
        final int inW = options.outWidth, inH = options.outHeight;
        if (inW <= 0 || inH <= 0) {
            Log.d(TAG, "Failed to decode image");
            return null;
        }

        if (w != 0 && h != 0) {
            if (rotated) {
                final int tmp = w;
                w = h;
                h = tmp;
            }
        } else {
            // No target size specified
            w = inW;
            h = inH;
        }

        // Get the reduction factor by power of 2
        int inSampleSize = 1;
        // Doubles while either side is still at least twice the target. For 4000x3000 into
        // 1000x1000, 1000*1*2 <= 4000 gives 2 and 1000*2*2 <= 4000 gives 4. Then 8000 exceeds both
        // sides, so the pixels decode at 1000x750.
        while (w * inSampleSize * 2 <= inW || h * inSampleSize * 2 <= inH) {
            inSampleSize *= 2;
        }

        // Do a reduction and decode the image
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        final Bitmap reduced = BitmapFactory.decodeFile(source, options);
        if (reduced == null) {
            Log.d(TAG, "Failed to decode image");
            return null; // decoding failed
        }

        // Now reduced bitmap is bigger than (w, h); also by up to factor of 2
        int rw = reduced.getWidth(), rh = reduced.getHeight();
        // A bitmap that already fits is returned as is when upright. An oriented one keeps its own
        // size, so the redraw below only applies the transform and never enlarges it.
        if (rw <= w && rh <= h) {
            if (orientation == ExifInterface.ORIENTATION_UNDEFINED || orientation == ExifInterface.ORIENTATION_NORMAL) {
                // return directly since EXIF is not available or not needed
                return reduced;
            }
            // image already fits: draw it unscaled on a canvas of its own size
            w = rw;
            h = rh;
        }

        // Fits the sampled aspect ratio using integer math: width-limited if the derived height
        // fits, otherwise height-limited. For 2000x1500 into 1000x1000, 1000*1500/2000 = 750,
        // giving 1000x750.
        if (w * rh / rw <= h) {
            h = w * rh / rw;
        } else {
            w = h * rw / rh;
        }

        final Matrix matrix = new Matrix();
        matrix.setScale((float) w / rw, (float) h / rh);
        // From here on, w and h are the output canvas size in displayed orientation.
        if (rotated) {
            final int tmp = w;
            w = h;
            h = tmp;
        }

        // Draw bitmap and rotate by EXIF orientation if needed by exchanging w and h
        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        switch (orientation) {
            // Unknown orientation values are drawn like upright ones, with scaling only.
            default:
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
                break;

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                matrix.postTranslate(w, 0);
                break;

            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                matrix.postTranslate(0, h);
                break;

            // Rotating about the origin pushes the image into negative coordinates, so these cases
            // translate it back onto the w x h canvas.
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90.0f);
                matrix.postTranslate(w, 0);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180.0f);
                matrix.postTranslate(w, h);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270.0f);
                matrix.postTranslate(0, h);
                break;

            // Rotating 90 and then mirroring horizontally maps (x, y) to (y, x), which stays on
            // the canvas, so no translate is needed.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90.0f);
                matrix.postScale(-1, 1);
                break;

            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(90.0f);
                matrix.postScale(1, -1);
                matrix.postTranslate(w, h);
                break;
        }

        // filter the bitmap while scaling
        canvas.drawBitmap(reduced, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        // Frees the sampled bitmap's pixels once they are copied onto the output; the sampled
        // bitmap must not be used afterwards.
        reduced.recycle();
        return bitmap;
    }
}
