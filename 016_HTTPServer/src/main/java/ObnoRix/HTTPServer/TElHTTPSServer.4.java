package ObnoRix.HTTPServer;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElSRPCredentialStore;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.HTTPCommon.TElHTTPChunkedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.SSLCommon.IElSSLCertificateHandlerContainer;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLServer.TElSSLServer;
import ObnoRix.SSLServer.TElSessionPool;
import ObnoRix.SSLServer.TSBAuthenticationLevel;
import org.freepascal.rtl.system;

/**
 * Secure HTTP server.<para>
 * This server can be used either to host normal HTTP sites (over HTTP), or secure ones (HTTPS).
 * </para>
 */
public class TElHTTPSServer extends TSBBaseObject implements IElSSLCertificateHandlerContainer
{
  
    /**
     * Temporary buffer for internal use.
     */
    protected byte[] FInBuffer;

    /**
     * Current connection stage.
     */
    protected TSBHTTPServerConnStage FConnStage;
    
    /**
     * Determines whether a request is a WebSocket opening handshake request.
     * Returns true if the request matches the WebSocket's opening handshake request, returns false otherwise.
     * Internal method. Do not call.
     */
    protected final boolean checkIfWebSocketRequest(TElHTTPServerRequestParams RequestInfo) {
        boolean result = false;
  String Upgrade = "";
  String Connection = "";

  result = false;
  Upgrade = TElHTTPUtils.getHeaderByName(((TElHTTPParams)RequestInfo).getCustomHeaders(), 
  					"Upgrade");
  Connection = ((TElHTTPCustomRequestParams)RequestInfo).getConnection();

  // Method and HTTP version are matched by enum ordinal (method 0, version 1), so reordering
  // either enum changes which requests can qualify.
  if (RequestInfo.getMethod().fpcOrdinal() == 0
	  && RequestInfo.getHTTPVersion().fpcOrdinal() == 1)
	{
	  // host present
	  String host = ((TElHTTPCustomRequestParams)RequestInfo).getHost();
	  // Every check is a case-insensitive substring test, so "Upgrade: websocket, h2c" qualifies.
	  // stringIndexOf is 1-based, so ">= 1" means found and 0 means absent.
	  if (host != null && host.length() > 0
		  && SBStrUtils.stringIndexOf(SBStrUtils.upperCase(Upgrade), "WEBSOCKET") >= 1)
		{
		  // the "Upgrade" header must include the "WebSocket" keyword, the "Connection" header the "Upgrade" token
		  if (SBStrUtils.stringIndexOf(SBStrUtils.upperCase(Connection), "UPGRADE") >= 1)
			{
			  // The key only has to be non-empty and its format is not checked. The version must
			  // equal the string "13" exactly.
			  if (!SBStrUtils.stringEquals(TElHTTPUtils.getHeaderByName(((TElHTTPParams)RequestInfo).getCustomHeaders(), 
					  "Sec-WebSocket-Key"), "") &&
			  // Key is required
			  SBStrUtils.stringEquals(TElHTTPUtils.getHeaderByName(((TElHTTPParams)RequestInfo).getCustomHeaders(), 
					  "Sec-WebSocket-Version"), "13"))
				{
				  // version must be 13
				  result = true;
				}
			}
		}
	}
return result;	
}

    /**
     * Underlying SSL server.
     */
    protected TElSSLServer FServer;
    
    /**
     * Processor for chunked request bodies.
     */
    protected TElHTTPChunkedProcessor FReqChunkedProcessor;
    
    /**
     * Processor for compressed request bodies.
     */
    protected TElHTTPCompressedProcessor FReqCompressedProcessor;
    
    /**
     * Current request parameters.
     */
    protected TElHTTPServerRequestParams FCurrentRequestParams;
    
    /**
     * Returns whether the underlying SSL server is active.
     */
    public final boolean getActive() {
        boolean result = false;
        result = ((TElSSLClass)FServer).getActive();
        return result;
    }

    /**
     * Whether SSL is enabled.
     */
    public final boolean getSSLMode() {
        boolean result = false;
        result = FServer.getEnabled();
        return result;
    }

