/*
 * Runs an FTP client over two TLS channels: a control connection (FClient over FSocket) and a data
 * connection (FDataClient over FDataSocket). The SSL client callbacks send encrypted bytes out
 * through sendViaProxy and receiveViaProxy, and copy decrypted bytes into FRecvBufferC or
 * FRecvBufferD. Close and error callbacks set shared flags that polling loops such as
 * establishImplicitSession watch. Binary data moves through getDataBinary and sendDataBinary,
 * which apply zlib only when FModeZ and FModeZSupported are both set and the matching context is
 * initialized. The do* methods pass events on to user handlers only when one is assigned.
 */
package ObnoRix.FTPSClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TElFileOperationEventParams;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TZlibContext;
import ObnoRix.SSLClient.TElSSLClient;
import ObnoRix.SSLClient.TSBCertificateNeededExEvent;
import ObnoRix.SSLClient.TSBCertificateStatusEvent;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBCertificateStatusType;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBExtensionsReceivedEvent;
import org.freepascal.rtl.system;

public class TElSimpleFTPSClient extends TSBBaseObject
{
    /**
     * Control-channel TLS session; its events are served by the handleSecureClient* methods
     * without the D suffix.
     */
    protected TElSSLClient FClient;
    /**
     * Data-channel TLS session, served by the handleSecureClient*D callbacks.
     */
    protected TElSSLClient FDataClient;
    protected TElSocket FSocket;
    protected TElSocket FDataSocket;
    /**
     * Compression is used only when both FModeZSupported and FModeZ are true; sendDataBinary also
     * sends uncompressed while FModeZFinalize is set.
     */
    protected boolean FModeZSupported;
    protected boolean FModeZ;
    protected boolean FModeZFinalize;
    protected TZlibContext FZSendContext;
    protected TZlibContext FZReceiveContext;
    /**
     * When either of these flags is false, using the matching context throws EElFTPSError instead
     * of calling zlib.
     */
    protected boolean FZSendContextInitialized;
    protected boolean FZReceiveContextInitialized;
    /**
     * Collects decompressed text output that zlibOutputFuncText appends.
     */
    protected byte[] FZTextBuffer;
    protected TSBFTPSTextDataEvent FOnTextDataLine;
    protected TSBFTPSTextDataAsStringEvent FOnTextDataLineAsString;
    protected TSBFTPSBinaryDataEvent FOnBinaryData;
    protected TSBFTPSTextDataEvent FOnControlSend;
    protected TSBFTPSTextDataEvent FOnControlReceive;
    protected TSBFTPSTextDataAsStringEvent FOnControlSendAsString;
    protected TSBFTPSTextDataAsStringEvent FOnControlReceiveAsString;
    protected TSBErrorEvent FOnSSLError;
    protected TSBCertificateValidateEvent FOnCertificateValidate;
    protected TSBCertificateNeededExEvent FOnCertificateNeededEx;
    protected TSBProgressEvent FOnProgress;
    protected TSBProgressEvent FOnProgressInternal;
    protected TSBCertificateStatusEvent FOnCertificateStatus;
    protected TSBExtensionsReceivedEvent FOnExtensionsReceived;
    protected TElFTPFileOperationEvent FOnFileOperation;
    protected TElFTPFileOperationResultEvent FOnFileOperationResult;
    /**
     * establishImplicitSession sets this to 1 on success and to 0 on failure.
     */
    protected short FState;
    /**
     * Holds only the latest decrypted control chunk; each handleSecureClientData call replaces it.
     */
    protected byte[] FRecvBufferC;
    protected byte[] FRecvBufferD;
    /**
     * Set when the control TLS connection closes, unless FIgnoreSSLClose is true; the session loop
     * stops on it.
     */
    protected TSBBoolean FErrorOccuredC;
    protected TSBBoolean FEODOccuredD;
    protected TSBBoolean FSSLClosedGracefullyD;
    protected boolean FIgnoreSSLClose;
    /**
     * Decompressed output for one getDataBinary call, built up by zlibOutputFunc.
     */
    protected byte[] FZlibSpool;
    /**
     * When set, its progress is added to every progress report in doProgress.
     */
    protected TElFTPSTransferManager FTransferManager;

