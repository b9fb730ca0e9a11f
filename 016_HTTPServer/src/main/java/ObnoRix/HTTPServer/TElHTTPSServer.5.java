package ObnoRix.HTTPServer;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBHTTPSConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.HTTPCommon.SBHTTPSCommon;
import ObnoRix.HTTPCommon.TElHTTPChunkedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPCommon.TElWebSocketBase;
import ObnoRix.HTTPCommon.TSBHTTPMethod;
import ObnoRix.SSLCommon.IElSSLCertificateHandlerContainer;
import ObnoRix.SSLServer.TElSSLServer;

import java.util.Date;
import org.freepascal.rtl.system;

/**
 * The HTTPS server side. It parses requests arriving through FServer and tracks the per-connection
 * stage, the current request, the session and OAuth2 endpoints.
 */
public class TElHTTPSServer 
    extends TSBBaseObject 
    implements IElSSLCertificateHandlerContainer
{

    protected TSBHTTPServerConnStage FConnStage;
    protected TElSSLServer FServer;
    protected TElHTTPChunkedProcessor FReqChunkedProcessor;
    protected TElHTTPCompressedProcessor FReqCompressedProcessor;
    protected TElHTTPServerRequestParams FCurrentRequestParams;
    protected TElWebSocketServer FWSServer;
    protected boolean FSendForbiddenAuto;
    // properties
    protected TElHTTPCustomSessionManager FSessionManager;
    protected String FLoginURL;
    protected String FLogoutURL;
    protected boolean FCollectReceivedData;
    protected byte[] FCollectedData;
    protected int FSessionTTL;
    protected int FTokenTTL;
    protected String FSessionCookieName;
    protected TElHTTPSession FCurrentSession;
    protected String FCurrentCookie;
    protected String FAfterLogoutPage;
    protected String FAuthorizationDeniedPage;
    protected String FAuthDenyURL;
    protected String FAuthAllowURL;
    protected String FTokenType;
    protected boolean FFireOnBodyEvent;
    protected boolean FUseOAuth2;
    protected TElHTTPOAuth2CustomApplicationStorage FApplicationInfoStorage;
    protected String FAuthorizationURL;
    protected String FTokenURL;

    /**
     * Parses one request header block that starts at Index in Header. It fills
     * FCurrentRequestParams, resolves the session and sets FConnStage. It returns the offset where
     * the body starts, or -1 if no header terminator is found or a 403 could not be sent.
     */
    protected final int parseHeader(byte[] Header, int Index, int Size)
    {
      try{
        TSBBoolean Accept;
        String HeaderName;
        String HeaderValue;
        byte[] TmpS;
        String TempStr;
        String FCurHeader;
        String Key;
        String Option;
        byte[] Delimiter;
        String Cookie;
        String DTStr;
        String SessID;
        String Token;
        String TokenURL;
        int result = 0;
        int headerIndex = 0;
        int AIndex = 0;
        int EndHeaderIndex = 0;
        boolean HeaderKnown = false;
        TElHTTPServerResponseParams Resp = null;
        TElHTTPSession Sess = null;
        Accept = new TSBBoolean();
        HeaderName = "";
        HeaderValue = "";
        TmpS = new byte[0];
        TempStr = "";
        FCurHeader = "";
        Key = "";
        Option = "";
        Delimiter = new byte[0];
        Cookie = "";
        DTStr = "";
        SessID = "";
        Token = "";
        TokenURL = "";
        {
            byte[][] btmp = new byte[][]{TmpS};
            SBUtils.setLength(btmp, 0);
            TmpS = btmp[0];
        }
        // This is reset on every call. It is cleared only by the OAuth2 endpoint branches and by a
        // failed automatic 403.
        FFireOnBodyEvent = true;
        EndHeaderIndex = 0;
        {
            byte[][] btmp = new byte[][]{Delimiter};
            SBUtils.setLength(btmp, 0);
            Delimiter = btmp[0];
        }
        {
            byte[][] btmp = new byte[][]{Delimiter};
            int[] itmp = new int[]{EndHeaderIndex};
            boolean delimiterFound = SBHTTPSCommon.httpHeaderGetDelimiter(Header, Index, Size, btmp, itmp);
            Delimiter = btmp[0];
            EndHeaderIndex = itmp[0];
            if (!delimiterFound)
            {
                result = -1;
                return result;
            }
        }
        try{
            // From here on, Header holds only the header block without its terminator, so offsets
            // inside it start at 0.
            Header = SBStrUtils.sbCopy(Header, Index, EndHeaderIndex - Index);
            // The returned offset points just past the blank line that ends the header block,
            // which is the delimiter written twice. With a two-byte delimiter and the header block
            // ending at offset 100, the body starts at 104.
            result = EndHeaderIndex + ((Delimiter != null ? Delimiter.length : 0) << 1);
            // The request line runs up to the first delimiter. With no delimiter, the whole block
            // is the request line.
            AIndex = SBStrUtils.sbPos(Delimiter, Header, 0);
            if (AIndex != -1)
                TmpS = SBStrUtils.sbCopy(Header, 0, AIndex);
            else
                TmpS = Header;
            AIndex = SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.SpaceByteArray), TmpS, 0);
            if (AIndex != -1)
            {
                // fetching method and the request string
                FCurrentRequestParams.FMethodStr = SBStrUtils.upperCase(SBUtils.stringOfBytes(SBStrUtils.sbCopy(TmpS, 0, AIndex)));
                if ((system.fpc_unicodestr_compare_equal(FCurrentRequestParams.FMethodStr, "GET")) == 0)
                    FCurrentRequestParams.setMethod(TSBHTTPMethod.hmGet);
                else if ((system.fpc_unicodestr_compare_equal(FCurrentRequestParams.FMethodStr, "POST")) == 0)
                    FCurrentRequestParams.setMethod(TSBHTTPMethod.hmPost);
                else if ((system.fpc_unicodestr_compare_equal(FCurrentRequestParams.FMethodStr, "HEAD")) == 0)
                    FCurrentRequestParams.setMethod(TSBHTTPMethod.hmHead);
                else if ((system.fpc_unicodestr_compare_equal(FCurrentRequestParams.FMethodStr, "PUT")) == 0)
                    FCurrentRequestParams.setMethod(TSBHTTPMethod.hmPut);
                else if ((system.fpc_unicodestr_compare_equal(FCurrentRequestParams.FMethodStr, "DELETE")) == 0)
                    FCurrentRequestParams.setMethod(TSBHTTPMethod.hmDelete);
                else if ((system.fpc_unicodestr_compare_equal(FCurrentRequestParams.FMethodStr, "OPTIONS")) == 0)
                    FCurrentRequestParams.setMethod(TSBHTTPMethod.hmOptions);
                else if ((system.fpc_unicodestr_compare_equal(FCurrentRequestParams.FMethodStr, "CONNECT")) == 0)
                    FCurrentRequestParams.setMethod(TSBHTTPMethod.hmConnect);
                else if ((system.fpc_unicodestr_compare_equal(FCurrentRequestParams.FMethodStr, "TRACE")) == 0)
                    FCurrentRequestParams.setMethod(TSBHTTPMethod.hmTrace);
                else
                {
                    FCurrentRequestParams.setMethod(TSBHTTPMethod.hmCustom);
                    FCurrentRequestParams.setCustomMethod(FCurrentRequestParams.FMethodStr);
                }
                // The URL is the text between the first and second space. A request line with
                // fewer than two spaces is rejected.
                TmpS = SBStrUtils.sbCopy(TmpS, AIndex + 1, TmpS != null ? TmpS.length : 0);
                AIndex = SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.SpaceByteArray), TmpS, 0);
                if (AIndex != -1)
                    FCurrentRequestParams.setURL(SBUtils.stringOfBytes(SBStrUtils.sbCopy(TmpS, 0, AIndex)));
                else
                    throw new EElHTTPSServerError("Invalid client request.", 100360);
                TmpS = SBStrUtils.sbCopy(TmpS, AIndex + 1, TmpS != null ? TmpS.length : 0);
                // fetching the HTTP version
                if (SBUtils.compareContent(TmpS, TByteArrayConst.assign(SBHTTPSConstants.HTTP10ByteArray)))
                    FCurrentRequestParams.setHTTPVersion(TSBHTTPVersion.hvHTTP10);
                else if (SBUtils.compareContent(TmpS, TByteArrayConst.assign(SBHTTPSConstants.HTTP11ByteArray)))
                    FCurrentRequestParams.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
                else
                    throw new EElHTTPSServerError("Invalid client request.", 100360);
            }
            else
                throw new EElHTTPSServerError("Invalid client request.", 100360);
            // The first split line is the request line, which was already parsed above, so it is
            // dropped before header matching starts.
            splitHeaders(Header, Delimiter);
            FCurrentRequestParams.getCustomHeaders().removeAt(0);
            // This sets the default keep-alive from the parsed version ordinal. A Connection
            // header below may override it.
            FCurrentRequestParams.setKeepAlive(FCurrentRequestParams.getHTTPVersion().fpcOrdinal() == 1);
            headerIndex = 0;
            // headerIndex advances only for unrecognised headers, because removing a recognised
            // one shifts the next entry into the same index. After the loop, the custom header
            // list holds only headers that none of the branches consumed.
            while (headerIndex < FCurrentRequestParams.getCustomHeaders().getCount())
            {
                FCurHeader = FCurrentRequestParams.getCustomHeaders().getString(headerIndex);
                HeaderKnown = false;
                {
                    String[] stmp = new String[1];
                    String[] stmp1 = new String[1];
                    boolean btmp = SBStrUtils.stringSplitPV(FCurHeader, stmp, stmp1, ':');
                    HeaderName = stmp[0];
                    HeaderValue = stmp1[0];
                    // A line without a colon is treated as a header name with no value. Names are
                    // trimmed and upper-cased, so matching ignores case and surrounding spaces.
                    if (!btmp)
                        HeaderName = SBStrUtils.stringToUpper(SBStrUtils.stringTrim(FCurHeader));
                    else
                    {
                        HeaderName = SBStrUtils.stringToUpper(SBStrUtils.stringTrim(HeaderName));
                        HeaderValue = SBStrUtils.stringTrim(HeaderValue);
                    }
                }
                // date field
                if ((system.fpc_unicodestr_compare_equal(HeaderName, "DATE")) == 0)
                    try{
                        HeaderKnown = true;
                        FCurrentRequestParams.setDate(TElHTTPUtils.httpTimeToDateTime(HeaderValue));
                    }
                    catch(Exception e)
                    {
                        // If the handler does not rethrow, an unparsable Date falls back to the
                        // current time. Unparsable If-Modified-Since and If-Unmodified-Since
                        // values leave those properties unchanged.
                        if (SBUtils.defaultExceptionHandler(e))
                            throw e;
                        else
                        {
                            // on Exception
                            FCurrentRequestParams.setDate(new Date());
                        }
                    }
                // user-agent field
                if ((system.fpc_unicodestr_compare_equal(HeaderName, "USER-AGENT")) == 0)
                    try{
                        HeaderKnown = true;
                        FCurrentRequestParams.setUserAgent(HeaderValue);
                    }
                    catch(Exception e)
                    {
                        if (SBUtils.defaultExceptionHandler(e))
                            throw e;
                        else
                        {
                            // on Exception , do nothing
                        }
                    }
                // content-type field
                if ((system.fpc_unicodestr_compare_equal(HeaderName, "CONTENT-TYPE")) == 0)
                    try{
                        HeaderKnown = true;
                        FCurrentRequestParams.setContentType(HeaderValue);
                    }
                    catch(Exception e)
                    {
                        if (SBUtils.defaultExceptionHandler(e))
                            throw e;
                        else
                        {
                            // on Exception , do nothing
                        }
                    }
                // if-modified-since field
                if ((system.fpc_unicodestr_compare_equal(HeaderName, "IF-MODIFIED-SINCE")) == 0)
                    try{
                        HeaderKnown = true;
                        FCurrentRequestParams.setIfModifiedSince(TElHTTPUtils.httpTimeToDateTime(HeaderValue));
                    }
                    catch(Exception e)
                    {
                        if (SBUtils.defaultExceptionHandler(e))
                            throw e;
                        else
                        {
                            // on Exception , do nothing
                        }
                    }
                // if-unmodified-since field
                if ((system.fpc_unicodestr_compare_equal(HeaderName, "IF-UNMODIFIED-SINCE")) == 0)
                    try{
                        HeaderKnown = true;
                        FCurrentRequestParams.setIfUnmodifiedSince(TElHTTPUtils.httpTimeToDateTime(HeaderValue));
                    }
                    catch(Exception e)
                    {
                        if (SBUtils.defaultExceptionHandler(e))
                            throw e;
                        else
                        {
                            // on Exception , do nothing
                        }
                    }
                if ((system.fpc_unicodestr_compare_equal(HeaderName, "HOST")) == 0)
                {
                    HeaderKnown = true;
                    FCurrentRequestParams.setHost(HeaderValue);
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "ACCEPT")) == 0)
                {
                    HeaderKnown = true;
                    FCurrentRequestParams.setAccept(HeaderValue);
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "ACCEPT-CHARSET")) == 0)
                {
                    HeaderKnown = true;
                    FCurrentRequestParams.setAcceptCharset(HeaderValue);
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "ACCEPT-ENCODING")) == 0)
                {
                    HeaderKnown = true;
                    parseHeaderAcceptEncoding(HeaderValue);
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "ACCEPT-LANGUAGE")) == 0)
                {
                    HeaderKnown = true;
                    FCurrentRequestParams.setAcceptLanguage(HeaderValue);
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "AUTHORIZATION")) == 0)
                {
                    HeaderKnown = true;
                    FCurrentRequestParams.setAuthorization(HeaderValue);
                    {
                        String[] stmp = new String[1];
                        String[] stmp1 = new String[1];
                        SBStrUtils.stringSplitPV(HeaderValue, stmp, stmp1, ' ');
                        FCurrentRequestParams.FAuthMethod = stmp[0];
                        TempStr = stmp1[0];
                        SBUtils.releaseString(stmp1);
                        TempStr = stmp1[0];
                    }
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "CONNECTION")) == 0)
                {
                    HeaderValue = SBStrUtils.stringToUpper(SBStrUtils.stringTrim(HeaderValue));
                    // The default can be overridden in one direction only. For version ordinal 1,
                    // only "CLOSE" turns keep-alive off. For any other version, only "KEEP-ALIVE"
                    // turns it on.
                    if (FCurrentRequestParams.getHTTPVersion().fpcOrdinal() != 1)
                        FCurrentRequestParams.setKeepAlive((system.fpc_unicodestr_compare_equal(HeaderValue, "KEEP-ALIVE")) == 0);
                    else
                        FCurrentRequestParams.setKeepAlive((system.fpc_unicodestr_compare_equal(HeaderValue, "CLOSE")) != 0);
                    FCurrentRequestParams.setConnection(HeaderValue);
                    HeaderKnown = true;
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "CONTENT-LENGTH")) == 0)
                {
                    HeaderKnown = true;
                    FCurrentRequestParams.setContentLength(SBStrUtils.strToInt64(HeaderValue));
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "CONTENT-RANGE")) == 0)
                {
                    // Content-Range and Range count as recognised only if they parse. Otherwise
                    // they stay in the custom header list.
                    if (parseHeaderContentRange(HeaderValue))
                        HeaderKnown = true;
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "COOKIE")) == 0)
                {
                    parseHeaderCookie(HeaderValue);
                    HeaderKnown = true;
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "EXPECT")) == 0)
                {
                    HeaderKnown = true;
                    if ((system.fpc_unicodestr_compare_equal(SBStrUtils.stringToUpper(SBStrUtils.stringTrim(HeaderValue)), "100-CONTINUE")) == 0)
                        FCurrentRequestParams.setExpects100Continue(true);
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "RANGE")) == 0)
                {
                    if (parseHeaderRange(HeaderValue))
                        HeaderKnown = true;
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "REFERER")) == 0)
                {
                    HeaderKnown = true;
                    FCurrentRequestParams.setReferer(HeaderValue);
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "TRANSFER-ENCODING")) == 0)
                {
                    HeaderValue = SBStrUtils.stringToUpper(SBStrUtils.stringTrim(HeaderValue));
                    parseHeaderTransferEncoding(HeaderValue);
                    FCurrentRequestParams.FTransferEncSet = true;
                    HeaderKnown = true;
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "IF-MATCH")) == 0)
                {
                    HeaderKnown = true;
                    FCurrentRequestParams.setIfMatch(HeaderValue);
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "IF-NONE-MATCH")) == 0)
                {
                    HeaderKnown = true;
                    FCurrentRequestParams.setIfNoneMatch(HeaderValue);
                }
                // removing the recognized header
                if (HeaderKnown)
                    FCurrentRequestParams.getCustomHeaders().removeAt(headerIndex);
                else
                    headerIndex++;
            }
            // This runs after the loop, so a chunked, gzip or deflate transfer coding overrides
            // any Content-Length header, whatever order the headers came in. The body length then
            // comes from the coding, not from the header.
            if (FCurrentRequestParams.FTransferEncSet && (FCurrentRequestParams.FChunked || FCurrentRequestParams.FGZipped || FCurrentRequestParams.FDeflated))
                FCurrentRequestParams.setContentLength(-1L);
            // This is evaluated after all headers are consumed, so it sees the final request
            // params.
            FCurrentRequestParams.FWebSocketRequest = checkIfWebSocketRequest(FCurrentRequestParams);
            // determining if authorization method is known
            FCurrentRequestParams.setRequireAuth(getAuthBasic() || getAuthDigest() || (getAuthWebForm() && FSessionManager != null));
            FCurrentRequestParams.setRequireOAuth2(FUseOAuth2);
            // Both body decoders are reinitialised for every request, so state from a previous
            // request on this connection does not carry over.
            FReqCompressedProcessor.initialize(false);
            FReqChunkedProcessor.initialize(false);
            // Accept starts as true, so a handler that leaves it alone accepts the request. A
            // rejected request gets only the optional automatic 403.
            TSBBoolean.assign(true).fpcDeepCopy(Accept);
            doRequestHeadersReceived(FCurrentRequestParams, Accept);
            if (!TSBBoolean.not(Accept))
            {
                // Body collection state is reset per request. Only the login and token branches
                // turn collection back on.
                FCollectReceivedData = false;
                FCollectedData = SBUtils.emptyArray();
                // checking authorization and session id
                if (FUseOAuth2 && FApplicationInfoStorage != null && SBStrUtils.stringEquals(FCurrentRequestParams.getURL(), FTokenURL) && FCurrentRequestParams.getMethod().fpcOrdinal() == 1)
                {
                    FConnStage = TSBHTTPServerConnStage.csBody;
                    FCollectReceivedData = true;
                }
                else
                {
                    // Session lookup order: the session ID is tried first. An OAuth2 access token
                    // is tried only when no session ID was found. If neither finds a session, a
                    // new one is created below.
                    if (FSessionManager != null)
                    {
                        Sess = null;
                        String[] stmp = new String[1];
                        boolean sessionIDFound = extractSessionID(FCurrentRequestParams, stmp);
                        SessID = stmp[0];
                        if (!sessionIDFound)
                        {
                            if (FUseOAuth2)
                            {
                                stmp = new String[1];
                                boolean tokenFound = extractAccessToken(FCurrentRequestParams, stmp);
                                Token = stmp[0];
                                if (tokenFound)
                                {
                                    // The access token is only a lookup key. Finding the session
                                    // marks it as OAuth2-authenticated.
                                    Sess = FSessionManager.findByAccessToken(Token);
                                    if (Sess != null)
                                        Sess.setOAuth2Authenticated(true);
                                    String[] stmp1 = new String[]{Token};
                                    SBUtils.releaseString(stmp1);
                                    Token = stmp1[0];
                                }
                            }
                        }
                        else
                            Sess = FSessionManager.findBySessionID(SessID);
                        if (Sess == null)
                        {
                            Sess = new TElHTTPSession();
                            Sess.generate(FSessionTTL);
                            {
                                // Builds the session cookie. With cookie name "SID" and session ID
                                // "abc", this gives "SID=abc; Path=/". "; Expires=..." is appended
                                // only when FSessionTTL is positive, so a zero or negative TTL
                                // yields a cookie with no expiry.
                                String[] stmp1 = new String[]{Cookie};
                                String[] stmp2 = new String[4];
                                stmp2[0] = FSessionCookieName;
                                stmp2[1] = "=";
                                stmp2[2] = Sess.getSessionID();
                                stmp2[3] = "; Path=/";
                                system.fpc_unicodestr_concat_multi(stmp1, stmp2);
                                Cookie = stmp1[0];
                            }
                            if (FSessionTTL > 0)
                            {
                                DTStr = TElHTTPUtils.dateTimeToHTTPTime(Sess.getExpires());
                                {
                                    String[] stmp1 = new String[]{Cookie};
                                    String[] stmp2 = new String[3];
                                    stmp2[0] = Cookie;
                                    stmp2[1] = "; Expires=";
                                    stmp2[2] = DTStr;
                                    system.fpc_unicodestr_concat_multi(stmp1, stmp2);
                                    Cookie = stmp1[0];
                                }
                                {
                                    String[] stmp1 = new String[]{DTStr};
                                    SBUtils.releaseString(stmp1);
                                    DTStr = stmp1[0];
                                }
                            }
                            FSessionManager.add(Sess);
                            FCurrentSession = Sess;
                            // The requested URL is stored on the new session, so it is known where
                            // this client first arrived.
                            FCurrentSession.setRedirectURL(FCurrentRequestParams.getURL());
                            FCurrentCookie = Cookie;
                            doSessionCreate(FCurrentRequestParams, FCurrentSession, Cookie);
                        }
                        else
                        {
                            // An expired session is removed, reported through doSessionDestroy and
                            // freed. A live session whose OAuth2 access token has expired stays
                            // registered, but it is not attached to this request.
                            if (!Sess.isExpired())
                            {
                                if (!FUseOAuth2 || !Sess.isAccessTokenExpired())
                                {
                                    FCurrentRequestParams.setUsername(Sess.getUsername());
                                    FCurrentSession = Sess;
                                }
                                else
                                    FCurrentSession = null;
                            }
                            else
                            // session is expired
                            {
                                FSessionManager.remove(Sess);
                                // log out user!
                                doSessionDestroy(FCurrentRequestParams, Sess);
                                Object[] otmp = new Object[]{Sess};
                                SBUtils.freeAndNil(otmp);
                                Sess = (TElHTTPSession) otmp[0];
                                FCurrentSession = null;
                            }
                        }
                    }
                    FCurrentRequestParams.setSession(FCurrentSession);
                    // at this point we know the session is ok (might be a brand new or not)
                    // login attempt?
                    if (SBStrUtils.stringEquals(FCurrentRequestParams.getURL(), FLoginURL) && FCurrentRequestParams.getMethod().fpcOrdinal() == 1)
                    {
                        FConnStage = TSBHTTPServerConnStage.csBody;
                        FCollectReceivedData = true;
                    }
                    else if (checkAuthorization())
                    {
                        // Logout requires an exact URL match with method ordinal 0. The session is
                        // destroyed only if the manager actually removed it. Control then falls
                        // through to doAfterAuthorization like any other request.
                        if (SBStrUtils.stringEquals(FCurrentRequestParams.getURL(), FLogoutURL) && FCurrentRequestParams.getMethod().fpcOrdinal() == 0)
                        // logout attempt?
                        {
                            if (FSessionManager != null && FCurrentSession != null)
                            {
                                if (FSessionManager.remove(FCurrentSession))
                                {
                                    // An after-logout page replaces the URL and sets SkipAuth, so
                                    // the now session-less client can still be served that page.
                                    if ((FAfterLogoutPage != null ? FAfterLogoutPage.length() : 0) > 0)
                                    {
                                        FCurrentRequestParams.setURL(FAfterLogoutPage);
                                        FCurrentRequestParams.setSkipAuth(true);
                                    }
                                    doSessionDestroy(FCurrentRequestParams, FCurrentSession);
                                    Object[] otmp = new Object[]{FCurrentSession};
                                    SBUtils.freeAndNil(otmp);
                                    FCurrentSession = (TElHTTPSession) otmp[0];
                                }
                            }
                        }
                        else if (FUseOAuth2 && FApplicationInfoStorage != null)
                        {
                            // The authorization endpoint is matched with URL parameters stripped,
                            // unlike the other endpoints. The OAuth2 request is handled here and
                            // body events are suppressed. The return value is still the body
                            // offset.
                            if (SBStrUtils.stringEquals(TElHTTPUtils.removeURLParams(TElHTTPUtils.class, FCurrentRequestParams.getURL()), FAuthorizationURL))
                            {
                                this.processOAuth2Request();
                                FFireOnBodyEvent = false;
                                return result;
                            }
                            if (FCurrentSession != null)
                            {
                                String[] stmp = new String[]{""};
                                // The deny and allow URLs are the configured base plus the
                                // session's confirm postfix. For example, "/deny" with postfix
                                // "?c=1" matches only the request URL "/deny?c=1".
                                system.fpc_unicodestr_concat(stmp, FAuthDenyURL, FCurrentSession.getConfirmPostfix());
                                if (SBStrUtils.stringEquals(FCurrentRequestParams.getURL(), stmp[0]))
                                {
                                    if ((FAuthorizationDeniedPage != null ? FAuthorizationDeniedPage.length() : 0) > 0)
                                    {
                                        FCurrentRequestParams.setURL(FAuthorizationDeniedPage);
                                        FCurrentRequestParams.setSkipAuth(true);
                                    }
                                    FCurrentSession.resetOAuth2();
                                    doAuthorizationDenied(FCurrentRequestParams, FCurrentSession);
                                }
                                else
                                {
                                    stmp = new String[]{""};
                                    system.fpc_unicodestr_concat(stmp, FAuthAllowURL, FCurrentSession.getConfirmPostfix());
                                    if (SBStrUtils.stringEquals(FCurrentRequestParams.getURL(), stmp[0]))
                                    {
                                        // Grant type ordinal 0 redirects with the code as a query
                                        // parameter. Ordinal 1 puts the token in the URL fragment.
                                        // With token type "Bearer" and a TTL of 3600, the fragment
                                        // ends "&token_type=Bearer&expires_in=3600". "&state=" is
                                        // added URL-encoded only if a state is present.
                                        switch(FCurrentSession.getGrantType().fpcOrdinal())
                                        {
                                            case 0:
                                            {
                                                String[] stmp1 = new String[]{""};
                                                system.fpc_unicodestr_concat(stmp1, "?code=", FCurrentSession.getAuthCode());
                                                this.sendRedirectTo(TElHTTPUtils.urlConcat(TElHTTPUtils.class, FCurrentSession.getRedirectURL(), stmp1[0]), TSBOAUTH2ErrorReportType.oerParam);
                                                break;
                                            }
                                            case 1:
                                            {
                                                String[] stmp1 = new String[]{""};
                                                system.fpc_unicodestr_concat(stmp1, "#access_token=", FCurrentSession.getAccessToken());
                                                String[] stmp2 = new String[]{TokenURL};
                                                String[] stmp3 = new String[5];
                                                stmp3[0] = TElHTTPUtils.urlConcat(TElHTTPUtils.class, FCurrentSession.getRedirectURL(), stmp1[0]);
                                                stmp3[1] = "&token_type=";
                                                stmp3[2] = FTokenType;
                                                stmp3[3] = "&expires_in=";
                                                stmp3[4] = SBStrUtils.intToStr(FTokenTTL);
                                                system.fpc_unicodestr_concat_multi(stmp2, stmp3);
                                                TokenURL = stmp2[0];
                                                String state = FCurrentSession.getState();
                                                if ((state != null ? state.length() : 0) > 0)
                                                {
                                                    String[] stmp4 = new String[]{TokenURL};
                                                    String[] stmp5 = new String[3];
                                                    stmp5[0] = TokenURL;
                                                    stmp5[1] = "&state=";
                                                    stmp5[2] = SBEncoding.urlEncode(FCurrentSession.getState());
                                                    system.fpc_unicodestr_concat_multi(stmp4, stmp5);
                                                    TokenURL = stmp4[0];
                                                }
                                                this.sendRedirectTo(TokenURL, TSBOAUTH2ErrorReportType.oerFragment);
                                                String[] stmp6 = new String[]{TokenURL};
                                                SBUtils.releaseString(stmp6);
                                                TokenURL = stmp6[0];
                                                break;
                                            }
                                            default:
                                                throw new Exception("Error Message");
                                        }
                                        // After either redirect, the response has been sent, so
                                        // body events are suppressed and the header offset is
                                        // returned.
                                        FFireOnBodyEvent = false;
                                        return result;
                                    }
                                }
                            }
                        }
                        TSBBoolean.assign(true).fpcDeepCopy(Accept);
                        doAfterAuthorization(FCurrentRequestParams, Accept);
                        if (!TSBBoolean.not(Accept))
                        {
                            if (!FCurrentRequestParams.FWebSocketRequest)
                            {
                                // Method ordinal 7 switches the connection to the tunnel stage
                                // instead of reading a body.
                                if (FCurrentRequestParams.getMethod().fpcOrdinal() == 7)
                                {
                                    FConnStage = TSBHTTPServerConnStage.csTunnel;
                                }
                                else 
                                    if (FCurrentRequestParams.getContentLength() <= 0 && !FCurrentRequestParams.FChunked)
                                    {
                                        Object[] otmp = new Object[]{FCurrentRequestParams};
                                        SBUtils.freeAndNil(otmp);
                                        FCurrentRequestParams = (TElHTTPServerRequestParams) otmp[0];
                                    }
                                    else
                                        FConnStage = TSBHTTPServerConnStage.csBody;
                            }
                            else
                            {
                                // The WebSocket server must receive the peer's protocol and
                                // extension lists before getProtocolStr and getExtensionsStr are
                                // read below.
                                FWSServer = new TElWebSocketServer(FServer);
                                doBeforeWebSocketServerUsed();
                                // composing websocket response
                                // processing protocols and extensions
                                FWSServer.setPeerSubProtocolStr(TElHTTPUtils.getHeaderByName(FCurrentRequestParams.getCustomHeaders(), "Sec-WebSocket-Protocol"));
                                FWSServer.setPeerExtensionsStr(TElHTTPUtils.getHeaderByName(FCurrentRequestParams.getCustomHeaders(), "Sec-WebSocket-Extensions"));
                                // The 101 upgrade response is sent with compression and chunking
                                // disabled, because the connection stops carrying HTTP bodies
                                // after it.
                                Resp = new TElHTTPServerResponseParams();
                                Resp.setStatusCode(101);
                                Resp.setReasonPhrase(SBHTTPSServer.getDefaultReasonPhrase(101));
                                Resp.setUseCompression(false);
                                Resp.setUseChunkedTransfer(false);
                                Resp.setWebSocketResponse(true);
                                Key = TElHTTPUtils.getHeaderByName(FCurrentRequestParams.getCustomHeaders(), "Sec-WebSocket-Key");
                                {
                                    String[] stmp = new String[]{""};
                                    // The accept value is derived from the client's
                                    // Sec-WebSocket-Key. Protocol and extension headers are added
                                    // only when the negotiated strings are non-empty.
                                    system.fpc_unicodestr_concat(stmp, "Sec-WebSocket-Accept: ", TElWebSocketBase.createWebSocketAccept(TElWebSocketServer.class, Key));
                                    Resp.getCustomHeaders().add(stmp[0]);
                                }
                                Option = FWSServer.getProtocolStr();
                                if ((Option != null ? Option.length() : 0) > 0)
                                {
                                    String[] stmp = new String[]{""};
                                    system.fpc_unicodestr_concat(stmp, "Sec-WebSocket-Protocol: ", Option);
                                    Resp.getCustomHeaders().add(stmp[0]);
                                }
                                Option = FWSServer.getExtensionsStr();
                                if ((Option != null ? Option.length() : 0) > 0)
                                {
                                    String[] stmp = new String[]{""};
                                    system.fpc_unicodestr_concat(stmp, "Sec-WebSocket-Extensions: ", Option);
                                    Resp.getCustomHeaders().add(stmp[0]);
                                }
                                sendResponseHeaders(FCurrentRequestParams, Resp);
                                responseComplete();
                                // The upgrade request needs no further handling, so its params are
                                // freed before the connection-established event fires.
                                Object[] otmp = new Object[]{FCurrentRequestParams};
                                SBUtils.freeAndNil(otmp);
                                FCurrentRequestParams = (TElHTTPServerRequestParams) otmp[0];
                                doWebSocketConnectionEstablished();
                            }
                        }
                        else if (FSendForbiddenAuto)
                        {
                            // the 403 response could not be sent
                            if (!sendStatusCode(403))
                            {
                                FFireOnBodyEvent = false;
                                result = -1;
                            }
                        }
                    }
                }
            }
            else
            {
                if (FSendForbiddenAuto)
                {
                    // the 403 response could not be sent
                    if (!sendStatusCode(403))
                    {
                        FFireOnBodyEvent = false;
                        result = -1;
                    }
                }
            }
        } finally{
            {
                byte[][] btmp = new byte[][]{TmpS};
                SBUtils.releaseArray(btmp);
                TmpS = btmp[0];
            }
            {
                byte[][] btmp = new byte[][]{Delimiter};
                SBUtils.releaseArray(btmp);
                Delimiter = btmp[0];
            }
            HeaderName = "";
            HeaderValue = "";
            FCurHeader = "";
        }
        return result;
      } catch (Throwable undeclared$) {
        throw rethrow$(undeclared$);
      }
    }

}
