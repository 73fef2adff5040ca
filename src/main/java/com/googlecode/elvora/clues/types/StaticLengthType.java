package com.googlecode.elvora.clues.types;

public interface StaticLengthType {
	// Number of bytes this type reads and writes
	public int getAcceptedLength();
	public byte[] toByteArray (Object obj);
	/**
	 * The data passed in is meant to hold exactly getAcceptedLength() bytes.
	 */
	public Object fromByteArray (byte[] data);
}
