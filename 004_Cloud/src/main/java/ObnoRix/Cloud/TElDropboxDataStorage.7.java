package ObnoRix.Cloud;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElOAuth2Client;
import ObnoRix.Base.TElOAuth2Request;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBOAuth2GrantType;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPClient.TSBHTTPKeepAlivePolicy;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;

import java.util.Date;
import org.freepascal.rtl.system;

public class TElDropboxDataStorage extends TElCustomDataStorage {

    protected TElMemoryStream FOutputStream;
    protected TElHTTPSClient FHTTPClient;
    protected String FAppKey;
    protected String FAppSecret;
    protected String FAuthToken;
    protected String FAuthTokenSecret;
    protected String FDefaultLocale;
    protected String FAccessToken;
    protected Date FAccessTokenExpiresAt;
    protected String FRedirectURL;

    protected TElOAuth2Client FOAuth;


// AUTHORIZATION HELPERS

    static String authorizationBaseUrl = "https://www.dropbox.com/1/oauth/authorize";
    static String accessTokenUrl = "https://api.dropbox.com/1/oauth/access_token";

    /**
     * Requires a request token from the earlier authorization step, otherwise it throws 129056.
     * Callback is URL-encoded, while Locale is appended as given.
     */
    public final String getAuthorizationURL(String Callback, String Locale) {
        String Result;
        Result = new String("");
        if ( ((FAuthToken == null) ? 0 : FAuthToken.length()) != 0 )    {
        Result = authorizationBaseUrl + "?oauth_token=" + FAuthToken;
        if ( ((Callback == null) ? 0 : Callback.length()) > 0 )    {
        Result = Result + "&oauth_callback=" + SBEncoding.urlEncode(Callback);
        };
        if ( ((Locale == null) ? 0 : Locale.length()) > 0 )    {
        Result = Result + "&locale=" + Locale;
        };
        }   else    {
        throw new EElDropboxDataStorageError(129056,
                "Authorization has not been started; call StartAuthorization or StartAuthorization2 method first");
        };
        return Result;
    }

    public final void requestAccessToken() {
        int statusCode;
        byte[] data;

        data = new byte[0];
        statusCode = 0;
        // carries this instance into the nested token parser
        $SBDropboxDataStorage$$_fpc_nestedvars$210 nestedVars = new $SBDropboxDataStorage$$_fpc_nestedvars$210();
        nestedVars.$self = this;
            if (FHTTPClient != null)
            {
                TElStringList pars = new TElStringList();
                try
                {
                    prepareHTTPRequest("POST", accessTokenUrl, pars, null, null);
                    // A status code of 0 stays in place only if the post returns it, and any code
                    // other than 200 throws 129029.
                    statusCode = FHTTPClient.postWebForm(accessTokenUrl, pars, SBStrUtils.EmptyString, SBStrUtils.EmptyString, null, SBStrUtils.EmptyString, false);
                }
                finally {
                    SBUtils.freeAndNil(new Object[] { pars });
                }
                //
                if (statusCode == 200)
                {
                    // The response is read and the stream cleared before parsing, so the next
                    // request starts with an empty output stream.
                    data = SBStreams.streamReadAll(FOutputStream);

                    SBStreams.streamClear(FOutputStream);

                    extractTokenData(nestedVars, SBStrUtils.utf8ToStr(data));
                    SBUtils.releaseArray(new byte[][] { data });
                }
                else
                    throw new EElDropboxDataStorageError(129029, "HTTP request failed with code %d, message is %s", statusCode, FHTTPClient.getServerReasonPhrase());
            }
            else
                throw new EElDropboxDataStorageError(129039, "HTTP client object not found");
    }

    /**
     * Splits S on '&' into parts, then copies the oauth_token and oauth_token_secret entries into
     * the owning instance. For example, "oauth_token_secret=ab&oauth_token=cd" gives two parts. An
     * empty S leaves both fields unchanged, and if a name repeats, the later part wins.
     */
    public static final void extractTokenData($SBDropboxDataStorage$$_fpc_nestedvars$210 parent, String S) {
        String tmp, tmpCopy, token, value;
        int n, i;
        TElStringList parts;
        parts = new TElStringList();

        try {
            tmp = S;
            while (true)
            {
                if (((tmp == null) ? 0 : tmp.length()) > 0)
                {
                    tmpCopy = tmp;
                    String[] tokenOut = new String[] { "" };
                    String[] valueOut = new String[] { "" };
                    boolean split = SBStrUtils.stringSplitPV(tmp, tokenOut, valueOut, (char)('&'));
                    token = tokenOut[0];
                    value = valueOut[0];
                    // When no '&' remains, the split fails, and the whole remainder is stored as
                    // the last part.
                    if (!split)
                        parts.add(tmpCopy);
                    else
                        parts.add(token);

                    tmp = value;
                }
                else
                    break;
            }

            n = parts.getCount();

            n = n - 1;
            if (n >= 0)
            {
                // The loop starts at -1 so the first pass handles index 0, and it stops after
                // index n, which is count - 1.
                i = -1;
                do
                {
                    i = i + 1;
                    if (system.fpc_unicodestr_compare_equal(parts.name(i), "oauth_token_secret") == 0)
                        parent.$self.FAuthTokenSecret = parts.value(i);
                    else if (system.fpc_unicodestr_compare_equal(parts.name(i), "oauth_token") == 0)
                        parent.$self.FAuthToken = parts.value(i);
                }
                while (n > i);
            };
        } 
        finally
        {
          SBUtils.freeAndNil(new Object[] { parts });
        };
    }

    

