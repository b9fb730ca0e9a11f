/*
 * Reads and writes an encryption header record: flags, a size-extra word that must be zero, signed
 * algorithm and hash identifiers, key size, provider type, two reserved 32-bit words, and a CSP
 * name. The single-argument load always reads a name. The overload that takes a byte length uses
 * that length to decide whether a name is present and to check that the record ends exactly there.
 * saveToStream writes the same field order, with zeros for size-extra and for both reserved words.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeEncryptionHeader extends TElOfficeBinaryObject
{
	public void Destroy() {
		String[] tempVar = new String[1];
		system.fpc_initialize_array_unicodestring(tempVar, 0);
		tempVar[0] = FCSPName;
		SBUtils.releaseString(tempVar);
		FCSPName = tempVar[0];
		super.Destroy();
	}

	public void loadFromStream(TElStream Stream) {
		int SizeExtra = 0;
		int Reserved2 = 0;

		if (Stream != null) {
			FFlags = readUInt32(Stream);
			SizeExtra = readUInt32(Stream);
			// A non-zero size-extra value rejects the record before any of the remaining fields
			// are read.
			if (SizeExtra != 0)
				throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTION_HEADER_SIZE_EXTRA, "Invalid EncryptionHeader size extra value");

			FAlgID = readInt32(Stream);
			FAlgIDHash = readInt32(Stream);
			FKeySize = readUInt32(Stream);
			FProviderType = readUInt32(Stream);
			// The first reserved word is read and ignored; only the second one is checked for zero
			// below.
			readUInt32(Stream);
			Reserved2 = readUInt32(Stream);
			if (Reserved2 != 0)
				throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_RESERVED_VALUE, "Invalid reserved value");
			FCSPName = readUnicodeStringPtr(Stream);
		} else
			throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
	}

	public final void loadFromStream(TElStream Stream, int Length) {
		int SizeExtra = 0;
		int Reserved2 = 0;
		long Pos = 0;

		if (Stream != null) {
			// Length is widened as unsigned, so a value with the top bit set becomes a large
			// positive distance rather than a negative one. Pos is the absolute position where
			// this record must end.
			Pos = (java.lang.Integer.toUnsignedLong(Length)) + Stream.getPosition();

			FFlags = readUInt32(Stream);
			SizeExtra = readUInt32(Stream);
			if (SizeExtra != 0)
				throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTION_HEADER_SIZE_EXTRA, "Invalid EncryptionHeader size extra value");

			FAlgID = readInt32(Stream);
			FAlgIDHash = readInt32(Stream);
			FKeySize = readUInt32(Stream);
			FProviderType = readUInt32(Stream);
			readUInt32(Stream);
			Reserved2 = readUInt32(Stream);
			if (Reserved2 != 0)
				throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_RESERVED_VALUE, "Invalid reserved value");
			// The eight fixed 32-bit fields take 32 bytes. With Length 32 the stream is already at
			// Pos, so the name is left empty and nothing more is read.
			if (Stream.getPosition() == Pos) {
				FCSPName = "";
			} else {
				FCSPName = readUnicodeStringPtr(Stream);
				// The name must use exactly the remaining bytes. With Length 40, reading the name
				// must move the stream forward by 8 bytes or the load fails.
				if (Stream.getPosition() != Pos)
					throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTION_HEADER_LENGTH, "Invalid EncryptionHeader length");
			}
		} else
			throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
	}

	public void saveToStream(TElStream Stream) {
		if (Stream != null) {
			getBytes32(Stream, FFlags);
			// Size-extra is written as zero, the value both loaders require.
			getBytes32(Stream, 0);
			writeInt32(Stream, FAlgID);
			writeInt32(Stream, FAlgIDHash);
			getBytes32(Stream, FKeySize);
			getBytes32(Stream, FProviderType);
			// Both reserved words are written as zero; the loaders ignore the first and require
			// the second to be zero.
			getBytes32(Stream, 0);
			getBytes32(Stream, 0);
			writeUnicodeStringPtr(Stream, getCSPName());
		} else
			throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
	}

	public int getFlags()
	{
		int result = 0;
		result = FFlags;
		return result;
	}

	public void setFlags(int value)
	{
		FFlags = value;
	}

	public int getAlgID()
	{
		int result = 0;
		result = FAlgID;
		return result;
	}

	public void setAlgID(int value)
	{
		FAlgID = value;
	}

	public int getAlgIDHash()
	{
		int result = 0;
		result = FAlgIDHash;
		return result;
	}

	public void setAlgIDHash(int value)
	{
		FAlgIDHash = value;
	}

	public int getKeySize()
	{
		int result = 0;
		result = FKeySize;
		return result;
	}

	public void setKeySize(int value)
	{
		FKeySize = value;
	}

	public int getProviderType()
	{
		int result = 0;
		result = FProviderType;
		return result;
	}

	public void setProviderType(int value)
	{
		FProviderType = value;
	}

	public String getCSPName()
	{
		String result = "";
		result = FCSPName;
		return result;
	}

	public void setCSPName(String value)
	{
		FCSPName = value;
	}


	int FFlags = 0;
	int FAlgID = 0;
	int FAlgIDHash = 0;
	int FKeySize = 0;
	int FProviderType = 0;
	String FCSPName;

	/**
	 * Only the name needs setting up here; the integer fields are already zero from their
	 * declarations.
	 */
	public TElOfficeEncryptionHeader()
	{
		String[] tempVar = new String[1];
		system.fpc_initialize_array_unicodestring(tempVar, 0);
		tempVar[0] = FCSPName;
		SBUtils.setLength(tempVar, 0);
		FCSPName = tempVar[0];
	}
}
