/*
 * Sets up an SSH server that serves SFTP only and holds the handler objects for each kind of SFTP
 * request. The constructor turns shell and command execution off and SFTP on. It sets the default
 * owner names and the versions value, and it creates one event object for each handler field so
 * that none of them is null. createSessionThread builds a TElSimpleSFTPServerSessionThread and
 * gives it a reference back to this server. The event accessors never hand out or swap the stored
 * objects: getters return a new object that fpcDeepCopy fills from the stored one, and setters
 * fill the stored object from the argument.
 */
package ObnoRix.SFTPServer;

import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.SFTPCommon.TElSFTPServerBlockEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCloseHandleEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCopyRemoteDataEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCopyRemoteFileEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCreateDirectoryEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCreateHardLinkEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCreateSymLinkEvent;
import ObnoRix.SFTPCommon.TElSFTPServerExtendedRequestEvent;
import ObnoRix.SFTPCommon.TElSFTPServerFindCloseEvent;
import ObnoRix.SFTPCommon.TElSFTPServerFindFirstEvent;
import ObnoRix.SFTPCommon.TElSFTPServerFindNextEvent;
import ObnoRix.SFTPCommon.TElSFTPServerOpenFileEvent;
import ObnoRix.SFTPCommon.TElSFTPServerReadEvent;
import ObnoRix.SFTPCommon.TElSFTPServerReadSymLinkEvent;
import ObnoRix.SFTPCommon.TElSFTPServerReceiveEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRemoveEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRenameFileEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestAbsolutePathEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestAttributes2Event;
import ObnoRix.SFTPCommon.TElSFTPServerRequestAttributesEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestAvailableSpaceEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestFileHashByHandleEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestFileHashEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestHomeDirectoryEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestStatVFSEvent;
import ObnoRix.SFTPCommon.TElSFTPServerReturnPathEvent;
import ObnoRix.SFTPCommon.TElSFTPServerSendEvent;
import ObnoRix.SFTPCommon.TElSFTPServerSendVendorIDEvent;
import ObnoRix.SFTPCommon.TElSFTPServerSetAttributes2Event;
import ObnoRix.SFTPCommon.TElSFTPServerSetAttributesEvent;
import ObnoRix.SFTPCommon.TElSFTPServerTextSeekEvent;
import ObnoRix.SFTPCommon.TElSFTPServerUnblockEvent;
import ObnoRix.SFTPCommon.TElSFTPServerWriteEvent;
import ObnoRix.SFTPCommon.TElSftpServerVersionChangeEvent;
import ObnoRix.SFTPCommon.TSBSftpErrorEvent;
import ObnoRix.SSHServer.TElSimpleSSHServer;
import ObnoRix.SSHServer.TElSimpleSSHServerSessionThread;

/**
 * Adds SFTP settings to the SSH server. The plain settings are fields with pass-through accessors.
 * The handler fields are owned by this instance for its whole life; after the constructor runs,
 * only their contents change, never the object each field refers to.
 */
