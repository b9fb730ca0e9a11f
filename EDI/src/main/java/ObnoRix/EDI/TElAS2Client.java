/*
 * Posts AS2 messages and receipts over HTTPS by driving an owned HTTPS client and relaying every
 * one of its events to matching event fields on this object, with this object as the sender.
 * Before each post, send and sendReceipt read the MIME header block from the outgoing stream into
 * FHeaders. The prepared-headers callback then moves those lines into the HTTP request headers.
 * While send(URL, Message, Receipt) runs, FReceipt points at the caller's stream, and the
 * receiving-headers and data callbacks copy the response headers and body into it. The option
 * objects all wrap the same client, so settings made through them apply directly to the requests
 * it sends.
 */
package ObnoRix.EDI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElDNSPublicKeyRecord;
import ObnoRix.Base.TElDNSResourceRecordSet;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBDNSKeyNeededEvent;
import ObnoRix.Base.TSBDNSKeyValidateEvent;
import ObnoRix.Base.TSBDNSResolveEvent;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPClient.TSBHTTPCookieEvent;
import ObnoRix.HTTPClient.TSBHTTPRedirectionEvent;
import ObnoRix.HTTPCommon.TSBHTTPHeadersEvent;
import ObnoRix.MIME.SBMIME;
import ObnoRix.SSLClient.TSBCertificateNeededExEvent;
import ObnoRix.SSLClient.TSBCertificateStatusEvent;
import ObnoRix.SSLClient.TSBChooseCertificateEvent;
import ObnoRix.SSLClient.TSBClientKeyNeededEvent;
import ObnoRix.SSLCommon.TSBCertificateStatusType;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDataEvent;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBExtensionsPreparedEvent;
import ObnoRix.SSLCommon.TSBExtensionsReceivedEvent;
import ObnoRix.SSLCommon.TSBRenegotiationRequestEvent;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Owns one HTTPS client, six option wrappers over it and one event field per relayed callback. All
 * of these are built in the constructor and released in Destroy.
 */
public class TElAS2Client extends TSBBaseObject
{
    /**
     * Carries out every request. Its events are bound to the sender*Handler methods in the
     * constructor, and Destroy frees it only after the option objects that hold it.
     */
    protected TElHTTPSClient FSender;

    /**
     * Target for the response headers and body. It is non-null only while send(URL, Message,
     * Receipt) is running, which is the only window in which the data and receiving-headers
     * handlers write to it.
     */
    protected TElStream FReceipt;

    /**
     * MIME header text taken from the message about to be posted. senderPreparedHeadersHandler
     * reads it once, empties it and copies its non-empty lines into the request.
     */
    protected String FHeaders;

    protected long FContentLength;

    /**
     * Wraps FSender. setHTTP copies into this instance instead of replacing it, so getHTTP always
     * returns the object bound to the live client; the other five option fields follow the same
     * pattern.
     */
    protected TElAS2HTTPOptions FHTTP;

    protected TElAS2ProxyOptions FProxy;

    protected TElAS2SocketOptions FSocket;

    protected TElAS2SocksOptions FSocks;

    protected TElAS2SSLOptions FSSL;

    protected TElAS2WebTunnelOptions FWebTunnel;

    /**
     * Each event field is created empty in the constructor, so the handlers can test method.code
     * without a null check. A code of null means the user assigned nothing.
     */
    protected TSBChooseCertificateEvent FOnCertificateChoose;

    protected TSBCertificateNeededExEvent FOnCertificateNeededEx;

    protected TSBCertificateStatusEvent FOnCertificateStatus;

    protected TSBCertificateValidateEvent FOnCertificateValidate;

    protected TNotifyEvent FOnCiphersNegotiated;

    protected TSBCloseConnectionEvent FOnCloseConnection;

    protected TSBHTTPCookieEvent FOnCookie;

    protected TSBDataEvent FOnData;

    protected TNotifyEvent FOnDocumentBegin;

    protected TNotifyEvent FOnDocumentEnd;

    protected TSBErrorEvent FOnError;

    protected TSBExtensionsReceivedEvent FOnExtensionsReceived;

    protected TSBExtensionsPreparedEvent FOnExtensionsPrepared;

    protected TSBClientKeyNeededEvent FOnKeyNeeded;

    protected TSBHTTPHeadersEvent FOnPreparedHeaders;

    protected TSBProgressEvent FOnProgress;

    protected TSBHTTPHeadersEvent FOnReceivingHeaders;

    protected TSBHTTPRedirectionEvent FOnRedirection;

    protected TSBRenegotiationRequestEvent FOnRenegotiationRequest;

