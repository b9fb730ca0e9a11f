package ObnoRix.Cloud;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBObject;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import org.freepascal.rtl.system;

public class TElAWSS3DataStorage extends TElCustomDataStorage {
    protected TSBAWSProtocol FProtocol;
    protected TSBAWSAuthType FAuthType;
    protected String FKeyID;
    protected String FAccessKey;
    protected boolean FUseSSL;
    protected TElMemoryStream FOutputStream;
    protected TElHTTPSClient FHTTPClient;
    protected TElStringList FAWSHeaders;
    protected boolean FUseCRCCheck;
    protected boolean FUseDelayedPut;
    protected boolean FUseURLEncoding;
    protected boolean FUseVersion4Signatures;
    protected int FVersion4SignatureHashAlgorithm;
    protected byte[] FLastV4SigHash;
    protected String FSecMetadataID;
    protected int FOptions;
    protected long FMultipartUploadPartSize;
    protected long FMultipartUploadThreshold;
    protected TSBDataStorageProgressFunc FProxyCurrProgressFunc;
    protected int FRetryCount;
    protected TSBAWSS3BucketAccessType FBucketAccessType;
    protected TSBAWSS3BeforeRequestSigningEvent FOnBeforeRequestSigning;
    protected String FBaseURL;
    protected String FRegionID;
    protected TSBAWSS3Region FRegion;

    /**
     * Always throws. The reason phrase comes from the client. The S3 code is read from Error/Code
     * in the XML response body; with an empty body or no such element it stays empty.
     */
    protected final void raiseServerError(int Code) {
        String ErrStr = "";
        TElXMLDOMDocument XML = null;
        TElXMLDOMNode N = null;
        ErrStr = SBStrUtils.EmptyString;
        if (SBStreams.streamSize(FHTTPClient.getOutputStream()) != 0) {
            XML = new TElXMLDOMDocument();
            try {
                XML.loadFromStream(FHTTPClient.getOutputStream());
                N = ((TElXMLDOMNode) XML).findNode("Error");
                if (N != null) {
                    N = N.findNode("Code");
                    if (N != null) {
                        ErrStr = ((TElXMLDOMElement) N).getTextContent();
                    }
                }

            } finally {
                {
                    // The reference is passed through a one-element array and read back, so
                    // whatever freeAndNil leaves in the slot becomes the variable's value. The
                    // same pattern frees the other owned objects in this class.
                    Object[] _os = {XML};
                    SBUtils.freeAndNil(_os);
                    XML = (TElXMLDOMDocument)_os[0];
                }
            }

        }
        throw new EElAWSS3DataStorageError(129029, SBStrUtils.format("HTTP request " + "failed with code %d, message is %s %s", new Object[] {Code, FHTTPClient.getServerReasonPhrase(), ErrStr}));
    }

    /**
     * Defaults: REST protocol, access-key auth, SSL on, URL encoding on, delayed PUT on, CRC check
     * off, V4 signatures off, HEAD requests on, no retries, auto bucket access.
     */
    public TElAWSS3DataStorage() {
        FProxyCurrProgressFunc = new TSBDataStorageProgressFunc();
        FOnBeforeRequestSigning = new TSBAWSS3BeforeRequestSigningEvent();
        FProtocol = TSBAWSProtocol.awspREST;
        super.FSecurityHandler = null;
        FAuthType = TSBAWSAuthType.awsaAccessKey;
        FKeyID = "";
        FAccessKey = "";
        FUseSSL = true;
        FOutputStream = new TElMemoryStream();
        FAWSHeaders = new TElStringList();
        FUseCRCCheck = false;
        FUseDelayedPut = true;
        FUseURLEncoding = true;
        FUseVersion4Signatures = false;
        FVersion4SignatureHashAlgorithm = 28932;
        FLastV4SigHash = new byte[0];
        FSecMetadataID = "eldosdefsecinfo";
        FOptions = SBAWSDataStorage.awsoptUseHeadRequests;
        // 5 * 1024 * 1024 = 5,242,880 bytes per part.
        FMultipartUploadPartSize = 5 * 1024 * 1024L;
        // The long suffix on the first factor keeps the product from overflowing int: 5 * 1024^3 =
        // 5,368,709,120 is above Integer.MAX_VALUE, so the threshold is 5,368,709,119 bytes.
        FMultipartUploadThreshold = 5L * 1024 * 1024 * 1024 - 1L;
        FRetryCount = 0;
        FBucketAccessType = TSBAWSS3BucketAccessType.awsbatAuto;
        FBaseURL = "s3.amazonaws.com";
        FRegionID = "us-east-1";
        FRegion = TSBAWSS3Region.awsrDefault;
    }

