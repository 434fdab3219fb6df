/*
 * Scroll listener for a RecyclerView that pauses the given ImageLoader while the list is dragged
 * or settling, as chosen by two flags, and resumes it when scrolling goes idle. Every scroll-state
 * change and every scroll offset is then passed on to an optional delegate listener, so callers
 * keep their own scroll handling alongside the pausing.
 */
package com.eltevio.radio.mobile.android.scroll;

import android.support.v7.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageScrollListener extends RecyclerView.OnScrollListener {

    private final RecyclerView.OnScrollListener delegate;

    private ImageLoader imageLoader;

    private final boolean pauseOnDrag;
    private final boolean pauseOnSettle;

    /**
     * @param delegate Your custom {@link RecyclerView.OnScrollListener}.
     *                 May be null.
     */
    public ImageScrollListener(ImageLoader imageLoader, boolean pauseOnDrag, boolean pauseOnSettle,
                               RecyclerView.OnScrollListener delegate) {
        this.imageLoader = imageLoader;
        this.pauseOnDrag = pauseOnDrag;
        this.pauseOnSettle = pauseOnSettle;
        this.delegate = delegate;
    }

    @Override
    public void onScrollStateChanged(RecyclerView view, int scrollState) {
        // Any other state value leaves the loader untouched but is still forwarded to the delegate
        // below.
        switch (scrollState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                // Idle always resumes, whatever the two flags say, so a pause from dragging or
                // settling is always followed by a resume once scrolling stops.
                imageLoader.resume();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                if (pauseOnDrag) {
                    imageLoader.pause();
                }
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                if (pauseOnSettle) {
                    imageLoader.pause();
                }
                break;
        }
        // The loader is paused or resumed before the delegate runs, so the delegate already sees
        // the new loader state.
        if (delegate != null) {
            delegate.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        if (delegate != null) {
            delegate.onScrolled(view, dx, dy);
        }
    }
}
