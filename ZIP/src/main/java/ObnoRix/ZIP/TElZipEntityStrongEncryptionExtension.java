/*
 * Models a strong-encryption extension: format, algorithm ID, key length, flags and an optional
 * list of recipient hashes with their hash algorithm. The body is 2-byte format, algorithm, key
 * length and flags, then a 4-byte recipient count. If the count is non-zero, these are followed by
 * a 2-byte hash algorithm ID, a 2-byte hash size and the hashes. getHashSize maps FHashAlgorithmID
 * to a byte length, setRecipientHashes sizes every stored hash to that length, and getBodySize and
 * saveToBuffer rely on it. The recipient count must be set before hashes are stored, since
 * out-of-range indexes are ignored.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public class TElZipEntityStrongEncryptionExtension extends TElZipEntityExtension {

    protected int FFormat;
    protected int FAlgorithmID;
    protected int FKeyLength;
    protected int FFlags;
    protected int FHashAlgorithmID;
    /**
     * One entry per recipient; its length is the list's recipient count.
     */
    protected byte[][] FRecipientHashes;

    public int getBodySize() {
        int result = 0;
        result = 12;
        // computing required body size
        if (getRecipientCount() > 0) {
            // 12 fixed bytes, plus 4 for hash algorithm and size, plus one hash per recipient; for
            // example, 3 recipients with 20-byte hashes give 12 + 4 + 60 = 76.
            result = result + (4 + (getHashSize() * getRecipientCount()));
        }
        return result;
    }

    public final int getHashSize() {
        int result = 0;
        // 32772 is the only ID with a known length (20); any other ID yields 0, so stored hashes
        // become empty and the body with recipients is 16 bytes.
        switch (FHashAlgorithmID) {
            case 32772:
                result = 20;  
                break;
            default:
                result = 0;  
        }      
        return result;
    }

    public final int getRecipientCount() {
        int result = 0;
        result = FRecipientHashes != null ? FRecipientHashes.length : 0;  
        return result;
    }

    public final void setRecipientCount(int Value) {
        byte[][][] recipientsBox = new byte[1][][];
        system.fpc_initialize_array_dynarr(recipientsBox, 0);
        byte[][][] recipientsRef = recipientsBox;
        recipientsRef[0] = FRecipientHashes;
        // The one-element array lets setLength replace the list, which is then written back to the
        // field.
        SBUtils.setLength(recipientsRef, Value);
        FRecipientHashes = recipientsRef[0];
    }

    public final byte[] getRecipientHashes(int Index) {
        byte[] result = new byte[0];
        // An out-of-range index returns an empty array instead of throwing; otherwise the stored
        // array itself is returned.
        if ((Index < 0) || ((FRecipientHashes != null ? FRecipientHashes.length : 0) <= Index)) {
            result = SBUtils.emptyArray();
            return result;
        }
        result  = FRecipientHashes[Index];  
        return result;
    }

    public final void setRecipientHashes(int Index, byte[] Value) {
        if ((Index < 0) || ((FRecipientHashes != null ? FRecipientHashes.length : 0) <= Index)) {
            return;
        }
        FRecipientHashes[Index] = SBUtils.cloneArray((Value));
        byte[][] hashBox = new byte[1][];
        system.fpc_initialize_array_dynarr(hashBox, 0);
        byte[][] hashRef = hashBox;
        hashRef[0] = FRecipientHashes[Index];
        // The cloned value is cut or lengthened to getHashSize; for example, a 32-byte value
        // stored under 32772 keeps its first 20 bytes.
        SBUtils.setLength(hashRef, getHashSize());
        FRecipientHashes[Index] = hashRef[0];
    }

    public final void setAlgorithmID(int Value) {
        FAlgorithmID = Value;
    }

    public final void setHashAlgorithmID(int Value) {
    }

    public TElZipEntityStrongEncryptionExtension() {
        super();
        FExtensionType = SBZipUtils.ZIP_EXTENSION_STRONG_ENCRYPTION;
        // Format 2 is the only format loadFromBuffer accepts.
        FHashAlgorithmID = 32772;
        FFormat = 2;
        byte[][][] recipientsBox = new byte[1][][];
        system.fpc_initialize_array_dynarr(recipientsBox, 0);
        byte[][][] recipientsRef = recipientsBox;
        recipientsRef[0] = FRecipientHashes;
        SBUtils.setLength(recipientsRef, 0);
        FRecipientHashes = recipientsRef[0];
    }

    public void Destroy() {
        int i = 0;
        int stop = 0;
        // Releases each hash before emptying the list.
        for (i = 0, stop = (FRecipientHashes != null ? FRecipientHashes.length : 0) - 1; i <= stop; i++) {
            byte[][] hashBox = new byte[1][];
            system.fpc_initialize_array_dynarr(hashBox, 0);
            byte[][] hashRef = hashBox;
            hashRef[0] = FRecipientHashes[i];
            SBUtils.releaseArray(hashRef);
            FRecipientHashes[i] = hashRef[0];
        }
        byte[][][] recipientsBox = new byte[1][][];
        system.fpc_initialize_array_dynarr(recipientsBox, 0);
        byte[][][] recipientsRef = recipientsBox;
        recipientsRef[0] = FRecipientHashes;
        SBUtils.setLength(recipientsRef, 0);
        FRecipientHashes = recipientsRef[0];
        super.Destroy();
    }

    public void assign(TElZipEntityExtension Source) {
        int i = 0;
        int stop = 0;
        super.assign(Source);
        if (!(Source instanceof TElZipEntityStrongEncryptionExtension)) {
            throw new EElZipError("Invalid type cast");
        }
        FFormat = ((TElZipEntityStrongEncryptionExtension) (Source)).getFormat();
        FAlgorithmID = ((TElZipEntityStrongEncryptionExtension) (Source)).getAlgorithmID();
        FKeyLength = ((TElZipEntityStrongEncryptionExtension) (Source)).getKeyLength();
        FFlags = ((TElZipEntityStrongEncryptionExtension) (Source)).getFlags();
        FHashAlgorithmID = ((TElZipEntityStrongEncryptionExtension) (Source)).getHashAlgorithmID();
        // The count is set first because setRecipientHashes ignores indexes beyond it.
        // FHashAlgorithmID is copied above, so each hash is sized by the source's hash length.
        setRecipientCount(((TElZipEntityStrongEncryptionExtension) (Source)).getRecipientCount());
        for (i = 0, stop = getRecipientCount() - 1; i <= stop; i++) {
            setRecipientHashes(i, ((TElZipEntityStrongEncryptionExtension) (Source)).getRecipientHashes(i));
        }
    }

    public void loadFromBuffer(byte[] Buffer, int Index, int Size) {
        byte[] HashBuf = new byte[0];
        int i = 0;
        int stop = 0;
        long SizeNeeded = 0;
        int HSize = 0;
        int Count = 0;
        // 12 is the fixed part: four 2-byte fields and the 4-byte count.
        if (Size < 12) {
            throw new EElZipError("Extensions parsing error");
        }
        FFormat = SBZipUtils.bufferToUINT16(Buffer, Index);
        if (FFormat != 2) {
            throw new EElZipError("Extensions parsing error");
        }
        FAlgorithmID = SBZipUtils.bufferToUINT16(Buffer, Index + 2);
        FKeyLength = SBZipUtils.bufferToUINT16(Buffer, Index + 4);
        FFlags = SBZipUtils.bufferToUINT16(Buffer, Index + 6);
        Count = SBZipUtils.bufferToUINT32(Buffer, Index + 8);
        // With no recipients the body must be exactly 12 bytes, and FHashAlgorithmID keeps its
        // previous value.
        if (Count == 0) {
            if (Size != 12) {
                throw new EElZipError("Extensions parsing error");
            }
            setRecipientCount(0);
            return;
        }
        if (Size < 16) {
            throw new EElZipError("Extensions parsing error");
        }
        HSize = SBZipUtils.bufferToUINT16(Buffer, Index + 14);
        // Computed in long with Count read as unsigned, so a large count cannot overflow; for
        // example, Count 2 and HSize 20 need exactly 56 bytes.
        SizeNeeded = 16L + ((Count & 0xFFFFFFFFL) * HSize);
        // A zero hash size or any mismatch between stated and actual length is rejected, so
        // trailing bytes are not allowed.
        if ((HSize == 0) || (SizeNeeded != Size)) {
            throw new EElZipError("Extensions parsing error");
        }
        setRecipientCount(Count);
        // The hash algorithm is set before the loop, so setRecipientHashes sizes each hash by
        // getHashSize for this ID, not by HSize.
        FHashAlgorithmID = SBZipUtils.bufferToUINT16(Buffer, Index + 12);
        HSize = SBZipUtils.bufferToUINT16(Buffer, Index + 14);
        for (i = 0, stop = getRecipientCount() - 1; i <= stop; i++) {
            byte[][] hashBox = new byte[1][];
            system.fpc_initialize_array_dynarr(hashBox, 0);
            byte[][] hashRef = hashBox;
            hashRef[0] = HashBuf;
            SBUtils.setLength(hashRef, HSize);
            HashBuf = hashRef[0];
            // Hash i starts at Index + 16 + i × HSize, right after the 16-byte header.
            SBUtils.sbMove(Buffer, Index + 16 + (i * HSize), HashBuf, 0, HSize);
            setRecipientHashes(i, HashBuf);
        }
    }

    public boolean saveToBuffer(byte[][] Buffer, int Index, int[] Size) {
        boolean result = false;
        int SizeNeeded = 0;
        int HSize = 0;
        int i = 0;
        int stop = 0;
        SizeNeeded = getBodySize();
        // When space is short, Size[0] reports the bytes needed; on success it is left as passed
        // in.
        if (Size[0] < SizeNeeded) {
            result = false;
            Size[0] = SizeNeeded;
            return result;
        }
        byte[][] formatBox = new byte[1][];
        system.fpc_initialize_array_dynarr(formatBox, 0);
        byte[][] formatRef = formatBox;
        // Each one-element array lets the writer replace the buffer, and the result is written
        // back to Buffer[0].
        formatRef[0] = Buffer[0];
        SBZipUtils.uint16ToBuffer(formatRef, Index, FFormat);
        Buffer[0] = formatRef[0];
        byte[][] algorithmBox = new byte[1][];
        system.fpc_initialize_array_dynarr(algorithmBox, 0);
        byte[][] algorithmRef = algorithmBox;
        algorithmRef[0] = Buffer[0];
        SBZipUtils.uint16ToBuffer(algorithmRef, Index + 2, FAlgorithmID);
        Buffer[0] = algorithmRef[0];
        byte[][] keyLengthBox = new byte[1][];
        system.fpc_initialize_array_dynarr(keyLengthBox, 0);
        byte[][] keyLengthRef = keyLengthBox;
        keyLengthRef[0] = Buffer[0];
        SBZipUtils.uint16ToBuffer(keyLengthRef, Index + 4, FKeyLength);
        Buffer[0] = keyLengthRef[0];
        byte[][] flagsBox = new byte[1][];
        system.fpc_initialize_array_dynarr(flagsBox, 0);
        byte[][] flagsRef = flagsBox;
        flagsRef[0] = Buffer[0];
        SBZipUtils.uint16ToBuffer(flagsRef, Index + 6, FFlags);
        Buffer[0] = flagsRef[0];
        HSize = getHashSize();
        byte[][] countBox = new byte[1][];
        system.fpc_initialize_array_dynarr(countBox, 0);
        byte[][] countRef = countBox;
        countRef[0] = Buffer[0];
        // The count is always written; the hash algorithm and size follow only when there are
        // recipients, matching getBodySize.
        SBZipUtils.uint32ToBuffer(countRef, Index + 8, getRecipientCount());
        Buffer[0] = countRef[0];
        if (getRecipientCount() > 0) {
            byte[][] hashAlgorithmBox = new byte[1][];
            system.fpc_initialize_array_dynarr(hashAlgorithmBox, 0);
            byte[][] hashAlgorithmRef = hashAlgorithmBox;
            hashAlgorithmRef[0] = Buffer[0];
            SBZipUtils.uint16ToBuffer(hashAlgorithmRef, Index + 12, FHashAlgorithmID);
            Buffer[0] = hashAlgorithmRef[0];
            byte[][] hashSizeBox = new byte[1][];
            system.fpc_initialize_array_dynarr(hashSizeBox, 0);
            byte[][] hashSizeRef = hashSizeBox;
            hashSizeRef[0] = Buffer[0];
            SBZipUtils.uint16ToBuffer(hashSizeRef, Index + 14, HSize);
            Buffer[0] = hashSizeRef[0];
            for (i = 0, stop = getRecipientCount() - 1; i <= stop; i++) {
                // Copies HSize bytes from each hash, relying on setRecipientHashes having sized it
                // to getHashSize.
                SBUtils.sbMove(getRecipientHashes(i), 0, Buffer[0], Index + 16 + (i * HSize), HSize);
            }
        }
        result = true;
        return result;
    }

    public int getFormat() {
        int result = 0;
        result = FFormat;
        return result;
    }

    public void setFormat(int value) {
        FFormat = value;
    }

    public int getAlgorithmID() {
        int result = 0;
        result = FAlgorithmID;
        return result;
    }

    public int getKeyLength() {
        int result = 0;
        result = FKeyLength;
        return result;
    }

    public void setKeyLength(int value) {
        FKeyLength = value;
    }

    public int getFlags() {
        int result = 0;
        result = FFlags;
        return result;
    }

    public void setFlags(int value) {
        FFlags = value;
    }

    public int getHashAlgorithmID() {
        int result = 0;
        result = FHashAlgorithmID;
        return result;
    }

}