    /**
     * Whether SSL is enabled.
     */
    public final void setSSLMode(boolean Value) {
        // SSLMode switches FServer's SSL layer on or off, which decides between HTTPS and plain
        // HTTP.
        FServer.setEnabled(Value);
    }

    /**
     * Protocol versions available for negotiation.
     */
    public final short getSSLVersions() {
        short result = 0;
        result = ((TElSSLClass)FServer).getVersions();
        return result;
    }

    /**
     * Protocol versions available for negotiation.
     */
    public final void setSSLVersions(short Value) {
        ((TElSSLClass)FServer).setVersions(Value);
    }

    /**
     * Whether client should send a certificate in order to be accepted.
     */
    protected final boolean getClientAuthentication() {
        boolean result = false;
        result = FServer.getClientAuthentication();
        return result;
    }

    /**
     * Whether client should send a certificate in order to be accepted.
     */
    protected final void setClientAuthentication(boolean Value) {
        FServer.setClientAuthentication(Value);
    }

    /**
     * Certificate storage containing the certificate and the key.
     */
    public final void setCertStorage(TElCustomCertStorage Value) {
        FServer.setCertStorage(Value);
    }

    /**
     * Session pool to be used for SSL session persistence.
     */
    public final void setSSLSessionPool(TElSessionPool Value) {
        FServer.setSessionPool(Value);
    }

    /**
     * Defines the client certificate storage, if any (optional).
     */
    public final void setClientCertStorage(TElCustomCertStorage Value) {
        FServer.setClientCertStorage(Value);
    }

    protected final TSBAuthenticationLevel getAuthenticationLevel() {
        TSBAuthenticationLevel result = TSBAuthenticationLevel.alRequestCert;
        result = FServer.getAuthenticationLevel();
        return result;
    }

    /**
     * Certificate storage containing the certificate and the key.
     */
    public final TElCustomCertStorage getCertStorage() {
        TElCustomCertStorage result = null;
        result = FServer.getCertStorage();
        return result;
    }

    /**
     * Defines the client certificate storage, if any (optional).
     */
    public final TElCustomCertStorage getClientCertStorage() {
        TElCustomCertStorage result = null;
        result = FServer.getClientCertStorage();
        return result;
    }

    protected final boolean getForceCertificateChain() {
        boolean result = false;
        result = FServer.getForceCertificateChain();
        return result;
    }

    /**
     * SSL extensions of the server.
     */
    public final TElServerSSLExtensions getSSLExtensions() {
        TElServerSSLExtensions result = null;
        result = FServer.getExtensions();
        return result;
    }

    /**
     * Keeps remote peer's extensions during SSL handshake.
     */
    public final TElCustomSSLExtensions getSSLPeerExtensions() {
        TElCustomSSLExtensions result = null;
        result = FServer.getPeerExtensions();
        return result;
    }

    /**
     * Session pool to be used for SSL session persistence.
     */
    public final TElSessionPool getSSLSessionPool() {
        TElSessionPool result = null;
        result = FServer.getSessionPool();
        return result;
    }

    protected final void setAuthenticationLevel(TSBAuthenticationLevel Value) {
        FServer.setAuthenticationLevel(Value);
    }

    protected final void setForceCertificateChain(boolean Value) {
        FServer.setForceCertificateChain(Value);
    }

    /**
     * Credential store to be used during the SRP handshake.
     */
    public final TElSRPCredentialStore getSRPCredentialStore() {
        TElSRPCredentialStore result = null;
        result = FServer.getSRPCredentialStore();
        return result;
    }

    /**
     * Credential store to be used during the SRP handshake.
     */
    public final void setSRPCredentialStore(TElSRPCredentialStore Value) {
        FServer.setSRPCredentialStore(Value);
    }

    protected final void initializeFields() {
        // Resets the connection to the header stage before the request state, so parsing restarts
        // at a header.
        FConnStage = TSBHTTPServerConnStage.csHeader;
    // The one-element array passes FInBuffer by reference so setLength can replace it. The result
    // is an empty buffer, not null, which is written back on the next line.
    byte[][] holder = new byte[1][];
    system.fpc_initialize_array_dynarr(holder,0);
    byte[][] buffer = holder;
    buffer[0] = FInBuffer;
     SBUtils.setLength(buffer, 0);;
    FInBuffer = buffer[0];
    initializeRequestFields();
}

