package ObnoRix.Cloud;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonEntity;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElOAuth2Client;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;

import java.util.Date;
import org.freepascal.rtl.system;

public class TElDropboxDataStorage extends TElCustomDataStorage {
    protected TElMemoryStream FOutputStream;
    protected TElHTTPSClient FHTTPClient;
    protected TSBDropboxBeforeRequestSigningEvent FOnBeforeRequestSigning;
    protected String FRoot;
    protected String FAppKey;
    protected String FAppSecret;
    protected String FAuthToken;
    protected String FAuthTokenSecret;
    protected TSBDropboxMetadataLocation FMetadataLocation;
    protected TSBDropboxSignatureMethod FSignatureMethod;
    protected TSBDataStorageProgressFunc FProxyCurrProgressFunc;
    protected String FMetadataExtension;
    protected String FMetadataDirName;
    protected long FChunkedUploadThreshold;
    protected long FChunkedUploadChunkSize;
    protected String FDefaultLocale;
    protected boolean FHideMetadataObjects;
    protected boolean FPickMetadataOnList;
    protected String FAccessToken;
    protected Date FAccessTokenExpiresAt;
    protected String FRedirectURL;
    protected TElOAuth2Client FOAuth;
    static String requestTokenUrl = "https://api.dropbox.com/1/oauth/request_token";

    protected final void copyDropboxObject(String SourcePath, String DestPath, String CopyRef, TElDropboxDataStorageObject Obj, boolean IgnoreError) {
        String URL = "";
        int Status = 0;
        int FromIdx = 0;
        int ToIdx = 0;
        URL = composeResourceURL("https://api.dropbox.com/1/fileops/copy", SBStrUtils.EmptyString, 
                SBStrUtils.EmptyString, null);
        TElStringList QueryPars = new TElStringList();
        try
        {
            // An empty SourcePath leaves FromIdx at -1, so no from_path is sent and the copy
            // relies on CopyRef alone; the raw-path rewrite below then skips the missing entry.
            if (!SBStrUtils.stringIsEmpty(SourcePath))
            {
                FromIdx = QueryPars.add("from_path=" + SBEncoding.urlEncode(SourcePath));
            }
            else
            {
                FromIdx = -1;
            }
            ToIdx = QueryPars.add("to_path=" + SBEncoding.urlEncode(DestPath));
            QueryPars.add("root=auto");
            if (!SBStrUtils.stringIsEmpty(FDefaultLocale))
            {
                QueryPars.add("locale=" + FDefaultLocale);
            }
            if (!SBStrUtils.stringIsEmpty(CopyRef))
            {
                QueryPars.add("from_copy_ref=" + CopyRef);
            }
            prepareHTTPRequest("POST", URL, QueryPars, null, null);
            // The request is signed with encoded paths; the form itself is posted with the raw ones
            if (FromIdx >= 0)
            {
                QueryPars.setString(FromIdx, "from_path=" + SourcePath);
            }
            // A null DestPath is posted as an empty "to_path=" value rather than the text "null".
            QueryPars.setString(ToIdx, "to_path=" + (DestPath == null ? "" : DestPath));
            Status = FHTTPClient.postWebForm(URL, QueryPars, "", "", null, 
                    "", false);
        }
        finally
        {
            Object[] os = {QueryPars};
            SBUtils.freeAndNil(os);
            QueryPars = (TElStringList) os[0];
            String[] ss = {URL};
            SBUtils.releaseString(ss);
            URL = ss[0];
        }
        // With IgnoreError set, a failed response body is still rewound and handed to Obj, so Obj
        // may be loaded from an error reply instead of a copied object.
        if ((Status == 200) || IgnoreError)
        {
            SBStreams.streamRewind(FOutputStream);
            if (Obj != null)
            {
                Obj.loadFromStream(FOutputStream);
            }
        }
        else
        {
            throw new EElDropboxDataStorageError(129029, "HTTP request failed with code %d, message is %s", 
                    Status, FHTTPClient.getServerReasonPhrase());
        }
    }
    
