/*
 * Reads and writes a signature packet body in two layouts chosen by the version byte: versions 2
 * and 3 have a fixed header, and version 4 adds two length-prefixed subpacket areas, one hashed
 * and one unhashed. bodyLoaded parses the inherited FBuffer into the fields and calls
 * processSubpackets for each subpacket area, which fills the shared FSubpackets collection. For
 * version 4, the creation time and key ID are then taken from the subpackets. beforeSave works the
 * other way, encoding the fields and subpackets into FInternalBuffer, and getWriteFlags() can trim
 * the output to a prefix. assign rebuilds one entity from another, copying arrays and recreating
 * each subpacket object by type.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Entity for packet type 2. Its fields are filled by bodyLoaded and read back by beforeSave, so
 * any field added here needs handling on both paths and in assign.
 */
public class TElPGPSignatureEntity extends TElPGPEntity {

    /**
     * Picks the layout: 2 and 3 share one format, 4 has another, and bodyLoaded rejects any other
     * value. Defaults to 4 in the constructor.
     */
    protected byte FVersion;
    protected byte FSignatureClass;
    /**
     * For version 4, it is set from a type-2 subpacket only if one exists. Otherwise it keeps
     * whatever value it had before.
     */
    protected Date FCreationTime;
    /**
     * Always an 8-byte array allocated in the constructor. Loads, setKeyID and assign write into
     * it in place and never replace it.
     */
    protected byte[] FKeyID;
    protected int FPublicKeyAlgorithm;
    protected int FHashAlgorithm;
    /**
     * Unsigned 16-bit value, stored big-endian in two bytes on both load and save.
     */
    protected short FLeftBits;
    /**
     * Value0 holds the first signature MPI and Value1 the second, when the algorithm has two.
     */
    protected TSBPGPSignatureMaterial FSignatureMaterial;
    /**
     * Raw bytes of the hashed subpacket area, without its two-byte length. bodyLoaded sets it from
     * the packet and beforeSave rebuilds it from the hashed subpackets.
     */
    protected byte[] FHashedSubpacketsData;
    /**
     * Holds both hashed and unhashed subpackets. Each one's getHashed() decides which area
     * beforeSave writes it into.
     */
    protected TElPGPSignatureSubpackets FSubpackets;

    // Resizes a dynamic array through the by-reference form SBUtils expects.
    private static byte[] setLength(byte[] array, int length) {
        byte[][] ref = new byte[][] {array};
        SBUtils.setLength(ref, length);
        return ref[0];
    }

    /**
     * Frees the array through the by-reference form SBUtils expects and returns whatever SBUtils
     * left in the slot.
     */
    private static byte[] releaseArray(byte[] array) {
        byte[][] ref = new byte[][] {array};
        SBUtils.releaseArray(ref);
        return ref[0];
    }

    /**
     * Only packet type 2 is accepted, which is the value the constructor puts in FPacketType.
     */
    protected boolean isValidType(byte PacketType) {
        boolean result;
        switch ((PacketType & 0xFF)) {
            case 2: {
                result = true;
            } ;
            break;
            default: {
                result = false;
            }
        }
        return result;
    }

