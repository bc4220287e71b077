/*
 * DisplayImage records each view's latest URL and serves a cached bitmap at once. Otherwise it
 * downloads on three shared threads and posts the bitmap back to the main thread.
 */
package ru.elratec.listview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a cached picture at once, or the stub while the picture loads in the background. A view
 * recycled for another URL in the meantime keeps the newer one.
 */
public class ImageLoader {
    /**
     * The cache is static, so all loaders share it; LruCache counts entries by default, so it
     * keeps the 100 most recently used bitmaps.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<>(100);
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public ImageLoader(Context context) {
    }

    public void DisplayImage(final String url, final ImageView imageView, int stubId) {
        // The URL is recorded before the cache check, so even a cache hit stops an older pending
        // download from being shown in this view.
        views.put(imageView, url);
        Bitmap cached = cache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageResource(stubId);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    return;
                }
                // On failure nothing is cached, so the stub stays and the next DisplayImage for
                // this URL tries again.
                if (bitmap == null) return;
                cache.put(url, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: a recycled row asks for A and then for B. When A finishes
                        // later, the map says B, so A is cached but not shown.
                        if (url.equals(views.get(imageView))) imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }
}
