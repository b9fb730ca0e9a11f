/*
 * Uploads a local directory tree to an FTPS server, reading, enumerating and deleting local files
 * through the client's current file-system adapter. uploadFiles first lists every local entry
 * under LocalPath that matches the mask, then creates remote directories, keeping only non-empty
 * ones unless empty directories are to be copied, and then uploads each file. Per-item callbacks
 * can skip or cancel at any step. Case conversion changes only the remote names, while local paths
 * keep their original spelling. Depending on the copy mode, sources are deleted after they
 * succeed, and depending on the error-handling mode, the last recorded failure may be raised at
 * the end.
 */
package ObnoRix.FTPSClient;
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
import org.freepascal.rtl.system;

public class TElSimpleFTPSClient extends TSBBaseObject
{
    /**
     * Chooses whether directories with no entries below them are recreated remotely; the directory
     * pass reads this field directly.
     */
    protected boolean FCopyEmptyDirs;
    /**
     * Checked after each upload; when it is true, that file counts as failed even if no exception
     * occurred.
     */
    protected boolean FOpCriteriaNotMet;
    /**
     * Allocated fresh at the start of each uploadFiles call and released in its finally block, so
     * it only holds a list while an upload runs.
     */
    protected TElStringList FCreatedPaths;

    /**
     * CopyMode ordinal 1 deletes each source right after it uploads, 2 defers deletion until every
     * file is done, and any other value keeps the sources. CaseConversion ordinal 1 lowercases the
     * remote names, 2 uppercases them, and anything else leaves them unchanged. Error handling
     * ordinal 1 rethrows the first failure, and ordinal 2 never raises at the end.
     */
    public final void uploadFiles(String LocalPath, String LocalMask, String RemotePath, TSBFileTransferMode Mode, TSBFileCopyMode CopyMode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive)
    {
        // nestedVars carries the adapter into the subtree-matching helpers called when a directory
        // is skipped.
        $SBSimpleFTPS$$_fpc_nestedvars$444 nestedVars = new $SBSimpleFTPS$$_fpc_nestedvars$444();
        String RemoteName = "";
        String LocalName = "";
        String OrigLocalName = "";
        TSBBoolean Skip = new TSBBoolean();
        TSBBoolean Cancel = new TSBBoolean();
        int index = 0;
        TElStringList WorkList = null;
        TElStringList ToDeleteList = null;
        TElStringList DirList = null;
        TElStringList NonEmptyDirList = null;
        boolean ErrorHappened = false;
        String LastErrMsg = SBStrUtils.EmptyString;
        int LastErrCode = 0;
        boolean LastOpFailed = false;
        int errcode = 0;
        int entryIndex = 0;
        nestedVars.$hiddenFSAdapter = null;
        // The adapter is read once, so the whole call uses the same path separators and local file
        // access.
        nestedVars.FSAdapter = currentFSAdapter();
        ErrorHappened = false;
        LastErrCode = 0;
        LastErrMsg = SBStrUtils.EmptyString;
        TElVFSEntryInformationList EntryInfos = new TElVFSEntryInformationList();
        // in copy mode 2 the local files are deleted only after all uploads are done
        if (CopyMode.fpcOrdinal() != 2)
            ToDeleteList = null;
        else
            ToDeleteList = new TElStringList();
        try
        {
            FCreatedPaths = new TElStringList();
            DirList = new TElStringList();
            NonEmptyDirList = new TElStringList();
            try
            {
                // A nonzero code is raised inside the inner try, so EntryInfos is still released
                // when enumeration fails.
                errcode = nestedVars.FSAdapter.enumDirectoryEntries(LocalPath, LocalMask, Recursive, EntryInfos);
                try
                {
                    if (errcode != 0)
                        SBCustomFSAdapter.raiseVFSAdapterError(errcode, LocalPath);
                    for (index=0;
                    index<=(EntryInfos.getCount()-1);
                    index++)
                    {
                        if (EntryInfos.getItem(index).getFileType().fpcOrdinal() == 2)
                        {
                            LocalName = EntryInfos.getItem(index).getFullName();
                            // A trailing separator is added so that the prefix test below cannot
                            // confuse siblings: directory "a" becomes "a/", which matches
                            // "a/x.txt" but not "ab/x.txt".
                            if ((!SBStrUtils.stringEndsWith(LocalName, system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()))) && (!SBStrUtils.stringEndsWith(LocalName, system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator2()))))
                                LocalName = LocalName + system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator());
                            DirList.add(LocalName);
                        }
                    }
                    if (!getCopyEmptyDirs())
                    {
                        for (index=0;
                        index<=(DirList.getCount()-1);
                        index++)
                        {
                            for (entryIndex=0;
                            entryIndex<=(EntryInfos.getCount()-1);
                            entryIndex++)
                            {
                                // stringIndexOf is 1-based here, so a result of 1 means the entry
                                // name starts with the directory path. Nested subdirectories also
                                // count, so a directory that holds only empty subdirectories is
                                // kept.
                                if (SBStrUtils.stringIndexOf(EntryInfos.getItem(entryIndex).getFullName(), DirList.getString(index)) == 1)
                                {
                                    NonEmptyDirList.add(DirList.getString(index));
                                    break;
                                }
                            }
                        }
                    }
                    // WorkList refers to one of the two lists rather than a copy, so removing
                    // entries from it after a skip changes that list.
                    if (!FCopyEmptyDirs)
                        WorkList = NonEmptyDirList;
                    else
                        WorkList = DirList;
                    for (index=0;
                    index<=(WorkList.getCount()-1);
                    index++)
                    {
                        OrigLocalName = WorkList.getString(index);
                        switch (CaseConversion.fpcOrdinal())
                        {
                            case 1:
                            {
                                LocalName = SBStrUtils.lowerCase(OrigLocalName);
                                break;
                            }
                            case 2:
                            {
                                LocalName = SBStrUtils.upperCase(OrigLocalName);
                                break;
                            }
                            default:
                            {
                                LocalName = OrigLocalName;
                                break;
                            }
                        }
                        // Only one "/" is inserted between RemotePath and the name, e.g. "/pub" or
                        // "/pub/" with "docs" both give "/pub/docs".
                        if (!SBStrUtils.stringEndsWith(RemotePath, "/"))
                        {
                            RemoteName = RemotePath + "/" + LocalName;
                        }
                        else
                            RemoteName = RemotePath + LocalName;
                        // Local separators are turned into "/" for the server, e.g. with '\' as
                        // the separator, "/pub/docs\a.txt" becomes "/pub/docs/a.txt".
                        if (nestedVars.FSAdapter.getPathSeparator() != '/')
                            RemoteName = SBStrUtils.stringReplace(RemoteName, system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()), "/");
                        // Skip and Cancel are reset before every directory, because the creation
                        // callback may leave them set from the previous one.
                        TSBBoolean.assign(false).fpcDeepCopy(Skip);
                        TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                        if (!directoryExists(RemoteName))
                            conditionallyCreateRemoteDirectory(RemoteName, Skip, Cancel);
                        // Returning here runs the finally blocks, which free the lists, but the
                        // deferred deletions for copy mode 2 are not performed.
                        if (TSBBoolean.assign(Cancel))
                            return;
                        if (TSBBoolean.assign(Skip))
                        {
                            // a skipped directory drops its whole subtree
                            entryIndex = 0;
                            while (entryIndex < EntryInfos.getCount())
                            {
                                if ($uploadFiles$1734$elementBelongsToSubtree(nestedVars, EntryInfos.getItem(entryIndex), OrigLocalName))
                                    EntryInfos.remove(entryIndex);
                                else
                                    entryIndex++;
                            }
                            // Only directories after the current position are pruned; earlier ones
                            // have already been created.
                            entryIndex = index + 1;
                            while (entryIndex < WorkList.getCount())
                            {
                                if ($uploadFiles$1734$directoryElementBelongsToSubtree(nestedVars, WorkList.getString(entryIndex), OrigLocalName))
                                    WorkList.removeAt(entryIndex);
                                else
                                    entryIndex++;
                            }
                        }
                    }
                    for (index=0;
                    index<=(EntryInfos.getCount()-1);
                    index++)
                    {
                        // Every entry not of the directory type is uploaded, including entries
                        // under directories the user chose to create.
                        if (EntryInfos.getItem(index).getFileType().fpcOrdinal() != 2)
                        {
                            OrigLocalName = EntryInfos.getItem(index).getFullName();
                            switch (CaseConversion.fpcOrdinal())
                            {
                                case 1:
                                {
                                    LocalName = SBStrUtils.stringToLower(OrigLocalName);
                                    break;
                                }
                                case 2:
                                {
                                    LocalName = SBStrUtils.stringToUpper(OrigLocalName);
                                    break;
                                }
                                default:
                                {
                                    LocalName = OrigLocalName;
                                    break;
                                }
                            }
                            if (!SBStrUtils.stringEndsWith(RemotePath, "/"))
                            {
                                RemoteName = RemotePath + "/" + LocalName;
                            }
                            else
                                RemoteName = RemotePath + LocalName;
                            if (nestedVars.FSAdapter.getPathSeparator() != '/')
                                RemoteName = SBStrUtils.stringReplace(RemoteName, system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()), "/");
                            try
                            {
                                TSBBoolean.assign(false).fpcDeepCopy(Skip);
                                TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                                // The pre-upload callback runs before any transfer and can veto
                                // this file through Skip or stop the whole batch through Cancel.
                                doFileOperation(TSBFtpFileOperation.ffoUploadFile, RemoteName, LocalPath + system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()) + OrigLocalName, Skip, Cancel);
                                if (TSBBoolean.assign(Cancel))
                                    return;
                                // Continues when Skip is true; the finally block below still runs
                                // for the skipped file.
                                if (!(TSBBoolean.not(Skip)))
                                    continue;
                                LastOpFailed = false;
                                try
                                {
                                    // The source path is LocalPath plus the separator plus the
                                    // entry's name, so entry names are used relative to LocalPath.
                                    internalUploadFile(LocalPath + system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()) + OrigLocalName, RemoteName, Mode, (long)(-1), true);
                                }
                                catch (EElFTPInternalMultipleFileOperationCancellationException e)
                                {
                                    // This cancellation exception ends the whole batch quietly,
                                    // without a result callback or a final error.
                                    return;
                                }
                                catch (Exception e)
                                {
                                    // Exceptions claimed by the default handler, or any failure
                                    // when error handling is ordinal 1, propagate at once. That
                                    // also skips the deferred deletions and the final error check.
                                    if (SBUtils.defaultExceptionHandler(e))
                                        throw e;
                                    if (getOperationErrorHandling().fpcOrdinal() == 1)
                                        throw e;
                                    // Otherwise the failure is recorded and the loop moves on;
                                    // only the most recent message and code survive for the final
                                    // error. Non-ObnoRix exceptions get code -1.
                                    LastOpFailed = true;
                                    ErrorHappened = true;
                                    LastErrMsg = e.getMessage();
                                    if (!(e instanceof EObnoRixError))
                                        LastErrCode = -1;
                                    else
                                        LastErrCode = ((EObnoRixError) e).getErrorCode();
                                }
                                // Cancel is cleared so that only the result callback can set it
                                // for this file.
                                TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                                if (FOpCriteriaNotMet)
                                {
                                    // This marks the file as failed for deletion and reporting,
                                    // but it does not set ErrorHappened, so it alone never raises
                                    // at the end.
                                    LastOpFailed = true;
                                    LastErrCode = 116740;
                                }
                                // Sources are deleted only after a successful upload, so a failed
                                // file always stays on disk.
                                if (!LastOpFailed)
                                {
                                    switch (CopyMode.fpcOrdinal())
                                    {
                                        case 1:
                                        {
                                            nestedVars.FSAdapter.fileDelete(LocalPath + system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()) + OrigLocalName);
                                            break;
                                        }
                                        case 2:
                                        {
                                            ToDeleteList.add(LocalPath + system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()) + OrigLocalName);
                                            break;
                                        }
                                        default:
                                    }
                                }
                                // The result callback reports code 0 with an empty message on
                                // success, or the recorded code and message on failure, and it may
                                // cancel the remaining files.
                                if (!LastOpFailed)
                                    doFileOperationResult(TSBFtpFileOperation.ffoUploadFile, RemoteName, LocalPath + system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()) + OrigLocalName, 0, "", Cancel);
                                else
                                    doFileOperationResult(TSBFtpFileOperation.ffoUploadFile, RemoteName, LocalPath + system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()) + OrigLocalName, LastErrCode, LastErrMsg, Cancel);
                                if (TSBBoolean.assign(Cancel))
                                    return;
                            }
                            finally
                            {
                                // Runs for every file, whether it was uploaded, skipped, failed or
                                // cancelled. Each string goes through a one-element array so
                                // releaseString can replace it, and the result is written back.
                                String[] LocalNameRef = new String[] { LocalName };
                                SBUtils.releaseString(LocalNameRef);
                                LocalName = LocalNameRef[0];
                                String[] RemoteNameRef = new String[] { RemoteName };
                                SBUtils.releaseString(RemoteNameRef);
                                RemoteName = RemoteNameRef[0];
                                String[] OrigLocalNameRef = new String[] { OrigLocalName };
                                SBUtils.releaseString(OrigLocalNameRef);
                                OrigLocalName = OrigLocalNameRef[0];
                            }
                        }
                    }
                }
                finally
                {
                    // The one-element array lets freeAndNil replace the reference; EntryInfos is
                    // freed before the deferred deletions begin.
                    Object[] EntryInfosRef = new Object[] { EntryInfos };
                    SBUtils.freeAndNil(EntryInfosRef);
                    EntryInfos = (TElVFSEntryInformationList) EntryInfosRef[0];
                }
                // Deferred deletions happen only when the loop finished without cancellation or an
                // exception.
                if (CopyMode.fpcOrdinal() == 2)
                {
                    for (index=0;
                    index<=(ToDeleteList.getCount()-1);
                    index++)
                    {
                        nestedVars.FSAdapter.fileDelete(ToDeleteList.getString(index));
                    }
                }
                // With error handling other than ordinal 2, a single EElFTPSError carrying the
                // last failure is raised after all files have been tried and deferred deletions
                // have run.
                if (ErrorHappened)
                {
                    if (getOperationErrorHandling().fpcOrdinal() != 2)
                        throw new EElFTPSError(LastErrMsg, LastErrCode);
                }
            }
            finally
            {
                // These lists belong to this call and are released even when enumeration, a
                // callback or an upload throws.
                Object[] CreatedPathsRef = new Object[] { FCreatedPaths };
                SBUtils.freeAndNil(CreatedPathsRef);
                FCreatedPaths = (TElStringList) CreatedPathsRef[0];
                Object[] DirListRef = new Object[] { DirList };
                SBUtils.freeAndNil(DirListRef);
                DirList = (TElStringList) DirListRef[0];
                Object[] NonEmptyDirListRef = new Object[] { NonEmptyDirList };
                SBUtils.freeAndNil(NonEmptyDirListRef);
                NonEmptyDirList = (TElStringList) NonEmptyDirListRef[0];
            }
        }
        finally
        {
            // ToDeleteList exists only in copy mode 2, so it is freed only in that mode.
            if (CopyMode.fpcOrdinal() == 2)
            {
                Object[] ToDeleteListRef = new Object[] { ToDeleteList };
                SBUtils.freeAndNil(ToDeleteListRef);
                ToDeleteList = (TElStringList) ToDeleteListRef[0];
            }
        }
    }

}
