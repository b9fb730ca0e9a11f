package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPClient.TSBHTTPKeepAlivePolicy;
import ObnoRix.HTTPCommon.TElHTTPParams;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElDropboxDataStorage extends TElCustomDataStorage
{
    protected TElMemoryStream FOutputStream;
    protected TElHTTPSClient FHTTPClient;
    protected TSBDropboxBeforeRequestSigningEvent FOnBeforeRequestSigning;
    protected String FAppSecret;

    protected String FAuthTokenSecret;
    protected TSBDropboxMetadataLocation FMetadataLocation;
    protected TSBDropboxSignatureMethod FSignatureMethod;
    protected long FProxyProcessed;
    protected long FProxyTotal;
    protected TSBDataStorageProgressFunc FProxyCurrProgressFunc;
    protected boolean FPickMetadataOnList;

    @Override
    protected void dsList(TObject Data, TElDataStorageObjectList ObjList)
    {
        String Hash = "";
        String Rev = "";
        String Path = "";
        String MDPath = "";
        int FileLimit = 0;
        boolean List = false;
        boolean IncludeDeleted = false;
        TElStream StreamObjects = null;
        TElStream StreamMD = null;
        dsStartOperation(TSBDataStorageOperation.dsoList);
        // Without list params the whole tree from "/" is listed with no file limit, and deleted
        // entries are included.
        if (!(Data instanceof TElDropboxListParams)) 
        {
            FileLimit = -1;
            Hash = "";
            List = true;
            IncludeDeleted = true;
            Rev = "";
            Path = "/";
        }
        else 
        {
            FileLimit = ((TElDropboxListParams)(Data)).getFileLimit();
            Hash = ((TElDropboxListParams)(Data)).getHash();
            List = ((TElDropboxListParams)(Data)).getList();
            IncludeDeleted = ((TElDropboxListParams)(Data)).getIncludeDeleted();
            Rev = ((TElDropboxListParams)(Data)).getRev();
            Path = ((TElDropboxListParams)(Data)).getPath();
        }
        StreamObjects = new TElMemoryStream();
        try {
            listDropboxFolder(Path, FileLimit, Hash, List, IncludeDeleted, Rev, false, StreamObjects);
            // metadata locations with ordinals 1 and 2 keep metadata in a separate folder
            if (!super.FEmbeddedMetadataMode && ((FMetadataLocation.fpcOrdinal() >= 1 && FMetadataLocation.fpcOrdinal() <= 2) && FPickMetadataOnList))
            {
                MDPath = constructMetadataFolder(Path);
                StreamMD = new TElMemoryStream();
                try {
                    // The metadata folder is listed without the caller's limit, hash or rev, but
                    // IncludeDeleted still applies.
                    listDropboxFolder(MDPath, -1, "", true, IncludeDeleted, "", true, StreamMD);
                    processJSONList(StreamObjects, StreamMD, ObjList);
                } finally {
                    Object[] os = new Object[] { StreamMD };
                    SBUtils.freeAndNil(os);
                    StreamMD = (TElStream) os[0];
                }
            }
            else
            {
                processJSONList(StreamObjects, null, ObjList);
            }
        } finally {
            Object[] os = new Object[] { StreamObjects };
            SBUtils.freeAndNil(os);
            StreamObjects = (TElStream) os[0];
        }
        // This is reached only when listing succeeds, because an exception skips the finish call.
        dsFinishOperation(TSBDataStorageOperation.dsoList);
    }

    protected final void prepareHTTPRequest(String Meth, String CanonResourceURL, TElStringList Pars, TElStringList Headers, TElStream OutputStream)
    {
        String SignatureMethod = "";
        String Signature = "";
        int i = 0;
        // The license check runs before any client state is touched.
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltCloud))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

        checkTransport();

        FHTTPClient.setMaxRedirections(3);
        FHTTPClient.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
        FHTTPClient.setKeepAlivePolicy(TSBHTTPKeepAlivePolicy.kapPreferKeepAlive);

        ((TElHTTPParams)(FHTTPClient.getRequestParameters())).setDate(SBUtils.utcNow());
        ((TElHTTPParams)(FHTTPClient.getRequestParameters())).getCustomHeaders().clear();
        if (Headers != null) 
        {
            for (i = 0; i <= (Headers.getCount() - 1); i++)
                ((TElHTTPParams)(FHTTPClient.getRequestParameters())).getCustomHeaders().add(Headers.getString(i));
        }
        if (!FHTTPClient.getUseOAuth2() && (Pars != null))
        {
            // Default OAuth pairs are added before signing so the signature covers them, and the
            // event runs before the signature is computed.
            addDefaultQueryPars(Pars);
            if (FOnBeforeRequestSigning.method.code != null)
                FOnBeforeRequestSigning.invoke(this, FHTTPClient);
            SignatureMethod = getSignatureMethodStr(FSignatureMethod);
            Signature = calculateOauthSignature(SignatureMethod, Meth, CanonResourceURL, Pars);
            Pars.add("oauth_signature_method=" + SignatureMethod);
            SignatureMethod = "";
            // The signature is URL-encoded for every method except POST, compared
            // case-insensitively.
            if (!SBStrUtils.stringEquals(Meth, "POST", true))
                Pars.add("oauth_signature=" + SBEncoding.urlEncode(Signature));
            else
                Pars.add("oauth_signature=" + Signature);
            Signature = "";
        }
        if (OutputStream != null)
            FHTTPClient.setOutputStream(OutputStream);
        else {
            // With no caller stream, the shared FOutputStream is emptied so a response does not
            // append to the previous one.
            SBStreams.streamClear(FOutputStream);
            FHTTPClient.setOutputStream(FOutputStream);
        }
    }

    protected final String generateOauthTimestamp()
    {
        String result = "";
        double Delta = 0;
        double Start = SBUtils.dateTimeToOADate(new Date(70, 0, 1));
        Delta = SBUtils.dateTimeToOADate(new Date()) - Start;
        // OLE dates count days, so the day difference times 86400 gives whole seconds since
        // 1970-01-01; a Delta of 1.5 rounds to 129600. Both dates are built in local time, so the
        // offset cancels.
        long Cnt = system.fpc_round_real(86400 * Delta);
        result = SBStrUtils.intToStr(Cnt);
        return result;
    }

    protected final String generateOauthNonce()
    {
        String result = "";
        int i = 0;
        int token = 0;
        result = "";
        for (i = 0; i <= 3; i++) 
        {
            token = SBRandom.sbRndGenerate(-1);
            // Four random values of 8 hex digits each give a 32-character nonce.
            result = result + SBUtils.intToHex(token, 8);
        }
        return result;
    }

    protected final String calculateOauthSignature(String SigMeth, String HttpMethod, String CanonResourceURL, TElStringList Pars)
    {
        String result = "";
        String paramName = "";
        String paramValue = "";
        String ParString = "";
        String tbs = "";
        int i = 0;
        TObject Param = null;
        ArrayList ParList = new ArrayList();
        try {
            for (i = 0; i <= (Pars.getCount() - 1); i++) 
            {
                String pair = Pars.getString(i);
                String[] nameOut = new String[] { paramName };
                String[] valueOut = new String[] { paramValue };
                SBStrUtils.stringSplitPV(pair, nameOut, valueOut);
                paramName = nameOut[0];
                paramValue = valueOut[0];
                ParList.add(new TElOauthReqParam(paramName, paramValue));
            }
            // oauth_signature_method joins the signed set here because prepareHTTPRequest adds it
            // to Pars only after signing; without this the signature would not cover it.
            ParList.add(new TElOauthReqParam("oauth_signature_method", SigMeth));
            ParList.sort(new TElOauthReqParamsComparer());
            // sorted parameters joined as name%3Dvalue pairs separated by %26
            ParString = "";
            for (i = 0; i <= (ParList.getCount() - 1); i++) 
            {
                ParString = ParString + ((TElOauthReqParam)(ParList.getItem(i))).FParName + "%3D" + SBEncoding.urlEncode(((TElOauthReqParam)(ParList.getItem(i))).FParValue);
                // Sign-flipped compare of count-1 with i, so %26 goes between pairs and never
                // after the last one. Names are not encoded, values are encoded once, and the
                // joined string is used as is.
                if ((ParList.getCount() - 1 ^ 0x80000000) != (i ^ 0x80000000))
                    ParString = ParString + "%26";
            }
            tbs = HttpMethod + "&" + SBEncoding.urlEncode(CanonResourceURL) + "&" + ParString;
            // Any method other than HMAC-SHA1 fails here, after the base string is built. That
            // includes the empty string getSignatureMethodStr returns for ordinals other than 0.
            if (!"HMAC-SHA1".equals(SigMeth))
                throw new EElDropboxDataStorageError(129064, "Unsupported signature method");
            result = calculateOauthSignatureHMACSHA1(tbs);
        } finally {
            // Each entry is nulled before it is freed, then the list itself is freed, even when
            // signing throws.
            for (i = 0; i <= (ParList.getCount() - 1); i++) 
            {
                Param = (TElOauthReqParam)(ParList.getItem(i));
                ParList.setItem(i, null);
                Object[] os = new Object[] { Param };
                SBUtils.freeAndNil(os);
                Param = (TObject) os[0];
            }
            Object[] os = new Object[] { ParList };
            SBUtils.freeAndNil(os);
            ParList = (ArrayList) os[0];
        }
        return result;
    }

    protected final String calculateOauthSignatureHMACSHA1(String tbs)
    {
        String result = "";
        byte [] Input = new byte[0];
        byte [] HashRes = new byte[0];
        String b64 = "";
        String HmacKey = "";
        TElHashFunction HF = null;
        TElHMACKeyMaterial KM = new TElHMACKeyMaterial(null);
        try {
            // The key is the two secrets joined by "&", which stays even when one is empty: "abc"
            // and "" give "abc&".
            HmacKey = FAppSecret + "&" + FAuthTokenSecret;
            KM.setKey(SBUtils.bytesOfString(HmacKey));
            // 29441 is the HMAC-SHA1 algorithm id
            HF = new TElHashFunction(29441, KM);
            try {
                Input = SBUtils.bytesOfString(tbs);
                HF.update(Input, 0, ((Input != null) ? Input.length : 0));
                byte[][] inputRef = new byte[][] { Input };
                // The input bytes are released as soon as they are hashed, and the digest after it
                // is Base64-encoded.
                SBUtils.releaseArray(inputRef);
                Input = inputRef[0];
                HashRes = HF.finish();
            } finally {
                Object[] os = new Object[] { HF };
                SBUtils.freeAndNil(os);
                HF = (TElHashFunction) os[0];
            }
            b64 = SBEncoding.base64EncodeArray(HashRes, false);
            byte[][] hashRef = new byte[][] { HashRes };
            SBUtils.releaseArray(hashRef);
            HashRes = hashRef[0];
            result = b64;
        } finally {
            Object[] os = new Object[] { KM };
            SBUtils.freeAndNil(os);
            KM = (TElHMACKeyMaterial) os[0];
        }
        return result;
    }

    protected final String getSignatureMethodStr(TSBDropboxSignatureMethod Meth)
    {
        String result = "";
        // Only ordinal 0 has a name. Every other ordinal maps to "".
        switch (Meth.fpcOrdinal())
        {
            case 0:  result = "HMAC-SHA1"; break;
            default: result = ""; break;
        }
        return result;
    }

    protected final TElStream createProxyStream(TElStream BaseStream, long TotalBytes, boolean UploadMode, TSBDataStorageProgressFunc func)
    {
        TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
        func.fpcDeepCopy(ProgressFunc);
        TElStream result = null;
        Object Event = null;
        TElProxyStream ProxyStream = new TElProxyStream(BaseStream);
        if (!UploadMode)
        {
            Class[] types = new Class[2];
            types[0] = TObject.class;
            types[1] = long.class;
            // The handler is bound by method name through reflection, so renaming
            // handleProxyAfterWrite or handleProxyAfterRead breaks it. A download reports as the
            // HTTP client writes into the stream, and an upload reports as it reads out.
            Event = new TSBProxyStreamReadWriteEvent(this, "handleProxyAfterWrite", types);
            ProxyStream.setOnAfterWrite((TSBProxyStreamReadWriteEvent)Event);
        }
        else
        {
            Class[] types = new Class[2];
            types[0] = TObject.class;
            types[1] = long.class;
            Event = new TSBProxyStreamReadWriteEvent(this, "handleProxyAfterRead", types);
            ProxyStream.setOnAfterRead((TSBProxyStreamReadWriteEvent)Event);
        }
        result = ProxyStream;
        // Progress state lives in fields, so only one proxy stream can report at a time. A
        // TotalBytes of -1 means the size is unknown.
        FProxyProcessed = 0;
        FProxyTotal = TotalBytes;
        ProgressFunc.fpcDeepCopy(FProxyCurrProgressFunc);
        return result;
    }

    protected final String composeResourceURL(String BaseURL, String Root, String PercentEncodedPath, TElStringList PercentEncodedGETPars)
    {
        String result = "";
        String FmtPath = "";
        int i = 0;
        // A "/" is added only when missing: base "B", root "R", path "doc" give "BR/doc".
        if (!SBStrUtils.stringStartsWith(PercentEncodedPath, "/"))
            FmtPath = "/" + PercentEncodedPath;
        else
            FmtPath = PercentEncodedPath;
        result = BaseURL + Root + FmtPath;
        FmtPath = "";
        // Parameters must already be percent-encoded. ["a=1","b=2"] is appended as "?a=1&b=2", and
        // an empty or null list adds no "?".
        if ((PercentEncodedGETPars != null) && (PercentEncodedGETPars.getCount() > 0)) 
        {
            result = result + "?";
            for (i = 0; i <= (PercentEncodedGETPars.getCount() - 1); i++) 
            {
                result = result + PercentEncodedGETPars.getString(i);
                if ((PercentEncodedGETPars.getCount() - 1 ^ 0x80000000) != (i ^ 0x80000000))
                    result = result + "&";
            }
        }
        return result;
    }

    protected final void handleProxyAfterRead(TObject Sender, long Count)
    {
        // Progress is reported before Count is added, so each report lags one chunk and the first
        // one shows 0.
        reportProgress(FProxyCurrProgressFunc, TSBDataStorageOperation.dsoWrite, FProxyTotal, FProxyProcessed);
        FProxyProcessed += Count;
    }

    protected final void handleProxyAfterWrite(TObject Sender, long Count)
    {
        // An unknown total is taken from the response Content-Length on the first write. The
        // opening 0 report is sent only if nothing has been counted yet.
        if (FProxyTotal == -1)
        {
            FProxyTotal = FHTTPClient.getContentLength();
            if (FProxyProcessed == 0)
                reportProgress(FProxyCurrProgressFunc, TSBDataStorageOperation.dsoRead, FProxyTotal, 0);
        }
        FProxyProcessed += Count;
        reportProgress(FProxyCurrProgressFunc, TSBDataStorageOperation.dsoRead, FProxyTotal, FProxyProcessed);
    }

    protected final void reportProgress(TSBDataStorageProgressFunc func, TSBDataStorageOperation Operation, long Total, long Current)
    {
        TSBBoolean Cancel = new TSBBoolean();
        TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
        func.fpcDeepCopy(ProgressFunc);
        if (ProgressFunc.method.code != null)
        {
            // Cancel is reset before every call. A handler that sets it aborts the whole operation
            // with error 129042.
            TSBBoolean.assign(false).fpcDeepCopy(Cancel);
            ProgressFunc.invoke(Operation, Total, Current, null, Cancel);
            if (TSBBoolean.assign(Cancel))
                throw new EElDropboxDataStorageError(129042, "Operation interrupted by user");
        }
    }

}
