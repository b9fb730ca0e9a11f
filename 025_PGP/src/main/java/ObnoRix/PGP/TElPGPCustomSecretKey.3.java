package ObnoRix.PGP;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElElGamalKeyMaterial;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TLInt;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Pairs a secret key entity (FKey) with its public key (FPublicKey). FGenerationKM, when set,
 * supplies pre-generated material that the next successful generate consumes and frees. FQBits and
 * FCurve tune DSA and EC generation.
 */
public class TElPGPCustomSecretKey extends TObject {
    boolean FReadOnly;
    protected TElPGPCustomPublicKey FPublicKey;
    protected TElPGPSecretKeyEntity FKey;
    protected TElPublicKeyMaterial FGenerationKM = null;
    protected int FQBits;
    protected int FCurve;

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
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltPGP)) {
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        }
        // Both halves must still be writable, because generation overwrites fields in each of
        // them.
        if (FReadOnly || FPublicKey.FReadOnly) {
            throw new EElPGPKeyException("Cannot modify key");
        }
        // The lock is taken only after the license and read-only checks, so those exceptions leave
        // nothing to release. The outer finally releases the lock on every later path.
        acquireLock();
        try {
            arrayRef = new byte[][] {MPIntBuf};
            SBUtils.setLength(arrayRef, 0);
            MPIntBuf = arrayRef[0];
            // This runs before the algorithm is checked, so it also happens when the default case
            // later rejects the algorithm.
            setPassphrase("");
            ACurve = 0;
            switch (Algorithm) {
                // RSA
                case 1:
                case 2:
                case 3:
                    // The accepted range is 512 to 8192 bits inclusive. For example, 511 and 8193
                    // are rejected and 4096 is accepted.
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
                    // The break at the end of this try runs the finally first and then leaves the
                    // switch, so control never falls into the ElGamal case. The finally destroys
                    // all seven TLInt values even when generation or decoding throws.
                    try {
                        if (FGenerationKM != null) {
                            if (!(FGenerationKM instanceof TElRSAKeyMaterial)) {
                                throw new EElPGPKeyException("Invalid data");
                            }
                            // Preset material must match the requested family, or "Invalid data"
                            // is thrown. It is finished with endGenerate instead of being
                            // generated again, so Bits is only range-checked here, not used.
                            KeyMaterial = FGenerationKM;
                            ((TElRSAKeyMaterial) (KeyMaterial)).endGenerate();
                        } else {
                            KeyMaterial = new TElRSAKeyMaterial();
                            ((TElRSAKeyMaterial) (KeyMaterial)).generate(Bits);
                        }
                        // Two-pass export. The first saveSecret call, with BlobSize 0, only
                        // reports the needed size. Blob is then resized and the second call fills
                        // it.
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
                        // These one-element arrays act as by-reference slots for
                        // decodePrivateKey's outputs.
                        byte[][] nRef = {N}, eRef = {E}, dRef = {D}, pRef = {P}, qRef = {Q}, dpRef = {DP}, dqRef = {DQ}, qInvRef = {QInv};
                        int[] nSizeRef = {NSize}, eSizeRef = {ESize}, dSizeRef = {DSize}, pSizeRef = {PSize}, qSizeRef = {QSize}, dpSizeRef = {DPSize}, dqSizeRef = {DQSize}, qInvSizeRef = {QInvSize};
                        ((TElRSAKeyMaterial) (KeyMaterial)).decodePrivateKey(Blob, 0, TSBInteger.assign(BlobSize), nRef, 0, nSizeRef, eRef, 0, eSizeRef, dRef, 0, dSizeRef, pRef, 0, pSizeRef, qRef, 0, qSizeRef, dpRef, 0, dpSizeRef, dqRef, 0, dqSizeRef, qInvRef, 0, qInvSizeRef);
                        // decodePrivateKey follows the same two-pass pattern: the first call
                        // reports component sizes, the buffers are sized to them, and the second
                        // call fills them.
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
                        // Only the second output of lgcd on P and Q is kept, as RSAU. Tmp is
                        // discarded.
                        SBMath.lgcd(RSAP, RSAQ, tmpRef, rsaURef);
                        Tmp = tmpRef[0];
                        RSAU = rsaURef[0];
                        // Public values go to both entities. The public key entity receives
                        // SBStrUtils.copy of the same encoded buffer.
                        MPIntBuf = SBPGPUtils.writeMPInt(RSAPublicModulus);
                        ((TElPGPPublicKeyEntity) (FKey)).setRSAPublicModulus(MPIntBuf);
                        FPublicKey.FKey.setRSAPublicModulus(SBStrUtils.copy(MPIntBuf));
                        MPIntBuf = SBPGPUtils.writeMPInt(RSAPublicExponent);
                        ((TElPGPPublicKeyEntity) (FKey)).setRSAPublicExponent(MPIntBuf);
                        FPublicKey.FKey.setRSAPublicExponent(SBStrUtils.copy(MPIntBuf));
                        // The secret key data is laid out as MPI(d) || MPI(p) || MPI(q) || MPI(u)
                        // || a 2-byte checksum. For example, MPIs of 258, 130, 130 and 130 bytes
                        // give KeyDataSize 648 and a final length of 650.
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
                        // The checksum is taken before the two trailing bytes are added, so it
                        // covers only the MPIs. It is stored high byte first, so 0x1A2B becomes
                        // 0x1A, 0x2B.
                        CheckSum = SBPGPUtils.calculateChecksum(KeyData) & 0xFFFF;
                        arrayRef = new byte[][] {KeyData};
                        SBUtils.setLength(arrayRef, KeyDataSize + 2);
                        KeyData = arrayRef[0];
                        KeyData[KeyDataSize] = (byte) ((CheckSum >>> 8) & 0xFF);
                        KeyData[KeyDataSize + 1] = (byte) (CheckSum & 0xFF);
                        importKeyMaterial(KeyMaterial);
                        // Material created here is freed. Preset material is freed and
                        // FGenerationKM is cleared, so it cannot feed a later call. Either way
                        // this happens only after importKeyMaterial has used it.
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
                    if (Bits > 8192 || Bits < 512) {
                        throw new EElPGPUserException("Invalid key size");
                    }
                    // ElGamal, DSA and EC always produce version-4 keys whatever UseOldFormat
                    // says. Only the RSA cases can produce version 3.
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
                    // P, G, Y and X are taken from the material here, before it is freed at 315.
                    // The TLInt conversions below read only these arrays.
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
                    MPIntBuf = SBPGPUtils.writeMPInt(ElGamalX);
                    MPIntSize = MPIntBuf != null ? MPIntBuf.length : 0;
                    arrayRef = new byte[][] {KeyData};
                    // The ElGamal secret data is MPI(x) followed by 2 checksum bytes. The buffer
                    // is sized for both up front, then the MPI is moved to offset 0.
                    SBUtils.setLength(arrayRef, MPIntSize + 2);
                    KeyData = arrayRef[0];
                    SBUtils.sbMove(MPIntBuf, 0, KeyData, 0, MPIntSize);
                    CheckSum = SBPGPUtils.calculateChecksum(KeyData) & 0xFFFF;
                    // The checksum bytes go right after the MPI, high byte first.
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
                    // The DSA size must be at most 8192 and a multiple of 128. For example, 2048
                    // is accepted and 2000 is rejected.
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
                    // The same two-pass saveSecret sizing is used as in the RSA case.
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
                    // The second decode may report the final component lengths, so the arrays are
                    // trimmed to them again.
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
                    // The public entity is filled from values already written to FKey, so both
                    // hold the same encodings.
                    FPublicKey.FKey.setDSAPublicPrime(SBStrUtils.copy(((TElPGPPublicKeyEntity) (FKey)).getDSAPublicPrime()));
                    FPublicKey.FKey.setDSAPublicGroupOrder(SBStrUtils.copy(((TElPGPPublicKeyEntity) (FKey)).getDSAPublicGroupOrder()));
                    FPublicKey.FKey.setDSAPublicGroupGenerator(SBStrUtils.copy(((TElPGPPublicKeyEntity) (FKey)).getDSAPublicGroupGenerator()));
                    FPublicKey.FKey.setDSAPublicKeyValue(SBStrUtils.copy(((TElPGPPublicKeyEntity) (FKey)).getDSAPublicKeyValue()));
                    // The DSA secret data is MPI(x) plus a 2-byte checksum computed over MPI(x)
                    // alone.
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
                    // A nonzero FCurve takes precedence over Bits. Otherwise the curve is chosen
                    // from Bits, and Bits is not range-checked for EC.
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
                        // With preset material, the curve comes from that material. The OID
                        // written at 472 comes from ACurve, so the two must agree.
                        KeyMaterial = FGenerationKM;
                        ((TElECKeyMaterial) (KeyMaterial)).endGenerate();
                    } else {
                        KeyMaterial = new TElECKeyMaterial();
                        ((TElECKeyMaterial) (KeyMaterial)).setCurveOID(SBPGPUtils.oidByPGPCurve(ACurve));
                        ((TElECKeyMaterial) (KeyMaterial)).generate();
                    }
                    // Q and D are read from the material after importKeyMaterial. The material is
                    // freed only at 488, after D has been read.
                    importKeyMaterial(KeyMaterial);
                    ((TElPGPPublicKeyEntity) (FKey)).setECPublicKey(SBPGPUtils.writeMPInt2(((TElECKeyMaterial) (KeyMaterial)).getQ()));
                    FPublicKey.FKey.setECPublicKey(SBPGPUtils.writeMPInt2(((TElECKeyMaterial) (KeyMaterial)).getQ()));
                    ((TElPGPPublicKeyEntity) (FKey)).setCurveOID(SBPGPUtils.oidByPGPCurve(ACurve));
                    FPublicKey.FKey.setCurveOID(((TElPGPPublicKeyEntity) (FKey)).getCurveOID());
                    // The KDF hash and KEK symmetric algorithm are written only for algorithm 18.
                    // Algorithm 19 keys carry just the point and the curve OID.
                    if (Algorithm == 18) {
                        ((TElPGPPublicKeyEntity) (FKey)).setKDFHashAlgorithm((byte) (SBPGPUtils.hashAlgorithmByPGPCurve(ACurve) & 0xFF));
                        ((TElPGPPublicKeyEntity) (FKey)).setKEKSymmetricAlgorithm((byte) (SBPGPUtils.symmetricAlgorithmByPGPCurve(ACurve) & 0xFF));
                        FPublicKey.FKey.setKDFHashAlgorithm((byte) (((TElPGPPublicKeyEntity) (FKey)).getKDFHashAlgorithm() & 0xFF));
                        FPublicKey.FKey.setKEKSymmetricAlgorithm((byte) (((TElPGPPublicKeyEntity) (FKey)).getKEKSymmetricAlgorithm() & 0xFF));
                    }
                    // The EC secret data is MPI(d) plus a 2-byte checksum over MPI(d).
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
                    // An unknown algorithm throws while the lock is held, so the outer finally
                    // still releases it.
                    throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm");
            }
            // Key data is first recorded as unprotected (S2K usage 0, no IV, symmetric algorithm
            // 0). Protection with Password is applied afterwards by changeProtection.
            FKey.setS2KUsage((byte) 0);
            FKey.setIV(null);
            FKey.setSymmetricAlgorithm((byte) 0);
            ((TElPGPPublicKeyEntity) (FKey)).setTimestamp(SBPGPUtils.utcTime());
            FPublicKey.setTimeStamp(((TElPGPPublicKeyEntity) (FKey)).getTimestamp());
            ((TElPGPPublicKeyEntity) (FKey)).setExpires(Expires);
            FPublicKey.setExpires(Expires);
            ((TElPGPPublicKeyEntity) (FKey)).setPublicKeyAlgorithm((byte) (Algorithm & 0xFF));
            FPublicKey.FKey.setPublicKeyAlgorithm((byte) (Algorithm & 0xFF));
            // Version 4 is used unless UseOldFormat survived, which only the RSA cases allow.
            // Version 3 also switches both entities to old packet format.
            if (!UseOldFormat) {
                ((TElPGPPublicKeyEntity) (FKey)).setVersion(4);
                FPublicKey.FKey.setVersion(4);
                // For EC, SymAlg and HshAlg follow the curve, the same mapping used for the KDF
                // and KEK fields. The other algorithms use fixed values.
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
                // The version-3 path passes its own fixed SymAlg and HshAlg to changeProtection.
                SymAlg = 1;
                HshAlg = 1;
            }
            // KeyData still holds the unprotected secret MPIs and checksum at this point.
            FKey.setEncryptedKey(KeyData);
            // Both keys are marked read-only before changeProtection runs. If changeProtection
            // throws, the pair stays read-only with the key data already set.
            FReadOnly = true;
            FPublicKey.FReadOnly = true;
            changeProtection(Password, TSBPGPProtectionType.ptNormal, SymAlg, HshAlg);
        } finally {
            releaseLock();
            SBUtils.releaseArrays(new byte[][] {KeyData}, new byte[][] {MPIntBuf}, new byte[][] {Blob});
            SBUtils.releaseArrays(new byte[][] {E}, new byte[][] {N}, new byte[][] {D}, new byte[][] {P}, new byte[][] {Q}, new byte[][] {G});
            SBUtils.releaseArrays(new byte[][] {DP}, new byte[][] {DQ}, new byte[][] {QInv}, new byte[][] {X}, new byte[][] {Y});
        }
    }
}
