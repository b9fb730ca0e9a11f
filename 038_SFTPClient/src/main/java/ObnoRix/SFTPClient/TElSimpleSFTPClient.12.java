package ObnoRix.SFTPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.EElOperationCancelledError;
import ObnoRix.Base.EElSocketError;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElBuiltinExpressionEvaluator;
import ObnoRix.Base.TElPortKnock;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileTransferMode;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.SFTPCommon.EElSFTPError;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TElSftpOperation;
import ObnoRix.SSHClient.TElSSHClient;
import ObnoRix.SSHCommon.IElSSHAuthHandlerContainer;
import ObnoRix.SSHCommon.TElCommandSSHTunnel;
import ObnoRix.SSHCommon.TElCustomSSHTunnel;
import ObnoRix.SSHCommon.TElSSHTunnelList;
import ObnoRix.SSHCommon.TElSubsystemSSHTunnel;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Synchronous SFTP client driven over an SSH client. Every call into FSFTPClient goes through the
 * FSR write lock, and FLastOpTick records when the last such call started.
 */
public class TElSimpleSFTPClient extends TSBBaseObject implements IElSSHAuthHandlerContainer
{
    /* protected fields */ 
    protected TElSftpOperation FCurOp;
    protected Object FOpParams;
    protected boolean FOpened;
    protected int FErrorCode;
    protected TElSftpClient FSFTPClient;
    protected TElSSHClient FClient;
    protected TElSSHTunnelList FTunnelList;
    protected TElSubsystemSSHTunnel FTunnel;
    protected TElCommandSSHTunnel FCmdTunnel;
    protected TElSocket FSocket;
    protected boolean FUseInternalSocket;
    protected boolean FDoUseInternalSocket;
    protected int FLastOpTick;
    protected TElSharedResource FSR;
    protected boolean FUploading;
    protected long FCurrUploadOffset;
    protected long FCurrUploadDelta;
    /**
     * FTotalUploadSize is -1 when the source stream's length could not be read.
     */
    protected long FTotalUploadSize;
    protected boolean FASCIIMode;
    protected boolean FSocksUseIPv6;
    protected TElStringList FWebTunnelResponseHeaders;
    protected String FWebTunnelResponseBody;
    protected int FProxyResult;
    protected boolean FUseTruncateFlagOnUpload;
    protected boolean FKnockedToOpen;
    protected TElPortKnock FPortKnock;
    protected int FSecChannelExitStatus;
    protected String FSecChannelExitSignal;
    protected String FSecChannelExitMessage;

