package com.eltevio.radio.mobile.android.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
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
    private static DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.img_headphone)
            .showImageForEmptyUri(R.drawable.img_headphone)
            .showImageOnFail(R.drawable.img_headphone)
            .cacheInMemory(false).cacheOnDisk(true).build();

    private static ImageLoadingListener loadingListener = new SimpleImageLoadingListener() {

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // The superclass call runs first so its behaviour is kept before the result is cached.
            super.onLoadingComplete(imageUri, view, loadedImage);
            // Save all loaded images to the cache
            bitmapCache.put(imageUri, loadedImage);
        }
    };

    public static void display(String uri, ImageView imageView) {
        // A hit sets the bitmap directly and never calls ImageLoader. A different spelling of the same uri
        // is a miss.
        if(bitmapCache.containsKey(uri)) {
            // Use cached image if any
            imageView.setImageBitmap(bitmapCache.get(uri));
        } else {
            // Load the image; the listener stores it in the cache
            ImageViewAware aware = new ImageViewAware(imageView, false);
            ImageLoader.getInstance().displayImage(uri, aware, displayOptions, loadingListener);
        }
    }
}