    @Override
    public void Destroy() {
        {
            // The stream and header list this instance created are released before the base class
            // is destroyed.
            Object[] _os = {FOutputStream};
            SBUtils.freeAndNil(_os);
            FOutputStream = (TElMemoryStream)_os[0];
        }

        {
            Object[] _os = {FAWSHeaders};
            SBUtils.freeAndNil(_os);
            FAWSHeaders = (TElStringList)_os[0];
        }

        super.Destroy();
    }

    public final TElAWSS3DataStorageObject acquireObject(String BucketName, String Key) {
        TElAWSS3DataStorageObject Result = null;
        Result = acquireObject(BucketName, Key, null);
        return Result;
    }

    public final TElAWSS3DataStorageObject acquireObject(String BucketName, String Key, TElStringList Headers) {
        TElAWSS3DataStorageObject Result = null;
        TElAWSS3BaseParams P = null;
        P = new TElAWSS3BaseParams(BucketName, Key, Headers);
        try {
            // P is freed in the finally block whether or not dsAcquireObject throws; only the
            // returned object outlives this call.
            Result = (TElAWSS3DataStorageObject)dsAcquireObject(P);

        } finally {
            {
                Object[] _os = {P};
                SBUtils.freeAndNil(_os);
                P = (TElAWSS3BaseParams)_os[0];
            }
        }

        return Result;
    }

    public final TElAWSS3DataStorageObject acquireObject(TElAWSS3DataStorageBucket Bucket, String Key) {
        TElAWSS3DataStorageObject Result = null;
        Result = acquireObject(Bucket.getName(), Key, null);
        return Result;
    }

    public final void list(String BucketName, TElDataStorageObjectList Objects) {
        list(BucketName, Objects, null);
    }

    public final void list(String BucketName, TElDataStorageObjectList Objects, TElStringList Headers) {
        TElAWSS3ObjectListParams Pars = null;
        // -1 as MaxCount is the same value listNext passes by default.
        Pars = new TElAWSS3ObjectListParams(BucketName, "", "", "", -1, null, Headers);
        try {
            dsList(Pars, Objects);

        } finally {
            {
                Object[] _os = {Pars};
                SBUtils.freeAndNil(_os);
                Pars = (TElAWSS3ObjectListParams)_os[0];
            }
        }

    }

    public final void list(TElAWSS3DataStorageBucket Bucket, TElDataStorageObjectList Objects) {
        list(Bucket.getName(), Objects);
    }

    public final void list(String BucketName, TElDataStorageObjectList Objects, String Prefix, String Delimiter, int MaxCount, TElStringList Prefixes, TElStringList Headers) {
        TElAWSS3ObjectListParams Pars = null;
        Pars = new TElAWSS3ObjectListParams(BucketName, "", Prefix, Delimiter, MaxCount, Prefixes, Headers);
        try {
            dsList(Pars, Objects);

        } finally {
            {
                Object[] _os = {Pars};
                SBUtils.freeAndNil(_os);
                Pars = (TElAWSS3ObjectListParams)_os[0];
            }
        }

    }

    public final String[] list(String BucketName) {
        String[] Result = new String[0];
        Result = list(BucketName, (TElStringList) null);
        return Result;
    }

    public final String[] list(TElAWSS3DataStorageBucket Bucket) {
        String[] Result = new String[0];
        Result = list(Bucket.getName(), (TElStringList) null);
        return Result;
    }

