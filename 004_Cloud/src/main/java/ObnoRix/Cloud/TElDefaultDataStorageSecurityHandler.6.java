package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import org.freepascal.rtl.system;

/**
 * Handler that saves the auth info and key protection handlers as ASN.1 and moves the protected
 * user data between its encrypted and decrypted forms. It owns every key protection handler added
 * to it.
 */
public class TElDefaultDataStorageSecurityHandler extends TElCustomDataStorageSecurityHandler 
{
	protected ArrayList FKeyProtectionHandlers;

	protected TSBDSDataAuthInfoType FAuthInfoType;

	protected byte[] FAuthDigestAlgOID;

	protected byte[] FAuthDigestAlgParams;

	protected int FAuthDigestAlgInt;

	protected byte[] FAuthDigestValue;

	protected long FAuthBlockSize;

	protected int FAuthHashSize;

	protected TSBDSDigestLocation FAuthDigestLocation;

	protected ArrayList FAuthDigests;

	protected byte[] FEncryptedProtectedUserData;

	protected byte[] FDecryptedProtectedUserData;

	/**
	 * Writes one handler as SEQUENCE { OBJECT IDENTIFIER, OCTET STRING }. The handler's OID names
	 * its type and its own save() output is stored opaquely, so a reader needs the OID to pick the
	 * handler that can parse the bytes.
	 */
	protected final void saveKeyInfo(TElDSCustomKeyProtectionHandler Handler, TElASN1ConstrainedTag Tag)
	{
		byte[] buf;
		TElASN1SimpleTag subTag = null;
		int index;

		// SEQUENCE { OBJECT IDENTIFIER, OCTET STRING }
		((TElASN1CustomTag)Tag).setTagId((byte)48);
		index = Tag.addField(false);
		subTag = (TElASN1SimpleTag)Tag.getField(index);
		((TElASN1CustomTag)subTag).setTagId((byte)6);
		subTag.setContent(Handler.getOID());

		index = Tag.addField(false);
		subTag = (TElASN1SimpleTag)Tag.getField(index);
		((TElASN1CustomTag)subTag).setTagId((byte)4);
		buf = Handler.save();
		subTag.setContent(buf);
	}

