/*
 * Fetches and decodes the image at the first URL on the worker thread, then hands a non-null
 * bitmap to the activity's UI thread for the view.
 */
package ru.elratec;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads one picture in the background and shows it in the given view; a failed load leaves the
 * view as it is.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageView image;
    private final Activity activity;

    public DownloadImageTask(ImageView image, Activity activity) {
        this.image = image;
        this.activity = activity;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try (InputStream in = new URL(urls[0]).openStream()) {
            final Bitmap bitmap = BitmapFactory.decodeStream(in);
            // Views may only be changed on the main thread, hence runOnUiThread; a stream that
            // does not decode gives null, and the view is left alone.
            if (bitmap != null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    image.setImageBitmap(bitmap);
                }
            });
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