    protected TSBDNSKeyNeededEvent FOnDNSKeyNeeded;

    protected TSBDNSKeyValidateEvent FOnDNSKeyValidate;

    protected TSBDNSResolveEvent FOnDNSResolve;

    /**
     * The array is cloned, or replaced by an empty one when null, before the user sees it. Edits
     * the user makes to array slots therefore stay out of the client's list, while
     * CertificateIndex is passed through unchanged so the chosen index still reaches the client.
     */
    protected final void senderCertificateChooseHandler(TObject Sender, TElX509Certificate[] Certificates, int[] CertificateIndex)
    {
        Certificates = Certificates != null ? Certificates.clone() : new TElX509Certificate[0];
        if (FOnCertificateChoose.method.code != null)
            FOnCertificateChoose.invoke(this, Certificates, CertificateIndex);
    }

    /**
     * Returns null when no handler is assigned, so the client is offered no certificate.
     */
    protected final TElX509Certificate senderCertificateNeededExHandler(TObject Sender)
    {
        TElX509Certificate result = null;
        result = null;
        if (FOnCertificateNeededEx.method.code != null)
            result = FOnCertificateNeededEx.invoke(this);
        return result;
    }

    /**
     * Passes the status type and the Data list to the user unchanged, with this object as sender.
     */
    protected final void senderCertificateStatusHandler(TObject Sender, TSBCertificateStatusType StatusType, ArrayList Data)
    {
        if (FOnCertificateStatus.method.code != null)
            FOnCertificateStatus.invoke(this, StatusType, Data);
    }

    protected final void senderCertificateValidateHandler(TObject Sender, TElX509Certificate Certificate, TSBBoolean Validate)
    {
        if (FOnCertificateValidate.method.code != null)
            FOnCertificateValidate.invoke(this, Certificate, Validate);
    }

    protected final void senderCiphersNegotiatedHandler(TObject Sender)
    {
        if (FOnCiphersNegotiated.method.code != null)
            FOnCiphersNegotiated.invoke(this);
    }

    protected final void senderCloseConnectionHandler(TObject Sender, TSBCloseReason CloseReason)
    {
        if (FOnCloseConnection.method.code != null)
            FOnCloseConnection.invoke(this, CloseReason);
    }

    protected final void senderCookieHandler(TObject Sender, String CookieText)
    {
        if (FOnCookie.method.code != null)
            FOnCookie.invoke(this, CookieText);
    }

    /**
     * The chunk is written to FReceipt before the user event fires, so the receipt stream already
     * holds the bytes when OnData runs. A null buffer writes a length of 0 and is still passed on
     * to the event.
     */
    protected final void senderDataHandler(TObject Sender, byte[] Buffer)
    {
        if (FReceipt != null)
            FReceipt.write(Buffer, 0, Buffer != null ? Buffer.length : 0);
        if (FOnData.method.code != null)
            FOnData.invoke(this, Buffer);
    }

    protected final void senderDocumentBeginHandler(TObject Sender)
    {
        if (FOnDocumentBegin.method.code != null)
            FOnDocumentBegin.invoke(this);
    }

    protected final void senderDocumentEndHandler(TObject Sender)
    {
        if (FOnDocumentEnd.method.code != null)
            FOnDocumentEnd.invoke(this);
    }

    /**
     * Forwards the error code together with its fatal and remote flags unchanged.
     */
    protected final void senderErrorHandler(TObject Sender, int ErrorCode, boolean Fatal, boolean Remote)
    {
        if (FOnError.method.code != null)
            FOnError.invoke(this, ErrorCode, Fatal, Remote);
    }

    protected final void senderExtensionsReceivedHanler(TObject Sender)
    {
        if (FOnExtensionsReceived.method.code != null)
            FOnExtensionsReceived.invoke(this);
    }

    protected final void senderExtensionsPreparedHanler(TObject Sender)
    {
        if (FOnExtensionsPrepared.method.code != null)
            FOnExtensionsPrepared.invoke(this);
    }

    /**
     * Returns an empty key, not null, when no handler supplies one.
     */
    protected final byte[] senderKeyNeededHandler(TObject Sender, String Hint, TSBString Identity)
    {
        byte[] result = new byte[0];
        if (FOnKeyNeeded.method.code != null)
            result = FOnKeyNeeded.invoke(this, Hint, Identity);
        return result;
    }

