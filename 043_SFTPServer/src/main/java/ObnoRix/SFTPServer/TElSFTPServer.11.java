package ObnoRix.SFTPServer;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.SFTPCommon.TElSFTPServerCopyRemoteDataEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCopyRemoteFileEvent;
import ObnoRix.SFTPCommon.TElSFTPServerExtendedRequestEvent;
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
import ObnoRix.SFTPCommon.TElSFTPServerWriteEvent;
import ObnoRix.SFTPCommon.TElSftpServerVersionChangeEvent;

import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * Holds one handler object per kind of SFTP request. The public accessors only copy handler
 * contents in or out, so the field objects themselves are never handed out or swapped by them.
 */
public class TElSFTPServer extends TSBBaseObject  
{
	/**
	 * These fields are protected, so subclasses can reach them directly. Assigning a new object to
	 * one replaces the instance that the matching setter later copies into, whereas the setters
	 * only overwrite contents.
	 */
	protected TElSFTPServerRemoveEvent FOnRemove;

    protected TElSFTPServerRenameFileEvent FOnRenameFile;

    protected TElSFTPServerRequestAbsolutePathEvent FOnRequestAbsolutePath;

    protected TElSFTPServerRequestAttributesEvent FOnRequestAttributes;

    protected TElSFTPServerRequestAttributes2Event FOnRequestAttributes2;

    protected TElSFTPServerSendEvent FOnSend;

    protected TElSFTPServerSetAttributesEvent FOnSetAttributes;

    protected TElSFTPServerSetAttributes2Event FOnSetAttributes2;

    protected TElSFTPServerTextSeekEvent FOnTextSeek;

    /**
     * The type name here is spelled "Sftp", not "SFTP", and it is imported under that exact
     * casing. Renaming either form breaks the import.
     */
    protected TElSftpServerVersionChangeEvent FOnVersionChange;

    protected TElSFTPServerWriteEvent FOnWriteFile;
    
    protected TElSFTPServerExtendedRequestEvent FOnExtendedRequest;
    
    protected TElSFTPServerSendVendorIDEvent FOnSendVendorID;
    
    protected TElSFTPServerRequestFileHashEvent FOnRequestFileHash;
    
    protected TElSFTPServerRequestFileHashByHandleEvent FOnRequestFileHashByHandle;
    
    protected TElSFTPServerRequestAvailableSpaceEvent FOnRequestAvailableSpace;
    
    /**
     * This field name uses a lowercase "on", unlike its neighbours, while its accessors are
     * getOnRequestStatVFS and setOnRequestStatVFS. Search by the field name when tracing where it
     * is read or written.
     */
    protected TElSFTPServerRequestStatVFSEvent FonRequestStatVFS;
    
    protected TElSFTPServerRequestHomeDirectoryEvent FOnRequestHomeDirectory;
    
    protected TElSFTPServerCopyRemoteFileEvent FOnCopyRemoteFile;    
    
    protected TElSFTPServerCopyRemoteDataEvent FOnCopyRemoteData;
    
    /**
     * This field shares its event type with FOnRequestTempFolder but is a separate object. Setting
     * one of the two handlers leaves the other unchanged.
     */
    protected TElSFTPServerReturnPathEvent FOnMakeTempFolder;
    
    protected TElSFTPServerReturnPathEvent FOnRequestTempFolder;
 
