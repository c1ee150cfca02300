package com.garteren.android.vectormap;

import android.content.Context;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.garteren.android.asynchttp.AsyncHttpClient;
import com.garteren.android.asynchttp.AsyncHttpRequest;
import com.garteren.android.asynchttp.AsyncResponseHandler;
import com.garteren.android.asynchttp.AsyncResponseProcessor;
import com.garteren.android.asynchttp.Cache;
import com.garteren.android.asynchttp.HttpUtils;
import com.garteren.android.map.layer.GLTextureLayer.AbstractTileProducer;
import com.garteren.android.map.layer.GLTextureLayer.ManagedBitmap;
import com.garteren.android.map.layer.GLTextureLayer.OverlayProducer;
import com.garteren.android.map.layer.GLTextureLayer.TileImageInfo;
import com.garteren.android.map.layer.GLTextureLayer.TileImageInfo.DisplayState;
import com.garteren.android.map.layer.GLTextureLayer.TileImageInfo.ImageState;
import com.garteren.android.map.layer.GLTextureLayer.TileInfo;
import com.garteren.android.map.layer.GLTextureLayer.TilePresenter;
import com.garteren.android.map.layer.GLVectorLayer;
import com.garteren.android.map.overlay.Overlay;
import com.garteren.android.map.overlay.OverlayWrapper;
import com.garteren.android.map.overlay.PathTextOverlay;
import com.garteren.android.map.overlay.RotatedTextOverlay;
import com.garteren.android.map.overlay.TextOverlay;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.vectormap.VectorRenderer.SymbolProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tile producer which loads vector tiles and their style sheet from an external server
 * and renders them into tile bitmaps.
 */
public class VectorTileProducer extends AbstractTileProducer implements OverlayProducer {

    /** Maximum number of vector tiles being rendered in the background */
    private static final int MAX_ACTIVE_IMAGES = 3;
    /** Maximum number of requests for new vector tiles which can be pending */
    private static final int MAX_ACTIVE_REQUESTS = 3;

    /** Context needed for creating the VectorRenderer */
    private Context mContext;
    /** Handler for the UI thread */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /** Connection to the external server */
    private AsyncHttpClient mHttpClient;
    /**
     * Compiled style sheet supplied by external server, used to render vector tiles from the
     * external server's tile data
     */
    private VectorRenderer mExternalRenderer;
    /** The URL of the external server supplying vector tiles */
    private String mExternalServerURL;
    /** Timestamp from the external server's compiled style sheet */
    private String mExternalServerTimestamp;
    /** Style sheet JSON from external server */
    private String mExternalServerStyles;
    /** Request for getting the external server's styles */
    private AsyncHttpRequest mExternalServerStyleRequest = null;
    /** Symbol provider for creating the renderer */
    private SymbolProvider mSymbolProvider;
    /** Filter for styles from external server */
    private StylesFilter mStylesFilter = null;
    /** List of tiles to be displayed, from the tile layer */
    private ArrayList<? extends TileInfo> mTiles;
    /** TilePresenter to inform the tile layer about new tile images */
    private TilePresenter mPresenter;
    /**
     * Generation counter, incremented each time a server or style change happens: used to detect
     * that asynchronous activities started earlier are obsolete
     */
    private int mGeneration = 0;
    /** List of tile requests for which no network response has been received yet */
    private ArrayList<AsyncHttpRequest> mNetworkQueue = new ArrayList<AsyncHttpRequest>();
    /** List of loaded tiles for which no rendered image is available yet */
    private ArrayList<RenderTask> mRenderQueue = new ArrayList<RenderTask>();
    /**
     * List of TileImageInfos which have finished the rendering thread and need to be handed over
     * to the tile layer to be displayed
     */
    private ArrayList<TileImageInfo> mProducedBitmaps = new ArrayList<TileImageInfo>();
    /** Number of render tasks currently running */
    private int mActiveCount;
    /** Optional label/symbol layer to which the elements of this tile layer should be added */
    private GLVectorLayer mTextLayer;
    /** Priority of this tile layer's labels */
    private int mTextPriority;
    
