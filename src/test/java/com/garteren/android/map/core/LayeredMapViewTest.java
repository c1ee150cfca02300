/*
 * Checks LayeredMapView's gestures, layer order and change events on a 400 × 400 view laid out by
 * hand, with a MapMoveLayer added in setUp to turn touches into map moves. The view keeps a target
 * view and a visible view: drags, taps and setters change the target. The tests check when the
 * visible view catches up: at once, after the zoom animation, or when bulk mode ends.
 */
package com.garteren.android.map.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.layer.AbstractMapLayer;
import com.garteren.android.map.layer.MapMoveLayer;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayeredMapViewTest {

    private LayeredMapView mMap;

    /** Logs paint calls and view change events into a shared list. */
    private static class RecordingLayer extends AbstractMapLayer {
        final String name;
        final ArrayList<String> log;
        /**
         * The change masks in arrival order, one entry per onViewChanged call.
         */
        final ArrayList<Integer> events = new ArrayList<Integer>();

        RecordingLayer(String name, ArrayList<String> log) {
            this.name = name;
            this.log = log;
        }

        @Override
        public boolean paint(Canvas canvas) {
            log.add(name);
            return false;
        }

        @Override
        public void onViewChanged(MapChangedEvent event) {
            events.add(event.getChangesMask());
        }
    }

    @Before
    public void setUp() {
        mMap = new LayeredMapView(RuntimeEnvironment.getApplication());
        // Measured and laid out by hand to 400 × 400, so the pixel positions the tests use lie
        // inside the view.
        mMap.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        mMap.layout(0, 0, 400, 400);
        // Added in setUp so every test has the layer that turns touches into map moves.
        mMap.addLayer(new MapMoveLayer(RuntimeEnvironment.getApplication()), "move");
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same. Two DOWN/UP pairs sent back to back therefore
        // follow each other at once.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        mMap.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void assertNear(double x, double y, Point p) {
        // Half a pixel of tolerance absorbs rounding in the pixel/smart-unit conversions.
        assertEquals(x, p.getX(), 0.5);
        assertEquals(y, p.getY(), 0.5);
    }

    @Test
    public void dragMovesTheTargetViewWithTheFinger() {
        MapView target = mMap.getTargetView();
        // The touch slop takes the first 20 px: the map follows from 220/200 on.
        Point grabbed = target.viewPix2SmartUnits(new Point(220, 200));
        // The finger moves 60 px right, then 40 px right and 10 px down. The smart-unit point
        // under 220/200 must end up under the last position 300/210.
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 260, 200);
        touch(MotionEvent.ACTION_MOVE, 300, 210);
        touch(MotionEvent.ACTION_UP, 300, 210);

        assertNear(300, 210, target.smartUnits2ViewPix(grabbed));
        // After a drag the visible view equals the target, with no animation left.
        assertTrue(mMap.getVisibleView().equals(target));
        assertTrue(mMap.inStableView());
    }

    @Test
    public void doubleTapZoomsInAroundTheTapAndAnimates() {
        MapView target = mMap.getTargetView();
        double zoom = target.getZoom();
        Point tapped = target.viewPix2SmartUnits(new Point(100, 120));
        // Two taps at the same point and time form a double tap.
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, 100, 120);
            touch(MotionEvent.ACTION_UP, 100, 120);
        }

        // A double tap lowers getZoom() by exactly 1 and keeps the tapped point under the finger.
        assertEquals(zoom - 1, target.getZoom(), 1e-9);
        assertNear(100, 120, target.smartUnits2ViewPix(tapped));
        // The target jumps at once, but the visible view keeps the old zoom while the animation
        // runs.
        assertTrue(mMap.inAnimation());
        assertEquals(zoom, mMap.getVisibleView().getZoom(), 1e-9);

        // 500 ms of main-looper time is enough for the animation to end with the visible view
        // equal to the target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(!mMap.inAnimation());
        assertTrue(mMap.getVisibleView().equals(target));
    }

    @Test
    public void layerAddedRelativeToAnotherLiesBelowItAndGetsTheNextChange() {
        ArrayList<String> log = new ArrayList<String>();
        RecordingLayer top = new RecordingLayer("top", log);
        RecordingLayer below = new RecordingLayer("below", log);
        mMap.addLayer(top, "top");
        // Passing top as the third argument places below beneath it, so below is painted first.
        mMap.addLayer(below, "below", top);

        mMap.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        mMap.getTargetView().setZoom(mMap.getTargetView().getZoom() - 1);

        assertEquals("[below, top]", log.toString());
        // The target change moved the visible view at once: zoom bits of both.
        assertEquals("[9]", below.events.toString());
        assertEquals(below, mMap.getLayer("below"));
    }

    @Test
    public void bulkModeSendsOneEventForSeveralChanges() {
        RecordingLayer layer = new RecordingLayer("layer", new ArrayList<String>());
        mMap.addLayer(layer, "layer");
        MapView target = mMap.getTargetView();

        // Bulk mode nests: the inner endBulkMode sends nothing, so no event arrives before the
        // outer one ends.
        mMap.startBulkMode();
        try {
            target.setZoom(target.getZoom() + 1);
            target.setHeading(90);
            mMap.startBulkMode();
            target.setCenter(new Point(4400000, 5540000));
            mMap.endBulkMode();
            assertTrue(layer.events.isEmpty());
        } finally {
            // In finally, so a failed assertion still leaves bulk mode.
            mMap.endBulkMode();
        }

        // Three setters give one event whose mask 0x3F has the six low bits set, not one event per
        // change.
        assertArrayEquals(new Object[] { 0x3F }, layer.events.toArray());
        assertTrue(mMap.getVisibleView().equals(target));
    }
}
