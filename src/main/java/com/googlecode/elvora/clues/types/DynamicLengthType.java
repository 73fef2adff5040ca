/*
 * Converts objects to bytes and back, decoding by reading from a stream.
 */
package com.googlecode.elvora.clues.types;

import java.io.InputStream;

public interface DynamicLengthType {
	public byte[] toByteArray (Object obj);
	/**
	 * Reads the encoded bytes from the stream rather than from a given array.
	 */
	public Object fromByteArray (InputStream in);
}
