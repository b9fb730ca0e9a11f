package ObnoRix.SFTPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElBuiltinExpressionEvaluator;
import ObnoRix.Base.TElCustomExpressionEvaluator;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCaseConversion;
import ObnoRix.Base.TSBFileCopyMode;
import ObnoRix.Base.TSBFileTransferMode;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TSBSftpFileOperation;
import ObnoRix.SSHCommon.IElSSHAuthHandlerContainer;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSimpleSFTPClient extends TSBBaseObject implements IElSSHAuthHandlerContainer {
    protected int FErrorCode;
    protected boolean FCopyEmptyDirs;

    /**
     * Downloads the files in RemotePath that match RemoteMask into LocalPath, descending into
     * subdirectories when Recursive is set. The mask is either "|"-separated filename masks or an
     * "expr:" expression.
     */
    protected final void recursiveDownloadFiles(String RemotePath, String RemoteMask, String LocalPath, TSBFileTransferMode Mode, TSBFileCopyMode CopyMode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive) {
        ArrayList finfos = null;
        int i = 0;
        TElBuiltinExpressionEvaluator eval = null;
        TElStringList toDelete;
        String rfile = RemotePath, lpath, tmp, lname;
        byte[] dirhandle = {};
        TElStringTokenizer masks = null;
        TElStringList flist = null;
        String expr = "";String regex = "";

        lname = "";
        rfile = "";
        TSBBoolean skip = new TSBBoolean();
        TSBBoolean cancel = new TSBBoolean();
        TSBBoolean.assign(false).fpcDeepCopy(skip);
        TSBBoolean.assign(false).fpcDeepCopy(cancel);
        tmp = "";
        int errcode = 0;
        boolean error = false;
        boolean failed = false;
        boolean ok = false;
        regex = "";
        lpath = "";
        dirhandle = SBUtils.emptyArray();
        eval = null;
        expr = "";
        TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
        // An empty RemotePath does nothing at all.
        if ((((RemotePath == null) ? 0 : RemotePath.length())) != 0) {
            // we are making an assumption that if the first characters of the remote mask are "expr:", the remaining part of the mask should be an expression
            if (SBStrUtils.stringStartsWith(RemoteMask, "expr:", true)) {
                // The start and length count past the five-character "expr:" prefix, so the
                // evaluator receives only the expression text.
                expr = SBStrUtils.stringSubstring(RemoteMask, 6, ((RemoteMask == null) ? 0 : RemoteMask.length()) - 5);
                eval = new TElBuiltinExpressionEvaluator();
                ((TElCustomExpressionEvaluator) (eval)).setExpression(expr);
            } else if (SBStrUtils.stringStartsWith(RemoteMask, "regex:", true)) {
                throw new EElSimpleSFTPClientError("Regular expressions in masks are not supported in this version of compiler / platform");
            } else {
                regex = "";
                masks = new TElStringTokenizer();
                // Masks are split on "|": "*.txt|*.log" gives two masks, and a file is taken when
                // any one of them matches.
                masks.setDelimiters("|");
                masks.setSourceString(RemoteMask);
                flist = masks.getAll();
            }
            // Mode 2 queues remote files and deletes them only after every download in this
            // directory. Mode 1 deletes each file right after its own download.
            if (CopyMode.fpcOrdinal() == 2) {
                toDelete = new TElStringList();
            } else {
                toDelete = null;
            }
            // creating directory if needed
            if (FCopyEmptyDirs) {
                // With FCopyEmptyDirs the local directory is made before listing, so empty remote
                // directories are reproduced.
                if (!(FSAdapter.directoryExists(LocalPath))) {
                    TSBBoolean.assign(false).fpcDeepCopy(skip);
                    TSBBoolean.assign(false).fpcDeepCopy(cancel);
                    conditionallyCreateLocalDirectory(LocalPath, FSAdapter, skip, cancel);
                    // Skip abandons this directory and everything below it. Cancel aborts the
                    // whole multi-file operation.
                    if (TSBBoolean.assign(skip)) {
                        return;
                    }
                    if (TSBBoolean.assign(cancel)) {
                        throw new EElInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
                    }
                }
            }
            TElStringList NameList = new TElStringList();
            try {
                if (SBStrUtils.stringEndsWith(RemotePath, "/")) {
                    rfile = RemotePath;
                } else {
                    // rfile is still empty here, so this yields RemotePath plus "/", e.g. "/data"
                    // becomes "/data/".
                    String[] dirName = new String[] { rfile };
                    system.fpc_unicodestr_concat(dirName, RemotePath, "/");
                    rfile = dirName[0];
                }
                dirhandle = openDirectory(rfile);
                try {
                    finfos = new ArrayList();
                    try {
                        readDirectory(dirhandle, finfos);
                        for (i = 0; i <= finfos.getCount() - 1; i++) {
                            // Besides "." and "..", names holding '/' or the local separator are
                            // skipped, so every entry maps to exactly one component under
                            // LocalPath.
                            if ((system.fpc_unicodestr_compare_equal(((TElSftpFileInfo) finfos.getItem(i)).getName(), ".") != 0) && (system.fpc_unicodestr_compare_equal(((TElSftpFileInfo) finfos.getItem(i)).getName(), "..") != 0) && isSingleEntryName(((TElSftpFileInfo) finfos.getItem(i)).getName(), FSAdapter.getPathSeparator())) {
                                if (!((((TElSftpFileInfo) finfos.getItem(i)).getAttributes().getDirectory()))) {
                                    if (!(SBStrUtils.stringIsEmpty(expr))) {
                                        // Variables are cleared for each file so a size or time
                                        // from the previous file never survives when this file's
                                        // listing lacks that attribute.
                                        eval.getVariables().clear();
                                        eval.getVariables().add("CurrentTime", (TObject) (Object) SBUtils.utcNow());
                                        eval.getVariables().add("FileName", (TObject) (Object) ((TElSftpFileInfo) finfos.getItem(i)).getName());
                                        // Each attribute variable is added only when the listing
                                        // marks it as present, so an expression may find it
                                        // undefined.
                                        if (((TElSftpFileInfo) finfos.getItem(i)).getAttributes().isAttributeIncluded(1)) {
                                            eval.getVariables().add("FileSize", (TObject) (Object) Integer.valueOf((int) ((TElSftpFileInfo) finfos.getItem(i)).getAttributes().getSize()));
                                        }
                                        if (((TElSftpFileInfo) finfos.getItem(i)).getAttributes().isAttributeIncluded(256)) {
                                            eval.getVariables().add("FileCTime", (TObject) (Object) ((TElSftpFileInfo) finfos.getItem(i)).getAttributes().getCTime());
                                        }
                                        if (((TElSftpFileInfo) finfos.getItem(i)).getAttributes().isAttributeIncluded(128)) {
                                            eval.getVariables().add("FileMTime", (TObject) (Object) ((TElSftpFileInfo) finfos.getItem(i)).getAttributes().getMTime());
                                        }
                                        ok = ((boolean)(Object) ((TElCustomExpressionEvaluator) (eval)).getResultValue());
                                    } else if (!(SBStrUtils.stringIsEmpty(regex))) {
                                        ok = false;

                                    } else {
                                        ok = false;
                                        for (int i1 = 0; i1 <= flist.getCount() - 1; i1++) {
                                            if (SBStrUtils.filenameMatchesMask(((TElSftpFileInfo) finfos.getItem(i)).getName(), flist.getString(i1), CaseSensitive)) {
                                                ok = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (ok) {
                                        NameList.add(((TElSftpFileInfo) finfos.getItem(i)).getName());
                                    }
                                } else {
                                    // this is a directory, and we should go into it
                                    if (Recursive) {
                                        lname = ((TElSftpFileInfo) finfos.getItem(i)).getName();
                                        // Case conversion applies to the local name only. The
                                        // remote path keeps the server's spelling.
                                        switch (CaseConversion.fpcOrdinal()) {
                                            case 2:
                                                lname = SBStrUtils.upperCase(lname);
                                                break;
                                            case 1:
                                                lname = SBStrUtils.lowerCase(lname);
                                                break;
                                        }
                                        String[] subDir = new String[] { rfile };
                                        if (((((RemotePath == null) ? 0 : RemotePath.length()) <= 0) || SBStrUtils.stringEndsWith(RemotePath, "/"))) {
                                            system.fpc_unicodestr_concat(subDir, RemotePath, ((TElSftpFileInfo) finfos.getItem(i)).getName());
                                        } else {
                                            // "/data" and "logs" give "/data/logs".
                                            system.fpc_unicodestr_concat_multi(subDir, new String[] { RemotePath, "/", ((TElSftpFileInfo) finfos.getItem(i)).getName() });
                                        }
                                        rfile = subDir[0];
                                        String[] localSubDir = new String[] { "" };
                                        system.fpc_unicodestr_concat_multi(localSubDir, new String[] { LocalPath, system.fpc_uchar_to_unicodestr(FSAdapter.getPathSeparator()), lname });
                                        // The recursion runs while this level's directory handle
                                        // is still open, so each nesting level holds one handle.
                                        recursiveDownloadFiles(rfile, RemoteMask, localSubDir[0], Mode, CopyMode, CaseSensitive, CaseConversion, Recursive);
                                    }
                                }
                            }
                        }
                    } finally {
                        // Each file info and then the list are freed even when reading the
                        // directory fails part way.
                        for (int i1 = 0; i1 <= finfos.getCount() - 1; i1++) {
                            ((TElSftpFileInfo) finfos.getItem(i1)).Free();
                        }
                        Object[] freedListing = new Object[] { finfos };
                        SBUtils.freeAndNil(freedListing);
                        finfos = (ArrayList) freedListing[0];
                    }
                } finally {
                    // The handle is closed whether or not the listing or the recursion threw.
                    closeHandle(dirhandle);
                }
                error = false;
                errcode = 0;
                tmp = "";
                // Without FCopyEmptyDirs the local directory is created only once at least one
                // file matched, so directories with no matching files leave nothing behind
                // locally.
                if (!FCopyEmptyDirs && ((NameList.getCount() > 0) && !(FSAdapter.directoryExists(LocalPath)))) {
                    TSBBoolean.assign(false).fpcDeepCopy(skip);
                    TSBBoolean.assign(false).fpcDeepCopy(cancel);
                    conditionallyCreateLocalDirectory(LocalPath, FSAdapter, skip, cancel);
                    if (TSBBoolean.assign(skip)) {
                        return;
                    }
                    if (TSBBoolean.assign(cancel)) {
                        throw new EElInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
                    }
                }
                // and now we have a full list of files which will be downloaded
                for (int i1 = 0; i1 <= NameList.getCount() - 1; i1++) {
                    switch (CaseConversion.fpcOrdinal()) {
                        case 2:
                            lname = SBStrUtils.upperCase(NameList.getString(i1));
                            break;
                        case 1:
                            lname = SBStrUtils.lowerCase(NameList.getString(i1));
                            break;
                        default:
                            lname = NameList.getString(i1);
                            break;
                    }
                    // Skip and cancel are reset for every file so a decision about one file never
                    // carries over to the next.
                    TSBBoolean.assign(false).fpcDeepCopy(skip);
                    TSBBoolean.assign(false).fpcDeepCopy(cancel);
                    // skip / cancel indicates the user's decision on the operation
                    String[] remoteName = new String[] { rfile };
                    if (((((RemotePath == null) ? 0 : RemotePath.length()) <= 0) || SBStrUtils.stringEndsWith(RemotePath, "/"))) {
                        system.fpc_unicodestr_concat(remoteName, RemotePath, NameList.getString(i1));
                    } else {
                        system.fpc_unicodestr_concat_multi(remoteName, new String[] { RemotePath, "/", NameList.getString(i1) });
                    }
                    rfile = remoteName[0];
                    String[] localName = new String[] { lpath };
                    // The separator is added only when LocalPath is empty or lacks a trailing one:
                    // "/tmp/out" and "a.txt" give "/tmp/out/a.txt".
                    if ((((LocalPath == null) ? 0 : LocalPath.length()) <= 0) || (FSAdapter.getPathSeparator() != LocalPath.charAt(((LocalPath == null) ? 0 : LocalPath.length()) - 1))) {
                        system.fpc_unicodestr_concat_multi(localName, new String[] { LocalPath, system.fpc_uchar_to_unicodestr(FSAdapter.getPathSeparator()), lname });
                    } else {
                        system.fpc_unicodestr_concat(localName, LocalPath, lname);
                    }
                    lpath = localName[0];
                    // The handler may set skip or cancel before any data is transferred.
                    doFileOperation(TSBSftpFileOperation.sfoDownloadFile, rfile, lpath, skip, cancel);
                    if (TSBBoolean.assign(cancel)) {
                        throw new EElInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
                    }
                    if (TSBBoolean.not(skip)) {
                        failed = false;
                        try {
                            internalDownloadFile(rfile, lpath, Mode, -1L, true);
                        } catch (EElInternalMultipleFileOperationCancellationException e) {
                            throw e;

                        } catch (Exception e) {
                            // The exception is rethrown when error handling has ordinal 1 or the
                            // default handler claims it. Otherwise its message and code are kept
                            // and the loop goes on with the next file.
                            if ((getOperationErrorHandling().fpcOrdinal() == 1) || SBUtils.defaultExceptionHandler(e)) {
                                throw e;
                            } else {
                                failed = true;
                                error = true;
                                tmp = e.getMessage();
                                if ((e instanceof EObnoRixError)) {
                                    errcode = ((EObnoRixError) e).getErrorCode();
                                }

                            }
                        }
                        // Cancel is cleared so the result callback alone decides whether to stop.
                        TSBBoolean.assign(false).fpcDeepCopy(cancel);
                        // An error code of 120837 left in FErrorCode marks this file as failed and
                        // is reported as its code, even when the download threw nothing.
                        if (FErrorCode == 120837) {
                            failed = true;
                            errcode = FErrorCode;
                        }
                        String[] resultPath = new String[] { "" };
                        system.fpc_unicodestr_concat_multi(resultPath, new String[] { LocalPath, system.fpc_uchar_to_unicodestr(FSAdapter.getPathSeparator()), lname });
                        if (!(failed)) {
                            doFileOperationResult(TSBSftpFileOperation.sfoDownloadFile, rfile, resultPath[0], 0, "", cancel);
                        } else {
                            doFileOperationResult(TSBSftpFileOperation.sfoDownloadFile, rfile, resultPath[0], errcode, tmp, cancel);
                        }
                        if (TSBBoolean.assign(cancel)) {
                            throw new EElInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
                        }
                        // Only files whose download and result callback both succeeded are deleted
                        // or queued for deletion.
                        if (!(failed)) {
                            switch (CopyMode.fpcOrdinal()) {
                                case 2:
                                    toDelete.add(rfile);
                                    break;
                                case 1:
                                    boolean[] errorRef = new boolean[] { error };
                                    boolean[] failedRef = new boolean[] { failed };
                                    int[] errcodeRef = new int[] { errcode };
                                    String[] tmpRef = new String[] { tmp };
                                    postTransferDeleteRemoteFile(rfile, errorRef, failedRef, errcodeRef, tmpRef, skip, cancel);
                                    error = errorRef[0];
                                    failed = failedRef[0];
                                    errcode = errcodeRef[0];
                                    tmp = tmpRef[0];
                                    if (TSBBoolean.assign(cancel)) {
                                        // A cancel from the post-transfer delete returns quietly
                                        // instead of throwing, so an error recorded earlier in
                                        // this directory is not raised.
                                        return;
                                    }
                                    break;
                            }
                        }
                    }
                }
                // deleting files which we were told to move
                if (CopyMode.fpcOrdinal() == 2) {
                    for (int i1 = 0; i1 <= toDelete.getCount() - 1; i1++) {
                        rfile = toDelete.getString(i1);
                        boolean[] errorRef = new boolean[] { error };
                        boolean[] failedRef = new boolean[] { failed };
                        int[] errcodeRef = new int[] { errcode };
                        String[] tmpRef = new String[] { tmp };
                        postTransferDeleteRemoteFile(rfile, errorRef, failedRef, errcodeRef, tmpRef, skip, cancel);
                        error = errorRef[0];
                        failed = failedRef[0];
                        errcode = errcodeRef[0];
                        tmp = tmpRef[0];
                        if (TSBBoolean.assign(cancel)) {
                            return;
                        }
                    }
                }
            } finally {
                // Everything owned by this call is released even on an exception. toDelete exists
                // only in mode 2.
                Object[] freed = new Object[] { eval };
                SBUtils.freeAndNil(freed);
                eval = (TElBuiltinExpressionEvaluator) freed[0];
                freed = new Object[] { NameList };
                SBUtils.freeAndNil(freed);
                NameList = (TElStringList) freed[0];
                freed = new Object[] { flist };
                SBUtils.freeAndNil(freed);
                flist = (TElStringList) freed[0];
                freed = new Object[] { masks };
                SBUtils.freeAndNil(freed);
                masks = (TElStringTokenizer) freed[0];
                String[] released = new String[] { expr };
                SBUtils.releaseString(released);
                expr = released[0];
                released = new String[] { regex };
                SBUtils.releaseString(released);
                regex = released[0];
                if (CopyMode.fpcOrdinal() == 2) {
                    freed = new Object[] { toDelete };
                    SBUtils.freeAndNil(freed);
                    toDelete = (TElStringList) freed[0];
                }
            }
            // an error of any transfer is raised once all files have been processed
            if (error && (getOperationErrorHandling().fpcOrdinal() != 2)) {
                throw new EElSimpleSFTPClientError(tmp, errcode);
            }
        }
    }

    /**
     * Accepts only a non-empty name that is neither "." nor ".." and contains neither '/' nor the
     * given separator.
     */
    private static boolean isSingleEntryName(String name, char separator) {
        if (name == null || name.length() == 0) {
            return false;
        }
        if (name.indexOf('/') >= 0 || name.indexOf(separator) >= 0) {
            return false;
        }
        return !".".equals(name) && !"..".equals(name);
    }

}