    /**
     * Merges the saved message headers into the outgoing request, then fires OnPreparedHeaders so
     * the user sees the merged list. For example, FHeaders "A: 1\r\n\r\nB: 2" adds "A: 1" and "B:
     * 2" and skips the blank line between them.
     */
    protected final void senderPreparedHeadersHandler(TObject Sender, TElStringList Headers)
    {
        String line = "";
        TElStringList MsgHeaders = null;
        int index = 0;
        MsgHeaders = new TElStringList();
        try
        {
            MsgHeaders.setText(FHeaders);
            // Emptied straight after loading, so a second prepared-headers callback for the same
            // post adds no lines twice.
            FHeaders = "";

            for (index = 0; index <= MsgHeaders.getCount() - 1; index++)
            {
                line = MsgHeaders.getString(index);
                if ((line != null ? line.length() : 0) > 0)
                {
                    Headers.add(line);
                    line = "";
                }
            }
        }
        finally
        {
            // Frees the temporary list even if adding a line throws. freeAndNil works on an array
            // slot, and the local is then read back from that slot.
            Object[] os = new Object[1];
            os[0] = MsgHeaders;
            SBUtils.freeAndNil(os);
            MsgHeaders = (TElStringList)os[0];
        }
        if (FOnPreparedHeaders.method.code != null)
            FOnPreparedHeaders.invoke(this, Headers);
    }

    protected final void senderProgressHandler(TObject Sender, long Total, long Current, TSBBoolean Cancel)
    {
        if (FOnProgress.method.code != null)
            FOnProgress.invoke(this, Total, Current, Cancel);
    }

    /**
     * While a receipt stream is set, the response headers are written to it with their first line
     * removed, and the raw list is then still passed to OnReceivingHeaders in full.
     */
    protected final void senderReceivingHeadersHandler(TObject Sender, TElStringList Headers)
    {
        String S = "";
        int P = 0;
        if (FReceipt != null)
        {
            S = Headers.getText();
            if (!SBStrUtils.stringIsEmpty(S))
            {
                // strip the first line before writing the headers to the receipt
                P = SBStrUtils.stringIndexOf(S, "\r\n");
                // The P >= 1 test treats positions as one-based with 0 meaning not found. Under
                // that reading, removing P + 1 characters from position 1 drops the line and its
                // CRLF. For example, "HTTP/1.1 200 OK\r\nX: y" gives P = 16, removes 17 characters
                // and leaves "X: y". When there is no CRLF, the whole text is kept.
                if (P >= 1)
                    S = SBStrUtils.stringRemove(S, 1, P + 1);
                // Nothing is written when the first line was the only content.
                if (!SBStrUtils.stringIsEmpty(S))
                    SBASUtils.writeLine(FReceipt, S);
            }
        }
        if (FOnReceivingHeaders.method.code != null)
            FOnReceivingHeaders.invoke(this, Headers);
    }

    /**
     * NewURL and AllowRedirection are holder objects, so the user's changes to them reach the
     * client.
     */
    protected final void senderRedirectionHandler(TObject Sender, String OldURL, TSBString NewURL, TSBBoolean AllowRedirection)
    {
        if (FOnRedirection.method.code != null)
            FOnRedirection.invoke(this, OldURL, NewURL, AllowRedirection);
    }

    protected final void senderRenegotiationRequestHandler(TObject Sender, TSBBoolean Allow)
    {
        if (FOnRenegotiationRequest.method.code != null)
            FOnRenegotiationRequest.invoke(this, Allow);
    }

    /**
     * The masks read KeyTag and Algorithm as unsigned, but the casts back to short and byte
     * restore the original bits, so the user gets the same values the client passed. The Key array
     * is passed as is, so a record the user stores into it reaches the client.
     */
    protected final void senderDNSKeyNeededHandler(TObject Sender, String Owner, short KeyTag_, byte Algorithm_, TElDNSPublicKeyRecord[] Key, TSBBoolean ReleaseKey)
    {
        int KeyTag = KeyTag_ & 0xffff;
        short Algorithm = (short)(Algorithm_ & 0xff);
        if (FOnDNSKeyNeeded.method.code != null)
            FOnDNSKeyNeeded.invoke(this, Owner, (short)KeyTag, (byte)Algorithm, Key, ReleaseKey);
    }

    /**
     * Unlike the other handlers, this one fails hard with an EElASError of code 42832 when
     * OnDNSKeyValidate is unassigned, instead of leaving Valid as the client set it.
     */
    protected final void senderDNSKeyValidateHandler(TObject Sender, TElDNSPublicKeyRecord Key, TSBBoolean Valid)
    {
        if (FOnDNSKeyValidate.method.code == null)
        {
            throw new EElASError("DNS key validation handler is not assigned. Please handle the OnDNSKeyValidate event and implement proper key validation code there.", 42832);
        }
        FOnDNSKeyValidate.invoke(this, Key, Valid);
    }