    /**
     * Constructor to only get vector tiles from an external server
     * @param context Context for creating the renderer
     * @param httpClient Connection with the External Server
     * @param externalServerURL The baseURL of the External Server
     */
    public VectorTileProducer(Context context, AsyncHttpClient httpClient, String externalServerURL,
    		GLVectorLayer textLayer, int textPriority) {
    	mContext = context;
    	mHttpClient = httpClient;
        mExternalServerURL = externalServerURL;
        mSymbolProvider = new LocalSymbolProvider(context, null);
        mTextLayer = textLayer;
        mTextPriority = textPriority;
    }
    
    /**
     * Constructor to only get vector tiles from an external server
     * @param context Context for creating the renderer
     * @param httpClient Connection with the External Server
     * @param externalServerURL The baseURL of the External Server
     */
    public VectorTileProducer(Context context, AsyncHttpClient httpClient, String externalServerURL) {
        // With no text layer, overlays are painted into the tile bitmaps.
        this(context, httpClient, externalServerURL, null, 0);
    }
    
    /**
     * Set a new server and change this layer to display the styles supplied by it.
     * @param url base URL of the new external server
     */
    public void setExternalServerURL(String url, boolean keepOverlays) {
   		// if we have not been initialized yet, we should not render any tiles at all.
    	if (mTiles == null) {
    		// Before init() nothing has been loaded, so only the URL is stored and no reset is
    		// needed.
    		mExternalServerURL = url;
    		return;
    	}
       	// Lock order is always this producer first, then mTiles, as in the render task. Code
       	// taking both locks must keep this order, or it can deadlock against a render thread.
       	synchronized (VectorTileProducer.this) {
    		synchronized (mTiles) {
    	        if (mExternalServerStyleRequest != null) {
    	        	// abort getting styles, in case it has started
    	        	mExternalServerStyleRequest.abort();
    	        	mExternalServerStyleRequest = null;
    	        }
	    		// reset() raises the generation before the URL changes, so renders still running
	    		// for the old server discard their overlays.
	    		reset(keepOverlays);
	    		// switch to new server
    	        mExternalServerURL = url;
	    		// now re-calculate the tile data (if there are no styles, a new getStyles command
	    		// will be executed implicitly).
	    		tilesChanged();
    		}
    	}
    }
    
    /**
     * Set a new server and change this layer to display the styles supplied by it.
     * @param url base URL of the new external server
     */
    public void setExternalServerURL(String url) {
    	setExternalServerURL(url, false);
    }
    
    /**
     * Set a new styles filter for this layer.
     * @param stylesFilter
     */
    public void setStylesFilter(StylesFilter stylesFilter, boolean keepOverlays) {
   		// if we have not been initialized yet, we should not render any tiles at all.
    	if (mTiles == null) {
    		// Before init() there is no renderer to rebuild, so the filter is only stored.
    		mStylesFilter = stylesFilter;
    		return;
    	}
   		// if we have styles, we need to re-create the renderer and re-calculate all tiles.
    	synchronized (VectorTileProducer.this) {
    	synchronized (mTiles) {
        	mStylesFilter = stylesFilter;
    		// Without a renderer the new filter is only stored and takes effect when the styles
    		// arrive through createExternalRenderer().
    		if (mExternalRenderer != null) {
    			reset(keepOverlays);
        		// If the renderer cannot be built it stays null after reset(), so the next
        		// tilesChanged() loads the styles from the server again.
        		try {
        			// re-create the renderer
        			createExternalRenderer();
        			// now re-calculate the tile data
        			tilesChanged();
        		} catch (JSONException ex) {
        			// ignore this - it should have shown up before already
        		}
    		}
    	}
    	}
    }

    /**
     * Get the currently set styles filter for this layer.
     * @return StylesFilter
     */
    public StylesFilter getStylesFilter() {
    	return mStylesFilter;
    }

    /**
     * Process the response while loading the server style sheet
     */
    private AsyncResponseProcessor mStylesResponseProcessor = new AsyncResponseProcessor() {

		@Override
		public Object processResponse(AsyncHttpRequest request, HttpResponse httpResponse,
				InputStream inputStream, byte[] fromCache) throws Exception
    	{
    		// Process the received style JSON
    		String stylesJSON = VectorTileProducer.processResponse(inputStream, fromCache);
    		// Lock with the tiles synchronizer so that it's easy to check whether this request
    		// is still the active one
    		synchronized (mTiles) {
				// Only the current styles request may install styles. After a server change, the
				// aborted request's late response fails this identity check and is dropped.
				if (request == mExternalServerStyleRequest) {
    	            // The styles JSON is stored before the renderer is built so that
    	            // setStylesFilter can rebuild the renderer from it later without reloading.
    	            mExternalServerStyles = stylesJSON;
		            createExternalRenderer();
		            // now re-calculate the tile data
		            tilesChanged();
				}
    		}
    	    return null;
    	}
    	
	};