    // Helpers nested in getDataText; the first parameter carries the enclosing frame.
    public static final int $getDataText$1080$bytePos($SBSimpleFTPS$$_fpc_nestedvars$248 parent, byte[] Data, byte Value)
    {
        // Returns the index of the first byte equal to Value, comparing both as unsigned; returns
        // -1 for no match or for null or empty Data. Example: Data {0x41, 0x0A} with Value 0x0A
        // gives 1.
        short Search = (short)(((int)(Value)) & 0xff);
        int result = 0;
        int i = 0;
        for (i = 0; (Data != null ? Data.length : 0) > i && ((Data[i] & 0xff) != Search); ++i)
        {
        }

        if ((Data != null ? Data.length : 0) == i)
        {
            i = -1;
        }

        result = i;
        return result;
    }

    /**
     * Returns the first index i where Data[i] equals Search1 and Data[i+1] equals Search2. The
     * loop stops at length-2, so i+1 stays in bounds, and fewer than two bytes gives -1. Example:
     * {0x61, 0x0D, 0x0A} searched for 0x0D, 0x0A gives 1.
     */
    public static final int $getDataText$1080$twoBytesPos($SBSimpleFTPS$$_fpc_nestedvars$248 parent, byte[] Data, byte Search1, byte Search2)
    {
        short Search11 = (short)(((int)(Search1)) & 0xff);
        short Search21 = (short)(((int)(Search2)) & 0xff);
        int result = 0;
        int i = 0;
        result = -1;
        for (i = 0; ((Data != null ? Data.length : 0) - 1) > i; ++i)
        {
            byte[] dataRef = Data;
            byte[] _dataRef_1 = dataRef;
            int _i_1 = i;
            if (Search11 == (_dataRef_1[_i_1] & 0xff) && (dataRef[_i_1 + 1] & 0xff) == Search21)
            {
                result = i;
                break;
            }

        }

        return result;
    }

    /**
     * Copies the first Len bytes, decodes them with the enclosing client's
     * convertFromRemoteEncoding, then releases the temporary copy.
     */
    public static final String $getDataText$1080$byte2Pas($SBSimpleFTPS$$_fpc_nestedvars$248 parent, byte[] Data, int Len)
    {
        String result = "";
        byte[] Buf = new byte[0];
        Buf = SBUtils.subArray(Data, 0, Len);
        result = parent.$self.convertFromRemoteEncoding(Buf);
        byte[][] _Buf_1 = new byte[1][];
        system.fpc_initialize_array_dynarr(_Buf_1, 0);
        byte[][] _BufRef_1 = _Buf_1;
        _BufRef_1[0] =  Buf;
        SBUtils.releaseArray(_BufRef_1);
        Buf = _BufRef_1[0];
        return result;
    }

    /**
     * Returns a raw copy of the first Len bytes, with no encoding conversion.
     */
    public static final byte [] $getDataText$1080$byte2Arr($SBSimpleFTPS$$_fpc_nestedvars$248 parent, byte[] Data, int Len)
    {
        byte [] result = new byte[0];
        result = SBUtils.cloneArray(Data, 0, Len);
        return result;
    }

    /**
     * Reads one chunk of up to Max bytes from the data channel into Data[0]. Returns false when
     * nothing was received and throws on a receive error. With compression active, Data[0] is
     * replaced by the decompressed bytes, which can be longer than Max.
     */
    protected final boolean getDataBinary(int Max, byte[][] Data)
    {
        try 
        {
            TSBInteger Received = new TSBInteger();
            boolean result = false;
            int i = 0;
            TSBInteger.assign(0).fpcDeepCopy(Received);
            Data[0] = new byte[0];
            // Preallocates Max bytes as room for receiveEnc; the buffer is shrunk to the received
            // count afterwards.
            Data[0] = (byte[])system.fpc_setlength_dynarr_generic(Data[0], new byte[Max], false, true);
            byte[][] _Data_0 = new byte[1][];
            system.fpc_initialize_array_dynarr(_Data_0, 0);
            byte[][] _DataRef_0 = _Data_0;
            _DataRef_0[0] = Data[0];
            int Err = receiveEnc(false, _DataRef_0, false, Received);
            Data[0] = _DataRef_0[0];
            if (Err != 0)
                throw new EElFTPSError("Data channel transfer error", Err);
            if (TSBInteger.equal(Received, 0))
                result = false;
            else
            {
                if (!FModeZ || !FModeZSupported)
                    Data[0] = (byte[])system.fpc_setlength_dynarr_generic(Data[0], new byte[TSBInteger.assign(Received)], false, true);
                else
                {
                    if (!FZReceiveContextInitialized)
                        throw new EElFTPSError("Uninitialized ZLib context");
                    // Cleared so that the spool holds only this chunk's output, since
                    // zlibOutputFunc always appends.
                    FZlibSpool = new byte[0];
                    TZlibContext _param_0 = FZReceiveContext;
                    byte[] _param_1 = Data[0];
                    int _param_2 = TSBInteger.assign(Received);
                    Class[] _param_3 = new Class[3];

                    Class[] paramcls2 = _param_3;
                    // "[B" is the JVM class name of byte[]. With int and TObject it must match
                    // zlibOutputFunc's signature, because the callback is bound by name and
                    // parameter types, so renaming that method or changing its parameters breaks
                    // decompression at run time.
                    paramcls2[0] = Class.forName("[B");
                    paramcls2[1] = int.class;
                    paramcls2[2] = org.freepascal.rtl.TObject.class;

                    SBZlib.decompressEx(_param_0, _param_1, _param_2, new ObnoRix.Base.TSBZLibOutputFunc(this, "zlibOutputFunc", _param_3), null);
                    // The result buffer is resized to the total that zlibOutputFunc spooled across
                    // all its calls.
                    Data[0] = (byte[])system.fpc_setlength_dynarr_generic(Data[0], new byte[FZlibSpool != null ? FZlibSpool.length : 0], false, true);
                    SBUtils.sbMove(FZlibSpool, 0, Data[0], 0, Data[0] != null ? Data[0].length : 0);
                }

                result = true;
            }
            return result;
        }
        catch (Throwable ex) 
        {
            throw rethrow$(ex);
        }
    }