    /**
     * As in the key-needed handler, the unsigned mask and the byte cast cancel out, so
     * SecurityStatus reaches the user with its original bits.
     */
    protected final void senderDNSResolveHandler(TObject Sender, String HostName, TElDNSResourceRecordSet Response, int Result_, byte SecurityStatus_)
    {
        short SecurityStatus = (short)(SecurityStatus_ & 0xff);
        if (FOnDNSResolve.method.code != null)
            FOnDNSResolve.invoke(this, HostName, Response, Result_, (byte)SecurityStatus);
    }

    /**
     * Copies the settings from Value into the existing wrapper, so FHTTP stays bound to FSender.
     * Value must be non-null for assign to be called on it.
     */
    public final void setHTTP(TElAS2HTTPOptions Value)
    {
        FHTTP.assign(Value);
    }

    public final void setProxy(TElAS2ProxyOptions Value)
    {
        FProxy.assign(Value);
    }

    public final void setSocket(TElAS2SocketOptions Value)
    {
        FSocket.assign(Value);
    }

    public final void setSocks(TElAS2SocksOptions Value)
    {
        FSocks.assign(Value);
    }

    public final void setSSL(TElAS2SSLOptions Value)
    {
        FSSL.assign(Value);
    }

    public final void setWebTunnel(TElAS2WebTunnelOptions Value)
    {
        FWebTunnel.assign(Value);
    }

