/*
 * Encrypts a data stream under a password: on the first block it makes a fresh IV and 128 random
 * bytes and derives a per-stream session key from both. It encrypts the random bytes under a key
 * derived from the password and writes a header record holding the IV, those encrypted bytes and
 * an encrypted verification block. Every data block then goes through the file cipher.
 * processBlock runs generateKeyData and then sendHeaders lazily, finalizeProcessing flushes the
 * last padded output and frees the cipher, and initializeProcessing resets this state for a new
 * run. The IV, the encrypted random data and the file cipher and key are fields filled by
 * generateKeyData and read by every later step.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBCRC;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBSymmetricCipherPadding;

import org.freepascal.rtl.system;

public class TElZipStrongEncryptionEncryptingUnit extends TElZipStrongEncryptionBaseUnit
{
    /**
     * Algorithm id for the file cipher, written into the header and passed to zipCipherInstance; a
     * setter change takes effect at the next generateKeyData.
     */
    protected int FEncryptionAlgorithm =  26126;
    /**
     * Passed to deriveKey for the session key (and for the password key when FUseTripleDES is off)
     * and written into the header.
     */
    protected int FEncryptionKeySize = 128;
    /**
     * The 128 random bytes after encryption under the password-derived key; sendHeaders copies
     * them into the header.
     */
    protected byte[] FRandomData;
    protected byte[] FIV;
    /**
     * When set, the password key is derived with size 192 for cipher 26115 and bit 14 of the
     * header flags is set; the file cipher still uses FEncryptionAlgorithm.
     */
    protected boolean FUseTripleDES =  true;
    protected TElSymmetricCrypto FFileCrypto;
    protected TElSymmetricKeyMaterial FFileKey;
    /**
     * Cleared by initializeProcessing; the first processBlock sets it after key generation and
     * header output, so both run once per run.
     */
    protected boolean FHeadersSent =  false;

