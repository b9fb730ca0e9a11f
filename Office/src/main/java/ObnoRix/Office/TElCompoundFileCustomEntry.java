/*
 * Represents one directory entry of a compound file. It keeps the decoded name next to the raw
 * directory record, along with links to the parent storage, sibling, parent and child entries.
 * init fills an entry from a record read from the file. setName validates a new name, writes it
 * back into the record, marks the entry changed and re-inserts it into its parent. Destroy
 * releases the record and the name and clears the links.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElCompoundFileCustomEntry extends TObject
{

    /**
     * Decoded form of the name stored in FDirEntry at two bytes per character; setName keeps both
     * in step.
     */
    String FName;
    protected TElCompoundFileStorage FStorage;
    /**
     * Index of the entry; zero identifies the root entry, which setName refuses to rename.
     */
    protected int FSID;
    protected TSBCompoundFileDirectoryEntry FDirEntry = new TSBCompoundFileDirectoryEntry();

    protected TElCompoundFileStorageEntry FParentStorageEntry;
    protected TElCompoundFileCustomEntry FParentEntry;
    protected TElCompoundFileCustomEntry FLeftEntry;
    protected TElCompoundFileCustomEntry FRightEntry;
    protected TElCompoundFileCustomEntry FChildEntry;
    protected byte FColor;
    protected boolean FChanged;

    public final void setName(String Value)
    {
        if (!SBCompoundFile.isValidDirectoryEntryName( Value))
            throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_INVALID_DIRECTORY_ENTRY_NAME, "Invalid directory entry name");

        if (system.fpc_unicodestr_compare_equal(Value, FName) != 0)
        {
            if (FSID == 0)
                throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_ROOT_ENTRY_NAME_CHANGE_FAILED, "Cannot change name for root entry");

            if (FStorage.getIsReadOnly())
                throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_WRITE_FAILED_READONLY, "Cannot write data (storage is read-only)");


            // FName is assigned first because the copy, the zero padding and the length below are
            // all computed from it. For a four-character name, the first 8 bytes hold the
            // characters, the remaining name space up to the maximum is cleared, and NameLength
            // becomes 4 * 2 + 2 = 10, counting the two-byte terminator.
            FName = Value;
            SBUtils.strCopyTo(FName, 1, FDirEntry.Name, 0, FName == null ? 0 : FName.length());
            SBUtils.fillChar(FDirEntry.Name, (SBCompoundFileBase.CFB_DIR_ENTRY_MAX_NAME_LENGTH - (FName == null ? 0 : FName.length())) << 1, (byte) 0, (FName == null ? 0 : FName.length()) << 1);
            FDirEntry.NameLength = (short) (((FName == null ? 0 : FName.length()) << 1) + 2 & 0xFFFF);
            FChanged = true;

            // An entry with no parent skips this step. An attached entry is removed and added back
            // so that its parent places it again under the new name.
            if (FParentStorageEntry != null)
            {
                FParentStorageEntry.deleteChild(this, false);
                FParentStorageEntry.addChild(this);
            }

        }

    }

    protected TElCompoundFileCustomEntry(TElCompoundFileStorage Storage)

    {

        FStorage = Storage;
        FDirEntry.initialize();
        FParentStorageEntry = null;
        FParentEntry = null;
        FLeftEntry = null;
        FRightEntry = null;
        FChildEntry = null;
        FColor = (byte) 1;
        FChanged = false;
        // The one-element array acts as a by-reference holder so that SBUtils.setLength can give
        // FName an empty value.
        String[] name = new String[] { FName };
        SBUtils.setLength(name, 0);
        FName = name[0];
    }

    protected final void init(int ASID, TSBCompoundFileDirectoryEntry DirEntry)
    {
        int NameLength = 0;
        FSID = ASID;
        DirEntry.fpcDeepCopy(FDirEntry);
        NameLength = ((DirEntry.NameLength & 0xFFFF ) & 0x00FFFF);
        // The stored length is in bytes and includes the terminator, so it must be even and lie
        // between 2 and 64; 64 bytes allow 31 characters plus the terminator.
        if ((NameLength > 64) || (NameLength < 2) || ((NameLength & 0x0001) != 0))
            throw new EElCompoundFileStructureError(SBCompoundFileBase.SB_CFB_ERROR_INVALID_DIRECTORY_ENTRY_NAME, "Invalid directory entry name");

        NameLength = ((DirEntry.NameLength & 0xFFFF ) & 0x00FFFF);
        // A length of 2 holds only the terminator. It is accepted only when the first name element
        // is nonzero, and it is then raised to 4 so that one character is decoded: (4 - 1) >>> 1 =
        // 1.
        if (NameLength < 4)
        {
            if (DirEntry.Name[0] == 0)
                throw new EElCompoundFileStructureError(SBCompoundFileBase.SB_CFB_ERROR_INVALID_DIRECTORY_ENTRY_NAME, "Invalid directory entry name");


            NameLength = NameLength + 2;
        }

        // (NameLength - 1) >>> 1 drops the terminator from the count: a stored length of 10 gives
        // 4 characters.
        FName = new String( DirEntry.Name, 0, (NameLength - 1) >>> 1);
        // For version 3 files only the low 32 bits of the stream size are kept.
        if (FStorage.getFileVersion() == 3)
        {
            FDirEntry.StreamSize = (FDirEntry.StreamSize & 0xFFFFFFFFL );
        }

        // Children start at the shared sentinel node rather than null, so tree code can follow the
        // child link without a null check.
        FChildEntry = SBCompoundFile.SentinelNode;

    }

    @Override
    public void Destroy()
    {
        FDirEntry.release();
        String[] name = new String[] { FName };
        SBUtils.releaseString(name);
        FName = name[0];
        FStorage = null;
        FParentStorageEntry = null;
        FParentEntry = null;
        FLeftEntry = null;
        FRightEntry = null;
        FChildEntry = null;

        super.Destroy();
    }

    public String getName()
    {
        String result = "";

        result = FName;
        return result;

    }

    public TElCompoundFileStorageEntry getParent()
    {
        TElCompoundFileStorageEntry result = null;

        result = FParentStorageEntry;
        return result;

    }

    public TElCompoundFileStorage getStorage()
    {
        TElCompoundFileStorage result = null;

        result = FStorage;
        return result;

    }

    public TElCompoundFileCustomEntry() { }
}