    /**
     * Sends d on the data channel, either as it is or zlib-compressed, depending on the mode
     * flags.
     */
    protected final void sendDataBinary(byte[] d)
    {
        byte[] dz = new byte[0];
        int CompLen = 0;
        if (!FModeZ || !FModeZSupported || FModeZFinalize)
            sendEnc(false, d);
        else
        {
            try 
            {
                if (!FZSendContextInitialized)
                    throw new EElFTPSError("Uninitialized ZLib context");
                // The output buffer gets 255 bytes of headroom for input that does not compress.
                // Example: 1000 input bytes give a 1255-byte buffer, which is trimmed to the
                // CompLen that compress reports.
                CompLen = (d != null ? d.length : 0) + 255;
                dz = (byte[])system.fpc_setlength_dynarr_generic(dz, new byte[CompLen], false, true);
                TZlibContext _param_0 = FZSendContext;
                int _param_1 = (d != null ? d.length : 0);
                byte[][] _dz_2 = new byte[1][];
                system.fpc_initialize_array_dynarr(_dz_2, 0);
                byte[][] _dzRef_2 = _dz_2;
                _dzRef_2[0] =  dz;
                int[] _CompLen_3 = new int[1];
                _CompLen_3[0] = CompLen;
                SBZlib.compress(_param_0, d, _param_1, _dzRef_2, _CompLen_3);
                dz = _dzRef_2[0];
                CompLen = _CompLen_3[0];
                // Trimmed to the actual compressed length, so unused headroom is never sent.
                dz = (byte[])system.fpc_setlength_dynarr_generic(dz, new byte[CompLen], false, true);
                sendEnc(false, dz);
            }
            finally
            {
                // The temporary buffer is released even when compress or sendEnc throws.
                byte[][] _dz_2 = new byte[1][];
                system.fpc_initialize_array_dynarr(_dz_2, 0);
                byte[][] _dzRef_2 = _dz_2;
                _dzRef_2[0] =  dz;
                SBUtils.releaseArray(_dzRef_2);
                dz = _dzRef_2[0];
            }

        }

    }

    /**
     * Returns true when AcceptCodes is empty, when its first element equals
     * SBSimpleFTPS.AnyAccCodes[0], or when Reply appears anywhere in the list. Example: Reply 226
     * with codes {150, 226} gives true; with {530} it gives false.
     */
    protected final boolean checkReply(short Reply, short[] AcceptCodes)
    {
        boolean result = false;
        int i = 0;
        result = true;
        if ((AcceptCodes != null ? AcceptCodes.length : 0) == 0)
            return result;
        if (SBSimpleFTPS.AnyAccCodes[0] == AcceptCodes[0])
            return result;
        int _i_1 = (AcceptCodes != null ? AcceptCodes.length : 0) - 1;
        i = 0;
        if (_i_1 >= i)
        {
            // Decrementing before the do-while makes the first increment land on index 0, so
            // indices 0 to length-1 are checked.
            --i;
            do 
            {
                ++i;
                if (AcceptCodes[i] == Reply)
                    return result;
            }
            while (_i_1 > i);
        }

        result = false;
        return result;
    }

