package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRandom;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSymmetricCrypto;

import java.util.Date;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * This class represents a custom PGP secret key.
 */
public class TElPGPCustomSecretKey extends TObject {

    boolean FUseOldPackets;
    TElRandom FRandom;
    String FPassphrase;
    byte[] FPacketData;
    boolean FReadOnly;
    boolean FEnabled;
    protected TElPGPCustomPublicKey FPublicKey;
    int FKeyHashAlgorithm;
    TElSharedResource FLock;
    protected TElPGPSecretKeyEntity FKey;
    protected TElPublicKeyMaterial FPreparedKM = null;
    protected TElPublicKeyMaterial FGenerationKM = null;
    protected boolean FDestroyPreparedKM;
    protected int FQBits;
    protected int FCurve;
    protected TElPublicKeyMaterial FKeyMaterial;
    protected int FGenerationBits;
    protected int FGenerationAlgorithm;

    static {
        fpc_init_typed_consts_helper();
    }

    /**
     * This appends Size bytes from Buffer at Index to the packet data, and a null buffer counts as
     * empty. The length read, the resize and the copy all run under the lock so concurrent appends
     * do not overwrite one another.
     */
    final void writePacketData(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size) {
        int OldLen;

        acquireLock();
        try
        {
            OldLen = FPacketData != null ? FPacketData.length : 0;

            byte[][] __SBB48_1 = new byte[1][];
            __SBB48_1[0] = FPacketData;
            SBUtils.setLength(__SBB48_1, OldLen + Size);
            FPacketData = __SBB48_1[0];

            SBUtils.sbMove(Buffer, Index, FPacketData, OldLen, Size);

        } finally
        {
            releaseLock();
        }
    }

