package com.eltevio.radio.mobile.android.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.b.a.b.e.b_2;
import com.b.a.b.f.a_2;
import com.b.a.b.f.c;
import com.eltevio.maradio.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a process-wide bitmap cache keyed by the exact uri string.
 */
public class ImageHelper {

    /**
     * Nothing here removes entries, so every loaded bitmap stays referenced for the life of the
     * process.
     */
    private static final Map<String, Bitmap> bitmapCache = new HashMap<>();
    private static c_2 displayOptions = new c_2.a_2()
            .a(R.drawable.img_headphone)
            .b(R.drawable.img_headphone)
            .c(R.drawable.img_headphone)
            .a(false).b(true).a();

    private static a_2 loadingListener = new c() {

        @Override
        public void a(String imageUri, View view, Bitmap loadedImage) {
            // The superclass call runs first so its behaviour is kept before the result is cached.
            super.a(imageUri, view, loadedImage);
            // Save all loaded images to the cache
            bitmapCache.put(imageUri, loadedImage);
        }
    };

    public static void display(String uri, ImageView imageView) {
        // A hit sets the bitmap directly and never calls d_2. A different spelling of the same uri
        // is a miss.
        if(bitmapCache.containsKey(uri)) {
            // Use cached image if any
            imageView.setImageBitmap(bitmapCache.get(uri));
        } else {
            // Load the image; the listener stores it in the cache
            b_2 aware = new b_2(imageView, false);
            d_2.a().a(uri, aware, displayOptions, loadingListener);
        }
    }
}
