package ObnoRix.DAVServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.EElVCardCalError;
import ObnoRix.DAVCommon.TElDirInfoPropertiesList;
import ObnoRix.DAVCommon.TElVCalendar;
import ObnoRix.DAVCommon.TElVCard;
import ObnoRix.DAVCommon.TElWebDAVLock;
import ObnoRix.HTTPServer.TElHTTPServerResponseParams;
import org.freepascal.rtl.TObject;

// PUT request handling: checks the body as vCard or calendar data, verifies UID uniqueness,
// writes the body to the file, stores the ETag property and adds the ETag header.
public class TElWebDAVServer extends TSBBaseObject {
    protected TElCustomFileSystemAdapter FFSAdapter;
    protected TElWebDAVCustomLockList FGlobalLockList;
    protected TElHTTPServerResponseParams FCurrentResponse;
    protected TElWebDAVLock FCurrentLock;
    protected TObject FCurrentFile;
    protected TElHashFunction FCurrentHash;
    protected boolean FSkipData;
    protected TSBString FPutURL;
    protected TSBBoolean FPutVCard;
    protected TSBBoolean FPutCal;
    protected TElMemoryStream FData;
    protected String FRespXML;
    protected TSBWebDAVTransferFinishedEvent FOnTransferFinished;
    protected TElWebDAVPrincipal FPrincipal;

    protected final void processPutReq() {
        $SBWebDAVServer$$_fpc_nestedvars$1163 frame = new $SBWebDAVServer$$_fpc_nestedvars$1163();
        frame.$self = this;
        // The status is set to 201 first. Every failure below replaces it, so the check further
        // down that it is still 201 decides whether the ETag is stored.
        frame.$self.doStatusCode(201);
        if (!FSkipData) {
            byte[] Hash = new byte[0];
            String HS = "";
            TElWebDAVProperty Prop = null;
            if (TSBBoolean.assign(FPutVCard)) {
                int maxSize = getCardDAVOptions().getMaxResourceSize();
                // A limit of 0 or less means no limit. With a limit of 1000, a 1001-byte body is
                // rejected and a 1000-byte body passes.
                if ((maxSize > 0) && (maxSize < FData.getLength())) {
                    FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><C:max-resource-size/></D:error>";
                    doStatusCode(423);
                    return;
                }
                FData.setPosition(0L);
                // updateStream reads to the end of the stream, so the position is reset before and
                // after it for the parser.
                FCurrentHash.updateStream(FData, 0L);
                FData.setPosition(0L);
                TElVCard VCard = null;
                try {
                    VCard = new TElVCard();
                    try {
                        VCard.loadFromStream(FData);
                    } catch (EElVCardCalError e) {
                        // Error code 1 is reported as supported-address-data; every other parse
                        // error is reported as valid-address-data.
                        if (e.getErrorCode() != 1) {
                            FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><C:valid-address-data/></D:error>";
                        } else {
                            FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><C:supported-address-data/></D:error>";
                        }
                        doStatusCode(423);
                        return;
                    }

                    TElDirInfoPropertiesList PropList = VCard.getProperty("UID");
                    // The uniqueness check runs only when the card has a UID property and a
                    // handler is assigned.
                    if ((PropList != null) && (getCardDAVOptions().getOnCheckUIDUniqueness().method.code != null)) {
                        TSBBoolean Unique = new TSBBoolean();
                        // Unique starts false, so a handler that leaves it untouched causes the
                        // upload to be rejected.
                        TSBBoolean.assign(false).fpcDeepCopy(Unique);
                        getCardDAVOptions().getOnCheckUIDUniqueness().invoke(this, TSBString.assign(FPutURL), FPrincipal, PropList, Unique);
                        if (TSBBoolean.not(Unique)) {
                            FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><C:no-uid-conflict/></D:error>";
                            doStatusCode(423);
                            return;
                        }
                    }
                    // The parser consumed the stream, so it is rewound before copying to the file.
                    FData.setPosition(0L);
                    $processPutReq$3378$writeDataToFile(frame, FData);
                } finally {
                    // This runs on the early returns too, so the parsed object is freed on every
                    // path out of the try.
                    Object[] disposeRef = new Object[1];
                    disposeRef[0] = VCard;
                    SBUtils.freeAndNil(disposeRef);
                    VCard = (TElVCard) disposeRef[0];
                }
            } else if (TSBBoolean.assign(FPutCal)) {
                int maxSize = getCalDAVOptions().getMaxResourceSize();
                if ((maxSize > 0) && (maxSize < FData.getLength())) {
                    FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><C:max-resource-size/></D:error>";
                    doStatusCode(423);
                    return;
                }
                FData.setPosition(0L);
                FCurrentHash.updateStream(FData, 0L);
                FData.setPosition(0L);
                TElVCalendar Cal = null;
                try {
                    Cal = new TElVCalendar();
                    try {
                        Cal.loadFromStream(FData);
                    } catch (EElVCardCalError e) {
                        // Error code 1 is reported as supported-address-data; every other parse
                        // error is reported as valid-address-data.
                        if (e.getErrorCode() != 1) {
                            FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><C:valid-address-data/></D:error>";
                        } else {
                            FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><C:supported-address-data/></D:error>";
                        }
                        doStatusCode(423);
                        return;
                    }

                    TElDirInfoPropertiesList PropList = Cal.getProperty("UID");
                    // The uniqueness check runs only when the calendar has a UID property and a
                    // handler is assigned.
                    if ((PropList != null) && (getCalDAVOptions().getOnCheckUIDUniqueness().method.code != null)) {
                        TSBBoolean Unique = new TSBBoolean();
                        // Unique starts false, so a handler that leaves it untouched causes the
                        // upload to be rejected.
                        TSBBoolean.assign(false).fpcDeepCopy(Unique);
                        getCalDAVOptions().getOnCheckUIDUniqueness().invoke(this, TSBString.assign(FPutURL), FPrincipal, PropList, Unique);
                        if (TSBBoolean.not(Unique)) {
                            FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><C:no-uid-conflict/></D:error>";
                            doStatusCode(423);
                            return;
                        }
                    }
                    FData.setPosition(0L);
                    $processPutReq$3378$writeDataToFile(frame, FData);
                } finally {
                    Object[] disposeRef1 = new Object[1];
                    disposeRef1[0] = Cal;
                    SBUtils.freeAndNil(disposeRef1);
                    Cal = (TElVCalendar) disposeRef1[0];
                }
            }

            // The status is still 201 only if validation and every file write succeeded.
            if (FCurrentResponse.getStatusCode() == 201) {
                Hash = FCurrentHash.finish();
                Prop = getProperty("DAV:", "getetag");
                HS = SBUtils.binaryToString(Hash);
                Prop.write(TSBString.assign(FPutURL), HS);
                if (FOnTransferFinished.method.code != null) {
                    FOnTransferFinished.invoke(this);
                }
                // The ETag header value is the hash string wrapped in double quotes.
                FCurrentResponse.getCustomHeaders().add("ETag: \"" + HS + "\"");
                String[] hsRef = new String[] {HS};
                SBUtils.releaseString(hsRef);
                HS = hsRef[0];
                byte[][] hashRef = new byte[][] {Hash};
                SBUtils.releaseArray(hashRef);
                Hash = hashRef[0];
            }
        }

        // The file is closed before the lock's use is ended.
        if (FCurrentFile != null) {
            FFSAdapter.fileClose(FCurrentFile);
            FCurrentFile = null;
        }
        if ((FGlobalLockList != null) && (FCurrentLock != null)) {

            FGlobalLockList.enter(false);
            try {

                // endUse runs inside the list's enter/done pair, and done is in finally so it runs
                // even if endUse throws.
                FCurrentLock.endUse();
            } finally {
                FGlobalLockList.done();
            }
        }
    }

