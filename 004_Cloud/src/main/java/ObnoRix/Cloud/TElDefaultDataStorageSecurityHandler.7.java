package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBCRC;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMessageSigner;
import ObnoRix.Base.TElMessageVerifier;
import ObnoRix.Base.TElPKCS7Issuer;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Security handler for data storage. It keeps key protection handlers, protected user data,
 * signing and encryption certificate storages, and the digest that goes into the unsigned trailer.
 */
public class TElDefaultDataStorageSecurityHandler extends TElCustomDataStorageSecurityHandler
{
	protected ArrayList FKeyProtectionHandlers;
	protected TElCustomDataStorageEncodingHandler FEncodingHandler;
	protected byte[] FAuthDigestValue;
	protected int FAuthDigestAlgInt;
	protected byte[] FDecryptedProtectedUserData;
	protected byte[] FEncryptedProtectedUserData;
	protected byte[] FSerializedMetadata;
	protected TElCustomCertStorage FEncryptionCertificates;
	protected TElCustomCertStorage FSigningCertificates;
	
	protected TElByteArrayList FGenericEncryptionKeys;

	protected boolean FSignatureFound;
	protected int FSignatureVerificationResult;
	protected TElMessageVerifier FSignatureVerifier;
	protected TSBDataStorageSecHandlerSignatureFoundEvent FOnSignatureFound;
	
	protected int FSignatureHashAlgorithm;
	protected TSBDataStorageSecHandlerSigningPreparedEvent FOnSigningPrepared;
    
