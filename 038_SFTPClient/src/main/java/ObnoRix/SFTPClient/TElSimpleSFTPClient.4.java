package ObnoRix.SFTPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElBuiltinExpressionEvaluator;
import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElPortKnock;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TSBSftpFileOperation;
import ObnoRix.SSHClient.TElSSHClient;
import ObnoRix.SSHCommon.IElSSHAuthHandlerContainer;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHCustomKeyStorage;
import ObnoRix.SSHCommon.TElSSHKey;
import org.freepascal.rtl.TObject;

public class TElSimpleSFTPClient extends TSBBaseObject implements IElSSHAuthHandlerContainer {
  /**
   * Collects into FileList every file under Path whose name matches Mask, appending and never
   * clearing. A mask starting "expr:" is evaluated as an expression for each file. A mask starting
   * "regex:" throws. Any other mask is split on "|" into wildcard masks, and a file is accepted if
   * any one of them matches. Directories are never added themselves; they are descended into only
   * when Recursive is set.
   */
  protected final void getFilenamesMatchingTheMask(final String Path, final String Mask, final boolean CaseSensitive, final boolean Recursive, final TElStringList FileList) {
    String PathName = "";
    String RemoteName = "";
    byte[] DirHandle = new byte[0];
    String RegexValue = "";
    String ExprValue = "";
    ArrayList Listing = null;
    int i = 0;
    int j = 0;
    TElSftpFileInfo Info = null;
    boolean MaskMatched = false;
    TElStringList MaskList = null;
    TElStringTokenizer Tokenizer = null;
    TElBuiltinExpressionEvaluator Evaluator = null;
    Evaluator = null;
    if (!SBStrUtils.stringStartsWith(Mask, "expr:", true)) {
    	if (SBStrUtils.stringStartsWith(Mask, "regex:", true)) {
    		throw new EElSimpleSFTPClientError("Regular expressions in masks are not supported in this version of compiler / platform");
    	}
    	RegexValue = "";
    	Tokenizer = new TElStringTokenizer();
    	Tokenizer.setDelimiters("|");
    	Tokenizer.setSourceString(Mask);
    	MaskList = Tokenizer.getAll();
    } else {
    	// Keeps the text after the five-character "expr:" prefix. For "expr:FileSize>10" (length
    	// 16) the start is 6 and the count is 11, giving "FileSize>10".
    	ExprValue = SBStrUtils.stringSubstring(Mask, 6, Mask.length() - 5);
    	Evaluator = new TElBuiltinExpressionEvaluator();
    	Evaluator.setExpression(ExprValue);
    }
    try {
    	// A trailing "/" is added so that PathName + name forms a child path. A null or empty Path
    	// is passed on unchanged, so names are then joined to it with no separator.
    	if (Path != null && Path.length() > 0) {
    		if (Path.charAt(Path.length() - 1) != (char)47) {
    			PathName = Path + "/";
    		}
    		else {
    			PathName = Path;
    		}
    	}
    	else {
    		PathName = Path;
    	}
    	DirHandle = openDirectory(PathName);
    	try {
    		Listing = new ArrayList();
    		try {
    			readDirectory(DirHandle, Listing);
    			for (i = 0; i <= Listing.getCount() - 1; i++) {
    				Info = (TElSftpFileInfo)Listing.getItem(i);
    				// Skipping "." and ".." keeps recursive mode from descending into the same or
    				// parent directory forever.
    				if ((".".equals(Info.getName())) || ("..".equals(Info.getName()))) {
    					continue;
    				}
    				if (!Info.getAttributes().getDirectory()) {
    					if (!SBStrUtils.stringIsEmpty(ExprValue)) {
    						// Cleared for every file so that an attribute absent on this file
    						// cannot keep the previous file's value.
    						Evaluator.getVariables().clear();
    						Evaluator.getVariables().add("CurrentTime", (TObject)(Object)SBUtils.utcNow());
    						Evaluator.getVariables().add("FileName", (TObject)(Object)Info.getName());
    						// Each variable is added only when the listing reports that attribute,
    						// so an expression may meet files that lack FileSize, FileCTime or
    						// FileMTime.
    						if (Info.getAttributes().isAttributeIncluded(1)) {
    							Evaluator.getVariables().add("FileSize", (TObject)(Object)Integer.valueOf((int)((TElSftpFileInfo)Listing.getItem(i)).getAttributes().getSize()));
    						}
    						if (Info.getAttributes().isAttributeIncluded(256)) {
    							Evaluator.getVariables().add("FileCTime", (TObject)(Object)Info.getAttributes().getCTime());
    						}
    						if (Info.getAttributes().isAttributeIncluded(128)) {
    							Evaluator.getVariables().add("FileMTime", (TObject)(Object)Info.getAttributes().getMTime());
    						}
    						// The expression must yield a Boolean; any other result type fails
    						// this cast.
    						MaskMatched = (Boolean)Evaluator.getResultValue();
    					}
    					else {
    						if (!SBStrUtils.stringIsEmpty(RegexValue)) {
    							MaskMatched = false;
    						}
    						else {
    							MaskMatched = false;
    							// CaseSensitive affects only these wildcard masks, not "expr:"
    							// evaluation.
    							for (j = 0; j <= MaskList.getCount() - 1; j++) {
    								if (SBStrUtils.filenameMatchesMask(Info.getName(), MaskList.getString(j), CaseSensitive)) {
    									MaskMatched = true;
    									break;
    								}
    							}
    						}
    					}
    					if (MaskMatched) {
    						FileList.add(PathName + Info.getName());
    					}
    				}
    				else if (Recursive) {
    					RemoteName = PathName + Info.getName();
    					// Each recursion level opens and closes its own directory handle, but
    					// shares the same Mask and FileList.
    					getFilenamesMatchingTheMask(RemoteName, Mask, CaseSensitive, Recursive, FileList);
    				}
    			}
    			for (i = 0; i <= Listing.getCount() - 1; i++) {
    				((TElSftpFileInfo)Listing.getItem(i)).Free();
    			}
    		}
    		finally {
    			Object[] tempRef_Obj0 = new Object[1];
    			tempRef_Obj0[0] = Listing;
    			SBUtils.freeAndNil(tempRef_Obj0);
    			Listing = (ArrayList)tempRef_Obj0[0];
    		}
    	}
    	finally {
    		// The handle is closed even when reading, matching or a nested call throws.
    		closeHandle(DirHandle);
    	}
    }
    finally {
    	// Objects that the chosen mask branch never created are still null here.
    	Object[] tempRef_Obj1 = new Object[1];
    	tempRef_Obj1[0] = Evaluator;
    	SBUtils.freeAndNil(tempRef_Obj1);
    	Evaluator = (TElBuiltinExpressionEvaluator)tempRef_Obj1[0];
    	Object[] tempRef_Obj2 = new Object[1];
    	tempRef_Obj2[0] = Tokenizer;
    	SBUtils.freeAndNil(tempRef_Obj2);
    	Tokenizer = (TElStringTokenizer)tempRef_Obj2[0];
    	Object[] tempRef_Obj3 = new Object[1];
    	tempRef_Obj3[0] = MaskList;
    	SBUtils.freeAndNil(tempRef_Obj3);
    	MaskList = (TElStringList)tempRef_Obj3[0];
    	String[] tempRef_String0 = new String[1];
    	tempRef_String0[0] = ExprValue;
    	SBUtils.releaseString(tempRef_String0);
    	ExprValue = tempRef_String0[0];
    	String[] tempRef_String1 = new String[1];
    	tempRef_String1[0] = RegexValue;
    	SBUtils.releaseString(tempRef_String1);
    	RegexValue = tempRef_String1[0];
    }
  }
  

  
  protected TElSSHClient FClient;
  protected TElSocket FSocket;
  protected TElClientSocketBinding FSocketBinding;
  protected int FIncomingSpeedLimit;
  protected int FOutgoingSpeedLimit;
  protected TElPortKnock FPortKnock;
  

