package ObnoRix.DAVServer;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElVFSOutputFileHandle;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileSeekOrigin;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPServer.TElHTTPSServer;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.HTTPServer.TElHTTPServerResponseParams;

import java.util.Date;
import org.freepascal.rtl.TObject;

/**
 * Serves GET, HEAD and OPTIONS for the current request. Status and headers are written to
 * FCurrentResponse, and file bodies are streamed through FHTTPSServer in chunks of at most
 * FSendBufferSize bytes.
 */
public class TElWebDAVServer extends TSBBaseObject {
    protected TElCustomFileSystemAdapter FFSAdapter;
    protected TElHTTPSServer FHTTPSServer;
    protected TElWebDAVCustomLockList FGlobalLockList;
    protected boolean FMSCompatible;
    protected TElHTTPServerRequestParams FCurrentRequest;
    protected TElHTTPServerResponseParams FCurrentResponse;
    protected int FSendBufferSize;
    protected TSBWebDAVBeforeDownloadEvent FOnBeforeDownload;
    protected TSBWebDAVTransferFinishedEvent FOnTransferFinished;

    protected final void processGetReq() {
        TSBString Value = new TSBString();
        TSBInteger ErrCode = new TSBInteger();
        TSBString URL = new TSBString();
        TSBBoolean Allow = new TSBBoolean();
        TSBBoolean IsPrincipal = new TSBBoolean();
        TSBInteger Priv = new TSBInteger();
        byte[] Buf = new byte[0];
        TObject Handle = null;
        TElWebDAVProperty Prop = null;
        long Len = 0;
        int Read = 0;
        TElVFSOutputFileHandle Ref = null;
        Date DT = null;
        long ARangeFrom = 0;
        long ARangeTo = 0;
        boolean DoClose = false;
        // DoClose may still be changed by setResponseHeaders below. It is honoured only in the
        // finally block, so a privilege refusal, which returns before the try, never closes the
        // connection here.
        DoClose = SBStrUtils.stringEquals(((TElHTTPCustomRequestParams) (FCurrentRequest)).getConnection(), "CLOSE");
        if (doGetUserPrivileges(FCurrentRequest.getURL(), Priv)) {
            // True when the read bit is missing from Priv. If doGetUserPrivileges returns false,
            // no privilege check applies.
            if (!(!TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpRead), SBWebDAVServer.wdpRead))) {
                reportNeedPrivileges(FCurrentRequest.getURL(), SBWebDAVServer.wdpRead);
                return;

            }

        }

        // Handle stays null until fileOpen succeeds, so the finally block closes only a file that
        // was actually opened.
        Handle = null;
        Ref = new TElVFSOutputFileHandle();
        
        try {
            // Allow starts true, so the download proceeds unless the OnBeforeDownload handler
            // clears it. The handler may also rewrite URL, and every later step uses the rewritten
            // URL.
            TSBBoolean.assign(true).fpcDeepCopy(Allow);
            TSBString.assign(FCurrentRequest.getURL()).fpcDeepCopy(URL);
            if (FOnBeforeDownload.method.code != null)
                FOnBeforeDownload.invoke(this, URL, Allow);

            if (TSBBoolean.not(Allow)) {
                doStatusCode(403);
                sendResponseHeaders(FCurrentRequest, FCurrentResponse);
                return;
            }

            if (!resourceExists(TSBString.assign(URL), IsPrincipal)) {
                doStatusCode(404);
                sendResponseHeaders(FCurrentRequest, FCurrentResponse);
                return;
            }

            // Only resource type ordinal 1 has a body streamed. Any other type gets 204 with no
            // body.
            if (resourceType(TSBString.assign(URL)).fpcOrdinal() != 1) {
                doStatusCode(204);
                sendResponseHeaders(FCurrentRequest, FCurrentResponse);
                return;
            }

            if (!SBUtils.isEmptyDateTime(((TElHTTPCustomRequestParams) (FCurrentRequest)).getIfModifiedSince())) {
                Prop = getProperty("DAV:", "getlastmodified");
                if (Prop == null || !Prop.read(TSBString.assign(URL), Value)) {
                    doStatusCode(500);
                    sendResponseHeaders(FCurrentRequest, FCurrentResponse);
                    return;
                }

                DT = TElHTTPUtils.httpTimeToDateTime(TSBString.assign(Value));
                // 304 is sent only when the stored time is strictly earlier than
                // If-Modified-Since. An equal time still sends the full body.
                if (SBUtils.dateTimeCompare(DT, ((TElHTTPCustomRequestParams) (FCurrentRequest)).getIfModifiedSince()) < 0) {
                    doStatusCode(304);
                    sendResponseHeaders(FCurrentRequest, FCurrentResponse);
                    return;
                }

            }

            Prop = getProperty("DAV:", "getcontenttype");
            if (Prop == null || !Prop.read(TSBString.assign(URL), Value))
                ((TElHTTPParams) (FCurrentResponse)).setContentType("text/plain");
            else
                ((TElHTTPParams) (FCurrentResponse)).setContentType(TSBString.assign(Value));
            Prop = getProperty("DAV:", "getcontentlength");
            if (Prop == null || !Prop.read(TSBString.assign(URL), Value)) {
                doStatusCode(500);
                sendResponseHeaders(FCurrentRequest, FCurrentResponse);
                return;
            }

            // Len comes from the getcontentlength property, not from the opened file.
            Len = SBStrUtils.strToInt64(TSBString.assign(Value));
            if (!SBWebDAVServer.rangePresent(FCurrentRequest))
                doStatusCode(200);
            else {
                ARangeFrom = ((TElHTTPCustomRequestParams) (FCurrentRequest)).getAcceptRanges().getRangeStart(0);
                ARangeTo = ((TElHTTPCustomRequestParams) (FCurrentRequest)).getAcceptRanges().getRangeEnd(0);
                // A bound of -2 is treated as absent. With no end, the range runs to the last
                // byte. With no start, the end value is a suffix length: Len=1000 and end 200 give
                // 800..999.
                if (ARangeFrom != -2) {
                    if (ARangeTo == -2)
                        ARangeTo = Len - 1;
                } else {
                    ARangeFrom = Len - ARangeTo;
                    ARangeTo = Len - 1;
                }

                ((TElHTTPParams) (FCurrentResponse)).setContentRangeStart(ARangeFrom);
                ((TElHTTPParams) (FCurrentResponse)).setContentRangeEnd(ARangeTo);
                ((TElHTTPParams) (FCurrentResponse)).setContentRangeFullSize(-1);
                
                // Check the range for valid values
                if (!SBWebDAVServer.checkRange(FCurrentRequest, Len)) {
                    doStatusCode(416);
                    sendResponseHeaders(FCurrentRequest, FCurrentResponse);
                    return;
                }

                ((TElHTTPParams) (FCurrentResponse)).setContentRangeFullSize(Len);
                // Len now counts only the bytes in the range: 800..999 gives 200.
                Len = ARangeTo - ARangeFrom + 1;
                doStatusCode(206);
            }

            // Any nonzero result from fileOpen is reported as 404. The file is opened deny-write
            // while it is sent.
            if (0 != FFSAdapter.fileOpen(TSBString.assign(URL), 1, TSBFileShareMode.ssmDenyWrite, Ref)) {
                doStatusCode(404);
                sendResponseHeaders(FCurrentRequest, FCurrentResponse);
                return;
            }

            Handle = Ref.Handle;
            if (SBWebDAVServer.rangePresent(FCurrentRequest)) {
                // A failed seek also ends in 416 and clears the full size again.
                if (FFSAdapter.fileSeek(Handle, ARangeFrom, TSBFileSeekOrigin.sfsoBegin) < 0) {
                    ((TElHTTPParams) (FCurrentResponse)).setContentRangeFullSize(-1);
                    doStatusCode(416);
                    sendResponseHeaders(FCurrentRequest, FCurrentResponse);
                    return;
                }

            }

            // setResponseHeaders may change DoClose, so the array is copied back.
            boolean[] DoCloseRef = new boolean[]{DoClose};
            setResponseHeaders(DoCloseRef);
            DoClose = DoCloseRef[0];
            ((TElHTTPParams) (FCurrentResponse)).setContentLength(Len);
            sendResponseHeaders(FCurrentRequest, FCurrentResponse);
            byte[][] BufRef = new byte[][]{Buf};
            // The buffer is capped by the remaining byte count, so a read never takes more than
            // the range holds.
            SBUtils.setLength(BufRef, (int)SBUtils.min(Len, FSendBufferSize));
            Buf = BufRef[0];
            while (true) {
                // After the last range byte is sent, the buffer shrinks to zero length, and the
                // next read asks for no bytes.
                Read = FFSAdapter.fileRead(Handle, Buf, 0, Buf != null ? Buf.length : 0, ErrCode);
                if (TSBInteger.not_equal(ErrCode, 0)) {
                    // Headers are already sent at this point. The finally block still closes the
                    // file and completes the response.
                    doStatusCode(500);
                    return;
                }

                if (Read > 0) {
                    FHTTPSServer.sendResponseData(Buf, 0, Read);
                    Len -= Read;
                    byte[][] NewBufRef = new byte[][]{Buf};
                    SBUtils.setLength(NewBufRef, (int)SBUtils.min(Len, FSendBufferSize));
                    Buf = NewBufRef[0];
                }

                if (Read == 0)
                    break;

            }

            // Runs only after the read loop ends normally, never on an early return.
            if (FOnTransferFinished.method.code != null)
                FOnTransferFinished.invoke(this);

        }finally {
            if (Handle != null)
                FFSAdapter.fileClose(Handle);

            // Every path inside the try ends the response here, including the 403, 404, 304 and
            // 416 replies.
            FHTTPSServer.responseComplete();
            SBUtils.releaseArray(new byte[][]{Buf});
            if (DoClose)
                FHTTPSServer.close(false);

        }

    }

    protected final void processHeadReq() {
        TSBString Value = new TSBString();
        TSBBoolean IsPrincipal = new TSBBoolean();
        TSBInteger Priv = new TSBInteger();
        TElWebDAVProperty Prop = null;
        // Unlike GET, existence is checked before privileges.
        if (!resourceExists(FCurrentRequest.getURL(), IsPrincipal)) {
            doStatusCode(404);
            return;
        }

        if (doGetUserPrivileges(FCurrentRequest.getURL(), Priv)) {
            if (!(!TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpRead), SBWebDAVServer.wdpRead))) {
                reportNeedPrivileges(FCurrentRequest.getURL(), SBWebDAVServer.wdpRead);
                return;

            }

        }

        doStatusCode(200);
        // Ordinal 2 is reported with the directory content type, and no length is set for it.
        if (resourceType(FCurrentRequest.getURL()).fpcOrdinal() != 2) {
            Prop = getProperty("DAV:", "getcontentlength");
            // When the length property cannot be read, no Content-Length is set, and 200 is still
            // returned.
            if (Prop != null && Prop.read(FCurrentRequest.getURL(), Value))
                ((TElHTTPParams) (FCurrentResponse)).setContentLength(SBStrUtils.strToInt64(TSBString.assign(Value)));

            Prop = getProperty("DAV:", "getcontenttype");
            if (Prop == null || !Prop.read(FCurrentRequest.getURL(), Value))
                ((TElHTTPParams) (FCurrentResponse)).setContentType("text/plain");
            else
                ((TElHTTPParams) (FCurrentResponse)).setContentType(TSBString.assign(Value));

        } else
            ((TElHTTPParams) (FCurrentResponse)).setContentType("httpd/unix-directory");
    }

    protected final void processOptionsReq() {
        TSBBoolean IsPrincipal = new TSBBoolean();
        TSBInteger Priv = new TSBInteger();
        String S = "";
        if (!resourceExists(FCurrentRequest.getURL(), IsPrincipal)) {
            doStatusCode(404);
            return;
        }

        if (doGetUserPrivileges(FCurrentRequest.getURL(), Priv)) {
            if (!(!TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpRead), SBWebDAVServer.wdpRead))) {
                reportNeedPrivileges(FCurrentRequest.getURL(), SBWebDAVServer.wdpRead);
                return;

            }

        }

        if (FMSCompatible)
            ((TElHTTPParams) (FCurrentResponse)).getCustomHeaders().add("MS-Author-Via: DAV");

        // REPORT and ACL are listed only when ACL is on and a principal backend is set.
        S = "Allow: OPTIONS,PUT,POST,GET,HEAD,DELETE,PROPFIND,PROPPATCH,COPY,MOVE,LOCK,UNLOCK";
        if (getACLOptions().getUseACL()) {
            if (getACLOptions().getPrincipalBackend() != null)
                S += ",REPORT,ACL";

        }

        if (getCalDAVOptions().getUseCalDAV()) {
            S += ",MKCALENDAR";
        }

        ((TElHTTPParams) (FCurrentResponse)).getCustomHeaders().add(S);
        S = "";
        // Compliance class 2 is advertised only when a global lock list exists.
        if (FGlobalLockList == null)
            S = "DAV: 1,3";
        else
            S = "DAV: 1,2,3";

        if (getACLOptions().getUseACL()) {
            if (getACLOptions().getPrincipalBackend() != null)
                S += ",access-control";

        }

        if (getCalDAVOptions().getUseCalDAV()) {
            S += ",calendar-access";
        }

        // CardDAV adds its own separate DAV header ahead of the combined one.
        if (getCardDAVOptions().getUseCardDAV()) {
            ((TElHTTPParams) (FCurrentResponse)).getCustomHeaders().add("DAV: extended-mkcol");
            S += ",addressbook";
        }

        ((TElHTTPParams) (FCurrentResponse)).getCustomHeaders().add(S);
        S = "";
        doStatusCode(200);
    }

}
