/*
 * Models one entry of a tar archive's directory tree and converts it to and from the tar header
 * format. Each directory entry keeps its children in the inherited list and also indexes them by
 * last path component in two dictionaries: one exact, one keyed by the lowercased name.
 * setFileName keeps both dictionaries in step with renames. The add, remove and find methods walk
 * a path one component at a time through those dictionaries, creating missing intermediate
 * directories and reporting additions and removals to the owning TElTarReader.
 * loadFromTarFileHeader fills the attributes from a parsed header, and saveHeaderToStream renders
 * them back into a fixed-size header block written to a stream.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElBaseTarHeader;
import ObnoRix.Base.TElDictionary;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElTarFileHeader;
import ObnoRix.Base.TElUStarTarHeader;

import java.util.ArrayList;
import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Describes a single entry in a Tar archive directory tree, and implements
 * functions for reading and writing such entries.
 **/
public class TElTarArchiveDirectoryEntry extends TElArchiveDirectoryEntry {
    /**
     * File name as stored in the archive.
     */
    protected String FFileName;
    /**
     * Offset of the entry's header in the archive
     **/
    protected long FLocalHeaderOffset;
    /**
     * Contains attributes for record
     **/
    protected TElTarFileAttributes FAttributes;
    /**
     * Indicates whether directory entry should be processed during archive operation.
     **/
    protected boolean FProcess;
    /**
     * Size value set and returned only through setCompressedSize/getCompressedSize. It is kept
     * apart from the file size held in FAttributes.
     */
    protected long FCompressedSize;
    /**
     * Path to extract to
     **/
    protected String FExtractionPath;
    /**
     * Stream physical operation control
     **/
    protected TElStream FExtractionStream;
    /**
     * Source stream for the entry's data. clearEntries frees it on each child it discards, but
     * Destroy only drops this entry's own reference without freeing it.
     */
    protected TElStream FInputStream;
    /**
     * Checksum parsed from the header by loadFromTarFileHeader. It is not recomputed when
     * attributes change.
     */
    protected int FCheckSum;
    /**
     * Contains last element in path
     **/
    protected String FFileNameLastComponent;
    /**
     * Children keyed by their exact last path component. Entries are added by setFileName on the
     * child and removed by setFileName, removeEntry and clearEntries.
     */
    protected TElDictionary FEntriesDict;
    /**
     * Same children as FEntriesDict, keyed by the lowercased last component so entryWithName can
     * match without regard to case. It must be changed whenever FEntriesDict is, or the two
     * lookups will disagree.
     */
    protected TElDictionary FEntriesDictNoCase;
    protected boolean FAlreadyCompressed;

    /**
     * Builds the path by recursing up through parents and joining each entry's last component with
     * pathConcatenate. Unlike FFileName it gets no trailing "/" for directories and is not passed
     * through pathReverseSlashes.
     */
    public final String getPath() {
        String result = "";
        if (getParent() == null) {
            result = this.getFileName();
        } else {
            result = SBStrUtils.pathConcatenate(getParent().getPath(), this.getFileName());
        }
        return result;
    }

    /**
     * Returns only the last path component. The full stored name lives in FFileName.
     */
    @Override
    public String getFileName() {
        String result = "";
        result = FFileNameLastComponent;
        return result;
    }

    /**
     * The old key must leave the parent's dictionaries before FFileNameLastComponent is
     * overwritten, because the old name is the lookup key. An empty or null name is never
     * registered. A caller that creates a child must set FParent before calling this, or the child
     * never reaches the parent's dictionaries.
     */
    @Override
    public void setFileName(String FName) {
        String TotalPath = "";
        if (getParent() != null) {
            int copyLength;
            if (FFileNameLastComponent == null) {
                copyLength = 0;
            } else {
                copyLength = FFileNameLastComponent.length();
            }
            if (copyLength > 0) {
                getParent().FEntriesDict.remove(FFileNameLastComponent);
                getParent().FEntriesDictNoCase.remove(SBStrUtils.stringToLower(FFileNameLastComponent));
            }
        }
        // Stores the trimmed name as the new last component. This also becomes the key under which
        // the entry is indexed in the parent.
        FFileNameLastComponent = SBStrUtils.zipPathTrim(FName);
        if (getParent() != null) {
            int copyLength;
            if (FFileNameLastComponent == null) {
                copyLength = 0;
            } else {
                copyLength = FFileNameLastComponent.length();
            }
            if (copyLength > 0) {
                getParent().FEntriesDict.setItem(FFileNameLastComponent, this);
                getParent().FEntriesDictNoCase.setItem(SBStrUtils.stringToLower(FFileNameLastComponent), this);
            }
        }
        // FFileName holds the full path used when writing the header. A root entry uses its own
        // name. A child joins the parent's path and its name, then passes the result through
        // pathReverseSlashes.
        if (getParent() == null) {
            TotalPath = FFileNameLastComponent;
        } else {
            TotalPath = SBStrUtils.pathReverseSlashes(SBStrUtils.pathConcatenate(getParent().getPath(), FFileNameLastComponent));
        }
        // Directories carry a trailing "/" in the stored full name, so for example a directory
        // whose joined path is "docs" is stored as "docs/".
        if (this.getIsDirectory()) {
            String[] sRef = new String[1];
            system.fpc_initialize_array_unicodestring(sRef, 0);
            sRef[0] = TotalPath;
            system.fpc_unicodestr_concat(sRef, TotalPath, "/");
            TotalPath = sRef[0];
        }
        FFileName = TotalPath;
    }

