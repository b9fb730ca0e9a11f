/*
 * Wraps and unwraps a document encryption key under a password, and checks the password against
 * stored verifier data. generateEncryptionKey turns the salt, the UTF-16LE password and a spin
 * count into a key tied to a per-purpose block key, and generateIV fits the salt, or a hash of
 * salt and block key, to the cipher block size. Both feed cipher objects from getSymmetricCrypto,
 * which generateEncryptionInfo, isPasswordValid, encryptEncryptionKey and decryptEncryptionKey
 * use. A non-empty FSaltValue marks the parameters as fixed: generateEncryptionInfo fills it on
 * the first key or IV request, or loadFromXMLKeyEncryptor sets it, and from then on the parameter
 * setters throw.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyAndBlockLengths;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import org.freepascal.rtl.system;

/**
 * Parameters start at the constructor's defaults and can only be changed while no salt exists. The
 * outcome of a password check is cached in the inherited FUserInfoChecked and FUserInfoValid flags
 * until setPassword clears them.
 */
public class TElOfficeOpenXMLPasswordKeyEncryptor extends TElOfficeOpenXMLKeyEncryptor
{
	/**
	 * Set through setPassword, which keeps it 1 to 255 characters long; it is hashed as UTF-16LE
	 * bytes.
	 */
	String FPassword;
	/**
	 * Random salt of FSaltSize bytes. Its emptiness, with null counted as empty, is the test every
	 * setter and generator uses to tell whether encryption info exists yet.
	 */
	byte[] FSaltValue;
	/**
	 * The random salt-sized verifier, grown to whole blocks and encrypted under the key for the
	 * verifier-input block key; isPasswordValid decrypts it.
	 */
	byte[] FEncryptedVerifierHashInput;
	/**
	 * Hash of that verifier, grown to whole blocks and encrypted under the key for the
	 * verifier-value block key.
	 */
	byte[] FEncryptedVerifierHashValue;
	/**
	 * Document key as encrypted by encryptEncryptionKey or read from XML; decryptEncryptionKey
	 * reverses it.
	 */
	byte[] FEncryptedKeyValue;
	int FSaltSize;
	/**
	 * Digest length in bytes. setHashAlgorithm and loading derive it from the algorithm, and
	 * generateEncryptionInfo resets it to the length of the digest actually produced.
	 */
	int FHashSize;
	/**
	 * Cipher block size in bytes, set to 2 or more by the main constructor, setCipherAlgorithm and
	 * loading; it is both the IV length and the unit plaintexts are grown to.
	 */
	int FBlockSize;
	/**
	 * Key length in bits; generateEncryptionKey returns FKeyBits >>> 3 bytes, so 128 gives 16.
	 */
	int FKeyBits;
	int FHashAlgorithm;
	int FCipherAlgorithm;
	TSBSymmetricCryptoMode FCipherChaining;
	/**
	 * Number of extra hash rounds in generateEncryptionKey, from 0 to 10,000,000.
	 */
	int FSpinCount;

