/*
 * Loads a PKCS#7 message, checks that it is CompressedData with the ZLIB algorithm OID, and
 * inflates its content with java.util.zip.Inflater. decompressData reports the format, type,
 * algorithm and inflate failures it detects as EElMessageError. Both decompress overloads catch
 * that error, store its message in FErrorInfo and return its code.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Decompresses CMS CompressedData (RFC 3274, ZLIB).
 */
public class TElMessageDecompressor extends TElMessageProcessor
{
	public TElMessageDecompressor(TObject AOwner)
	{
		super(AOwner);
	}

	public TElMessageDecompressor()
	{
		this(null);
	}

	/** The content of the CompressedData message in Data; throws EElMessageError when there is none. */
	protected byte[] decompressData(byte[] Data)
	{
		TElPKCS7Message msg = new TElPKCS7Message();
		try
		{
			// The checks run in order (format, content type, then algorithm), so the returned code
			// names the first one that fails.
			if (msg.loadFromBuffer(Data) != 0)
				throw new EElMessageError(SBMessages.SB_MESSAGE_ERROR_INVALID_FORMAT, "Invalid message");
			if (msg.getContentType() != TSBPKCS7ContentType.ctCompressedData)
				throw new EElMessageError(SBMessages.SB_MESSAGE_ERROR_NO_COMPRESSED_DATA, "No compressed data");
			if (!java.util.Arrays.equals(msg.getCompressedData().getCompressionAlgorithm(), TByteArrayConst.assign(SBPKCS7.SB_OID_ZLIB_COMPRESS)))
				throw new EElMessageError(SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_ALGORITHM, "Unsupported compression algorithm");
			java.util.zip.Inflater inflater = new java.util.zip.Inflater();
			try
			{
				inflater.setInput(msg.getCompressedData().getCompressedContent());
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
				byte[] buf = new byte[65536];
				while (!inflater.finished())
				{
					int n = inflater.inflate(buf);
					// If inflate returns zero bytes while the inflater still needs input or a
					// dictionary, the data ended early. Without this check the loop would never
					// finish on truncated content.
					if ((n == 0) && (inflater.needsInput() || inflater.needsDictionary()))
						throw new EElMessageError(SBMessages.SB_MESSAGE_ERROR_DECOMPRESSION_FAILED, "Truncated compressed data");
					out.write(buf, 0, n);
				}
				return out.toByteArray();
			}
			catch (java.util.zip.DataFormatException e)
			{
				// Corrupt zlib data becomes a DECOMPRESSION_FAILED error that carries the
				// inflater's message.
				throw new EElMessageError(SBMessages.SB_MESSAGE_ERROR_DECOMPRESSION_FAILED, e.getMessage());
			}
			finally
			{
				// end() releases the inflater's native memory on every exit, including the errors
				// thrown above.
				inflater.end();
			}
		}
		finally
		{
			msg.Free();
		}
	}

	/** Decompresses the message in InBuffer into OutBuffer; 0, or an SB_MESSAGE_ERROR_* code. */
	public int decompress(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize)
	{
		FErrorInfo = "";
		try
		{
			byte[] data = InBuffer == null ? new byte[0] : java.util.Arrays.copyOfRange(InBuffer, InStartIndex, InStartIndex + InSize);
			return putOutput(decompressData(data), OutBuffer, OutStartIndex, OutSize);
		}
		catch (EElMessageError e)
		{
			FErrorInfo = e.getMessage();
			return e.getErrorCode();
		}
	}

	/** Decompresses the message of InCount bytes of InStream (0: the rest of it) into OutStream. */
	public int decompress(TElStream InStream, TElStream OutStream, long InCount)
	{
		FErrorInfo = "";
		try
		{
			byte[] out = decompressData(readStream(InStream, InCount));
			// Output is written only after the whole message has decompressed, so on an error
			// OutStream receives nothing.
			OutStream.write(out, 0, out.length);
			return 0;
		}
		catch (EElMessageError e)
		{
			FErrorInfo = e.getMessage();
			return e.getErrorCode();
		}
	}
}
