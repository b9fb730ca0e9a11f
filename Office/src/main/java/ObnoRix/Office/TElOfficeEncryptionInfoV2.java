/*
 * Reads and writes a flags word, a length-prefixed encryption header and an encryption verifier,
 * in that order, and hands each part to its own object. On load, the 32-bit length read here
 * bounds the header through the header's length-checking overload. On save, the length is not
 * known in advance, so a zero placeholder is written and patched afterwards, which needs a stream
 * that can seek back.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

public class TElOfficeEncryptionInfoV2 extends TElOfficeBinaryObject
{
	/**
	 * Frees both held objects with SBUtils.freeAndNil; the objects freed are whichever ones the
	 * setters last stored.
	 */
	public void Destroy() {
		Object[] tempVar = new Object[1];
		tempVar[0] = FEncryptionHeader;
		SBUtils.freeAndNil(tempVar);
		FEncryptionHeader = (TElOfficeEncryptionHeader) tempVar[0];
		Object[] tempVar2 = new Object[1];
		tempVar2[0] = FEncryptionVerifier;
		SBUtils.freeAndNil(tempVar2);
		FEncryptionVerifier = (TElOfficeEncryptionVerifier) tempVar2[0];
		super.Destroy();
	}

	public void loadFromStream(TElStream Stream)
	{
		if (Stream != null)
		{
			FEncryptionHeaderFlags = readUInt32(Stream);
			// The length argument is read before the header's own load begins, so the size word
			// comes directly before the header fields.
			FEncryptionHeader.loadFromStream(Stream, readUInt32(Stream));
			// The Encryption Verifier Structure
			FEncryptionVerifier.loadFromStream(Stream);
		}
		else
			throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
	}

	public void saveToStream(TElStream Stream)
	{
		long Pos = 0;
		int Size = 0;

		if (Stream != null)
		{
			getBytes32(Stream, FEncryptionHeaderFlags);

			getBytes32(Stream, 0);
			// Pos marks the first header byte, just after the placeholder.
			Pos = Stream.getPosition();
			FEncryptionHeader.saveToStream(Stream);
			// Size is the number of bytes the header just wrote, for example 32 fixed bytes plus
			// whatever the CSP name takes.
			Size = (int)(Stream.getPosition() - Pos);
			// Seeks back over the 4-byte placeholder and overwrites it with Size; after that write
			// the position is back at Pos.
			Stream.setPosition(Pos - 4);
			getBytes32(Stream, Size);
			// Adding Size to Pos moves to the end of the header, so the verifier is written after
			// the header and not over it.
			Stream.setPosition((Integer.toUnsignedLong(Size)) + Stream.getPosition());

			FEncryptionVerifier.saveToStream(Stream);
		}
		else
			throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
	}

	public int getEncryptionHeaderFlags()
	{
		int result = 0;
		result = FEncryptionHeaderFlags;
		return result;
	}

	public void setEncryptionHeaderFlags(int value)
	{
		FEncryptionHeaderFlags = value;
	}

	public TElOfficeEncryptionHeader getEncryptionHeader()
	{
		TElOfficeEncryptionHeader result = null;
		result = FEncryptionHeader;
		return result;
	}

	public void setEncryptionHeader(TElOfficeEncryptionHeader value)
	{
		FEncryptionHeader = value;
	}

	public TElOfficeEncryptionVerifier getEncryptionVerifier()
	{
		TElOfficeEncryptionVerifier result = null;
		result = FEncryptionVerifier;
		return result;
	}

	public void setEncryptionVerifier(TElOfficeEncryptionVerifier value)
	{
		FEncryptionVerifier = value;
	}


	TElOfficeEncryptionHeader FEncryptionHeader = new TElOfficeEncryptionHeader();
	TElOfficeEncryptionVerifier FEncryptionVerifier = new TElOfficeEncryptionVerifier();
	int FEncryptionHeaderFlags = 0;
}