    /**
     * Parses FBuffer from the front. Index is the read position and Size is the count of unread
     * bytes, and each field moves both by the same amount so that Index + Size stays equal to the
     * buffer length. Any shortfall throws before reading past the end. On success the version,
     * class, time, algorithms, left bits, signature MPIs and, for version 4, the subpackets are
     * set.
     */
    protected void bodyLoaded() {
        byte[] SigValue = new byte[0];
        byte[] TmpBuf = new byte[0];
        int Index;
        int I;
        int Size;
        int Len;
        int CT;
        int SigNums;
        TElPGPSignatureSubpacket Subpacket;
        Subpacket = null;
        try {
            Index = 0;
            Size = super.FBuffer != null ? super.FBuffer.length : 0;
            // An empty body has no version byte to read.
            if (Size < 1) {
                throw new EElPGPInvalidPacketException("Invalid PGP packet");
            }
            FVersion = (byte) (FBuffer[Index] & 0xFF);
            Index++;
            Size--;
            switch ((FVersion & 0xFF)) {
                case 2:
                case 3: {
                    // 18 bytes are needed after the version byte: the marker 5 (1), class (1),
                    // time (4), key ID (8), two algorithm bytes (2) and left bits (2). The MPIs
                    // are checked separately below.
                    if (Size < 18) {
                        throw new EElPGPInvalidPacketException("Invalid PGP packet");
                    }
                    // The byte after the version must be 5, or the packet is rejected.
                    if ((FBuffer[Index] & 0xFF) != 5) {
                        throw new EElPGPInvalidPacketException("Invalid PGP packet");
                    }
                    Index++;
                    Size--;
                    FSignatureClass = (byte) (FBuffer[Index] & 0xFF);
                    Index++;
                    Size--;
                    // Four bytes read big-endian. For example, bytes 00 01 00 00 give 65536, which
                    // is then turned into a Date.
                    CT = ((FBuffer[Index + 1] & 0xFF) << 16) | (FBuffer[Index] & 0xFF) << 24 | (FBuffer[Index + 2] & 0xFF) << 8 | (FBuffer[Index + 3] & 0xFF);
                    FCreationTime = SBPGPUtils.timestampToDateTime(CT);
                    Index = Index + 4;
                    Size = Size - 4;
                    // Copies the 8 bytes into the existing FKeyID array, overwriting any earlier
                    // key ID.
                    SBUtils.sbMove(FBuffer, Index, FKeyID, 0, 8);
                    Index = Index + 8;
                    Size = Size - 8;
                    FPublicKeyAlgorithm = FBuffer[Index] & 0xFF;
                    FHashAlgorithm = FBuffer[Index + 1] & 0xFF;
                    Index = Index + 2;
                    Size = Size - 2;
                    // High byte first. For example, bytes 12 34 give 0x1234.
                    FLeftBits = (short) (((FBuffer[Index + 1] & 0xFF) | (FBuffer[Index] & 0xFF) << 8) & 0xFFFF);
                    Index = Index + 2;
                    Size = Size - 2;
                    // number of MPIs in the signature for the public key algorithm
                    switch (FPublicKeyAlgorithm) {
                        case 1:
                        case 3: {
                            SigNums = 1;
                        } ;
                        break;
                        case 17:
                        case 19:
                        case 20: {
                            SigNums = 2;
                        } ;
                        break;
                        // For version 2 and 3, only algorithm values 1, 3, 17, 19 and 20 are
                        // accepted. Any other value throws before the MPIs are read.
                        default: {
                            throw new EElPGPInvalidSignatureException("Unknown PGP signature algorithm");
                        }
                    }
                    // Reads SigNums MPIs back to back. Each size comes from mpIntSize on the
                    // remaining bytes, and the size covers the MPI as stored, so the whole encoded
                    // value goes into the signature material.
                    for (int stmp1 = 0, stmp2 = SigNums - 1; stmp1 <= stmp2; stmp1++) {
                        I = stmp1;
                        Len = SBPGPUtils.mpIntSize(FBuffer, Index, Size);
                        // A negative size, or one that runs past the unread bytes, means the MPI
                        // is cut off or malformed.
                        if ((Len < 0) || (Len > Size)) {
                            throw new EElPGPInvalidPacketException("Invalid PGP packet");
                        }
                        SigValue = setLength(SigValue, Len);
                        SBUtils.sbMove(FBuffer, Index, SigValue, 0, Len);
                        Size -= Len;
                        Index += Len;
                        // Slot 0 goes to Value0 and slot 1 to Value1. Each gets its own clone
                        // because SigValue is reused and released in the finally block.
                        if (I != 0) {
                            FSignatureMaterial.Value1 = SBUtils.cloneArray(SigValue);
                        } else {
                            FSignatureMaterial.Value0 = SBUtils.cloneArray(SigValue);
                        }
                    }
                }
                ;
                break;
                case 4: {
                    // 5 bytes are needed: class, public key algorithm, hash algorithm and the
                    // two-byte hashed-area length.
                    if (Size < 5) {
                        throw new EElPGPInvalidPacketException("Invalid PGP packet");
                    }
                    FSignatureClass = (byte) (FBuffer[Index] & 0xFF);
                    FPublicKeyAlgorithm = FBuffer[Index + 1] & 0xFF;
                    FHashAlgorithm = FBuffer[Index + 2] & 0xFF;
                    Index += 3;
                    Size -= 3;
                    // Big-endian 16-bit length of the hashed subpacket area. For example, bytes 00
                    // 1C give 28 bytes.
                    Len = ((FBuffer[Index + 1] & 0xFF) | (FBuffer[Index] & 0xFF) << 8);
                    Index += 2;
                    Size -= 2;
                    if (Len > Size) {
                        throw new EElPGPInvalidPacketException("Invalid PGP packet");
                    }
                    // The raw hashed bytes are kept in FHashedSubpacketsData as well as being
                    // parsed into subpacket objects.
                    FHashedSubpacketsData = setLength(FHashedSubpacketsData, Len);
                    SBUtils.sbMove(FBuffer, Index, FHashedSubpacketsData, 0, Len);
                    // Parsing runs before Index moves past the area, and throws on a malformed or
                    // unknown critical subpacket. Subpackets are appended to FSubpackets, which is
                    // not cleared here.
                    processSubpackets(FHashedSubpacketsData, true);
                    Index += Len;
                    Size -= Len;
                    // The unhashed area's two-byte length must still be present.
                    if (Size < 2) {
                        throw new EElPGPInvalidPacketException("Invalid PGP packet");
                    }
                    Len = ((FBuffer[Index + 1] & 0xFF) | (FBuffer[Index] & 0xFF) << 8);
                    Index += 2;
                    Size -= 2;
                    if (Len > Size) {
                        throw new EElPGPInvalidPacketException("Invalid PGP packet");
                    }
                    TmpBuf = setLength(TmpBuf, Len);
                    SBUtils.sbMove(FBuffer, Index, TmpBuf, 0, Len);
                    // The unhashed area is parsed from a temporary copy and is not kept as raw
                    // bytes.
                    processSubpackets(TmpBuf, false);
                    Index += Len;
                    Size -= Len;
                    // The two left-bits bytes must still follow.
                    if (Size < 2) {
                        throw new EElPGPInvalidPacketException("Invalid PGP packet");
                    }
                    FLeftBits = (short) (((FBuffer[Index + 1] & 0xFF) | (FBuffer[Index] & 0xFF) << 8) & 0xFFFF);
                    Index += 2;
                    Size -= 2;
                    // number of MPIs in the signature for the public key algorithm
                    switch (FPublicKeyAlgorithm) {
                        case 1:
                        case 3:
                        // Version 4 also accepts algorithm value 100 with one MPI. The version 2/3
                        // branch rejects that value.
                        case 100: {
                            SigNums = 1;
                        } ;
                        break;
                        case 17:
                        case 19:
                        case 20: {
                            SigNums = 2;
                        } ;
                        break;
                        default: {
                            throw new EElPGPInvalidSignatureException("Unknown PGP signature algorithm");
                        }
                    }
                    for (int stmp3 = 0, stmp4 = SigNums - 1; stmp3 <= stmp4; stmp3++) {
                        I = stmp3;
                        Len = SBPGPUtils.mpIntSize(FBuffer, Index, Size);
                        if ((Len < 0) || (Len > Size)) {
                            throw new EElPGPInvalidPacketException("Invalid PGP packet");
                        }
                        SigValue = setLength(SigValue, Len);
                        SBUtils.sbMove(FBuffer, Index, SigValue, 0, Len);
                        Size -= Len;
                        Index += Len;
                        if (I != 0) {
                            FSignatureMaterial.Value1 = SBUtils.cloneArray(SigValue);
                        } else {
                            FSignatureMaterial.Value0 = SBUtils.cloneArray(SigValue);
                        }
                    }
                    // The creation time comes from the first subpacket of type 2, hashed or
                    // unhashed, and is read through the creation-time subpacket class that
                    // processSubpackets creates for that type.
                    Subpacket = FSubpackets.getSubpacket((byte) 2, 0);
                    if (Subpacket != null) {
                        FCreationTime = ((TElPGPCreationTimeSignatureSubpacket) Subpacket).getCreationTime();
                    }
                    Subpacket = FSubpackets.getSubpacket((byte) 16, 0);
                    // Without an issuer subpacket (type 16), the method ends here and FKeyID keeps
                    // its earlier contents.
                    if (Subpacket == null) {
                        return;
                    }
                    // Copies the first 8 bytes of the issuer subpacket's key ID into FKeyID.
                    SBUtils.sbMove(((TElPGPIssuerKeyIDSignatureSubpacket) Subpacket).FKeyID, 0, FKeyID, 0, 8);
                }
                ;
                break;
                default: {
                    throw new EElPGPInvalidPacketException("Unknown PGP signature version");
                }
            }
        }
        finally {
            // The temporary arrays are released whether parsing succeeded or threw.
            SigValue = releaseArray(SigValue);
            TmpBuf = releaseArray(TmpBuf);
        }
    }

