/*
 * Decrypts one ZIP entry protected with strong encryption, fed as a stream of blocks. processBlock
 * first gathers the variable-length encryption header across as many calls as needed
 * (loadHeaderBlock), then parses it (parseHeader). It then gets a master session key from a key
 * kept from earlier, from a password, or from an RSA recipient certificate.
 * initializeFileDecryption uses that key to decrypt the random data, derives the file key and
 * checks it against the CRC-protected validation block. Later data is decrypted by the shared
 * FFileCrypto and passed to doOutputData, and finalizeProcessing flushes the last block and frees
 * the cipher.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBCRC;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElRSAAlgorithmIdentifier;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import ObnoRix.Base.TSBSymmetricCipherPadding;

import org.freepascal.rtl.system;

public class TElZipStrongEncryptionDecryptingUnit extends TElZipStrongEncryptionBaseUnit
{
	/**
	 * Key that decrypts FErd. initializeProcessing does not clear it, so a key left from the
	 * previous entry is tried first when its length matches the new key length.
	 */
	protected byte[] FMasterSessionKey;
	protected boolean FHeaderLoaded;
	/**
	 * Raw header bytes, kept across processBlock calls until loadHeaderBlock has the full length.
	 */
	protected byte[] FHeaderData;
	protected int FIVSize;
	protected byte[] FIV;
	protected int FRemainingSize;
	protected int FFormat;
	protected int FAlgorithmID;
	protected int FKeyLength;
	protected int FFlags;
	protected int FErdSize;
	/**
	 * Encrypted random data from the header. decryptRandomData turns it into FRandomData, which
	 * feeds the file key derivation.
	 */
	protected byte[] FErd;
	protected byte[] FRandomData;
	protected int FCertificateDataSize;
	protected byte[] FCertificateData;
	protected int FValidationDataSize;
	protected byte[] FValidationData;
	protected int FValidationCRC32;
	protected TElX509Certificate FRecipient;
	protected int FRecipientCount;
	protected byte[][] FRecipientHashes;
	protected byte[][] FRecipientKeyBlobs;
	protected int FHashAlgorithm;
	protected int FHashSize;
	protected long FFileSize;
	protected int FFileCRC32;
	   
	protected TSBZipPrivateKeyNeededEvent FOnPrivateKeyNeeded = new TSBZipPrivateKeyNeededEvent();
	protected TElSymmetricCrypto FFileCrypto = null;
	protected TElSymmetricKeyMaterial FFileKey = null;
	
	/**
	 * Builds an IV of exactly Len bytes. With a header IV, the result is zero-filled and holds the
	 * first min(FIVSize, Len) IV bytes. With no header IV, the file CRC32 goes at offset 0 and the
	 * 64-bit file size at offset 4, and the 12-byte buffer is then cut or extended to Len. For
	 * example, Len 8 keeps the CRC and the first four size bytes. So FFileCRC32 and FFileSize must
	 * be set before decryption starts whenever the header carries no IV.
	 */
	protected final byte[] getIV(int Len)
	{
		byte[] result = new byte[0];
		if (FIVSize != 0)
		{
			result = new byte[Len];
			system.fillchar(result, result != null ? result.length : 0, (byte)(0));
			if (FIVSize < Len)
			{
				Len = FIVSize;
			}
			SBUtils.sbMove(FIV, 0, result, 0, Len);
		}
		else
		{
			if (Len >= 12)
			{
				result = new byte[Len];
				system.fillchar(result, result != null ? result.length : 0, (byte)(0));
			}
			else
			{
				result = new byte[12];
			}
			// The buffer is wrapped in a one-slot array because the writer takes it by reference
			// and may return a different array.
			byte[][] crcRef__1 = new byte[1][];
			system.fpc_initialize_array_dynarr(crcRef__1,0);
			byte[][] crcRef = crcRef__1;
			crcRef[0] = result; /* Pass byte[] by reference */
			SBZipUtils.uint32ToBuffer(crcRef, 0, FFileCRC32);
			result = crcRef[0];
			byte[][] sizeRef__1 = new byte[1][];
			system.fpc_initialize_array_dynarr(sizeRef__1,0);
			byte[][] sizeRef = sizeRef__1;
			sizeRef[0] = result; /* Pass byte[] by reference */
			SBZipUtils.uint64ToBuffer(sizeRef, 4, FFileSize);
			result = sizeRef[0];
			// Truncates to Len, or pads past 12 bytes when Len is larger.
			result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Len], false, true);
		}
		return result;
	}
	
	/**
	 * OAEP is the default. Only a set NO_OAEP flag turns it off, and decryptMasterKey reads this
	 * to pick the RSA mode.
	 */
	public final boolean getOAEPUsed()
	{
		boolean result = false;
		if ((FFlags & SBZipUtils.ZIP_STRONG_ENCR_NO_OAEP) != 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	public final boolean getTripleDESUsed()
	{
		boolean result = false;
		if ((FFlags & SBZipUtils.ZIP_STRONG_ENCR_USE_3DES) == 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	public final boolean getPasswordUsed()
	{
		boolean result = false;
		if ((FFlags & SBZipUtils.ZIP_STRONG_ENCR_PASSWORD_NEEDED) == 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	public final boolean getPublicKeyUsed()
	{
		boolean result = false;
		if ((FFlags & SBZipUtils.ZIP_STRONG_ENCR_CERTIFICATE_NEEDED) == 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * Copies header bytes from Buffer into FHeaderData in three stages, each of which can stop
	 * partway and resume on the next call. Stage one reads the 2-byte IV size. Stage two reads up
	 * to IV size + 6 bytes (size, IV and a 4-byte length). Stage three adds that 4-byte length to
	 * get the total. For example, an IV size of 16 gives 22 bytes, and a stored length of 100
	 * gives 122 in all. Each copy advances Index and shrinks Size, so the caller sees only the
	 * bytes after the header.
	 */
	protected final void loadHeaderBlock( byte[] /* array */ Buffer, int[] /* reference */ Index, int[] /* reference */ Size)
	{
		int i = 0;
		int Sz = 0;
		int SizeNeeded = 0;
		byte[] stub__1;
		stub__1 = FHeaderData;
		if ((stub__1 != null ? stub__1.length : 0) < 2)
		{
			byte[] stub__2;
			stub__2 = FHeaderData;
			i = stub__2 != null ? stub__2.length : 0;
			Sz = 2 - i;
			// Takes no more than the caller has left. A short block fills what it can and returns
			// with FHeaderLoaded still false.
			if (Size[0] < Sz)
			{
				Sz = Size[0];
			}
			if (Sz > 0)
			{
				FHeaderData = (byte[])system.fpc_setlength_dynarr_generic(FHeaderData, new byte[i + Sz], false, true);
				SBUtils.sbMove(Buffer, Index[0], FHeaderData, i, Sz);
				Index[0] += Sz;
				Size[0] -= Sz;
			}
			byte[] stub__3;
			stub__3 = FHeaderData;
			if ((stub__3 != null ? stub__3.length : 0) < 2)
			{
				return;
			}
		}
		// The +6 covers the 2-byte IV size field and the 4-byte length field that follows the IV.
		SizeNeeded = SBZipUtils.bufferToUINT16(FHeaderData, 0) + 6;
		byte[] stub__4;
		stub__4 = FHeaderData;
		if ((stub__4 != null ? stub__4.length : 0) < SizeNeeded)
		{
			byte[] stub__5;
			stub__5 = FHeaderData;
			i = stub__5 != null ? stub__5.length : 0;
			byte[] stub__6;
			stub__6 = FHeaderData;
			Sz = SizeNeeded - (stub__6 != null ? stub__6.length : 0);
			if (Size[0] < Sz)
			{
				Sz = Size[0];
			}
			if (Sz > 0)
			{
				FHeaderData = (byte[])system.fpc_setlength_dynarr_generic(FHeaderData, new byte[i + Sz], false, true);
				SBUtils.sbMove(Buffer, Index[0], FHeaderData, i, Sz);
				Index[0] += Sz;
				Size[0] -= Sz;
			}
			byte[] stub__7;
			stub__7 = FHeaderData;
			if ((stub__7 != null ? stub__7.length : 0) < SizeNeeded)
			{
				return;
			}
		}
		// The length field sits in the last four bytes of what has been read so far, so it is
		// added to SizeNeeded here.
		SizeNeeded += SBZipUtils.bufferToUINT32(FHeaderData, SizeNeeded - 4);
		// Caps the header at 64 KiB before the buffer is grown to the declared size.
		if (SizeNeeded > 65536)
		{
			throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_ENCRYPTED_DATA, "Invalid encrypted data");
		}
		byte[] stub__8;
		stub__8 = FHeaderData;
		if ((stub__8 != null ? stub__8.length : 0) < SizeNeeded)
		{
			byte[] stub__9;
			stub__9 = FHeaderData;
			i = stub__9 != null ? stub__9.length : 0;
			byte[] stub__10;
			stub__10 = FHeaderData;
			Sz = SizeNeeded - (stub__10 != null ? stub__10.length : 0);
			if (Size[0] < Sz)
			{
				Sz = Size[0];
			}
			if (Sz > 0)
			{
				FHeaderData = (byte[])system.fpc_setlength_dynarr_generic(FHeaderData, new byte[i + Sz], false, true);
				SBUtils.sbMove(Buffer, Index[0], FHeaderData, i, Sz);
				Index[0] += Sz;
				Size[0] -= Sz;
			}
			byte[] stub__11;
			stub__11 = FHeaderData;
			if ((stub__11 != null ? stub__11.length : 0) < SizeNeeded)
			{
				return;
			}
		}
		// Set only once all SizeNeeded bytes are held. parseHeader relies on this.
		FHeaderLoaded = true;
	}
	
	/**
	 * Walks the complete FHeaderData in order: IV, format, algorithm, key length, flags, encrypted
	 * random data, recipient list, then validation data. Sz tracks the bytes left. Any field that
	 * is out of range, or that disagrees with the entry's stored algorithm or key length, raises
	 * an invalid-encrypted-data error.
	 */
	protected final void parseHeader()
	{
		int i = 0;
		int Idx = 0;
		int Sz = 0;
		int RecSize = 0;
		Idx = 0;
		byte[] stub__12;
		stub__12 = FHeaderData;
		Sz = stub__12 != null ? stub__12.length : 0;
		FIVSize = SBZipUtils.bufferToUINT16(FHeaderData, 0);
		FIV = (byte[])system.fpc_setlength_dynarr_generic(FIV, new byte[FIVSize], false, true);
		// XOR with 0x80000000 gives an unsigned comparison, so this is true for any nonzero IV
		// size.
		if ((FIVSize ^ 0x80000000) > Integer.MIN_VALUE)
		{
			SBUtils.sbMove(FHeaderData, 2, FIV, 0, FIVSize);
		}
		// Skips the IV size field, the IV and the 4-byte length already used by loadHeaderBlock.
		// Idx now points at the format field.
		Idx += FIVSize + 2 + 4;
		Sz -= FIVSize + 2 + 4;
		FFormat = SBZipUtils.bufferToUINT16(FHeaderData, Idx);
		// Only format 3 is accepted.
		if (FFormat == 3)
		{
			FAlgorithmID = SBZipUtils.bufferToUINT16(FHeaderData, Idx + 2);
			// When no entry is being processed, the header is taken as it stands. Otherwise its
			// algorithm ID must match the entry's.
			if (FProcessingEntry == null || FProcessingEntry.getStrongEncryptionInfo().getEncryptionAlgorithm() == FAlgorithmID)
			{
				FKeyLength = SBZipUtils.bufferToUINT16(FHeaderData, Idx + 4);
				if (FProcessingEntry == null || FProcessingEntry.getStrongEncryptionInfo().getKeyLength() == FKeyLength)
				{
					// Key lengths of 168 and 112 bits become 192 and 128. Later code sizes key
					// buffers as FKeyLength / 8, so 168 yields 24 bytes.
					switch (FKeyLength)
					{
						case 168: 
							FKeyLength = 192;
							break;
						case 112: 
							FKeyLength = 128;
							break;
					}
					FFlags = SBZipUtils.bufferToUINT16(FHeaderData, Idx + 6);
					FErdSize = SBZipUtils.bufferToUINT16(FHeaderData, Idx + 8);
					// Unsigned check that the ERD fits in what is left after the 10 fixed bytes,
					// with 2 more bytes held back.
					if ((Sz - 10 - 2 ^ 0x80000000) >= (FErdSize ^ 0x80000000))
					{
						FErd = (byte[])system.fpc_setlength_dynarr_generic(FErd, new byte[FErdSize], false, true);
						SBUtils.sbMove(FHeaderData, (Idx + 10), FErd, 0, FErdSize);
						Idx += FErdSize + 10;
						Sz -= FErdSize + 10;
						FRecipientCount = SBZipUtils.bufferToUINT32(FHeaderData, Idx);
						// True only when the count is zero. In that case just the 4-byte count is
						// skipped and no hash fields follow.
						if ((FRecipientCount ^ 0x80000000) <= Integer.MIN_VALUE)
						{
							Idx += 4;
							Sz -= 4;
						}
						else
						{
							if (Sz < 8)
							{
								throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_ENCRYPTED_DATA, "Invalid encrypted data");
							}
							FHashAlgorithm = SBZipUtils.bufferToUINT16(FHeaderData, Idx + 4);
							FHashSize = SBZipUtils.bufferToUINT16(FHeaderData, Idx + 6);
							Idx += 8;
							Sz -= 8;
							byte[][] fpcTempRef__1 = FRecipientHashes;
							byte[][] fpcTempRef__2 = new byte[FRecipientCount][];
							system.fpc_initialize_array_dynarr(fpcTempRef__2,0);
							FRecipientHashes = (byte[][])system.fpc_setlength_dynarr_generic(fpcTempRef__1, fpcTempRef__2, false, true);
							byte[][] fpcTempRef__3 = FRecipientKeyBlobs;
							byte[][] fpcTempRef__4 = new byte[FRecipientCount][];
							system.fpc_initialize_array_dynarr(fpcTempRef__4,0);
							FRecipientKeyBlobs = (byte[][])system.fpc_setlength_dynarr_generic(fpcTempRef__3, fpcTempRef__4, false, true);
							int i1 = FRecipientCount - 1;
							i = 0;
							if (i1 >= i)
							{
								i--;
								do
								{
									i++;
									if (Sz < 2)
									{
										throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_ENCRYPTED_DATA, "Invalid encrypted data");
									}
									// Each recipient record is a 2-byte size, then FHashSize bytes
									// of hash, then the key blob filling the rest of the record.
									RecSize = SBZipUtils.bufferToUINT16(FHeaderData, Idx);
									if (RecSize + 2 > Sz || FHashSize > RecSize)
									{
										throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_ENCRYPTED_DATA, "Invalid encrypted data");
									}
									FRecipientHashes[i] = (byte[])system.fpc_setlength_dynarr_generic(FRecipientHashes[i], new byte[FHashSize], false, true);
									FRecipientKeyBlobs[i] = (byte[])system.fpc_setlength_dynarr_generic(FRecipientKeyBlobs[i], new byte[RecSize - FHashSize], false, true);
									SBUtils.sbMove(FHeaderData, (Idx + 2), FRecipientHashes[i], 0, FHashSize);
									SBUtils.sbMove(FHeaderData, (Idx + FHashSize + 2), FRecipientKeyBlobs[i], 0, RecSize - FHashSize);
									byte[] stub__13;
									stub__13 = FRecipientKeyBlobs[i];
									// A key blob must be at least 12 bytes and carry the fixed
									// values 513 at offset 0 and 41984 at offset 8.
									// decryptMasterKey later drops these 12 bytes.
									if ((stub__13 != null ? stub__13.length : 0) < 12 || SBZipUtils.bufferToUINT32(FRecipientKeyBlobs[i], 0) != 513 || SBZipUtils.bufferToUINT32(FRecipientKeyBlobs[i], 8) != 41984)
									{
										throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INVALID_ENCRYPTED_DATA, "Invalid encrypted data");
									}
									Idx += RecSize + 2;
									Sz -= RecSize + 2;
								}
								while (i1 > i);
							}
						}
						// The validation block is required and must fit in the remaining bytes,
						// including its 2-byte size.
						if (Sz >= 2)
						{
							FValidationDataSize = SBZipUtils.bufferToUINT16(FHeaderData, Idx);
							if ((Sz ^ 0x80000000) >= (FValidationDataSize + 2 ^ 0x80000000))
							{
								FValidationData = (byte[])system.fpc_setlength_dynarr_generic(FValidationData, new byte[FValidationDataSize], false, true);
								SBUtils.sbMove(FHeaderData, (Idx + 2), FValidationData, 0, FValidationDataSize);
								
							}
							else
							{
								throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_ENCRYPTED_DATA, "Invalid encrypted data");
							}
						}
						else
						{
							throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_ENCRYPTED_DATA, "Invalid encrypted data");
						}
					}
					else
					{
						throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_ENCRYPTED_DATA, "Invalid encrypted data");
					}
				}
				else
				{
					throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_ENCRYPTED_DATA, "Invalid encrypted data");
				}
			}
			else
			{
				throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_ENCRYPTED_DATA, "Invalid encrypted data");
			}
		}
		else
		{
			throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_ENCRYPTED_DATA, "Invalid encrypted data");
		}
	}
	
	/**
	 * Decrypts FErd into FRandomData with the master session key and PKCS5 padding, then cuts
	 * FRandomData to the length the cipher reports. The key is the first FKeyLength / 8 bytes of
	 * FMasterSessionKey, or 24 bytes with 3DES. Any cipher failure that the default handler does
	 * not claim is reported as an invalid password.
	 */
	protected final void decryptRandomData()
	{
		byte[] Buf = new byte[0];
		int Sz = 0;
		TElSymmetricCrypto SymCrypto = null;
		Object o = null;
		if (!getTripleDESUsed())
		{
			SymCrypto = zipCipherInstance(FAlgorithmID);
		}
		else
		{
			// Triple DES algorithm ID (0x6603)
			SymCrypto = zipCipherInstance(SBZipUtils.ZIP_ENCRYPTION_3DES168);
		}
		if (SymCrypto != null)
		{
			TElSymmetricKeyMaterial KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
			try
			{
				// Stream ciphers (block size 1) take no IV.
				if (SymCrypto.getBlockSize() > 1)
				{
					KeyMaterial.setIV(getIV(SymCrypto.getBlockSize()));
				}
				if (!getTripleDESUsed())
				{
					Buf = new byte[FKeyLength >>> 3];
				}
				else
				{
					Buf = new byte[24];
				}
				SBUtils.sbMove(FMasterSessionKey, 0, Buf, 0, Buf != null ? Buf.length : 0);
				KeyMaterial.setKey(Buf);
				SymCrypto.setKeyMaterial(KeyMaterial);
				SymCrypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);
				FRandomData = (byte[])system.fpc_setlength_dynarr_generic(FRandomData, new byte[FErd != null ? FErd.length : 0], false, true);
				Sz = FRandomData != null ? FRandomData.length : 0;
				try
				{
					byte[][] outRef__1 = new byte[1][];
					system.fpc_initialize_array_dynarr(outRef__1,0);
					byte[][] outRef = outRef__1;
					outRef[0] = FRandomData; /* Pass byte[] by reference */
					Sz = SymCrypto.decrypt(FErd, 0, Sz, outRef, 0, Sz);
					FRandomData = outRef[0];
				}
				catch (Exception ex)
				{
					if (!SBUtils.defaultExceptionHandler(ex))
					{
						throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PASSWORD, "Invalid password");
					}
					else
					{
						throw ex;
					}
				}
				// Drops the padding bytes that the decrypt call removed.
				FRandomData = (byte[])system.fpc_setlength_dynarr_generic(FRandomData, new byte[Sz], false, true);
			}
			finally
			{
				// Frees the temporary cipher, key material and key copy whether or not the
				// decryption succeeded.
				Object[] symCryptoRef = {SymCrypto};
				SBUtils.freeAndNil(symCryptoRef);
				SymCrypto = (TElSymmetricCrypto) symCryptoRef[0];
				Object[] keyMaterialRef = {KeyMaterial};
				SBUtils.freeAndNil(keyMaterialRef);
				KeyMaterial = (TElSymmetricKeyMaterial) keyMaterialRef[0];
				byte[][] fpcTempRef__0 = {Buf};
				SBUtils.releaseArray(fpcTempRef__0);
				Buf = fpcTempRef__0[0];
			}
		}
		else
		{
			throw new EElZipError(SBArcZip.SB_ZIP_ERROR_DEC_FAILED, "Decryption failed");
		}
	}
	
	/**
	 * Needs FMasterSessionKey to be set. The file key is derived from the IV bytes followed by the
	 * random data. The IV bytes are the header IV, or the 12 CRC and size bytes when there is
	 * none. The validation block is then decrypted with no padding, and its last four bytes must
	 * equal the inverted CRC32 of the bytes before them. For example, with 16 validation bytes,
	 * bytes 0 to 11 are checksummed and compared with bytes 12 to 15.
	 */
	protected final void initializeFileDecryption()
	{
		byte[] IVBuf = new byte[0];
		byte[] Buf = new byte[0];
		int i = 0;
		decryptRandomData();
		FFileCrypto = zipCipherInstance(FAlgorithmID);
		if (FFileCrypto != null)
		{
			FFileKey = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
			try
			{
				if (FFileCrypto.getBlockSize() > 1)
				{
					FFileKey.setIV(getIV(FFileCrypto.getBlockSize()));
				}
				if (FIVSize != 0)
				{
					IVBuf = FIV;
				}
				else
				{
					IVBuf = getIV(12);
				}
				Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[(FRandomData != null ? FRandomData.length : 0) + (IVBuf != null ? IVBuf.length : 0)], false, true);
				SBUtils.sbMove(IVBuf, 0, Buf, 0, IVBuf != null ? IVBuf.length : 0);
				SBUtils.sbMove(FRandomData, 0, Buf, IVBuf != null ? IVBuf.length : 0, FRandomData != null ? FRandomData.length : 0);
				FFileKey.setKey(deriveKey(Buf, FKeyLength));
				FFileCrypto.setKeyMaterial(FFileKey);
				FFileCrypto.initializeDecryption();
				// No padding here, so decryptUpdate returns exactly the validation bytes and the
				// count check below can be strict.
				FFileCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
				Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[FValidationDataSize], false, true);
				i = FValidationDataSize;
				byte[][] fpcTempRef__0 = {Buf};
				// The same FFileCrypto object later decrypts the file data, continuing after these
				// validation bytes.
				i = FFileCrypto.decryptUpdate(FValidationData, 0, FValidationDataSize, fpcTempRef__0, 0, i);
				Buf = fpcTempRef__0[0];
				if (FValidationDataSize != i)
				{
					throw new EElZipError(SBArcZip.SB_ZIP_ERROR_DEC_FAILED, "Decryption failed");
				}
				FValidationCRC32 = SBZipUtils.bufferToUINT32(Buf, i - 4);
				try
				{
					if (~SBCRC.crc32(Buf, 0, i - 4, -1) != FValidationCRC32)
					{
						throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PASSWORD, "Invalid password");
					}
				}
				finally
				{
					byte[][] fpcTempRef__1 = {Buf};
					SBUtils.releaseArray(fpcTempRef__1);
					Buf = fpcTempRef__1[0];
				}
				// Switched back to PKCS5 so that finalizeProcessing strips padding from the end of
				// the file data.
				FFileCrypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);
			}
			catch (Throwable ex)
			{
				Object[] fileCryptoRef = {FFileCrypto};
				SBUtils.freeAndNil(fileCryptoRef);
				FFileCrypto = (TElSymmetricCrypto) fileCryptoRef[0];
				Object[] fileKeyRef = {FFileKey};
				SBUtils.freeAndNil(fileKeyRef);
				FFileKey = (TElSymmetricKeyMaterial) fileKeyRef[0];
				throw ex;
			}
		}
		else
		{
			throw new EElZipError(SBArcZip.SB_ZIP_ERROR_DEC_FAILED, "Decryption failed");
		}
	}
	
	/**
	 * Returns the RSA-decrypted master key from a recipient key blob, or an empty array when the
	 * certificate has no private key. The first 12 blob bytes, checked in parseHeader, are dropped
	 * and the rest are reversed. For example, a 140-byte blob gives 128 bytes, with EncBuf[0] =
	 * KeyData[139] and EncBuf[127] = KeyData[12].
	 */
	protected final byte[] decryptMasterKey( byte[] /* array */ KeyData, TElX509Certificate Certificate)
	{
		byte[] result = new byte[0];
		byte[] Buf = new byte[0];
		byte[] EncBuf = new byte[0];
		TElRSAPublicKeyCrypto Crypto = null;
		int i = 0;
		int Sz = 0;
		result = SBUtils.emptyArray();
		if (Certificate.getPrivateKeyExists())
		{
			if (!(Certificate.getPublicKeyAlgorithmIdentifier() instanceof TElRSAAlgorithmIdentifier))
			{
				throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PARAMS, "Invalid certificate algorithm");
			}
			if (!getOAEPUsed())
			{
				Crypto = new TElRSAPublicKeyCrypto(0, FCryptoProviderManager, null);
			}
			else
			{
				Crypto = new TElRSAPublicKeyCrypto(12, FCryptoProviderManager, null);
			}
			try
			{
				EncBuf = new byte[(KeyData != null ? KeyData.length : 0) - 12];
				int i1 = (EncBuf != null ? EncBuf.length : 0) - 1;
				i = 0;
				if (i1 >= i)
				{
					i--;
					do
					{
						i++;
						EncBuf[i] = (byte)(KeyData[(EncBuf != null ? EncBuf.length : 0) + 11 - i] & 255);
					}
					while (i1 > i);
				}
				try
				{
					Crypto.setKeyMaterial(Certificate.getKeyMaterial());
					Sz = 0;
					// The first call, with size 0, only reports the needed output size. The second
					// call decrypts into a buffer of that size.
					Sz = Crypto.decrypt(EncBuf, 0, EncBuf != null ? EncBuf.length : 0, Buf, 0, Sz);
					Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true);
					Sz = Crypto.decrypt(EncBuf, 0, EncBuf != null ? EncBuf.length : 0, Buf, 0, Sz);
					Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true);
					result = Buf;
				}
				catch (EObnoRixError ex)
				{
					int errorCode = ex.getErrorCode();
					String s = "";
					String[] ss__1 = new String[1];
					system.fpc_initialize_array_unicodestring(ss__1,0);
					String[] ss = ss__1;
					ss[0] = s; /* Pass String by reference */
					String __tempValue0 = "Decryption failed\r\n";
					system.fpc_unicodestr_concat(ss, __tempValue0, ex.getMessage());
					throw new EElZipError(SBArcZip.SB_ZIP_ERROR_DEC_FAILED, errorCode, ss[0]);
				}
				catch (Exception ex)
				{
					if (!SBUtils.defaultExceptionHandler(ex))
					{
						throw new EElZipError(SBArcZip.SB_ZIP_ERROR_DEC_FAILED, "Decryption failed");
					}
					else
					{
						throw ex;
					}
				}
			}
			finally
			{
				Object[] cryptoRef = {Crypto};
				SBUtils.freeAndNil(cryptoRef);
				Crypto = (TElRSAPublicKeyCrypto) cryptoRef[0];
				byte[][] fpcTempRef__2 = {EncBuf};
				SBUtils.releaseArray(fpcTempRef__2);
				EncBuf = fpcTempRef__2[0];
				byte[][] fpcTempRef__3 = {Buf};
				SBUtils.releaseArray(fpcTempRef__3);
				Buf = fpcTempRef__3[0];
			}
		}
		return result;
	}
	
	/**
	 * Linear search for the first recipient hash equal to the certificate's ZIP identifier.
	 * Returns -1 when nothing matches or the list is empty.
	 */
	protected final int recipientIndex(TElX509Certificate Certificate)
	{
		int result = 0;
		int i = 0, stop = 0;
		stop = FRecipientCount - 1;
		i = 0;
		if (stop >= i)
		{
			i--;
			do
			{
				i++;
				if (SBUtils.compareMem(Certificate.getZIPCertIdentifier(), FRecipientHashes[i]))
				{
					result = i;
					return result;
				}
			}
			while (stop > i);
		}
		result = -1;
		return result;
	}
	
	/**
	 * Fires the handler only when FRecipient cannot be used as it is, because it has no private
	 * key or matches no recipient, and only when a handler is assigned. The handler receives the
	 * FRecipient object itself.
	 */
	protected final void doPrivateKeyNeeded()
	{
		if ((!FRecipient.getPrivateKeyExists() || recipientIndex(FRecipient) < 0) && FOnPrivateKeyNeeded.method.code != null)
		{
			FOnPrivateKeyNeeded.invoke(this, FProcessingEntry, FRecipient);
		}
	}
	
	public TElZipStrongEncryptionDecryptingUnit()
	{
		super();
		// Starts with an empty password-needed handler.
		new TSBZipPasswordNeededEvent().fpcDeepCopy(this.FOnPasswordNeeded);
		FPassword = "";
		// FRecipient always holds a certificate object, so recipientIndex and doPrivateKeyNeeded
		// can call it without a null check. Destroy frees whatever certificate it holds at the
		// end.
		FRecipient = new TElX509Certificate(null);
	}
	
	public void Destroy()
	{
		int i = 0;
		// Finishes an open entry first, so buffered plaintext is still passed to doOutputData.
		if (this.FProcessingInProgress)
		{
			this.finalizeProcessing();
		}
		if (FFileCrypto != null)
		{
			Object[] fileCryptoRef = {FFileCrypto};
			SBUtils.freeAndNil(fileCryptoRef);
			FFileCrypto = (TElSymmetricCrypto) fileCryptoRef[0];
		}
		if (FFileKey != null)
		{
			Object[] fileKeyRef = {FFileKey};
			SBUtils.freeAndNil(fileKeyRef);
			FFileKey = (TElSymmetricKeyMaterial) fileKeyRef[0];
		}
		Object[] recipientRef = {FRecipient};
		SBUtils.freeAndNil(recipientRef);
		FRecipient = (TElX509Certificate) recipientRef[0];
		byte[][] fpcTempRef__4 = {FMasterSessionKey};
		SBUtils.releaseArray(fpcTempRef__4, true);
		FMasterSessionKey = fpcTempRef__4[0];
		byte[][] fpcTempRef__5 = {FHeaderData};
		SBUtils.releaseArray(fpcTempRef__5);
		FHeaderData = fpcTempRef__5[0];
		byte[][] fpcTempRef__6 = {FIV};
		SBUtils.releaseArray(fpcTempRef__6, true);
		FIV = fpcTempRef__6[0];
		byte[][] fpcTempRef__7 = {FErd};
		SBUtils.releaseArray(fpcTempRef__7, true);
		FErd = fpcTempRef__7[0];
		byte[][] fpcTempRef__8 = {FRandomData};
		SBUtils.releaseArray(fpcTempRef__8, true);
		FRandomData = fpcTempRef__8[0];
		byte[][] fpcTempRef__9 = {FCertificateData};
		SBUtils.releaseArray(fpcTempRef__9);
		FCertificateData = fpcTempRef__9[0];
		byte[][] fpcTempRef__10 = {FValidationData};
		SBUtils.releaseArray(fpcTempRef__10, true);
		FValidationData = fpcTempRef__10[0];
		// Walks only the index range the two recipient arrays share.
		int i1 = Math.min(FRecipientHashes != null ? FRecipientHashes.length : 0, FRecipientKeyBlobs != null ? FRecipientKeyBlobs.length : 0) - 1;
		i = 0;
		if (i1 >= i)
		{
			i--;
			do
			{
				i++;
				byte[][] fpcTempRef__11 = {FRecipientHashes[i]};
				SBUtils.releaseArray(fpcTempRef__11);
				FRecipientHashes[i] = fpcTempRef__11[0];
				byte[][] fpcTempRef__12 = {FRecipientKeyBlobs[i]};
				SBUtils.releaseArray(fpcTempRef__12);
				FRecipientKeyBlobs[i] = fpcTempRef__12[0];
			}
			while (i1 > i);
		}
		byte[][] fpcTempRef__13 = new byte[0][];
		system.fpc_initialize_array_dynarr(fpcTempRef__13,0);
		FRecipientHashes = fpcTempRef__13;
		byte[][] fpcTempRef__14 = new byte[0][];
		system.fpc_initialize_array_dynarr(fpcTempRef__14,0);
		FRecipientKeyBlobs = fpcTempRef__14;
		super.Destroy();
	}
	
	/**
	 * Resets per-entry header and recipient state and drops any file cipher left from a previous
	 * entry. FMasterSessionKey is kept on purpose, for reuse.
	 */
	public void initializeProcessing()
	{
		super.initializeProcessing();
		FHeaderLoaded = false;
		FHeaderData = new byte[0];
		byte[][] fpcTempRef__15 = new byte[0][];
		system.fpc_initialize_array_dynarr(fpcTempRef__15,0);
		FRecipientHashes = fpcTempRef__15;
		byte[][] fpcTempRef__16 = new byte[0][];
		system.fpc_initialize_array_dynarr(fpcTempRef__16,0);
		FRecipientKeyBlobs = fpcTempRef__16;
		if (FFileCrypto != null)
		{
			Object[] fileCryptoRef = {FFileCrypto};
			SBUtils.freeAndNil(fileCryptoRef);
			FFileCrypto = (TElSymmetricCrypto) fileCryptoRef[0];
		}
		if (FFileKey != null)
		{
			Object[] fileKeyRef = {FFileKey};
			SBUtils.freeAndNil(fileKeyRef);
			FFileKey = (TElSymmetricKeyMaterial) fileKeyRef[0];
		}
		
	}
	
	/**
	 * Consumes the header first, then decrypts whatever follows it in the same block. Key sources
	 * are tried in a fixed order: the kept master key, then a password from the password-needed
	 * event, then the recipient certificate. Each attempt either sets Succeeded or clears the
	 * master key. Exceptions that the default handler claims are rethrown, which stops the
	 * sequence.
	 */
	public void processBlock( byte[] /* array */ Buffer, int Index0, int[] /* reference */ Size)
	{
		int Index = 0;
		TSBString Passwd = new TSBString();
		TSBBoolean Cancel = new TSBBoolean();
		byte[] Buf = new byte[0];
		int i = 0;
		int Sz = 0;
		boolean Succeeded = false;
		// Index is a local copy. Only Size is written back, by loadHeaderBlock, to exclude the
		// header bytes.
		Index = Index0;
		TSBString.assign("").fpcDeepCopy(Passwd);
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		Succeeded = false;
		if (! FHeaderLoaded)
		{
			int[] indexRef__9 = new int[1];
			indexRef__9[0] = Index;
			int[] sizeRef__9 = new int[1];
			sizeRef__9[0] = Size[0];
			loadHeaderBlock(Buffer, indexRef__9, sizeRef__9);
			Index = indexRef__9[0];
			Size[0] = sizeRef__9[0];
			if (! FHeaderLoaded)
			{
				// The header is still incomplete and every byte of this block went into
				// FHeaderData.
				return;
			}
			parseHeader();
			Succeeded = false;
			// The kept key is tried only when its length fits this entry's key length, for example
			// 32 bytes for 256 bits.
			if ((FKeyLength >>> 3) == (FMasterSessionKey != null ? FMasterSessionKey.length : 0))
			{
				try
				{
					initializeFileDecryption();
					Succeeded = true;
				}
				catch (Exception ex)
				{
					if (SBUtils.defaultExceptionHandler(ex))
					{
						throw ex;
					}
					else
					{
						FMasterSessionKey = new byte[0];
					}
				}
			}
			if (!Succeeded && getPasswordUsed())
			{
				doPasswordNeeded(FProcessingEntry, Passwd, Cancel);
				if ((Passwd.value == null ? 0 : Passwd.value.length()) > 0)
				{
					FPassword = TSBString.assign(Passwd);
					if (!getTripleDESUsed())
					{
						// With 3DES, the key is always derived at 192 bits, which matches the 24
						// bytes decryptRandomData reads.
						FMasterSessionKey = deriveKey(SBUtils.bytesOfString(TSBString.assign(Passwd)), FKeyLength);
					}
					else
					{
						FMasterSessionKey = deriveKey(SBUtils.bytesOfString(TSBString.assign(Passwd)), 192);
					}
					try
					{
						initializeFileDecryption();
						Succeeded = true;
					}
					catch (Exception ex)
					{
						if (SBUtils.defaultExceptionHandler(ex))
						{
							throw ex;
						}
						else
						{
							FMasterSessionKey = new byte[0];
						}
					}
				}
			}
			if (!Succeeded && getPublicKeyUsed())
			{
				// Clearing the password here makes the final error report refer to the certificate
				// rather than an invalid password.
				Passwd.value = "";
				doPrivateKeyNeeded();
				i = recipientIndex(FRecipient);
				if (FRecipient.getPrivateKeyExists() && i >= 0)
				{
					FMasterSessionKey = decryptMasterKey(FRecipientKeyBlobs[i], FRecipient);
					try
					{
						initializeFileDecryption();
						Succeeded = true;
					}
					catch (Exception ex)
					{
						if (SBUtils.defaultExceptionHandler(ex))
						{
							throw ex;
						}
						else
						{
							FMasterSessionKey = new byte[0];
						}
					}
				}
			}
			// Picks the error from what was tried. A password that was supplied means an invalid
			// password. Otherwise, a certificate that matches a recipient means an invalid
			// recipient key. With no match, the error says the password or the certificate is
			// missing, depending on the header flags.
			if (!Succeeded)
			{
				if ((Passwd.value == null ? 0 : Passwd.value.length()) <= 0)
				{
					if (recipientIndex(FRecipient) < 0)
					{
						if (!getPublicKeyUsed())
						{
							throw new EElZipError(SBArcZip.SB_ZIP_ERROR_NO_DEC_PASSWORD, "Decryption failed : no password specified");
						}
						else
						{
							throw new EElZipError(SBArcZip.SB_ZIP_ERROR_NO_DEC_CERT, "Decryption failed : no certificate");
						}
					}
					else
					{
						throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_RECIPIENT_KEY, "Invalid recipient key");
					}
				}
				else
				{
					throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PASSWORD, "Invalid password");
				}
			}
		}
		if (Size[0] > 0)
		{
			// Same two-call pattern: ask for the output size, then decrypt into a buffer of that
			// size. Bytes the cipher holds back are returned by a later call or by
			// finalizeProcessing.
			Sz = 0;
			byte[][] fpcTempRef__19 = {Buf};
			Sz = FFileCrypto.decryptUpdate(Buffer, Index, Size[0], fpcTempRef__19, 0, Sz);
			Buf = fpcTempRef__19[0];
			if (Sz > 0)
			{
				Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true);
				byte[][] fpcTempRef__20 = {Buf};
				Sz = FFileCrypto.decryptUpdate(Buffer, Index, Size[0], fpcTempRef__20, 0, Sz);
				Buf = fpcTempRef__20[0];
				doOutputData(Buf, 0, Sz);
				byte[][] fpcTempRef__17 = {Buf};
				SBUtils.releaseArray(fpcTempRef__17);
				Buf = fpcTempRef__17[0];
			}
		}
	}
	
	/**
	 * Flushes the final block, with PKCS5 padding removed, then frees the cipher and key so that a
	 * new entry starts from null.
	 */
	public void finalizeProcessing()
	{
		byte[] Buf = new byte[0];
		int Sz = 0;
		Sz = 0;
		if (FFileCrypto != null)
		{
			byte[][] fpcTempRef__21 = {Buf};
			Sz = FFileCrypto.finalizeDecryption(fpcTempRef__21, 0, Sz);
			Buf = fpcTempRef__21[0];
			if (Sz > 0)
			{
				Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true);
				byte[][] fpcTempRef__22 = {Buf};
				Sz = FFileCrypto.finalizeDecryption(fpcTempRef__22, 0, Sz);
				Buf = fpcTempRef__22[0];
				doOutputData(Buf, 0, Sz);
				byte[][] fpcTempRef__18 = {Buf};
				SBUtils.releaseArray(fpcTempRef__18);
				Buf = fpcTempRef__18[0];
			}
			Object[] fileCryptoRef = {FFileCrypto};
			SBUtils.freeAndNil(fileCryptoRef);
			FFileCrypto = (TElSymmetricCrypto) fileCryptoRef[0];
			Object[] fileKeyRef = {FFileKey};
			SBUtils.freeAndNil(fileKeyRef);
			FFileKey = (TElSymmetricKeyMaterial) fileKeyRef[0];
		}
		super.finalizeProcessing();
	}
	
	public int getFileCRC32()
	{
		return FFileCRC32;
	}
	
	/**
	 * Used by getIV when the header has no IV, so it must be set before the first processBlock.
	 */
	public void setFileCRC32(int Value)
	{
		FFileCRC32 = Value;
	}
	
	public long getFileSize()
	{
		return FFileSize;
	}
	
	/**
	 * Like the CRC, this feeds getIV when the header has no IV.
	 */
	public void setFileSize(long Value)
	{
		FFileSize = Value;
	}
	
	public String getPassword()
	{
		return FPassword;
	}
	
	public void setPassword(String Value)
	{
		FPassword = Value;
	}
	
	public TElX509Certificate getRecipient()
	{
		return FRecipient;
	}
	
	/**
	 * Replaces the held certificate without freeing the old one. Destroy frees the certificate
	 * held at that point.
	 */
	public void setRecipient(TElX509Certificate Value)
	{
		FRecipient = Value;
	}
	
	/**
	 * Returns a copy of the handler, so changes to the result do not affect this unit.
	 */
	public TSBZipPrivateKeyNeededEvent getOnPrivateKeyNeeded()
	{
		TSBZipPrivateKeyNeededEvent result = new TSBZipPrivateKeyNeededEvent();
		FOnPrivateKeyNeeded.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnPrivateKeyNeeded(TSBZipPrivateKeyNeededEvent Value)
	{
		Value.fpcDeepCopy(FOnPrivateKeyNeeded);
	}
	
}