  public final String getKbdIntName() {
    String result = "";
    result = FClient.getKbdIntName();
    return result;
  }
  
  public final String getKbdIntInstruction() {
    String result = "";
    result = FClient.getKbdIntInstruction();
    return result;
  }
  
  public final boolean getRequestPasswordChange() {
    boolean result = false;
    result = FClient.getRequestPasswordChange();
    return result;
  }
  
  public final void setRequestPasswordChange(boolean Value) {
    FClient.setRequestPasswordChange(Value);
  }
  
  public final int getAuthAttempts() {
    int result = 0;
    result = FClient.getAuthAttempts();
    return result;
  }
  
  public final void setAuthAttempts(int Value) {
    FClient.setAuthAttempts(Value);
  }
  
  public final TElSSHCustomKeyStorage getTrustedKeys() {
    TElSSHCustomKeyStorage result = null;
    result = ((TElSSHClass)FClient).getTrustedKeys();
    return result;
  }
  
  public final void setTrustedKeys(TElSSHCustomKeyStorage Value) {
    ((TElSSHClass)FClient).setTrustedKeys(Value);
  }
  
  public final TElSSHKey getServerKey() {
    TElSSHKey result = null;
    result = ((TElSSHClass)FClient).getServerKey();
    return result;
  }
  