    /**
     * Returns the URL the user must open to grant access, or an empty string when the stored token
     * still works.
     */
    public final String startAuthorization2() {
        String Result;
        TElDropboxDataStorageObject obj;

            Result = SBStrUtils.EmptyString;

            // Free any earlier OAuth2 session and drop the OAuth1 token and secret, so the two
            // flows do not mix.
            Object[] oauthHolder = new Object[] { FOAuth };
            SBUtils.freeAndNil(oauthHolder);
            FOAuth = (TElOAuth2Client) oauthHolder[0];
            checkTransport();
            String[] authToken = new String[] { FAuthToken };
            SBUtils.releaseString(authToken);
            FAuthToken = authToken[0];
            String[] authTokenSecret = new String[] { FAuthTokenSecret };
            SBUtils.releaseString(authTokenSecret);
            FAuthTokenSecret = authTokenSecret[0];

            // A stored access token is reused only if it is non-empty and either has no expiry or
            // has not yet expired. An empty expiry date counts as non-expiring.
            if (!SBStrUtils.stringIsEmpty(FAccessToken) && (SBUtils.isEmptyDateTime(FAccessTokenExpiresAt) || SBUtils.dateTimeBefore(SBUtils.dateTimeUtcNow(), FAccessTokenExpiresAt)))
            {
                ((TElHTTPCustomRequestParams)FHTTPClient.getRequestParameters()).setPassword(FAccessToken);
                FHTTPClient.setUseOAuth2(true);
                try
                {
                    // Acquiring an object serves as a probe of the stored token. If it succeeds,
                    // an empty string is returned, meaning no browser step is needed.
                    obj = (TElDropboxDataStorageObject) acquireObject();
                    obj.release();
                    return Result;
                }
                catch (EElDropboxDataStorageError e) {
                    // the stored access token is not accepted; start a new authorization
                    cancelAuthorization2();
                }
            };

            // Turn OAuth2 off and clear the password before the new flow, so a rejected token is
            // not sent again.
            FHTTPClient.setUseOAuth2(false);
            ((TElHTTPCustomRequestParams)FHTTPClient.getRequestParameters()).setPassword(SBStrUtils.EmptyString);

            // Allows at most 3 redirects, and prefers keep-alive over HTTP/1.1 during the
            // authorization exchange.
            FHTTPClient.setMaxRedirections(3);
            FHTTPClient.setKeepAlivePolicy(TSBHTTPKeepAlivePolicy.kapPreferKeepAlive);
            FHTTPClient.setHTTPVersion(TSBHTTPVersion.hvHTTP11);


            FOAuth = new TElOAuth2Client();
            FOAuth.setAuthURL("https://www.dropbox.com/1/oauth2/authorize");
            FOAuth.setClientID(FAppKey);
            FOAuth.setClientSecret(FAppSecret);
            FOAuth.setGrantType(TSBOAuth2GrantType.oauthAuthorizationCode);
            FOAuth.setRedirectURL(FRedirectURL);
            FOAuth.setTokenURL("https://api.dropbox.com/1/oauth2/token");
            FOAuth.setUseURLParams(false);


            TElOAuth2Request request = FOAuth.start();
            Result = request.getURL();
            SBUtils.freeAndNil(new Object[] { request });

            return Result;
    }