    /**
     * The event fields are built first so that no handler meets a null field. The client then gets
     * redirections limited to 0, compression off and an empty user agent, and its events are bound
     * to this object's handlers. The option wrappers are built last because each needs the
     * finished client.
     */
    public TElAS2Client()
    {
        super();
        FOnCertificateChoose = new TSBChooseCertificateEvent();
        FOnCertificateNeededEx = new TSBCertificateNeededExEvent();
        FOnCertificateStatus = new TSBCertificateStatusEvent();
        FOnCertificateValidate = new TSBCertificateValidateEvent();
        FOnCiphersNegotiated = new TNotifyEvent();
        FOnCloseConnection = new TSBCloseConnectionEvent();
        FOnCookie = new TSBHTTPCookieEvent();
        FOnData = new TSBDataEvent();
        FOnDocumentBegin = new TNotifyEvent();
        FOnDocumentEnd = new TNotifyEvent();
        FOnError = new TSBErrorEvent();
        FOnExtensionsReceived = new TSBExtensionsReceivedEvent();
        FOnExtensionsPrepared = new TSBExtensionsPreparedEvent();
        FOnKeyNeeded = new TSBClientKeyNeededEvent();
        FOnPreparedHeaders = new TSBHTTPHeadersEvent();
        FOnProgress = new TSBProgressEvent();
        FOnReceivingHeaders = new TSBHTTPHeadersEvent();
        FOnRedirection = new TSBHTTPRedirectionEvent();
        FOnRenegotiationRequest = new TSBRenegotiationRequestEvent();
        FOnDNSKeyNeeded = new TSBDNSKeyNeededEvent();
        FOnDNSKeyValidate = new TSBDNSKeyValidateEvent();
        FOnDNSResolve = new TSBDNSResolveEvent();
        FSender = new TElHTTPSClient();
        FSender.setMaxRedirections(0);
        FSender.setUseCompression(false);
        FSender.getRequestParameters().setUserAgent("");
        // Each binding looks up a handler by its name string and parameter types. The string,
        // including the "Hanler" spellings further down, and the Class array must match the
        // handler exactly, or the binding no longer refers to it.
        FSender.setOnCertificateChoose(new TSBChooseCertificateEvent(this, "senderCertificateChooseHandler", new Class[] { TObject.class, TElX509Certificate[].class, int[].class }));
        FSender.setOnCertificateNeededEx(new TSBCertificateNeededExEvent(this, "senderCertificateNeededExHandler", new Class[] { TObject.class }));
        FSender.setOnCertificateStatus(new TSBCertificateStatusEvent(this, "senderCertificateStatusHandler", new Class[] { TObject.class, TSBCertificateStatusType.class, ArrayList.class }));
        FSender.setOnCertificateValidate(new TSBCertificateValidateEvent(this, "senderCertificateValidateHandler", new Class[] { TObject.class, TElX509Certificate.class, TSBBoolean.class }));
        FSender.setOnCiphersNegotiated(new TNotifyEvent(this, "senderCiphersNegotiatedHandler", new Class[] { TObject.class }));
        FSender.setOnCloseConnection(new TSBCloseConnectionEvent(this, "senderCloseConnectionHandler", new Class[] { TObject.class, TSBCloseReason.class }));
        FSender.setOnCookie(new TSBHTTPCookieEvent(this, "senderCookieHandler", new Class[] { TObject.class, String.class }));
        FSender.setOnData(new TSBDataEvent(this, "senderDataHandler", new Class[] { TObject.class, byte[].class }));
        FSender.setOnDocumentBegin(new TNotifyEvent(this, "senderDocumentBeginHandler", new Class[] { TObject.class }));
        FSender.setOnDocumentEnd(new TNotifyEvent(this, "senderDocumentEndHandler", new Class[] { TObject.class }));
        FSender.setOnError(new TSBErrorEvent(this, "senderErrorHandler", new Class[] { TObject.class, int.class, boolean.class, boolean.class }));
        FSender.setOnExtensionsReceived(new TSBExtensionsReceivedEvent(this, "senderExtensionsReceivedHanler", new Class[] { TObject.class }));
        FSender.setOnExtensionsPrepared(new TSBExtensionsPreparedEvent(this, "senderExtensionsPreparedHanler", new Class[] { TObject.class }));
        FSender.setOnKeyNeeded(new TSBClientKeyNeededEvent(this, "senderKeyNeededHandler", new Class[] { TObject.class, String.class, TSBString.class }));
        FSender.setOnPreparedHeaders(new TSBHTTPHeadersEvent(this, "senderPreparedHeadersHandler", new Class[] { TObject.class, TElStringList.class }));
        FSender.setOnProgress(new TSBProgressEvent(this, "senderProgressHandler", new Class[] { TObject.class, long.class, long.class, TSBBoolean.class }));
        FSender.setOnReceivingHeaders(new TSBHTTPHeadersEvent(this, "senderReceivingHeadersHandler", new Class[] { TObject.class, TElStringList.class }));
        FSender.setOnRedirection(new TSBHTTPRedirectionEvent(this, "senderRedirectionHandler", new Class[] { TObject.class, String.class, TSBString.class, TSBBoolean.class }));
        FSender.setOnRenegotiationRequest(new TSBRenegotiationRequestEvent(this, "senderRenegotiationRequestHandler", new Class[] { TObject.class, TSBBoolean.class }));
        FSender.setOnDNSKeyNeeded(new TSBDNSKeyNeededEvent(this, "senderDNSKeyNeededHandler", new Class[] { TObject.class, String.class, short.class, byte.class, TElDNSPublicKeyRecord[].class, TSBBoolean.class }));
        FSender.setOnDNSKeyValidate(new TSBDNSKeyValidateEvent(this, "senderDNSKeyValidateHandler", new Class[] { TObject.class, TElDNSPublicKeyRecord.class, TSBBoolean.class }));
        FSender.setOnDNSResolve(new TSBDNSResolveEvent(this, "senderDNSResolveHandler", new Class[] { TObject.class, String.class, TElDNSResourceRecordSet.class, int.class, byte.class }));
        FHTTP = new TElAS2HTTPOptions(FSender);
        FProxy = new TElAS2ProxyOptions(FSender);
        FSocket = new TElAS2SocketOptions(FSender);
        FSocks = new TElAS2SocksOptions(FSender);
        FSSL = new TElAS2SSLOptions(FSender);
        FWebTunnel = new TElAS2WebTunnelOptions(FSender);
    }

    /**
     * Frees the option wrappers before FSender because each one holds the client. Each freeAndNil
     * goes through an array slot, and the field is written back from that slot afterwards.
     */
    @Override
    public void Destroy()
    {
        Object[] os = new Object[1];
        os[0] = FHTTP;
        SBUtils.freeAndNil(os);
        FHTTP = (TElAS2HTTPOptions)os[0];
        os[0] = FProxy;
        SBUtils.freeAndNil(os);
        FProxy = (TElAS2ProxyOptions)os[0];
        os[0] = FSocket;
        SBUtils.freeAndNil(os);
        FSocket = (TElAS2SocketOptions)os[0];
        os[0] = FSocks;
        SBUtils.freeAndNil(os);
        FSocks = (TElAS2SocksOptions)os[0];
        os[0] = FSSL;
        SBUtils.freeAndNil(os);
        FSSL = (TElAS2SSLOptions)os[0];
        os[0] = FWebTunnel;
        SBUtils.freeAndNil(os);
        FWebTunnel = (TElAS2WebTunnelOptions)os[0];
        os[0] = FSender;
        SBUtils.freeAndNil(os);
        FSender = (TElHTTPSClient)os[0];
        FHeaders = "";
        super.Destroy();
    }