	/**
	 * Response handler for loading the server style sheet
	 */
	private AsyncResponseHandler mStylesResponseHandler = new AsyncResponseHandler() {
		public void handleResponse(AsyncHttpRequest request, HttpResponse httpResponse, Object result) throws Exception
		{
			synchronized (mTiles) {
				// Mark response as handled
				if (request == mExternalServerStyleRequest) {
					mExternalServerStyleRequest = null;
				}
			}
		}

		@Override
		public void handleError(AsyncHttpRequest request, Exception exception) throws Exception
		{
			synchronized (mTiles) {
				// Mark loading as not happening any more
				if (request == mExternalServerStyleRequest) {
					mExternalServerStyleRequest = null;
				}
			}
		}
	};
	
   /**
     * Process the response from the vector tile server or using the network cache
     */
    private AsyncResponseProcessor mTileResponseProcessor = new AsyncResponseProcessor() {

		@Override
		public Object processResponse(AsyncHttpRequest request, HttpResponse httpResponse,
				InputStream inputStream, byte[] fromCache) throws Exception
    	{
    		// Process the received tile JSON
    		String tileJSON = VectorTileProducer.processResponse(inputStream, fromCache);
    		synchronized (mTiles) {
	           	// add the vector tile data to the render queue for rendering (by the processRenderQueue method)
		    	mRenderQueue.add(new RenderTask(
		    			(TileImageInfo)request.getUserData(), tileJSON, request.getHttpRequest().getRequestLine().getUri()));
				// remove the request from the network queue and start the next rendering
	            mNetworkQueue.remove(request);
	            // Removing the request frees a slot, so this call can start the next request or
	            // render.
	            tilesChanged();
    		}
    	    return null;
    	}

	};

    /**
     * Response handler for loading vector tiles from the external server
     */
    private AsyncResponseHandler mTileResponseHandler = new AsyncResponseHandler() {
		public void handleResponse(AsyncHttpRequest request, HttpResponse httpResponse, Object result) throws Exception {}
		
		@Override
		public void handleError(AsyncHttpRequest request, Exception exception) throws Exception
		{
    		synchronized (mTiles) {
				// mark loading as false
    			if (mNetworkQueue.remove(request)) {
    				TileImageInfo image = (TileImageInfo) request.getUserData();
    				image.imageState = ImageState.INITIAL;
    				// The error flag keeps tilesChanged() from requesting this tile again
    				// immediately.
    				image.error = true;
    				tilesChanged();
    			}
    		}
		}
    	
    };

    /**
     * Convert a (gzipped) InputStream into a String.
     */
    private static String processResponse(InputStream inputStream, byte[] fromCache)
    		throws Exception
	{
		// Cached responses are stored as raw bytes and decoded as UTF-8, like the network stream.
		if (fromCache != null) {
			// response is in cache.
			return new String(fromCache, 0, fromCache.length, "UTF-8");
		} else {
			// response comes from the server.
			return IOUtils.toString(inputStream, "UTF-8");
		}
    }

	//
	// init(), tilesChanged(), createExternalRenderer()
    //
    
    /**
     * Initialization needs to be called once before this TileProducer can be used
     * (when the mTiles list is available) - this cannot be done in the constructor
     * because it usually already takes place before the TileProducer is added to
     * a GLTexturelayer (which itself has no access to the TileImageInfo list until
     * the TileProducer has been added).
     */
    public void init(ArrayList<? extends TileInfo> tiles, TilePresenter presenter) {
    	// mTiles also serves as the lock for the queues, so nothing else may run before init().
    	mTiles = tiles;
    	mPresenter = presenter;
    	// if there is an overlay layer set, install this tile layer as an OverlayProducer
    	if (mTextLayer != null) {
			mTextLayer.addOverlayProducer(this);
    	}
	}
    
