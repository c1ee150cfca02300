package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.asynchttp.AsyncHttpRequest;
import com.garteren.android.asynchttp.AsyncResponseHandler;
import com.garteren.android.asynchttp.AsyncResponseProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Remote image gallery.
 * <p/>
 * <p><i>Loads images asynchronously via HTTP using the AsyncHttp library.
 * Uses HTTP response caching.</i></p>
 */
public class RemoteImageGallery extends PagedHorizontalScrollView {
    /**
     * Decodes image responses into bitmaps.
     */
    private static AsyncResponseProcessor mmResponseProcessor =
            new AsyncResponseProcessor() {
                @Override
                public Object processResponse(AsyncHttpRequest request,
                                              HttpResponse response,
                                              InputStream input,
                                              byte[] cacheForResponse) throws Exception {
                    // A null response skips the status check. Otherwise anything but 200 fails.
                    if (response != null) {
                        int statusCode = response.getStatusLine().getStatusCode();

                        if (statusCode != 200)
                            throw new Exception("HTTP error: " + statusCode);
                    }

                    Bitmap bitmap;

                    // Cached bytes are decoded directly. Otherwise the stream is decoded and
                    // always closed, even when decoding throws.
                    if (cacheForResponse != null) {
                        bitmap = BitmapFactory.decodeByteArray(cacheForResponse,
                                0, cacheForResponse.length);
                    } else {
                        com.garteren.android.map.remote.io.ImageRequest.FlushedInputStream fis =
                                new com.garteren.android.map.remote.io.ImageRequest.FlushedInputStream(input);
                        try {
                            bitmap = BitmapFactory.decodeStream(fis);
                        } finally {
                            IOUtils.closeQuietly(fis);
                        }
                    }

                    // BitmapFactory returns null for undecodable data. That case is turned into a
                    // thrown error rather than a null result.
                    if (bitmap == null)
                        throw new IOException("content is no image");

                    return bitmap;
                }
            };

    /**
     * URL of all images
     */
    private String[] mURLs = null;

    /**
     * All image views (subviews of horizontal scroll view)
     */
    private View[] mViews = null;

    /**
     * Set by {@link #shutdown}; responses arriving afterwards are ignored.
     */
    private boolean mShutdown = false;

    /**
     * All image requests
     */
    private ArrayList<ImageRequest> mRequests = new ArrayList<>();

    /**
     * All decoded images
     */
    private ArrayList<ImageBitmap> mBitmaps = new ArrayList<>();

    /**
     * Construct a {@link RemoteImageGallery} and initialize members.
     *
     * @param context Application context
     * @param attrs   Attrs
     */
    public RemoteImageGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Construct an {@link RemoteImageGallery} using default attributes.
     *
     * @param context Application context
     */
    public RemoteImageGallery(Context context) {
        this(context, null);
    }

    /**
     * Set image URLs and initialize view.
     *
     * @param URLs URLs of images
     */
    public void setURLs(String[] URLs) {
        // URLs can be set only once. A null array is ignored.
        if (mURLs != null)
            throw new IllegalStateException(
                    "URLs can only be set once in RemoteImageGallery");

        if (URLs == null)
            return;

        int count = URLs.length;
        mURLs = URLs;

        // One FIT_CENTER view per URL in the same order, so view i shows mURLs[i].
        mViews = new View[count];

        for (int i = 0; i < count; i++) {
            ImageView view = new ImageView(getContext());

            view.setScaleType(ImageView.ScaleType.FIT_CENTER);

            mViews[i] = view;
        }

        setViews(mViews);
    }

