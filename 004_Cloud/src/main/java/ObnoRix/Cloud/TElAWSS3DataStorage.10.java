package ObnoRix.Cloud;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.HTTPClient.TElHTTPSClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

public class TElAWSS3DataStorage extends TElCustomDataStorage
{

    protected TElMemoryStream FOutputStream;
    protected TElHTTPSClient FHTTPClient;
    protected boolean FUseURLEncoding;
    protected boolean FUseVersion4Signatures;
    protected long FProxyProcessed;
    protected long FProxyTotal;
    protected TSBDataStorageProgressFunc FProxyCurrProgressFunc;
    protected TSBAWSS3BucketAccessType FBucketAccessType;
    protected String FBaseURL;
    protected String FRegionID;
    protected TSBAWSS3Region FRegion;

    /**
     * Without ListAll, one page is fetched and Marker is both the starting point and, on return,
     * the next marker. With ListAll, requests repeat until the server returns no next marker.
     */
    protected final void internalList(String BucketName, TElDataStorageObjectList Objects, TElStringList Prefixes, TElStringList Headers, String KeyPrefix, String Delimiter, int MaxKeys, boolean ListAll, String[] Marker)
    {
        String Prefix;
        String CurrMarker;
        String Query;
        int KeysLeft;
        int KeysReturned;
        int Code;
        KeysReturned = 0;
        if ( !ListAll )
            CurrMarker = Marker[0];
        else
            CurrMarker = (String)("");
        KeysLeft = MaxKeys;
        do
        {
            Query = "";
            if ( (KeyPrefix!=null ? KeyPrefix.length() : 0) > 0 )
                Query = Query+("prefix=")+SBEncoding.urlEncode(KeyPrefix)+("&");
            if ( (Delimiter!=null ? Delimiter.length() : 0) > 0 )
                Query = Query+("delimiter=")+SBEncoding.urlEncode(Delimiter)+("&");
            if ( (CurrMarker!=null ? CurrMarker.length() : 0) > 0 )
                Query = Query+("marker=")+SBEncoding.urlEncode(CurrMarker)+("&");
            if ( KeysLeft > 0 )
                Query = Query+("max-keys=")+SBStrUtils.intToStr(KeysLeft)+("&");
            // drop the trailing '&' and turn the parameters into a query string
            if ( (Query!=null ? Query.length() : 0) > 0 )
                Query = "?"+SBStrUtils.stringSubstring(Query, 1, Query.length() - 1);
            // The request is prepared before the URL is composed. The Query string then travels in
            // the FormattedKey argument, so "prefix=a&max-keys=10&" becomes
            // "/?prefix=a&max-keys=10".
            prepareHTTPRequest("GET", BucketName, "/", "", "", "", this.getEmptyDataV4SigHash(), Headers, FUseVersion4Signatures, null);
            if ( (Query!=null ? Query.length() : 0) > 0 )
                Query = "/"+Query;
            Prefix = getHTTPPrefix();
            try
            {
                Code = FHTTPClient.get(composeResourceURL(Prefix, BucketName, Query, ""));
            }
            finally
            {
                // Runs even when the GET throws, so request preparation is always undone before a
                // status code is checked.
                finalizeHTTPRequest();
            }
            // Any status other than 200 raises, and then no part of the response body is parsed.
            if ( Code != 200 )
                raiseServerError(Code);
            String[] tempVar_CurrMarker = {CurrMarker};
            int[] tempVar_KeysReturned = {KeysReturned};
            processObjectList(BucketName, FOutputStream, Objects, Prefixes, tempVar_CurrMarker, tempVar_KeysReturned);
            CurrMarker = tempVar_CurrMarker[0];
            KeysReturned = tempVar_KeysReturned[0];
            if ( !ListAll )
            {
                Marker[0] = CurrMarker;
                return;
            }
            if ( (CurrMarker!=null ? CurrMarker.length() : 0) == 0 )
                return;
            if ( MaxKeys > 0 )
            {
                KeysLeft -= MaxKeys;
                if ( KeysLeft <= 0 )
                    return;
            }
        }
        while ( true );
    }