    /**
     * Names are copied out before the object list is freed, so the returned array holds only
     * strings.
     */
    public final String[] list(String BucketName, TElStringList Headers) {
        String[] Result = new String[0];
        int I = 0;
        TElDataStorageObjectList Objects = null;
        Objects = new TElDataStorageObjectList();
        try {
            list(BucketName, Objects, Headers);
            Result = new String[Objects.getCount()];
            for (I = 0; I <= Objects.getCount() - 1; I++) {
                Result[I] = Objects.getObject(I).getName();
            }
        } finally {
            {
                Object[] _os = {Objects};
                SBUtils.freeAndNil(_os);
                Objects = (TElDataStorageObjectList)_os[0];
            }
        }

        return Result;
    }

    public final String[] list(String BucketName, String Prefix, int MaxCount) {
        String[] Result = new String[0];
        int I = 0;
        TElDataStorageObjectList Objects = null;
        Objects = new TElDataStorageObjectList();
        try {
            list(BucketName, Objects, Prefix, "", MaxCount, null, null);
            Result = new String[Objects.getCount()];
            for (I = 0; I <= Objects.getCount() - 1; I++) {
                Result[I] = Objects.getObject(I).getName();
            }
        } finally {
            {
                Object[] _os = {Objects};
                SBUtils.freeAndNil(_os);
                Objects = (TElDataStorageObjectList)_os[0];
            }
        }

        return Result;
    }

    public final TElAWSS3DataStorageListState listInit(String BucketName) {
        TElAWSS3DataStorageListState Result = null;
        Result = new TElAWSS3DataStorageListState(BucketName, "", "", null, null);
        return Result;
    }

    public final TElAWSS3DataStorageListState listInit(String BucketName, String Prefix, String Delimiter, TElStringList Prefixes, TElStringList Headers) {
        TElAWSS3DataStorageListState Result = null;
        Result = new TElAWSS3DataStorageListState(BucketName, Prefix, Delimiter, Prefixes, Headers);
        return Result;
    }

    /**
     * Each call fetches one page and moves the state forward; a new state from listInit starts
     * from the beginning.
     */
    public final void listNext(TElAWSS3DataStorageListState State, TElDataStorageObjectList Objects) {
        listNext(State, Objects, -1);
    }

    public final void listNext(TElAWSS3DataStorageListState State, TElDataStorageObjectList Objects, int MaxCount) {
        TElAWSS3ObjectListParams Pars = null;
        // A completed state is rejected with error 129031 rather than returning an empty page.
        if (!State.completed()) {
            Pars = new TElAWSS3ObjectListParams(State.FBucketName, "", State.FPrefix, State.FDelimiter, MaxCount, State.FPrefixes, State.FHeaders, State.FLastMarker);
            try {
                dsList(Pars, Objects);
                // The marker and executed flag are set only after dsList returns, so if dsList
                // throws the state keeps its old position and the page can be requested again.
                State.FLastMarker = Pars.FLastMarker;
                State.FExecuted = true;

            } finally {
                {
                    Object[] _os = {Pars};
                    SBUtils.freeAndNil(_os);
                    Pars = (TElAWSS3ObjectListParams)_os[0];
                }
            }

        } else {
            throw new EElAWSS3DataStorageError(129031, "Listing has been completed by previous calls");
        }
    }

    public final String[] listNext(TElAWSS3DataStorageListState State) {
        String[] Result = new String[0];
        Result = listNext(State, -1);
        return Result;
    }

    public final String[] listNext(TElAWSS3DataStorageListState State, int MaxCount) {
        String[] Result = new String[0];
        int I = 0;
        TElDataStorageObjectList Lst = null;
        Lst = new TElDataStorageObjectList();
        try {
            listNext(State, Lst, MaxCount);
            Result = new String[Lst.getCount()];
            for (I = 0; I <= Result.length - 1; I++) {
                Result[I] = Lst.getObject(I).getName();
            }

        } finally {
            {
                Object[] _os = {Lst};
                SBUtils.freeAndNil(_os);
                Lst = (TElDataStorageObjectList)_os[0];
            }
        }

        return Result;
    }

    /**
     * Frees the listing state. The caller's own variable still points at it, because Java passes
     * the reference by value.
     */
    public final void listFinal(TSBObject State) {
        {
            Object[] _os = {State};
            SBUtils.freeAndNil(_os);
            State = (TSBObject)_os[0];
        }

    }