    @Override
    public long getFileSize() {
        long result = 0;
        result = FAttributes.getFileSize();
        return result;
    }

    @Override
    public void setFileSize(long Value) {
        FAttributes.setFileSize(Value);
    }

    /**
     * The directory flag lives in the base class, while setIsDirectory here keeps FFileName
     * consistent with it.
     */
    @Override
    public boolean getIsDirectory() {
        return super.FIsDirectory;
    }

    /**
     * Re-applies the current name after flipping the flag, so setFileName adds or drops the
     * trailing "/" in FFileName. Nothing happens when the value is unchanged. The dictionary key
     * is the bare last component and stays the same.
     */
    @Override
    public void setIsDirectory(boolean Value) {
        String FName = "";
        if (this.getIsDirectory() != Value) {
            FName = this.getFileName();
            super.FIsDirectory = Value;
            this.setFileName(FName);
        }
    }

    @Override
    public Date getFileDateModified() {
        Date result = null;
        result = FAttributes.getModifyTime();
        return result;
    }

    @Override
    public void setFileDateModified(Date Value) {
        FAttributes.setModifyTime(Value);
    }

    @Override
    public long getCompressedSize() {
        return FCompressedSize;
    }

    /**
     * The attributes carry a single timestamp, so creation and access times read and write the
     * same modify time. Setting any of the three changes all of them.
     */
    @Override
    public Date getFileDateCreated() {
        Date result = null;
        result = FAttributes.getModifyTime();
        return result;
    }

    @Override
    public Date getFileDateAccessed() {
        Date result = null;
        result = FAttributes.getModifyTime();
        return result;
    }

    @Override
    public void setCompressedSize(long Value) {
        FCompressedSize = Value;
    }

    @Override
    public void setFileDateCreated(Date Value) {
        FAttributes.setModifyTime(Value);
    }

    @Override
    public void setFileDateAccessed(Date Value) {
        FAttributes.setModifyTime(Value);
    }

    /**
     * Assumes every parent in the tree is a tar entry. The cast fails if FParent holds some other
     * entry type.
     */
    public final TElTarArchiveDirectoryEntry getParent() {
        TElTarArchiveDirectoryEntry result = null;
        result = (TElTarArchiveDirectoryEntry) super.FParent;
        return result;
    }

    /**
     * Reads each numeric header field as text: the raw bytes are turned into a string, trimmed,
     * and parsed with oct2Dec. Most fields first pass through truncArray, but mode and checksum do
     * not.
     */
    protected final void loadFromTarFileHeader(TElTarFileHeader Header) {
        FLocalHeaderOffset = Header.getLocalHeaderOffset();
        FAttributes.setMode((int) SBTarUtils.oct2Dec(SBStrUtils.stringTrim(
                SBUtils.stringOfBytes(Header.getBase().getMode()))));
        FAttributes.setUID((int) SBTarUtils.oct2Dec(SBStrUtils.stringTrim(
                SBUtils.stringOfBytes(SBTarUtils.truncArray(Header.getBase().getUID())))));
        FAttributes.setGID((int) SBTarUtils.oct2Dec(SBStrUtils.stringTrim(
                SBUtils.stringOfBytes(SBTarUtils.truncArray(Header.getBase().getGID())))));
        // The UID/GID pair is marked available only when at least one of the two is nonzero. A
        // header with both zero leaves the flag as it was.
        if (FAttributes.getUID() != 0 || FAttributes.getGID() != 0) {
            FAttributes.setUIDAndGIDAvailable(true);
        }
        FAttributes.setFileSize(SBTarUtils.oct2Dec(SBStrUtils.stringTrim(
                SBUtils.stringOfBytes(SBTarUtils.truncArray(Header.getBase().getSize())))));
        FAttributes.setModifyTime(SBUtils.unixTimeToDateTime(
                SBTarUtils.oct2Dec(SBStrUtils.stringTrim(
                        SBUtils.stringOfBytes(SBTarUtils.truncArray(Header.getBase().getMTime()))))));
        FCheckSum = (int) SBTarUtils.oct2Dec(
                SBStrUtils.stringTrim(
                        SBUtils.stringOfBytes(Header.getBase().getCheckSum())));
        // Only the first byte of the type-flag field is used as the file type code.
        FAttributes.setFileTypeCode(system.fpc_char_to_uchar((byte) (Header.getBase().getTypeFlag()[0] & 0xFF)));
        FAttributes.setLinkName(SBStrUtils.stringTrim(
                SBUtils.stringOfBytes(SBTarUtils.truncArray(Header.getBase().getLinkName()))));
        // The UStar extension fields are copied only when the parsed header reports them present.
        // Otherwise user and group names, device numbers and prefix keep their previous values.
        if (Header.getHasUStar()) {
            FAttributes.setHasUStar(true);
            FAttributes.setUName(SBStrUtils.stringTrim(
                    SBUtils.stringOfBytes(SBTarUtils.truncArray(Header.getUStar().getUName()))));
            FAttributes.setGName(SBStrUtils.stringTrim(
                    SBUtils.stringOfBytes(SBTarUtils.truncArray(Header.getUStar().getGName()))));
            FAttributes.setDevMajor(SBStrUtils.stringTrim(
                    SBUtils.stringOfBytes(SBTarUtils.truncArray(Header.getUStar().getDevMajor()))));
            FAttributes.setDevMinor(SBStrUtils.stringTrim(
                    SBUtils.stringOfBytes(SBTarUtils.truncArray(Header.getUStar().getDevMinor()))));
            FAttributes.setPrefix(SBStrUtils.stringTrim(
                    SBUtils.stringOfBytes(SBTarUtils.truncArray(Header.getUStar().getPrefix()))));
        }
    }

