package com.garteren.android.map.util;

/**
 * This class represents a list of integers and is intended to be used for mass storage of 
 * integers with least possible memory footprint.
 * In contrast to some good classes in the Java Libs, this one does not create one instance
 * for each number. Therefore to save memory, this class just adds numbers to an int array that
 * grows dynamically and does not care about equality of entries.
 * So no remove or search functionality is given.
 * 
 */
public class IntList {
    private int mSize = 0;
    private int[] mItems = null;
    
    /**
	 * Creates a new empty IntList
	 */
	public IntList() {}
	
	/**
	 * Creates a copy of the given source
	 * @param source
	 */
	public IntList(IntList source) {
	    // The copy gets an array of exactly mSize slots, with no spare capacity.
	    mSize = source.mSize;
	    mItems = new int[mSize];
	    if (source.mItems != null)
	        System.arraycopy(source.mItems, 0, mItems, 0, mSize);
	}
	
	/**
	 * appends the given number to the end of the list
	 * @param number
	 */
	public void add(int number) {
	    // The size is raised first, so mSize-1 is the slot for the new value.
	    mSize++;
	    if (mItems == null) {
	        mItems = new int[] { number };
	    } else {
	        int oldCapacity = mItems.length;
	        if (mSize > oldCapacity) {
	            // increase the current capacity by 25%
	            int newCapacity = (oldCapacity *5)/4;
	            if (newCapacity < mSize)
	                newCapacity = mSize;
	            int[] oldItems = mItems;
	            mItems = new int[newCapacity];
                System.arraycopy(oldItems, 0, mItems, 0, oldCapacity);
	        }
	        // and store the value at the end
	        mItems[mSize-1] = number;
	    }
	}
	
	/**
	 * returns the value at the specified index 
	 * @param index 0-based
	 * @return
	 */
	public int get(int index) {
	    // The bound is mSize, not the array length, so spare capacity is never read.
	    if (index < 0 || index >= mSize)
	        throw new IndexOutOfBoundsException("Index " + index + 
	                " is out of bounds [0.." + (mSize-1) + "]");
	    return mItems[index];
	}

	/**
	 * clears the list
	 */
	public void clear() {
	    mSize = 0;
	    // The array is released, so the next add starts again from a one-element array.
	    mItems = null;
	}
	
	/**
	 * checks if this list is empty
	 * @return true if this is list is empty
	 */
	public boolean isEmpty() {
	    return mSize == 0;
	}
	
	/**
     * returns the current size of the list
     * @return size
     */
	public int size() {
	    return mSize;
	}
}