    /**
     * Exchanges the code from the redirect for an access token. After success, requests go out
     * with OAuth2 and carry the token as the password.
     */
    public final void completeAuthorization2(String AuthorizationCode) {
        TElOAuth2Request request;
        TElStringList header;
        byte[] buffer;


            if (FOAuth != null)
            {
                buffer = new byte[0];
                request = null;
                if (!SBStrUtils.stringIsEmpty(AuthorizationCode))
                {
                    try
                    {
                        header = new TElStringList();
                        try
                        {
                            String line;
                            line = "";
                            // The authorization code is wrapped in a synthetic request line so the
                            // OAuth client can parse it as if the browser redirect had reached it.
                            // The code is URL-encoded so that characters like '&' or spaces cannot
                            // split the query.
                            line += "GET /?code=" + SBEncoding.urlEncode(AuthorizationCode) + " HTTP/1.1";
                            header.add(line);
                            request = FOAuth.process(header, SBUtils.emptyArray());
                        }
                        finally {
                            SBUtils.freeAndNil(new Object[] { header });
                        }
                        //
                        ((TElHTTPParams)FHTTPClient.getRequestParameters()).getCustomHeaders().assign(request.getHeader());

                        SBStreams.streamClear(FOutputStream);
                        FHTTPClient.setOutputStream(FOutputStream);
                        FHTTPClient.post(request.getURL(), request.getBody());
                        ((TElHTTPParams)FHTTPClient.getRequestParameters()).getCustomHeaders().clear();
                        //
                        if (FHTTPClient.getServerStatusCode() == 200)
                        {
                            // Size the buffer to the whole response stream. If the stream is
                            // empty, the buffer stays empty and an empty body is passed to
                            // process.
                            buffer = (byte[])system.fpc_setlength_dynarr_generic(buffer, new byte[(int)SBStreams.streamSize(FOutputStream)], false, true);
                            if (((buffer != null) ? buffer.length : 0) > 0)
                            {
                                ((TElStream)FOutputStream).setPosition(0);
                                byte[][] bufferHolder = new byte[][] { buffer };
                                SBStreams.streamRead(FOutputStream, bufferHolder, 0, ((buffer != null) ? buffer.length : 0));
                                buffer = bufferHolder[0];
                                SBStreams.streamClear(FOutputStream);
                            };
                            //
                            Object[] requestHolder = new Object[] { request };
                            SBUtils.freeAndNil(requestHolder);
                            request = (TElOAuth2Request) requestHolder[0];
                            // The second process call consumes the token response. A null result
                            // means the exchange finished, and any other result is treated as
                            // failure (129052).
                            request = FOAuth.process(FHTTPClient.getResponseHeaders(), buffer);
                            if (request != null)
                                throw new EElDropboxDataStorageError(129052, "Authorization failed");
                            SBUtils.releaseArray(new byte[][] { buffer });
                        }
                        else
                            throw new EElDropboxDataStorageError(129029, "HTTP request failed with code %d, message is %s", FHTTPClient.getServerStatusCode(), FHTTPClient.getServerReasonPhrase());
                    }
                    finally {
                        SBUtils.freeAndNil(new Object[] { request });
                    }
                }
                else
                    throw new EElDropboxDataStorageError(129058, "Authorization code could not be empty");

                FAccessToken = FOAuth.getAccessToken();
                FAccessTokenExpiresAt = FOAuth.getExpiresAt();

                ((TElHTTPCustomRequestParams)FHTTPClient.getRequestParameters()).setPassword(FAccessToken);
                FHTTPClient.setUseOAuth2(true);

                // FOAuth is freed after success, so calling this method a second time throws
                // 129056 until startAuthorization2 runs again.
                Object[] oauthHolder = new Object[] { FOAuth };
                SBUtils.freeAndNil(oauthHolder);
                FOAuth = (TElOAuth2Client) oauthHolder[0];
            }
            else
                throw new EElDropboxDataStorageError(129056,
                        "Authorization has not been started; call StartAuthorization or StartAuthorization2 method first");
    }

    /**
     * Forgets the OAuth2 session and the access token and resets the expiry to empty. The
     * connection is closed so a later request opens a new one.
     */
    public final void cancelAuthorization2() {
        Object[] oauthHolder = new Object[] { FOAuth };
        SBUtils.freeAndNil(oauthHolder);
        FOAuth = (TElOAuth2Client) oauthHolder[0];
        String[] accessToken = new String[] { FAccessToken };
        SBUtils.releaseString(accessToken);
        FAccessToken = accessToken[0];
        FAccessTokenExpiresAt = SBUtils.emptyDateTime();

        if (FHTTPClient != null)
            ((TElCustomSimpleSSLClient)FHTTPClient).close(false);
    }


    /**
     * Uses FDefaultLocale. The reply is decoded from UTF-8 and the raw buffer released afterwards.
     */
    public final String getAccountInfoStr() {
        String Result;

        Result = getAccountInfoStr(FDefaultLocale);

        return Result;
    }