protected final void generateKeyData()
{
    byte[]  Master =  new byte[0];
    byte[]  RData =  new byte[0];
    byte[]  Buf =  new byte[0];
    byte[]  SessionKey =  new byte[0];
    byte[]  Pswd =  new byte[0];
    int IVSize = 0;
    int Sz = 0;
    TElSymmetricCrypto RCrypto = null;
    TElSymmetricKeyMaterial RKey = null;
    byte[][] ArrRef;
    Object[] ObjRef;

    // The IV length depends on the configured algorithm, so a setter change before a run changes
    // the header size too.
    IVSize = SBZipUtils.zipCipherIVSize(FEncryptionAlgorithm);

    ArrRef = new byte[][] { FIV };
    SBUtils.setLength(ArrRef, IVSize);
    FIV = ArrRef[0];
    SBRandom.sbRndGenerate(FIV, 0, IVSize);

    ArrRef = new byte[][] { RData };
    SBUtils.setLength(ArrRef, /*RandomDataLen*/ 128);
    RData = ArrRef[0];
    SBRandom.sbRndGenerate(RData, 0, RData != null ? RData.length : 0);

    /* session key is derived from IV followed by the random data */
    ArrRef = new byte[][] { Buf };
    SBUtils.setLength(ArrRef, IVSize + (RData != null ? RData.length : 0));
    Buf = ArrRef[0];
    SBUtils.sbMove(FIV, 0, Buf, 0, IVSize);
    SBUtils.sbMove(RData, 0, Buf, IVSize, (RData != null ? RData.length : 0));
    // The session key depends only on public header values (the IV) and the random bytes, so a
    // reader must first decrypt the random data with the password key to rebuild it.
    SessionKey = deriveKey(Buf, (int) FEncryptionKeySize);

    try
    {
        // The password bytes are released straight after the master key is derived, ahead of the
        // null check below, so they are dropped even when that check throws.
        Pswd = SBUtils.bytesOfString(super.FPassword);

        if (!FUseTripleDES)
        {
            Master = deriveKey(Pswd, (int) FEncryptionKeySize);
            RCrypto = zipCipherInstance(FEncryptionAlgorithm);
        }
        else
        {
            Master = deriveKey(Pswd, 192);
            RCrypto = zipCipherInstance(26115);
        }

        ArrRef = new byte[][] { Pswd };
        SBUtils.releaseArray(ArrRef, true);
        Pswd = ArrRef[0];

        if (RCrypto == null)
        {
            // Thrown inside the try, so the finally block still releases Master, RData, SessionKey
            // and Buf.
            throw new EElZipError(124944, "Invalid encryption algorithm");
        }

        RKey = new TElSymmetricKeyMaterial(super.FCryptoProviderManager, null);

        RKey.setKey(Master);

        ArrRef = new byte[][] { Buf };
        // The IV for the password cipher is cut or zero-padded to that cipher's block size; e.g. a
        // 16-byte IV with an 8-byte block keeps the first 8 bytes, and an 8-byte IV with a 16-byte
        // block leaves the last 8 bytes zero.
        SBUtils.setLength(ArrRef, RCrypto.getBlockSize());
        Buf = ArrRef[0];

        system.fillchar(Buf, Buf != null ? Buf.length : 0, (byte)0);
        Sz = FIV != null ? FIV.length : 0;
        if ((Buf != null ? Buf.length : 0) < Sz)
        {
            Sz = Buf != null ? Buf.length : 0;
        }

        SBUtils.sbMove(FIV, 0, Buf, 0, Sz);
        RKey.setIV(Buf);

        // The temporary cipher and its key are freed in the finally even if encrypt throws; only
        // FRandomData survives from this block.
        try
        {
            Sz = 0;

            RCrypto.setKeyMaterial(RKey);
            RCrypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);

            /* first call only obtains the required output size */
            ArrRef = new byte[][] { FRandomData };
            Sz = RCrypto.encrypt(RData, 0, RData != null ? RData.length : 0, ArrRef, 0, Sz);
            FRandomData = ArrRef[0];

            ArrRef = new byte[][] { FRandomData };
            SBUtils.setLength(ArrRef, Sz);
            FRandomData = ArrRef[0];

            ArrRef = new byte[][] { FRandomData };
            Sz = RCrypto.encrypt(RData, 0, RData != null ? RData.length : 0, ArrRef, 0, Sz);
            FRandomData = ArrRef[0];
        }
        finally
        {
            ObjRef = new Object[] { RCrypto };
            SBUtils.freeAndNil(ObjRef);
            RCrypto = (TElSymmetricCrypto) ObjRef[0];

            ObjRef = new Object[] { RKey };
            SBUtils.freeAndNil(ObjRef);
            RKey = (TElSymmetricKeyMaterial) ObjRef[0];
        }

        // The file cipher takes the session key and the full, untruncated IV, unlike the password
        // cipher above.
        FFileCrypto = this.zipCipherInstance(FEncryptionAlgorithm);

        if (FFileCrypto == null)
        {
            throw new EElZipError(124944, "Invalid encryption algorithm");
        }

        FFileKey = new TElSymmetricKeyMaterial(super.FCryptoProviderManager, null);

        FFileKey.setKey(SessionKey);
        FFileKey.setIV(FIV);

        FFileCrypto.setKeyMaterial(FFileKey);
        FFileCrypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);

        // Must run before any encryptUpdate call, because sendHeaders encrypts the verification
        // block through this cipher.
        FFileCrypto.initializeEncryption();
    }
    finally
    {
        ArrRef = new byte[][] { Master };
        SBUtils.releaseArray(ArrRef);
        Master = ArrRef[0];

        ArrRef = new byte[][] { RData };
        SBUtils.releaseArray(ArrRef);
        RData = ArrRef[0];

        ArrRef = new byte[][] { SessionKey };
        SBUtils.releaseArray(ArrRef);
        SessionKey = ArrRef[0];

        ArrRef = new byte[][] { Buf };
        SBUtils.releaseArray(ArrRef);
        Buf = ArrRef[0];
    }
}


/**
 * Needs generateKeyData to have run first, since it reads FIV, FRandomData and FFileCrypto.
 * Layout: IV length, IV, a 4-byte record size, five 16-bit fields (format, algorithm, key size,
 * flags, random data length), the encrypted random data, 4 zero bytes and the verification size,
 * then the encrypted verification block.
 */
