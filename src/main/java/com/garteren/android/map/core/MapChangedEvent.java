package com.garteren.android.map.core;

/**
 * Describes which parts of a {@link LayeredMap}'s state changed; sent to the layers through
 * {@link MapLayer#onViewChanged(MapChangedEvent)}. The low bits of the target and visible view
 * use the {@link MapViewChangedListener} bits (visible ones shifted by 3). Bit 0x800 (the rendered
 * view changed) is kept for renderers that lag behind the visible view.
 */
public class MapChangedEvent {

    public static final int TARGET_ZOOM_CHANGED = 0x1;
    public static final int TARGET_HEADING_CHANGED = 0x2;
    public static final int TARGET_CENTER_CHANGED = 0x4;
    public static final int VISIBLE_ZOOM_CHANGED = 0x8;
    public static final int VISIBLE_HEADING_CHANGED = 0x10;
    public static final int VISIBLE_CENTER_CHANGED = 0x20;
    public static final int WIDTH_CHANGED = 0x40;
    public static final int HEIGHT_CHANGED = 0x80;
    public static final int COVERED_BORDER_CHANGED = 0x100;
    /** The view came to rest: no animation runs and no gesture is in progress. */
    public static final int VIEW_STABLE = 0x400;

    private final int mChangesMask;

    public MapChangedEvent(int changesMask) {
        mChangesMask = changesMask;
    }

    /**
     * @return true if any bit of the mask changed
     */
    public boolean includes(int mask) {
        return (mChangesMask & mask) != 0;
    }

    public int getChangesMask() {
        return mChangesMask;
    }

    @Override
    public String toString() {
        return "MapChangedEvent 0x" + Integer.toHexString(mChangesMask);
    }
}