public class TElSimpleSFTPServer extends TElSimpleSSHServer
{
    /**
     * The constructor sets this to true through setAllowSftp; after that, only its getter and
     * setter touch it.
     */
    protected boolean FAllowSftp;
    /**
     * The constructor never assigns this, so it starts as null and getFilenameCharset returns null
     * until setFilenameCharset is called.
     */
    protected String FFilenameCharset;
    /**
     * Holds 0x7f (127, the low seven bits set) after construction; setVersions stores any short,
     * with no check on range or bits.
     */
    protected short FVersions;
    /**
     * Starts as false, Java's default for a boolean field, because the constructor never assigns
     * it.
     */
    protected boolean FReadOnly;
    /**
     * No adapter is created here, so this stays null until setFileSystemAdapter is called. That
     * setter keeps the caller's own object, not a copy.
     */
    protected TElCustomFileSystemAdapter FFileSystemAdapter;
    /**
     * Starts as the literal "user"; setDefaultOwnerUsername replaces it with any string, null
     * included.
     */
    protected String FDefaultOwnerUsername;
    /**
     * Starts as the literal "group" and is replaced the same way as the owner username.
     */
    protected String FDefaultOwnerGroup;
    /**
     * Each handler field from here to FOnSFTPRenameFile is assigned exactly once, in the
     * constructor. The set methods change these fields only by calling fpcDeepCopy into them, so
     * the object each field refers to stays the same after construction.
     */
    protected TElSFTPServerWriteEvent FOnSFTPWriteFile;
    protected TElSFTPServerRequestFileHashEvent FOnSFTPRequestFileHash;
    protected TElSFTPServerRequestAttributesEvent FOnSFTPRequestAttributes;
    protected TElSFTPServerCloseHandleEvent FOnSFTPCloseHandle;
    protected TElSFTPServerReceiveEvent FOnSFTPReceive;
    protected TElSFTPServerSetAttributesEvent FOnSFTPSetAttributes;
    protected TElSFTPServerCreateDirectoryEvent FOnSFTPCreateDirectory;
    protected TElSFTPServerRequestAvailableSpaceEvent FOnSFTPRequestAvailableSpace;
    protected TElSFTPServerRequestFileHashByHandleEvent FOnSFTPRequestFileHashByHandle;
    protected TElSFTPServerTextSeekEvent FOnSFTPTextSeek;
    /**
     * Has the same type as FOnSFTPRequestTempFolder but is a separate instance, so setting one
     * handler does not affect the other.
     */
    protected TElSFTPServerReturnPathEvent FOnSFTPMakeTempFolder;
    protected TElSFTPServerOpenFileEvent FOnSFTPOpenFile;
    /**
     * A plain TNotifyEvent, like FOnSFTPClose, because its handler takes no SFTP-specific
     * arguments.
     */
    protected TNotifyEvent FOnSFTPOpen;
    protected TElSFTPServerCopyRemoteDataEvent FOnSFTPCopyRemoteData;
    protected TElSFTPServerReturnPathEvent FOnSFTPRequestTempFolder;
    protected TElSFTPServerCopyRemoteFileEvent FOnSFTPCopyRemoteFile;
    protected TElSftpServerVersionChangeEvent FOnSFTPVersionChange;
    protected TElSFTPServerExtendedRequestEvent FOnSFTPExtendedRequest;
    protected TElSFTPServerSendEvent FOnSFTPSend;
    protected TElSFTPServerReadSymLinkEvent FOnSFTPReadSymLink;
    protected TElSFTPServerFindFirstEvent FOnSFTPFindFirst;
    protected TSBSftpErrorEvent FOnSFTPError;
    protected TNotifyEvent FOnSFTPClose;
    protected TElSFTPServerRemoveEvent FOnSFTPRemove;
    protected TElSFTPServerBlockEvent FOnSFTPBlock;
    protected TElSFTPServerSendVendorIDEvent FOnSFTPSendVendorID;
    protected TElSFTPServerUnblockEvent FOnSFTPUnblock;
    protected TElSFTPServerRequestStatVFSEvent FOnSFTPRequestStatVFS;
    protected TElSFTPServerFindCloseEvent FOnSFTPFindClose;
    protected TElSFTPServerCreateHardLinkEvent FOnSFTPCreateHardLink;
    protected TElSFTPServerRequestAttributes2Event FOnSFTPRequestAttributes2;
    protected TElSFTPServerRequestAbsolutePathEvent FOnSFTPRequestAbsolutePath;
    protected TElSFTPServerReadEvent FOnSFTPReadFile;
    protected TElSFTPServerFindNextEvent FOnSFTPFindNext;
    protected TElSFTPServerRequestHomeDirectoryEvent FOnSFTPRequestHomeDirectory;
    protected TElSFTPServerSetAttributes2Event FOnSFTPSetAttributes2;
    protected TElSFTPServerCreateSymLinkEvent FOnSFTPCreateSymLink;
    protected TElSFTPServerRenameFileEvent FOnSFTPRenameFile;
    /**
     * The constructor never assigns this, so it stays null until setSFTPBaseDir supplies a value.
     */
    protected String FSFTPBaseDir;

    /**
     * Must complete before any event accessor is used, because every one of them calls fpcDeepCopy
     * on a handler field that the constructor creates.
     */
    public TElSimpleSFTPServer()
            