  public final int getDefaultWindowSize() {
    int result = 0;
    result = FClient.getDefaultWindowSize();
    return result;
  }
  
  public final void setDefaultWindowSize(int Value) {
    FClient.setDefaultWindowSize(Value);
  }
  
  public final int getMinWindowSize() {
    int result = 0;
    result = FClient.getMinWindowSize();
    return result;
  }
  
  /**
   * Stored and applied to the socket at once, so the limit changes on a live connection too.
   */
  public final void setIncomingSpeedLimit(int Value) {
    FIncomingSpeedLimit = Value;
    FSocket.setIncomingSpeedLimit(Value);
  }
  
  public final void setMinWindowSize(int Value) {
    FClient.setMinWindowSize(Value);
  }
  
  public final void setOutgoingSpeedLimit(int Value) {
    FOutgoingSpeedLimit = Value;
    FSocket.setOutgoingSpeedLimit(Value);
  }
  
  /**
   * The settings are assigned into the existing FSocketBinding; the field is never replaced with
   * Value.
   */
  public final void setSocketBinding(TElClientSocketBinding Value) {
    FSocketBinding.assign(Value);
  }
  
  public final int getMaxSSHPacketSize() {
    int result = 0;
    result = FClient.getMaxSSHPacketSize();
    return result;
  }
  
  public final void setMaxSSHPacketSize(int Value) {
    FClient.setMaxSSHPacketSize(Value);
  }
  
  public final TElCustomCryptoProviderManager getCryptoProviderManager() {
    TElCustomCryptoProviderManager result = null;
    result = ((TElSSHClass)FClient).getCryptoProviderManager();
    return result;
  }
  
  public final void setCryptoProviderManager(TElCustomCryptoProviderManager Value) {
    ((TElSSHClass)FClient).setCryptoProviderManager(Value);
  }
  
  public final long getTotalBytesSent() {
    long result = 0;
    result = ((TElSSHClass)FClient).getTotalBytesSent();
    return result;
  }
  
  public final long getTotalBytesReceived() {
    long result = 0;
    result = ((TElSSHClass)FClient).getTotalBytesReceived();
    return result;
  }
  
  public final boolean getObfuscateHandshake() {
    boolean result = false;
    result = ((TElSSHClass)FClient).getObfuscateHandshake();
    return result;
  }
  
  public final void setObfuscateHandshake(boolean Value) {
    ((TElSSHClass)FClient).setObfuscateHandshake(Value);
  }
  
  public final String getObfuscationPassword() {
    String result = "";
    result = ((TElSSHClass)FClient).getObfuscationPassword();
    return result;
  }
  
