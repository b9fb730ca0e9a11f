/*
 * Holds one OpenPGP secret key or subkey and performs its secret-key work: generating key
 * material, protecting and unprotecting the secret MPIs with a passphrase, signing, revoking,
 * decrypting session keys, and exporting or importing key material. The secret packet entity FKey
 * and the paired public key FPublicKey are kept in step, because most setters write the same value
 * into both. Protection runs through getSecretData, which turns the stored encrypted bytes into
 * plain MPIs using the passphrase, and setSecretData, which does the reverse; changeProtection
 * calls them in that order. The signing paths serialize packets into the shared FPacketData buffer
 * through the writePacketData callback, feed those bytes to a hash function, and end in
 * sign(TElHashFunction, TElPGPSignature, int), which hashes the signature packet itself and
 * produces the signature material. FLock guards FPacketData and the key fields, and several paths
 * take it again while already holding it.
 */
package ObnoRix.PGP;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAESSymmetricCrypto;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDHPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElElGamalKeyMaterial;
import ObnoRix.Base.TElElGamalPublicKeyCrypto;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElRandom;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSymmetricCrypto;

import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TLInt;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import java.util.Date;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * This class represents a custom PGP secret key.
 */
public class TElPGPCustomSecretKey extends TObject {

    // properties
    boolean FUseOldPackets;
    /**
     * Random generator seeded in the constructor from tick counts; changeProtection draws fresh
     * IVs and S2K salts from it.
     */
    TElRandom FRandom;
    /**
     * Passphrase for the current protection. getSecretData, setSecretData and passphraseValid
     * derive the symmetric key from it, so it must match the stored data before any secret
     * operation. generate resets it to empty, and changeProtection sets it only after decrypting
     * with the old one.
     */
    String FPassphrase;
	/* to calculate hash over key data to be signed */
    byte[] FPacketData;
    /**
     * Set once the key holds data (by generate, or by importKeyMaterial when key properties are
     * written). The setters and generate refuse to run while it or the public key's flag is set,
     * and changePassphrase and the signing methods refuse to run until it is set.
     */
    boolean FReadOnly;
    /**
     * Plain flag copied by assign; apart from its getter, nothing in this class reads it.
     */
    boolean FEnabled;
    /**
     * Owned by this object and freed in Destroy. The constructor leaves it null: isSigningKey and
     * isEncryptingKey tolerate that, while keyID, keyFP, getBitsInKey and the setters dereference
     * it.
     */
    protected TElPGPCustomPublicKey FPublicKey;         // The related public key
    /**
     * A value of -1, set by the constructor, makes getKeyHashAlgorithm derive the hash from the
     * DSA group order or the curve. Any other value is returned as is and is also passed to DSA
     * key material in exportSecretKeyMaterial.
     */
    int FKeyHashAlgorithm;
    /**
     * Write lock taken by acquireLock. generate, changeProtection and several signing methods take
     * it again while already holding it, so the lock must allow the same thread to re-enter.
     */
    TElSharedResource FLock;
    /**
     * Its public fields are read through casts to TElPGPPublicKeyEntity; its encrypted key, S2K,
     * IV and symmetric algorithm fields describe how the secret MPIs are protected.
     */
    protected TElPGPSecretKeyEntity FKey;               // The secret key entity being handled
    /**
     * Public-only key material made by prepareForSigning. The DSA, ElGamal and ECDSA signing
     * branches fill in its secret part and use it in preference to FKeyMaterial.
     */
    protected TElPublicKeyMaterial FPreparedKM = null;
    /**
     * Key material whose asynchronous generation beginGenerate started. generate finishes and
     * frees it, cancelGeneration cancels and frees it, and beginGenerate refuses to start while it
     * is set.
     */
    protected TElPublicKeyMaterial FGenerationKM = null;
    /**
     * True when FPreparedKM was prepared for a single use, so the signing branch frees it after
     * one signature; false keeps it for further signatures.
     */
    protected boolean FDestroyPreparedKM;
    /**
     * Group order size handed to DSA generation; getQBits falls back to the stored key's group
     * order while it is 0.
     */
    protected int FQBits;
    /**
     * Curve id chosen with setCurve. While it is 0, generate and beginGenerate pick a curve from
     * the bit count and getCurve reads it from the stored OID.
     */
    protected int FCurve;
    /**
     * Clone of the material given to importKeyMaterial. sign and decrypt use it directly when it
     * holds a secret key; otherwise they export fresh material from the encrypted data.
     */
    protected TElPublicKeyMaterial FKeyMaterial;
    /**
     * Bit count saved by beginGenerate and handed back to generate by endGenerate.
     */
    protected int FGenerationBits;
    /**
     * Algorithm id saved by beginGenerate; endGenerate hands it back to generate, which checks
     * that the pending material matches it.
     */
    protected int FGenerationAlgorithm;

    /**
     * Write-event handler that appends Size bytes of Buffer, starting at Index, to FPacketData
     * under the lock. The signing methods bind it through TSBPGPWriteEvent by the name
     * "writePacketData" and the parameter list (TObject, TObject, byte[], int, int), so renaming
     * it or changing its parameters breaks those bindings at run time rather than at compile time.
     * Sender and UserData are ignored.
     */
    final void writePacketData(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size) {
        int OldLen;

        acquireLock();
        try
        {
            // A null buffer counts as empty, so the first write after a clear starts at offset 0.
            OldLen = FPacketData != null ? FPacketData.length : 0;

            byte[][] __SBB48_1 = new byte[1][];
            __SBB48_1[0] = FPacketData;
            SBUtils.setLength(__SBB48_1, OldLen + Size);
            FPacketData = __SBB48_1[0];

            // Example: with 10 bytes already held and Size 6, the buffer grows to 16 and the new
            // bytes land at offsets 10 to 15.
            SBUtils.sbMove(Buffer, Index, FPacketData, OldLen, Size);

        } finally
        {
            releaseLock();
        }
    }

    /**
     * Reports whether Source describes the same key. It checks the runtime class name, the public
     * key algorithm, the key ID and fingerprint, the curve OID for algorithms 18 and 19, and then
     * each public MPI by length and content. It returns false at the first difference and for a
     * null Source; secret material and protection settings are not compared.
     */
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
        if ((Source != null) && Source.getClass().getName() == this.getClass().getName() && (Source.getPublicKeyAlgorithm() == getPublicKeyAlgorithm())) {
            // Both key IDs are copied into new 8-byte buffers before compareKeyID sees them.
            system.fpc_copy_shallow_array(keyID(), TmpKeyID1, -1, -1);
            system.fpc_copy_shallow_array(Source.keyID(), TmpKeyID2, -1, -1);
            if (SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2) && SBPGPUtils.compareKeyFP(keyFP(), Source.keyFP())) {
                if ((getPublicKeyAlgorithm() == 18) || (getPublicKeyAlgorithm() == 19)) {
                    if (!SBUtils.compareMem(((TElPGPPublicKeyEntity) FKey).getCurveOID(), ((TElPGPPublicKeyEntity) Source.FKey).getCurveOID())) {
                        return result;
                    }
                }
                // LastIndex is the number of public MPIs for the algorithm minus one, and the
                // do-while starting from Index -1 visits 0 to LastIndex; for example, 4 public
                // MPIs give indices 0, 1, 2 and 3. When the count is 0, the loop is skipped and
                // the keys count as equal once IDs and fingerprints match.
                LastIndex = SBPGPUtils.algorithmMPIntsPublic(getPublicKeyAlgorithm()) - 1;
                Index = 0;
                if (LastIndex >= Index) {
                    Index--;
                    do {
                        Index++;
                        Len = ((TElPGPPublicKeyEntity) FKey).getKeyMaterial(Index) != null ? ((TElPGPPublicKeyEntity) FKey).getKeyMaterial(Index).length : 0;
                        // Lengths are compared first, so compareMem below never reads past the
                        // shorter array; two absent MPIs both have length 0 and pass.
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


        // Defaults to ptNone. Version 4 and version 2 or 3 keys overwrite it below, and any other
        // version throws EElPGPInvalidKeyException.
        result = TSBPGPProtectionType.ptNone;
        // For version 4 keys, cipher 0 means unprotected, and S2K usage 0 with a nonzero cipher
        // means ptLow. Usages 0xfe and 0xff map S2K types 0, 1 and 2 to low, normal and high, and
        // type 3 to high with 0xfe and normal with 0xff, as changeProtection sets them. Any other
        // nonzero usage throws.
        if (((TElPGPPublicKeyEntity) FKey).getVersion() == 4) {
            // Masking with 0xFF turns the signed byte fields into 0 to 255, which the comparisons
            // with 0xfe and 0xff rely on.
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
                        case 3:
                            result = ((FKey.getS2KUsage() & 0xFF) == 0xfe) ? TSBPGPProtectionType.ptHigh : TSBPGPProtectionType.ptNormal;
                            break;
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


        // Reads the S2K specifier even when the key is unprotected or is a version 2 or 3 key;
        // changePassphrase passes this value back into changeProtection.
        result = FKey.getS2K().getHashAlgorithm();
        return result;
    }

    /**
     * returns the key trust (RO)
     * @return the key trust instance
     */
    public final TElPGPTrust getTrust() {
        TElPGPTrust result;


        // The returned object is the public key's own FTrust reference, so changes made through it
        // are seen from both keys.
        result = FPublicKey.FTrust;
        return result;
    }

    /**
     * Updates only the public key from Source's; the secret packet, the passphrase and the key
     * material here stay as they are.
     */
    protected void update(TElPGPCustomSecretKey Source) {
        FPublicKey.update(Source.FPublicKey);
    }

    /**
     * Picks the signature version for this key: 3 for a version 2 or 3 key, 4 for a version 4 key,
     * and then 4 whenever other subpackets are present. Unknown key versions throw. Example: a
     * version 3 key with a signature holding only subpackets of types 2 and 16 gets 3, and adding
     * a subpacket of type 5 yields 4.
     */
    protected final int calculateSignatureVersion(TElPGPSignature Signature) {
        int result;
        int Index;
        int LastIndex;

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
        		// One qualifying subpacket settles the answer, so the loop stops at the first one.
        		break;
      		}	
        return result;
    }

    /**
     * Chooses the hash for a new signature, with later rules overriding earlier ones. It starts
     * from the signature's own hash, replaces an unacceptable one with 2, uses 1 for a version 3
     * signature when old packets are on, then lets algorithm 17 and 19 keys take
     * getKeyHashAlgorithm (which can be -1) and forces 2 for algorithm 20. Example: a version 3
     * signature with old packets on an algorithm 17 key still ends with getKeyHashAlgorithm, not
     * 1. Callers build their hash function from this value.
     */
    protected final int calculateSignatureHashAlgorithm(TElPGPSignature Signature) {
        int result;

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

    /**
     * Copies a signature's key expiration time, given in seconds, into both key entities as days.
     * A zero time leaves the expiry untouched. doSetExpires is used, so this also works on
     * read-only keys where setExpires would throw.
     */
    protected final void refreshKeyExpirationTime(TElPGPSignature Sig) {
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
        // The same timestamp goes into the secret and the public entity so the two packets agree.
        // The change is refused once either key is read-only, which generate and importKeyMaterial
        // set.
        if (FReadOnly || FPublicKey.FReadOnly) {
            throw new EElPGPKeyException("Cannot modify key");
        }
        ((TElPGPPublicKeyEntity) FKey).setTimestamp(TimeStamp);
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
        // setExpires enforces the read-only rule and leaves the writing to doSetExpires.
        if (FReadOnly || FPublicKey.FReadOnly) {
            throw new EElPGPKeyException("Cannot modify key");
        }
        doSetExpires(Expires);

    }

    /**
     * Writes the expiration into both entities without the read-only check;
     * refreshKeyExpirationTime relies on that.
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


        // Taken from the public key, so FPublicKey must be set.
        result = FPublicKey.getBitsInKey();
        return result;
    }

    /**
     * returns the key algorithm (RO)
     * @return the key algorithm
     */
    public final int getPublicKeyAlgorithm() {
        int result;


        // The algorithm byte is masked to 0 to 255, which the switch statements across this class
        // compare against.
        result = ((TElPGPPublicKeyEntity) FKey).getPublicKeyAlgorithm() & 0xFF;
        return result;
    }

    /**
     * returns the symmetric algorithm that protects the secret key material (RO)
     * @return the encryption algorithm of the key
     */
    public final int getEncryptionAlgorithm() {
        int result;


        // A value of 0 means the secret MPIs are stored without a cipher; changePassphrase passes
        // this value on unchanged.
        result = FKey.getSymmetricAlgorithm() & 0xFF;
        return result;
    }

    /**
     * Returns the plain secret MPIs by decrypting FKey's encrypted key with the current
     * passphrase. Version 4 data is decrypted in one pass and ends with a 2-byte checksum or, for
     * S2K usage 0xfe, a 20-byte digest. Version 2 and 3 data is decrypted MPI by MPI and keeps a
     * clear checksum after the MPIs. A mismatch throws EElPGPUserException "Invalid password", and
     * malformed lengths throw EElPGPInvalidKeyException. The returned array excludes the trailer
     * and is not released here, so callers own it.
     */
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

            byte[][] symKeyRef = new byte[1][];
            symKeyRef[0] = SymKey;
            SBUtils.setLength(symKeyRef, 0);
            SymKey = symKeyRef[0];

            // Any version other than 2 or 3 takes the version 4 layout here, unlike getProtection,
            // which throws for unknown versions.
            if ((((TElPGPPublicKeyEntity) FKey).getVersion() != 3) && (((TElPGPPublicKeyEntity) FKey).getVersion() != 2)) {
                EncrLength = KeyData != null ? KeyData.length : 0;
                EncrData = SBStrUtils.copy(KeyData);
                KeyLen = SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm() & 0xFF);
                // Usages 0xfe and 0xff carry an S2K specifier that derives the key. Other usages
                // fall back to the hash-based derivation below, and a zero cipher leaves SymKey
                // empty.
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
                            // Each round contributes at most 16 digest bytes. Example: a 24-byte
                            // key takes 16 bytes from the hash of the passphrase and the remaining
                            // 8 from the hash of one zero char followed by the passphrase; a
                            // 16-byte key needs one round.
                            if ((KeyLen - LastIndex) <= 16) {
                                Size = KeyLen - LastIndex;
                            } else {
                                Size = 16;
                            }
                            // Hash algorithm 1 over the passphrase is also what setSecretData and
                            // passphraseValid use, so data written by one can be read by the
                            // others.
                            Digest = SBPGPMD.mdHash(1, SBUtils.bytesOfString(HashStr), HashStr == null ? 0 : HashStr.length());
                            SBUtils.sbMove(Digest, 0, SymKey, LastIndex, Size);
                            HashStr = "\0" + (HashStr != null ? HashStr : "");
                            LastIndex += Size;
                        }
                    }
                }
                