    /**
     * Returns true only if the stream position advanced by exactly HeaderSize bytes during the
     * single write. A short write or a stream that does not track position yields false, and
     * nothing is rolled back. The three header objects created here are freed in the finally block
     * whether or not the write succeeds.
     */
    protected final boolean saveHeaderToStream(TElStream Stream) {
        String text = "";
        byte[] header = new byte[0];
        byte[] buffer = new byte[0];
        boolean result = false;
        long sum = 0;
        long pos = 0;
        TElBaseTarHeader baseHeader = null;
        TElUStarTarHeader uStarHeader = null;
        TElTarFileHeader Header = null;

        result = false;
        Header = new TElTarFileHeader();

        baseHeader = new TElBaseTarHeader();
        uStarHeader = new TElUStarTarHeader();
        try {
            // Starts from a zero-filled buffer of BaseSize bytes, so every field the code does not
            // set stays zero.
            buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[SBTarUtils.BaseSize], false, true);
            baseHeader.loadFromBuffer(buffer);

            // The name field comes from the owner's filenameToBytes applied to the full stored
            // name, so the owner is cast to TElTarWriter here. That differs from the TElTarReader
            // the constructor with an owner requires.
            baseHeader.setName(((TElTarWriter) super.FOwner).filenameToBytes(FFileName));
            String[] sRef = new String[1];
            system.fpc_initialize_array_unicodestring(sRef, 0);
            sRef[0] = text;
            // The mode is masked to an unsigned 32-bit value before octal formatting, so an int of
            // -1 is formatted from 4294967295 rather than a negative number.
            system.fpc_unicodestr_concat(sRef, SBTarUtils.dec2Oct(FAttributes.getMode() & 0xFFFFFFFFL, 7), "\0");
            text = sRef[0];

            byte[] temp = new byte[0];
            temp = (byte[]) system.fpc_setlength_dynarr_generic(temp, new byte[8], false, true);
            // Exactly 8 bytes of the built text are copied into the 8-byte mode field.
            SBUtils.sbMove(SBUtils.bytesOfString(text), 0, temp, 0, 8);
            baseHeader.setMode(temp);
            String[] sRef1 = new String[1];
            system.fpc_initialize_array_unicodestring(sRef1, 0);
            sRef1[0] = text;
            system.fpc_unicodestr_concat(sRef1, SBTarUtils.dec2Oct(FAttributes.getUID() & 0xFFFFFFFFL, 7), "\0");
            text = sRef1[0];

            temp = (byte[]) system.fpc_setlength_dynarr_generic(temp, new byte[8], false, true);
            SBUtils.sbMove(SBUtils.bytesOfString(text), 0, temp, 0, 8);
            baseHeader.setUID(temp);
            String[] sRef2 = new String[1];
            system.fpc_initialize_array_unicodestring(sRef2, 0);
            sRef2[0] = text;
            system.fpc_unicodestr_concat(sRef2, SBTarUtils.dec2Oct(FAttributes.getGID() & 0xFFFFFFFFL, 7), "\0");
            text = sRef2[0];

            temp = (byte[]) system.fpc_setlength_dynarr_generic(temp, new byte[8], false, true);
            SBUtils.sbMove(SBUtils.bytesOfString(text), 0, temp, 0, 8);
            baseHeader.setGID(temp);
            String[] sRef3 = new String[1];
            system.fpc_initialize_array_unicodestring(sRef3, 0);
            sRef3[0] = text;
            system.fpc_unicodestr_concat(sRef3, SBTarUtils.dec2Oct(FAttributes.getFileSize(), 11), "\0");
            text = sRef3[0];

            temp = (byte[]) system.fpc_setlength_dynarr_generic(temp, new byte[12], false, true);
            SBUtils.sbMove(SBUtils.bytesOfString(text), 0, temp, 0, 12);
            baseHeader.setSize(temp);
            String[] sRef4 = new String[1];
            system.fpc_initialize_array_unicodestring(sRef4, 0);
            sRef4[0] = text;
            system.fpc_unicodestr_concat(sRef4, SBTarUtils.dec2Oct(SBUtils.dateTimeToUnixTime(FAttributes.getModifyTime()), 11), "\0");
            text = sRef4[0];

            temp = (byte[]) system.fpc_setlength_dynarr_generic(temp, new byte[12], false, true);
            SBUtils.sbMove(SBUtils.bytesOfString(text), 0, temp, 0, 12);
            baseHeader.setMTime(temp);
            // The link name is cut to at most 99 characters, so a 120-character link keeps only
            // its first 99. A null or empty link gives a zero-length array.
            temp = (byte[]) system.fpc_setlength_dynarr_generic(temp, new byte[SBUtils.min(99, FAttributes.getLinkName() == null ? 0 : FAttributes.getLinkName().length())], false, true);
            SBUtils.sbMove(SBUtils.bytesOfString(FAttributes.getLinkName()), 0, temp, 0, SBUtils.min(99, FAttributes.getLinkName() == null ? 0 : FAttributes.getLinkName().length()));
            baseHeader.setLinkName(temp);
            // Only the low byte of the type code is stored in the single type-flag byte.
            baseHeader.getTypeFlag()[0] = (byte) (FAttributes.getFileTypeCode() & 0x000000FF);
            // Header receives a copy of the base fields so that calculateCheckSum can run over
            // them before the checksum field itself is filled in.
            Header.getBase().assign(baseHeader);
            // The UStar part is built only when the attributes say the entry has it. The caps used
            // are 31 characters for user and group names, 7 for each device number and 154 for the
            // prefix.
            if (FAttributes.getHasUStar()) {
                buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[243], false, true);
                uStarHeader.loadFromBuffer(buffer);
                temp = (byte[]) system.fpc_setlength_dynarr_generic(temp, new byte[8], false, true);
                // Writes the 8-byte magic value "ustar  \0" into the UStar header.
                SBUtils.sbMove(SBUtils.bytesOfString("ustar  \0"),
                        0, temp, 0, 8);
                uStarHeader.setMagic(temp);
                temp = (byte[]) system.fpc_setlength_dynarr_generic(temp, new byte[SBUtils.min(31, FAttributes.getUName() == null ? 0 : FAttributes.getUName().length())], false, true);
                SBUtils.sbMove(SBUtils.bytesOfString(FAttributes.getUName()), 0, temp, 0, SBUtils.min(31, FAttributes.getUName() == null ? 0 : FAttributes.getUName().length()));
                uStarHeader.setUName(temp);
                temp = (byte[]) system.fpc_setlength_dynarr_generic(temp, new byte[SBUtils.min(31, FAttributes.getGName() == null ? 0 : FAttributes.getGName().length())], false, true);
                SBUtils.sbMove(SBUtils.bytesOfString(FAttributes.getGName()), 0, temp, 0, SBUtils.min(31, FAttributes.getGName() == null ? 0 : FAttributes.getGName().length()));
                uStarHeader.setGName(temp);
                temp = (byte[]) system.fpc_setlength_dynarr_generic(temp, new byte[SBUtils.min(7, FAttributes.getDevMajor() == null ? 0 : FAttributes.getDevMajor().length())], false, true);
                SBUtils.sbMove(SBUtils.bytesOfString(FAttributes.getDevMajor()), 0, temp, 0, SBUtils.min(7, FAttributes.getDevMajor() == null ? 0 : FAttributes.getDevMajor().length()));
                uStarHeader.setDevMajor(temp);
                temp = (byte[]) system.fpc_setlength_dynarr_generic(temp, new byte[SBUtils.min(7, FAttributes.getDevMinor() == null ? 0 : FAttributes.getDevMinor().length())], false, true);
                SBUtils.sbMove(SBUtils.bytesOfString(FAttributes.getDevMinor()), 0, temp, 0, SBUtils.min(7, FAttributes.getDevMinor() == null ? 0 : FAttributes.getDevMinor().length()));
                uStarHeader.setDevMinor(temp);
                temp = (byte[]) system.fpc_setlength_dynarr_generic(temp, new byte[SBUtils.min(154, FAttributes.getPrefix() == null ? 0 : FAttributes.getPrefix().length())], false, true);
                SBUtils.sbMove(SBUtils.bytesOfString(FAttributes.getPrefix()), 0, temp, 0, SBUtils.min(154, FAttributes.getPrefix() == null ? 0 : FAttributes.getPrefix().length()));
                uStarHeader.setPrefix(temp);
                Header.setHasUStar(true);
                Header.setUStar(new TElUStarTarHeader());
                Header.getUStar().assign(uStarHeader);
            }

