/*
 * Robolectric tests of shared helpers. They check that ImageSaveManager refuses a second save
 * while busy and calls back on the main thread. They check sampled decoding and blur in
 * BitmapUtils, every filter type from GPUImageBeautyFilterFactory, FontDownloadManager against a
 * local ContentServer, and the decode limits of ImageCropTask. Callbacks record into lists, and
 * the private await pumps the main looper until enough results have arrived.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;

import com.brinedor.fotoproedit.activity.ProEditZongYiActivityTest;
import com.brinedor.selfieplus.application.VideoStickerCamApplication;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    /**
     * Callback log. Success entries end with whether they ran on the main looper.
     */
    private final List<String> calls = new ArrayList<>();

    private ImageSaveManager.SaveCallback record(final String tag) {
        return new ImageSaveManager.SaveCallback() {
            public void onSaveSuccess() { calls.add(tag + " ok " + (Looper.myLooper() == Looper.getMainLooper())); }
            public void onSaveFailed() { calls.add(tag + " failed"); }
        };
    }

    /** Runs the main looper until done holds, for at most about 5 s. */
    private static void await(BooleanSupplier done) throws Exception {
        // Unlike the activity test's helper, this one does not fail on timeout; each test asserts
        // afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void secondSaveWhileBusyIsRefusedAndFirstBecomesCurrent() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        ImageSaveManager m = ImageSaveManager.getInstance();
        // The worker clears busy under the manager's monitor, so the first save can't end in between.
        synchronized (m) {
            assertTrue(m.saveImage(bmp, record("first")));
            assertFalse(m.isIdle());
            // The first save still holds the manager busy, so the second call returns false at
            // once.
            assertFalse(m.saveImage(bmp, record("second")));
        }
        await(() -> calls.size() >= 2);
        assertTrue(calls.contains("second failed"));
        // The second save reports failure; the first succeeds, and its callback runs on the main
        // thread.
        assertTrue(calls.contains("first ok true"));
        assertTrue(m.isIdle());
        assertSame(bmp, m.getCurrentBitmap());
        File dir = VideoStickerCamApplication.appContext.getFilesDir();
        File[] jpegs = dir.listFiles((d, name) -> name.endsWith(".jpg"));
        // If the files directory holds no jpg, the save went to the public Pictures folder
        // instead.
        if (jpegs == null || jpegs.length == 0) jpegs = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "Face Swap Stickers").listFiles();
        byte[] jpeg = java.nio.file.Files.readAllBytes(jpegs[0].toPath());
        // The saved JPEG keeps the full 400 px width.
        assertEquals(400, android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void sampledDecodeStaysWithinLimitAndBlurSmooths() throws Exception {
        Bitmap big = Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        big.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // A 3000x1000 image with a 1280 limit: the width becomes 1280, and the height should be
        // about 1000*1280/3000 = 427, so 420 allows for rounding.
        Bitmap b = BitmapUtils.decodeSampledBitmap(out.toByteArray(), out.toByteArray(), 1280, 1280);
        assertEquals(1280, b.getWidth());
        assertTrue(b.getHeight() <= 1280 && b.getHeight() >= 420);

        Bitmap half = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The left 20 columns are white; the right half keeps createBitmap's zeroed pixels, which
        // have red 0.
        for (int x = 0; x < 20; x++) for (int y = 0; y < 40; y++) half.setPixel(x, y, Color.WHITE);
        Bitmap blurred = BitmapUtils.blur(half, 5);
        assertEquals(40, blurred.getWidth());
        int edge = Color.red(blurred.getPixel(20, 20));
        // With radius 5, the seam pixel at x=20 mixes both sides and so lands between the
        // extremes.
        assertTrue("edge " + edge, edge > 20 && edge < 235);
        assertEquals(255, Color.red(blurred.getPixel(0, 5)));
        // x=0 and x=39 lie more than the radius away from the seam, so they keep their pure
        // values.
        assertEquals(0, Color.red(blurred.getPixel(39, 5)));
    }

    @Test
    public void everyFilterTypeGivesItsOwnPixelsAndLevelZeroKeepsThem() {
        Bitmap src = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.rgb(120, 160, 90));
        GPUImage gpu = new GPUImage(VideoStickerCamApplication.appContext);
        Set<Integer> seen = new HashSet<>();
        for (GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE t : GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.values()) {
            ImageFilter f = GPUImageBeautyFilterFactory.createFilter(VideoStickerCamApplication.appContext, t);
            gpu.setFilter(f);
            int px = gpu.getBitmapWithFilterApplied(src).getPixel(4, 4);
            assertNotEquals(t.name(), src.getPixel(4, 4), px);
            // Each filter type must give a pixel that differs from the source and from every other
            // type's.
            assertTrue(t.name(), seen.add(px));
            f.setIntensity(0f);
            // Intensity 0 must give back the source pixel exactly.
            assertEquals(src.getPixel(4, 4), gpu.getBitmapWithFilterApplied(src).getPixel(4, 4));
        }
    }

    @Test
    public void fontDownloadsFromContentServerAndFailsForMissingFile() throws Exception {
        HttpServer server = ContentServer.start(0);
        ProEditZongYiActivityTest.pointAppAt(server.getAddress().getPort());
        try {
            final List<Object> got = new ArrayList<>();
            FontDownloadManager fdm = FontDownloadManager.getInstance(VideoStickerCamApplication.appContext);
            fdm.setDownloadCallback(new FontDownloadManager.DownloadCallback() {
                public void onDownloadSuccess(Typeface typeface) { got.add(typeface); }
                public void onDownloadFailed() { got.add("failed"); }
            });
            FontInfo arvo = new FontInfo("Arvo", "Arvo-Regular.ttf", "40K", true, false);
            // Both downloads share one callback, and their finishing order is not assumed.
            fdm.download(arvo, true);
            fdm.download(new FontInfo("None", "missing.ttf", "1K", true, false), true);
            await(() -> got.size() >= 2);
            assertTrue(got.toString(), got.contains("failed"));
            assertTrue(got.toString(), got.get(0) instanceof Typeface || got.get(1) instanceof Typeface);
            // The downloaded file has the same length as the stub served from stubs/server/fonts.
            assertEquals(new File("stubs/server/fonts/Arvo-Regular.ttf").length(), FontDownloadManager.getFontFile(VideoStickerCamApplication.appContext, arvo).length());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cropTaskDecodesWithinMaxAndGivesNullForBadUri() throws Exception {
        File f = new File(VideoStickerCamApplication.appContext.getCacheDir(), "in.jpg");
        Bitmap src = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) { src.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        ArrayList<android.net.Uri> uris = new ArrayList<>();
        uris.add(android.net.Uri.fromFile(f));
        uris.add(android.net.Uri.fromFile(new File(f.getParent(), "none.jpg")));
        final List<Bitmap> result = new ArrayList<>();
        ImageCropTask task = new ImageCropTask();
        task.setCropCallback(new ImageCropTask.CropCallback() {
            public void StartProcessing(int requestCode) { }
            public void DidProcessed(ArrayList<Bitmap> bitmaps, int requestCode) { result.addAll(bitmaps); }
        });
        task.setUris(uris);
        task.setMaxResolution(960);
        // One file is real; the other Uri points to a missing file.
        task.execute(uris);
        await(() -> !result.isEmpty());
        assertEquals(960, result.get(0).getWidth());
        // 2000x1500 capped at 960 scales by 0.48 to 960x720.
        assertEquals(720, result.get(0).getHeight());
        // The missing file gives null in its own slot, so the results keep the input order.
        assertNull(result.get(1));
    }
}