    {
        // The parent constructor runs first, so the inherited setAllowShell and setAllowCommand
        // below act on a fully built SSH server.
        super();
        // Creates a separate event object for each handler field. If one line were dropped, that
        // field's getter or setter would throw NullPointerException when it calls fpcDeepCopy.
        FOnSFTPWriteFile = new TElSFTPServerWriteEvent();
        FOnSFTPRequestFileHash = new TElSFTPServerRequestFileHashEvent();
        FOnSFTPRequestAttributes = new TElSFTPServerRequestAttributesEvent();
        FOnSFTPCloseHandle = new TElSFTPServerCloseHandleEvent();
        FOnSFTPReceive = new TElSFTPServerReceiveEvent();
        FOnSFTPSetAttributes = new TElSFTPServerSetAttributesEvent();
        FOnSFTPCreateDirectory = new TElSFTPServerCreateDirectoryEvent();
        FOnSFTPRequestAvailableSpace = new TElSFTPServerRequestAvailableSpaceEvent();
        FOnSFTPRequestFileHashByHandle = new TElSFTPServerRequestFileHashByHandleEvent();
        FOnSFTPTextSeek = new TElSFTPServerTextSeekEvent();
        FOnSFTPMakeTempFolder = new TElSFTPServerReturnPathEvent();
        FOnSFTPOpenFile = new TElSFTPServerOpenFileEvent();
        FOnSFTPOpen = new TNotifyEvent();
        FOnSFTPCopyRemoteData = new TElSFTPServerCopyRemoteDataEvent();
        FOnSFTPRequestTempFolder = new TElSFTPServerReturnPathEvent();
        FOnSFTPCopyRemoteFile = new TElSFTPServerCopyRemoteFileEvent();
        FOnSFTPVersionChange = new TElSftpServerVersionChangeEvent();
        FOnSFTPExtendedRequest = new TElSFTPServerExtendedRequestEvent();
        FOnSFTPSend = new TElSFTPServerSendEvent();
        FOnSFTPReadSymLink = new TElSFTPServerReadSymLinkEvent();
        FOnSFTPFindFirst = new TElSFTPServerFindFirstEvent();
        FOnSFTPError = new TSBSftpErrorEvent();
        FOnSFTPClose = new TNotifyEvent();
        FOnSFTPRemove = new TElSFTPServerRemoveEvent();
        FOnSFTPBlock = new TElSFTPServerBlockEvent();
        FOnSFTPSendVendorID = new TElSFTPServerSendVendorIDEvent();
        FOnSFTPUnblock = new TElSFTPServerUnblockEvent();
        FOnSFTPRequestStatVFS = new TElSFTPServerRequestStatVFSEvent();
        FOnSFTPFindClose = new TElSFTPServerFindCloseEvent();
        FOnSFTPCreateHardLink = new TElSFTPServerCreateHardLinkEvent();
        FOnSFTPRequestAttributes2 = new TElSFTPServerRequestAttributes2Event();
        FOnSFTPRequestAbsolutePath = new TElSFTPServerRequestAbsolutePathEvent();
        FOnSFTPReadFile = new TElSFTPServerReadEvent();
        FOnSFTPFindNext = new TElSFTPServerFindNextEvent();
        FOnSFTPRequestHomeDirectory = new TElSFTPServerRequestHomeDirectoryEvent();
        FOnSFTPSetAttributes2 = new TElSFTPServerSetAttributes2Event();
        FOnSFTPCreateSymLink = new TElSFTPServerCreateSymLinkEvent();
        FOnSFTPRenameFile = new TElSFTPServerRenameFileEvent();
        // These two inherited switches turn off shell and command sessions, leaving SFTP as the
        // only service this server enables by default.
        this.setAllowShell(false);
        this.setAllowCommand(false);
        // Goes through the setter rather than the field. setAllowSftp is not final, so a subclass
        // override would run here, during construction.
        setAllowSftp(true);
        FDefaultOwnerUsername = "user";
        FDefaultOwnerGroup = "group";
        // The cast is needed because 0x7f is an int literal. Its value, 127, fits in a short, so
        // nothing is lost.
        setVersions((short) 0x7f);
    }

    /**
     * Supplies the SFTP-specific session thread in place of the plain SSH one, and returns it
     * typed as the base thread class.
     */
    protected TElSimpleSSHServerSessionThread createSessionThread()
            