    public void tilesChanged() {
       	// process the render queue
       	processRenderQueue();
		// Remove all no longer necessary tiles from the network queue
       	// do this first because some tile layers from mNetworkQueue may have been discarded
		for (int i = mNetworkQueue.size() - 1; i >= 0; --i) {
			AsyncHttpRequest request = mNetworkQueue.get(i);
			TileImageInfo image = (TileImageInfo) request.getUserData();
			if (image.displayState != DisplayState.FOREGROUND) {
				// Only requests that could still be dequeued are dropped. A request that is
				// already running stays queued and is handled as a normal response. Its render
				// task is discarded once the image is GONE.
				if (request.dequeue()) {
					// request could be cancelled - otherwise it's going to be
					// handled later as a normal response
					mNetworkQueue.remove(i);
					image.imageState = ImageState.INITIAL;
				}
			}
		}
        // limit the number of pending network requests
		int maxNetworkCount = Math.min(MAX_ACTIVE_REQUESTS, MAX_ACTIVE_IMAGES - mRenderQueue.size());
		// The pending-request limit shrinks as loaded tiles wait for rendering: with 2 tasks in
		// the render queue only 1 request may be pending (min(3, 3 - 2)), and with 3 or more
		// queued the limit is zero or negative, so no new request starts.
		if (mNetworkQueue.size() >= maxNetworkCount) {
			return;
		}
		// while not all tiles to be displayed are calculated or displayed
		for (TileInfo tile : mTiles) {
			// A negative index means the producer has no image slot in the tiles yet, so nothing
			// can be requested.
			if (mProducerIndex < 0) {
				break;
			}
			TileImageInfo image = tile.images[mProducerIndex];
			if (image == null) {
				break;
			}
			// only handle the tile if it is in foreground
			if (image.displayState != DisplayState.FOREGROUND) {
				// The scan stops at the first non-foreground tile, so foreground tiles listed
				// after it are not requested in this pass.
				break;
			}
			// if image with error -> don't try to render it again
			if (image.error) {
				continue;
			}
			if (image.imageState != ImageState.INITIAL) {
				continue;
			}
			// now we know that we still have to load the tile and that a layer must be worked on.
			// if we don't have any external styles then we continue to load them, if they haven't
			// been loaded yet
			if (mExternalRenderer == null) {
				// only start loading if we are not loading yet
				if (mExternalServerStyleRequest == null) {
	            	// create an async HttpGet request
	            	HttpUriRequest httpRequest = createHttpRequest(mExternalServerURL + "/styles.json");
	                // create the async response handler to be executed on the background thread
	            	AsyncHttpRequest asyncRequest = new AsyncHttpRequest(httpRequest, mStylesResponseProcessor, mStylesResponseHandler, mHandler);
	                // process the request asynchronously
	                mHttpClient.execute(asyncRequest);
	                // remember that we are loading
	                mExternalServerStyleRequest = asyncRequest;
				}
				// we can't go on with the current or the following loads without
				// display styles, so we exit from this method
				break;
			}
			// we have a renderer, so how about loading the tile from the external server?
			
	    	// create an async HttpGet request
	    	HttpUriRequest httpRequest = createHttpRequest(mExternalServerURL + "/tile/ts_" + mExternalServerTimestamp + "/" + image.tileInfo.stdZoom + "/" + image.tileInfo.stdX + "/" + image.tileInfo.stdY);
	        // create the async response handler to be executed on the background thread
	    	AsyncHttpRequest asyncRequest = new AsyncHttpRequest(httpRequest, mTileResponseProcessor, mTileResponseHandler, mHandler);
	    	// try using the cache for fast- and backup-loading of tiles
	    	asyncRequest.setUseCache(true);
	    	// remember the tile image being loaded in the HttpRequest - important: do this here before
	    	// the request is executed!
			asyncRequest.setUserData(image);
	        // process the request asynchronously
	        mHttpClient.execute(asyncRequest);
			image.imageState = ImageState.GENERATING_BITMAP;
			mNetworkQueue.add(asyncRequest);
			// check again if we can still add a new request
			if (mNetworkQueue.size() >= maxNetworkCount) {
				break;
			}
		}
	}

	private void createExternalRenderer() throws JSONException {
		// If the constructor throws, mExternalRenderer keeps its previous value, which is null
		// after reset().
		mExternalRenderer = new VectorRenderer(mContext, mExternalServerStyles, mStylesFilter, mSymbolProvider);
        // The style timestamp becomes a path segment of every tile URL, so it is URL-encoded. New
        // styles give new tile URLs, so cached tiles from older styles are not reused.
        mExternalServerTimestamp = HttpUtils.encodeURIComponent(mExternalRenderer.getStylesTimestamp());
	}
	

