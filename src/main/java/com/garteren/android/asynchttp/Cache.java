package com.garteren.android.asynchttp;

/**
 * Cache for an {@link AsyncHttpClient}. The Cache may only be read when the
 * maxAge parameter is not exceeded.
 */
public interface Cache {
	
	/**
	 * Puts data in the cache. This method should be synchronized to
	 * {@link #get(String, long)} and {@link #delete(String)}.
	 * 
	 * @param uri
	 *            The URI that an HTTP Request calls ("key")
	 * @param data
	 *            the data to be stored
	 * @throws Exception
	 *             if an error occurs while writing the data
	 */
	void put(String uri, byte[] data) throws Exception;
	
	/**
	 * Gets data from the cache. This method should be synchronized to
	 * {@link #put(String, byte[])} and {@link #delete(String)}.
	 * 
	 * @param uri
	 *            The URI that an HTTP Request calls ("key")
	 * @param maxAge
	 *            the maximum age of the cache entry. If this is not a positive
	 *            long, the entry must be deleted and null must be returned
	 * @return the content of the cache or null if it does not exist
	 * @throws Exception
	 *             if an error occurs while reading the data
	 */
	byte[] get(String uri, long maxAge) throws Exception;
	
	/**
	 * Deletes a cache entry. No error must occur if the key doesn't exist. This
	 * method should be synchronized to {@link #get(String, long)} and
	 * {@link #put(String, byte[])}.
	 * 
	 * @param uri
	 *            The URI that an HTTP Request calls ("key")
	 * @throws Exception
	 *             if an error occurs while removing the entry. The error is
	 *             ignored by the client.
	 */
	void delete(String uri) throws Exception;
	
	/**
	 * Called when the client is shut down.
	 */
	void shutDown();
}