	/**
	 * Each call builds a new event object and fills it from FOnRemove. Changing the returned
	 * object leaves the stored handler as it was, and two calls never return the same reference,
	 * so compare results by content, not with ==. Every getter below follows this pattern.
	 */
	public  TElSFTPServerRemoveEvent getOnRemove() { TElSFTPServerRemoveEvent tempVar = new TElSFTPServerRemoveEvent(); ((FpcBaseProcVarType) FOnRemove).fpcDeepCopy(tempVar); return tempVar; }
	/**
	 * The setter copies value into the object already held in FOnRemove; it does not store the
	 * reference. FOnRemove must therefore be non-null before the first call. A null value throws
	 * NullPointerException at the fpcDeepCopy call instead of clearing the handler. Every setter
	 * below works the same way.
	 */
	public  void setOnRemove(TElSFTPServerRemoveEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRemove); }

	public  TElSFTPServerRenameFileEvent getOnRenameFile() { TElSFTPServerRenameFileEvent tempVar = new TElSFTPServerRenameFileEvent(); ((FpcBaseProcVarType) FOnRenameFile).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnRenameFile(TElSFTPServerRenameFileEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRenameFile); }

	public  TElSFTPServerRequestAbsolutePathEvent getOnRequestAbsolutePath() { TElSFTPServerRequestAbsolutePathEvent tempVar = new TElSFTPServerRequestAbsolutePathEvent(); ((FpcBaseProcVarType) FOnRequestAbsolutePath).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnRequestAbsolutePath(TElSFTPServerRequestAbsolutePathEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRequestAbsolutePath); }

	public  TElSFTPServerRequestAttributesEvent getOnRequestAttributes() { TElSFTPServerRequestAttributesEvent tempVar = new TElSFTPServerRequestAttributesEvent(); ((FpcBaseProcVarType) FOnRequestAttributes).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnRequestAttributes(TElSFTPServerRequestAttributesEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRequestAttributes); }

	public  TElSFTPServerRequestAttributes2Event getOnRequestAttributes2() { TElSFTPServerRequestAttributes2Event tempVar = new TElSFTPServerRequestAttributes2Event(); ((FpcBaseProcVarType) FOnRequestAttributes2).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnRequestAttributes2(TElSFTPServerRequestAttributes2Event value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRequestAttributes2); }

	public  TElSFTPServerSendEvent getOnSend() { TElSFTPServerSendEvent tempVar = new TElSFTPServerSendEvent(); ((FpcBaseProcVarType) FOnSend).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnSend(TElSFTPServerSendEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnSend); }

	public  TElSFTPServerSetAttributesEvent getOnSetAttributes() { TElSFTPServerSetAttributesEvent tempVar = new TElSFTPServerSetAttributesEvent(); ((FpcBaseProcVarType) FOnSetAttributes).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnSetAttributes(TElSFTPServerSetAttributesEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnSetAttributes); }

	public  TElSFTPServerSetAttributes2Event getOnSetAttributes2() { TElSFTPServerSetAttributes2Event tempVar = new TElSFTPServerSetAttributes2Event(); ((FpcBaseProcVarType) FOnSetAttributes2).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnSetAttributes2(TElSFTPServerSetAttributes2Event value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnSetAttributes2); }

	public  TElSFTPServerTextSeekEvent getOnTextSeek() { TElSFTPServerTextSeekEvent tempVar = new TElSFTPServerTextSeekEvent(); ((FpcBaseProcVarType) FOnTextSeek).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnTextSeek(TElSFTPServerTextSeekEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnTextSeek); }

	public  TElSFTPServerWriteEvent getOnWriteFile() { TElSFTPServerWriteEvent tempVar = new TElSFTPServerWriteEvent(); ((FpcBaseProcVarType) FOnWriteFile).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnWriteFile(TElSFTPServerWriteEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnWriteFile); }

	public  TElSFTPServerExtendedRequestEvent getOnExtendedRequest() { TElSFTPServerExtendedRequestEvent tempVar = new TElSFTPServerExtendedRequestEvent(); ((FpcBaseProcVarType) FOnExtendedRequest).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnExtendedRequest(TElSFTPServerExtendedRequestEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnExtendedRequest); }

	public  TElSftpServerVersionChangeEvent getOnVersionChange() { TElSftpServerVersionChangeEvent tempVar = new TElSftpServerVersionChangeEvent(); ((FpcBaseProcVarType) FOnVersionChange).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnVersionChange(TElSftpServerVersionChangeEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnVersionChange); }

	public  TElSFTPServerSendVendorIDEvent getOnSendVendorID() { TElSFTPServerSendVendorIDEvent tempVar = new TElSFTPServerSendVendorIDEvent(); ((FpcBaseProcVarType) FOnSendVendorID).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnSendVendorID(TElSFTPServerSendVendorIDEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnSendVendorID); }

	public  TElSFTPServerRequestFileHashEvent getOnRequestFileHash() { TElSFTPServerRequestFileHashEvent tempVar = new TElSFTPServerRequestFileHashEvent(); ((FpcBaseProcVarType) FOnRequestFileHash).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnRequestFileHash(TElSFTPServerRequestFileHashEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRequestFileHash); }

	public  TElSFTPServerRequestFileHashByHandleEvent getOnRequestFileHashByHandle() { TElSFTPServerRequestFileHashByHandleEvent tempVar = new TElSFTPServerRequestFileHashByHandleEvent(); ((FpcBaseProcVarType) FOnRequestFileHashByHandle).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnRequestFileHashByHandle(TElSFTPServerRequestFileHashByHandleEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRequestFileHashByHandle); }

	public  TElSFTPServerRequestAvailableSpaceEvent getOnRequestAvailableSpace() { TElSFTPServerRequestAvailableSpaceEvent tempVar = new TElSFTPServerRequestAvailableSpaceEvent(); ((FpcBaseProcVarType) FOnRequestAvailableSpace).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnRequestAvailableSpace(TElSFTPServerRequestAvailableSpaceEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRequestAvailableSpace); }

	public  TElSFTPServerRequestStatVFSEvent getOnRequestStatVFS() { TElSFTPServerRequestStatVFSEvent tempVar = new TElSFTPServerRequestStatVFSEvent(); ((FpcBaseProcVarType) FonRequestStatVFS).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnRequestStatVFS(TElSFTPServerRequestStatVFSEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FonRequestStatVFS); }

	public  TElSFTPServerRequestHomeDirectoryEvent getOnRequestHomeDirectory() { TElSFTPServerRequestHomeDirectoryEvent tempVar = new TElSFTPServerRequestHomeDirectoryEvent(); ((FpcBaseProcVarType) FOnRequestHomeDirectory).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnRequestHomeDirectory(TElSFTPServerRequestHomeDirectoryEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRequestHomeDirectory); }

	public  TElSFTPServerCopyRemoteFileEvent getOnCopyRemoteFile() { TElSFTPServerCopyRemoteFileEvent tempVar = new TElSFTPServerCopyRemoteFileEvent(); ((FpcBaseProcVarType) FOnCopyRemoteFile).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnCopyRemoteFile(TElSFTPServerCopyRemoteFileEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnCopyRemoteFile); }

	public  TElSFTPServerCopyRemoteDataEvent getOnCopyRemoteData() { TElSFTPServerCopyRemoteDataEvent tempVar = new TElSFTPServerCopyRemoteDataEvent(); ((FpcBaseProcVarType) FOnCopyRemoteData).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnCopyRemoteData(TElSFTPServerCopyRemoteDataEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnCopyRemoteData); }

	/**
	 * This getter and getOnRequestTempFolder return the same event type. Make sure a handler is
	 * read from and written to the matching pair of accessors.
	 */
	public  TElSFTPServerReturnPathEvent getOnMakeTempFolder() { TElSFTPServerReturnPathEvent tempVar = new TElSFTPServerReturnPathEvent(); ((FpcBaseProcVarType) FOnMakeTempFolder).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnMakeTempFolder(TElSFTPServerReturnPathEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnMakeTempFolder); }

	public  TElSFTPServerReturnPathEvent getOnRequestTempFolder() { TElSFTPServerReturnPathEvent tempVar = new TElSFTPServerReturnPathEvent(); ((FpcBaseProcVarType) FOnRequestTempFolder).fpcDeepCopy(tempVar); return tempVar; }
	public  void setOnRequestTempFolder(TElSFTPServerReturnPathEvent value) { ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRequestTempFolder); }
	
	public static void fpc_init_typed_consts_helper()
	{
	}

}
