/*
 * Implements elliptic-curve integrated encryption. The sender makes a fresh key pair on the
 * recipient's curve and agrees a shared secret with the recipient's public point. A counter-based
 * hash KDF turns that secret into a symmetric key and a MAC key. The data is encrypted in CBC mode
 * with an all-zero IV, and the output is laid out as the 0x04-prefixed sender point, then the
 * ciphertext, then an HMAC tag over the ciphertext. Each direction runs initialize, any number of
 * update calls, then finalize, and the stream and buffer encrypt/decrypt overloads drive that
 * cycle themselves. Fields carry per-message state between calls (FPubKey, FMAC, FSymmetricCrypto,
 * FHashFunction), and the finalize methods free the cipher and the MAC.
 */
package ObnoRix.Base;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.freepascal.rtl.system;

/**
 * Holds one message in flight at a time: initializeEncryption and initializeDecryption both free
 * any cipher left from a previous message, so one instance cannot interleave two messages.
 */
public class TElECIESCrypto extends TElCustomCrypto
{
	/**
	 * Recipient key. Encryption reads its curve and public point QX/QY; decryption also needs its
	 * private scalar D.
	 */
	TElECKeyMaterial FKeyMaterial;

	/**
	 * Progress callback; doProgress treats an event whose method.code is null as having no
	 * handler.
	 */
	TSBProgressEvent FOnProgress = new TSBProgressEvent();

	/**
	 * Provider and manager are handed to the symmetric factory, the key material and the HMAC; the
	 * constructors without a manager leave FCryptoProviderManager null.
	 */
	TElCustomCryptoProvider FCryptoProvider;	
	TElCustomCryptoProviderManager FCryptoProviderManager;
	
	/**
	 * Padding given to the CBC cipher; its ordinal also picks the size formula in
	 * estimatedOutputSize, which throws for any ordinal above 2.
	 */
	TSBSymmetricCipherPadding FPadding;
	
	// Encryption algorithm ID
	int FEncAlgorithm;
	// Hash algorithm ID
	int FHashAlgorithm;
	// MAC algorithm ID
	int FMACAlgorithm;

	/**
	 * Chooses what keyAgreement derives from the shared point; see the switch there for the
	 * ordinal mapping.
	 */
	TSBECIESKAType FKAType;

	/**
	 * ktKDF1 starts the hash counter at 0; any other type starts it at 1 (see deriveKeyKDF).
	 */
	TSBECIESKDFType FKDFType;

	/**
	 * Order of the two keys inside the KDF output: kiEncMac puts the cipher key first, any other
	 * value puts the MAC key first. Sender and recipient must use the same value.
	 */
	TSBECIESKDFInterpretation FKDFInterpretation;

	/**
	 * Length in bytes of the HMAC key cut from the KDF output; the constructors set it equal to
	 * the tag size.
	 */
	int FMACKeySize;

	/**
	 * MAC digest length in bytes; it is appended after the ciphertext on encryption and held back
	 * by decryptUpdate on decryption.
	 */
	int FTagSize;

	/**
	 * Appended after the shared secret and counter in every KDF block.
	 */
	byte[] FKDFOptionalInfo;

	/**
	 * Fed to the MAC after all ciphertext, just before the tag is finished.
	 */
	byte[] FMACOptionalInfo;
	
	/**
	 * When set and the curve cofactor exceeds 1, keyAgreement multiplies the private scalar by the
	 * cofactor first.
	 */
	boolean FUseCofactor;

	/**
	 * On encryption, the encoded sender point waiting to be written before the first ciphertext
	 * bytes; it is emptied once written. On decryption, the sender point bytes collected so far.
	 */
	byte[] FPubKey; 

	/**
	 * Expected length of the encoded sender point on decryption, 1 + 2 * coordinate length, set by
	 * initializeDecryption.
	 */
	int FPubKeySize;
	
	/**
	 * Decryption holdback: the most recent input bytes, at most FTagSize of them, which may turn
	 * out to be the tag.
	 */
	byte[] FMAC;

	/**
	 * MAC key cut from the KDF output; initializeMAC reads it, so it must be filled first.
	 */
	byte[] FMacKey;

	/**
	 * CBC cipher for the current message; created per message and freed by the finalize methods.
	 */
	TElSymmetricCrypto FSymmetricCrypto;
	
	/**
	 * Running HMAC; created by initializeMAC and freed by finalizeMAC.
	 */
	TElHashFunction FHashFunction;

	// Chunk size used by the buffer-based encrypt
	static int CHUNK_SIZE = 65536;

    /**
     * Stored through cloneArray. getKDFOptionalInfo later hands back the stored field itself, not
     * a further clone.
     */
    public final void setKDFOptionalInfo(byte[] Value)
    {
      FKDFOptionalInfo = SBUtils.cloneArray(Value);
    }

    /**
     * Stored through cloneArray; read by finalizeMAC at the end of every message.
     */
    public final void setMACOptionalInfo(byte[] Value)
    {
      FMACOptionalInfo = SBUtils.cloneArray(Value);
    }

	/**
	 * Returns true to continue and false when the handler sets Cancel. With no handler attached
	 * (method.code null) nothing is invoked and the result is true.
	 */
	protected final boolean doProgress(long Total, long Current)  
	{
		TSBBoolean Cancel = new TSBBoolean();

		boolean result = false;
		Cancel = TSBBoolean.assign(false);
		if (FOnProgress.method.code != null)
		{
		 	FOnProgress.invoke(this, Total, Current, Cancel);
		}
		result = TSBBoolean.not(Cancel);
		return result;

	}

	/**
	 * Keeps the reference, so later changes to Material affect the next initialize call.
	 */
	public final void setKeyMaterial(TElECKeyMaterial Material) 
	{
		FKeyMaterial = Material;
	}
	
	/**
	 * Multiplies the peer point (QX, QY) by the private scalar D on the curve of FKeyMaterial and
	 * turns the resulting point into the secret chosen by FKAType. Any failure inside is rethrown
	 * as EElECIESCryptoError with the original message, and the finally block releases every big
	 * integer and coordinate buffer.
	 */
	protected final byte[] keyAgreement(byte[] D, byte[] QX, byte[] QY) 
	{
		byte[] result = new byte[0];
		byte[] KX = new byte[0];
		byte[] KY = new byte[0];
		
		int i = 0;

		int KXSize = 0;
		int KYSize = 0;

		TLInt LA = null;
		TLInt LB = null;
		TLInt LP = null;
		TLInt LD = null;
		TLInt LX = null;
		TLInt LY = null;
		TLInt LDR = null;

		TLInt LKX = null;
		TLInt LKY = null;
		
		TElECKeyMaterial ECKey = null;
		TElHashFunction HashFunc = null;

		{
			// lCreate hands back the new big integer through a one-element array; the same boxing
			// pattern is used for every out-parameter below.
			TLInt[] ldCreate = new TLInt[1];
			SBMath.lCreate(ldCreate);
			LD = ldCreate[0];
		}
		
		{
			TLInt[] lxCreate = new TLInt[1];
			SBMath.lCreate(lxCreate);
			LX = lxCreate[0];
		}
		
		{
			TLInt[] lyCreate = new TLInt[1];
			SBMath.lCreate(lyCreate);
			LY = lyCreate[0];
		}
		
		{
			TLInt[] laCreate = new TLInt[1];
			SBMath.lCreate(laCreate);
			LA = laCreate[0];
		}
		
		{
			TLInt[] lbCreate = new TLInt[1];
			SBMath.lCreate(lbCreate);
			LB = lbCreate[0];
		}
		
		{
			TLInt[] lpCreate = new TLInt[1];
			SBMath.lCreate(lpCreate);
			LP = lpCreate[0];
		}
		
		{
			TLInt[] ldrCreate = new TLInt[1];
			SBMath.lCreate(ldrCreate);
			LDR = ldrCreate[0];
		}
		
		{
			TLInt[] lkxCreate = new TLInt[1];
			SBMath.lCreate(lkxCreate);
			LKX = lkxCreate[0];
		}
		
		{
			TLInt[] lkyCreate = new TLInt[1];
			SBMath.lCreate(lkyCreate);
			LKY = lkyCreate[0];
		}

		// A temporary key object serves only to read P, A, B, H and the field type of the curve of
		// FKeyMaterial; it is freed in the finally block.
		ECKey = new TElECKeyMaterial();
		try
		{
			ECKey.setCurve(FKeyMaterial.getCurve());

			// 24577 is the prime field type
			if (ECKey.getFieldType() != TElECKeyMaterial.FIELD_PRIME)
			{
				// Coordinate length in bytes. For non-prime fields one bit is dropped before
				// rounding up: a 257-bit P gives (257 + 6) >>> 3 = 32 bytes, while the prime
				// formula below would give (257 + 7) >>> 3 = 33.
				KXSize = (SBUtils.bufferBitCount(ECKey.getP(), 0, ECKey.getP() != null ? ECKey.getP().length : 0) + 7 - 1) >>> 3;
			}
			else			
			{
				// Prime field: a 256-bit P gives (256 + 7) >>> 3 = 32 bytes per coordinate.
				KXSize = (SBUtils.bufferBitCount(ECKey.getP(), 0, ECKey.getP() != null ? ECKey.getP().length : 0) + 7) >>> 3;
			}			
			KYSize = KXSize;


			{
				TLInt[] lpBox = new TLInt[1];
				lpBox[0] = LP;
				// P is converted first because it is the modulus passed to every
				// bufferToFieldElement call that follows.
				SBUtils.pointerToLInt(lpBox, ECKey.getP(), ECKey.getP() != null ? ECKey.getP().length : 0);
				LP = lpBox[0];
			}
			
			{
				TLInt[] ldBox = new TLInt[1];
				ldBox[0] = LD;
				SBECCommon.bufferToFieldElement(D, ldBox,
					LP);
				LD = ldBox[0];
			}
			
			{
				TLInt[] lxBox = new TLInt[1];
				lxBox[0] = LX;
				SBECCommon.bufferToFieldElement(QX, lxBox, LP);
				LX = lxBox[0];
			}
			
			{
				TLInt[] lyBox = new TLInt[1];
				lyBox[0] = LY;
				SBECCommon.bufferToFieldElement(QY, lyBox, LP);
				LY = lyBox[0];
			}
			
			{
				byte[] a = ECKey.getA();
				TLInt[] laBox = new TLInt[1];
				laBox[0] = LA;
				SBECCommon.bufferToFieldElement(a, laBox, LP);
				LA = laBox[0];
			}
			
			{
				byte[] b = ECKey.getB();
				TLInt[] lbBox = new TLInt[1];
				lbBox[0] = LB;
				SBECCommon.bufferToFieldElement(b, lbBox, LP);
				LB = lbBox[0];
			}

			// Cofactor scaling needs both the flag and H > 1; otherwise D is used as given.
			if (getUseCofactor() && (ECKey.getH() > 1))
			{
				TLInt[] ldrBox = new TLInt[1];
				ldrBox[0] = LDR;
				SBMath.lCopy(ldrBox, LD);
				LDR = ldrBox[0];
				// multiply the private value by the cofactor through repeated addition
				int h = ECKey.getH();
				// LDR keeps the original D, so each pass adds one more copy. For H = 4 the loop
				// runs i = 2, 3, 4 and leaves LD = 4·D.
				for (i = 2; i <= h; i++)
				{
					TLInt[] ldSumBox = new TLInt[1];
					ldSumBox[0] = LD;
					SBMath.lAdd(LD, LDR, ldSumBox);
					LD = ldSumBox[0];
				}
			}

			// Scalar multiplication by field type: binary curves use ecpf2mPExpLDA, which also
			// takes B and the field, and prime curves use ecpFpExpJA.
			if (ECKey.getFieldType() != TElECKeyMaterial.FIELD_PRIME)
			{
				if (ECKey.getFieldType() == TElECKeyMaterial.FIELD_BINARY)
				{
					{
						TLInt[] lkxBox = new TLInt[1];
						lkxBox[0] = LKX;
						TLInt[] lkyBox = new TLInt[1];
						lkyBox[0] = LKY;
						SBECMath.ecpf2mPExpLDA(LX, LY, LA, LB, LP, LD, lkxBox, lkyBox,
												ECKey.getField());
						LKX = lkxBox[0];
						LKY = lkyBox[0];
					}
				}
			}
			else			
			{
				{
					TLInt[] lkxBox = new TLInt[1];
					lkxBox[0] = LKX;
					TLInt[] lkyBox = new TLInt[1];
					lkyBox[0] = LKY;
					SBECMath.ecpFpExpJA(LX, LY, LP, LA, LD, lkxBox, lkyBox,
										ECKey.getField());
					LKX = lkxBox[0];
					LKY = lkyBox[0];
				}
			}			

			// Convert the resulting point coordinates to byte arrays
			{
				byte[][] kxHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(kxHolder, 0);
				byte[][] kxRef = kxHolder;
				kxRef[0] = KX;
				// KX is sized to the full coordinate length first. lIntToPointerTrunc then writes
				// into it, taking KXSize as the capacity and passing the written length back
				// through the box.
				SBUtils.setLength(kxRef, KXSize);
				KX = kxRef[0];
			}
			
			{
				byte[][] kxHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(kxHolder, 0);
				byte[][] kxRef = kxHolder;
				kxRef[0] = KX;
				int[] kxSizeBox = new int[1];
				kxSizeBox[0] = KXSize;
				SBUtils.lIntToPointerTrunc(LKX, kxRef, kxSizeBox);
				KX = kxRef[0];
				KXSize = kxSizeBox[0];
			}
			{
				byte[][] kyHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(kyHolder, 0);
				byte[][] kyRef = kyHolder;
				kyRef[0] = KY;
				SBUtils.setLength(kyRef, KYSize);
				KY = kyRef[0];
			}
			
			{
				byte[][] kyHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(kyHolder, 0);
				byte[][] kyRef = kyHolder;
				kyRef[0] = KY;
				int[] kySizeBox = new int[1];
				kySizeBox[0] = KYSize;
				SBUtils.lIntToPointerTrunc(LKY, kyRef, kySizeBox);
				KY = kyRef[0];
				KYSize = kySizeBox[0];
			}

			// Chosen by the ordinal of FKAType. The hashed forms use a fixed hash identifier
			// rather than FHashAlgorithm, and any ordinal not listed yields an empty secret.
			switch (FKAType.fpcOrdinal())
			{
				case 0:
					// whole point
					result = SBUtils.sbConcatArrays(KX, KY);
					break;
				case 1:
					// X coordinate only
					result = SBUtils.cloneArray(KX);
					break;
				case 3:
					// hash of the X coordinate
					HashFunc = new TElHashFunction(28929, (TElCustomCryptoProvider)null);
					HashFunc.reset();
					HashFunc.update(KX, 0, KX != null ? KX.length : 0);
					result = HashFunc.finish();
					break;
				case 2:
					// hash of the whole point
					HashFunc = new TElHashFunction(28929, (TElCustomCryptoProvider)null);
					HashFunc.reset();
					HashFunc.update(SBUtils.sbConcatArrays(KX, KY), 0, SBUtils.sbConcatArrays(KX, KY) != null ? SBUtils.sbConcatArrays(KX, KY).length : 0);
					result = HashFunc.finish();
					break;
				default:
					result = new byte[0];
			}
		}
		catch (Throwable e)
		{
			// Catching Throwable means every failure in the math routines reaches callers as
			// EElECIESCryptoError carrying only the message; the original exception type is not
			// kept.
			throw new EElECIESCryptoError(e.getMessage());
		}
		finally
		{
			{
				// Cleanup runs on success and failure alike, so the temporary key and all
				// intermediate values are released before the secret is returned.
				Object[] ecKeyHolder = new Object[1];
				ecKeyHolder[0] = ECKey;
				SBUtils.freeAndNil(ecKeyHolder);
				ECKey = (TElECKeyMaterial) ecKeyHolder[0];
			}
			
			{
				TLInt[] ldFree = new TLInt[1];
				ldFree[0] = LD;
				SBMath.lDestroy(ldFree);
				LD = ldFree[0];
			}
			
			{
				TLInt[] ldrFree = new TLInt[1];
				ldrFree[0] = LDR;
				SBMath.lDestroy(ldrFree);
				LDR = ldrFree[0];
			}
			
			{
				TLInt[] lxFree = new TLInt[1];
				lxFree[0] = LX;
				SBMath.lDestroy(lxFree);
				LX = lxFree[0];
			}
			
			{
				TLInt[] lyFree = new TLInt[1];
				lyFree[0] = LY;
				SBMath.lDestroy(lyFree);
				LY = lyFree[0];
			}
			
			{
				TLInt[] laFree = new TLInt[1];
				laFree[0] = LA;
				SBMath.lDestroy(laFree);
				LA = laFree[0];
			}
			
			{
				TLInt[] lbFree = new TLInt[1];
				lbFree[0] = LB;
				SBMath.lDestroy(lbFree);
				LB = lbFree[0];
			}
			
			{
				TLInt[] lpFree = new TLInt[1];
				lpFree[0] = LP;
				SBMath.lDestroy(lpFree);
				LP = lpFree[0];
			}
			
			{
				TLInt[] lkxFree = new TLInt[1];
				lkxFree[0] = LKX;
				SBMath.lDestroy(lkxFree);
				LKX = lkxFree[0];
			}
			
			{
				TLInt[] lkyFree = new TLInt[1];
				lkyFree[0] = LKY;
				SBMath.lDestroy(lkyFree);
				LKY = lkyFree[0];
			}
			
			{
				byte[][] kxFreeHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(kxFreeHolder, 0);
				byte[][] kxFreeRef = kxFreeHolder;
				kxFreeRef[0] = KX;
				SBUtils.releaseArray(kxFreeRef);
				KX = kxFreeRef[0];
			}
			
			{
				byte[][] kyFreeHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(kyFreeHolder, 0);
				byte[][] kyFreeRef = kyFreeHolder;
				kyFreeRef[0] = KY;
				SBUtils.releaseArray(kyFreeRef);
				KY = kyFreeRef[0];
			}

		}
		return result;
	}
	
