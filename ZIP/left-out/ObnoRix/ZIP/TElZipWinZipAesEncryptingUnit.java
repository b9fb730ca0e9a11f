/*
 * Encrypts one ZIP entry's data in WinZip AES form. initializeProcessing must run first: it picks
 * the salt size and clears the header flag. The first processBlock call then asks for a password,
 * derives the AES and HMAC keys with PBKDF2 from a random salt, and writes the salt and two
 * verification bytes. Each block after that is AES-CTR encrypted, hashed with HMAC-SHA1 and passed
 * to doOutputData. finalizeProcessing writes the first 10 HMAC bytes and frees the crypto objects.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBRandom;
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

import java.util.Arrays;

public class TElZipWinZipAesEncryptingUnit
		extends TElZipWinZipAesBaseUnit {

	/**
	 * Salt length in bytes, half the AES key length; for example, a 256-bit key is 32 bytes and
	 * gets a 16-byte salt.
	 */
	protected int FSaltSize;
	/**
	 * Set once the salt and verifier are written and the ciphers are built, so the setup in
	 * processBlock runs only once per entry.
	 */
	protected boolean FHeaderWritten;


	@Override
	public void Destroy()
	{
		// If an entry is still open, this writes its trailing HMAC and frees the crypto objects
		// before the base cleanup runs.
		if (FProcessingInProgress)
			finalizeProcessing();
		super.Destroy();
	}

	public void initializeProcessing()	{
		super.initializeProcessing();
		// The key size is in bits, and any value other than 128, 192 or 256 is rejected before any
		// output is written.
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
				throw new EElZipError(124944, "Invalid key size");
		}
		// Cleared so the next processBlock call writes a fresh header and builds new keys for this
		// entry.
		FHeaderWritten = false;
	}

	/**
	 * Size[0] is the number of bytes to encrypt from Buffer, starting at Index. Zero is allowed,
	 * and finalizeProcessing relies on it to force the header out for an empty entry.
	 */
	public void processBlock(byte[] Buffer, int Index, int[] Size)	{
		TSBString Passwd;
		TSBBoolean Cancel;
		byte[] IV = new byte[0];
		byte[] Salt = new byte[0];
		byte[] AesKey = new byte[0];
		byte[] HmacKey = new byte[0];
		byte[] KeyData = new byte[0];
		int aesAlgorithm = 0;
		int KeySize;
		byte[] OutBuf = new byte[0];
		int Sz = 0;

		Cancel = TSBBoolean.assign(false);
		KeyData = SBUtils.emptyArray();

		if (!FHeaderWritten)
		{
			doPasswordNeeded(FProcessingEntry, Passwd = new TSBString(), Cancel);
			// A stored password comes with Cancel set only to stop further requests; Cancel
			// without a password means the request was cancelled, so nothing is encrypted.
			// Processing ends with it, so freeing the unit asks for no password again.
			if (TSBBoolean.assign(Cancel) && ((Passwd.value == null) ? 0 : Passwd.value.length()) == 0)
			{
				FProcessingInProgress = false;
				throw new EElZipError(124937, "Invalid password");
			}
			Salt = new byte[FSaltSize];
			SBRandom.sbRndGenerate(Salt, 0, FSaltSize);
			// Converts bits to bytes, for example 256 >>> 3 = 32.
			KeySize = FProcessingEntry.getWinZipAesKeySize() >>> 3;

			// Derives two keys plus two verifier bytes. For a 32-byte key it asks for 66 bytes:
			// 0..31 form the AES key, 32..63 the HMAC key, and 64..65 the verifier.
			KeyData = deriveKeyPBKDF2(SBUtils.bytesOfString(TSBString.assign(Passwd)), Salt, (KeySize << 1) + 2);
			// the salt is followed by the two password verification bytes
			Salt = Arrays.copyOf(Salt, FSaltSize + 2);
			Salt[FSaltSize] = (byte)(KeyData[KeySize << 1] & 0xff);
			Salt[FSaltSize + 1] = (byte)(KeyData[(KeySize << 1) + 1] & 0xff);

			AesKey = new byte[KeySize];
			HmacKey = new byte[KeySize];
			IV = new byte[16];
			SBUtils.sbMove(KeyData, 0, AesKey, 0, KeySize);
			SBUtils.sbMove(KeyData, KeySize, HmacKey, 0, KeySize);

			{byte[][] ref = {KeyData}; SBUtils.releaseArray(ref, true); KeyData = ref[0];}
			system.fillchar(IV, 16, (byte)0);
			// The counter block starts with 1 in its first byte, which is a counter value of 1
			// when it is read little-endian.
			IV[0] = 1;

			switch (FProcessingEntry.getWinZipAesKeySize())
			{
				case 128:
					aesAlgorithm = 28677; // AES-128
					break;
				case 192:
					aesAlgorithm = 28678; // AES-192
					break;
				default:
					aesAlgorithm = 28679; // AES-256
					break;
			}

			// Creating session keys and counter
			FAESKey = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
			FAESKey.setKey(AesKey);
			{byte[][] ref = {AesKey}; SBUtils.releaseArray(ref, true); AesKey = ref[0];}

			// Either the provider runs CTR mode itself with a little-endian counter, or AES runs
			// in ECB mode and transformCTR drives the counter held in FCounter.
			if (!FUseOwnCtr)
			{
				FAESKey.setIV(IV);
				{byte[][] ref = {IV}; SBUtils.releaseArray(ref); IV = ref[0];}
				FAESCtx = new TElAESSymmetricCrypto(aesAlgorithm, TSBSymmetricCryptoMode.cmCTR, FCryptoProviderManager, null);
				FAESCtx.setPadding(TSBSymmetricCipherPadding.cpNone);
				FAESCtx.setCTRLittleEndian(true);
			}
			else
			{
				// FCounter keeps this very IV array, so unlike the other branch this one does not
				// release it.
				FCounter = IV;
				FAESCtx = new TElAESSymmetricCrypto(aesAlgorithm, TSBSymmetricCryptoMode.cmECB, FCryptoProviderManager, null);
				FAESCtx.setPadding(TSBSymmetricCipherPadding.cpNone);
			}

			FAESCtx.setKeyMaterial(FAESKey);
			FAESCtx.initializeEncryption();

			FHMACKey = new TElHMACKeyMaterial(FCryptoProviderManager, null);
			FHMACKey.setKey(HmacKey);
			{byte[][] ref = {HmacKey}; SBUtils.releaseArray(ref); HmacKey = ref[0];}
			// HMAC-SHA1
			FHMACCtx = new TElHashFunction(29441, FHMACKey, FCryptoProviderManager, null);
			// The header goes out before any ciphertext: FSaltSize salt bytes followed by the two
			// verifier bytes.
			doOutputData(Salt, 0, FSaltSize + 2);
			{byte[][] ref = {Salt}; SBUtils.releaseArray(ref); Salt = ref[0];}
			FHeaderWritten = true;
		}

		if (Size[0] > 0)
		{
			Sz = Size[0];
			OutBuf = new byte[Sz];
			if (!FUseOwnCtr)
			{
				{byte[][] ref = {OutBuf}; Sz = FAESCtx.encryptUpdate(Buffer, Index, Sz, ref, 0, Sz); OutBuf = ref[0];}
			}
			else
			{
				{byte[][] ref = {OutBuf}; transformCTR(Buffer, Index, Sz, ref, 0); OutBuf = ref[0];}
			}

			// The HMAC covers the ciphertext, so it must come after encryption. It uses Sz, which
			// the encryptUpdate path may have replaced with the count it returned.
			FHMACCtx.update(OutBuf, 0, Sz);
			doOutputData(OutBuf, 0, Sz);
			{byte[][] ref = {OutBuf}; SBUtils.releaseArray(ref); OutBuf = ref[0];}
		}
	}

	public void finalizeProcessing() {

		byte[] HMAC;
		int Sz;
		Sz = 0;
		HMAC = new byte[0];

		// An entry with no data never reached processBlock. A zero-length call writes the header
		// and creates FHMACCtx, which the next line needs.
		if (!FHeaderWritten)
		{
			{int[] ref = {Sz}; processBlock(HMAC, 0, ref); Sz = ref[0];}
		}

		HMAC = FHMACCtx.finish();
		// only the first 10 bytes of the HMAC are stored
		doOutputData(HMAC, 0, 10);
		{byte[][] ref = {HMAC}; SBUtils.releaseArray(ref); HMAC = ref[0];}

		{Object[] ref = {FHMACCtx}; SBUtils.freeAndNil(ref); FHMACCtx = (TElHashFunction) ref[0];}
		{Object[] ref = {FHMACKey}; SBUtils.freeAndNil(ref); FHMACKey = (TElHMACKeyMaterial) ref[0];}
		{Object[] ref = {FAESCtx}; SBUtils.freeAndNil(ref); FAESCtx = (TElSymmetricCrypto) ref[0];}
		{Object[] ref = {FAESKey}; SBUtils.freeAndNil(ref); FAESKey = (TElSymmetricKeyMaterial) ref[0];}

		// The base cleanup runs last, after this class has freed its own crypto objects.
		super.finalizeProcessing();
	}


}