    /**
     * Waits until the control socket is readable, then lets FClient process what arrived. Without
     * AllowZero it waits for getSocketTimeout(), or passes -1 when that is 0; with AllowZero it
     * only polls with 0.
     */
    protected final void dataAvailable(boolean AllowZero)
    {
        int Time = 0;
        if (!AllowZero)
        {
            if (getSocketTimeout() != 0)
                Time = getSocketTimeout();
            else
                Time = -1;
            if (FSocket.canReceive(Time))
                FClient.dataAvailable();
        }
        else
        {
            if (FSocket.canReceive(0))
                FClient.dataAvailable();
        }

    }

    /**
     * Same as dataAvailable, but for the data socket. When a transfer timeout is set, only whether
     * it is non-zero matters: each call waits a fixed 200 instead of the timeout's value.
     */
    protected final void dataAvailableD(boolean AllowZero)
    {
        int Time = 0;
        if (!AllowZero)
        {
            if (getTransferTimeout() != 0)
                Time = 200;
            else
                Time = -1;
            if (FDataSocket.canReceive(Time))
                FDataClient.dataAvailable();
        }
        else
        {
            if (FDataSocket.canReceive(0))
                FDataClient.dataAvailable();
        }

    }

    /**
     * Clears the error flag, opens TLS on the control channel and pumps dataAvailable until the
     * handshake finishes or a close sets FErrorOccuredC. Without the reset, a flag left over from
     * a previous close would end the loop at once. Returns true and sets FState to 1 on success;
     * otherwise sets FState to 0.
     */
    protected final boolean establishImplicitSession()
    {
        boolean result = false;
        result = false;
        TSBBoolean.assign(false).fpcDeepCopy(FErrorOccuredC);
        FClient.open();
        while (!((TElSSLClass)FClient).getActive() && TSBBoolean.not(FErrorOccuredC))
            dataAvailable(false);
        if (!((TElSSLClass)FClient).getActive())
            FState = 0;
        else
        {
            FState = 1;
            result = true;
        }

        return result;
    }

    /**
     * Passes TLS errors to OnSSLError when it is assigned, with this client as the sender.
     */
    protected final void handleSecureClientError(org.freepascal.rtl.TObject Sender, int ErrorCode, boolean Fatal, boolean Remote)
    {
        if (FOnSSLError.method.code != null)
            FOnSSLError.invoke(this, ErrorCode, Fatal, Remote);
    }

    /**
     * Outgoing encrypted control bytes go through sendViaProxy with true; the data-channel variant
     * passes false.
     */
    protected final void handleSecureClientSend(org.freepascal.rtl.TObject Sender, byte[] Buffer)
    {
        sendViaProxy(true, Buffer);
    }

    protected final void handleSecureClientReceive(org.freepascal.rtl.TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Written)
    {
        receiveViaProxy(true, Buffer, MaxSize, false, Written);
    }

    /**
     * Replaces, rather than appends to, the buffer with a copy of the decrypted chunk, so bytes
     * not read before the next chunk are overwritten.
     */
    protected final void handleSecureClientData(org.freepascal.rtl.TObject Sender, byte[] Buffer)
    {
        FRecvBufferC = (byte[])system.fpc_setlength_dynarr_generic(FRecvBufferC, new byte[Buffer != null ? Buffer.length : 0], false, true);
        SBUtils.sbMove(Buffer, 0, FRecvBufferC, 0, Buffer != null ? Buffer.length : 0);
    }

    protected final void handleSecureClientOpenConnection(org.freepascal.rtl.TObject Sender)
    {
    }

    /**
     * Any close of the control TLS counts as an error unless FIgnoreSSLClose is set; this is what
     * ends the wait loop in establishImplicitSession.
     */
    protected final void handleSecureClientCloseConnection(org.freepascal.rtl.TObject Sender, TSBCloseReason CloseReason)
    {
        if (!FIgnoreSSLClose)
            TSBBoolean.assign(true).fpcDeepCopy(FErrorOccuredC);
    }