    final boolean compare(TElPGPCustomSecretKey Source) {
        boolean result;
        int Index;
        int LastIndex;
        int Len;

        byte[] TmpKeyID1;
        TmpKeyID1 = new byte[8];

        byte[] TmpKeyID2;
        TmpKeyID2 = new byte[8];


        result = false;
        // A null source, a different class or a different public key algorithm means not equal.
        if ((Source != null) && Source.getClass().getName() == this.getClass().getName() && (Source.getPublicKeyAlgorithm() == getPublicKeyAlgorithm())) {
            // Key IDs are copied into fixed 8-byte buffers before they are compared.
            system.fpc_copy_shallow_array(keyID(), TmpKeyID1, -1, -1);
            system.fpc_copy_shallow_array(Source.keyID(), TmpKeyID2, -1, -1);
            if (SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2) && SBPGPUtils.compareKeyFP(keyFP(), Source.keyFP())) {
                // Algorithms 18 and 19 also carry a curve OID, and it must match.
                if ((getPublicKeyAlgorithm() == 18) || (getPublicKeyAlgorithm() == 19)) {
                    if (!SBUtils.compareMem(((TElPGPPublicKeyEntity) FKey).getCurveOID(), ((TElPGPPublicKeyEntity) Source.FKey).getCurveOID())) {
                        return result;
                    }
                }
                // Each public MPI must match in length and bytes. A null and an empty MPI both
                // count as length 0 and therefore match. If the algorithm has no public MPIs,
                // matching ID and fingerprint are enough.
                LastIndex = SBPGPUtils.algorithmMPIntsPublic(getPublicKeyAlgorithm()) - 1;
                Index = 0;
                if (LastIndex >= Index) {
                    Index--;
                    do {
                        Index++;
                        Len = ((TElPGPPublicKeyEntity) FKey).getKeyMaterial(Index) != null ? ((TElPGPPublicKeyEntity) FKey).getKeyMaterial(Index).length : 0;
                        if ((((TElPGPPublicKeyEntity) Source.FKey).getKeyMaterial(Index) != null ? ((TElPGPPublicKeyEntity) Source.FKey).getKeyMaterial(Index).length : 0) != Len) {
                            return result;
                        }
                        if ((Len > 0) && !SBUtils.compareMem(((TElPGPPublicKeyEntity) FKey).getKeyMaterial(Index), 0, ((TElPGPPublicKeyEntity) Source.FKey).getKeyMaterial(Index), 0, Len)) {
                            return result;
                        }
                    } 
                    while (!(Index == LastIndex));
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * returns the key protection type (RO)
     * @return the key protection type
     */
    public final TSBPGPProtectionType getProtection() {
        TSBPGPProtectionType result;


        result = TSBPGPProtectionType.ptNone;
        // For version 4 keys, cipher 0 means unprotected, and S2K usage 0 with a nonzero cipher
        // means ptLow. Usages 0xfe and 0xff map S2K types 0, 1 and 2 to low, normal and high. Any
        // other nonzero usage throws.
        if (((TElPGPPublicKeyEntity) FKey).getVersion() == 4) {
            if ((FKey.getSymmetricAlgorithm() & 0xFF) != 0) {
                if ((FKey.getS2KUsage() & 0xFF) != 0) {
                    if (((FKey.getS2KUsage() & 0xFF) != 0xfe) && ((FKey.getS2KUsage() & 0xFF) != 0xff)) {
                        throw new EElPGPInvalidS2KException("Invalid S2K: Not enough data to calculate key material.");
                    }
                    switch (FKey.getS2K().getS2KType() & 0xFF) {
                        case 0:
                            result = TSBPGPProtectionType.ptLow;
                            break;
                        case 1:
                            result = TSBPGPProtectionType.ptNormal;
                            break;
                        case 2:
                            result = TSBPGPProtectionType.ptHigh;
                            break;
                        // Unknown S2K types are reported as unprotected rather than rejected.
                        default:
                            result = TSBPGPProtectionType.ptNone;
                            break;
                    }
                } else {
                    result = TSBPGPProtectionType.ptLow;
                }
            } else {
                result = TSBPGPProtectionType.ptNone;
            }
        } else if ((((TElPGPPublicKeyEntity) FKey).getVersion() == 3) || (((TElPGPPublicKeyEntity) FKey).getVersion() == 2)) {
            if ((FKey.getSymmetricAlgorithm() & 0xFF) != 0) {
                result = TSBPGPProtectionType.ptLow;
            } else {
                result = TSBPGPProtectionType.ptNone;
            }
        } else {
            throw new EElPGPInvalidKeyException("Unknown PGP key version");
        }
        return result;
    }

    /**
     * returns the hash algorithm of the key's S2K specifier (RO)
     * @return the S2K hash algorithm
     */
    public final int getHashAlgorithm() {
        int result;


        result = FKey.getS2K().getHashAlgorithm();
        return result;
    }

    /**
     * returns the key trust (RO)
     * @return the key trust instance
     */
    public final TElPGPTrust getTrust() {
        TElPGPTrust result;


        // Trust is kept on the public key and shared with it.
        result = FPublicKey.FTrust;
        return result;
    }

    protected void update(TElPGPCustomSecretKey Source) {
        FPublicKey.update(Source.FPublicKey);
    }

    protected final int calculateSignatureVersion(TElPGPSignature Signature) {
        int result;
        int Index;
        int LastIndex;

    	// Version 2 and 3 keys start at signature version 3, but the loop below can still raise
    	// the result to 4.
    	switch (((TElPGPPublicKeyEntity) FKey).getVersion()) 
    	{
	        case 3:
		    case 2:
        		result = 3;
        		break;
			case 4:
        		result = 4;
        		break;
        	default:
            	throw new EElPGPInvalidKeyException("Invalid key version");
      	}	

        LastIndex = Signature.getExtensionCount(TSBPGPSignatureExtension.seUndefined) - 1;
        // any subpacket other than types 2 and 16 requires a version 4 signature
        for (Index = 0;Index <= LastIndex;++Index)
      		if (((Signature.getExtensions(Index).getSubpacketType() & 0xFF) != 2) && ((Signature.getExtensions(Index).getSubpacketType() & 0xFF) != 16))
      		{
        		result = 4;
        		break;
      		}	
        return result;
    }

    protected final int calculateSignatureHashAlgorithm(TElPGPSignature Signature) {
        int result;

        // Later rules override earlier ones, so the order matters. Algorithms 17 and 19 always use
        // the key's own hash algorithm, and 20 always gets 2, whatever the signature asked for.
        result = Signature.getHashAlgorithm();
        if (!SBPGPUtils.isCorrectHashAlgorithm(Signature.getHashAlgorithm())) {
            result = 2;
        }
        if (((Signature.getVersion() & 0xFF) == 3) && getUseOldPackets()) {
            result = 1;
        }
        if (((FKey.getPublicKeyAlgorithm() & 0xFF) == 17) || ((FKey.getPublicKeyAlgorithm() & 0xFF) == 19)) {
            result = getKeyHashAlgorithm();
        } else if ((FKey.getPublicKeyAlgorithm() & 0xFF) == 20) {
            result = 2;
        }
        return result;
    }

    protected final void refreshKeyExpirationTime(TElPGPSignature Sig) {
        // Zero means no expiration was set, so the current value is kept. The value is converted
        // from seconds to days before it is stored.
        if (Sig.getKeyExpirationTime() != 0) {
            doSetExpires(SBPGPUtils.convertSecondsToDays(Sig.getKeyExpirationTime()));
        }
    }

    /**
     * returns the key timestamp (RO)
     * @return the key timestamp
     */
    public final Date getTimeStamp() {
        Date result;


        result = ((TElPGPPublicKeyEntity) FKey).getTimestamp();
        return result;
    }

    /**
     * sets the key timestamp (RW)
     * @param TimeStamp the key timestamp
     */
    public final void setTimeStamp(Date TimeStamp) {
        // A read-only flag on either the secret key or its public key blocks the change.
        if (FReadOnly || FPublicKey.FReadOnly) {
            throw new EElPGPKeyException("Cannot modify key");
        }
        ((TElPGPPublicKeyEntity) FKey).setTimestamp(TimeStamp);
        // Both the secret and public key entities are updated so they stay consistent.
        FPublicKey.FKey.setTimestamp(TimeStamp);
    }

    /**
     * returns the expiration period of the key in days (RO)
     * @return the expiration period of the key
     */
    public final int getExpires() {
        int result;


        result = ((TElPGPPublicKeyEntity) FKey).getExpires();
        return result;
    }

    /**
     * sets the expiration period of the key in days (RW)
     * @param Expires the expiration period of the key
     */
    public final void setExpires(int Expires) {
        if (FReadOnly || FPublicKey.FReadOnly) {
            throw new EElPGPKeyException("Cannot modify key");
        }
        doSetExpires(Expires);

    }

    /**
     * This skips the read-only check, so it serves internal refreshes from signatures as well as
     * setExpires. It updates both key entities.
     */
    protected final void doSetExpires(int Expires) {
        ((TElPGPPublicKeyEntity) FKey).setExpires(Expires);
        FPublicKey.FKey.setExpires(Expires);
    }

    /**
     * returns the number of bits in the key (RO)
     * @return the number of bits in the key
     */
    public final int getBitsInKey() {
        int result;


        result = FPublicKey.getBitsInKey();
        return result;
    }

    /**
     * returns the key algorithm (RO)
     * @return the key algorithm
     */
    public final int getPublicKeyAlgorithm() {
        int result;


        result = ((TElPGPPublicKeyEntity) FKey).getPublicKeyAlgorithm() & 0xFF;
        return result;
    }

    /**
     * returns the symmetric algorithm that protects the secret key material (RO)
     * @return the encryption algorithm of the key
     */
    public final int getEncryptionAlgorithm() {
        int result;


        result = FKey.getSymmetricAlgorithm() & 0xFF;
        return result;
    }

    protected final byte[] getSecretData() {
        byte[] result;
        byte[] KeyData;
        byte[] SymKey;
        byte[] EncrData;
        byte[] Digest;
        byte[] SHAHash;
        byte[] SHATrueHash;
        byte[] LastIV;
        String HashStr;
        int EncrLength;
        int Size;
        int IVSize;
        int ResLen;
        int ChkSum;
        int TrueChkSum;
        int LastIndex;
        int Index;
        int Position;
        int MPILen;
        TElSymmetricCrypto Crypto;
        int KeyLen;

        result = SBUtils.emptyArray();
        KeyData = SBUtils.emptyArray();
        SymKey = SBUtils.emptyArray();
        EncrData = SBUtils.emptyArray();
        Digest = SBUtils.emptyArray();
        SHAHash = SBUtils.emptyArray();
        SHATrueHash = SBUtils.emptyArray();
        LastIV = SBUtils.emptyArray();
        HashStr = "";
        EncrLength = 0;
        Size = 0;
        IVSize = 0;
        ResLen = 0;
        ChkSum = 0;
        TrueChkSum = 0;
        LastIndex = 0;
        Index = 0;
        Position = 0;
        MPILen = 0;
        Crypto = null;
        KeyLen = 0;
        try
        {
            KeyData = SBStrUtils.copy(FKey.getEncryptedKey());

            byte[][] __SBB55_1 = new byte[1][];
            __SBB55_1[0] = SymKey;
            SBUtils.setLength(__SBB55_1, 0);
            SymKey = __SBB55_1[0];

            // Any version other than 2 or 3 takes this path, with the whole encrypted blob
            // decrypted in one call.
            if ((((TElPGPPublicKeyEntity) FKey).getVersion() != 3) && (((TElPGPPublicKeyEntity) FKey).getVersion() != 2)) {
                EncrLength = KeyData != null ? KeyData.length : 0;
                EncrData = SBStrUtils.copy(KeyData);
                KeyLen = SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm() & 0xFF);
                // Usages 0xfe and 0xff derive the key through the S2K specifier. Otherwise a
                // nonzero cipher id means the key comes from plain passphrase hashing.
                if (((FKey.getS2KUsage() & 0xFF) == 0xfe) || ((FKey.getS2KUsage() & 0xFF) == 0xff)) {
                    SymKey = FKey.getS2K().getSymmetricKey(getPassphrase(), KeyLen);
                } else {
                    if ((FKey.getSymmetricAlgorithm() & 0xFF) != 0) {

                        byte[][] __SBB55_2 = new byte[1][];
                        __SBB55_2[0] = SymKey;
                        SBUtils.setLength(__SBB55_2, KeyLen);
                        SymKey = __SBB55_2[0];
                        LastIndex = 0;
                        HashStr = getPassphrase();
                        // the key is built from successive hashes of the passphrase, each prefixed with one more zero char
                        while (KeyLen > LastIndex) {
                            // Each digest gives at most 16 bytes. For KeyLen 24 the first pass
                            // fills 16 bytes from the passphrase and the second fills 8 bytes from
                            // one zero char plus the passphrase.
                            if ((KeyLen - LastIndex) <= 16) {
                                Size = KeyLen - LastIndex;
                            } else {
                                Size = 16;
                            }
                            Digest = SBPGPMD.mdHash(1, SBUtils.bytesOfString(HashStr), HashStr == null ? 0 : HashStr.length());
                            SBUtils.sbMove(Digest, 0, SymKey, LastIndex, Size);
                            HashStr = "\0" + (HashStr != null ? HashStr : "");
                            LastIndex += Size;
                        }
                    }
                }
                
                byte[][] __SBB55_3 = new byte[1][];
                __SBB55_3[0] = result;
                SBUtils.setLength(__SBB55_3, EncrLength);
                result = __SBB55_3[0];

                ResLen = EncrLength;

                TElSymmetricCrypto[] CryptoRef = new TElSymmetricCrypto[1];
                SBPGPUtils.symmetricInitialize(FKey.getSymmetricAlgorithm() & 0xFF, CryptoRef, SymKey, FKey.getIV());
                Crypto = CryptoRef[0];
                
                byte[][] __SBB55_4 = new byte[1][];
                __SBB55_4[0] = result;
                int __SBR61_5 = Crypto.decrypt(EncrData, 0, EncrLength, __SBB55_4, 0, ResLen);
                result = __SBB55_4[0];
                ResLen = __SBR61_5;
                
                TElSymmetricCrypto[] FinalCryptoRef = new TElSymmetricCrypto[1];
                FinalCryptoRef[0] = Crypto;
                SBPGPUtils.symmetricFinalize(FinalCryptoRef);
                Crypto = FinalCryptoRef[0];
                // Every usage except 0xfe ends with a two-byte checksum. 0xfe ends with a 20-byte
                // hash instead.
                if ((FKey.getS2KUsage() & 0xFF) != 0xfe) {
                    // The length check must come before indexing EncrLength - 2, or short data
                    // would index out of range.
                    if ((EncrData != null ? EncrData.length : 0) < 2) {
                        throw new EElPGPInvalidKeyException("Invalid PGP key data");
                    }
                    // The checksum is read from the decrypted output, because for version 4 keys
                    // it is encrypted together with the key material.
                    ChkSum = ((((result[EncrLength - 2] & 0xFF) & 0xFF) << 8) + ((result[EncrLength - 1] & 0xFF) & 0xFF)) & 0xFFFF;
                    ResLen = EncrLength - 2;

                    byte[][] __SBB55_6 = new byte[1][];
                    __SBB55_6[0] = result;
                    SBUtils.setLength(__SBB55_6, ResLen);
                    result = __SBB55_6[0];

                    TrueChkSum = SBPGPUtils.calculateChecksum(result) & 0xFFFF;
                    if (TrueChkSum != ChkSum) {
                        throw new EElPGPUserException("Invalid password");
                    }
                } else {
                    // A buffer shorter than the 20-byte trailing hash cannot be valid.
                    if ((EncrData != null ? EncrData.length : 0) < 20) {
                        throw new EElPGPInvalidKeyException("Invalid PGP key data");
                    }

                    byte[][] __SBB55_7 = new byte[1][];
                    __SBB55_7[0] = SHAHash;
                    SBUtils.setLength(__SBB55_7, 20);
                    SHAHash = __SBB55_7[0];

                    SBUtils.sbMove(result, EncrLength - 20, SHAHash, 0, 20);
                    ResLen = EncrLength - 20;

                    byte[][] __SBB55_8 = new byte[1][];
                    __SBB55_8[0] = result;
                    SBUtils.setLength(__SBB55_8, ResLen);
                    result = __SBB55_8[0];

                    // The hash is taken over the decrypted material without its trailing 20 bytes.
                    // A mismatch is reported as a wrong password.
                    SHATrueHash = SBPGPMD.mdHash(2, result, ResLen);
                    if (!SBUtils.compareMem(SHAHash, SHATrueHash)) {
                        throw new EElPGPUserException("Invalid password");
                    }
                }
            } else {
                EncrLength = (KeyData != null ? KeyData.length : 0) - 2;
                if (EncrLength < 0) {
                    throw new EElPGPInvalidKeyException("Invalid PGP key data");
                }

                byte[][] __SBB55_9 = new byte[1][];
                __SBB55_9[0] = EncrData;
                SBUtils.setLength(__SBB55_9, EncrLength);
                EncrData = __SBB55_9[0];

                SBUtils.sbMove(KeyData, 0, EncrData, 0, EncrLength);
                // For version 2 and 3 keys the checksum is the last two bytes, kept in the clear
                // and read big-endian; e.g. 0x12 0x34 gives 0x1234.
                ChkSum = (((KeyData[EncrLength] & 0xFF & 0xFF) << 8) + (KeyData[EncrLength + 1] & 0xFF & 0xFF)) & 0xFFFF;

                byte[][] __SBB55_10 = new byte[1][];
                __SBB55_10[0] = result;
                SBUtils.setLength(__SBB55_10, EncrLength);
                result = __SBB55_10[0];

                if ((FKey.getSymmetricAlgorithm() & 0xFF) >= 2) {
                    // Subtracting 3 means only algorithm ids 3, 4, 7 and 9 pass; ids 0 and 1 skip
                    // the check, and id 2 or any other id throws.
                    switch ((FKey.getSymmetricAlgorithm() & 0xFF) - 3) {
                        case 0:
                        case 1:
                        case 4:
                        case 6:
                            break;
                        default:
                            throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", new Object[] {(FKey.getSymmetricAlgorithm() & 0xFF )}));
                    }
                }
                KeyLen = SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm() & 0xFF);
                if ((FKey.getSymmetricAlgorithm() & 0xFF) != 0) {

                    byte[][] __SBB55_11 = new byte[1][];
                    __SBB55_11[0] = SymKey;
                    SBUtils.setLength(__SBB55_11, KeyLen);
                    SymKey = __SBB55_11[0];
                    LastIndex = 0;
                    HashStr = getPassphrase();
                    // the key is built from successive hashes of the passphrase, each prefixed with one more zero char
                    while (KeyLen > LastIndex) {
                        if ((KeyLen - LastIndex) <= 16) {
                            Size = KeyLen - LastIndex;
                        } else {
                            Size = 16;
                        }
                        Digest = SBPGPMD.mdHash(1, SBUtils.bytesOfString(HashStr), HashStr == null ? 0 : HashStr.length());
                        SBUtils.sbMove(Digest, 0, SymKey, LastIndex, Size);
                        HashStr = "\0" + (HashStr != null ? HashStr : "");
                        LastIndex += Size;
                    }
                }

                Position = 0;
                TElSymmetricCrypto[] CryptoRef = new TElSymmetricCrypto[1];
                SBPGPUtils.symmetricInitialize(FKey.getSymmetricAlgorithm() & 0xFF, CryptoRef, SymKey, FKey.getIV());
                Crypto = CryptoRef[0];
                IVSize = FKey.getIV() != null ? FKey.getIV().length : 0;
                LastIV = SBStrUtils.copy(FKey.getIV(), 0, IVSize);
                // the four secret MPIs are encrypted one by one, only their bodies, the IV resynced per MPI
                LastIndex = 3;
                Index = -1;
                do {
                    Index++;
                    // Every MPI starts from the IV carried over from the previous one, beginning
                    // with the key's stored IV.
                    Crypto.getKeyMaterial().setIV(LastIV);

                    // Each MPI needs at least its two header bytes left in the buffer before its
                    // size can be read.
                    if (Position + 2 > EncrLength) {
                        throw new EElPGPInvalidKeyException("Invalid PGP key data");
                    }
                    // mpIntSize counts the two header bytes, so subtracting 2 leaves the body
                    // length. The body must fit within what is left, or the data is rejected.
                    MPILen = SBPGPUtils.mpIntSize(EncrData, Position, EncrLength) - 2;
                    if ((MPILen < 0) || (MPILen > EncrLength - Position - 2)) {
                        throw new EElPGPInvalidKeyException("Invalid PGP key data");
                    }
                    
                    byte[][] __SBB55_13 = new byte[1][];
                    __SBB55_13[0] = result;
                    int __SBR61_14 = Crypto.decrypt(EncrData, Position + 2, MPILen, __SBB55_13, Position + 2, MPILen);
                    result = __SBB55_13[0];
                    MPILen = __SBR61_14;
                    
                    // The two-byte bit-count header is stored unencrypted, so it is copied
                    // straight into the output, and only the body is decrypted.
                    SBUtils.sbMove(EncrData, Position, result, Position, 2);
                    if (IVSize <= MPILen) {
                        if (IVSize > 0) {
                            // LastIV becomes the last whole IV-sized block of this MPI's
                            // ciphertext; e.g. IVSize 8 and MPILen 20 give offset (12/8)*8 = 8, so
                            // body bytes 8..15. An MPI shorter than the IV keeps the previous
                            // LastIV.
                            LastIV = SBStrUtils.copy(EncrData, Position + 2 + (((MPILen - IVSize) / IVSize) * IVSize), IVSize);
                        }
                    }
                    Position += 2 + MPILen;
                } 
                while (!(Index == LastIndex));
                TElSymmetricCrypto[] FinalCryptoRef = new TElSymmetricCrypto[1];
                FinalCryptoRef[0] = Crypto;
                SBPGPUtils.symmetricFinalize(FinalCryptoRef);
                Crypto = FinalCryptoRef[0];
                // The checksum covers the whole output buffer, MPI headers included.
                TrueChkSum = SBPGPUtils.calculateChecksum(result) & 0xFFFF;
                if (TrueChkSum != ChkSum) {
                    throw new EElPGPUserException("Invalid password");
                }
            }
        } finally
        {
            // Every temporary buffer, the derived symmetric key among them, is released on both
            // success and exception. The result is not released because it is returned.
            String[] HashStrRef = new String[1];
            HashStrRef[0] = HashStr;
            SBUtils.releaseString(HashStrRef);
            HashStr = HashStrRef[0];
            byte[][] KeyDataRef = new byte[1][];
            KeyDataRef[0] = KeyData;
            byte[][] SymKeyRef = new byte[1][];
            SymKeyRef[0] = SymKey;
            byte[][] EncrDataRef = new byte[1][];
            EncrDataRef[0] = EncrData;
            byte[][] DigestRef = new byte[1][];
            DigestRef[0] = Digest;
            byte[][] SHAHashRef = new byte[1][];
            SHAHashRef[0] = SHAHash;
            byte[][] SHATrueHashRef = new byte[1][];
            SHATrueHashRef[0] = SHATrueHash;
            byte[][] LastIVRef = new byte[1][];
            LastIVRef[0] = LastIV;
            SBUtils.releaseArrays(KeyDataRef, SymKeyRef, EncrDataRef, DigestRef, SHAHashRef, SHATrueHashRef, LastIVRef);
            KeyData = KeyDataRef[0];
            SymKey = SymKeyRef[0];
            EncrData = EncrDataRef[0];
            Digest = DigestRef[0];
            SHAHash = SHAHashRef[0];
            SHATrueHash = SHATrueHashRef[0];
            LastIV = LastIVRef[0];
        }
        return result;
    }
}
