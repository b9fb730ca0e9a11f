/*
 * Reads, creates and updates a compound file. A compound file is a sector-based container inside a
 * TElStream made of a header, FAT and mini FAT allocation tables, a DIFAT that lists the FAT's own
 * sectors, and a directory of storage and stream entries. open validates the header, rebuilds the
 * FAT sector list from the header's DIFAT slots and any DIFAT sector chain, then loads the mini
 * FAT, the directory, the mini stream and the directory tree into FEntries, indexed by SID. The
 * allocation methods edit the FAT or mini FAT in place and grow FStream, calling allocateFATSector
 * when the FAT has no free entry left. flush pushes open streams, changed directory records and
 * header counts to FStream, and close flushes and then drops all state, so open or createNew must
 * come before any other call.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBLicenseType;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * State is only meaningful between a successful open or createNew and the next close; every sector
 * position is computed from FStreamOffset and FSectorSize, so those two must be set before any
 * table stream is used.
 */
public class TElCompoundFileStorage extends TObject 
{    
    /**
     * Backing stream of the container; header, DIFAT and data sectors are read and written here at
     * absolute positions.
     */
    protected TElStream FStream;
    /**
     * Position in FStream where the compound file begins, taken from the stream's position when
     * open or createNew runs. Sector n lies at FStreamOffset + (n + 1) * FSectorSize because the
     * first sector-sized slot holds the header; with offset 0 and 512-byte sectors, sector 5
     * starts at 3072.
     */
    protected long FStreamOffset;
    /**
     * When true, close frees FStream; otherwise close only drops the reference.
     */
    protected boolean FOwnStream;
    /**
     * Set from open's ReadOnly argument. The allocation and free methods throw while it is true
     * and flush writes nothing, which open uses to keep a failed open from writing back.
     */
    protected boolean FIsReadOnly;
    /**
     * Tells flush that FHeader differs from the header on disk; allocateFATSector sets it after
     * growing the FAT, and flush clears it after writeHeader.
     */
    protected boolean FHeaderChanged;
    protected TSBCompoundFileHeader FHeader = new TSBCompoundFileHeader();
    /**
     * Set to 1 << SectorShift: 512 for version 3 files created here, 4096 for version 4; open
     * accepts shifts 9 to 12, that is 512 to 4096 bytes.
     */
    protected int FSectorSize;
    /**
     * Set to 1 << MiniSectorShift: 64 bytes for files created here; open accepts values from 64 up
     * to FSectorSize.
     */
    protected int FMiniSectorSize;
    /**
     * Copied from the header's MiniStreamCutoffSize; createNew sets it to 4096.
     */
    protected int FMiniSectorCutoffSize;
    /**
     * Sector number of the last DIFAT sector in the chain, or ENDOFCHAIN while the header's own
     * slots list every FAT sector; allocateFATSector adds the next FAT sector number after it.
     */
    protected int FDIFSectorLast;
    /**
     * FAT index where allocateSectors starts its scan for free entries; it moves to each sector
     * handed out, freeSectors lowers it to the lowest freed sector, and close resets it to 0.
     */
    protected int FFirstFreeSector;
    /**
     * Virtual streams opened on this storage; flush flushes each one and close detaches and frees
     * each one.
     */
    protected ArrayList FStreamList = new ArrayList();
    /**
     * FAT viewed as a table stream over the sectors that the DIFAT lists; entry n is at byte n *
     * 4.
     */
    protected TElCompoundFileTableStream FFATStream;
    /**
     * Mini FAT viewed as a table stream over the chain that starts at the header's
     * FirstMiniFATSector; its entries index mini sectors.
     */
    protected TElCompoundFileTableStream FMiniFATStream;
    /**
     * Directory records of 128 bytes each; the record for SID n starts at byte n * 128.
     */
    protected TElCompoundFileDirectoryStream FDirectoryStream;
    /**
     * Stream of small-stream data whose first sector and size are kept in the root entry; flush
     * copies any change back into the root's directory record.
     */
    protected TElCompoundFileVirtualStream FMiniStream;
    /**
     * Entry for SID 0; open and createNew give it SentinelNode links and register it in FEntries.
     */
    protected TElCompoundFileStorageEntry FRootEntry;
    /**
     * Directory entries indexed by SID, where a null slot marks an unused SID; setEntry grows the
     * array and getNewSID finds the lowest free slot.
     */
    protected TElCompoundFileCustomEntry FEntries[];
    
    /**
     * Returns the header's major version read as an unsigned 16-bit value: 3 or 4 for any file
     * that open accepts or createNew writes.
     */
    public final int getFileVersion() 
    {
        int result = 0;
        result = FHeader.MajorVersion & 0xffff;
        return result;
    }
    
    /**
     * Reads CFB_HEADER_SIZE bytes at FStreamOffset and parses them into FHeader. FStream and
     * FStreamOffset must already be set, as open does before calling it.
     */
    protected final void readHeader()
    {
        byte Buf[] = new byte[0];
        try
        {
            FStream.setPosition(FStreamOffset);
            // The one-element array lets setLength replace the buffer; the new array is copied
            // back into Buf afterwards.
            byte[][] BufRef = new byte[][] { Buf };
            SBUtils.setLength(BufRef, SBCompoundFileBase.CFB_HEADER_SIZE);
            Buf = BufRef[0];
            int read = FStream.read(Buf, 0, Buf != null ? Buf.length : 0);
            // A short read throws a read error, so a partial header is never parsed.
            if ((Buf != null ? Buf.length : 0) != read)
                throw new EElCompoundFileReadError(SBCompoundFileBase.SB_CFB_ERROR_HEADER_READ_FAILED, "Failed to read header");
            SBCompoundFileBase.getCompoundFileHeaderFromByteArray(Buf, 0, FHeader);
        }
        finally
        {
            // The finally block releases the buffer even when the read or the parse throws.
            byte[][] BufRef = new byte[][] { Buf };
            SBUtils.releaseArray(BufRef);
            Buf = BufRef[0];
        }
    }
    
