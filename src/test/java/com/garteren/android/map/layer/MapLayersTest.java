/*
 * Tests layers that draw through GLTextureLayer and the tooltips of VectorLayer. It either draws a
 * LayeredMapView or VectorMap into a bitmap and samples a 5 × 5 grid of pixels, or dispatches
 * touch events. The drawing tests poll: they sleep, advance the main looper and redraw until every
 * sample has the expected colour or a time limit passes, because tiles are produced on background
 * threads. The last test starts the HTTPS server from stubs/server and blocks the single loading
 * thread of an AsyncHttpClient. This checks that base-map tiles left while a theme change was
 * queued are fetched again.
 */
package com.garteren.android.map.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garteren.android.adacmap.Globals;
import com.garteren.android.adacmap.TestApp;
import com.garteren.android.asynchttp.AsyncHttpClient;
import com.garteren.android.asynchttp.AsyncHttpRequest;
import com.garteren.android.map.core.LayeredMapView;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.remote.io.JSONRequest;
import com.garteren.android.map.vector.PolygonElement;
import com.garteren.android.map.vector.TooltipElement;
import com.garteren.android.vectormap.VectorMap;
import com.garteren.android.vectormap.VectorTileProducer;

import java.io.InputStream;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MapLayersTest {

    /**
     * Gives the view an exact square size and lays it out at the origin, since no window does this
     * here.
     */
    private static void layout(View map, int size) {
        map.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, size, size);
    }

    /**
     * A polygon over the whole view spans about 16 tiles; the GLVectorLayer has at most three
     * images un-taken, so all of them only show if the layer keeps taking them.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textureLayerTakesAndDrawsAllTilesOfAProducer() throws Exception {
        LayeredMapView map = new LayeredMapView(RuntimeEnvironment.getApplication());
        layout(map, 600);
        GLTextureLayer tiles = new GLTextureLayer();
        map.addLayer(tiles, "tiles");
        GLVectorLayer vectorLayer = new GLVectorLayer(map);
        MapView view = map.getTargetView();
        PolygonElement area = new PolygonElement();
        // The corners lie 100 px outside the 600 px view, so the polygon covers every pixel.
        for (Point corner : new Point[] { new Point(-100, -100), new Point(700, -100), new Point(700, 700), new Point(-100, 700) }) {
            area.addPoint(view.viewPix2SmartUnits(corner));
        }
        area.setFillColor(Color.RED);
        area.setStrokeColor(Color.RED);
        vectorLayer.add(area);
        // The vector layer is not added to the map itself; the texture layer only uses it as a
        // tile producer.
        tiles.addProducer(vectorLayer);
        view.setZoom(view.getZoom() - 1);

        Bitmap screen = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        int[] expected = new int[25];
        Arrays.fill(expected, Color.RED);
        int[] found = new int[25];
        // Loops for up to 10 s until all 25 samples are red. found starts as zeros, so the loop
        // runs at least once.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !Arrays.equals(expected, found); ) {
            // tiles wait 200 ms for overlays, then render in background threads
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen.eraseColor(Color.TRANSPARENT);
            map.draw(new Canvas(screen));
            for (int i = 0; i < 25; i++) {
                // A 5 × 5 grid from 10 to 590 px in 145 px steps: i % 5 picks the column, i / 5
                // the row, so i = 7 gives (300, 155).
                found[i] = screen.getPixel(10 + i % 5 * 145, 10 + i / 5 * 145);
            }
        }
        // Comparing strings shows every sample in the failure message.
        assertEquals(Arrays.toString(expected), Arrays.toString(found));
    }

    @Test
    public void tapOnATooltipOpensItAndStartsNoDoubleTap() {
        VectorMap map = new VectorMap(RuntimeEnvironment.getApplication());
        layout(map, 400);
        // VectorMap comes with a layer registered as "vector".
        VectorLayer vectorLayer = (VectorLayer) map.getLayer("vector");
        MapView target = map.getTargetView();
        double zoom = target.getZoom();
        // The tooltip's anchor sits at 150/250; the taps go to 152/248, 2 px off, and must still
        // hit it.
        TooltipElement tooltip = new TooltipElement(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, android.R.id.text1, target.viewPix2SmartUnits(new Point(150, 250)));
        tooltip.setText("Tankstelle");
        vectorLayer.add(tooltip);
        assertNull(vectorLayer.getOpenTooltip());

        for (int i = 0; i < 2; i++) {
            long now = SystemClock.uptimeMillis();
            for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
                // Both taps of one round share a time stamp; together they would make a double tap
                // if the first did not end the tap series.
                MotionEvent event = MotionEvent.obtain(now, now, action, 152, 248, 0);
                map.dispatchTouchEvent(event);
                event.recycle();
            }
        }
        // The first tap opened the tooltip and ended the tap series, so the second is no double
        // tap that zooms.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(tooltip, vectorLayer.getOpenTooltip());
        // The opened tooltip is the single child of the map's first child view.
        assertEquals(1, ((ViewGroup) map.getChildAt(0)).getChildCount());
        // An unchanged zoom shows the second tap was not taken as a double tap.
        assertEquals(zoom, target.getZoom(), 1e-9);
    }

    /** A tooltip opened before the map has a size, on a density-3 screen, wraps in no negative width. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void tooltipOpensBeforeTheMapIsLaidOut() {
        VectorMap map = new VectorMap(RuntimeEnvironment.getApplication());
        VectorLayer vectorLayer = (VectorLayer) map.getLayer("vector");
        TooltipElement tooltip = new TooltipElement(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, android.R.id.text1, map.getTargetView().getCenter());
        tooltip.setText("Tankstelle");
        vectorLayer.add(tooltip);
        // The map was never measured, so it is still 0 × 0 when the tooltip opens; the test only
        // needs this to succeed.
        vectorLayer.openTooltip(tooltip, false);
        assertSame(tooltip, vectorLayer.getOpenTooltip());
    }

    /**
     * A new map theme asks for every base-map tile again. Zooming in and back out while those
     * requests still wait behind another download must not leave tiles of the old theme for good.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void baseMapTilesLeftWhileQueuedAreRequestedAgain() throws Exception {
        // start() returns at once when the server already runs in this JVM.
        StandInServer.start();
        LayeredMapView map = new LayeredMapView(RuntimeEnvironment.getApplication());
        layout(map, 256);
        GLTextureLayer tiles = new GLTextureLayer();
        map.addLayer(tiles, "tiles");
        // The 1 gives a single loading thread, as in JSONRequestTest, so one blocked request holds
        // up every later one.
        AsyncHttpClient client = new AsyncHttpClient("test", 1, 0);
        VectorTileProducer baseMap = new VectorTileProducer(RuntimeEnvironment.getApplication(), client, Globals.ADAC_MAPS_VECTOR_TILE_SERVER_URL);
        tiles.addProducer(baseMap);
        Bitmap screen = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        // Waits until all 25 samples show the base map's background colour rgb(242, 239, 233).
        TestApp.waitFor(() -> drawsOnly(map, screen, Color.rgb(242, 239, 233)));

        // another download holds the only loading thread
        CountDownLatch otherDownload = new CountDownLatch(1);
        new JSONRequest(new URI(Globals.ADAC_MAPS_BOOTSTRAP_URL), client) {
            @Override
            public Object processResponse(AsyncHttpRequest request, HttpResponse response, InputStream in, byte[] data) throws Exception {
                // Blocks the loading thread inside the response handling until the latch opens.
                otherDownload.await();
                return super.processResponse(request, response, in, data);
            }
        }.start();
        // a theme without the background colour
        baseMap.setStylesFilter(styles -> styles.remove("b"), false);
        MapView view = map.getTargetView();
        // Zoom in and straight back out while the new theme's tile requests still wait behind the
        // blocked download.
        view.setZoom(view.getZoom() + 1);
        view.setZoom(view.getZoom() - 1);
        // Releases the download, so the queued requests can run.
        otherDownload.countDown();
        // Passes only once every sample is the opaque grey 0xff666666, so no tile of the old theme
        // may be left.
        TestApp.waitFor(() -> drawsOnly(map, screen, 0xff666666));
    }

    /** Draws the map and tells whether 25 points spread over it all have this colour. */
    private static boolean drawsOnly(View map, Bitmap screen, int color) {
        // Erased first, so pixels left from an earlier draw cannot pass.
        screen.eraseColor(Color.TRANSPARENT);
        map.draw(new Canvas(screen));
        for (int i = 0; i < 25; i++) {
            // Samples from 5 to 249 px in 61 px steps, so i = 24 gives (249, 249), inside the 256
            // px bitmap.
            if (screen.getPixel(5 + i % 5 * 61, 5 + i / 5 * 61) != color) {
                return false;
            }
        }
        return true;
    }
}