            // The checksum is taken from Header as assembled so far. It is then formatted as 6
            // octal digits followed by a NUL and a space, and 8 bytes of the text are stored into
            // the checksum field.
            sum = Header.calculateCheckSum();
            String[] sRef5 = new String[1];
            system.fpc_initialize_array_unicodestring(sRef5, 0);
            sRef5[0] = text;
            String[] u = new String[3];
            system.fpc_initialize_array_unicodestring(u, 0);
            u[0] = SBTarUtils.dec2Oct(sum, 6);
            u[1] = "\0";
            u[2] = " ";
            system.fpc_unicodestr_concat_multi(sRef5, u);
            text = sRef5[0];

            temp = (byte[]) system.fpc_setlength_dynarr_generic(temp, new byte[8], false, true);
            SBUtils.sbMove(SBUtils.bytesOfString(text), 0, temp, 0, 8);
            baseHeader.setCheckSum(temp);
            // Assembles the output block: the base header fills the first BaseSize bytes, and the
            // 243-byte UStar area follows at offset BaseSize. The UStar area is copied even when
            // no UStar data was set.
            header = (byte[]) system.fpc_setlength_dynarr_generic(header, new byte[SBTarUtils.HeaderSize], false, true);
            buffer = baseHeader.saveToBuffer();
            SBUtils.sbMove(buffer, 0, header, 0, SBTarUtils.BaseSize);
            buffer = uStarHeader.saveToBuffer();
            SBUtils.sbMove(buffer, 0, header, SBTarUtils.BaseSize, 243);
            pos = Stream.getPosition();
            Stream.write(header, 0, SBTarUtils.HeaderSize);
            pos = Stream.getPosition() - pos;
            if (pos == SBTarUtils.HeaderSize) {
                result = true;
            }
        } finally {
            Object[] tempBox0 = new Object[1];
            tempBox0[0] = baseHeader;
            SBUtils.freeAndNil(tempBox0);
            baseHeader = (TElBaseTarHeader) tempBox0[0];
            Object[] tempBox1 = new Object[1];
            tempBox1[0] = uStarHeader;
            SBUtils.freeAndNil(tempBox1);
            uStarHeader = (TElUStarTarHeader) tempBox1[0];
            Object[] tempBox2 = new Object[1];
            tempBox2[0] = Header;
            SBUtils.freeAndNil(tempBox2);
            Header = (TElTarFileHeader) tempBox2[0];
        }
        return result;
    }

    /**
     * Index access goes through the inherited list, and the result is cast to the tar entry type.
     */
    protected final TElTarArchiveDirectoryEntry getEntries(int Index) {
        TElTarArchiveDirectoryEntry result = null;
        result = (TElTarArchiveDirectoryEntry) this.internalGetEntries(Index);
        return result;
    }

    /**
     * Constructs a new empty instance of the TElTarArchiveDirectoryEntry object.
     */
    public TElTarArchiveDirectoryEntry() {
        // Creates an entry with no owner. Methods that notify the owner through doEntryAdded or
        // doEntryRemoved depend on FOwner.
        super(null);
        FExtractionPath = "";
        FExtractionStream = null;
        FInputStream = null;
        FAttributes = new TElTarFileAttributes();
        FProcess = true;
        FAlreadyCompressed = false;
        FFileName = "";
        FFileNameLastComponent = "";
        FEntriesDict = new TElDictionary();
        FEntriesDictNoCase = new TElDictionary();
    }

    /**
     * Constructs a new instance of the TElTarArchiveDirectoryEntry class.
     *
     * @param Owner Owning archive object.
     */
    public TElTarArchiveDirectoryEntry(TElBaseArchive Owner) {
        super(Owner);
        // Only a TElTarReader is accepted as owner, because the add and remove methods cast FOwner
        // to it for notifications. Any other owner raises EElTarFatalError after the base
        // constructor has already run.
        if (!(Owner instanceof TElTarReader)) {
            throw new EElTarFatalError("Invalid class owner");
        }
        FExtractionPath = "";
        FExtractionStream = null;
        FInputStream = null;
        FAttributes = new TElTarFileAttributes();
        FProcess = true;
        FAlreadyCompressed = false;
        FFileName = "";
        FFileNameLastComponent = "";
        FEntriesDict = new TElDictionary();
        FEntriesDictNoCase = new TElDictionary();
    }


    @Override
    public void Destroy() {
        // Children are cleared and freed first, while the dictionaries still exist for
        // clearEntries to empty. Only then are the dictionaries and attributes released.
        this.clearEntries();
        Object[] tempBox0 = new Object[1];
        tempBox0[0] = FEntriesDict;
        SBUtils.freeAndNil(tempBox0);
        FEntriesDict = (TElDictionary) tempBox0[0];
        Object[] tempBox1 = new Object[1];
        tempBox1[0] = FEntriesDictNoCase;
        SBUtils.freeAndNil(tempBox1);
        FEntriesDictNoCase = (TElDictionary) tempBox1[0];
        Object[] tempBox2 = new Object[1];
        tempBox2[0] = FAttributes;
        SBUtils.freeAndNil(tempBox2);
        FAttributes = (TElTarFileAttributes) tempBox2[0];
        String[] sRef3 = new String[1];
        system.fpc_initialize_array_unicodestring(sRef3, 0);
        sRef3[0] = FExtractionPath;
        SBUtils.releaseString(sRef3);
        FExtractionPath = sRef3[0];
        String[] sRef5 = new String[1];
        system.fpc_initialize_array_unicodestring(sRef5, 0);
        sRef5[0] = FFileName;
        SBUtils.releaseString(sRef5);
        FFileName = sRef5[0];
        String[] sRef7 = new String[1];
        system.fpc_initialize_array_unicodestring(sRef7, 0);
        sRef7[0] = FFileNameLastComponent;
        SBUtils.releaseString(sRef7);
        FFileNameLastComponent = sRef7[0];
        // The streams are only dereferenced here, not freed.
        FExtractionStream = null;
        FInputStream = null;
        super.Destroy();
    }

    /**
     * Clears the entries list.
     */
    public final void clear() {
        this.clearEntries();
    }

    /**
     * Adds an entry to the entry list, recreating record path.
     *
     * @param APath Path to the entry.
     */
    public final TElTarArchiveDirectoryEntry addEntry(String APath) {
        // Returns null when called on a non-directory. If the path already resolves through
        // entryWithPath, that existing entry is returned and nothing is created.
        String FirstDir = "";
        TElTarArchiveDirectoryEntry result = null;
        TElTarArchiveDirectoryEntry AParent = null;
        if (!this.getIsDirectory()) {
            result = null;
        } else {
            result = this.entryWithPath(APath);
            if (result == null) {
                FirstDir = SBStrUtils.zipPathFirstComponent(APath);
                int copyLength;
                if (FirstDir == null) {
                    copyLength = 0;
                } else {
                    copyLength = FirstDir.length();
                }
                // With a non-empty first component, the method finds or creates that directory and
                // recurses with the rest of the path. For "a/b/c.txt", "a" is found or created
                // here, then "b", and the call that gets an empty first component creates the leaf
                // "c.txt".
                if (copyLength != 0) {
                    AParent = this.entryWithName(FirstDir);
                    if (AParent == null) {
                        AParent = new TElTarArchiveDirectoryEntry(super.FOwner);
                        // FParent is set before setFileName so the new child registers itself in
                        // this entry's dictionaries. setIsDirectory then adds the trailing "/" to
                        // its full name.
                        AParent.FParent = this;
                        AParent.setFileName(FirstDir);
                        AParent.setIsDirectory(true);
                        // Calls the inherited overload taking the base type, which appends to the
                        // entry list. The owner is then told about the new directory.
                        this.addEntry((TElArchiveDirectoryEntry) AParent);
                        ((TElTarReader) super.FOwner).doEntryAdded(AParent);
                    }
                    result = AParent.addEntry(SBStrUtils.pathCutFirstComponent(APath));
                } else {
                    result = new TElTarArchiveDirectoryEntry(super.FOwner);
                    result.FParent = this;
                    result.setFileName(APath);
                    // The leaf becomes a directory only when pathIsDirectory judges the path to
                    // denote one. Otherwise it stays a plain entry.
                    if (SBStrUtils.pathIsDirectory(APath)) {
                        result.setIsDirectory(true);
                    }
                    this.addEntry((TElArchiveDirectoryEntry) result);
                    ((TElTarReader) super.FOwner).doEntryAdded(result);
                }
                String[] tempBox2 = new String[1];
                system.fpc_initialize_array_unicodestring(tempBox2, 0);
                tempBox2[0] = FirstDir;
                SBUtils.releaseString(tempBox2);
                FirstDir = tempBox2[0];
            }
        }
        return result;
    }

    /**
     * Works like addEntry but never checks first whether the full path exists. Intermediate
     * directories are still reused by name, but a leaf is created on every call. Returns null on a
     * non-directory.
     */
    public final TElTarArchiveDirectoryEntry addNewEntry(String APath) {
        String FirstDir = "";
        TElTarArchiveDirectoryEntry result = null;
        TElTarArchiveDirectoryEntry AParent = null;
        if (!this.getIsDirectory()) {
            result = null;
        } else {
            FirstDir = SBStrUtils.zipPathFirstComponent(APath);
            int copyLength;
            if (FirstDir == null) {
                copyLength = 0;
            } else {
                copyLength = FirstDir.length();
            }
            if (copyLength != 0) {
                String firstComponent = FirstDir;
                if (FirstDir == null) {
                    copyLength = 0;
                } else {
                    copyLength = FirstDir.length();
                }
                // a drive prefix such as "C:" is skipped
                if (firstComponent.charAt(copyLength - 1) == ':') {
                    // A first component ending in ':' is dropped and the rest of the path is added
                    // at this same level, so "C:/x/y" is added as "x/y".
                    result = this.addNewEntry(SBStrUtils.pathCutFirstComponent(APath));
                } else {
                    AParent = this.entryWithName(FirstDir);
                    if (AParent == null) {
                        AParent = new TElTarArchiveDirectoryEntry(super.FOwner);
                        AParent.FParent = this;
                        AParent.setFileName(FirstDir);
                        AParent.setIsDirectory(true);
                        this.addEntry((TElArchiveDirectoryEntry) AParent);
                        ((TElTarReader) super.FOwner).doEntryAdded(AParent);
                    }
                    // Recurses into the found or newly created intermediate directory with the
                    // first component cut off.
                    result = AParent.addNewEntry(SBStrUtils.pathCutFirstComponent(APath));
                }
            } else {
                // The last component is created and linked here, in the same order as in addEntry:
                // parent first, then name, then the directory flag, list append and owner
                // notification.
                result = new TElTarArchiveDirectoryEntry(super.FOwner);
                result.FParent = this;
                result.setFileName(APath);
                if (SBStrUtils.pathIsDirectory(APath)) {
                    result.setIsDirectory(true);
                }
                this.addEntry((TElArchiveDirectoryEntry) result);
                ((TElTarReader) super.FOwner).doEntryAdded(result);
            }
            String[] tempBox2 = new String[1];
            system.fpc_initialize_array_unicodestring(tempBox2, 0);
            tempBox2[0] = FirstDir;
            SBUtils.releaseString(tempBox2);
            FirstDir = tempBox2[0];
        }
        return result;
    }

    /**
     * Removes a specified entry from the entry list.
     *
     * @param Entry Entry object to remove.
     */
    public final boolean removeEntry(TElTarArchiveDirectoryEntry Entry) {
        // Children of the removed entry are cleared and freed first. The owner is then notified,
        // and the entry's keys are taken out of both dictionaries before it leaves the list. The
        // result is whatever internalRemoveEntry reports. The entry is assumed to be a child of
        // this one; its name keys are removed from this entry's dictionaries whatever its parent
        // is.
        int Index = 0;
        Entry.clearEntries();
        ((TElTarReader) super.FOwner).doEntryRemoved(Entry);
        FEntriesDict.remove(((TElArchiveDirectoryEntry) Entry).getFileName());
        FEntriesDictNoCase.remove(SBStrUtils.stringToLower(Entry.getFileName()));
        boolean result = this.internalRemoveEntry((TElArchiveDirectoryEntry) Entry);
        return result;
    }

    /**
     * Removes an entry from the records.
     *
     * @param APath Path to the entry.
     */
    public final boolean removeEntry(String APath) {
        // Defaults to case-sensitive matching.
        boolean result = false;
        result = this.removeEntry(APath, true);
        return result;
    }

    /**
     * Removes an entry from the records.
     *
     * @param APath         Path to the entry.
     * @param caseSensitive Flag determining whether path lookup is case sensitive.
     */
    public final boolean removeEntry(String APath, boolean caseSensitive) {
        // Descends one path component at a time through entryWithName, so every intermediate
        // directory must exist. Returns false if any component is missing or this entry is not a
        // directory.
        String FirstDir = "";
        boolean result = false;
        TElTarArchiveDirectoryEntry Entry = null;
        result = false;
        if (this.getIsDirectory()) {
            FirstDir = SBStrUtils.zipPathFirstComponent(APath);
            int copyLength;
            if (FirstDir == null) {
                copyLength = 0;
            } else {
                copyLength = FirstDir.length();
            }
            if (copyLength != 0) {
                Entry = this.entryWithName(FirstDir, caseSensitive);
                if (Entry != null) {
                    result = Entry.removeEntry(SBStrUtils.pathCutFirstComponent(APath), caseSensitive);
                }
            } else {
                // At the last component the matching child is removed through removeEntry(Entry),
                // which also clears that child's own subtree.
                Entry = this.entryWithName(APath, caseSensitive);
                if (Entry != null) {
                    result = this.removeEntry(Entry);
                }
            }
            String[] tempBox1 = new String[1];
            system.fpc_initialize_array_unicodestring(tempBox1, 0);
            tempBox1[0] = FirstDir;
            SBUtils.releaseString(tempBox1);
            FirstDir = tempBox1[0];
        }
        return result;
    }

    /**
     * Clears the entry list.
     */
    @Override
    public void clearEntries() {
        // Depth-first: each child empties its own subtree before being freed. Each child's input
        // stream is freed and the owner is notified of each removal. The list and both
        // dictionaries are emptied only after the loop, so they are still intact while children
        // are processed.
        TElTarArchiveDirectoryEntry Entry = null;
        int i = 0;
        int last = super.FEntries.getCount() - 1;
        for (i = 0; i <= last; i++) {
            Entry = (TElTarArchiveDirectoryEntry) super.FEntries.getItem(i);
            Entry.clearEntries();
            if (Entry.FInputStream != null) {
                Object[] tempBox2 = new Object[1];
                tempBox2[0] = Entry.FInputStream;
                SBUtils.freeAndNil(tempBox2);
                Entry.FInputStream = (TElStream) tempBox2[0];
            }
            ((TElTarReader) super.FOwner).doEntryRemoved(Entry);
            ((TObject) Entry).Free();
        }
        ((ArrayList) super.FEntries).clear();
        FEntriesDict.clear();
        FEntriesDictNoCase.clear();
    }

    /**
     * Returns entry with a specified file name.
     *
     * @param AName File name.
     * @return the entry object or <b>null</b> if not found.
     */
    public final TElTarArchiveDirectoryEntry entryWithName(String AName) {
        // Defaults to case-sensitive lookup.
        TElTarArchiveDirectoryEntry result = null;
        result = this.entryWithName(AName, true);
        return result;
    }

    /**
     * Returns entry with a specified file name.
     *
     * @param AName         File name.
     * @param caseSensitive Flag showing whether name lookup is case sensitive.
     * @return the entry object or <b>null</b> if not found.
     */
    public final TElTarArchiveDirectoryEntry entryWithName(String AName, boolean caseSensitive) {
        // Trims the name the same way setFileName does, so lookups and stored keys match. A
        // non-directory always yields null. Case-insensitive lookup lowercases the trimmed name
        // and uses the second dictionary. For example "Readme.TXT" finds a child stored as
        // "readme.txt".
        String TrimName = "";
        TElTarArchiveDirectoryEntry result = null;
        result = null;
        if (this.getIsDirectory()) {
            TrimName = SBStrUtils.zipPathTrim(AName);
            try {
                if (!caseSensitive) {
                    result = (TElTarArchiveDirectoryEntry) FEntriesDictNoCase.getItem(SBStrUtils.stringToLower(TrimName));
                } else {
                    result = (TElTarArchiveDirectoryEntry) FEntriesDict.getItem(TrimName);
                }
            } finally {
                String[] tempBox1 = new String[1];
                system.fpc_initialize_array_unicodestring(tempBox1, 0);
                tempBox1[0] = TrimName;
                SBUtils.releaseString(tempBox1);
                TrimName = tempBox1[0];
            }
        }
        return result;
    }

    /**
     * Finds the entry with a given path.
     *
     * @param APath Path to find the entry by.
     * @return The entry object or <b>null</b>, if the object is not found.
     */
    public final TElTarArchiveDirectoryEntry entryWithPath(String APath) {
        // Defaults to case-sensitive lookup.
        TElTarArchiveDirectoryEntry result = null;
        result = this.entryWithPath(APath, true);
        return result;
    }

    /**
     * Finds the entry with a given path.
     *
     * @param APath         Path to find the entry by.
     * @param caseSensitive Flag determining whether path lookup is case sensitive.
     * @return The entry object or <b>null</b>, if the object is not found.
     */
    public final TElTarArchiveDirectoryEntry entryWithPath(String APath, boolean caseSensitive) {
        // Resolves the path recursively, one component per directory level, and returns null as
        // soon as a component is missing. For "a/b/c", "a" is looked up here, "b/c" is passed to
        // the child, and so on until only a leaf name is left for entryWithName.
        String FirstDir = "";
        TElTarArchiveDirectoryEntry result = null;
        TElTarArchiveDirectoryEntry AParent = null;
        if (!this.getIsDirectory()) {
            result = null;
        } else {
            FirstDir = SBStrUtils.zipPathFirstComponent(APath);
            int copyLength;
            if (FirstDir == null) {
                copyLength = 0;
            } else {
                copyLength = FirstDir.length();
            }
            if (copyLength != 0) {
                AParent = this.entryWithName(FirstDir, caseSensitive);
                if (AParent != null) {
                    result = AParent.entryWithPath(SBStrUtils.pathCutFirstComponent(APath), caseSensitive);
                } else {
                    result = null;
                }
            } else {
                result = this.entryWithName(APath, caseSensitive);
            }
            String[] tempBox1 = new String[1];
            system.fpc_initialize_array_unicodestring(tempBox1, 0);
            tempBox1[0] = FirstDir;
            SBUtils.releaseString(tempBox1);
            FirstDir = tempBox1[0];
        }
        return result;
    }

    /**
     * Same result as getEntryByIndex. Both read the inherited child list through getEntries.
     */
    public final TElTarArchiveDirectoryEntry getEntry(int Index) {
        TElTarArchiveDirectoryEntry result = null;
        result = this.getEntries(Index);
        return result;
    }

    /**
     * Returns the entry with the given index in the list.
     *
     * @param Index Entry index.
     * @return The entry object.
     */
    public final TElTarArchiveDirectoryEntry getEntryByIndex(int Index) {
        TElTarArchiveDirectoryEntry result = null;
        result = this.getEntries(Index);
        return result;
    }

