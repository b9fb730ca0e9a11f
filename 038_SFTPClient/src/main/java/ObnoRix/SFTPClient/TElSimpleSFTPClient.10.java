package ObnoRix.SFTPClient;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElVFSEntryInformationList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCaseConversion;
import ObnoRix.Base.TSBFileCopyMode;
import ObnoRix.Base.TSBFileTransferMode;
import ObnoRix.SFTPCommon.TSBSftpFileOperation;
import ObnoRix.SSHCommon.IElSSHAuthHandlerContainer;
import org.freepascal.rtl.system;

public class TElSimpleSFTPClient extends TSBBaseObject
	implements IElSSHAuthHandlerContainer {
	
	protected int FErrorCode;
	protected boolean FCopyEmptyDirs;
	
	/**
	 * Uploads entries of LocalPath matching LocalMask to RemotePath in three passes: create remote
	 * directories, upload files, then delete local files when CopyMode ordinal is 2. Per-file
	 * errors may be collected so the loop can continue, and only the last one is thrown at the
	 * end.
	 */
	public final void uploadFiles(String LocalPath, String LocalMask, String RemotePath
		, TSBFileTransferMode Mode, TSBFileCopyMode CopyMode, boolean CaseSensitive
		, TSBCaseConversion CaseConversion, boolean Recursive) {
		TSBBoolean Skip = new TSBBoolean();
		$SBSimpleSftp$$_fpc_nestedvars$260 $nv = new $SBSimpleSftp$$_fpc_nestedvars$260(); 
		String LocalPathCorrected = "";
		String LocalName = "";
		String OrigLocalName = "";
		String RemoteName = "";
		String LastErrMsg = "";
		int i = 0;
		int j = 0;
		boolean ErrorHappened = false;
		boolean LastOpFailed = false;
		int LastErrCode = 0;
		TSBBoolean Cancel = new TSBBoolean();
		TElVFSEntryInformationList EntryInfos = null;
		int ErrCode = 0;
		TElStringList DirList = null;
		TElStringList NonEmptyDirList = null;
		TElStringList ToDeleteList = null;
		TElStringList WorkList = null;
		$nv.$hiddenFSAdapter = null;
		OrigLocalName = "";
		RemoteName = "";
		TSBBoolean.assign(false).fpcDeepCopy(Skip);
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		ErrorHappened = false;
		LastOpFailed = false;
		LastErrCode = 0;
		LastErrMsg = "";
		ErrCode = 0;
		EntryInfos = new TElVFSEntryInformationList();
		$nv.FSAdapter = currentFSAdapter();
		// A nonzero code is raised here, before the lists below exist.
		ErrCode = $nv.FSAdapter.enumDirectoryEntries(LocalPath, LocalMask, Recursive, EntryInfos);
		if (ErrCode != 0) {
			SBCustomFSAdapter.raiseVFSAdapterError(ErrCode, LocalPath);
		}
		// ToDeleteList exists only for CopyMode ordinal 2, and every later use and the free in
		// finally check the same ordinal.
		if (CopyMode.fpcOrdinal() != 2) {
			ToDeleteList = null;
		}   else {
			ToDeleteList = new TElStringList();
		}
		DirList = new TElStringList();
		NonEmptyDirList = new TElStringList();
		try {
			ErrorHappened = false;
			LastErrCode = 0;
			LastErrMsg = "";
			// check whether there is at least one destination directory on the
			// destination side for the uploaded data
			if (EntryInfos.getCount() == 0 && FCopyEmptyDirs) {
				TSBBoolean.assign(false).fpcDeepCopy(Skip);
				TSBBoolean.assign(false).fpcDeepCopy(Cancel);
				if (!this.dirExists(RemotePath)) {
					conditionallyCreateRemoteDirectory(RemotePath, Skip, Cancel);
				}
				// A return inside try still runs the finally block, but it skips the final error
				// check, so earlier collected errors are not thrown.
				if (TSBBoolean.or(Skip, Cancel)) {
					return;
				}
			}
			// collect the directory entries
			{
				i = 0;
				int stop = EntryInfos.getCount() - 1;
				if (stop >= i) {
					do {
						++i;
						// Entries with file type ordinal 2 are handled as directories here and
						// skipped in the upload pass.
						if (EntryInfos.getItem(i - 1).getFileType().fpcOrdinal() == 2) {
							LocalName = EntryInfos.getItem(i - 1).getFullName();
							// append a path separator to the directory name if it has none
							if (!SBStrUtils.stringEndsWith(LocalName, system.fpc_uchar_to_unicodestr($nv.FSAdapter.getPathSeparator())) && !SBStrUtils.stringEndsWith(LocalName, system.fpc_uchar_to_unicodestr($nv.FSAdapter.getPathSeparator2()))) {
								LocalName = LocalName + system.fpc_uchar_to_unicodestr($nv.FSAdapter.getPathSeparator());
							}
							// add directory name to the list
							DirList.add(LocalName);
						}
					}
					while (!(i >= EntryInfos.getCount()));
				}
			}
			// filter the contents of DirList array
			if (!getCopyEmptyDirs()) {
				{
					i = 0;
					int stop = DirList.getCount() - 1;
					if (stop >= i) {
						do {
							++i;
							{
								j = 0;
								int stop2 = EntryInfos.getCount() - 1;
								if (stop2 >= j) {
									do {
										++j;
										// Index 1 means the directory name is a prefix of the
										// entry name. The trailing separator keeps "a\" from
										// matching "ab\f". The break keeps each directory from
										// being added more than once.
										if (SBStrUtils.stringIndexOf(EntryInfos.getItem(j - 1).getFullName(), DirList.getString(i - 1)) == 1) {
											NonEmptyDirList.add(DirList.getString(i - 1));
											break;
										}
									}
									while (!(j >= EntryInfos.getCount()));
								}
							}
						}
						while (!(i >= DirList.getCount()));
					}
				}
			}
			
			if (!FCopyEmptyDirs) {
				WorkList = NonEmptyDirList;
			}   else {
				WorkList = DirList;
			}
			// first create the directory hierarchy
			i = 0;
			// This is a while loop over the live count because removeAt below shrinks WorkList
			// during iteration.
			while (i < WorkList.getCount()) {
				OrigLocalName = WorkList.getString(i);
				// make desired case change
				if (CaseConversion.fpcOrdinal() == 1) {
					LocalName = SBStrUtils.lowerCase(OrigLocalName);
				}   else {
					if (CaseConversion.fpcOrdinal() == 2) {
						LocalName = SBStrUtils.upperCase(OrigLocalName);
					}   else {
						LocalName = OrigLocalName;
					}
				}
				// make target file path
				if (!SBStrUtils.stringEndsWith(RemotePath, "/")) {
					RemoteName = RemotePath + "/" + LocalName;
				}   else {
					RemoteName = RemotePath + LocalName;
				}
				// Remote paths use "/", so the primary local separator is rewritten, for example
				// "/home/a\b\" becomes "/home/a/b/". The second separator is not rewritten.
				if ($nv.FSAdapter.getPathSeparator() != '/') {
					RemoteName = SBStrUtils.stringReplace(RemoteName, system.fpc_uchar_to_unicodestr($nv.FSAdapter.getPathSeparator()), "/");
				}
				TSBBoolean.assign(false).fpcDeepCopy(Skip);
				TSBBoolean.assign(false).fpcDeepCopy(Cancel);
				// first - create remote dir if needed
				if (!dirExists(RemoteName)) {
					conditionallyCreateRemoteDirectory(RemoteName, Skip, Cancel);
				}
				// Cancel ends the whole call. Lists are freed in finally, and no collected error
				// is thrown.
				if (TSBBoolean.assign(Cancel)) {
					return;
				}
				// if user decided to skip - filter out all descendant items of
				// the current directory
				if (TSBBoolean.assign(Skip)) {
					j = 0;
					// j advances only when nothing is removed, because remove shifts the next item
					// into slot j.
					while (j < EntryInfos.getCount()) {
						if ($uploadFiles$1070$elementBelongsToSubtree($nv, EntryInfos.getItem(j), OrigLocalName)) {
							EntryInfos.remove(j);
						}   else {
							j++;
						}
					}
					// Only directories after the current one are filtered. Index i stays valid, so
					// i++ still moves past the skipped directory.
					j = i + 1;
					while (j < WorkList.getCount()) {
						if ($uploadFiles$1070$directoryElementBelongsToSubtree($nv, WorkList.getString(j), OrigLocalName)) {
							WorkList.removeAt(j);
						}   else {
							j++;
						}
					}
				}
				i++;
			}
			// traverse file entries array and perform upload of all files in it
			{
				i = 0;
				int stop = EntryInfos.getCount() - 1;
				if (stop >= i) {
					do {
						++i;
						// perform upload of all files, skipping dir names
						if (EntryInfos.getItem(i - 1).getFileType().fpcOrdinal() != 2) {
							OrigLocalName = EntryInfos.getItem(i - 1).getFullName();
							// make desired case change
							if (CaseConversion.fpcOrdinal() == 1) {
								LocalName = SBStrUtils.lowerCase(OrigLocalName);
							}   else {
								if (CaseConversion.fpcOrdinal() == 2) {
									LocalName = SBStrUtils.upperCase(OrigLocalName);
								}   else {
									LocalName = OrigLocalName;
								}
							}
							// make target file path
							if (!SBStrUtils.stringEndsWith(RemotePath, "/")) {
								RemoteName = RemotePath + "/" + LocalName;
							}   else {
								RemoteName = RemotePath + LocalName;
							}
							if ($nv.FSAdapter.getPathSeparator() != '/') {
								RemoteName = SBStrUtils.stringReplace(RemoteName, system.fpc_uchar_to_unicodestr($nv.FSAdapter.getPathSeparator()), "/");
							}
							TSBBoolean.assign(false).fpcDeepCopy(Skip);
							TSBBoolean.assign(false).fpcDeepCopy(Cancel);
							// join the local path and the entry name with a single separator
							if (LocalPath != null && LocalPath.length() > 0 && $nv.FSAdapter.getPathSeparator() == LocalPath.charAt(LocalPath.length() - 1)) {
								LocalPathCorrected = LocalPath + OrigLocalName;
							}   else {
								LocalPathCorrected = LocalPath + system.fpc_uchar_to_unicodestr($nv.FSAdapter.getPathSeparator()) + OrigLocalName;
							}
							// The handler may set Skip or Cancel before the file is transferred.
							doFileOperation(TSBSftpFileOperation.sfoUploadFile, RemoteName, LocalPathCorrected, Skip, Cancel);
							if (TSBBoolean.assign(Cancel)) {
								return;
							}
							if (TSBBoolean.not(Skip)) { // check the skip flag
								LastOpFailed = false;
								try {
									internalUploadFile(LocalPathCorrected, RemoteName, Mode, -1, true);
								}   catch (EElInternalMultipleFileOperationCancellationException eCancelled) {
									// the whole operation was cancelled
									return;
								}   catch (Exception E) {
									// With error handling ordinal 1, or when the default handler
									// asks for it, the exception propagates. Otherwise it is
									// recorded and the loop continues.
									if (getOperationErrorHandling().fpcOrdinal() == 1 || SBUtils.defaultExceptionHandler(E)) {
										throw E;
									}   else {
										// remember error code and message 
										LastOpFailed = true;
										ErrorHappened = true;
										LastErrMsg = E.getMessage();
										if (!((Object) E instanceof EObnoRixError)) {
											LastErrCode = -1;
										}   else {
											LastErrCode = ((EObnoRixError)(Object)E).getErrorCode();
										}
									}
								}
								// Cancel is reset so only the result handler's answer decides
								// whether to stop.
								TSBBoolean.assign(false).fpcDeepCopy(Cancel);
								// An FErrorCode of 120837 counts as a failure even without an
								// exception.
								if (FErrorCode == 120837) {
									LastOpFailed = true;
									LastErrCode = FErrorCode;
								}
								if (!LastOpFailed) {
									doFileOperationResult(TSBSftpFileOperation.sfoUploadFile, RemoteName, LocalPath + system.fpc_uchar_to_unicodestr($nv.FSAdapter.getPathSeparator()) + OrigLocalName, 0, "", Cancel);
								}   else {
									doFileOperationResult(TSBSftpFileOperation.sfoUploadFile, RemoteName, LocalPath + system.fpc_uchar_to_unicodestr($nv.FSAdapter.getPathSeparator()) + OrigLocalName, LastErrCode, LastErrMsg, Cancel);
								}
								if (TSBBoolean.assign(Cancel)) {
									return;
								}
								// Local files are deleted only after a successful upload. Ordinal
								// 2 defers deletion until every upload is done, and ordinal 1
								// deletes right away.
								if (!LastOpFailed) {
									// if moving - add file name to delete list, will delete later
									if (CopyMode.fpcOrdinal() == 2) {
										ToDeleteList.add(LocalPath + system.fpc_uchar_to_unicodestr($nv.FSAdapter.getPathSeparator()) + OrigLocalName);
									}   else {
										if (CopyMode.fpcOrdinal() == 1) {
											// One-element arrays let the callee update these
											// locals, which are copied back right after the call.
											boolean[] errorHappenedRef = {ErrorHappened};
											boolean[] lastOpFailedRef = {LastOpFailed};
											int[] lastErrCodeRef = {LastErrCode};
											String[] lastErrMsgRef = {LastErrMsg};
											postTransferDeleteLocalFile($nv.FSAdapter, LocalPath + system.fpc_uchar_to_unicodestr($nv.FSAdapter.getPathSeparator()) + OrigLocalName, 
												errorHappenedRef, lastOpFailedRef, lastErrCodeRef, lastErrMsgRef, Skip, Cancel);
											ErrorHappened = errorHappenedRef[0];
											LastOpFailed = lastOpFailedRef[0];
											LastErrCode = lastErrCodeRef[0];
											LastErrMsg = lastErrMsgRef[0];
											if (TSBBoolean.assign(Cancel)) {
												return;
											}
										}
									}
								}
							}
						}
					}
					while (!(i >= EntryInfos.getCount()));
				}
			}
			// delete the uploaded local files when moving
			if (CopyMode.fpcOrdinal() == 2) {
				{
					// Because deletion runs after all uploads, a cancel during the upload pass
					// leaves every local file in place.
					i = 0;
					int stop = ToDeleteList.getCount() - 1;
					if (stop >= i) {
						do {
							++i;
							boolean[] errorHappenedRef = {ErrorHappened};
							boolean[] lastOpFailedRef = {LastOpFailed};
							int[] lastErrCodeRef = {LastErrCode};
							String[] lastErrMsgRef = {LastErrMsg};
							postTransferDeleteLocalFile($nv.FSAdapter, ToDeleteList.getString(i - 1), errorHappenedRef, lastOpFailedRef, lastErrCodeRef, lastErrMsgRef, Skip, Cancel);
							ErrorHappened = errorHappenedRef[0];
							LastOpFailed = lastOpFailedRef[0];
							LastErrCode = lastErrCodeRef[0];
							LastErrMsg = lastErrMsgRef[0];
							if (TSBBoolean.assign(Cancel)) {
								return;
							}
						}
						while (!(i >= ToDeleteList.getCount()));
					}
				}
			}
		}
		finally{
			// freeAndNil takes an array so the local can be set to null after freeing.
			Object[] aobj0 = {EntryInfos};
			SBUtils.freeAndNil(aobj0);
			EntryInfos = (TElVFSEntryInformationList)aobj0[0];
			Object[] aobj = {DirList};
			SBUtils.freeAndNil(aobj);
			DirList = (TElStringList)aobj[0];
			Object[] aobj2 = {NonEmptyDirList};
			SBUtils.freeAndNil(aobj2);
			NonEmptyDirList = (TElStringList)aobj2[0];
			if (CopyMode.fpcOrdinal() == 2) {
				Object[] aobj3 = {ToDeleteList};
				SBUtils.freeAndNil(aobj3);
				ToDeleteList = (TElStringList)aobj3[0];
			}
		}
		// check whether it was success or failure, and in case of failure, what 
		// was that exactly 
		if (ErrorHappened && getOperationErrorHandling().fpcOrdinal() != 2) {
			// raise the last remembered error
			throw new EElSimpleSFTPClientError(LastErrMsg, LastErrCode);
		}
	}
}
