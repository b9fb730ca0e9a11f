/*
 * Abstract node of an archive's entry tree: each node keeps its owning archive, a parent link, a
 * list of child entries it owns, and a directory flag, while subclasses supply name, sizes and
 * dates. Children added through addEntry are freed by clearEntries and by Destroy, which then also
 * releases the list and drops the owner and parent references.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import java.util.Date;

abstract public class TElArchiveDirectoryEntry extends org.freepascal.rtl.TObject
{
    protected ObnoRix.ZIP.TElBaseArchive FOwner;
    protected TElArchiveDirectoryEntry FParent;
    protected ObnoRix.Base.ArrayList FEntries = new ObnoRix.Base.ArrayList();
    protected boolean FIsDirectory;

    protected final TElArchiveDirectoryEntry internalGetEntries(int Index)
    {
        TElArchiveDirectoryEntry result;
        // An index at or past the child count yields null instead of reaching the list.
        if (FEntries.getCount() <= Index)
            result = null;
        else
            result = (TElArchiveDirectoryEntry)FEntries.getItem(Index);
        return result;
    }

    protected final boolean internalRemoveEntry(TElArchiveDirectoryEntry Entry)
    {
        boolean result;

        // Reports true whether or not Entry was in the list.
        result = true;
        FEntries.remove(Entry);
        return result;
    }

    protected final int addEntry(TElArchiveDirectoryEntry Entry)
    {
        int result;
        // Returns the int produced by FEntries.add; the child's FParent is not set here.
        result = FEntries.add(Entry);
        return result;
    }

    protected void clearEntries()
    {
        int i;
        // Frees every child before clearing the list, so a child freed elsewhere while still
        // listed would be freed again here.
        for (i = 0; i <= FEntries.getCount() - 1; i++)
            ((org.freepascal.rtl.TObject)FEntries.getItem(i)).Free();
        FEntries.clear();
    }

    protected final int getCount()
    {
        int result;
        result = FEntries.getCount();
        return result;
    }

    abstract public long getCompressedSize();

    abstract public Date getFileDateCreated();

    abstract public Date getFileDateModified();

    abstract public Date getFileDateAccessed();

    abstract public String getFileName();

    abstract public long getFileSize();

    public boolean getIsDirectory()
    {
        boolean result;
        result = FIsDirectory;
        return result;
    }

    abstract public void setCompressedSize(long Value);

    abstract public void setFileDateCreated(Date Value);

    abstract public void setFileDateModified(Date Value);

    abstract public void setFileDateAccessed(Date Value);

    abstract public void setFileName(String Path);

    abstract public void setFileSize(long Value);

    public void setIsDirectory(boolean Value)
    {
        FIsDirectory = Value;
    }

    public TElArchiveDirectoryEntry()
    {
        this(null);
    }

    public TElArchiveDirectoryEntry(ObnoRix.ZIP.TElBaseArchive Owner)
    {
        super();
        FOwner = Owner;
        FParent = null;
        FIsDirectory = false;
    }

    @Override
    public void Destroy()
    {
        // Children are freed first, while FEntries still exists; freeAndNil then releases the list
        // through a holder whose slot is read back into the field.
        if (FEntries.getCount() > 0)
            clearEntries();
        Object[] holder = new Object[] { FEntries };
        SBUtils.freeAndNil(holder);
        FEntries = (ArrayList)holder[0];
        FOwner = null;
        FParent = null;
        super.Destroy();
    }

    public final int getEntriesCount()
    {
        int result;
        result = getCount();
        return result;
    }

    // no typed constants to initialize
}