	/**
	 * Builds a new cipher object for FCipherAlgorithm through a short-lived factory, which uses
	 * the handler's crypto provider manager when a handler is attached. The caller owns the
	 * returned object and must free it. The factory is freed in the finally block even if creation
	 * throws.
	 */
	final TElSymmetricCrypto getSymmetricCrypto()
	{
		TElSymmetricCrypto result = null;
		TElSymmetricCryptoFactory Factory;
		Factory = null;
		try
		{
			Factory = new TElSymmetricCryptoFactory();
			if (super.FHandler != null)
				((TElSymmetricCryptoFactory)Factory).setCryptoProviderManager(((TElOfficeCustomSecurityHandler)super.FHandler).getCryptoProviderManager());
			// Algorithm 0x7001 is always created in the default mode and ignores FCipherChaining;
			// every other algorithm uses the configured chaining.
			if (FCipherAlgorithm != 0x7001)
				result = ((TElSymmetricCryptoFactory)Factory).createInstance(FCipherAlgorithm, FCipherChaining);
			else
				result = ((TElSymmetricCryptoFactory)Factory).createInstance(FCipherAlgorithm, TSBSymmetricCryptoMode.cmDefault);
		}
		finally
		{
			Object[] TempObject0 = new Object[1];
			TempObject0[0] = Factory;
			SBUtils.freeAndNil(TempObject0);
			Factory = (TElSymmetricCryptoFactory)TempObject0[0];
		}
		return result;
	}

	
	/**
	 * Creates a fresh salt and verifier and stores the two encrypted verifier blobs that
	 * isPasswordValid later checks. The salt has to be set first, because generateEncryptionKey
	 * and generateIV, called below, re-enter this method only while the salt is empty. With
	 * FSaltSize at least 1, as the main constructor and setSaltSize ensure, the salt is non-empty
	 * by the time they run.
	 */
	final void generateEncryptionInfo()
	{
		byte[] Verifier;
		byte[] VerifierHash;
		TElSymmetricCrypto Crypto;
		TElSymmetricKeyMaterial KeyMaterial;
		TElHashFunction HashFunc;
		int BlockCount;
		int OutSize;
		Verifier = new byte[0];
		VerifierHash = new byte[0];
		Crypto = null;
		KeyMaterial = null;
		HashFunc = null;
		BlockCount = 0;
		OutSize = 0;
		try
		{
			// Both buffers get FSaltSize bytes, 16 by default, and are filled with random data
			// right after.
			FSaltValue = (byte[])system.fpc_setlength_dynarr_generic(FSaltValue, new byte[FSaltSize], false, true);
			Verifier = (byte[])system.fpc_setlength_dynarr_generic(Verifier, new byte[FSaltSize], false, true);
			SBRandom.sbRndGenerate(FSaltValue, (FSaltValue != null) ? FSaltValue.length : 0);
			SBRandom.sbRndGenerate(Verifier, (Verifier != null) ? Verifier.length : 0);
			HashFunc = new TElHashFunction(FHashAlgorithm, (TElCPParameters)null, ((TElOfficeCustomSecurityHandler)super.FHandler).getCryptoProviderManager(), (TElCustomCryptoProvider)null);
			try
			{
				((TElHashFunction)HashFunc).update(Verifier);
				VerifierHash = ((TElHashFunction)HashFunc).finish();
			}
			finally
			{
				Object[] TempObject0 = new Object[1];
				TempObject0[0] = HashFunc;
				SBUtils.freeAndNil(TempObject0);
				HashFunc = (TElHashFunction)TempObject0[0];
			}
			// The stored hash size follows the real digest length, so createXMLKeyEncryptor
			// reports what was actually produced.
			FHashSize = ((VerifierHash != null) ? VerifierHash.length : 0);
			Crypto = getSymmetricCrypto();
			KeyMaterial = new TElSymmetricKeyMaterial(((TElOfficeCustomSecurityHandler)super.FHandler).getCryptoProviderManager(), null);
			try
			{
				(KeyMaterial).setKey(generateEncryptionKey((byte[])SBOfficeSecurity.AGILE_ENCRYPTED_VERIFIER_HASH_INPUT_BLOCK_KEY));
				(KeyMaterial).setIV(generateIV(SBUtils.emptyByteArray()));
				(Crypto).setKeyMaterial(KeyMaterial);
				(Crypto).setPadding(TSBSymmetricCipherPadding.cpNone);
				// round the verifier up to a whole number of cipher blocks
				BlockCount = (((Verifier != null) ? Verifier.length : 0) + FBlockSize - 1) / FBlockSize;
				// Padding is off, so the plaintext must fill whole blocks. A 16-byte verifier with
				// 16-byte blocks stays 16 bytes, while a 20-byte one becomes (20+15)/16 = 2
				// blocks, which is 32 bytes.
				Verifier = (byte[])system.fpc_setlength_dynarr_generic(Verifier, new byte[FBlockSize * BlockCount], false, true);
				OutSize = 0;
				byte[][] TempObject1 = new byte[1][];
				system.fpc_initialize_array_dynarr(TempObject1, 0);
				byte[][] TempRef0 = TempObject1;
				TempRef0[0] = FEncryptedVerifierHashInput;
				// Two-pass encryption: the first call is made with output size 0 and its return
				// value sizes the buffer. The second call writes the ciphertext, and the final
				// resize trims the buffer to the length that call reports.
				OutSize = (Crypto).encrypt(Verifier, 0, (Verifier != null) ? Verifier.length : 0, TempRef0, 0, OutSize);
				FEncryptedVerifierHashInput = TempRef0[0];
				FEncryptedVerifierHashInput = (byte[])system.fpc_setlength_dynarr_generic(FEncryptedVerifierHashInput, new byte[OutSize], false, true);
				byte[][] TempObject2 = new byte[1][];
				system.fpc_initialize_array_dynarr(TempObject2, 0);
				byte[][] TempRef1 = TempObject2;
				TempRef1[0] = FEncryptedVerifierHashInput;
				OutSize = (Crypto).encrypt(Verifier, 0, (Verifier != null) ? Verifier.length : 0, TempRef1, 0, OutSize);
				FEncryptedVerifierHashInput = TempRef1[0];
				FEncryptedVerifierHashInput = (byte[])system.fpc_setlength_dynarr_generic(FEncryptedVerifierHashInput, new byte[OutSize], false, true);
				(KeyMaterial).setKey(generateEncryptionKey((byte[])SBOfficeSecurity.AGILE_ENCRYPTED_VERIFIER_HASH_VALUE_BLOCK_KEY));
				(KeyMaterial).setIV(generateIV(SBUtils.emptyByteArray()));
				// The verifier hash gets its own key, derived with the verifier-value block key,
				// and a fresh IV. It then goes through the same whole-block growth, so a 20-byte
				// digest with 16-byte blocks becomes 32 bytes.
				BlockCount = (((VerifierHash != null) ? VerifierHash.length : 0) + FBlockSize - 1) / FBlockSize;
				VerifierHash = (byte[])system.fpc_setlength_dynarr_generic(VerifierHash, new byte[FBlockSize * BlockCount], false, true);
				OutSize = 0;
				byte[][] TempObject3 = new byte[1][];
				system.fpc_initialize_array_dynarr(TempObject3, 0);
				byte[][] TempRef2 = TempObject3;
				TempRef2[0] = FEncryptedVerifierHashValue;
				OutSize = (Crypto).encrypt(VerifierHash, 0, (VerifierHash != null) ? VerifierHash.length : 0, TempRef2, 0, OutSize);
				FEncryptedVerifierHashValue = TempRef2[0];
				FEncryptedVerifierHashValue = (byte[])system.fpc_setlength_dynarr_generic(FEncryptedVerifierHashValue, new byte[OutSize], false, true);
				byte[][] TempObject4 = new byte[1][];
				system.fpc_initialize_array_dynarr(TempObject4, 0);
				byte[][] TempRef3 = TempObject4;
				TempRef3[0] = FEncryptedVerifierHashValue;
				OutSize = (Crypto).encrypt(VerifierHash, 0, (VerifierHash != null) ? VerifierHash.length : 0, TempRef3, 0, OutSize);
				FEncryptedVerifierHashValue = TempRef3[0];
				FEncryptedVerifierHashValue = (byte[])system.fpc_setlength_dynarr_generic(FEncryptedVerifierHashValue, new byte[OutSize], false, true);
			}
			finally
			{
				// The cipher and key material are freed whether or not encryption succeeded.
				Object[] TempObject5 = new Object[1];
				TempObject5[0] = Crypto;
				SBUtils.freeAndNil(TempObject5);
				Crypto = (TElSymmetricCrypto)TempObject5[0];
				Object[] TempObject6 = new Object[1];
				TempObject6[0] = KeyMaterial;
				SBUtils.freeAndNil(TempObject6);
				KeyMaterial = (TElSymmetricKeyMaterial)TempObject6[0];
			}
		}
		finally
		{
			// The plaintext verifier and its hash go to releaseArray on every exit path; only
			// their encrypted forms are kept in fields.
			byte[][] TempObject7 = new byte[1][];
			system.fpc_initialize_array_dynarr(TempObject7, 0);
			byte[][] TempRef4 = TempObject7;
			TempRef4[0] = Verifier;
			SBUtils.releaseArray(TempRef4);
			Verifier = TempRef4[0];
			byte[][] TempObject8 = new byte[1][];
			system.fpc_initialize_array_dynarr(TempObject8, 0);
			byte[][] TempRef5 = TempObject8;
			TempRef5[0] = VerifierHash;
			SBUtils.releaseArray(TempRef5);
			VerifierHash = TempRef5[0];
		}
	}

	
	/**
	 * Derives a key for one purpose. It computes hash(salt || UTF-16LE password), then FSpinCount
	 * rounds of hash(round index in 4 bytes || previous digest), then hash(digest || BlockKey),
	 * and fits the result to FKeyBits/8 bytes. Different BlockKey values give separate keys from
	 * the same password, so the verifier input, the verifier hash and the document key each get
	 * their own key.
	 */
	final byte[] generateEncryptionKey(byte[] BlockKey)
	{
		byte[] result = new byte[0];
		TElHashFunction HashFunc;
		byte[] Digest;
		byte[] Buf;
		HashFunc = null;
		Digest = new byte[0];
		Buf = new byte[0];
		int I, LastIndex, Index;
		// A missing salt triggers full generation first, so calling this on a fresh object fixes
		// the parameters.
		if (((FSaltValue != null) ? FSaltValue.length : 0) == 0)
			generateEncryptionInfo();
		HashFunc = new TElHashFunction(FHashAlgorithm, (TElCPParameters)null, ((TElOfficeCustomSecurityHandler)super.FHandler).getCryptoProviderManager(), (TElCustomCryptoProvider)null);
		try
		{
			((TElHashFunction)HashFunc).update(FSaltValue, 0, (FSaltValue != null) ? FSaltValue.length : 0);
			// The password enters as UTF-16LE bytes, so a two-character password contributes 4
			// bytes.
			Buf = SBUtils.getBytesUTF16LEStr(FPassword);
			((TElHashFunction)HashFunc).update(Buf, 0, (Buf != null) ? Buf.length : 0);
			// Buf is reused as the 4-byte counter buffer for the rounds below.
			Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[4], false, true);
			Digest = ((TElHashFunction)HashFunc).finish();
			// With a spin count of 0 the loop is skipped and the digest stays hash(salt ||
			// password). The default of 100000 means 100000 extra hash calls for every key
			// derived.
			LastIndex = FSpinCount - 1;
			for (Index = 0; Index <= LastIndex; Index++)
			{
				I = Index;
				((TElHashFunction)HashFunc).reset();
				byte[][] TempObject0 = new byte[1][];
				system.fpc_initialize_array_dynarr(TempObject0, 0);
				byte[][] TempRef0 = TempObject0;
				TempRef0[0] = Buf;
				// The round index I (0, 1, 2, ...) is written into Buf before Digest is appended.
				SBOfficeBinaryCore.uInt32ToBuffer(TempRef0, 0, I);
				Buf = TempRef0[0];
				((TElHashFunction)HashFunc).update(Buf, 0, (Buf != null) ? Buf.length : 0);
				((TElHashFunction)HashFunc).update(Digest);
				Digest = ((TElHashFunction)HashFunc).finish();
			}
			((TElHashFunction)HashFunc).reset();
			((TElHashFunction)HashFunc).update(Digest);
			((TElHashFunction)HashFunc).update(BlockKey, 0, (BlockKey != null) ? BlockKey.length : 0);
			Digest = ((TElHashFunction)HashFunc).finish();
			// Key size is FKeyBits >>> 3. At 128 bits that gives 16 bytes, so a 20-byte digest is
			// cut to its first 16 bytes in the else branch.
			result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[(FKeyBits >>> 3)], false, true);
			if (((result != null) ? result.length : 0) > ((Digest != null) ? Digest.length : 0))
			{
				// key is longer than the digest: pad the rest with 0x36
				SBUtils.sbMove(Digest, 0, result, 0, (Digest != null) ? Digest.length : 0);
				// For example, a 32-byte key from a 20-byte digest gets bytes 0 to 19 copied and
				// bytes 20 to 31 set to 54.
				LastIndex = ((result != null) ? result.length : 0) - 1;
				for (Index = (Digest != null) ? Digest.length : 0; Index <= LastIndex; Index++)
				{
					I = Index;
					result[I] = (byte)54;
				}
			}
			else
				SBUtils.sbMove(Digest, 0, result, 0, (result != null) ? result.length : 0);
		}
		finally
		{
			// The hash object and intermediate buffers are released on all paths, including when
			// hashing throws.
			Object[] TempObject1 = new Object[1];
			TempObject1[0] = HashFunc;
			SBUtils.freeAndNil(TempObject1);
			HashFunc = (TElHashFunction)TempObject1[0];
			byte[][] TempObject2 = new byte[1][];
			system.fpc_initialize_array_dynarr(TempObject2, 0);
			byte[][] TempRef1 = TempObject2;
			TempRef1[0] = Digest;
			SBUtils.releaseArray(TempRef1);
			Digest = TempRef1[0];
			byte[][] TempObject3 = new byte[1][];
			system.fpc_initialize_array_dynarr(TempObject3, 0);
			byte[][] TempRef2 = TempObject3;
			TempRef2[0] = Buf;
			SBUtils.releaseArray(TempRef2);
			Buf = TempRef2[0];
		}
		return result;
	}

	
	/**
	 * Builds an IV of exactly FBlockSize bytes. With an empty BlockKey it starts from a copy of
	 * the salt; otherwise it starts from hash(salt || BlockKey).
	 */
	final byte[] generateIV(byte[] BlockKey)
	{
		byte[] result = new byte[0];
		TElHashFunction HashFunc;
		int Cnt;
		HashFunc = null;
		// As in generateEncryptionKey, an empty salt causes encryption info to be generated first.
		if (((FSaltValue != null) ? FSaltValue.length : 0) == 0)
			generateEncryptionInfo();
		if (((BlockKey != null) ? BlockKey.length : 0) != 0)
		{
			HashFunc = new TElHashFunction(FHashAlgorithm, (TElCPParameters)null, ((TElOfficeCustomSecurityHandler)super.FHandler).getCryptoProviderManager(), (TElCustomCryptoProvider)null);
			try
			{
				((TElHashFunction)HashFunc).update(FSaltValue);
				((TElHashFunction)HashFunc).update(BlockKey, 0, (BlockKey != null) ? BlockKey.length : 0);
				result = ((TElHashFunction)HashFunc).finish();
			}
			finally
			{
				Object[] TempObject0 = new Object[1];
				TempObject0[0] = HashFunc;
				SBUtils.freeAndNil(TempObject0);
				HashFunc = (TElHashFunction)TempObject0[0];
			}
		}
		else
			result = SBUtils.cloneArray(FSaltValue);
		// Short inputs are extended with bytes of 54: an 8-byte salt with 16-byte blocks gives the
		// salt followed by eight 54s.
		if (((result != null) ? result.length : 0) < FBlockSize)
		{
			Cnt = (result != null) ? result.length : 0;
			result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[FBlockSize], false, true);
			for (int k = Cnt; k < ((result != null) ? result.length : 0); k++)
				result[k] = (byte)54;
		}
		else
			result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[FBlockSize], false, true);
		return result;
	}

	
	/**
	 * Accepts only the seven listed algorithm ids. It derives FKeyBits and FBlockSize from the
	 * factory's default key and block lengths, so key size is never set on its own. Throws once a
	 * salt exists, because the stored verifier and key blobs depend on these parameters.
	 */
	public final void setCipherAlgorithm(int Value)
	{
		TElSymmetricCryptoFactory Factory;
		int KeyLen;
		int BlockLen;
		TElSymmetricKeyAndBlockLengths Lens;
		Factory = null;
		KeyLen = 0;
		BlockLen = 0;
		Lens = null;
		if (((FSaltValue != null) ? FSaltValue.length : 0) != 0)
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_ENCRYPTION_HANDLER_PROPERTIES, "Cannot modify encryption handler properties (document already encrypted)");
		switch (Value)
		{
			case 0x7005 :
			case 0x7006 :
				break;
			//Ok
			case 0x7004 :
				break;
			//Ok
			case 0x7001 :
				break;
			//Ok
			case 0x7002 :
				break;
			//Ok
			case 0x7003 :
				break;
			//Ok
			case 0x7007 :
				break;
			//Ok
			default 
				: throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_UNSUPPORTED_ALGORITHM, "Unsupported algorithm (%d)", Value);
		}
		FCipherAlgorithm = Value;
		Factory = new TElSymmetricCryptoFactory();
		try
		{
			((TElSymmetricCryptoFactory)Factory).setCryptoProviderManager(((TElOfficeCustomSecurityHandler)super.FHandler).getCryptoProviderManager());
			Lens = new TElSymmetricKeyAndBlockLengths();
			((TElSymmetricCryptoFactory)Factory).getDefaultKeyAndBlockLengths(FCipherAlgorithm, (TElSymmetricKeyAndBlockLengths)Lens);
			KeyLen = ((TElSymmetricKeyAndBlockLengths)Lens).KeyLen;
			BlockLen = ((TElSymmetricKeyAndBlockLengths)Lens).BlockLen;
		}
		finally
		{
			Object[] TempObject0 = new Object[1];
			TempObject0[0] = Factory;
			SBUtils.freeAndNil(TempObject0);
			Factory = (TElSymmetricCryptoFactory)TempObject0[0];
		}
		// Key length comes back in bytes and is stored in bits: 16 bytes gives 128.
		FKeyBits = (KeyLen << 3);
		// A reported block length of 0 or 1 is raised to 2, so block rounding and IV sizing still
		// have a usable unit.
		if (BlockLen <= 1)
			FBlockSize = 2;
		else
			FBlockSize = BlockLen;
	}

	
	/**
	 * Accepts only modes whose ordinal is 2 or 4; any other mode throws, as does any change made
	 * after a salt exists.
	 */
	public final void setCipherChaining(TSBSymmetricCryptoMode Value)
	{
		if (((FSaltValue != null) ? FSaltValue.length : 0) != 0)
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_ENCRYPTION_HANDLER_PROPERTIES, "Cannot modify encryption handler properties (document already encrypted)");
		if (Value.fpcOrdinal() == 2 || Value.fpcOrdinal() == 4)
			FCipherChaining = Value;
		else
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_CIPHER_MODE, "Invalid cipher mode");
	}

	
	/**
	 * Accepts the eighteen listed ids and sets FHashSize to the digest size in bytes, so a 160-bit
	 * digest gives 20. Throws once a salt exists.
	 */
	public final void setHashAlgorithm(int Value)
	{
		if (((FSaltValue != null) ? FSaltValue.length : 0) != 0)
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_ENCRYPTION_HANDLER_PROPERTIES, "Cannot modify encryption handler properties (document already encrypted)");
		switch (Value)
		{
			case 0x7101 :
			case 0x7104 :
			case 0x7105 :
			case 0x7106 :
			case 0x7112 :
			case 0x7110 :
			case 0x7111 :
			case 0x7113 :
			case 0x7114 :
			case 0x7115 :
			case 0x7116 :
			case 0x7117 :
			case 0x7118 :
			case 0x7119 :
			case 0x711a :
			case 0x7102 :
			case 0x7108 :
			case 0x7109 :
				break;
			//Ok
			default 
				: throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_UNSUPPORTED_DIGEST_ALGORITHM, "Unsupported hash algorithm (%d)", Value);
		}
		FHashAlgorithm = Value;
		FHashSize = (SBUtils.getDigestSizeBits(FHashAlgorithm) >>> 3);
	}

	
	/**
	 * Accepts 1 to 255 characters; null or empty throws the too-short error. Clearing the
	 * inherited FUserInfoChecked makes the next isPasswordValid recompute instead of returning the
	 * cached answer for the old password. Unlike the other setters this has no salt check, so it
	 * still works after info has been loaded for decryption.
	 */
	public final void setPassword(String Value)
	{
		if (((Value == null) ? 0 : Value.length()) > 0)
		{
			if (((Value == null) ? 0 : Value.length()) <= 255)
			{
				FPassword = Value;
				super.FUserInfoChecked = false;
			}
			else
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_PASSWORD_TOO_LONG, "Password is too long");
		}
		else
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_PASSWORD_TOO_SHORT, "Password is too short");
	}

	
	/**
	 * The allowed range is 1 to 65536 bytes. The lower bound keeps generated salts non-empty, and
	 * the re-entry guard in generateEncryptionKey and generateIV depends on that.
	 */
	public final void setSaltSize(int Value)
	{
		if (((FSaltValue != null) ? FSaltValue.length : 0) != 0)
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_ENCRYPTION_HANDLER_PROPERTIES, "Cannot modify encryption handler properties (document already encrypted)");
		if (!((Value >= 1) && (Value <= 65536)))
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_SALT_SIZE, "Invalid salt size");
		FSaltSize = Value;
	}

	
	/**
	 * The allowed range is 0 to 10,000,000; 0 means the key is derived without extra rounds.
	 */
	public final void setSpinCount(int Value)
	{
		if (((FSaltValue != null) ? FSaltValue.length : 0) != 0)
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_ENCRYPTION_HANDLER_PROPERTIES, "Cannot modify encryption handler properties (document already encrypted)");
		if (!((Value >= 0) && (Value <= 10000000)))
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_SPIN_COUNT, "Invalid spin count");
		FSpinCount = Value;
	}

	
	/**
	 * Encrypts the document key under the key derived with the key-value block key and the
	 * salt-based IV, and stores the result in FEncryptedKeyValue. If no salt exists, encryption
	 * info is generated first, so the verifier blobs are present alongside the encrypted key.
	 */
	@Override
	protected void encryptEncryptionKey(byte[] Key)
	{
		TElSymmetricCrypto Crypto;
		TElSymmetricKeyMaterial KeyMaterial;
		int BlockCount;
		int OutSize;
		Crypto = null;
		KeyMaterial = null;
		BlockCount = 0;
		OutSize = 0;
		if (((FSaltValue != null) ? FSaltValue.length : 0) == 0)
			generateEncryptionInfo();
		Crypto = getSymmetricCrypto();
		KeyMaterial = new TElSymmetricKeyMaterial(((TElOfficeCustomSecurityHandler)super.FHandler).getCryptoProviderManager(), null);
		try
		{
			(KeyMaterial).setKey(generateEncryptionKey((byte[])SBOfficeSecurity.AGILE_ENCRYPTED_KEY_VALUE_BLOCK_KEY));
			(KeyMaterial).setIV(generateIV(SBUtils.emptyByteArray()));
			(Crypto).setKeyMaterial(KeyMaterial);
			(Crypto).setPadding(TSBSymmetricCipherPadding.cpNone);
			// Key is grown to whole blocks because padding is off: a 16-byte key with 16-byte
			// blocks stays 16 bytes, while a 24-byte key becomes 32.
			BlockCount = (((Key != null) ? Key.length : 0) + FBlockSize - 1) / FBlockSize;
			Key = (byte[])system.fpc_setlength_dynarr_generic(Key, new byte[FBlockSize * BlockCount], false, true);
			OutSize = 0;
			byte[][] TempObject0 = new byte[1][];
			system.fpc_initialize_array_dynarr(TempObject0, 0);
			byte[][] TempRef0 = TempObject0;
			TempRef0[0] = FEncryptedKeyValue;
			// Same size-then-write pattern as in generateEncryptionInfo: the first call's return
			// value sizes FEncryptedKeyValue and the second fills it.
			OutSize = (Crypto).encrypt(Key, 0, (Key != null) ? Key.length : 0, TempRef0, 0, OutSize);
			FEncryptedKeyValue = TempRef0[0];
			FEncryptedKeyValue = (byte[])system.fpc_setlength_dynarr_generic(FEncryptedKeyValue, new byte[OutSize], false, true);
			byte[][] TempObject1 = new byte[1][];
			system.fpc_initialize_array_dynarr(TempObject1, 0);
			byte[][] TempRef1 = TempObject1;
			TempRef1[0] = FEncryptedKeyValue;
			OutSize = (Crypto).encrypt(Key, 0, (Key != null) ? Key.length : 0, TempRef1, 0, OutSize);
			FEncryptedKeyValue = TempRef1[0];
			FEncryptedKeyValue = (byte[])system.fpc_setlength_dynarr_generic(FEncryptedKeyValue, new byte[OutSize], false, true);
		}
		finally
		{
			Object[] TempObject2 = new Object[1];
			TempObject2[0] = Crypto;
			SBUtils.freeAndNil(TempObject2);
			Crypto = (TElSymmetricCrypto)TempObject2[0];
			Object[] TempObject3 = new Object[1];
			TempObject3[0] = KeyMaterial;
			SBUtils.freeAndNil(TempObject3);
			KeyMaterial = (TElSymmetricKeyMaterial)TempObject3[0];
		}
	}

	
	/**
	 * Reverses encryptEncryptionKey. It throws unless encryption info has been generated or loaded
	 * and the password passes isPasswordValid. The result has the length that decrypt reports for
	 * FEncryptedKeyValue, so any block growth added on encryption is not removed here.
	 */
	@Override
	protected byte[] decryptEncryptionKey()
	{
		byte[] result = new byte[0];
		TElSymmetricCrypto Crypto;
		TElSymmetricKeyMaterial KeyMaterial;
		int OutSize;
		Crypto = null;
		KeyMaterial = null;
		OutSize = 0;
		if (((FSaltValue != null) ? FSaltValue.length : 0) == 0)
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_DOCUMENT_NOT_ENCRYPTED, "Document is not encrypted");
		if (!isPasswordValid())
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_PASSWORD, "Invalid password");
		Crypto = getSymmetricCrypto();
		KeyMaterial = new TElSymmetricKeyMaterial(((TElOfficeCustomSecurityHandler)super.FHandler).getCryptoProviderManager(), null);
		try
		{
			(KeyMaterial).setKey(generateEncryptionKey((byte[])SBOfficeSecurity.AGILE_ENCRYPTED_KEY_VALUE_BLOCK_KEY));
			(KeyMaterial).setIV(generateIV(SBUtils.emptyByteArray()));
			(Crypto).setKeyMaterial(KeyMaterial);
			(Crypto).setPadding(TSBSymmetricCipherPadding.cpNone);
			OutSize = 0;
			byte[][] TempObject0 = new byte[1][];
			system.fpc_initialize_array_dynarr(TempObject0, 0);
			byte[][] TempRef0 = TempObject0;
			TempRef0[0] = result;
			// The first decrypt call only sizes the result; the second writes the plaintext into
			// it.
			OutSize = (Crypto).decrypt(FEncryptedKeyValue, 0, (FEncryptedKeyValue != null) ? FEncryptedKeyValue.length : 0, TempRef0, 0, OutSize);
			result = TempRef0[0];
			result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[OutSize], false, true);
			byte[][] TempObject1 = new byte[1][];
			system.fpc_initialize_array_dynarr(TempObject1, 0);
			byte[][] TempRef1 = TempObject1;
			TempRef1[0] = result;
			OutSize = (Crypto).decrypt(FEncryptedKeyValue, 0, (FEncryptedKeyValue != null) ? FEncryptedKeyValue.length : 0, TempRef1, 0, OutSize);
			result = TempRef1[0];
			result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[OutSize], false, true);
		}
		finally
		{
			Object[] TempObject2 = new Object[1];
			TempObject2[0] = Crypto;
			SBUtils.freeAndNil(TempObject2);
			Crypto = (TElSymmetricCrypto)TempObject2[0];
			Object[] TempObject3 = new Object[1];
			TempObject3[0] = KeyMaterial;
			SBUtils.freeAndNil(TempObject3);
			KeyMaterial = (TElSymmetricKeyMaterial)TempObject3[0];
		}
		return result;
	}

	
	/**
	 * Copies every parameter and stored blob into a new XML-side object, converting the numeric
	 * cipher, chaining and hash ids to their string forms through SBOfficeSecurity.
	 */
	@Override
	protected TElOfficeXMLKeyEncryptor createXMLKeyEncryptor()
	{
		TElOfficeXMLKeyEncryptor result = null;
		TElOfficeXMLPasswordKeyEncryptor KeyEnc;
		KeyEnc = null;
		KeyEnc = new TElOfficeXMLPasswordKeyEncryptor();
		((TElOfficeXMLPasswordKeyEncryptor)KeyEnc).setSaltSize(FSaltSize);
		((TElOfficeXMLPasswordKeyEncryptor)KeyEnc).setBlockSize(FBlockSize);
		((TElOfficeXMLPasswordKeyEncryptor)KeyEnc).setKeyBits(FKeyBits);
		((TElOfficeXMLPasswordKeyEncryptor)KeyEnc).setHashSize(FHashSize);
		((TElOfficeXMLPasswordKeyEncryptor)KeyEnc).setCipherAlgorithm(SBOfficeSecurity.agileEncryptionCipherAlgorithmToString(FCipherAlgorithm));
		((TElOfficeXMLPasswordKeyEncryptor)KeyEnc).setCipherChaining(SBOfficeSecurity.agileEncryptionCipherChainingToString(FCipherChaining));
		((TElOfficeXMLPasswordKeyEncryptor)KeyEnc).setHashAlgorithm(SBOfficeSecurity.agileEncryptionHashAlgorithmToString(FHashAlgorithm));
		((TElOfficeXMLPasswordKeyEncryptor)KeyEnc).setSaltValue(FSaltValue);
		((TElOfficeXMLPasswordKeyEncryptor)KeyEnc).setSpinCount(FSpinCount);
		((TElOfficeXMLPasswordKeyEncryptor)KeyEnc).setEncryptedVerifierHashInput(FEncryptedVerifierHashInput);
		((TElOfficeXMLPasswordKeyEncryptor)KeyEnc).setEncryptedVerifierHashValue(FEncryptedVerifierHashValue);
		((TElOfficeXMLPasswordKeyEncryptor)KeyEnc).setEncryptedKeyValue(FEncryptedKeyValue);
		result = (TElOfficeXMLKeyEncryptor)KeyEnc;
		return result;
	}

	
	/**
	 * Restores state from the XML form and checks it for consistency: the salt size range and its
	 * match with the salt length, key bits and block size against the cipher's lengths, hash size
	 * against the digest size, and the spin count range. Any mismatch throws
	 * EElOfficeSecurityError, and fields assigned before the failing check keep their new values.
	 * The argument must be a TElOfficeXMLPasswordKeyEncryptor, as the cast requires.
	 */
	@Override
	protected void loadFromXMLKeyEncryptor(TElOfficeXMLKeyEncryptor KeyEncryptor)
	{
		TElOfficeXMLPasswordKeyEncryptor KeyEnc;
		TElSymmetricCryptoFactory Factory;
		int KeyLen;
		int BlockLen;
		TElSymmetricKeyAndBlockLengths Lens;
		KeyEnc = null;
		Factory = null;
		KeyLen = 0;
		BlockLen = 0;
		Lens = null;
		KeyEnc = (TElOfficeXMLPasswordKeyEncryptor)KeyEncryptor;
		FSaltSize = KeyEnc.getSaltSize();
		FSaltValue = KeyEnc.getSaltValue();
		// Rejects a salt size outside 1 to 65536, or a salt whose length differs from the declared
		// size.
		if (!(FSaltSize >= 1 && FSaltSize <= 65536) || ((FSaltValue != null) ? FSaltValue.length : 0) != FSaltSize)
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_SALT_SIZE, "Invalid salt size");
		FCipherAlgorithm = SBOfficeSecurity.agileEncryptionStringToCipherAlgorithm(KeyEnc.getCipherAlgorithm());
		// the same algorithm name covers several key sizes
		if (FCipherAlgorithm == 0x7005)
		{
			// A stored key size of 192 selects 0x7006 and 256 selects 0x7007; any other size keeps
			// 0x7005 and is checked against the derived size below.
			if (KeyEnc.getKeyBits() == 192)
				FCipherAlgorithm = 0x7006;
			else if (KeyEnc.getKeyBits() == 256)
				FCipherAlgorithm = 0x7007;
		}
		Factory = new TElSymmetricCryptoFactory();
		try
		{
			((TElSymmetricCryptoFactory)Factory).setCryptoProviderManager(((TElOfficeCustomSecurityHandler)super.FHandler).getCryptoProviderManager());
			Lens = new TElSymmetricKeyAndBlockLengths();
			((TElSymmetricCryptoFactory)Factory).getDefaultKeyAndBlockLengths(FCipherAlgorithm, (TElSymmetricKeyAndBlockLengths)Lens);
			KeyLen = ((TElSymmetricKeyAndBlockLengths)Lens).KeyLen;
			BlockLen = ((TElSymmetricKeyAndBlockLengths)Lens).BlockLen;
		}
		finally
		{
			Object[] TempObject0 = new Object[1];
			TempObject0[0] = Factory;
			SBUtils.freeAndNil(TempObject0);
			Factory = (TElSymmetricCryptoFactory)TempObject0[0];
		}
		FKeyBits = (KeyLen << 3);
		if (BlockLen <= 1)
			FBlockSize = 2;
		else
			FBlockSize = BlockLen;
		// Key bits and block size are not read from XML; they are derived from the algorithm, and
		// the stored values must match them.
		if (KeyEnc.getKeyBits() != FKeyBits)
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTION_ALGORITHM_KEY_SIZE, "Invalid encryption algorithm key size");
		if (KeyEnc.getBlockSize() != FBlockSize)
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_BLOCK_SIZE, "Invalid block size");
		FCipherChaining = SBOfficeSecurity.agileEncryptionStringToCipherChaining(KeyEnc.getCipherChaining());
		FHashAlgorithm = SBOfficeSecurity.agileEncryptionStringToHashAlgorithm(KeyEnc.getHashAlgorithm());
		// Hash size is likewise derived from the algorithm and then compared with the stored
		// value.
		FHashSize = (SBUtils.getDigestSizeBits(FHashAlgorithm) >>> 3);
		if (KeyEnc.getHashSize() != FHashSize)
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_HASH_SIZE, "Invalid hash size");
		FSpinCount = KeyEnc.getSpinCount();
		if (!(FSpinCount >= 0 && FSpinCount <= 10000000))
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_SPIN_COUNT, "Invalid spin count");
		// The encrypted blobs are taken without checks; their lengths are only tested later,
		// during decryption in isPasswordValid.
		FEncryptedVerifierHashInput = KeyEnc.getEncryptedVerifierHashInput();
		FEncryptedVerifierHashValue = KeyEnc.getEncryptedVerifierHashValue();
		FEncryptedKeyValue = KeyEnc.getEncryptedKeyValue();
	}

	
	/**
	 * Sets defaults: algorithm 0x7005 in CBC chaining with 128-bit keys and 16-byte blocks, hash
	 * 0x7101 with 20-byte digests, a 16-byte salt and 100000 spin rounds. All blobs start empty,
	 * so the setters stay usable until encryption info is generated or loaded.
	 */
	public TElOfficeOpenXMLPasswordKeyEncryptor(TElOfficeOpenXMLAgileEncryptionHandler Handler) 
	{
		super(Handler);
		FCipherAlgorithm = 0x7005;
		FCipherChaining = TSBSymmetricCryptoMode.cmCBC;
		FKeyBits = 128;
		FBlockSize = 16;
		FHashAlgorithm = 0x7101;
		FHashSize = 20;
		FSaltSize = 16;
		FSpinCount = 100000;
		FPassword = "";
		FSaltValue = SBUtils.emptyArray();
		FEncryptedVerifierHashInput = SBUtils.emptyArray();
		FEncryptedVerifierHashValue = SBUtils.emptyArray();
		FEncryptedKeyValue = SBUtils.emptyArray();
	}

	
	/**
	 * Passes the salt, the encrypted blobs and the password through the SBUtils release calls
	 * before the base Destroy runs.
	 */
	@Override
	public void Destroy()
	{
		byte[][] TempObject0 = new byte[1][];
		system.fpc_initialize_array_dynarr(TempObject0, 0);
		byte[][] TempRef0 = TempObject0;
		TempRef0[0] = FSaltValue;
		SBUtils.releaseArray(TempRef0);
		FSaltValue = TempRef0[0];
		byte[][] TempObject1 = new byte[1][];
		system.fpc_initialize_array_dynarr(TempObject1, 0);
		byte[][] TempRef1 = TempObject1;
		TempRef1[0] = FEncryptedVerifierHashInput;
		SBUtils.releaseArray(TempRef1);
		FEncryptedVerifierHashInput = TempRef1[0];
		byte[][] TempObject2 = new byte[1][];
		system.fpc_initialize_array_dynarr(TempObject2, 0);
		byte[][] TempRef2 = TempObject2;
		TempRef2[0] = FEncryptedVerifierHashValue;
		SBUtils.releaseArray(TempRef2);
		FEncryptedVerifierHashValue = TempRef2[0];
		byte[][] TempObject3 = new byte[1][];
		system.fpc_initialize_array_dynarr(TempObject3, 0);
		byte[][] TempRef3 = TempObject3;
		TempRef3[0] = FEncryptedKeyValue;
		SBUtils.releaseArray(TempRef3);
		FEncryptedKeyValue = TempRef3[0];
		String[] TempObject4 = new String[1];
		system.fpc_initialize_array_unicodestring(TempObject4, 0);
		String[] TempRef4 = TempObject4;
		TempRef4[0] = FPassword;
		SBUtils.releaseString(TempRef4, true);
		FPassword = TempRef4[0];
		super.Destroy();
	}

	
	/**
	 * Checks FPassword by decrypting the verifier and its encrypted hash with keys derived from
	 * the password. It hashes the first FSaltSize bytes of the verifier and compares that digest
	 * with the first FHashSize bytes of the decrypted hash. Throws when no salt exists.
	 */
	public final boolean isPasswordValid()
	{
		boolean result = false;
		byte[] Verifier;
		byte[] VerifierHash;
		byte[] Digest;
		TElSymmetricCrypto Crypto;
		TElSymmetricKeyMaterial KeyMaterial;
		TElHashFunction HashFunc;
		int OutSize;
		Verifier = new byte[0];
		VerifierHash = new byte[0];
		Digest = new byte[0];
		Crypto = null;
		KeyMaterial = null;
		HashFunc = null;
		OutSize = 0;
		if (!(((FSaltValue != null) ? FSaltValue.length : 0) != 0))
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_DOCUMENT_NOT_ENCRYPTED, "Document is not encrypted");
		// Returns the result of an earlier check for the same password without repeating key
		// derivation.
		if (super.FUserInfoChecked)
		{
			result = super.FUserInfoValid;
			return result;
		}
		try
		{
			Crypto = getSymmetricCrypto();
			KeyMaterial = new TElSymmetricKeyMaterial(((TElOfficeCustomSecurityHandler)super.FHandler).getCryptoProviderManager(), null);
			try
			{
				(KeyMaterial).setKey(generateEncryptionKey((byte[])SBOfficeSecurity.AGILE_ENCRYPTED_VERIFIER_HASH_INPUT_BLOCK_KEY));
				(KeyMaterial).setIV(generateIV(SBUtils.emptyByteArray()));
				(Crypto).setKeyMaterial(KeyMaterial);
				(Crypto).setPadding(TSBSymmetricCipherPadding.cpNone);
				// The verifier is decrypted under the verifier-input key, mirroring
				// generateEncryptionInfo, and its length is whatever decrypt reports.
				OutSize = 0;
				byte[][] TempObject0 = new byte[1][];
				system.fpc_initialize_array_dynarr(TempObject0, 0);
				byte[][] TempRef0 = TempObject0;
				TempRef0[0] = Verifier;
				OutSize = (Crypto).decrypt(FEncryptedVerifierHashInput, 0, (FEncryptedVerifierHashInput != null) ? FEncryptedVerifierHashInput.length : 0, TempRef0, 0, OutSize);
				Verifier = TempRef0[0];
				Verifier = (byte[])system.fpc_setlength_dynarr_generic(Verifier, new byte[OutSize], false, true);
				byte[][] TempObject1 = new byte[1][];
				system.fpc_initialize_array_dynarr(TempObject1, 0);
				byte[][] TempRef1 = TempObject1;
				TempRef1[0] = Verifier;
				OutSize = (Crypto).decrypt(FEncryptedVerifierHashInput, 0, (FEncryptedVerifierHashInput != null) ? FEncryptedVerifierHashInput.length : 0, TempRef1, 0, OutSize);
				Verifier = TempRef1[0];
				Verifier = (byte[])system.fpc_setlength_dynarr_generic(Verifier, new byte[OutSize], false, true);
				(KeyMaterial).setKey(generateEncryptionKey((byte[])SBOfficeSecurity.AGILE_ENCRYPTED_VERIFIER_HASH_VALUE_BLOCK_KEY));
				(KeyMaterial).setIV(generateIV(SBUtils.emptyByteArray()));
				// The hash blob uses the verifier-value key and a fresh IV, just as on encryption.
				OutSize = 0;
				byte[][] TempObject2 = new byte[1][];
				system.fpc_initialize_array_dynarr(TempObject2, 0);
				byte[][] TempRef2 = TempObject2;
				TempRef2[0] = VerifierHash;
				OutSize = (Crypto).decrypt(FEncryptedVerifierHashValue, 0, (FEncryptedVerifierHashValue != null) ? FEncryptedVerifierHashValue.length : 0, TempRef2, 0, OutSize);
				VerifierHash = TempRef2[0];
				VerifierHash = (byte[])system.fpc_setlength_dynarr_generic(VerifierHash, new byte[OutSize], false, true);
				byte[][] TempObject3 = new byte[1][];
				system.fpc_initialize_array_dynarr(TempObject3, 0);
				byte[][] TempRef3 = TempObject3;
				TempRef3[0] = VerifierHash;
				OutSize = (Crypto).decrypt(FEncryptedVerifierHashValue, 0, (FEncryptedVerifierHashValue != null) ? FEncryptedVerifierHashValue.length : 0, TempRef3, 0, OutSize);
				VerifierHash = TempRef3[0];
				VerifierHash = (byte[])system.fpc_setlength_dynarr_generic(VerifierHash, new byte[OutSize], false, true);
			}
			finally
			{
				Object[] TempObject4 = new Object[1];
				TempObject4[0] = Crypto;
				SBUtils.freeAndNil(TempObject4);
				Crypto = (TElSymmetricCrypto)TempObject4[0];
				Object[] TempObject5 = new Object[1];
				TempObject5[0] = KeyMaterial;
				SBUtils.freeAndNil(TempObject5);
				KeyMaterial = (TElSymmetricKeyMaterial)TempObject5[0];
			}
			// Only the first FSaltSize bytes are hashed, because the verifier was grown to whole
			// blocks on encryption: a 20-byte salt became 32 bytes, of which 20 are hashed. A
			// shorter decrypted verifier returns false without caching.
			if (((Verifier != null) ? Verifier.length : 0) >= FSaltSize)
			{
				HashFunc = new TElHashFunction(FHashAlgorithm, (TElCPParameters)null, ((TElOfficeCustomSecurityHandler)super.FHandler).getCryptoProviderManager(), (TElCustomCryptoProvider)null);
				try
				{
					((TElHashFunction)HashFunc).update(Verifier, 0, FSaltSize);
					Digest = ((TElHashFunction)HashFunc).finish();
				}
				finally
				{
					Object[] TempObject6 = new Object[1];
					TempObject6[0] = HashFunc;
					SBUtils.freeAndNil(TempObject6);
					HashFunc = (TElHashFunction)TempObject6[0];
				}
				// The digest length must equal FHashSize and the decrypted hash must be at least
				// that long. Only its first FHashSize bytes are then compared, which skips the
				// block growth, for example 20 of 32 bytes.
				if (!((((Digest != null) ? Digest.length : 0) == FHashSize) && (((VerifierHash != null) ? VerifierHash.length : 0) >= FHashSize)))
					result = false;
				else
					result = SBUtils.compareMem(VerifierHash, 0, Digest, 0, (Digest != null) ? Digest.length : 0);
				// The outcome is cached whether true or false, so a wrong password is not derived
				// again until setPassword resets the flag.
				super.FUserInfoValid = result;
				super.FUserInfoChecked = true;
			}
			else
				result = false;
		}
		finally
		{
			// The decrypted verifier, hash and digest go to releaseArray on every exit path.
			byte[][] TempObject7 = new byte[1][];
			system.fpc_initialize_array_dynarr(TempObject7, 0);
			byte[][] TempRef4 = TempObject7;
			TempRef4[0] = Verifier;
			SBUtils.releaseArray(TempRef4);
			Verifier = TempRef4[0];
			byte[][] TempObject8 = new byte[1][];
			system.fpc_initialize_array_dynarr(TempObject8, 0);
			byte[][] TempRef5 = TempObject8;
			TempRef5[0] = VerifierHash;
			SBUtils.releaseArray(TempRef5);
			VerifierHash = TempRef5[0];
			byte[][] TempObject9 = new byte[1][];
			system.fpc_initialize_array_dynarr(TempObject9, 0);
			byte[][] TempRef6 = TempObject9;
			TempRef6[0] = Digest;
			SBUtils.releaseArray(TempRef6);
			Digest = TempRef6[0];
		}
		return result;
	}

	public int getCipherAlgorithm()
	{
		int result = 0;
		result = FCipherAlgorithm;
		return result;
	}

	public TSBSymmetricCryptoMode getCipherChaining()
	{
		TSBSymmetricCryptoMode result = TSBSymmetricCryptoMode.cmDefault;
		result = FCipherChaining;
		return result;
	}

	public int getHashAlgorithm()
	{
		int result = 0;
		result = FHashAlgorithm;
		return result;
	}

	public int getSaltSize()
	{
		int result = 0;
		result = FSaltSize;
		return result;
	}

	public int getSpinCount()
	{
		int result = 0;
		result = FSpinCount;
		return result;
	}

	public String getPassword()
	{
		String result = "";
		result = FPassword;
		return result;
	}

	/**
	 * Leaves this class's fields at Java defaults (null and 0) and sets none of the values the
	 * other constructor sets; null arrays count as empty in every length check.
	 */
	public TElOfficeOpenXMLPasswordKeyEncryptor()
	{
	}
}