    /**
     * Encodes the fields into FInternalBuffer using the layout for FVersion. Output is assembled
     * in Buf, which grows on demand, and Size tracks the bytes written so far. Only Buf[0..Size)
     * is copied out at the end. Bits of getWriteFlags() shorten the output: any bit in mask 9
     * stops after the data before the signature, and mask 13 also leaves out the unhashed
     * subpackets.
     */
    protected void beforeSave() {
        byte[] Buf = new byte[0];
        byte[] SigValue = new byte[0];
        byte[] AnotherBuf = new byte[0];
        byte[] TmpBuf = new byte[0];
        byte[][] TmpBufRef = new byte[1][];
        int[] PackLenRef = new int[1];
        int Size;
        int Index;
        int SigNums;
        int Len;
        int BufSize;
        int SizePos;
        int PackLen;
        int CT;
        short PktType;
        try {
            SigValue = setLength(SigValue, 0);
            // 128 bytes covers the fixed headers. Longer parts such as MPIs and subpackets make
            // the buffer grow as they are appended.
            Buf = setLength(Buf, 128);
            switch ((FVersion & 0xFF)) {
                case 2:
                case 3: {
                    CT = SBPGPUtils.dateTimeToTimestamp(FCreationTime);
                    // When any bit of mask 9 is set, only the class and the 4-byte big-endian time
                    // are written, with no version or key ID. The return still runs the finally
                    // block.
                    if ((getWriteFlags() & 9) != 0) {
                        FInternalBuffer = setLength(FInternalBuffer, 5);
                        FInternalBuffer[0] = (byte) (FSignatureClass & 0xFF);
                        FInternalBuffer[1] = (byte) (CT >>> 24 & 0xFF);
                        FInternalBuffer[2] = (byte) (CT >>> 16 & 0xFF);
                        FInternalBuffer[3] = (byte) (CT >>> 8 & 0xFF);
                        FInternalBuffer[4] = (byte) (CT & 0xFF);
                        return;
                    }
                    // Full layout: version, marker 5, class, time, 8-byte key ID, the two
                    // algorithm bytes and left bits. That is 19 bytes, so Size starts at 19.
                    Buf[0] = (byte) (FVersion & 0xFF);
                    Buf[1] = 5;
                    Buf[2] = (byte) (FSignatureClass & 0xFF);
                    Buf[3] = (byte) (CT >>> 24 & 0xFF);
                    Buf[4] = (byte) (CT >>> 16 & 0xFF);
                    Buf[5] = (byte) (CT >>> 8 & 0xFF);
                    Buf[6] = (byte) (CT & 0xFF);
                    SBUtils.sbMove(FKeyID, 0, Buf, 7, 8);
                    Buf[15] = (byte) (FPublicKeyAlgorithm & 0xFF);
                    Buf[16] = (byte) (FHashAlgorithm & 0xFF);
                    Buf[17] = (byte) (((FLeftBits & 0xFFFF) >>> 8 & 0xFF));
                    Buf[18] = (byte) ((FLeftBits & 0xFFFF) & 0xFF & 0xFFFF & 0xFF);
                    Size = 19;
                    // Unlike loading, saving does not reject unknown algorithm values: anything
                    // other than 1 or 3 is written as two MPIs.
                    switch (FPublicKeyAlgorithm) {
                        case 1:
                        case 3: {
                            SigNums = 1;
                        } ;
                        break;
                        default: {
                            SigNums = 2;
                        }
                    }
                    for (int stmp5 = 0, stmp6 = SigNums - 1; stmp5 <= stmp6; stmp5++) {
                        Index = stmp5;
                        if (Index != 0) {
                            SigValue = FSignatureMaterial.Value1;
                        } else {
                            SigValue = FSignatureMaterial.Value0;
                        }
                        Len = SigValue != null ? SigValue.length : 0;
                        // Grows Buf to exactly Size + Len when the free space after Size is
                        // smaller than the MPI. A null or empty MPI adds nothing.
                        if (((Buf != null ? Buf.length : 0) - Size) < Len) {
                            Buf = setLength(Buf, Len + Size);
                        }
                        SBUtils.sbMove(SigValue, 0, Buf, Size, Len);
                        Size += Len;
                    }
                    // FInternalBuffer is resized to the exact encoded length, so bytes left over
                    // from an earlier save are not carried over.
                    FInternalBuffer = setLength(FInternalBuffer, Size);
                    SBUtils.sbMove(Buf, 0, FInternalBuffer, 0, Size);
                }
                ;
                break;
                case 4: {
                    // Bytes 4 and 5 are left open for the hashed-area length, which is only known
                    // after the hashed subpackets are encoded, so writing starts at Size 6.
                    Buf[0] = (byte) (FVersion & 0xFF);
                    Buf[1] = (byte) (FSignatureClass & 0xFF);
                    Buf[2] = (byte) (FPublicKeyAlgorithm & 0xFF);
                    Buf[3] = (byte) (FHashAlgorithm & 0xFF);
                    Size = 6;
                    Len = 0;
                    for (int stmp7 = 0, stmp8 = FSubpackets.getCount() - 1; stmp7 <= stmp8; stmp7++) {
                        Index = stmp7;
                        // Only hashed subpackets are written here, in collection order. Null items
                        // are skipped.
                        if ((FSubpackets.getItem(Index) != null) && ((TElPGPSignatureSubpacket) FSubpackets.getItem(Index)).getHashed()) {
                            // The first saveToBuffer call is made with an empty buffer and PackLen
                            // 0. The PackLen it leaves behind sizes the header and the buffer for
                            // the second call.
                            PackLen = 0;
                            TmpBuf = setLength(TmpBuf, 0);
                            TmpBufRef[0] = TmpBuf;
                            PackLenRef[0] = PackLen;
                            ((TElPGPSignatureSubpacket) FSubpackets.getItem(Index)).saveToBuffer(TmpBufRef, PackLenRef);
                            TmpBuf = TmpBufRef[0];
                            PackLen = PackLenRef[0];
                            // The type byte carries the subpacket type in the low 7 bits, and bit
                            // 0x80 is added when the subpacket is critical.
                            PktType = (short) (((TElPGPSignatureSubpacket) FSubpackets.getItem(Index)).getSubpacketType() & 0xFF);
                            if (((TElPGPSignatureSubpacket) FSubpackets.getItem(Index)).getCritical()) {
                                PktType = (short) ((PktType | 0x80) & 0xFF);
                            }
                            // PackLen now counts the type byte too, because the encoded length
                            // covers the type byte plus the body. It is taken back off after the
                            // header is built.
                            PackLen++;
                            // One-byte length form, used only when the length is below 192 and the
                            // subpacket was read with the one-byte form or was never read
                            // (FLengthType 1 or less). A subpacket read with a longer form keeps
                            // that form.
                            if ((PackLen < 192) && (((TElPGPSignatureSubpacket) FSubpackets.getItem(Index)).FLengthType <= 1)) {
                                AnotherBuf = setLength(AnotherBuf, PackLen + 2);
                                AnotherBuf[0] = (byte) (PackLen & 0xFF);
                                AnotherBuf[1] = (byte) PktType;
                                BufSize = 2;
                            } else {
                                // Two-byte form for lengths from 192 to 8383. For example, PackLen
                                // 300 gives 300-192 = 108, so the first byte is 0 | 192 = 192 and
                                // the second is 108. processSubpackets decodes this as
                                // (192-192)*256 + 108 + 192 = 300.
                                if ((PackLen < 8384) && (((TElPGPSignatureSubpacket) FSubpackets.getItem(Index)).FLengthType <= 2)) {
                                    AnotherBuf = setLength(AnotherBuf, PackLen + 3);
                                    AnotherBuf[0] = (byte) (((PackLen - 192 >>> 8 & 0xFF) | 192));
                                    AnotherBuf[1] = (byte) (PackLen - 192 & 0xFF);
                                    AnotherBuf[2] = (byte) PktType;
                                    BufSize = 3;
                                } else {
                                    // Five-byte form: a 255 marker, then the length in four
                                    // big-endian bytes. It is used for large lengths or when the
                                    // subpacket was read with this form (FLengthType 5).
                                    AnotherBuf = setLength(AnotherBuf, PackLen + 6);
                                    AnotherBuf[0] = (byte) 255;
                                    AnotherBuf[1] = (byte) (PackLen >>> 24 & 0xFF);
                                    AnotherBuf[2] = (byte) (PackLen >>> 16 & 0xFF);
                                    AnotherBuf[3] = (byte) (PackLen >>> 8 & 0xFF);
                                    AnotherBuf[4] = (byte) (PackLen & 0xFF);
                                    AnotherBuf[5] = (byte) PktType;
                                    BufSize = 6;
                                }
                            }
                            // PackLen goes back to the body length, so the second call fills a
                            // buffer of exactly that size.
                            PackLen--;
                            TmpBuf = setLength(TmpBuf, PackLen);
                            TmpBufRef[0] = TmpBuf;
                            PackLenRef[0] = PackLen;
                            ((TElPGPSignatureSubpacket) FSubpackets.getItem(Index)).saveToBuffer(TmpBufRef, PackLenRef);
                            TmpBuf = TmpBufRef[0];
                            PackLen = PackLenRef[0];
                            // The body goes right after the header in AnotherBuf. PackLen then
                            // becomes the full encoded size, which is appended to Buf.
                            SBUtils.sbMove(TmpBuf, 0, AnotherBuf, BufSize, PackLen);
                            PackLen += BufSize;
                            if (((Buf != null ? Buf.length : 0) < (Size + PackLen))) {
                                Buf = setLength(Buf, Size + PackLen);
                            }
                            SBUtils.sbMove(AnotherBuf, 0, Buf, Size, PackLen);
                            Size += PackLen;
                            // Len sums the encoded sizes of the hashed subpackets, headers
                            // included. That sum is the hashed-area length.
                            Len += PackLen;
                        }
                    }
                    // The area length must fit the two-byte field at Buf[4..5], so 65535 is the
                    // limit.
                    if (Len > 65535) {
                        throw new EElPGPInvalidSignatureSubpacketsException("Invalid signature subpackets");
                    }
                    // The stored hashed bytes are refreshed from what was just encoded, starting
                    // at offset 6 after the fixed fields and the length.
                    FHashedSubpacketsData = setLength(FHashedSubpacketsData, Len);
                    SBUtils.sbMove(Buf, 6, FHashedSubpacketsData, 0, Len);
                    // Fills the two bytes that were reserved at Buf[4..5], big-endian.
                    Buf[4] = (byte) (Len >>> 8 & 0xFF);
                    Buf[5] = (byte) (Len & 0xFF);
                    // SizePos remembers where the unhashed-area length goes, so it can be written
                    // after the unhashed subpackets are counted.
                    SizePos = Size;
                    if (((Buf != null ? Buf.length : 0) < (Size + 2))) {
                        Buf = setLength(Buf, Size + 2);
                    }
                    // Two bytes are reserved for the unhashed length only when the output goes
                    // past the hashed area, meaning no bit of mask 9 is set.
                    if ((getWriteFlags() & 9) == 0) {
                        Size += 2;
                    }
                    Len = 0;
                    // Mask 13 includes the bits of mask 9 plus bit 4. If only bit 4 is set, no
                    // unhashed subpackets are written, and the length written below is 0.
                    if ((getWriteFlags() & 13) == 0) {
                        for (int stmp9 = 0, stmp10 = FSubpackets.getCount() - 1; stmp9 <= stmp10; stmp9++) {
                            Index = stmp9;
                            // Same encoding as the hashed loop, applied to the subpackets that are
                            // not hashed.
                            if ((FSubpackets.getItem(Index) != null) && !((TElPGPSignatureSubpacket) FSubpackets.getItem(Index)).getHashed()) {
                                PackLen = 0;
                                TmpBuf = setLength(TmpBuf, 0);
                                TmpBufRef[0] = TmpBuf;
                                PackLenRef[0] = PackLen;
                                ((TElPGPSignatureSubpacket) FSubpackets.getItem(Index)).saveToBuffer(TmpBufRef, PackLenRef);
                                TmpBuf = TmpBufRef[0];
                                PackLen = PackLenRef[0];
                                PackLen++;
                                PktType = (short) (((TElPGPSignatureSubpacket) FSubpackets.getItem(Index)).getSubpacketType() & 0xFF);
                                if (((TElPGPSignatureSubpacket) FSubpackets.getItem(Index)).getCritical()) {
                                    PktType = (short) ((PktType | 0x80) & 0xFF);
                                }
                                if ((PackLen < 192) && (((TElPGPSignatureSubpacket) FSubpackets.getItem(Index)).FLengthType <= 1)) {
                                    AnotherBuf = setLength(AnotherBuf, PackLen + 2);
                                    AnotherBuf[0] = (byte) (PackLen & 0xFF);
                                    AnotherBuf[1] = (byte) PktType;
                                    BufSize = 2;
                                } else {
                                    if ((PackLen < 8384) && (((TElPGPSignatureSubpacket) FSubpackets.getItem(Index)).FLengthType <= 2)) {
                                        AnotherBuf = setLength(AnotherBuf, PackLen + 3);
                                        AnotherBuf[0] = (byte) (((PackLen - 192 >>> 8 & 0xFF) | 192));
                                        AnotherBuf[1] = (byte) (PackLen - 192 & 0xFF);
                                        AnotherBuf[2] = (byte) PktType;
                                        BufSize = 3;
                                    } else {
                                        AnotherBuf = setLength(AnotherBuf, PackLen + 6);
                                        AnotherBuf[0] = (byte) 255;
                                        AnotherBuf[1] = (byte) (PackLen >>> 24 & 0xFF);
                                        AnotherBuf[2] = (byte) (PackLen >>> 16 & 0xFF);
                                        AnotherBuf[3] = (byte) (PackLen >>> 8 & 0xFF);
                                        AnotherBuf[4] = (byte) (PackLen & 0xFF);
                                        AnotherBuf[5] = (byte) PktType;
                                        BufSize = 6;
                                    }
                                }
                                PackLen--;
                                TmpBuf = setLength(TmpBuf, PackLen);
                                TmpBufRef[0] = TmpBuf;
                                PackLenRef[0] = PackLen;
                                ((TElPGPSignatureSubpacket) FSubpackets.getItem(Index)).saveToBuffer(TmpBufRef, PackLenRef);
                                TmpBuf = TmpBufRef[0];
                                PackLen = PackLenRef[0];
                                SBUtils.sbMove(TmpBuf, 0, AnotherBuf, BufSize, PackLen);
                                PackLen += BufSize;
                                if (((Buf != null ? Buf.length : 0) < (Size + PackLen))) {
                                    Buf = setLength(Buf, Size + PackLen);
                                }
                                SBUtils.sbMove(AnotherBuf, 0, Buf, Size, PackLen);
                                Size += PackLen;
                                Len += PackLen;
                            }
                        }
                    }
                    // The unhashed length also has to fit in two bytes.
                    if (Len > 65535) {
                        throw new EElPGPInvalidSignatureSubpacketsException("Invalid signature subpackets");
                    }
                    if (((Buf != null ? Buf.length : 0) < (Size + 2))) {
                        Buf = setLength(Buf, Size + 2);
                    }
                    // Writes the unhashed length at SizePos, then the left bits and the MPIs. When
                    // any bit of mask 9 is set, all of this is skipped and the output ends after
                    // the hashed area.
                    if ((getWriteFlags() & 9) == 0) {
                        Buf[SizePos] = (byte) (Len >>> 8 & 0xFF);
                        Buf[SizePos + 1] = (byte) (Len & 0xFF);
                        Buf[Size] = (byte) ((FLeftBits & 0xFFFF) >>> 8 & 0xFF);
                        Buf[Size + 1] = (byte) (((FLeftBits & 0xFFFF) & 0xFF & 0xFFFF & 0xFF));
                        Size += 2;
                        // On save, only 1, 3 and 100 count as single-MPI algorithms. Every other
                        // value writes both Value0 and Value1.
                        switch (FPublicKeyAlgorithm) {
                            case 1:
                            case 3:
                            case 100: {
                                SigNums = 1;
                            } ;
                            break;
                            default: {
                                SigNums = 2;
                            }
                        }
                        for (int stmp11 = 0, stmp12 = SigNums - 1; stmp11 <= stmp12; stmp11++) {
                            Index = stmp11;
                            if (Index != 0) {
                                SigValue = FSignatureMaterial.Value1;
                            } else {
                                SigValue = FSignatureMaterial.Value0;
                            }
                            Len = SigValue != null ? SigValue.length : 0;
                            if (((Buf != null ? Buf.length : 0) < (Size + Len))) {
                                Buf = setLength(Buf, Len + Size);
                            }
                            SBUtils.sbMove(SigValue, 0, Buf, Size, Len);
                            Size += Len;
                        }
                    }
                    // FInternalBuffer gets exactly Size bytes. For example, with mask-9 bits set
                    // and 20 hashed bytes, that is 6 + 20 = 26.
                    FInternalBuffer = setLength(FInternalBuffer, Size);
                    SBUtils.sbMove(Buf, 0, FInternalBuffer, 0, Size);
                }
                ;
                break;
                // An unknown version writes nothing, and FInternalBuffer keeps its previous
                // contents.
                default: {
                    ;
                }
            }
        }
        finally {
            // Buf and AnotherBuf are released together through their slots, and TmpBuf is released
            // separately. This runs on early return and on exceptions too.
            byte[][] BufRef = new byte[][] {Buf};
            byte[][] AnotherBufRef = new byte[][] {AnotherBuf};
            SBUtils.releaseArrays(BufRef, AnotherBufRef);
            Buf = BufRef[0];
            AnotherBuf = AnotherBufRef[0];
            TmpBuf = releaseArray(TmpBuf);
        }
    }