    /**
     * Serializes FHeader into a header-sized buffer and writes it at FStreamOffset, over the first
     * sector-sized slot of the file. Callers clear FHeaderChanged after it returns.
     */
    protected final void writeHeader()
    {
        byte Buf[] = new byte[0];
        try
        {
            FStream.setPosition(FStreamOffset);
            byte[][] BufRef = new byte[][] { Buf };
            SBUtils.setLength(BufRef, SBCompoundFileBase.CFB_HEADER_SIZE);
            // The buffer must be sized before the header is serialized into it.
            SBCompoundFileBase.getByteArrayFromCompoundFileHeader(FHeader, BufRef, 0);
            Buf = BufRef[0];
            try
            {
                FStream.write(Buf, 0, Buf != null ? Buf.length : 0);
            }
            catch (Exception ex)
            {
                // When defaultExceptionHandler returns false, the failure is reported as a header
                // write error; otherwise the original exception is rethrown unchanged. The other
                // raw FStream writes in this class use the same pattern.
                if (!SBUtils.defaultExceptionHandler(ex))
                    throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_HEADER_WRITE_FAILED, "Failed to write header");
                throw ex;
            }
        }
        finally
        {
            byte[][] BufRef = new byte[][] { Buf };
            SBUtils.releaseArray(BufRef);
            Buf = BufRef[0];
        }
    }
    
    /**
     * Recursively loads the directory subtree at SID into ParentStorage. Each record is read from
     * SID * 128 in the directory stream, wrapped as a storage or stream entry, added to the parent
     * and registered in FEntries, and then its left and right siblings are visited under the same
     * parent. Storage entries also descend into their own child subtree with themselves as parent.
     * A SID of NOSTREAM ends a branch.
     */
    protected final void readSiblings(TElCompoundFileStorageEntry ParentStorage, int SID)
    {
        TSBCompoundFileDirectoryEntry DirEntry = new TSBCompoundFileDirectoryEntry();
        TElCompoundFileCustomEntry ChildEntry = null;
        
        if (SID != SBCompoundFileBase.NOSTREAM)
        {
            // unsigned comparison: SID must not exceed 0xFFFFFFFA
            if ((SID ^ 0x80000000) > 2147483642)
                throw new EElCompoundFileStructureError(SBCompoundFileBase.SB_CFB_ERROR_SID_EXCEEDS_MAX, "SID exceeds maximum limits (%d)", SID);
            ((TElStream)FDirectoryStream).setPosition(((long) SID << 7) & 0xffffffffL);
            DirEntry.initialize();
            // A short read means the directory stream ends before this SID's record.
            if (128 != FDirectoryStream.read(DirEntry))
                throw new EElCompoundFileReadError(SBCompoundFileBase.SB_CFB_ERROR_DIRECTORY_ENTRY_READ_FAILED, "Failed to read directory entry (%d)", SID);
            if ((DirEntry.ObjectType & 0xff) == SBCompoundFileBase.STGTY_STORAGE)
            {
                ChildEntry = new TElCompoundFileStorageEntry(this);
                ChildEntry.init(SID, DirEntry);
                ParentStorage.addChild(ChildEntry);
                // The entry is registered before any recursion, so a tree that reaches the same
                // SID again fails in setEntry with "SID already in use" instead of recursing
                // without end.
                setEntry(SID, ChildEntry);
                // A storage's child SID is the root of its own subtree of entries, which are
                // attached to this new storage.
                readSiblings((TElCompoundFileStorageEntry) ChildEntry, DirEntry.ChildID);
            }
            else
                if ((DirEntry.ObjectType & 0xff) == SBCompoundFileBase.STGTY_STREAM)
                {
                    ChildEntry = new TElCompoundFileStreamEntry(this);
                    ChildEntry.init(SID, DirEntry);
                    ParentStorage.addChild(ChildEntry);
                    setEntry(SID, ChildEntry);
                }
                else
                    throw new EElCompoundFileStructureError(SBCompoundFileBase.SB_CFB_ERROR_INVALID_OBJECT_TYPE_FOR_DIRECTORY_ENTRY, "Invalid object type for the directory entry (%d)", SID);
            // Left and right links join entries of the same storage, so both sibling subtrees are
            // added to ParentStorage and not to ChildEntry.
            readSiblings(ParentStorage, DirEntry.LeftSiblingID);
            readSiblings(ParentStorage, DirEntry.RightSiblingID);
        }
    }
    
    /**
     * Returns the lowest SID whose FEntries slot is null, or the array length when every slot is
     * used. Slots [root, A, null, B] give 2, and [root, A] gives 2 as well, which setEntry then
     * handles by growing the array.
     */
    protected final int getNewSID()
    {
        int result = 0;
        result = 0;
        while (true)
        {
            // Unsigned comparison of the SID with the array length.
            if ((result & 0xffffffffL) >= (long) (FEntries != null ? FEntries.length : 0))
                break;
            if (FEntries[result] == null)
                return result;
            result++;
        }
        return result;
    }
    
    /**
     * Stores Entry at FEntries[SID], first growing the array when SID lies past its end. The new
     * length is twice the old one, or SID + 1 when doubling is not larger: length 4 with SID 5
     * gives 8, length 0 with SID 0 gives 1, and length 4 with SID 20 gives 21. An occupied slot
     * throws "SID already in use", which is how open rejects a directory tree that visits a SID
     * twice.
     */
    protected final void setEntry(int SID, TElCompoundFileCustomEntry Entry)
    {
        int i = 0;
        TElCompoundFileCustomEntry buf1[] = FEntries;
        if ((SID & 0xffffffffL) >= (long) (buf1 != null ? buf1.length : 0))
        {
            i = (buf1 != null ? buf1.length : 0) << 1;
            // Unsigned test that the doubled length would not cover SID.
            if ((i ^ 0x80000000) <= (SID ^ 0x80000000))
                i = SID + 1;
            TElCompoundFileCustomEntry[][] EntriesRef = new TElCompoundFileCustomEntry[][] { FEntries };
            SBCompoundFile.setLength(EntriesRef, i);
            FEntries = EntriesRef[0];
        }
        if (FEntries[SID] == null)
            FEntries[SID] = Entry;
        else
            throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_SID_ALREADY_IN_USE, "SID already in use (%d)", SID);
    }
    
    /**
     * Appends one FAT sector at the end of the file and records its number in the DIFAT. The
     * number goes into a free header slot while one of the 109 is left, then into a free slot of
     * the last DIFAT sector, and otherwise into a new DIFAT sector that is appended first. The new
     * FAT sector is filled with 0xFF bytes so all its entries are free. Its own FAT entry becomes
     * FATSECT, and a new DIFAT sector's entry becomes DIFSECT. Throws when read-only.
     */
    protected final void allocateFATSector()
    {
        byte Buf[] = new byte[0];
        byte SectBuf[] = new byte[0];
        byte TmpBuf[] = new byte[0];
        int Sector = 0;
        int DIFSector = 0;
        int i = 0;
        int k = 0;
        if (!FIsReadOnly)
        {
            try
            {
                byte[][] BufRef = new byte[][] { Buf };
                SBUtils.setLength(BufRef, FSectorSize);
                Buf = BufRef[0];
                // A buffer of all 0xFF bytes serves both as a blank DIFAT sector and as a blank
                // FAT sector whose entries are all free.
                SBUtils.fillChar(Buf, FSectorSize, (byte) -1, 0);
                // Index of the next sector past the end: with the header plus n sectors the length
                // is offset + (n + 1) * size, so (length - offset - 1) / size gives n. With
                // 512-byte sectors, offset 0 and length 2048, this gives 3, which is written at
                // byte 2048.
                Sector = (int) ((FStream.getLength() - FStreamOffset - 1L) / FSectorSize);
                // DIFSector stays -1 unless a new DIFAT sector is created, and k stays -1 unless a
                // free DIFAT slot is found.
                DIFSector = -1;
                k = -1;
                // Once any DIFAT sector exists, the header slots are treated as full and the
                // search moves to the last DIFAT sector.
                if (FDIFSectorLast != SBCompoundFileBase.ENDOFCHAIN)
                {
                    byte[][] SectBufRef = new byte[][] { SectBuf };
                    SBUtils.setLength(SectBufRef, FSectorSize);
                    SectBuf = SectBufRef[0];
                    FStream.setPosition(FStreamOffset + (((long) (FDIFSectorLast + 1) & 0xffffffffL) * (long) FSectorSize));
                    if (FSectorSize != FStream.read(SectBuf, 0, FSectorSize))
                        throw new EElCompoundFileReadError(SBCompoundFileBase.SB_CFB_ERROR_DIFAT_READ_FAILED, "Failed to read DIFAT sector (%d)", FDIFSectorLast);
                    // the last slot of a DIFAT sector holds the link to the next one
                    for (i = 0; (SectBuf != null ? SectBuf.length : 0) - 4 > i; i += 4)
                    {
                        // A free slot is four 0xFF bytes.
                        if (((SectBuf[i] & 0xff) == 255) && ((SectBuf[i + 1] & 0xff) == 255) && ((SectBuf[i + 2] & 0xff) == 255) && ((SectBuf[i + 3] & 0xff) == 255))
                        {
                            k = i;
                            break;
                        }
                    }
                    SectBufRef = new byte[][] { SectBuf };
                    // A found slot takes the new FAT sector number. With no free slot, the number
                    // goes into the link slot instead, so the current last DIFAT sector now points
                    // at Sector, which the block below turns into a new DIFAT sector.
                    if (k >= 0)
                        SBUtils.placeIntToByteArray(SectBufRef, k, Sector);
                    else
                        SBUtils.placeIntToByteArray(SectBufRef, (SectBuf != null ? SectBuf.length : 0) - 4, Sector);
                    SectBuf = SectBufRef[0];
                    FStream.setPosition(FStreamOffset + (((long) (FDIFSectorLast + 1) & 0xffffffffL) * (long) FSectorSize));
                    try
                    {
                        FStream.write(SectBuf, 0, FSectorSize);
                    }
                    catch (Exception ex)
                    {
                        if (!SBUtils.defaultExceptionHandler(ex))
                            throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_DIFAT_WRITE_FAILED, "Failed to write DIFAT sector (%d)", FDIFSectorLast);
                        throw ex;
                    }                        
                }
                else
                {
                    // Header slots 0 through 108, 109 in all, are scanned for FREESECT. If none is
                    // free, the new DIFAT sector at Sector becomes the head of the chain through
                    // FirstDIFATSector.
                    i = 0;
                    i--;
                    do
                    {
                        i++;
                        if (FHeader.DIFAT[i] == SBCompoundFileBase.FREESECT)
                        {
                            k = i;
                            break;
                        }
                    }
                    while (i < 108);
                    if (k >= 0)
                        FHeader.DIFAT[k] = Sector;
                    else
                        FHeader.FirstDIFATSector = Sector;
                }
                // New DIFAT sector: write a blank sector at Sector, put ENDOFCHAIN in its last
                // four bytes, then recompute Sector as the next sector past the grown file for the
                // FAT sector and store it in the DIFAT sector's first slot. When the file holds 3
                // sectors, the DIFAT sector becomes 3 and the FAT sector becomes 4.
                if (k < 0)
                {
                    FHeader.DIFATSectorsCount++;
                    // The new DIFAT sector becomes the one a later call fills or links from.
                    FDIFSectorLast = Sector;
                    FStream.setPosition(FStreamOffset + (((long) (Sector + 1) & 0xffffffffL) * (long) FSectorSize));
                    try
                    {
                        FStream.write(Buf, 0, FSectorSize);
                    }
                    catch (Exception ex)
                    {
                        if (!SBUtils.defaultExceptionHandler(ex))
                            throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_DIFAT_WRITE_FAILED, "Failed to write DIFAT sector (%d)", Sector);
                        throw ex;
                    }
                    // The last four bytes of the new DIFAT sector end at (Sector + 2) * size, so
                    // the write starts 4 bytes before that point.
                    FStream.setPosition(FStreamOffset + (((long) (Sector + 2) & 0xffffffffL) * (long) FSectorSize) - 4L);
                    DIFSector = SBCompoundFileBase.ENDOFCHAIN;
                    try
                    {
                        byte[][] TmpBufRef = new byte[][] { TmpBuf };
                        SBUtils.setLength(TmpBufRef, 4);
                        SBUtils.placeIntToByteArray(TmpBufRef, 0, DIFSector);
                        TmpBuf = TmpBufRef[0];
                        FStream.write(TmpBuf, 0, 4);
                    }
                    catch (Exception ex)
                    {
                        if (!SBUtils.defaultExceptionHandler(ex))
                            throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_DIFAT_WRITE_FAILED, "Failed to write DIFAT sector (%d)", Sector);
                        throw ex;
                    }                        
                    DIFSector = Sector;
                    // The file grew by the DIFAT sector written above, so this gives the index
                    // after it.
                    Sector = (int) ((FStream.getLength() - FStreamOffset - 1L) / FSectorSize);
                    FStream.setPosition(FStreamOffset + (((long) (DIFSector + 1) & 0xffffffffL) * (long) FSectorSize));
                    try
                    {
                        byte[][] TmpBufRef = new byte[][] { TmpBuf };
                        SBUtils.setLength(TmpBufRef, 4);
                        SBUtils.placeIntToByteArray(TmpBufRef, 0, Sector);
                        TmpBuf = TmpBufRef[0];
                        FStream.write(TmpBuf, 0, 4);
                    }
                    catch (Exception ex)
                    {
                        if (!SBUtils.defaultExceptionHandler(ex))
                            throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_DIFAT_WRITE_FAILED, "Failed to write DIFAT sector (%d)", DIFSector);
                        throw ex;
                    }                        
                }
                // Shared tail: add the FAT sector to the FAT itself, whichever branch stored its
                // number.
                FHeaderChanged = true;
                FHeader.FATSectorsCount++;
                // The position is moved to the FAT's end and its size is set to cover all sectors,
                // so the 0xFF buffer is written into the newly added sector.
                FFATStream.setPosition(FFATStream.getSize());
                FFATStream.addSector(Sector);
                FFATStream.FSize = FFATStream.FSectorsCount * FSectorSize;
                if (FSectorSize != FFATStream.write(Buf, FSectorSize))
                    throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_FAT_SECTOR_WRITE_FAILED, "Failed to write FAT sector (%d)", Sector);
                // The entry for the new FAT sector is at Sector * 4. Marking it FATSECT keeps
                // allocateSectors from handing it out, because that method only takes entries of
                // four 0xFF bytes. Sector is reused here to hold the value to write.
                FFATStream.setPosition(((long) Sector << 2) & 0xffffffffL);
                Sector = SBCompoundFileBase.FATSECT;
                if (4 != FFATStream.write(Sector))
                    throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_FAT_WRITE_FAILED, "Failed to write FAT (%d)", Sector);
                // Only a DIFAT sector created in this call needs its FAT entry set.
                if (DIFSector != -1)
                {
                    FFATStream.setPosition(((long) DIFSector << 2) & 0xffffffffL);
                    Sector = SBCompoundFileBase.DIFSECT;
                    if (4 != FFATStream.write(Sector))
                        throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_FAT_WRITE_FAILED, "Failed to write FAT (%d)", DIFSector);
                }
            }
            finally
            {
                // All three buffers are released on every path, including a thrown write error.
                byte[][] BufRef = new byte[][] { Buf };
                SBUtils.releaseArray(BufRef);
                Buf = BufRef[0];
                byte[][] SectBufRef = new byte[][] { SectBuf };
                SBUtils.releaseArray(SectBufRef);
                SectBuf = SectBufRef[0];
                byte[][] TmpBufRef = new byte[][] { TmpBuf };
                SBUtils.releaseArray(TmpBufRef);
                TmpBuf = TmpBufRef[0];
            }
        }
        else
            throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_WRITE_FAILED_READONLY, "Cannot write data (storage is read-only)");
    }
    
    /**
     * Appends Count free sectors to Stream's chain. It scans FAT sectors starting at the one that
     * holds FFirstFreeSector, takes each entry of four 0xFF bytes, marks it, adds it to Stream and
     * links the previous tail to it. The file is lengthened to cover each new sector, and the last
     * sector taken is zeroed. When the scan reaches the FAT's end, allocateFATSector adds an
     * all-free FAT sector and the scan goes on into it. Refuses the FAT stream itself and
     * read-only storages.
     */
    protected final void allocateSectors(TElCompoundFileVirtualStream Stream, int Count)
    {
        byte Buf[] = new byte[0];
        long Pos = 0;
        int BufIndex = 0;
        int SectorIndex = 0;
        int LastSector = 0;
        int SQ = 0;
        int i = 0;
        boolean Changed = false;
        if (FFATStream != Stream)
        {
            if (!FIsReadOnly)
            {
                try
                {
                    // LastSector is Stream's current tail, or -1 for an empty chain; the unsigned
                    // range check below skips linking for -1.
                    if (Stream.FSectorsCount <= 0)
                        LastSector = -1;
                    else
                        LastSector = Stream.FSectors[Stream.FSectorsCount - 1];
                    // SQ is the number of FAT entries per sector: 128 for 512-byte sectors, 1024
                    // for 4096.
                    SQ = FSectorSize >>> 2;
                    byte[][] BufRef = new byte[][] { Buf };
                    SBUtils.setLength(BufRef, FSectorSize);
                    Buf = BufRef[0];
                    // Start at the FAT sector that holds FFirstFreeSector, then turn BufIndex into
                    // the FAT index of that sector's first entry. With FFirstFreeSector 300 and SQ
                    // 128, this gives FAT sector 2, byte position 1024 and BufIndex 256.
                    BufIndex = (int) ((FFirstFreeSector & 0xffffffffL) / (SQ & 0xffffffffL));
                    FFATStream.FPosition = FSectorSize * (BufIndex & 0xffffffffL);
                    BufIndex *= SQ;
                    SectorIndex = -1;
                    while (Count > 0)
                    {
                        // allocateFATSector moves the FAT stream position, so the position is
                        // saved and restored so the freshly added sector is read next.
                        if (FFATStream.getSize() == FFATStream.FPosition)
                        {
                            Pos = FFATStream.getPosition();
                            allocateFATSector();
                            FFATStream.setPosition(Pos);
                        }
                        if (FSectorSize != FFATStream.read(Buf, FSectorSize))
                            throw new EElCompoundFileReadError(SBCompoundFileBase.SB_CFB_ERROR_FAT_SECTOR_READ_FAILED, "Failed to read FAT sector (%d)", (int) ((BufIndex & 0xffffffffL) / (SQ & 0xffffffffL)));
                        Changed = false;
                        for (i = 0; (Buf != null ? Buf.length : 0) > i; i += 4)
                        {
                            if (((Buf[i] & 0xff) == 255) && ((Buf[i + 1] & 0xff) == 255) && ((Buf[i + 2] & 0xff) == 255) && ((Buf[i + 3] & 0xff) == 255))
                            {
                                // FAT index of this entry: BufIndex + i / 4, so byte 20 of the
                                // buffer that starts at 256 gives 261.
                                SectorIndex = BufIndex + (i >>> 2);
                                byte[][] ChainRef = new byte[][] { Buf };
                                // The newest sector keeps -2 while each earlier one is overwritten
                                // with the next sector's number below, so -2 is what the chain's
                                // tail holds.
                                SBUtils.placeIntToByteArray(ChainRef, i, -2);
                                Buf = ChainRef[0];
                                Stream.addSector(SectorIndex);
                                // link the previous last sector to the new one, in the buffer if it lies in it
                                if ((LastSector ^ 0x80000000) <= 2147483642)
                                {
                                    // When the tail lies outside this buffered FAT sector (below
                                    // BufIndex, or SQ or more above it), its entry is written
                                    // straight into the FAT stream and the position restored.
                                    // Otherwise it is patched in the buffer, because the whole
                                    // buffer is written back afterwards and would overwrite a
                                    // direct write.
                                    if (((LastSector ^ 0x80000000) < (BufIndex ^ 0x80000000)) || ((LastSector & 0xffffffffL) - (BufIndex & 0xffffffffL) >= (SQ & 0xffffffffL)))
                                    {
                                        Pos = FFATStream.getPosition();
                                        FFATStream.setPosition(((long) LastSector << 2) & 0xffffffffL);
                                        if (4 != FFATStream.write(SectorIndex))
                                            throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_FAT_WRITE_FAILED, "Failed to write FAT (%d)", LastSector);
                                        FFATStream.setPosition(Pos);
                                    }
                                    else
                                    {
                                        ChainRef = new byte[][] { Buf };
                                        SBUtils.placeIntToByteArray(ChainRef, (LastSector - BufIndex) << 2, SectorIndex);
                                        Buf = ChainRef[0];
                                    }
                                }
                                // End of the new sector: offset + (SectorIndex + 2) * size, so
                                // sector 261 with 512-byte sectors and offset 0 ends at 134144. A
                                // shorter stream is lengthened, and its position is pulled back
                                // first so it does not lie past the new length.
                                Pos = FStreamOffset + (((long) (SectorIndex + 2) & 0xffffffffL) * (long) FSectorSize);
                                if (FStream.getLength() < Pos)
                                {
                                    if (FStream.getPosition() > Pos)
                                        FStream.setPosition(Pos);
                                    FStream.setLength(Pos);
                                }
                                LastSector = SectorIndex;
                                // The next call starts scanning from this sector's FAT sector.
                                FFirstFreeSector = SectorIndex;
                                Changed = true;
                                Count -= 1;
                                // Stopping here leaves any later free entries in this FAT sector
                                // untouched.
                                if (Count <= 0)
                                    break;
                            }
                        }
                        // The read advanced one sector, so the position steps back to rewrite the
                        // same FAT sector.
                        if (Changed)
                        {
                            FFATStream.setPosition(FFATStream.getPosition() - (long) FSectorSize);
                            if (FSectorSize != FFATStream.write(Buf, FSectorSize))
                                throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_FAT_WRITE_FAILED, "Failed to write FAT sector (%d)", (int) ((BufIndex & 0xffffffffL) / (SQ & 0xffffffffL)));
                        }
                        // BufIndex moves to the first index of the next FAT sector, which the loop
                        // reads next.
                        BufIndex += SQ;
                    }
                    // SectorIndex stays -1 when Count is zero or less, and then nothing is zeroed.
                    if (SectorIndex != -1)
                    {
                        system.fillchar(Buf, FSectorSize, (byte) 0);
                        // Zeros are written over the last sector taken in this call, at
                        // (SectorIndex + 1) * size.
                        FStream.setPosition(FStreamOffset + (((long) (SectorIndex + 1) & 0xffffffffL) * (long) FSectorSize));
                        try
                        {
                            FStream.write(Buf, 0, FSectorSize);
                        }
                        catch (Exception ex)
                        {
                            if (!SBUtils.defaultExceptionHandler(ex))
                                throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_SECTOR_WRITE_FAILED, "Failed to write sector (%d)", SectorIndex);
                            throw ex;
                        }                            
                    }
                }
                finally
                {
                    // The buffer is released even when a read or write throws.
                    byte[][] BufRef = new byte[][] { Buf };
                    SBUtils.releaseArray(BufRef);
                    Buf = BufRef[0];
                }
            }
            else
                throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_WRITE_FAILED_READONLY, "Cannot write data (storage is read-only)");
        }
        else
            throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_FAT_STREAM_RESIZE_FAILED, "Cannot allocate sectors for the FAT stream");
    }
    
    /**
     * Releases the last Count sectors of Stream's chain. Each one is marked FREESECT in the FAT,
     * FFirstFreeSector drops to the lowest freed sector, the sector count shrinks, and the new
     * tail is marked ENDOFCHAIN. With 5 sectors and Count 2, FSectors[3] and FSectors[4] are
     * freed, 3 remain, and FSectors[2] gets ENDOFCHAIN. Freeing every sector leaves no tail to
     * mark. Throws when read-only.
     */
    protected final void freeSectors(TElCompoundFileVirtualStream Stream, int Count)
    {
        int Sector = 0;
        int i = 0;
        if (!FIsReadOnly)
        {
            // A Count larger than the chain is clamped to its length.
            if (Stream.FSectorsCount < Count)
                Count = Stream.FSectorsCount;
            Sector = SBCompoundFileBase.FREESECT;
            i = Stream.FSectorsCount - 1;
            // True only when Count is at least 1. With Count 0 nothing is freed, but the current
            // tail is still rewritten as ENDOFCHAIN.
            if (i >= Stream.FSectorsCount - Count)
            {
                i = Stream.FSectorsCount - Count - 1;
                do
                {
                    i += 1;
                    // Unsigned comparison, so the next scan in allocateSectors starts at or below
                    // the freed sector.
                    if ((Stream.FSectors[i] ^ 0x80000000) < (FFirstFreeSector ^ 0x80000000))
                        FFirstFreeSector = Stream.FSectors[i];
                    FFATStream.setPosition(((long) Stream.FSectors[i] << 2) & 0xffffffffL);
                    if (4 != FFATStream.write(Sector))
                        throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_FAT_WRITE_FAILED, "Failed to write FAT (%d)", Stream.FSectors[i]);
                }
                while (!(i >= Stream.FSectorsCount - 1));
            }
            // Only the count shrinks; the tail entry is rewritten from the shortened list.
            Stream.FSectorsCount -= Count;
            if (Stream.FSectorsCount > 0)
            {
                Sector = SBCompoundFileBase.ENDOFCHAIN;
                FFATStream.setPosition(((long) Stream.FSectors[Stream.FSectorsCount - 1] << 2) & 0xffffffffL);
                if (4 != FFATStream.write(Sector))
                    throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_FAT_WRITE_FAILED, "Failed to write FAT (%d)", Stream.FSectors[Stream.FSectorsCount - 1]);
            }
        }
        else
            throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_WRITE_FAILED_READONLY, "Cannot write data (storage is read-only)");
    }
    
    /**
     * Works like allocateSectors, but over the mini FAT, whose entries index mini sectors. The
     * scan always starts at the first mini FAT sector because there is no first-free hint. When
     * the mini FAT runs out, a sector of 0xFF bytes is appended through FMiniFATStream.write
     * instead of through allocateFATSector. Neither the file length nor any data is changed here.
     * Throws when read-only.
     */
    protected final void allocateMiniSectors(TElCompoundFileVirtualStream Stream, int Count)
    {
        byte Buf[] = new byte[0];
        long Pos = 0;
        int BufIndex = 0;
        int SectorIndex = 0;
        int LastSector = 0;
        int SQ = 0;
        int i = 0;
        boolean Changed = false;
        if (!FIsReadOnly)
        {
            try
            {
                if (Stream.FSectorsCount <= 0)
                    LastSector = -1;
                else
                    LastSector = Stream.FSectors[Stream.FSectorsCount - 1];
                // The mini FAT is stored in regular sectors, so SQ is again FSectorSize / 4
                // entries per buffer.
                SQ = FSectorSize >>> 2;
                byte[][] BufRef = new byte[][] { Buf };
                SBUtils.setLength(BufRef, FSectorSize);
                Buf = BufRef[0];
                FMiniFATStream.FPosition = 0L;
                BufIndex = 0;
                while (Count > 0)
                {
                    // At the mini FAT's end a blank sector is appended in place of a read. Either
                    // way the position ends one sector past the buffer, which the write-back below
                    // depends on.
                    if (FMiniFATStream.getSize() != FMiniFATStream.FPosition)
                    {
                        if (FSectorSize != FMiniFATStream.read(Buf, FSectorSize))
                            throw new EElCompoundFileReadError(SBCompoundFileBase.SB_CFB_ERROR_MINI_FAT_SECTOR_READ_FAILED, "Failed to read Mini FAT sector (%d)", (int) ((BufIndex & 0xffffffffL) / (SQ & 0xffffffffL)));
                    }
                    else
                    {
                        SBUtils.fillChar(Buf, FSectorSize, (byte) -1, 0);
                        if (FSectorSize != FMiniFATStream.write(Buf, FSectorSize))
                            throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_MINI_FAT_SECTOR_WRITE_FAILED, "Failed to write Mini FAT sector (%d)", (int) ((BufIndex & 0xffffffffL) / (SQ & 0xffffffffL)));
                    }
                    Changed = false;
                    for (i = 0; (Buf != null ? Buf.length : 0) > i; i += 4)
                    {
                        if (((Buf[i] & 0xff) == 255) && ((Buf[i + 1] & 0xff) == 255) && ((Buf[i + 2] & 0xff) == 255) && ((Buf[i + 3] & 0xff) == 255))
                        {
                            // Mini FAT index of this entry, computed as in allocateSectors.
                            SectorIndex = BufIndex + (i >>> 2);
                            byte[][] ChainRef = new byte[][] { Buf };
                            // As in allocateSectors, -2 stays only in the newest entry, which is
                            // the chain's tail.
                            SBUtils.placeIntToByteArray(ChainRef, i, -2);
                            Buf = ChainRef[0];
                            Stream.addSector(SectorIndex);
                            // link the previous last mini sector to the new one, in the buffer if it lies in it
                            if ((LastSector ^ 0x80000000) <= 2147483642)
                            {
                                // Same test as in allocateSectors: a tail outside the buffered
                                // sector is written directly, while a tail inside it is patched in
                                // the buffer so the write-back keeps it.
                                if (((LastSector ^ 0x80000000) < (BufIndex ^ 0x80000000)) || ((LastSector & 0xffffffffL) - (BufIndex & 0xffffffffL) >= (SQ & 0xffffffffL)))
                                {
                                    Pos = FMiniFATStream.getPosition();
                                    FMiniFATStream.setPosition(((long) LastSector << 2) & 0xffffffffL);
                                    if (4 != FMiniFATStream.write(SectorIndex))
                                        throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_MINI_FAT_WRITE_FAILED, "Failed to write Mini FAT (%d)", LastSector);
                                    FMiniFATStream.setPosition(Pos);
                                }
                                else
                                {
                                    ChainRef = new byte[][] { Buf };
                                    SBUtils.placeIntToByteArray(ChainRef, (LastSector - BufIndex) << 2, SectorIndex);
                                    Buf = ChainRef[0];
                                }
                            }
                            // The next free entry found links from this one.
                            LastSector = SectorIndex;
                            Changed = true;
                            Count -= 1;
                            if (Count <= 0)
                                break;
                        }
                    }
                    if (Changed)
                    {
                        // Step back one sector so the changed buffer overwrites the mini FAT
                        // sector it came from.
                        FMiniFATStream.setPosition(FMiniFATStream.getPosition() - (long) FSectorSize);
                        if (FSectorSize != FMiniFATStream.write(Buf, FSectorSize))
                            throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_MINI_FAT_SECTOR_WRITE_FAILED, "Failed to write Mini FAT sector (%d)", (int) ((BufIndex & 0xffffffffL) / (SQ & 0xffffffffL)));
                    }
                    BufIndex += SQ;
                }
            }
            finally
            {
                byte[][] BufRef = new byte[][] { Buf };
                SBUtils.releaseArray(BufRef);
                Buf = BufRef[0];
            }
        }
        else
            throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_WRITE_FAILED_READONLY, "Cannot write data (storage is read-only)");
    }
    
    /**
     * Mini FAT counterpart of freeSectors: marks the last Count mini sectors FREESECT, shortens
     * Stream's list and ends the remaining chain with ENDOFCHAIN. It keeps no first-free hint
     * because allocateMiniSectors scans from the start. Count is clamped to the chain length, and
     * the method throws when read-only.
     */
    protected final void freeMiniSectors(TElCompoundFileVirtualStream Stream, int Count)
    {
        int Sector = 0;
        int i = 0;
        if (!FIsReadOnly)
        {
            if (Stream.FSectorsCount < Count)
                Count = Stream.FSectorsCount;
            Sector = SBCompoundFileBase.FREESECT;
            i = Stream.FSectorsCount - 1;
            // True only when Count is at least 1; with Count 0 only the tail is rewritten.
            if (i >= Stream.FSectorsCount - Count)
            {
                i = Stream.FSectorsCount - Count - 1;
                do
                {
                    i += 1;
                    FMiniFATStream.setPosition(((long) Stream.FSectors[i] << 2) & 0xffffffffL);
                    if (4 != FMiniFATStream.write(Sector))
                        throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_MINI_FAT_WRITE_FAILED, "Failed to write Mini FAT (%d)", Stream.FSectors[i]);
                }
                while (!(i >= Stream.FSectorsCount - 1));
            }
            // With every mini sector freed, no chain remains to end.
            Stream.FSectorsCount -= Count;
            if (Stream.FSectorsCount > 0)
            {
                Sector = SBCompoundFileBase.ENDOFCHAIN;
                FMiniFATStream.setPosition(((long) Stream.FSectors[Stream.FSectorsCount - 1] << 2) & 0xffffffffL);
                if (4 != FMiniFATStream.write(Sector))
                    throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_MINI_FAT_WRITE_FAILED, "Failed to write Mini FAT (%d)", Stream.FSectors[Stream.FSectorsCount - 1]);
            }
        }
        else
            throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_WRITE_FAILED_READONLY, "Cannot write data (storage is read-only)");
    }
    
    /**
     * Copies each entry's in-memory tree state into its raw directory record: the color, and the
     * left, right and child SIDs read from the FSID of the linked entries. Any difference sets
     * FChanged, and flush writes only records with that flag. Every entry's three links must be
     * objects; open and createNew set the root's links to SentinelNode.
     */
    protected final void updateDirectoryEntries()
    {
        int i = 0;
        TElCompoundFileCustomEntry Entry = null;
        int last = (FEntries != null ? FEntries.length : 0) - 1;
        i = 0;
        if (last >= i)
        {
            i = -1;
            do
            {
                i += 1;
                if (FEntries[i] != null)
                {
                    Entry = FEntries[i];
                    if ((Entry.FDirEntry.ColorFlag & 0xff) != (Entry.FColor & 0xff))
                    {
                        Entry.FDirEntry.ColorFlag = (byte) (Entry.FColor & 0xff);
                        // A color change on the root (SID 0) is stored but does not mark the root
                        // for writing by itself.
                        if (Entry.FSID != 0)
                            Entry.FChanged = true;
                    }
                    if (Entry.FLeftEntry.FSID != Entry.FDirEntry.LeftSiblingID)
                    {
                        Entry.FDirEntry.LeftSiblingID = Entry.FLeftEntry.FSID;
                        Entry.FChanged = true;
                    }
                    if (Entry.FRightEntry.FSID != Entry.FDirEntry.RightSiblingID)
                    {
                        Entry.FDirEntry.RightSiblingID = Entry.FRightEntry.FSID;
                        Entry.FChanged = true;
                    }
                    if (Entry.FChildEntry.FSID != Entry.FDirEntry.ChildID)
                    {
                        Entry.FDirEntry.ChildID = Entry.FChildEntry.FSID;
                        Entry.FChanged = true;
                    }
                }
            }
            while (last > i);
        }
    }
    
    /**
     * Starts with an empty FEntries and no stream; open or createNew must run before the other
     * methods.
     */
    public TElCompoundFileStorage()
    {
        super();
        FEntries = new TElCompoundFileCustomEntry [0];
    }
    
    /**
     * close runs first so pending changes are flushed and an owned stream is freed before the
     * stream list goes away.
     */
    @Override
    public void Destroy()
    {
        close();
        Object[] ListRef = new Object[] { FStreamList };
        SBUtils.freeAndNil(ListRef);
        FStreamList = (ArrayList) ListRef[0];
        FEntries = new TElCompoundFileCustomEntry [0];
        super.Destroy();
    }

    /**
     * Creates a compound file on a new TElFileStream opened with "rw" and hands the storage
     * ownership of it. If createNew fails before adopting the stream, for example on a license or
     * version rejection, FStream is not this stream and the finally frees it. On success FStream
     * is this stream and close frees it later.
     */
    public final void createNew(String FileName, int Version)
    {
        TElFileStream Stream = null;
        Stream = new TElFileStream(FileName, "rw", true);
        try
        {
            createNew(Stream, Version, true);
        }
        finally
        {
            if (FStream != Stream)
            {
                Object[] StreamRef = new Object[] { Stream };
                SBUtils.freeAndNil(StreamRef);
            }
        }
    }
    
    /**
     * The caller keeps ownership of Stream; close only drops the reference.
     */
    public final void createNew(TElStream Stream, int Version)
    {
        createNew(Stream, Version, false);
    }
    
    /**
     * Writes an empty compound file at Stream's current position: a zeroed sector-sized
     * placeholder, the root directory entry, and then the real header. Version 3 gives 512-byte
     * sectors and version 4 gives 4096; any other version throws. Any file already open is closed
     * first. Afterwards the storage is writable and FEntries holds only the root at SID 0.
     */
    public final void createNew(TElStream Stream, int Version, boolean OwnStream)
    {
        TSBCompoundFileDirectoryEntry DirEntry = new TSBCompoundFileDirectoryEntry();
        String RootName = "";
        byte Buf[] = new byte[0];
        int i = 0;
        SBUtils.checkLicenseKey();
        if (SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
        {
            close();
            if (Stream != null)
            {
            	if ( 3 == Version || 4 == Version ) {  	
		            try
		            {
		                FStream = Stream;
		                // FStreamOffset is the current position, so the file may start partway
		                // through Stream.
		                FStreamOffset = Stream.getPosition();
		                FOwnStream = OwnStream;
		                FIsReadOnly = false;
		                FHeader.initialize();
		                // ByteOrder -2 is stored in the 16-bit field as 0xFFFE, the only byte
		                // order that open accepts.
		                SBUtils.sbMove(SBCompoundFile.CompoundFileSignature, 0, FHeader.Signature, 0, 8);
		                FHeader.MinorVersion = 62;
	                	FHeader.MajorVersion = (short) (Version & 0xffff);
		                FHeader.ByteOrder = -2;
		                // SectorShift 12 gives 4096-byte sectors for version 4 and 9 gives 512 for
		                // version 3. MiniSectorShift 6 gives 64-byte mini sectors.
		                if ( 3 != Version ) FHeader.SectorShift = 12;
		                else FHeader.SectorShift = 9;
		                FHeader.MiniSectorShift = 6;
		                FHeader.MiniStreamCutoffSize = 4096;
		                FSectorSize = 1 << (FHeader.SectorShift & 0xffff);
		                FMiniSectorSize = 1 << (FHeader.MiniSectorShift & 0xffff);
		                FMiniSectorCutoffSize = FHeader.MiniStreamCutoffSize;
		                byte[][] BufRef = new byte[][] { Buf };
		                SBUtils.setLength(BufRef, FSectorSize);
		                Buf = BufRef[0];
		                try
		                {
		                    // This reserves the first sector-sized slot at FStreamOffset for the
		                    // header, so sector 0 begins at FStreamOffset + FSectorSize;
		                    // writeHeader fills it at the end.
		                    FStream.write(Buf, 0, FSectorSize);
		                }
		                catch (Exception ex)
		                {
		                    if (!SBUtils.defaultExceptionHandler(ex))
		                        throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_FIRST_SECTOR_WRITE_FAILED, "Failed to write first sector");
		                    throw ex;
		                }                            
		                // All 109 header DIFAT slots (0 to 108) are set to FREESECT, so the first
		                // FAT sector allocated takes slot 0.
		                i = 0;
		                i--;
		                do
		                {
		                    i += 1;
		                    FHeader.DIFAT[i] = SBCompoundFileBase.FREESECT;
		                }
		                while (i < 108);
		                FHeader.FirstDIFATSector = SBCompoundFileBase.ENDOFCHAIN;
		                FHeader.FirstDirectorySector = SBCompoundFileBase.ENDOFCHAIN;
		                FHeader.FirstMiniFATSector = SBCompoundFileBase.ENDOFCHAIN;
		                // No DIFAT sectors yet; allocateFATSector uses the header slots first.
		                FDIFSectorLast = SBCompoundFileBase.ENDOFCHAIN;
		                // The table and directory streams must exist before the root entry is
		                // written through FDirectoryStream.
		                FFATStream = new TElCompoundFileTableStream(this);
		                FMiniFATStream = new TElCompoundFileTableStream(this);
		                FDirectoryStream = new TElCompoundFileDirectoryStream(this);
		                FMiniStream = new TElCompoundFileVirtualStream(this);
		                DirEntry.initialize();
		                RootName = "Root Entry";
		                SBUtils.strCopyTo(RootName, 1, DirEntry.Name, 0, (RootName == null ? 0 : RootName.length()));
		                // NameLength counts UTF-16 bytes including a 2-byte terminator: "Root
		                // Entry" has 10 characters, giving 22.
		                DirEntry.NameLength = (short) ((((RootName == null ? 0 : RootName.length()) << 1) + 2) & 0xffff);
		                DirEntry.ObjectType = SBCompoundFileBase.STGTY_ROOT;
		                DirEntry.ColorFlag = SBCompoundFileBase.DE_BLACK;
		                DirEntry.LeftSiblingID = SBCompoundFileBase.NOSTREAM;
		                DirEntry.RightSiblingID = SBCompoundFileBase.NOSTREAM;
		                DirEntry.ChildID = SBCompoundFileBase.NOSTREAM;
		                DirEntry.StartingSector = SBCompoundFileBase.ENDOFCHAIN;
		                // The root record goes to directory offset 0, which is SID 0; a short
		                // write throws.
		                if (128 != FDirectoryStream.write(DirEntry))
		                    throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_ROOT_ENTRY_WRITE_FAILED, "Failed to write root entry");
		                FRootEntry = new TElCompoundFileStorageEntry(this);
		                // Sentinel links let updateDirectoryEntries read an FSID from each link of
		                // the root.
		                FRootEntry.FLeftEntry = SBCompoundFile.SentinelNode;
		                FRootEntry.FRightEntry = SBCompoundFile.SentinelNode;
		                FRootEntry.FChildEntry = SBCompoundFile.SentinelNode;
		                FRootEntry.init(0, DirEntry);
		                setEntry(0, FRootEntry);
		                // Header counts and first sectors are taken from the streams after the
		                // root write, which may have allocated FAT and directory sectors.
		                // DirectorySectorsCount is set only for version 4; version 3 keeps the
		                // value that initialize gave it.
		                FHeader.FATSectorsCount = FFATStream.FSectorsCount;
		                if (FDirectoryStream.FSectorsCount > 0)
		                    FHeader.FirstDirectorySector = FDirectoryStream.FSectors[0];
		                if (Version > 3)
		                    FHeader.DirectorySectorsCount = FDirectoryStream.FSectorsCount;
		                FHeader.MiniFATSectorsCount = FMiniFATStream.FSectorsCount;
		                if (FMiniFATStream.FSectorsCount > 0)
		                    FHeader.FirstMiniFATSector = FMiniFATStream.FSectors[0];
		                // The header is written last, over the placeholder, once the counts are
		                // known.
		                writeHeader();
		                FHeaderChanged = false;
        			}
	            	finally
	            	{
	            	    byte[][] BufRef = new byte[][] { Buf };
	                	SBUtils.releaseArray(BufRef);
	                	Buf = BufRef[0];
	            	}
	        	}
	        	else
	        		throw new EElCompoundFileStructureError(734497, "Unsupported file version");
	        }
            else
                throw new EElCompoundFileError(734494, "No Stream Available");
        }
        else
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }
    
    /**
     * Closes any current file, opens the named file with "rw" or "r" according to ReadOnly, and
     * passes ownership so close frees it.
     */
    public final void open(String FileName, boolean ReadOnly)
    {
        TElFileStream Stream = null;
        close();
        if (!ReadOnly)
            Stream = new TElFileStream(FileName, "rw", false);
        else
            Stream = new TElFileStream(FileName, "r", false);
        open(Stream, true, ReadOnly);
    }
    
    /**
     * Opens Stream read-write without taking ownership.
     */
    public final void open(TElStream Stream)
    {
        open(Stream, false, false);
    }
    
    /**
     * Opens Stream read-write; OwnStream decides whether close frees it.
     */
    public final void open(TElStream Stream, boolean OwnStream)
    {
        open(Stream, OwnStream, false);
    }
    
    /**
     * Validates and loads a compound file starting at Stream's current position. Checks run in
     * this order: at least 512 bytes available, one of two signatures, major version 3 or 4, byte
     * order 0xFFFE, a sector shift of 9 to 12, and a mini shift from 6 up to the sector shift. It
     * then builds the FAT sector list from the header and the DIFAT chain, checks counts against
     * the header, and loads the mini FAT, directory, root entry, mini stream and directory tree.
     * Any failure closes the storage without writing to it.
     */
    public final void open(TElStream Stream, boolean OwnStream, boolean ReadOnly)
    {
        TSBCompoundFileDirectoryEntry DirEntry = new TSBCompoundFileDirectoryEntry();
        int DIFBuf[] = new int[0];
        boolean Opened = false;
        byte Buf[] = new byte[0];
        int k = 0;
        int i = 0;
        SBUtils.checkLicenseKey();
        if (SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
        {
            close();
            if (Stream != null)
            {
                try
                {
                    FStream = Stream;
                    FStreamOffset = Stream.getPosition();
                    FOwnStream = OwnStream;
                    FIsReadOnly = ReadOnly;
                    long Offset = Stream.getPosition();
                    // Only the bytes from the current position onward count toward the 512-byte
                    // minimum.
                    if (Stream.getLength() - Offset < 512L)
                        throw new EElCompoundFileReadError(SBCompoundFileBase.SB_CFB_ERROR_FILE_TOO_SMALL, "File too small for compound file header");
                    readHeader();
                    if (!SBUtils.compareMem(FHeader.Signature, SBCompoundFile.CompoundFileSignature) && !SBUtils.compareMem(FHeader.Signature, SBCompoundFile.CompoundFileSignatureBeta))
                        throw new EElCompoundFileStructureError(SBCompoundFileBase.SB_CFB_ERROR_INVALID_FILE_SIGNATURE, "Invalid file signature");
                    int tmp = FHeader.MajorVersion & 0xffff;
                    if ( (  3 != tmp ) && (  4 != tmp ) )
                        throw new EElCompoundFileStructureError(SBCompoundFileBase.SB_CFB_ERROR_UNSUPPORTED_FILE_VERSION, "Unsupported file version");
                    if ((FHeader.ByteOrder & 0xffff) != 0xfffe)
                        throw new EElCompoundFileStructureError(SBCompoundFileBase.SB_CFB_ERROR_UNSUPPORTED_BYTE_ORDER, "Unsupported byte order");
                    // Sector sizes from 512 to 4096 bytes are accepted.
                    if (((FHeader.SectorShift & 0xffff) < 9) || ((FHeader.SectorShift & 0xffff) > 12))
                        throw new EElCompoundFileStructureError(SBCompoundFileBase.SB_CFB_ERROR_INVALID_SECTOR_SIZE, "Invalid sector size");
                    // Mini sector size ranges from 64 bytes up to the sector size.
                    if (((FHeader.MiniSectorShift & 0xffff) < 6) || ((FHeader.MiniSectorShift & 0xffff) > (FHeader.SectorShift & 0xffff)))
                        throw new EElCompoundFileStructureError(SBCompoundFileBase.SB_CFB_ERROR_INVALID_MINI_SECTOR_SIZE, "Invalid mini sector size");
                    FSectorSize = 1 << (FHeader.SectorShift & 0xffff);
                    FMiniSectorSize = 1 << (FHeader.MiniSectorShift & 0xffff);
                    FMiniSectorCutoffSize = FHeader.MiniStreamCutoffSize;
                    FFATStream = new TElCompoundFileTableStream(this);
                    // the header holds the first 109 FAT sector numbers
                    int last = (int) (SBUtils.min(109L, FHeader.FATSectorsCount & 0xffffffffL) - 1L);
                    i = 0;
                    if (last >= i)
                    {
                        i = -1;
                        do
                        {
                            i += 1;
                            // Free header slots are skipped instead of being added as FAT sectors.
                            if (FHeader.DIFAT[i] != SBCompoundFileBase.FREESECT)
                                FFATStream.addSector(FHeader.DIFAT[i]);
                        }
                        while (last > i);
                    }
                    // The DIFAT chain is walked from FirstDIFATSector; FDIFSectorLast ends on the
                    // last sector read, which is where allocateFATSector later appends.
                    FDIFSectorLast = FHeader.FirstDIFATSector;
                    k = 0;
                    if (FDIFSectorLast != SBCompoundFileBase.ENDOFCHAIN)
                    {
                        int[][] DIFBufRef = new int[][] { DIFBuf };
                        // Each DIFAT sector is viewed as FSectorSize / 4 integers.
                        SBUtils.setLength(DIFBufRef, FSectorSize / 4, false);
                        DIFBuf = DIFBufRef[0];
                        byte[][] BufRef = new byte[][] { Buf };
                        SBUtils.setLength(BufRef, FSectorSize);
                        Buf = BufRef[0];
                        while (true)
                        {
                            k += 1;
                            // k counts the DIFAT sectors read. Going past the header's
                            // DIFATSectorsCount throws, so a chain that loops back on itself stops
                            // with an error.
                            if ((k & 0xffffffffL) > (FHeader.DIFATSectorsCount & 0xffffffffL))
                                throw new EElCompoundFileStructureError(SBCompoundFileBase.SB_CFB_ERROR_INVALID_NUMBER_OF_DIFAT_SECTORS, "Invalid number of DIFAT sectors");
                            FStream.setPosition(FStreamOffset + (((long) (FDIFSectorLast + 1) & 0xffffffffL) * (long) FSectorSize));
                            if (FSectorSize != FStream.read(Buf, 0, FSectorSize))
                                throw new EElCompoundFileReadError(SBCompoundFileBase.SB_CFB_ERROR_DIFAT_READ_FAILED, "Failed to read DIFAT sector (%d)", FDIFSectorLast);
                            SBUtils.sbMove(Buf, 0, DIFBuf, 0, FSectorSize);
                            // Entries 0 through length - 2 are FAT sector numbers, and the last
                            // one is the link. With 512-byte sectors there are 128 integers,
                            // giving 127 entries and the link at index 127.
                            int lastEntry = (DIFBuf != null ? DIFBuf.length : 0) - 2;
                            i = 0;
                            if (lastEntry >= i)
                            {
                                i = -1;
                                do
                                {
                                    i += 1;
                                    if (DIFBuf[i] != SBCompoundFileBase.FREESECT)
                                        FFATStream.addSector(DIFBuf[i]);
                                }
                                while (lastEntry > i);
                            }
                            // ENDOFCHAIN in the link slot ends the chain; any other value names
                            // the next DIFAT sector to read.
                            if (DIFBuf[(DIFBuf != null ? DIFBuf.length : 0) - 1] == SBCompoundFileBase.ENDOFCHAIN)
                                break;
                            FDIFSectorLast = DIFBuf[(DIFBuf != null ? DIFBuf.length : 0) - 1];
                        }
                    }
                    // With no DIFAT chain k stays 0, so the header must also report 0 DIFAT
                    // sectors.
                    if (FHeader.DIFATSectorsCount != k)
                        throw new EElCompoundFileStructureError(SBCompoundFileBase.SB_CFB_ERROR_INVALID_NUMBER_OF_DIFAT_SECTORS, "Invalid number of DIFAT sectors");
                    // The FAT's size is set from its sector list, and that list must match the
                    // header's FAT sector count.
                    FFATStream.FSize = FFATStream.FSectorsCount * FSectorSize;
                    if (FFATStream.FSectorsCount != (FHeader.FATSectorsCount & 0xffffffffL))
                        throw new EElCompoundFileStructureError(SBCompoundFileBase.SB_CFB_ERROR_INVALID_NUMBER_OF_FAT_SECTORS, "Invalid number of FAT sectors");
                    FMiniFATStream = new TElCompoundFileTableStream(this);
                    // The mini FAT chain starts at the header's FirstMiniFATSector, and its length
                    // must match MiniFATSectorsCount.
                    FMiniFATStream.init(FHeader.FirstMiniFATSector);
                    if (FMiniFATStream.FSectorsCount != (FHeader.MiniFATSectorsCount & 0xffffffffL))
                        throw new EElCompoundFileStructureError(SBCompoundFileBase.SB_CFB_ERROR_INVALID_NUMBER_OF_MINI_FAT_SECTORS, "Invalid number of Mini FAT sectors");
                    FDirectoryStream = new TElCompoundFileDirectoryStream(this);
                    FDirectoryStream.init(FHeader.FirstDirectorySector);
                    // Only version 4 headers carry a directory sector count to check.
                    if ((FHeader.MajorVersion & 0xffff) > 3)
                    {
                        if (FDirectoryStream.FSectorsCount != (FHeader.DirectorySectorsCount & 0xffffffffL))
                            throw new EElCompoundFileStructureError(SBCompoundFileBase.SB_CFB_ERROR_INVALID_NUMBER_OF_DIRECTORY_ENTRY_SECTORS, "Invalid number of directory entry sectors");
                    }
                    // The root record is at directory offset 0 and must have the root object type.
                    FDirectoryStream.setPosition(0L);
                    DirEntry.initialize();
                    if (128 != FDirectoryStream.read(DirEntry))
                        throw new EElCompoundFileReadError(SBCompoundFileBase.SB_CFB_ERROR_ROOT_ENTRY_READ_FAILED, "Failed to read root entry");
                    if ((DirEntry.ObjectType & 0xff) != SBCompoundFileBase.STGTY_ROOT)
                        throw new EElCompoundFileStructureError(SBCompoundFileBase.SB_CFB_ERROR_INVALID_OBJECT_TYPE_FOR_ROOT_ENTRY, "Invalid object type for root entry");
                    FRootEntry = new TElCompoundFileStorageEntry(this);
                    FRootEntry.FLeftEntry = SBCompoundFile.SentinelNode;
                    FRootEntry.FRightEntry = SBCompoundFile.SentinelNode;
                    FRootEntry.FChildEntry = SBCompoundFile.SentinelNode;
                    FRootEntry.init(0, DirEntry);
                    setEntry(0, FRootEntry);
                    FMiniStream = new TElCompoundFileVirtualStream(this);
                    // The root entry's StartingSector and StreamSize describe the mini stream.
                    FMiniStream.init(DirEntry.StartingSector, DirEntry.StreamSize, false);
                    // The root must stand alone; only its child subtree holds other entries.
                    if (DirEntry.LeftSiblingID != SBCompoundFileBase.NOSTREAM || DirEntry.RightSiblingID != SBCompoundFileBase.NOSTREAM)
                        throw new EElCompoundFileStructureError(SBCompoundFileBase.SB_CFB_ERROR_ROOT_ENTRY_HAS_SIBLINGS, "Root entry has sibling entries");
                    readSiblings(FRootEntry, DirEntry.ChildID);
                    Opened = true;
                }
                finally
                {
                    int[][] DIFBufRef = new int[][] { DIFBuf };
                    SBUtils.releaseArray(DIFBufRef, 0);
                    DIFBuf = DIFBufRef[0];
                    byte[][] BufRef = new byte[][] { Buf };
                    SBUtils.releaseArray(BufRef);
                    Buf = BufRef[0];
                    // FIsReadOnly is forced true before close so the flush inside close writes
                    // nothing to the rejected file; close still frees an owned stream and clears
                    // partial state.
                    if (!Opened)
                    {
                        FIsReadOnly = true;
                        close();
                    }
                }
            }
            else
                throw new EElCompoundFileError(734494, "No Stream Available");
        }
        else
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }
    
    /**
     * Flushes pending changes, then detaches each open virtual stream from its entry and from the
     * storage before freeing it, frees every directory entry and resets all fields. FStream is
     * freed only when owned. It also runs when nothing is open: flush skips when FStream is null,
     * and both lists are then empty.
     */
    public final void close()
    {
        int i = 0;
        TElCompoundFileVirtualStream Stream = null;
        flush();
        int last = FStreamList.getCount() - 1;
        i = 0;
        if (last >= i)
        {
            i = -1;
            do
            {
                i += 1;
                Stream = (TElCompoundFileVirtualStream) FStreamList.getItem(i);
                // A stream may have no entry; otherwise the entry's back link is cleared too, so
                // neither side keeps the freed stream.
                if (Stream.FStreamEntry != null)
                {
                    Stream.FStreamEntry.FStream = null;
                    Stream.FStreamEntry = null;
                }
                Stream.FStorage = null;
                Object[] StreamRef = new Object[] { Stream };
                SBUtils.freeAndNil(StreamRef);
                Stream = (TElCompoundFileVirtualStream) StreamRef[0];
            }
            while (last > i);
        }
        FStreamList.clear();
        last = (FEntries != null ? FEntries.length : 0) - 1;
        i = 0;
        if (last >= i)
        {
            i = -1;
            do
            {
                i += 1;
                if (FEntries[i] != null)
                {
                    FEntries[i].Free();
                    FEntries[i] = null;
                }
            }
            while (last > i);
        }
        // Empties FEntries so the next file starts allocating SIDs from 0.
        TElCompoundFileCustomEntry[][] EntriesRef = new TElCompoundFileCustomEntry[][] { FEntries };
        SBCompoundFile.setLength(EntriesRef, 0);
        FEntries = EntriesRef[0];
        FRootEntry = null;
        FFATStream = null;
        FMiniFATStream = null;
        FMiniStream = null;
        FDirectoryStream = null;
        // Returns to the state createNew starts from: no DIFAT sectors, with the FAT scan
        // beginning at 0.
        FDIFSectorLast = SBCompoundFileBase.ENDOFCHAIN;
        FFirstFreeSector = 0;
        if (!FOwnStream)
            FStream = null;
        else
        {
            Object[] StreamRef = new Object[] { FStream };
            SBUtils.freeAndNil(StreamRef);
            FStream = (TElStream) StreamRef[0];
        }
        FStreamOffset = 0;
        FOwnStream = false;
        FIsReadOnly = false;
        FHeaderChanged = false;
    }
    
    /**
     * Brings FStream up to date when a file is open and writable. It flushes each open virtual
     * stream, updates the root entry from the mini stream, copies tree links into directory
     * records and writes the changed records. It then updates the header's FAT, directory and mini
     * FAT counts and first sectors, and writes the header only if one of them changed. The order
     * matters: stream flushes can allocate sectors, which changes the counts checked later.
     */
    public final void flush()
    {
        int i = 0;
        TElCompoundFileVirtualStream Stream = null;
        if ((FStream != null) && !FIsReadOnly)
        {
            int last = FStreamList.getCount() - 1;
            i = 0;
            if (last >= i)
            {
                i = -1;
                do
                {
                    i += 1;
                    Stream = (TElCompoundFileVirtualStream) FStreamList.getItem(i);
                    Stream.flush();
                }
                while (last > i);
            }
            if ((FRootEntry != null) && (FMiniStream != null))
            {
                // The root record must match the mini stream: its first sector, or ENDOFCHAIN when
                // the mini stream has no sectors, and its size.
                if ((FMiniStream.getSize() != FRootEntry.FDirEntry.StreamSize) || ((FMiniStream.FSectorsCount > 0) && (FRootEntry.FDirEntry.StartingSector != FMiniStream.FSectors[0])) || ((FMiniStream.FSectorsCount <= 0) && (FRootEntry.FDirEntry.StartingSector != SBCompoundFileBase.ENDOFCHAIN)))
                {
                    if (FMiniStream.FSectorsCount <= 0)
                        FRootEntry.FDirEntry.StartingSector = SBCompoundFileBase.ENDOFCHAIN;
                    else
                        FRootEntry.FDirEntry.StartingSector = FMiniStream.FSectors[0];
                    FRootEntry.FDirEntry.StreamSize = FMiniStream.getSize();
                    FRootEntry.FChanged = true;
                }
            }
            // Links are synced before the write loop, so tree changes set FChanged in time to be
            // written.
            updateDirectoryEntries();
            last = (FEntries != null ? FEntries.length : 0) - 1;
            i = 0;
            if (last >= i)
            {
                i = -1;
                do
                {
                    i += 1;
                    if (FEntries[i] != null)
                    {
                        if (FEntries[i].FChanged)
                        {
                            // A record goes at SID * 128; a shorter directory stream is first
                            // sized up to that offset so the write lands at the right place. SID 9
                            // gives 1152.
                            if (FDirectoryStream.getSize() < (((long) FEntries[i].FSID << 7) & 0xffffffffL))
                                FDirectoryStream.setSize(((long) FEntries[i].FSID << 7) & 0xffffffffL);
                            FDirectoryStream.setPosition(((long) FEntries[i].FSID << 7) & 0xffffffffL);
                            if (128 != FDirectoryStream.write(FEntries[i].FDirEntry))
                                throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_DIRECTORY_ENTRY_WRITE_FAILED, "Failed to write directory entry (%d)", FEntries[i].FSID);
                        }
                    }
                }
                while (last > i);
            }
            // allocateFATSector already counts its own sectors; this catches any other difference
            // between the FAT stream and the header.
            if (FFATStream.FSectorsCount != (FHeader.FATSectorsCount & 0xffffffffL))
            {
                FHeader.FATSectorsCount = FFATStream.FSectorsCount;
                FHeaderChanged = true;
            }
            if (FDirectoryStream != null)
                if ((FDirectoryStream.FSectorsCount > 0) && (FDirectoryStream.FSectors[0] != FHeader.FirstDirectorySector))
                {
                    FHeader.FirstDirectorySector = FDirectoryStream.FSectors[0];
                    FHeaderChanged = true;
                }
            // Version 3 headers keep no directory sector count, so only version 4 updates it.
            if ((FHeader.MajorVersion & 0xffff) > 3)
                if (FDirectoryStream != null)
                    if (FDirectoryStream.FSectorsCount != (FHeader.DirectorySectorsCount & 0xffffffffL))
                    {
                        FHeader.DirectorySectorsCount = FDirectoryStream.FSectorsCount;
                        FHeaderChanged = true;
                    }
            if (FMiniFATStream != null)
                if (FMiniFATStream.FSectorsCount != (FHeader.MiniFATSectorsCount & 0xffffffffL))
                {
                    FHeader.MiniFATSectorsCount = FMiniFATStream.FSectorsCount;
                    FHeaderChanged = true;
                }
            if (FMiniFATStream != null)
                if ((FMiniFATStream.FSectorsCount > 0) && (FMiniFATStream.FSectors[0] != FHeader.FirstMiniFATSector))
                {
                    FHeader.FirstMiniFATSector = FMiniFATStream.FSectors[0];
                    FHeaderChanged = true;
                }
            // The header is written once, after all fields are updated.
            if (FHeaderChanged)
            {
                writeHeader();
                FHeaderChanged = false;
            }
        }
    }
    
	/**
	 * Reflects the ReadOnly value given to open; false after createNew and after close.
	 */
	public boolean getIsReadOnly()
	{
	    boolean result = false;
	    result = FIsReadOnly;
	    return result;
	}
	
	/**
	 * Zero before the first open or createNew; otherwise 512 to 4096.
	 */
	public int getSectorSize()
	{
	    int result = 0;
	    result = FSectorSize;
	    return result;
	}
	
	/**
	 * Zero before the first open or createNew; otherwise 1 << MiniSectorShift.
	 */
	public int getMiniSectorSize()
	{
	    int result = 0;
	    result = FMiniSectorSize;
	    return result;
	}
	
	/**
	 * The header's MiniStreamCutoffSize as read or as set by createNew.
	 */
	public int getMiniSectorCutoffSize()
	{
	    int result = 0;
	    result = FMiniSectorCutoffSize;
	    return result;
	}


	/**
	 * Null before open or createNew and after close.
	 */
	public TElCompoundFileStorageEntry getRootEntry()
	{
	    TElCompoundFileStorageEntry result = null;
	    result = FRootEntry;
	    return result;
	}
	
}