    // Copies the stream into the current file in chunks and feeds each chunk to the ETag hash.
    public static final void $processPutReq$3378$writeDataToFile(final $SBWebDAVServer$$_fpc_nestedvars$1163 frame, TElStream Strm) {
        TSBInteger ErrCode = new TSBInteger();
        byte[] Buf = new byte[0];
        int R = 0;
        int Res = 0;
        // 10240-byte chunks: a 25000-byte body is written as 10240, 10240 and 4520 bytes.
        Buf = new byte[10 * 1024];
        do {
            R = Strm.read(Buf, 0, Buf != null ? Buf.length : 0);
            if (R > 0) {
                Res = frame.$self.FFSAdapter.fileWrite(frame.$self.FCurrentFile, Buf, 0, R, ErrCode);
                // This specific error code gives 507 with a quota body; the copy stops and later
                // chunks are not written.
                if (TSBInteger.equal(ErrCode, 103456)) {
                    frame.$self.doStatusCode(507);
                    frame.$self.FRespXML = "<?xml version=\"1.0\"><error xmlns=\"DAV:\"><quota-not-exceeded/></error>";
                    return;
                }
                // Any other nonzero error, or fewer bytes written than read, gives 500.
                if ((TSBInteger.not_equal(ErrCode, 0)) || (R != Res)) {
                    frame.$self.doStatusCode(500);
                    return;
                }
                // A chunk is hashed only after it has been written in full.
                frame.$self.FCurrentHash.update(Buf, 0, R);
            }
        } while (R > 0);
        byte[][] bufRef = new byte[][] {Buf};
        SBUtils.releaseArray(bufRef);
        Buf = bufRef[0];
    }
}