                // The output buffer is sized to the whole encrypted length. The trailer offsets
                // below use EncrLength rather than the count decrypt returns, so the cipher is
                // expected to produce as many bytes as it consumes.
                byte[][] resultRef = new byte[1][];
                resultRef[0] = result;
                SBUtils.setLength(resultRef, EncrLength);
                result = resultRef[0];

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
                // For usages other than 0xfe, the plain data ends with a big-endian 16-bit
                // checksum. Example: trailing bytes 0x12 0x34 give 0x1234, which must equal
                // calculateChecksum over the bytes before them.
                if ((FKey.getS2KUsage() & 0xFF) != 0xfe) {
                    // Fewer than 2 bytes cannot hold the checksum, so such data is reported as
                    // malformed rather than as a wrong password.
                    if ((EncrData != null ? EncrData.length : 0) < 2) {
                        throw new EElPGPInvalidKeyException("Invalid PGP key data");
                    }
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
                    // Usage 0xfe ends the plain data with a 20-byte digest (hash 2) of the
                    // preceding bytes; a mismatch is reported as a wrong password.
                    if ((EncrData != null ? EncrData.length : 0) < 20) {
                        throw new EElPGPInvalidKeyException("Invalid PGP key data");
                    }

                    byte[][] shaHashRef = new byte[1][];
                    shaHashRef[0] = SHAHash;
                    SBUtils.setLength(shaHashRef, 20);
                    SHAHash = shaHashRef[0];

                    SBUtils.sbMove(result, EncrLength - 20, SHAHash, 0, 20);
                    ResLen = EncrLength - 20;

                    byte[][] __SBB55_8 = new byte[1][];
                    __SBB55_8[0] = result;
                    SBUtils.setLength(__SBB55_8, ResLen);
                    result = __SBB55_8[0];

                    SHATrueHash = SBPGPMD.mdHash(2, result, ResLen);
                    if (!SBUtils.compareMem(SHAHash, SHATrueHash)) {
                        throw new EElPGPUserException("Invalid password");
                    }
                }
            } else {
                // Version 2 and 3 keys keep the last two bytes outside the encryption, so the
                // checksum is read straight from KeyData.
                EncrLength = (KeyData != null ? KeyData.length : 0) - 2;
                if (EncrLength < 0) {
                    throw new EElPGPInvalidKeyException("Invalid PGP key data");
                }

                byte[][] encrDataRef = new byte[1][];
                encrDataRef[0] = EncrData;
                SBUtils.setLength(encrDataRef, EncrLength);
                EncrData = encrDataRef[0];

                SBUtils.sbMove(KeyData, 0, EncrData, 0, EncrLength);
                ChkSum = (((KeyData[EncrLength] & 0xFF) << 8) + (KeyData[EncrLength + 1] & 0xFF)) & 0xFFFF;

                byte[][] resultRef = new byte[1][];
                resultRef[0] = result;
                SBUtils.setLength(resultRef, EncrLength);
                result = resultRef[0];

                // Only ciphers 0, 1, 3, 4, 7 and 9 get through: ids 0 and 1 skip the check, and
                // the switch on the id minus 3 lets 3, 4, 7 and 9 pass. Example: id 2 gives -1 and
                // throws, while id 9 gives 6 and passes.
                if ((FKey.getSymmetricAlgorithm() & 0xFF) >= 2) {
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

                // Position walks the layout of 2-byte bit counts and MPI bodies. The offsets are
                // the same in ciphertext and plaintext because only the bodies are encrypted.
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
                    // The IV is set before every MPI: the key's stored IV for the first one, then
                    // the block saved from the previous MPI.
                    Crypto.getKeyMaterial().setIV(LastIV);

                    if (Position + 2 > EncrLength) {
                        throw new EElPGPInvalidKeyException("Invalid PGP key data");
                    }
                    // mpIntSize includes the 2-byte prefix, hence the minus 2. A body that would
                    // run past the data throws before decrypt touches it.
                    MPILen = SBPGPUtils.mpIntSize(EncrData, Position, EncrLength) - 2;
                    if ((MPILen < 0) || (MPILen > EncrLength - Position - 2)) {
                        throw new EElPGPInvalidKeyException("Invalid PGP key data");
                    }
                    
                    byte[][] __SBB55_13 = new byte[1][];
                    __SBB55_13[0] = result;
                    int __SBR61_14 = Crypto.decrypt(EncrData, Position + 2, MPILen, __SBB55_13, Position + 2, MPILen);
                    result = __SBB55_13[0];
                    MPILen = __SBR61_14;
                    
                    SBUtils.sbMove(EncrData, Position, result, Position, 2);
                    // Example with IVSize 8: a 130-byte body gives offset ((130 - 8) / 8) * 8 =
                    // 120, so ciphertext bytes 120 to 127 of the body become the next IV. A body
                    // shorter than the IV keeps the previous IV.
                    if (IVSize <= MPILen) {
                        if (IVSize > 0) {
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
                // The checksum covers the decrypted bytes including the clear length prefixes, the
                // same bytes setSecretData sums over the plain data.
                TrueChkSum = SBPGPUtils.calculateChecksum(result) & 0xFFFF;
                if (TrueChkSum != ChkSum) {
                    throw new EElPGPUserException("Invalid password");
                }
            }
        } finally
        {
            // The finally block releases each temporary buffer and the derived passphrase string
            // on normal and exceptional exits alike; result is not released because it is
            // returned.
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

	/**
	 * Version of the key packet: 2 and 3 select the legacy layouts throughout this class, and 4
	 * the current one.
	 */
	public final int getVersion()
	{
		int result = 0;
		result = ((TElPGPPublicKeyEntity)FKey).getVersion();
		return result;
	}

	/**
	 * Returns the curve set with setCurve when nonzero. Otherwise algorithms 18 and 19 map their
	 * stored OID back to a curve id, and other algorithms give 0.
	 */
	public final int getCurve()
	{
		int result = 0;
		result = FCurve;
		if ((result == 0) && ((getPublicKeyAlgorithm() == 19) || (getPublicKeyAlgorithm() == 18)))
		{
			result = SBPGPUtils.pgpCurveByOID(((TElPGPPublicKeyEntity)FKey).getCurveOID());
		}
		return result;
	}

	/**
	 * Affects only later generation and getCurve; the OID of an existing key is not changed.
	 */
	public final void setCurve(int Value)
	{
		FCurve = Value;
	}

	/**
	 * Encrypts plain secret MPIs with the current passphrase and protection fields and stores them
	 * as FKey's encrypted key, the inverse of getSecretData. For version 4 data, a checksum or,
	 * for S2K usage 254, a 20-byte digest is appended and the whole buffer is encrypted. Version 2
	 * and 3 data is encrypted MPI by MPI, with the checksum appended in clear. changeProtection
	 * sets the passphrase, cipher, IV and S2K fields before calling it, and other key versions
	 * throw EElPGPInvalidKeyException.
	 */
	protected final void setSecretData(byte[] Data)
	{
		byte[] SymKey = new byte[0];
		byte[] AData = new byte[0];
		byte[] EncData = new byte[0];
		byte[] LastIV = new byte[0];
		byte[] Digest = new byte[0];
		String HashStr = "";
		int SKSize = 0;
		int Position = 0;
		int Index = 0;
		int MPILen = 0;
		int Size = 0;
		int DataSize = 0;
		int IVSize = 0;
		TElSymmetricCrypto Crypto = null;
		int CheckSum = 0;
		int TmpLen = 0;

		acquireLock();
		try
		{
			Crypto = null;

			Digest = SBUtils.emptyArray();
			LastIV = SBUtils.emptyArray();

			if (((TElPGPPublicKeyEntity)FKey).getVersion() == 4)
			{
				SKSize = SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm() & 0xFF);

				{
					final byte[][] tempVar = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar, 0);
					tempVar[0] = SymKey;
					SBUtils.setLength(tempVar, 0);
					SymKey = tempVar[0];
				}

				if ((FKey.getSymmetricAlgorithm() & 0xFF) != 0)
				{
					// S2K usage 0 derives the key from passphrase hashes; any other usage takes it
					// from the S2K specifier.
					if ((FKey.getS2KUsage() & 0xFF) == 0)
					{
						{
							final byte[][] tempVar = new byte[1][];
							system.fpc_initialize_array_dynarr(tempVar, 0);
							tempVar[0] = SymKey;
							SBUtils.setLength(tempVar, SKSize);
							SymKey = tempVar[0];
						}

						Index = 0;

						HashStr = getPassphrase();
						while (SKSize > Index)
						{
							if (SKSize - Index <= 16)
							{
								Size = SKSize - Index;
							}
							else
							{
								Size = 16;
							}

							Digest = SBPGPMD.mdHash(1, SBUtils.bytesOfString(HashStr), (HashStr == null) ? 0 : HashStr.length());
							SBUtils.sbMove(Digest, 0, SymKey, Index, Size);

							{
								final String[] tempVar = new String[1];
								system.fpc_initialize_array_unicodestring(tempVar, 0);
								tempVar[0] = HashStr;
								system.fpc_unicodestr_concat(tempVar, "\0", HashStr);
								HashStr = tempVar[0];
							}

							Index += Size;
						}
					}
					else
						SymKey = FKey.getS2K().getSymmetricKey(getPassphrase(), SKSize);
				}

				DataSize = (Data != null) ? Data.length : 0;

				AData = SBStrUtils.copy(Data);

				// Usage 254 protects the data with a 20-byte digest instead of the 2-byte
				// checksum.
				if ((FKey.getS2KUsage() & 0xFF) != 254)
				{
					{
						final byte[][] tempVar = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar, 0);
						tempVar[0] = AData;
						SBUtils.setLength(tempVar, DataSize + 2);
						AData = tempVar[0];
					}

					// The checksum is stored big-endian; for example, 0x0ABC is written as 0x0A
					// followed by 0xBC.
					CheckSum = SBPGPUtils.calculateChecksum(Data) & 0xFFFF;
					AData[DataSize] = (byte)(CheckSum >>> 8 & 0xFF);
					AData[DataSize + 1] = (byte)(CheckSum & 0xFF & 0xFFFF & 0xFF);
					DataSize += 2;
				}
				else
				{
					// AData grows by 20 bytes before hashing, but only its first DataSize bytes,
					// the plain data, go into the digest.
					TmpLen = DataSize + 20;

					{
						final byte[][] tempVar = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar, 0);
						tempVar[0] = AData;
						SBUtils.setLength(tempVar, TmpLen);
						AData = tempVar[0];
					}

					Digest = SBPGPMD.mdHash(2, AData, DataSize);
					SBUtils.sbMove(Digest, 0, AData, DataSize, 20);
					DataSize += 20;
				}

				{
					final byte[][] tempVar = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar, 0);
					tempVar[0] = EncData;
					SBUtils.setLength(tempVar, DataSize);
					EncData = tempVar[0];
				}

				{
					final TElSymmetricCrypto[] tempVar = new TElSymmetricCrypto[1];
					SBPGPUtils.symmetricInitialize(FKey.getSymmetricAlgorithm() & 0xFF, tempVar, SymKey, FKey.getIV());
					Crypto = tempVar[0];
				}

				{
					final byte[][] tempVar = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar, 0);
					tempVar[0] = EncData;
					// The data and its trailer are encrypted in one pass with the IV stored in
					// FKey.
					DataSize = Crypto.encrypt(AData, 0, DataSize, tempVar, 0, DataSize);
					EncData = tempVar[0];
				}

				{
					final TElSymmetricCrypto[] tempVar = new TElSymmetricCrypto[1];
					tempVar[0] = Crypto;
					SBPGPUtils.symmetricFinalize(tempVar);
					Crypto = tempVar[0];
				}

				FKey.setEncryptedKey(EncData);
			}
			else if (((TElPGPPublicKeyEntity)FKey).getVersion() == 3 || ((TElPGPPublicKeyEntity)FKey).getVersion() == 2)
			{
				// Legacy keys accept only these symmetric algorithms
				int SymAlg = FKey.getSymmetricAlgorithm() & 0xFF;
				// These are the cipher ids that getSecretData and passphraseValid accept for
				// version 2 and 3 keys, so whatever is written here can be read back.
				if (SymAlg != 0 && SymAlg != 1 && SymAlg != 3 && SymAlg != 4 && SymAlg != 7 && SymAlg != 9)
				{
					final Object[] tempVar = new Object[1];
					tempVar[0] = FKey.getSymmetricAlgorithm() & 0xFF;
					throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", tempVar));
				}

				// getEncryptionAlgorithm gives the same masked id that the other branches read
				// directly.
				SKSize = SBPGPUtils.skGetKeySize(getEncryptionAlgorithm());

				if ((FKey.getSymmetricAlgorithm() & 0xFF) != 0)
				{
					{
						final byte[][] tempVar = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar, 0);
						tempVar[0] = SymKey;
						SBUtils.setLength(tempVar, SKSize);
						SymKey = tempVar[0];
					}

					Index = 0;

					HashStr = getPassphrase();
					while (SKSize > Index)
					{
						if (SKSize - Index <= 16)
						{
							Size = SKSize - Index;
						}
						else
						{
							Size = 16;
						}

						Digest = SBPGPMD.mdHash(1, SBUtils.bytesOfString(HashStr), (HashStr == null) ? 0 : HashStr.length());
						SBUtils.sbMove(Digest, 0, SymKey, Index, Size);

						{
							final String[] tempVar = new String[1];
							system.fpc_initialize_array_unicodestring(tempVar, 0);
							tempVar[0] = HashStr;
							system.fpc_unicodestr_concat(tempVar, "\0", HashStr);
							HashStr = tempVar[0];
						}

						Index += Size;
					}
				}

				DataSize = (Data != null) ? Data.length : 0;

				{
					final byte[][] tempVar = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar, 0);
					tempVar[0] = EncData;
					// Two extra bytes are reserved for the clear checksum written after the loop.
					SBUtils.setLength(tempVar, DataSize + 2);
					EncData = tempVar[0];
				}

				Position = 0;

				{
					final TElSymmetricCrypto[] tempVar = new TElSymmetricCrypto[1];
					SBPGPUtils.symmetricInitialize(FKey.getSymmetricAlgorithm() & 0xFF, tempVar, SymKey, FKey.getIV());
					Crypto = tempVar[0];
				}

				IVSize = (FKey.getIV() != null) ? FKey.getIV().length : 0;
				LastIV = SBStrUtils.copy(FKey.getIV(), 0, IVSize);

				// Each of the four secret MPIs is encrypted on its own; the length prefixes stay in clear
				Index = -1;
				do
				{
					Index = Index + 1;

					Crypto.getKeyMaterial().setIV(LastIV);

					// Data is parsed from Position, with DataSize as the limit. The loop runs four
					// times, so Data is expected to start with four MPIs.
					MPILen = SBPGPUtils.mpIntSize(Data, Position, DataSize) - 2;

					{
						final byte[][] tempVar = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar, 0);
						tempVar[0] = EncData;
						MPILen = Crypto.encrypt(Data, Position + 2, MPILen, tempVar, Position + 2, MPILen);
						EncData = tempVar[0];
					}

					// The 2-byte bit count is copied unencrypted, so getSecretData can parse the
					// lengths from the ciphertext.
					SBUtils.sbMove(Data, Position, EncData, Position, 2);

					// The next MPI continues with the last full cipher block as IV
					if (IVSize <= MPILen && IVSize > 0)
					{
						LastIV = SBStrUtils.copy(EncData, (MPILen - IVSize) / IVSize * IVSize + Position + 2, IVSize);
					}

					Position = Position + (MPILen + 2);
				}
				while (!(Index >= 3));

				{
					final TElSymmetricCrypto[] tempVar = new TElSymmetricCrypto[1];
					tempVar[0] = Crypto;
					SBPGPUtils.symmetricFinalize(tempVar);
					Crypto = tempVar[0];
				}

				// The checksum is computed over the plain data, prefixes included, and placed
				// after the ciphertext without encryption.
				CheckSum = SBPGPUtils.calculateChecksum(Data) & 0xFFFF;
				EncData[DataSize] = (byte)(CheckSum >>> 8 & 0xFF);
				EncData[DataSize + 1] = (byte)(CheckSum & 0xFF & 0xFFFF & 0xFF);
				FKey.setEncryptedKey(EncData);
			}
			else
				throw new EElPGPInvalidKeyException("Unknown PGP key version");
		}
		finally
		{
			// The lock is released first, then the buffers; both happen whether or not encryption
			// failed.
			releaseLock();

			{
				final byte[][] tempVar = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar, 0);
				tempVar[0] = SymKey;
				final byte[][] tempVar2 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar2, 0);
				tempVar2[0] = AData;
				final byte[][] tempVar3 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar3, 0);
				tempVar3[0] = EncData;
				final byte[][] tempVar4 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar4, 0);
				tempVar4[0] = LastIV;
				final byte[][] tempVar5 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar5, 0);
				tempVar5[0] = Digest;
				SBUtils.releaseArrays(tempVar, tempVar2, tempVar3, tempVar4, tempVar5);
				SymKey = tempVar[0];
				AData = tempVar2[0];
				EncData = tempVar3[0];
				LastIV = tempVar4[0];
				Digest = tempVar5[0];
				final String[] tempVar6 = new String[1];
				system.fpc_initialize_array_unicodestring(tempVar6, 0);
				tempVar6[0] = HashStr;
				SBUtils.releaseString(tempVar6);
				HashStr = tempVar6[0];
			}
		}
	}

	/**
	 * Also switches the secret packet entity to the old packet format;
	 * calculateSignatureHashAlgorithm reads the flag back for version 3 signatures.
	 */
	public final void setUseOldPackets(boolean Value)
	{
		FUseOldPackets = Value;
		((TElPGPEntity)FKey).setOldPacket(Value);
	}

	/**
	 * Returns FKeyHashAlgorithm unless it is -1. In that case it derives a hash from the key: for
	 * algorithm 17 from the byte length of the group order, for algorithm 19 from the curve id.
	 * Any case without a rule, algorithm 18 included, returns -1.
	 */
	public final int getKeyHashAlgorithm()
	{
		int result = 0;

		int Len = 0;

		result = FKeyHashAlgorithm;
		if (result == -1)
		{
			if ((((TElPGPPublicKeyEntity)FKey).getPublicKeyAlgorithm() & 0xFF) == 17)
			{
				byte[] tempVar = ((TElPGPPublicKeyEntity)FKey).getDSAPublicGroupOrder();
				Len = (tempVar != null ? tempVar.length : 0);

				// Len becomes the byte length of the group order's body. Example: a 160-bit order
				// gives 20 and hash 2, and a 256-bit order gives 32 and hash 8. Lengths below 20
				// also fall into the 28-or-less branch and give 11, and lengths above 64 leave -1.
				Len = SBPGPUtils.mpIntSize(((TElPGPPublicKeyEntity)FKey).getDSAPublicGroupOrder(), 0, Len) - 2;

				switch (Len)
				{
					case 20:
						result = 2;
						break;
					default:
						if (Len <= 28)
						{
							result = 11;
						}
						else
						{
							if (Len <= 32)
							{
								result = 8;
							}
							else
							{
								if (Len <= 48)
								{
									result = 9;
								}
								else
								{
									if (Len <= 64)
									{
										result = 10;
									}
								}
							}
						}
						break;
				}
			}
			else
			{
				if ((((TElPGPPublicKeyEntity)FKey).getPublicKeyAlgorithm() & 0xFF) == 19)
				{
					// Len is reused for the curve id: curves 1, 2 and 3 map to hashes 8, 9 and 10,
					// and other curves leave -1.
					Len = SBPGPUtils.pgpCurveByOID(((TElPGPPublicKeyEntity)FKey).getCurveOID());
					switch (Len)
					{
						case 1:
							result = 8;
							break;
						case 2:
							result = 9;
							break;
						case 3:
							result = 10;
							break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * A value of -1 restores automatic selection. Other values are used as is for algorithm 17 and
	 * 19 signatures and for DSA key material.
	 */
	public final void setKeyHashAlgorithm(int Value)
	{
		FKeyHashAlgorithm = Value;
	}

	/**
	 * Returns the configured size. For algorithm 17 with none set, it returns the bit count of the
	 * stored group order; other algorithms give 0 unless a size was set.
	 */
	public final int getQBits()
	{
		int result = 0;
		result = FQBits;
		if (result == 0 && (getPublicKeyAlgorithm() == 17))
		{
			result = SBPGPUtils.mpIntBitCount(((TElPGPPublicKeyEntity)FKey).getDSAPublicGroupOrder());
		}
		return result;
	}

	/**
	 * Fills in what a signature needs from this key before sign hashes it: a creation time when
	 * unset, the issuer key ID and the public key algorithm. Read-only signatures are left
	 * untouched, and unknown signature versions throw.
	 */
	protected final void setSignatureFields(TElPGPSignature Signature)
	{
		TElPGPSignatureSubpacket Subpacket = null;

		if (!Signature.FReadOnly)
		{
			if ((Signature.FSignature.getVersion() & 0xFF) == 4)
			{
				// A creation time equal to OLE date 0 counts as unset and is replaced by the
				// current UTC time.
				if (Signature.getCreationTime().compareTo(SBUtils.dateTimeFromOADate(0.0)) == 0)
				{
					Signature.setCreationTime(SBPGPUtils.utcTime());
				}

				// An issuer key ID subpacket is added only if none exists; the first one is then
				// overwritten with this key's ID, so an existing wrong issuer is replaced rather
				// than duplicated.
				if (Signature.getExtensionCount(TSBPGPSignatureExtension.seIssuerKeyID) == 0)
				{
					Signature.addExtension(TSBPGPSignatureExtension.seIssuerKeyID, true, false);
				}

				Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seIssuerKeyID, 0);
				((TElPGPIssuerKeyIDSignatureSubpacket)Subpacket).setKeyID(keyID());
				Signature.FSignature.setPublicKeyAlgorithm(((TElPGPPublicKeyEntity)FKey).getPublicKeyAlgorithm() & 0xFF);
			}
			else
				if ((Signature.FSignature.getVersion() & 0xFF) == 3 || (Signature.FSignature.getVersion() & 0xFF) == 2)
				{
					if (Signature.getCreationTime().compareTo(SBUtils.dateTimeFromOADate(0.0)) == 0)
					{
						Signature.setCreationTime(SBPGPUtils.utcTime());
					}

					Signature.FSignature.setCreationTime(Signature.getCreationTime());
					Signature.FSignature.setKeyID(keyID());
					// Version 2 and 3 signature packets hold the creation time and key ID as fixed
					// fields and carry no subpackets, so all extensions are dropped.
					Signature.clearExtensions();
					Signature.FSignature.setPublicKeyAlgorithm(((TElPGPPublicKeyEntity)FKey).getPublicKeyAlgorithm() & 0xFF);
				}
				else
					throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
	}

	/**
	 * Creates an empty, writable secret key with a new lock, a random generator seeded from tick
	 * counts, an empty passphrase and a new secret packet entity. FKeyHashAlgorithm starts at -1
	 * for automatic selection, and FPublicKey is left null.
	 */
	public TElPGPCustomSecretKey()
	{
		super();
		byte[] RndSeed = new byte[0];
		int Ticks = 0;
		int Hash = 0;
		int Index = 0;
		FLock = new TElSharedResource();
		try
		{
			FRandom = new TElRandom();

			{
				final byte[][] tempVar = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar, 0);
				tempVar[0] = RndSeed;
				SBUtils.setLength(tempVar, 0);
				RndSeed = tempVar[0];
			}

			Index = 0;

			// The seed grows in chunks until it reaches 1024 bytes. Each round appends 8 bytes of
			// tick count, or 4 when Index mod 37 is 23 or more, followed by a 2-byte checksum of
			// the seed so far. Example: Index 0, 10 and 20 take the 8-byte path and Index 30 the
			// 4-byte one; residues below 11 and residues from 11 to 22 take the same path.
			while (1024 > Index)
			{
				{
					{
						final byte[][] tempVar = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar, 0);
						tempVar[0] = RndSeed;
						// The buffer always grows by 8 first; on the 4-byte path the later resize
						// to Index plus 2 cuts the unused tail.
						SBUtils.setLength(tempVar, Index + 8);
						RndSeed = tempVar[0];
					}

					if (Index % 37 >= 11)
					{
						if (Index % 37 >= 23)
						{
							Ticks = (int)SBUtils.getTickCount();
							SBUtils.sbMove(SBUtils.getByteArrayFromDWordLE(Ticks), 0, RndSeed, Index, 4);
							Index = Index + 4;
						}
						else
						{
							SBUtils.sbMove(SBUtils.getByteArrayFromInt64LE(SBUtils.getTickCount()), 0, RndSeed, Index, 8);
							Index = Index + 8;
						}
					}
					else
					{
						SBUtils.sbMove(SBUtils.getByteArrayFromInt64LE(SBUtils.getTickCount()), 0, RndSeed, Index, 8);
						Index = Index + 8;
					}

					// The checksum runs over the buffer as it stands; on the 4-byte path that
					// includes 4 bytes past Index that the next resize removes.
					Hash = SBPGPUtils.calculateChecksum(RndSeed) & 0xFFFF;

					{
						final byte[][] tempVar = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar, 0);
						tempVar[0] = RndSeed;
						SBUtils.setLength(tempVar, Index + 2);
						RndSeed = tempVar[0];
					}

					SBUtils.sbMove(SBUtils.getByteArrayFromWordLE((short)Hash), 0, RndSeed, Index, 2);
				}

				// Steps over the checksum just written. When the loop exits, Index lies between
				// 1024 and 1033.
				Index = Index + 2;
			}

			{
				final byte[][] tempVar = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar, 0);
				tempVar[0] = RndSeed;
				// Trims the buffer to the bytes actually written before it seeds FRandom.
				SBUtils.setLength(tempVar, Index);
				RndSeed = tempVar[0];
			}

			FRandom.randomize(RndSeed);

			{
				final String[] tempVar = new String[1];
				system.fpc_initialize_array_unicodestring(tempVar, 0);
				tempVar[0] = FPassphrase;
				SBUtils.setLength(tempVar, 0);
				FPassphrase = tempVar[0];
			}
			FReadOnly = false;
			FKey = new TElPGPSecretKeyEntity();
			FEnabled = true;
			// -1 selects automatic hash choice in getKeyHashAlgorithm.
			FKeyHashAlgorithm = -1;
			FQBits = 0;
			FCurve = 0;
			FKeyMaterial = null;
		}
		finally
		{
			{
				final byte[][] tempVar = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar, 0);
				tempVar[0] = RndSeed;
				// The seed is released in finally, even when seeding fails.
				SBUtils.releaseArray(tempVar);
				RndSeed = tempVar[0];
			}
		}
	}

	/**
	 * Frees everything the key owns: the packet entity, the random generator, any prepared or
	 * in-progress generation material, the paired public key, the imported key material and the
	 * lock. It then releases the packet buffer and the passphrase before the inherited destructor
	 * runs.
	 */
	@Override
	public void Destroy()
	{
		{
			final Object[] tempVar = new Object[1];
			tempVar[0] = FKey;
			SBUtils.freeAndNil(tempVar);
			FKey = (TElPGPSecretKeyEntity)tempVar[0];
		}

		{
			final Object[] tempVar = new Object[1];
			tempVar[0] = FRandom;
			SBUtils.freeAndNil(tempVar);
			FRandom = (TElRandom)tempVar[0];
		}

		if (FPreparedKM != null)
		{
			final Object[] tempVar = new Object[1];
			tempVar[0] = FPreparedKM;
			SBUtils.freeAndNil(tempVar);
			FPreparedKM = (TElPublicKeyMaterial)tempVar[0];
		}
		if (FGenerationKM != null)
		{
			final Object[] tempVar = new Object[1];
			tempVar[0] = FGenerationKM;
			SBUtils.freeAndNil(tempVar);
			FGenerationKM = (TElPublicKeyMaterial)tempVar[0];
		}
		{
			// FPublicKey is freed here, so whoever attached it must not free it again.
			final Object[] tempVar = new Object[1];
			tempVar[0] = FPublicKey;
			SBUtils.freeAndNil(tempVar);
			FPublicKey = (TElPGPCustomPublicKey)tempVar[0];
		}

		if (FKeyMaterial != null)
		{
			final Object[] tempVar = new Object[1];
			tempVar[0] = FKeyMaterial;
			SBUtils.freeAndNil(tempVar);
			FKeyMaterial = (TElPublicKeyMaterial)tempVar[0];
		}

		{
			final Object[] tempVar = new Object[1];
			tempVar[0] = FLock;
			SBUtils.freeAndNil(tempVar);
			FLock = (TElSharedResource)tempVar[0];
		}

		{
			final byte[][] tempVar = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar, 0);
			tempVar[0] = FPacketData;
			SBUtils.releaseArray(tempVar);
			FPacketData = tempVar[0];
		}

		{
			final String[] tempVar = new String[1];
			system.fpc_initialize_array_unicodestring(tempVar, 0);
			tempVar[0] = FPassphrase;
			SBUtils.releaseString(tempVar);
			FPassphrase = tempVar[0];
		}

		super.Destroy();
	}

	/**
	 * Copies Source's packet data, public key, read-only flag, passphrase, hash and group order
	 * settings and enabled flag, and replaces FKeyMaterial with a clone of Source's. FCurve,
	 * FUseOldPackets and any prepared or generation material are not copied. Because Source is
	 * declared as this type, the instanceof check fails only for null.
	 */
	public void assign(TElPGPCustomSecretKey Source)
	{
		if (!(Source instanceof TElPGPCustomSecretKey))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		FKey.assign(Source.FKey);
		FPublicKey.assign(Source.FPublicKey);
		FReadOnly = Source.FReadOnly;
		FPassphrase = Source.FPassphrase;
		FKeyHashAlgorithm = Source.FKeyHashAlgorithm;
		FQBits = Source.FQBits;
		FEnabled = Source.FEnabled;

		// The old material is freed before the clone replaces it; when Source has no material, the
		// field ends up null.
		if (FKeyMaterial != null)
		{
			final Object[] tempVar = new Object[1];
			tempVar[0] = FKeyMaterial;
			SBUtils.freeAndNil(tempVar);
			FKeyMaterial = (TElPublicKeyMaterial)tempVar[0];
		}

		if (Source.FKeyMaterial != null)
		{
			FKeyMaterial = (TElPublicKeyMaterial)Source.FKeyMaterial.clone();
		}
	}

	/**
	 * Copies this key into Dest through Dest.assign; a null Dest throws the same type cast
	 * exception.
	 */
	public void assignTo(TElPGPCustomSecretKey Dest)
	{
		if (!(Dest instanceof TElPGPCustomSecretKey))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		Dest.assign(this);
	}


    // Generates DSA, EC, ElGamal or RSA key material and stores it in the secret and public key entities
    public final void generate(String Password, int Bits, int Algorithm, boolean UseOldFormat, int Expires) {
        byte[] N, D, P, Q, G, Y, X;
        byte[] DP, DQ, QInv, KeyData, MPIntBuf, Blob, E;
        TLInt ElGamalP, ElGamalG, ElGamalX, ElGamalY;
        TLInt RSAPublicModulus, RSAPublicExponent, RSAPrivateExponent;
        TLInt RSAP, RSAQ, RSAU, Tmp;
        int DSAPLen, DSAQLen, DSAGLen, DSAYLen, DSAXLen;
        int NSize, ESize, DSize, PSize, QSize, DPSize, DQSize;
        int QInvSize, KeyDataSize = 0, MPIntSize;
        int CheckSum, SymAlg, HshAlg, ACurve;
        TElPublicKeyMaterial KeyMaterial;
        // holders for by-reference arguments
        byte[][] arrayRef;
        TLInt[] lintRef;
        TSBInteger BlobSize = new TSBInteger();
        E = new byte[0];
        N = new byte[0];
        D = new byte[0];
        P = new byte[0];
        Q = new byte[0];
        G = new byte[0];
        DP = new byte[0];
        DQ = new byte[0];
        QInv = new byte[0];
        Y = new byte[0];
        X = new byte[0];
        Blob = new byte[0];
        KeyData = new byte[0];
        MPIntBuf = new byte[0];
        ElGamalP = null;
        ElGamalG = null;
        ElGamalX = null;
        ElGamalY = null;
        RSAPublicModulus = null;
        RSAPrivateExponent = null;
        RSAPublicExponent = null;
        RSAP = null;
        RSAQ = null;
        RSAU = null;
        Tmp = null;
        ACurve = 0;
        DSAPLen = 0;
        DSAQLen = 0;
        DSAGLen = 0;
        DSAYLen = 0;
        DSAXLen = 0;
        NSize = 0;
        ESize = 0;
        DSize = 0;
        PSize = 0;
        QSize = 0;
        DPSize = 0;
        DQSize = 0;
        QInvSize = 0;
        KeyMaterial = null;
        KeyDataSize = 0;
        MPIntSize = 0;
        CheckSum = 0;
        SymAlg = 0;
        HshAlg = 0;
        // License and read-only checks run before the lock is taken. The key becomes read-only at
        // the end, so a second generate on the same object throws.
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltPGP)) {
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        }
        if (FReadOnly || FPublicKey.FReadOnly) {
            throw new EElPGPKeyException("Cannot modify key");
        }
        acquireLock();
        try {
            arrayRef = new byte[][] {MPIntBuf};
            SBUtils.setLength(arrayRef, 0);
            MPIntBuf = arrayRef[0];
            // The passphrase is cleared so that changeProtection at the end reads the freshly
            // stored unprotected data with an empty passphrase before protecting it with Password.
            setPassphrase("");
            ACurve = 0;
            switch (Algorithm) {
                // RSA
                case 1:
                case 2:
                case 3:
                    // RSA sizes from 512 to 8192 bits are accepted; for example, 4096 passes and
                    // 256 throws.
                    if (Bits > 8192 || Bits < 512) {
                        throw new EElPGPUserException("Invalid key size");
                    }
                    lintRef = new TLInt[1];
                    SBMath.lCreate(lintRef);
                    RSAPublicModulus = lintRef[0];
                    lintRef = new TLInt[1];
                    SBMath.lCreate(lintRef);
                    RSAPublicExponent = lintRef[0];
                    lintRef = new TLInt[1];
                    SBMath.lCreate(lintRef);
                    RSAPrivateExponent = lintRef[0];
                    lintRef = new TLInt[1];
                    SBMath.lCreate(lintRef);
                    RSAP = lintRef[0];
                    lintRef = new TLInt[1];
                    SBMath.lCreate(lintRef);
                    RSAQ = lintRef[0];
                    lintRef = new TLInt[1];
                    SBMath.lCreate(lintRef);
                    RSAU = lintRef[0];
                    lintRef = new TLInt[1];
                    SBMath.lCreate(lintRef);
                    Tmp = lintRef[0];
                    try {
                        // When beginGenerate started asynchronous generation, FGenerationKM must
                        // be RSA material and its endGenerate is called; otherwise new material is
                        // generated here.
                        if (FGenerationKM != null) {
                            if (!(FGenerationKM instanceof TElRSAKeyMaterial)) {
                                throw new EElPGPKeyException("Invalid data");
                            }
                            KeyMaterial = FGenerationKM;
                            ((TElRSAKeyMaterial) (KeyMaterial)).endGenerate();
                        } else {
                            KeyMaterial = new TElRSAKeyMaterial();
                            ((TElRSAKeyMaterial) (KeyMaterial)).generate(Bits);
                        }
                        // saveSecret is called first with a zero size to learn the blob length,
                        // then again into a buffer of that length. decodePrivateKey below follows
                        // the same two-pass pattern.
                        TSBInteger.assign(0).fpcDeepCopy(BlobSize);
                        ((TElRSAKeyMaterial) (KeyMaterial)).saveSecret(Blob, 0, BlobSize);
                        arrayRef = new byte[][] {Blob};
                        SBUtils.setLength(arrayRef, TSBInteger.assign(BlobSize));
                        Blob = arrayRef[0];
                        ((TElRSAKeyMaterial) (KeyMaterial)).saveSecret(Blob, 0, BlobSize);
                        NSize = 0;
                        ESize = 0;
                        DSize = 0;
                        PSize = 0;
                        QSize = 0;
                        DPSize = 0;
                        DQSize = 0;
                        QInvSize = 0;
                        byte[][] nRef = {N}, eRef = {E}, dRef = {D}, pRef = {P}, qRef = {Q}, dpRef = {DP}, dqRef = {DQ}, qInvRef = {QInv};
                        int[] nSizeRef = {NSize}, eSizeRef = {ESize}, dSizeRef = {DSize}, pSizeRef = {PSize}, qSizeRef = {QSize}, dpSizeRef = {DPSize}, dqSizeRef = {DQSize}, qInvSizeRef = {QInvSize};
                        ((TElRSAKeyMaterial) (KeyMaterial)).decodePrivateKey(Blob, 0, TSBInteger.assign(BlobSize), nRef, 0, nSizeRef, eRef, 0, eSizeRef, dRef, 0, dSizeRef, pRef, 0, pSizeRef, qRef, 0, qSizeRef, dpRef, 0, dpSizeRef, dqRef, 0, dqSizeRef, qInvRef, 0, qInvSizeRef);
                        SBUtils.setLength(nRef, nSizeRef[0]);
                        SBUtils.setLength(eRef, eSizeRef[0]);
                        SBUtils.setLength(dRef, dSizeRef[0]);
                        SBUtils.setLength(pRef, pSizeRef[0]);
                        SBUtils.setLength(qRef, qSizeRef[0]);
                        SBUtils.setLength(dpRef, dpSizeRef[0]);
                        SBUtils.setLength(dqRef, dqSizeRef[0]);
                        SBUtils.setLength(qInvRef, qInvSizeRef[0]);
                        ((TElRSAKeyMaterial) (KeyMaterial)).decodePrivateKey(Blob, 0, TSBInteger.assign(BlobSize), nRef, 0, nSizeRef, eRef, 0, eSizeRef, dRef, 0, dSizeRef, pRef, 0, pSizeRef, qRef, 0, qSizeRef, dpRef, 0, dpSizeRef, dqRef, 0, dqSizeRef, qInvRef, 0, qInvSizeRef);
                        N = nRef[0];
                        NSize = nSizeRef[0];
                        E = eRef[0];
                        ESize = eSizeRef[0];
                        D = dRef[0];
                        DSize = dSizeRef[0];
                        P = pRef[0];
                        PSize = pSizeRef[0];
                        Q = qRef[0];
                        QSize = qSizeRef[0];
                        DP = dpRef[0];
                        DPSize = dpSizeRef[0];
                        DQ = dqRef[0];
                        DQSize = dqSizeRef[0];
                        QInv = qInvRef[0];
                        QInvSize = qInvSizeRef[0];
                        lintRef = new TLInt[] {RSAPublicModulus};
                        SBUtils.pointerToLInt(lintRef, N, 0, NSize);
                        RSAPublicModulus = lintRef[0];
                        lintRef = new TLInt[] {RSAPublicExponent};
                        SBUtils.pointerToLInt(lintRef, E, 0, ESize);
                        RSAPublicExponent = lintRef[0];
                        lintRef = new TLInt[] {RSAPrivateExponent};
                        SBUtils.pointerToLInt(lintRef, D, 0, DSize);
                        RSAPrivateExponent = lintRef[0];
                        lintRef = new TLInt[] {RSAP};
                        SBUtils.pointerToLInt(lintRef, P, 0, PSize);
                        RSAP = lintRef[0];
                        lintRef = new TLInt[] {RSAQ};
                        SBUtils.pointerToLInt(lintRef, Q, 0, QSize);
                        RSAQ = lintRef[0];
                        TLInt[] tmpRef = {Tmp};
                        TLInt[] rsaURef = {RSAU};
                        // lgcd of RSAP and RSAQ writes into Tmp and RSAU; RSAU becomes the fourth
                        // secret MPI after d, p and q.
                        SBMath.lgcd(RSAP, RSAQ, tmpRef, rsaURef);
                        Tmp = tmpRef[0];
                        RSAU = rsaURef[0];
                        // The public modulus and exponent are written into both the secret and the
                        // public entity.
                        MPIntBuf = SBPGPUtils.writeMPInt(RSAPublicModulus);
                        ((TElPGPPublicKeyEntity) (FKey)).setRSAPublicModulus(MPIntBuf);
                        FPublicKey.FKey.setRSAPublicModulus(SBStrUtils.copy(MPIntBuf));
                        MPIntBuf = SBPGPUtils.writeMPInt(RSAPublicExponent);
                        ((TElPGPPublicKeyEntity) (FKey)).setRSAPublicExponent(MPIntBuf);
                        FPublicKey.FKey.setRSAPublicExponent(SBStrUtils.copy(MPIntBuf));
                        // KeyData collects the prefixed MPIs of the private exponent, RSAP, RSAQ
                        // and RSAU back to back, then gets the 16-bit checksum appended
                        // big-endian.
                        KeyDataSize = 0;
                        MPIntBuf = SBPGPUtils.writeMPInt(RSAPrivateExponent);
                        MPIntSize = MPIntBuf != null ? MPIntBuf.length : 0;
                        arrayRef = new byte[][] {KeyData};
                        SBUtils.setLength(arrayRef, KeyDataSize + MPIntSize);
                        KeyData = arrayRef[0];
                        SBUtils.sbMove(MPIntBuf, 0, KeyData, KeyDataSize, MPIntSize);
                        KeyDataSize += MPIntSize;
                        MPIntBuf = SBPGPUtils.writeMPInt(RSAP);
                        MPIntSize = MPIntBuf != null ? MPIntBuf.length : 0;
                        arrayRef = new byte[][] {KeyData};
                        SBUtils.setLength(arrayRef, KeyDataSize + MPIntSize);
                        KeyData = arrayRef[0];
                        SBUtils.sbMove(MPIntBuf, 0, KeyData, KeyDataSize, MPIntSize);
                        KeyDataSize += MPIntSize;
                        MPIntBuf = SBPGPUtils.writeMPInt(RSAQ);
                        MPIntSize = MPIntBuf != null ? MPIntBuf.length : 0;
                        arrayRef = new byte[][] {KeyData};
                        SBUtils.setLength(arrayRef, KeyDataSize + MPIntSize);
                        KeyData = arrayRef[0];
                        SBUtils.sbMove(MPIntBuf, 0, KeyData, KeyDataSize, MPIntSize);
                        KeyDataSize += MPIntSize;
                        MPIntBuf = SBPGPUtils.writeMPInt(RSAU);
                        MPIntSize = MPIntBuf != null ? MPIntBuf.length : 0;
                        arrayRef = new byte[][] {KeyData};
                        SBUtils.setLength(arrayRef, KeyDataSize + MPIntSize);
                        KeyData = arrayRef[0];
                        SBUtils.sbMove(MPIntBuf, 0, KeyData, KeyDataSize, MPIntSize);
                        KeyDataSize += MPIntSize;
                        CheckSum = SBPGPUtils.calculateChecksum(KeyData) & 0xFFFF;
                        arrayRef = new byte[][] {KeyData};
                        SBUtils.setLength(arrayRef, KeyDataSize + 2);
                        KeyData = arrayRef[0];
                        KeyData[KeyDataSize] = (byte) ((CheckSum >>> 8) & 0xFF);
                        KeyData[KeyDataSize + 1] = (byte) (CheckSum & 0xFF);
                        // importKeyMaterial clones the material into FKeyMaterial and hands the
                        // public part to FPublicKey, so the local instance can be freed right
                        // after.
                        importKeyMaterial(KeyMaterial);
                        // Freeing FGenerationKM also sets it to null, which lets beginGenerate be
                        // called again.
                        if (FGenerationKM == null) {
                            Object[] tempObjects = {KeyMaterial};
                            SBUtils.freeAndNil(tempObjects);
                            KeyMaterial = (TElPublicKeyMaterial) tempObjects[0];
                        } else {
                            Object[] tempObjects = {FGenerationKM};
                            SBUtils.freeAndNil(tempObjects);
                            FGenerationKM = (TElPublicKeyMaterial) tempObjects[0];
                        }
                        // The break leaves the switch only after the finally block below has
                        // destroyed the big integers, so control does not reach the ElGamal case.
                        break;
                    } finally {
                        lintRef = new TLInt[] {RSAPublicModulus};
                        SBMath.lDestroy(lintRef);
                        RSAPublicModulus = lintRef[0];
                        lintRef = new TLInt[] {RSAPublicExponent};
                        SBMath.lDestroy(lintRef);
                        RSAPublicExponent = lintRef[0];
                        lintRef = new TLInt[] {RSAPrivateExponent};
                        SBMath.lDestroy(lintRef);
                        RSAPrivateExponent = lintRef[0];
                        lintRef = new TLInt[] {RSAP};
                        SBMath.lDestroy(lintRef);
                        RSAP = lintRef[0];
                        lintRef = new TLInt[] {RSAQ};
                        SBMath.lDestroy(lintRef);
                        RSAQ = lintRef[0];
                        lintRef = new TLInt[] {RSAU};
                        SBMath.lDestroy(lintRef);
                        RSAU = lintRef[0];
                        lintRef = new TLInt[] {Tmp};
                        SBMath.lDestroy(lintRef);
                        Tmp = lintRef[0];
                    }
                // ElGamal
                case 16:
                case 20:
                    // ElGamal uses the same 512 to 8192 bit range. The old format is switched off
                    // here, so these keys become version 4.
                    if (Bits > 8192 || Bits < 512) {
                        throw new EElPGPUserException("Invalid key size");
                    }
                    if (UseOldFormat) {
                        UseOldFormat = false;
                    }
                    lintRef = new TLInt[1];
                    SBMath.lCreate(lintRef);
                    ElGamalP = lintRef[0];
                    lintRef = new TLInt[1];
                    SBMath.lCreate(lintRef);
                    ElGamalG = lintRef[0];
                    lintRef = new TLInt[1];
                    SBMath.lCreate(lintRef);
                    ElGamalX = lintRef[0];
                    lintRef = new TLInt[1];
                    SBMath.lCreate(lintRef);
                    ElGamalY = lintRef[0];
                    if (FGenerationKM != null) {
                        if (!(FGenerationKM instanceof TElElGamalKeyMaterial)) {
                            throw new EElPGPKeyException("Invalid data");
                        }
                        KeyMaterial = FGenerationKM;
                        ((TElElGamalKeyMaterial) (KeyMaterial)).endGenerate();
                    } else {
                        KeyMaterial = new TElElGamalKeyMaterial();
                        ((TElElGamalKeyMaterial) (KeyMaterial)).generate(Bits);
                    }
                    P = SBStrUtils.copy(((TElElGamalKeyMaterial) (KeyMaterial)).getP());
                    G = SBStrUtils.copy(((TElElGamalKeyMaterial) (KeyMaterial)).getG());
                    Y = SBStrUtils.copy(((TElElGamalKeyMaterial) (KeyMaterial)).getY());
                    X = SBStrUtils.copy(((TElElGamalKeyMaterial) (KeyMaterial)).getX());
                    importKeyMaterial(KeyMaterial);
                    if (FGenerationKM == null) {
                        Object[] tempObjects = {KeyMaterial};
                        SBUtils.freeAndNil(tempObjects);
                        KeyMaterial = (TElPublicKeyMaterial) tempObjects[0];
                    } else {
                        Object[] tempObjects = {FGenerationKM};
                        SBUtils.freeAndNil(tempObjects);
                        FGenerationKM = (TElPublicKeyMaterial) tempObjects[0];
                    }
                    lintRef = new TLInt[] {ElGamalP};
                    SBUtils.pointerToLInt(lintRef, P, 0, P != null ? P.length : 0);
                    ElGamalP = lintRef[0];
                    lintRef = new TLInt[] {ElGamalG};
                    SBUtils.pointerToLInt(lintRef, G, 0, G != null ? G.length : 0);
                    ElGamalG = lintRef[0];
                    lintRef = new TLInt[] {ElGamalY};
                    SBUtils.pointerToLInt(lintRef, Y, 0, Y != null ? Y.length : 0);
                    ElGamalY = lintRef[0];
                    lintRef = new TLInt[] {ElGamalX};
                    SBUtils.pointerToLInt(lintRef, X, 0, X != null ? X.length : 0);
                    ElGamalX = lintRef[0];
                    MPIntBuf = SBPGPUtils.writeMPInt(ElGamalP);
                    ((TElPGPPublicKeyEntity) (FKey)).setElGamalPrime(MPIntBuf);
                    FPublicKey.FKey.setElGamalPrime(SBStrUtils.copy(MPIntBuf));
                    MPIntBuf = SBPGPUtils.writeMPInt(ElGamalG);
                    ((TElPGPPublicKeyEntity) (FKey)).setElGamalGroupGenerator(MPIntBuf);
                    FPublicKey.FKey.setElGamalGroupGenerator(SBStrUtils.copy(MPIntBuf));
                    MPIntBuf = SBPGPUtils.writeMPInt(ElGamalY);
                    ((TElPGPPublicKeyEntity) (FKey)).setElGamalPublicKeyValue(MPIntBuf);
                    FPublicKey.FKey.setElGamalPublicKeyValue(SBStrUtils.copy(MPIntBuf));
                    // The secret data holds only X: its prefixed MPI followed by the 16-bit
                    // checksum, big-endian.
                    MPIntBuf = SBPGPUtils.writeMPInt(ElGamalX);
                    MPIntSize = MPIntBuf != null ? MPIntBuf.length : 0;
                    arrayRef = new byte[][] {KeyData};
                    SBUtils.setLength(arrayRef, MPIntSize + 2);
                    KeyData = arrayRef[0];
                    SBUtils.sbMove(MPIntBuf, 0, KeyData, 0, MPIntSize);
                    CheckSum = SBPGPUtils.calculateChecksum(KeyData) & 0xFFFF;
                    KeyData[MPIntSize] = (byte) ((CheckSum >>> 8) & 0xFF);
                    KeyData[MPIntSize + 1] = (byte) (CheckSum & 0xFF);
                    lintRef = new TLInt[] {ElGamalP};
                    SBMath.lDestroy(lintRef);
                    ElGamalP = lintRef[0];
                    lintRef = new TLInt[] {ElGamalG};
                    SBMath.lDestroy(lintRef);
                    ElGamalG = lintRef[0];
                    lintRef = new TLInt[] {ElGamalX};
                    SBMath.lDestroy(lintRef);
                    ElGamalX = lintRef[0];
                    lintRef = new TLInt[] {ElGamalY};
                    SBMath.lDestroy(lintRef);
                    ElGamalY = lintRef[0];
                    break;
                // DSA
                case 17:
                    // DSA sizes must be multiples of 128 up to 8192, with no lower bound here.
                    // Example: 1024 and 3072 pass, while 1000 throws because 1000 mod 128 is 104.
                    if (Bits > 8192 || Bits % 128 != 0) {
                        throw new EElPGPUserException("Invalid key size");
                    }
                    if (UseOldFormat) {
                        UseOldFormat = false;
                    }
                    if (FGenerationKM != null) {
                        if (!(FGenerationKM instanceof TElDSAKeyMaterial)) {
                            throw new EElPGPKeyException("Invalid data");
                        }
                        KeyMaterial = FGenerationKM;
                        ((TElDSAKeyMaterial) (KeyMaterial)).endGenerate();
                    } else {
                        KeyMaterial = new TElDSAKeyMaterial();
                        ((TElDSAKeyMaterial) (KeyMaterial)).generate(Bits, FQBits);
                    }
                    // saveSecret and decodePrivateKey each run twice, sizing first and filling
                    // second, and the arrays are trimmed to the reported lengths afterwards.
                    TSBInteger.assign(0).fpcDeepCopy(BlobSize);
                    ((TElDSAKeyMaterial) (KeyMaterial)).saveSecret(Blob, 0, BlobSize);
                    arrayRef = new byte[][] {Blob};
                    SBUtils.setLength(arrayRef, TSBInteger.assign(BlobSize));
                    Blob = arrayRef[0];
                    ((TElDSAKeyMaterial) (KeyMaterial)).saveSecret(Blob, 0, BlobSize);
                    DSAPLen = 0;
                    DSAQLen = 0;
                    DSAGLen = 0;
                    DSAYLen = 0;
                    DSAXLen = 0;
                    byte[][] dsaPRef = {P}, dsaQRef = {Q}, dsaGRef = {G}, dsaYRef = {Y}, dsaXRef = {X};
                    int[] dsaPLenRef = {DSAPLen}, dsaQLenRef = {DSAQLen}, dsaGLenRef = {DSAGLen}, dsaYLenRef = {DSAYLen}, dsaXLenRef = {DSAXLen};
                    ((TElDSAKeyMaterial) (KeyMaterial)).decodePrivateKey(Blob, 0, TSBInteger.assign(BlobSize), dsaPRef, 0, dsaPLenRef, dsaQRef, 0, dsaQLenRef, dsaGRef, 0, dsaGLenRef, dsaYRef, 0, dsaYLenRef, dsaXRef, 0, dsaXLenRef);
                    SBUtils.setLength(dsaPRef, dsaPLenRef[0]);
                    SBUtils.setLength(dsaQRef, dsaQLenRef[0]);
                    SBUtils.setLength(dsaGRef, dsaGLenRef[0]);
                    SBUtils.setLength(dsaYRef, dsaYLenRef[0]);
                    SBUtils.setLength(dsaXRef, dsaXLenRef[0]);
                    ((TElDSAKeyMaterial) (KeyMaterial)).decodePrivateKey(Blob, 0, TSBInteger.assign(BlobSize), dsaPRef, 0, dsaPLenRef, dsaQRef, 0, dsaQLenRef, dsaGRef, 0, dsaGLenRef, dsaYRef, 0, dsaYLenRef, dsaXRef, 0, dsaXLenRef);
                    SBUtils.setLength(dsaPRef, dsaPLenRef[0]);
                    SBUtils.setLength(dsaQRef, dsaQLenRef[0]);
                    SBUtils.setLength(dsaGRef, dsaGLenRef[0]);
                    SBUtils.setLength(dsaYRef, dsaYLenRef[0]);
                    SBUtils.setLength(dsaXRef, dsaXLenRef[0]);
                    P = dsaPRef[0];
                    DSAPLen = dsaPLenRef[0];
                    Q = dsaQRef[0];
                    DSAQLen = dsaQLenRef[0];
                    G = dsaGRef[0];
                    DSAGLen = dsaGLenRef[0];
                    Y = dsaYRef[0];
                    DSAYLen = dsaYLenRef[0];
                    X = dsaXRef[0];
                    DSAXLen = dsaXLenRef[0];
                    importKeyMaterial(KeyMaterial);
                    if (FGenerationKM == null) {
                        Object[] tempObjects = {KeyMaterial};
                        SBUtils.freeAndNil(tempObjects);
                        KeyMaterial = (TElPublicKeyMaterial) tempObjects[0];
                    } else {
                        Object[] tempObjects = {FGenerationKM};
                        SBUtils.freeAndNil(tempObjects);
                        FGenerationKM = (TElPublicKeyMaterial) tempObjects[0];
                    }
                    ((TElPGPPublicKeyEntity) (FKey)).setDSAPublicPrime(SBPGPUtils.writeMPInt2(P));
                    ((TElPGPPublicKeyEntity) (FKey)).setDSAPublicGroupOrder(SBPGPUtils.writeMPInt2(Q));
                    ((TElPGPPublicKeyEntity) (FKey)).setDSAPublicGroupGenerator(SBPGPUtils.writeMPInt2(G));
                    ((TElPGPPublicKeyEntity) (FKey)).setDSAPublicKeyValue(SBPGPUtils.writeMPInt2(Y));
                    FPublicKey.FKey.setDSAPublicPrime(SBStrUtils.copy(((TElPGPPublicKeyEntity) (FKey)).getDSAPublicPrime()));
                    FPublicKey.FKey.setDSAPublicGroupOrder(SBStrUtils.copy(((TElPGPPublicKeyEntity) (FKey)).getDSAPublicGroupOrder()));
                    FPublicKey.FKey.setDSAPublicGroupGenerator(SBStrUtils.copy(((TElPGPPublicKeyEntity) (FKey)).getDSAPublicGroupGenerator()));
                    FPublicKey.FKey.setDSAPublicKeyValue(SBStrUtils.copy(((TElPGPPublicKeyEntity) (FKey)).getDSAPublicKeyValue()));
                    // The DSA secret data is the prefixed X plus checksum. The four public values
                    // were written to the secret entity first and are copied from there to the
                    // public entity.
                    KeyData = SBPGPUtils.writeMPInt2(X);
                    KeyDataSize = KeyData != null ? KeyData.length : 0;
                    CheckSum = SBPGPUtils.calculateChecksum(KeyData) & 0xFFFF;
                    arrayRef = new byte[][] {KeyData};
                    SBUtils.setLength(arrayRef, KeyDataSize + 2);
                    KeyData = arrayRef[0];
                    KeyData[KeyDataSize] = (byte) ((CheckSum >>> 8) & 0xFF);
                    KeyData[KeyDataSize + 1] = (byte) (CheckSum & 0xFF);
                    break;
                // ECDH and ECDSA
                case 18:
                case 19:
                    // Without a curve from setCurve, one is picked from Bits; no bit-size range is
                    // checked for curves.
                    if (FCurve == 0) {
                        ACurve = SBPGPUtils.pgpCurveByBits(Bits);
                    } else {
                        ACurve = FCurve;
                    }
                    if (UseOldFormat) {
                        UseOldFormat = false;
                    }
                    if (FGenerationKM != null) {
                        if (!(FGenerationKM instanceof TElECKeyMaterial)) {
                            throw new EElPGPKeyException("Invalid data");
                        }
                        KeyMaterial = FGenerationKM;
                        ((TElECKeyMaterial) (KeyMaterial)).endGenerate();
                    } else {
                        KeyMaterial = new TElECKeyMaterial();
                        ((TElECKeyMaterial) (KeyMaterial)).setCurveOID(SBPGPUtils.oidByPGPCurve(ACurve));
                        ((TElECKeyMaterial) (KeyMaterial)).generate();
                    }
                    importKeyMaterial(KeyMaterial);
                    ((TElPGPPublicKeyEntity) (FKey)).setECPublicKey(SBPGPUtils.writeMPInt2(((TElECKeyMaterial) (KeyMaterial)).getQ()));
                    FPublicKey.FKey.setECPublicKey(SBPGPUtils.writeMPInt2(((TElECKeyMaterial) (KeyMaterial)).getQ()));
                    ((TElPGPPublicKeyEntity) (FKey)).setCurveOID(SBPGPUtils.oidByPGPCurve(ACurve));
                    FPublicKey.FKey.setCurveOID(((TElPGPPublicKeyEntity) (FKey)).getCurveOID());
                    // Algorithm 18 also records the KDF hash and key-wrap cipher for the curve in
                    // both entities, which decrypt later uses to derive and unwrap session keys.
                    if (Algorithm == 18) {
                        ((TElPGPPublicKeyEntity) (FKey)).setKDFHashAlgorithm((byte) (SBPGPUtils.hashAlgorithmByPGPCurve(ACurve) & 0xFF));
                        ((TElPGPPublicKeyEntity) (FKey)).setKEKSymmetricAlgorithm((byte) (SBPGPUtils.symmetricAlgorithmByPGPCurve(ACurve) & 0xFF));
                        FPublicKey.FKey.setKDFHashAlgorithm((byte) (((TElPGPPublicKeyEntity) (FKey)).getKDFHashAlgorithm() & 0xFF));
                        FPublicKey.FKey.setKEKSymmetricAlgorithm((byte) (((TElPGPPublicKeyEntity) (FKey)).getKEKSymmetricAlgorithm() & 0xFF));
                    }
                    // The secret data is the prefixed D plus the 16-bit checksum.
                    KeyData = SBPGPUtils.writeMPInt2(((TElECKeyMaterial) (KeyMaterial)).getD());
                    KeyDataSize = KeyData != null ? KeyData.length : 0;
                    CheckSum = SBPGPUtils.calculateChecksum(KeyData) & 0xFFFF;
                    arrayRef = new byte[][] {KeyData};
                    SBUtils.setLength(arrayRef, KeyDataSize + 2);
                    KeyData = arrayRef[0];
                    KeyData[KeyDataSize] = (byte) ((CheckSum >>> 8) & 0xFF);
                    KeyData[KeyDataSize + 1] = (byte) (CheckSum & 0xFF);
                    if (FGenerationKM == null) {
                        Object[] tempObjects = {KeyMaterial};
                        SBUtils.freeAndNil(tempObjects);
                        KeyMaterial = (TElPublicKeyMaterial) tempObjects[0];
                    } else {
                        Object[] tempObjects = {FGenerationKM};
                        SBUtils.freeAndNil(tempObjects);
                        FGenerationKM = (TElPublicKeyMaterial) tempObjects[0];
                    }
                    break;
                default:
                    throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm");
            }
            // Each successful branch ends with the secret data stored unprotected (S2K usage 0, no
            // IV, cipher 0), the layout getSecretData reads back without a passphrase.
            FKey.setS2KUsage((byte) 0);
            FKey.setIV(null);
            FKey.setSymmetricAlgorithm((byte) 0);
            ((TElPGPPublicKeyEntity) (FKey)).setTimestamp(SBPGPUtils.utcTime());
            // These calls run while FPublicKey is still writable; its read-only flag is set only
            // at the end.
            FPublicKey.setTimeStamp(((TElPGPPublicKeyEntity) (FKey)).getTimestamp());
            ((TElPGPPublicKeyEntity) (FKey)).setExpires(Expires);
            FPublicKey.setExpires(Expires);
            ((TElPGPPublicKeyEntity) (FKey)).setPublicKeyAlgorithm((byte) (Algorithm & 0xFF));
            FPublicKey.FKey.setPublicKeyAlgorithm((byte) (Algorithm & 0xFF));
            // Version 4 keys default to cipher 3 and hash 2, or the curve's own choices for EC
            // keys. The old format is reachable only for RSA, since the other branches clear
            // UseOldFormat, and it uses version 3 with cipher 1 and hash 1.
            if (!UseOldFormat) {
                ((TElPGPPublicKeyEntity) (FKey)).setVersion(4);
                FPublicKey.FKey.setVersion(4);
                switch (Algorithm) {
                    case 18:
                    case 19:
                        HshAlg = SBPGPUtils.hashAlgorithmByPGPCurve(ACurve);
                        SymAlg = SBPGPUtils.symmetricAlgorithmByPGPCurve(ACurve);
                        break;
                    default:
                        SymAlg = 3;
                        HshAlg = 2;
                        break;
                }
            } else {
                ((TElPGPPublicKeyEntity) (FKey)).setVersion(3);
                FPublicKey.FKey.setVersion(3);
                ((TElPGPEntity) (FKey)).setOldPacket(true);
                ((TElPGPEntity) (FPublicKey.FKey)).setOldPacket(true);
                SymAlg = 1;
                HshAlg = 1;
            }
            // The plain MPIs with their checksum are stored as the encrypted key. changeProtection
            // then decrypts them under the empty passphrase and re-encrypts them with Password at
            // ptNormal, or with ptNone when Password is empty.
            FKey.setEncryptedKey(KeyData);
            // Both keys are marked read-only before changeProtection runs; changePassphrase and
            // the signing methods require this flag.
            FReadOnly = true;
            FPublicKey.FReadOnly = true;
            changeProtection(Password, TSBPGPProtectionType.ptNormal, SymAlg, HshAlg);
        } finally {
            // The lock is released first, then the temporary arrays, on every exit.
            releaseLock();
            SBUtils.releaseArrays(new byte[][] {KeyData}, new byte[][] {MPIntBuf}, new byte[][] {Blob});
            SBUtils.releaseArrays(new byte[][] {E}, new byte[][] {N}, new byte[][] {D}, new byte[][] {P}, new byte[][] {Q}, new byte[][] {G});
            SBUtils.releaseArrays(new byte[][] {DP}, new byte[][] {DQ}, new byte[][] {QInv}, new byte[][] {X}, new byte[][] {Y});
        }
    }
	
	
	/**
	 * Starts asynchronous generation of key material for Algorithm and keeps it in FGenerationKM;
	 * endGenerate later finishes it through generate with the same Bits and Algorithm. It refuses
	 * while the key is read-only or a generation is pending. Bit-size rules are checked only when
	 * generate runs, and unknown algorithms throw before any material is created.
	 */
	public final void beginGenerate(int Bits, int Algorithm)
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltPGP))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		
		if (FReadOnly || FPublicKey.FReadOnly)
		{
			throw new EElPGPKeyException("Cannot modify key");
		}
		
		
		if (FGenerationKM != null)
		{
			throw new EElPGPUserException("Key is already prepared for the cryptographic operation");
		}
		
		FGenerationBits = Bits;
		FGenerationAlgorithm = Algorithm;
		
		switch (Algorithm)
		{
			case  1 :
			case  2 :
			case  3 :
				FGenerationKM = new TElRSAKeyMaterial();
				((TElRSAKeyMaterial)(FGenerationKM)).beginGenerate(Bits);
				break;
			case  16 :
			case  20 :
				FGenerationKM = new TElElGamalKeyMaterial();
				((TElElGamalKeyMaterial)(FGenerationKM)).beginGenerate(Bits);
				break;
			case  17 :
				FGenerationKM = new TElDSAKeyMaterial();
				((TElDSAKeyMaterial)(FGenerationKM)).beginGenerate(Bits, FQBits);
				break;
			case  18 :
			case  19 :
				// The curve choice mirrors generate: setCurve's value if nonzero, otherwise a
				// curve derived from Bits.
				int ACurve = 0;
				if (FCurve == 0)
				{
					ACurve = SBPGPUtils.pgpCurveByBits(Bits);
				}
				else
				{
					ACurve = FCurve;
				}
				FGenerationKM = new TElECKeyMaterial();
				((TElECKeyMaterial)(FGenerationKM)).setCurveOID(SBPGPUtils.oidByPGPCurve(ACurve));
				((TElECKeyMaterial)(FGenerationKM)).beginGenerate(0);
				break;
			default:
				throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm");
		}
	}
	
	/**
	 * Completes a generation started by beginGenerate by running generate with the saved bits and
	 * algorithm, and throws if none is pending. Example: beginGenerate(2048, 1) followed by
	 * endGenerate("pw", false, 0) runs generate("pw", 2048, 1, false, 0), which finds RSA material
	 * waiting.
	 */
	public final void endGenerate(String Password, boolean UseOldFormat, int Expires)
	{
		if (FGenerationKM == null)
		{
			throw new EElPGPKeyException("Key is not being generated, use BeginGenerate() method");
		}
		generate(Password, FGenerationBits, FGenerationAlgorithm, UseOldFormat, Expires);
	}
	
	/**
	 * Aborts a pending generation. For a primary secret key it first cancels and frees a subkey
	 * generated alongside, then cancels the asynchronous operation and frees FGenerationKM, even
	 * if cancelling throws. With nothing pending it does nothing.
	 */
	public final void cancelGeneration()
	{
		TElPGPSecretSubkey SubKey = null;
		if (FGenerationKM != null)
		{
			try
			{
				if (this instanceof TElPGPSecretKey)
				{
					if (((TElPGPSecretKey)(this)).FGeneratedSubkey != null)
					{
						((TElPGPCustomSecretKey)(((TElPGPSecretKey)(this)).FGeneratedSubkey)).cancelGeneration();
						SubKey = ((TElPGPSecretKey)(this)).FGeneratedSubkey;
						{
							Object[] oTempVar_0 = new Object[] { SubKey};
							SBUtils.freeAndNil(oTempVar_0);
							SubKey = (TElPGPSecretSubkey) oTempVar_0[0];
						}
						
						((TElPGPSecretKey)(this)).FGeneratedSubkey = null;
					}
				}
				FGenerationKM.cancelAsyncOperation();
			}
			finally
			{
				{
					Object[] oTempVar_1 = new Object[] { FGenerationKM};
					SBUtils.freeAndNil(oTempVar_1);
					FGenerationKM = (TElPublicKeyMaterial) oTempVar_1[0];
				}
				
			}
		}
	}
	
	/**
	 * Re-protects the key with NewPassphrase at ProtectionType, keeping the current cipher and S2K
	 * hash. The current passphrase must already be set, because changeProtection decrypts with it
	 * first, and the key must hold data.
	 */
	public final void changePassphrase(String NewPassphrase, TSBPGPProtectionType ProtectionType)
	{
		if (!FReadOnly)
		{
			throw new EElPGPKeyException("Key data not set");
		}
		
		changeProtection(NewPassphrase, ProtectionType, getEncryptionAlgorithm(), getHashAlgorithm());
	}
	
	/**
	 * Decrypts the secret MPIs with the current passphrase, rewrites the cipher, IV and S2K fields
	 * for the requested protection, sets NewPassphrase and encrypts again. The order matters:
	 * getSecretData has to run under the old settings, and setSecretData reads the new passphrase.
	 * A wrong current passphrase throws from getSecretData before any field changes, and an empty
	 * NewPassphrase removes the protection.
	 */
	public final void changeProtection(String NewPassphrase, TSBPGPProtectionType PrType, int EncAlgorithm, int HshAlgorithm)
	{
		byte[] KeyData = new byte[0];
		byte[] NewIV = new byte[0];
		byte[] Salt = new byte[0];
		// Both algorithm ids are validated before the lock is taken or any field is touched.
		if (!SBPGPUtils.isCorrectSymmetricAlgorithm(EncAlgorithm))
		{
			throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", new Object[] { EncAlgorithm}));
		}
		if (!SBPGPUtils.isCorrectHashAlgorithm(HshAlgorithm))
		{
			throw new EElPGPUnsupportedAlgorithmException("Unsupported hash algorithm");
		}
		
		acquireLock();
		try
		{
			/* unprotect secret keys */
			KeyData = getSecretData();
			if ((((TElPGPPublicKeyEntity)(FKey)).getVersion() == 2) || (((TElPGPPublicKeyEntity)(FKey)).getVersion() == 3))
			{
				/* old key versions accept only a limited set of symmetric algorithms */
				switch (EncAlgorithm)
				{
					case  0 :
					case  1 :
					case  3 :
					case  4 :
					case  7 :
					case  9 :
						FKey.setSymmetricAlgorithm(((byte)(EncAlgorithm)));
						break;
					default:
						throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", new Object[] { EncAlgorithm}));
				}
			}
			else
			{
				FKey.setSymmetricAlgorithm(((byte)(EncAlgorithm)));
			}
			
			{
				// An 8-byte salt and a random IV of the cipher's block size are prepared; the salt
				// is filled only for protection types that use it.
				byte[][] tempArr = new byte[][] { Salt};
				SBUtils.setLength(tempArr, 8);
				Salt = tempArr[0];
			}
			{
				byte[][] tempArr = new byte[][] { NewIV};
				SBUtils.setLength(tempArr, SBPGPUtils.skGetBlockSize(EncAlgorithm));
				NewIV = tempArr[0];
			}
			FRandom.generate(NewIV, NewIV != null ? NewIV.length : 0);
			
			FKey.setIV(SBStrUtils.copy(NewIV));
			FKey.getS2K().setHashAlgorithm(HshAlgorithm);
			// An empty or null passphrase forces ptNone, whatever protection was requested.
			if ((NewPassphrase == null ? 0 : NewPassphrase.length()) == 0)
			{
				PrType = TSBPGPProtectionType.ptNone;
			}
			
			if (((TElPGPPublicKeyEntity)(FKey)).getVersion() == 4)
			{
				// Ordinals 1 to 3 write the settings that getProtection reads back as ptLow,
				// ptNormal and ptHigh: usage 0xfe with S2K type 0, usage 0xff with type 3, and
				// usage 0xfe with type 3. The bytes -2 and -1 are 0xfe and 0xff.
				switch (PrType.fpcOrdinal())
				{
					case  0 :
						FKey.setSymmetricAlgorithm(((byte) 0));
						FKey.setS2KUsage(((byte) 0));
						FKey.setIV(null);
						break;
					case  1 :
						// With no cipher chosen, cipher 3 is used and a new IV of its block size
						// replaces the one sized for cipher 0 above.
						if (FKey.getSymmetricAlgorithm() == 0)
						{
							FKey.setSymmetricAlgorithm(((byte) 3));
							{
								byte[][] tempArr = new byte[][] { NewIV};
								SBUtils.setLength(tempArr, SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm()));
								NewIV = tempArr[0];
							}
							FRandom.generate(NewIV, SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm()));
							FKey.setIV(SBStrUtils.copy(NewIV));
						}
						FKey.setS2KUsage(((byte) -2));
						FKey.getS2K().setS2KType(((byte) 0));
						break;
					case  2 :
						if (FKey.getSymmetricAlgorithm() == 0)
						{
							FKey.setSymmetricAlgorithm(((byte) 3));
							{
								byte[][] tempArr = new byte[][] { NewIV};
								SBUtils.setLength(tempArr, SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm()));
								NewIV = tempArr[0];
							}
							FRandom.generate(NewIV, SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm()));
							FKey.setIV(SBStrUtils.copy(NewIV));
						}
						FKey.setS2KUsage(((byte) -1));
						FKey.getS2K().setS2KType(((byte) 3));
						// Type 3 specifiers get the count byte 96 and a freshly generated salt.
						FKey.getS2K().setCount(((byte) 96));
						FRandom.generate(Salt, Salt != null ? Salt.length : 0);
						FKey.getS2K().setSalt(Salt);
						break;
					case  3 :
						if (FKey.getSymmetricAlgorithm() == 0)
						{
							FKey.setSymmetricAlgorithm(((byte) 3));
							{
								byte[][] tempArr = new byte[][] { NewIV};
								SBUtils.setLength(tempArr, SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm()));
								NewIV = tempArr[0];
							}
							FRandom.generate(NewIV, SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm()));
							FKey.setIV(SBStrUtils.copy(NewIV));
						}
						FKey.setS2KUsage(((byte) -2));
						FKey.getS2K().setS2KType(((byte) 3));
						FKey.getS2K().setCount(((byte) 96));
						FRandom.generate(Salt, Salt != null ? Salt.length : 0);
						FKey.getS2K().setSalt(Salt);
						break;
				}
			}
			else
			{
				// Version 2 and 3 keys have no S2K fields to set. Any protection above none only
				// ensures a cipher, defaulting to 1 with a new IV.
				if ((((TElPGPPublicKeyEntity)(FKey)).getVersion() == 3) || (((TElPGPPublicKeyEntity)(FKey)).getVersion() == 2))
				{
					switch (PrType.fpcOrdinal())
					{
						case  0 :
							FKey.setSymmetricAlgorithm(((byte) 0));
							FKey.setIV(SBUtils.emptyArray());
							break;
						case  1 :
						case  2 :
						case  3 :
							if (FKey.getSymmetricAlgorithm() == 0)
							{
								FKey.setSymmetricAlgorithm(((byte) 1));
								{
									byte[][] tempArr = new byte[][] { NewIV};
									SBUtils.setLength(tempArr, SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm()));
									NewIV = tempArr[0];
								}
								FRandom.generate(NewIV, SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm()));
								FKey.setIV(SBStrUtils.copy(NewIV));
							}
							break;
						default:
							throw new EElPGPInvalidDataException("Invalid parameter");
					}
				}
			}
			// The new passphrase must be in place before setSecretData, which derives the new key
			// from it.
			setPassphrase(NewPassphrase);
			setSecretData(KeyData);
		}
		finally
		{
			releaseLock();
			{
				byte[][] tempArr_0 = new byte[][] { KeyData};
				SBUtils.releaseArray(tempArr_0, true);
				KeyData = tempArr_0[0];
			}
			{
				byte[][] tempArr_1 = new byte[][] { NewIV};
				byte[][] tempArr_2 = new byte[][] { Salt};
				SBUtils.releaseArrays(tempArr_1, tempArr_2);
				NewIV = tempArr_1[0];
				Salt = tempArr_2[0];
			}
		}
	}
	
	/**
	 * Certifies User on PublicKey. CertType 0 to 3 selects signature class 16 to 19, and the
	 * version and hash are chosen for this key. The public key packet and the user packet are
	 * serialized into FPacketData and hashed, and sign(HashFunc, Signature, 255) completes the
	 * signature. Version 3 signatures accept only a TElPGPUserID, and the user is marked read-only
	 * afterwards.
	 */
	public final void sign(TElPGPPublicKey PublicKey, TElPGPCustomUser User, TElPGPSignature Signature, int CertType)
	{
		try
		{
			TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
			int SigClass = 0;
			TElPGPEntity Packet = null;
			TElHashFunction HashFunc = null;
			if (!FReadOnly)
			{
				throw new EElPGPKeyException("Key data not set");
			}
			
			HashFunc = null;
			// Example: CertType 2 gives class 18; values outside 0 to 3 throw before the signature
			// is modified.
			switch (CertType)
			{
				case  0 :
					SigClass = 16;
					
					break;
				case  1 :
					SigClass = 17;
					
					break;
				case  2 :
					SigClass = 18;
					
					break;
				case  3 :
					SigClass = 19;
					
					break;
				default:
					throw new EElPGPInvalidArgException("Invalid parameter");
			}
			Signature.setVersion((byte) calculateSignatureVersion(Signature));
			Signature.FSignature.setSignatureClass(((byte)(SigClass)));
			Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
			
			acquireLock();
			try
			{
				// calculateSignatureVersion returns 3 or 4 or throws, and that value was just
				// stored in the signature, so one of these cases sets HashFunc.
				switch (Signature.getVersion())
				{
					case  4 :
						{
							TElHashFunction[] tempFunc = new TElHashFunction[1];
							SBPGPMD.mdInitialize(tempFunc, Signature.getHashAlgorithm());
							HashFunc = tempFunc[0];
						}
						{
							// FPacketData is emptied first, so only the packets serialized below
							// are hashed.
							byte[][] tempArr = new byte[][] { FPacketData};
							SBUtils.setLength(tempArr, 0);
							FPacketData = tempArr[0];
						}
						// Serialization pattern used throughout this class: keep a copy of the
						// packet's current write handler, install writePacketData, set the write
						// flags, call save so the bytes arrive in FPacketData, then clear the
						// flags and restore the old handler. Class.forName("[B") is byte[].class.
						Packet = ((TElPGPCustomPublicKey)(PublicKey)).FKey;
						((FpcBaseProcVarType)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
						Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, Class.forName("[B"), Integer.TYPE, Integer.TYPE}));
						Packet.setWriteFlags(3);
						Packet.save(null, null);
						Packet.setWriteFlags(0);
						Packet.setOnWrite(OldWriteHandler);
						// A user ID or user attribute packet is hashed after the key packet; any
						// other user type throws.
						if (User instanceof TElPGPUserID)
						{
							Packet = ((TElPGPUserID)(User)).FPacket;
						}
						else
						{
							if (User instanceof TElPGPUserAttr)
							{
								Packet = ((TElPGPUserAttr)(User)).FPacket;
							}
							else
							{
								throw new EElPGPUserException("Invalid parameter");
							}
						}
						((FpcBaseProcVarType)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
						Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, Class.forName("[B"), Integer.TYPE, Integer.TYPE}));
						Packet.setWriteFlags(3);
						Packet.save(null, null);
						Packet.setWriteFlags(0);
						Packet.setOnWrite(OldWriteHandler);
						/* hash signed data (using appropriate hash function) */
						HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
						{
							byte[][] tempArr = new byte[][] { FPacketData};
							SBUtils.setLength(tempArr, 0);
							FPacketData = tempArr[0];
						}
						break;
					case  3 :
						{
							TElHashFunction[] tempFunc = new TElHashFunction[1];
							SBPGPMD.mdInitialize(tempFunc, Signature.getHashAlgorithm());
							HashFunc = tempFunc[0];
						}
						{
							byte[][] tempArr = new byte[][] { FPacketData};
							SBUtils.setLength(tempArr, 0);
							FPacketData = tempArr[0];
						}
						Packet = ((TElPGPCustomPublicKey)(PublicKey)).FKey;
						((FpcBaseProcVarType)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
						Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, Class.forName("[B"), Integer.TYPE, Integer.TYPE}));
						Packet.setWriteFlags(3);
						Packet.save(null, null);
						Packet.setWriteFlags(0);
						Packet.setOnWrite(OldWriteHandler);
						if (!(User instanceof TElPGPUserID))
						{
							throw new EElPGPUserException("Invalid parameter");
						}
						Packet = ((TElPGPUserID)(User)).FPacket;
						((FpcBaseProcVarType)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
						Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, Class.forName("[B"), Integer.TYPE, Integer.TYPE}));
						// Version 3 certifications write the user ID with flags 1 instead of 3.
						Packet.setWriteFlags(1);
						Packet.save(null, null);
						Packet.setWriteFlags(0);
						Packet.setOnWrite(OldWriteHandler);
						HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
						{
							byte[][] tempArr = new byte[][] { FPacketData};
							SBUtils.setLength(tempArr, 0);
							FPacketData = tempArr[0];
						}
						break;
				}
			}
			finally
			{
				releaseLock();
			}
			Packet = null;
			// The user is marked read-only once its packet has been hashed.
			User.FReadOnly = true;
			// Class 255 tells the final sign to keep the class set above.
			sign(HashFunc, Signature, 255);
		}
		catch (Throwable e)
		{
			// rethrow passes the checked exception Class.forName declares, and any other
			// throwable, through without wrapping.
			throw rethrow(e);
		}
	}


    /**
     * Makes a binding signature between a primary key and a subkey; only version 4 keys are
     * supported. A primary secret key signing a public subkey produces class 24, a secret subkey
     * signing its primary public key produces class 25, and any other pairing throws. Both key
     * packets are hashed, and the final sign runs while the lock is still held.
     */
    public final void sign(TElPGPCustomPublicKey Key, TElPGPSignature Signature, TElPGPSignature EmbeddedSignature)
    {
      try {
        TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
        TElPGPEntity Packet = null;
        TElPGPSignatureSubpacket Subpacket = null;
        TElHashFunction HashFunc = null;
        int Index = 0;
        if (!FReadOnly)
            throw new EElPGPKeyException("Key data not set");
        HashFunc = null;
        if ((((TElPGPPublicKeyEntity) FKey).getVersion() == 4))
        {
            Signature.setVersion((byte) 4);
            if ((this instanceof TElPGPSecretKey) && (Key instanceof TElPGPPublicSubkey))
                Signature.FSignature.setSignatureClass((byte) 24);
            else if (this instanceof TElPGPSecretSubkey && Key instanceof TElPGPPublicKey)
                Signature.FSignature.setSignatureClass((byte) 25);
            else
                throw new EElPGPUserException("Invalid parameter");
            acquireLock();
            try
            {
                 Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
                 TElHashFunction[] localHF0 = new TElHashFunction[1];
                 SBPGPMD.mdInitialize(localHF0, Signature.getHashAlgorithm());
                 HashFunc = localHF0[0];
                 // Leftover bytes from earlier work are cleared so they do not enter this hash.
                 byte[][] tmp = new byte[1][]; system.fpc_initialize_array_dynarr(tmp, 0); tmp[0] = FPacketData; SBUtils.setLength(tmp, 0); FPacketData = tmp[0];

                // The primary key's packet is hashed before the subkey's packet; swapping the order
                // changes the digest.
                Packet = ((Signature.FSignature.getSignatureClass() & 0xFF) == 25) ? Key.FKey : FPublicKey.FKey;
                ((FpcBaseProcVarType)Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[]{TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
                Packet.setWriteFlags(3);
                Packet.save(null, null);
                Packet.setWriteFlags(0); 
                Packet.setOnWrite(OldWriteHandler);

                HashFunc.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
                {
                    byte[][] tmp0 = new byte[1][]; system.fpc_initialize_array_dynarr(tmp0, 0); tmp0[0] = FPacketData; SBUtils.setLength(tmp0, 0); FPacketData = tmp0[0];
                }

                Packet = ((Signature.FSignature.getSignatureClass() & 0xFF) == 25) ? FPublicKey.FKey : Key.FKey;
                ((FpcBaseProcVarType)Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[]{TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
                Packet.setWriteFlags(3);
                Packet.save(null, null);
                Packet.setWriteFlags(0); 
                Packet.setOnWrite(OldWriteHandler);

                HashFunc.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
                {
                    byte[][] tmp0 = new byte[1][]; system.fpc_initialize_array_dynarr(tmp0, 0); tmp0[0] = FPacketData; SBUtils.setLength(tmp0, 0); FPacketData = tmp0[0];
                }

                // For class 24, EmbeddedSignature is attached as an embedded-signature subpacket
                // only when it is given and the subkey's algorithm can sign.
                if (((Signature.FSignature.getSignatureClass() & 0xFF) == 24) && (SBPGPUtils.algorithmCanSign(Key.getPublicKeyAlgorithm()) != false))
                    if (EmbeddedSignature != null)
                    {
                        Index = Signature.addExtension(TSBPGPSignatureExtension.seEmbeddedSig, true, false);

                        Subpacket = (TElPGPSignatureSubpacket) Signature.getExtensions(Index);
                        ((TElPGPEmbeddedSignatureSignatureSubpacket)Subpacket).getSignature().assign(EmbeddedSignature.FSignature);
                    }

                this.sign(HashFunc, Signature, 255);
            } finally { 
             releaseLock();
             Packet = null;
             Subpacket = null;
            }
        }
        else
            throw new EElPGPInvalidKeyException("Invalid key version");
      } catch (Throwable undeclared) {
        throw rethrow(undeclared);
      }
    }


    /**
     * Signs Key's own packet with a version 4 class 0x1F signature. Only that packet is hashed
     * before the final sign.
     */
    public final void directSign(TElPGPCustomPublicKey Key, TElPGPSignature Signature)
    {
      try {
        TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
        TElPGPEntity Packet = null;
        TElHashFunction HashFunc = null;
        if (!FReadOnly)
            throw new EElPGPKeyException("Key data not set");
        Signature.setVersion((byte) 4);
        Signature.FSignature.setSignatureClass((byte) 0x1F);
        Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
        HashFunc = null;
         // The hash function is created before the lock is taken; only the packet serialization
         // runs under it.
         TElHashFunction[] localHF0 = new TElHashFunction[1];
         SBPGPMD.mdInitialize(localHF0, Signature.getHashAlgorithm());
         HashFunc = localHF0[0];

        acquireLock();
        try {
          byte[][] tmp0 = new byte[1][]; system.fpc_initialize_array_dynarr(tmp0, 0); tmp0[0] = FPacketData; SBUtils.setLength(tmp0, 0); FPacketData = tmp0[0];
          Packet = Key.FKey;
          ((FpcBaseProcVarType)Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
          Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[]{TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
          Packet.setWriteFlags(3);
          Packet.save(null, null);
          Packet.setWriteFlags(0); 
          Packet.setOnWrite(OldWriteHandler);

          HashFunc.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
            {
                byte[][] tmp1 = new byte[1][]; system.fpc_initialize_array_dynarr(tmp1, 0); tmp1[0] = FPacketData; SBUtils.setLength(tmp1, 0); FPacketData = tmp1[0];
            }
        } finally { 
         releaseLock();
        }
        Packet = null;

        this.sign(HashFunc, Signature, 255);
      } catch (Throwable undeclared) {
        throw rethrow(undeclared);
      }
    }

    /**
     * Revokes a primary key with class 32 or a subkey with class 40; other key types throw.
     * Version 4 hashes the key packet, preceded by the primary key packet for a subkey, and adds a
     * reason-for-revocation subpacket with reason 0 and an empty comment when none is present.
     * Version 3 hashes only Key's packet. Signing happens inside the lock.
     */
    public final void revoke(TElPGPCustomPublicKey Key, TElPGPSignature Signature)
    {
      try {
        TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
        TElPGPEntity Packet = null;
        TElPGPSignatureSubpacket Subpacket = null;
        TElHashFunction HashFunc = null;
        int Index = 0;
        if (!FReadOnly)
            throw new EElPGPKeyException("Key data not set");
        acquireLock();
        try {
            HashFunc = null;
            Signature.setVersion((byte) (calculateSignatureVersion(Signature) & 0xFF));
            if (Key instanceof TElPGPPublicKey)
                Signature.FSignature.setSignatureClass((byte) 32);
            else if (Key instanceof TElPGPPublicSubkey) 
                Signature.FSignature.setSignatureClass((byte) 40);
            else
                throw new EElPGPUserException("Invalid parameter");
    
            Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
            if ((Signature.getVersion() & 0xFF) == 4)
            {

                 TElHashFunction[] localHF0 = new TElHashFunction[1];
                 SBPGPMD.mdInitialize(localHF0, Signature.getHashAlgorithm());
                 HashFunc = localHF0[0];

                byte[][] tmp = new byte[1][]; system.fpc_initialize_array_dynarr(tmp, 0); tmp[0] = FPacketData;  SBUtils.setLength(tmp, 0); FPacketData = tmp[0];
                // a subkey revocation also covers the primary key packet
                if (Key instanceof TElPGPPublicSubkey)
                {
                    Packet = ((TElPGPCustomPublicKey)((TElPGPPublicSubkey)Key).getSupkey()).FKey;
                    ((FpcBaseProcVarType)Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[]{TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
                    Packet.setWriteFlags(3);
                    Packet.save(null, null);
                    Packet.setWriteFlags(0); 
                    Packet.setOnWrite(OldWriteHandler);
                }

                Packet = Key.FKey;
                ((FpcBaseProcVarType)Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[]{TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
                Packet.setWriteFlags(3);
                Packet.save(null, null);
                Packet.setWriteFlags(0); 
                Packet.setOnWrite(OldWriteHandler);

                HashFunc.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
                {
                    byte [][] tmp0 = new byte[1][];   system.fpc_initialize_array_dynarr(tmp0, 0); tmp0[0] = FPacketData; SBUtils.setLength(tmp0, 0); FPacketData = tmp0[0];
                }

                // The default reason subpacket is registered through addExtension and also
                // appended to the packet's subpacket list.
                Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
                if (Subpacket == null)
                {
                    Index = Signature.addExtension(TSBPGPSignatureExtension.seReasonForRevocation, true, false);
                    Subpacket = Signature.getExtensions(Index);
                    ((TElPGPReasonForRevocationSignatureSubpacket)Subpacket).setComment("");
                    ((TElPGPReasonForRevocationSignatureSubpacket)Subpacket).setReason(0);
                    Signature.FSignature.getSubpackets().add(Subpacket);
                }
            }
            else if ((Signature.getVersion() & 0xFF) == 3)
            {

                 TElHashFunction[] localHF0 = new TElHashFunction[1];
                 SBPGPMD.mdInitialize(localHF0, Signature.getHashAlgorithm());
                 HashFunc = localHF0[0];

                byte[][] tmp1 = new byte[1][]; system.fpc_initialize_array_dynarr(tmp1, 0); tmp1[0] = FPacketData; SBUtils.setLength(tmp1, 0); FPacketData = tmp1[0];
                Packet = Key.FKey;
                ((FpcBaseProcVarType)Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[]{TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
                Packet.setWriteFlags(3);
                Packet.save(null, null);
                Packet.setWriteFlags(0); 
                Packet.setOnWrite(OldWriteHandler);

                HashFunc.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
                {
                    byte[][] tmp2 = new byte[1][];
                    system.fpc_initialize_array_dynarr(tmp2, 0);
                    tmp2[0] = FPacketData;
                    SBUtils.setLength(tmp2, 0);
                    FPacketData = tmp2[0];
                }
            }

            this.sign(HashFunc, Signature, 255);
        } finally {
            releaseLock();
            Packet = null;
            Subpacket = null;
        }
      } catch (Throwable undeclared) {
        throw rethrow(undeclared);
      }
    }


    /**
     * Revokes a certification of User on Key with class 0x30. Both versions hash the key packet
     * and then the user packet, the user written with flags 3 for version 4 and flags 1 for
     * version 3. Version 4 also ensures a reason-for-revocation subpacket and, when
     * RevokedSignature is given, a target subpacket identifying it.
     */
    public final void revoke(TElPGPPublicKey Key, TElPGPCustomUser User, TElPGPSignature Signature, TElPGPSignature RevokedSignature) {
        try {
            TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
            TElPGPEntity Packet = null;
            TElPGPSignatureSubpacket Subpacket = null;
            TElHashFunction HashFunc = null;
            int Index = 0;
            if (!FReadOnly) {
                throw new EElPGPKeyException("Key data not set");
            }
            acquireLock();
            try {
                HashFunc = null;
                Signature.setVersion((byte) (calculateSignatureVersion(Signature) & 0xff));
                Signature.FSignature.setSignatureClass((byte) 0x30);
                Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
                if ((Signature.getVersion() & 0xff) == 4) {
                    TElHashFunction[] functions = new TElHashFunction[1];
                    SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
                    HashFunc = functions[0];
                    byte[][] pktBuf = new byte[1][];
                    system.fpc_initialize_array_dynarr(pktBuf, 0);
                    byte[][] pktBufRef = pktBuf;
                    pktBufRef[0] = FPacketData;
                    SBUtils.setLength(pktBufRef, 0);
                    FPacketData = pktBufRef[0];
                    Packet = ((TElPGPCustomPublicKey) Key).FKey;
                    ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    Class[] argTypes = new Class[5];
                    Class[] argTypesRef = argTypes;
                    argTypesRef[0] = TObject.class;
                    argTypesRef[1] = TObject.class;
                    argTypesRef[2] = Class.forName("[B");
                    argTypesRef[3] = Integer.TYPE;
                    argTypesRef[4] = Integer.TYPE;
                    Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", argTypes));
                    Packet.setWriteFlags(3);
                    Packet.save(null, null);
                    Packet.setWriteFlags(0);
                    Packet.setOnWrite(OldWriteHandler);
                    if (User instanceof TElPGPUserID)
                        Packet = ((TElPGPUserID) User).FPacket;
                    else if (User instanceof TElPGPUserAttr)
                        Packet = ((TElPGPUserAttr) User).FPacket;
                    else
                        throw new EElPGPUserException("Invalid parameter");
                    ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    Class[] argTypes2 = new Class[5];
                    Class[] argTypes2Ref = argTypes2;
                    argTypes2Ref[0] = TObject.class;
                    argTypes2Ref[1] = TObject.class;
                    argTypes2Ref[2] = Class.forName("[B");
                    argTypes2Ref[3] = Integer.TYPE;
                    argTypes2Ref[4] = Integer.TYPE;
                    Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", argTypes2));
                    Packet.setWriteFlags(3);
                    Packet.save(null, null);
                    Packet.setWriteFlags(0);
                    Packet.setOnWrite(OldWriteHandler);
                    HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
                    byte[][] pktBuf2 = new byte[1][];
                    system.fpc_initialize_array_dynarr(pktBuf2, 0);
                    byte[][] pktBuf2Ref = pktBuf2;
                    pktBuf2Ref[0] = FPacketData;
                    SBUtils.setLength(pktBuf2Ref, 0);
                    FPacketData = pktBuf2Ref[0];
                    Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
                    if (Subpacket == null) {
                        Index = Signature.addExtension(TSBPGPSignatureExtension.seReasonForRevocation, true, false);
                        Subpacket = Signature.getExtensions(Index);
                        ((TElPGPReasonForRevocationSignatureSubpacket) Subpacket).setComment("");
                        ((TElPGPReasonForRevocationSignatureSubpacket) Subpacket).setReason(0);
                    }
                    // The target subpacket records the revoked signature's algorithm, hash id 2
                    // and the hash-2 digest of that signature serialized with flags 3. FPacketData
                    // was emptied just before, so the digest covers only that signature.
                    if (RevokedSignature != null) {
                        if (Signature.getExtensionCount(TSBPGPSignatureExtension.seTarget) == 0) {
                            Signature.addExtension(TSBPGPSignatureExtension.seTarget, true, false);
                        }
                        Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seTarget, 0);
                        ((TElPGPTargetSignatureSubpacket) Subpacket).setPublicKeyAlgorithm((byte) (RevokedSignature.FSignature.getPublicKeyAlgorithm() & 0xff));
                        ((TElPGPTargetSignatureSubpacket) Subpacket).setHashAlgorithm((byte) 2);
                        TElPGPEntity entity = RevokedSignature.FSignature;
                        Class[] argTypes4 = new Class[5];
                        Class[] argTypes4Ref = argTypes4;
                        argTypes4Ref[0] = TObject.class;
                        argTypes4Ref[1] = TObject.class;
                        argTypes4Ref[2] = Class.forName("[B");
                        argTypes4Ref[3] = Integer.TYPE;
                        argTypes4Ref[4] = Integer.TYPE;
                        entity.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", argTypes4));
                        ((TElPGPEntity) RevokedSignature.FSignature).setWriteFlags(3);
                        ((TElPGPEntity) RevokedSignature.FSignature).save(null, null);
                        ((TElPGPEntity) RevokedSignature.FSignature).setWriteFlags(0);
                        ((TElPGPEntity) RevokedSignature.FSignature).setOnWrite(OldWriteHandler);
                        ((TElPGPTargetSignatureSubpacket) Subpacket).setHash(SBPGPMD.mdHash(2,
                                FPacketData,
                                FPacketData != null ? FPacketData.length : 0));
                        byte[][] pktBuf3 = new byte[1][];
                        system.fpc_initialize_array_dynarr(pktBuf3, 0);
                        byte[][] pktBuf3Ref = pktBuf3;
                        pktBuf3Ref[0] = FPacketData;
                        SBUtils.setLength(pktBuf3Ref, 0);
                        FPacketData = pktBuf3Ref[0];
                    }
                } else if ((Signature.getVersion() & 0xff) == 3) {
                    TElHashFunction[] functions = new TElHashFunction[1];
                    SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
                    HashFunc = functions[0];
                    byte[][] pktBuf = new byte[1][];
                    system.fpc_initialize_array_dynarr(pktBuf, 0);
                    byte[][] pktBufRef = pktBuf;
                    pktBufRef[0] = FPacketData;
                    SBUtils.setLength(pktBufRef, 0);
                    FPacketData = pktBufRef[0];
                    Packet = ((TElPGPCustomPublicKey) Key).FKey;
                    ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    Class[] argTypes = new Class[5];
                    Class[] argTypesRef = argTypes;
                    argTypesRef[0] = TObject.class;
                    argTypesRef[1] = TObject.class;
                    argTypesRef[2] = Class.forName("[B");
                    argTypesRef[3] = Integer.TYPE;
                    argTypesRef[4] = Integer.TYPE;
                    Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", argTypes));
                    Packet.setWriteFlags(3);
                    Packet.save(null, null);
                    Packet.setWriteFlags(0);
                    Packet.setOnWrite(OldWriteHandler);
                    if (User instanceof TElPGPUserID)
                        Packet = ((TElPGPUserID) User).FPacket;
                    else if (User instanceof TElPGPUserAttr)
                        Packet = ((TElPGPUserAttr) User).FPacket;
                    else
                        throw new EElPGPUserException("Invalid parameter");
                    ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    Class[] argTypes2 = new Class[5];
                    Class[] argTypes2Ref = argTypes2;
                    argTypes2Ref[0] = TObject.class;
                    argTypes2Ref[1] = TObject.class;
                    argTypes2Ref[2] = Class.forName("[B");
                    argTypes2Ref[3] = Integer.TYPE;
                    argTypes2Ref[4] = Integer.TYPE;
                    Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", argTypes2));
                    Packet.setWriteFlags(1);
                    Packet.save(null, null);
                    Packet.setWriteFlags(0);
                    Packet.setOnWrite(OldWriteHandler);
                    HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
                    byte[][] pktBuf2 = new byte[1][];
                    system.fpc_initialize_array_dynarr(pktBuf2, 0);
                    byte[][] pktBuf2Ref = pktBuf2;
                    pktBuf2Ref[0] = FPacketData;
                    SBUtils.setLength(pktBuf2Ref, 0);
                    FPacketData = pktBuf2Ref[0];
                }
                sign(HashFunc, Signature, 0xFF);
            } finally {
                releaseLock();
                Packet = null;
                Subpacket = null;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Revokes with a version 4 class 0x30 signature over Key's packet alone. It adds a reason
     * subpacket if missing and, for RevokedSignature, a target subpacket computed as in the user
     * revocation.
     */
    public final void directRevoke(TElPGPCustomPublicKey Key, TElPGPSignature Signature, TElPGPSignature RevokedSignature) {
        try {
            TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
            TElPGPEntity Packet = null;
            TElPGPSignatureSubpacket Subpacket = null;
            TElHashFunction HashFunc = null;
            if (!FReadOnly) {
                throw new EElPGPKeyException("Key data not set");
            }
            HashFunc = null;
            Signature.setVersion((byte) 4);
            Signature.FSignature.setSignatureClass((byte) 0x30);
            Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
            TElHashFunction[] functions = new TElHashFunction[1];
            SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
            HashFunc = functions[0];
            acquireLock();
            try {
                byte[][] pktBuf = new byte[1][];
                system.fpc_initialize_array_dynarr(pktBuf, 0);
                byte[][] pktBufRef = pktBuf;
                pktBufRef[0] = FPacketData;
                SBUtils.setLength(pktBufRef, 0);
                FPacketData = pktBufRef[0];
                Packet = Key.FKey;
                ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                Class[] argTypes = new Class[5];
                Class[] argTypesRef = argTypes;
                argTypesRef[0] = TObject.class;
                argTypesRef[1] = TObject.class;
                argTypesRef[2] = Class.forName("[B");
                argTypesRef[3] = Integer.TYPE;
                argTypesRef[4] = Integer.TYPE;
                Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", argTypes));
                Packet.setWriteFlags(3);
                Packet.save(null, null);
                Packet.setWriteFlags(0);
                Packet.setOnWrite(OldWriteHandler);
                HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
                byte[][] pktBuf2 = new byte[1][];
                system.fpc_initialize_array_dynarr(pktBuf2, 0);
                byte[][] pktBuf2Ref = pktBuf2;
                pktBuf2Ref[0] = FPacketData;
                SBUtils.setLength(pktBuf2Ref, 0);
                FPacketData = pktBuf2Ref[0];
                Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
                if (Subpacket == null) {
                    Signature.addExtension(TSBPGPSignatureExtension.seReasonForRevocation, true, false);
                    Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
                    ((TElPGPReasonForRevocationSignatureSubpacket) Subpacket).setComment("");
                    ((TElPGPReasonForRevocationSignatureSubpacket) Subpacket).setReason(0);
                    Signature.FSignature.getSubpackets().add(Subpacket);
                }
                if (RevokedSignature != null) {
                    if (Signature.getExtensionCount(TSBPGPSignatureExtension.seTarget) == 0) {
                        Signature.addExtension(TSBPGPSignatureExtension.seTarget, true, false);
                    }
                    Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seTarget, 0);
                    ((TElPGPTargetSignatureSubpacket) Subpacket).setPublicKeyAlgorithm((byte) (RevokedSignature.FSignature.getPublicKeyAlgorithm() & 0xff));
                    ((TElPGPTargetSignatureSubpacket) Subpacket).setHashAlgorithm((byte) 2);
                    TElPGPEntity entity = RevokedSignature.FSignature;
                    Class[] argTypes2 = new Class[5];
                    Class[] argTypes2Ref = argTypes2;
                    argTypes2Ref[0] = TObject.class;
                    argTypes2Ref[1] = TObject.class;
                    argTypes2Ref[2] = Class.forName("[B");
                    argTypes2Ref[3] = Integer.TYPE;
                    argTypes2Ref[4] = Integer.TYPE;
                    entity.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", argTypes2));
                    ((TElPGPEntity) RevokedSignature.FSignature).setWriteFlags(3);
                    ((TElPGPEntity) RevokedSignature.FSignature).save(null, null);
                    ((TElPGPEntity) RevokedSignature.FSignature).setWriteFlags(0);
                    ((TElPGPEntity) RevokedSignature.FSignature).setOnWrite(OldWriteHandler);
                    ((TElPGPTargetSignatureSubpacket) Subpacket).setHash(SBPGPMD.mdHash(2,
                        FPacketData,
                        FPacketData != null ? FPacketData.length : 0));
                    byte[][] pktBuf3 = new byte[1][];
                    system.fpc_initialize_array_dynarr(pktBuf3, 0);
                    byte[][] pktBuf3Ref = pktBuf3;
                    pktBuf3Ref[0] = FPacketData;
                    SBUtils.setLength(pktBuf3Ref, 0);
                    FPacketData = pktBuf3Ref[0];
                }
            } finally {
                releaseLock();
            }
            Packet = null;
            Subpacket = null;
            sign(HashFunc, Signature, 0xFF);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Makes a class 0x40 signature stamped with TimeStamp. No data is hashed before the final
     * sign, which adds only the signature packet itself, so the lock is taken only in that final
     * step.
     */
    public final void sign(Date TimeStamp, TElPGPSignature Signature) {
        TElHashFunction HashFunc = null;
        if (!FReadOnly) {
            throw new EElPGPKeyException("Key data not set");
        }
        HashFunc = null;
        Signature.setVersion((byte) (calculateSignatureVersion(Signature) & 0xff));
        Signature.FSignature.setSignatureClass((byte) 0x40);
        Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
        if ((Signature.getVersion() & 0xff) == 4) {
            Signature.setCreationTime(TimeStamp);
            TElHashFunction[] functions = new TElHashFunction[1];
            SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
            HashFunc = functions[0];
        } else if ((Signature.getVersion() & 0xff) == 3) {
            Signature.setCreationTime(TimeStamp);
            TElHashFunction[] functions = new TElHashFunction[1];
            SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
            HashFunc = functions[0];
        }
        // calculateSignatureVersion yields only 3 or 4, so HashFunc has been created by this
        // point.
        sign(HashFunc, Signature, 0xFF);
    }

    /**
     * Signs another signature with class 0x50. Version 4 hashes SubjectSignature serialized with
     * flags 7 and embeds it as an embedded-signature subpacket; version 3 hashes it with flags 3
     * and embeds nothing.
     */
    public final void sign(TElPGPSignature SubjectSignature, TElPGPSignature Signature) {
        try {
            TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
            TElPGPSignatureSubpacket Subpacket = null;
            TElHashFunction HashFunc = null;
            int Index = 0;
            if (!FReadOnly) {
                throw new EElPGPKeyException("Key data not set");
            }
            HashFunc = null;
            acquireLock();
            try {
                Signature.setVersion((byte) (calculateSignatureVersion(Signature) & 0xff));
                Signature.FSignature.setSignatureClass((byte) 0x50);
                Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
                if ((Signature.getVersion() & 0xff) == 4) {
                    TElHashFunction[] functions = new TElHashFunction[1];
                    SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
                    HashFunc = functions[0];
                    byte[][] pktBuf = new byte[1][];
                    system.fpc_initialize_array_dynarr(pktBuf, 0);
                    byte[][] pktBufRef = pktBuf;
                    pktBufRef[0] = FPacketData;
                    SBUtils.setLength(pktBufRef, 0);
                    FPacketData = pktBufRef[0];
                    ((FpcBaseProcVarType) ((TElPGPEntity) SubjectSignature.FSignature).getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    TElPGPEntity entity = SubjectSignature.FSignature;
                    Class[] argTypes = new Class[5];
                    Class[] argTypesRef = argTypes;
                    argTypesRef[0] = TObject.class;
                    argTypesRef[1] = TObject.class;
                    argTypesRef[2] = Class.forName("[B");
                    argTypesRef[3] = Integer.TYPE;
                    argTypesRef[4] = Integer.TYPE;
                    entity.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", argTypes));
                    ((TElPGPEntity) SubjectSignature.FSignature).setWriteFlags(7);
                    ((TElPGPEntity) SubjectSignature.FSignature).save(null, null);
                    ((TElPGPEntity) SubjectSignature.FSignature).setWriteFlags(0);
                    ((TElPGPEntity) SubjectSignature.FSignature).setOnWrite(OldWriteHandler);
                    HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
                    byte[][] pktBuf2 = new byte[1][];
                    system.fpc_initialize_array_dynarr(pktBuf2, 0);
                    byte[][] pktBuf2Ref = pktBuf2;
                    pktBuf2Ref[0] = FPacketData;
                    SBUtils.setLength(pktBuf2Ref, 0);
                    FPacketData = pktBuf2Ref[0];
                    Index = Signature.addExtension(TSBPGPSignatureExtension.seEmbeddedSig, true, false);
                    Subpacket = Signature.getExtensions(Index);
                    ((TElPGPEmbeddedSignatureSignatureSubpacket) Subpacket).getSignature().assign(SubjectSignature.FSignature);
                } else if ((Signature.getVersion() & 0xff) == 3) {
                    TElHashFunction[] functions = new TElHashFunction[1];
                    SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
                    HashFunc = functions[0];
                    byte[][] pktBuf = new byte[1][];
                    system.fpc_initialize_array_dynarr(pktBuf, 0);
                    byte[][] pktBufRef = pktBuf;
                    pktBufRef[0] = FPacketData;
                    SBUtils.setLength(pktBufRef, 0);
                    FPacketData = pktBufRef[0];
                    ((FpcBaseProcVarType) ((TElPGPEntity) SubjectSignature.FSignature).getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    TElPGPEntity entity = SubjectSignature.FSignature;
                    Class[] argTypes = new Class[5];
                    Class[] argTypesRef = argTypes;
                    argTypesRef[0] = TObject.class;
                    argTypesRef[1] = TObject.class;
                    argTypesRef[2] = Class.forName("[B");
                    argTypesRef[3] = Integer.TYPE;
                    argTypesRef[4] = Integer.TYPE;
                    entity.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", argTypes));
                    ((TElPGPEntity) SubjectSignature.FSignature).setWriteFlags(3);
                    ((TElPGPEntity) SubjectSignature.FSignature).save(null, null);
                    ((TElPGPEntity) SubjectSignature.FSignature).setWriteFlags(0);
                    ((TElPGPEntity) SubjectSignature.FSignature).setOnWrite(OldWriteHandler);
                    HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
                    byte[][] pktBuf2 = new byte[1][];
                    system.fpc_initialize_array_dynarr(pktBuf2, 0);
                    byte[][] pktBuf2Ref = pktBuf2;
                    pktBuf2Ref[0] = FPacketData;
                    SBUtils.setLength(pktBuf2Ref, 0);
                    FPacketData = pktBuf2Ref[0];
                }
                sign(HashFunc, Signature, 0xFF);
            } finally {
                releaseLock();
                Subpacket = null;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }


	/**
	 * Completes a signature from a hash function that already holds the signed data. It fills the
	 * key fields, records HashFunction's algorithm, optionally overrides the class, hashes the
	 * serialized signature packet (plus the 6-byte trailer for version 4), finalizes the digest
	 * and signs it with the algorithm-specific crypto. SignatureClass 255 keeps the class already
	 * set. The result becomes the signature's material, and the signature is then read-only.
	 */
	public final void sign(TElHashFunction HashFunction, TElPGPSignature Signature, int SignatureClass)
	{
		try
		{
			int rSize = 0;
			int sSize = 0;
			int resSize = 0;
			byte[] sigR = new byte[0];
			byte[] sigS = new byte[0];
			byte[] resBytes = new byte[0];
			byte[] Hash = new byte[0];
			byte[] HashData = new byte[0];
			TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
			int cBodySize = 0;
			TElPublicKeyMaterial KeyMaterial = null;
			TElDSAPublicKeyCrypto DSACrypto = null;
			TElRSAPublicKeyCrypto RSACrypto = null;
			TSBPGPSignatureMaterial SigMaterial = new TSBPGPSignatureMaterial();
			TElECDSAPublicKeyCrypto ECDSACrypto = null;
			TElElGamalPublicKeyCrypto ElGamalCrypto = null;

			setSignatureFields(Signature);
			// The recorded hash comes from the function actually used, so it matches the digest
			// even if the signature named another.
			Signature.setHashAlgorithm(SBPGPUtils.translateMDAlgorithmToPGP(HashFunction.getAlgorithm()));
			if (SignatureClass != 255)
				Signature.FSignature.setSignatureClass((byte)(SignatureClass & 255));

			acquireLock();
			try
			{
				if ((Signature.FSignature.getVersion() & 255) == 4)
				{
					byte[][] packetDataRef = { FPacketData };
					SBUtils.setLength(packetDataRef, 0);
					FPacketData = packetDataRef[0];

					// the signature packet is serialized into FPacketData through writePacketData
					((FpcBaseProcVarType)(Signature.FSignature.getOnWrite())).fpcDeepCopy(OldWriteHandler);
					Signature.FSignature.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] { TObject.class, TObject.class, byte[].class, int.class, int.class }));
					// Flags 9 are used to serialize the signature packet for hashing in both
					// version branches.
					Signature.FSignature.setWriteFlags(9);
					Signature.FSignature.save(null, null);
					Signature.FSignature.setWriteFlags(0);
					Signature.FSignature.setOnWrite(OldWriteHandler);

					HashFunction.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);

					byte[][] hashDataRef = { HashData };
					SBUtils.setLength(hashDataRef, 6);
					HashData = hashDataRef[0];
					// cBodySize is taken before FPacketData is cleared. Example: 300 hashed bytes
					// give the trailer 04 FF 00 00 01 2C.
					cBodySize = (FPacketData != null) ? FPacketData.length : 0;
					packetDataRef[0] = FPacketData;
					SBUtils.setLength(packetDataRef, 0);
					FPacketData = packetDataRef[0];

					// V4 trailer: version, 0xFF and the big-endian length of the hashed packet data
					HashData[0] = 4;
					HashData[1] = (byte)255;
					HashData[2] = (byte)((cBodySize >>> 24) & 255);
					HashData[3] = (byte)((cBodySize >>> 16) & 255);
					HashData[4] = (byte)((cBodySize >>> 8) & 255);
					HashData[5] = (byte)(cBodySize & 255);
					
					HashFunction.update(HashData, 0, 6);
				}
				else if (((Signature.FSignature.getVersion() & 255) == 3) || ((Signature.FSignature.getVersion() & 255) == 2))
				{
					byte[][] packetDataRef = { FPacketData };
					SBUtils.setLength(packetDataRef, 0);
					FPacketData = packetDataRef[0];

					((FpcBaseProcVarType)(Signature.FSignature.getOnWrite())).fpcDeepCopy(OldWriteHandler);				
					Signature.FSignature.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] { TObject.class, TObject.class, byte[].class, int.class, int.class }));
					Signature.FSignature.setWriteFlags(9);
					Signature.FSignature.save(null, null);
					Signature.FSignature.setWriteFlags(0);
					Signature.FSignature.setOnWrite(OldWriteHandler);

					HashFunction.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
				}
				else
				{
					throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
				}

				TElHashFunction[] functions = { HashFunction };
				Hash = SBPGPMD.mdFinalize(functions);

				// The first two digest bytes are stored big-endian as the quick-check value; a
				// digest starting 0xAB 0xCD stores 0xABCD.
				Signature.FSignature.setLeftBits((short)((((0 + ((((Hash[0]) & 0xFF)) & 255)) << 8) + ((((Hash[1]) & 0xFF)) & 255)) & 0xFFFF));

				// Algorithms 1 and 3 get the digest wrapped in the PKCS#1 prefix for its hash,
				// which is why the RSA crypto below is told not to add one.
				if ((((FKey.getPublicKeyAlgorithm() & 255) == 1) || ((FKey.getPublicKeyAlgorithm() & 255) == 3)))
					Hash = SBPGPUtils.addPKCS1Prefix(Hash, Signature.getHashAlgorithm());
				rSize = 0;
				sSize = 0;
				resSize = 0;

				switch (getPublicKeyAlgorithm())
				{
					case 3:
					case 1:
					{
						// Imported material with a secret part is used directly. Otherwise a fresh
						// export decrypts the secret data with the passphrase, and that export is
						// freed afterwards.
						if ((FKeyMaterial == null) || (!FKeyMaterial.getSecretKey()))
							KeyMaterial = exportKeyMaterial(false);
						else
							KeyMaterial = FKeyMaterial;

						RSACrypto = new TElRSAPublicKeyCrypto(0, null);
						RSACrypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
						RSACrypto.setUseAlgorithmPrefix(false);
						RSACrypto.setInputIsHash(true);
						RSACrypto.setKeyMaterial(KeyMaterial);
						try
						{
							// the first pass yields the buffer size, the second one signs
							resSize = 0;
							resSize = RSACrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, resBytes, 0, resSize);
							byte[][] resRef = { resBytes };
							SBUtils.setLength(resRef, resSize);
							resBytes = resRef[0];
							resSize = RSACrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, resBytes, 0, resSize);
							SBUtils.setLength(resRef, resSize);
							resBytes = resRef[0];
						}
						finally
						{
							SBUtils.freeAndNil(new Object[] { RSACrypto });
							if (FKeyMaterial != KeyMaterial)
								SBUtils.freeAndNil(new Object[] { KeyMaterial });
						}

						// The RSA result is stored as one MPI; the DSA, ElGamal and ECDSA branches
						// store r and s as two.
						SigMaterial.Value0 = SBPGPUtils.writeMPInt2(resBytes);

						break;
					}
					case 17:
					{
						// A key prepared by prepareForSigning takes precedence, and its secret
						// part is filled from the decrypted data before use.
						if (FPreparedKM != null)
						{
							if (!(FPreparedKM instanceof TElDSAKeyMaterial))
								throw new EElPGPInvalidOperationException("Invalid PGP key data");

							KeyMaterial = FPreparedKM;
							exportSecretKeyMaterial(KeyMaterial);
						}
						else
						{
							if ((FKeyMaterial == null) || (!FKeyMaterial.getSecretKey()))
								KeyMaterial = exportKeyMaterial(false);
							else
								KeyMaterial = FKeyMaterial;
						}

						DSACrypto = new TElDSAPublicKeyCrypto(4, null);
						DSACrypto.setInputIsHash(true);
						DSACrypto.setKeyMaterial(KeyMaterial);
						try
						{
							// the first pass yields the buffer size, the second one signs
							resSize = 0;
							resSize = DSACrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, resBytes, 0, resSize);
							byte[][] resRef = { resBytes };
							SBUtils.setLength(resRef, resSize);
							resBytes = resRef[0];
							resSize = DSACrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, resBytes, 0, resSize);
							SBUtils.setLength(resRef, resSize);
							resBytes = resRef[0];

							rSize = 0;
							sSize = 0;
							byte[][] rRef = { sigR };
							int[] rSizeRef = { rSize };
							byte[][] sRef = { sigS };
							int[] sSizeRef = { sSize };
							// decodeSignature is called twice: first to get the sizes, then to
							// copy r and s into buffers of those sizes.
							DSACrypto.decodeSignature(resBytes, 0, resSize, rRef, 0, rSizeRef, sRef, 0, sSizeRef);
							rSize = rSizeRef[0];
							sSize = sSizeRef[0];
							SBUtils.setLength(rRef, rSize);
							SBUtils.setLength(sRef, sSize);
							DSACrypto.decodeSignature(resBytes, 0, resSize, rRef, 0, rSizeRef, sRef, 0, sSizeRef);
							sigR = rRef[0];
							rSize = rSizeRef[0];
							sigS = sRef[0];
							sSize = sSizeRef[0];
						}
						finally
						{
							SBUtils.freeAndNil(new Object[] { DSACrypto });
							// Prepared material is freed after a single-use preparation and kept
							// for a reusable one; exported material is freed when it is not
							// FKeyMaterial.
							if ((FPreparedKM != null) && FDestroyPreparedKM)
							{
								Object[] preparedRef = { FPreparedKM };
								SBUtils.freeAndNil(preparedRef);
								FPreparedKM = (TElPublicKeyMaterial) preparedRef[0];
							}
							else
							{
								if ((FPreparedKM == null) && (FKeyMaterial != KeyMaterial))
									SBUtils.freeAndNil(new Object[] { KeyMaterial });
							}
						}

						SigMaterial.Value0 = SBPGPUtils.writeMPInt2(sigR);
						SigMaterial.Value1 = SBPGPUtils.writeMPInt2(sigS);

						break;
					}
					case 20:
					{
						// Prepared material wins. Without it, ElGamal signing exports fresh
						// material even when FKeyMaterial holds a secret key, and frees it
						// afterwards.
						if (FPreparedKM != null)
						{
							if (!(FPreparedKM instanceof TElElGamalKeyMaterial))
								throw new EElPGPInvalidOperationException("Invalid PGP key data");

							KeyMaterial = FPreparedKM;
							exportSecretKeyMaterial(KeyMaterial);
						}
						else
							KeyMaterial = exportKeyMaterial(false);

						ElGamalCrypto = new TElElGamalPublicKeyCrypto(14, null);
						ElGamalCrypto.setInputIsHash(true);
						ElGamalCrypto.setKeyMaterial(KeyMaterial);
						try
						{
							// the first pass yields the buffer size, the second one signs
							resSize = 0;
							resSize = ElGamalCrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, resBytes, 0, resSize);
							byte[][] resRef = { resBytes };
							SBUtils.setLength(resRef, resSize);
							resBytes = resRef[0];
							resSize = ElGamalCrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, resBytes, 0, resSize);
							SBUtils.setLength(resRef, resSize);
							resBytes = resRef[0];

							rSize = 0;
							sSize = 0;
							byte[][] rRef = { sigR };
							int[] rSizeRef = { rSize };
							byte[][] sRef = { sigS };
							int[] sSizeRef = { sSize };
							ElGamalCrypto.decodeResult(resBytes, 0, resSize, rRef, 0, rSizeRef, sRef, 0, sSizeRef);
							rSize = rSizeRef[0];
							sSize = sSizeRef[0];
							SBUtils.setLength(rRef, rSize);
							SBUtils.setLength(sRef, sSize);
							ElGamalCrypto.decodeResult(resBytes, 0, resSize, rRef, 0, rSizeRef, sRef, 0, sSizeRef);
							sigR = rRef[0];
							rSize = rSizeRef[0];
							sigS = sRef[0];
							sSize = sSizeRef[0];
						}
						finally
						{
							SBUtils.freeAndNil(new Object[] { ElGamalCrypto });
							if ((FPreparedKM != null) && FDestroyPreparedKM)
							{
								Object[] preparedRef = { FPreparedKM };
								SBUtils.freeAndNil(preparedRef);
								FPreparedKM = (TElPublicKeyMaterial) preparedRef[0];
							}
							else
							{
								if (FPreparedKM == null)
									SBUtils.freeAndNil(new Object[] { KeyMaterial });
							}
						}

						SigMaterial.Value0 = SBPGPUtils.writeMPInt2(sigR);
						SigMaterial.Value1 = SBPGPUtils.writeMPInt2(sigS);

						break;
					}
					case 19:
					{
						if (FPreparedKM != null)
						{
							if (!(FPreparedKM instanceof TElECKeyMaterial))
								throw new EElPGPInvalidOperationException("Invalid PGP key data");

							KeyMaterial = FPreparedKM;
							exportSecretKeyMaterial(KeyMaterial);
						}
						else
						{
							if ((FKeyMaterial == null) || (!FKeyMaterial.getSecretKey()))
								KeyMaterial = exportKeyMaterial(false);
							else
								KeyMaterial = FKeyMaterial;
						}

						ECDSACrypto = new TElECDSAPublicKeyCrypto(15, null);
						ECDSACrypto.setInputIsHash(true);
						ECDSACrypto.setKeyMaterial(KeyMaterial);
						try
						{
							// the first pass yields the buffer size, the second one signs
							resSize = 0;
							resSize = ECDSACrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, resBytes, 0, resSize);
							byte[][] resRef = { resBytes };
							SBUtils.setLength(resRef, resSize);
							resBytes = resRef[0];
							resSize = ECDSACrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, resBytes, 0, resSize);
							SBUtils.setLength(resRef, resSize);
							resBytes = resRef[0];

							rSize = 0;
							sSize = 0;
							byte[][] rRef = { sigR };
							int[] rSizeRef = { rSize };
							byte[][] sRef = { sigS };
							int[] sSizeRef = { sSize };
							ECDSACrypto.decodeSignature(resBytes, 0, resSize, rRef, 0, rSizeRef, sRef, 0, sSizeRef);
							rSize = rSizeRef[0];
							sSize = sSizeRef[0];
							SBUtils.setLength(rRef, rSize);
							SBUtils.setLength(sRef, sSize);
							ECDSACrypto.decodeSignature(resBytes, 0, resSize, rRef, 0, rSizeRef, sRef, 0, sSizeRef);
							sigR = rRef[0];
							rSize = rSizeRef[0];
							sigS = sRef[0];
							sSize = sSizeRef[0];
						}
						finally
						{
							SBUtils.freeAndNil(new Object[] { ECDSACrypto });
							if ((FPreparedKM != null) && FDestroyPreparedKM)
							{
								Object[] preparedRef = { FPreparedKM };
								SBUtils.freeAndNil(preparedRef);
								FPreparedKM = (TElPublicKeyMaterial) preparedRef[0];
							}
							else
							{
								if ((FPreparedKM == null) && (FKeyMaterial != KeyMaterial))
									SBUtils.freeAndNil(new Object[] { KeyMaterial });
							}
						}

						SigMaterial.Value0 = SBPGPUtils.writeMPInt2(sigR);
						SigMaterial.Value1 = SBPGPUtils.writeMPInt2(sigS);

						break;
					}
					// Encryption-only algorithms 2 and 16 and ECDH (18) cannot sign.
					case 2:
					case 16:
					case 18:
					{
						throw new EElPGPUnsupportedAlgorithmException("Invalid signing algorithm");
					}
					default:
					{
						throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm");
					}
				}

				Signature.FSignature.setSignatureMaterial(SigMaterial);
				// Marking the signature read-only also makes setSignatureFields skip it from now
				// on.
				Signature.FReadOnly = true;

			}
			finally
			{
				releaseLock();
				SBUtils.releaseArrays(new byte[][] { HashData }, new byte[][] { Hash }, new byte[][] { resBytes }, new byte[][] { sigR }, new byte[][] { sigS });
			}
		}
		catch (Throwable thrown)
		{
			// Checked exceptions from Class.forName and elsewhere pass through without wrapping.
			throw rethrow(thrown);
		}
	}


	
	/**
	 * Recovers session key data from an encrypted session key using this key's secret part. RSA
	 * decrypts the single MPI in Value0. ElGamal joins Value0 and Value1, decrypts them and strips
	 * PKCS#1 padding, requiring block type 2. ECDH derives a shared secret from Value0, turns it
	 * into a key-wrap key with the key's KDF parameters and unwraps Value1. Algorithms 3 and 17
	 * and unknown ids throw.
	 */
	public final byte[] decrypt(TSBPGPEncryptedSymmetricKey enc_data) {
		byte[] result = new byte[0];
		byte[] key = new byte[0];
		byte[] fp = new byte[0];
		byte[] ivec = new byte[0];
		byte[] outvec = new byte[0];
		byte[] your_key = new byte[0];
		byte[] buf = new byte[0];
		byte[] padded = new byte[0];
		int keylen = 0;
		int enclen = 0;
		int cnt_m = 0;
		int cnt_n = 0;
		int l = 0;
		int count = 0;
		int blockCount = 0;
		short btype = 0;
		TElPublicKeyCrypto ckey = null;
		TElSymmetricCrypto cp = null;
		TElSymmetricKeyMaterial key_mat = null;
		TElPublicKeyMaterial k = null;
		TElHashFunction md = null;
		byte[][] tempVarFp = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVarFp, 0);
		tempVarFp[0] = fp;
		SBUtils.setLength(tempVarFp, 0);
		fp = tempVarFp[0];
		try {
			ckey = null;
			btype = (short) 0;
			key = SBUtils.emptyArray();
			switch (getPublicKeyAlgorithm()) {
				case 1 : // RSA
				case 2 : // RSA, encrypt only
					key = enc_data.Value0;
					// keylen is the MPI body length, mpIntSize minus the 2-byte bit count; the
					// body starts at offset 2.
					int tempVar = SBPGPUtils.mpIntSize(key, 0, key != null ? key.length : 0) - 2;
					keylen = tempVar;// -2 for number of bits

					your_key = SBUtils.subArray(key, 2, keylen);
					// As in sign, imported secret material is used directly, and exported material
					// is freed in finally.
					if (FKeyMaterial != null && FKeyMaterial.getSecretKey()) {
						k = FKeyMaterial;
					}
					else {
						k = exportKeyMaterial(false);
					}

					ckey = new TElRSAPublicKeyCrypto(0, null);
					((TElRSAPublicKeyCrypto) ckey).setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
					((TElRSAPublicKeyCrypto) ckey).setUseAlgorithmPrefix(true);
					((TElRSAPublicKeyCrypto) ckey).setKeyMaterial(k);
					try {
						enclen = 0;
						// The first decrypt call with size 0 learns the output size; the second
						// fills a buffer of that size, which is then trimmed.
						enclen = ckey.decrypt(your_key, 0, keylen, result, 0, enclen);
						byte[][] tempVar3 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar3, 0);
						tempVar3[0] = result;
						SBUtils.setLength(tempVar3, enclen);
						result = tempVar3[0];
						enclen = ckey.decrypt(your_key, 0, keylen, result, 0, enclen);
						byte[][] tempVar4 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar4, 0);
						tempVar4[0] = result;
						SBUtils.setLength(tempVar4, enclen);
						result = tempVar4[0];
					}
					finally {
						Object[] tempVar5 = new Object[1];
						tempVar5[0] = ckey;
						SBUtils.freeAndNil(tempVar5);
						ckey = (TElPublicKeyCrypto) tempVar5[0];
						if (FKeyMaterial != k) {
							Object[] tempVar6 = new Object[1];
							tempVar6[0] = k;
							SBUtils.freeAndNil(tempVar6);
							k = (TElPublicKeyMaterial) tempVar6[0];
						}
					}
					break;

				case 3 : // RSA, sign only
				case 17 : // DSA
					throw new EElPGPUnsupportedAlgorithmException("Invalid encryption algorithm");

				case 16 : // ElGamal, encrypt only
				case 20 : // ElGamal
					// g_bits and m_bits hold the byte lengths of the two MPI bodies, which start
					// at offset 2.
					int value2 = SBPGPUtils.mpIntSize(enc_data.Value0, 0, enc_data.Value0 != null ? enc_data.Value0.length : 0) - 2;
					int g_bits = value2;
					int value3 = SBPGPUtils.mpIntSize(enc_data.Value1, 0, enc_data.Value1 != null ? enc_data.Value1.length : 0) - 2;
					int m_bits = value3;
					if (FKeyMaterial != null && FKeyMaterial.getSecretKey()) {
						k = FKeyMaterial;
					}
					else {
						k = exportKeyMaterial(false);
					}

					ckey = new TElElGamalPublicKeyCrypto(14, null);
					((TElElGamalPublicKeyCrypto) ckey).setKeyMaterial(k);
					try {
						enclen = 0;
						TElElGamalPublicKeyCrypto tempVar7 = ((TElElGamalPublicKeyCrypto) ckey);
						byte[][] tempVar8 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar8, 0);
						tempVar8[0] = your_key;
						int[] tempVar9 = new int[1];
						tempVar9[0] = enclen;
						// encodeResult packs the two values into one ciphertext buffer, once to
						// learn its size and once to fill it; decrypt then runs twice on that
						// buffer in the same way.
						tempVar7.encodeResult(enc_data.Value0, 2, g_bits, enc_data.Value1, 2, m_bits, tempVar8, 0, tempVar9);
						your_key = tempVar8[0];
						enclen = tempVar9[0];
						byte[][] tempVar10 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar10, 0);
						tempVar10[0] = your_key;
						SBUtils.setLength(tempVar10, enclen);
						your_key = tempVar10[0];
						TElElGamalPublicKeyCrypto tempVar11 = ((TElElGamalPublicKeyCrypto) ckey);
						byte[][] tempVar12 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar12, 0);
						tempVar12[0] = your_key;
						int[] tempVar13 = new int[1];
						tempVar13[0] = enclen;
						tempVar11.encodeResult(enc_data.Value0, 2, g_bits, enc_data.Value1, 2, m_bits, tempVar12, 0, tempVar13);
						your_key = tempVar12[0];
						enclen = tempVar13[0];
						byte[][] tempVar14 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar14, 0);
						tempVar14[0] = your_key;
						SBUtils.setLength(tempVar14, enclen);
						your_key = tempVar14[0];
						enclen = 0;
						enclen = ckey.decrypt(your_key, 0, your_key != null ? your_key.length : 0, padded, 0, enclen);
						byte[][] tempVar15 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar15, 0);
						tempVar15[0] = padded;
						SBUtils.setLength(tempVar15, enclen);
						padded = tempVar15[0];
						enclen = ckey.decrypt(your_key, 0, your_key != null ? your_key.length : 0, padded, 0, enclen);
						byte[][] tempVar16 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar16, 0);
						tempVar16[0] = padded;
						SBUtils.setLength(tempVar16, enclen);
						padded = tempVar16[0];
					}
					finally {
						Object[] tempVar17 = new Object[1];
						tempVar17[0] = ckey;
						SBUtils.freeAndNil(tempVar17);
						ckey = (TElPublicKeyCrypto) tempVar17[0];
						if (FKeyMaterial != k) {
							Object[] tempVar18 = new Object[1];
							tempVar18[0] = k;
							SBUtils.freeAndNil(tempVar18);
							k = (TElPublicKeyMaterial) tempVar18[0];
						}
					}

					byte[] tempVar19 = new byte[1];
					tempVar19[0] = (byte) btype;
					// unformatPKCS1 returns the message and reports the padding block type through
					// the one-element array; any type but 2 is rejected.
					result = SBPGPUtils.unformatPKCS1(padded, tempVar19);
					btype = (short) ((tempVar19[0] & 0xFF) & 0xFF);
					if (btype != 2) {
						throw new EElPGPException(SBStrUtils.format("Unexpected block type: [%d]", new Object[] { 
							(int) btype 
						}));
					}
					break;

				case 18 : // ECDH
					// The key-wrap key is cut from one KDF digest, so a wrap cipher needing more
					// key bytes than the digest holds is rejected.
					if (SBPGPUtils.skGetKeySize(((TElPGPPublicKeyEntity) FKey).getKEKSymmetricAlgorithm() & 0xFF) > SBPGPMD.mdGetDigestSize(((TElPGPPublicKeyEntity) FKey).getKDFHashAlgorithm() & 0xFF)) {
						throw new EElPGPException("Invalid key size");
					}

					// Wrapped keys come in 8-byte blocks, so a Value1 length not divisible by 8 is
					// malformed.
					if (((enc_data.Value1 != null ? enc_data.Value1.length : 0) & 7) != 0) {
						throw new EElPGPException("Invalid PGP key data");
					}

					key = enc_data.Value0;
					int tempVar20 = SBPGPUtils.mpIntSize(key, 0, key != null ? key.length : 0) - 2;
					keylen = tempVar20;// -2 for number of bits

					your_key = SBUtils.subArray(key, 2, keylen);
					if (FKeyMaterial != null && FKeyMaterial.getSecretKey()) {
						k = FKeyMaterial;
					}
					else {
						k = exportKeyMaterial(false);
					}

					ckey = new TElECDHPublicKeyCrypto(29705, null);
					((TElECDHPublicKeyCrypto) ckey).setKeyMaterial(k);
					try {
						enclen = 0;
						// result receives the shared secret, which only feeds the KDF below and is
						// replaced by the unwrapped key at the end.
						enclen = ckey.decrypt(your_key, 0, keylen, result, 0, enclen);
						byte[][] tempVar21 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar21, 0);
						tempVar21[0] = result;
						SBUtils.setLength(tempVar21, enclen);
						result = tempVar21[0];
						enclen = ckey.decrypt(your_key, 0, keylen, result, 0, enclen);
						byte[][] tempVar22 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar22, 0);
						tempVar22[0] = result;
						SBUtils.setLength(tempVar22, enclen);
						result = tempVar22[0];
					}
					finally {
						Object[] tempVar23 = new Object[1];
						tempVar23[0] = ckey;
						SBUtils.freeAndNil(tempVar23);
						ckey = (TElPublicKeyCrypto) tempVar23[0];
						if (FKeyMaterial != k) {
							Object[] tempVar24 = new Object[1];
							tempVar24[0] = k;
							SBUtils.freeAndNil(tempVar24);
							k = (TElPublicKeyMaterial) tempVar24[0];
						}
					}

					// KDF parameters: curve OID, algorithm, KDF params, "Anonymous Sender", fingerprint
					byte[] curveOID = ((TElPGPPublicKeyEntity) FKey).getCurveOID();
					l = curveOID != null ? curveOID.length : 0;
					byte[][] tempVar25 = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar25, 0);
					tempVar25[0] = your_key;
					// Layout: OID length, OID, algorithm, bytes 03 01, KDF hash, wrap cipher, the
					// 20-byte sender string and 20 fingerprint bytes. Example: an 8-byte OID gives
					// 6 + 8 + 40 = 54 bytes, with the fingerprint at offsets 34 to 53.
					SBUtils.setLength(tempVar25, 6 + l + 40);
					your_key = tempVar25[0];
					your_key[0] = (byte) ((l) & 0xFF);
					SBUtils.sbMove(((TElPGPPublicKeyEntity) FKey).getCurveOID(), 0, your_key, 1, l);
					your_key[1 + l] = (byte) ((((TElPGPPublicKeyEntity) FKey).getPublicKeyAlgorithm()) & 0xFF);
					your_key[2 + l] = 0x03;
					your_key[3 + l] = 0x01;
					your_key[4 + l] = (byte) ((((TElPGPPublicKeyEntity) FKey).getKDFHashAlgorithm()) & 0xFF);
					your_key[5 + l] = (byte) ((((TElPGPPublicKeyEntity) FKey).getKEKSymmetricAlgorithm()) & 0xFF);
					buf = SBUtils.bytesOfString("Anonymous Sender    ");
					SBUtils.sbMove(buf, 0, your_key, 6 + l, 20);
					fp = keyFP();
					SBUtils.sbMove(fp, 0, your_key, 26 + l, 20);
					byte[][] tempVar26 = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar26, 0);
					tempVar26[0] = buf;
					SBUtils.setLength(tempVar26, 4);
					buf = tempVar26[0];
					// The KDF digest covers a big-endian counter of 1, the shared secret and the
					// parameter block, in that order, and is cut to the wrap cipher's key size.
					buf[0] = 0x00;
					buf[1] = 0x00;
					buf[2] = 0x00;
					buf[3] = 0x01;
					TElHashFunction[] tempVar27 = new TElHashFunction[1];
					SBPGPMD.mdInitialize(tempVar27, ((TElPGPPublicKeyEntity) FKey).getKDFHashAlgorithm() & 0xFF);
					md = tempVar27[0];
					md.update(buf, 0, 4);
					md.update(result, 0, result != null ? result.length : 0);
					md.update(your_key, 0, your_key != null ? your_key.length : 0);
					TElHashFunction[] tempVar28 = new TElHashFunction[1];
					tempVar28[0] = md;
					your_key = SBPGPMD.mdFinalize(tempVar28);
					md = tempVar28[0];
					keylen = SBPGPUtils.skGetKeySize(((TElPGPPublicKeyEntity) FKey).getKEKSymmetricAlgorithm() & 0xFF);

					byte[][] tempVar29 = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar29, 0);
					tempVar29[0] = your_key;
					SBUtils.setLength(tempVar29, keylen);
					your_key = tempVar29[0];
					key = enc_data.Value1;
					key_mat = new TElSymmetricKeyMaterial(null);
					cp = new TElAESSymmetricCrypto(SBPGPUtils.translateSKAlgorithmFromPGP(((TElPGPPublicKeyEntity) FKey).getKEKSymmetricAlgorithm() & 0xFF), TSBSymmetricCryptoMode.cmECB, null);
					cp.setPadding(TSBSymmetricCipherPadding.cpNone);
					try {
						key_mat.setKey(your_key);
						cp.setKeyMaterial(key_mat);
						cp.initializeDecryption();
						// blockCount is the number of 8-byte key blocks after the integrity block;
						// for example, a 40-byte Value1 has 5 blocks and blockCount 4.
						blockCount = (((key != null ? key.length : 0) >>> 3) - 1);
						byte[][] tempVar30 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar30, 0);
						tempVar30[0] = ivec;
						SBUtils.setLength(tempVar30, 16);
						ivec = tempVar30[0];
						byte[][] tempVar31 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar31, 0);
						tempVar31[0] = outvec;
						SBUtils.setLength(tempVar31, 16);
						outvec = tempVar31[0];
						// buf is a copy of enc_data.Value1, so the unwrap below leaves the
						// caller's wrapped bytes intact.
						buf = SBStrUtils.copy(enc_data.Value1);
						// AES key unwrap in place: six rounds over the blocks, from the last block to the first
						cnt_m = 5;
						do {
							cnt_n = blockCount;
							while (cnt_n >= 1) {
								SBUtils.sbMove(buf, 0, ivec, 0, 8);
								SBUtils.sbMove(buf, cnt_n << 3, ivec, 8, 8);
								// Xor block constant
								count = cnt_n + blockCount * cnt_m;
								ivec[4] = (byte) (((((ivec[4] & 0xFF) & 0xFF) ^ ((count >>> 24) & 0xFF)) & 0xFF));
								ivec[5] = (byte) (((((ivec[5] & 0xFF) & 0xFF) ^ ((count >>> 16) & 0xFF)) & 0xFF));
								ivec[6] = (byte) (((((ivec[6] & 0xFF) & 0xFF) ^ ((count >>> 8) & 0xFF)) & 0xFF));
								ivec[7] = (byte) (((((ivec[7] & 0xFF) & 0xFF) ^ ((count) & 0xFF)) & 0xFF));
								count = 16;
								byte[][] tempVar32 = new byte[1][];
								system.fpc_initialize_array_dynarr(tempVar32, 0);
								tempVar32[0] = outvec;
								// Each step decrypts one 16-byte block made of the integrity block
								// and key block cnt_n, then writes the halves back to the front of
								// buf and to that block.
								cp.decrypt(ivec, 0, 16, tempVar32, 0, count);
								outvec = tempVar32[0];
								SBUtils.sbMove(outvec, 0, buf, 0, 8);
								SBUtils.sbMove(outvec, 8, buf, cnt_n << 3, 8);
								cnt_n -= 1;
							}
							cnt_m -= 1;
						}
						while (cnt_m >= 0);
						count = 0;
						byte[][] tempVar33 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar33, 0);
						tempVar33[0] = outvec;
						cp.finalizeDecryption(tempVar33, 0, count);
						outvec = tempVar33[0];
					}
					finally {
						Object[] tempVar34 = new Object[1];
						tempVar34[0] = key_mat;
						SBUtils.freeAndNil(tempVar34);
						key_mat = (TElSymmetricKeyMaterial) tempVar34[0];
						Object[] tempVar35 = new Object[1];
						tempVar35[0] = cp;
						SBUtils.freeAndNil(tempVar35);
						cp = (TElSymmetricCrypto) tempVar35[0];
					}

					// the unwrapped integrity block must be A6A6A6A6A6A6A6A6
					cnt_n = -1;
					do {
						cnt_n += 1;
						if ((buf[cnt_n] & 0xFF) != 0xA6) {
							throw new EElPGPException("Invalid PGP key data");
						}

					}
					while (cnt_n < 7);
					// The last byte gives the padding length. It must be nonzero and leave at
					// least one key byte after the 8-byte integrity block. Example: a 40-byte
					// buffer ending in 5 yields 40 - 8 - 5 = 27 key bytes, copied from offset 8.
					cnt_n = (buf[(buf != null ? buf.length : 0) - 1] & 0xFF) & 0x00FF;
					if (cnt_n == 0 || (buf != null ? buf.length : 0) - 8 <= cnt_n) {
						throw new EElPGPException("Invalid PGP key data");
					}

					byte[][] tempVar36 = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar36, 0);
					tempVar36[0] = result;
					SBUtils.setLength(tempVar36, (buf != null ? buf.length : 0) - 8 - cnt_n);
					result = tempVar36[0];
					SBUtils.sbMove(buf, 8, result, 0, result != null ? result.length : 0);
					break;
					

				default :
					throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm");

			}
		}
		finally {
			// Temporaries are released on every exit; result is excluded because it is returned.
			byte[][] tempVar37 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar37, 0);
			tempVar37[0] = ivec;
			byte[][] tempVar38 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar38, 0);
			tempVar38[0] = outvec;
			byte[][] tempVar39 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar39, 0);
			tempVar39[0] = your_key;
			byte[][] tempVar40 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar40, 0);
			tempVar40[0] = buf;
			byte[][] tempVar41 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar41, 0);
			tempVar41[0] = padded;
			SBUtils.releaseArrays(tempVar37, tempVar38, tempVar39, tempVar40, tempVar41);
			ivec = tempVar37[0];
			outvec = tempVar38[0];
			your_key = tempVar39[0];
			buf = tempVar40[0];
			padded = tempVar41[0];
		}
		return result;
	}
	
	/**
	 * Tells whether the current passphrase opens the secret data. It repeats getSecretData's
	 * decryption and checks the checksum or digest, but returns false on a mismatch instead of
	 * throwing. An empty encrypted key counts as valid. Malformed data and unsupported ciphers
	 * still throw, and the decrypted bytes are released rather than returned.
	 */
	public final boolean passphraseValid()
	{
		
		String HashStr = "";
		byte[] KeyData = new byte[0], SymKey = new byte[0], EncrData = new byte[0], Digest = new byte[0], SHAHash = new byte[0], SHATrueHash = new byte[0], Res = new byte[0], LastIV = new byte[0], TmpBuf = new byte[0];
		boolean result = false;
		TElHashFunction HashFunction = null;
		int EncrLength = 0, ChkSum = 0, TrueChkSum = 0, Index = 0, Position = 0, MPILen = 0, KeyLen = 0, Size = 0, IVSize = 0, ResLen = 0;
		TElSymmetricCrypto Crypto = null;
		try
		{
			Crypto = null;
			HashFunction = null;
			result = false;
			Digest = SBUtils.emptyArray();
			SHATrueHash = SBUtils.emptyArray();
			LastIV = SBUtils.emptyArray();
			KeyData = SBStrUtils.copy(FKey.getEncryptedKey());

			{ byte[][] ta = new byte[1][]; ta[0] = SymKey; SBUtils.setLength(ta, 0); SymKey = ta[0]; }
			// With nothing stored there is nothing to check, so true is returned before any key
			// derivation; the finally block still runs.
			if ((FKey.getEncryptedKey() == null? 0: FKey.getEncryptedKey().length) == 0)
			{
				return true;
			}

			if (((TElPGPPublicKeyEntity)(FKey)).getVersion() == 3 || ((TElPGPPublicKeyEntity)(FKey)).getVersion() == 2)
			{
				// v2/v3 secret key

				if ((KeyData == null? 0: KeyData.length) < 2)
					throw new EElPGPInvalidKeyException("Invalid PGP key data");

				EncrLength = (KeyData == null? 0: KeyData.length) - 2;
				{ byte[][] ta = new byte[1][]; ta[0] = EncrData; SBUtils.setLength(ta, EncrLength); EncrData = ta[0]; }

				SBUtils.sbMove(KeyData, 0, EncrData, 0, EncrLength);

				ChkSum = ((((KeyData[EncrLength] & 0xff) & 0xff) << 8) + ((KeyData[EncrLength + 1] & 0xff) & 0xff))  & 0xffff; // Two last bytes of key data are checksum.
																	   // They should be unencrypted.
				{ byte[][] ta = new byte[1][]; ta[0] = Res; SBUtils.setLength(ta, EncrLength); Res = ta[0]; }

				// only these symmetric algorithm ids are accepted for old-style keys
				int SymAlg = FKey.getSymmetricAlgorithm() & 0xff;
				if (SymAlg != 0 && SymAlg != 1 && SymAlg != 3 && SymAlg != 4 && SymAlg != 7 && SymAlg != 9)
					throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", new Object[] { FKey.getSymmetricAlgorithm() & 0xff }));

				KeyLen = SBPGPUtils.skGetKeySize((FKey.getSymmetricAlgorithm() & 0xff));
				if ((FKey.getSymmetricAlgorithm() & 0xff) != 0 )
				{
					{ byte[][] ta = new byte[1][]; ta[0] = SymKey; SBUtils.setLength(ta, KeyLen); SymKey = ta[0]; }
					Index = 0;
					HashStr = getPassphrase();
					while (KeyLen > Index)
					{
						if ((KeyLen - Index) <= 16)
							Size = KeyLen - Index;
						else
							Size = 16;

						// Hash algorithm 1 is run over the passphrase bytes step by step, the same
						// derivation getSecretData uses.
						TElHashFunction[] tempVar6 = new TElHashFunction[1];
						SBPGPMD.mdInitialize(tempVar6, 1);
						HashFunction = tempVar6[0];
						TmpBuf = SBUtils.bytesOfString(HashStr);
						HashFunction.update(TmpBuf, 0, (TmpBuf == null? 0: TmpBuf.length));
						{ byte[][] tempVar7 = new byte[1][];
						tempVar7[0] = TmpBuf;
						SBUtils.releaseArray(tempVar7);
						TmpBuf = tempVar7[0]; }

						TElHashFunction[] tempVar8 = new TElHashFunction[1];
						tempVar8[0] = HashFunction;
						Digest = SBPGPMD.mdFinalize(tempVar8);
						HashFunction = tempVar8[0];

						SBUtils.sbMove(Digest, 0, SymKey, Index, Size);
						HashStr = "\0" + HashStr;
						Index += Size;
					}
				}
				TElSymmetricCrypto[] tempVar9 = new TElSymmetricCrypto[1];
				SBPGPUtils.symmetricInitialize((FKey.getSymmetricAlgorithm() & 0xff), tempVar9, SymKey, FKey.getIV());
				Crypto = tempVar9[0];
				IVSize = FKey.getIV()== null? 0: FKey.getIV().length;
				LastIV = SBStrUtils.copy(FKey.getIV(), 0, IVSize);

				Position = 0;

				Index = 0- 1;

				// Each MPI is decrypted on its own; its two-octet length stays unencrypted,
				// and the next IV is taken from the last cipher block of the current MPI.
				do
				{
					Index++;
					Crypto.getKeyMaterial().setIV(LastIV);

					if (Position + 2 > EncrLength)
						throw new EElPGPInvalidKeyException("Invalid PGP key data");

					MPILen = SBPGPUtils.mpIntSize(EncrData, Position, EncrLength) - 2;

					if (MPILen < 0 || MPILen > EncrLength - Position - 2)
						throw new EElPGPInvalidKeyException("Invalid PGP key data");

					{ byte[][] ta = new byte[1][];
					ta[0] = Res;
					MPILen = Crypto.decrypt(EncrData, Position + 2, MPILen, ta, Position + 2, MPILen);
					Res = ta[0]; }

					SBUtils.sbMove(EncrData, Position, Res, Position, 2);

					// The same last-full-block IV rule as getSecretData applies; bodies shorter
					// than the IV keep the previous IV.
					if (IVSize <= MPILen && IVSize > 0)
						LastIV = SBStrUtils.copy(EncrData, Position + 2 + ((MPILen - IVSize) / IVSize * IVSize), IVSize);

					Position += MPILen + 2;
				}
				while (Index < 3);

				TElSymmetricCrypto[] tempVar10 = new TElSymmetricCrypto[1];
				tempVar10[0] = Crypto;
				SBPGPUtils.symmetricFinalize(tempVar10);
				Crypto = tempVar10[0];

				// On this path the comparison alone decides the answer; a wrong passphrase raises
				// no exception.
				TrueChkSum = SBPGPUtils.calculateChecksum(Res) & 0xffff;

				if (TrueChkSum == ChkSum)
					result = true;
				else
					result = false;
			}
			else
			{
				EncrLength = KeyData == null ? 0 : KeyData.length;
				EncrData = SBStrUtils.copy(KeyData);

				KeyLen = SBPGPUtils.skGetKeySize((FKey.getSymmetricAlgorithm() & 0xff));
				// Usages 0xfe and 0xff take the key from the S2K specifier; other usages use the
				// hash-based derivation when a cipher is set.
				if (((FKey.getS2KUsage() & 0xff) != 254) && ((FKey.getS2KUsage() & 0xff) != 255))
				{
					if ((FKey.getSymmetricAlgorithm() & 0xff) != 0)
					{
						{ byte[][] ta = new byte[1][]; ta[0] = SymKey; SBUtils.setLength(ta, KeyLen); SymKey = ta[0]; }
						Index = 0;
						HashStr = getPassphrase();
						while (KeyLen > Index)
						{
							if ((KeyLen - Index) <= 16)
								Size = KeyLen - Index;
							else
								Size = 16;

							TElHashFunction[] tempVar = new TElHashFunction[1];
							SBPGPMD.mdInitialize(tempVar, 1);
							HashFunction = tempVar[0];
							TmpBuf = SBUtils.bytesOfString(HashStr);
							HashFunction.update(TmpBuf, 0, (TmpBuf == null? 0: TmpBuf.length));
							{ byte[][] tempVar2 = new byte[1][];
							tempVar2[0] = TmpBuf;
							SBUtils.releaseArray(tempVar2);
							TmpBuf = tempVar2[0]; }

							TElHashFunction[] tempVar3 = new TElHashFunction[1];
							tempVar3[0] = HashFunction;
							Digest = SBPGPMD.mdFinalize(tempVar3);
							HashFunction = tempVar3[0];

							SBUtils.sbMove(Digest, 0, SymKey, Index, Size);
							HashStr = "\0" + HashStr;
							Index += Size;
						}
					}
				}
				else
				{
					SymKey = FKey.getS2K().getSymmetricKey(getPassphrase(), KeyLen);
				}

				{
					byte[][] ta = new byte[1][];
					ta[0] = Res;
					SBUtils.setLength(ta, EncrLength);
					Res = ta[0];
				}
				ResLen = EncrLength;
				TElSymmetricCrypto[] tempVar4 = new TElSymmetricCrypto[1];
				SBPGPUtils.symmetricInitialize((FKey.getSymmetricAlgorithm() & 0xff), tempVar4, SymKey, FKey.getIV());
				Crypto = tempVar4[0];

				{ byte[][] ta = new byte[1][];
				ta[0] = Res;
				ResLen = Crypto.decrypt(EncrData, 0, EncrLength, ta, 0, ResLen);
				Res = ta[0]; }

				TElSymmetricCrypto[] tempVar5 = new TElSymmetricCrypto[1];
				tempVar5[0] = Crypto;
				SBPGPUtils.symmetricFinalize(tempVar5);
				Crypto = tempVar5[0];

				if ((FKey.getS2KUsage() & 0xff) != 254)
				{
					if ((EncrData == null? 0: EncrData.length) < 2)
						throw new EElPGPInvalidKeyException("Invalid PGP key data");

					// For usages other than 0xfe, the checksum sits in the last two decrypted
					// bytes.
					ChkSum = ((((Res[EncrLength - 2] & 0xff) & 0xff) << 8) + ((Res[EncrLength - 1] & 0xff) & 0xff))  & 0xffff;
					ResLen = EncrLength - 2;
					{
						byte[][] ta = new byte[1][];
						ta[0] = Res;
						SBUtils.setLength(ta, ResLen);
						Res = ta[0];
					}

					TrueChkSum = SBPGPUtils.calculateChecksum(Res)  & 0xffff;
					if (TrueChkSum == ChkSum)
						result = true;
					else
						result = false;
				}
				else
				{ // SHA-1
					if ((EncrData == null? 0: EncrData.length) < 20)
						throw new EElPGPInvalidKeyException("Invalid PGP key data");

					{
						byte[][] ta = new byte[1][];
						ta[0] = SHAHash;
						SBUtils.setLength(ta, 20);
						SHAHash = ta[0];
					}
					SBUtils.sbMove(Res, EncrLength - 20, SHAHash, 0, 20);

					ResLen = EncrLength - 20;
					{
						byte[][] ta = new byte[1][];
						ta[0] = Res;
						SBUtils.setLength(ta, ResLen);
						Res = ta[0];
					}
					SHATrueHash = SBPGPMD.mdHash(2, Res, ResLen);
					if (SBUtils.compareMem(SHAHash, SHATrueHash))
						result = true;
					else
						result = false;
				}
			}
		}
		finally
		{
			{ String[] tempVar11 = new String[1];
			tempVar11[0] = HashStr;
			SBUtils.releaseString(tempVar11);
			HashStr = tempVar11[0]; }
			{ byte[][] ta = new byte[1][]; ta[0] = KeyData; byte[][] ta2 = new byte[1][]; ta2[0] = SymKey; byte[][] ta3 = new byte[1][]; ta3[0] = EncrData; byte[][] ta4 = new byte[1][]; ta4[0] = Digest; byte[][] ta5 = new byte[1][]; ta5[0] = SHAHash; byte[][] ta6 = new byte[1][]; ta6[0] = SHATrueHash; byte[][] ta7 = new byte[1][]; ta7[0] = Res; byte[][] ta8 = new byte[1][]; ta8[0] = LastIV; SBUtils.releaseArrays(ta, ta2, ta3, ta4, ta5, ta6, ta7, ta8); KeyData = ta[0]; SymKey = ta2[0]; EncrData = ta3[0]; Digest = ta4[0]; SHAHash = ta5[0]; SHATrueHash = ta6[0]; Res = ta7[0]; LastIV = ta8[0]; }
		}
		return result;
	}
	
	/**
	 * Delegates to the public key, passing WithSubkeys through; a key without a public key reports
	 * false.
	 */
	public final boolean isSigningKey(boolean WithSubkeys)
	{
		boolean result = false;
		if (FPublicKey == null)
			result = false;
		else
			result = FPublicKey.isSigningKey(WithSubkeys);

		return result;
	}
	
	/**
	 * Delegates to the public key, passing WithSubkeys through; a key without a public key reports
	 * false.
	 */
	public final boolean isEncryptingKey(boolean WithSubkeys)
	{
		boolean result = false;
		if (FPublicKey == null)
			result = false;
		else
			result = FPublicKey.isEncryptingKey(WithSubkeys);
		return result;
	}

