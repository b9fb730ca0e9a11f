package ObnoRix.Base;

import java.util.HashMap;

/**
 * Keeps the pre-signed data of asynchronous signings in memory between their start and their
 * completion, under the transaction's ID.
 */
public class TElDCStateStorage extends TSBBaseObject
{
	protected final HashMap<String, byte[]> FData = new HashMap<String, byte[]>();

	public TElDCStateStorage()
	{
		super();
	}

	/**
	 * A stream to write pre-signed data to; closePreSignedStream keeps what it holds.
	 */
	public TElStream createStreamForPreSignedData()
	{
		return new TElMemoryStream();
	}

	/**
	 * Keeps the stream's contents under TransactionID and frees the stream.
	 */
	public void closePreSignedStream(TElStream Stream, String TransactionID)
	{
		FData.put(TransactionID, SBStreams.streamReadAll(Stream));
		Stream.Free();
	}

	public void discardPreSignedStream(TElStream Stream)
	{
		Stream.Free();
	}

	/**
	 * A new stream over the data kept under TransactionID, or null.
	 */
	public TElStream openPreSignedStream(String TransactionID)
	{
		byte[] Data = FData.get(TransactionID);
		return Data == null ? null : new TElMemoryStream(Data, 0, Data.length);
	}

	public void deletePreSignedStream(String TransactionID)
	{
		FData.remove(TransactionID);
	}
}
