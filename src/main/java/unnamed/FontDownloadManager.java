/*
 * A lazily created singleton keeps the application context and one callback. Each download call
 * starts a new thread that fetches the file when needed, builds a Typeface from it and posts the
 * outcome to the main looper. The callback is captured when download is called, so setting a new
 * one later does not redirect a download already running. The file is first written as ".part" and
 * then renamed, so an isFile check on the final name never sees a partly written file.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a font file from the content server (AppConfig's base URL + "fonts/" + fileName) into
 * the app's files folder, makes a Typeface of it and reports on the main thread.
 */
public class FontDownloadManager {
    public interface DownloadCallback {
        void onDownloadSuccess(Typeface typeface);

        void onDownloadFailed();
    }

    private static FontDownloadManager instance;
    private Context context;
    private DownloadCallback downloadCallback;

    private FontDownloadManager(Context ctx) {
        // Keeps the application context rather than the one passed in, so an Activity passed here
        // is not held beyond its lifetime.
        context = ctx.getApplicationContext();
    }

    public static synchronized FontDownloadManager getInstance(Context ctx) {
        if (instance == null) instance = new FontDownloadManager(ctx);
        else instance.context = ctx.getApplicationContext();
        return instance;
    }

    /**
     * There is one slot, so a second caller's callback replaces the first.
     */
    public void setDownloadCallback(DownloadCallback cb) {
        downloadCallback = cb;
    }

    /** Where a downloaded font is kept. */
    public static File getFontFile(Context ctx, FontInfo info) {
        // The path depends only on the files folder and fileName, so FontCacheManager finds the
        // same file.
        return new File(new File(ctx.getFilesDir(), "fonts"), info.fileName);
    }

    /** Downloads info's file; with force false a file already on disk is used as it is. */
    public void download(final FontInfo info, final boolean force) {
        // Copied now, so the callback set at call time gets this download's result.
        final DownloadCallback cb = downloadCallback;
        new Thread(new Runnable() {
            public void run() {
                Typeface tf = null;
                try {
                    File file = getFontFile(context, info);
                    // With force true the file is fetched again even when it is already present.
                    if (force || !file.isFile()) fetch(AppConfig.contentUrl("fonts/" + info.fileName), file);
                    // Any failure, in the fetch or in building the Typeface, leaves tf null and is
                    // logged; the callback then gets onDownloadFailed.
                    tf = Typeface.createFromFile(file);
                } catch (Exception e) {
                    Log.e("FontDownloadManager", "font download failed: " + info.fileName, e);
                }
                final Typeface result = tf;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // With no callback set the result is dropped, although the downloaded file
                        // stays on disk.
                        if (cb == null) return;
                        if (result != null) cb.onDownloadSuccess(result);
                        else cb.onDownloadFailed();
                    }
                });
            }
        }).start();
    }

    private static void fetch(String url, File file) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts are in milliseconds: 10 s to connect and 20 s for each read.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        try {
            // Only 200 is accepted; any other code, including other 2xx codes, fails the download.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new java.io.IOException("HTTP " + conn.getResponseCode() + " " + url);
            file.getParentFile().mkdirs();
            File tmp = new File(file.getPath() + ".part");
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                // read blocks until at least one byte arrives and returns -1 at the end of the
                // stream, so this loop stops only at the end.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            // The rename happens after try-with-resources has closed the output, so the file that
            // is kept is complete.
            if (!tmp.renameTo(file)) throw new java.io.IOException("cannot keep " + file);
        } finally {
            // disconnect runs on every path, including the early failure on a bad status.
            conn.disconnect();
        }
    }
}
