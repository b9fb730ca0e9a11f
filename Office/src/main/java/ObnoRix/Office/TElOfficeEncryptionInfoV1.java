/*
 * Reads and writes three byte blocks in fixed order: the salt, the encrypted verifier and the
 * encrypted verifier hash. Loading sizes each array to 16 bytes and fails if the stream gives
 * fewer, so a loaded record is 48 bytes. Saving writes each array at whatever length it holds. The
 * setters store clones of the arrays they are given, while the getters return the stored arrays
 * themselves.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeEncryptionInfoV1 extends TElOfficeBinaryObject
{
	/**
	 * Releases each of the three arrays through SBUtils.releaseArray, passing each one in a
	 * one-element array so the helper can replace the field, then runs the parent's Destroy.
	 */
	public void Destroy() {
		byte[][] tempVar = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar, 0);
		tempVar[0] = FSalt;
		SBUtils.releaseArray(tempVar);
		FSalt = tempVar[0];
		byte[][] tempVar2 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar2, 0);
		tempVar2[0] = FEncryptedVerifier;
		SBUtils.releaseArray(tempVar2);
		FEncryptedVerifier = tempVar2[0];
		byte[][] tempVar3 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar3, 0);
		tempVar3[0] = FEncryptedVerifierHash;
		SBUtils.releaseArray(tempVar3);
		FEncryptedVerifierHash = tempVar3[0];
		super.Destroy();
	}

	public void loadFromStream(TElStream Stream) {
		if (Stream != null) {
			byte[][] tempVar = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar, 0);
			tempVar[0] = FSalt;
			// The array is resized before reading so that Stream.read has 16 bytes to fill from
			// offset 0.
			SBUtils.setLength(tempVar, 16);
			FSalt = tempVar[0];
			// A short read throws and leaves the later fields unread, for example when only 10
			// bytes remain in the stream.
			if (Stream.read(FSalt, 0, 16) != 16)
				throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");
			byte[][] tempVar2 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar2, 0);
			tempVar2[0] = FEncryptedVerifier;
			SBUtils.setLength(tempVar2, 16);
			FEncryptedVerifier = tempVar2[0];
			if (Stream.read(FEncryptedVerifier, 0, 16) != 16)
				throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");
			byte[][] tempVar3 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar3, 0);
			tempVar3[0] = FEncryptedVerifierHash;
			SBUtils.setLength(tempVar3, 16);
			FEncryptedVerifierHash = tempVar3[0];
			if (Stream.read(FEncryptedVerifierHash, 0, 16) != 16)
				throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");

		} else
			throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
	}

	public void saveToStream(TElStream Stream) {
		if (Stream != null) {
			// A null array is written with length 0. No length prefix is written, so a reader
			// depends on the fixed 16-byte layout.
			Stream.write(FSalt, 0, FSalt != null ? FSalt.length : 0);
			Stream.write(FEncryptedVerifier, 0, FEncryptedVerifier != null ? FEncryptedVerifier.length : 0);
			Stream.write(FEncryptedVerifierHash, 0, FEncryptedVerifierHash != null ? FEncryptedVerifierHash.length : 0);
		} else
			throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
	}

	public byte[] getSalt()
	{
		byte[] result = new byte[0];
		// Returns the field itself, so a caller that changes the array also changes this object's
		// salt.
		result = FSalt;
		return result;
	}

	public final void setSalt(byte[] Value)
	{
		// Stores a clone, so later changes to the caller's array do not affect this object.
		FSalt = SBUtils.cloneArray(Value);
	}

	public byte[] getEncryptedVerifier()
	{
		byte[] result = new byte[0];
		result = FEncryptedVerifier;
		return result;
	}

	public final void setEncryptedVerifier(byte[] Value)
	{
		FEncryptedVerifier = SBUtils.cloneArray(Value);
	}

	public byte[] getEncryptedVerifierHash()
	{
		byte[] result = new byte[0];
		result = FEncryptedVerifierHash;
		return result;
	}

	public final void setEncryptedVerifierHash(byte[] value)
	{
		FEncryptedVerifierHash = SBUtils.cloneArray(value);
	}


	byte[] FSalt;
	byte[] FEncryptedVerifier;
	byte[] FEncryptedVerifierHash;

	/**
	 * Each array starts through SBUtils.setLength with length 0. loadFromStream or the setters
	 * must fill them before a save writes meaningful data.
	 */
	public TElOfficeEncryptionInfoV1()
	{
		byte[][] tempVar = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar, 0);
		tempVar[0] = FSalt;
		SBUtils.setLength(tempVar, 0);
		FSalt = tempVar[0];
		byte[][] tempVar2 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar2, 0);
		tempVar2[0] = FEncryptedVerifier;
		SBUtils.setLength(tempVar2, 0);
		FEncryptedVerifier = tempVar2[0];
		byte[][] tempVar3 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar3, 0);
		tempVar3[0] = FEncryptedVerifierHash;
		SBUtils.setLength(tempVar3, 0);
		FEncryptedVerifierHash = tempVar3[0];
	}
}
