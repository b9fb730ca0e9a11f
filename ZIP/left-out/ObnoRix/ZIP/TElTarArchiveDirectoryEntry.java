/*
 * Models one node of an in-memory tar directory tree. Each directory node keeps its children in a
 * base-class list and in two dictionaries keyed by the child's last name component, one exact and
 * one lowercased, and setFileName keeps both in sync whenever a name changes. The path methods
 * (addEntry, addNewEntry, removeEntry, entryWithPath) split off the first path component, recurse
 * into the matching child directory and tell the owning reader about additions and removals.
 * loadFromTarFileHeader fills the attributes from a parsed header's octal text fields, and
 * saveHeaderToStream does the reverse, writing one 512-byte header block to a stream. File size
 * and all three dates are read from and written to the shared attribute object rather than to
 * fields of the entry.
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
 * Both constructors give each instance its own attribute object and two empty name dictionaries.
 * Any entry can therefore act as a directory once setIsDirectory(true) is called.
 */
public class TElTarArchiveDirectoryEntry extends TElArchiveDirectoryEntry 
{
    static
    {
        // The helper called here has an empty body, so loading the class does nothing more.
        fpc_init_typed_consts_helper();
    }

    protected final void loadFromTarFileHeader(TElTarFileHeader header)
    {
        FLocalHeaderOffset = header.getLocalHeaderOffset();
        // Each numeric header field holds octal text: its bytes become a string, which is trimmed
        // and parsed by oct2Dec, so mode text "644" yields 420. Mode and checksum skip truncArray,
        // unlike the other fields.
        FAttributes.setMode((int) SBTarUtils.oct2Dec(SBStrUtils.stringTrim(SBUtils.stringOfBytes(header.getBase().getMode()))));
        FAttributes.setUID((int) SBTarUtils.oct2Dec(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(header.getBase().getUID())))));
        FAttributes.setGID((int) SBTarUtils.oct2Dec(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(header.getBase().getGID())))));
        // The availability flag is raised only when at least one id is nonzero, so an entry whose
        // ids are both 0 reads as having no ids.
        if (FAttributes.getUID() != 0 || FAttributes.getGID() != 0)
            FAttributes.setUIDAndGIDAvailable(true);
        FAttributes.setFileSize(SBTarUtils.oct2Dec(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(header.getBase().getSize())))));
        // The mtime field holds Unix seconds, which are converted to a date.
        FAttributes.setModifyTime(SBUtils.unixTimeToDateTime(SBTarUtils.oct2Dec(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(header.getBase().getMTime()))))));    
        FCheckSum = (int) SBTarUtils.oct2Dec(SBStrUtils.stringTrim(SBUtils.stringOfBytes(header.getBase().getCheckSum())));
        // Only the first byte of the type flag field is used.
        FAttributes.setFileTypeCode(system.fpc_char_to_uchar(header.getBase().getTypeFlag()[0]));
        FAttributes.setLinkName(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(header.getBase().getLinkName()))));
        // The ustar names, device numbers and prefix are read only when the parsed header reports
        // a ustar part; otherwise the attributes keep their previous values.
        if (header.getHasUStar()) 
        {
            FAttributes.setHasUStar(true);
            FAttributes.setUName(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(header.getUStar().getUName()))));
            FAttributes.setGName(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(header.getUStar().getGName()))));
            FAttributes.setDevMajor(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(header.getUStar().getDevMajor()))));
            FAttributes.setDevMinor(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(header.getUStar().getDevMinor()))));
            FAttributes.setPrefix(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(header.getUStar().getPrefix()))));
        }
    }

    /**
     * Returns true only when the stream position advances by exactly 512 bytes. The three header
     * objects are freed in the finally block even if an exception is thrown.
     */
    protected final boolean saveHeaderToStream(TElStream stream)
    {
        String St = "";
        byte[] header_a = new byte[0], buf = new byte[0], temp;
        boolean result;
        long sum, count;
        TElTarFileHeader header;
        TElBaseTarHeader base;
        TElUStarTarHeader uStar;

        temp = SBUtils.emptyArray();
        result = false;
        header = new TElTarFileHeader();
        base = new TElBaseTarHeader();
        uStar = new TElUStarTarHeader();
        try
        {
            byte[][] bref1 = new byte[][] { buf };
            // The base part of the block is 257 bytes and the ustar part is 243, which adds up to
            // one 512-byte tar block.
            SBUtils.setLength(bref1, 257);
            buf = bref1[0];
            base.loadFromBuffer(buf);
            // The name is encoded by the owner cast to TElTarWriter, so an entry whose owner is
            // not a TElTarWriter fails here with a ClassCastException.
            base.setName(((TElTarWriter)(FOwner)).filenameToBytes(FFileName));
            
            String[] bref2 = new String[] { St };
            // St becomes the octal digits of the mode followed by a NUL, and exactly 8 bytes of it
            // are copied into the 8-byte field. The 0xffffffffL mask reads the int as unsigned, so
            // a negative int becomes a large positive number rather than a negative one.
            system.fpc_unicodestr_concat(bref2, SBTarUtils.dec2Oct(FAttributes.getMode() & 0xffffffffL, 7), "\0");
            St = bref2[0];

            byte[][] bref3 = new byte[][] { temp };
            SBUtils.setLength(bref3, 8);
            temp = bref3[0];

            SBUtils.sbMove(SBUtils.bytesOfString(St), 0, temp, 0, 8);
            base.setMode(temp);
            String[] bref4 = new String[] { St };
            system.fpc_unicodestr_concat(bref4, SBTarUtils.dec2Oct(FAttributes.getUID() & 0xffffffffL, 7), "\0");
            St = bref4[0];

            byte[][] bref5 = new byte[][] { temp };
            SBUtils.setLength(bref5, 8);
            temp = bref5[0];

            SBUtils.sbMove(SBUtils.bytesOfString(St), 0, temp, 0, 8);
            base.setUID(temp);
            String[] bref6 = new String[] { St };
            system.fpc_unicodestr_concat(bref6, SBTarUtils.dec2Oct(FAttributes.getGID() & 0xffffffffL, 7), "\0");
            St = bref6[0];

            byte[][] bref7 = new byte[][] { temp };
            SBUtils.setLength(bref7, 8);
            temp = bref7[0];

            SBUtils.sbMove(SBUtils.bytesOfString(St), 0, temp, 0, 8);
            base.setGID(temp);
            String[] bref8 = new String[] { St };
            // Size and mtime use an octal width of 11 plus a NUL, filling their 12-byte fields.
            system.fpc_unicodestr_concat(bref8, SBTarUtils.dec2Oct(FAttributes.getFileSize(), 11), "\0");
            St = bref8[0];

            byte[][] bref9 = new byte[][] { temp };
            SBUtils.setLength(bref9, 12);
            temp = bref9[0];

            SBUtils.sbMove(SBUtils.bytesOfString(St), 0, temp, 0, 12);
            base.setSize(temp);
            String[] bref10 = new String[] { St };
            // The modify date is converted back to Unix seconds before octal encoding.
            system.fpc_unicodestr_concat(bref10, SBTarUtils.dec2Oct(SBUtils.dateTimeToUnixTime(FAttributes.getModifyTime()), 11), "\0");
            St = bref10[0];

            byte[][] bref11 = new byte[][] { temp };
            SBUtils.setLength(bref11, 12);
            temp = bref11[0];

            SBUtils.sbMove(SBUtils.bytesOfString(St), 0, temp, 0, 12);
            base.setMTime(temp);
            String linkName = FAttributes.getLinkName();
            int linkNameLen = linkName == null ? 0 : linkName.length();
            byte[][] bref12 = new byte[][] { temp };
            // The link name is cut to at most 99 characters, leaving room in the 100-byte tar
            // field; a null or empty name gives a zero-length array.
            SBUtils.setLength(bref12, (int) SBUtils.min(99L, linkNameLen));
            temp = bref12[0];

            SBUtils.sbMove(SBUtils.bytesOfString(FAttributes.getLinkName()), 0, temp, 0, (int) SBUtils.min(99L, linkNameLen));
            base.setLinkName(temp);
            // Only the low byte of the type code is stored.
            base.getTypeFlag()[0] = (byte)(FAttributes.getFileTypeCode() & 0xff);
            // The header receives a copy of base so its checksum can be computed over the fields
            // set so far.
            header.getBase().assign(base);
            if (FAttributes.getHasUStar()) 
            {
                byte[][] bref13 = new byte[][] { buf };
                SBUtils.setLength(bref13, 243);
                buf = bref13[0];

                uStar.loadFromBuffer(buf);
                byte[][] bref14 = new byte[][] { temp };
                SBUtils.setLength(bref14, 8);
                temp = bref14[0];

                // This sets the 8-byte magic text of the ustar part.
                SBUtils.sbMove(SBUtils.bytesOfString("ustar  \0"), 0, temp, 0, 8);
                uStar.setMagic(temp);
                String uName = FAttributes.getUName();
                int uNameLen = uName == null ? 0 : uName.length();
                byte[][] bref15 = new byte[][] { temp };
                // User and group names are cut to 31 characters, fitting 32-byte fields; device
                // numbers below are cut to 7 (8-byte fields) and the prefix to 154 (155 bytes).
                SBUtils.setLength(bref15, (int) SBUtils.min(31L, uNameLen));
                temp = bref15[0];

                SBUtils.sbMove(SBUtils.bytesOfString(FAttributes.getUName()), 0, temp, 0, (int) SBUtils.min(31L, uNameLen));
                uStar.setUName(temp);
                String gName = FAttributes.getGName();
                int gNameLen = gName == null ? 0 : gName.length();
                byte[][] bref16 = new byte[][] { temp };
                SBUtils.setLength(bref16, (int) SBUtils.min(31L, gNameLen));
                temp = bref16[0];

                SBUtils.sbMove(SBUtils.bytesOfString(FAttributes.getGName()), 0, temp, 0, (int) SBUtils.min(31L, gNameLen));
                uStar.setGName(temp);
                String devMajor = FAttributes.getDevMajor();
                int devMajorLen = devMajor == null ? 0 : devMajor.length();
                byte[][] bref17 = new byte[][] { temp };
                SBUtils.setLength(bref17, (int) SBUtils.min(7L, devMajorLen));
                temp = bref17[0];

                SBUtils.sbMove(SBUtils.bytesOfString(FAttributes.getDevMajor()), 0, temp, 0, (int) SBUtils.min(7L, devMajorLen));
                uStar.setDevMajor(temp);
                String devMinor = FAttributes.getDevMinor();
                int devMinorLen = devMinor == null ? 0 : devMinor.length();
                byte[][] bref18 = new byte[][] { temp };
                SBUtils.setLength(bref18, (int) SBUtils.min(7L, devMinorLen));
                temp = bref18[0];

                SBUtils.sbMove(SBUtils.bytesOfString(FAttributes.getDevMinor()), 0, temp, 0, (int) SBUtils.min(7L, devMinorLen));
                uStar.setDevMinor(temp);
                String prefix = FAttributes.getPrefix();
                int prefixLen = prefix == null ? 0 : prefix.length();
                byte[][] bref19 = new byte[][] { temp };
                SBUtils.setLength(bref19, (int) SBUtils.min(154L, prefixLen));
                temp = bref19[0];

                SBUtils.sbMove(SBUtils.bytesOfString(FAttributes.getPrefix()), 0, temp, 0, (int) SBUtils.min(154L, prefixLen));
                uStar.setPrefix(temp);
                header.setHasUStar(true);
                // The header gets its own ustar object and copies the local one into it, because
                // the local uStar is freed in the finally block.
                header.setUStar(new TElUStarTarHeader());
                header.getUStar().assign(uStar);
            }

            // The checksum is taken from the header's copies, then written as 6 octal digits, a
            // NUL and a space (8 bytes). It goes into base, which is the object serialized below.
            sum = header.calculateCheckSum();
            String[] bref20 = new String[] { St };
            system.fpc_unicodestr_concat_multi(bref20, new String[] { SBTarUtils.dec2Oct(sum, 6), "\0", " " });
            St = bref20[0];

            byte[][] bref21 = new byte[][] { temp };
            SBUtils.setLength(bref21, 8);
            temp = bref21[0];

            SBUtils.sbMove(SBUtils.bytesOfString(St), 0, temp, 0, 8);
            base.setCheckSum(temp);
            byte[][] bref22 = new byte[][] { header_a };
            SBUtils.setLength(bref22, 512);
            header_a = bref22[0];

            buf = base.saveToBuffer();
            // Base bytes fill offsets 0 to 256 and the ustar bytes fill 257 to 499 of the block.
            SBUtils.sbMove(buf, 0, header_a, 0, 257);
            buf = uStar.saveToBuffer();
            SBUtils.sbMove(buf, 0, header_a, 257, 243);
            // Success is judged by the change in stream position, not by a return value from
            // write.
            count = stream.getPosition();
            stream.write(header_a, 0, 512);
            count = stream.getPosition() - count;
            if (count == 512)
                result = true;
        }
        finally
        {
            Object[] bref23 = new Object[] { base };
            SBUtils.freeAndNil(bref23);
            base = (TElBaseTarHeader) bref23[0];

            Object[] bref24 = new Object[] { uStar };
            SBUtils.freeAndNil(bref24);
            uStar = (TElUStarTarHeader) bref24[0];

            Object[] bref25 = new Object[] { header };
            SBUtils.freeAndNil(bref25);
            header = (TElTarFileHeader) bref25[0];

        }
        return result;
    }
    
    /**
     * The owner passed here is null. Methods that call doEntryAdded or doEntryRemoved through
     * FOwner then throw a NullPointerException.
     */
    public TElTarArchiveDirectoryEntry()
    {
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

    public TElTarArchiveDirectoryEntry(TElBaseArchive owner)
    {
        super(owner);
        // The owner must be a TElTarReader, because the tree methods cast FOwner to that type to
        // send notifications.
        if (!(owner instanceof TElTarReader))
            throw new EElTarFatalError("Invalid class owner");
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
    public void Destroy()
    {
        // Children are cleared first because clearEntries empties both dictionaries, which are
        // freed right after. The two streams are only dropped, not freed.
        clearEntries();
        Object[] bref1 = new Object[] { FEntriesDict };
        SBUtils.freeAndNil(bref1);
        FEntriesDict = (TElDictionary) bref1[0];

        Object[] bref2 = new Object[] { FEntriesDictNoCase };
        SBUtils.freeAndNil(bref2);
        FEntriesDictNoCase = (TElDictionary) bref2[0];

        Object[] bref3 = new Object[] { FAttributes };
        SBUtils.freeAndNil(bref3);
        FAttributes = (TElTarFileAttributes) bref3[0];

        String[] bref4 = new String[] { FExtractionPath };
        SBUtils.releaseString(bref4);
        FExtractionPath = bref4[0];

        String[] bref5 = new String[] { FFileName };
        SBUtils.releaseString(bref5);
        FFileName = bref5[0];

        String[] bref6 = new String[] { FFileNameLastComponent };
        SBUtils.releaseString(bref6);
        FFileNameLastComponent = bref6[0];

        FExtractionStream = null;
        FInputStream = null;
        super.Destroy();
    }
    
    public final void clear()
    {
        clearEntries();
    }
    
    /**
     * Works only on a directory; for a file entry it returns null. If the full path already
     * exists, that entry is returned unchanged, so repeated calls do not create duplicates.
     */
    public final TElTarArchiveDirectoryEntry addEntry(String path)
    {
        TElTarArchiveDirectoryEntry result;
        String firstDir = "";
        TElTarArchiveDirectoryEntry parent;

        if (!getIsDirectory())
            result = null;
        else 
        {
            result = entryWithPath(path);
            if (result == null) 
            {
                firstDir = SBStrUtils.zipPathFirstComponent(path);
                if ((firstDir == null ? 0 : firstDir.length()) != 0) 
                {
                    parent = entryWithName(firstDir);
                    if (parent == null) 
                    {
                        parent = new TElTarArchiveDirectoryEntry(FOwner);
                        // FParent must be set before setFileName, so the name is registered in
                        // this entry's dictionaries and the full path is built from this entry.
                        parent.FParent = this;
                        parent.setFileName(firstDir);
                        parent.setIsDirectory(true);
                        addEntry(parent);
                        ((TElTarReader)(FOwner)).doEntryAdded(parent);
                    }
                    // For "a/b.txt" on this entry: child "a" is found or created as a directory,
                    // then a.addEntry("b.txt") creates the leaf.
                    result = parent.addEntry(SBStrUtils.pathCutFirstComponent(path));
                } 
                else
                {
                    result = new TElTarArchiveDirectoryEntry(FOwner);
                    result.FParent = this;
                    result.setFileName(path);
                    // Whether the leaf becomes a directory is decided by pathIsDirectory on the
                    // remaining path.
                    if (SBStrUtils.pathIsDirectory(path))
                        result.setIsDirectory(true);
                    addEntry(result);
                    ((TElTarReader)(FOwner)).doEntryAdded(result);
                }

                String[] bref1 = new String[] { firstDir };
                SBUtils.releaseString(bref1);
                firstDir = bref1[0];

            }
        }

        return result;
    }
    
    /**
     * Unlike addEntry, this does not look up the whole path first. Intermediate directories are
     * reused, but the leaf is always created anew.
     */
    public final TElTarArchiveDirectoryEntry addNewEntry(String path)
    {
        TElTarArchiveDirectoryEntry result;
        String firstDir = "";
        TElTarArchiveDirectoryEntry parent;

        if (!getIsDirectory())
            result = null;
        else 
        {
            firstDir = SBStrUtils.zipPathFirstComponent(path);
            if ((firstDir == null ? 0 : firstDir.length()) != 0) 
            {
                // a drive specifier such as "C:" is skipped
                if (firstDir.charAt(firstDir.length() - 1) == ':')
                    result = addNewEntry(SBStrUtils.pathCutFirstComponent(path));
                else 
                {
                    // An existing child with this exact name is reused as the intermediate
                    // directory.
                    parent = entryWithName(firstDir);
                    if (parent == null) 
                    {
                        parent = new TElTarArchiveDirectoryEntry(FOwner);
                        parent.FParent = this;
                        parent.setFileName(firstDir);
                        parent.setIsDirectory(true);
                        addEntry(parent);
                        ((TElTarReader)(FOwner)).doEntryAdded(parent);
                    }
                    result = parent.addNewEntry(SBStrUtils.pathCutFirstComponent(path));
                }
            } 
            else
            {
                // setFileName puts the new leaf into the dictionaries, replacing any earlier
                // mapping for the same name.
                result = new TElTarArchiveDirectoryEntry(FOwner);
                result.FParent = this;
                result.setFileName(path);
                if (SBStrUtils.pathIsDirectory(path))
                    result.setIsDirectory(true);
                addEntry(result);
                ((TElTarReader)(FOwner)).doEntryAdded(result);
            }

            String[] bref1 = new String[] { firstDir };
            SBUtils.releaseString(bref1);
            firstDir = bref1[0];

        }

        return result;
    }
    
    public final boolean removeEntry(TElTarArchiveDirectoryEntry entry)
    {
        boolean result;
        // The entry's subtree is freed first, then the owner is notified. Next its last-component
        // name, which matches the dictionary keys, is removed, and finally the base list drops it.
        entry.clearEntries();
        ((TElTarReader)(FOwner)).doEntryRemoved(entry);
        FEntriesDict.remove(entry.getFileName());
        FEntriesDictNoCase.remove(SBStrUtils.stringToLower(entry.getFileName()));
        result = internalRemoveEntry(entry);
        return result;
    }
    
    /**
     * Matches names case-sensitively.
     */
    public final boolean removeEntry(String path)
    {
        boolean result = false;
        result = removeEntry(path, true);
        return result;
    }
    
    /**
     * Returns false when this entry is not a directory or when any component of the path is not
     * found.
     */
    public final boolean removeEntry(String path, boolean caseSensitive)
    {
        boolean result = false;
        TElTarArchiveDirectoryEntry entry;
        String firstDir = "";

        result = false;
        if (getIsDirectory()) 
        {
            firstDir = SBStrUtils.zipPathFirstComponent(path);
            if ((firstDir == null ? 0 : firstDir.length()) != 0) 
            {
                entry = entryWithName(firstDir, caseSensitive);
                if (entry != null) 
                    result = entry.removeEntry(SBStrUtils.pathCutFirstComponent(path), caseSensitive);
            } 
            else
            {
                entry = entryWithName(path, caseSensitive);
                if (entry != null)
                    result = removeEntry(entry);
            }

            String[] bref1 = new String[] { firstDir };
            SBUtils.releaseString(bref1);
            firstDir = bref1[0];

        }

        return result;
    }
    
    /**
     * Works depth-first: each child's own children are freed before the child, and its input
     * stream is freed. Then the owner is notified and the child is freed. With no children, stop
     * is -1 and the loop is skipped.
     */
    @Override
    public void clearEntries()
    {
        TElTarArchiveDirectoryEntry entry;
        int i, stop;
        stop = FEntries.getCount() - 1;
        i = 0;
        if (stop >= i) 
        {
            // i starts at -1 so the pre-increment visits indexes 0 through stop.
            i--;
            do 
            {
                i++;
                entry = (TElTarArchiveDirectoryEntry)(FEntries.getItem(i));
                entry.clearEntries();
                
                if (entry.FInputStream != null) 
                {
                    Object[] bref1 = new Object[] { entry.FInputStream };
                    SBUtils.freeAndNil(bref1);
                    entry.FInputStream = (TElStream) bref1[0];

                }
                
                ((TElTarReader)(FOwner)).doEntryRemoved(entry);
                ((TObject)(entry)).Free();
            } while (!(stop == i));
        }
        ((ArrayList)(FEntries)).clear();
        FEntriesDict.clear();
        FEntriesDictNoCase.clear();
    }
    
    /**
     * Matches names case-sensitively.
     */
    public final TElTarArchiveDirectoryEntry entryWithName(String name)
    {
        TElTarArchiveDirectoryEntry result = null;
        result = entryWithName(name, true);
        return result;
    }
    
    public final TElTarArchiveDirectoryEntry entryWithName(String AName, boolean CaseSensitive)
    {
        TElTarArchiveDirectoryEntry result = null;
        String TrimName = "";
        result = null;
        if (getIsDirectory()) 
        {
            // The name is trimmed the same way setFileName trims its keys, so lookups match the
            // stored keys.
            TrimName = SBStrUtils.zipPathTrim(AName);
            try 
            {
                // The case-insensitive dictionary is keyed by lowercased names, so the query is
                // lowercased too.
                if (!CaseSensitive)
                    result = (TElTarArchiveDirectoryEntry)(FEntriesDictNoCase.getItem(SBStrUtils.stringToLower(TrimName)));
                else 
                    result = (TElTarArchiveDirectoryEntry)(FEntriesDict.getItem(TrimName));
            } 
            finally
            {
                String[] bref1 = new String[] { TrimName };
                SBUtils.releaseString(bref1);
                TrimName = bref1[0];

            }
        }
        return result;
    }
    
    public final TElTarArchiveDirectoryEntry entryWithPath(String path)
    {
        TElTarArchiveDirectoryEntry result = null;
        result = entryWithPath(path, true);
        return result;
    }
    
    /**
     * Walks one component per level and returns null if this is not a directory or if any
     * intermediate component is missing.
     */
    public final TElTarArchiveDirectoryEntry entryWithPath(String APath, boolean CaseSensitive)
    {
        TElTarArchiveDirectoryEntry result;
        String firstDir = "";
        TElTarArchiveDirectoryEntry parent;

        if (!getIsDirectory())
            result = null;
        else 
        {
            firstDir = SBStrUtils.zipPathFirstComponent(APath);
            if ((firstDir == null ? 0 : firstDir.length()) != 0) 
            {
                parent = entryWithName(firstDir, CaseSensitive);
                if (parent != null)
                    result = parent.entryWithPath(SBStrUtils.pathCutFirstComponent(APath), CaseSensitive);
                else 
                    result = null;
            } 
            else
                result = entryWithName(APath, CaseSensitive);
            String[] bref1 = new String[] { firstDir };
            SBUtils.releaseString(bref1);
            firstDir = bref1[0];

        }
        return result;
    }
    
    public final TElTarArchiveDirectoryEntry getEntry(int index)
    {
        TElTarArchiveDirectoryEntry result = null;
        result = getEntries(index);
        return result;
    }
    
    /**
     * Behaves the same as getEntry.
     */
    public final TElTarArchiveDirectoryEntry tElTarArchiveDirectoryEntry$Entries$public$getter$336(int index)
    {
        TElTarArchiveDirectoryEntry result = null;
        result = getEntries(index);
        return result;
    }
    
    protected final TElTarArchiveDirectoryEntry getEntries(int index)
    {
        TElTarArchiveDirectoryEntry result = null;
        // Children are cast to this class, so the list must hold only TElTarArchiveDirectoryEntry
        // objects.
        result = (TElTarArchiveDirectoryEntry)(internalGetEntries(index));
        return result;
    }
    
    // Offset of the start of the local header of the given archived
    // file.
    
    protected long FLocalHeaderOffset;

    public long getLocalHeaderOffset() { return FLocalHeaderOffset; }

    public void setLocalHeaderOffset(long value) { FLocalHeaderOffset = value; }
    
    /**
     * Tar attributes of the file.
     */
    protected TElTarFileAttributes FAttributes;

    public TElTarFileAttributes getAttributes() { return FAttributes; }
    
    /**
     * Returns file checksum as stored in the tar directory file header. 
     * @return tar file checksum
     */
    public int getCheckSum() { return FCheckSum; }
    
    public boolean getProcess() { return FProcess; }
    
    public void setProcess(boolean value) { FProcess = value; }
    
    protected boolean FProcess;
    
    /**
     * Holds the value parsed on load; saveHeaderToStream computes a fresh checksum and does not
     * read this field.
     */
    protected int FCheckSum;
    
    protected String FExtractionPath;
    
    public String getExtractionPath() { return FExtractionPath; }
    
    public void setExtractionPath(String value) { FExtractionPath = value; }
    
    /**
     * Destroy only drops this reference; the stream is never freed in this class.
     */
    protected TElStream FExtractionStream;
    
    public TElStream getExtractionStream() { return FExtractionStream; }
    
    public void setExtractionStream(TElStream value) { FExtractionStream = value; }

    /**
     * A parent's clearEntries frees this stream; the entry's own Destroy only drops the reference.
     */
    protected TElStream FInputStream;
    
    public TElStream getInputStream() { return FInputStream; }
    public void setInputStream(TElStream value) { FInputStream = value; }

    protected boolean FAlreadyCompressed;
    
    @Override
    public String getFileName() { return FFileNameLastComponent; }

    @Override
    public long getFileSize() { return FAttributes.getFileSize(); }
    @Override
    public void setFileSize(long value) { FAttributes.setFileSize(value); }

    protected long FCompressedSize;
    
    @Override
    public Date getFileDateModified() { return FAttributes.getModifyTime(); }
    @Override
    public void setFileDateModified(Date value) { FAttributes.setModifyTime(value); }
    
    /**
     * FFileName is the full path from the root; FFileNameLastComponent is the trimmed last name,
     * also used as this entry's key in its parent's dictionaries.
     */
    protected String FFileName;
    protected String FFileNameLastComponent;
    protected TElDictionary FEntriesDict;
    protected TElDictionary FEntriesDictNoCase;
    
    @Override
    public long getCompressedSize() { return FCompressedSize; }

    @Override
    public boolean getIsDirectory() { return FIsDirectory; }
    /**
     * Calls setFileName again so FFileName gains or loses its trailing "/". For example, a file
     * "docs" at the root becomes "docs/".
     */
    @Override
    public void setIsDirectory(boolean value) 
    {
        String FName = "";

        if (getIsDirectory() != value) 
        {
            FName = getFileName();
            FIsDirectory = value;
            setFileName(FName);
        }
    }
    @Override
    public Date getFileDateCreated() { return FAttributes.getModifyTime(); }
    @Override
    public void setCompressedSize(long value) { FCompressedSize = value; }
    
    /**
     * Removes the old keys from the parent's dictionaries before storing the new trimmed name,
     * then registers it again. A rename therefore leaves no stale key, and an empty name is never
     * registered.
     */
    @Override
    public void setFileName(String value) 
    {
        String totalPath = "";

        if (getParent() != null) 
        {
            if (FFileNameLastComponent != null && FFileNameLastComponent.length() > 0) 
            {
                getParent().FEntriesDict.remove(FFileNameLastComponent);
                getParent().FEntriesDictNoCase.remove(SBStrUtils.stringToLower(FFileNameLastComponent));

            }
        }

        FFileNameLastComponent = SBStrUtils.zipPathTrim(value);
        if (getParent() != null) 
        {
            if (FFileNameLastComponent != null && FFileNameLastComponent.length() > 0) 
            {
                getParent().FEntriesDict.setItem(FFileNameLastComponent, this);
                getParent().FEntriesDictNoCase.setItem(SBStrUtils.stringToLower(FFileNameLastComponent), this);
            }
        }
        
        if (getParent() == null) 
            totalPath = FFileNameLastComponent;
        else 
        {
            // The path is built from the parent's getPath and this entry's last name, then passed
            // through pathReverseSlashes.
            totalPath = SBStrUtils.pathReverseSlashes(SBStrUtils.pathConcatenate(
                getParent().getPath(), FFileNameLastComponent));

        }
        
        if (getIsDirectory())
        {
            String[] bref1 = new String[] { totalPath };
            // Directories get a trailing "/" appended to the stored path.
            system.fpc_unicodestr_concat(bref1, totalPath, "/");
            totalPath = bref1[0];
        }

        FFileName = totalPath;
    }
    
    @Override
    public void setFileDateCreated(Date value) { FAttributes.setModifyTime(value); }
    
    @Override
    public Date getFileDateAccessed() { return FAttributes.getModifyTime(); }
    
    @Override
    public void setFileDateAccessed(Date value) { FAttributes.setModifyTime(value); }
    
    public final TElTarArchiveDirectoryEntry getParent() 
    { 
        TElTarArchiveDirectoryEntry result;
        result = (TElTarArchiveDirectoryEntry)(FParent);
        return result;
    }
    
    /**
     * Joins the last names from the root down recursively. Unlike FFileName, no trailing "/" is
     * added for directories.
     */
    public final String getPath()
    {
        String result = "";

        if (getParent() == null)
            result = getFileName();
        else
            result = SBStrUtils.pathConcatenate(getParent().getPath(), getFileName());
        return result;
    }

    public static void fpc_init_typed_consts_helper() {}
}