    /**
     * Without SuppressAdditionalOperations this delegates to the overload taking a transfer mode;
     * otherwise it opens, writes and closes the remote file directly.
     */
    public final void uploadStream(TElStream LocalStream, String RemoteFileName, boolean SuppressAdditionalOperations) { TSBBoolean Cancel = new TSBBoolean();
byte[] Handle = new byte[0];
byte[] Buffer = new byte[0];
int Recv = 0;
long Total = 0;
int BlockSize = 0;
int TextFlag = 0;
if (!SuppressAdditionalOperations) uploadStream(LocalStream, RemoteFileName, TSBFileTransferMode.ftmOverwrite, - 1);
else
{
    BlockSize = 256 * 1024;
    try
    {
        // ASCII mode differs from binary only by 0x40 (90 = 26 | 0x40).
        if (!FASCIIMode) TextFlag = 26;
        else TextFlag = 90;
        // 0x10 is the truncate flag
        if (!FUseTruncateFlagOnUpload) TextFlag = TextFlag & ~0x10;
        Handle = new byte[0];
        try
        {
            Handle = openFile(RemoteFileName, TextFlag, null);
        }
        catch (EElSFTPError E)
        {
            // On error code 2, any existing file is removed and the open is retried once with 0x20
            // added to the same flags. Any other error propagates unchanged.
            if (((EObnoRixError)E).getErrorCode() == 2)
            {
                if (fileExists(RemoteFileName)) removeFile(RemoteFileName);
                Handle = openFile(RemoteFileName, TextFlag | 0x20, null);
            }
            else
            throw E;
        }
        FUploading = true;
        try
        {
            if ((Handle != null ? Handle.length : 0) != 0)
            {
                FCurrUploadDelta = 0;
                FCurrUploadOffset = 0;
                try
                {
                    FTotalUploadSize = LocalStream.getLength();
                }
                catch (Exception E)
                {
                    if (SBUtils.defaultExceptionHandler(E)) throw E;
                    // If the handler swallows the error, the size is marked unknown (-1) and the
                    // upload still runs until the stream is exhausted.
                    FTotalUploadSize = - 1;
                }
                // A 256 KiB block is reused for every read. For a 600 KiB stream the writes go to
                // offsets 0, 262144 and 524288, and the last one carries 90112 bytes.
                Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[BlockSize], false, true);
                Total = 0;
                TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                // Progress is reported once at 0 before any data moves, so cancelling here leaves
                // the file opened but empty.
                doProgress(FTotalUploadSize, 0, Cancel);
                if (TSBBoolean.assign(Cancel)) throw new EElOperationCancelledError("Synchronous operation has been cancelled");
                do
                {
                    try
                    {
                        Recv = LocalStream.read(Buffer, 0, BlockSize);
                    }
                    catch (Exception E)
                    {
                        if (SBUtils.defaultExceptionHandler(E)) throw E;
                        else Recv = 0;
                    }
                    if (Recv > 0)
                    {
                        // The remote offset is the running total, so writes are contiguous even
                        // when a read returns less than a full block.
                        write(Handle, Total, Buffer, 0, Recv);
                        Total = Total + Recv;
                        FCurrUploadOffset = FCurrUploadOffset + Recv;
                    }
                    // Both tests end the loop on a zero-byte read whatever the size. A read error
                    // swallowed by the handler also counts as end of data.
                    if ((FTotalUploadSize == - 1) && (Recv == 0)) break;
                    if ((FTotalUploadSize >= 0) && (Recv == 0)) break;
                    // Cancel is reset before each callback, so only the latest callback's answer
                    // counts.
                    TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                    doProgress(FTotalUploadSize, Total, Cancel);
                    if (TSBBoolean.assign(Cancel)) throw new EElOperationCancelledError("Synchronous operation has been cancelled");
                } while (true);
                if (FASCIIMode) finalizeTextWrite(Handle);
            }
        }
        finally
        {
            // The handle is closed only while the session is active and, with the internal socket,
            // only while that socket is in state 4.
            FUploading = false;
            // socket state 4 means connected
            if (getActive() && ((!getUseInternalSocket()) || ((getUseInternalSocket()) && (FSocket.getState() == 4)))) closeHandle(Handle);
        }
    }
    finally
    {
        // The block buffer is released even when the open, a write or a cancellation throws.
        byte[][] bufferRef = new byte[1][];
        system.fpc_initialize_array_dynarr(bufferRef, 0);
        byte[][] bufferRefCopy = bufferRef;
        bufferRefCopy[0] = Buffer;
        SBUtils.releaseArray(bufferRefCopy);
        Buffer = bufferRefCopy[0];
    }
}
}

public final void makeDirectory(String Path, TElSftpFileAttributes Attributes) { FSR.waitToWrite();
try
{
    FLastOpTick = (int)SBUtils.getTickCount();
    FSFTPClient.makeDirectorySync(Path, Attributes);
}
finally
{
    FSR.done();
}
}

/**
 * Creates missing parents first by recursing on the parent path, then the directory itself. The
 * recursion stops at an empty file name.
 */
public final void createDirectoryPath(String Path) { String WorkPath = "";
Object [] ref = new Object[1];
boolean Exists = false;
if (!SBStrUtils.stringEndsWith(Path, "/")) WorkPath = Path;
else
{
    int pathLength;
    if (Path == null) pathLength = 0;
    else
    pathLength = Path.length();
    // One trailing slash is dropped, e.g. "a/b/" becomes "a/b" (1-based start, length 3).
    WorkPath = SBStrUtils.stringSubstring(Path, 1, pathLength - 1);
}
ref[0] = SBStrUtils.sbExtractFileName(WorkPath);
int nameLength;
if (ref[0] == null) nameLength = 0;
else
nameLength = ((String)ref[0]).length();
if (nameLength != 0)
{
    TElSftpFileAttributes Attrs = new TElSftpFileAttributes();
    try
    {
        try
        {
            Attrs.setIncludedAttributes(0);
            requestAttributes(WorkPath, true, Attrs);
            Exists = true;
        }
        finally
        {
	// Attrs is freed before the catch below runs, on success and failure alike.
	ref[0] = Attrs;
        SBUtils.freeAndNil(ref);
        Attrs = (TElSftpFileAttributes)ref[0];
        }
    }
    catch (EElSFTPError E)
    {
        // Codes 2 and 10 are read as "does not exist"; any other error aborts the whole path
        // creation.
        if ((((EObnoRixError)E).getErrorCode() == 2) || (((EObnoRixError)E).getErrorCode() == 10)) Exists = false;
        else
        throw E;
    }
    if (!Exists)
    {
        createDirectoryPath(SBStrUtils.sbExtractFilePath(WorkPath));
        makeDirectory(WorkPath, null);
    }
}
}