protected final void sendHeaders()
{
    byte[]  Header =  new byte[0];
    byte[]  VData =  new byte[0];
    int HIndex = 0;
    int VSize = 0;
    int Sz = 0;
    int Flags = 0;
    int VCRC = 0;
    byte[][] ArrRef;

    HIndex = 0;

    /* IV size */
    ArrRef = new byte[][] { Header };
    SBUtils.setLength(ArrRef, 2);
    Header = ArrRef[0];

    ArrRef = new byte[][] { Header };
    SBZipUtils.uint16ToBuffer(ArrRef, HIndex, FIV != null ? FIV.length : 0);
    Header = ArrRef[0];

    HIndex = (int) (HIndex + 2);

    /* IV data */
    if ((FIV != null ? FIV.length : 0) > 0)
    {
        ArrRef = new byte[][] { Header };
        SBUtils.setLength(ArrRef, HIndex + (FIV != null ? FIV.length : 0));
        Header = ArrRef[0];
        SBUtils.sbMove(FIV, 0, Header, HIndex, FIV != null ? FIV.length : 0);
        HIndex = (int) (HIndex + (FIV != null ? FIV.length : 0));
    }

    ArrRef = new byte[][] { Header };
    // Reserves the 4-byte record size plus the five 16-bit fields, 14 bytes in all.
    SBUtils.setLength(ArrRef, HIndex + 14);
    Header = ArrRef[0];

    /* record size, filled in once the header is complete */
    HIndex = (int) (HIndex + 4);

    /* format */
    ArrRef = new byte[][] { Header };
    SBZipUtils.uint16ToBuffer(ArrRef, HIndex, 3);
    Header = ArrRef[0];

    HIndex = (int) (HIndex + 2);

    ArrRef = new byte[][] { Header };
    SBZipUtils.uint16ToBuffer(ArrRef, HIndex, FEncryptionAlgorithm);
    Header = ArrRef[0];

    HIndex = (int) (HIndex + 2);

    ArrRef = new byte[][] { Header };
    SBZipUtils.uint16ToBuffer(ArrRef, HIndex, FEncryptionKeySize);
    Header = ArrRef[0];

    HIndex = (int) (HIndex + 2);
    // Bit 0 is always set; bit 14 is added only in triple DES mode, giving 1 or 16385.
    Flags = 1;
    if (FUseTripleDES)
    {
        Flags = (int) (Flags | 1 << 14);
    }

    ArrRef = new byte[][] { Header };
    SBZipUtils.uint16ToBuffer(ArrRef, HIndex, Flags);
    Header = ArrRef[0];

    HIndex = (int) (HIndex + 2);

    ArrRef = new byte[][] { Header };
    SBZipUtils.uint16ToBuffer(ArrRef, HIndex, FRandomData != null ? FRandomData.length : 0);
    Header = ArrRef[0];

    HIndex = (int) (HIndex + 2);

    ArrRef = new byte[][] { Header };
    SBUtils.setLength(ArrRef, HIndex + (FRandomData != null ? FRandomData.length : 0));
    Header = ArrRef[0];
    SBUtils.sbMove(FRandomData, 0, Header, HIndex, FRandomData != null ? FRandomData.length : 0);
    HIndex = (int) (HIndex + (FRandomData != null ? FRandomData.length : 0));

    ArrRef = new byte[][] { Header };
    SBUtils.setLength(ArrRef, HIndex + 4);
    Header = ArrRef[0];

    ArrRef = new byte[][] { Header };
    SBZipUtils.uint32ToBuffer(ArrRef, HIndex, 0);
    Header = ArrRef[0];

    HIndex = (int) (HIndex + 4);

    // Twelve random bytes plus their 4-byte CRC.
    VSize = 16;

    ArrRef = new byte[][] { Header };
    SBUtils.setLength(ArrRef, HIndex + 2);
    Header = ArrRef[0];

    ArrRef = new byte[][] { Header };
    SBZipUtils.uint16ToBuffer(ArrRef, HIndex, VSize);
    Header = ArrRef[0];

    HIndex = (int) (HIndex + 2);

    ArrRef = new byte[][] { Header };
    // The size covers everything after the size field plus the verification block. With a 16-byte
    // IV and 144 encrypted random bytes HIndex ends at 182, so the value is 16 + (182 - 6 - 16) =
    // 176, written at offset 18.
    SBZipUtils.uint32ToBuffer(ArrRef, (int) ((int) (FIV != null ? FIV.length : 0) + 2), VSize + (HIndex - 6 - (FIV != null ? FIV.length : 0)));
    Header = ArrRef[0];

    doOutputData(Header, 0, HIndex);

    /* verification data: random bytes followed by their CRC32 */
    ArrRef = new byte[][] { VData };
    SBUtils.setLength(ArrRef, VSize);
    VData = ArrRef[0];
    // Only the first VSize - 4 bytes are random; the last 4 are left for the CRC.
    SBRandom.sbRndGenerate(VData, 0, VSize - 4);

    // The complement of crc32 seeded with -1 over the 12 random bytes, stored little room after
    // them at offset 12.
    VCRC = (int) ~SBCRC.crc32(VData, 0, VSize - 4, -1);

    ArrRef = new byte[][] { VData };
    SBZipUtils.uint32ToBuffer(ArrRef, VSize - 4, VCRC);
    VData = ArrRef[0];

    Sz = 0;
    ArrRef = new byte[][] { Header };
    // Same size-query pattern as in generateKeyData; if the cipher buffers the whole block and
    // reports zero, nothing is written here and the bytes leave with later output.
    Sz = FFileCrypto.encryptUpdate(VData, 0, VSize, ArrRef, 0, Sz);
    Header = ArrRef[0];

    if (Sz > 0)
    {
        ArrRef = new byte[][] { Header };
        SBUtils.setLength(ArrRef, Sz);
        Header = ArrRef[0];

        ArrRef = new byte[][] { Header };
        Sz = FFileCrypto.encryptUpdate(VData, 0, VSize, ArrRef, 0, Sz);
        Header = ArrRef[0];
        doOutputData(Header, 0, Sz);
    }

    byte[][] HeaderRef = new byte[][] { Header };
    byte[][] VDataRef = new byte[][] { VData };
    SBUtils.releaseArrays(HeaderRef, VDataRef);
    Header = HeaderRef[0];
    VData = VDataRef[0];
}


