/*
 * Keeps one server-rendered map image that covers the map's target view, fetches it with an
 * asynchronous HTTP client and shows it either by drawing it onto the map canvas or through an
 * ImageView placed inside the map. View changes, session readiness and forced updates lead to
 * updateImage, which sizes the image and passes an ImageInfo to scheduleRequest. That method drops
 * the request, queues it, throttles it or sends it. Three fields hold the image shown
 * (currentImageInfo), the one in flight (loadingImageInfo) and the next one pending
 * (listedImageInfo). When a response arrives, onRequestFinished decides whether to show it, starts
 * a POI RPC call and sends any pending follow-up. open must run before createView or paint,
 * because it creates the paint strategy.
 */
package com.garteren.android.map.remote.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.garteren.android.asynchttp.AsyncHttpClient;
import com.garteren.android.asynchttp.AsyncHttpRequest;
import com.garteren.android.map.core.AbsoluteLayout;
import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.core.MapChangedEvent;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.layer.AbstractMapLayer;
import com.garteren.android.map.remote.io.MapRPCClient;
import com.garteren.android.map.remote.io.RequestBuilder;
import com.garteren.android.map.remote.io.SessionListener;
import com.garteren.android.map.util.CoordUtil;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;

public class RemoteMapLayer extends RemoteLayer
        implements SessionListener, MapRPCClient.RPCDelegate {
    /**
     * While big images are off, updateImage caps the image at the map size until this many
     * milliseconds (1000 * 60 * 15 = 900000) have passed since the last decoding failure.
     */
    private static final int BIG_IMAGE_RETRY_TIME = 1000 * 60 * 15; //15 min

    // Change flags that require a new map image
    protected static final int IMG_UPDATE_NEEDED_MASK = 1221;

    /**
     * Shared paints for fully opaque drawing. Paint calls that need another alpha create their own
     * Paint, so these shared instances are never changed.
     */
    private static final Paint PLAIN_PAINT  = new Paint();
    private static final Paint FILTER_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);
    private static final JSONArray EMPTY_ARRAY = new JSONArray();

    /**
     * Static, so a decoding failure in one layer delays big images for every instance until
     * BIG_IMAGE_RETRY_TIME has passed.
     */
    private static long mmLastBigImageTimestamp = 0;

    private RequestBuilder requestBuilder;
    private AsyncHttpClient httpClient;
    private Bitmap currentImage = null;
    /**
     * currentImageInfo is the image on screen, loadingImageInfo the request in flight (at most
     * one) and listedImageInfo the newest target waiting to be sent.
     */
    private ImageInfo currentImageInfo = null, loadingImageInfo = null, listedImageInfo = null;
    /**
     * True while a postDelayed runnable is pending, so that throttling queues at most one delayed
     * send.
     */
    private boolean delayedRequestPlanned;
    private long lastRequestTime = 0;
    private Handler uiHandler;
    /**
     * Records an update that could not run, either because no session existed or because a result
     * was unusable. sessionReady replays it.
     */
    private boolean mImageUpdateNeeded = false;
    private boolean mSessionFailed = false;
    /**
     * mForceUpdate makes scheduleRequest skip its "already covered" check. When the request is
     * sent, the flag moves into mForceDisplay so that its response is shown even if a covered
     * request is queued.
     */
    private boolean mForceUpdate = false, mForceDisplay = false;
    private Object mCurrentPOIRequest = null;
    private ArrayList<POIListener> mPOIListeners = new ArrayList<POIListener>();
    /**
     * Image id read from RequestBuilder right after the URI is built. It is later sent to getPOIs
     * so that the POIs match that image.
     */
    private long mLoadingImageId;
    /**
     * Limits the session refresh to one per run of empty POI lists. A non-empty list resets it.
     */
    private boolean mGotEmptyPOIList = false;
    private boolean mForceRedrawWhenSessionIsNew = false;
    private boolean useZoomTransparency = true;
    private double zoomTransparencyFactor = 0.8;
    private double minZoomOpacity = 0.2;
    private int mAlpha = 255;

    private PaintStrategy mPaintStrategy;



    public RemoteMapLayer(RequestBuilder aRequestBuilder, AsyncHttpClient aHttpClient) {
        this(aRequestBuilder, aHttpClient, null);
    }

    /**
     * A null handler falls back to the default handler of AsyncHttpRequest. Delayed sends and HTTP
     * callbacks go through this handler.
     */
    public RemoteMapLayer(RequestBuilder aRequestBuilder, AsyncHttpClient aHttpClient,
            Handler aUiHandler) {
        if (aUiHandler == null) {
            aUiHandler = AsyncHttpRequest.getDefaultHandler();
        }

        requestBuilder = aRequestBuilder;
        httpClient = aHttpClient;
        uiHandler = aUiHandler;
        mPriority = AsyncHttpRequest.PRIO_NORMAL;
    }


    /**
     * setMap reopens with aCreatePaintStrategy false, so no new strategy is made there.
     */
    private void open(LayeredMap aMap, boolean aCreatePaintStrategy) {
        super.open(aMap);

        if (aCreatePaintStrategy) {
            mPaintStrategy = isCanvasRenderingMode()
                    ? new CanvasPaintStrategy() : new ImageViewPaintStrategy();
        }

        getMap().getRPCClient().addSessionListener(this);

        // A synthetic event carrying the full update mask requests the first image at once and
        // lets the strategy position itself.
        onViewChanged(new MapChangedEvent(IMG_UPDATE_NEEDED_MASK));
    }

    @Override
    public final void open(LayeredMap aMap) {
        open(aMap, true);
    }

    @Override
    public final void close() {
        // Aborts any running POI call and unregisters from the session before the image state is
        // torn down.
        MapRPCClient rpcClient = map.getRPCClient();
        if (mCurrentPOIRequest != null) {
            rpcClient.abortCall(mCurrentPOIRequest);
            mCurrentPOIRequest = null;
        }

        rpcClient.removeSessionListener(this);

        // Avoid painting or processing of old image while closing
        listedImageInfo = null;
        currentImageInfo = null;

        if (mPaintStrategy != null) {
            mPaintStrategy.close();
            mPaintStrategy = null;
        }

        // The bitmap is recycled only after the strategy has closed, so the ImageView no longer
        // holds it at that point.
        if (currentImage != null) {
            currentImage.recycle();
            currentImage = null;
        }

        super.close();
    }

    protected void setMap(LayeredMap aMap) {
        if (aMap != null) {
            open(aMap, false);
        } else {
            close();
        }
    }

    @Override
    protected View createView(Context context) {
        // Needs open(aMap) to have created the strategy first. CanvasPaintStrategy returns null
        // here, because it draws in paint instead.
        return mPaintStrategy.createView(context);
    }


    /*
     * Image update trigger management
     */


    public void sessionReady(boolean aFirst) {
        mSessionFailed = false;

        // Read-and-clear. Only the first ready event after an empty POI list forces a full redraw.
        // Any other ready event just replays an update that was waiting.
        boolean newSessionForRefresh = mForceRedrawWhenSessionIsNew;
        mForceRedrawWhenSessionIsNew = false;

        if (aFirst && newSessionForRefresh) {
            forceUpdate();
        } else if (mImageUpdateNeeded) {
            updateImage();
        }
    }

    public void sessionFailed() {
        // onRequestFinished discards results that arrive while this flag is set. The next
        // sessionReady clears it.
        mSessionFailed = true;
    }

    public boolean getUseZoomTransparency() {
        return useZoomTransparency;
    }

    public void setUseZoomTransparency(boolean useZoomTransparency) {
        this.useZoomTransparency = useZoomTransparency;
    }

    public double getZoomTransparencyFactor() {
        return zoomTransparencyFactor;
    }

    public void setZoomTransparencyFactor(double zoomTransparencyFactor) {
        this.zoomTransparencyFactor = zoomTransparencyFactor;
    }

    public double getMinZoomOpacity() {
        return minZoomOpacity;
    }

    public void setMinZoomOpacity(double minZoomOpacity) {
        this.minZoomOpacity = minZoomOpacity;
    }

    public int getAlpha() {
        return mAlpha;
    }

    public void setAlpha(int alpha) {
        mAlpha = alpha;
    }

    /**
     * Fades the image as the target zoom moves away from the image's zoom. Take r =
     * tileWidth(imageZoom) / tileWidth(targetZoom) and a factor of 0.8: r = 0.5 gives opacity 1 -
     * 0.5*0.8 = 0.6, so alpha is round(0.6*255) = 153. With r = 2 the opacity is 0.2, which is
     * exactly minZoomOpacity, giving alpha 51. The result never exceeds mAlpha and is clamped to
     * 0..255. currentImageInfo must be non-null.
     */
    protected int getCurrentImageAlpha(double aTargetZoom) {
        int myAlpha = mAlpha;
        if (useZoomTransparency) {
            double myOpacity = 1
                    - Math.max(0, Math.abs(1 - CoordUtil.getTileWidth(currentImageInfo.zoom)
                            / CoordUtil.getTileWidth(aTargetZoom)) * zoomTransparencyFactor);

            int myZoomAlpha = (int) Math
                    .round(Math.max(minZoomOpacity, myOpacity) * 255);
            myAlpha = Math.max(0, Math.min(255, Math.min(myAlpha, myZoomAlpha)));
        }
        return myAlpha;
    }

    /*
     * UI interaction
     */

    public boolean paint(Canvas canvas) {
        return mPaintStrategy.paint(canvas);
    }

    private void scheduleRequest(ImageInfo aTargetImageInfo) {
        // There are three outcomes. The target is dropped when it fits inside the loading image,
        // or, with nothing loading, inside the current image, unless the update is forced.
        // Otherwise it becomes the listed target and is sent now, sent later, or left to
        // onRequestFinished.
        boolean mySendRequest = true;
        if ((aTargetImageInfo.equalsOrIsSmaller(loadingImageInfo)
                || loadingImageInfo == null && aTargetImageInfo.equalsOrIsSmaller(currentImageInfo))
                && !mForceUpdate) {
            listedImageInfo = null;
            mySendRequest = false;
        } else {
            listedImageInfo = aTargetImageInfo;

            // Sends at most one request per 500 ms. If 200 ms have passed since the last request,
            // the send is posted 300 ms later. A negative difference, meaning the clock went back,
            // sends at once.
            if (loadingImageInfo == null && !delayedRequestPlanned) {
                long myTimeSinceLastRequest = System.currentTimeMillis() - lastRequestTime;
                if (myTimeSinceLastRequest < 500 && myTimeSinceLastRequest >= 0) {
                    mySendRequest = false;
                    final long myRunInMs = 500 - myTimeSinceLastRequest;

                    Log.d("map", "Request delayed for " + myRunInMs + "ms");

                    uiHandler.postDelayed(new Runnable() {
                        public void run() {
                            delayedRequestPlanned = false;
                            // The runnable reads listedImageInfo when it runs, so any newer
                            // targets listed during the delay replace the earlier one.
                            sendScheduledRequest();
                        }
                    }, myRunInMs);
                    delayedRequestPlanned = true;
                }
            } else {
                // A request is loading or a delayed send is pending. The listed target is picked
                // up by onRequestFinished or by the runnable.
                mySendRequest = false;
            }
        }

        if (mySendRequest) {
            sendScheduledRequest();
        }
    }

    private void sendScheduledRequest() {
        if (map == null || !enabled) {
            return;
        }

        // Outside a stable view the listed target is kept, and a later scheduleRequest or
        // follow-up sends it.
        if (!map.inStableView()) {
            return;
        }

        if (loadingImageInfo != null) {
            Log.w("map", "sendScheduledRequest was called while request is running");
            return;
        }

        ImageInfo myListedImageInfo = this.listedImageInfo;
        if (myListedImageInfo == null) {
            return;
        }

        // Moves the target from listed to loading. This makes the in-flight guard above reject
        // further calls until the response arrives.
        loadingImageInfo = myListedImageInfo;
        lastRequestTime = System.currentTimeMillis();
        listedImageInfo = null;

        // With no image shown yet, the request carries the session logging tag instead of the
        // target's own tag.
        boolean mySessionRequest = currentImageInfo == null;
        mForceDisplay = mForceUpdate;
        mForceUpdate = false;

        // Builds the bounding box by converting the center to pixels at the target zoom and adding
        // half the image size each way. For 800x600 that is center ± (400, 300) pixels. Both
        // corners are then converted back to smart units and on to Mercator.
        Point myPixelCenter = CoordUtil.smartUnit2Pixel(myListedImageInfo.center, myListedImageInfo.zoom);
        Point myNorthWest = new Point(
                myPixelCenter.getX() - myListedImageInfo.width / 2.0,
                myPixelCenter.getY() - myListedImageInfo.height / 2.0);
        Point mySouthEast = new Point(
                myPixelCenter.getX() + myListedImageInfo.width / 2.0,
                myPixelCenter.getY() + myListedImageInfo.height / 2.0);

        myNorthWest = CoordUtil.pixel2SmartUnit(myNorthWest, myListedImageInfo.zoom);
        mySouthEast = CoordUtil.pixel2SmartUnit(mySouthEast, myListedImageInfo.zoom);

        myNorthWest = CoordUtil.smartUnit2Mercator(myNorthWest);
        mySouthEast = CoordUtil.smartUnit2Mercator(mySouthEast);

        URI myUri = requestBuilder.buildRequest(
                myNorthWest.getX(), myNorthWest.getY(),
                mySouthEast.getX(), mySouthEast.getY(),
                myListedImageInfo.width, myListedImageInfo.height,
                mySessionRequest ? "mapapi:session" : loadingImageInfo.loggingInfo,
                null);
        // Must directly follow buildRequest, because getLastImageId is static and reflects the
        // most recent build.
        mLoadingImageId = RequestBuilder.getLastImageId();

        Log.d("map", "Sending request: " + myUri);
        HttpGet myGet = new HttpGet(myUri);
        if (mSendReferrer) {
            myGet.addHeader("Referer", myUri.toString());
        }
        AsyncHttpRequest myRequest = new AsyncHttpRequest(myGet, imgProcessor,
                imgRespHandler, uiHandler);
        myRequest.setPriority(mPriority);
        myRequest.enableRetries();
        httpClient.execute(myRequest);
    }

    /**
     * Recycles the old bitmap before replacing it. currentImageInfo is copied from
     * loadingImageInfo, so callers must run this before they clear loadingImageInfo.
     */
    protected void onImageLoaded(Bitmap aImage, Point aTargetCenter, int aTargetZoom) {
        if (currentImage != null) {
            currentImage.recycle();
        }

        currentImage = aImage;
        currentImageInfo = loadingImageInfo;

        if (mPaintStrategy != null) {
            mPaintStrategy.onImageLoaded(aImage);
        }
    }

    @Override
    protected void onRequestFinished(AsyncHttpRequest aReq, Bitmap aImage) {
        Log.d("map", "Request finished");
        // Read-and-clear, so a decoding error affects only the response it belongs to.
        boolean myDecodingError = mDecodingError;
        mDecodingError = false;

        // When a big image cannot be decoded, big images are turned off, the failure time is
        // recorded and a smaller image is requested at once. The result is not otherwise
        // processed.
        if (aImage == null && mmUseBigImages && myDecodingError) {
            //Big image could not be decoded, fall back to smaller images for a while
            mmUseBigImages = false;
            mmLastBigImageTimestamp = System.currentTimeMillis();
            loadingImageInfo = null;
            updateImage();
            return;
        }

        if (map == null || !enabled) {
            // When the layer is detached or disabled, a good unforced image is still stored so
            // that there is something to show later. Nothing is queued or displayed, and no POIs
            // are requested.
            if (map != null && aImage != null && !mForceUpdate) {
                onImageLoaded(aImage, loadingImageInfo.center, loadingImageInfo.zoom);
            }
            loadingImageInfo = null;
            return;
        }

        final ImageInfo myListedImageInfo = listedImageInfo;
        boolean myImageWasDisplayed = true;
        // When a newer target is queued, a forced update discards this result. A queued target not
        // covered by the current image, or a forced display, shows it. A queued target already
        // covered by the current image discards both this result and that target.
        if (myListedImageInfo != null) {
            if (mForceUpdate) {
                myImageWasDisplayed = false;
            } else if (!myListedImageInfo.equalsOrIsSmaller(currentImageInfo) || mForceDisplay) {
                myImageWasDisplayed = true;
            } else {
                myImageWasDisplayed = false;
                listedImageInfo = null;
            }
        }

        // A missing image or a failed session is not shown. If nothing else is queued, the update
        // is marked as waiting so that sessionReady can retry it.
        if (myImageWasDisplayed && (aImage == null || mSessionFailed)) {
            if (listedImageInfo == null) {
                mImageUpdateNeeded = true;
            }
            myImageWasDisplayed = false;
        }

        if (myImageWasDisplayed) {
            onImageLoaded(aImage, loadingImageInfo.center, loadingImageInfo.zoom);
        }

        loadingImageInfo = null;

        if (myImageWasDisplayed) {
            if (requestBuilder.hasPOICategories()) {
                MapRPCClient rpcClient = map.getRPCClient();
                // Only one POI call runs at a time. An older call is aborted before getPOIs is
                // sent with the new image id as a string.
                if (mCurrentPOIRequest != null) {
                    rpcClient.abortCall(mCurrentPOIRequest);
                }
                JSONArray myReqParams = new JSONArray();
                myReqParams.put(String.valueOf(mLoadingImageId));
                try {
                    mCurrentPOIRequest = rpcClient.callMethod("getPOIs", this, myReqParams,
                            "com.garteren.webcomponent.map.MapService");
                } catch (JSONException e) {
                    // Parameter-building errors are rethrown as unchecked exceptions, because this
                    // callback cannot report them.
                    throw new RuntimeException("Error making RPC request", e);
                }
            } else {
                // Without POI categories, listeners still get an empty list. The empty-list
                // tracking is reset so that this list does not trigger a session refresh.
                mGotEmptyPOIList = false;
                mForceRedrawWhenSessionIsNew = false;
                handlePOIs(EMPTY_ARRAY);
            }
        }

        if (listedImageInfo != null) {
            // A target queued while this request was running goes through scheduleRequest again,
            // which may drop it, throttle it or send it.
            Log.d("map", "Sending follow-up request");
            scheduleRequest(listedImageInfo);
        }
    }

    protected void updateImage() {
        if (map == null || !enabled) {
            return;
        }

        MapRPCClient rpcClient = map.getRPCClient();
        // Without a session the update is only noted. sessionReady calls updateImage later.
        if (!rpcClient.isSessionReady()) {
            //No session to make image requests yet
            mImageUpdateNeeded = true;
            return;
        }
        mImageUpdateNeeded = false;

        int myImageWidth = map.getDrawWidth(), myImageHeight = map.getDrawHeight();

        // Caps each side at 2048 unless the map itself is wider or taller than 2000. A draw width
        // of 3000 becomes 2048 for a map 1500 wide, but stays 3000 for a map 2100 wide.
        if (myImageWidth > 2048 && map.getWidth() <= 2000) {
            myImageWidth = 2048;
        }
        if (myImageHeight > 2048 && map.getHeight() <= 2000) {
            myImageHeight = 2048;
        }

        // Limit image size to the map size while big images are disabled
        if (!mmUseBigImages) {
            // Within the retry window, image sides are capped at the map size. Once it has passed,
            // big images are turned back on for this and later requests.
            if (System.currentTimeMillis() - mmLastBigImageTimestamp < BIG_IMAGE_RETRY_TIME) {
                if (myImageWidth > map.getWidth()) {
                    myImageWidth = map.getWidth();
                }
                if (myImageHeight > map.getHeight()) {
                    myImageHeight = map.getHeight();
                }
            } else {
                mmUseBigImages = true;
            }
        }
        // Sides under 32 pixels request nothing, and any listed target stays as it is.
        if (myImageWidth < 32 || myImageHeight < 32) {
            return;
        }

        MapView myView = map.getTargetView();
        // The zoom is rounded up, so 12.3 becomes 13. The image is rendered at the next whole zoom
        // and scaled to fit when drawn.
        ImageInfo myTargetImageInfo = new ImageInfo(
                myView.getCenter(), (int) Math.ceil(myView.getZoom()),
                myImageWidth, myImageHeight,
                "user:mousewheelZoom");
        scheduleRequest(myTargetImageInfo);
    }

    public void forceUpdate() {
        // The flag is cleared only when a request is actually sent. Until then it stays set across
        // repeated calls.
        mForceUpdate = true;
        updateImage();
    }


    /*
     * Value access
     */

    public RequestBuilder getRequestBuilder() {
        return requestBuilder;
    }


    /*
     * RPC handling
     */

    public void processResult(Object aRequest, Object aResult) {
        // Clears the handle first, so that later aborts do not target a finished call.
        mCurrentPOIRequest = null;
        if (aResult instanceof JSONArray) {
            JSONArray myArray = (JSONArray) aResult;
            if (myArray.length() == 0) {
                // The first empty list is taken as a sign of an expired session. A refresh is
                // requested, and the next fresh session forces a redraw. Further empty lists do
                // not refresh again until a non-empty list arrives.
                if (!mGotEmptyPOIList) {
                    //Session might have expired
                    mGotEmptyPOIList = true;
                    mForceRedrawWhenSessionIsNew = true;
                    MapRPCClient rpcClient = map.getRPCClient();
                    rpcClient.requestSessionRefresh();
                    rpcClient.isSessionReady();
                }
            } else {
                mGotEmptyPOIList = false;
                mForceRedrawWhenSessionIsNew = false;
            }
            handlePOIs(myArray);
        } else {
            // Results that are not a JSONArray reach listeners as an empty list.
            handlePOIs(EMPTY_ARRAY);
        }
    }

    public void processError(Object aRequest, Exception aEx) {
        // On error, listeners still get an empty list, so a POI display cleared by them is not
        // left stale.
        mCurrentPOIRequest = null;
        handlePOIs(EMPTY_ARRAY);
    }


    private void handlePOIs(JSONArray aPOIs) {
        // Listeners are called in the order they were added. A listener added twice is notified
        // twice.
        for (POIListener myListener : mPOIListeners) {
            myListener.poisLoaded(aPOIs);
        }
    }

    public void addPOIListener(POIListener aListener) {
        mPOIListeners.add(aListener);
    }

    public void removePOIListener(POIListener aListener) {
        mPOIListeners.remove(aListener);
    }


    /*
     * MapView listener interface implementation
     */
    @Override
    public void onViewChanged(MapChangedEvent event) {
        // Only changes matching the image mask lead to a new request. The strategy sees every
        // event, so it can reposition the image that is already shown.
        if (event.includes(IMG_UPDATE_NEEDED_MASK)) {
            updateImage();
        }

        if (mPaintStrategy != null) {
            mPaintStrategy.onViewChanged(event);
        }
    }

    @Override
    public void setEnabled(boolean aEnabled) {
        super.setEnabled(aEnabled);
        // Enabling requests an image at once. Disabling aborts the POI call and drops the queued
        // target. An image request already in flight is left to finish and is handled by the
        // disabled branch in onRequestFinished.
        if (aEnabled) {
            updateImage();
        } else {
            if (mCurrentPOIRequest != null) {
                map.getRPCClient().abortCall(mCurrentPOIRequest);
                mCurrentPOIRequest = null;
            }

            listedImageInfo = null;
        }
    }


    public long getLastRequestTime() {
        return lastRequestTime;
    }



    /*
     * Inner classes
     */

    private static class ImageInfo {
        /**
         * Describes one image request by center, whole zoom and pixel size. loggingInfo is sent
         * with the request and plays no part in comparisons.
         */
        public ImageInfo(Point aCenter, int aZoom, int aWidth, int aHeight,
                String aLoggingInfo) {
            center = aCenter;
            zoom = aZoom;
            width = aWidth;
            height = aHeight;
            loggingInfo = aLoggingInfo;
        }

        public Point center;
        public int zoom;
        public int width, height;
        public String loggingInfo;

        /**
         * True only for another ImageInfo with the same center and zoom and no smaller size. So
         * 800x600 is covered by 1024x768 at the same place. A null argument, a different zoom or a
         * different center returns false, which lets callers pass a null loadingImageInfo
         * directly.
         */
        public boolean equalsOrIsSmaller(Object aOther) {
            if (aOther instanceof ImageInfo) {
                ImageInfo myOther = (ImageInfo) aOther;
                if ((center == null ? myOther.center == null : center.equals(myOther.center))
                        && zoom == myOther.zoom) {
                    return width <= myOther.width && height <= myOther.height;
                }

            }
            return false;
        }

        @Override
        public String toString() {
            return "[center:" + center + ", zoom:" + zoom + ", size:" + width + "x" + height + "]";
        }
    }


    /**
     * The two implementations separate drawing onto the map canvas from showing the bitmap in a
     * child view. RemoteMapLayer forwards its lifecycle and image events to them.
     */
    protected interface PaintStrategy {
        void onImageLoaded(Bitmap aImage);
        void onViewChanged(MapChangedEvent aEvent);
        boolean paint(Canvas aCanvas);
        View createView(Context aParent);
        void close();
    }


    /**
     * Shows the bitmap in an ImageView inside an AbsoluteLayout, so that it can be placed with
     * absolute coordinates.
     */
    protected class ImageViewPaintStrategy implements PaintStrategy {
        private ImageView mImageView;
        private AbsoluteLayout mContainer;

        public void close() {
            mImageView.setImageBitmap(null);
            mImageView = null;
        }

        public View createView(Context context) {
            mImageView = new ImageView(context);

            mContainer = new AbsoluteLayout(context);
            mContainer.addView(mImageView);

            return mContainer;
        }

        public void onImageLoaded(Bitmap aImage) {
            // The layout size follows the bitmap. positionSubView then places and scales the view
            // for the image's area.
            mImageView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    aImage.getWidth(), aImage.getHeight(), 0, 0));
            mImageView.setImageBitmap(aImage);
            positionImage();
        }

        public void onViewChanged(MapChangedEvent aEvent) {
            // Repositions when the event matches the mask and either carries bits outside 0x38 or
            // the rendered view is no longer valid.
            if (aEvent.includes(2104)) {
                int myEventMask = aEvent.getChangesMask();
                if ((myEventMask & 0x38)
                        != myEventMask || !map.isRenderedViewValid()) {
                    positionImage();
                }
            }
        }

        protected void positionImage() {
            // No image info means no image yet, or the layer is closing, so the view is left as it
            // is.
            if (currentImageInfo != null) {
                positionSubView(mImageView, currentImageInfo.center,
                        currentImageInfo.zoom, currentImageInfo.width, currentImageInfo.height);
                int myAlpha = getCurrentImageAlpha(map.getVisibleView().getZoom());
                mImageView.setAlpha(myAlpha / 255f);
            }
        }

        /**
         * Returns false because the ImageView draws itself.
         */
        public boolean paint(Canvas aCanvas) {
            return false;
        }
    }


    /**
     * Draws the current bitmap straight onto the map canvas, using a matrix from the visible view.
     * It has no view of its own.
     */
    protected class CanvasPaintStrategy implements PaintStrategy {
        public void close() {
        }

        public View createView(Context aParent) {
            return null;
        }

        public void onImageLoaded(Bitmap aImage) {
            // Only asks for a repaint. paint then reads currentImage and currentImageInfo, which
            // were already updated.
            onLayerNeedsRepaint();
        }

        public void onViewChanged(MapChangedEvent aEvent) {
        }

        public boolean paint(Canvas aCanvas) {
            // Copied into a local so that a close or a new image during the draw does not switch
            // bitmaps halfway.
            Bitmap myImage = currentImage;
            if (myImage != null) {
                // Bitmap filtering is used when the map is not animating, or always if
                // FILTER_DURING_ANIMATION is set.
                boolean myAnimation = AbstractMapLayer.FILTER_DURING_ANIMATION || !map.inAnimation();
                MapView myView = map.getVisibleView();
                Matrix myImgTransform = myView.createAreaViewMatrix(currentImageInfo.center,
                        currentImageInfo.zoom, currentImageInfo.width, currentImageInfo.height);
                // A null matrix skips the draw.
                if (myImgTransform != null) {
                    Paint myPaint = myAnimation ? FILTER_PAINT : PLAIN_PAINT;
                    int myAlpha = getCurrentImageAlpha(myView.getZoom());
                    if (myAlpha != 255) {
                        // A fresh Paint is made only when the alpha is not 255. This keeps the
                        // static paints unchanged, because they are shared by every layer.
                        myPaint = new Paint(myAnimation ? Paint.FILTER_BITMAP_FLAG : 0);
                        myPaint.setAlpha(myAlpha);
                    }
                    aCanvas.drawBitmap(myImage, myImgTransform, myPaint);
                }
            }
            return false;
        }
    }
}