    protected final void internalGetBucketACL(String BucketName, TElStringList Headers)
    {
        String Prefix;
        int Code;
        // The "?acl" subresource is passed both to signing and to the URL, so both see the same
        // resource.
        prepareHTTPRequest("GET", BucketName, "/", "?acl", "", "", this.getEmptyDataV4SigHash(), Headers, FUseVersion4Signatures, null);
        Prefix = getHTTPPrefix();
        try
        {
            Code = FHTTPClient.get(composeResourceURL(Prefix, BucketName, "/", "?acl"));
        }
        finally
        {
            finalizeHTTPRequest();
        }
        if ( Code != 200 )
            raiseServerError(Code);
    }

    protected final void internalGetObjectACL(String BucketName, String Key, TElStringList Headers)
    {
        String Prefix;
        String FmtKey;
        int Code;
        FmtKey = encodeKey(Key);
        prepareHTTPRequest("GET", BucketName, FmtKey, "?acl", "", "", this.getEmptyDataV4SigHash(), Headers, FUseVersion4Signatures, null);
        Prefix = getHTTPPrefix();
        try
        {
            Code = FHTTPClient.get(composeResourceURL(Prefix, BucketName, FmtKey, "?acl"));
        }
        finally
        {
            finalizeHTTPRequest();
        }
        if ( Code != 200 )
            raiseServerError(Code);
    }

    /**
     * The proxy counters and progress function live in fields shared by the handlers. A second
     * call resets them, so only the most recent proxy stream's progress is reported. Downloads
     * hook writes into BaseStream and uploads hook reads from it.
     */
    protected final TElStream createProxyStream(TElStream BaseStream, long TotalBytes, boolean UploadMode, TSBDataStorageProgressFunc func)
    {
        TSBDataStorageProgressFunc ProgressFunc;
        TElStream result;
        ProgressFunc = new TSBDataStorageProgressFunc();
        ((FpcBaseProcVarType)(func)).fpcDeepCopy(ProgressFunc);
        result = null;
        Object event;
        event = null;
        TElProxyStream ProxyStream;
        ProxyStream = new TElProxyStream(BaseStream);
        if ( !UploadMode )
        {
            Class[] cs = new Class[]{TObject.class,long.class};
            ProxyStream.setOnAfterWrite((TSBProxyStreamReadWriteEvent) new TSBProxyStreamReadWriteEvent(this, "handleProxyAfterWrite", cs));
        }
        else
        {
            Class[] cs = new Class[]{TObject.class,long.class};
            ProxyStream.setOnAfterRead((TSBProxyStreamReadWriteEvent) new TSBProxyStreamReadWriteEvent(this, "handleProxyAfterRead", cs));
        }
        result = ProxyStream;
        FProxyProcessed = 0;
        FProxyTotal = TotalBytes;
        ((FpcBaseProcVarType)(ProgressFunc)).fpcDeepCopy(FProxyCurrProgressFunc);
        return result;
    }

    protected final void handleProxyAfterRead(TObject Sender, long Count)
    {
        reportProgress(FProxyCurrProgressFunc, TSBDataStorageOperation.dsoWrite, FProxyTotal, FProxyProcessed);
        FProxyProcessed += Count;
    }

    /**
     * Downloads may start with FProxyTotal at -1 (size unknown). The first write then takes the
     * total from the HTTP response's content length, and a 0-progress report is sent if nothing
     * has been counted yet.
     */
    protected final void handleProxyAfterWrite(TObject Sender, long Count)
    {
        if ( FProxyTotal == (long) -1 )
        {
            FProxyTotal = FHTTPClient.getContentLength();
            if ( FProxyProcessed == 0 )
                reportProgress(FProxyCurrProgressFunc, TSBDataStorageOperation.dsoRead, FProxyTotal, 0);
        }
        FProxyProcessed += Count;
        reportProgress(FProxyCurrProgressFunc, TSBDataStorageOperation.dsoRead, FProxyTotal, FProxyProcessed);
    }