/**
 * Connects the socket when the internal one is used, then pumps messages until SSH and the SFTP
 * subsystem are both up or an error code is set.
 */
public final void open() { int errCode = 0;
SBUtils.checkLicenseKey();
if (!SBUtils.getLicense().contains(TSBLicenseType.ltSFTP)) throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
if (!getActive())
{
    if (FUseInternalSocket)
    {
        String address;
        address = FSocket.getAddress();
        int addressLength;
        if (address == null) addressLength = 0;
        else
        addressLength = address.length();
        if (addressLength == 0) throw new EElSimpleSFTPClientError("Address property is not set");
    }
    ((TElCustomSSHTunnel)FCmdTunnel).setTunnelList(null);
    ((TElCustomSSHTunnel)FTunnel).setTunnelList(FTunnelList);
    // The command tunnel is detached so only the subsystem tunnel is opened on this connection.
    FSFTPClient.setTunnel(FTunnel);
    if (FUseInternalSocket)
    {
        String address;
        address = FSocket.getAddress();
        int addressLength;
        if (address == null) addressLength = 0;
        else
        addressLength = address.length();
            // An empty address already threw above, so this is true whenever FUseInternalSocket is
            // set.
            if (addressLength > 0) FDoUseInternalSocket = true;
            else
            FDoUseInternalSocket = false;
    }
    else
    FDoUseInternalSocket = false;
    if (FDoUseInternalSocket)
    {
        try
        {
            // Proxy and web-tunnel settings are copied onto the socket on every open, so changes
            // made between sessions take effect.
            FSocket.setUseSocks(getUseSocks());
            FSocket.setSocksAuthentication(getSocksAuthentication());
            FSocket.setSocksPassword(getSocksPassword());
            FSocket.setSocksUserCode(getSocksUserCode());
            FSocket.setSocksPort(getSocksPort());
            FSocket.setSocksResolveAddress(getSocksResolveAddress());
            FSocket.setSocksServer(getSocksServer());
            FSocket.setSocksPort(getSocksPort());
            FSocket.setSocksVersion(getSocksVersion());
            FSocket.setSocksUseIPv6(FSocksUseIPv6);
            FSocket.setUseWebTunneling(getUseWebTunneling());
            FSocket.setWebTunnelAddress(getWebTunnelAddress());
            FSocket.setWebTunnelPort(getWebTunnelPort());
            FSocket.setWebTunnelAuthentication(getWebTunnelAuthentication());
            FSocket.setWebTunnelUserId(getWebTunnelUserId());
            FSocket.setWebTunnelPassword(getWebTunnelPassword());
            FSocket.getWebTunnelRequestHeaders().assign(getWebTunnelRequestHeaders());
            FSocket.setOutgoingLocalBinding(getSocketBinding());
            FProxyResult = 0;
            try
            {
                // The knock is sent before the connect so the port can be open by the time the
                // connection is attempted.
                if (FPortKnock != null)
                {
                    FKnockedToOpen = true;
                    FPortKnock.knock(FSocket.getAddress(), false);
                }
                errCode = FSocket.connect(getSocketTimeout());
                if (errCode != 0) throw new EElSimpleSFTPClientError(errCode, "Connection error (%d)", errCode);
            }
            finally
            {
                // Proxy result and web-tunnel response are captured even when connect fails, so
                // they can be inspected after the exception.
                FProxyResult = FSocket.getProxyResult();
                FWebTunnelResponseHeaders.assign(FSocket.getWebTunnelResponseHeaders());
                FWebTunnelResponseBody = FSocket.getWebTunnelResponseBody();
            }
            FLastOpTick = (int)SBUtils.getTickCount();
        }
        catch (EElSocketError E)
        {
            throw E;
        }
    }
    FErrorCode = 0;
    // -1 marks "no exit status received" for the new session.
    FSecChannelExitStatus = - 1;
    FSecChannelExitSignal = "";
    FSecChannelExitMessage = "";
    FClient.open();
    // A false result from doMessageLoop means the user stopped the connection.
    while ((!FClient.getActive()) && (FErrorCode == 0))
    {
        if (!doMessageLoop()) throw new EElSimpleSFTPClientError("SFTP Connection closed by user");
    }
    if (FClient.getActive())
    {
        // FOpened and FErrorCode are set outside this method while messages are processed.
        do
        {
            if ((FOpened) || (FErrorCode != 0)) break;
            if (!doMessageLoop()) throw new EElSimpleSFTPClientError("Failed to establish SFTP connection", FErrorCode);
        } while (!FOpened && (FErrorCode == 0));
        // The indirect route is tried only if doTunnelOpenFailed agrees. Otherwise the FSFTPClient
        // check below throws.
        if (!FOpened)
        {
            // error 102: the subsystem tunnel could not be opened
            if ((FClient.getActive()) && (FErrorCode == 102) && (doTunnelOpenFailed(FTunnel))) tryOpenSFTPConnectionIndirectly();
        }
        else
        {
            // The SFTP handshake runs under the same write lock as all other FSFTPClient calls.
            FSR.waitToWrite();
            try
            {
                FSFTPClient.open();
            }
            finally
            {
                FSR.done();
            }
        }
        if (!FSFTPClient.getActive()) throw new EElSimpleSFTPClientError("Failed to establish SFTP connection", FErrorCode);
    }
    if (!FClient.getActive()) throw new EElSimpleSFTPClientError("Connection error (%d)", FErrorCode);
}
else
throw new EElSimpleSFTPClientError("SFTP Connection already established");
}

