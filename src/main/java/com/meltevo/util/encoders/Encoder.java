package com.meltevo.util.encoders;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes and decodes data, writing the result to an output stream.
 */
public interface Encoder
{
	/**
	 * Encode the input data producing a base 64 or 32 output stream.
	 * 
	 * @return the number of bytes produced.
	 */
	public int encode(
		byte[]	in,
		int		inOff,
		int		length,
		OutputStream	out)
		throws IOException;

	/**
	 * Decode the base 64 or 32 encoded input data producing a binary output stream.
	 * 
	 * @return the number of bytes produced.
	 */
	public int decode(
		byte[]	in,
		int		inOff,
		int		length,
		OutputStream	out)
		throws IOException;

	/**
	 * Decode the base 64 or 32 encoded input string producing a binary output stream.
	 * 
	 * @return the number of bytes produced.
	 */
	public int decode(
		String		in,
		OutputStream	out)
		throws IOException;
}
