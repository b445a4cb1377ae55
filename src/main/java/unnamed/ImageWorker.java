/*
 * Shows the picture for a URL in an ImageView. It checks the memory cache on the calling thread,
 * then the disk cache and finally the network on a pool of two threads, and posts the result back
 * to the main thread. The view's tag holds the URL it last asked for, so a late result for a view
 * that has since been reused is dropped. addImageCache must be called before loadImage.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.brinedor.comlib.util.ImageCache;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads pictures by URL into image views in the background, through an ImageCache. */
public class ImageWorker {
    private final int imageSize;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private ImageCache imageCache;

    public ImageWorker(Context ctx, int imageSize) {
        this.imageSize = imageSize;
    }

    public void addImageCache(FragmentManager fm, ImageCache.ImageCacheParams params) {
        imageCache = ImageCache.getInstance(fm, params);
    }

    public void loadImage(final String url, final ImageView imageView) {
        imageView.setTag(url);
        Bitmap cached = imageCache.getBitmapFromMemCache(url);
        // The cached value is set even when it is null, which clears whatever the reused view
        // showed before.
        imageView.setImageBitmap(cached);
        if (cached != null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = imageCache.getBitmapFromDiskCache(url);
                if (bmp == null) {
                    bmp = download(url);
                    if (bmp != null) {
                        // Only network results are added. A failed download is not cached, so the
                        // next request tries again.
                        imageCache.addBitmapToCache(url, bmp);
                    }
                }
                final Bitmap result = bmp;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the view keeps the empty image set earlier.
                        if (result != null && url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(result);
                        }
                    }
                });
            }
        });
    }

    /** The picture at url, scaled down to at most imageSize wide; null when it cannot be had. */
    private Bitmap download(String url) {
        try (InputStream in = new URL(url).openStream()) {
            Bitmap bmp = BitmapFactory.decodeStream(in);
            if (bmp != null && bmp.getWidth() > imageSize) {
                // The height keeps the aspect ratio using integer maths: 2000x1500 at imageSize
                // 500 becomes 500x375. Pictures no wider than imageSize are kept as they are.
                bmp = Bitmap.createScaledBitmap(bmp, imageSize, bmp.getHeight() * imageSize / bmp.getWidth(), true);
            }
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }
}
