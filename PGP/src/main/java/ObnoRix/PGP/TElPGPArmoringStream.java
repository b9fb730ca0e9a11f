/*
 * Produces ASCII armor. initialize writes the BEGIN boundary line, the header lines and a blank
 * line. Each dataAvailable call reads up to one 65536-byte block, folds it into a running CRC-24
 * and base64-encodes it with CRLF line breaks. On the last block, nFinalize flushes the encoder
 * and writes '=' plus the base64 form of the 3-byte CRC, then the END boundary line. FState 0xff
 * marks a finished stream, so later dataAvailable and nFinalize calls write nothing.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBase64Context;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBEOLMarker;

import org.freepascal.rtl.system;

public  class TElPGPArmoringStream extends TElPGPStream
 
{
	protected TSBBase64Context FContext = new TSBBase64Context();

	/**
	 * Defaults to 64. initialize raises any value that is not a multiple of 4 to the next one,
	 * e.g. 70 becomes 72, so every line holds whole base64 groups.
	 */
	protected int FLineLength = 64;

	protected String FHeader;

	protected byte[] FSpool;

	/**
	 * Running CRC-24 over the raw, unencoded input bytes. It is seeded in initialize and updated
	 * once per block in processBlock.
	 */
	protected int FCRC;

	protected TElStringList FHeaders = new TElStringList();

	protected void initialize()
{
	int i;
byte[] tmpBuf = new byte[0];
	try 
	{
		byte[][] spoolRef = new byte[][] { FSpool };
		SBUtils.setLength(spoolRef, 0);
		FSpool = spoolRef[0];
		// round the line length up to a multiple of 4
		while ((FLineLength & 3) != 0)
			FLineLength++;
		// Boundary line: five dashes, BEGIN_LINE, the UTF-8 label, five dashes, then CRLF.
		this.writeToOutput(TByteArrayConst.assign(SBConstants.FiveDashesByteArray), 0,SBUtils.constLength( SBConstants.FiveDashesByteArray));
		this.writeToOutput(TByteArrayConst.assign(SBPGPConstants.BEGIN_LINE), 0,SBUtils.constLength( SBPGPConstants.BEGIN_LINE));
		tmpBuf = SBStrUtils.strToUTF8(FHeader);
		this.writeToOutput(tmpBuf, 0, (tmpBuf != null)? tmpBuf.length : 0);
		this.writeToOutput(TByteArrayConst.assign(SBConstants.FiveDashesByteArray), 0,SBUtils.constLength( SBConstants.FiveDashesByteArray));
		this.writeToOutput(TByteArrayConst.assign(SBConstants.CRLFByteArray), 0,SBUtils.constLength( SBConstants.CRLFByteArray));
		// Appends an evaluation header carrying the remaining-days count, chosen by the version
		// and the user-name versus company-name comparison. It goes into FHeaders, so it is
		// written together with the caller's headers.
		if ((SBUtils.getVersion() != 0) || 
	system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
		{
			FHeaders.add(String.format(evalHeaderTemplate, new Object[] { SBUtils.getRemainingDays() }))
				;
		}
		for (i = 0;
	i <= FHeaders.getCount() - 1;
	 i++)
		{
			tmpBuf = SBStrUtils.strToUTF8(FHeaders.getString(i));
			this.writeToOutput(tmpBuf, 0, (tmpBuf != null)? tmpBuf.length : 0);
			this.writeToOutput(SBUtils.bytesOfString(TByteArrayConst.assign(SBConstants.CRLFByteArray)), 0,SBUtils.constLength( SBConstants.CRLFByteArray));
		}
		// An empty line separates the headers from the base64 body, even when there are no
		// headers.
		this.writeToOutput(TByteArrayConst.assign(SBConstants.CRLFByteArray), 0,SBUtils.constLength( SBConstants.CRLFByteArray));
		FState = 0;
		FCRC = 11994318;
		// FContext keeps its encoder state across processBlock calls until nFinalize flushes it.
		SBEncoding.b64InitializeEncoding(FContext, FLineLength, TSBEOLMarker.emCRLF, true);
		i = 0;
	}
	finally
	{
		byte[][] tmpBufRef = new byte[][] { tmpBuf };
		SBUtils.releaseArray(tmpBufRef);
		tmpBuf = tmpBufRef[0];
	}
}

// Processes the block of data and writes it into the output stream.
protected void processBlock(byte[] buffer, 
	int index, 
	int size)
{
	byte[] outBuf = new byte[0];
	int outLen = 0;
	try 
	{
		FCRC = SBPGPUtils.crc24(buffer, index, size, FCRC);
		outLen = 0;
		byte[][] outBufRef = new byte[][] { outBuf };
		int[] outLenRef = new int[] { outLen };
		// the first call only reports the needed output size
		SBEncoding.b64Encode(FContext, buffer, index, size, outBufRef, 0, outLenRef);
		outBuf = outBufRef[0];
		outLen = outLenRef[0];
		// A zero size means the encoder produced no output for this block, so nothing is allocated
		// or written.
		if (outLen > 0)
		{
			outBufRef[0] = outBuf;
			SBUtils.setLength(outBufRef, outLen);
			outBuf = outBufRef[0];
			outLenRef[0] = outLen;
			// The second call, given a buffer of the reported size, does the actual encoding.
			boolean encoded = SBEncoding.b64Encode(FContext, buffer, index, size, outBufRef, 0, outLenRef);
			outBuf = outBufRef[0];
			outLen = outLenRef[0];
			if (!encoded)
			{
				throw new EElPGPException("Internal exception [%d]");
			}
			this.writeToOutput(outBuf, 0, outLen);
		}
	}
	finally
	{
		byte[][] outBufRef = new byte[][] { outBuf };
		SBUtils.releaseArray(outBufRef);
		outBuf = outBufRef[0];
	}
}

// Writes the remaining encoded data, the CRC and the end line to the output.
protected void nFinalize()
{
	byte[] outBuf = new byte[0];
	byte[] buf = new byte[0];
	int outLen = 0;
	try 
	{
		// Already finalized: returning here keeps a second call from writing another checksum and
		// END line.
		if (FState == 0xff)
			return;
		outLen = 0;
		byte[][] outBufRef = new byte[][] { outBuf };
		int[] outLenRef = new int[] { outLen };
		// Same two-call pattern as processBlock: ask for the size first, then flush the encoder's
		// remaining output.
		SBEncoding.b64FinalizeEncoding(FContext, outBufRef, 0, outLenRef);
		outBuf = outBufRef[0];
		outLen = outLenRef[0];
		if (outLen > 0)
		{
			outBufRef[0] = outBuf;
			SBUtils.setLength(outBufRef, outLen);
			outBuf = outBufRef[0];
			outLenRef[0] = outLen;
			boolean finalized = SBEncoding.b64FinalizeEncoding(FContext, outBufRef, 0, outLenRef);
			outBuf = outBufRef[0];
			outLen = outLenRef[0];
			if (!finalized)
			{
				throw new EElPGPException("Internal exception [%d]");
			}
			this.writeToOutput(outBuf, 0, outLen);
		}
		byte[][] bufRef = new byte[][] { buf };
		SBUtils.setLength(bufRef, 3);
		buf = bufRef[0];
		// The CRC goes out as 3 big-endian bytes, e.g. 0x123456 gives 0x12, 0x34, 0x56.
		buf[0] = (byte)((FCRC >>> 16) & 0xff);
		buf[1] = (byte)((FCRC >>> 8) & 0xff);
		buf[2] = (byte)(FCRC & 0xff);
		outBufRef[0] = outBuf;
		SBUtils.setLength(outBufRef, 4);
		outBuf = outBufRef[0];
		outLen = 4;
		// The encoder is re-initialized with no line length and no EOL, so the 3 bytes encode to
		// exactly 4 characters on the same line as '='.
		SBEncoding.b64InitializeEncoding(FContext, 0, TSBEOLMarker.emNone, false);
		outLenRef[0] = outLen;
		boolean encoded = SBEncoding.b64Encode(FContext, buf, 0, 3, outBufRef, 0, outLenRef);
		outBuf = outBufRef[0];
		outLen = outLenRef[0];
		if (!encoded)
		{
			throw new EElPGPException("Internal exception [%d]");
		}
		this.writeToOutput(TByteArrayConst.assign(SBConstants.EqualCharByteArray), 0,SBUtils.constLength( SBConstants.EqualCharByteArray));
		this.writeToOutput(outBuf, 0, 4);
		this.writeToOutput(TByteArrayConst.assign(SBConstants.CRLFByteArray), 0,SBUtils.constLength( SBConstants.CRLFByteArray));
		this.writeToOutput(TByteArrayConst.assign(SBConstants.FiveDashesByteArray), 0,SBUtils.constLength( SBConstants.FiveDashesByteArray));
		this.writeToOutput(TByteArrayConst.assign(SBPGPConstants.END_LINE), 0,SBUtils.constLength( SBPGPConstants.END_LINE));
		outBuf = SBStrUtils.strToUTF8(FHeader);
		this.writeToOutput(outBuf, 0, (outBuf != null)? outBuf.length : 0);
		this.writeToOutput(TByteArrayConst.assign(SBConstants.FiveDashesByteArray), 0,SBUtils.constLength( SBConstants.FiveDashesByteArray));
		// Marks the stream finished for the guards in nFinalize and dataAvailable.
		FState = 0xff;
	}
	finally
	{
		byte[][] outBufRef = new byte[][] { outBuf };
		SBUtils.releaseArray(outBufRef);
		outBuf = outBufRef[0];
		byte[][] bufRef = new byte[][] { buf };
		SBUtils.releaseArray(bufRef);
		buf = bufRef[0];
	}
}

public  void Destroy()
{
	Object[] headersRef = new Object[] { FHeaders };
	SBUtils.freeAndNil(headersRef);
	FHeaders = (TElStringList) headersRef[0];
	byte[][] spoolRef = new byte[][] { FSpool };
	SBUtils.releaseArray(spoolRef);
	FSpool = spoolRef[0];
	String[] headerRef = new String[] { FHeader };
	SBUtils.releaseString(headerRef);
	FHeader = headerRef[0];
	super.Destroy();
}

// Called when new data is available.
public void dataAvailable()
{
	TSBBoolean last = new TSBBoolean();
	byte[] buffer = new byte[0];
	int read = 0;
	try 
	{
		if (FState == 0xff)
			return;
		TSBBoolean.assign(false).fpcDeepCopy(last);
		TSBBoolean.assign(false).fpcDeepCopy(last);
		byte[][] bufferRef = new byte[][] { buffer };
		SBUtils.setLength(bufferRef, SBPGPEntities.SB_PGP_BLOCK_SIZE);
		buffer = bufferRef[0];
		read = 0;
		// Reads at most 65536 bytes. read gives the byte count to encode, and last decides whether
		// this call finalizes the armor.
		read = this.readFromInput(bufferRef, SBPGPEntities.SB_PGP_BLOCK_SIZE, last);
		buffer = bufferRef[0];
		this.processBlock(buffer, 0, read);
		if (TSBBoolean.assign(last))
		{
			this.nFinalize();
			// The finish handler runs only after the END line has been written, and only when one
			// is assigned.
			if (FOnFinish.method.code != null)
			{
				FOnFinish.invoke(this);
			}
		}
	}
	finally
	{
		byte[][] bufferRef = new byte[][] { buffer };
		SBUtils.releaseArray(bufferRef);
		buffer = bufferRef[0];
	}
}

// Gets or sets the line length.
public int getLineLength()
{
	int result = 0;
	result = FLineLength;
	return result;
}
/**
 * Takes effect at the next initialize, where it is rounded up to a multiple of 4.
 */
public void setLineLength(int newValue)
{
	FLineLength = newValue;
}
// Gets or sets the armor boundary label.
public String getBoundary()
{
	String result = "";
	result = FHeader;
	return result;
}
public void setBoundary(String newValue)
{
	FHeader = newValue;
}
// Returns a list of headers prepended to the data.
public TElStringList getHeaders()
{
	// The live list is returned, so headers added before initialize are written after the BEGIN
	// line.
	TElStringList result = null;
	result = FHeaders;
	return result;
}

static 
{
	fpc_init_typed_consts_helper();
}

/**
 * Has no initializer, so the value assigned by the static block above stays.
 */
static String evalHeaderTemplate;

public static void fpc_init_typed_consts_helper()
{
	evalHeaderTemplate =
"Generator: Acme ObnoRix. This is an EVALUATION version that will"
	+" expire in %d days.";
}

}
