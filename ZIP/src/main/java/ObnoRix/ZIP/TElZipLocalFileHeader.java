/*
 * Reads and writes a ZIP local file header: fixed fields, then a variable-length file name and
 * extra field. Loading runs in stages. load asks for 26 bytes, dataAvailable reads the name and
 * extra lengths from them and raises the byte count, and bodyLoaded decodes the whole spool once
 * it is full. During loading the spool starts at the version field, four bytes later than in the
 * layout save writes, which begins with the signature. FExtensions parses the extra field on load
 * and rebuilds it on save and getBodySize, so FExtensions, not FExtraField, decides what is
 * written.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 *
 * ZIP TElZipLocalFileHeader class
 */
public class TElZipLocalFileHeader extends TElZipEntity
{
    /**
     * Default "version needed to extract" for newly built headers; bodyLoaded overwrites it with
     * the stored value.
     */
    protected int FVersionToExtract = SBZipUtils.ZIP_VERSION_2_0;
    protected int FGeneralBitFlag;
    protected int FCompressionMethod;
    protected int FLastModFileTime;
    protected int FLastModFileDate;
    protected int FCRC32;
    protected int FCompressedSize;
    protected int FOriginalSize;
    protected byte[] FFileName;
    protected byte[] FExtraField;
    /**
     * Kept by the accessors and copied by assign, but never read from or written to the header
     * bytes.
     */
    protected long FDataOffset;
    /**
     * Created and owned by this header, with this header as its owner, and freed in Destroy.
     */
    protected TElZipEntityExtensions FExtensions;
    protected TElZipDataDescriptor FDataDescriptor;
    @Override
    public int getBodySize() { int result = 0;
         // Rebuilding the extra field here makes the size match what save will write, and it
         // discards any value given through setExtraField. Example: an 8-byte name and an empty
         // extra field give 30 + 8 + 0 = 38.
         FExtraField = FExtensions.save();
        result = (30 +(FFileName != null ? FFileName.length  : 0) +(FExtraField != null ? FExtraField.length  : 0)); return result;
    }
    public final boolean getDataDescriptorUsed() { boolean result = false;
         // True when the data-descriptor bit is set in the general flags, whatever the other bits
         // hold.
         if (0 == (SBZipUtils.ZIP_GENERAL_FLAG_DATA_DESCRIPTOR & FGeneralBitFlag)) result =  false;else result =  true; return result;
    }
    public final void setDataDescriptorUsed(boolean Value) {
         // Clears or sets only the data-descriptor bit and leaves the other flag bits unchanged.
         if (!Value) FGeneralBitFlag = FGeneralBitFlag & ( ~ SBZipUtils.ZIP_GENERAL_FLAG_DATA_DESCRIPTOR);else FGeneralBitFlag = FGeneralBitFlag | SBZipUtils.ZIP_GENERAL_FLAG_DATA_DESCRIPTOR;
    }
    @Override
    protected void bodyLoaded() {int FNSize = 0; int EFSize = 0;
         // Offsets here count from the spool start after the signature, so each field sits four
         // bytes earlier than in save.
         FVersionToExtract = SBZipUtils.bufferToUINT16(FInputSpool, 0);
         FGeneralBitFlag = SBZipUtils.bufferToUINT16(FInputSpool, 2);
         FCompressionMethod = SBZipUtils.bufferToUINT16(FInputSpool, 4);
         FLastModFileTime = SBZipUtils.bufferToUINT16(FInputSpool, 6);
         FLastModFileDate = SBZipUtils.bufferToUINT16(FInputSpool, 8);
         FCRC32 = SBZipUtils.bufferToUINT32(FInputSpool, 10);
         FCompressedSize = SBZipUtils.bufferToUINT32(FInputSpool, 14);
         FOriginalSize = SBZipUtils.bufferToUINT32(FInputSpool, 18);
         // The name starts at offset 26 and the extra field right after it. Example: FNSize 5 puts
         // the extra field at 31.
         FNSize = SBZipUtils.bufferToUINT16(FInputSpool, 22);
         EFSize = SBZipUtils.bufferToUINT16(FInputSpool, 24);
         // setLength takes the array by reference through a one-element holder
         byte[][] fileNameRef = new byte[][] { FFileName };
         SBUtils.setLength(fileNameRef, FNSize);
         FFileName = fileNameRef[0];
         SBUtils.sbMove(FInputSpool, 26, FFileName, 0, FNSize);
         byte[][] extraFieldRef = new byte[][] { FExtraField };
         SBUtils.setLength(extraFieldRef, EFSize);
         FExtraField = extraFieldRef[0];
         SBUtils.sbMove(FInputSpool, FNSize + 26, FExtraField, 0, EFSize);
         // The parsed extensions are what later save and getBodySize calls turn back into
         // FExtraField.
         FExtensions.loadFromBuffer(FExtraField, 0, EFSize);
         // The base notification runs only after every field has been decoded.
         super.bodyLoaded();
    }
    /**
     * Starts with empty name and extra arrays and no descriptor, so the length checks in save and
     * getBodySize see zero.
     */
    public TElZipLocalFileHeader() {
        super();
         byte[][] fileNameRef = new byte[][] { FFileName };
         SBUtils.setLength(fileNameRef, 0);
         FFileName = fileNameRef[0];
         byte[][] extraFieldRef = new byte[][] { FExtraField };
         SBUtils.setLength(extraFieldRef, 0);
         FExtraField = extraFieldRef[0];
         FDataOffset = 0;
         FDataDescriptor = null;
         FExtensions = new TElZipEntityExtensions();
         FExtensions.setOwner(this);
    }
    @Override
    public void Destroy() {
         // The descriptor is freed here even when it was handed in through setDataDescriptor, so
         // this header owns any object stored there.
         if (FDataDescriptor != null) {
             Object[] descriptorRef = new Object[] { FDataDescriptor };
             SBUtils.freeAndNil(descriptorRef);
             FDataDescriptor = (TElZipDataDescriptor) descriptorRef[0];
         }
         Object[] extensionsRef = new Object[] { FExtensions };
         SBUtils.freeAndNil(extensionsRef);
         FExtensions = (TElZipEntityExtensions) extensionsRef[0];
         byte[][] fileNameRef = new byte[][] { FFileName };
         byte[][] extraFieldRef = new byte[][] { FExtraField };
         SBUtils.releaseArrays(fileNameRef, extraFieldRef);
         FFileName = fileNameRef[0];
         FExtraField = extraFieldRef[0];
         super.Destroy();
    }
    @Override
    public void assign(TElZipEntity Source) {
        super.assign(Source);
         // super.assign has already run when a source of another type raises EElZipError.
         if (!(Source instanceof TElZipLocalFileHeader)) throw new EElZipError("Invalid type cast");
         FVersionToExtract = ((TElZipLocalFileHeader)Source).FVersionToExtract;
         FGeneralBitFlag = ((TElZipLocalFileHeader)Source).FGeneralBitFlag;
         FCompressionMethod = ((TElZipLocalFileHeader)Source).FCompressionMethod;
         FLastModFileTime = ((TElZipLocalFileHeader)Source).FLastModFileTime;
         FLastModFileDate = ((TElZipLocalFileHeader)Source).FLastModFileDate;
         FCRC32 = ((TElZipLocalFileHeader)Source).FCRC32;
         FCompressedSize = ((TElZipLocalFileHeader)Source).FCompressedSize;
         FOriginalSize = ((TElZipLocalFileHeader)Source).FOriginalSize;
         // The arrays are cloned so the two headers don't share byte buffers.
         FFileName = SBUtils.cloneArray(((TElZipLocalFileHeader)Source).FFileName);
         FExtraField = SBUtils.cloneArray(((TElZipLocalFileHeader)Source).FExtraField);
         FDataOffset = ((TElZipLocalFileHeader)Source).FDataOffset;
         // When the source has no descriptor, this header keeps whatever descriptor it already
         // holds.
         if (((TElZipLocalFileHeader)Source).FDataDescriptor != null) 
        {
            if (FDataDescriptor == null) FDataDescriptor = new TElZipDataDescriptor();
             FDataDescriptor.assign(((TElZipLocalFileHeader)Source).FDataDescriptor);
        }

         // Extensions are copied from the source's object, so the next save rebuilds the same
         // extra field.
         FExtensions.assign(((TElZipLocalFileHeader)Source).getExtensions());
    }
    @Override
    public void assignTo(TElZipEntity Dest) {
         // Copying is done by the destination's assign, so both directions use the same field
         // list.
         if (!(Dest instanceof TElZipLocalFileHeader)) throw new EElZipError("Invalid type cast");
         ((TElZipLocalFileHeader)Dest).assign(this);
    }
    @Override
    public void load(TObject UserData) {
        super.load(UserData);
         // 26 bytes cover every fixed field up to and including the extra-field length at offsets
         // 24–25.
         FBytesNeeded = 26;
    }
    @Override
    public void save(TObject UserData) {
         FExtraField = FExtensions.save();
         byte[][] spoolRef = new byte[][] { FInputSpool };
         // 30 bytes is the 4-byte signature plus the 26 fixed bytes. Example: a 10-byte name and a
         // 4-byte extra field give a 44-byte buffer.
         SBUtils.setLength(spoolRef, 30 +(FFileName != null ? FFileName.length  : 0) +(FExtraField != null ? FExtraField.length  : 0));
         SBZipUtils.uint32ToBuffer(spoolRef, 0, SBZipUtils.ZIP_SIGNATURE_LOCAL_FILE_HEADER);
         SBZipUtils.uint16ToBuffer(spoolRef, 4, FVersionToExtract);
         SBZipUtils.uint16ToBuffer(spoolRef, 6, FGeneralBitFlag);
         SBZipUtils.uint16ToBuffer(spoolRef, 8, FCompressionMethod);
         SBZipUtils.uint16ToBuffer(spoolRef, 10, FLastModFileTime);
         SBZipUtils.uint16ToBuffer(spoolRef, 12, FLastModFileDate);
         SBZipUtils.uint32ToBuffer(spoolRef, 14, FCRC32);
         SBZipUtils.uint32ToBuffer(spoolRef, 18, FCompressedSize);
         SBZipUtils.uint32ToBuffer(spoolRef, 22, FOriginalSize);
         // The length fields come from the arrays themselves, so they always match the bytes
         // copied below.
         SBZipUtils.uint16ToBuffer(spoolRef, 26,(FFileName != null ? FFileName.length  : 0));
         SBZipUtils.uint16ToBuffer(spoolRef, 28,(FExtraField != null ? FExtraField.length  : 0));
         FInputSpool = spoolRef[0];
         // Empty arrays are skipped, so a header with no name writes just the 30 fixed bytes.
         if ((FFileName != null ? FFileName.length  : 0) > 0) SBUtils.sbMove(FFileName, 0, FInputSpool, 30,(FFileName != null ? FFileName.length  : 0));
         if ((FExtraField != null ? FExtraField.length  : 0) > 0) SBUtils.sbMove(FExtraField, 0, FInputSpool, 30 +(FFileName != null ? FFileName.length  : 0),(FExtraField != null ? FExtraField.length  : 0));
         // The spool is written in one call and then emptied, so the serialized bytes don't stay
         // in memory.
         doWrite(FInputSpool, 0,(FInputSpool != null ? FInputSpool.length  : 0));
         byte[][] clearRef = new byte[][] { FInputSpool };
         SBUtils.setLength(clearRef, 0);
         FInputSpool = clearRef[0];
    }
    @Override
    public void dataAvailable() {
         super.dataAvailable();
         // The first time 26 bytes are ready, the target grows by the name and extra lengths.
         // Example: name 10 and extra 4 give 40. bodyLoaded then runs once the spool holds that
         // many bytes. When both lengths are zero the target stays 26, and bodyLoaded runs in the
         // same call.
         if (FBytesNeeded == FDataInSpool) {              
                     if (FBytesNeeded == 26) 
                    {
                         {int FNSize = 0; int EFSize = 0;
                             EFSize = SBZipUtils.bufferToUINT16(FInputSpool, 24);
                             FNSize = SBZipUtils.bufferToUINT16(FInputSpool, 22);
                             FBytesNeeded = FBytesNeeded + FNSize + EFSize;
                         }

                    }

                         if (FDataInSpool == FBytesNeeded) bodyLoaded();
         }

    }
    public int getVersionToExtract() { int result = 0;
         result = FVersionToExtract; return result;
    }
    public void setVersionToExtract(int Value) {
         FVersionToExtract = Value;
    }
    public int getGeneralBitFlag() { int result = 0;
         result = FGeneralBitFlag; return result;
    }
    public void setGeneralBitFlag(int Value) {
         FGeneralBitFlag = Value;
    }
    public TElZipDataDescriptor getDataDescriptor() { TElZipDataDescriptor result = null;
         result = FDataDescriptor; return result;
    }
    /**
     * The reference is stored as given and freed by Destroy, so the caller hands ownership to this
     * header.
     */
    public void setDataDescriptor(TElZipDataDescriptor Value) {
         FDataDescriptor = Value;
    }
    public int getCompressionMethod() { int result = 0;
         result = FCompressionMethod; return result;
    }
    public void setCompressionMethod(int Value) {
         FCompressionMethod = Value;
    }
    public int getLastModFileTime() { int result = 0;
         result = FLastModFileTime; return result;
    }
    public void setLastModFileTime(int Value) {
         FLastModFileTime = Value;
    }
    public int getLastModFileDate() { int result = 0;
         result = FLastModFileDate; return result;
    }
    public void setLastModFileDate(int Value) {
         FLastModFileDate = Value;
    }
    public int getCRC32() { int result = 0;
         result = FCRC32; return result;
    }
    public void setCRC32(int Value) {
         FCRC32 = Value;
    }
    public int getCompressedSize() { int result = 0;
         result = FCompressedSize; return result;
    }
    public void setCompressedSize(int Value) {
         FCompressedSize = Value;
    }
    public int getOriginalSize() { int result = 0;
         result = FOriginalSize; return result;
    }
    public void setOriginalSize(int Value) {
         FOriginalSize = Value;
    }
    /**
     * Returns the internal array itself, so changes to it change this header.
     */
    public byte[] getFileName() { byte[] result = new byte[0];
         result = FFileName; return result;
    }
    public void setFileName(byte[] Value) {
         FFileName = Value;
    }
    public byte[] getExtraField() { byte[] result = new byte[0];
         result = FExtraField; return result;
    }
    /**
     * The next save or getBodySize replaces this value with the extensions' own output.
     */
    public void setExtraField(byte[] Value) {
         FExtraField = Value;
    }
    /**
     * Only carried in memory; save never writes this value.
     */
    public long getDataOffset() { long result = 0;
         result = FDataOffset; return result;
    }
    public void setDataOffset(long Value) {
         FDataOffset = Value;
    }
    public TElZipEntityExtensions getExtensions() { TElZipEntityExtensions result = null;
         result = FExtensions; return result;
    }
}
