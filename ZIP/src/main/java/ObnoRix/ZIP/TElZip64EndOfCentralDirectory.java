/*
 * Reads and writes the ZIP64 end-of-central-directory record. It holds the entry counts, the
 * central directory size and offset, and the disk numbers, and a second layout adds compression,
 * encryption and hash fields. Reading is incremental: load asks for 8 bytes, dataAvailable reads
 * them as the record size and widens the request to the whole body, and once the spool holds it
 * bodyLoaded decodes the fields at fixed offsets, with FVersionToExtract choosing the layout. save
 * goes the other way: it builds signature, size and fields in FInputSpool, writes them with
 * doWrite and then empties the spool. assign and assignTo copy every field declared here, cloning
 * the two byte arrays.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElZip64EndOfCentralDirectory extends TElZipEntity
{
    /**
     * Selects the layout: 1 is the 44-byte fixed body, 2 is the 72-byte body with compression,
     * encryption and hash fields; save treats any value other than 2 like 1.
     */
    protected int FStructureVersion = 1;
    protected int FVersionMadeBy = SBZipUtils.ZIP_VERSION_4_5;
    protected int FVersionToExtract = SBZipUtils.ZIP_VERSION_4_5;
    protected int FDiskNumber = 0;
    protected int FCentralDirStartDisk = 0;
    protected long FEntriesOnDiskCount = 0L;
    protected long FEntriesCount = 0L;
    protected long FCentralDirSize = 0L;
    protected long FCentralDirOffset = 0L;
    protected int FCompressionMethod = SBZipUtils.ZIP_COMPRESSION_STORED;
    protected long FCompressedSize = 0L;
    protected long FOriginalSize = 0L;
    protected int FEncryptionAlgorithm = SBZipUtils.ZIP_ENCRYPTION_NONE;
    protected int FKeyLength = 0;
    protected int FEncryptionFlags = 0;
    protected int FHashAlgorithm = 0;
    /**
     * In layout 2 its length is written as the hash size field, which bodyLoaded uses to find
     * where the extensible data begins.
     */
    protected byte[] FHash = SBUtils.emptyArray();
    /**
     * Raw bytes following the fixed fields (and, in layout 2, the hash); they are kept and written
     * back unparsed.
     */
    protected byte[] FExtensibleData = SBUtils.emptyArray();

    /**
     * Returns the same total that save writes, counting the 4-byte signature and 8-byte size
     * field: 56 plus extensible data for layout 1, or 84 plus hash plus extensible data for layout
     * 2. For example, layout 2 with a 32-byte hash and no extensible data gives 84 + 32 = 116.
     */
    public int getBodySize() {
        int result = 0;
        byte[] ExtData = null;
        ExtData =   FExtensibleData;
        result = (ExtData != null ? ExtData.length : 0) + (FStructureVersion != 2 ? 56 : 84 + (FHash != null ? FHash.length : 0));
        return result;
    }

    /**
     * Expects FInputSpool to hold the 8-byte size at offset 0 followed by Size body bytes, which
     * dataAvailable ensures. Offsets here are therefore 8 more than body-relative ones, so layout
     * 1's fixed fields end at 52 and layout 2's at 80; super.bodyLoaded runs only after every
     * field is set.
     */
    protected void bodyLoaded() {
        byte[][] ExtData = new byte[1][];
        byte[][] Hash = new byte[1][];
        long Size = 0L;
        int HashSize = 0;
        Size = SBZipUtils.bufferToUINT64(  FInputSpool, 0);
        FVersionMadeBy = SBZipUtils.bufferToUINT16(  FInputSpool, 8);
        FVersionToExtract = SBZipUtils.bufferToUINT16(  FInputSpool, 10);
        FDiskNumber = SBZipUtils.bufferToUINT32(  FInputSpool, 12);
        FCentralDirStartDisk = SBZipUtils.bufferToUINT32(  FInputSpool, 16);
        FEntriesOnDiskCount = SBZipUtils.bufferToUINT64(  FInputSpool, 20);
        FEntriesCount = SBZipUtils.bufferToUINT64(  FInputSpool, 28);
        FCentralDirSize = SBZipUtils.bufferToUINT64(  FInputSpool, 36);
        FCentralDirOffset = SBZipUtils.bufferToUINT64(  FInputSpool, 44);
        // versions below 62 use the plain record; 62 and above carry the encryption fields
        if (FVersionToExtract < 62) {
            FStructureVersion = 1;
            // Anything past the 44 fixed bytes becomes extensible data; for example, Size 60
            // copies 16 bytes starting at offset 52.
            if (Long.compareUnsigned(Size, 44L) > 0) {
                ExtData[0] =   FExtensibleData;
                SBUtils.setLength(ExtData, (int)(Size - 44L));
                FExtensibleData = ExtData[0];
                SBUtils.sbMove(  FInputSpool, 52,   FExtensibleData, 0, (int) (Size   - 44L));
            }
        } else {
            FStructureVersion = 2;
            // Layout 2 needs 72 fixed body bytes, more than the 44-byte minimum that dataAvailable
            // checks, so shorter bodies are rejected here.
            if (Long.compareUnsigned(Size, 72L) < 0) throw new EElZipError("Invalid ZIP packet");
            FCompressionMethod = SBZipUtils.bufferToUINT16(  FInputSpool, 52);
            FCompressedSize = SBZipUtils.bufferToUINT64(  FInputSpool, 54);
            FOriginalSize = SBZipUtils.bufferToUINT64(  FInputSpool, 62);
            FEncryptionAlgorithm = SBZipUtils.bufferToUINT16(  FInputSpool, 70);
            FKeyLength = SBZipUtils.bufferToUINT16(  FInputSpool, 72);
            FEncryptionFlags = SBZipUtils.bufferToUINT16(  FInputSpool, 74);
            FHashAlgorithm = SBZipUtils.bufferToUINT16(  FInputSpool, 76);
            HashSize = SBZipUtils.bufferToUINT16(  FInputSpool, 78);
            // The hash must fit inside the body: Size 104 with HashSize 32 fills it exactly and
            // leaves no extensible data, while HashSize 40 throws.
            if (Long.compareUnsigned(72L + HashSize, Size) > 0) throw new EElZipError("Invalid ZIP packet");
            Hash[0] =   FHash;
            SBUtils.setLength(Hash, HashSize);
            FHash = Hash[0];
            SBUtils.sbMove(  FInputSpool, 80,   FHash, 0, HashSize);
            // Whatever follows the hash is kept as extensible data, taken from offset 80 +
            // HashSize.
            if (Long.compareUnsigned(72L + HashSize, Size) < 0) {
                ExtData[0] =   FExtensibleData;
                SBUtils.setLength(ExtData, (int)(Size - 72L - HashSize));
                FExtensibleData = ExtData[0];
                SBUtils.sbMove(  FInputSpool, 80 +   HashSize,   FExtensibleData, 0, (int) (Size   - 72L -   HashSize));
            }
        }
        super.bodyLoaded();
    }

    /**
     * Restores the same defaults as the field initializers: layout 1 with empty arrays, for which
     * save writes a 56-byte record with a size field of 44.
     */
    public TElZip64EndOfCentralDirectory() {
        FStructureVersion = 1;
        FVersionMadeBy = SBZipUtils.ZIP_VERSION_4_5;
        FVersionToExtract = SBZipUtils.ZIP_VERSION_4_5;
        FDiskNumber = 0;
        FCentralDirStartDisk = 0;
        FEntriesOnDiskCount = 0L;
        FEntriesCount = 0L;
        FCentralDirSize = 0L;
        FCentralDirOffset = 0L;
        FCompressionMethod = SBZipUtils.ZIP_COMPRESSION_STORED;
        FCompressedSize = 0L;
        FOriginalSize = 0L;
        FEncryptionAlgorithm = SBZipUtils.ZIP_ENCRYPTION_NONE;
        FKeyLength = 0;
        FEncryptionFlags = 0;
        FHashAlgorithm = 0;
        FHash = SBUtils.emptyArray();
        FExtensibleData = SBUtils.emptyArray();
    }

    /**
     * Releases both arrays through one-element holders so the fields receive whatever releaseArray
     * leaves, then hands off to the base class.
     */
    public void Destroy() {
        byte[][] HashRef = new byte[][] { FHash };
        SBUtils.releaseArray(HashRef);
        FHash = HashRef[0];
        byte[][] ExtDataRef = new byte[][] { FExtensibleData };
        SBUtils.releaseArray(ExtDataRef);
        FExtensibleData = ExtDataRef[0];
        super.Destroy();
    }

    /**
     * Base-class state is copied first by super.assign; FExtensibleData and FHash are cloned so
     * the two objects do not share arrays afterwards.
     */
    public void assign(TElZipEntity Source) {
        super.assign(Source);
        if (!(Source instanceof TElZip64EndOfCentralDirectory)) throw new EElZipError("Invalid type cast");
        FStructureVersion = ((TElZip64EndOfCentralDirectory) Source).FStructureVersion;
        FVersionMadeBy = ((TElZip64EndOfCentralDirectory) Source).FVersionMadeBy;
        FVersionToExtract = ((TElZip64EndOfCentralDirectory) Source).FVersionToExtract;
        FDiskNumber = ((TElZip64EndOfCentralDirectory) Source).FDiskNumber;
        FCentralDirStartDisk = ((TElZip64EndOfCentralDirectory) Source).FCentralDirStartDisk;
        FEntriesOnDiskCount = ((TElZip64EndOfCentralDirectory) Source).FEntriesOnDiskCount;
        FEntriesCount = ((TElZip64EndOfCentralDirectory) Source).FEntriesCount;
        FCentralDirSize = ((TElZip64EndOfCentralDirectory) Source).FCentralDirSize;
        FCentralDirOffset = ((TElZip64EndOfCentralDirectory) Source).FCentralDirOffset;
        FExtensibleData = SBUtils.cloneArray(((TElZip64EndOfCentralDirectory) Source).FExtensibleData);
        FCompressionMethod = ((TElZip64EndOfCentralDirectory) Source).FCompressionMethod;
        FCompressedSize = ((TElZip64EndOfCentralDirectory) Source).FCompressedSize;
        FOriginalSize = ((TElZip64EndOfCentralDirectory) Source).FOriginalSize;
        FEncryptionAlgorithm = ((TElZip64EndOfCentralDirectory) Source).FEncryptionAlgorithm;
        FKeyLength = ((TElZip64EndOfCentralDirectory) Source).FKeyLength;
        FEncryptionFlags = ((TElZip64EndOfCentralDirectory) Source).FEncryptionFlags;
        FHashAlgorithm = ((TElZip64EndOfCentralDirectory) Source).FHashAlgorithm;
        FHash = SBUtils.cloneArray(((TElZip64EndOfCentralDirectory) Source).FHash);
    }

    /**
     * Delegates to Dest.assign(this), so the copy rules are those of assign.
     */
    public void assignTo(TElZipEntity Dest) {
        if (!(Dest instanceof TElZip64EndOfCentralDirectory)) throw new EElZipError("Invalid type cast");
        ((TElZip64EndOfCentralDirectory) Dest).assign(this);
    }

    /**
     * Asks for only the 8-byte size field first, so dataAvailable can learn the body length before
     * requesting the rest.
     */
    public void load(TObject UserData) {
        super.load(UserData);
        super.FBytesNeeded = 8;
    }

    public void save(TObject UserData) {
        long TotalSize = 0L;
        byte[] ExtData = null;
        // The layout is chosen here from FStructureVersion, but bodyLoaded chooses it from
        // FVersionToExtract, so a saved record reads back with the same layout only when
        // FVersionToExtract is below 62 for layout 1 and 62 or more for layout 2.
        if (FStructureVersion != 2) {
            ExtData = FExtensibleData;
            TotalSize = 56 + (ExtData != null ? ExtData.length : 0);
        } else TotalSize = 84 + (FHash != null ? FHash.length : 0) + (FExtensibleData != null ? FExtensibleData.length : 0);
        // FInputSpool is reused as the output buffer through a one-element holder so setLength can
        // resize it; every byte up to TotalSize is then written below.
        byte[][] Spool = new byte[][] { FInputSpool };
        SBUtils.setLength(Spool, (int) TotalSize);
        SBZipUtils.uint32ToBuffer(Spool, 0, SBZipUtils.ZIP64_SIGNATURE_END_OF_CENTRAL_DIR);
        // The size field excludes the signature and itself, hence TotalSize - 12; this matches the
        // Size that bodyLoaded reads, for example 44 for a 56-byte layout 1 record with no
        // extensible data.
        SBZipUtils.uint64ToBuffer(Spool, 4, TotalSize - 12L);
        SBZipUtils.uint16ToBuffer(Spool, 12, FVersionMadeBy);
        SBZipUtils.uint16ToBuffer(Spool, 14, FVersionToExtract);
        SBZipUtils.uint32ToBuffer(Spool, 16, FDiskNumber);
        SBZipUtils.uint32ToBuffer(Spool, 20, FCentralDirStartDisk);
        SBZipUtils.uint64ToBuffer(Spool, 24, FEntriesOnDiskCount);
        SBZipUtils.uint64ToBuffer(Spool, 32, FEntriesCount);
        SBZipUtils.uint64ToBuffer(Spool, 40, FCentralDirSize);
        SBZipUtils.uint64ToBuffer(Spool, 48, FCentralDirOffset);
        if (FStructureVersion != 2) {
            SBUtils.sbMove(  FExtensibleData, 0,   Spool[0], 56, FExtensibleData != null ?  FExtensibleData.length : 0);
        } else {
            SBZipUtils.uint16ToBuffer(Spool, 56, FCompressionMethod);
            SBZipUtils.uint64ToBuffer(Spool, 58, FCompressedSize);
            SBZipUtils.uint64ToBuffer(Spool, 66, FOriginalSize);
            SBZipUtils.uint16ToBuffer(Spool, 74, FEncryptionAlgorithm);
            SBZipUtils.uint16ToBuffer(Spool, 76, FKeyLength);
            SBZipUtils.uint16ToBuffer(Spool, 78, FEncryptionFlags);
            SBZipUtils.uint16ToBuffer(Spool, 80, FHashAlgorithm);
            // The count written here is what bodyLoaded reads as HashSize to locate the extensible
            // data after the hash.
            SBZipUtils.uint16ToBuffer(Spool, 82, FHash != null ? FHash.length : 0);
            SBUtils.sbMove(  FHash, 0,   Spool[0], 84, FHash != null ?  FHash.length : 0);
            SBUtils.sbMove(  FExtensibleData, 0,   Spool[0], 84 + (FHash != null ?   FHash.length : 0), FExtensibleData != null ?  FExtensibleData.length : 0);
        }
        FInputSpool = Spool[0];
        // The whole buffer is written at once, and afterwards the spool is shrunk to zero length
        // so the record is not kept in memory between calls.
        doWrite(  FInputSpool, 0, FInputSpool != null ?   FInputSpool.length  : 0);
        Spool[0] = FInputSpool;
        SBUtils.setLength(Spool, 0);
        FInputSpool = Spool[0];
    }

    /**
     * Runs each time more input arrives; nothing is decoded until the spool holds exactly the
     * number of bytes currently requested.
     */
    public void dataAvailable() {
        long Size = 0L;
        super.dataAvailable();
        if (  FBytesNeeded ==   FDataInSpool) {
            // first 8 bytes hold the record size; extend the request to the whole body
            if ( FBytesNeeded == 8) {
                Size = SBZipUtils.bufferToUINT64(  FInputSpool, 0);
                // The signed comparison rejects any size with the top bit set, because it reads as
                // negative. The 65536 cap keeps 8 + Size within int range for the cast below.
                if (Size <   44 || Size > 65536L) throw new EElZipError("Invalid ZIP packet");
                FBytesNeeded = (int) (  FBytesNeeded + Size);
            }
            // Right after the size is read the spool holds only 8 bytes against the widened
            // request, so this waits for later calls and fires once all 8 + Size bytes are
            // present.
            if (  FDataInSpool ==   FBytesNeeded) bodyLoaded();
        }
    }

    /**
     * After a load this is 1 or 2, as set by bodyLoaded from FVersionToExtract; setting it changes
     * only which layout save writes.
     */
    public int getStructureVersion() {
        int result = 0;
        result = FStructureVersion;
        return result;
    }

    public void setStructureVersion(int value) {
        FStructureVersion = value;
    }

    public int getVersionMadeBy() {
        int result = 0;
        result = FVersionMadeBy;
        return result;
    }

    public void setVersionMadeBy(int value) {
        FVersionMadeBy = value;
    }

    public int getVersionToExtract() {
        int result = 0;
        result = FVersionToExtract;
        return result;
    }

    public void setVersionToExtract(int value) {
        FVersionToExtract = value;
    }

    public int getDiskNumber() {
        int result = 0;
        result = FDiskNumber;
        return result;
    }

    public void setDiskNumber(int value) {
        FDiskNumber = value;
    }

    public int getCentralDirStartDisk() {
        int result = 0;
        result = FCentralDirStartDisk;
        return result;
    }

    public void setCentralDirStartDisk(int value) {
        FCentralDirStartDisk = value;
    }

    public long getEntriesOnDiskCount() {
        long result = 0L;
        result = FEntriesOnDiskCount;
        return result;
    }

    public void setEntriesOnDiskCount(long value) {
        FEntriesOnDiskCount = value;
    }

    public long getEntriesCount() {
        long result = 0L;
        result = FEntriesCount;
        return result;
    }

    public void setEntriesCount(long value) {
        FEntriesCount = value;
    }

    public long getCentralDirSize() {
        long result = 0L;
        result = FCentralDirSize;
        return result;
    }

    public void setCentralDirSize(long value) {
        FCentralDirSize = value;
    }

    public long getCentralDirOffset() {
        long result = 0L;
        result = FCentralDirOffset;
        return result;
    }

    public void setCentralDirOffset(long value) {
        FCentralDirOffset = value;
    }

    /**
     * Returns the stored array itself rather than a copy, so changes by the caller alter what save
     * writes; setExtensibleData likewise keeps the caller's array.
     */
    public byte[] getExtensibleData() {
        byte[] result = new byte[0];
        result = FExtensibleData;
        return result;
    }

    public void setExtensibleData(byte[] value) {
        FExtensibleData = value;
    }

    public int getCompressionMethod() {
        int result = 0;
        result = FCompressionMethod;
        return result;
    }

    public void setCompressionMethod(int value) {
        FCompressionMethod = value;
    }

    public long getCompressedSize() {
        long result = 0L;
        result = FCompressedSize;
        return result;
    }

    public void setCompressedSize(long value) {
        FCompressedSize = value;
    }

    public long getOriginalSize() {
        long result = 0L;
        result = FOriginalSize;
        return result;
    }

    public void setOriginalSize(long value) {
        FOriginalSize = value;
    }

    public int getEncryptionAlgorithm() {
        int result = 0;
        result = FEncryptionAlgorithm;
        return result;
    }

    public void setEncryptionAlgorithm(int value) {
        FEncryptionAlgorithm = value;
    }

    public int getKeyLength() {
        int result = 0;
        result = FKeyLength;
        return result;
    }

    public void setKeyLength(int value) {
        FKeyLength = value;
    }

    public int getEncryptionFlags() {
        int result = 0;
        result = FEncryptionFlags;
        return result;
    }

    public void setEncryptionFlags(int value) {
        FEncryptionFlags = value;
    }

    public int getHashAlgortihm() {
        int result = 0;
        result = FHashAlgorithm;
        return result;
    }

    public void setHashAlgortihm(int value) {
        FHashAlgorithm = value;
    }

    /**
     * Returns the stored array itself, and setHash keeps the caller's array, so the hash written
     * by save reflects any later changes to it.
     */
    public byte[] getHash() {
        byte[] result = new byte[0];
        result = FHash;
        return result;
    }

    public void setHash(byte[] value) {
        FHash = value;
    }
}