    /**
     * Walks a subpacket area and appends one object per accepted subpacket to FSubpackets, tagging
     * each with Hashed. Every entry starts with a length in one of three forms, and the length
     * counts the type byte plus the body. Entries whose body fails to load are dropped, unless
     * critical.
     */
    protected final void processSubpackets(byte[] Buffer, boolean Hashed) {
        byte[] TmpBuf = new byte[0];
        int Size;
        int Len;
        int Index;
        int lenType;
        short T;
        boolean Critical;
        TElPGPSignatureSubpacket Subpacket;
        Subpacket = null;
        try {
            Size = Buffer != null ? Buffer.length : 0;
            Len = 0;
            lenType = 0;
            Index = 0;
            // Each pass uses up one whole entry: its length header, then Len bytes. An empty or
            // null buffer adds nothing.
            while (Size > 0) {
                // A first byte of 192 or more starts a two-byte length (192 to 254) or the
                // five-byte form (255). Both need enough bytes left for the header, or they throw.
                if ((Buffer[Index] & 0xFF) >= 192) {
                    if (((Buffer[Index] & 0xFF) < 255) && (Size >= 2)) {
                        // For example, bytes 193 and 10 give (193-192)*256 + 10 + 192 = 458.
                        Len = ((((Buffer[Index] & 0xFF) - 192) << 8) + (Buffer[Index + 1] & 0xFF) + 192);
                        Index += 2;
                        Size -= 2;
                        lenType = 2;
                    } else if (((Buffer[Index] & 0xFF) == 255) && (Size >= 5)) {
                        // The four bytes after the 255 marker form a big-endian length.
                        Len = (((Buffer[Index + 1] & 0xFF) << 24) | ((Buffer[Index + 2] & 0xFF) << 16) | ((Buffer[Index + 3] & 0xFF) << 8) | (Buffer[Index + 4] & 0xFF));
                        Index += 5;
                        Size -= 5;
                        lenType = 5;
                    } else {
                        throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
                    }
                } else {
                    Len = (Buffer[Index] & 0xFF);
                    Index++;
                    Size--;
                    lenType = 1;
                }
                // Len must leave room for at least the type byte and must not run past the unread
                // bytes.
                if ((Len < 1) || (Len > Size)) {
                    throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
                }
                // Bit 0x80 of the type byte marks the subpacket critical, and the low 7 bits are
                // the type.
                T = (short) (Buffer[Index] & 0xFF);
                if (((T & 0x80) & 0xFF) != 128) {
                    Critical = false;
                } else {
                    Critical = true;
                }
                T = (short) ((T & 0x7F) & 0xFF);
                // Types 0 and 1 get no object and are skipped unless critical. Other types not
                // listed are kept as read unless critical.
                if (T >= 2) {
                    switch (T) {
                        case 2:
                            Subpacket = new TElPGPCreationTimeSignatureSubpacket();
                            break;
                        case 3:
                            Subpacket = new TElPGPExpirationTimeSignatureSubpacket();
                            break;
                        case 4:
                            Subpacket = new TElPGPExportableCertificationSignatureSubpacket();
                            break;
                        case 5:
                            Subpacket = new TElPGPTrustSignatureSubpacket();
                            break;
                        case 6:
                            Subpacket = new TElPGPRegularExpressionSignatureSubpacket();
                            break;
                        case 7:
                            Subpacket = new TElPGPRevocableSignatureSubpacket();
                            break;
                        case 9:
                            Subpacket = new TElPGPKeyExpirationTimeSignatureSubpacket();
                            break;
                        case 11:
                            Subpacket = new TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket();
                            break;
                        case 12:
                            Subpacket = new TElPGPRevocationKeySignatureSubpacket();
                            break;
                        case 16:
                            Subpacket = new TElPGPIssuerKeyIDSignatureSubpacket();
                            break;
                        case 20:
                            Subpacket = new TElPGPNotationDataSignatureSubpacket();
                            break;
                        case 21:
                            Subpacket = new TElPGPPreferredHashAlgorithmsSignatureSubpacket();
                            break;
                        case 22:
                            Subpacket = new TElPGPPreferredCompressionAlgorithmsSignatureSubpacket();
                            break;
                        case 23:
                            Subpacket = new TElPGPKeyServerPreferencesSignatureSubpacket();
                            break;
                        case 24:
                            Subpacket = new TElPGPPreferredKeyServerSignatureSubpacket();
                            break;
                        case 25:
                            Subpacket = new TElPGPPrimaryUserIDSignatureSubpacket();
                            break;
                        case 26:
                            Subpacket = new TElPGPPolicyURLSignatureSubpacket();
                            break;
                        case 27:
                            Subpacket = new TElPGPKeyFlagsSignatureSubpacket();
                            break;
                        case 28:
                            Subpacket = new TElPGPSignersUserIDSignatureSubpacket();
                            break;
                        case 29:
                            Subpacket = new TElPGPReasonForRevocationSignatureSubpacket();
                            break;
                        case 30:
                            Subpacket = new TElPGPFeaturesSignatureSubpacket();
                            break;
                        case 31:
                            Subpacket = new TElPGPTargetSignatureSubpacket();
                            break;
                        case 32:
                            Subpacket = new TElPGPEmbeddedSignatureSignatureSubpacket();
                            break;
                        case 100:
                            Subpacket = new TElPGPX509SignatureSubpacket();
                            break;
                        default:
                            Subpacket = Critical ? null : new TElPGPUnknownSignatureSubpacket((byte) T);
                            break;
                    }
                } else {
                    Subpacket = null;
                }
                // lenType (1, 2 or 5, the header size) is stored so that beforeSave can write the
                // same length form back.
                if (Subpacket != null) {
                    Subpacket.FLengthType = lenType;
                    Subpacket.FHashed = Hashed;
                    Subpacket.FCritical = Critical;
                    try {
                        // The body is the Len - 1 bytes after the type byte.
                        TmpBuf = setLength(TmpBuf, Len - 1);
                        SBUtils.sbMove(Buffer, Index + 1, TmpBuf, 0, Len - 1);
                        Subpacket.loadFromBuffer(TmpBuf, Len - 1);
                        FSubpackets.add(Subpacket);
                    }
                    catch (Exception e) {
                        // Exceptions that defaultExceptionHandler reports are rethrown. Otherwise
                        // a failed non-critical subpacket is silently left out of FSubpackets, and
                        // a failed critical one throws.
                        if (SBUtils.defaultExceptionHandler(e)) throw e;
                        if (Critical) {
                            throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
                        }
                    }
                } else if (Critical) {
                    // A critical subpacket of a type that gets no object (0 or 1) or is not in the
                    // list stops parsing.
                    throw new EElPGPInvalidSignatureSubpacketException("Unknown signature subpacket");
                }
                // Index moves past the type byte and body together, because Len covers both.
                Index += Len;
                Size -= Len;
            }
        }
        finally {
            Subpacket = null;
            TmpBuf = releaseArray(TmpBuf);
        }
    }

