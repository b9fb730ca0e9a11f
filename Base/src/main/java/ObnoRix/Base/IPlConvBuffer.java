package ObnoRix.Base;

/**
 * The output of a charset: the bytes it writes wait here until flushed to a stream.
 */
public interface IPlConvBuffer
{
	void put(byte[] Data, int Offset, int Count);

	/**
	 * Drops what the buffer holds; FreeMemory also gives back its storage.
	 */
	void clear(boolean FreeMemory);

	/**
	 * Writes what the buffer holds to Stream and empties it.
	 */
	void flush(TElStream Stream);
}