	/**
	 * Produces Size bytes by hashing SharedSecret || counter || FKDFOptionalInfo with
	 * FHashAlgorithm for successive counters, concatenating the digests and truncating. Example: a
	 * 256-bit digest gives DigestSize 32, and Size 48 gives Count = (47 / 32) + 1 = 2. KDF1 then
	 * hashes counters 0 and 1, other types hash 1 and 2, and the 64 bytes are cut to 48.
	 */
	protected final byte[] deriveKeyKDF(byte[] SharedSecret, int Size) 
	{
		byte[] result = new byte[0];
		byte[] Data = new byte[0];
		byte[] Res = new byte[0];
		
		int i = 0;
		int DigestSize = 0;
		int Count = 0;

		TElHashFunction HashFunc = null;

		// Checked before the hash object exists and outside the try, so this error reaches the
		// caller unwrapped.
		if (!isHashAlgorithmSupported((Class)getClass(), FHashAlgorithm))
		{
			Object[] os = new Object[1];
			os[0] = SBStrUtils.intToStr(FHashAlgorithm);
			throw new EElECIESCryptoError(SBStrUtils.format("Unsupported hash algorithm %d", os));
		}
		
		HashFunc = new TElHashFunction(FHashAlgorithm, (TElCustomCryptoProvider)null);
		
		try
		{
			try
			{
				// Digest bits rounded up to whole bytes as ((bits - 1) >>> 3) + 1; 160 bits gives
				// 20.
				DigestSize = (TElHashFunction.getDigestSizeBits((Class)HashFunc.getClass(), FHashAlgorithm, null) - 1 >>> 3) + 1;

				// Blocks needed, rounded up. Size 0 still gives (-1 / DigestSize) + 1 = 1 because
				// Java integer division truncates toward zero, and that block is then cut to zero
				// bytes.
				Count = ((Size - 1) / DigestSize) + 1;

				if (getKDFType() != TSBECIESKDFType.ktKDF1)
				{
					i = 1;
				}
				else
				{
					i = 0;
					// Counting from 0 with Count lowered by one keeps the number of blocks equal
					// to the 1-based form.
					Count--;
				}

				{
					byte[][] resHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(resHolder, 0);
					byte[][] resRef = resHolder;
					resRef[0] = Res;
					SBUtils.setLength(resRef, 0);
					Res = resRef[0];
				}

				while (Count >= i)
				{
					// getBytes32 supplies the counter bytes between the secret and the optional
					// info.
					Data = SBUtils.sbConcatArrays(SharedSecret, SBUtils.getBytes32(i), FKDFOptionalInfo);
					HashFunc.reset();
					HashFunc.update(Data, 0, Data != null ? Data.length : 0);

					Res = SBUtils.sbConcatArrays(Res, HashFunc.finish());

					i++;
				}

				{
					byte[][] resHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(resHolder, 0);
					byte[][] resRef = resHolder;
					resRef[0] = Res;
					// Trims the concatenated digests so exactly Size bytes are returned.
					SBUtils.setLength(resRef, Size);
					Res = resRef[0];
				}
				result = SBUtils.cloneArray(Res);
			}
			finally
			{
				Object[] os = new Object[1];
				os[0] = HashFunc;
				SBUtils.freeAndNil(os);
				HashFunc = (TElHashFunction) os[0];

				{
					byte[][] dataHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(dataHolder, 0);
					byte[][] dataRef = dataHolder;
					dataRef[0] = Data;
					byte[][] resHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(resHolder, 0);
					byte[][] resRef = resHolder;
					resRef[0] = Res;
					SBUtils.releaseArrays(dataRef, resRef);
					Data = dataRef[0];
					Res = resRef[0];
				}
			}
		}
		catch (Exception e)
		{
			// Wraps the exception only when defaultExceptionHandler returns false; otherwise the
			// original exception is rethrown.
			if (!SBUtils.defaultExceptionHandler(e))
			{
				throw new EElECIESCryptoError(e.getMessage());
			}
			throw e;
		}
		return result;
	}
	
	/**
	 * Starts a fresh HMAC with FMACAlgorithm keyed by FMacKey, freeing any previous one first.
	 * Both initialize paths call this only after splitting the KDF output, because FMacKey must
	 * already hold the derived key. Exceptions from creating the hash function are rethrown only
	 * when defaultExceptionHandler returns true.
	 */
	protected final void initializeMAC() 
	{
		TElHMACKeyMaterial KM = null;
		
		if (FHashFunction != null)
		{
			Object[] os = new Object[1];
			os[0] = FHashFunction;
			SBUtils.freeAndNil(os);
			FHashFunction = (TElHashFunction) os[0];
		}

		KM = new TElHMACKeyMaterial(null);
		KM.setKey(FMacKey);

		try
		{
			FHashFunction = new TElHashFunction(FMACAlgorithm, KM, FCryptoProviderManager, null);
		}
		catch (Exception E)
		{
			if (SBUtils.defaultExceptionHandler(E))
			{
				throw E;
			}
		}
	}
	
	/**
	 * Needs a live FHashFunction, that is, after initializeMAC and before finalizeMAC.
	 */
	protected final void updateMAC(byte[] Mes, int MesIndex, int MesSize) 
	{
		FHashFunction.update(Mes, MesIndex, MesSize);
	}

	/**
	 * Appends FMACOptionalInfo, takes the tag and frees the HMAC, so each initializeMAC is good
	 * for exactly one finalizeMAC.
	 */
	protected final byte[] finalizeMAC() 
	{
		byte[] result = new byte[0];
		FHashFunction.update(FMACOptionalInfo, 0,
								FMACOptionalInfo != null ? FMACOptionalInfo.length : 0);
		result = SBUtils.cloneArray(FHashFunction.finish());
		Object[] os = new Object[1];
		os[0] = FHashFunction;
		SBUtils.freeAndNil(os);
		FHashFunction = (TElHashFunction) os[0];
		return result;

	}

	/**
	 * One-shot MAC of a whole buffer; it discards any HMAC in progress, because initializeMAC
	 * frees the current one.
	 */
	protected final byte[] computeMAC(byte[] Mes) 
	{
		byte[] result = new byte[0];
	
		initializeMAC();
		updateMAC(Mes, 0, Mes != null ? Mes.length : 0);
		result = finalizeMAC();
		return result;
	}