    /**
     * Sets up the fixed 8-byte key ID array and an empty signature material and subpacket
     * collection. New entities default to packet type 2 and version 4.
     */
    public TElPGPSignatureEntity() {
        FKeyID = new byte[8];
        FSignatureMaterial = new TSBPGPSignatureMaterial();
        super.FPacketType = 2;
        FSubpackets = new TElPGPSignatureSubpackets();
        FVersion = 4;
    }

    /**
     * The subpacket collection is freed through a slot, so FSubpackets ends up holding whatever
     * freeAndNil left. The base class is destroyed last.
     */
    public void Destroy() {
        Object[] SubpacketsRef = new Object[] {FSubpackets};
        SBUtils.freeAndNil(SubpacketsRef);
        FSubpackets = (TElPGPSignatureSubpackets) SubpacketsRef[0];
        FHashedSubpacketsData = releaseArray(FHashedSubpacketsData);
        super.Destroy();
    }

    /**
     * Copies every field of another signature entity into this one. The raw buffer, the signature
     * values and the hashed bytes are copied into arrays sized to match the source, and the
     * subpacket list is rebuilt from scratch.
     */
    public void assign(TObject Source) {
        int I;
        TElPGPSignatureSubpacket Subpacket;
        Subpacket = null;
        // The base fields are copied before the type is checked, so they are already changed when
        // a wrong source type throws.
        super.assign(Source);
        if (!(Source instanceof TElPGPSignatureEntity)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }
        FVersion = (byte) (((TElPGPSignatureEntity) Source).FVersion & 0xFF);
        // FBuffer is resized to the source length, and bytes are copied only when that length is
        // above zero.
        super.FBuffer = setLength(super.FBuffer, ((TElPGPSignatureEntity) Source).FBuffer != null ? ((TElPGPSignatureEntity) Source).FBuffer.length : 0);
        if ((super.FBuffer != null ? super.FBuffer.length : 0) > 0) {
            SBUtils.sbMove(((TElPGPSignatureEntity) Source).FBuffer, 0, super.FBuffer, 0, super.FBuffer != null ? super.FBuffer.length : 0);
        }
        FSignatureClass = (byte) (((TElPGPSignatureEntity) Source).FSignatureClass & 0xFF);
        // The Date object is shared with the source, not duplicated.
        FCreationTime = ((TElPGPSignatureEntity) Source).FCreationTime;
        SBUtils.sbMove(((TElPGPSignatureEntity) Source).FKeyID, 0, FKeyID, 0, 8);
        FPublicKeyAlgorithm = ((TElPGPSignatureEntity) Source).FPublicKeyAlgorithm;
        FHashAlgorithm = ((TElPGPSignatureEntity) Source).FHashAlgorithm;
        FLeftBits = (short) (((TElPGPSignatureEntity) Source).FLeftBits & 0xFFFF);
        FSignatureMaterial.Value0 = setLength(FSignatureMaterial.Value0, ((TElPGPSignatureEntity) Source).FSignatureMaterial.Value0 != null ? ((TElPGPSignatureEntity) Source).FSignatureMaterial.Value0.length : 0);
        if ((FSignatureMaterial.Value0 != null ? FSignatureMaterial.Value0.length : 0) > 0) {
            SBUtils.sbMove(((TElPGPSignatureEntity) Source).FSignatureMaterial.Value0, 0, FSignatureMaterial.Value0, 0, ((TElPGPSignatureEntity) Source).FSignatureMaterial.Value0 != null ? ((TElPGPSignatureEntity) Source).FSignatureMaterial.Value0.length : 0);
        }
        FSignatureMaterial.Value1 = setLength(FSignatureMaterial.Value1, ((TElPGPSignatureEntity) Source).FSignatureMaterial.Value1 != null ? ((TElPGPSignatureEntity) Source).FSignatureMaterial.Value1.length : 0);
        if ((FSignatureMaterial.Value1 != null ? FSignatureMaterial.Value1.length : 0) > 0) {
            SBUtils.sbMove(((TElPGPSignatureEntity) Source).FSignatureMaterial.Value1, 0, FSignatureMaterial.Value1, 0, ((TElPGPSignatureEntity) Source).FSignatureMaterial.Value1 != null ? ((TElPGPSignatureEntity) Source).FSignatureMaterial.Value1.length : 0);
        }
        FHashedSubpacketsData = setLength(FHashedSubpacketsData, ((TElPGPSignatureEntity) Source).FHashedSubpacketsData != null ? ((TElPGPSignatureEntity) Source).FHashedSubpacketsData.length : 0);
        if ((FHashedSubpacketsData != null ? FHashedSubpacketsData.length : 0) > 0) {
            SBUtils.sbMove(((TElPGPSignatureEntity) Source).FHashedSubpacketsData, 0, FHashedSubpacketsData, 0, FHashedSubpacketsData != null ? FHashedSubpacketsData.length : 0);
        }
        // The old subpackets are cleared first, so assign replaces them instead of adding to them.
        FSubpackets.clear();
        // Each source subpacket is rebuilt as a new object of the class for its type. Types
        // outside this list are copied as read.
        for (int stmp1 = 0, stmp2 = ((TElPGPSignatureEntity) Source).FSubpackets.getCount() - 1; stmp1 <= stmp2; stmp1++) {
            I = stmp1;
            switch ((((TElPGPSignatureSubpacket) ((TElPGPSignatureEntity) Source).FSubpackets.getItem(I)).getSubpacketType() & 0xFF)) {
                case 2:
                    Subpacket = new TElPGPCreationTimeSignatureSubpacket();
                    break;
                case 3:
                    Subpacket = new TElPGPExpirationTimeSignatureSubpacket();
                    break;
                case 4:
                    Subpacket = new TElPGPExportableCertificationSignatureSubpacket();
                    break;
                case 5:
                    Subpacket = new TElPGPTrustSignatureSubpacket();
                    break;
                case 6:
                    Subpacket = new TElPGPRegularExpressionSignatureSubpacket();
                    break;
                case 7:
                    Subpacket = new TElPGPRevocableSignatureSubpacket();
                    break;
                case 9:
                    Subpacket = new TElPGPKeyExpirationTimeSignatureSubpacket();
                    break;
                case 11:
                    Subpacket = new TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket();
                    break;
                case 12:
                    Subpacket = new TElPGPRevocationKeySignatureSubpacket();
                    break;
                case 16:
                    Subpacket = new TElPGPIssuerKeyIDSignatureSubpacket();
                    break;
                case 20:
                    Subpacket = new TElPGPNotationDataSignatureSubpacket();
                    break;
                case 21:
                    Subpacket = new TElPGPPreferredHashAlgorithmsSignatureSubpacket();
                    break;
                case 22:
                    Subpacket = new TElPGPPreferredCompressionAlgorithmsSignatureSubpacket();
                    break;
                case 23:
                    Subpacket = new TElPGPKeyServerPreferencesSignatureSubpacket();
                    break;
                case 24:
                    Subpacket = new TElPGPPreferredKeyServerSignatureSubpacket();
                    break;
                case 25:
                    Subpacket = new TElPGPPrimaryUserIDSignatureSubpacket();
                    break;
                case 26:
                    Subpacket = new TElPGPPolicyURLSignatureSubpacket();
                    break;
                case 27:
                    Subpacket = new TElPGPKeyFlagsSignatureSubpacket();
                    break;
                case 28:
                    Subpacket = new TElPGPSignersUserIDSignatureSubpacket();
                    break;
                case 29:
                    Subpacket = new TElPGPReasonForRevocationSignatureSubpacket();
                    break;
                case 30:
                    Subpacket = new TElPGPFeaturesSignatureSubpacket();
                    break;
                case 31:
                    Subpacket = new TElPGPTargetSignatureSubpacket();
                    break;
                case 32:
                    Subpacket = new TElPGPEmbeddedSignatureSignatureSubpacket();
                    break;
                case 100:
                    Subpacket = new TElPGPX509SignatureSubpacket();
                    break;
                default:
                    Subpacket = new TElPGPUnknownSignatureSubpacket(((TElPGPSignatureSubpacket) ((TElPGPSignatureEntity) Source).FSubpackets.getItem(I)).getSubpacketType());
            }
            // Each new subpacket takes the source subpacket's state through its own assign, and
            // the local reference is cleared once the collection holds it.
            if (Subpacket != null) {
                Subpacket.assign((TElPGPSignatureSubpacket) ((TElPGPSignatureEntity) Source).FSubpackets.getItem(I));
                FSubpackets.add(Subpacket);
                Subpacket = null;
            }
        }
    }