    protected final void listDropboxFolder(String Path, int FileLimit, String Hash, boolean List, boolean IncludeDeleted, String Rev, boolean IgnoreError, TElStream Stream) {
        String URL = "";
        URL = composeResourceURL("https://api.dropbox.com/1/metadata/", "auto", SBDropboxDataStorage.urlEncodePath(Path), null);
        TElStringList QueryPars = new TElStringList();
        try
        {
            if (!SBStrUtils.stringIsEmpty(FDefaultLocale))
            {
                QueryPars.add("locale=" + FDefaultLocale);
            }
            // A negative FileLimit leaves the server default in place; zero is still sent.
            if (FileLimit >= 0)
            {
                QueryPars.add("file_limit=" + SBStrUtils.intToStr(FileLimit));
            }
            if (!SBStrUtils.stringIsEmpty(Hash))
            {
                QueryPars.add("hash=" + Hash);
            }
            // include_deleted is only sent when listing is requested; with List false the server
            // gets "list=false" and nothing about deleted entries.
            if (!List)
            {
                QueryPars.add("list=false");
            }
            else
            {
                if (!IncludeDeleted)
                {
                    QueryPars.add("include_deleted=false");
                }
                else
                {
                    QueryPars.add("include_deleted=true");
                }
            }
            if (!SBStrUtils.stringIsEmpty(Rev))
            {
                QueryPars.add("rev=" + Rev);
            }
            // The parameters are signed first and only then appended to the URL, because a GET
            // carries them in the query string rather than a form body.
            prepareHTTPRequest("GET", URL, QueryPars, null, Stream);
            URL = appendQueryPars(URL, QueryPars);
        }
        finally
        {
            Object[] os = {QueryPars};
            SBUtils.freeAndNil(os);
            QueryPars = (TElStringList) os[0];
        }
        int Status = FHTTPClient.get(URL);
        String[] ss = {URL};
        SBUtils.releaseString(ss);
        URL = ss[0];
        if ((Status == 200) || IgnoreError)
        {
            SBStreams.streamRewind(Stream);
        }
        else
        {
            throw new EElDropboxDataStorageError(129029, "HTTP request failed with code %d, message is %s", 
                    Status, FHTTPClient.getServerReasonPhrase());
        }
    }
    
    protected final byte[] intGetAccountInfo(String Locale) {
        byte[] result = new byte[0];
        String URL = "";
        TElStringList Pars = null;
        checkTransport();
        URL = "https://api.dropbox.com/1/account/info";
        // Without OAuth2 the signing step may add parameters that must travel in the query string;
        // with OAuth2 no parameter list is passed and the URL is used unchanged.
        if (!FHTTPClient.getUseOAuth2())
        {
            Pars = new TElStringList();
            try
            {
                prepareHTTPRequest("GET", URL, Pars, null, null);
                URL = appendQueryPars(URL, Pars);
            }
            finally
            {
                Object[] os = {Pars};
                SBUtils.freeAndNil(os);
                Pars = (TElStringList) os[0];
            }
        }
        else
        {
            prepareHTTPRequest("GET", URL, null, null, null);
        }
        int status = FHTTPClient.get(URL);
        String[] ss = {URL};
        SBUtils.releaseString(ss);
        URL = ss[0];
        if (status == 200)
        {
            result = SBStreams.streamReadAll(FOutputStream);
            // The shared output stream is cleared after reading so the next request does not see
            // this reply's bytes.
            SBStreams.streamClear(FOutputStream);
        }
        else
        {
            throw new EElDropboxDataStorageError(129029, "HTTP request failed with code %d, message is %s", 
                    status, FHTTPClient.getServerReasonPhrase());
        }
        return result;
    }
    
    protected final TElDropboxAccountInfo parseAccountInfo(byte[] Data) {
        TElDropboxAccountInfo result = null;
        TElJsonEntity Obj = null;
        TElJsonEntity entity;
        try
        {
            entity = TElJsonEntity.read(TElJsonEntity.class, Data);
        }
        catch (Exception __e)
        {
            // A parse error becomes an "Invalid account info data" error unless the default
            // handler claims it, in which case the original exception is rethrown.
            if (!SBUtils.defaultExceptionHandler(__e))
            {
                throw new EElDropboxDataStorageError(129065, "Invalid account info data");
            }
            throw __e;
        }
        if (!(entity instanceof TElJsonObject))
        {
            throw new EElDropboxDataStorageError(129065, "Invalid account info data");
        }
        result = new TElDropboxAccountInfo();
        // Missing fields fall back to an empty string or zero, so a partial reply still yields an
        // account info object.
        result.FDisplayName = ((TElJsonObject)entity).getStringValue("display_name", SBStrUtils.EmptyString);
        result.FUID = ((TElJsonObject)entity).getIntegerValue("uid", 0L);
        result.FCountry = ((TElJsonObject)entity).getStringValue("country", SBStrUtils.EmptyString);
        result.FReferralLink = ((TElJsonObject)entity).getStringValue("referral_link", SBStrUtils.EmptyString);
        // quota_info is optional; if present it must be a JSON object, otherwise the whole reply
        // is rejected.
        Obj = ((TElJsonObject)entity).getValueIfExists("quota_info");
        if (Obj != null)
        {
            if (!(Obj instanceof TElJsonObject))
            {
                throw new EElDropboxDataStorageError(129065, "Invalid account info data");
            }
            result.FQuotaAvailable = ((TElJsonObject)Obj).getIntegerValue("quota", 0L);
            result.FRegularFiles = ((TElJsonObject)Obj).getIntegerValue("normal", 0L);
            result.FSharedFiles = ((TElJsonObject)Obj).getIntegerValue("shared", 0L);
        }
        return result;
    }
    