	//
	// discard the current renderer and all tiles produced with it
    //

	private void reset(boolean keepOverlays) {
		// advance the generation counter to discard pending operations from separate threads
		++mGeneration;
		// make the current tile set obsolete in the presenter (not the tiles themselves)
		if (mProducerIndex >= 0) {
			// Only the presenter's tile set is marked obsolete. The images themselves stay until
			// replaced.
			mPresenter.makeObsolete(mProducerIndex);
		}
		// reset the overlay producer within the overlay layer
		if (mTextLayer != null && !keepOverlays) {
			// With keepOverlays the labels of the previous styles remain in the text layer until
			// new ones replace them.
			mTextLayer.resetOverlayProducer(this);
		}
		// forget any current styles
		mExternalRenderer = null;
	}

	//
	// rendering queue handling
	//

	/**
	 * Create an HttpRequest with all parameters set for retrieving vector tiles from a server
	 */
    private HttpUriRequest createHttpRequest(String url) {
        // Create a standard HTTP-connection, but configure it to accept zipped answers
        HttpUriRequest httpRequest = new HttpGet(url);
        // this line MUST be enabled when using gzip output, and must be disabled when using non-gzip output
        httpRequest.addHeader("Accept-Encoding", "gzip");
        return httpRequest;
    }

    /**
     * Render tiles in the background with additional background threads - synchronized with mTiles!
     */
	private void processRenderQueue() {
		// let's clean up our producedBitmap queue: remove all images which no longer hold
		// their produced bitmap.
		int count = mProducedBitmaps.size();
		// The list is scanned backwards so removals don't shift unvisited entries. count ends as
		// the number of bitmaps still waiting for the tile layer.
		for (int i = count - 1; i >= 0; --i) {
			TileImageInfo image = mProducedBitmaps.get(i);
			if (image.imageState != ImageState.HAVE_BITMAP) {
				mProducedBitmaps.remove(i);
				--count;
			}
		}
		// only process some renderTasks at the same time (so that the app does not get blocked),
		// but also as many so that the GPU does not wait for new tiles to be displayed.
		for (int i = 0; i < mRenderQueue.size(); ) {
			RenderTask renderTask = mRenderQueue.get(i);
			TileImageInfo image = renderTask.image;
			// only handle the image if it still should be displayed
			if (image.displayState == DisplayState.GONE) {
				// The image goes back to INITIAL so that it is loaded again if it becomes visible.
				image.imageState = ImageState.INITIAL;
				mRenderQueue.remove(i);
				continue;
			}
			// if we already have enough bitmaps available or are currently producing them...
			if (mActiveCount + count >= MAX_ACTIVE_IMAGES) {
				++i;
				continue;
			}
			// okay, let's start this rendering
			mRenderQueue.remove(i);
			// The AsyncTask is created and started on the main looper thread, which AsyncTask
			// requires.
			mHandler.post(new Runnable() {
				public void run() {
					synchronized (mTiles) {
						new AsyncTask<RenderTask, Void, Void>() {
							protected Void doInBackground(RenderTask... args) {
								// get bitmap to be displayed - there is at most one
								RenderTask renderTask = args[0];
								TileImageInfo image = renderTask.image;
								TileInfo tileInfo;
								VectorRenderer renderer;
								int myGeneration;
								// The renderer and generation are copied under the locks so that
								// the rest of the render works on one consistent snapshot while
								// reset() may replace them on another thread.
								synchronized (VectorTileProducer.this) {
									synchronized (mTiles) {
										// if image not necessary any more
										if (image.displayState == DisplayState.GONE) {
											image.imageState = ImageState.INITIAL;
											--mActiveCount;
											tilesChanged();
											return null;
										}
										tileInfo = image.tileInfo;
										renderer = mExternalRenderer;
									}
									myGeneration = mGeneration;
								}
								// parse the JSON tile
								JSONObject tileJSONObject;
								double overZoomScale, offsetX, offsetY;
								VectorRenderer.VectorTileInfo vectorTile;
								try {
									tileJSONObject = new JSONObject(renderTask.tileData);
									// A server error response discards the renderer (unless the
									// tile is gone), so the next tilesChanged() reloads the styles
									// before any further tile requests.
									if (tileJSONObject.has("Error")) {
										synchronized (VectorTileProducer.this) {
											synchronized (mTiles) {
												// mark loading as false and stop for now because server gave error
												image.imageState = ImageState.INITIAL;
												if (image.displayState != DisplayState.GONE) {
													reset(false);
												}
												--mActiveCount;
												tilesChanged();
											}
											return null;
										}
									}
									// get overzoom parameters (defaults for standard zoom levels!)
									overZoomScale = tileJSONObject.optDouble("ozs", 1);
									// Overzoom offsets come in tile units and are scaled by 256.
									// For example, ozx 0.5 gives offsetX = -128.
									offsetX = -tileJSONObject.optDouble("ozx", 0) * 256.0;
									offsetY = -tileJSONObject.optDouble("ozy", 0) * 256.0;
									vectorTile = new VectorRenderer.VectorTileInfo(tileJSONObject, overZoomScale, offsetX, offsetY);
								} catch (Exception e) {
									// cannot parse the JSON-tile - probably some momentary error with the server output
									// -> invalidate (= delete) the cache entry
									synchronized (mTiles) {
										// mark loading as false and stop for now because server gave invalid data
										image.imageState = ImageState.INITIAL;
										// mark the image as broken - otherwise it will immediately be tried again...
										image.error = true;
										// remove invalid entry from cache
										Cache cache = mHttpClient.getCache();
										if (cache != null) {
											// we need to protect this against any exception - if the cache is broken
											// or blocked, we can't accept having the app crashed at this point...
											try {
												// Deleting the entry makes the next load go to the
												// server instead of reparsing the same bad data.
												// Cache failures are swallowed so they cannot end
												// the render thread.
												cache.delete(renderTask.url);
											} catch (Exception ex) {}
										}
										--mActiveCount;
										tilesChanged();
									}
									return null;
								}
								// prepare variables used in inner try block
								ManagedBitmap managedBitmap = null;
								Canvas canvas;
								ArrayList<Overlay> overlays;
								try {
									// create new tile bitmap to be rendered
									managedBitmap = ManagedBitmap.getTileBitmap();
									// fill the bitmap with the external map
									canvas = new Canvas(managedBitmap.getBitmap());
									overlays = renderer.renderTile(vectorTile, canvas);
									// Overlay merging takes the producer lock itself and runs
									// outside mTiles, so the UI thread is not blocked while
									// neighbors are compared.
									handleOverlays(tileInfo, canvas, overlays, myGeneration);
								} catch (Exception e) {
									// rendering failed: release the bitmap
									if (managedBitmap != null) {
										// The bitmap may not have been obtained yet when the
										// failure happened.
										managedBitmap.recycle();
									}
									synchronized (mTiles) {
										// mark loading as false and stop for now
										image.imageState = ImageState.INITIAL;
										// mark the image as broken - otherwise it will immediately be tried again...
										image.error = true;
										--mActiveCount;
										tilesChanged();
									}
									return null;
								}
								// synchronize with GUI thread
								synchronized (mTiles) {
									// only handle the image if it still should be displayed
									if (image.displayState == DisplayState.GONE) {
										// dispose the bitmap again
										managedBitmap.recycle();
										image.imageState = ImageState.INITIAL;
										--mActiveCount;
										tilesChanged();
										return null;
									}
									// The image stays in mProducedBitmaps, and counts against
									// MAX_ACTIVE_IMAGES, until the tile layer moves it out of
									// HAVE_BITMAP.
									image.imageState = ImageState.HAVE_BITMAP;
									image.bitmap = managedBitmap;
									// tell GUI thread that we have a new bitmap to be displayed
									mProducedBitmaps.add(image);
									--mActiveCount;
									mPresenter.tilesChanged();
								}
								return null;
							}
						// execute the render task with THREAD_POOL_EXECUTOR for parallel execution
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, renderTask);
					}
				}
			});
			// The count is raised here, before the posted runnable runs, so later iterations and
			// calls already see this render. Every exit path of doInBackground lowers it exactly
			// once.
			++mActiveCount;
		}
	}

