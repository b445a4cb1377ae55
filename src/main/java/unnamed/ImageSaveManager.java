/*
 * Runs saves and loads one at a time on a single worker thread. A busy flag and a generation
 * number control this, and both change only under the instance lock. start claims the flag,
 * numbers the job and queues it. When the job ends, it clears the flag and posts its result only
 * if its number is still current, so cancel silences a running job by bumping the number. Jobs
 * write the shared original and current bitmaps, which are volatile so the main thread sees what
 * the worker stored.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import camera.video.msqrd.face.swap.stickers.R;

/**
 * Holds the original and the current image that the screens hand on, and saves images one at a
 * time, bitmaps on a worker thread. A save asked for while another runs is refused (onSaveFailed, false).
 * Callbacks arrive on the main thread.
 */
public class ImageSaveManager {
    public interface SaveCallback {
        void onSaveSuccess();

        void onSaveFailed();
    }

    private interface Job {
        void run() throws Exception;
    }

    private static ImageSaveManager instance;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile Bitmap originalBitmap, currentBitmap;
    private boolean busy;
    /**
     * Bumped by every start and every cancel. A finished job whose number no longer matches
     * delivers nothing and leaves busy alone.
     */
    private int generation;

    public static synchronized ImageSaveManager getInstance() {
        if (instance == null) instance = new ImageSaveManager();
        return instance;
    }

    public Bitmap getOriginalBitmap() { return originalBitmap; }

    public Bitmap getCurrentBitmap() { return currentBitmap; }

    public synchronized boolean isIdle() { return !busy; }

    /** The pending save's callback is dropped and the manager is idle again. */
    public synchronized void cancel() {
        generation++;
        // The cancelled job may still be running, so a save started now queues behind it on the
        // single worker thread.
        busy = false;
    }

    /** Sets the original image; the current one becomes `current`, or the original when null. */
    public void setImage(Bitmap original, Bitmap current, boolean keepCurrent, Uri source) {
        originalBitmap = original;
        currentBitmap = current != null ? current : original;
    }

    /** Saves bmp as a JPEG in the pictures folder (the app's files folder without external storage); it becomes the current image. */
    public boolean saveImage(final Bitmap bmp, SaveCallback cb) {
        return start(cb, new Job() {
            public void run() throws Exception {
                Context ctx = VideoStickerCamApplication.appContext;
                File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                        ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ctx.getString(R.string.app_name))
                        : ctx.getFilesDir();
                String path = ImageFileWriter.saveBitmap(dir.getPath(), bmp);
                // Set only after the write has succeeded, so a failed save leaves the current
                // image unchanged. The media scan follows so that galleries can list the file.
                currentBitmap = bmp;
                MediaSaver.scanFile(path, ctx);
            }
        });
    }

    /** Writes the camera's JPEG bytes to path at once; false when another save runs or the bytes could not be written. */
    public boolean saveImage(byte[] data, String path, SaveCallback cb) {
        // Only the busy check is locked. The write below runs on the calling thread, and busy is
        // not set while it runs.
        synchronized (this) {
            if (busy) {
                deliver(cb, false);
                return false;
            }
        }
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(data);
        } catch (IOException e) {
            Log.e("ImageSaveManager", "save failed", e);
            deliver(cb, false);
            return false;
        }
        // The callback is posted, so it runs on the main thread after this method has already
        // returned true.
        deliver(cb, true);
        return true;
    }

    /** Writes bmp as a JPEG to path; it is recycled afterwards when asked, else it becomes the current image. */
    public boolean saveBitmap(final Bitmap bmp, final String path, final boolean recycle, SaveCallback cb) {
        return start(cb, new Job() {
            public void run() throws Exception {
                writeJpeg(bmp, new File(path));
                // Because the bitmap is recycled after the write, the caller must not draw bmp
                // once it has asked for recycling.
                if (recycle) bmp.recycle();
                else currentBitmap = bmp;
            }
        });
    }

    /** Loads the image at uri (within AppConfig.getMaxResolution) as the original and current image. */
    public boolean saveImageFromUri(final Context ctx, final Uri uri, SaveCallback cb) {
        return start(cb, new Job() {
            public void run() throws Exception {
                int max = AppConfig.getMaxResolution(-1);
                Bitmap bmp = BitmapUtils.decodeSampledBitmap(ctx.getContentResolver().openInputStream(uri),
                        ctx.getContentResolver().openInputStream(uri), max, max);
                // Both fields point at the same decoded bitmap, so the current image starts as the
                // unedited original.
                originalBitmap = bmp;
                currentBitmap = bmp;
            }
        });
    }

    private static void writeJpeg(Bitmap bmp, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 95, out)) throw new java.io.IOException("compress failed");
        }
    }

    /**
     * When a job is pending, returns false and posts onSaveFailed. Otherwise returns true at once,
     * long before the job's own result arrives.
     */
    private synchronized boolean start(final SaveCallback cb, final Job job) {
        if (busy) {
            deliver(cb, false);
            return false;
        }
        busy = true;
        final int gen = ++generation;
        worker.execute(new Runnable() {
            public void run() {
                boolean ok = false;
                try {
                    job.run();
                    ok = true;
                } catch (Throwable t) {
                    Log.e("ImageSaveManager", "save failed", t);
                }
                synchronized (ImageSaveManager.this) {
                    // A cancelled job returns here without touching busy, since a newer job may
                    // already own the flag.
                    if (gen != generation) return;
                    busy = false;
                }
                deliver(cb, ok);
            }
        });
        return true;
    }

    private static void deliver(final SaveCallback cb, final boolean ok) {
        // Posting through a main-looper Handler means the callback never runs inside the call that
        // caused it, even when that call is made on the main thread.
        if (cb == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (ok) cb.onSaveSuccess();
                else cb.onSaveFailed();
            }
        });
    }
}
