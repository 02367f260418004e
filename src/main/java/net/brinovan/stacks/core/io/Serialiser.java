package net.brinovan.stacks.core.io;

import java.io.IOException;

/**
 * Responsible for converting objects to/from byte arrays (for transmission
 * over the wire). Different implementations handle different encryption and
 * compression requirements where necessary.
 * 
 *
 */
public interface Serialiser {
	byte[] toBytes(Object o) throws IOException;
	
	/**
	 * Decodes len bytes of data starting at offset into an instance of type.
	 */
	@SuppressWarnings("unchecked")
	<T> T fromBytes(byte[] data, int offset, int len, Class<T> type) throws IOException;
	
	/**
	 * Decodes the whole array into an instance of type.
	 */
	@SuppressWarnings("unchecked")
	<T> T fromBytes(byte[] data, Class<T> type) throws IOException;
}