	//
	// overlay (= symbol and label) rendering and merging -> synchronize with VectorTileProducer.this!
	//
	
	private void handleOverlays(TileInfo tile, Canvas canvas, ArrayList<Overlay> newOverlays, int generation) {
		// if we aren't used with a label- and symbol-layer, then we are done
		if (mTextLayer == null) {
	        // draw the overlays into the canvas
			for (Overlay overlay : newOverlays) {
	    		// Without a text layer, overlays are painted straight into the tile and take part
	    		// in no cross-tile merging.
	    		overlay.paint(canvas, 1);
	    	}
			return;
		}
	
		// mark all new overlays reaching into a neighboring tile which already has overlays -
		// those are not added
		int overlayCount = newOverlays.size();
		// A new overlay reaching into any neighbor that already has an overlay list is dropped,
		// even if that list is empty. The neighbor's labels take precedence. Null lists are
		// skipped below.
		boolean[] existingOverlaps = new boolean[overlayCount];
		// overlays from neighboring tiles reaching into this tile, followed by the accepted new overlays
		ArrayList<Overlay> existingOverlays = new ArrayList<Overlay>();
		// overlays from neighboring tiles only used for intersection tests
		ArrayList<Overlay> surroundingOverlays = new ArrayList<Overlay>();
		synchronized (VectorTileProducer.this) {
			// make sure that this thread isn't obsolete
			// (because of a renderer change while this thread was waiting)
			if (generation != mGeneration) {
				// A reset() since this render started means the overlays belong to discarded
				// styles or another server, so they are not handed to the text layer.
				return;
			}
			ArrayList<Overlay>[][] neighborhood = mTextLayer.getNeighborOverlays(this, tile.stdZoom, tile.stdX, tile.stdY);
			// first gather all already existing overlays from neighboring tiles
			for (int gridX = -1; gridX <= 1; ++gridX) {
				for (int gridY = -1; gridY <= 1; ++gridY) {
					// skip the middle tile
					if (gridX == 0 && gridY == 0) {
						continue;
					}
					// Grid offsets -1..1 map to array indices 0..2.
					ArrayList<Overlay> neighborTileOverlays = neighborhood[gridX + 1][gridY + 1];
					if (neighborTileOverlays == null) {
						continue;
					}
					// mark the new overlays which reach into this neighboring tile
					int offsetX = gridX * CoordUtil.TILE_WIDTH;
					int offsetY = gridY * CoordUtil.TILE_WIDTH;
					for (int i = 0; i < overlayCount; ++i) {
						if (existingOverlaps[i]) {
							continue;
						}
						Overlay newOverlay = newOverlays.get(i);
						existingOverlaps[i] = newOverlay.intersects(
							    offsetX, offsetY,
							    offsetX + CoordUtil.TILE_WIDTH, offsetY + CoordUtil.TILE_WIDTH
						);
					}
					// sort the overlays of the neighboring tile by their position relative to the current tile
					Iterator<Overlay> it = neighborTileOverlays.iterator();
					while (it.hasNext()) {
						Overlay existingOverlay = it.next();
						ArrayList<Overlay> bucketList = null;
				   	    // Neighbor overlays use the neighbor's coordinates, so the current tile
				   	    // lies at the negated offset. For gridX = 1 it is the rectangle from
				   	    // -TILE_WIDTH to 0.
				   	    if (existingOverlay.intersectsLoosely(
				    		    -offsetX, -offsetY,
				    	    		-offsetX + CoordUtil.TILE_WIDTH, -offsetY + CoordUtil.TILE_WIDTH
				    	    )) {
				    		// the overlay reaches into the current tile: keep it there
				   	    	bucketList = existingOverlays;
				   	    } else if (gridX != 0 && gridY != 0) {
				   	    	// diagonal neighbor: only consider overlays reaching into the tiles
				   	    	// between it and the current tile
				   	    	if (existingOverlay.intersectsLoosely(
				    			-offsetX, 0,
				    	    		-offsetX + CoordUtil.TILE_WIDTH, CoordUtil.TILE_WIDTH
				    	    ) || existingOverlay.intersectsLoosely(
				    			0, -offsetY,
				    	    		CoordUtil.TILE_WIDTH, -offsetY + CoordUtil.TILE_WIDTH
				    	    )) {
				   	    		bucketList = surroundingOverlays;
				   	    	}
				   	    } else {
					   	    // direct neighbor: only consider overlays not lying within their own tile
				   	    	if (!existingOverlay.intersectsLoosely(
		    	    			0, 0,
		    	    	    		CoordUtil.TILE_WIDTH, CoordUtil.TILE_WIDTH
		    	    		)) {
				   	    		bucketList = surroundingOverlays;
				   	    	}
				   	    }
				   	    if (bucketList != null) {
					   	    // don't add the same overlay twice (it may be reached from several neighbors)
						    Overlay realExistingOverlay = existingOverlay.getWrappedOverlay();
						    boolean foundInBucket = false;
						    for (Overlay testOverlay : bucketList) {
						    	if (testOverlay.getWrappedOverlay() == realExistingOverlay) {
						    		foundInBucket = true;
						    		break;
						    	}
						    }
						    // if we don't have the same overlay yet, we insert it, wrapped to keep its
						    // position relative to the current tile
						    if (!foundInBucket) {
						    	// The wrapper shifts the neighbor overlay by the offset into this
						    	// tile's coordinates.
						    	bucketList.add(new OverlayWrapper(existingOverlay, 1, offsetX, offsetY, true));
						    }
				   	    }
					}
				}
			}
			// then add all new overlays which don't intersect the overlays from the neighboring tiles
			// (new overlays are not tested against each other)
			int existingCount = existingOverlays.size();
			// Neighbor overlays are indexed first, then surrounding ones. existingCount is fixed
			// here, so new overlays accepted below are never tested against each other.
			int testCount = existingCount + surroundingOverlays.size();
			for (int i = 0; i < overlayCount; ++i) {
				if (existingOverlaps[i]) {
					continue;
				}
				Overlay candidateOverlay = newOverlays.get(i);
				Overlay realCandidateOverlay = candidateOverlay.getWrappedOverlay();
				boolean addCandidate = true;
				// special case for names which may be repeated: (1) RotatedTextOverlay and (2) PathTextOverlay:
				// only skip them if they intersect a text overlay with the same text
				if (realCandidateOverlay instanceof RotatedTextOverlay || realCandidateOverlay instanceof PathTextOverlay) {
					TextOverlay candidateTextOverlay = (TextOverlay) realCandidateOverlay;
					for (int j = 0; j < testCount; ++j) {
						Overlay testOverlay = j < existingCount ? existingOverlays.get(j) : surroundingOverlays.get(j - existingCount);
						Overlay realOverlay = testOverlay.getWrappedOverlay();
						// Repeated names block each other only when the text matches and they
						// intersect. Non-text overlays never block them.
						if ((realOverlay instanceof RotatedTextOverlay || realOverlay instanceof PathTextOverlay)
								&& candidateTextOverlay.hasSameTextAs((TextOverlay) realOverlay)
								&& candidateOverlay.intersects(testOverlay)) {
							addCandidate = false;
							break;
						}
					}
				} else { 
					// normal overlay: don't draw it, if it intersects with any of the non-text
					// overlays from the neighboring tiles
					for (int j = 0; j < testCount; ++j) {
						Overlay testOverlay = j < existingCount ? existingOverlays.get(j) : surroundingOverlays.get(j - existingCount);
						Overlay realOverlay = testOverlay.getWrappedOverlay();
						// A normal overlay is blocked only by non-text overlays. Labels from
						// neighbors never suppress symbols.
						if (!(realOverlay instanceof RotatedTextOverlay) && !(realOverlay instanceof PathTextOverlay)
								&& candidateOverlay.intersects(testOverlay)) {
							addCandidate = false;
							break;
						}
					}
				}
				// add candidate to overlays list
				if (addCandidate) {
					existingOverlays.add(candidateOverlay);
				}
			}
			// hand the overlays of this tile over to the text layer
			mTextLayer.setOverlays(this, tile.stdZoom, tile.stdX, tile.stdY, existingOverlays, mTextPriority);
		}
	}

	@Override
	public boolean isOpaque() {
		// Tiles cover their area completely.
		return true;
	}

	//
	// RenderTask for storing data inside the renderQueue
	//
	
	private class RenderTask {

		TileImageInfo image;
		String tileData;
		String url;
		
		RenderTask(TileImageInfo image, String tileData, String url) {
			this.image = image;
			this.tileData = tileData;
			this.url = url;
		}
		
	}
	
}