    /**
     * With no OnCertificateValidate handler, the handshake throws, so no control connection can be
     * made. The handler sets Validate itself.
     */
    protected final void handleSecureClientCertificateValidate(org.freepascal.rtl.TObject Sender, TElX509Certificate Certificate, TSBBoolean Validate)
    {
        if (FOnCertificateValidate.method.code == null)
            throw new EElFTPSError("Certificate validation handler is not assigned. Please handle the OnCertificateValidate event and implement proper certificate validation code there.");
        else
            FOnCertificateValidate.invoke(this, Certificate, Validate);
    }

    /**
     * Returns the client certificate from OnCertificateNeededEx, or null when no handler is
     * assigned.
     */
    protected final TElX509Certificate handleSecureClientCertificateNeededEx(org.freepascal.rtl.TObject Sender)
    {
        TElX509Certificate result = null;
        result = null;
        if (FOnCertificateNeededEx.method.code != null)
            result = FOnCertificateNeededEx.invoke(this);
        return result;
    }

    protected final void handleSecureClientSendD(org.freepascal.rtl.TObject Sender, byte[] Buffer)
    {
        sendViaProxy(false, Buffer);
    }

    protected final void handleSecureClientReceiveD(org.freepascal.rtl.TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Written)
    {
        receiveViaProxy(false, Buffer, MaxSize, false, Written);
    }

    protected final void handleSecureClientDataD(org.freepascal.rtl.TObject Sender, byte[] Buffer)
    {
        FRecvBufferD = (byte[])system.fpc_setlength_dynarr_generic(FRecvBufferD, new byte[Buffer != null ? Buffer.length : 0], false, true);
        SBUtils.sbMove(Buffer, 0, FRecvBufferD, 0, Buffer != null ? Buffer.length : 0);
    }

    protected final void handleSecureClientOpenConnectionD(org.freepascal.rtl.TObject Sender)
    {
    }

    /**
     * Any data-channel close marks end of data. The close counts as graceful only when the data
     * client is enabled and the close reason's ordinal is 1.
     */
    protected final void handleSecureClientCloseConnectionD(org.freepascal.rtl.TObject Sender, TSBCloseReason CloseReason)
    {
        TSBBoolean.assign(true).fpcDeepCopy(FEODOccuredD);
        TSBBoolean.assign(FDataClient.getEnabled() && CloseReason.fpcOrdinal() == 1).fpcDeepCopy(FSSLClosedGracefullyD);
    }

    protected final void handleSecureClientCertificateValidateD(org.freepascal.rtl.TObject Sender, TElX509Certificate Certificate, TSBBoolean Validate)
    {
        if (FOnCertificateValidate.method.code == null)
            throw new EElFTPSError("Certificate validation handler is not assigned. Please handle the OnCertificateValidate event and implement proper certificate validation code there.");
        else
            FOnCertificateValidate.invoke(this, Certificate, Validate);
    }

    protected final TElX509Certificate handleSecureClientCertificateNeededExD(org.freepascal.rtl.TObject Sender)
    {
        TElX509Certificate result = null;
        result = null;
        if (FOnCertificateNeededEx.method.code != null)
            result = FOnCertificateNeededEx.invoke(this);
        return result;
    }

    /**
     * Appends Size bytes of zlib output to FZlibSpool and always returns true. Example: a 10-byte
     * spool plus a 20-byte piece gives 30 bytes.
     */
    protected final boolean zlibOutputFunc(byte[] Buffer, int Size, org.freepascal.rtl.TObject Param)
    {
        boolean result = false;
        int OldLen = 0;
        OldLen = FZlibSpool != null ? FZlibSpool.length : 0;
        FZlibSpool = (byte[])system.fpc_setlength_dynarr_generic(FZlibSpool, new byte[OldLen + Size], false, true);
        SBUtils.sbMove(Buffer, 0, FZlibSpool, OldLen, Size);
        result = true;
        return result;
    }

    /**
     * Same as zlibOutputFunc, but it appends to FZTextBuffer.
     */
    protected final boolean zlibOutputFuncText(byte[] Buffer, int Size, org.freepascal.rtl.TObject Param)
    {
        boolean result = false;
        int OldLen = 0;
        OldLen = FZTextBuffer != null ? FZTextBuffer.length : 0;
        FZTextBuffer = (byte[])system.fpc_setlength_dynarr_generic(FZTextBuffer, new byte[OldLen + Size], false, true);
        SBUtils.sbMove(Buffer, 0, FZTextBuffer, OldLen, Size);
        result = true;
        return result;
    }