    /**
     * Posts Message to URL and returns the client's post result. FReceipt is set only for the
     * duration of the call and is cleared in the finally block, so no callback after the return
     * writes to the caller's stream, even when post throws.
     */
    public final int send(String URL, TElStream Message, TElStream Receipt)
    {
        int result = 0;
        FReceipt = Receipt;
        try
        {
            TByteArrayConst headerBytes = new TByteArrayConst();
            // The header block is read from Message and converted to a string before posting, and
            // the prepared-headers handler later copies it into the request.
            TByteArrayConst.assign(system.fpc_ansistr_to_unicodestr(SBMIME.getHeaderFromStream(Message))).fpcDeepCopy(headerBytes);
            FHeaders = SBUtils.stringOfBytes(headerBytes);
            result = FSender.post(URL, Message, false);
        }
        finally
        {
            FReceipt = null;
        }
        return result;
    }

    /**
     * File-based form of send. The message file is opened read-only and the receipt file
     * read-write.
     */
    public final int send(String URL, String MessageFile, String ReceiptFile)
    {
        int result = 0;
        TElFileStream MessageStream = null;
        TElFileStream ReceiptStream = null;
        MessageStream = new TElFileStream(MessageFile, "r", false);
        try
        {
            ReceiptStream = new TElFileStream(ReceiptFile, "rw", false);
            // Truncated so that a shorter receipt leaves no bytes of an earlier one in the file.
            ReceiptStream.setLength(0);
            // The nested finally blocks free the receipt stream first, then the message stream. If
            // opening the receipt file throws, the outer block still frees the message stream.
            try
            {
                result = send(URL, MessageStream, ReceiptStream);
            }
            finally
            {
                Object[] os = new Object[1];
                os[0] = ReceiptStream;
                SBUtils.freeAndNil(os);
                ReceiptStream = (TElFileStream)os[0];
            }
        }
        finally
        {
            Object[] os = new Object[1];
            os[0] = MessageStream;
            SBUtils.freeAndNil(os);
            MessageStream = (TElFileStream)os[0];
        }
        return result;
    }

    /**
     * Posts a receipt and returns the client's post result. FReceipt is set to null so the
     * response is not stored anywhere, while OnData and OnReceivingHeaders still fire. The header
     * block of Receipt is loaded into FHeaders exactly as in send.
     */
    public final int sendReceipt(String URL, TElStream Receipt)
    {
        int result = 0;
        FReceipt = null;
        TByteArrayConst headerBytes = new TByteArrayConst();
        TByteArrayConst.assign(system.fpc_ansistr_to_unicodestr(SBMIME.getHeaderFromStream(Receipt))).fpcDeepCopy(headerBytes);
        FHeaders = SBUtils.stringOfBytes(headerBytes);
        result = FSender.post(URL, Receipt, false);
        return result;
    }

    /**
     * Opens the receipt file read-only and frees the stream even if the post throws.
     */
    public final int sendReceipt(String URL, String ReceiptFile)
    {
        int result = 0;
        TElFileStream Stream = null;
        Stream = new TElFileStream(ReceiptFile, "r", false);
        try
        {
            result = sendReceipt(URL, Stream);
        }
        finally
        {
            Object[] os = new Object[1];
            os[0] = Stream;
            SBUtils.freeAndNil(os);
            Stream = (TElFileStream)os[0];
        }
        return result;
    }
    /**
     * Returns the live wrapper, not a copy, so changes made through it configure FSender at once.
     */
    public TElAS2HTTPOptions getHTTP()
    {
        TElAS2HTTPOptions result = null;
        result = FHTTP;
        return result;
    }

    public TElAS2ProxyOptions getProxy()
    {
        TElAS2ProxyOptions result = null;
        result = FProxy;
        return result;
    }

    public TElAS2SocketOptions getSocket()
    {
        TElAS2SocketOptions result = null;
        result = FSocket;
        return result;
    }

    public TElAS2SocksOptions getSocks()
    {
        TElAS2SocksOptions result = null;
        result = FSocks;
        return result;
    }

    public TElAS2SSLOptions getSSL()
    {
        TElAS2SSLOptions result = null;
        result = FSSL;
        return result;
    }

    public TElAS2WebTunnelOptions getWebTunnel()
    {
        TElAS2WebTunnelOptions result = null;
        result = FWebTunnel;
        return result;
    }