    /**
     * Shows or loads the images of the current and adjacent views and frees
     * all others.
     */
    @Override
    protected void currentPositionChanged() {
        // After shutdown nothing is shown, loaded or freed here.
        if (mShutdown)
            return;

        int currentPosition = getCurrentPosition();

        // set bitmaps immediately (if available), request bitmaps (if not available)

        int count = mViews.length;

        for (int i = 0; i < count; i++) {
            ImageView view = (ImageView) mViews[i];

            Bitmap bitmap = bitmapForPosition(i);

            // Only the current page and its two neighbours show images, so on page 0 that is pages
            // 0 and 1. All other views are cleared, and neighbours without a bitmap are requested.
            if (i < currentPosition - 1 || i > currentPosition + 1 || bitmap == null) {
                view.setImageDrawable(null);

                if (i >= currentPosition - 1 && i <= currentPosition + 1)
                    loadImage(i);
            } else {
                view.setImageBitmap(bitmap);
            }
        }

        // free all bitmaps except the bitmaps of the current and adjacent views

        count = mBitmaps.size();

        for (int i = 0; i < count; i++) {
            ImageBitmap bitmap = mBitmaps.get(i);

            int position = bitmap.getPosition();

            if (position < currentPosition - 1 ||
                    position > currentPosition + 1) {
                bitmap.destroy();

                // Removing while indexing forward: count and i step back so the next entry is not
                // skipped.
                mBitmaps.remove(i);
                count--;
                i--;
            }
        }

        // free all requests except the requests of the current and adjacent views

        count = mRequests.size();

        for (int i = 0; i < count; i++) {
            ImageRequest request = mRequests.get(i);

            int position = request.getPosition();

            if (position < currentPosition - 1 ||
                    position > currentPosition + 1) {
                // Once untracked, a late response finds no index and recycles its bitmap.
                request.abort();

                mRequests.remove(i);
                count--;
                i--;
            }
        }
    }

    /**
     * Get index (in {@link #mRequests}) of request.
     *
     * @param request Request
     * @return Index of request or -1 if not found
     */
    private int indexOfRequest(AsyncHttpRequest request) {
        int count = mRequests.size();

        for (int i = 0; i < count; i++) {
            ImageRequest imageRequest = mRequests.get(i);

            // Matched by identity, because handlers receive the same request object.
            if (imageRequest.getRequest() == request)
                return i;
        }

        return -1;
    }

    /**
     * Get request for position.
     *
     * @param position Position of view
     * @return Request that loads image that belongs to specified position, or
     * <code>null</code> if no image was loaded
     */
    private AsyncHttpRequest requestForPosition(int position) {
        for (ImageRequest request : mRequests) {
            if (request.getPosition() == position)
                return request.getRequest();
        }

        return null;
    }

    /**
     * Get bitmap for position.
     *
     * @param position Position of view
     * @return Bitmap for given position or <code>null</code> if image wasn't
     * loaded
     */
    private Bitmap bitmapForPosition(int position) {
        for (ImageBitmap bitmap : mBitmaps) {
            if (bitmap.getPosition() == position)
                return bitmap.getBitmap();
        }

        return null;
    }

