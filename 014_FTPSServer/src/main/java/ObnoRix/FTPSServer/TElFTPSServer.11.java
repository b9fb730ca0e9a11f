package ObnoRix.FTPSServer;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * Server component that exposes its callbacks as event properties. Each property keeps its handler
 * in its own holder field and never hands that holder out, so outside code can change a handler
 * only through the matching setter.
 */
public class TElFTPSServer  extends TSBBaseObject
                                      {
	
	/**
	 * Every event field below follows the same copy-in, copy-out rule. The stored holder is
	 * written only by deep-copying into it, and it is read only by deep-copying out of it.
	 */
	protected TSBFTPSServerPasswordAuthEvent FOnPasswordAuth;
	/**
	 * Returns a new holder that is filled from the stored handler on each call. Changing the
	 * returned object does not change what the server holds, and two calls give two distinct
	 * objects.
	 */
	public TSBFTPSServerPasswordAuthEvent getOnPasswordAuth() {
		TSBFTPSServerPasswordAuthEvent result = new TSBFTPSServerPasswordAuthEvent();
		((FpcBaseProcVarType) FOnPasswordAuth).fpcDeepCopy(result);
		return result;
	}

	/**
	 * Copies the caller's handler into the existing field object instead of replacing the
	 * reference. The field's identity stays the same, and later changes to the caller's object are
	 * not seen. A null argument throws NullPointerException at the call, so null cannot be used to
	 * clear a handler.
	 */
	public void setOnPasswordAuth(TSBFTPSServerPasswordAuthEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnPasswordAuth);
	}

	/**
	 * The working, make, remove and change directory events and the file list event share this
	 * event type. Each one still has a separate field, and copying keeps setting one of them from
	 * aliasing another.
	 */
	protected TSBFTPSServerDirectoryRequestEvent FOnWorkingDirectoryRequest;
	public TSBFTPSServerDirectoryRequestEvent getOnWorkingDirectoryRequest() {
		TSBFTPSServerDirectoryRequestEvent result = new TSBFTPSServerDirectoryRequestEvent();
		((FpcBaseProcVarType) FOnWorkingDirectoryRequest).fpcDeepCopy(result);
		return result;
	}

	public void setOnWorkingDirectoryRequest(TSBFTPSServerDirectoryRequestEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnWorkingDirectoryRequest);
	}

	protected TSBFTPSServerDirectoryRequestEvent FOnMakeDirectoryRequest;
	public TSBFTPSServerDirectoryRequestEvent getOnMakeDirectoryRequest() {
		TSBFTPSServerDirectoryRequestEvent result = new TSBFTPSServerDirectoryRequestEvent();
		((FpcBaseProcVarType) FOnMakeDirectoryRequest).fpcDeepCopy(result);
		return result;
	}

	public void setOnMakeDirectoryRequest(TSBFTPSServerDirectoryRequestEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnMakeDirectoryRequest);
	}

	protected TSBFTPSServerDirectoryRequestEvent FOnRemoveDirectoryRequest;
	public TSBFTPSServerDirectoryRequestEvent getOnRemoveDirectoryRequest() {
		TSBFTPSServerDirectoryRequestEvent result = new TSBFTPSServerDirectoryRequestEvent();
		((FpcBaseProcVarType) FOnRemoveDirectoryRequest).fpcDeepCopy(result);
		return result;
	}

	public void setOnRemoveDirectoryRequest(TSBFTPSServerDirectoryRequestEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnRemoveDirectoryRequest);
	}

	protected TSBFTPSServerRestartTransferRequestEvent FOnRestartTransferRequest;
	public TSBFTPSServerRestartTransferRequestEvent getOnRestartTransferRequest() {
		TSBFTPSServerRestartTransferRequestEvent result = new TSBFTPSServerRestartTransferRequestEvent();
		((FpcBaseProcVarType) FOnRestartTransferRequest).fpcDeepCopy(result);
		return result;
	}

	public void setOnRestartTransferRequest(TSBFTPSServerRestartTransferRequestEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnRestartTransferRequest);
	}

	protected TSBFTPSServerDirectoryRequestEvent FOnChangeDirectoryRequest;
	public TSBFTPSServerDirectoryRequestEvent getOnChangeDirectoryRequest() {
		TSBFTPSServerDirectoryRequestEvent result = new TSBFTPSServerDirectoryRequestEvent();
		((FpcBaseProcVarType) FOnChangeDirectoryRequest).fpcDeepCopy(result);
		return result;
	}

	public void setOnChangeDirectoryRequest(TSBFTPSServerDirectoryRequestEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnChangeDirectoryRequest);
	}

	protected TSBFTPSServerDataPortChangeEvent FOnDataPortChange;
	public TSBFTPSServerDataPortChangeEvent getOnDataPortChange() {
		TSBFTPSServerDataPortChangeEvent result = new TSBFTPSServerDataPortChangeEvent();
		((FpcBaseProcVarType) FOnDataPortChange).fpcDeepCopy(result);
		return result;
	}

	public void setOnDataPortChange(TSBFTPSServerDataPortChangeEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnDataPortChange);
	}

	protected TSBFTPSServerPassiveModeRequestEvent FOnPassiveModeRequest;
	public TSBFTPSServerPassiveModeRequestEvent getOnPassiveModeRequest() {
		TSBFTPSServerPassiveModeRequestEvent result = new TSBFTPSServerPassiveModeRequestEvent();
		((FpcBaseProcVarType) FOnPassiveModeRequest).fpcDeepCopy(result);
		return result;
	}

	public void setOnPassiveModeRequest(TSBFTPSServerPassiveModeRequestEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnPassiveModeRequest);
	}

	protected TSBFTPSServerDataConnectionNeededEvent FOnDataConnectionNeeded;
	public TSBFTPSServerDataConnectionNeededEvent getOnDataConnectionNeeded() {
		TSBFTPSServerDataConnectionNeededEvent result = new TSBFTPSServerDataConnectionNeededEvent();
		((FpcBaseProcVarType) FOnDataConnectionNeeded).fpcDeepCopy(result);
		return result;
	}

	public void setOnDataConnectionNeeded(TSBFTPSServerDataConnectionNeededEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnDataConnectionNeeded);
	}

	protected TSBFTPSServerDataConnectionCloseEvent FOnDataConnectionClose;
	public TSBFTPSServerDataConnectionCloseEvent getOnDataConnectionClose() {
		TSBFTPSServerDataConnectionCloseEvent result = new TSBFTPSServerDataConnectionCloseEvent();
		((FpcBaseProcVarType) FOnDataConnectionClose).fpcDeepCopy(result);
		return result;
	}

	public void setOnDataConnectionClose(TSBFTPSServerDataConnectionCloseEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnDataConnectionClose);
	}

	protected TSBFTPSServerDirectoryRequestEvent FOnFileListRequest;
	public TSBFTPSServerDirectoryRequestEvent getOnFileListRequest() {
		TSBFTPSServerDirectoryRequestEvent result = new TSBFTPSServerDirectoryRequestEvent();
		((FpcBaseProcVarType) FOnFileListRequest).fpcDeepCopy(result);
		return result;
	}

	public void setOnFileListRequest(TSBFTPSServerDirectoryRequestEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnFileListRequest);
	}

	protected TSBFTPSServerFileListItemRequestEvent FOnFileListItemRequest;
	public TSBFTPSServerFileListItemRequestEvent getOnFileListItemRequest() {
		TSBFTPSServerFileListItemRequestEvent result = new TSBFTPSServerFileListItemRequestEvent();
		((FpcBaseProcVarType) FOnFileListItemRequest).fpcDeepCopy(result);
		return result;
	}

	public void setOnFileListItemRequest(TSBFTPSServerFileListItemRequestEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnFileListItemRequest);
	}

	/**
	 * Uses the plain notify event from the base package, unlike the FTPS-specific event types used
	 * by the other properties.
	 */
	protected TNotifyEvent FOnFileListCompleted;
	public TNotifyEvent getOnFileListCompleted() {
		TNotifyEvent result = new TNotifyEvent();
		((FpcBaseProcVarType) FOnFileListCompleted).fpcDeepCopy(result);
		return result;
	}

	public void setOnFileListCompleted(TNotifyEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnFileListCompleted);
	}

	/**
	 * The retrieve, store, append and remove events share this event type but keep separate
	 * fields. A handler set on one of them is not seen by the others.
	 */
	protected TSBFTPSServerFileRequestEvent FOnFileRetrieveRequest;
	public TSBFTPSServerFileRequestEvent getOnFileRetrieveRequest() {
		TSBFTPSServerFileRequestEvent result = new TSBFTPSServerFileRequestEvent();
		((FpcBaseProcVarType) FOnFileRetrieveRequest).fpcDeepCopy(result);
		return result;
	}

	public void setOnFileRetrieveRequest(TSBFTPSServerFileRequestEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnFileRetrieveRequest);
	}

	protected TSBFTPSServerFileAllocateEvent FOnFileAllocate;
	public TSBFTPSServerFileAllocateEvent getOnFileAllocate() {
		TSBFTPSServerFileAllocateEvent result = new TSBFTPSServerFileAllocateEvent();
		((FpcBaseProcVarType) FOnFileAllocate).fpcDeepCopy(result);
		return result;
	}

	public void setOnFileAllocate(TSBFTPSServerFileAllocateEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnFileAllocate);
	}

	protected TSBFTPSServerFileRequestEvent FOnFileStoreRequest;
	public TSBFTPSServerFileRequestEvent getOnFileStoreRequest() {
		TSBFTPSServerFileRequestEvent result = new TSBFTPSServerFileRequestEvent();
		((FpcBaseProcVarType) FOnFileStoreRequest).fpcDeepCopy(result);
		return result;
	}

	public void setOnFileStoreRequest(TSBFTPSServerFileRequestEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnFileStoreRequest);
	}

	protected TSBFTPSServerFileRequestEvent FOnFileAppendRequest;
	public TSBFTPSServerFileRequestEvent getOnFileAppendRequest() {
		TSBFTPSServerFileRequestEvent result = new TSBFTPSServerFileRequestEvent();
		((FpcBaseProcVarType) FOnFileAppendRequest).fpcDeepCopy(result);
		return result;
	}

	public void setOnFileAppendRequest(TSBFTPSServerFileRequestEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnFileAppendRequest);
	}

	protected TSBFTPSServerFileInfoNeededEvent FOnFileInfoNeeded;
	public TSBFTPSServerFileInfoNeededEvent getOnFileInfoNeeded() {
		TSBFTPSServerFileInfoNeededEvent result = new TSBFTPSServerFileInfoNeededEvent();
		((FpcBaseProcVarType) FOnFileInfoNeeded).fpcDeepCopy(result);
		return result;
	}

	public void setOnFileInfoNeeded(TSBFTPSServerFileInfoNeededEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnFileInfoNeeded);
	}

	protected TSBFTPSServerFileRequestEvent FOnFileRemoveRequest;
	public TSBFTPSServerFileRequestEvent getOnFileRemoveRequest() {
		TSBFTPSServerFileRequestEvent result = new TSBFTPSServerFileRequestEvent();
		((FpcBaseProcVarType) FOnFileRemoveRequest).fpcDeepCopy(result);
		return result;
	}

	public void setOnFileRemoveRequest(TSBFTPSServerFileRequestEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnFileRemoveRequest);
	}

	protected TSBFTPSServerFileRenameRequestEvent FOnFileRenameRequest;
	public TSBFTPSServerFileRenameRequestEvent getOnFileRenameRequest() {
		TSBFTPSServerFileRenameRequestEvent result = new TSBFTPSServerFileRenameRequestEvent();
		((FpcBaseProcVarType) FOnFileRenameRequest).fpcDeepCopy(result);
		return result;
	}

	public void setOnFileRenameRequest(TSBFTPSServerFileRenameRequestEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnFileRenameRequest);
	}

	protected TSBFTPSServerInformationRequestEvent FOnStatusRequest;
	public TSBFTPSServerInformationRequestEvent getOnStatusRequest() {
		TSBFTPSServerInformationRequestEvent result = new TSBFTPSServerInformationRequestEvent();
		((FpcBaseProcVarType) FOnStatusRequest).fpcDeepCopy(result);
		return result;
	}

	public void setOnStatusRequest(TSBFTPSServerInformationRequestEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnStatusRequest);
	}

