/*
 * Caches bitmaps by string key in an LruCache sized in kilobytes and, when enabled, as compressed
 * files in a directory under the app cache. getInstance keeps the cache on a retained fragment
 * with no view, so the same instance survives activity recreation, and params passed after the
 * first call are ignored. The caller checks memory first. getBitmapFromDiskCache puts a decoded
 * file into memory, and addBitmapToCache writes to both memory and disk.
 */
package com.brinedor.comlib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Memory and disk bitmap cache; one instance is kept across configuration changes by a retained fragment. */
public class ImageCache {
    public static final String CACHE_DIR_NAME = "images";
    private static final String TAG = "ImageCache";
    private final ImageCacheParams params;
    private final LruCache<String, Bitmap> memCache;

    public static class ImageCacheParams {
        public File diskCacheDir;
        public boolean diskCacheEnabled;
        public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        /**
         * Capacity in KB, the same unit that sizeOf returns; the default 1024 is 1 MB.
         */
        public int memCacheSize = 1024;

        public ImageCacheParams(Context context, String diskCacheDirName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirName);
        }

        /** Memory cache size as a part of the app's heap, in KB. */
        public void setMemCacheSizePercent(float percent) {
            // percent is a fraction, e.g. 0.25 with a 268435456-byte max heap gives 0.25 ×
            // 268435456 / 1024 = 65536 KB.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    public static class RetainFragment extends Fragment {
        ImageCache cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the fragment keeps it, and the cache it holds, while the activity is
            // recreated.
            setRetainInstance(true);
        }
    }

    public static ImageCache getInstance(FragmentManager fm, ImageCacheParams params) {
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RetainFragment();
            fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        // A cache is built only when the fragment holds none yet, which is the only time params is
        // used.
        if (fragment.cache == null) {
            fragment.cache = new ImageCache(params);
        }
        return fragment.cache;
    }

    private ImageCache(ImageCacheParams params) {
        this.params = params;
        memCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entries are weighed in KB, so eviction follows the total bitmap memory rather
                // than the count, e.g. a 1000x1000 ARGB_8888 bitmap weighs 3906.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return memCache.get(key);
    }

    public Bitmap getBitmapFromDiskCache(String key) {
        File file = diskFile(key);
        // Returns null when disk caching is off, when the file is absent or when decoding fails.
        Bitmap bmp = params.diskCacheEnabled && file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bmp != null) {
            memCache.put(key, bmp);
        }
        return bmp;
    }

    public void addBitmapToCache(String key, Bitmap bmp) {
        memCache.put(key, bmp);
        if (params.diskCacheEnabled) {
            params.diskCacheDir.mkdirs();
            // On a write failure the stack trace is printed and the memory copy stays in the
            // cache.
            try (OutputStream out = new FileOutputStream(diskFile(key))) {
                bmp.compress(params.compressFormat, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private File diskFile(String key) {
        // The file name is the key's hash in hex, e.g. a hash of 255 gives "ff".
        return new File(params.diskCacheDir, Integer.toHexString(key.hashCode()));
    }
}
