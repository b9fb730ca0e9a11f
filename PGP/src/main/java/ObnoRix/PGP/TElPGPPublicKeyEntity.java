/*
 * Holds one PGP public key packet body (packet type 0x06, or 0x0e for a subkey) and converts it
 * between raw bytes and typed fields. bodyLoaded runs loadPublicKeyFields over FBuffer, which
 * fills the version, the timestamps, the algorithm byte, the curve OID, the KDF/KEK bytes and up
 * to four key-material slots, and then rejects any leftover bytes. beforeSave runs
 * savePublicKeyFields, which rebuilds FInternalBuffer from the same fields in the same order. The
 * algorithm byte decides how many FKeyMaterial slots are used, and the RSA, DSA, ElGamal and EC
 * accessors are fixed views onto slots 0 to 3 of that shared array. The static create methods
 * build instances through FpcBaseProcVarType class-method dispatch.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Works on three members of TElPGPEntity: FBuffer is the parsed input, FInternalBuffer is the
 * serialized output, and FPacketType holds the packet type.
 */
public class TElPGPPublicKeyEntity
        extends
            TElPGPEntity {

    /**
     * Key packet version. Versions 2 and 3 share one layout and version 4 has another; any other
     * value makes load throw and makes save write nothing.
     */
    protected int FVersion;
    /**
     * Creation time as a Date, derived from FOrigTimestamp on load; save uses it only when
     * FOrigTimestamp is 0.
     */
    protected Date FTimestamp;
    /**
     * Raw 32-bit creation time as read from the packet. Once it is nonzero it is written back
     * unchanged, so calling setTimestamp alone does not alter the saved bytes.
     */
    protected int FOrigTimestamp;
    /**
     * Expiration field of version 2 and 3 packets, read and written as two big-endian bytes;
     * version 4 neither reads nor writes it.
     */
    protected int FExpires;
    /**
     * Algorithm byte. It selects how many key-material slots load and save handle, and whether the
     * curve OID and the KDF trailer are present.
     */
    protected byte FPublicKeyAlgorithm;
    /**
     * Curve OID bytes for algorithms 0x12 and 0x13, stored without their one-byte length prefix;
     * load accepts 1 to 254 bytes.
     */
    protected byte[] FCurveOID;
    /**
     * Hash byte from the four-byte trailer that follows the key for algorithm 0x12; both
     * constructors default it to 0x08.
     */
    protected byte FKDFHashAlgorithm;
    /**
     * Last byte of the algorithm 0x12 trailer; both constructors default it to 0x07.
     */
    protected byte FKEKSymmetricAlgorithm;
    /**
     * Six slots allocated by the constructors. Load and save use at most slots 0 to 3, each
     * holding one integer copied byte for byte as mpIntSize measured it in the packet.
     */
    protected byte[][] FKeyMaterial;

    /**
     * The DSA accessors use slots 0 to 3 as prime, group order, generator and public value,
     * matching the four values read for algorithm 0x11. Getters return the stored array itself, so
     * a caller that modifies it modifies the entity; the initial empty array is always replaced.
     */
    public final byte[] getDSAPublicGroupGenerator() {
        byte[] result = new byte[0];
        result = FKeyMaterial[2];
        return result;
    }

    public final byte[] getDSAPublicGroupOrder() {
        byte[] result = new byte[0];
        result = FKeyMaterial[1];
        return result;
    }

    public final byte[] getDSAPublicKeyValue() {
        byte[] result = new byte[0];
        result = FKeyMaterial[3];
        return result;
    }

    public final byte[] getDSAPublicPrime() {
        byte[] result = new byte[0];
        result = FKeyMaterial[0];
        return result;
    }

    /**
     * ElGamal uses slots 0 to 2 as prime, generator and public value, the three slots handled for
     * 0x10 and 0x14. Slot 1 here is also the DSA group order and the RSA exponent.
     */
    public final byte[] getElGamalGroupGenerator() {
        byte[] result = new byte[0];
        result = FKeyMaterial[1];
        return result;
    }

    public final byte[] getElGamalPrime() {
        byte[] result = new byte[0];
        result = FKeyMaterial[0];
        return result;
    }

    public final byte[] getElGamalPublicKeyValue() {
        byte[] result = new byte[0];
        result = FKeyMaterial[2];
        return result;
    }

    /**
     * RSA uses slot 0 for the modulus and slot 1 for the exponent, the two slots handled for 0x01
     * to 0x03.
     */
    public final byte[] getRSAPublicExponent() {
        byte[] result = new byte[0];
        result = FKeyMaterial[1];
        return result;
    }

    public final byte[] getRSAPublicModulus() {
        byte[] result = new byte[0];
        result = FKeyMaterial[0];
        return result;
    }

    /**
     * EC keys keep their point in slot 0, which is also the RSA modulus slot and the DSA/ElGamal
     * prime slot; the getters only index the array and never check the algorithm byte.
     */
    public final byte[] getECPublicKey() {
        byte[] result = new byte[0];
        result = FKeyMaterial[0];
        return result;
    }

    /**
     * Setters store SBUtils.cloneArray of the argument, not the caller's array, into the same slot
     * the matching getter reads. Writing one algorithm's value overwrites whatever another
     * algorithm's accessor had put in that slot.
     */
    public final void setDSAPublicGroupGenerator(byte[] Value) {
        byte[] A = null;
        A = SBUtils.cloneArray(Value);
        FKeyMaterial[2] = A;
    }

    public final void setDSAPublicGroupOrder(byte[] Value) {
        byte[] A = null;
        A = SBUtils.cloneArray(Value);
        FKeyMaterial[1] = A;
    }

    public final void setDSAPublicKeyValue(byte[] Value) {
        byte[] A = null;
        A = SBUtils.cloneArray(Value);
        FKeyMaterial[3] = A;
    }

    public final void setDSAPublicPrime(byte[] Value) {
        byte[] A = null;
        A = SBUtils.cloneArray(Value);
        FKeyMaterial[0] = A;
    }

    public final void setElGamalGroupGenerator(byte[] Value) {
        byte[] A = null;
        A = SBUtils.cloneArray(Value);
        FKeyMaterial[1] = A;
    }

    public final void setElGamalPrime(byte[] Value) {
        byte[] A = null;
        A = SBUtils.cloneArray(Value);
        FKeyMaterial[0] = A;
    }

    public final void setElGamalPublicKeyValue(byte[] Value) {
        byte[] A = null;
        A = SBUtils.cloneArray(Value);
        FKeyMaterial[2] = A;
    }

    public final void setRSAPublicExponent(byte[] Value) {
        byte[] A = null;
        A = SBUtils.cloneArray(Value);
        FKeyMaterial[1] = A;
    }

    public final void setRSAPublicModulus(byte[] Value) {
        byte[] A = null;
        A = SBUtils.cloneArray(Value);
        FKeyMaterial[0] = A;
    }

    public final void setECPublicKey(byte[] Value) {
        byte[] A = null;
        A = SBUtils.cloneArray(Value);
        FKeyMaterial[0] = A;
    }

    /**
     * Parses the whole packet body starting at offset 0. A null FBuffer is treated as size 0,
     * which makes loadPublicKeyFields throw at its first length check.
     */
    protected void bodyLoaded() {
        int Index = 0;
        int Size = 0;
        if (FBuffer == null) {
            Size = 0;
        } else {
            Size = FBuffer.length;
        }
        Index = 0;
        // One-element arrays act as in/out parameters: loadPublicKeyFields advances the index and
        // shrinks the size in step, so afterwards the size is the count of unread bytes.
        int[] indexRef = new int[1];
        indexRef[0] = Index;
        int[] sizeRef = new int[1];
        sizeRef[0] = Size;
        loadPublicKeyFields(indexRef, sizeRef);
        Index = indexRef[0];
        Size = sizeRef[0];
        // Bytes left after the key fields make the body invalid; e.g. an algorithm 0x13 key
        // followed by 4 extra bytes ends with Size 4 and throws here.
        if (Size > 0) {
            throw new EElPGPException("Invalid PGP packet");
        }
    }

    /**
     * Rebuilds FInternalBuffer from the current fields just before the entity is written.
     */
    protected void beforeSave() {
        savePublicKeyFields();
    }

    /**
     * Writes the fields in the order loadPublicKeyFields reads them. For a version other than 2, 3
     * or 4, FInternalBuffer is left as it was.
     */
    protected final void savePublicKeyFields() {
        int TimeStamp = 0;
        int Size = 0;
        int MPILen = 0;
        if (FVersion == 3 || FVersion == 2) {
            // 4-byte time stamp and 2-byte expiration days for V3 keys
            {
                // The field is wrapped in a one-element array so SBUtils.setLength can hand back a
                // resized array, which is then stored back in the field; the same pattern precedes
                // every growth of a buffer in this class.
                byte[][] holder = new byte[1][];
                system.fpc_initialize_array_dynarr(holder, 0);
                byte[][] ref = holder;
                ref[0] = FInternalBuffer;
                // Eight header bytes: version, four-byte timestamp, two-byte expiration, then the
                // algorithm byte.
                SBUtils.setLength(ref, 8);
                FInternalBuffer = ref[0];
            }
            FInternalBuffer[0] = (byte)(FVersion & 0xFF);
            // This emulates an unsigned test with signed ints. XOR with 0x80000000 flips the sign
            // bit, and the result can be at most Integer.MIN_VALUE only by equalling it, which
            // happens only when FOrigTimestamp is 0; then the time is computed from FTimestamp.
            // For 5 the test gives MIN_VALUE + 5, which is greater, so 5 is reused; -1 gives
            // MAX_VALUE and is reused too.
            if ((FOrigTimestamp ^ 0x80000000) <= 0x80000000) {
                TimeStamp = SBPGPUtils.dateTimeToTimestamp(FTimestamp);
            } else {
                TimeStamp =  FOrigTimestamp;
            }
            // Big-endian: a timestamp of 258 (0x00000102) is written as 00 00 01 02.
            FInternalBuffer[1] = (byte)(((TimeStamp >>> 24)  & 0xff) & 0xFF);
            FInternalBuffer[2] = (byte)(((TimeStamp >>> 16)  & 0xff) & 0xFF);
            FInternalBuffer[3] = (byte)(((TimeStamp >>> 8)  & 0xff) & 0xFF);
            FInternalBuffer[4] = (byte)((TimeStamp & 0xFF) & 0xFF);
            // Only the low 16 bits of FExpires are written, high byte first; 300 becomes 01 2C.
            FInternalBuffer[5] = (byte)(((FExpires >>> 8) & 0xFF) & 0xFF);
            FInternalBuffer[6] = (byte)((FExpires & 0xFF) & 0xFF);
            FInternalBuffer[7] = (byte)((FPublicKeyAlgorithm & 0xFF) & 0xFF);
            Size = 8;
            // Slots 0 and 1 are appended whatever the algorithm byte says, since load accepts only
            // algorithm 0x01 for these versions. A null slot counts as length 0 and adds nothing.
            MPILen = (FKeyMaterial[0]) == null? 0 : FKeyMaterial[0].length;
            {
                byte[][] holder = new byte[1][];
                system.fpc_initialize_array_dynarr(holder, 0);
                byte[][] ref = holder;
                ref[0] = FInternalBuffer;
                SBUtils.setLength(ref, Size + MPILen);
                FInternalBuffer = ref[0];
            }
            // Size is the write offset: each slot is copied right after the previous one, and Size
            // then advances by that slot's length.
            SBUtils.sbMove(FKeyMaterial[0], 0, FInternalBuffer, Size, MPILen);
            Size += MPILen;
            MPILen = (FKeyMaterial[1]) == null? 0 : FKeyMaterial[1].length;
            {
                byte[][] holder = new byte[1][];
                system.fpc_initialize_array_dynarr(holder, 0);
                byte[][] ref = holder;
                ref[0] = FInternalBuffer;
                SBUtils.setLength(ref, Size + MPILen);
                FInternalBuffer = ref[0];
            }
            SBUtils.sbMove(FKeyMaterial[1], 0, FInternalBuffer, Size, MPILen);
        } else
        if (FVersion == 4) {
            {
                byte[][] holder = new byte[1][];
                system.fpc_initialize_array_dynarr(holder, 0);
                byte[][] ref = holder;
                ref[0] = FInternalBuffer;
                // The version 4 header is six bytes: version, four-byte timestamp and algorithm;
                // it has no expiration field.
                SBUtils.setLength(ref, 6);
                FInternalBuffer = ref[0];
            }
            FInternalBuffer[0] = (byte)(FVersion & 0xFF);
            // Same zero test as for versions 2 and 3: only a zero FOrigTimestamp lets FTimestamp
            // decide the written time.
            if ((FOrigTimestamp ^ 0x80000000) <= 0x80000000) {
                TimeStamp = SBPGPUtils.dateTimeToTimestamp(FTimestamp);
            } else {
                TimeStamp =  FOrigTimestamp;
            }
            FInternalBuffer[1] = (byte)(((TimeStamp >>> 24)  & 0xff) & 0xFF);
            FInternalBuffer[2] = (byte)(((TimeStamp >>> 16)  & 0xff) & 0xFF);
            FInternalBuffer[3] = (byte)(((TimeStamp >>> 8)  & 0xff) & 0xFF);
            FInternalBuffer[4] = (byte)((TimeStamp & 0xFF) & 0xFF);
            FInternalBuffer[5] = (byte)((FPublicKeyAlgorithm & 0xFF) & 0xFF);
            Size = 6;
            // The algorithm byte fixes what follows the header. 0x01 to 0x03 write two slots, 0x10
            // and 0x14 write three, 0x11 writes four, and 0x12/0x13 write the curve OID and then
            // one slot. Any other value leaves just the six-byte header.
            switch ((short)(FPublicKeyAlgorithm & 0xFF) & 0xFF) {
                case 0x01:
                case 0x02:
                case 0x03:
                {
                    MPILen = (FKeyMaterial[0]) == null? 0 : FKeyMaterial[0].length;
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FInternalBuffer;
                        SBUtils.setLength(ref, Size + MPILen);
                        FInternalBuffer = ref[0];
                    }
                    SBUtils.sbMove(FKeyMaterial[0], 0, FInternalBuffer, Size, MPILen);
                    Size += MPILen;
                    MPILen = (FKeyMaterial[1]) == null? 0 : FKeyMaterial[1].length;
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FInternalBuffer;
                        SBUtils.setLength(ref, Size + MPILen);
                        FInternalBuffer = ref[0];
                    }
                    SBUtils.sbMove(FKeyMaterial[1], 0, FInternalBuffer, Size, MPILen);
                    break;
                }
                case 0x10:
                case 0x14:
                {
                    MPILen = (FKeyMaterial[0]) == null? 0 : FKeyMaterial[0].length;
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FInternalBuffer;
                        SBUtils.setLength(ref, Size + MPILen);
                        FInternalBuffer = ref[0];
                    }
                    SBUtils.sbMove(FKeyMaterial[0], 0, FInternalBuffer, Size, MPILen);
                    Size += MPILen;
                    MPILen = (FKeyMaterial[1]) == null? 0 : FKeyMaterial[1].length;
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FInternalBuffer;
                        SBUtils.setLength(ref, Size + MPILen);
                        FInternalBuffer = ref[0];
                    }
                    SBUtils.sbMove(FKeyMaterial[1], 0, FInternalBuffer, Size, MPILen);
                    Size += MPILen;
                    MPILen = (FKeyMaterial[2]) == null? 0 : FKeyMaterial[2].length;
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FInternalBuffer;
                        SBUtils.setLength(ref, Size + MPILen);
                        FInternalBuffer = ref[0];
                    }
                    SBUtils.sbMove(FKeyMaterial[2], 0, FInternalBuffer, Size, MPILen);
                    break;
                }
                case 0x11:
                {
                    MPILen = (FKeyMaterial[0]) == null? 0 : FKeyMaterial[0].length;
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FInternalBuffer;
                        SBUtils.setLength(ref, Size + MPILen);
                        FInternalBuffer = ref[0];
                    }
                    SBUtils.sbMove(FKeyMaterial[0], 0, FInternalBuffer, Size, MPILen);
                    Size += MPILen;
                    MPILen = (FKeyMaterial[1]) == null? 0 : FKeyMaterial[1].length;
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FInternalBuffer;
                        SBUtils.setLength(ref, Size + MPILen);
                        FInternalBuffer = ref[0];
                    }
                    SBUtils.sbMove(FKeyMaterial[1], 0, FInternalBuffer, Size, MPILen);
                    Size += MPILen;
                    MPILen = (FKeyMaterial[2]) == null? 0 : FKeyMaterial[2].length;
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FInternalBuffer;
                        SBUtils.setLength(ref, Size + MPILen);
                        FInternalBuffer = ref[0];
                    }
                    SBUtils.sbMove(FKeyMaterial[2], 0, FInternalBuffer, Size, MPILen);
                    Size += MPILen;
                    MPILen = (FKeyMaterial[3]) == null? 0 : FKeyMaterial[3].length;
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FInternalBuffer;
                        SBUtils.setLength(ref, Size + MPILen);
                        FInternalBuffer = ref[0];
                    }
                    SBUtils.sbMove(FKeyMaterial[3], 0, FInternalBuffer, Size, MPILen);
                    break;
                }
                case 0x12:
                case 0x13:
                {
                    // The OID gets a one-byte length prefix. E.g. a 5-byte OID after the six-byte
                    // header puts the length 5 at offset 6 and the OID at offsets 7 to 11, leaving
                    // Size at 12.
                    MPILen = (FCurveOID) == null? 0 : FCurveOID.length;
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FInternalBuffer;
                        SBUtils.setLength(ref, (Size + MPILen) + 1);
                        FInternalBuffer = ref[0];
                    }
                    FInternalBuffer[Size] = (byte)(MPILen & 0xFF);
                    SBUtils.sbMove(FCurveOID, 0, FInternalBuffer, Size + 1, MPILen);
                    Size += MPILen + 1;
                    MPILen = (FKeyMaterial[0]) == null? 0 : FKeyMaterial[0].length;
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FInternalBuffer;
                        SBUtils.setLength(ref, Size + MPILen);
                        FInternalBuffer = ref[0];
                    }
                    SBUtils.sbMove(FKeyMaterial[0], 0, FInternalBuffer, Size, MPILen);
                    Size += MPILen;
                    // Only 0x12 carries the four trailing bytes; 0x13 stops after its key slot.
                    if ((FPublicKeyAlgorithm & 0xFF) != 0x12) {
                        return;
                    }
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FInternalBuffer;
                        // Trailer: the fixed bytes 3 and 1, then the KDF hash and KEK symmetric
                        // algorithm bytes; load requires the first two to be exactly 3 and 1.
                        SBUtils.setLength(ref, Size + 4);
                        FInternalBuffer = ref[0];
                    }
                    FInternalBuffer[Size + 0] = (byte)(3);
                    FInternalBuffer[Size + 1] = (byte)(1);
                    FInternalBuffer[Size + 2] = (byte)(FKDFHashAlgorithm & 0xFF);
                    FInternalBuffer[Size + 3] = (byte)(FKEKSymmetricAlgorithm & 0xFF);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Accepts only packet types 0x06 and 0x0e, the two values the constructors assign for a key
     * and a subkey. The byte is read unsigned, so bytes at or above 0x80 are compared as 0x80 to
     * 0xFF.
     */
    protected boolean isValidType(byte aType) {
        boolean result = false;
        short PacketType = (short)(aType & 0xFF);
        result = false;
        switch ((short)(PacketType)) {
            case 0x06:
            case 0x0e:
            {
                result = true;
                break;
            }
            default: {
                break;
            }
        }
        return result;
    }

    /**
     * Reads FBuffer from Index[0], with Size[0] bytes available, and moves both counters forward
     * as each field is consumed. Each fixed-width read is preceded by a check that throws
     * EElPGPInvalidPacketException when too few bytes remain. Results go straight into the fields,
     * so a throw part-way leaves the earlier fields already overwritten.
     */
    protected void loadPublicKeyFields(int[] Index, int[] Size) {
        int MPILen = 0;
        if (Size[0] < 1) {
            throw new EElPGPInvalidPacketException("Invalid PGP packet");
        }
        FVersion = (((FBuffer[Index[0]]) & 0xFF) & 0xFF);
        --Size[0];
        ++Index[0];
        if (FVersion == 3 || FVersion == 2) {
            // 4-byte time stamp and 2-byte expiration days
            if (Size[0] < 4) {
                throw new EElPGPInvalidPacketException("Invalid PGP packet");
            }
            // Big-endian assembly of four bytes: 00 00 01 02 gives 258. The raw value is kept in
            // FOrigTimestamp so that save can write it back unchanged.
            FOrigTimestamp = ((((FBuffer[Index[0] + 1]) & 0xFF) & 0xFF) << 16) | ((((FBuffer[Index[0]]) & 0xFF) & 0xFF) << 24) | ((((FBuffer[Index[0] + 2]) & 0xFF) & 0xFF) << 8) | (((FBuffer[Index[0] + 3]) & 0xFF) & 0xFF);
            FTimestamp = SBPGPUtils.timestampToDateTime(FOrigTimestamp);
            Index[0] += 4;
            Size[0] -= 4;
            if (Size[0] < 2) {
                throw new EElPGPInvalidPacketException("Invalid PGP packet");
            }
            // Two-byte big-endian expiration: the bytes 01 2C give 300.
            FExpires = (((FBuffer[Index[0] + 1]) & 0xFF) & 0xFF) | (((FBuffer[Index[0]]) & 0xFF) & 0xFF) << 8;
            Index[0] += 2;
            Size[0] -= 2;
            if (Size[0] < 1) {
                throw new EElPGPInvalidPacketException("Invalid PGP packet");
            }
            FPublicKeyAlgorithm = (byte)(((FBuffer[Index[0]]) & 0xFF) & 0xFF);
            // Versions 2 and 3 accept only algorithm 0x01; any other byte throws
            // EElPGPInvalidKeyException before a slot is read.
            if ((FPublicKeyAlgorithm & 0xFF) != 0x01) {
                throw new EElPGPInvalidKeyException("Unknown Public Key algorithm");
            }
            ++Index[0];
            --Size[0];
            {
                // mpIntSize reports how many bytes the integer at the current offset occupies. The
                // slot is resized to that length and filled with exactly those bytes, so the
                // stored value keeps the packet's own encoding and save can copy it back as is.
                MPILen = SBPGPUtils.mpIntSize(FBuffer, Index[0], Size[0]);
                byte[][] holder = new byte[1][];
                system.fpc_initialize_array_dynarr(holder, 0);
                byte[][] ref = holder;
                ref[0] = FKeyMaterial[0];
                SBUtils.setLength(ref, MPILen);
                FKeyMaterial[0] = ref[0];
            }
            SBUtils.sbMove(FBuffer, Index[0], FKeyMaterial[0], 0, MPILen);
            Index[0] += MPILen;
            Size[0] -= MPILen;
            {
                MPILen = SBPGPUtils.mpIntSize(FBuffer, Index[0], Size[0]);
                byte[][] holder = new byte[1][];
                system.fpc_initialize_array_dynarr(holder, 0);
                byte[][] ref = holder;
                ref[0] = FKeyMaterial[1];
                SBUtils.setLength(ref, MPILen);
                FKeyMaterial[1] = ref[0];
            }
            SBUtils.sbMove(FBuffer, Index[0], FKeyMaterial[1], 0, MPILen);
            Index[0] += MPILen;
            Size[0] -= MPILen;
        } else
        if (FVersion == 4) {
            // 4-byte time stamp
            if (Size[0] < 4) {
                throw new EElPGPInvalidPacketException("Invalid PGP packet");
            }
            FOrigTimestamp = ((((FBuffer[Index[0] + 1]) & 0xFF) & 0xFF) << 16) | ((((FBuffer[Index[0]]) & 0xFF) & 0xFF) << 24) | ((((FBuffer[Index[0] + 2]) & 0xFF) & 0xFF) << 8) | (((FBuffer[Index[0] + 3]) & 0xFF) & 0xFF);
            FTimestamp = SBPGPUtils.timestampToDateTime(FOrigTimestamp);
            Index[0] += 4;
            Size[0] -= 4;
            if (Size[0] < 1) {
                throw new EElPGPInvalidPacketException("Invalid PGP packet");
            }
            FPublicKeyAlgorithm = (byte)(((FBuffer[Index[0]]) & 0xFF) & 0xFF);
            ++Index[0];
            --Size[0];
            // The slots read for each algorithm match the save side: two, three or four integers,
            // or the curve OID plus one integer; an unknown byte throws.
            switch ((short)(FPublicKeyAlgorithm & 0xFF)) {
                case 0x01:
                case 0x02:
                case 0x03:
                {
                    {
                        MPILen = SBPGPUtils.mpIntSize(FBuffer, Index[0], Size[0]);
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FKeyMaterial[0];
                        SBUtils.setLength(ref, MPILen);
                        FKeyMaterial[0] = ref[0];
                    }
                    SBUtils.sbMove(FBuffer, Index[0], FKeyMaterial[0], 0, MPILen);
                    Index[0] += MPILen;
                    Size[0] -= MPILen;
                    {
                        MPILen = SBPGPUtils.mpIntSize(FBuffer, Index[0], Size[0]);
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FKeyMaterial[1];
                        SBUtils.setLength(ref, MPILen);
                        FKeyMaterial[1] = ref[0];
                    }
                    SBUtils.sbMove(FBuffer, Index[0], FKeyMaterial[1], 0, MPILen);
                    Index[0] += MPILen;
                    Size[0] -= MPILen;
                    break;
                }
                case 0x10:
                case 0x14:
                {
                    {
                        MPILen = SBPGPUtils.mpIntSize(FBuffer, Index[0], Size[0]);
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FKeyMaterial[0];
                        SBUtils.setLength(ref, MPILen);
                        FKeyMaterial[0] = ref[0];
                    }
                    SBUtils.sbMove(FBuffer, Index[0], FKeyMaterial[0], 0, MPILen);
                    Index[0] += MPILen;
                    Size[0] -= MPILen;
                    {
                        MPILen = SBPGPUtils.mpIntSize(FBuffer, Index[0], Size[0]);
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FKeyMaterial[1];
                        SBUtils.setLength(ref, MPILen);
                        FKeyMaterial[1] = ref[0];
                    }
                    SBUtils.sbMove(FBuffer, Index[0], FKeyMaterial[1], 0, MPILen);
                    Index[0] += MPILen;
                    Size[0] -= MPILen;
                    {
                        MPILen = SBPGPUtils.mpIntSize(FBuffer, Index[0], Size[0]);
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FKeyMaterial[2];
                        SBUtils.setLength(ref, MPILen);
                        FKeyMaterial[2] = ref[0];
                    }
                    SBUtils.sbMove(FBuffer, Index[0], FKeyMaterial[2], 0, MPILen);
                    Index[0] += MPILen;
                    Size[0] -= MPILen;
                    break;
                }
                case 0x11:
                {
                    {
                        MPILen = SBPGPUtils.mpIntSize(FBuffer, Index[0], Size[0]);
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FKeyMaterial[0];
                        SBUtils.setLength(ref, MPILen);
                        FKeyMaterial[0] = ref[0];
                    }
                    SBUtils.sbMove(FBuffer, Index[0], FKeyMaterial[0], 0, MPILen);
                    Index[0] += MPILen;
                    Size[0] -= MPILen;
                    {
                        MPILen = SBPGPUtils.mpIntSize(FBuffer, Index[0], Size[0]);
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FKeyMaterial[1];
                        SBUtils.setLength(ref, MPILen);
                        FKeyMaterial[1] = ref[0];
                    }
                    SBUtils.sbMove(FBuffer, Index[0], FKeyMaterial[1], 0, MPILen);
                    Index[0] += MPILen;
                    Size[0] -= MPILen;
                    {
                        MPILen = SBPGPUtils.mpIntSize(FBuffer, Index[0], Size[0]);
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FKeyMaterial[2];
                        SBUtils.setLength(ref, MPILen);
                        FKeyMaterial[2] = ref[0];
                    }
                    SBUtils.sbMove(FBuffer, Index[0], FKeyMaterial[2], 0, MPILen);
                    Index[0] += MPILen;
                    Size[0] -= MPILen;
                    {
                        MPILen = SBPGPUtils.mpIntSize(FBuffer, Index[0], Size[0]);
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FKeyMaterial[3];
                        SBUtils.setLength(ref, MPILen);
                        FKeyMaterial[3] = ref[0];
                    }
                    SBUtils.sbMove(FBuffer, Index[0], FKeyMaterial[3], 0, MPILen);
                    Index[0] += MPILen;
                    Size[0] -= MPILen;
                    break;
                }
                case 0x12:
                case 0x13:
                {
                    if (Size[0] < 1) {
                        throw new EElPGPInvalidPacketException("Invalid PGP packet");
                    }
                    MPILen = ((FBuffer[Index[0]]) & 0xFF);
                    // The OID length byte must be between 1 and 254 and must fit in the bytes
                    // after it; e.g. with Size 10, a length of 9 passes and a length of 10 throws.
                    if (MPILen == 0x00 || MPILen == 0xFF || MPILen > Size[0] - 1) {
                        throw new EElPGPInvalidPacketException("Invalid PGP packet");
                    }
                    MPILen = ((FBuffer[Index[0]]) & 0xFF);
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FCurveOID;
                        SBUtils.setLength(ref, MPILen);
                        FCurveOID = ref[0];
                    }
                    // The OID is copied from just after its length byte, and both counters then
                    // advance by the length plus one.
                    SBUtils.sbMove(FBuffer, Index[0] + 1, FCurveOID, 0, MPILen);
                    Index[0] += MPILen + 1;
                    Size[0] -= MPILen + 1;
                    {
                        MPILen = SBPGPUtils.mpIntSize(FBuffer, Index[0], Size[0]);
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] ref = holder;
                        ref[0] = FKeyMaterial[0];
                        SBUtils.setLength(ref, MPILen);
                        FKeyMaterial[0] = ref[0];
                    }
                    SBUtils.sbMove(FBuffer, Index[0], FKeyMaterial[0], 0, MPILen);
                    Index[0] += MPILen;
                    Size[0] -= MPILen;
                    // Algorithm 0x13 returns here; any bytes left over are then rejected by
                    // bodyLoaded's leftover check.
                    if ((FPublicKeyAlgorithm & 0xFF) != 0x12) {
                        return;
                    }
                    if (Size[0] < 4) {
                        throw new EElPGPInvalidPacketException("Invalid PGP packet");
                    }
                    // The trailer must start with 3 and then 1. Only its last two bytes are kept,
                    // as the KDF hash and KEK symmetric algorithm.
                    if ((FBuffer[Index[0] + 0] & 0xFF) != 3 || (FBuffer[Index[0] + 1] & 0xFF) != 1) {
                        throw new EElPGPInvalidPacketException("Invalid PGP packet");
                    }
                    FKDFHashAlgorithm = (byte)(((FBuffer[Index[0] + 2]) & 0xFF) & 0xFF);
                    FKEKSymmetricAlgorithm = (byte)(((FBuffer[Index[0] + 3]) & 0xFF) & 0xFF);
                    Index[0] += 4;
                    Size[0] -= 4;
                    break;
                }
                default: {
                    throw new EElPGPInvalidKeyException("Unknown Public Key algorithm");
                }
            } /* switch */
        } else {
            // Versions other than 2, 3 and 4 are rejected before any further byte is read.
            throw new EElPGPInvalidKeyException("Unknown PGP key version");
        }
    }

    /**
     * Direct slot access for indexes 0 to 5; any other index throws
     * ArrayIndexOutOfBoundsException. Like the named setters, it stores SBUtils.cloneArray of the
     * value.
     */
    public final void setKeyMaterial(int index, byte[] value) {
        FKeyMaterial[index] = SBUtils.cloneArray(value);
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public final byte[] getKeyMaterial(int index) {
        byte[] result = new byte[0];
        result = FKeyMaterial[index];
        return result;
    }

    /**
     * Allocates the six key-material slots that every accessor indexes into, marks the entity as
     * packet type 0x06 and sets the KDF/KEK defaults. FVersion stays 0, so savePublicKeyFields
     * writes nothing until setVersion is called.
     */
    public TElPGPPublicKeyEntity() {
        super();
        byte[][] keyMaterial = new byte[6][];
        system.fpc_initialize_array_dynarr(keyMaterial, 0);
        FKeyMaterial = keyMaterial;
        FPacketType = (byte)(0x06);
        FKDFHashAlgorithm = (byte)(0x08);
        FKEKSymmetricAlgorithm = (byte)(0x07);
        FCurveOID = SBUtils.emptyArray();
    }

    /**
     * Same setup as the no-argument constructor, but Subkey true selects packet type 0x0e instead
     * of 0x06.
     */
    public TElPGPPublicKeyEntity(boolean Subkey) {
        super();
        byte[][] keyMaterial = new byte[6][];
        system.fpc_initialize_array_dynarr(keyMaterial, 0);
        FKeyMaterial = keyMaterial;
        if (!Subkey) {
            FPacketType = (byte)(0x06);
        } else {
            FPacketType = (byte)(0x0e);
        }
        FKDFHashAlgorithm = (byte)(0x08);
        FKEKSymmetricAlgorithm = (byte)(0x07);
        FCurveOID = SBUtils.emptyArray();
    }

    /**
     * The loop starts at -1 and increments before each release, so it visits slots 0 to 5, all six
     * the constructors allocate, before handing over to the parent's Destroy.
     */
    public void Destroy() {
        int i = 0;
        i = 0-1;
        do {
            ++i;
            {
                byte[][] holder = new byte[1][];
                system.fpc_initialize_array_dynarr(holder, 0);
                byte[][] ref = holder;
                ref[0] = FKeyMaterial[i];
                SBUtils.releaseArray(ref);
                FKeyMaterial[i] = ref[0];
            }
        } while ((i<5));
        super.Destroy();
    }

    /**
     * super.assign runs before the type check, so for a source of another type the parent's part
     * is already copied when EElPGPInvalidTypeCastException is thrown.
     */
    public void assign(TObject Source) {
        int I = 0;
        super.assign(Source);
        if (!(Source instanceof TElPGPPublicKeyEntity)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }
        // Slots 0 to 5 are each cloned, so the two entities do not share key-material arrays.
        I = 0-1;
        do {
            ++I;
            FKeyMaterial[I] = SBUtils.cloneArray(((TElPGPPublicKeyEntity)Source).FKeyMaterial[I]);
        } while ((I<5));
        FVersion = ((TElPGPPublicKeyEntity)Source).FVersion;
        FExpires = ((TElPGPPublicKeyEntity)Source).FExpires;
        FPublicKeyAlgorithm = (byte)((((TElPGPPublicKeyEntity)Source).FPublicKeyAlgorithm) & 0xFF);
        // The Date object is shared by reference, while the curve OID and FBuffer are cloned;
        // FInternalBuffer is not copied.
        FTimestamp = ((TElPGPPublicKeyEntity)Source).FTimestamp;
        FOrigTimestamp = ((TElPGPPublicKeyEntity)Source).FOrigTimestamp;
        FCurveOID = SBUtils.cloneArray(((TElPGPPublicKeyEntity)Source).FCurveOID);
        FKDFHashAlgorithm = (byte)(((TElPGPPublicKeyEntity)Source).getKDFHashAlgorithm() & 0xFF);
        FKEKSymmetricAlgorithm = (byte)(((TElPGPPublicKeyEntity)Source).getKEKSymmetricAlgorithm() & 0xFF);
        FBuffer = SBUtils.cloneArray(((TElPGPPublicKeyEntity)Source).FBuffer);
    }

    /**
     * Delegates to Dest.assign(this), so the copy rules of assign apply, including its type check.
     */
    public void assignTo(TObject Dest) {
        if (!(Dest instanceof TElPGPPublicKeyEntity)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }
        ((TElPGPPublicKeyEntity)Dest).assign(this);
    }

    /**
     * Copies all fields through assign first, then derives the public packet type from the secret
     * one: 0x05 becomes 0x06 and 0x07 becomes 0x0e. Any other source type throws
     * EElPGPInvalidPacketTypeException after the fields have already been copied.
     */
    public final void assignFromSecret(TElPGPSecretKeyEntity Source) {
        assign(Source);
        if ((Source.FPacketType & 0xFF) != 0x05) {
            if ((Source.FPacketType & 0xFF) != 0x07) {
                throw new EElPGPInvalidPacketTypeException("Invalid PGP packet type");
            } else {
                FPacketType = (byte)(0x0e);
            }
        } else {
            FPacketType = (byte)(0x06);
        }
    }

    public Date getTimestamp() {
        Date result = null;
        result = FTimestamp;
        return result;
    }

    /**
     * Changes only FTimestamp; savePublicKeyFields uses it only while FOrigTimestamp is 0.
     */
    public void setTimestamp(Date value) {
        FTimestamp = value;
    }

    public int getExpires() {
        int result = 0;
        result = FExpires;
        return result;
    }

    /**
     * Only the low 16 bits reach the packet, and only for versions 2 and 3.
     */
    public void setExpires(int value) {
        FExpires = value;
    }

    /**
     * The masked value is narrowed back to a signed byte, so algorithm bytes of 0x80 or more come
     * back negative; mask with 0xFF before comparing them with the case values.
     */
    public byte getPublicKeyAlgorithm() {
        short result = 0;
        result = (short)(FPublicKeyAlgorithm & 0xFF);
        return (byte)result;
    }

    public void setPublicKeyAlgorithm(byte value) {
        FPublicKeyAlgorithm = (byte)((value) & 0xFF);
    }

    public int getVersion() {
        int result = 0;
        result = FVersion;
        return result;
    }

    /**
     * Decides which layout save writes: one for 2 or 3, another for 4, and nothing for any other
     * value.
     */
    public void setVersion(int value) {
        FVersion = value;
    }

    /**
     * Returns the stored array itself.
     */
    public byte[] getCurveOID() {
        byte[] result = new byte[0];
        result = FCurveOID;
        return result;
    }

    /**
     * Stores the caller's array without copying, unlike the key-material setters, so later changes
     * to that array show up in the next save.
     */
    public void setCurveOID(byte[] value) {
        FCurveOID = value;
    }

    public byte getKDFHashAlgorithm() {
        short result = 0;
        result = (short)(FKDFHashAlgorithm & 0xFF);
        return (byte)result;
    }

    /**
     * Reaches the packet only for algorithm 0x12, as the third trailer byte.
     */
    public void setKDFHashAlgorithm(byte value) {
        FKDFHashAlgorithm = (byte)((value) & 0xFF);
    }

    public byte getKEKSymmetricAlgorithm() {
        short result = 0;
        result = (short)(FKEKSymmetricAlgorithm & 0xFF);
        return (byte)result;
    }

    /**
     * Fourth trailer byte for algorithm 0x12; every other algorithm ignores it.
     */
    public void setKEKSymmetricAlgorithm(byte value) {
        FKEKSymmetricAlgorithm = (byte)((value) & 0xFF);
    }

    /**
     * Wraps a method binding resolved by FpcBaseProcVarType; invoke calls it with an empty
     * argument list and casts the result to this class.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public CreateProcVar(TMethod tm) {
            super(tm);
        }

        public CreateProcVar() {
            super();
        }

        public final TElPGPPublicKeyEntity invoke() {
            TElPGPPublicKeyEntity result = null;
            Object[] args = new Object[0];
            result = (TElPGPPublicKeyEntity)invokeObjectFunc(args);
            return result;
        }
    }

    /**
     * Ignores vmt and always builds this class through the no-argument constructor; create reaches
     * this method by its name.
     */
    public static TElPGPPublicKeyEntity create__fpcvirtualclassmethod__(Class vmt) {
        TElPGPPublicKeyEntity result = null;
        result = new TElPGPPublicKeyEntity();
        return result;
    }

    /**
     * Binds the method named create__fpcvirtualclassmethod__ with one Class parameter on vmt,
     * copies that binding into procVar with fpcDeepCopy and invokes it. The returned entity is
     * whatever that bound method builds.
     */
    public static TElPGPPublicKeyEntity create(Class vmt) {
        CreateProcVar procVar = new CreateProcVar();
        TElPGPPublicKeyEntity result = null;
        CreateProcVar methodVar = new CreateProcVar(vmt, "create__fpcvirtualclassmethod__", new Class[]{Class.class});
        methodVar.fpcDeepCopy(procVar);
        result = procVar.invoke();
        return result;
    }

    /**
     * Same wrapper for the Subkey variant; invoke boxes the flag as its single argument.
     */
    private static final class CreateSubkeyProcVar extends FpcBaseProcVarType {
        public CreateSubkeyProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public CreateSubkeyProcVar(TMethod tm) {
            super(tm);
        }

        public CreateSubkeyProcVar() {
            super();
        }

        public final TElPGPPublicKeyEntity invoke(boolean Subkey) {
            TElPGPPublicKeyEntity result = null;
            Object[] args = new Object[1];
            args[0] = Subkey; // boolean
            result = (TElPGPPublicKeyEntity)invokeObjectFunc(args);
            return result;
        }
    }

    /**
     * Ignores vmt; the flag picks the packet type through the Subkey constructor.
     */
    public static TElPGPPublicKeyEntity create__fpcvirtualclassmethod__(Class<? extends TElPGPPublicKeyEntity> vmt, boolean Subkey) {
        TElPGPPublicKeyEntity result = null;
        result = new TElPGPPublicKeyEntity(Subkey);
        return result;
    }

    /**
     * Resolves the two-parameter create__fpcvirtualclassmethod__ on vmt, copies the binding with
     * fpcDeepCopy and passes Subkey through invoke.
     */
    public static TElPGPPublicKeyEntity create(Class<? extends TElPGPPublicKeyEntity> vmt, boolean Subkey) {
        CreateSubkeyProcVar procVar = new CreateSubkeyProcVar();
        TElPGPPublicKeyEntity result = null;
        CreateSubkeyProcVar methodVar = new CreateSubkeyProcVar(vmt, "create__fpcvirtualclassmethod__", new Class[]{Class.class, boolean.class});
        methodVar.fpcDeepCopy(procVar);
        result = procVar.invoke(Subkey);
        return result;
    }
}