  public final void setObfuscationPassword(String Value) {
    ((TElSSHClass)FClient).setObfuscationPassword(Value);
  }
  
  /**
   * Unlike the socket binding, the reference itself is stored.
   */
  public final void setPortKnock(TElPortKnock Value) {
    FPortKnock = Value;
  }
  
  /**
   * Deletes a local file after a transfer. The operation event may skip or cancel it first.
   * Failures are recorded into the out-parameters rather than thrown, unless error handling says
   * to rethrow. ErrorHappened is only ever set to true, so it accumulates across calls, while
   * LastOpFailed describes this call only.
   */
  protected final void postTransferDeleteLocalFile(final TElCustomFileSystemAdapter FileSystemAdapter, String FileName, boolean[] ErrorHappened, boolean[] LastOpFailed, int[] LastErrCode, String[] LastErrMsg, TSBBoolean Skip, TSBBoolean Cancel) {
    int ErrCode = 0;
    this.doFileOperation(TSBSftpFileOperation.sfoDeleteFile, "", FileName, Skip, Cancel);
    // Nothing is deleted when the event set Cancel or Skip, and no result event fires.
    if (TSBBoolean.assign(Cancel) || !TSBBoolean.not(Skip)) {
    	return;
    }
    LastOpFailed[0] = false;
    try {
    	ErrCode = FileSystemAdapter.fileDelete(FileName);
    	if (ErrCode != 0) {
    		SBCustomFSAdapter.raiseVFSAdapterError(ErrCode, FileName);
    	}
    } catch (Exception e) {
    	// When error handling has ordinal 1, or defaultExceptionHandler returns true, the
    	// exception propagates and no result event is raised.
    	if (this.getOperationErrorHandling().fpcOrdinal() == 1 || SBUtils.defaultExceptionHandler(e)) {
    		throw e;
    	}
    	LastOpFailed[0] = true;
    	ErrorHappened[0] = true;
    	LastErrMsg[0] = e.getMessage();
    	if (!(e instanceof EObnoRixError)) {
    		// Exceptions that are not EObnoRixError are reported with code -1.
    		LastErrCode[0] = -1;
    	}
    	else {
    		LastErrCode[0] = ((EObnoRixError)e).getErrorCode();
    	}
    }
    // Cancel is reset so that only the result event decides whether the caller should stop.
    TSBBoolean.assign(false).fpcDeepCopy(Cancel);
    if (!LastOpFailed[0]) {
    	this.doFileOperationResult(TSBSftpFileOperation.sfoDeleteFile, "", FileName, 0, "", Cancel);
    } else {
    	this.doFileOperationResult(TSBSftpFileOperation.sfoDeleteFile, "", FileName, LastErrCode[0], LastErrMsg[0], Cancel);
    }
    if (!TSBBoolean.assign(Cancel)) {
    }
  }
  