/**
 * The property pair for this field is named VirtualHostRequest, not HostRequest. Searching by the
 * field name will not find its accessors.
 */
protected TSBFTPSServerHostRequestEvent FOnHostRequest;
public TSBFTPSServerHostRequestEvent getOnVirtualHostRequest() { TSBFTPSServerHostRequestEvent result = new TSBFTPSServerHostRequestEvent(); ((FpcBaseProcVarType) FOnHostRequest).fpcDeepCopy(result); return result; }
public void setOnVirtualHostRequest(TSBFTPSServerHostRequestEvent __fpc_newval__) { ((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnHostRequest); }
protected TSBFTPSServerEstablishSecureConnectionEvent FOnEstablishSecureConnection;
public TSBFTPSServerEstablishSecureConnectionEvent getOnEstablishSecureConnection()
{ TSBFTPSServerEstablishSecureConnectionEvent result = new TSBFTPSServerEstablishSecureConnectionEvent();
	((FpcBaseProcVarType) FOnEstablishSecureConnection).fpcDeepCopy(result);
	return result; }
public void setOnEstablishSecureConnection(TSBFTPSServerEstablishSecureConnectionEvent __fpc_newval__)
{ ((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnEstablishSecureConnection); }
protected TSBFTPSServerExtPassiveModeRequestEvent FOnExtPassiveModeRequest;
public TSBFTPSServerExtPassiveModeRequestEvent getOnExtPassiveModeRequest()
{ TSBFTPSServerExtPassiveModeRequestEvent result = new TSBFTPSServerExtPassiveModeRequestEvent();
	((FpcBaseProcVarType) FOnExtPassiveModeRequest).fpcDeepCopy(result);
	return result; }
public void setOnExtPassiveModeRequest(TSBFTPSServerExtPassiveModeRequestEvent __fpc_newval__)
{ ((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnExtPassiveModeRequest); }
protected TSBFTPSServerSiteCommandEvent FOnSiteCommand;
public TSBFTPSServerSiteCommandEvent getOnSiteCommand() { TSBFTPSServerSiteCommandEvent result = new TSBFTPSServerSiteCommandEvent(); ((FpcBaseProcVarType) FOnSiteCommand).fpcDeepCopy(result); return result; }
public void setOnSiteCommand(TSBFTPSServerSiteCommandEvent __fpc_newval__) { ((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnSiteCommand); }
/**
 * This static hook has an empty body, so calling it has no effect on the class or on any instance.
 */
public static void fpc_init_typed_consts_helper()
  {
  }
  /**
   * Lets a checked exception pass through code that does not declare it. Its declared return type
   * lets a caller write "throw rethrow$(e)" so the compiler accepts the path as ending there.
   */
  @SuppressWarnings({"unchecked","unused"})
  private static <E extends Throwable> RuntimeException rethrow$(Throwable e) throws E {
    // Because of erasure, E becomes Throwable and the cast does nothing at run time. The original
    // exception, checked or not, is thrown unchanged and is not wrapped.
    throw (E)e;
  }
}