    public final TElAWSS3DataStorageObject createObject(String BucketName, String ObjName) {
        TElAWSS3DataStorageObject Result = null;
        Result = createObject(BucketName, ObjName, "", "", null, null, null);
        return Result;
    }

    public final TElAWSS3DataStorageObject createObject(TElAWSS3DataStorageBucket Bucket, String ObjName) {
        TElAWSS3DataStorageObject Result = null;
        Result = createObject(Bucket.getName(), ObjName, "", "", null, null, null);
        return Result;
    }

    public final TElAWSS3DataStorageObject createObject(String BucketName, String ObjName, TElCustomDataStorageSecurityHandler Handler) {
        TElAWSS3DataStorageObject Result = null;
        Result = createObject(BucketName, ObjName, "", "", null, null, Handler);
        return Result;
    }

    public final TElAWSS3DataStorageObject createObject(TElAWSS3DataStorageBucket Bucket, String ObjName, TElCustomDataStorageSecurityHandler Handler) {
        TElAWSS3DataStorageObject Result = null;
        Result = createObject(Bucket.getName(), ObjName, "", "", null, null, Handler);
        return Result;
    }

    public final TElAWSS3DataStorageObject createObject(String BucketName, String ObjName, String ContentType, String ContentDisposition, TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler) {
        TElAWSS3DataStorageObject Result = null;
        Result = createObject(BucketName, ObjName, ContentType, ContentDisposition, "", Metadata, Headers, Handler);
        return Result;
    }

    public final TElAWSS3DataStorageObject createObject(String BucketName, String ObjName, String ContentType, String ContentDisposition, String StorageClass, TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler) {
        TElAWSS3DataStorageObject Result = null;
        Result = createObject(BucketName, ObjName, ContentType, ContentDisposition, "", StorageClass, Metadata, Headers, Handler);
        return Result;
    }

    /**
     * With overwrite off, an existing object raises error 129032. That check costs an extra
     * existence request; with overwrite on, the check is skipped and any existing content is
     * replaced.
     */
    public final TElAWSS3DataStorageObject createObject(String BucketName, String ObjName, String ContentType, String ContentDisposition, String ContentEncoding, String StorageClass, TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler) {
        TElAWSS3DataStorageObject Result = null;
        TElMemoryStream EmptyStrm = null;
        if (!super.FOverwrite && objectExists(BucketName, ObjName)) {
            throw new EElAWSS3DataStorageError(129032, "Object already exists");
        }
        EmptyStrm = new TElMemoryStream();
        try {
            // The object is created by writing an empty stream, then fetched again so the result
            // reflects what the server stored.
            writeObject(BucketName, ObjName, EmptyStrm, ContentType, ContentDisposition, ContentEncoding, StorageClass, Metadata, Headers, Handler);
            Result = acquireObject(BucketName, ObjName);

        } finally {
            {
                Object[] _os = {EmptyStrm};
                SBUtils.freeAndNil(_os);
                EmptyStrm = (TElMemoryStream)_os[0];
            }
        }

        return Result;
    }

    public final void deleteObject(String BucketName, String Key) {
        deleteObject(BucketName, Key, null);
    }

    /**
     * The object is released only after the delete succeeds. If deleteObject throws, Obj stays
     * registered, and setting Obj to null affects only this local copy.
     */
    public final void deleteObject(TElAWSS3DataStorageObject Obj) {
        TElCustomDataStorageObject O = null;
        deleteObject(Obj.getBucketName(), Obj.getKey(), null);
        O = Obj;
        ((TElCustomDataStorage)this).releaseObject(O);
        Obj = null;
    }