    public final String getAccountInfoStr(String Locale) {
        String Result;
        byte[] buf;

            buf = new byte[0];
            buf = intGetAccountInfo(Locale);
            Result = SBStrUtils.utf8ToStr(buf);
            SBUtils.releaseArray(new byte[][] { buf });

            return Result;
    }

    public final TElDropboxAccountInfo getAccountInfo() {
        TElDropboxAccountInfo Result;

            Result = getAccountInfo(FDefaultLocale);

            return Result;
    }

    public final TElDropboxAccountInfo getAccountInfo(String Locale) {
        TElDropboxAccountInfo Result;
        byte[] buf;

            buf = new byte[0];

            buf = intGetAccountInfo(Locale);
            Result = parseAccountInfo(buf);
            SBUtils.releaseArray(new byte[][] { buf });

            return Result;
    }



// OBJECTS

    public final TElDropboxDataStorageObject acquireObject(String Path) {
        TElDropboxDataStorageObject Result;

            Result = acquireObject(Path, SBStrUtils.EmptyString);

            return Result;
    }

    /**
     * An empty Rev is passed through unchanged to the acquire parameters. The parameters are freed
     * even if the acquire throws.
     */
    public final TElDropboxDataStorageObject acquireObject(String Path, String Rev) {
        TElDropboxDataStorageObject Result;
        TElDropboxBaseParams params;

            Result = null;

        params = new TElDropboxObjectAcquireParams(Path, FDefaultLocale, Rev, null);

        try
        {
            Result = (TElDropboxDataStorageObject)dsAcquireObject(params);
        }
        finally {
            SBUtils.freeAndNil(new Object[] { params });
        }

        return Result;
    }

    public final void list(String Path, TElDataStorageObjectList Objects) {
        TElDropboxListParams pars;

        // Same list parameters as in list(String), so both overloads return the same entries.
        pars = new TElDropboxListParams(Path, SBStrUtils.EmptyString, -1, SBStrUtils.EmptyString, true, false, SBStrUtils.EmptyString, null);

        try
        {
            dsList(pars, Objects);
        }
        finally
        {
          SBUtils.freeAndNil(new Object[] { pars });
        };
    }

    public final void list(TElDropboxDataStorageObject Dir, TElDataStorageObjectList Objects) {
            // Listing a file is refused with 129026 before any request is made.
            if (!Dir.getDirectory())
            throw new EElDropboxDataStorageError(129026, "Cannot perform List on a file");
            list(Dir.getPath(), Objects);
    }

    public final String[] list(String Path) {
        String[] Result;
        TElDropboxListParams pars;
        TElDataStorageObjectList objs;
        int i;

            Result = new String[0];

            pars = null;

            objs = new TElDataStorageObjectList();

            try
            {
                pars = new TElDropboxListParams(Path, SBStrUtils.EmptyString, -1, SBStrUtils.EmptyString, true, false, SBStrUtils.EmptyString, null);

                try
                {
                    dsList(pars, objs);
                }
                finally
                {
                  SBUtils.freeAndNil(new Object[] { pars });
                };

                // The result has one path per listed object, and an empty listing gives an empty
                // array.
                Result = (String[])system.fpc_setlength_dynarr_generic(Result, new String[objs.getCount()], false, true);
                if (objs.getCount() - 1 >= 0)
                {
                    i = -1;
                    do
                    {
                        i = i + 1;
                        Result[i] = ((TElDropboxDataStorageObject)objs.getObject(i)).getPath();
                    }
                    while (objs.getCount() - 1 > i);
                };
            }
            finally
            {
                SBUtils.freeAndNil(new Object[] { objs });
            };

            return Result;
    }

    public final String[] list(TElDropboxDataStorageObject Dir) {
        String[] Result;
            Result = new String[0];

            if (!Dir.getDirectory())
            throw new EElDropboxDataStorageError(129026, "Cannot perform List on a file");
            Result = list(Dir.getPath());

            return Result;
    }

    public final TElDropboxDataStorageObject createObject(String Path) {
        TElDropboxDataStorageObject Result;

            Result = createObject(Path, null);

            return Result;
    }

    /**
     * Creates the object by writing an empty stream under the storage-wide overwrite setting. It
     * is then acquired again so the caller receives its stored metadata.
     */
    public final TElDropboxDataStorageObject createObject(String Path, TElCustomDataStorageSecurityHandler Handler) {
        TElDropboxDataStorageObject Result;
        TElMemoryStream emptyStream;

            Result = null;
            emptyStream = new TElMemoryStream();
            try
            {
                writeObject(Path, super.FOverwrite, SBStrUtils.EmptyString, emptyStream, Handler);
                Result = acquireObject(Path);
            }
            finally
            {
              SBUtils.freeAndNil(new Object[] { emptyStream });
            };

            return Result;
    }


}