    /**
     * Gives the handler a fresh params object and copies its Skip and Cancel back. With no
     * handler, the caller's Skip and Cancel stay unchanged; Params is freed in every case.
     */
    protected final void doFileOperation(TSBFtpFileOperation Operation, String RemotePath, String LocalPath, TSBBoolean Skip, TSBBoolean Cancel)
    {
        TElFileOperationEventParams Params = new TElFileOperationEventParams();
        try 
        {
            if (FOnFileOperation.method.code != null)
            {
                FOnFileOperation.invoke(this, Operation, RemotePath, LocalPath, Params);
                TSBBoolean.assign(Params.Skip).fpcDeepCopy(Skip);
                TSBBoolean.assign(Params.Cancel).fpcDeepCopy(Cancel);
            }

        }
        finally
        {
            Object[] _Params_0 = new Object[1];
            _Params_0[0] = Params;
            SBUtils.freeAndNil(_Params_0);
            Params = (TElFileOperationEventParams)_Params_0[0];
        }

    }

    protected final void doFileOperationResult(TSBFtpFileOperation Operation, String RemotePath, String LocalPath, int ErrorCode, String Comment, TSBBoolean Cancel)
    {
        if (FOnFileOperationResult.method.code != null)
            FOnFileOperationResult.invoke(this, Operation, RemotePath, LocalPath, ErrorCode, Comment, Cancel);
    }

    /**
     * Adds the transfer manager's progress to this transfer's before reporting. Example: own
     * 100/40 plus manager 50/10 reports Total 150, Current 50. The internal handler is skipped
     * when Cancel is already true, whether it was set on entry or by OnProgress.
     */
    protected final void doProgress(long Total, long Current, TSBBoolean Cancel)
    {
        long ChildrenTotal = 0L;
        long ChildrenCurrent = 0L;
        ChildrenTotal = 0;
        ChildrenCurrent = 0;
        if (FTransferManager != null)
        {
            TElFTPSTransferManager manager = FTransferManager;
            long[] currentRef = new long[1];
            currentRef[0] = ChildrenCurrent;
            long[] totalRef = new long[1];
            totalRef[0] = ChildrenTotal;
            manager.getProgress(currentRef, totalRef);
            ChildrenCurrent = currentRef[0];
            ChildrenTotal = totalRef[0];
            Total = Total + ChildrenTotal;
            Current = Current + ChildrenCurrent;
        }

        if (FOnProgress.method.code != null)
            FOnProgress.invoke(this, Total, Current, Cancel);
        if (TSBBoolean.not(Cancel) && FOnProgressInternal.method.code != null)
            FOnProgressInternal.invoke(this, Total, Current, Cancel);
    }

    /**
     * The byte form and the string form are each raised only when their handler is assigned;
     * doControlSend and doControlReceive follow the same pattern.
     */
    protected final void doTextDataLine(String Text, byte[] TextBuf)
    {
        if (FOnTextDataLine.method.code != null)
            FOnTextDataLine.invoke(this, TextBuf);
        if (FOnTextDataLineAsString.method.code != null)
            FOnTextDataLineAsString.invoke(this, Text);
    }

    protected final void doControlSend(String Text, byte[] TextBuf)
    {
        if (FOnControlSend.method.code != null)
            FOnControlSend.invoke(this, TextBuf);
        if (FOnControlSendAsString.method.code != null)
            FOnControlSendAsString.invoke(this, Text);
    }

    protected final void doControlReceive(String Text, byte[] TextBuf)
    {
        if (FOnControlReceive.method.code != null)
            FOnControlReceive.invoke(this, TextBuf);
        if (FOnControlReceiveAsString.method.code != null)
            FOnControlReceiveAsString.invoke(this, Text);
    }

    protected final void doBinaryData(byte[] Data)
    {
        if (FOnBinaryData.method.code != null)
            FOnBinaryData.invoke(this, Data);
    }

    /**
     * Forwards OCSP-style status data from the TLS layer, with this client, not Sender, as the
     * source.
     */
    protected final void doCertificateStatus(org.freepascal.rtl.TObject Sender, TSBCertificateStatusType StatusType, ArrayList Data)
    {
        if (FOnCertificateStatus.method.code != null)
            FOnCertificateStatus.invoke(this, StatusType, Data);
    }

    /**
     * Forwards the TLS extensions notification, dropping Sender in favour of this client.
     */
    protected final void doExtensionsReceived(org.freepascal.rtl.TObject Sender)
    {
        if (FOnExtensionsReceived.method.code != null)
            FOnExtensionsReceived.invoke(this);
    }

}