    public final void deleteObject(String BucketName, String Key, TElStringList Headers) {
        TElCustomDataStorageObject O = null;
        TElAWSS3BaseParams Pars = null;
        Pars = new TElAWSS3BaseParams(BucketName, Key, Headers);
        try {
            O = null;
            // dsDeleteObject takes the object through a one-element array used as an in/out slot;
            // the slot starts as null because only the key is known here.
            TElCustomDataStorageObject[] objects = new TElCustomDataStorageObject[1];
            objects[0] = O;
            dsDeleteObject(objects, Pars);
            O = objects[0];

        } finally {
            {
                Object[] _os = {Pars};
                SBUtils.freeAndNil(_os);
                Pars = (TElAWSS3BaseParams)_os[0];
            }
        }

    }

    public final boolean objectExists(String BucketName, String Key) {
        boolean Result = false;
        Result = objectExists(BucketName, Key, null);
        return Result;
    }

    public final boolean objectExists(TElAWSS3DataStorageObject Obj) {
        boolean Result = false;
        Result = objectExists(Obj.getBucketName(), Obj.getKey(), null);
        return Result;
    }

    public final boolean objectExists(String BucketName, String Key, TElStringList Headers) {
        boolean Result = false;
        String Prefix = "";
        String FmtKey = "";
        int Code = 0;
        String S = "";
        TElStringList AllHeaders = null;
        Result = false;
        // The same encoded key is used for signing and for the URL, because the signed path must
        // match the requested one.
        FmtKey = encodeKey(Key);
        // The caller's headers are copied so that adding the Range header never changes the
        // caller's list.
        AllHeaders = new TElStringList();
        try {
            if (Headers != null) {
                for (int I = 0; I <= Headers.getCount() - 1; I++) {
                    AllHeaders.add(Headers.getString(I));
                }
            }
            // Must test the same option as the check below, so the request that was prepared and
            // signed is the one sent: a ranged GET when HEAD requests are off, a HEAD otherwise.
            if ((this.getOptions() & SBAWSDataStorage.awsoptUseHeadRequests) != SBAWSDataStorage.awsoptUseHeadRequests) {
                // Without HEAD requests, probe with a one-byte ranged GET
                S = "bytes=0-0";
                String[] ss = new String[1];
                system.fpc_initialize_array_unicodestring(ss, 0);
                ss[0] = SBStrUtils.EmptyString;
                // Builds the header line "Range: bytes=0-0".
                system.fpc_unicodestr_concat(ss, "Range: ", S);
                AllHeaders.add(ss[0]);
                // The empty-data hash is used because this request carries no body.
                prepareHTTPRequest("GET", BucketName, FmtKey, "", "", "", getEmptyDataV4SigHash(), AllHeaders, FUseVersion4Signatures, null);
            } else {
                prepareHTTPRequest("HEAD", BucketName, FmtKey, "", "", "", getEmptyDataV4SigHash(), AllHeaders, FUseVersion4Signatures, null);
            }

        } finally {
            {
                // AllHeaders is freed once prepareHTTPRequest returns, before get or head runs.
                Object[] _os = {AllHeaders};
                SBUtils.freeAndNil(_os);
                AllHeaders = (TElStringList)_os[0];
            }
        }

        Prefix = getHTTPPrefix();
        try {
            if ((this.getOptions() & SBAWSDataStorage.awsoptUseHeadRequests) != SBAWSDataStorage.awsoptUseHeadRequests) {
                Code = FHTTPClient.get(composeResourceURL(Prefix, BucketName, FmtKey, ""));
            } else {
                Code = FHTTPClient.head(composeResourceURL(Prefix, BucketName, FmtKey, ""));
            }

        } finally {
            // Runs even when the request throws, so each prepareHTTPRequest is paired with a
            // finalizeHTTPRequest.
            finalizeHTTPRequest();
        }

        switch (Code) {
            case 200:
            case 206:
            // 206 answers the one-byte range and 416 means the range can't be served, which
            // happens when the object exists but is empty. Both count as present; only 404 counts
            // as absent.
            case 416: {
                Result = true;
                break;
            }
            case 404: {
                Result = false;
                break;
            }
            // Any other status, such as 403, raises instead of returning false, so a permissions
            // error is not reported as a missing object.
            default: {
                raiseServerError(Code);
                break;
            }
        }
        return Result;
    }

    public final void refreshObject(TElAWSS3DataStorageObject Obj) {
        refreshObject(Obj, (TElStringList) null);
    }

}
