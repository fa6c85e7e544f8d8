package com.meltevo.util.encoders;

/**
 * General interface for a translator capable of consuming base 32 and base 64 encoding and
 * producing binary encodings and vice versa.
 */
public interface Translator
{
	/**
	 * return the size in bytes of an encoded block.
	 * 
	 * @return size of an encoded block.
	 */
	public int getEncodedBlockSize();

	/**
	 * encode the input data producing a base 32 or 64 encoded output stream.
	 * 
	 * @return the number of bytes produced.
	 */
	public int encode(
		byte[]		in,
		int			inOff,
		int			length,
		byte[]		out,
		int			outOff);

	/**
	 * return the size in bytes of a decoded block.
	 * 
	 * @return size of a decoded block.
	 */
	public int getDecodedBlockSize();
	
	/**
	 * Decode the base 32 or 64 input data producing an output stream.
	 * 
	 * @return the number of bytes produced.
	 */
	public int decode(
		byte[]		in,
		int			inOff,
		int			length,
		byte[]		out,
		int			outOff);
}
