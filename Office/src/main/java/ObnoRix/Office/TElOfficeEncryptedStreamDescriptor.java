/*
 * Reads and writes one fixed-layout binary record that describes an encrypted stream: a 32-bit
 * offset, a 32-bit size, a 16-bit block value, a name-length byte, a flags byte, a reserved 32-bit
 * word, and then the name itself. loadFromStream and saveToStream use the same field order, and
 * both throw when the stream is null.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeEncryptedStreamDescriptor extends TElOfficeBinaryObject
{
	/**
	 * Passes the name to SBUtils.releaseString inside a one-element array so the helper can
	 * replace the reference, stores the result back, then runs the parent's Destroy.
	 */
	public void Destroy() {
		String[] tempVar = new String[1];
		system.fpc_initialize_array_unicodestring(tempVar, 0);
		tempVar[0] = FStreamName;
		SBUtils.releaseString(tempVar);
		FStreamName = tempVar[0];
		super.Destroy();
	}

	public void loadFromStream(TElStream Stream)
	{
		int Len = 0;

		if (Stream != null)
		{
			FStreamOffset = readUInt32(Stream);
			FStreamSize = readUInt32(Stream);
			FBlock = (short)(readUInt16(Stream) & 0xffff);
			// The length byte is kept here and only checked after the name has been read, once the
			// name's actual length is known.
			Len = (readUInt8(Stream) & 0xff);
			FFlags = (byte)(readUInt8(Stream) & 0xff);
			// Reserved 32-bit word whose value is read and discarded; saveToStream writes zero in
			// its place.
			readUInt32(Stream);
			FStreamName = readUnicodeStringPtr(Stream);
			// A null name counts as length zero, so a length byte of 0 passes. Any other mismatch
			// aborts the load, for example a length byte of 5 with a four-character name.
			if ((FStreamName == null ? 0 : FStreamName.length()) != Len)
				throw new EElOfficeStructureError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTED_STREAM_NAME_LENGTH, "Invalid encrypted stream name length");
		}
		else
			throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
	}

	public void saveToStream(TElStream Stream)
	{
		if (Stream != null)
		{
			getBytes32(Stream, FStreamOffset);
			getBytes32(Stream, FStreamSize);
			getBytes16(Stream, (short)(FBlock & 0xffff));
			// The length byte is computed from the current name, not from a stored value, and only
			// its low eight bits are kept; a null name writes 0.
			getBytes8(Stream, (byte)((FStreamName == null ? 0 : FStreamName.length()) & 0xff));
			getBytes8(Stream, (byte)(FFlags & 0xff));
			getBytes32(Stream, 0);
			writeUnicodeStringPtr(Stream, FStreamName);
		}
		else
			throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
	}

	public String getStreamName()
	{
		String result = "";
		result = FStreamName;
		return result;
	}

	public void setStreamName(String value)
	{
		FStreamName = value;
	}

	public int getStreamOffset()
	{
		int result = 0;
		result = FStreamOffset;
		return result;
	}

	public void setStreamOffset(int value)
	{
		FStreamOffset = value;
	}

	public int getStreamSize()
	{
		int result = 0;
		result = FStreamSize;
		return result;
	}

	public void setStreamSize(int value)
	{
		FStreamSize = value;
	}

	public short getBlock()
	{
		int result = 0;
		result = FBlock & 0xffff;
		return (short)(result);
	}

	public void setBlock(short value)
	{
		FBlock = (short)(value & 0xffff);
	}

	public byte getFlags()
	{
		byte result = 0;
		result = (byte)(FFlags & 0xff);
		return result;
	}

	public void setFlags(byte value)
	{
		FFlags = (byte)(value & 0xff);
	}


	String FStreamName;
	int FStreamOffset;
	int FStreamSize;
	short FBlock;
	byte FFlags;

	/**
	 * Offset, size, block and flags start at zero; the name is set through SBUtils.setLength with
	 * length 0.
	 */
	public TElOfficeEncryptedStreamDescriptor()
	{
		String[] tempVar = new String[1];
		system.fpc_initialize_array_unicodestring(tempVar, 0);
		tempVar[0] = FStreamName;
		SBUtils.setLength(tempVar, 0);
		FStreamName = tempVar[0];
		FStreamOffset = 0;
		FStreamSize = 0;
		FBlock = 0;
		FFlags = 0;
	}
}