    /**
     * Every request path needs a client set through setHTTPClient first; this throws error 129039
     * when none is set.
     */
    protected final void checkTransport() {
        if (FHTTPClient != null)
        {
            return;
        }
        else
        {
            throw new EElDropboxDataStorageError(129039, "HTTP client object not found");
        }
    }
    
    /**
     * Only the reference is stored; Destroy does not free this client, so the caller keeps
     * ownership.
     */
    public final void setHTTPClient(TElHTTPSClient Value) {
        FHTTPClient = Value;
    }
    
    public TElDropboxDataStorage() {
        FOnBeforeRequestSigning = new TSBDropboxBeforeRequestSigningEvent();
        FProxyCurrProgressFunc = new TSBDataStorageProgressFunc();
        FOutputStream = new TElMemoryStream();
        FAppKey = SBStrUtils.EmptyString;
        FAppSecret = SBStrUtils.EmptyString;
        FAuthToken = SBStrUtils.EmptyString;
        FAuthTokenSecret = SBStrUtils.EmptyString;
        FEmbeddedMetadataMode = true;
        FMetadataLocation = TSBDropboxMetadataLocation.dmlColocatedObjects;
        FMetadataExtension = "mdo";
        FMetadataDirName = ".sbbmeta";
        FRoot = SBStrUtils.EmptyString;
        FSignatureMethod = TSBDropboxSignatureMethod.dsmHMACSHA1;
        // 157286400 is 150 * 1048576, that is 150 MiB; the chunk size 4194304 is 4 MiB.
        FChunkedUploadThreshold = 157286400L;
        FChunkedUploadChunkSize = 4194304L;
        FDefaultLocale = SBStrUtils.EmptyString;
        FHideMetadataObjects = true;
        FPickMetadataOnList = true;
        FAccessToken = SBStrUtils.EmptyString;
        FAccessTokenExpiresAt = SBUtils.emptyDateTime();
        FRedirectURL = SBStrUtils.EmptyString;
    }
    
    @Override
    public void Destroy() {
        // The OAuth2 client and output stream are owned here and freed; the HTTP client is not.
        Object[] os = {FOAuth};
        SBUtils.freeAndNil(os);
        FOAuth = (TElOAuth2Client) os[0];
        Object[] os1 = {FOutputStream};
        SBUtils.freeAndNil(os1);
        FOutputStream = (TElMemoryStream) os1[0];
        String[] ss = {FAppKey};
        SBUtils.releaseString(ss);
        FAppKey = ss[0];
        String[] ss1 = {FAppSecret};
        SBUtils.releaseString(ss1);
        FAppSecret = ss1[0];
        String[] ss2 = {FAuthToken};
        SBUtils.releaseString(ss2);
        FAuthToken = ss2[0];
        String[] ss3 = {FAuthTokenSecret};
        SBUtils.releaseString(ss3);
        FAuthTokenSecret = ss3[0];
        String[] ss4 = {FAccessToken};
        SBUtils.releaseString(ss4);
        FAccessToken = ss4[0];
        String[] ss5 = {FRedirectURL};
        SBUtils.releaseString(ss5);
        FRedirectURL = ss5[0];
        super.Destroy();
    }
    
