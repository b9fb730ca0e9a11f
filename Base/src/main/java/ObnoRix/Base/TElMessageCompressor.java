/*
 * Deflates input bytes with java.util.zip.Deflater and wraps the result in a PKCS#7 CompressedData
 * message, whose encoding goes to a buffer or a stream. Both compress overloads clear FErrorInfo,
 * obtain the input bytes and pass them to compressData. The level and undefined-size settings are
 * read on each call, so they can change between calls.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Compresses data into CMS CompressedData (RFC 3274, ZLIB).
 */
public class TElMessageCompressor extends TElMessageProcessor
{
	protected int FCompressionLevel = 6;
	protected boolean FUseUndefSize = true;
	protected byte[] FContentType;

	public TElMessageCompressor(TObject AOwner)
	{
		super(AOwner);
		FContentType = TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA);
	}

	public TElMessageCompressor()
	{
		this(null);
	}

	/** 1 (fastest) to 9 (best). */
	public int getCompressionLevel()
	{
		return FCompressionLevel;
	}

	public void setCompressionLevel(int Value)
	{
		FCompressionLevel = Value;
	}

	public boolean getUseUndefSize()
	{
		return FUseUndefSize;
	}

	public void setUseUndefSize(boolean Value)
	{
		FUseUndefSize = Value;
	}

	/** The message holding Data compressed. */
	protected byte[] compressData(byte[] Data)
	{
		// Out-of-range levels are clamped into 0..9 before they reach Deflater: 12 becomes 9, and
		// -1 becomes 0.
		java.util.zip.Deflater deflater = new java.util.zip.Deflater(Math.max(0, Math.min(9, FCompressionLevel)));
		java.io.ByteArrayOutputStream z = new java.io.ByteArrayOutputStream();
		deflater.setInput(Data);
		deflater.finish();
		byte[] buf = new byte[65536];
		// Because finish() was already called, deflate drains all remaining output in 64 KiB
		// chunks until finished() becomes true.
		while (!deflater.finished())
		{
			int n = deflater.deflate(buf);
			z.write(buf, 0, n);
		}
		deflater.end();
		TElPKCS7Message msg = new TElPKCS7Message();
		try
		{
			msg.setContentType(TSBPKCS7ContentType.ctCompressedData);
			msg.setUseUndefSize(FUseUndefSize);
			msg.getCompressedData().setContentType(FContentType);
			msg.getCompressedData().setCompressedContent(z.toByteArray());
			return msg.encode();
		}
		finally
		{
			// The message is freed in finally, even when encode throws.
			msg.Free();
		}
	}

	/** Compresses InSize bytes of InBuffer into OutBuffer; 0, or SB_MESSAGE_ERROR_BUFFER_TOO_SMALL (OutSize gets the size needed). */
	public int compress(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize)
	{
		FErrorInfo = "";
		// A null buffer compresses as empty input. Otherwise only the InSize bytes from
		// InStartIndex on are copied.
		byte[] data = InBuffer == null ? new byte[0] : java.util.Arrays.copyOfRange(InBuffer, InStartIndex, InStartIndex + InSize);
		return putOutput(compressData(data), OutBuffer, OutStartIndex, OutSize);
	}

	/** Compresses InCount bytes of InStream (0: the rest of it) into OutStream. */
	public int compress(TElStream InStream, TElStream OutStream, long InCount)
	{
		FErrorInfo = "";
		byte[] out = compressData(readStream(InStream, InCount));
		// Any failure in compressData propagates as an exception, so this overload returns only 0.
		OutStream.write(out, 0, out.length);
		return 0;
	}
}