  /**
   * Remote counterpart of postTransferDeleteLocalFile, with the same skip, cancel and error rules.
   */
  protected final void postTransferDeleteRemoteFile(String FileName, boolean[] ErrorHappened, boolean[] LastOpFailed, int[] LastErrCode, String[] LastErrMsg, TSBBoolean Skip, TSBBoolean Cancel) {
    this.doFileOperation(TSBSftpFileOperation.sfoDeleteFile, FileName, "", Skip, Cancel);
    if (TSBBoolean.assign(Cancel) || !TSBBoolean.not(Skip)) {
    	return;
    }
    LastOpFailed[0] = false;
    try {
    	this.removeFile(FileName);
    } catch (Exception e) {
    	if (this.getOperationErrorHandling().fpcOrdinal() == 1 || SBUtils.defaultExceptionHandler(e)) {
    		throw e;
    	}
    	LastOpFailed[0] = true;
    	ErrorHappened[0] = true;
    	LastErrMsg[0] = e.getMessage();
    	// For other exception types LastErrCode keeps whatever value the caller passed in.
    	if (e instanceof EObnoRixError) {
    		LastErrCode[0] = ((EObnoRixError)e).getErrorCode();
    	}
    }
    TSBBoolean.assign(false).fpcDeepCopy(Cancel);
    if (!LastOpFailed[0]) {
    	this.doFileOperationResult(TSBSftpFileOperation.sfoDeleteFile, FileName, "", 0, "", Cancel);
    } else {
    	this.doFileOperationResult(TSBSftpFileOperation.sfoDeleteFile, FileName, "", LastErrCode[0], LastErrMsg[0], Cancel);
    }
    if (!TSBBoolean.assign(Cancel)) {
    }
  }
  
/**
 * Creates RemotePath, including intermediate directories, after the operation event allows it.
 * Skip and Cancel are reset first, so only this call's event decides. LastErrCode starts at -1, so
 * a failure that is not an EObnoRixError is reported as -1.
 */
protected final void conditionallyCreateRemoteDirectory(String RemotePath, TSBBoolean Skip, TSBBoolean Cancel) {
    String LastErrMsg = "";
    int LastErrCode = 0;
    boolean Success = false;
    TSBBoolean.assign(false).fpcDeepCopy(Skip);
    TSBBoolean.assign(false).fpcDeepCopy(Cancel);
    Success = false;
    LastErrCode = -1;
    this.doFileOperation(TSBSftpFileOperation.sfoMakeDir, RemotePath, "", Skip, Cancel);
    if (TSBBoolean.or(Cancel, Skip)) {
    	return;
    }
    try {
    	this.createDirectoryPath(RemotePath);
    	Success = true;
    } catch (Exception e) {
    	if (this.getOperationErrorHandling().fpcOrdinal() == 1 || SBUtils.defaultExceptionHandler(e)) {
    		throw e;
    	}
    	LastErrMsg = e.getMessage();
    	if (e instanceof EObnoRixError) {
    		LastErrCode = ((EObnoRixError)e).getErrorCode();
    	}
    }
    if (!Success) {
    	this.doFileOperationResult(TSBSftpFileOperation.sfoMakeDir, RemotePath, "", LastErrCode, LastErrMsg, Cancel);
    } else {
    	this.doFileOperationResult(TSBSftpFileOperation.sfoMakeDir, RemotePath, "", 0, "", Cancel);
    }
  }
  
/**
 * Local counterpart of conditionallyCreateRemoteDirectory. It uses the given adapter and follows
 * the same skip, cancel and error-code rules.
 */
protected final void conditionallyCreateLocalDirectory(String LocalPath, final TElCustomFileSystemAdapter FSAdapter, TSBBoolean Skip, TSBBoolean Cancel) {
    String LastErrMsg = "";
    int LastErrCode = 0;
    boolean Success = false;
    TSBBoolean.assign(false).fpcDeepCopy(Skip);
    TSBBoolean.assign(false).fpcDeepCopy(Cancel);
    Success = false;
    LastErrCode = -1;
    this.doFileOperation(TSBSftpFileOperation.sfoMakeDir, "", LocalPath, Skip, Cancel);
    if (TSBBoolean.or(Cancel, Skip)) {
    	return;
    }
    try {
    	FSAdapter.directoryMake(LocalPath);
    	Success = true;
    } catch (Exception e) {
    	if (this.getOperationErrorHandling().fpcOrdinal() == 1 || SBUtils.defaultExceptionHandler(e)) {
    		throw e;
    	}
    	LastErrMsg = e.getMessage();
    	if (e instanceof EObnoRixError) {
    		LastErrCode = ((EObnoRixError)e).getErrorCode();
    	}
    }
    if (!Success) {
    	this.doFileOperationResult(TSBSftpFileOperation.sfoMakeDir, "", LocalPath, LastErrCode, LastErrMsg, Cancel);
    } else {
    	this.doFileOperationResult(TSBSftpFileOperation.sfoMakeDir, "", LocalPath, 0, "", Cancel);
    }
  }
  
 
}