    protected final void initializeRequestFields() {
        // Both body processors are reset together, so no chunked or compressed state carries over
        // into the next request.
        FReqChunkedProcessor.initialize(false);
        FReqCompressedProcessor.initialize(false);
}


    protected final void parseHeaderAcceptEncoding(String HeaderValue) {
        
  String Encoding = "";
  String Rest = "";
  TElStringTokenizer Tok = null;
  TElStringList EncList = null;
  int N = 0;
  int i = 0;
  int p = 0;

  Tok = new TElStringTokenizer();
  try
	{
	  Tok.setReturnEmptyTokens(false);
	  Tok.setDelimiters(",");
	  Tok.setSourceString(HeaderValue);
	  Tok.setTrimSpaces(true);
	  EncList = Tok.getAll();
	  try
		{
		  // With an empty or all-blank header the loop does not run, but FAcceptCompression is
		  // still recomputed from the existing flags.
		  N = EncList.getCount() - 1;
		  for (i = 0; i <= N; i++)
			{
			  Encoding = EncList.getString(i);
			  Rest = "";
			  // check if there's a rest
			  p = SBStrUtils.stringIndexOf(Encoding, (char)';');
			  // p is 0 when there is no ';' and 1 when ';' comes first. In both cases the whole
			  // token is taken as the encoding name with no parameters, so ";q=0" matches nothing.
			  if (p <= 1)
				// no rest
				Encoding = SBStrUtils.stringToUpper(Encoding);
			  else
				{
				  // there's a rest
				  Rest = SBStrUtils.stringToUpper(SBStrUtils.stringTrim(SBStrUtils.stringSubstring(Encoding, (1 + p - 1))));
				  // Keeps the characters before ';'. For "gzip;q=0", p is 5 and the result is
				  // "GZIP".
				  Encoding = SBStrUtils.stringToUpper(SBStrUtils.stringTrim(SBStrUtils.stringSubstring(Encoding, 1, (p - 1))));
				}
			  // now parse and set the options
			  if ("GZIP".equals(Encoding))
				{
				  // Only a parameter text of exactly "Q=0" clears the flag. Any other text, or
				  // none, sets it. Encodings that are not listed leave their flags as they were.
				  FCurrentRequestParams.FAcceptGZip = ("Q=0".equals(Rest) == false);
				  // Gzip counts as preferred only when it is the first listed encoding, even if
				  // its flag was just cleared.
				  if (i == 0)
					FCurrentRequestParams.FPreferGzip = true;
				}
			  else
				if ("DEFLATE".equals(Encoding))
				  FCurrentRequestParams.FAcceptDeflate = ("Q=0".equals(Rest) == false);
				else
				  if ("IDENTITY".equals(Encoding))
					FCurrentRequestParams.FAcceptIdentity = ("Q=0".equals(Rest) == false);
			  String[] holder = new String[1];
		system.fpc_initialize_array_unicodestring(holder,0);
		String[] buffer = holder;
		buffer[0] = Rest;
		 SBUtils.releaseString(buffer);;
		Rest = buffer[0];
			}
		  // Identity does not count toward FAcceptCompression; only gzip or deflate do.
		  FCurrentRequestParams.FAcceptCompression = FCurrentRequestParams.FAcceptGZip || FCurrentRequestParams.FAcceptDeflate;
		}
	   finally
		{
		  Object[] wrapper = new Object[1];
		wrapper[0] = EncList;
		 // Runs even if parsing throws, so the list is released on every path.
		 SBUtils.freeAndNil(wrapper);;
		EncList = (TElStringList)wrapper[0];
		}
	  
	}
   finally
	{
	  Object[] wrapper1 = new Object[1];
		wrapper1[0] = Tok;
		 SBUtils.freeAndNil(wrapper1);;
		Tok = (TElStringTokenizer)wrapper1[0];
	  Rest = "";
	  Encoding = "";
	}
}


    
    /**
     * Parses the Transfer-Encoding header value into the current request parameters.
     */
    protected final void parseHeaderTransferEncoding(String HeaderValue) {
        
  String Encoding = "";
  TElStringTokenizer Tok = null;
  TElStringList EncList = null;
  int N = 0;
  int i = 0;

  Tok = new TElStringTokenizer();
  try
	{
	  Tok.setReturnEmptyTokens(false);
	  Tok.setDelimiters(",");
	  Tok.setSourceString(HeaderValue);
	  Tok.setTrimSpaces(true);
	  EncList = Tok.getAll();
	  try
		{
		  N = EncList.getCount() - 1;
		  for (i = 0; i <= N; i++)
			{
			  // Any token other than the four known codings marks the whole header invalid. Flags
			  // here are only ever set, so values from earlier calls on the same request object
			  // stay set.
			  Encoding = SBStrUtils.upperCase(EncList.getString(i));
			  if ("CHUNKED".equals(Encoding))
				FCurrentRequestParams.FChunked = true;
			  else
				if ("GZIP".equals(Encoding))
				  FCurrentRequestParams.FGZipped = true;
				else
				  if ("DEFLATE".equals(Encoding))
					FCurrentRequestParams.FDeflated = true;
				  else
					if ("IDENTITY".equals(Encoding))
					  FCurrentRequestParams.FIdentity = true;
					else
					  FCurrentRequestParams.FInvalidTransferEnc = true;
			}
		}
	   finally
		{
		  Object[] wrapper = new Object[1];
		wrapper[0] = EncList;
		 SBUtils.freeAndNil(wrapper);;
		EncList = (TElStringList)wrapper[0];
		}
	  
	}
   finally
	{
	  Object[] wrapper1 = new Object[1];
		wrapper1[0] = Tok;
		 SBUtils.freeAndNil(wrapper1);;
		Tok = (TElStringTokenizer)wrapper1[0];
	  Encoding = "";
	}
}

    
    protected final boolean parseHeaderRange(String RangeValue) {
        boolean result = false;
  String ARangeStr = "";
  TElStringTokenizer Tok = null;
  TElStringList RangeList = null;
  long ARangeFrom = 0;
  long ARangeTo = 0;
  int i = 0;
  int p = 0;

  try
	{
	  // Starts true, so a value without the "BYTES=" prefix still returns true and leaves the
	  // range list untouched. Only an exception that the handler swallows yields false.
	  result = true;
	  RangeValue = SBStrUtils.stringToUpper(RangeValue);
	  if (SBStrUtils.stringStartsWith(RangeValue, "BYTES="))
		{
		  Tok = new TElStringTokenizer();
		  try
			{
			  Tok.setReturnEmptyTokens(false);
			  Tok.setDelimiters(",");
			  // Positions are 1-based, so 1 + 6 starts right after the six characters of "BYTES=".
			  Tok.setSourceString(SBStrUtils.stringSubstring(RangeValue, 1 + 6));
			  Tok.setTrimSpaces(true);
			  RangeList = Tok.getAll();
			  ((TElHTTPCustomRequestParams)FCurrentRequestParams).getAcceptRanges().setRangeCount(RangeList.getCount());
			  int _for_1 = RangeList.getCount() - 1;
			  for (i = 0; i <= _for_1; i++)
				{
				  ARangeStr = RangeList.getString(i);
				  p = SBStrUtils.stringIndexOf(ARangeStr, (char)'-');
				  if (p >= 1)
					{
					  // -2 marks a missing or unparsable bound. "500-999" gives 500/999, "-500"
					  // gives -2/500, "100-" gives 100/-2, and "x-5" gives -2/5.
					  ARangeFrom = -2;
					  ARangeTo = -2;
					  if (p > 1)
						ARangeFrom = SBStrUtils.strToInt64Def(SBStrUtils.stringSubstring(ARangeStr, 1, (p - 1)), -2);
					  // Reads the end only if something follows the dash. For "100-", p is 4 and
					  // the length is 4, so the end stays -2.
					  if (ARangeStr != null && ARangeStr.length() > p)
						ARangeTo = SBStrUtils.strToInt64Def(SBStrUtils.stringSubstring(ARangeStr, 1 + p), -2);
					  ((TElHTTPCustomRequestParams)FCurrentRequestParams).getAcceptRanges().setRangeStart(i, ARangeFrom);
					  ((TElHTTPCustomRequestParams)FCurrentRequestParams).getAcceptRanges().setRangeEnd(i, ARangeTo);
					}
				}
			  Object[] wrapper = new Object[1];
		wrapper[0] = RangeList;
		 SBUtils.freeAndNil(wrapper);;
		RangeList = (TElStringList)wrapper[0];
			}
		   finally
			{
			  Object[] wrapper1 = new Object[1];
		wrapper1[0] = Tok;
		 SBUtils.freeAndNil(wrapper1);;
		Tok = (TElStringTokenizer)wrapper1[0];
			  String[] holder = new String[1];
		system.fpc_initialize_array_unicodestring(holder,0);
		String[] buffer = holder;
		buffer[0] = ARangeStr;
		 SBUtils.releaseString(buffer);;
		ARangeStr = buffer[0];
			}
		  
		}
	}
  catch(Exception __ex)
	{
	  // The handler decides whether the exception propagates. If it does not, the header is
	  // reported as invalid.
	  if (SBUtils.defaultExceptionHandler(__ex))
        throw __ex;
      else {
	    result = false;	
      }    
	}
return result;	
}

    
    protected final boolean parseHeaderContentRange(String RangeValue) {
        boolean result = false;
  TElStringTokenizer Tok = null;
  TElStringList RangeList = null;

  result = false;
  RangeValue = SBStrUtils.upperCase(RangeValue);
  // Content-Range uses a space after "BYTES", not '='.
  if (SBStrUtils.stringStartsWith(RangeValue, "BYTES "))
	{
	  Tok = new TElStringTokenizer();
	  try
		{
		  Tok.setSourceString(SBStrUtils.stringSubstring(RangeValue, 1 + 6));
		  Tok.setReturnEmptyTokens(false);
		  // Splitting on both '-' and '/' turns "bytes 0-499/1234" into "0", "499", "1234", which
		  // gives start 0, end 499 and full size 1234.
		  Tok.setDelimiters("-/");
		  RangeList = Tok.getAll();
		  if (RangeList.getCount() >= 3)
			{
			  try
				{
				  ((TElHTTPParams)FCurrentRequestParams).setContentRangeStart(SBStrUtils.strToInt64(RangeList.getString(0)));
				  ((TElHTTPParams)FCurrentRequestParams).setContentRangeEnd(SBStrUtils.strToInt64(RangeList.getString(1)));
				  ((TElHTTPParams)FCurrentRequestParams).setContentRangeFullSize(SBStrUtils.strToInt64Def(RangeList.getString(2), -2));
				  result = true;
				}
			  catch(Exception __ex)
				{
				  if (SBUtils.defaultExceptionHandler(__ex))
					throw __ex;
				  else
				    result = false;	  
				  
				}
			}
		  else
			result = false;
		  Object[] wrapper = new Object[1];
		wrapper[0] = RangeList;
		 SBUtils.freeAndNil(wrapper);;
		RangeList = (TElStringList)wrapper[0];
		}
	   finally
		{
		  Object[] wrapper1 = new Object[1];
		wrapper1[0] = Tok;
		 SBUtils.freeAndNil(wrapper1);;
		Tok = (TElStringTokenizer)wrapper1[0];
		}
	  
	}
return result;	
}

    
    /**
     * Splits the Cookie header value into the cookie list of the current request.
     */
    protected final void parseHeaderCookie(String HeaderValue) {
        TElStringTokenizer Tok = null;

  Tok = new TElStringTokenizer();
  try
	{
	  Tok.setReturnEmptyTokens(false);
	  Tok.setDelimiters(";");
	  Tok.setSourceString(HeaderValue);
	  Tok.setTrimSpaces(true);
	  // Each entry stays as its raw "name=value" text. Splitting is on ';' only, with surrounding
	  // spaces trimmed.
	  Tok.getAll(((TElHTTPParams)FCurrentRequestParams).getCookies());
	}
   finally
	{
	  Object[] wrapper = new Object[1];
		wrapper[0] = Tok;
		 SBUtils.freeAndNil(wrapper);;
		Tok = (TElStringTokenizer)wrapper[0];
	}
}

  }