    /**
     * Runs the copy the other way, through Dest.assign(this).
     */
    public void assignTo(TObject Dest) {
        if (!(Dest instanceof TElPGPSignatureEntity)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }
        ((TElPGPSignatureEntity) Dest).assign(this);
    }

    public byte getVersion() {
        short result = 0;
        result = (short) (FVersion & 0xFF);
        return (byte) result;
    }

    public void setVersion(byte version) {
        short newValue = (short) (version & 0xFF);
        FVersion = (byte) newValue;
    }

    public byte getSignatureClass() {
        short result = 0;
        result = (short) (FSignatureClass & 0xFF);
        return (byte) result;
    }

    public void setSignatureClass(byte signatureClass) {
        short newValue = (short) (signatureClass & 0xFF);
        FSignatureClass = (byte) newValue;
    }

    public Date getCreationTime() {
        Date result = null;
        result = FCreationTime;
        return result;
    }

    public void setCreationTime(Date creationTime) {
        FCreationTime = creationTime;
    }

    /**
     * Returns the key ID in a new 8-byte array instead of handing out FKeyID.
     */
    public byte[] getKeyID() {
        byte[] result = new byte[8];
        system.fpc_copy_shallow_array(FKeyID, result, -1, -1);
        return result;
    }

    /**
     * Writes into the existing FKeyID array rather than keeping the caller's array.
     */
    public void setKeyID(byte[] keyID) {
        system.fpc_copy_shallow_array(keyID, FKeyID, -1, -1);
    }