/**
 * Same lock-and-timestamp pattern as makeDirectory; the lock is released even if the sync call
 * throws.
 */
public final byte[] openDirectory(String Path) { byte[] result = new byte[0];
FSR.waitToWrite();
try
{
    FLastOpTick = (int)SBUtils.getTickCount();
    result = FSFTPClient.openDirectorySync(Path);
}
finally
{
    FSR.done();
}
return result;
}

public final byte[] openFile(String Filename, int Modes, TElSftpFileAttributes Attributes) { byte[] result = new byte[0];
FSR.waitToWrite();
try
{
    FLastOpTick = (int)SBUtils.getTickCount();
    result = FSFTPClient.openFileSync(Filename, Modes, Attributes);
}
finally
{
    FSR.done();
}
return result;
}

public final byte[] openFile(String Filename, int Modes, int Access, TElSftpFileAttributes Attributes) { byte[] result = new byte[0];
FSR.waitToWrite();
try
{
    FLastOpTick = (int)SBUtils.getTickCount();
    result = FSFTPClient.openFileSync(Filename, Modes, Access, Attributes);
}
finally
{
    FSR.done();
}
return result;
}

/**
 * Unlike the other calls, this neither takes the FSR lock nor updates FLastOpTick.
 */
public final TElSftpStream openStream(String Filename, int Modes) { TElSftpStream result = FSFTPClient.openStream(Filename, Modes);
return result;
}

public final void readDirectory(byte[] Handle, ArrayList Listing) { FSR.waitToWrite();
try
{
    // The listing target is kept in FOpParams rather than passed to the sync call.
    FCurOp = TElSftpOperation.soReadDirectory;
    FOpParams = Listing;
    FLastOpTick = (int)SBUtils.getTickCount();
    // The sync read is repeated until it returns false.
    while (FSFTPClient.readDirectorySync(Handle))
    {
    }
}
finally
{
    FSR.done();
}
}

public final void readDirectory(byte[] Handle, ArrayList Listing, String Mask, boolean CaseSensitive, boolean IncludeFiles, boolean IncludeDirectories) { readDirectory(Handle, Listing, Mask, Mask, CaseSensitive, IncludeFiles, IncludeDirectories);
}

/**
 * A mask starting with "expr:" is evaluated as an expression per entry. "regex:" is rejected.
 * Anything else is a "|"-separated list of file masks, and matching any one of them is enough.
 */
