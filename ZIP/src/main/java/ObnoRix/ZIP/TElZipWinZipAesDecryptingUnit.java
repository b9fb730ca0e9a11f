/*
 * Decrypts one encrypted zip entry as it streams in and checks its trailing authentication code.
 * initializeProcessing picks the salt size from the entry's key size and works out how many
 * ciphertext bytes follow the header. processBlock is then called once per incoming chunk, and it
 * passes through three stages in order. First it gathers the salt and the 2-byte password
 * verifier, then derives the keys and checks the password. Next it runs the ciphertext through the
 * HMAC and decrypts it to doOutputData. Last it collects the 10-byte auth code and compares it.
 * finalizeProcessing fails unless that last stage completed.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAESSymmetricCrypto;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import org.freepascal.rtl.system;

public class TElZipWinZipAesDecryptingUnit extends TElZipWinZipAesBaseUnit
{

	/**
	 * Holds the salt followed by the 2-byte verifier, built up across calls until FSaltSize + 2
	 * bytes are present.
	 */
	protected byte [] FHeaderData;
	protected boolean FHeaderRead;
	protected int FSaltSize;
	/**
	 * Ciphertext bytes still expected. For example, a 256-bit key and a compressed size of 1000
	 * give 1000 - 16 - 12 = 972.
	 */
	protected long FDataToProcess;
	/**
	 * Collects the trailing auth code, which may arrive split across several blocks, and is capped
	 * at 10 bytes.
	 */
	protected byte [] FStreamHMAC;
	protected boolean FAuthCodeRead;

	/**
	 * Finishes any processing still in progress before releasing the header and auth-code buffers.
	 */
	public void Destroy() 
	{
		byte [][] Ref;
		if (FProcessingInProgress)
			super.finalizeProcessing();
		Ref = new byte [][] { FHeaderData };
		ObnoRix.Base.SBUtils.releaseArray(Ref);
		FHeaderData = Ref[0];
		Ref = new byte [][] { FStreamHMAC };
		ObnoRix.Base.SBUtils.releaseArray(Ref);
		FStreamHMAC = Ref[0];
		super.Destroy();
	}

	public void initializeProcessing() 
	{
		super.initializeProcessing();
		// The salt is half the key length in bytes: 128 bits gives 8, 192 gives 12 and 256 gives
		// 16.
		switch (FProcessingEntry.getWinZipAesKeySize())
		{
			case 128:
				FSaltSize = 8;
				break;
			case 192:
				FSaltSize = 12;
				break;
			case 256:
				FSaltSize = 16;
				break;
			default:
				throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PARAMS, "Invalid key size");
		}
		FHeaderRead = false;
		FHeaderData = new byte[0];
		// compressed size includes the salt, the 2-byte password verifier and the 10-byte auth code
		FDataToProcess = FProcessingEntry.getCompressedSize() - FSaltSize - 12;
		FStreamHMAC = new byte[0];
		FAuthCodeRead = false;
	}

	public void processBlock(byte [] Buffer, int Index, int [] Size) 
	{
		TSBBoolean Cancel = new TSBBoolean();
		TSBString Passwd = new TSBString();
		byte [] HMAC = ObnoRix.Base.SBUtils.emptyArray();
		byte [] Salt = ObnoRix.Base.SBUtils.emptyArray();
		byte [] KeyData = ObnoRix.Base.SBUtils.emptyArray();
		byte [] AesKey = new byte[0];
		byte [] HmacKey = new byte[0];
		byte [] IV = new byte[0];
		byte [] OutBuf = new byte[0];
		byte [][] Ref;
		int Algorithm = 0, Tmp = 0, HeaderLen = 0, KeySz = 0, AuthKey = 0;
		boolean PasswordOk = false;

		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		PasswordOk = false;
		TSBString.assign("").fpcDeepCopy(Passwd);
		KeyData = ObnoRix.Base.SBUtils.emptyArray();
		HMAC = ObnoRix.Base.SBUtils.emptyArray();
		Salt = ObnoRix.Base.SBUtils.emptyArray();
		if (!FHeaderRead)
		{
			HeaderLen = FHeaderData != null? FHeaderData.length : 0;
			// Tmp is only the part of the header still missing. With FSaltSize 16, 10 bytes
			// already held and a 100-byte block, it takes 8 and leaves 92 for the data stage.
			if (Size[0] < (FSaltSize + 2) - HeaderLen)
				Tmp = Size[0];
			else
				Tmp = (FSaltSize + 2) - HeaderLen;
			if (Tmp > 0)
			{
				FHeaderData = (byte [])system.fpc_setlength_dynarr_generic(FHeaderData, new byte[HeaderLen + Tmp], false, true);
				ObnoRix.Base.SBUtils.sbMove(Buffer, Index, FHeaderData, HeaderLen, Tmp);
				Index += Tmp;
				Size[0] -= Tmp;
			}
			if ((FHeaderData != null? FHeaderData.length : 0) >= FSaltSize + 2)
			{
				// Asks for a password until the derived verifier matches or the callback sets
				// Cancel, so a wrong password is retried rather than rejected at once.
				do 
				{
					doPasswordNeeded(FProcessingEntry, Passwd, Cancel);
					Salt = (byte [])system.fpc_setlength_dynarr_generic(Salt, new byte[FSaltSize], false, true);
					ObnoRix.Base.SBUtils.sbMove(FHeaderData, 0, Salt, 0, FSaltSize);
					KeySz = FProcessingEntry.getWinZipAesKeySize() / 8;
					// Derives 2 * KeySz + 2 bytes: the AES key, then the HMAC key, then the
					// verifier. For a 256-bit key that is 32 + 32 + 2 = 66 bytes, with the
					// verifier at offset 64.
					KeyData = deriveKeyPBKDF2(
						ObnoRix.Base.SBUtils.bytesOfString(TSBString.assign(Passwd)), Salt, 2 * KeySz + 2); 
					AuthKey = SBZipUtils.bufferToUINT16(KeyData, 2 * KeySz);
					if (SBZipUtils.bufferToUINT16(FHeaderData, FSaltSize) != AuthKey)
						PasswordOk = false;
					else
						PasswordOk = true;
				}
				while (!TSBBoolean.or(PasswordOk, Cancel));
				Ref = new byte [][] { Salt };
				ObnoRix.Base.SBUtils.releaseArray(Ref);
				Salt = Ref[0];
				// The loop only exits without a match when Cancel was set.
				if (!PasswordOk)
					throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PASSWORD, "Invalid password");
				AesKey = (byte [])system.fpc_setlength_dynarr_generic(AesKey, new byte[KeySz], false, true);
				HmacKey = (byte [])system.fpc_setlength_dynarr_generic(HmacKey, new byte[KeySz], false, true);
				IV = (byte [])system.fpc_setlength_dynarr_generic(IV, new byte[16], false, true);
				ObnoRix.Base.SBUtils.sbMove(KeyData, 0, AesKey, 0, KeySz);
				ObnoRix.Base.SBUtils.sbMove(KeyData, KeySz, HmacKey, 0, KeySz);
				Ref = new byte [][] { KeyData };
				ObnoRix.Base.SBUtils.releaseArray(Ref, true);
				KeyData = Ref[0];
				// The counter block starts at 1 in its first byte, matching the little-endian
				// counter set on the CTR path.
				system.fillchar(IV, 16, (byte)(0));
				IV[0] = 1;
				switch (FProcessingEntry.getWinZipAesKeySize())
				{
					case 128:
						Algorithm = 28677;
						break;
					case 192:
						Algorithm = 28678;
						break;
					default:
						Algorithm = 28679;
						break;
				}
				FAESKey = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
				FAESKey.setKey(AesKey);
				Ref = new byte [][] { AesKey };
				ObnoRix.Base.SBUtils.releaseArray(Ref, true);
				AesKey = Ref[0];
				// Either the library's CTR mode is used, or an ECB encryptor that transformCTR
				// drives with FCounter to build the keystream itself.
				if (!FUseOwnCtr)
				{
					FAESKey.setIV(IV);
					Ref = new byte [][] { IV };
					ObnoRix.Base.SBUtils.releaseArray(Ref);
					IV = Ref[0];
					FAESCtx = new TElAESSymmetricCrypto(Algorithm, TSBSymmetricCryptoMode.cmCTR, FCryptoProviderManager, null);
					FAESCtx.setPadding(TSBSymmetricCipherPadding.cpNone);
					FAESCtx.setCTRLittleEndian(true);
					FAESCtx.setKeyMaterial(FAESKey);
					FAESCtx.initializeDecryption();
				}
				else
				{
					FCounter = IV;
					FAESCtx = new TElAESSymmetricCrypto(Algorithm, TSBSymmetricCryptoMode.cmECB, FCryptoProviderManager, null);
					FAESCtx.setPadding(TSBSymmetricCipherPadding.cpNone);
					FAESCtx.setKeyMaterial(FAESKey);
					// ECB is initialised for encryption because the keystream comes from
					// encrypting the counter, even though the data is being decrypted.
					FAESCtx.initializeEncryption();
				}
				FHMACKey = new TElHMACKeyMaterial(FCryptoProviderManager, null);
				FHMACKey.setKey(HmacKey);
				Ref = new byte [][] { HmacKey };
				ObnoRix.Base.SBUtils.releaseArray(Ref);
				HmacKey = Ref[0];
				FHMACCtx = new TElHashFunction(29441, FHMACKey, FCryptoProviderManager, null);
				FHeaderRead = true;
			}
		}
		// unsigned comparison of the block size against the remaining data
		if ((Size[0] ^ 0x8000000000000000L) <= (FDataToProcess ^ 0x8000000000000000L))
			Tmp = Size[0];
		else
			Tmp = (int) FDataToProcess;
		if (Tmp > 0)
		{
			// The HMAC covers the ciphertext, not the plaintext, so it is updated before
			// decryption.
			FHMACCtx.update(Buffer, Index, Tmp);
			// Algorithm is reused here as the output length, and decryptUpdate may change it.
			Algorithm = Tmp;
			OutBuf = (byte [])system.fpc_setlength_dynarr_generic(OutBuf, new byte[Algorithm], false, true);
			Ref = new byte [][] { OutBuf };
			if (!FUseOwnCtr)
				Algorithm = FAESCtx.decryptUpdate(Buffer, Index, Tmp, Ref, 0, Algorithm);
			else
				transformCTR(Buffer, Index, Tmp, Ref, 0);
			OutBuf = Ref[0];
			doOutputData(OutBuf, 0, Algorithm);
			Ref = new byte [][] { OutBuf };
			ObnoRix.Base.SBUtils.releaseArray(Ref);
			OutBuf = Ref[0];
			Index += Tmp;
			Size[0] -= Tmp;
			FDataToProcess -= Tmp;
		}
		// Once all ciphertext is consumed, any remaining bytes in this and later blocks belong to
		// the auth code.
		if ((FDataToProcess == 0) && (Size[0] > 0))
		{
			// Extra bytes after a complete auth code, or more than 10 in total, mean the stream is
			// malformed.
			if (FAuthCodeRead)
				throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_ENCRYPTED_DATA, "Invalid encrypted data");
			Tmp = FStreamHMAC != null? FStreamHMAC.length : 0;
			if (Tmp + Size[0] > 10)
				throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_ENCRYPTED_DATA, "Invalid encrypted data");
			FStreamHMAC = (byte [])system.fpc_setlength_dynarr_generic(FStreamHMAC, new byte[Tmp + Size[0]], false, true);
			ObnoRix.Base.SBUtils.sbMove(Buffer, Index, FStreamHMAC, Tmp, Size[0]);
			// When all 10 bytes are present, the cipher is finalised and the first 10 bytes of the
			// HMAC result are compared with them.
			if (Tmp + Size[0] >= 10)
			{
				FStreamHMAC = (byte [])system.fpc_setlength_dynarr_generic(FStreamHMAC, new byte[10], false, true);
				FAuthCodeRead = true;
				Ref = new byte [][] { OutBuf };
				if (!FUseOwnCtr)
					Tmp = FAESCtx.finalizeDecryption(Ref, 0, 0);
				else
					Tmp = FAESCtx.finalizeEncryption(Ref, 0, 0);
				OutBuf = Ref[0];
				HMAC = FHMACCtx.finish();
				try 
				{
					if (!ObnoRix.Base.SBUtils.compareMem(HMAC, 0, FStreamHMAC, 0, 10))
						throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_MAC, "Authentication code check failed");
				}
				finally
				{
					Ref = new byte [][] { HMAC };
					ObnoRix.Base.SBUtils.releaseArray(Ref);
					HMAC = Ref[0];
				}
				// Frees the cipher and HMAC objects. Any later block with data is then rejected by
				// the FAuthCodeRead check before these fields are touched.
				Object [] Obj = new Object [] { FHMACCtx };
				ObnoRix.Base.SBUtils.freeAndNil(Obj);
				FHMACCtx = (TElHashFunction) Obj[0];
				Obj = new Object [] { FHMACKey };
				ObnoRix.Base.SBUtils.freeAndNil(Obj);
				FHMACKey = (TElHMACKeyMaterial) Obj[0];
				Obj = new Object [] { FAESCtx };
				ObnoRix.Base.SBUtils.freeAndNil(Obj);
				FAESCtx = (TElSymmetricCrypto) Obj[0];
				Obj = new Object [] { FAESKey };
				ObnoRix.Base.SBUtils.freeAndNil(Obj);
				FAESKey = (TElSymmetricKeyMaterial) Obj[0];
			}
		}
	}

	/**
	 * An entry that ends before its full auth code was read is reported as invalid.
	 */
	public void finalizeProcessing() 
	{
		super.finalizeProcessing();
		if (!FAuthCodeRead)
			throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_ENCRYPTED_DATA, "Invalid encrypted data");
	}

}
