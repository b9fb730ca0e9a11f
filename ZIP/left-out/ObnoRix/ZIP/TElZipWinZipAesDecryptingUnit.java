/*
 * Decrypts one WinZip AES-encrypted zip entry as a stream of blocks. initializeProcessing sets the
 * salt size from the entry's key size and resets the per-entry state. processBlock then buffers
 * the salt and the 2-byte password verifier, asks for passwords until one checks out, decrypts and
 * HMACs the payload, and collects the 10-byte trailing authentication code. finalizeProcessing
 * fails unless that code was fully read, and Destroy wipes the buffered header and trailer.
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
	 * Salt length in bytes: 8, 12 or 16 for 128-, 192- or 256-bit keys.
	 */
	protected int FSaltSize;

	/**
	 * Salt plus 2-byte verifier, gathered across calls until FSaltSize + 2 bytes are present.
	 */
	protected byte[] FHeaderData;

	protected boolean FHeaderRead;

	protected boolean FAuthCodeRead;

	/**
	 * Encrypted payload bytes still expected, excluding the header and the 10-byte authentication
	 * code.
	 */
	protected long FDataToProcess;

	/**
	 * Trailing authentication code bytes received so far; it never grows past 10.
	 */
	protected byte[] FStreamHMAC;

	@Override
	public void Destroy()
	{
		// Finalize first if a stream is still open, so its state is released before the buffers
		// are wiped.
		if (FProcessingInProgress)
			super.finalizeProcessing();
		byte[][] headerHolder = new byte[][]{FHeaderData};
		SBUtils.releaseArray(headerHolder);
		FHeaderData = headerHolder[0];
		byte[][] streamHmacHolder = new byte[][]{FStreamHMAC};
		SBUtils.releaseArray(streamHmacHolder);
		FStreamHMAC = streamHmacHolder[0];
		super.Destroy();
	}

	@Override
	public void initializeProcessing()
	{
		super.initializeProcessing();
		if (FProcessingEntry.getWinZipAesKeySize() == 128)
			FSaltSize = 8;
		else if (FProcessingEntry.getWinZipAesKeySize() == 192)
			FSaltSize = 12;
		else if (FProcessingEntry.getWinZipAesKeySize() == 256)
			FSaltSize = 16;
		else
			throw new EElZipError(124944, "Invalid key size");
		FHeaderRead = false;
		byte[][] headerHolder = new byte[][]{FHeaderData};
		SBUtils.setLength(headerHolder, 0);
		FHeaderData = headerHolder[0];
		// The 12 is the 2-byte verifier plus the 10-byte authentication code. For example, a
		// 256-bit entry with compressed size 1000 leaves 1000 - 16 - 12 = 972 payload bytes.
		FDataToProcess = FProcessingEntry.getCompressedSize() - (FSaltSize & 0xFFFFFFFFL) - 12L;
		byte[][] streamHmacHolder = new byte[][]{FStreamHMAC};
		SBUtils.setLength(streamHmacHolder, 0);
		FStreamHMAC = streamHmacHolder[0];
		FAuthCodeRead = false;
	}

	@Override
	public void processBlock(byte[] Buffer, int Index, int[] Size)
	{
		byte[] buf = new byte[0];
		int nToGo;
		byte[] hmac = new byte[0];
		boolean passwordOK;
		TSBBoolean cancelled = new TSBBoolean();
		TSBString password = new TSBString();
		byte[] salt = new byte[0];
		byte[] key = new byte[0];
		byte[] aesKey = new byte[0];
		byte[] hmacKey = new byte[0];
		byte[] iv = new byte[0];
		int neededToExit;
		int dt;
		int aesKeySize = 0;
		int authCode = 0;
		{
			TSBBoolean.assign(false).fpcDeepCopy(cancelled);
			passwordOK = false;
			TSBString.assign("").fpcDeepCopy(password);
			key = SBUtils.emptyArray();
			hmac = SBUtils.emptyArray();
			salt = SBUtils.emptyArray();
			if (!FHeaderRead)
			{
				// Top up the header from this call's input. Size[0] is reduced by what was taken,
				// so a 256-bit entry fed 5 bytes stores them, returns, and takes the remaining 13
				// of its 18 on the next call.
				nToGo = FHeaderData != null ? FHeaderData.length : 0;
				neededToExit = FSaltSize + 2 - nToGo;
				if (Size[0] < neededToExit)
					neededToExit = Size[0];
				if (neededToExit > 0)
				{
					byte[][] headerHolder1 = new byte[][]{FHeaderData};
					SBUtils.setLength(headerHolder1, nToGo + neededToExit);
					FHeaderData = headerHolder1[0];
					SBUtils.sbMove(Buffer, Index, FHeaderData, nToGo, neededToExit);
					Index += neededToExit;
					Size[0] -= neededToExit;
				}
				neededToExit = FSaltSize + 2;
				if ((FHeaderData != null ? FHeaderData.length : 0) < neededToExit)
					return;
				// Keep asking for a password until the derived verifier matches the stored one or
				// the callback sets cancelled.
				do 
				{
					doPasswordNeeded(FProcessingEntry, password, cancelled);
					byte[][] saltHolder = new byte[][]{salt};
					SBUtils.setLength(saltHolder, FSaltSize);
					salt = saltHolder[0];
					SBUtils.sbMove(FHeaderData, 0, salt, 0, FSaltSize);
					// dt is the key length in bytes. PBKDF2 yields 2*dt + 2 bytes: the AES key,
					// then the HMAC key, then the verifier. For 256 bits that is 66 bytes, with
					// the verifier at offset 64.
					dt = FProcessingEntry.getWinZipAesKeySize() >>> 3;
					key = deriveKeyPBKDF2(SBUtils.bytesOfString(TSBString.assign(password)), salt, (dt << 1) + 2);
					authCode = SBZipUtils.bufferToUINT16(key, dt << 1);
					passwordOK = SBZipUtils.bufferToUINT16(FHeaderData, FSaltSize) == authCode;
				}
				while (!TSBBoolean.or(passwordOK, cancelled));
				byte[][] saltHolder = new byte[][]{salt};
				SBUtils.releaseArray(saltHolder);
				salt = saltHolder[0];
				// The loop also ends on cancellation, so a cancelled prompt lands here as an
				// invalid password.
				if (!passwordOK)
					throw new EElZipError(124937, "Invalid password");
				byte[][] aesKeyHolder = new byte[][]{aesKey};
				SBUtils.setLength(aesKeyHolder, dt);
				aesKey = aesKeyHolder[0];
				byte[][] hmacKeyHolder = new byte[][]{hmacKey};
				SBUtils.setLength(hmacKeyHolder, dt);
				hmacKey = hmacKeyHolder[0];
				byte[][] ivHolder = new byte[][]{iv};
				SBUtils.setLength(ivHolder, 16);
				iv = ivHolder[0];
				SBUtils.sbMove(key, 0, aesKey, 0, dt);
				SBUtils.sbMove(key, dt, hmacKey, 0, dt);
				byte[][] keyHolder = new byte[][]{key};
				SBUtils.releaseArray(keyHolder, true);
				key = keyHolder[0];
				// the CTR counter starts at 1
				system.fillchar(iv, 16, (byte)0);
				// Setting the low byte suits the little-endian counter set on the CTR engine
				// below.
				iv[0] = 1;
				if (FProcessingEntry.getWinZipAesKeySize() == 128)
					aesKeySize = 28677;
				else if (FProcessingEntry.getWinZipAesKeySize() == 192)
					aesKeySize = 28678;
				else
					aesKeySize = 28679;
				FAESKey = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
				FAESKey.setKey(aesKey);
				byte[][] aesKeyHolder2 = new byte[][]{aesKey};
				SBUtils.releaseArray(aesKeyHolder2, true);
				aesKey = aesKeyHolder2[0];
				// Either the provider's CTR mode is used, or an ECB context plus FCounter seeded
				// from iv is used, with the keystream produced in transformCTR. ECB runs in the
				// encryption direction, because counter mode encrypts the counter even when
				// decrypting.
				if (!FUseOwnCtr)
				{
					FAESKey.setIV(iv);
					byte[][] ivHolder2 = new byte[][]{iv};
					SBUtils.releaseArray(ivHolder2);
					iv = ivHolder2[0];
					FAESCtx = new TElAESSymmetricCrypto(aesKeySize, TSBSymmetricCryptoMode.cmCTR, FCryptoProviderManager, null);
					FAESCtx.setPadding(TSBSymmetricCipherPadding.cpNone);
					FAESCtx.setCTRLittleEndian(true);
					FAESCtx.setKeyMaterial(FAESKey);
					FAESCtx.initializeDecryption();
				}
				else
				{
					FCounter = iv;
					FAESCtx = new TElAESSymmetricCrypto(aesKeySize, TSBSymmetricCryptoMode.cmECB, FCryptoProviderManager, null);
					FAESCtx.setPadding(TSBSymmetricCipherPadding.cpNone);
					FAESCtx.setKeyMaterial(FAESKey);
					FAESCtx.initializeEncryption();
				}
				FHMACKey = new TElHMACKeyMaterial(FCryptoProviderManager, null);
				FHMACKey.setKey(hmacKey);
				byte[][] hmacKeyHolder1 = new byte[][]{hmacKey};
				SBUtils.releaseArray(hmacKeyHolder1);
				hmacKey = hmacKeyHolder1[0];
				// The HMAC context is built once per entry and fed every ciphertext byte before
				// its decryption.
				FHMACCtx = new TElHashFunction(29441, FHMACKey, FCryptoProviderManager, null);
				FHeaderRead = true;
			}
			// unsigned comparison
			if (Long.compareUnsigned(Size[0], FDataToProcess) <= 0)
				neededToExit = Size[0];
			else
				neededToExit = (int)FDataToProcess;
			// Only payload bytes go through the HMAC and cipher. The cast in the branch above is
			// taken only when FDataToProcess is below Size[0], so it fits in an int.
			if (neededToExit > 0)
			{
				FHMACCtx.update(Buffer, Index, neededToExit);
				int c = neededToExit;
				byte[][] bufHolder = new byte[][]{buf};
				SBUtils.setLength(bufHolder, c);
				buf = bufHolder[0];
				if (!FUseOwnCtr)
				{
					byte[][] bufHolder1 = new byte[][]{buf};
					// c is replaced by the number of plaintext bytes the engine actually produced.
					// In the own-counter branch c stays equal to the input length.
					c = FAESCtx.decryptUpdate(Buffer, Index, neededToExit, bufHolder1, 0, c);
					buf = bufHolder1[0];
				}
				else
				{
					byte[][] bufHolder1 = new byte[][]{buf};
					transformCTR(Buffer, Index, neededToExit, bufHolder1, 0);
					buf = bufHolder1[0];
				}
				doOutputData(buf, 0, c);
				byte[][] bufHolder1 = new byte[][]{buf};
				SBUtils.releaseArray(bufHolder1);
				buf = bufHolder1[0];
				Index += neededToExit;
				Size[0] -= neededToExit;
				FDataToProcess -= neededToExit;
			}
			// Once the payload is exhausted, any bytes left in this or later calls are the
			// authentication code, which may itself be split across calls.
			if (FDataToProcess == 0L)
			{
				if (Size[0] > 0)
				{
					if (FAuthCodeRead)
						throw new EElZipError(124960, "Invalid encrypted data");
					nToGo = FStreamHMAC != null ? FStreamHMAC.length : 0;
					// Input beyond 10 trailer bytes, or anything arriving after the code was
					// complete, means the data is malformed.
					if (nToGo + Size[0] > 10)
						throw new EElZipError(124960, "Invalid encrypted data");
					byte[][] streamHmacHolder = new byte[][]{FStreamHMAC};
					SBUtils.setLength(streamHmacHolder, nToGo + Size[0]);
					FStreamHMAC = streamHmacHolder[0];
					SBUtils.sbMove(Buffer, Index, FStreamHMAC, nToGo, Size[0]);
					if (nToGo + Size[0] >= 10)
					{
						byte[][] streamHmacHolder1 = new byte[][]{FStreamHMAC};
						SBUtils.setLength(streamHmacHolder1, 10);
						FStreamHMAC = streamHmacHolder1[0];
						FAuthCodeRead = true;
						neededToExit = 0;
						if (!FUseOwnCtr)
						{
							byte[][] bufHolder1 = new byte[][]{buf};
							neededToExit = FAESCtx.finalizeDecryption(bufHolder1, 0, neededToExit);
							buf = bufHolder1[0];
						}
						else
						{
							byte[][] bufHolder1 = new byte[][]{buf};
							neededToExit = FAESCtx.finalizeEncryption(bufHolder1, 0, neededToExit);
							buf = bufHolder1[0];
						}
						// Only the first 10 bytes of the HMAC result are compared with the stored
						// code. The computed HMAC is wiped even when the check fails.
						hmac = FHMACCtx.finish();
						try 
						{
							if (!SBUtils.compareMem(hmac, 0, FStreamHMAC, 0, 10))
								throw new EElZipError(124948, "Authentication code check failed");
						}
						finally
						{
							byte[][] hmacHolder = new byte[][]{hmac};
							SBUtils.releaseArray(hmacHolder);
							hmac = hmacHolder[0];
						}
						// The contexts and keys are freed only after a successful check, since a
						// mismatch throws before reaching here.
						Object[] fhmacctx = new Object[]{FHMACCtx};
						SBUtils.freeAndNil(fhmacctx);
						FHMACCtx = (TElHashFunction)fhmacctx[0];
						Object[] fhmackey = new Object[]{FHMACKey};
						SBUtils.freeAndNil(fhmackey);
						FHMACKey = (TElHMACKeyMaterial)fhmackey[0];
						Object[] faesctx = new Object[]{FAESCtx};
						SBUtils.freeAndNil(faesctx);
						FAESCtx = (TElSymmetricCrypto)faesctx[0];
						Object[] faeskey = new Object[]{FAESKey};
						SBUtils.freeAndNil(faeskey);
						FAESKey = (TElSymmetricKeyMaterial)faeskey[0];
					}
				}
			}
		}
	}

	@Override
	public void finalizeProcessing()
	{
		super.finalizeProcessing();
		// An entry whose authentication code never arrived in full is rejected, even after the
		// base class has finished.
		if (!FAuthCodeRead)
			throw new EElZipError(124960, "Invalid encrypted data");
	}

	static 
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{}
}