/**  
 * Represents a PGP secret key.
 */
	
	/**  
	 * Exports the key as key material. The secret part is included unless PublicOnly is set; secret
	 * key material held (importKeyMaterial) is returned as a copy. Returns null for an unsupported
	 * algorithm or when the secret data is shorter than 2 bytes.
	 * @param PublicOnly whether only the public part of the key should be exported.
 	 */
	public final TElPublicKeyMaterial exportKeyMaterial(boolean PublicOnly)
	{
		// Public values are read from the key entity, so a PublicOnly export needs no passphrase.
		// Otherwise getSecretData decrypts the secret MPIs first, and a wrong passphrase throws
		// from there. Each MPI body is copied without its 2-byte bit count.
		TElRSAKeyMaterial rsaKM;
		TElDSAKeyMaterial dsaKM;
		TElElGamalKeyMaterial egKM;
		TElECKeyMaterial ecKM;
		TSBInteger blobSize = new TSBInteger();
		byte[] keyData = new byte[0];
		byte[] mpInt = new byte[0];
		byte[] modulus = new byte[0];
		byte[] publicExponent = new byte[0];
		byte[] privateExponent = new byte[0];
		byte[] prime1 = new byte[0];
		byte[] prime2 = new byte[0];
		byte[] g = new byte[0];
		byte[] KX = new byte[0];
		byte[] KY = new byte[0];
		byte[] blob = new byte[0];
		byte[][] ref;
		int[] lenRef;
		int ofs;
		int sz;
		int blobLen;
		TElPublicKeyMaterial result = null;
		keyData = SBUtils.emptyArray();
		result = null;
		try 
		{
			if (!PublicOnly)
				{
					// the secret key material held comes first, as in sign and decrypt
					if ((FKeyMaterial != null) && FKeyMaterial.getSecretKey())
						return (TElPublicKeyMaterial)FKeyMaterial.clone();
					keyData = getSecretData();
					// Fewer than 2 decrypted bytes cannot hold an MPI, so null is returned.
					if ((keyData != null ? keyData.length : 0) < 2)
					{
						return result;
					}
				}
			switch (((TElPGPPublicKeyEntity)(FKey)).getPublicKeyAlgorithm() & 0xff) 
			{
				// RSA
				case 1 :
				case 2 :
				case 3 :
				
				{
					mpInt = ((TElPGPPublicKeyEntity)(FKey)).getRSAPublicModulus();
					sz = SBPGPUtils.mpIntSize(mpInt, 0, (mpInt != null ? mpInt.length : 0)) - 2;
					ref = new byte[][] { modulus };
					SBUtils.setLength(ref, sz);
					modulus = ref[0];
					SBUtils.sbMove(mpInt, 2, modulus, 0, sz);
					mpInt = ((TElPGPPublicKeyEntity)(FKey)).getRSAPublicExponent();
					sz = SBPGPUtils.mpIntSize(mpInt, 0, (mpInt != null ? mpInt.length : 0)) - 2;
					ref = new byte[][] { publicExponent };
					SBUtils.setLength(ref, sz);
					publicExponent = ref[0];
					SBUtils.sbMove(mpInt, 2, publicExponent, 0, sz);
					// Only d, p and q are read from the secret data; the fourth MPI that generate
					// writes is not used here.
					if (!PublicOnly)
					{
						// secret data holds the MPIs d, p and q one after another
						ofs = 0;
						sz = SBPGPUtils.mpIntSize(keyData, ofs, (keyData != null ? keyData.length : 0)) - 2;
						ref = new byte[][] { privateExponent };
						SBUtils.setLength(ref, sz);
						privateExponent = ref[0];
						SBUtils.sbMove(keyData, 2, privateExponent, 0, sz);
						ofs = ofs + 2 + sz;
						sz = SBPGPUtils.mpIntSize(keyData, ofs, (keyData != null ? keyData.length : 0) - ofs) - 2;
						ref = new byte[][] { prime1 };
						SBUtils.setLength(ref, sz);
						prime1 = ref[0];
						SBUtils.sbMove(keyData, ofs + 2, prime1, 0, sz);
						ofs = ofs + 2 + sz;
						sz = SBPGPUtils.mpIntSize(keyData, ofs, (keyData != null ? keyData.length : 0) - ofs) - 2;
						ref = new byte[][] { prime2 };
						SBUtils.setLength(ref, sz);
						prime2 = ref[0];
						SBUtils.sbMove(keyData, ofs + 2, prime2, 0, sz);
						rsaKM = new TElRSAKeyMaterial();
						// the first call only reports the needed blob size
						TSBInteger.assign(0).fpcDeepCopy(blobSize);
						// encodePrivateKey runs twice, sizing and then filling the blob that
						// loadSecret reads.
						rsaKM.encodePrivateKey(modulus, 0, (modulus != null ? modulus.length : 0), publicExponent, 0, (publicExponent != null ? publicExponent.length : 0), privateExponent, 0, (privateExponent != null ? privateExponent.length : 0), prime1, 0, (prime1 != null ? prime1.length : 0), prime2, 0, (prime2 != null ? prime2.length : 0), blob, 0, blobSize);
						ref = new byte[][] { blob };
						SBUtils.setLength(ref, TSBInteger.assign(blobSize));
						blob = ref[0];
						rsaKM.encodePrivateKey(modulus, 0, (modulus != null ? modulus.length : 0), publicExponent, 0, (publicExponent != null ? publicExponent.length : 0), privateExponent, 0, (privateExponent != null ? privateExponent.length : 0), prime1, 0, (prime1 != null ? prime1.length : 0), prime2, 0, (prime2 != null ? prime2.length : 0), blob, 0, blobSize);
						ref = new byte[][] { blob };
						SBUtils.setLength(ref, TSBInteger.assign(blobSize));
						blob = ref[0];
						rsaKM.loadSecret(blob, 0, (blob != null ? blob.length : 0));
					}
					else
					{
						rsaKM = new TElRSAKeyMaterial();
						rsaKM.loadPublic(modulus, 0, (modulus != null ? modulus.length : 0), publicExponent, 0, (publicExponent != null ? publicExponent.length : 0));
					}
					result = rsaKM;
					break;
				}
				// DSA
				case 17 :
				{
					mpInt = ((TElPGPPublicKeyEntity)(FKey)).getDSAPublicPrime();
					sz = SBPGPUtils.mpIntSize(mpInt, 0, (mpInt != null ? mpInt.length : 0)) - 2;
					ref = new byte[][] { prime1 };
					SBUtils.setLength(ref, sz);
					prime1 = ref[0];
					SBUtils.sbMove(mpInt, 2, prime1, 0, sz);
					mpInt = ((TElPGPPublicKeyEntity)(FKey)).getDSAPublicGroupOrder();
					sz = SBPGPUtils.mpIntSize(mpInt, 0, (mpInt != null ? mpInt.length : 0)) - 2;
					ref = new byte[][] { prime2 };
					SBUtils.setLength(ref, sz);
					prime2 = ref[0];
					SBUtils.sbMove(mpInt, 2, prime2, 0, sz);
					mpInt = ((TElPGPPublicKeyEntity)(FKey)).getDSAPublicGroupGenerator();
					sz = SBPGPUtils.mpIntSize(mpInt, 0, (mpInt != null ? mpInt.length : 0)) - 2;
					ref = new byte[][] { g };
					SBUtils.setLength(ref, sz);
					g = ref[0];
					SBUtils.sbMove(mpInt, 2, g, 0, sz);
					mpInt = ((TElPGPPublicKeyEntity)(FKey)).getDSAPublicKeyValue();
					sz = SBPGPUtils.mpIntSize(mpInt, 0, (mpInt != null ? mpInt.length : 0)) - 2;
					// KX receives the public value and KY the secret one from the decrypted data.
					ref = new byte[][] { KX };
					SBUtils.setLength(ref, sz);
					KX = ref[0];
					SBUtils.sbMove(mpInt, 2, KX, 0, sz);
					if (!PublicOnly)
					{
						sz = SBPGPUtils.mpIntSize(keyData, 0, (int)(keyData != null ? keyData.length : 0)) - 2;
						ref = new byte[][] { KY };
						SBUtils.setLength(ref, sz);
						KY = ref[0];
						SBUtils.sbMove(keyData, 2, KY, 0, sz);
						dsaKM = new TElDSAKeyMaterial();
						// the first call only reports the needed blob size
						blobLen = 0;
						ref = new byte[][] { blob };
						lenRef = new int[] { blobLen };
						dsaKM.encodePrivateKey(prime1, 0, (prime1 != null ? prime1.length : 0), prime2, 0, (prime2 != null ? prime2.length : 0), g, 0, (g != null ? g.length : 0), KX, 0, (KX != null ? KX.length : 0), KY, 0, (KY != null ? KY.length : 0), ref, 0, lenRef);
						blob = ref[0];
						blobLen = lenRef[0];
						ref = new byte[][] { blob };
						SBUtils.setLength(ref, blobLen);
						blob = ref[0];
						ref = new byte[][] { blob };
						lenRef = new int[] { blobLen };
						dsaKM.encodePrivateKey(prime1, 0, (prime1 != null ? prime1.length : 0), prime2, 0, (prime2 != null ? prime2.length : 0), g, 0, (g != null ? g.length : 0), KX, 0, (KX != null ? KX.length : 0), KY, 0, (KY != null ? KY.length : 0), ref, 0, lenRef);
						blob = ref[0];
						blobLen = lenRef[0];
						ref = new byte[][] { blob };
						SBUtils.setLength(ref, blobLen);
						blob = ref[0];
						dsaKM.loadSecret(blob, 0, (blob != null ? blob.length : 0));
					}
					else
					{
						dsaKM = new TElDSAKeyMaterial();
						dsaKM.importPublicKey(prime1, 0, (prime1 != null ? prime1.length : 0), prime2, 0, (prime2 != null ? prime2.length : 0), g, 0, (g != null ? g.length : 0), KX, 0, (KX != null ? KX.length : 0));
					}
					
					result = dsaKM;
					break;
				}
				// ElGamal
				case 16 :
				case 20 :
				{
					mpInt = ((TElPGPPublicKeyEntity)(FKey)).getElGamalPrime();
					sz = SBPGPUtils.mpIntSize(mpInt, 0, (mpInt != null ? mpInt.length : 0)) - 2;
					ref = new byte[][] { prime1 };
					SBUtils.setLength(ref, sz);
					prime1 = ref[0];
					SBUtils.sbMove(mpInt, 2, prime1, 0, sz);
					mpInt = ((TElPGPPublicKeyEntity)(FKey)).getElGamalGroupGenerator();
					sz = SBPGPUtils.mpIntSize(mpInt, 0, (mpInt != null ? mpInt.length : 0)) - 2;
					ref = new byte[][] { g };
					SBUtils.setLength(ref, sz);
					g = ref[0];
					SBUtils.sbMove(mpInt, 2, g, 0, sz);
					mpInt = ((TElPGPPublicKeyEntity)(FKey)).getElGamalPublicKeyValue();
					sz = SBPGPUtils.mpIntSize(mpInt, 0, (mpInt != null ? mpInt.length : 0)) - 2;
					ref = new byte[][] { KX };
					SBUtils.setLength(ref, sz);
					KX = ref[0];
					SBUtils.sbMove(mpInt, 2, KX, 0, sz);
					if (!PublicOnly)
					{
						mpInt = keyData;
						sz = SBPGPUtils.mpIntSize(mpInt, 0, (mpInt != null ? mpInt.length : 0)) - 2;
						ref = new byte[][] { KY };
						SBUtils.setLength(ref, sz);
						KY = ref[0];
						SBUtils.sbMove(mpInt, 2, KY, 0, sz);
						egKM = new TElElGamalKeyMaterial();
						egKM.loadSecret(prime1, 0, (prime1 != null ? prime1.length : 0), g, 0, (g != null ? g.length : 0), KX, 0, (KX != null ? KX.length : 0), KY, 0, (KY != null ? KY.length : 0));
					}
					else
					{
						egKM = new TElElGamalKeyMaterial();
						egKM.loadPublic(prime1, 0, (prime1 != null ? prime1.length : 0), g, 0, (g != null ? g.length : 0), KX, 0, (KX != null ? KX.length : 0));
					}
					result = egKM;
					break;
				}
				// elliptic curve keys
				case 18 :
				case 19 :
				
				{
					// EC material gets its curve before the point and scalar are set.
					ecKM = new TElECKeyMaterial();
					ecKM.setCurveOID(((TElPGPPublicKeyEntity)(FKey)).getCurveOID());
					mpInt = ((TElPGPPublicKeyEntity)(FKey)).getKeyMaterial(0);
					sz = SBPGPUtils.mpIntSize(mpInt, 0, (mpInt != null ? mpInt.length : 0)) - 2;
					ref = new byte[][] { KX };
					SBUtils.setLength(ref, sz);
					KX = ref[0];
					SBUtils.sbMove(mpInt, 2, KX, 0, sz);
					ecKM.setQ(KX);
					if (!PublicOnly)
					{
						mpInt = keyData;
						sz = SBPGPUtils.mpIntSize(mpInt, 0, (mpInt != null ? mpInt.length : 0)) - 2;
						ref = new byte[][] { KY };
						SBUtils.setLength(ref, sz);
						KY = ref[0];
						SBUtils.sbMove(mpInt, 2, KY, 0, sz);
						ecKM.setD(KY);
					}
					result = ecKM;
					break;
				}
				// Unsupported algorithms fall through with result still null.
				default: break;
			}
		}
		finally
		{
			// keyData holds decrypted secret bytes and is released in finally, including after the
			// early returns above.
			SBUtils.releaseArrays(new byte[][] { keyData }, new byte[][] { blob });
			SBUtils.releaseArrays(new byte[][] { modulus }, new byte[][] { publicExponent }, new byte[][] { privateExponent }, new byte[][] { prime1 }, new byte[][] { prime2 }, new byte[][] { g }, new byte[][] { KX }, new byte[][] { KY }); 
		}
		return result;
	}
    /**
     * Fills the secret part of existing key material, such as the public-only material from
     * prepareForSigning, from this key's decrypted data. KeyMaterial is cast without checks, so
     * its class must match the key's algorithm. The local helper class only groups the buffers so
     * the finally block can release them together.
     */
    public final void exportSecretKeyMaterial(TElPublicKeyMaterial KeyMaterial)
    {
        final class __TElPGPCustomSecretKey_export_secret_key_material
        {
			//variables
			TSBInteger Sz = new TSBInteger();
			byte[] KeyData = new byte[0];
			byte[] MPInt = new byte[0];
			byte[] M = new byte[0];
			byte[] E = new byte[0];
			byte[] D = new byte[0];
			byte[] P = new byte[0];
			byte[] Q = new byte[0];
			byte[] G = new byte[0];
			byte[] X = new byte[0];
			byte[] Y = new byte[0];
			byte[] Blob = new byte[0];
			int Index;
			int Size;
			public void free()
            {
                byte[][] madeupArrayKeyData = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayKeyData, 0);
                madeupArrayKeyData[0] = KeyData;
                byte[][] madeupArrayBlob = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayBlob, 0);
                madeupArrayBlob[0] = Blob;
                SBUtils.releaseArrays(madeupArrayKeyData, madeupArrayBlob);
                KeyData = madeupArrayKeyData[0];
                Blob = madeupArrayBlob[0];
                byte[][] madeupArrayM = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayM, 0);
                madeupArrayM[0] = M;
                byte[][] madeupArrayE = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayE, 0);
                madeupArrayE[0] = E;
                byte[][] madeupArrayD = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayD, 0);
                madeupArrayD[0] = D;
                byte[][] madeupArrayP = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayP, 0);
                madeupArrayP[0] = P;
                byte[][] madeupArrayQ = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayQ, 0);
                madeupArrayQ[0] = Q;
                byte[][] madeupArrayG = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayG, 0);
                madeupArrayG[0] = G;
                byte[][] madeupArrayX = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayX, 0);
                madeupArrayX[0] = X;
                byte[][] madeupArrayY = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayY, 0);
                madeupArrayY[0] = Y;
                SBUtils.releaseArrays(madeupArrayM, madeupArrayE, madeupArrayD, madeupArrayP, madeupArrayQ, madeupArrayG, madeupArrayX, madeupArrayY);
                M = madeupArrayM[0];
                E = madeupArrayE[0];
                D = madeupArrayD[0];
                P = madeupArrayP[0];
                Q = madeupArrayQ[0];
                G = madeupArrayG[0];
                X = madeupArrayX[0];
                Y = madeupArrayY[0];
            }
        }
        __TElPGPCustomSecretKey_export_secret_key_material ThisStack = new __TElPGPCustomSecretKey_export_secret_key_material();
        //body
        ThisStack.KeyData = getSecretData();
        // Decryption happens before any field of KeyMaterial changes; less than 2 bytes of secret
        // data throws.
        if ((ThisStack.KeyData != null ? ThisStack.KeyData.length : 0) < 2)
            throw new EElPGPKeyException("Invalid PGP key data");
        byte[][] madeupArrayMPInt = new byte[1][];
        system.fpc_initialize_array_dynarr(madeupArrayMPInt, 0);
        madeupArrayMPInt[0] = ThisStack.MPInt;
        SBUtils.setLength(madeupArrayMPInt, 0);
        ThisStack.MPInt = madeupArrayMPInt[0];
        try 
        {
            // each MPI is stored with a 2-byte bit-length prefix, which is skipped when copying
            switch (FKey.getPublicKeyAlgorithm() & 0xff)
            {
			case 1: // RSA
			case 2:
			case 3:
            {
                ThisStack.MPInt = FKey.getRSAPublicModulus();
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.MPInt, 0, ThisStack.MPInt != null ? ThisStack.MPInt.length : 0) - 2;
                byte[][] madeupArrayM1 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayM1, 0);
                madeupArrayM1[0] = ThisStack.M;
                SBUtils.setLength(madeupArrayM1, ThisStack.Size);
                ThisStack.M = madeupArrayM1[0];
                SBUtils.sbMove(ThisStack.MPInt, 2, ThisStack.M, 0, ThisStack.Size);
                ThisStack.MPInt = FKey.getRSAPublicExponent();
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.MPInt, 0, ThisStack.MPInt != null ? ThisStack.MPInt.length : 0) - 2;
                byte[][] madeupArrayE1 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayE1, 0);
                madeupArrayE1[0] = ThisStack.E;
                SBUtils.setLength(madeupArrayE1, ThisStack.Size);
                ThisStack.E = madeupArrayE1[0];
                SBUtils.sbMove(ThisStack.MPInt, 2, ThisStack.E, 0, ThisStack.Size);
                // D, P and Q are read in order from the secret data, each MPI starting right after
                // the previous body.
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.KeyData, 0, ThisStack.KeyData != null ? ThisStack.KeyData.length : 0) - 2;
                byte[][] madeupArrayD1 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayD1, 0);
                madeupArrayD1[0] = ThisStack.D;
                SBUtils.setLength(madeupArrayD1, ThisStack.Size);
                ThisStack.D = madeupArrayD1[0];
                SBUtils.sbMove(ThisStack.KeyData, 2, ThisStack.D, 0, ThisStack.Size);
                // Index points past D: its body length plus the 2-byte prefix.
                ThisStack.Index = ThisStack.Size + 2;
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.KeyData, ThisStack.Index, (ThisStack.KeyData != null ? ThisStack.KeyData.length : 0) - ThisStack.Index) - 2;
                byte[][] madeupArrayP1 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayP1, 0);
                madeupArrayP1[0] = ThisStack.P;
                SBUtils.setLength(madeupArrayP1, ThisStack.Size);
                ThisStack.P = madeupArrayP1[0];
                SBUtils.sbMove(ThisStack.KeyData, ThisStack.Index + 2, ThisStack.P, 0, ThisStack.Size);
                ThisStack.Index += ThisStack.Size + 2;
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.KeyData, ThisStack.Index, (ThisStack.KeyData != null ? ThisStack.KeyData.length : 0) - ThisStack.Index) - 2;
                byte[][] madeupArrayQ1 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayQ1, 0);
                madeupArrayQ1[0] = ThisStack.Q;
                SBUtils.setLength(madeupArrayQ1, ThisStack.Size);
                ThisStack.Q = madeupArrayQ1[0];
                SBUtils.sbMove(ThisStack.KeyData, ThisStack.Index + 2, ThisStack.Q, 0, ThisStack.Size);
                TSBInteger.assign(0).fpcDeepCopy(ThisStack.Sz);
                ((TElRSAKeyMaterial) (KeyMaterial)).encodePrivateKey(ThisStack.M, 0, ThisStack.M != null ? ThisStack.M.length : 0, ThisStack.E, 0, ThisStack.E != null ? ThisStack.E.length : 0, ThisStack.D, 0, ThisStack.D != null ? ThisStack.D.length : 0, ThisStack.P, 0, ThisStack.P != null ? ThisStack.P.length : 0, ThisStack.Q, 0, ThisStack.Q != null ? ThisStack.Q.length : 0, ThisStack.Blob, 0, ThisStack.Sz);
                byte[][] madeupArrayBlob1 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayBlob1, 0);
                madeupArrayBlob1[0] = ThisStack.Blob;
                SBUtils.setLength(madeupArrayBlob1, TSBInteger.assign(ThisStack.Sz));
                ThisStack.Blob = madeupArrayBlob1[0];
                ((TElRSAKeyMaterial) (KeyMaterial)).encodePrivateKey(ThisStack.M, 0, ThisStack.M != null ? ThisStack.M.length : 0, ThisStack.E, 0, ThisStack.E != null ? ThisStack.E.length : 0, ThisStack.D, 0, ThisStack.D != null ? ThisStack.D.length : 0, ThisStack.P, 0, ThisStack.P != null ? ThisStack.P.length : 0, ThisStack.Q, 0, ThisStack.Q != null ? ThisStack.Q.length : 0, ThisStack.Blob, 0, ThisStack.Sz);
                byte[][] madeupArrayBlob2 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayBlob2, 0);
                madeupArrayBlob2[0] = ThisStack.Blob;
                SBUtils.setLength(madeupArrayBlob2, TSBInteger.assign(ThisStack.Sz));
                ThisStack.Blob = madeupArrayBlob2[0];
                KeyMaterial.loadSecret(ThisStack.Blob, 0, ThisStack.Blob != null ? ThisStack.Blob.length : 0);
			}break;
			case 17: // DSA
            {
                ThisStack.MPInt = FKey.getDSAPublicPrime();
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.MPInt, 0, ThisStack.MPInt != null ? ThisStack.MPInt.length : 0) - 2;
                byte[][] madeupArrayP2 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayP2, 0);
                madeupArrayP2[0] = ThisStack.P;
                SBUtils.setLength(madeupArrayP2, ThisStack.Size);
                ThisStack.P = madeupArrayP2[0];
                SBUtils.sbMove(ThisStack.MPInt, 2, ThisStack.P, 0, ThisStack.Size);
                ThisStack.MPInt = FKey.getDSAPublicGroupOrder();
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.MPInt, 0, ThisStack.MPInt != null ? ThisStack.MPInt.length : 0) - 2;
                byte[][] madeupArrayQ2 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayQ2, 0);
                madeupArrayQ2[0] = ThisStack.Q;
                SBUtils.setLength(madeupArrayQ2, ThisStack.Size);
                ThisStack.Q = madeupArrayQ2[0];
                SBUtils.sbMove(ThisStack.MPInt, 2, ThisStack.Q, 0, ThisStack.Size);
                ThisStack.MPInt = FKey.getDSAPublicGroupGenerator();
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.MPInt, 0, ThisStack.MPInt != null ? ThisStack.MPInt.length : 0) - 2;
                byte[][] madeupArrayG1 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayG1, 0);
                madeupArrayG1[0] = ThisStack.G;
                SBUtils.setLength(madeupArrayG1, ThisStack.Size);
                ThisStack.G = madeupArrayG1[0];
                SBUtils.sbMove(ThisStack.MPInt, 2, ThisStack.G, 0, ThisStack.Size);
                ThisStack.MPInt = FKey.getDSAPublicKeyValue();
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.MPInt, 0, ThisStack.MPInt != null ? ThisStack.MPInt.length : 0) - 2;
                byte[][] madeupArrayY1 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayY1, 0);
                madeupArrayY1[0] = ThisStack.Y;
                SBUtils.setLength(madeupArrayY1, ThisStack.Size);
                ThisStack.Y = madeupArrayY1[0];
                SBUtils.sbMove(ThisStack.MPInt, 2, ThisStack.Y, 0, ThisStack.Size);
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.KeyData, 0, ThisStack.KeyData != null ? ThisStack.KeyData.length : 0) - 2;
                byte[][] madeupArrayX1 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayX1, 0);
                madeupArrayX1[0] = ThisStack.X;
                SBUtils.setLength(madeupArrayX1, ThisStack.Size);
                ThisStack.X = madeupArrayX1[0];
                SBUtils.sbMove(ThisStack.KeyData, 2, ThisStack.X, 0, ThisStack.Size);
                ThisStack.Size = 0;
                byte[][] madeupArrayBlobOut1 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayBlobOut1, 0);
                madeupArrayBlobOut1[0] = ThisStack.Blob;
                int[] madeupArraySize1 = new int[1];
                madeupArraySize1[0] = ThisStack.Size;
                ((TElDSAKeyMaterial) (KeyMaterial)).encodePrivateKey(ThisStack.P, 0, ThisStack.P != null ? ThisStack.P.length : 0, ThisStack.Q, 0, ThisStack.Q != null ? ThisStack.Q.length : 0, ThisStack.G, 0, ThisStack.G != null ? ThisStack.G.length : 0, ThisStack.Y, 0, ThisStack.Y != null ? ThisStack.Y.length : 0, ThisStack.X, 0, ThisStack.X != null ? ThisStack.X.length : 0, madeupArrayBlobOut1, 0, madeupArraySize1);
                ThisStack.Blob = madeupArrayBlobOut1[0];
                ThisStack.Size = madeupArraySize1[0];
                byte[][] madeupArrayBlob3 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayBlob3, 0);
                madeupArrayBlob3[0] = ThisStack.Blob;
                SBUtils.setLength(madeupArrayBlob3, ThisStack.Size);
                ThisStack.Blob = madeupArrayBlob3[0];
                byte[][] madeupArrayBlobOut2 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayBlobOut2, 0);
                madeupArrayBlobOut2[0] = ThisStack.Blob;
                int[] madeupArraySize2 = new int[1];
                madeupArraySize2[0] = ThisStack.Size;
                ((TElDSAKeyMaterial) (KeyMaterial)).encodePrivateKey(ThisStack.P, 0, ThisStack.P != null ? ThisStack.P.length : 0, ThisStack.Q, 0, ThisStack.Q != null ? ThisStack.Q.length : 0, ThisStack.G, 0, ThisStack.G != null ? ThisStack.G.length : 0, ThisStack.Y, 0, ThisStack.Y != null ? ThisStack.Y.length : 0, ThisStack.X, 0, ThisStack.X != null ? ThisStack.X.length : 0, madeupArrayBlobOut2, 0, madeupArraySize2);
                ThisStack.Blob = madeupArrayBlobOut2[0];
                ThisStack.Size = madeupArraySize2[0];
                byte[][] madeupArrayBlob4 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayBlob4, 0);
                madeupArrayBlob4[0] = ThisStack.Blob;
                SBUtils.setLength(madeupArrayBlob4, ThisStack.Size);
                ThisStack.Blob = madeupArrayBlob4[0];
                KeyMaterial.loadSecret(ThisStack.Blob, 0, ThisStack.Blob != null ? ThisStack.Blob.length : 0);
                // A hash set with setKeyHashAlgorithm is translated into the material's hash id;
                // -1 keeps the material's default.
                if (FKeyHashAlgorithm != -1)
                    ((TElDSAKeyMaterial) (KeyMaterial)).setHashAlgorithm(SBPGPUtils.translateMDAlgorithmFromPGP(FKeyHashAlgorithm));
			}break;
			case 16: // ElGamal
			case 20:
            {
                ThisStack.MPInt = FKey.getElGamalPrime();
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.MPInt, 0, ThisStack.MPInt != null ? ThisStack.MPInt.length : 0) - 2;
                byte[][] madeupArrayP3 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayP3, 0);
                madeupArrayP3[0] = ThisStack.P;
                SBUtils.setLength(madeupArrayP3, ThisStack.Size);
                ThisStack.P = madeupArrayP3[0];
                SBUtils.sbMove(ThisStack.MPInt, 2, ThisStack.P, 0, ThisStack.Size);
                ThisStack.MPInt = FKey.getElGamalGroupGenerator();
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.MPInt, 0, ThisStack.MPInt != null ? ThisStack.MPInt.length : 0) - 2;
                byte[][] madeupArrayG2 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayG2, 0);
                madeupArrayG2[0] = ThisStack.G;
                SBUtils.setLength(madeupArrayG2, ThisStack.Size);
                ThisStack.G = madeupArrayG2[0];
                SBUtils.sbMove(ThisStack.MPInt, 2, ThisStack.G, 0, ThisStack.Size);
                ThisStack.MPInt = FKey.getElGamalPublicKeyValue();
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.MPInt, 0, ThisStack.MPInt != null ? ThisStack.MPInt.length : 0) - 2;
                byte[][] madeupArrayY2 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayY2, 0);
                madeupArrayY2[0] = ThisStack.Y;
                SBUtils.setLength(madeupArrayY2, ThisStack.Size);
                ThisStack.Y = madeupArrayY2[0];
                SBUtils.sbMove(ThisStack.MPInt, 2, ThisStack.Y, 0, ThisStack.Size);
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.KeyData, 0, ThisStack.KeyData != null ? ThisStack.KeyData.length : 0) - 2;
                byte[][] madeupArrayX2 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayX2, 0);
                madeupArrayX2[0] = ThisStack.X;
                SBUtils.setLength(madeupArrayX2, ThisStack.Size);
                ThisStack.X = madeupArrayX2[0];
                SBUtils.sbMove(ThisStack.KeyData, 2, ThisStack.X, 0, ThisStack.Size);
                ((TElElGamalKeyMaterial) (KeyMaterial)).loadSecret(ThisStack.P, 0, ThisStack.P != null ? ThisStack.P.length : 0, ThisStack.G, 0, ThisStack.G != null ? ThisStack.G.length : 0, ThisStack.Y, 0, ThisStack.Y != null ? ThisStack.Y.length : 0, ThisStack.X, 0, ThisStack.X != null ? ThisStack.X.length : 0);
			}break;
			case 18: // EC
			case 19:
            {
                ((TElECKeyMaterial) (KeyMaterial)).setCurveOID(FKey.getCurveOID());
                ThisStack.MPInt = FKey.getKeyMaterial(0);
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.MPInt, 0, ThisStack.MPInt != null ? ThisStack.MPInt.length : 0) - 2;
                byte[][] madeupArrayQ3 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayQ3, 0);
                madeupArrayQ3[0] = ThisStack.Q;
                SBUtils.setLength(madeupArrayQ3, ThisStack.Size);
                ThisStack.Q = madeupArrayQ3[0];
                SBUtils.sbMove(ThisStack.MPInt, 2, ThisStack.Q, 0, ThisStack.Size);
                ((TElECKeyMaterial) (KeyMaterial)).setQ(ThisStack.Q);
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.KeyData, 0, ThisStack.KeyData != null ? ThisStack.KeyData.length : 0) - 2;
                byte[][] madeupArrayD2 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayD2, 0);
                madeupArrayD2[0] = ThisStack.D;
                SBUtils.setLength(madeupArrayD2, ThisStack.Size);
                ThisStack.D = madeupArrayD2[0];
                SBUtils.sbMove(ThisStack.KeyData, 2, ThisStack.D, 0, ThisStack.Size);
                ((TElECKeyMaterial) (KeyMaterial)).setD(ThisStack.D);
			}break;
            // Other algorithms leave KeyMaterial unchanged.
            default:
                break;
            }
        }
        finally
        {
        	// The buffers are released whether or not loading succeeded.
        	ThisStack.free();
        }
    }

	/**
	 * Uses the same material for both the secret and the public part.
	 */
	public final void importKeyMaterial(TElPublicKeyMaterial KeyMaterial)
	{
		this.importKeyMaterial(KeyMaterial, KeyMaterial);
	}

    /**
     * Stores a clone of SecKeyMaterial as FKeyMaterial and passes PubKeyMaterial to the public
     * key, without touching protection fields or versions. Both arguments must be the same class
     * and one of the four supported kinds, and with a public key attached PubKeyMaterial must have
     * its public part. For DSA secret material without a public part, the public values are copied
     * back from the public key's entity.
     */
    public final void importKeyMaterial(TElPublicKeyMaterial SecKeyMaterial, TElPublicKeyMaterial PubKeyMaterial)
    {
        if (PubKeyMaterial.getClass() == SecKeyMaterial.getClass())
        {
                if (!((SecKeyMaterial instanceof TElRSAKeyMaterial) || (SecKeyMaterial instanceof TElDSAKeyMaterial) || (SecKeyMaterial instanceof TElElGamalKeyMaterial) || (SecKeyMaterial instanceof TElECKeyMaterial)))
                    throw new EElPGPKeyException("Unsupported key material");
                if (!((FPublicKey == null) || PubKeyMaterial.getPublicKey()))
                    throw new EElPGPKeyException("No public key found");
            this.acquireLock();
            try 
            {
                if (FKeyMaterial != null)
                {
                	Object[] madeuparrayofFKeyMaterial = new Object[1];
            		madeuparrayofFKeyMaterial[0] = FKeyMaterial;
                    SBUtils.freeAndNil(madeuparrayofFKeyMaterial);
					FKeyMaterial = (TElPublicKeyMaterial)madeuparrayofFKeyMaterial[0];
                }
				
                FKeyMaterial = (TElPublicKeyMaterial)SecKeyMaterial.clone();
                if (FPublicKey != null)
                {
                    FPublicKey.importKeyMaterial(PubKeyMaterial);
                    if ((SecKeyMaterial.getPublicKey() == false) && (SecKeyMaterial instanceof TElDSAKeyMaterial))
                    {
                        FKey.setDSAPublicPrime(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicPrime()));
                        FKey.setDSAPublicGroupOrder(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicGroupOrder()));
                        FKey.setDSAPublicGroupGenerator(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicGroupGenerator()));
                        FKey.setDSAPublicKeyValue(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicKeyValue()));
                    }
                }
            }
			finally
			{
				this.releaseLock();
			}
		}
		else
			throw new EElPGPKeyException("Inconsistent public and secret keys");						
	}	

	/**
	 * Same as the five-argument form, with one material for both parts.
	 */
	public final void importKeyMaterial(TElPublicKeyMaterial KeyMaterial, Date Timestamp, int KeyVersion, int Expires)
	{
		this.importKeyMaterial(KeyMaterial, KeyMaterial, Timestamp, KeyVersion, Expires);
	}

    /**
     * Imports key material and, unless KeyVersion is 0xfffffffe, also resets the key entity:
     * version (4 for 0xffffffff), algorithm from the material's class, timestamp and expiry, and
     * an empty encrypted key with cipher 3, S2K type 0 and usage 0. It then marks the key
     * read-only. The public key receives the same arguments through its own importKeyMaterial.
     */
    public final void importKeyMaterial(TElPublicKeyMaterial SecKeyMaterial, TElPublicKeyMaterial PubKeyMaterial,
                                        Date Timestamp, int KeyVersion, int Expires) {
        int Alg;
        boolean SetKeyProps;

        Alg = 0;
        SetKeyProps = false;
        if (PubKeyMaterial.getClass() == SecKeyMaterial.getClass()) {
            // OpenPGP public key algorithm ids: 1 RSA, 17 DSA, 20 ElGamal, 19 ECDSA
            if (SecKeyMaterial instanceof TElRSAKeyMaterial)
                Alg = 1;
            else if (SecKeyMaterial instanceof TElDSAKeyMaterial)
                Alg = 17;
            else if (SecKeyMaterial instanceof TElElGamalKeyMaterial)
                Alg = 20;
            else if (SecKeyMaterial instanceof TElECKeyMaterial)
                Alg = 19;
            else
                throw new EElPGPKeyException("Unsupported key material");

            if (FPublicKey == null || PubKeyMaterial.getPublicKey() == true) {
                acquireLock();
                try {
                    // 0xfffffffe and 0xffffffff are the int values -2 and -1: -2 skips the key
                    // properties, and -1 selects version 4.
                    if (KeyVersion == 0xfffffffe)
                        SetKeyProps = false;
                    else
                        SetKeyProps = true;

                    // saving private key material
                    if (FKeyMaterial != null) {
                        Object[] os = new Object[1];
                        os[0] = FKeyMaterial;
                        SBUtils.freeAndNil(os);
                        FKeyMaterial = (TElPublicKeyMaterial) os[0];
                    }
                    FKeyMaterial = (TElPublicKeyMaterial)SecKeyMaterial.clone();

                    // saving public key
                    if (FPublicKey != null) {
                        FPublicKey.importKeyMaterial(PubKeyMaterial, Timestamp, KeyVersion, Expires);
                        if (!(SecKeyMaterial.getPublicKey()) && SecKeyMaterial instanceof TElDSAKeyMaterial) {
                            ((TElPGPPublicKeyEntity)FKey).setDSAPublicPrime(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicPrime()));
                            ((TElPGPPublicKeyEntity)FKey).setDSAPublicGroupOrder(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicGroupOrder()));
                            ((TElPGPPublicKeyEntity)FKey).setDSAPublicGroupGenerator(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicGroupGenerator()));
                            ((TElPGPPublicKeyEntity)FKey).setDSAPublicKeyValue(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicKeyValue()));
                        }
                    }

                    if (SetKeyProps) {
                        if (KeyVersion == 0xffffffff)
                            ((TElPGPPublicKeyEntity)FKey).setVersion(4);
                        else
                            ((TElPGPPublicKeyEntity)FKey).setVersion(KeyVersion);

                        ((TElPGPPublicKeyEntity)FKey).setPublicKeyAlgorithm((byte) Alg);
                        // The encrypted key is emptied, so the secret part lives only in
                        // FKeyMaterial. sign, decrypt and exportKeyMaterial use it from there, and
                        // passphraseValid reports true for the empty data.
                        FKey.setSymmetricAlgorithm((byte) 3);
                        FKey.getS2K().setS2KType((byte) 0);
                        FKey.setS2KUsage((byte) 0);
                        FKey.setIV(SBUtils.emptyArray());
                        FKey.setEncryptedKey(SBUtils.emptyArray());
                        // OLE date 0 stands for no timestamp and is replaced by the current UTC
                        // time.
                        if (SBUtils.dateTimeFromOADate(0.0).equals(Timestamp))
                            ((TElPGPPublicKeyEntity)FKey).setTimestamp(SBUtils.utcNow());
                        else
                            ((TElPGPPublicKeyEntity)FKey).setTimestamp(Timestamp);
                        ((TElPGPPublicKeyEntity)FKey).setExpires(Expires);
                        FReadOnly = true;
                    }


                } finally {
                    releaseLock();
                }
            } else
                throw new EElPGPKeyException("No public key found");
        } else
            throw new EElPGPKeyException("Inconsistent public and secret keys");
    }

    /**
     * Returns a new 8-byte array filled from the public key's key ID, so changing it does not
     * affect the public key.
     */
    public final byte[] keyID() {
        //fill buffer contents
        byte[] result = new byte[8];
        system.fpc_copy_shallow_array(FPublicKey.keyID(), result, -1, -1);
        return result;
    }

    /**
     * Returns whatever FPublicKey.keyFP gives; decrypt copies 20 bytes of it into the KDF
     * parameters.
     */
    public final byte[] keyFP() {
        byte[] result = new byte[] {};
        //fill buffer contents
        result = FPublicKey.keyFP();
        return result;
    }


    /**
     * Starts precomputation for signing on algorithms 17 and 20: it exports the public material
     * into FPreparedKM and lets that prepare, and the next sign fills in the secret part. MultiUse
     * keeps the prepared material for later signatures; otherwise sign frees it after one.
     * Non-signing keys and other algorithms do nothing, and preparing twice throws.
     */
    public void prepareForSigning(boolean MultiUse) {
        if (isSigningKey(false)) {
            switch (getPublicKeyAlgorithm()) {
                case 1:
                    break; //no preparation required for RSA key

                case 17:
                case 20:
                    if (FPreparedKM != null)
                        throw new EElPGPInvalidOperationException("Key is already prepared for the cryptographic operation");
                    FPreparedKM = exportKeyMaterial(true);
                    FPreparedKM.prepareForSigning(MultiUse);
                    if (!MultiUse)
                        FDestroyPreparedKM = true;
                    else
                        FDestroyPreparedKM = false;
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Cancels a pending preparation and frees FPreparedKM; without one it does nothing.
     */
    public void cancelPreparation() {
        if (FPreparedKM != null) {
            FPreparedKM.cancelAsyncOperation();
            Object[] os = new Object[1];
            os[0] = FPreparedKM;
            SBUtils.freeAndNil(os);
            FPreparedKM = (TElPublicKeyMaterial) os[0];
        }
    }

    /**
     * Reports the prepared material's status first, then the generation's, and false when nothing
     * is pending.
     */
    public boolean asyncOperationFinished() {
        boolean result = false;
        if (FPreparedKM == null) {
            if (FGenerationKM == null) {
                result = false;
            } else {
                result = FGenerationKM.getAsyncOperationFinished();
            }
        } else {
            result = FPreparedKM.getAsyncOperationFinished();
        }
        return result;
    }

    /**
     * Takes FLock for writing; pair it with releaseLock in a finally block, as the methods here
     * do.
     */
    public final void acquireLock() {
        FLock.waitToWrite();
    }

    public final void releaseLock() {
        FLock.done();
    }

    public boolean getUseOldPackets() {
        boolean result = false;
        result = FUseOldPackets;
        return result;
    }



    public void setQBits(int value) {
        FQBits = value;
    }

    /**
     * Returns the stored string, which every passphrase-based key derivation in this class reads.
     */
    public String getPassphrase() {
        String result = "";
        result = FPassphrase;
        return result;
    }

    /**
     * Only replaces the stored string; the encrypted data stays protected by the passphrase used
     * to write it, so use changePassphrase to re-protect.
     */
    public void setPassphrase(String value) {
        FPassphrase = value;
    }



    public boolean getEnabled() {
        boolean result = false;
        result = FEnabled;
        return result;
    }

    /**
     * Neither signing nor decryption in this class checks FEnabled.
     */
    public void setEnabled(boolean value) {
        FEnabled = value;
    }

    // constructors


    public static TElPGPCustomSecretKey create__fpcvirtualclassmethod__(Class<? extends TElPGPCustomSecretKey> self) {
        TElPGPCustomSecretKey result = null;
        // Ignores self and constructs this class directly.
        result = new TElPGPCustomSecretKey();
        return result;
    }
    /**
     * Builds a VirtualClassMethodProc bound to self and the name "create__fpcvirtualclassmethod__"
     * and invokes it, so that name string must match the static method above.
     */
    public static TElPGPCustomSecretKey create(Class<? extends TElPGPCustomSecretKey> self) {
        TElPGPCustomSecretKey result = null;
        result = new VirtualClassMethodProc(self, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).invoke();
        return result;
    }
    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions escape methods that do not declare them.
        // Callers write "throw rethrow(e)" so the compiler sees the path end.
        throw (T) thrown;
    }

    /**
     * Procedure-variable wrapper that create uses to call a method by name; invoke passes no
     * arguments and casts the result to TElPGPCustomSecretKey.
     */
    private final static class VirtualClassMethodProc extends FpcBaseProcVarType {
        public VirtualClassMethodProc(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public VirtualClassMethodProc(TMethod meth) {
            super(meth);
        }

        public VirtualClassMethodProc() {
        }

        public final TElPGPCustomSecretKey invoke(){
            TElPGPCustomSecretKey result = null;
            Object[] args = new Object[]{};
            result = (TElPGPCustomSecretKey)invokeObjectFunc(args);
            return result;
        }
    }
}