    public final void startAuthorization() {
        $SBDropboxDataStorage$$_fpc_nestedvars$206 context = new $SBDropboxDataStorage$$_fpc_nestedvars$206();
        byte[] Response = new byte[0];
        int Status = 0;
        context.$self = this;
        // Any earlier token, secret, access token and OAuth2 client are discarded before the
        // request, so a failed request leaves no credentials behind.
        context.$self.checkTransport();
        String[] ss = {context.$self.FAuthToken};
        SBUtils.releaseString(ss);
        context.$self.FAuthToken = ss[0];
        String[] ss1 = {context.$self.FAuthTokenSecret};
        SBUtils.releaseString(ss1);
        context.$self.FAuthTokenSecret = ss1[0];
        String[] ss2 = {context.$self.FAccessToken};
        SBUtils.releaseString(ss2);
        context.$self.FAccessToken = ss2[0];
        Object[] os = {context.$self.FOAuth};
        SBUtils.freeAndNil(os);
        context.$self.FOAuth = (TElOAuth2Client) os[0];
        // The request token call is made with OAuth2 switched off and the client password cleared.
        context.$self.FHTTPClient.setUseOAuth2(false);
        ((TElHTTPCustomRequestParams)context.$self.FHTTPClient.getRequestParameters()).setPassword(SBStrUtils.EmptyString);
        TElStringList Pars = new TElStringList();
        try
        {
            context.$self.prepareHTTPRequest("POST", requestTokenUrl, Pars, null, null);
            Status = context.$self.FHTTPClient.postWebForm(requestTokenUrl, Pars, SBStrUtils.EmptyString, 
                    SBStrUtils.EmptyString, null, SBStrUtils.EmptyString, false);
        }
        finally
        {
            Object[] os1 = {Pars};
            SBUtils.freeAndNil(os1);
            Pars = (TElStringList) os1[0];
        }
        // On success the reply is parsed into FAuthToken and FAuthTokenSecret; names absent from
        // the reply leave those fields empty.
        if (Status == 200)
        {
            Response = SBStreams.streamReadAll(context.$self.FOutputStream);
            SBStreams.streamClear(context.$self.FOutputStream);
            extractTokenData(context, SBStrUtils.utf8ToStr(Response));
            byte[][] bs = {Response};
            SBUtils.releaseArray(bs);
            Response = bs[0];
        }
        else
        {
            throw new EElDropboxDataStorageError(129029, "HTTP request failed with code %d, message is %s", 
                    Status, context.$self.FHTTPClient.getServerReasonPhrase());
        }
    }
    
    // Parses an '&'-separated list of name=value pairs and picks the OAuth token and its secret
    public static final void extractTokenData($SBDropboxDataStorage$$_fpc_nestedvars$206 context, String S) {
        String remaining = "";
        String previous = "";
        String token = "";
        String value = "";
        int index = 0;
        TElStringList parts = new TElStringList();
        try
        {
            remaining = S;
            while ((remaining == null ? 0 : remaining.length()) > 0)
            {
                previous = remaining;
                String[] tokenOut = new String[1];
                String[] valueOut = new String[1];
                // Splits on '&'; when no separator is left, the whole remaining text is kept as
                // the last pair.
                boolean split = SBStrUtils.stringSplitPV(remaining, tokenOut, valueOut, (char)38);
                token = tokenOut[0];
                value = valueOut[0];
                if (!split)
                {
                    parts.add(previous);
                }
                else
                {
                    parts.add(token);
                }
                remaining = value;
            }
            // Names are compared exactly and other pairs are ignored; for a repeated name the last
            // value wins. For "oauth_token_secret=s1&oauth_token=t1" the secret becomes "s1" and
            // the token "t1".
            for (index = 0; index <= parts.getCount() - 1; index++)
            {
                if (system.fpc_unicodestr_compare_equal(parts.name(index), "oauth_token_secret") == 0)
                {
                    context.$self.FAuthTokenSecret = parts.value(index);
                }
                else
                {
                    if (system.fpc_unicodestr_compare_equal(parts.name(index), "oauth_token") == 0)
                    {
                        context.$self.FAuthToken = parts.value(index);
                    }
                }
            }
        }
        finally
        {
            Object[] os = {parts};
            SBUtils.freeAndNil(os);
            parts = (TElStringList) os[0];
        }
    }
    
    public final String getAuthorizationURL() {
        String result = "";
        // Empty strings stand for no callback and no second argument.
        result = getAuthorizationURL("", "");
        return result;
    }
    
    public final String getAuthorizationURL(String Callback) {
        String result = "";
        result = getAuthorizationURL(Callback, "");
        return result;
    }
}