public final void readDirectory(byte[] Handle, ArrayList Listing, String Mask, String DirectoryMask, boolean CaseSensitive, boolean IncludeFiles, boolean IncludeDirectories) { String RegexValue = "";
String ExprValue = "";
ArrayList Lst = null;
int forLoopCounter = 0;
int maskLoopCounter = 0;
int I = 0;
int J = 0;
TElSftpFileInfo Info = null;
boolean MaskMatched = false;
TElStringList MaskList = null;
TElStringTokenizer Tokenizer = null;
TElBuiltinExpressionEvaluator Evaluator = null;
Object[] ref = new Object[1];
Evaluator = null;
if (SBStrUtils.stringStartsWith(Mask, "expr:", true))
{
    int maskLength;
    if (Mask == null) maskLength = 0;
    else
    maskLength = Mask.length();
    // Drops the 5-character prefix: "expr:FileSize>10" gives "FileSize>10".
    ExprValue = SBStrUtils.stringSubstring(Mask, 6, maskLength - 5);
    Evaluator = new TElBuiltinExpressionEvaluator();
    Evaluator.setExpression(ExprValue);
}
else
{
if (SBStrUtils.stringStartsWith(Mask, "regex:", true)) throw new EElSimpleSFTPClientError("Regular expressions in masks are not supported in this version of compiler / platform");
else
{
RegexValue = "";
// "*.txt|*.log" yields two masks.
Tokenizer = new TElStringTokenizer();
Tokenizer.setDelimiters("|");
Tokenizer.setSourceString(Mask);
MaskList = Tokenizer.getAll();
}
}
try
{
    Lst = new ArrayList();
    try
    {
        readDirectory(Handle, Lst);
        forLoopCounter = Lst.getCount() - 1;
        I = 0;
        if (forLoopCounter >= 0)
        {
            for (I = 0; I <= forLoopCounter; I++)
            {
                Info = (TElSftpFileInfo)Lst.getItem(I);
                // Files need IncludeFiles and directories need IncludeDirectories; anything else
                // is rejected before the masks are tried.
                if ((((!Info.getAttributes().getDirectory()) && (IncludeFiles))) || ((Info.getAttributes().getDirectory()) && (IncludeDirectories)))
                {
                    if (!SBStrUtils.stringIsEmpty(ExprValue))
                    {
                        // Variables are cleared per entry so values from the previous entry cannot
                        // leak into this one.
                        Evaluator.getVariables().clear();
                        Evaluator.getVariables().add("CurrentTime", (TObject)(Object)SBUtils.utcNow());
                        Evaluator.getVariables().add("FileName", (TObject)(Object)Info.getName());
                        // Size and times are bound only when the server supplied that attribute.
                        if (Info.getAttributes().isAttributeIncluded(1)) Evaluator.getVariables().add("FileSize", (TObject)(Object)Integer.valueOf((int)Info.getAttributes().getSize()));
                        if (Info.getAttributes().isAttributeIncluded(256)) Evaluator.getVariables().add("FileCTime", (TObject)(Object)Info.getAttributes().getCTime());
                        if (Info.getAttributes().isAttributeIncluded(128)) Evaluator.getVariables().add("FileMTime", (TObject)(Object)Info.getAttributes().getMTime());
                        MaskMatched = (Boolean)Evaluator.getResultValue();
                    }
                    else
                    {
                        if (!SBStrUtils.stringIsEmpty(RegexValue)) MaskMatched = false;
                        else
                        {
                            MaskMatched = false;
                            maskLoopCounter = MaskList.getCount() - 1;
                            J = 0;
                            if (maskLoopCounter >= 0)
                            {
                                for (J = 0; J <= maskLoopCounter; J++)
                                {
                                    if (SBStrUtils.filenameMatchesMask(Info.getName(), MaskList.getString(J), CaseSensitive))
                                    {
                                        MaskMatched = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                MaskMatched = false;
                // Rejected entries are freed here. Accepted ones are handed to Listing and must
                // not be freed.
                if (!MaskMatched)
                {
                    ref[0] = Info;
                    SBUtils.freeAndNil(ref);
                    Info = (TElSftpFileInfo)ref[0];
                }
                else
                Listing.add(Info);
            }
        }
    }
    finally
    {
        // The temporary list is released whether or not filtering finished.
        ref[0] = Lst;
        SBUtils.freeAndNil(ref);
        Lst = (ArrayList)ref[0];
    }
}
finally
{
    ref[0] = Evaluator;
    SBUtils.freeAndNil(ref);
    Evaluator = (TElBuiltinExpressionEvaluator)ref[0];
    ref[0] = Tokenizer;
    SBUtils.freeAndNil(ref);
    Tokenizer = (TElStringTokenizer)ref[0];
    ref[0] = MaskList;
    SBUtils.freeAndNil(ref);
    MaskList = (TElStringList)ref[0];
    String[] exprHolder = new String[1];
    system.fpc_initialize_array_unicodestring(exprHolder, 0);
    String[] exprHolderCopy = exprHolder;
    exprHolderCopy[0] = ExprValue;
    SBUtils.releaseString(exprHolderCopy);
    ExprValue = exprHolderCopy[0];
    String[] regexHolder = new String[1];
    system.fpc_initialize_array_unicodestring(regexHolder, 0);
    String[] regexHolderCopy = regexHolder;
    regexHolderCopy[0] = RegexValue;
    SBUtils.releaseString(regexHolderCopy);
    RegexValue = regexHolderCopy[0];
}
}

}