/**
 * The cipher and key stay null until the first processBlock builds them.
 */
public TElZipStrongEncryptionEncryptingUnit()
{
    FFileCrypto = null;
    FFileKey = null;
}

@Override
public void Destroy()
{
    Object[] ObjRef;
    byte[][] ArrRef;

    // Finishing an open run first flushes any buffered cipher output before the cipher is freed
    // below.
    if (super.FProcessingInProgress)
    {
        finalizeProcessing();
    }

    if (FFileCrypto != null)
    {
        ObjRef = new Object[] { FFileCrypto };
        SBUtils.freeAndNil(ObjRef);
        FFileCrypto = (TElSymmetricCrypto) ObjRef[0];
    }

    if (FFileKey != null)
    {
        ObjRef = new Object[] { FFileKey };
        SBUtils.freeAndNil(ObjRef);
        FFileKey = (TElSymmetricKeyMaterial) ObjRef[0];
    }

    // The IV and encrypted random data are kept after finalizeProcessing and released only here.
    ArrRef = new byte[][] { FRandomData };
    SBUtils.releaseArray(ArrRef, true);
    FRandomData = ArrRef[0];

    ArrRef = new byte[][] { FIV };
    SBUtils.releaseArray(ArrRef, true);
    FIV = ArrRef[0];

    super.Destroy();
}


@Override
public void initializeProcessing()
{
    Object[] ObjRef;

    super.initializeProcessing();
    // Clearing the flag makes the next processBlock build a new IV, new random data and a new
    // session key, so no two runs share keys.
    FHeadersSent = false;

    // Frees a cipher and key left from a run that was never finalized.
    if (FFileCrypto != null)
    {
        ObjRef = new Object[] { FFileCrypto };
        SBUtils.freeAndNil(ObjRef);
        FFileCrypto = (TElSymmetricCrypto) ObjRef[0];
    }

    if (FFileKey != null)
    {
        ObjRef = new Object[] { FFileKey };
        SBUtils.freeAndNil(ObjRef);
        FFileKey = (TElSymmetricKeyMaterial) ObjRef[0];
    }
}