    public int getPublicKeyAlgorithm() {
        int result = 0;
        result = FPublicKeyAlgorithm;
        return result;
    }

    public void setPublicKeyAlgorithm(int publicKeyAlgorithm) {
        FPublicKeyAlgorithm = publicKeyAlgorithm;
    }

    public int getHashAlgorithm() {
        int result = 0;
        result = FHashAlgorithm;
        return result;
    }

    public void setHashAlgorithm(int hashAlgorithm) {
        FHashAlgorithm = hashAlgorithm;
    }

    /**
     * Returns the live collection. Changes made through it show up in the next beforeSave.
     */
    public TElPGPSignatureSubpackets getSubpackets() {
        TElPGPSignatureSubpackets result = null;
        result = FSubpackets;
        return result;
    }

    /**
     * Fills a new TSBPGPSignatureMaterial through fpcDeepCopy rather than returning the held one.
     */
    public TSBPGPSignatureMaterial getSignatureMaterial() {
        TSBPGPSignatureMaterial result = new TSBPGPSignatureMaterial();
        FSignatureMaterial.fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies the given material into FSignatureMaterial through fpcDeepCopy. The passed object is
     * not kept as the field.
     */
    public void setSignatureMaterial(TSBPGPSignatureMaterial signatureMaterial) {
        signatureMaterial.fpcDeepCopy(FSignatureMaterial);
    }

    /**
     * The value is handled as unsigned 16 bits and returned as a short, so values above 32767 come
     * out negative.
     */
    public short getLeftBits() {
        int result = 0;
        result = FLeftBits & 0xFFFF;
        return (short) result;
    }

    public void setLeftBits(short leftBits) {
        int newValue = leftBits & 0xFFFF;
        FLeftBits = (short) newValue;
    }

    /**
     * Ignores c and always builds a plain TElPGPSignatureEntity with default state.
     */
    public static TElPGPSignatureEntity create__fpcvirtualclassmethod__(Class c) {
        TElPGPSignatureEntity result = null;
        result = new TElPGPSignatureEntity();
        return result;
    }

    // Dispatches by name to the given class's own create__fpcvirtualclassmethod__.
    public static TElPGPSignatureEntity create(Class cls) {
        CreateProcVar procVar = new CreateProcVar();
        TElPGPSignatureEntity result = null;
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        new CreateProcVar(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
        result = procVar.invoke();
        return result;
    }

    /**
     * Holds a target and method name resolved by FpcBaseProcVarType. invoke runs that method and
     * casts the result to TElPGPSignatureEntity.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public CreateProcVar() {
        }

        /**
         * The call passes an empty argument array, and the result is cast to
         * TElPGPSignatureEntity.
         */
        public final TElPGPSignatureEntity invoke() {
            TElPGPSignatureEntity result = null;
            result = (TElPGPSignatureEntity) invokeObjectFunc(new Object[0]);
            return result;
        }
    }
}