    /**
     * Event getters return a deep copy, so changing the returned object does not alter the handler
     * in use.
     */
    public TSBChooseCertificateEvent getOnCertificateChoose()
    {
        TSBChooseCertificateEvent result = new TSBChooseCertificateEvent();
        FOnCertificateChoose.fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies into the existing field object. The relaying handler reads that field at call time,
     * so the new handler takes effect on the next callback. newValue must be non-null.
     */
    public void setOnCertificateChoose(TSBChooseCertificateEvent newValue)
    {
        newValue.fpcDeepCopy(FOnCertificateChoose);
    }

    public TSBCertificateNeededExEvent getOnCertificateNeededEx()
    {
        TSBCertificateNeededExEvent result = new TSBCertificateNeededExEvent();
        FOnCertificateNeededEx.fpcDeepCopy(result);
        return result;
    }

    public void setOnCertificateNeededEx(TSBCertificateNeededExEvent newValue)
    {
        newValue.fpcDeepCopy(FOnCertificateNeededEx);
    }

    public TSBCertificateStatusEvent getOnCertificateStatus()
    {
        TSBCertificateStatusEvent result = new TSBCertificateStatusEvent();
        FOnCertificateStatus.fpcDeepCopy(result);
        return result;
    }

    public void setOnCertificateStatus(TSBCertificateStatusEvent newValue)
    {
        newValue.fpcDeepCopy(FOnCertificateStatus);
    }

    public TSBCertificateValidateEvent getOnCertificateValidate()
    {
        TSBCertificateValidateEvent result = new TSBCertificateValidateEvent();
        FOnCertificateValidate.fpcDeepCopy(result);
        return result;
    }

    public void setOnCertificateValidate(TSBCertificateValidateEvent newValue)
    {
        newValue.fpcDeepCopy(FOnCertificateValidate);
    }

    public TNotifyEvent getOnCiphersNegotiated()
    {
        TNotifyEvent result = new TNotifyEvent();
        FOnCiphersNegotiated.fpcDeepCopy(result);
        return result;
    }

    public void setOnCiphersNegotiated(TNotifyEvent newValue)
    {
        newValue.fpcDeepCopy(FOnCiphersNegotiated);
    }

    public TSBCloseConnectionEvent getOnCloseConnection()
    {
        TSBCloseConnectionEvent result = new TSBCloseConnectionEvent();
        FOnCloseConnection.fpcDeepCopy(result);
        return result;
    }

    public void setOnCloseConnection(TSBCloseConnectionEvent newValue)
    {
        newValue.fpcDeepCopy(FOnCloseConnection);
    }

    public TSBHTTPCookieEvent getOnCookie()
    {
        TSBHTTPCookieEvent result = new TSBHTTPCookieEvent();
        FOnCookie.fpcDeepCopy(result);
        return result;
    }

    public void setOnCookie(TSBHTTPCookieEvent newValue)
    {
        newValue.fpcDeepCopy(FOnCookie);
    }

    /**
     * OnData receives each body chunk after it has been written to the receipt stream, when one is
     * set.
     */
    public TSBDataEvent getOnData()
    {
        TSBDataEvent result = new TSBDataEvent();
        FOnData.fpcDeepCopy(result);
        return result;
    }

    public void setOnData(TSBDataEvent newValue)
    {
        newValue.fpcDeepCopy(FOnData);
    }

    public TNotifyEvent getOnDocumentBegin()
    {
        TNotifyEvent result = new TNotifyEvent();
        FOnDocumentBegin.fpcDeepCopy(result);
        return result;
    }

    public void setOnDocumentBegin(TNotifyEvent newValue)
    {
        newValue.fpcDeepCopy(FOnDocumentBegin);
    }

    public TNotifyEvent getOnDocumentEnd()
    {
        TNotifyEvent result = new TNotifyEvent();
        FOnDocumentEnd.fpcDeepCopy(result);
        return result;
    }

    public void setOnDocumentEnd(TNotifyEvent newValue)
    {
        newValue.fpcDeepCopy(FOnDocumentEnd);
    }

    public TSBErrorEvent getOnError()
    {
        TSBErrorEvent result = new TSBErrorEvent();
        FOnError.fpcDeepCopy(result);
        return result;
    }

    public void setOnError(TSBErrorEvent newValue)
    {
        newValue.fpcDeepCopy(FOnError);
    }

    public TSBExtensionsReceivedEvent getOnExtensionsReceived()
    {
        TSBExtensionsReceivedEvent result = new TSBExtensionsReceivedEvent();
        FOnExtensionsReceived.fpcDeepCopy(result);
        return result;
    }

    public void setOnExtensionsReceived(TSBExtensionsReceivedEvent newValue)
    {
        newValue.fpcDeepCopy(FOnExtensionsReceived);
    }

    public TSBExtensionsPreparedEvent getOnExtensionsPrepared()
    {
        TSBExtensionsPreparedEvent result = new TSBExtensionsPreparedEvent();
        FOnExtensionsPrepared.fpcDeepCopy(result);
        return result;
    }

    public void setOnExtensionsPrepared(TSBExtensionsPreparedEvent newValue)
    {
        newValue.fpcDeepCopy(FOnExtensionsPrepared);
    }

    public TSBClientKeyNeededEvent getOnKeyNeeded()
    {
        TSBClientKeyNeededEvent result = new TSBClientKeyNeededEvent();
        FOnKeyNeeded.fpcDeepCopy(result);
        return result;
    }

    public void setOnKeyNeeded(TSBClientKeyNeededEvent newValue)
    {
        newValue.fpcDeepCopy(FOnKeyNeeded);
    }

    /**
     * OnPreparedHeaders runs after the message header lines have been appended to the request
     * headers.
     */
    public TSBHTTPHeadersEvent getOnPreparedHeaders()
    {
        TSBHTTPHeadersEvent result = new TSBHTTPHeadersEvent();
        FOnPreparedHeaders.fpcDeepCopy(result);
        return result;
    }

    public void setOnPreparedHeaders(TSBHTTPHeadersEvent newValue)
    {
        newValue.fpcDeepCopy(FOnPreparedHeaders);
    }

    public TSBProgressEvent getOnProgress()
    {
        TSBProgressEvent result = new TSBProgressEvent();
        FOnProgress.fpcDeepCopy(result);
        return result;
    }

    public void setOnProgress(TSBProgressEvent newValue)
    {
        newValue.fpcDeepCopy(FOnProgress);
    }

    /**
     * OnReceivingHeaders receives the full header list, including the first line that the receipt
     * copy leaves out.
     */
    public TSBHTTPHeadersEvent getOnReceivingHeaders()
    {
        TSBHTTPHeadersEvent result = new TSBHTTPHeadersEvent();
        FOnReceivingHeaders.fpcDeepCopy(result);
        return result;
    }

    public void setOnReceivingHeaders(TSBHTTPHeadersEvent newValue)
    {
        newValue.fpcDeepCopy(FOnReceivingHeaders);
    }

    public TSBHTTPRedirectionEvent getOnRedirection()
    {
        TSBHTTPRedirectionEvent result = new TSBHTTPRedirectionEvent();
        FOnRedirection.fpcDeepCopy(result);
        return result;
    }

    public void setOnRedirection(TSBHTTPRedirectionEvent newValue)
    {
        newValue.fpcDeepCopy(FOnRedirection);
    }

    public TSBRenegotiationRequestEvent getOnRenegotiationRequest()
    {
        TSBRenegotiationRequestEvent result = new TSBRenegotiationRequestEvent();
        FOnRenegotiationRequest.fpcDeepCopy(result);
        return result;
    }

    public void setOnRenegotiationRequest(TSBRenegotiationRequestEvent newValue)
    {
        newValue.fpcDeepCopy(FOnRenegotiationRequest);
    }

    /**
     * Reads FOnDNSKeyNeeded by deep copy, like the other event getters.
     */
    public TSBDNSKeyNeededEvent getOnDNSKeyNeded()
    {
        TSBDNSKeyNeededEvent result = new TSBDNSKeyNeededEvent();
        FOnDNSKeyNeeded.fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies newValue into FOnDNSKeyNeeded.
     */
    public void setOnDNSKeyNeded(TSBDNSKeyNeededEvent newValue)
    {
        newValue.fpcDeepCopy(FOnDNSKeyNeeded);
    }

    public TSBDNSKeyValidateEvent getOnDNSKeyValidate()
    {
        TSBDNSKeyValidateEvent result = new TSBDNSKeyValidateEvent();
        FOnDNSKeyValidate.fpcDeepCopy(result);
        return result;
    }

    /**
     * Assigning this event is what keeps senderDNSKeyValidateHandler from throwing when the client
     * asks for a key to be validated.
     */
    public void setOnDNSKeyValidate(TSBDNSKeyValidateEvent newValue)
    {
        newValue.fpcDeepCopy(FOnDNSKeyValidate);
    }

    public TSBDNSResolveEvent getOnDNSResolve()
    {
        TSBDNSResolveEvent result = new TSBDNSResolveEvent();
        FOnDNSResolve.fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies newValue into FOnDNSResolve, which receives each host name, its record set, the
     * result code and the security status byte.
     */
    public void setOnDNSResolve(TSBDNSResolveEvent newValue)
    {
        newValue.fpcDeepCopy(FOnDNSResolve);
    }

}
