/*
 * Tests the OptimoImage module's compress-to-base64 and compress-to-file calls under Robolectric.
 * Setup starts the app, takes the module through JsSide, and writes two 400x200 JPEGs: one with
 * normal EXIF orientation and one whose EXIF says rotate 90. Every module call goes through run,
 * which puts a fresh JsSide.Result in `last` for the call to settle and then returns that result's
 * map. The failing cases expect that map to be null. Output sizes are read by decoding the
 * returned bytes, and output byte counts are compared with single-quality encodings of the
 * landscape image.
 */
package com.melbetor.melbetor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OptimoImageTest {
    private OptimoImage image;
    /**
     * Stored and displayed as 400x200, so boxes and budgets apply to it unturned.
     */
    private File landscape;
    /**
     * Same pixels stored 400x200, but the EXIF turn makes every result portrait: 200x400 unscaled,
     * 50x100 in a 100x100 box.
     */
    private File turned;

    @Before
    public void startApp() throws Exception {
        JsSide js = JsSide.load();
        Robolectric.buildActivity(MainActivity.class).setup();
        image = js.module("OptimoImage");
        landscape = jpeg("landscape.jpg", ExifInterface.ORIENTATION_NORMAL);
        turned = jpeg("turned.jpg", ExifInterface.ORIENTATION_ROTATE_90);
    }

    @Test
    public void compressesAPathAFileUriAndAnHttpUrlToBase64() throws Exception {
        // A 100x100 box keeps the aspect ratio, so 400x200 becomes 100x50. The turned image is
        // 200x400 once the EXIF is applied, so the same box gives 50x100.
        assertEquals("100x50", size(base64(landscape.getPath(), "jpg", 100, 100, 100000, 1, 100)));
        assertEquals("50x100", size(base64(Uri.fromFile(turned).toString(), "jpeg", 100, 100, 100000, 1, 100)));

        // Port 0 lets the system choose a free port, which is read back from getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] served = Files.readAllBytes(turned.toPath());
        server.createContext("/turned.jpg", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(served);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/turned.jpg";
            // A zero box keeps the displayed size, so the served file comes back as 200x400, not
            // as its stored 400x200.
            assertEquals("200x400", size(base64(url, "jpg", 0, 0, -1, 90, 90)));
            // A path the server has no context for must settle the promise with no map, as must a
            // local path that does not exist.
            assertNull(run(() -> image.compressToBase64(url.replace("turned", "missing"), "jpg", 0, 0, -1, 90, 90, last)));
        } finally {
            server.stop(0);
        }
        assertNull(run(() -> image.compressToBase64("/no/such/image.jpg", "jpg", 0, 0, -1, 90, 90, last)));
    }

    @Test
    public void keepsTheSizeWhenAskedAndNeverScalesUp() throws Exception {
        assertEquals("400x200", size(base64(landscape.getPath(), "jpg", 0, 0, -1, 80, 80)));
        assertEquals("200x400", size(base64(turned.getPath(), "jpg", 1000, 1000, -1, 80, 80)));
    }

    @Test
    public void findsTheHighestQualityWithinTheBudgetElseTheSmallest() throws Exception {
        int q1 = size(1);
        int q69 = size(69);
        int q70 = size(70);
        // A budget of exactly q70 bytes must return the quality-70 encoding and one byte less the
        // quality-69 one, so the search returns the highest quality that fits rather than any
        // quality that fits.
        assertEquals(q70, base64Map(landscape.getPath(), "jpg", 0, 0, q70, 1, 100).get("nBytes"));
        assertEquals(q69, base64Map(landscape.getPath(), "jpg", 0, 0, q70 - 1, 1, 100).get("nBytes"));
        // A 1-byte budget fits nothing, so the fallback is the smallest encoding tried, which may
        // not exceed the quality-1 size.
        int none = (int) base64Map(landscape.getPath(), "jpg", 0, 0, 1, 1, 100).get("nBytes");
        assertTrue(none <= q1 && none < q69);
        // Budget -1 can never be met, so the lowest quality in range is used. A minimum of 0 gives
        // the quality-1 size and a range of 150..150 gives the quality-100 size, so out-of-range
        // qualities act as 1 and 100.
        assertEquals(q1, base64Map(landscape.getPath(), "jpg", 0, 0, -1, 0, 150).get("nBytes"));
        assertEquals(size(100), base64Map(landscape.getPath(), "jpg", 0, 0, -1, 150, 150).get("nBytes"));
        // Any other format is WEBP, which Robolectric's encoder writes as PNG: no JPEG either way.
        byte[] webp = Base64.decode((String) base64Map(landscape.getPath(), "png", 0, 0, -1, 80, 80).get("base64"), Base64.DEFAULT);
        // 0xFF is the first byte of every JPEG, as size(byte[]) checks.
        assertNotEquals((byte) 0xFF, webp[0]);
    }

    /** The size of the landscape image encoded once at this quality. */
    private int size(int quality) {
        // With min and max both equal to quality and an unmeetable budget of -1, exactly that one
        // quality is encoded.
        return (int) base64Map(landscape.getPath(), "jpg", 0, 0, -1, quality, quality).get("nBytes");
    }

    @Test
    public void writesTheBytesToAFileDestinationOnly() throws Exception {
        File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.jpg");
        Map<String, Object> written = run(() -> image.compressToFile(Uri.fromFile(dest).toString(), turned.getPath(), "jpg", 100, 100, -1, 80, 80, last));
        assertEquals(dest.getPath(), written.get("path"));
        // nBytes arrives as an Integer and is widened to match File.length's long, so the reported
        // count must equal the bytes on disk.
        assertEquals((long) (int) written.get("nBytes"), dest.length());
        assertEquals("50x100", size(Files.readAllBytes(dest.toPath())));
        assertTrue(run(() -> image.compressToFile(dest.getPath(), landscape.getPath(), "jpg", 0, 0, -1, 80, 80, last)) != null);

        assertNull(run(() -> image.compressToFile("content://media/out.jpg", turned.getPath(), "jpg", 0, 0, -1, 80, 80, last)));
        assertNull(run(() -> image.compressToFile("/no/such/dir/out.jpg", turned.getPath(), "jpg", 0, 0, -1, 80, 80, last)));
    }

    /**
     * Promise handed to the module by the lambdas that run executes; it is replaced before each
     * call, so a lambda must read it only while run is executing it.
     */
    private JsSide.Result last;

    /**
     * The new Result must be stored before call.run(), because the lambda reads `last` when it
     * runs, not when it is created.
     */
    private Map<String, Object> run(Runnable call) {
        last = new JsSide.Result();
        call.run();
        return last.await().map();
    }

    private Map<String, Object> base64Map(String uri, String format, int w, int h, int targetBytes, int minQuality, int maxQuality) {
        return run(() -> image.compressToBase64(uri, format, w, h, targetBytes, minQuality, maxQuality, last));
    }

    private byte[] base64(String uri, String format, int w, int h, int targetBytes, int minQuality, int maxQuality) {
        Map<String, Object> result = base64Map(uri, format, w, h, targetBytes, minQuality, maxQuality);
        // Comparing nBytes with the decoded length shows the count is of the image bytes, not of
        // the base64 text.
        byte[] bytes = Base64.decode((String) result.get("base64"), Base64.DEFAULT);
        assertEquals(bytes.length, result.get("nBytes"));
        return bytes;
    }

    /** The JPEG's width x height as stored. */
    private static String size(byte[] jpeg) {
        // The FF D8 start-of-image marker proves the output is JPEG before it is decoded.
        // BitmapFactory does not apply EXIF, so the size is the stored one.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /** A 400x200 JPEG whose EXIF says how to turn it for display. */
    private static File jpeg(String name, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        // Each pixel gets a colour mixed from its x and y, so neighbouring pixels differ and the
        // encoded size changes with quality.
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, 0xFF000000 | (x * 0x9E3779B1 ^ y * 0x85EBCA6B) & 0xFFFFFF);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The EXIF orientation is written into the already saved JPEG, because Bitmap.compress
        // writes no orientation tag.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }
}