@Override
public void processBlock(byte[] Buffer, int Index, int[] Size)
{
    byte[]  Buf =  new byte[0];
    int Sz = 0;
    byte[][] ArrRef;

    if (!FHeadersSent)
    {
        // Key generation must come before sendHeaders, which reads the IV, encrypted random data
        // and file cipher it sets.
        this.generateKeyData();
        this.sendHeaders();
        FHeadersSent = true;
    }


    // An empty block, as sent by finalizeProcessing, only triggers the header; Size is read but
    // never changed.
    if (Size[0] > 0)
    {
        Sz = 0;
        ArrRef = new byte[][] { Buf };
        Sz = FFileCrypto.encryptUpdate(Buffer, Index, Size[0], ArrRef, 0, Sz);
        Buf = ArrRef[0];
        if (Sz > 0)
        {
            ArrRef = new byte[][] { Buf };
            SBUtils.setLength(ArrRef, Sz);
            Buf = ArrRef[0];

            ArrRef = new byte[][] { Buf };
            // The cipher may hold back a partial block, so Sz can be smaller than Size[0].
            Sz = FFileCrypto.encryptUpdate(Buffer, Index, Size[0], ArrRef, 0, Sz);
            Buf = ArrRef[0];
            doOutputData(Buf, 0, Sz);

            ArrRef = new byte[][] { Buf };
            SBUtils.releaseArray(ArrRef);
            Buf = ArrRef[0];
        }
    }
}


@Override
public void finalizeProcessing()
{
    byte[]  Buf =  new byte[0];
    int Sz = 0;
    byte[][] ArrRef;
    Object[] ObjRef;

    // With no data ever processed, an empty block is pushed so the header and verification block
    // are still written for an empty stream.
    if (!FHeadersSent)
    {
        Sz = 0;
        ArrRef = new byte[][] { Buf };
        SBUtils.setLength(ArrRef, 0);
        Buf = ArrRef[0];

        int[] SizeRef = new int[] { Sz };
        processBlock(Buf, 0, SizeRef);
        Sz = SizeRef[0];
    }


    // After a first finalize the cipher is null, so a repeated call, such as from Destroy, skips
    // this flush.
    if (FFileCrypto != null)
    {
        Sz = 0;
        ArrRef = new byte[][] { Buf };
        // Emits the last block with its PKCS5 padding; same two-call size pattern as in
        // processBlock.
        Sz = FFileCrypto.finalizeEncryption(ArrRef, 0, Sz);
        Buf = ArrRef[0];

        if (Sz > 0)
        {
            ArrRef = new byte[][] { Buf };
            SBUtils.setLength(ArrRef, Sz);
            Buf = ArrRef[0];

            ArrRef = new byte[][] { Buf };
            Sz = FFileCrypto.finalizeEncryption(ArrRef, 0, Sz);
            Buf = ArrRef[0];
            doOutputData(Buf, 0, Sz);

            ArrRef = new byte[][] { Buf };
            SBUtils.releaseArray(ArrRef);
            Buf = ArrRef[0];
        }

        ObjRef = new Object[] { FFileCrypto };
        SBUtils.freeAndNil(ObjRef);
        FFileCrypto = (TElSymmetricCrypto) ObjRef[0];

        ObjRef = new Object[] { FFileKey };
        SBUtils.freeAndNil(ObjRef);
        FFileKey = (TElSymmetricKeyMaterial) ObjRef[0];
    }

    super.finalizeProcessing();
}


public int getEncryptionAlgorithm()
{
    int result = 0;
    result = FEncryptionAlgorithm;
    return result;
}

public void setEncryptionAlgorithm(int __fpc_newval__)
{
    FEncryptionAlgorithm = __fpc_newval__;
}

public int getEncryptionKeySize()
{
    int result = 0;
    result = FEncryptionKeySize;
    return result;
}

public void setEncryptionKeySize(int __fpc_newval__)
{
    FEncryptionKeySize = __fpc_newval__;
}

/**
 * The password lives in the base class field and is read only when generateKeyData runs at the
 * first block.
 */
public String getPassword()
{
    String result = "";
    result = super.FPassword;
    return result;
}

public void setPassword(String __fpc_newval__)
{
    super.FPassword = __fpc_newval__;
}

public boolean getUseTripleDES()
{
    boolean result = false;
    result = FUseTripleDES;
    return result;
}

/**
 * Takes effect on the next run's key generation and header flags, not on a run already started.
 */
public void setUseTripleDES(boolean __fpc_newval__)
{
    FUseTripleDES = __fpc_newval__;
}



public static void fpc_init_typed_consts_helper()
{

}

static
{
    fpc_init_typed_consts_helper();
}
}