	/**
	 * Size bound for the one-shot buffer methods, based on the curve of FKeyMaterial and the
	 * cipher's default block length. With a 65-byte point, a 32-byte tag and 16-byte blocks,
	 * encrypting 20 bytes with padding ordinal 1 or 2 gives 20 + 97 + 16 - 4 = 129. Encrypting 32
	 * bytes gets a whole extra block: 32 + 97 + 16 = 145. Ordinal 0 adds no padding. Decryption
	 * only subtracts the point and the tag: 129 - 97 = 32.
	 */
	protected final int estimatedOutputSize(int InputSize, boolean Encrypt) 
	{
		int result = 0;

		int PubKeySize = 0;
		int KeySize = 0;
		int BlockSize = 0;

		TElSymmetricKeyAndBlockLengths Lens = null;
		TElSymmetricCryptoFactory EncFactory = null;

		// public key: 0x04 prefix followed by both coordinates
		if (FKeyMaterial.getFieldType() != TElECKeyMaterial.FIELD_PRIME)
		{
			// Same coordinate rule as keyAgreement, doubled, plus one prefix byte: 32-byte
			// coordinates give 65.
			PubKeySize = ((((SBUtils.bufferBitCount(FKeyMaterial.getP(), 0, FKeyMaterial.getP() != null ? FKeyMaterial.getP().length : 0) + 7 - 1) >>> 3) << 1) + 1);
		}
		else
		{
			PubKeySize = ((((SBUtils.bufferBitCount(FKeyMaterial.getP(), 0, FKeyMaterial.getP() != null ? FKeyMaterial.getP().length : 0) + 7) >>> 3) << 1) + 1);
		}
		
		EncFactory = new TElSymmetricCryptoFactory();
		
		try
		{
			EncFactory.setCryptoProvider(FCryptoProvider);
			EncFactory.setCryptoProviderManager(FCryptoProviderManager);
			// Only the block length is taken from the factory; the factory is freed in the finally
			// block whether or not the lookup succeeds.
			Lens = new TElSymmetricKeyAndBlockLengths();
			EncFactory.getDefaultKeyAndBlockLengths(FEncAlgorithm, Lens);
			BlockSize = Lens.BlockLen;
		}
		finally
		{
			Object[] os = new Object[1];
			os[0] = EncFactory;
			SBUtils.freeAndNil(os);
			EncFactory = (TElSymmetricCryptoFactory) os[0];
		}

		// Any padding ordinal above 2 is rejected in both directions with an internal error.
		if (!Encrypt)
		{
			switch (getPadding().fpcOrdinal())
			{
				case 0:
					result = InputSize - PubKeySize - FTagSize;
					break;
				case 1:
					result = InputSize - PubKeySize - FTagSize;
					break;
				case 2:
					result = InputSize - PubKeySize - FTagSize;
					break;
				default:
					throw new EElSymmetricCryptoError("Internal exception");
			}
		}
		else
		{
			switch (getPadding().fpcOrdinal())
			{
				case 0:
					result = InputSize + (PubKeySize + FTagSize);
					break;
				case 1:
					result = InputSize + (PubKeySize + FTagSize) + BlockSize - (InputSize % BlockSize);
					break;
				case 2:
					result = InputSize + (PubKeySize + FTagSize) + BlockSize - (InputSize % BlockSize);
					break;
				default:
					throw new EElSymmetricCryptoError("Internal exception");
			}
		}
		return result;
	}

	/**
	 * Checks all three algorithm IDs against the supported tables before storing them, then fills
	 * in every other setting with its default. The tag size is the MAC digest length in bytes, and
	 * the MAC key defaults to the same length.
	 */
	public TElECIESCrypto(int EncAlgID, int HashAlgID, int MACAlgID, TElCustomCryptoProvider CryptoProvider)
	{
		FCryptoProvider = CryptoProvider;

		if (!isEncAlgorithmSupported((Class)getClass(), EncAlgID))
		{
			Object[] os = new Object[1];
			os[0] = EncAlgID;
			throw new EElECIESCryptoError(SBStrUtils.format("Unsupported encryption algorithm %d", os));
		}
		
		if (!isHashAlgorithmSupported((Class)getClass(), HashAlgID))
		{
			Object[] os = new Object[1];
			os[0] = HashAlgID;
			throw new EElECIESCryptoError(SBStrUtils.format("Unsupported hash algorithm %d", os));
		}
		
		if (!isMACAlgorithmSupported((Class)getClass(), MACAlgID))
		{
			Object[] os = new Object[1];
			os[0] = MACAlgID;
			throw new EElECIESCryptoError(SBStrUtils.format("Unsupported MAC algorithm %d", os));
		}

		FEncAlgorithm = EncAlgID;
		FHashAlgorithm = HashAlgID;
		FMACAlgorithm = MACAlgID;
		
		// Digest bits shifted right by 3: 256 bits gives a 32-byte tag and, by default, a 32-byte
		// MAC key.
		FTagSize = (TElHashFunction.getDigestSizeBits(TElHashFunction.class, FMACAlgorithm, null) >>> 3);
		FMACKeySize = FTagSize;
		// Defaults: PKCS#5 padding, katCoordinate agreement, KDF1, cipher key before MAC key,
		// empty optional info and no cofactor scaling.
		FPadding = TSBSymmetricCipherPadding.cpPKCS5;
		FKAType = TSBECIESKAType.katCoordinate;
		FKDFType = TSBECIESKDFType.ktKDF1;
		FKDFInterpretation = TSBECIESKDFInterpretation.kiEncMac;
		FKDFOptionalInfo = SBUtils.emptyArray();
		FMACOptionalInfo =  SBUtils.emptyArray();
		FUseCofactor = false;
		FPubKey =  SBUtils.emptyArray();
		FMacKey =  SBUtils.emptyArray();
	}

	/**
	 * The shorter constructors fill the omitted IDs with fixed default identifiers and delegate to
	 * the full form.
	 */
	public TElECIESCrypto(int EncAlgID, int HashAlgID, TElCustomCryptoProvider CryptoProvider)
	{
		this(EncAlgID, HashAlgID, 29441, CryptoProvider);
	}

	public TElECIESCrypto(int EncAlgID, TElCustomCryptoProvider CryptoProvider)
	{
		this(EncAlgID, 28929, 29441, CryptoProvider);
	}

	public TElECIESCrypto(TElCustomCryptoProvider CryptoProvider)
	{
		this(28675, 28929, 29441, CryptoProvider);
	}

	/**
	 * Same as the four-argument constructor, but also keeps a provider manager, which is passed to
	 * the symmetric factory, the key material and the HMAC.
	 */
	public TElECIESCrypto(int EncAlgID, int HashAlgID, int MACAlgID, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		FCryptoProvider = CryptoProvider;
		FCryptoProviderManager = Manager;
		
		if (!isEncAlgorithmSupported((Class)getClass(), EncAlgID))
		{
			Object[] os = new Object[1];
			os[0] = EncAlgID;
			throw new EElECIESCryptoError(SBStrUtils.format("Unsupported encryption algorithm %d", os));
		}
		
		if (!isHashAlgorithmSupported((Class)getClass(), HashAlgID))
		{
			Object[] os = new Object[1];
			os[0] = HashAlgID;
			throw new EElECIESCryptoError(SBStrUtils.format("Unsupported hash algorithm %d", os));
		}
		
		if (!isMACAlgorithmSupported((Class)getClass(), MACAlgID))
		{
			Object[] os = new Object[1];
			os[0] = MACAlgID;
			throw new EElECIESCryptoError(SBStrUtils.format("Unsupported MAC algorithm %d", os));
		}

		FEncAlgorithm = EncAlgID;
		FHashAlgorithm = HashAlgID;
		FMACAlgorithm = MACAlgID;
		
		FTagSize = (TElHashFunction.getDigestSizeBits(TElHashFunction.class, FMACAlgorithm, null) >>> 3);
		FMACKeySize = FTagSize;
		FPadding = TSBSymmetricCipherPadding.cpPKCS5;
		FKAType = TSBECIESKAType.katCoordinate;
		FKDFType = TSBECIESKDFType.ktKDF1;
		FKDFInterpretation = TSBECIESKDFInterpretation.kiEncMac;
		FKDFOptionalInfo = SBUtils.emptyArray();
		FMACOptionalInfo = SBUtils.emptyArray();
		FUseCofactor = false;
		FPubKey = SBUtils.emptyArray();
		FMacKey = SBUtils.emptyArray();
	}

	public TElECIESCrypto(int EncAlgID, int HashAlgID, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		this(EncAlgID, HashAlgID, 29441, Manager, CryptoProvider);
	}

	public TElECIESCrypto(int EncAlgID, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		this(EncAlgID, 28929, 29441, Manager, CryptoProvider);
	}

	public TElECIESCrypto(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		this(28675, 28929, 29441, Manager, CryptoProvider);
	}

	/**
	 * Releases the four byte-array fields through releaseArrays before the base destructor runs;
	 * the cipher and the HMAC are freed by the finalize methods.
	 */
	@Override
	public void Destroy()
	{
		{
			byte[][] kdfInfoHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(kdfInfoHolder, 0);
			byte[][] kdfInfoRef = kdfInfoHolder;
			kdfInfoRef[0] = FKDFOptionalInfo;
			byte[][] macInfoHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(macInfoHolder, 0);
			byte[][] macInfoRef = macInfoHolder;
			macInfoRef[0] = FMACOptionalInfo;
			byte[][] pubKeyHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(pubKeyHolder, 0);
			byte[][] pubKeyRef = pubKeyHolder;
			pubKeyRef[0] = FPubKey;
			byte[][] macKeyHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(macKeyHolder, 0);
			byte[][] macKeyRef = macKeyHolder;
			macKeyRef[0] = FMacKey;
			SBUtils.releaseArrays(kdfInfoRef, macInfoRef, pubKeyRef, macKeyRef);
			FKDFOptionalInfo = kdfInfoRef[0];
			FMACOptionalInfo = macInfoRef[0];
			FPubKey = pubKeyRef[0];
			FMacKey = macKeyRef[0];
		}

		super.Destroy();
	}

	/**
	 * Linear scan of the first four entries of SB_ENC_ALGORITHMS; the class argument is not
	 * consulted.
	 */
	public static boolean isEncAlgorithmSupported(Class<? extends TElECIESCrypto> c, int AlgID) 
	{
		boolean result = false;
	
		int I1 = 0;
		
		result = false;
		for (I1 = 0; I1<(3+1); I1++)
		{
			if (SBECIESCrypto.SB_ENC_ALGORITHMS[I1] == AlgID)
			{
				result = true;
				return result;
			}
		}
		return result;
	}

	/**
	 * Linear scan of the first five entries of SB_HASH_ALGORITHMS; the class argument is not
	 * consulted.
	 */
	public static boolean isHashAlgorithmSupported(Class<? extends TElECIESCrypto> c, int AlgID) 
	{
		boolean result = false;
		int I1 = 0;
		
		result = false;
		for (I1 = 0; I1<(4+1); I1++)
		{
			if (SBECIESCrypto.SB_HASH_ALGORITHMS[I1] == AlgID)
			{
				result = true;
				return result;
			}
		}
		return result;
	}

	/**
	 * Linear scan of the first six entries of SB_MAC_ALGORITHMS; the class argument is not
	 * consulted.
	 */
	public static boolean isMACAlgorithmSupported(Class<? extends TElECIESCrypto> c, int AlgID) 
	{
		boolean result = false;

		int I1 = 0;
		
		result = false;
		for (I1 = 0; I1<(5+1); I1++)
		{
			if (SBECIESCrypto.SB_MAC_ALGORITHMS[I1] == AlgID)
			{
				result = true;
				return result;
			}
		}
		return result;
	}