    /**
     * The signature is computed over the headers already in the list, so Authorization is appended
     * last and is never part of its own input.
     */
    protected final void handleHTTPClientPrepareHeadersForV4Signing(TObject Sender, TElStringList Headers)
    {
        String AuthValue;
        AuthValue = calculateAuthValueV4(Headers);
        String s = "";
        Headers.add(s+("Authorization: ")+AuthValue);
    }

    /**
     * Left empty so it can be installed when no headers need adding before sending.
     */
    protected final void handleHTTPClientPreparedHeadersDummy(TObject Sender, TElStringList Headers)
    {
    }

    /**
     * Does nothing when no handler is assigned. A handler that sets Cancel makes the operation
     * fail with error 129042.
     */
    protected final void reportProgress(TSBDataStorageProgressFunc func, TSBDataStorageOperation Operation, long Total, long Current)
    {
        TSBBoolean Cancel = new TSBBoolean();
        TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
        ((FpcBaseProcVarType)(func)).fpcDeepCopy(ProgressFunc);
        if ( ((TSBDataStorageProgressFunc)ProgressFunc).method.code != null )
        {
            TSBBoolean.assign(false).fpcDeepCopy(Cancel);
            ((TSBDataStorageProgressFunc)ProgressFunc).invoke(Operation, Total, Current, null, Cancel);
            if ( TSBBoolean.assign(Cancel) )
                throw new EElAWSS3DataStorageError(129042, "Operation interrupted by user");
        }
    }

    /**
     * Returns -1 when the stream cannot report its length, unless SBUtils.defaultExceptionHandler
     * asks for the exception to be rethrown.
     */
    protected final long tryGetStreamSize(TElStream Stream)
    {
        long result;
        result = 0;
        result = (long) -1;
        try
        {
            result = Stream.getLength();
        }
        catch(Exception e)
        {
            if (SBUtils.defaultExceptionHandler(e))
                throw e;
        }
        return result;
    }
    // uppercase letters; a bucket name containing any of them is not addressed in virtual-host style
    static char[] composeResourceURL$$407$UPPERCASE_ALPHABET = new char[26];

    /**
     * Exactly one leading "/" is stripped and one is added back, so "a/b" and "/a/b" both become
     * "/a/b". An empty or null key gives "/".
     */
    protected final String encodeKey(String S)
    {
        String result;
        String Token;
        result = "";
        Token = "";
        result = "/";
        if ( (S!=null ? S.length() : 0) == 0 )
            return result;
        if ( S.charAt(0) != '/' )
            Token = S;
        else
            Token = SBStrUtils.stringSubstring(S, 2);
        if ( !FUseURLEncoding )
            result += Token;
        else
            result += SBEncoding.urlEncode(Token);
        return result;
    }

    /**
     * With bucket "b", key "/k" and no parameters, path style yields Prefix+FBaseURL+"/b/k" and
     * virtual-host style yields Prefix+"b."+FBaseURL+"/k". A path-style bucket URL with neither
     * key nor parameters gets a trailing "/", as in FBaseURL+"/b/".
     */
    protected final String composeResourceURL(String Prefix, String BucketName, String FormattedKey, String Pars)
    {
        String result;
        boolean UseVHostFormatting;
        int I;
        int K;
        result = "";
        UseVHostFormatting = false;
        // 1: always virtual-host style, 2: always path style, otherwise decided by the bucket name
        switch (FBucketAccessType.fpcOrdinal())
        {
            case 1 : 
                {
                    UseVHostFormatting = true;
                    break;
                }
            case 2 : 
                {
                    UseVHostFormatting = false;
                    break;
                }
            default: 
                {
                    UseVHostFormatting = true;
                    for (I=0; I<=((BucketName!=null ? BucketName.length() : 0)-1); I++)
                    {
                        for (K=0; K<=25; K++)
                        if ( BucketName.charAt(I+1-1) == composeResourceURL$$407$UPPERCASE_ALPHABET[K] )
                        {
                            UseVHostFormatting = false;
                            break;
                        }
                        if ( !UseVHostFormatting )
                        {
                            break;
                        }
                    }
                    break;
                }
        }
        if ( !UseVHostFormatting )
        {
            if ( (BucketName!=null ? BucketName.length() : 0) <= 0 )
            {
                if ( (FormattedKey!=null ? FormattedKey.length() : 0) > 0 && FormattedKey.charAt(0) == '/' )
                    result += Prefix+FBaseURL+FormattedKey+Pars;
                else
                    result += Prefix+FBaseURL+'/'+FormattedKey+Pars;
            }
            else
            {
                result += Prefix+FBaseURL+'/'+BucketName+FormattedKey+Pars;
                if ( (FormattedKey!=null ? FormattedKey.length() : 0) == 0 && (Pars!=null ? Pars.length() : 0) == 0 )
                    result += "/";
            }
        }
        else
            if ( (BucketName!=null ? BucketName.length() : 0) <= 0 )
            result += Prefix+FBaseURL+FormattedKey+Pars;
        else
            result += Prefix+BucketName+"."+FBaseURL+FormattedKey+Pars;
        return result;
    }