	/**
	 * The outer OID selects how the OCTET STRING is read. NONE has empty content. BASIC holds the
	 * DER of SEQUENCE { AlgorithmIdentifier, OCTET STRING digest }. EXTENDED holds SEQUENCE {
	 * AlgorithmIdentifier, INTEGER block size, INTEGER hash size, ENUMERATED location, and for
	 * local digests a SEQUENCE OF OCTET STRING }. Any other ordinal leaves both fields without
	 * content.
	 */
	protected final void saveAuthInfo(TElASN1ConstrainedTag Tag)
	{
		byte[] buf = new byte[0];
		TElASN1SimpleTag subTag = null, valueTag = null, simpleTag = null;
		TElASN1ConstrainedTag seqTag = null, innerSeqTag = null;
		int index, i, len;
		int size, location;

		size  = 0;
		location = 0;
		
		// SEQUENCE { OBJECT IDENTIFIER, OCTET STRING }
		((TElASN1CustomTag)Tag).setTagId((byte)48);
		
		index = Tag.addField(false);
		subTag = (TElASN1SimpleTag)Tag.getField(index);
		((TElASN1CustomTag)subTag).setTagId((byte)6);

		index = Tag.addField(false);
		valueTag = (TElASN1SimpleTag)Tag.getField(index);
		((TElASN1CustomTag)valueTag).setTagId((byte)4);

		if (FAuthInfoType.fpcOrdinal() == 0)
		{
			subTag.setContent(TByteArrayConst.assign(SBDataStorage.SB_OID_ELDOS_AUTHINFO_NONE));
			valueTag.setContent(SBUtils.emptyArray());
		}
		else if (getAuthInfoType().fpcOrdinal() == 1)
		{
			subTag.setContent(TByteArrayConst.assign(SBDataStorage.SB_OID_ELDOS_AUTHINFO_BASIC));
			
			seqTag = new TElASN1ConstrainedTag();
			try
			{
			((TElASN1CustomTag)seqTag).setTagId((byte)48);
			
			index = seqTag.addField(true);
			innerSeqTag = (TElASN1ConstrainedTag)seqTag.getField(index);
			// The OID is recomputed from FAuthDigestAlgInt on every save, so the integer is the
			// value that counts and any OID set earlier is overwritten.
			FAuthDigestAlgOID = SBConstants.getOIDByAlgorithm(FAuthDigestAlgInt);
		    SBPKCS7Utils.saveAlgorithmIdentifier(innerSeqTag, FAuthDigestAlgOID, FAuthDigestAlgParams, (byte)0, true);

		    index = seqTag.addField(false);
		    simpleTag = (TElASN1SimpleTag)seqTag.getField(index);
		    ((TElASN1CustomTag)simpleTag).setTagId((byte)4);
		    simpleTag.setContent(FAuthDigestValue);
		    
		    // the first pass only reports the needed size, the second one writes the data
		    size = 0;
		    byte[][] bufRef = new byte[][] {buf};
		    int[] sizeRef = new int[] {size};
		    seqTag.saveToBuffer(bufRef, 0, sizeRef);
		    buf = bufRef[0];
		    size = sizeRef[0];
            buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[size], false, true);

            bufRef = new byte[][] {buf};
            sizeRef = new int[] {size};
            seqTag.saveToBuffer(bufRef, 0, sizeRef);
            buf = bufRef[0];
            size = sizeRef[0];
            // The second pass may write fewer bytes than the first reported, so the buffer is cut
            // to the size actually written.
            buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[size], false, true);

			// buf is released only after its bytes have been handed to valueTag.
			valueTag.setContent(SBUtils.cloneArray(buf));

			bufRef = new byte[][] {buf};
			SBUtils.releaseArray(bufRef);
			buf = bufRef[0];
			}
			finally
			{
				Object[] objRef = new Object[] {seqTag};
				SBUtils.freeAndNil(objRef);
				seqTag = (TElASN1ConstrainedTag)objRef[0];
			}
		}
		else if (getAuthInfoType().fpcOrdinal() == 2)
		{
			subTag.setContent(TByteArrayConst.assign(SBDataStorage.SB_OID_ELDOS_AUTHINFO_EXTENDED));
			
			seqTag = new TElASN1ConstrainedTag();
			try
			{
			((TElASN1CustomTag)seqTag).setTagId((byte)48);
			
			index = seqTag.addField(true);
			innerSeqTag = (TElASN1ConstrainedTag)seqTag.getField(index);
			FAuthDigestAlgOID = SBConstants.getOIDByAlgorithm(FAuthDigestAlgInt);
		    SBPKCS7Utils.saveAlgorithmIdentifier(innerSeqTag, FAuthDigestAlgOID, FAuthDigestAlgParams, (byte)0, true);

		    index = seqTag.addField(false);
		    simpleTag = (TElASN1SimpleTag)seqTag.getField(index);
		    // Written as a 64-bit INTEGER because the block size is a long, while the hash size
		    // below fits an int.
		    SBASN1Tree.asn1WriteInteger64(simpleTag, FAuthBlockSize);

		    index = seqTag.addField(false);
		    simpleTag = (TElASN1SimpleTag)seqTag.getField(index);
		    SBASN1Tree.asn1WriteInteger(simpleTag, FAuthHashSize);

		    index = seqTag.addField(false);
		    simpleTag = (TElASN1SimpleTag)seqTag.getField(index);
		    switch (FAuthDigestLocation.fpcOrdinal())
		    {
		    case 0:
		    	// The masks keep each location constant in 0..255 before it is written as an
		    	// integer.
		    	location = SBDataStorage.SB_DIGEST_LOCATION_LOCAL & 0xFF;
		    	break;
		    case 1:
		    	location = SBDataStorage.SB_DIGEST_LOCATION_APPENDED_TO_DATA & 0xFF;
		    	break;
		    case 2:
		    	location = SBDataStorage.SB_DIGEST_LOCATION_EMBEDDED_TO_DATA & 0xFF;
		    	break;
		    default:
		    	// Reached only for a location ordinal outside 0..2, so nothing partial is returned
		    	// as valid auth info.
		    	throw new EElAuthInfoError("Internal error");
		    }
		    SBASN1Tree.asn1WriteInteger(simpleTag, location);
		    // ENUMERATED
		    ((TElASN1CustomTag)simpleTag).setTagId((byte)10);
	
		    // local digests are stored right in the auth info
		    if (FAuthDigestLocation.fpcOrdinal() == 0)
		    {
		    	index = seqTag.addField(true);
		    	innerSeqTag = (TElASN1ConstrainedTag)seqTag.getField(index);
		    	((TElASN1CustomTag)innerSeqTag).setTagId((byte)48);
		    	
		         // Digests are written in list order, which is the order a reader gets them back.
		         // An empty list gives an empty SEQUENCE.
		         for (i = 0, len = FAuthDigests.getCount() - 1; i <= len; i++)
                 {
                    index = innerSeqTag.addField(false);
                    simpleTag = (TElASN1SimpleTag)innerSeqTag.getField(index);
                    ((TElASN1CustomTag)simpleTag).setTagId((byte)4);
                    simpleTag.setContent(
                    		((TElDSDataBlockHash)FAuthDigests.getItem(i)).getHash());
                 }
		    }

		    // the first pass only reports the needed size, the second one writes the data
		    size = 0;
		    byte[][] bufRef = new byte[][] {buf};
		    int[] sizeRef = new int[] {size};
		    seqTag.saveToBuffer(bufRef, 0, sizeRef);
		    buf = bufRef[0];
		    size = sizeRef[0];
            buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[size], false, true);

            bufRef = new byte[][] {buf};
            sizeRef = new int[] {size};
            seqTag.saveToBuffer(bufRef, 0, sizeRef);
            buf = bufRef[0];
            size = sizeRef[0];
            buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[size], false, true);

			valueTag.setContent(SBUtils.cloneArray(buf));

			bufRef = new byte[][] {buf};
			SBUtils.releaseArray(bufRef);
			buf = bufRef[0];
			}
			finally
			{
				Object[] objRef = new Object[] {seqTag};
				SBUtils.freeAndNil(objRef);
				seqTag = (TElASN1ConstrainedTag)objRef[0];
			}
		}
	}

	/**
	 * Returns the list index of the new handler. From here on the list owns it, and
	 * clearKeyProtectionHandlers frees it.
	 */
	protected final int addKeyProtectionHandler(TElDSCustomKeyProtectionHandler Value)
    {
        int result = 0;
        result = FKeyProtectionHandlers.add(Value);
        return result;
    }

    /**
     * Index must be in 0..getKeyProtectionHandlerCount()-1.
     */
    protected final TElDSCustomKeyProtectionHandler getKeyProtectionHandler(int Index)
    {
        TElDSCustomKeyProtectionHandler result = null;
        result = (TElDSCustomKeyProtectionHandler) FKeyProtectionHandlers.getItem(Index);
        return result;
    }

    protected final int getKeyProtectionHandlerCount()
    {
        int result = 0;
        result = FKeyProtectionHandlers.getCount();
        return result;
    }

    /**
     * Frees every handler before emptying the list, so no handler object may still be used
     * elsewhere after this call.
     */
    protected final void clearKeyProtectionHandlers()
    {
    	int i, ii;
    	
        for (i = 0, ii = FKeyProtectionHandlers.getCount() - 1; i <= ii; i++)
        {
        	((TElDSCustomKeyProtectionHandler)FKeyProtectionHandlers.getItem(i)).Free();
        }
        FKeyProtectionHandlers.clear();
    }

    /**
     * Fills FDecryptedProtectedUserData. Null or empty input gives an empty result. If
     * canDecrypt() is false the field keeps its previous value.
     */
    protected final void tryDecryptProtectedUserData()
    {
        byte[] Key = new byte[0];
        byte[] IV = new byte[0];
        byte[] MACKey = new byte[0];
        byte[] LocalKey = new byte[0], LocalIV = new byte[0];

        byte[] Tmp = new byte[0];
        TElSymmetricCryptoFactory Fac = null;
        TElSymmetricCrypto Crypto = null;
        TElSymmetricKeyMaterial KM = null;
        int TmpSize = 0;

        if ((FEncryptedProtectedUserData != null ? FEncryptedProtectedUserData.length : 0) <= 0)
        {
            FDecryptedProtectedUserData = new byte[0];
            return;
        }

        // 28682: the data is stored unencrypted
        if (getDataEncryptionAlgorithm() == 28682)
        {
            FDecryptedProtectedUserData = SBUtils.cloneArray(FEncryptedProtectedUserData);
            return;
        }

        if (!canDecrypt())
            return;

        byte[][] keyRef = new byte[][] {Key};
        byte[][] ivRef = new byte[][] {IV};
        byte[][] macKeyRef = new byte[][] {MACKey};
        // MACKey is only released below. Key and IV are the base values for the local derivation.
        prepareDecryption(keyRef, ivRef, macKeyRef);
        Key = keyRef[0];
        IV = ivRef[0];
        MACKey = macKeyRef[0];

        byte[][] localKeyRef = new byte[][] {LocalKey};
        byte[][] localIVRef = new byte[][] {LocalIV};
        // Uses the same derivation as encryptProtectedUserData, so the same base key and IV give
        // the same local key and IV and the data round-trips.
        generateProtectedUserDataParams(Key, IV, localKeyRef, localIVRef);
        LocalKey = localKeyRef[0];
        LocalIV = localIVRef[0];

        try
        {

            Fac = new TElSymmetricCryptoFactory();
            try
            {
            // The factory is freed right after creating the instance. The instance itself stays in
            // use until the outer finally.
            Crypto = Fac.createInstance(getDataEncryptionAlgorithm(), TSBSymmetricCryptoMode.cmDefault);
        	}
        	finally
        	{
        		Object[] objRef = new Object[] {Fac};
        		SBUtils.freeAndNil(objRef);
        		Fac = (TElSymmetricCryptoFactory)objRef[0];
        	}

            try
            {
            KM = new TElSymmetricKeyMaterial(null);
            try
            {
            Crypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);

            KM.setKey(LocalKey);
            KM.setIV(LocalIV);

            // Headroom over the ciphertext length. Decryption with PKCS5 padding gives at most as
            // many bytes as the input.
            TmpSize = (FEncryptedProtectedUserData != null ? FEncryptedProtectedUserData.length : 0) + 32;
            Tmp = (byte[])system.fpc_setlength_dynarr_generic(Tmp, new byte[TmpSize], false, true);
			Crypto.setKeyMaterial(KM);
			byte[][] tmpRef = new byte[][] {Tmp};
			Crypto.decrypt(FEncryptedProtectedUserData, 0, FEncryptedProtectedUserData != null ? FEncryptedProtectedUserData.length : 0, tmpRef, 0, TmpSize);
			Tmp = tmpRef[0];

			try
			{
				// The checksum is added before encryption and is checked and stripped here after
				// decryption.
				FDecryptedProtectedUserData = checkAndTrimChecksumFromProtUserData(SBUtils.cloneArray(Tmp, 0, TmpSize));
			}
			catch (Exception e)
			{
                // Unless the handler asks to rethrow, a failed check leaves an empty result rather
                // than unverified bytes.
                if (SBUtils.defaultExceptionHandler(e))
                    throw e;
				FDecryptedProtectedUserData = new byte[0];
			}
			tmpRef = new byte[][] {Tmp};
            SBUtils.releaseArray(tmpRef);
            Tmp = tmpRef[0];

        	}
        	finally
        	{
        		Object[] objRef = new Object[] {KM};
        		SBUtils.freeAndNil(objRef);
        		KM = (TElSymmetricKeyMaterial)objRef[0];
        	}
        	}
        	finally
        	{
        		Object[] objRef = new Object[] {Crypto};
        		SBUtils.freeAndNil(objRef);
        		Crypto = (TElSymmetricCrypto)objRef[0];
        	}
        }
        finally
        {
            // The key arrays are released even when decryption throws.
            keyRef = new byte[][] {Key};
            SBUtils.releaseArray(keyRef);
            Key = keyRef[0];
            ivRef = new byte[][] {IV};
            SBUtils.releaseArray(ivRef);
            IV = ivRef[0];
            macKeyRef = new byte[][] {MACKey};
            SBUtils.releaseArray(macKeyRef);
            MACKey = macKeyRef[0];
            localKeyRef = new byte[][] {LocalKey};
            SBUtils.releaseArray(localKeyRef);
            LocalKey = localKeyRef[0];
            localIVRef = new byte[][] {LocalIV};
            SBUtils.releaseArray(localIVRef);
            LocalIV = localIVRef[0];
        }
    }

    /**
     * Key and IV are base values. The cipher uses only the local values derived from them. Null or
     * empty data gives an empty result, and canDecrypt() is not consulted here.
     */
    protected final void encryptProtectedUserData(byte[] Key, byte[] IV)
    {
        byte[] LocalKey = new byte[0], LocalIV = new byte[0];

        byte[] Tmp = new byte[0];
        TElSymmetricCryptoFactory Fac = null;
        TElSymmetricCrypto Crypto = null;
        TElSymmetricKeyMaterial KM = null;
        int TmpSize = 0;
        byte[] EncSrc = new byte[0];

        EncSrc = SBUtils.emptyArray();
        if ((FDecryptedProtectedUserData != null ? FDecryptedProtectedUserData.length : 0) <= 0)
        {
            FEncryptedProtectedUserData = new byte[0];
            return;
        }

        // 28682: the data is stored unencrypted
        if (getDataEncryptionAlgorithm() == 28682)
        {
            FEncryptedProtectedUserData = SBUtils.cloneArray(FDecryptedProtectedUserData);
            return;
        }

        byte[][] localKeyRef = new byte[][] {LocalKey};
        byte[][] localIVRef = new byte[][] {LocalIV};
        generateProtectedUserDataParams(Key, IV, localKeyRef, localIVRef);
        LocalKey = localKeyRef[0];
        LocalIV = localIVRef[0];

        try
        {

        Fac = new TElSymmetricCryptoFactory();
        try
        {
        Crypto = Fac.createInstance(getDataEncryptionAlgorithm(), TSBSymmetricCryptoMode.cmDefault);
        }
        finally {
            Object[] objRef = new Object[] {Fac};
            SBUtils.freeAndNil(objRef);
            Fac = (TElSymmetricCryptoFactory)objRef[0];
        }

        try
        {
        KM = new TElSymmetricKeyMaterial(null);
        try
        {
        Crypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);
        KM.setKey(LocalKey);
        KM.setIV(LocalIV);

        EncSrc = addChecksumToProtUserData(FDecryptedProtectedUserData);
        
        // PKCS5 padding adds between 1 and one block size of bytes. For example, 100 bytes with a
        // 16-byte block give 112 bytes of ciphertext, which fits in the 164-byte buffer.
        TmpSize = (EncSrc != null ? EncSrc.length : 0) + 64;
        Tmp = (byte[])system.fpc_setlength_dynarr_generic(Tmp, new byte[TmpSize], false, true);
        Crypto.setKeyMaterial(KM);
        byte[][] tmpRef = new byte[][] {Tmp};
        Crypto.encrypt(EncSrc, 0, EncSrc != null ? EncSrc.length : 0, tmpRef, 0, TmpSize);
        Tmp = tmpRef[0];
        FEncryptedProtectedUserData = SBUtils.cloneArray(Tmp, 0, TmpSize);
        tmpRef = new byte[][] {Tmp};
        SBUtils.releaseArray(tmpRef);
        Tmp = tmpRef[0];
        }
        finally
        {
        	Object[] objRef = new Object[] {KM};
        	SBUtils.freeAndNil(objRef);
        	KM = (TElSymmetricKeyMaterial)objRef[0];
        }
        }
        finally
        {
        	Object[] objRef = new Object[] {Crypto};
        	SBUtils.freeAndNil(objRef);
        	Crypto = (TElSymmetricCrypto)objRef[0];
        }
        }
        finally
        {
            localKeyRef = new byte[][] {LocalKey};
            SBUtils.releaseArray(localKeyRef);
            LocalKey = localKeyRef[0];
            localIVRef = new byte[][] {LocalIV};
            SBUtils.releaseArray(localIVRef);
            LocalIV = localIVRef[0];
        }

    }

    /**
     * Derives the local key and IV from the base values with the labels "key" and "iv". Each call
     * asks for as many bytes as its base value has, for example 32 for a 32-byte base key.
     */
    protected final void generateProtectedUserDataParams(byte[] BaseKey, byte[] BaseIV, byte[][] Key, byte[][] IV)
    {
        $SBDataStorage$$_fpc_nestedvars$512 FnParent = new $SBDataStorage$$_fpc_nestedvars$512();
        
        // key and IV are derived from the base values with the PRF (algorithm 28932)
        Key[0] = $generateProtectedUserDataParams$1757$prf(FnParent, 28932, BaseKey, SBUtils.bytesOfString("key"), (BaseKey != null ? BaseKey.length : 0));
        IV[0] = $generateProtectedUserDataParams$1757$prf(FnParent, 28932, BaseIV, SBUtils.bytesOfString("iv"), (BaseIV != null ? BaseIV.length : 0));
    }
}
