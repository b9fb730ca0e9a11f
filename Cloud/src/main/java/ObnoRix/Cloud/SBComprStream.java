/*
 * Holds two error message texts about non-zero offsets and unreadable streams.
 */
package ObnoRix.Cloud;

public final class SBComprStream
{
	static final String SNonZeroOffsetsNotSupported = "Non-zero offsets are not supported";
	static final String SStreamNotReadable = "Stream does not support reading";
}