    {
        // The null start value is always overwritten by the next line.
        TElSimpleSSHServerSessionThread result = null;
        // The cast on the next line is needed because result is declared as the base thread type,
        // which has no setSFTPServer method. The cast always succeeds, since the object was just
        // created as TElSimpleSFTPServerSessionThread.
        result = new TElSimpleSFTPServerSessionThread();
        ((TElSimpleSFTPServerSessionThread) result).setSFTPServer(this);
        return result;
    }

    /**
     * The false start value is overwritten at once, so this always returns the stored flag.
     */
    public boolean getAllowSftp()
            
    {
        boolean result = false;
        result = FAllowSftp;
        return result;
    }

    /**
     * Stores the flag directly, with no other action taken when it changes.
     */
    public void setAllowSftp(boolean value)
            
    {
        FAllowSftp = value;
    }

    /**
     * Returns false unless setReadOnly has stored true, because the constructor leaves the field
     * at its default.
     */
    public boolean getReadOnly()
            
    {
        boolean result = false;
        result = FReadOnly;
        return result;
    }

    /**
     * Only stores the flag; nothing in this class checks or enforces it when the value changes.
     */
    public void setReadOnly(boolean value)
            
    {
        FReadOnly = value;
    }

    /**
     * The "" start value is overwritten by the field. Before setSFTPBaseDir is called, this
     * therefore returns null, not an empty string.
     */
    public String getSFTPBaseDir()
            
    {
        String result = "";
        result = FSFTPBaseDir;
        return result;
    }

    /**
     * Stores the string exactly as given; there is no trimming, path normalisation or null check.
     */
    public void setSFTPBaseDir(String value)
            
    {
        FSFTPBaseDir = value;
    }

    /**
     * Like getSFTPBaseDir, the "" default is overwritten, so this returns null until a charset
     * name is set.
     */
    public String getFilenameCharset()
            
    {
        String result = "";
        result = FFilenameCharset;
        return result;
    }

    /**
     * Keeps the name as given; nothing here checks that the charset exists.
     */
    public void setFilenameCharset(String value)
            
    {
        FFilenameCharset = value;
    }

    /**
     * Returns the stored reference itself, not a copy, so changes made through it affect the
     * adapter held here.
     */
    public TElCustomFileSystemAdapter getFileSystemAdapter()
            
    {
        TElCustomFileSystemAdapter result = null;
        result = FFileSystemAdapter;
        return result;
    }

    /**
     * Declared final, so subclasses cannot intercept the assignment. Passing null clears the
     * adapter.
     */
    public final void setFileSystemAdapter(TElCustomFileSystemAdapter Value)
            
    {
        FFileSystemAdapter = Value;
    }

    /**
     * Returns 127 by default, the value the constructor sets.
     */
    public short getVersions()
            
    {
        short result = 0;
        result = FVersions;
        return result;
    }

    /**
     * The constructor also calls this setter, so a subclass override of it runs during
     * construction.
     */
    public void setVersions(short value)
            
    {
        FVersions = value;
    }

    /**
     * Returns "user" until changed, because the constructor assigns that literal.
     */
    public String getDefaultOwnerUsername()
            
    {
        String result = "";
        result = FDefaultOwnerUsername;
        return result;
    }

    /**
     * Any value is accepted, including an empty string or null.
     */
    public void setDefaultOwnerUsername(String value)
            
    {
        FDefaultOwnerUsername = value;
    }

    /**
     * Returns "group" until setDefaultOwnerGroup replaces it.
     */
    public String getDefaultOwnerGroup()
            
    {
        String result = "";
        result = FDefaultOwnerGroup;
        return result;
    }

    /**
     * Stores the value as given, with no validation.
     */
    public void setDefaultOwnerGroup(String value)
            
    {
        FDefaultOwnerGroup = value;
    }

    /**
     * Every event getter follows this pattern: it creates a new event object and asks the stored
     * field to fpcDeepCopy itself into it. The caller therefore gets its own object, never the
     * field, and editing that object does not change this server's handler.
     */
    public TElSFTPServerBlockEvent getOnSFTPBlock()
            
    {
        TElSFTPServerBlockEvent result = new TElSFTPServerBlockEvent();
        FOnSFTPBlock.fpcDeepCopy(result);
        return result;
    }

