package com.garteren.android.map.core;

/**
 * Describes which parts of a {@link LayeredMap}'s state changed; sent to the layers through
 * {@link MapLayer#onViewChanged(MapChangedEvent)}. The low bits of the target and visible view
 * use the {@link MapViewChangedListener} bits (visible ones shifted by 3); the constants name the
 * bits of the size and of the view coming to rest.
 */
public class MapChangedEvent {

    public static final int WIDTH_CHANGED = 0x40;
    public static final int HEIGHT_CHANGED = 0x80;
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
}