    /**
     * Load image at specified position. Uses {@link com.garteren.android.asynchttp.AsyncHttpClient#execute(com.garteren.android.asynchttp.AsyncHttpRequest)}.
     *
     * @param position Position of view
     */
    private void loadImage(final int position) {
        // At most one request per position is in flight.
        if (requestForPosition(position) != null)
            return;

        String urlString = mURLs[position];

        HttpGet request = new HttpGet(urlString);

        AsyncHttpRequest asyncRequest = new AsyncHttpRequest(request,
                mmResponseProcessor,
                new AsyncResponseHandler() {
                    @Override
                    public void handleResponse(AsyncHttpRequest request,
                                               HttpResponse response,
                                               Object processedResponse) throws Exception {
                        // Nothing keeps this bitmap, so it is recycled at once.
                        if (mShutdown) {
                            // gallery was shut down, ignore this call

                            ((Bitmap) processedResponse).recycle();

                            return;
                        }

                        int index = indexOfRequest(request);

                        if (index < 0) {
                            // request is no longer tracked (e.g. aborted
                            // after scrolling)

                            ((Bitmap) processedResponse).recycle();

                            return;
                        }

                        // Removed before the checks below, so a later loadImage for this position
                        // can request again.
                        mRequests.remove(index);

                        int currentPosition = getCurrentPosition();

                        // The current page may have moved while the request ran.
                        if (position < currentPosition - 1 ||
                                position > currentPosition + 1 ||
                                bitmapForPosition(position) != null) {
                            // view is no longer near the current view or
                            // already has a bitmap

                            ((Bitmap) processedResponse).recycle();

                            return;
                        }

                        // mBitmaps now owns the bitmap. It is recycled when its page leaves the
                        // window or on shutdown.
                        ImageBitmap bitmap = new ImageBitmap(position,
                                (Bitmap) processedResponse);
                        mBitmaps.add(bitmap);

                        ImageView view = (ImageView) mViews[position];

                        view.setImageBitmap((Bitmap) processedResponse);
                    }

                    @Override
                    public void handleError(AsyncHttpRequest request,
                                            Exception error) throws Exception {
                        if (mShutdown) {
                            return;
                        }

                        int index = indexOfRequest(request);

                        // A failed request is dropped so that a later position change can retry
                        // it.
                        if (index >= 0)
                            mRequests.remove(index);
                    }
                }
        );

        asyncRequest.setUseCache(true);
        // 86,400,000 ms = 24 × 60 × 60 × 1000.
        asyncRequest.setMaxAge(86400000L); // one day

        asyncRequest.setPriority(101);

        ImageRequest imageRequest = new ImageRequest(position, asyncRequest);
        mRequests.add(imageRequest);

        GlobalResources.getGlobalResources().getHttpClient().execute(asyncRequest);
    }

    /**
     * Set all image views to <code>null</code> and cancel all running requests.
     */
    public void shutdown() {
        if (mViews != null) {
            for (View view : mViews) {
                ImageView imageView = (ImageView) view;

                imageView.setImageDrawable(null);
            }
        }

        for (ImageRequest request : mRequests)
            request.abort();

        mRequests.clear();

        for (ImageBitmap bitmap : mBitmaps)
            bitmap.destroy();

        mBitmaps.clear();

        // Response and error handlers check this flag and discard late results.
        mShutdown = true;
    }

    /**
     * Image request.
     */
    private static class ImageRequest {
        /**
         * Position of view
         */
        private int mPosition;

        /**
         * Request
         */
        private AsyncHttpRequest mRequest;

        /**
         * Constructor.
         *
         * @param position Position of view
         * @param request  Running request that belongs to specified position
         */
        public ImageRequest(int position, AsyncHttpRequest request) {
            mPosition = position;
            mRequest = request;
        }

        /**
         * Cancel request.
         *
         * @see com.garteren.android.asynchttp.AsyncHttpRequest#abort
         */
        public void abort() {
            mRequest.abort();
        }

        /**
         * Query position.
         *
         * @return Position of view
         */
        public int getPosition() {
            return mPosition;
        }

        /**
         * Query request.
         *
         * @return Request that belongs to specified position
         */
        public AsyncHttpRequest getRequest() {
            return mRequest;

        }
    }

    /**
     * Bitmap of loaded image.
     */
    private static class ImageBitmap {
        /**
         * Position of image view that shows the image
         */
        private int mPosition;

        /**
         * Decoded image
         */
        private Bitmap mBitmap;

        /**
         * Constructor.
         *
         * @param position Position of view
         * @param bitmap   Bitmap
         */
        public ImageBitmap(int position, Bitmap bitmap) {
            mPosition = position;
            mBitmap = bitmap;
        }

        /**
         * Destroy bitmap.
         *
         * @see android.graphics.Bitmap#recycle()
         */
        public void destroy() {
            // After this, getBitmap returns null.
            mBitmap.recycle();
            mBitmap = null;
        }

        /**
         * Get position.
         *
         * @return Position of image view
         */
        public int getPosition() {
            return mPosition;
        }

        /**
         * Get bitmap.
         *
         * @return Bitmap
         */
        public Bitmap getBitmap() {
            return mBitmap;

        }
    }
}