	/**
	 * Sets up one message. It generates a new key pair on the recipient's curve and encodes its
	 * public point into FPubKey, agrees a secret with the recipient's public point and derives the
	 * cipher and MAC keys. It then starts a CBC cipher and the HMAC. It must run before
	 * encryptUpdate; the encrypt overloads call it themselves. It throws if no key material is
	 * set.
	 */
	public final void initializeEncryption() 
	{
		byte[] SharedSecret = new byte[0];
		byte[] Tmp = new byte[0];
		byte[] Key = new byte[0];
		byte[] IV = new byte[0];
		byte[] Qx = new byte[0];
		byte[] Qy = new byte[0];
		
		int i = 0;
		int KeyLen = 0;
		int IVLen = 0;
		int ECLen = 0;

		TElSymmetricKeyAndBlockLengths Lens = null;
		TElECKeyMaterial ECKey = null;
		TElSymmetricKeyMaterial EncKeyMaterial = null;
		TElSymmetricCryptoFactory EncFactory = null;
		
		if (FKeyMaterial == null)
			throw new EElECIESCryptoError("Key material is not set");

		if (FSymmetricCrypto != null)
		{
			Object[] os = new Object[1];
			os[0] = FSymmetricCrypto;
			SBUtils.freeAndNil(os);
			FSymmetricCrypto = (TElSymmetricCrypto) os[0];
		}
		
		ECKey = new TElECKeyMaterial(FCryptoProvider);
		EncFactory = new TElSymmetricCryptoFactory();
		
		try
		{
			EncFactory.setCryptoProvider(FCryptoProvider);
			EncFactory.setCryptoProviderManager(FCryptoProviderManager);
			Lens = new TElSymmetricKeyAndBlockLengths();
			EncFactory.getDefaultKeyAndBlockLengths(FEncAlgorithm, Lens);
			KeyLen = Lens.KeyLen;
			IVLen = Lens.BlockLen;

			{
				byte[][] ivHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(ivHolder, 0);
				byte[][] ivRef = ivHolder;
				ivRef[0] = IV;
				SBUtils.setLength(ivRef, IVLen);
				IV = ivRef[0];
			}
			
			// The IV is block-length zeros; no IV is written to the output.
			for (i = 0; i<IVLen; i++)
			{
				IV[i] = 0;
			}
			
			ECKey.setCurve(FKeyMaterial.getCurve());
			// A new key pair for every message; its private scalar is used only in the agreement
			// below and is released with ECKey in the finally block.
			ECKey.generate();

			if (ECKey.getFieldType() != TElECKeyMaterial.FIELD_PRIME)
			{
				ECLen = (SBUtils.bufferBitCount(ECKey.getP(), 0, ECKey.getP() != null ? ECKey.getP().length : 0) + 7 - 1) >>> 3;
			}
			else
			{
				ECLen = (SBUtils.bufferBitCount(ECKey.getP(), 0, ECKey.getP() != null ? ECKey.getP().length : 0) + 7) >>> 3;
			}

			{
				byte[][] qxHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(qxHolder, 0);
				byte[][] qxRef = qxHolder;
				qxRef[0] = Qx;
				SBUtils.setLength(qxRef, ECLen);
				Qx = qxRef[0];
			}
			
			// Right-aligns QX in Qx. A 31-byte QX in a 32-byte field is copied to offset 1, and
			// the loop below zeroes byte 0, so each coordinate takes exactly ECLen bytes.
			SBUtils.sbMove(ECKey.getQX(), 0, Qx, ECLen - (ECKey.getQX() != null ? ECKey.getQX().length : 0), ECKey.getQX() != null ? ECKey.getQX().length : 0);
			
			for (i = 0; i<(ECLen - (ECKey.getQX() != null ? ECKey.getQX().length : 0)); i++)
			{
				Qx[i] = 0;
			}
			
			{
				byte[][] qyHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(qyHolder, 0);
				byte[][] qyRef = qyHolder;
				qyRef[0] = Qy;
				SBUtils.setLength(qyRef, ECLen);
				Qy = qyRef[0];
			}
			SBUtils.sbMove(ECKey.getQY(), 0, Qy, ECLen - (ECKey.getQY() != null ? ECKey.getQY().length : 0), ECKey.getQY() != null ? ECKey.getQY().length : 0);
			
			for (i = 0; i<(ECLen - (ECKey.getQY() != null ? ECKey.getQY().length : 0)); i++)
			{
				Qy[i] = 0;
			}

			{
				byte[][] pubParts = new byte[3][];
				system.fpc_initialize_array_dynarr(pubParts, 0);
				byte[][] pubPartsRef = pubParts; 
				// 0x04 marks the uncompressed point form; decryptUpdate rejects a point that
				// starts with any other byte.
				pubPartsRef[0] = SBUtils.getByteArrayFromByte((byte)4);
				pubPartsRef[1] = Qx;
				pubPartsRef[2] = Qy;
				FPubKey = SBUtils.sbConcatMultipleArrays(pubParts);
			}

			// Uses the new private scalar with the recipient's public point. The recipient reaches
			// the same point in decryptUpdate with its own D and the sent point.
			SharedSecret = keyAgreement(ECKey.getD(), FKeyMaterial.getQX(), FKeyMaterial.getQY());

			// One KDF call yields both keys, for example 16 + 32 = 48 bytes for a 16-byte cipher
			// key and a 32-byte MAC key.
			Tmp = deriveKeyKDF(SharedSecret, KeyLen + FMACKeySize);
			
			{
				byte[][] keyHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(keyHolder, 0);
				byte[][] keyRef = keyHolder;
				keyRef[0] = Key;
				SBUtils.setLength(keyRef, KeyLen);
				Key = keyRef[0];
			}
			
			{
				byte[][] macKeyHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(macKeyHolder, 0);
				byte[][] macKeyRef = macKeyHolder;
				macKeyRef[0] = FMacKey;
				SBUtils.setLength(macKeyRef, FMACKeySize);
				FMacKey = macKeyRef[0];
			}

			// The split must match decryptUpdate. kiEncMac takes bytes 0 to KeyLen - 1 as the
			// cipher key and the next FMACKeySize bytes as the MAC key; any other value reverses
			// the order.
			if (FKDFInterpretation != TSBECIESKDFInterpretation.kiEncMac)
			{
				SBUtils.sbMove(Tmp, 0, FMacKey, 0, FMACKeySize);
				SBUtils.sbMove(Tmp, FMACKeySize, Key, 0, KeyLen);
			}
			else
			{
				SBUtils.sbMove(Tmp, 0, Key, 0, KeyLen);
				SBUtils.sbMove(Tmp, KeyLen, FMacKey, 0, FMACKeySize);
			}
			EncKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
			EncKeyMaterial.setKey(Key);
			EncKeyMaterial.setIV(IV);

			// CBC with the configured padding; decryptUpdate builds the same mode with the same
			// zero IV.
			FSymmetricCrypto = EncFactory.createInstance(FEncAlgorithm, TSBSymmetricCryptoMode.cmCBC);
			FSymmetricCrypto.setPadding(FPadding);
			FSymmetricCrypto.setKeyMaterial(EncKeyMaterial);
			FSymmetricCrypto.initializeEncryption();

			// Runs last because it reads the FMacKey filled in above.
			initializeMAC();
		}
		finally
		{
			{
				Object[] factoryHolder = new Object[1];
				factoryHolder[0] = EncFactory;
				SBUtils.freeAndNil(factoryHolder);
				EncFactory = (TElSymmetricCryptoFactory) factoryHolder[0];
			}
			
			{
				Object[] encKeyHolder = new Object[1];
				encKeyHolder[0] = EncKeyMaterial;
				SBUtils.freeAndNil(encKeyHolder);
				EncKeyMaterial = (TElSymmetricKeyMaterial) encKeyHolder[0];
			}
			
			{
				Object[] ecKeyHolder = new Object[1];
				ecKeyHolder[0] = ECKey;
				SBUtils.freeAndNil(ecKeyHolder);
				ECKey = (TElECKeyMaterial) ecKeyHolder[0];
			}
			
			{
				byte[][] keyFreeHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(keyFreeHolder, 0);
				byte[][] keyFreeRef = keyFreeHolder;
				keyFreeRef[0] = Key;
				byte[][] ivFreeHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(ivFreeHolder, 0);
				byte[][] ivFreeRef = ivFreeHolder;
				ivFreeRef[0] = IV;
				byte[][] secretFreeHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(secretFreeHolder, 0);
				byte[][] secretFreeRef = secretFreeHolder;
				secretFreeRef[0] = SharedSecret;
				byte[][] tmpFreeHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpFreeHolder, 0);
				byte[][] tmpFreeRef = tmpFreeHolder;
				tmpFreeRef[0] = Tmp;
				byte[][] qxFreeHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(qxFreeHolder, 0);
				byte[][] qxFreeRef = qxFreeHolder;
				qxFreeRef[0] = Qx;
				byte[][] qyFreeHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(qyFreeHolder, 0);
				byte[][] qyFreeRef = qyFreeHolder;
				qyFreeRef[0] = Qy;
				SBUtils.releaseArrays(keyFreeRef, ivFreeRef, secretFreeRef, tmpFreeRef, qxFreeRef, qyFreeRef);
				Key = keyFreeRef[0];
				IV = ivFreeRef[0];
				SharedSecret = secretFreeRef[0];
				Tmp = tmpFreeRef[0];
				Qx = qxFreeRef[0];
				Qy = qyFreeRef[0];
			}
		}
	}

	/**
	 * Reads the stream to its end in 16384-byte pieces and writes point, ciphertext and tag to
	 * OutStream. The length is unknown, so BytesLeft starts at Integer.MAX_VALUE as a cap and the
	 * loop ends when read returns 0 or less; progress totals are based on that cap. Checked
	 * exceptions from the streams are rethrown unchanged through sneakyThrow.
	 */
	public final void encrypt(InputStream InStream, OutputStream OutStream) 
	{
		try
		{
			TSBInteger OutSize = new TSBInteger();

			byte[] Buffer = new byte[0];
			byte[] OutBuffer = new byte[0];
			byte[] Tmp = new byte[0];
			
			int Size = 0;

			long Processed = 0;
			long BytesLeft = 0;
			try
			{
				BytesLeft = Integer.MAX_VALUE;
				Processed = 0;

				{
					byte[][] bufferHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(bufferHolder, 0);
					byte[][] bufferRef = bufferHolder;
					bufferRef[0] = Buffer;
					// Buffer and OutBuffer are allocated once and reused for every chunk.
					SBUtils.setLength(bufferRef, 16384);
					Buffer = bufferRef[0];
				}
				
				{
					byte[][] outHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(outHolder, 0);
					byte[][] outRef = outHolder;
					outRef[0] = OutBuffer;
					SBUtils.setLength(outRef, 16384);
					OutBuffer = outRef[0];
				}
				
				{
					byte[][] tmpHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(tmpHolder, 0);
					byte[][] tmpRef = tmpHolder;
					tmpRef[0] = Tmp;
					SBUtils.setLength(tmpRef, 16384, false);
					Tmp = tmpRef[0];
				}

				initializeEncryption();

				// A callback that cancels here stops the operation with EElSymmetricCryptoError
				// before any data is read.
				if (!doProgress(BytesLeft + Processed, Processed))
					throw new EElSymmetricCryptoError("Interrupted by user");
				
				while (BytesLeft > 0)
				{
					Size = InStream.read(Tmp, 0, (int) (SBUtils.min(16384L, BytesLeft)));
					if (Size <= 0)
						break;

					SBUtils.sbMove(Tmp, 0, Buffer, 0, Size, false);
					BytesLeft = BytesLeft - (long) Size;

					// OutSize is reset every round because encryptUpdate overwrites it with the
					// number of bytes actually produced.
					OutSize = TSBInteger.assign(16384);
					{
						byte[][] outHolder = new byte[1][];
						system.fpc_initialize_array_dynarr(outHolder, 0);
						byte[][] outRef = outHolder;
						outRef[0] = OutBuffer;
						encryptUpdate(Buffer, 0, Size, outRef, 0, OutSize);
						OutBuffer = outRef[0];
					}
					
					OutStream.write(SBUtils.byteArrayToJByteArray(OutBuffer), 0, OutSize.value);

					Processed = Processed + Size;
					if (!doProgress(BytesLeft + Processed, Processed))
						throw new EElSymmetricCryptoError("Interrupted by user");
				}

				// finalizeEncryption writes the last padded block and the tag, with the full
				// buffer size offered as capacity.
				OutSize = TSBInteger.assign(16384);
				{
					byte[][] outHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(outHolder, 0);
					byte[][] outRef = outHolder;
					outRef[0] = OutBuffer;
					finalizeEncryption(outRef, 0, OutSize);
					OutBuffer = outRef[0];
				}
				if (TSBInteger.greater(OutSize, 0))
				{
					OutStream.write(SBUtils.byteArrayToJByteArray(OutBuffer), 0, OutSize.value);
				}

				// Final report with the total equal to the bytes processed.
				if (!doProgress(Processed, Processed))
					throw new EElSymmetricCryptoError("Interrupted by user");
			}
			finally
			{
				Buffer = new byte[0];
				OutBuffer = new byte[0];
				Tmp = new byte[0];
			}
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * Encrypts from the current position to the end of InStream. Unlike the InputStream overload,
	 * the byte count is known beforehand, so progress totals are exact and reads go straight into
	 * Buffer.
	 */
	public final void encrypt(TElStream InStream, TElStream OutStream) 
	{
		TSBInteger OutSize = new TSBInteger();

		byte[] Buffer = new byte[0];
		byte[] OutBuffer = new byte[0];
		
		int Size = 0;

		long Processed = 0;
		long BytesLeft = 0;
		
		try
		{
			long position = InStream.getPosition();
			BytesLeft = InStream.getLength() - position;			
			Processed = 0;

			{
				byte[][] bufferHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(bufferHolder, 0);
				byte[][] bufferRef = bufferHolder;
				bufferRef[0] = Buffer;
				SBUtils.setLength(bufferRef, 16384);
				Buffer = bufferRef[0];
			}
			
			{
				byte[][] outHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(outHolder, 0);
				byte[][] outRef = outHolder;
				outRef[0] = OutBuffer;
				SBUtils.setLength(outRef, 16384);
				OutBuffer = outRef[0];
			}

			initializeEncryption();

			if (!doProgress(BytesLeft + Processed, Processed))
				throw new EElSymmetricCryptoError("Interrupted by user");
			
			while (BytesLeft > 0)
			{
				Size = InStream.read(Buffer, 0, (int) (SBUtils.min(16384L, BytesLeft)));
				BytesLeft = BytesLeft - (long)Size;

				OutSize = TSBInteger.assign(16384);
				{
					byte[][] outHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(outHolder, 0);
					byte[][] outRef = outHolder;
					outRef[0] = OutBuffer;
					encryptUpdate(Buffer, 0, Size, outRef, 0, OutSize);
					OutBuffer = outRef[0];
				}
				
				OutStream.write(OutBuffer, 0, OutSize.value);

				Processed = Processed + Size;
				if (!doProgress(BytesLeft + Processed, Processed))
					throw new EElSymmetricCryptoError("Interrupted by user");
			}

			OutSize = TSBInteger.assign(16384);
			{
				byte[][] outHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(outHolder, 0);
				byte[][] outRef = outHolder;
				outRef[0] = OutBuffer;
				finalizeEncryption(outRef, 0, OutSize);
				OutBuffer = outRef[0];
			}
			if (TSBInteger.greater(OutSize, 0))
			{
				OutStream.write(OutBuffer, 0, OutSize.value);
			}

			if (!doProgress(Processed, Processed))
				throw new EElSymmetricCryptoError("Interrupted by user");
		}
		finally
		{
			Buffer = new byte[0];
			OutBuffer = new byte[0];
		}
	}

	/**
	 * One-shot buffer encryption. An OutSize of 0 only returns estimatedOutputSize, and a smaller
	 * non-zero OutSize throws. Otherwise the input goes through encryptUpdate in CHUNK_SIZE pieces
	 * (100000 bytes become 65536 and then 34464), and OutSize ends as the total number of bytes
	 * written from OutIndex.
	 */
	public final void encrypt(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, TSBInteger OutSize) 
	{
		TSBInteger OutCount = new TSBInteger();

		int EstimatedSize = 0;
		int Count = 0;
		int PtrIn = 0;
		int PtrOut = 0;
		int TotalIn = 0;

		if (FKeyMaterial == null)
			throw new EElECIESCryptoError("Key material is not set");
		EstimatedSize = estimatedOutputSize(InSize, true);
		
		if (TSBInteger.equal(OutSize, 0))
		{
			TSBInteger.assign(EstimatedSize).fpcDeepCopy(OutSize);
			return;
		}

		if (TSBInteger.lower(OutSize, EstimatedSize))
			throw new EElSymmetricCryptoError("Output buffer too small");
		
		initializeEncryption();
		PtrIn = InIndex;
		PtrOut = OutIndex;
		TotalIn = InSize;
		// Tag bytes are kept out of the space offered to the update calls, so finalizeEncryption
		// still has room for the tag; they are added back before that call.
		TSBInteger.minus(OutSize, FTagSize).fpcDeepCopy(OutSize);
		
		while (InSize > 0)
		{
			Count = (int) SBUtils.min((long) CHUNK_SIZE, (long) InSize);
			// Each update may use all remaining space; OutCount comes back as the number of bytes
			// written.
			OutSize.fpcDeepCopy(OutCount);
			{
				byte[][] outHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(outHolder, 0);
				byte[][] outRef = outHolder;
				outRef[0] = OutBuffer[0];
				encryptUpdate(InBuffer, PtrIn, Count, outRef, PtrOut, OutCount);
				OutBuffer[0] = outRef[0];
			}
			PtrIn = PtrIn + Count;
			PtrOut = PtrOut + OutCount.value;
			InSize = InSize - Count;
			OutSize.value = OutSize.value - OutCount.value;

			// Progress here counts input bytes consumed against the full input size.
			if (!doProgress(TotalIn, TotalIn - InSize))
				throw new EElSymmetricCryptoError("Interrupted by user");
		}
		
		TSBInteger.plus(OutSize, FTagSize).fpcDeepCopy(OutSize);
		
		{
			byte[][] outHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(outHolder, 0);
			byte[][] outRef = outHolder;
			outRef[0] = OutBuffer[0];
			finalizeEncryption(outRef, PtrOut, OutSize);
			OutBuffer[0] = outRef[0];
		}
		PtrOut = PtrOut + OutSize.value;

		// Total written is the final pointer minus the start index and covers the point, the
		// ciphertext and the tag.
		TSBInteger.assign(PtrOut - OutIndex).fpcDeepCopy(OutSize);
	}

	/**
	 * Encrypts InSize bytes into OutBuffer at OutIndex and sets OutSize to the bytes written. The
	 * first call after initializeEncryption puts the encoded point in front of the output and then
	 * empties FPubKey, so later calls write ciphertext only. The MAC covers only ciphertext, never
	 * the point.
	 */
	public final void encryptUpdate(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, TSBInteger OutSize) 
	{
		byte[] Tmp = new byte[0];
		byte[] EncMes = new byte[0];

		int EstimatedSize = 0;
		int Count = 0;

		if (InSize == 0)
		{
			TSBInteger.assign(0).fpcDeepCopy(OutSize);
			return;
		}

		// An empty buffer or a zero OutSize is a size query: the cipher is asked with a size of
		// zero, the pending point length is added, and a result of 0 is reported as 1.
		if (((OutBuffer[0] != null ? OutBuffer[0].length : 0) == 0) || TSBInteger.equal(OutSize, 0))
		{
			// only estimate the output size
			EstimatedSize = 0;
			{
				byte[][] outHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(outHolder, 0);
				byte[][] outRef = outHolder;
				outRef[0] = OutBuffer[0];
				EstimatedSize = FSymmetricCrypto.encryptUpdate(InBuffer, InIndex, InSize, outRef, OutIndex, EstimatedSize);
				OutBuffer[0] = outRef[0];
			}
			EstimatedSize = EstimatedSize + (FPubKey != null ? FPubKey.length : 0);
			if (EstimatedSize != 0)
			{
				TSBInteger.assign(EstimatedSize).fpcDeepCopy(OutSize);
			}
			else
			{
				TSBInteger.assign(1).fpcDeepCopy(OutSize);
			}
			return;
		}

		// The point was already written, so encryption goes straight into the caller's buffer and
		// the MAC covers exactly the bytes produced.
		if ((FPubKey != null ? FPubKey.length : 0) <= 0)
		{
			{
				byte[][] outHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(outHolder, 0);
				byte[][] outRef = outHolder;
				outRef[0] = OutBuffer[0];
				int encrypted = FSymmetricCrypto.encryptUpdate(InBuffer, InIndex, InSize, outRef, OutIndex, TSBInteger.assign(OutSize));
				OutBuffer[0] = outRef[0];
				TSBInteger.assign(encrypted).fpcDeepCopy(OutSize);
			}
			updateMAC(OutBuffer[0], OutIndex, TSBInteger.assign(OutSize));
			return;
		}

		// the ephemeral public key is written in front of the first encrypted block
		TSBInteger.minus(OutSize, FPubKey != null ? FPubKey.length : 0).fpcDeepCopy(OutSize);

		{
			byte[][] encMesHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(encMesHolder, 0);
			byte[][] encMesRef = encMesHolder;
			encMesRef[0] = EncMes;
			// Ciphertext gets only the space left after the point, for example 16384 - 65 = 16319
			// bytes.
			SBUtils.setLength(encMesRef, TSBInteger.assign(OutSize));
			EncMes = encMesRef[0];
		}
		
		{
			byte[][] encMesHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(encMesHolder, 0);
			byte[][] encMesRef = encMesHolder;
			encMesRef[0] = EncMes;
			int encrypted = FSymmetricCrypto.encryptUpdate(InBuffer, InIndex, InSize, encMesRef, 0, TSBInteger.assign(OutSize));
			EncMes = encMesRef[0];
			TSBInteger.assign(encrypted).fpcDeepCopy(OutSize);
		}

		{
			byte[][] encMesHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(encMesHolder, 0);
			byte[][] encMesRef = encMesHolder;
			encMesRef[0] = EncMes;
			// EncMes is trimmed to the bytes the cipher actually produced before it is MACed and
			// copied out.
			SBUtils.setLength(encMesRef, TSBInteger.assign(OutSize));
			EncMes = encMesRef[0];
		}
		
		updateMAC(EncMes, 0, (EncMes != null ? EncMes.length : 0));

		{
			byte[][] concatHolder = new byte[2][];
			system.fpc_initialize_array_dynarr(concatHolder, 0);
			byte[][] concatRef = concatHolder;
			concatRef[0] = FPubKey;
			concatRef[1] = EncMes;
			Tmp = SBUtils.sbConcatMultipleArrays(concatHolder);
		}
		
		// OutSize becomes the point length plus the ciphertext length.
		TSBInteger.assign(Tmp != null ? Tmp.length : 0).fpcDeepCopy(OutSize);

		SBUtils.sbMove(Tmp, 0, OutBuffer[0], OutIndex, TSBInteger.assign(OutSize));

		{
			byte[][] pubHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(pubHolder, 0);
			byte[][] pubRef = pubHolder;
			pubRef[0] = FPubKey;
			// Emptying FPubKey switches every later call to the direct path above.
			SBUtils.setLength(pubRef, 0);
			FPubKey = pubRef[0];
		}
		
		{
			byte[][] encFreeHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(encFreeHolder, 0);
			byte[][] encFreeRef = encFreeHolder;
			encFreeRef[0] = EncMes;
			byte[][] tmpFreeHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(tmpFreeHolder, 0);
			byte[][] tmpFreeRef = tmpFreeHolder;
			tmpFreeRef[0] = Tmp;
			SBUtils.releaseArrays(encFreeRef, tmpFreeRef);
			EncMes = encFreeRef[0];
			Tmp = tmpFreeRef[0];
		}
	}

	/**
	 * Allocates OutSize bytes, runs the update into them and trims the result to the bytes
	 * written. OutSize must be large enough for the output, because a zero-length buffer is
	 * treated as a size query.
	 */
	public final byte[] encryptUpdate(byte[] InBuffer, int InIndex, int InSize, int OutSize) 
	{
		TSBInteger NewSize = new TSBInteger();

		byte[] result = new byte[0];
		
		{
			byte[][] resultHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(resultHolder, 0);
			byte[][] resultRef = resultHolder;
			resultRef[0] = result;
			SBUtils.setLength(resultRef, OutSize);
			result = resultRef[0];
		}
			
		NewSize = TSBInteger.assign(OutSize);
		
		{
			byte[][] resultHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(resultHolder, 0);
			byte[][] resultRef = resultHolder;
			resultRef[0] = result;
			encryptUpdate(InBuffer, InIndex, InSize, resultRef, 0, NewSize);
			result = resultRef[0];
		}
		
		{
			byte[][] resultHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(resultHolder, 0);
			byte[][] resultRef = resultHolder;
			resultRef[0] = result;
			SBUtils.setLength(resultRef, NewSize.value);
			result = resultRef[0];
		}
		return result;
	}

	/**
	 * Finishes the cipher, appends the tag and frees the cipher. With OutSize 0 it only reports a
	 * size: the cipher's final size plus FTagSize. Otherwise FTagSize bytes of the offered space
	 * are kept for the tag; with 16384 offered and a 32-byte tag, the last block may use 16352,
	 * and a 16-byte final block makes OutSize 48.
	 */
	public void finalizeEncryption(byte[][] OutBuffer, int OutIndex, TSBInteger OutSize) 
	{
		byte[] EncMes = new byte[0];
		byte[] Tag = new byte[0];
		byte[] Tmp = new byte[0];

		if (!TSBInteger.equal(OutSize, 0))
		{
			TSBInteger.minus(OutSize, FTagSize).fpcDeepCopy(OutSize);
			// Fails with code 88080 when the offered space cannot even hold the tag.
			if (TSBInteger.lower(OutSize, 0))
				throw new EElECIESCryptoError(88080, "Buffer too small");
			{
				byte[][] encMesHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(encMesHolder, 0);
				byte[][] encMesRef = encMesHolder;
				encMesRef[0] = EncMes;
				SBUtils.setLength(encMesRef, TSBInteger.assign(OutSize));
				EncMes = encMesRef[0];
			}
			
			{
				byte[][] encMesHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(encMesHolder, 0);
				byte[][] encMesRef = encMesHolder;
				encMesRef[0] = EncMes;
				int finalized = FSymmetricCrypto.finalizeEncryption(encMesRef, 0, TSBInteger.assign(OutSize));
				EncMes = encMesRef[0];
				TSBInteger.assign(finalized).fpcDeepCopy(OutSize);
			}
			
			{
				byte[][] encMesHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(encMesHolder, 0);
				byte[][] encMesRef = encMesHolder;
				encMesRef[0] = EncMes;
				SBUtils.setLength(encMesRef, TSBInteger.assign(OutSize));
				EncMes = encMesRef[0];
			}

			try
			{
				// The last ciphertext bytes are MACed before finalizeMAC appends the optional info
				// and ends the HMAC.
				updateMAC(EncMes, 0, EncMes != null ? EncMes.length : 0);
				Tag = finalizeMAC();
				{
					byte[][] concatHolder = new byte[2][];
					system.fpc_initialize_array_dynarr(concatHolder, 0);
					byte[][] concatRef = concatHolder;
					concatRef[0] = EncMes;
					concatRef[1] = Tag;
					Tmp = SBUtils.sbConcatMultipleArrays(concatHolder);
				}
				
				TSBInteger.assign(Tmp != null ? Tmp.length : 0).fpcDeepCopy(OutSize);
				
				SBUtils.sbMove(Tmp, 0, OutBuffer[0], OutIndex, TSBInteger.assign(OutSize));
			}
			finally
			{
				// The cipher is freed even if the MAC or the copy fails, so the next message needs
				// a new initializeEncryption.
				Object[] os = new Object[1];
				os[0] = FSymmetricCrypto;
				SBUtils.freeAndNil(os);
				FSymmetricCrypto = (TElSymmetricCrypto) os[0];

				{
					byte[][] encFreeHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(encFreeHolder, 0);
					byte[][] encFreeRef = encFreeHolder;
					encFreeRef[0] = EncMes;
					byte[][] tagFreeHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(tagFreeHolder, 0);
					byte[][] tagFreeRef = tagFreeHolder;
					tagFreeRef[0] = Tag;
					byte[][] tmpFreeHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(tmpFreeHolder, 0);
					byte[][] tmpFreeRef = tmpFreeHolder;
					tmpFreeRef[0] = Tmp;
					SBUtils.releaseArrays(encFreeRef, tagFreeRef, tmpFreeRef);
					EncMes = encFreeRef[0];
					Tag = tagFreeRef[0];
					Tmp = tmpFreeRef[0];
				}
			}
		}
		else
		{
			{
				byte[][] encMesHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(encMesHolder, 0);
				byte[][] encMesRef = encMesHolder;
				encMesRef[0] = EncMes;
				// Size query: the cipher reports its final size for a zero size, and room for the
				// tag is added.
				int finalized = FSymmetricCrypto.finalizeEncryption(encMesRef, 0, TSBInteger.assign(OutSize));
				EncMes = encMesRef[0];
				TSBInteger.assign(finalized).fpcDeepCopy(OutSize);
			}
			TSBInteger.plus(OutSize, FTagSize).fpcDeepCopy(OutSize);
		}
	}

	/**
	 * Allocates OutSize bytes, finalizes into them and trims to the bytes written; OutSize must
	 * cover the last block plus the tag.
	 */
	public final byte[] finalizeEncryption(int OutSize) 
	{
		TSBInteger NewSize = new TSBInteger();

		byte[] result = new byte[0];
		
		{
			byte[][] resultHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(resultHolder, 0);
			byte[][] resultRef = resultHolder;
			resultRef[0] = result;
			SBUtils.setLength(resultRef, OutSize);
			result = resultRef[0];
		}
			
		NewSize = TSBInteger.assign(OutSize);
		
		{
			byte[][] resultHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(resultHolder, 0);
			byte[][] resultRef = resultHolder;
			resultRef[0] = result;
			finalizeEncryption(resultRef, 0, NewSize);
			result = resultRef[0];
		}
		
		{
			byte[][] resultHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(resultHolder, 0);
			byte[][] resultRef = resultHolder;
			resultRef[0] = result;
			SBUtils.setLength(resultRef, NewSize.value);
			result = resultRef[0];
		}
		return result;
	}

	/**
	 * Only resets state: frees any cipher, empties FPubKey and FMAC, and computes the expected
	 * point length from the curve of FKeyMaterial. The cipher and the HMAC are built later, in
	 * decryptUpdate, once the whole sender point has arrived.
	 */
	public final void initializeDecryption() 
	{
		if (FKeyMaterial == null)
			throw new EElECIESCryptoError("Key material is not set");

		if (FSymmetricCrypto != null)
		{
			Object[] os = new Object[1];
			os[0] = FSymmetricCrypto;
			SBUtils.freeAndNil(os);
			FSymmetricCrypto = (TElSymmetricCrypto) os[0];
		}

		{
			byte[][] pubHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(pubHolder, 0);
			byte[][] pubRef = pubHolder;
			pubRef[0] = FPubKey;
			SBUtils.setLength(pubRef, 0);
			FPubKey = pubRef[0];
		}
		
		{
			byte[][] macHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(macHolder, 0);
			byte[][] macRef = macHolder;
			macRef[0] = FMAC;
			SBUtils.setLength(macRef, 0);
			FMAC = macRef[0];
		}

		// public key: 0x04 prefix followed by both coordinates
		if (FKeyMaterial.getFieldType() != TElECKeyMaterial.FIELD_PRIME)
		{
			// Same coordinate rule as keyAgreement: 32-byte coordinates give 2 * 32 + 1 = 65.
			FPubKeySize = (((((SBUtils.bufferBitCount(FKeyMaterial.getP(), 0, FKeyMaterial.getP() != null ? FKeyMaterial.getP().length : 0) + 7 - 1) >>> 3) << 1) + 1));
		}
		else
		{
			FPubKeySize = (((((SBUtils.bufferBitCount(FKeyMaterial.getP(), 0, FKeyMaterial.getP() != null ? FKeyMaterial.getP().length : 0) + 7) >>> 3) << 1) + 1));
		}
	}

	/**
	 * Decrypts up to InCount bytes, or the whole stream when InCount is 0, and returns whether the
	 * tag matched. Plaintext is written to OutStream chunk by chunk before the tag is compared, so
	 * a false result does not withdraw what was already written.
	 */
	public final boolean decrypt(InputStream InStream, OutputStream OutStream, int InCount) 
	{
		try
		{
			TSBInteger OutSize = new TSBInteger();

			byte[] Buffer = new byte[0];
			byte[] OutBuffer = new byte[0];
			byte[] Tmp = new byte[0];
			
			boolean result = false;
			int Size = 0;

			long BytesLeft = 0;
			long Processed = 0;
			
			try
			{
				if (InCount != 0)
				{
					// InCount 0 means no limit other than the Integer.MAX_VALUE cap; the loop also
					// stops when read returns 0 or less.
					BytesLeft = InCount;
				}
				else
				{
					BytesLeft =  Integer.MAX_VALUE;
				}

				{
					byte[][] bufferHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(bufferHolder, 0);
					byte[][] bufferRef = bufferHolder;
					bufferRef[0] = Buffer;
					SBUtils.setLength(bufferRef, 16384);
					Buffer = bufferRef[0];
				}
				
				{
					byte[][] outHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(outHolder, 0);
					byte[][] outRef = outHolder;
					outRef[0] = OutBuffer;
					SBUtils.setLength(outRef, 16384);
					OutBuffer = outRef[0];
				}
				
				{
					byte[][] tmpHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(tmpHolder, 0);
					byte[][] tmpRef = tmpHolder;
					tmpRef[0] = Tmp;
					SBUtils.setLength(tmpRef, 16384, false);
					Tmp = tmpRef[0];
				}

				Processed = 0;

				initializeDecryption();

				if (!doProgress(BytesLeft + Processed, Processed))
					throw new EElSymmetricCryptoError("Interrupted by user");
				
				while (BytesLeft > 0)
				{
					Size = InStream.read(Tmp, 0, (int) (SBUtils.min(16384L, BytesLeft)));

					if (Size > 0)
					{
						SBUtils.sbMove(Tmp, 0, Buffer, 0, Size, false);
						BytesLeft = BytesLeft - (long) Size;
						
						OutSize = TSBInteger.assign(16384);
						{
							byte[][] outHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(outHolder, 0);
							byte[][] outRef = outHolder;
							outRef[0] = OutBuffer;
							decryptUpdate(Buffer, 0, Size, outRef, 0, OutSize);
							OutBuffer = outRef[0];
						}
						
						OutStream.write(SBUtils.byteArrayToJByteArray(OutBuffer), 0, OutSize.value);

						Processed = Processed + Size;
						if (!doProgress(BytesLeft + Processed, Processed))
						{
							throw new EElSymmetricCryptoError("Interrupted by user");
						}
						
					}
					else
					{
						break;
					}
				}

				OutSize = TSBInteger.assign(16384);
				{
					byte[][] outHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(outHolder, 0);
					byte[][] outRef = outHolder;
					outRef[0] = OutBuffer;
					// finalizeDecryption both flushes the last padded block and compares the tags;
					// its result becomes this method's result.
					result = finalizeDecryption(outRef, 0, OutSize);
					OutBuffer = outRef[0];
				}
				if (TSBInteger.greater(OutSize, 0))
				{
					OutStream.write(SBUtils.byteArrayToJByteArray(OutBuffer), 0, OutSize.value);
				}

				if (!doProgress(Processed, Processed))
					throw new EElSymmetricCryptoError("Interrupted by user");
			}
			finally
			{
				Buffer = new byte[0];
				OutBuffer = new byte[0];
				Tmp = new byte[0];
			}
			return result;
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Same as the InputStream overload, but the byte budget is the smaller of InCount and the
	 * bytes left after the current position.
	 */
	public final boolean decrypt(TElStream InStream, TElStream OutStream, int InCount) 
	{
		TSBInteger OutSize = new TSBInteger();

		byte[] Buffer = new byte[0];
		byte[] OutBuffer = new byte[0];
		
		boolean result = false;
		int Size = 0;

		long BytesLeft = 0;
		long Processed = 0;
		
		try
		{
			if (InCount != 0)
			{
				long position = InStream.getPosition();
				BytesLeft = SBUtils.min(InCount, InStream.getLength() - position);				
			}
			else
			{
				long position = InStream.getPosition();
				BytesLeft = InStream.getLength() - position;
			}

			{
				byte[][] bufferHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(bufferHolder, 0);
				byte[][] bufferRef = bufferHolder;
				bufferRef[0] = Buffer;
				SBUtils.setLength(bufferRef, 16384);
				Buffer = bufferRef[0];
			}
			
			{
				byte[][] outHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(outHolder, 0);
				byte[][] outRef = outHolder;
				outRef[0] = OutBuffer;
				SBUtils.setLength(outRef, 16384);
				OutBuffer = outRef[0];
			}

			Processed = 0;

			initializeDecryption();

			if (!doProgress(BytesLeft + Processed, Processed))
				throw new EElSymmetricCryptoError("Interrupted by user");
			
			while (BytesLeft > 0)
			{
				Size = InStream.read(Buffer, 0, (int) (SBUtils.min(16384L, BytesLeft)));
				BytesLeft = BytesLeft - (long) Size;
				
				OutSize = TSBInteger.assign(16384);
				{
					byte[][] outHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(outHolder, 0);
					byte[][] outRef = outHolder;
					outRef[0] = OutBuffer;
					decryptUpdate(Buffer, 0, Size, outRef, 0, OutSize);
					OutBuffer = outRef[0];
				}

				OutStream.write(OutBuffer, 0, OutSize.value);

				Processed = Processed + Size;
				if (!doProgress(BytesLeft + Processed, Processed))
				{
					throw new EElSymmetricCryptoError("Interrupted by user");
				}
			}

			OutSize = TSBInteger.assign(16384);
			{
				byte[][] outHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(outHolder, 0);
				byte[][] outRef = outHolder;
				outRef[0] = OutBuffer;
				result = finalizeDecryption(outRef, 0, OutSize);
				OutBuffer = outRef[0];
			}
			if (TSBInteger.greater(OutSize, 0))
			{
				OutStream.write(OutBuffer, 0, OutSize.value);
			}

			if (!doProgress(Processed, Processed))
				throw new EElSymmetricCryptoError("Interrupted by user");
		}
		finally
		{
			Buffer = new byte[0];
			OutBuffer = new byte[0];
		}
		return result;
	}

	/**
	 * One-shot buffer decryption. An OutSize of 0 returns the estimate and true without
	 * decrypting, and a smaller non-zero size throws. One decryptUpdate call handles the whole
	 * input, then finalizeDecryption gets the space left after it. For example, with OutSize 64
	 * and 32 bytes written, 32 remain for the final block at OutIndex + 32, and a 16-byte final
	 * block makes OutSize 48.
	 */
	public final boolean decrypt(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, TSBInteger OutSize) 
	{
	  TSBInteger Count = new TSBInteger();

	  boolean result = false;
	  int EstimatedSize = 0;

	  result = true;

	  EstimatedSize = estimatedOutputSize(InSize, false);

	  if (TSBInteger.equal(OutSize, 0))
	  {
		TSBInteger.assign(EstimatedSize).fpcDeepCopy(OutSize);
		return result;
	  }

	  if (TSBInteger.lower(OutSize, EstimatedSize))
		throw new EElSymmetricCryptoError("Output buffer too small");
	  
	  initializeDecryption();

	  OutSize.fpcDeepCopy(Count);

	  {
		byte[][] outHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(outHolder, 0);
		byte[][] outRef = outHolder;
		outRef[0] = OutBuffer[0];
		decryptUpdate(InBuffer, InIndex, InSize, outRef, OutIndex, Count);
		OutBuffer[0] = outRef[0];
	  }
	  // OutSize now means the space left for the final block.
	  OutSize.value = OutSize.value - Count.value;
	  {
		byte[][] outHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(outHolder, 0);
		byte[][] outRef = outHolder;
		outRef[0] = OutBuffer[0];
		result = finalizeDecryption(outRef, TSBInteger.assign(TSBInteger.plus(OutIndex, Count)), OutSize);
		OutBuffer[0] = outRef[0];
	  }
	  // Total plaintext is the update output plus the final output.
	  OutSize.value = OutSize.value + Count.value;
	  return result;
	}
	
	/**
	 * Takes input in three stages across calls. The first bytes complete the sender's point in
	 * FPubKey, which triggers key agreement, the KDF and creation of the cipher and the HMAC.
	 * Later bytes are ciphertext. The last FTagSize bytes seen so far are held back in FMAC as the
	 * possible tag. Only bytes known not to be the tag are MACed and decrypted, and OutSize is set
	 * to the plaintext bytes written.
	 */
	public final void decryptUpdate(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, TSBInteger OutSize) 
	{
	  byte[] SharedSecret = new byte[0];
	  byte[] Tmp = new byte[0];
	  byte[] Key = new byte[0];
	  byte[] IV = new byte[0];
	  byte[] QX = new byte[0];
	  byte[] QY = new byte[0];
	  byte[] Mes = new byte[0];

	  int EstimatedSize = 0;
	  int OldSize = 0;
	  int SPos = 0;
	  int Count = 0;
	  int Size = 0;
	  int i = 0;
	  int KeyLen = 0;
	  int IVLen = 0;

	  TElSymmetricKeyAndBlockLengths Lens = null;
	  TElSymmetricKeyMaterial DecKeyMaterial = null;
	  TElSymmetricCryptoFactory DecFactory = null;

	  if (InSize == 0)
	  {
		TSBInteger.assign(0).fpcDeepCopy(OutSize);
		return;
	  }

	  // amount of ciphertext available once the public key and the trailing tag are excluded
	  if ((FPubKey != null ? FPubKey.length : 0) >= FPubKeySize)
		Count = InSize + (FMAC != null ? FMAC.length : 0) - FTagSize;
	  else
		Count = (int) ((FMAC != null ? FMAC.length : 0) + (InSize - SBUtils.min((long) InSize, (long) (FPubKeySize - (FPubKey != null ? FPubKey.length : 0)))) - FTagSize);
	  // Example: a 65-byte point with none collected, an empty FMAC, a 32-byte tag and InSize 200
	  // give 0 + (200 - 65) - 32 = 103. A short first chunk makes the figure negative, hence the
	  // clamp.
	  if (Count < 0)
		Count = 0;

	  if (((OutBuffer[0] != null ? OutBuffer[0].length : 0) == 0) || TSBInteger.equal(OutSize, 0))
	  {
		// only estimate the output size
		EstimatedSize = 0;
		// Before the cipher exists, the estimate rounds down to whole blocks (103 - 103 % 16 =
		// 96). Afterwards a zero-filled buffer of Count bytes is passed to the cipher with a size
		// of zero to get its own estimate.
		if (FSymmetricCrypto == null)
		{
			DecFactory = new TElSymmetricCryptoFactory();
			
			try
			{
				DecFactory.setCryptoProvider(FCryptoProvider);
				DecFactory.setCryptoProviderManager(FCryptoProviderManager);
				Lens = new TElSymmetricKeyAndBlockLengths();
				DecFactory.getDefaultKeyAndBlockLengths(FEncAlgorithm, Lens);
				IVLen = Lens.BlockLen;
				EstimatedSize = (Count - Count % IVLen);
			}
			finally
			{
				Object[] os = new Object[1];
				os[0] = DecFactory;
				SBUtils.freeAndNil(os);
				DecFactory = (TElSymmetricCryptoFactory) os[0];
			}
		}
		else
		{
			{
				byte[][] msgHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(msgHolder, 0);
				byte[][] msgRef = msgHolder;
				msgRef[0] = Mes;
				SBUtils.setLength(msgRef, Count);
				Mes = msgRef[0];
			}
			{
				byte[][] outHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(outHolder, 0);
				byte[][] outRef = outHolder;
				outRef[0] = OutBuffer[0];
				EstimatedSize = FSymmetricCrypto.decryptUpdate(Mes, 0, (Mes != null ? Mes.length : 0), outRef, OutIndex, EstimatedSize);
				OutBuffer[0] = outRef[0];
			}
		}

		if (EstimatedSize != 0)
		{
			TSBInteger.assign(EstimatedSize).fpcDeepCopy(OutSize);
		}
		else
		{
			TSBInteger.assign(1).fpcDeepCopy(OutSize);
		}
		return;
	  }

	  // The point is complete, so the whole input is candidate ciphertext.
	  if ((FPubKey != null ? FPubKey.length : 0) >= FPubKeySize)
	  {
		{
			byte[][] mesHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(mesHolder, 0);
			byte[][] mesRef = mesHolder;
			mesRef[0] = Mes;
			SBUtils.setLength(mesRef, InSize);
			Mes = mesRef[0];
		}
		SBUtils.sbMove(InBuffer, InIndex, Mes, 0, InSize);
	  }
	  else
	  {
		// collect the sender's ephemeral public key first
		OldSize = FPubKey != null ? FPubKey.length : 0;
		// Takes only the bytes still missing from the point: with 65 needed, 40 held and 200
		// supplied, 25 are taken.
		Count = (int) (SBUtils.min((long) InSize, (long) (FPubKeySize - OldSize)));
		{
			byte[][] pubHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(pubHolder, 0);
			byte[][] pubRef = pubHolder;
			pubRef[0] = FPubKey;
			SBUtils.setLength(pubRef, OldSize + Count);
			FPubKey = pubRef[0];
		}
		SBUtils.sbMove(InBuffer, InIndex, FPubKey, OldSize, Count);
		if ((FPubKey != null ? FPubKey.length : 0) == FPubKeySize)
		{
		  // The point must start with 0x04, as written by initializeEncryption; any other first
		  // byte fails with 88098.
		  if ((FPubKey[0] & 0xff) != 4)
			throw new EElECIESCryptoError(88098, "Invalid public key");
		  try
		  {
			// decodePoint serves only as a validity check; its result is discarded, and any
			// RuntimeException it throws becomes the same 88098 error.
			FKeyMaterial.curve().decodePoint(FPubKey);
		  }
		  catch (RuntimeException e)
		  {
			throw new EElECIESCryptoError(88098, "Invalid public key");
		  }
		  DecFactory = new TElSymmetricCryptoFactory();
		  try
		  {
			DecFactory.setCryptoProvider(FCryptoProvider);
			DecFactory.setCryptoProviderManager(FCryptoProviderManager);

			Lens = new TElSymmetricKeyAndBlockLengths();
			DecFactory.getDefaultKeyAndBlockLengths(FEncAlgorithm, Lens);

			KeyLen = Lens.KeyLen;
			IVLen = Lens.BlockLen;

			{
				byte[][] ivHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(ivHolder, 0);
				byte[][] ivRef = ivHolder;
				ivRef[0] = IV;
				SBUtils.setLength(ivRef, IVLen);
				IV = ivRef[0];
			}
			
			for (i = 0; i<IVLen; i++)
			{
				IV[i] = 0;
			}

			// each coordinate takes half of the key after the 0x04 prefix
			Size = (FPubKeySize - 1) >>> 1;

			{
				byte[][] qxHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(qxHolder, 0);
				byte[][] qxRef = qxHolder;
				qxRef[0] = QX;
				SBUtils.setLength(qxRef, Size);
				QX = qxRef[0];
			}
			// With a 65-byte point, Size is 32, so QX is bytes 1 to 32 and QY is bytes 33 to 64.
			SBUtils.sbMove(FPubKey, 1, QX, 0, Size);

			{
				byte[][] qyHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(qyHolder, 0);
				byte[][] qyRef = qyHolder;
				qyRef[0] = QY;
				SBUtils.setLength(qyRef, Size);
				QY = qyRef[0];
			}
			SBUtils.sbMove(FPubKey, Size + 1, QY, 0, Size);
			// The recipient's own D with the sender's point gives the same shared point the sender
			// computed, so the KDF and the split below must match initializeEncryption step for
			// step.
			SharedSecret = keyAgreement(FKeyMaterial.getD(), QX, QY);
			Tmp = deriveKeyKDF(SharedSecret, KeyLen + FMACKeySize);

			{
				byte[][] keyHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(keyHolder, 0);
				byte[][] keyRef = keyHolder;
				keyRef[0] = Key;
				SBUtils.setLength(keyRef, KeyLen);
				Key = keyRef[0];
			}
			
			{
				byte[][] macKeyHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(macKeyHolder, 0);
				byte[][] macKeyRef = macKeyHolder;
				macKeyRef[0] = FMacKey;
				SBUtils.setLength(macKeyRef, FMACKeySize);
				FMacKey = macKeyRef[0];
			}

			if (FKDFInterpretation != TSBECIESKDFInterpretation.kiEncMac)
			{
				SBUtils.sbMove(Tmp, 0, FMacKey, 0, FMACKeySize);
				SBUtils.sbMove(Tmp, FMACKeySize, Key, 0, KeyLen);
			}
			else
			{
				SBUtils.sbMove(Tmp, 0, Key, 0, KeyLen);
				SBUtils.sbMove(Tmp, KeyLen, FMacKey, 0, FMACKeySize);
			}
			DecKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
			DecKeyMaterial.setKey(Key);
			DecKeyMaterial.setIV(IV);
			FSymmetricCrypto = DecFactory.createInstance(FEncAlgorithm, TSBSymmetricCryptoMode.cmCBC);
			FSymmetricCrypto.setPadding(FPadding);
			FSymmetricCrypto.setKeyMaterial(DecKeyMaterial);

			// FSymmetricCrypto exists only from here on; until then finalizeDecryption returns
			// false with no output.
			FSymmetricCrypto.initializeDecryption();
			initializeMAC();
		  }
		  finally
		  {
			Object[] os = new Object[1];
			os[0] = DecFactory;

			SBUtils.freeAndNil(os);
			DecFactory = (TElSymmetricCryptoFactory) os[0];

			Object[] encKeyHolder = new Object[1];
			encKeyHolder[0] = DecKeyMaterial;
			SBUtils.freeAndNil(encKeyHolder);
			DecKeyMaterial = (TElSymmetricKeyMaterial) encKeyHolder[0];

			{
				byte[][] keyFreeHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(keyFreeHolder, 0);
				byte[][] keyFreeRef = keyFreeHolder;
				keyFreeRef[0] = Key;
				byte[][] ivFreeHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(ivFreeHolder, 0);
				byte[][] ivFreeRef = ivFreeHolder;
				ivFreeRef[0] = IV;
				byte[][] secretFreeHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(secretFreeHolder, 0);
				byte[][] secretFreeRef = secretFreeHolder;
				secretFreeRef[0] = SharedSecret;
				byte[][] qxFreeHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(qxFreeHolder, 0);
				byte[][] qxFreeRef = qxFreeHolder;
				qxFreeRef[0] = QX;
				byte[][] qyFreeHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(qyFreeHolder, 0);
				byte[][] qyFreeRef = qyFreeHolder;
				qyFreeRef[0] = QY;
				SBUtils.releaseArrays(keyFreeRef, ivFreeRef, secretFreeRef, qxFreeRef, qyFreeRef);
				Key = keyFreeRef[0];
				IV = ivFreeRef[0];
				SharedSecret = secretFreeRef[0];
				QX = qxFreeRef[0];
				QY = qyFreeRef[0];
			}
		  }
		}

		// Count now holds the bytes used for the point, so the rest of the chunk from InIndex +
		// Count is ciphertext. If the point is still incomplete, Count equals InSize and Mes is
		// empty.
		SPos = Count;
		Count = InSize - Count;

		{
			byte[][] restHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(restHolder, 0);
			byte[][] restRef = restHolder;
			restRef[0] = Mes;
			SBUtils.setLength(restRef, Count);
			Mes = restRef[0];
		}
		SBUtils.sbMove(InBuffer, InIndex + SPos, Mes, 0, Count);
	  }

	  try
	  {
		// the last FTagSize bytes seen so far are kept back as the candidate tag
		{
			byte[][] concatHolder = new byte[2][];
			system.fpc_initialize_array_dynarr(concatHolder, 0);
			byte[][] concatRef = concatHolder;
			concatRef[0] = FMAC;
			concatRef[1] = Mes;
			Tmp = SBUtils.sbConcatMultipleArrays(concatHolder);
		}
		
		// Only bytes beyond the last FTagSize are released. For example, 32 held plus 100 new
		// gives 132, so 100 are MACed and decrypted and the final 32 become the new holdback.
		if ((Tmp != null ? Tmp.length : 0) > FTagSize)
		{
		  Count = (Tmp != null ? Tmp.length : 0) - FTagSize;
		  {
			byte[][] mesHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(mesHolder, 0);
			byte[][] mesRef = mesHolder;
			mesRef[0] = Mes;
			SBUtils.setLength(mesRef, Count);
			Mes = mesRef[0];
		  }
		  SBUtils.sbMove(Tmp, 0, Mes, 0, Count);
		  
		  {
			byte[][] macHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(macHolder, 0);
			byte[][] macRef = macHolder;
			macRef[0] = FMAC;
			SBUtils.setLength(macRef, FTagSize);
			FMAC = macRef[0];
		  }
		  SBUtils.sbMove(Tmp, Count, FMAC, 0, FTagSize);
		  // The MAC covers ciphertext before decryption, matching what encryptUpdate MACs.
		  updateMAC(Mes, 0, (Mes != null ? Mes.length : 0));
		  {
			byte[][] outHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(outHolder, 0);
			byte[][] outRef = outHolder;
			outRef[0] = OutBuffer[0];
			int decrypted = FSymmetricCrypto.decryptUpdate(Mes, 0, (Mes != null ? Mes.length : 0), outRef, OutIndex, TSBInteger.assign(OutSize));
			OutBuffer[0] = outRef[0];
			TSBInteger.assign(decrypted).fpcDeepCopy(OutSize);
		  }
		}
		else
		{
		  // Too little data to release anything: everything seen so far stays in the holdback and
		  // no plaintext is output.
		  FMAC = SBUtils.cloneArray(Tmp);
		  TSBInteger.assign(0).fpcDeepCopy(OutSize);
		}
	  }
	  finally
	  {
		{
			byte[][] mesFreeHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(mesFreeHolder, 0);
			byte[][] mesFreeRef = mesFreeHolder;
			mesFreeRef[0] = Mes;
			byte[][] tmpFreeHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(tmpFreeHolder, 0);
			byte[][] tmpFreeRef = tmpFreeHolder;
			tmpFreeRef[0] = Tmp;
			SBUtils.releaseArrays(mesFreeRef, tmpFreeRef);
			Mes = mesFreeRef[0];
			Tmp = tmpFreeRef[0];
		}
	  }
	}

	/**
	 * Allocates OutSize bytes, decrypts into them and trims to the plaintext length; a zero
	 * OutSize makes the inner call a size query.
	 */
	public final byte[] decryptUpdate(byte[] InBuffer, int InIndex, int InSize, int OutSize) 
	{
		TSBInteger NewSize = new TSBInteger();

		byte[] result = new byte[0];

		{
			byte[][] resultHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(resultHolder, 0);
			byte[][] resultRef = resultHolder;
			resultRef[0] = result;
			SBUtils.setLength(resultRef, OutSize);
			result = resultRef[0];
		}
			
		NewSize = TSBInteger.assign(OutSize);
		
		{
			byte[][] resultHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(resultHolder, 0);
			byte[][] resultRef = resultHolder;
			resultRef[0] = result;
			decryptUpdate(InBuffer, InIndex, InSize, resultRef, 0, NewSize);
			result = resultRef[0];
		}
		
		{
			byte[][] resultHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(resultHolder, 0);
			byte[][] resultRef = resultHolder;
			resultRef[0] = result;
			SBUtils.setLength(resultRef, NewSize.value);
			result = resultRef[0];
		}
		return result;
	}

	/**
	 * Flushes the cipher's last block, ends the HMAC and returns true only when the held-back FMAC
	 * equals the computed tag. When the point never completed, it returns false and writes
	 * nothing. An OutSize of 0 only asks the cipher for its final size; it returns false and
	 * leaves the cipher and the HMAC in place.
	 */
	public final boolean finalizeDecryption(byte[][] OutBuffer, int OutIndex, TSBInteger OutSize) 
	{
		byte[] Tag = new byte[0];
		
		boolean result = false;

		if (FSymmetricCrypto == null)
		{
			TSBInteger.assign(0).fpcDeepCopy(OutSize);
			return result;
		}

		if (TSBInteger.equal(OutSize, 0))
		{
			byte[][] outHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(outHolder, 0);
			byte[][] outRef = outHolder;
			outRef[0] = OutBuffer[0];
			int finalized = FSymmetricCrypto.finalizeDecryption(outRef, OutIndex, TSBInteger.assign(OutSize));
			OutBuffer[0] = outRef[0];
			TSBInteger.assign(finalized).fpcDeepCopy(OutSize);
			return result;
		}
		{
			byte[][] outHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(outHolder, 0);
			byte[][] outRef = outHolder;
			outRef[0] = OutBuffer[0];
			int finalized = FSymmetricCrypto.finalizeDecryption(outRef, OutIndex, TSBInteger.assign(OutSize));
			OutBuffer[0] = outRef[0];
			TSBInteger.assign(finalized).fpcDeepCopy(OutSize);
		}

		try
		{
			Tag = finalizeMAC();
			// MessageDigest.isEqual requires equal lengths as well as equal bytes, so a holdback
			// shorter than FTagSize fails.
			result = (FMAC != null) && (Tag != null) && MessageDigest.isEqual(FMAC, Tag);
		}
		finally
		{
			Object[] os = new Object[1];
			os[0] = FSymmetricCrypto;
			SBUtils.freeAndNil(os);
			// The cipher is freed whatever the outcome, so the next message needs a new
			// initializeDecryption.
			FSymmetricCrypto = (TElSymmetricCrypto) os[0];
			
			{
				byte[][] tagFreeHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(tagFreeHolder, 0);
				byte[][] tagFreeRef = tagFreeHolder;
				tagFreeRef[0] = Tag;
				SBUtils.releaseArray(tagFreeRef);
				Tag = tagFreeRef[0];
			}
		}
		return result;
	}

	public int getEncryptionAlgorithm() 
	{
		int result = 0;
		result = FEncAlgorithm;
		return result;
	}

	public int getHashAlgorithm() 
	{
		int result = 0;
		result = FHashAlgorithm;
		return result;
	}

	public int getMACAlgorithm() 
	{
		int result = 0;
		result = FMACAlgorithm;
		return result;
	}

	/**
	 * Set at construction from the MAC digest length; there is no setter.
	 */
	public int getTagSize() 
	{
		int result = 0;
		result = FTagSize;
		return result;
	}

	public TSBSymmetricCipherPadding getPadding() 
	{
		TSBSymmetricCipherPadding result = TSBSymmetricCipherPadding.cpNone;
		result = FPadding;
		return result;
	}

	/**
	 * Read when the cipher is created and by estimatedOutputSize.
	 */
	public void setPadding(TSBSymmetricCipherPadding Value) 
	{
		FPadding = Value;
	}

	public int getMACKeySize() 
	{
		int result = 0;
		result = FMACKeySize;
		return result;
	}

	/**
	 * Changes both the KDF output length and where the split falls. It must be the same on both
	 * sides and must be set before initializeEncryption, or before the point completes in
	 * decryptUpdate.
	 */
	public void setMACKeySize(int Value) 
	{
		FMACKeySize = Value;
	}

	public TSBECIESKAType getKeyAgreementType() 
	{
		TSBECIESKAType result = TSBECIESKAType.katPoint;
		result = FKAType;
		return result;
	}

	public void setKeyAgreementType(TSBECIESKAType Value) 
	{
		FKAType = Value;
	}

	public TSBECIESKDFType getKDFType() 
	{
		TSBECIESKDFType result = TSBECIESKDFType.ktKDF1;
		result = FKDFType;
		return result;
	}

	public void setKDFType(TSBECIESKDFType Value) 
	{
		FKDFType = Value;
	}

	public TSBECIESKDFInterpretation getKDFInterpretation() 
	{
		TSBECIESKDFInterpretation result = TSBECIESKDFInterpretation.kiEncMac;
		result = FKDFInterpretation;
		return result;
	}

	public void setKDFInterpretation(TSBECIESKDFInterpretation Value) 
	{
		FKDFInterpretation = Value;
	}

	/**
	 * Returns the stored array itself, so writing into it changes the input of the next KDF run.
	 */
	public byte[] getKDFOptionalInfo() 
	{
		byte[] result = new byte[0];
		result = FKDFOptionalInfo;
		return result;
	}

	public byte[] getMACOptionalInfo() 
	{
		byte[] result = new byte[0];
		result = FMACOptionalInfo;
		return result;
	}

	public TElECKeyMaterial getKeyMaterial() 
	{
		TElECKeyMaterial result = null;
		result = FKeyMaterial;
		return result;
	}

	public TElCustomCryptoProvider getCryptoProvider() 
	{
		TElCustomCryptoProvider result = null;
		result = FCryptoProvider;
		return result;
	}

	/**
	 * Takes effect the next time a factory or key object is created, that is, at the next
	 * initializeEncryption or point completion.
	 */
	public void setCryptoProvider(TElCustomCryptoProvider Value) 
	{
		FCryptoProvider = Value;
	}

	public TElCustomCryptoProviderManager getCryptoProviderManager() 
	{
		TElCustomCryptoProviderManager result = null;
		result = FCryptoProviderManager;
		return result;
	}

	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value) 
	{
		FCryptoProviderManager = Value;
	}

	/**
	 * Read by keyAgreement together with the curve cofactor.
	 */
	public boolean getUseCofactor() 
	{
		boolean result = false;
		result = FUseCofactor;
		return result;
	}

	public void setUseCofactor(boolean Value) 
	{
		FUseCofactor = Value;
	}

	/**
	 * Returns a deep copy, so changing the result does not change the attached handler.
	 */
	public TSBProgressEvent getOnProgress() 
	{
		TSBProgressEvent result = new TSBProgressEvent();
		FOnProgress.fpcDeepCopy(result);
		return result;
	}

	/**
	 * Copies Value into the held event rather than keeping Value itself.
	 */
	public void setOnProgress(TSBProgressEvent Value) 
	{
		Value.fpcDeepCopy(FOnProgress);
	}

	/**
	 * Leaves every field except the progress event at its Java default: algorithm IDs and tag size
	 * 0, and padding, agreement and KDF settings null. The setters must run before use.
	 */
	public TElECIESCrypto()
	{
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The unchecked cast lets a checked exception leave a method that does not declare it. T
		// is inferred as RuntimeException at the call sites, and since this never returns
		// normally, callers write throw sneakyThrow(e) only to satisfy flow analysis.
		throw (T) thrown;
	}
}