    public final void setHTTPClient(TElHTTPSClient value)
    {
        FHTTPClient = value;
    }

    public final void setBaseURL(String value)
    {
        int Index;
        Index = SBStrUtils.stringIndexOf(value, "://");
        if ( Index >= 1 )
            FBaseURL = SBStrUtils.stringSubstring(value, Index + 3);
        else
            FBaseURL = value;
        Index = SBStrUtils.stringIndexOf(FBaseURL, '/');
        if ( Index >= 1 )
            FBaseURL = SBStrUtils.stringSubstring(FBaseURL, 1, Index - 1);
    }

    /**
     * Ordinal 0 leaves FBaseURL and FRegionID unchanged. Ordinal 1 and any ordinal not listed fall
     * back to s3.amazonaws.com in us-east-1. FRegion is stored in every case.
     */
    public final void setRegion(TSBAWSS3Region value)
    {
        switch (value.fpcOrdinal())
        {
            case 0 : 
                {
                    // keeps the current base URL and region ID
                    break;
                }
            case 2 : 
                {
                    FBaseURL = "s3-external-1.amazonaws.com";
                    FRegionID = "us-east-1";
                    break;
                }
            case 3 : 
                {
                    FBaseURL = "s3-us-west-2.amazonaws.com";
                    FRegionID = "us-west-2";
                    break;
                }
            case 4 : 
                {
                    FBaseURL = "s3-us-west-1.amazonaws.com";
                    FRegionID = "us-west-1";
                    break;
                }
            case 5 : 
                {
                    FBaseURL = "s3-eu-west-1.amazonaws.com";
                    FRegionID = "eu-west-1";
                    break;
                }
            case 6 : 
                {
                    FBaseURL = "s3-eu-central-1.amazonaws.com";
                    FRegionID = "eu-central-1";
                    break;
                }
            case 7 : 
                {
                    FBaseURL = "s3-ap-southeast-1.amazonaws.com";
                    FRegionID = "ap-southeast-1";
                    break;
                }
            case 8 : 
                {
                    FBaseURL = "s3-ap-southeast-2.amazonaws.com";
                    FRegionID = "ap-southeast-2";
                    break;
                }
            case 9 : 
                {
                    FBaseURL = "s3-ap-northeast-1.amazonaws.com";
                    FRegionID = "ap-northeast-1";
                    break;
                }
            case 10 : 
                {
                    FBaseURL = "s3-sa-east-1.amazonaws.com";
                    FRegionID = "sa-east-1";
                    break;
                }
            case 11 : 
                {
                    FBaseURL = "s3-ap-northeast-2.amazonaws.com";
                    FRegionID = "ap-northeast-2";
                    break;
                }
            default: 
                {
                    FBaseURL = "s3.amazonaws.com";
                    FRegionID = "us-east-1";
                    break;
                }
        }
        FRegion = value;
    }
}