	// Expands secret and seed to the requested number of bytes (HMAC-based P_hash construction)
	public static final byte[] $generateProtectedUserDataParams$1757$prf($SBDataStorage$$_fpc_nestedvars$512 parentFrame,
			int hashAlg, byte[] secret, byte[] seed, int length)
	{
		byte[] result = new byte[0];
		byte[] workingHash = new byte[0];
		byte[] v1 = new byte[0];
		
		int hashIndex, i, hashSize;
		
		TElHashFunction hf = null;
		hashIndex = SBConstants.getHMACAlgorithmByHashAlgorithm(hashAlg);
		// 32767 marks an unknown algorithm
		if (hashIndex == 32767)
		{
			throw new EElDataStorageSecurityHandlerError("Unsupported HMAC algorithm");
		}
		else
		{
			// The digest size comes in bits; >>> 3 turns it into bytes, e.g. 256 bits gives 32
			// bytes.
			hashSize = (TElHashFunction.getDigestSizeBits(TElHashFunction.class, hashAlg, null) >>> 3);
			// This is the number of whole hash blocks needed to cover length bytes. For length 40
			// and hashSize 32 it is 2, so 64 bytes are produced and then cut to 40.
			int tmpVar = (length - 1) / hashSize + 1;
			result = new byte[tmpVar*hashSize];
			TElHMACKeyMaterial km = new TElHMACKeyMaterial(null);
			km.setKey(secret);
			hf = new TElHashFunction(hashIndex, km);
			hf.update(seed);
			// This is the first chain value: HMAC of the seed under secret.
			workingHash = hf.finish();
			try
			{
				int stop = tmpVar - 1;
				i = 0;
				if (stop >= i)
				{
					i--;
					do
					{
						i++;
						// Each output block is HMAC over the current chain value followed by the
						// seed. The next chain value is HMAC over the chain value alone.
						hf.reset();
						hf.update(workingHash);
						hf.update(seed);
						v1 = hf.finish();
						SBUtils.sbMove(v1, 0, result, i*hashSize, hashSize);
						byte[][] tmpVar1 = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpVar1,0);
						tmpVar1[0] = v1;
						SBUtils.releaseArray(tmpVar1);
						v1 = tmpVar1[0];
						hf.reset();
						hf.update(workingHash);
						workingHash = hf.finish();
					}
					while (!(stop <= i));
				}
				Object[] tmpVar2 = new Object[1];
				tmpVar2[0] = hf;
				SBUtils.freeAndNil(tmpVar2);
				hf = (TElHashFunction) tmpVar2[0];
				Object[] tmpVar3 = new Object[1];
				tmpVar3[0] = km;
				SBUtils.freeAndNil(tmpVar3);
				km = (TElHMACKeyMaterial) tmpVar3[0];
				// The whole-block output is cut down to exactly length bytes.
				result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[length], false, true);
			}
			finally
			{
				byte[][] tmpVar4 = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpVar4,0);
				tmpVar4[0] = workingHash;
				SBUtils.releaseArray(tmpVar4);
				workingHash = tmpVar4[0];
			}
		}
		
		return result;
	}
    
	// Verifies and removes the 4-byte CRC32 checksum at the end of arr
	protected final byte[] checkAndTrimChecksumFromProtUserData(byte[] arr)
	{
		byte[] result = new byte[0];
		int arrLn;
		int givenSum, computedSum;
		
		arrLn = (arr != null) ? arr.length : 0;
		if (arrLn >= 4)
		{
			computedSum = SBCRC.crc32(arr, 0, arrLn - 4);
			// The stored checksum is read from the last four bytes, most significant byte first. A
			// null or shorter array fails with the same error as a mismatch.
			givenSum = (((arr[arrLn - 4] & 0xFF) << 24) | ((arr[arrLn - 3] & 0xFF) << 16) | ((arr[arrLn - 2] & 0xFF) << 8) | ((arr[arrLn - 1] & 0xFF)));
			if (givenSum == computedSum)
				result = SBUtils.cloneArray(arr, 0, arr.length - 4);
			else
				throw new EElDataStorageSecurityHandlerError("Bad user data checksum");
		}
		else
			throw new EElDataStorageSecurityHandlerError("Bad user data checksum");
		return result;
	}
    
	/**
	 * Appends a CRC32 of arr. A null arr is treated as empty. The four added bytes must keep the
	 * order that checkAndTrimChecksumFromProtUserData reads back.
	 */
	protected final byte[] addChecksumToProtUserData(byte[] arr)
	{
		byte[] result = new byte[0];
		int lnArr, chSum;
        
		byte[] chSumArr = new byte[0];
		
		lnArr = (arr != null) ? arr.length : 0;
		chSum = SBCRC.crc32(arr, 0, lnArr);
		chSumArr = SBUtils.getBytes32(chSum);
		result = SBUtils.sbConcatArrays(arr, chSumArr);
		byte[][] tmpVar = new byte[1][];
		system.fpc_initialize_array_dynarr(tmpVar,0);
		tmpVar[0] = chSumArr;
		SBUtils.releaseArray(tmpVar);
		chSumArr = tmpVar[0];
		return result;
	}
    
	protected final void handleEncStreamHashResultAvailable(TObject sender)
	{
		// Any sender other than a chunked encrypting stream clears the digest.
		// saveUnsignedTrailerContent then leaves out the data hash property.
		if (!(sender instanceof TElChunkedEncryptingStream))
			FAuthDigestValue = new byte[0];
		else
			FAuthDigestValue = SBUtils.cloneArray(((TElChunkedEncryptingStream)sender).getHashResult());
	}
		
	/**
	 * Builds the trailer SEQUENCE. The data hash property is optional; the metadata hash property
	 * is always written, using the same digest algorithm.
	 */
	protected final byte[] saveUnsignedTrailerContent()
	{
		byte[] result = new byte[0];
		
		TElASN1ConstrainedTag contentSeq = null;
		$SBDataStorage$$_fpc_nestedvars$516 frame = new $SBDataStorage$$_fpc_nestedvars$516();
		
		contentSeq = new TElASN1ConstrainedTag();
		try
		{
			// SEQUENCE
			contentSeq.setTagId((byte)48);
			// If the authentication info is of the hash type and a digest is available, add a "data hash" property to the output.
			if ((getAuthInfoType().fpcOrdinal() == 1) && (((FAuthDigestValue != null) ? FAuthDigestValue.length : 0) > 0))
				$saveUnsignedTrailerContent$1772$addOIDValuePair(frame, contentSeq, TByteArrayConst.assign(SBDataStorage.SB_OID_ELDOS_TRAILER_PROPERTY_DATA_HASH), $saveUnsignedTrailerContent$1772$generateHashStructure(frame, FAuthDigestAlgInt, FAuthDigestValue));

			// Write metadata hash property
			$saveUnsignedTrailerContent$1772$addOIDValuePair(frame, contentSeq, TByteArrayConst.assign(SBDataStorage.SB_OID_ELDOS_TRAILER_PROPERTY_METADATA_HASH), $saveUnsignedTrailerContent$1772$generateHashStructure(frame, FAuthDigestAlgInt, calculateMetadataHash(FAuthDigestAlgInt)));

			// Query the required buffer size.
			frame.Size = 0;
			byte[][] tmpBuf = new byte[1][];
			tmpBuf[0] = result;
			int[] tmpSize = new int[1];
			tmpSize[0] = frame.Size;
			// With size 0 this call only reports the needed size. The second call writes into a
			// buffer of that size.
			contentSeq.saveToBuffer(tmpBuf, 0, tmpSize);
			result = tmpBuf[0];
			frame.Size = tmpSize[0];
			// Allocate memory and write the content.
			result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[frame.Size], false, true);
			byte[][] tmpBuf1 = new byte[1][];
			tmpBuf1[0] = result;
			int[] tmpSize1 = new int[1];
			tmpSize1[0] = frame.Size;
			contentSeq.saveToBuffer(tmpBuf1, 0, tmpSize1);
			result = tmpBuf1[0];
			frame.Size = tmpSize1[0];
			// The buffer is trimmed to the number of bytes actually written.
			result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[frame.Size], false, true);
		}
		finally
		{
			Object[] tmpVar = new Object[1];
			tmpVar[0] = contentSeq;
			SBUtils.freeAndNil(tmpVar);
			contentSeq = (TElASN1ConstrainedTag) tmpVar[0];
		}
		
		return result;
	}
	
	// Adds a property sequence made of the given OID and value to the parent tag.
	public static final void $saveUnsignedTrailerContent$1772$addOIDValuePair($SBDataStorage$$_fpc_nestedvars$516 frame, TElASN1ConstrainedTag sequenceTag, byte[] oid, byte[] value )
	{
		TElASN1ConstrainedTag seq = null;
		TElASN1SimpleTag elem = null;
		
		seq = (TElASN1ConstrainedTag)sequenceTag.getField(sequenceTag.addField(true));
		// Form the property sequence
		seq.setTagId((byte)48);
		// Property name - OID
		elem = (TElASN1SimpleTag)seq.getField(seq.addField(false));
		elem.setTagId((byte)6);
		elem.setContent(oid);
		// Property value, written without its own header
		elem = (TElASN1SimpleTag)seq.getField(seq.addField(false));
		elem.setWriteHeader(false);
		// The value must already be a complete encoded element, such as the output of
		// generateHashStructure. It is copied verbatim, so adding a header here would wrap it
		// twice.
		elem.setContent(value);
	}
	
	// Generates an ASN.1 hash value structure that holds the hash algorithm identifier and the hash value.
	public static final byte[] $saveUnsignedTrailerContent$1772$generateHashStructure($SBDataStorage$$_fpc_nestedvars$516 frame, int digestAlg, byte[] hashValue)
	{
		byte[] result = new byte[0];
		
		TElASN1SimpleTag tmpElem = null;
		TElASN1ConstrainedTag algSeq, seq = null;
		
		seq = new TElASN1ConstrainedTag();
		try
		{
			seq.setTagId((byte)48);
			// Add algorithm identifier to the result.
			algSeq = (TElASN1ConstrainedTag)seq.getField(seq.addField(true));
			algSeq.setTagId((byte)48);
			// The algorithm identifier is written with empty parameters.
			SBPKCS7Utils.saveAlgorithmIdentifier(algSeq, SBConstants.getOIDByAlgorithm(digestAlg), SBUtils.emptyArray(), (byte)0, true);
			// Add hash value as an OCTET STRING
			tmpElem = (TElASN1SimpleTag)seq.getField(seq.addField(false));
			tmpElem.setTagId((byte)4);
			tmpElem.setContent(SBUtils.cloneArray(hashValue));
			// Query the required buffer size.
			frame.Size = 0;
			byte[][] tmpBuf = new byte[1][];
			tmpBuf[0] = result;
			int[] tmpSize = new int[1];
			tmpSize[0] = frame.Size;
			seq.saveToBuffer(tmpBuf, 0, tmpSize);
			result = tmpBuf[0];
			frame.Size = tmpSize[0];
			// Allocate memory and write the content.
			result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[frame.Size], false, true);
			byte[][] tmpBuf1 = new byte[1][];
			tmpBuf1[0] = result;
			int[] tmpSize1 = new int[1];
			tmpSize1[0] = frame.Size;
			seq.saveToBuffer(tmpBuf1, 0, tmpSize1);
			result = tmpBuf1[0];
			frame.Size = tmpSize1[0];
			result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[frame.Size], false, true);
		}
		finally
		{
			Object[] tmpVar = new Object[1];
			tmpVar[0] = seq;
			SBUtils.freeAndNil(tmpVar);
			seq = (TElASN1ConstrainedTag) tmpVar[0];
		}
		
		return result;
	}
	
	// Calculates the hash of the serialized metadata with the given algorithm.
	protected final byte[] calculateMetadataHash(int alg)
	{
		byte[] result = new byte[0];
		
		TElHashFunction function = new TElHashFunction(alg, (TElCustomCryptoProvider)null);
		try
		{
			// Null metadata is hashed as zero bytes.
			function.update(FSerializedMetadata, 0, (FSerializedMetadata != null) ? FSerializedMetadata.length : 0);
			result = function.finish();
		}
		finally
		{
			function.Free();
		}
		
		return result;
	}
	
	/**
	 * Produces a signed message over data, signed with FSigningCertificates and including the
	 * certificates.
	 */
	protected final byte[] signContent(byte[] data)
	{
		int tmpVar1;
		TSBInteger size = new TSBInteger();
		byte[] result = new byte[0];
		
		TElMessageSigner signer = new TElMessageSigner(null);
		try
		{
			signer.setHashAlgorithm(FSignatureHashAlgorithm);
			signer.setSigningTime(SBUtils.utcNow());
			signer.setCertStorage(FSigningCertificates);
			signer.setIncludeCertificates(true);
			signer.setSigningOptions((short)49);
            
			// Give a chance to set extra attributes to a user.
			if (FOnSigningPrepared.method.code != null)
				FOnSigningPrepared.invoke(this, signer);

			TSBInteger.assign(0).fpcDeepCopy(size);
			// The first sign call, with size 0, only reports the needed size. The second writes
			// the signature, and the result is then trimmed to the final size.
			signer.sign(data, 0, (data != null) ? data.length : 0, result, 0, size, false);
			tmpVar1 = TSBInteger.assign(size);
			result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[tmpVar1], false, true);
			signer.sign(data, 0, (data != null) ? data.length : 0, result, 0, size, false);
			tmpVar1 = TSBInteger.assign(size);
			result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[tmpVar1], false, true);
		}
		finally
		{
			Object[] tmpVar = new Object[1];
			tmpVar[0] = signer;
			SBUtils.freeAndNil(tmpVar);
			signer = (TElMessageSigner) tmpVar[0];
		}
		
		return result;
	}
	
	protected final byte[] verifyAndExtractContent(TElASN1ConstrainedTag tag)
	{
		TSBInteger size = new TSBInteger();
		TSBBoolean tryAgain = new TSBBoolean();
		byte[] result = new byte[0];
		byte[] buf = new byte[0];
		
		int res;
		
		res = -1;
		TSBInteger.assign(0).fpcDeepCopy(size);
		// The tag is encoded in two passes, a size query and then the write, before verification.
		tag.saveToBuffer(buf, 0, size);
		int tmpVar = TSBInteger.assign(size);
		buf = (byte[]) system.fpc_setlength_dynarr_generic(buf, new byte[tmpVar], false, true);
		tag.saveToBuffer(buf, 0, size);
		tmpVar = TSBInteger.assign(size);
		buf = (byte[]) system.fpc_setlength_dynarr_generic(buf, new byte[tmpVar], false, true);
		FSignatureVerifier.setCertStorage(getSigningCertificates());
		// Verification is repeated only while it fails and the signature-found handler sets
		// tryAgain, for example after changing the verifier's certificates.
		do
		{
			TSBInteger.assign(0).fpcDeepCopy(size);
			FSignatureVerifier.verify(buf, 0, (buf != null) ? buf.length : 0, result, 0, size);
			tmpVar = TSBInteger.assign(size);
			result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[tmpVar], false, true);
			res = FSignatureVerifier.verify(buf, 0, (buf != null) ? buf.length : 0, result, 0, size);
			tmpVar = TSBInteger.assign(size);
			result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[tmpVar], false, true);
			// tryAgain is reset on every pass, so a handler that leaves it alone ends the loop.
			TSBBoolean.assign(false).fpcDeepCopy(tryAgain);
			FSignatureFound = true;
			FSignatureVerificationResult = res;
			if (FOnSignatureFound.method.code != null)
				FOnSignatureFound.invoke(this, res == 0, res, FSignatureVerifier, tryAgain);
		} while (!((res == 0) || (TSBBoolean.not(tryAgain))));
		FSignatureVerificationResult = res;
		// Any nonzero verifier result throws with that code. Only a zero result returns the
		// extracted content.
		if (res != 0)
		{
			Object[] tmpVar1 = new Object[1];
			tmpVar1[0] = res;
			throw new EElDataStorageSecurityHandlerError("Signature validation failed (%d)", tmpVar1);
		}
		
		return result;
	}
	
	protected final TElDSCustomKeyProtectionHandler getKeyProtectionHandlers(int Index)
	{
		TElDSCustomKeyProtectionHandler result = getKeyProtectionHandler(Index);
		return result;
	}
	
	public final void setEncryptionCertificates(TElCustomCertStorage Value)
	{
		FEncryptionCertificates = Value;
	}
	
	public final void setSigningCertificates(TElCustomCertStorage Value)
	{
		FSigningCertificates = Value;
	}
	
	public final byte[] getGenericEncryptionKey()
	{
		byte[] result = new byte[0];
		
		// Slot 0 is created on demand. Without a key set, the getter returns an empty array.
		if (FGenericEncryptionKeys.getCount() == 0)
			FGenericEncryptionKeys.add(SBUtils.emptyArray());
		
		result = FGenericEncryptionKeys.getItem(0);
		return result;
	}
	
	public final void setGenericEncryptionKey(byte[] Value)
	{
		if (FGenericEncryptionKeys.getCount() == 0)
			FGenericEncryptionKeys.add(SBUtils.emptyArray());
		
		// Only slot 0 is replaced; any other stored keys are kept.
		FGenericEncryptionKeys.setItem(0, Value);
	}
	
	/**
	 * True if any key protection handler is an encrypted-data handler.
	 */
	public final boolean getGenericEncryptionKeyUsed()
	{
		boolean result = false;
		int i, stop;
		result = false;
		stop = FKeyProtectionHandlers.getCount() - 1;
		i = 0;
		if (stop >= i)
		{
			i--;
			do
			{
				i++;
				if ((getKeyProtectionHandlers(i) instanceof TElDSEncryptedDataKeyProtectionHandler))
				{
					result = true;
					break;
				}
			} while (!(stop <= i));
		}
		return result;
	}
	
	public final void setEncodingHandler(TElCustomDataStorageEncodingHandler Value)
	{
		// The previous handler is released only when a different one is assigned. Reassigning the
		// same handler keeps it.
		if (FEncodingHandler != Value)
			releaseEncodingHandler();
		FEncodingHandler = Value;
	}
	
	public final byte[] getProtectedUserData()
	{
		byte[] result = new byte[0];
		
		// Decrypted data takes priority. Decryption happens lazily on first read, and the stored
		// array itself is returned, not a copy. If neither array holds data, the result is empty.
		if (((FDecryptedProtectedUserData != null) ? FDecryptedProtectedUserData.length : 0) > 0)
			result = FDecryptedProtectedUserData;
		else
			if (((FEncryptedProtectedUserData != null) ? FEncryptedProtectedUserData.length : 0) > 0)
			{
				tryDecryptProtectedUserData();
				result = FDecryptedProtectedUserData;
			}
		return result;
	}
	
	public final void setProtectedUserData(byte[] Value)
	{
		// Stored ciphertext is dropped so that a later read cannot decrypt stale data over the new
		// value.
		FEncryptedProtectedUserData = new byte[0];
		FDecryptedProtectedUserData = SBUtils.cloneArray(Value);
	}
	
	/**
	 * Index counts certificate IDs across all enveloped-data handlers, in handler order. If
	 * handler A holds 2 IDs and handler B holds 3, index 3 gives B's second ID. An out-of-range
	 * index gives null.
	 */
	public final TElPKCS7Issuer getCertID(int Index)
	{
		TElPKCS7Issuer result = null;
		int i, currIdx, j, stop;
		TElDSEnvelopedDataKeyProtectionHandler envKH = null;
		result = null;
		currIdx = 0;
		stop = FKeyProtectionHandlers.getCount() - 1;
		i = 0;
		if (stop >= i)
		{
			i--;
			do
			{
				i++;
				if ((getKeyProtectionHandlers(i) instanceof TElDSEnvelopedDataKeyProtectionHandler))
				{
					envKH = (TElDSEnvelopedDataKeyProtectionHandler)getKeyProtectionHandlers(i);
					{
						int tempb = envKH.getCertIDCount();
						int cinitb = 0;
						for (j = cinitb; j <= tempb - 1; j++)
						{
							if (Index == currIdx)
							{
								result = envKH.getCertID(j);
								break;
							}
							currIdx++;
						}
					}//for

					if (result != null)
						break;
				}
			} while (!(stop <= i));
		}
		return result;
	}//getCertID
	
	/**
	 * The total count matches the index range used by getCertID.
	 */
	public final int getCertIDCount()
	{
		int result = 0;
		int i, stop;
		result = 0;
		stop = FKeyProtectionHandlers.getCount() - 1;
		i = 0;
		if (stop >= i)
		{
			i--;
			do
			{
				i++;
				if ((getKeyProtectionHandlers(i) instanceof TElDSEnvelopedDataKeyProtectionHandler))
					result += ((TElDSEnvelopedDataKeyProtectionHandler)getKeyProtectionHandlers(i)).getCertIDCount();
			} while (!(stop <= i));
		}
		return result;
	}		
};