// Additional Tar-specific fields
    public long getLocalHeaderOffset() {
        return FLocalHeaderOffset;
    }

    public void setLocalHeaderOffset(long Value) {
        FLocalHeaderOffset = Value;
    }

    /**
     * Returns the live attribute object, so changes made through it alter what saveHeaderToStream
     * writes.
     */
    public TElTarFileAttributes getAttributes() {
        return FAttributes;
    }

    /**
     * Returns the header checksum read from the archive.
     */
    public int getCheckSum() {
        return FCheckSum;
    }

    /**
     * Indicates whether the entry should be processed during archive operation.
     */
    public boolean getProcess() {
        return FProcess;
    }

    /**
     * Only stores the flag. Whether an archive operation skips the entry depends on code reading
     * getProcess.
     */
    public void setProcess(boolean Value) {
        FProcess = Value;
    }

    /**
     * Path to extract this entry to.
     */
    public String getExtractionPath() {
        return FExtractionPath;
    }

    public void setExtractionPath(String Value) {
        FExtractionPath = Value;
    }

    /**
     * Stream to extract this entry to.
     */
    public TElStream getExtractionStream() {
        return FExtractionStream;
    }

    /**
     * Stores the reference only. This entry's Destroy never frees the extraction stream.
     */
    public void setExtractionStream(TElStream Value) {
        FExtractionStream = Value;
    }

    /**
     * Stream to read this entry's data from when adding it to an archive.
     */
    public TElStream getInputStream() {
        return FInputStream;
    }

    /**
     * Stores the reference only. The stream is freed only when a parent's clearEntries discards
     * this entry.
     */
    public void setInputStream(TElStream Value) {
        FInputStream = Value;
    }
}