    /**
     * Every event setter follows this pattern: it copies from the argument into the existing field
     * object. The field reference never changes, and a null argument throws NullPointerException
     * because the method is called on value.
     */
    public void setOnSFTPBlock(TElSFTPServerBlockEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPBlock);
    }

    /**
     * Returns a new unblock event filled from FOnSFTPUnblock, matching the block getter above.
     */
    public TElSFTPServerUnblockEvent getOnSFTPUnblock()
            
    {
        TElSFTPServerUnblockEvent result = new TElSFTPServerUnblockEvent();
        FOnSFTPUnblock.fpcDeepCopy(result);
        return result;
    }

    /**
     * Fills FOnSFTPUnblock from value; the argument itself is never stored.
     */
    public void setOnSFTPUnblock(TElSFTPServerUnblockEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPUnblock);
    }

    /**
     * Returns a new TNotifyEvent filled from FOnSFTPClose. Its type matches FOnSFTPOpen, but the
     * two fields are separate objects.
     */
    public TNotifyEvent getOnSFTPClose()
            
    {
        TNotifyEvent result = new TNotifyEvent();
        FOnSFTPClose.fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies into FOnSFTPClose only; FOnSFTPOpen is left unchanged even though it has the same
     * type.
     */
    public void setOnSFTPClose(TNotifyEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPClose);
    }

    /**
     * Returns a new object filled from FOnSFTPCloseHandle, which is separate from the FOnSFTPClose
     * notification.
     */
    public TElSFTPServerCloseHandleEvent getOnSFTPCloseHandle()
            
    {
        TElSFTPServerCloseHandleEvent result = new TElSFTPServerCloseHandleEvent();
        FOnSFTPCloseHandle.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPCloseHandle(TElSFTPServerCloseHandleEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPCloseHandle);
    }

    /**
     * A later call to setOnSFTPCreateDirectory does not change the object returned here.
     */
    public TElSFTPServerCreateDirectoryEvent getOnSFTPCreateDirectory()
            
    {
        TElSFTPServerCreateDirectoryEvent result = new TElSFTPServerCreateDirectoryEvent();
        FOnSFTPCreateDirectory.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPCreateDirectory(TElSFTPServerCreateDirectoryEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPCreateDirectory);
    }

    /**
     * Returns a new object filled from FOnSFTPCreateSymLink. FOnSFTPCreateHardLink has a different
     * event type and a separate accessor pair.
     */
    public TElSFTPServerCreateSymLinkEvent getOnSFTPCreateSymLink()
            
    {
        TElSFTPServerCreateSymLinkEvent result = new TElSFTPServerCreateSymLinkEvent();
        FOnSFTPCreateSymLink.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPCreateSymLink(TElSFTPServerCreateSymLinkEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPCreateSymLink);
    }

    /**
     * Returns a new object filled from the hard-link handler field.
     */
    public TElSFTPServerCreateHardLinkEvent getOnSFTPCreateHardLink()
            
    {
        TElSFTPServerCreateHardLinkEvent result = new TElSFTPServerCreateHardLinkEvent();
        FOnSFTPCreateHardLink.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPCreateHardLink(TElSFTPServerCreateHardLinkEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPCreateHardLink);
    }

    /**
     * Returns a new TSBSftpErrorEvent, the only handler here whose type comes from TSBSftp rather
     * than TElSFTPServer.
     */
    public TSBSftpErrorEvent getOnSFTPError()
            
    {
        TSBSftpErrorEvent result = new TSBSftpErrorEvent();
        FOnSFTPError.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPError(TSBSftpErrorEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPError);
    }

    /**
     * Returns a new object filled from FOnSFTPFindClose. FindFirst, FindNext and FindClose each
     * have their own field and accessor pair.
     */
    public TElSFTPServerFindCloseEvent getOnSFTPFindClose()
            
    {
        TElSFTPServerFindCloseEvent result = new TElSFTPServerFindCloseEvent();
        FOnSFTPFindClose.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPFindClose(TElSFTPServerFindCloseEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPFindClose);
    }

    /**
     * Returns a new object filled from FOnSFTPFindFirst.
     */
    public TElSFTPServerFindFirstEvent getOnSFTPFindFirst()
            
    {
        TElSFTPServerFindFirstEvent result = new TElSFTPServerFindFirstEvent();
        FOnSFTPFindFirst.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPFindFirst(TElSFTPServerFindFirstEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPFindFirst);
    }

    /**
     * Returns a new object filled from FOnSFTPFindNext.
     */
    public TElSFTPServerFindNextEvent getOnSFTPFindNext()
            
    {
        TElSFTPServerFindNextEvent result = new TElSFTPServerFindNextEvent();
        FOnSFTPFindNext.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPFindNext(TElSFTPServerFindNextEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPFindNext);
    }

    /**
     * Returns a new TNotifyEvent filled from FOnSFTPOpen, separate from the per-file
     * FOnSFTPOpenFile handler.
     */
    public TNotifyEvent getOnSFTPOpen()
            
    {
        TNotifyEvent result = new TNotifyEvent();
        FOnSFTPOpen.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPOpen(TNotifyEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPOpen);
    }

    /**
     * Returns a new object filled from FOnSFTPOpenFile.
     */
    public TElSFTPServerOpenFileEvent getOnSFTPOpenFile()
            
    {
        TElSFTPServerOpenFileEvent result = new TElSFTPServerOpenFileEvent();
        FOnSFTPOpenFile.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPOpenFile(TElSFTPServerOpenFileEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPOpenFile);
    }

    /**
     * Returns a new object filled from FOnSFTPReadFile; the write handler has its own pair further
     * down.
     */
    public TElSFTPServerReadEvent getOnSFTPReadFile()
            
    {
        TElSFTPServerReadEvent result = new TElSFTPServerReadEvent();
        FOnSFTPReadFile.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPReadFile(TElSFTPServerReadEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPReadFile);
    }

    /**
     * Returns a new object filled from FOnSFTPReadSymLink.
     */
    public TElSFTPServerReadSymLinkEvent getOnSFTPReadSymLink()
            
    {
        TElSFTPServerReadSymLinkEvent result = new TElSFTPServerReadSymLinkEvent();
        FOnSFTPReadSymLink.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPReadSymLink(TElSFTPServerReadSymLinkEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPReadSymLink);
    }

    /**
     * Returns a new object filled from FOnSFTPReceive, which is a different field from the
     * FOnSFTPSend pair below.
     */
    public TElSFTPServerReceiveEvent getOnSFTPReceive()
            
    {
        TElSFTPServerReceiveEvent result = new TElSFTPServerReceiveEvent();
        FOnSFTPReceive.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPReceive(TElSFTPServerReceiveEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPReceive);
    }

    /**
     * Returns a new object filled from FOnSFTPRemove.
     */
    public TElSFTPServerRemoveEvent getOnSFTPRemove()
            
    {
        TElSFTPServerRemoveEvent result = new TElSFTPServerRemoveEvent();
        FOnSFTPRemove.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPRemove(TElSFTPServerRemoveEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPRemove);
    }

    /**
     * Returns a new object filled from FOnSFTPRenameFile, the last handler the constructor
     * creates.
     */
    public TElSFTPServerRenameFileEvent getOnSFTPRenameFile()
            
    {
        TElSFTPServerRenameFileEvent result = new TElSFTPServerRenameFileEvent();
        FOnSFTPRenameFile.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPRenameFile(TElSFTPServerRenameFileEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPRenameFile);
    }

    /**
     * Returns a new object filled from FOnSFTPRequestAbsolutePath.
     */
    public TElSFTPServerRequestAbsolutePathEvent getOnSFTPRequestAbsolutePath()
            
    {
        TElSFTPServerRequestAbsolutePathEvent result = new TElSFTPServerRequestAbsolutePathEvent();
        FOnSFTPRequestAbsolutePath.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPRequestAbsolutePath(TElSFTPServerRequestAbsolutePathEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPRequestAbsolutePath);
    }

    /**
     * The RequestAttributes and RequestAttributes2 handlers use different event types and are kept
     * apart; setting one leaves the other unchanged.
     */
    public TElSFTPServerRequestAttributesEvent getOnSFTPRequestAttributes()
            
    {
        TElSFTPServerRequestAttributesEvent result = new TElSFTPServerRequestAttributesEvent();
        FOnSFTPRequestAttributes.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPRequestAttributes(TElSFTPServerRequestAttributesEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPRequestAttributes);
    }

    /**
     * Returns a new object filled from FOnSFTPRequestAttributes2.
     */
    public TElSFTPServerRequestAttributes2Event getOnSFTPRequestAttributes2()
            
    {
        TElSFTPServerRequestAttributes2Event result = new TElSFTPServerRequestAttributes2Event();
        FOnSFTPRequestAttributes2.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPRequestAttributes2(TElSFTPServerRequestAttributes2Event value)
            
    {
        value.fpcDeepCopy(FOnSFTPRequestAttributes2);
    }

    /**
     * Returns a new object filled from FOnSFTPSend.
     */
    public TElSFTPServerSendEvent getOnSFTPSend()
            
    {
        TElSFTPServerSendEvent result = new TElSFTPServerSendEvent();
        FOnSFTPSend.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPSend(TElSFTPServerSendEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPSend);
    }

    /**
     * Like the request pair, SetAttributes and SetAttributes2 are separate fields, so setting one
     * leaves the other unchanged.
     */
    public TElSFTPServerSetAttributesEvent getOnSFTPSetAttributes()
            
    {
        TElSFTPServerSetAttributesEvent result = new TElSFTPServerSetAttributesEvent();
        FOnSFTPSetAttributes.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPSetAttributes(TElSFTPServerSetAttributesEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPSetAttributes);
    }

    /**
     * Returns a new object filled from FOnSFTPSetAttributes2.
     */
    public TElSFTPServerSetAttributes2Event getOnSFTPSetAttributes2()
            
    {
        TElSFTPServerSetAttributes2Event result = new TElSFTPServerSetAttributes2Event();
        FOnSFTPSetAttributes2.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPSetAttributes2(TElSFTPServerSetAttributes2Event value)
            
    {
        value.fpcDeepCopy(FOnSFTPSetAttributes2);
    }

    /**
     * Returns a new object filled from FOnSFTPTextSeek.
     */
    public TElSFTPServerTextSeekEvent getOnSFTPTextSeek()
            
    {
        TElSFTPServerTextSeekEvent result = new TElSFTPServerTextSeekEvent();
        FOnSFTPTextSeek.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPTextSeek(TElSFTPServerTextSeekEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPTextSeek);
    }

    /**
     * Returns a new object filled from FOnSFTPWriteFile, the first handler the constructor
     * creates.
     */
    public TElSFTPServerWriteEvent getOnSFTPWriteFile()
            
    {
        TElSFTPServerWriteEvent result = new TElSFTPServerWriteEvent();
        FOnSFTPWriteFile.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPWriteFile(TElSFTPServerWriteEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPWriteFile);
    }

    /**
     * Returns a new object filled from FOnSFTPExtendedRequest.
     */
    public TElSFTPServerExtendedRequestEvent getOnSFTPExtendedRequest()
            
    {
        TElSFTPServerExtendedRequestEvent result = new TElSFTPServerExtendedRequestEvent();
        FOnSFTPExtendedRequest.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPExtendedRequest(TElSFTPServerExtendedRequestEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPExtendedRequest);
    }

    /**
     * Returns a new object filled from FOnSFTPVersionChange, whose type name is spelled Sftp, not
     * SFTP.
     */
    public TElSftpServerVersionChangeEvent getOnSFTPVersionChange()
            
    {
        TElSftpServerVersionChangeEvent result = new TElSftpServerVersionChangeEvent();
        FOnSFTPVersionChange.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPVersionChange(TElSftpServerVersionChangeEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPVersionChange);
    }

    /**
     * Returns a new object filled from FOnSFTPSendVendorID.
     */
    public TElSFTPServerSendVendorIDEvent getOnSFTPSendVendorID()
            
    {
        TElSFTPServerSendVendorIDEvent result = new TElSFTPServerSendVendorIDEvent();
        FOnSFTPSendVendorID.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPSendVendorID(TElSFTPServerSendVendorIDEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPSendVendorID);
    }

    /**
     * The path-based hash handler and the handle-based one below are separate fields of different
     * types.
     */
    public TElSFTPServerRequestFileHashEvent getOnSFTPRequestFileHash()
            
    {
        TElSFTPServerRequestFileHashEvent result = new TElSFTPServerRequestFileHashEvent();
        FOnSFTPRequestFileHash.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPRequestFileHash(TElSFTPServerRequestFileHashEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPRequestFileHash);
    }

    /**
     * Returns a new object filled from FOnSFTPRequestFileHashByHandle.
     */
    public TElSFTPServerRequestFileHashByHandleEvent getOnSFTPRequestFileHashByHandle()
            
    {
        TElSFTPServerRequestFileHashByHandleEvent result = new TElSFTPServerRequestFileHashByHandleEvent();
        FOnSFTPRequestFileHashByHandle.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPRequestFileHashByHandle(TElSFTPServerRequestFileHashByHandleEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPRequestFileHashByHandle);
    }

    /**
     * Returns a new object filled from FOnSFTPRequestAvailableSpace. The StatVFS handler below is
     * a separate field.
     */
    public TElSFTPServerRequestAvailableSpaceEvent getOnSFTPRequestAvailableSpace()
            
    {
        TElSFTPServerRequestAvailableSpaceEvent result = new TElSFTPServerRequestAvailableSpaceEvent();
        FOnSFTPRequestAvailableSpace.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPRequestAvailableSpace(TElSFTPServerRequestAvailableSpaceEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPRequestAvailableSpace);
    }

    /**
     * Returns a new object filled from FOnSFTPRequestStatVFS.
     */
    public TElSFTPServerRequestStatVFSEvent getOnSFTPRequestStatVFS()
            
    {
        TElSFTPServerRequestStatVFSEvent result = new TElSFTPServerRequestStatVFSEvent();
        FOnSFTPRequestStatVFS.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPRequestStatVFS(TElSFTPServerRequestStatVFSEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPRequestStatVFS);
    }

    /**
     * Returns a new object filled from FOnSFTPRequestHomeDirectory.
     */
    public TElSFTPServerRequestHomeDirectoryEvent getOnSFTPRequestHomeDirectory()
            
    {
        TElSFTPServerRequestHomeDirectoryEvent result = new TElSFTPServerRequestHomeDirectoryEvent();
        FOnSFTPRequestHomeDirectory.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPRequestHomeDirectory(TElSFTPServerRequestHomeDirectoryEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPRequestHomeDirectory);
    }

    /**
     * The CopyRemoteFile and CopyRemoteData handlers have different event types and separate
     * accessor pairs.
     */
    public TElSFTPServerCopyRemoteFileEvent getOnSFTPCopyRemoteFile()
            
    {
        TElSFTPServerCopyRemoteFileEvent result = new TElSFTPServerCopyRemoteFileEvent();
        FOnSFTPCopyRemoteFile.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPCopyRemoteFile(TElSFTPServerCopyRemoteFileEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPCopyRemoteFile);
    }

    /**
     * Returns a new object filled from FOnSFTPCopyRemoteData.
     */
    public TElSFTPServerCopyRemoteDataEvent getOnSFTPCopyRemoteData()
            
    {
        TElSFTPServerCopyRemoteDataEvent result = new TElSFTPServerCopyRemoteDataEvent();
        FOnSFTPCopyRemoteData.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPCopyRemoteData(TElSFTPServerCopyRemoteDataEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPCopyRemoteData);
    }

    /**
     * Both temp-folder getters build a TElSFTPServerReturnPathEvent, but each reads its own field,
     * so swapping the field names here would silently exchange the two handlers.
     */
    public TElSFTPServerReturnPathEvent getOnSFTPMakeTempFolder()
            
    {
        TElSFTPServerReturnPathEvent result = new TElSFTPServerReturnPathEvent();
        FOnSFTPMakeTempFolder.fpcDeepCopy(result);
        return result;
    }

    public void setOnSFTPMakeTempFolder(TElSFTPServerReturnPathEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPMakeTempFolder);
    }

    /**
     * Reads FOnSFTPRequestTempFolder, not FOnSFTPMakeTempFolder, even though the two share a type.
     */
    public TElSFTPServerReturnPathEvent getOnSFTPRequestTempFolder()
            
    {
        TElSFTPServerReturnPathEvent result = new TElSFTPServerReturnPathEvent();
        FOnSFTPRequestTempFolder.fpcDeepCopy(result);
        return result;
    }

    /**
     * Fills only FOnSFTPRequestTempFolder; the make-temp-folder handler keeps whatever was last
     * copied into it.
     */
    public void setOnSFTPRequestTempFolder(TElSFTPServerReturnPathEvent value)
            
    {
        value.fpcDeepCopy(FOnSFTPRequestTempFolder);
    }
}
