package ObnoRix.HTTPServer;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.HTTPCommon.TElHTTPChunkedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.SSLCommon.IElSSLCertificateHandlerContainer;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElSSLConnectionInfo;
import ObnoRix.SSLCommon.TSBRenegotiationAttackPreventionMode;
import ObnoRix.SSLServer.TElSSLServer;
import org.freepascal.rtl.system;

/**
 * HTTPS server that sends response bodies through optional compression and chunking, and passes
 * its SSL settings straight to FServer.
 */
public class TElHTTPSServer extends TSBBaseObject implements IElSSLCertificateHandlerContainer 
{
  protected TElSSLServer FServer;
  protected TElHTTPChunkedProcessor FRespChunkedProcessor;
  protected TElHTTPCompressedProcessor FRespCompressedProcessor;
  protected TElHTTPServerRequestParams FCurrentRequestParams;
  protected TElHTTPServerResponseParams FCurrentResponseParams;
  protected TElHTTPSession FCurrentSession;
  protected String FAuthDenyURL;
  protected String FAuthAllowURL;
  protected String FTokenType;
  protected String FConfirmPageTemplate;

  /**
   * AppName and Scope are HTML-encoded before they go into the template, but the deny and allow
   * URLs are inserted as built. Each URL gets the current session's confirm postfix appended, so
   * FCurrentSession must be set before this runs.
   */
  protected final byte[] prepareConfirmationPage(String AppName, String Scope) {
    byte[] result = new byte[0];
    String S = "";
    S = SBStrUtils.stringReplace(FConfirmPageTemplate, "%APPNAME%", htmlEncode(AppName));
    S = SBStrUtils.stringReplace(S, "%SCOPE%", htmlEncode(Scope));
    {
      String denyText = "";
      String[] denyBox = new String[1];
      system.fpc_initialize_array_unicodestring(denyBox, 0);
      String[] denyRef = denyBox;
      denyRef[0] = denyText;
      system.fpc_unicodestr_concat(denyRef, FAuthDenyURL, FCurrentSession.getConfirmPostfix());
      S = SBStrUtils.stringReplace(S, "%DENY_URL%", denyRef[0]);
    }
    {
      String allowText = "";
      String[] allowBox = new String[1];
      system.fpc_initialize_array_unicodestring(allowBox, 0);
      String[] allowRef = allowBox;
      allowRef[0] = allowText;
      system.fpc_unicodestr_concat(allowRef, FAuthAllowURL, FCurrentSession.getConfirmPostfix());
      S = SBStrUtils.stringReplace(S, "%ALLOW_URL%", allowRef[0]);
    }
    result = SBStrUtils.strToUTF8(S);
    String[] pageBox = new String[1];
    system.fpc_initialize_array_unicodestring(pageBox, 0);
    String[] pageRef = pageBox;
    pageRef[0] = S;
    SBUtils.releaseString(pageRef);
    S = pageRef[0];
    return result;
  }

  /**
   * Encodes in a single pass, so an ampersand produced by one replacement is never encoded again.
   * For example, a<b&c becomes a&lt;b&amp;c. Null gives an empty string.
   */
  private static String htmlEncode(String Value) {
    if (Value == null)
      return "";
    StringBuilder sb = new StringBuilder(Value.length());
    for (int i = 0; i < Value.length(); i++) {
      char c = Value.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Always sends status 400 with the fixed body {"error":"invalid_request"}.
   */
  protected final boolean sendJsonError() {
    byte[] Json = new byte[0];
    boolean result = false;
    Json = SBStrUtils.strToUTF8("{\"error\":\"invalid_request\"}");
    result = sendPageWithStatusCode(400, Json, SBStrUtils.EmptyString, "application/json", SBStrUtils.EmptyString, SBStrUtils.EmptyString, TSBOAUTH2ErrorReportType.oerNone);
    byte[][] jsonBox = new byte[1][];
    system.fpc_initialize_array_dynarr(jsonBox, 0);
    byte[][] jsonRef = jsonBox;
    jsonRef[0] = Json;
    SBUtils.releaseArray(jsonRef);
    Json = jsonRef[0];
    return result;
  }

  /**
   * The arguments must stay in the same order as the placeholders: Token, ExpiresIn as %d,
   * RefreshToken, then FTokenType.
   */
  protected final boolean sendAccessToken(String Token, String RefreshToken, int ExpiresIn) {
    byte[] Json = new byte[0];
    String S = "";
    boolean result = false;
    try
    {
      {
        Object[] argBox = new Object[4];
        Object[] argRef = argBox;
        argRef[0] = Token;
        argRef[1] = ExpiresIn;
        argRef[2] = RefreshToken;
        argRef[3] = FTokenType;
        // Values are inserted into the JSON text exactly as given.
        S = SBStrUtils.format("{\"access_token\":\"%s\", \"expires_in\":%d, \"refresh_token\":\"%s\", \"token_type\":\"%s\"}", argBox);
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    Json = SBStrUtils.strToUTF8(S);
    result = sendPageWithStatusCode(200, Json, SBStrUtils.EmptyString, "application/json", SBStrUtils.EmptyString, SBStrUtils.EmptyString, TSBOAUTH2ErrorReportType.oerNone);
    byte[][] jsonBox = new byte[1][];
    system.fpc_initialize_array_dynarr(jsonBox, 0);
    byte[][] jsonRef = jsonBox;
    jsonRef[0] = Json;
    SBUtils.releaseArray(jsonRef);
    Json = jsonRef[0];
    String[] textBox = new String[1];
    system.fpc_initialize_array_unicodestring(textBox, 0);
    String[] textRef = textBox;
    textRef[0] = S;
    SBUtils.releaseString(textRef);
    S = textRef[0];
    return result;
  }

  /**
   * Sends 302 with an empty body. URL is the redirect target, and no error details are reported.
   */
  protected final boolean sendRedirectTo(String URL) {
    boolean result = false;
    result = sendPageWithStatusCode(302, SBUtils.emptyArray(), URL, SBStrUtils.EmptyString, SBStrUtils.EmptyString, SBStrUtils.EmptyString, TSBOAUTH2ErrorReportType.oerNone);
    return result;
  }

  protected final boolean sendRedirectTo(String URL, TSBOAUTH2ErrorReportType ErrorType) {
    boolean result = false;
    result = sendPageWithStatusCode(302, SBUtils.emptyArray(), URL, SBStrUtils.EmptyString, SBStrUtils.EmptyString, SBStrUtils.EmptyString, ErrorType);
    return result;
  }

  /**
   * Sends 302 with an empty body to URL. Error and State are handed to sendPageWithStatusCode, and
   * ErrorType chooses how the error is reported.
   */
  protected final boolean sendErrorViaRedirection(String URL, String Error, String State, TSBOAUTH2ErrorReportType ErrorType) {
    boolean result = false;
    result = sendPageWithStatusCode(302, SBUtils.emptyArray(), URL, SBStrUtils.EmptyString, Error, State, ErrorType);
    return result;
  }

  /**
   * Reads the Authorization header of FCurrentRequestParams, not of RequestInfo. On failure
   * Token[0] stays null and the result is false.
   */
  protected final boolean extractAccessToken(TElHTTPServerRequestParams RequestInfo, String[] Token) {
    Token[0] = null;
    String S = "";
    String[] initBox = new String[0];
    system.fpc_initialize_array_unicodestring(initBox, 0);
    String[] Arr = initBox;
    boolean result = false;
    result = false;
    S = ((TElHTTPCustomRequestParams)FCurrentRequestParams).getAuthorization();
    // The header must split on a space into exactly two parts, and the first must equal
    // FTokenType. For example, with FTokenType "Bearer", "Bearer abc" gives the token "abc".
    Arr = SBStrUtils.stringSplit(S, (char)32);
    if (((Arr != null) ? Arr.length : 0) == 2 && SBStrUtils.stringEquals(Arr[0], FTokenType))
    {
      Token[0] = Arr[1];
      result = true;
      String[] textBox = new String[1];
      system.fpc_initialize_array_unicodestring(textBox, 0);
      String[] textRef = textBox;
      textRef[0] = S;
      SBUtils.releaseString(textRef);
      S = textRef[0];
    }
    return result;
  }

  /**
   * The buffer is sent unchanged when the range starts at 0 and Count is at least its length.
   * Otherwise only the range is copied out. For example, a 10-byte buffer with StartIndex 2 and
   * Count 5 sends bytes 2 to 6.
   */
  protected final void doSendData(byte[] Buffer, int StartIndex, int Count) {
    byte[] TmpBuf = new byte[0];
    if (StartIndex > 0 || ((Buffer != null) ? Buffer.length : 0) > Count)
    {
      {
        byte[][] tmpBox = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpBox, 0);
        byte[][] tmpRef = tmpBox;
        tmpRef[0] = TmpBuf;
        SBUtils.setLength(tmpRef, Count);
        TmpBuf = tmpRef[0];
      }
      SBUtils.sbMove(Buffer, StartIndex, TmpBuf, 0, Count);
      FServer.sendData(TmpBuf);
    }
    else
    {
      FServer.sendData(Buffer);
    }
    {
      byte[][] bufBox = new byte[1][];
      system.fpc_initialize_array_dynarr(bufBox, 0);
      byte[][] bufRef = bufBox;
      bufRef[0] = TmpBuf;
      SBUtils.releaseArray(bufRef);
      TmpBuf = bufRef[0];
    }
  }

  /**
   * Compression is applied before transfer encoding, so chunk framing wraps the compressed bytes
   * and not the raw ones. Without current response params the data passes through uncompressed.
   */
  protected final void sendContentEncodedData(byte[] Buffer, int StartIndex, int Count) {
    byte[] TmpBuf = new byte[0];
    if (FCurrentResponseParams == null || FCurrentResponseParams.FRealCompressed == false)
      sendTransferEncodedData(Buffer, StartIndex, Count);
    else
    {
      // The level is taken from the current response each call, so it follows whatever that
      // response sets.
      FRespCompressedProcessor.setCompressionLevel(FCurrentResponseParams.getCompressionLevel());
      TmpBuf = FRespCompressedProcessor.encodeData(Buffer, StartIndex, Count);
      // The whole encoded output is sent, and it may differ in length from Count.
      sendTransferEncodedData(TmpBuf, 0, ((TmpBuf != null) ? TmpBuf.length : 0));
    }
    {
      byte[][] bufBox = new byte[1][];
      system.fpc_initialize_array_dynarr(bufBox, 0);
      byte[][] bufRef = bufBox;
      bufRef[0] = TmpBuf;
      SBUtils.releaseArray(bufRef);
      TmpBuf = bufRef[0];
    }
  }

  /**
   * This is the last step before the socket. Chunk framing is added only when the current response
   * has FRealChunked set.
   */
  protected final void sendTransferEncodedData(byte[] Buffer, int StartIndex, int Count) {
    byte[] TmpBuf = new byte[0];
    if (FCurrentResponseParams == null || FCurrentResponseParams.FRealChunked == false)
      doSendData(Buffer, StartIndex, Count);
    else
    {
      TmpBuf = FRespChunkedProcessor.encodeData(Buffer, StartIndex, Count);
      doSendData(TmpBuf, 0, ((TmpBuf != null) ? TmpBuf.length : 0));
    }
    {
      byte[][] bufBox = new byte[1][];
      system.fpc_initialize_array_dynarr(bufBox, 0);
      byte[][] bufRef = bufBox;
      bufRef[0] = TmpBuf;
      SBUtils.releaseArray(bufRef);
      TmpBuf = bufRef[0];
    }
  }

  /**
   * The SSL accessors below only pass through to FServer and keep no state of their own.
   */
  public final boolean getSSLCipherSuite(short Index) 
  {
    boolean result = false;
    result = ((TElSSLClass)FServer).getCipherSuite(Index);
    return result;
  }

  public final void setSSLCipherSuite(short Index, boolean Value) 
  {
    ((TElSSLClass)FServer).setCipherSuite(Index,Value);
  }

  public final int getSSLCipherSuitePriority(short Index) 
  {
    int result = 0;
    result = ((TElSSLClass)FServer).getCipherSuitePriority(Index);
    return result;
  }

  public final void setSSLCipherSuitePriority(short Index, int Value) 
  {
    ((TElSSLClass)FServer).setCipherSuitePriority(Index,Value);
  }

  public final boolean getSSLCompressionAlgorithm(short Index) 
  {
    boolean result = false;
    result = ((TElSSLClass)FServer).getCompressionAlgorithm(Index);
    return result;
  }

  public final void setSSLCompressionAlgorithm(short Index, boolean Value) 
  {
    ((TElSSLClass)FServer).setCompressionAlgorithm(Index,Value);
  }

  public final short getCurrentSSLCompressionAlgorithm() 
  {
    short result = 0;
    result = ((TElSSLClass)FServer).tElSSLClass$CompressionAlgorithm$public$getter$1166();
    return result;
  }

  public final short getCurrentSSLCipherSuite() 
  {
    short result = 0;
    result = FServer.getCipherSuite();
    return result;
  }

  public final short getSSLVersion() 
  {
    short result = 0;
    result = ((TElSSLClass)FServer).getCurrentVersion();
    return result;
  }

  public final TElSSLConnectionInfo getSSLConnectionInfo() 
  {
    TElSSLConnectionInfo result = null;
    result = ((TElSSLClass)FServer).getConnectionInfo();
    return result;
  }

  public final short getSSLOptions() 
  {
    short result = 0;
    result = ((TElSSLClass)FServer).getOptions();
    return result;
  }

  public final void setSSLOptions(short Value) 
  {
    ((TElSSLClass)FServer).setOptions(Value);
  }

  public final TSBRenegotiationAttackPreventionMode getSSLRenegotiationAttackPreventionMode() 
  {
    TSBRenegotiationAttackPreventionMode result = TSBRenegotiationAttackPreventionMode.rapmCompatible;
    result = ((TElSSLClass)FServer).getRenegotiationAttackPreventionMode();
    return result;
  }

  public final void setSSLRenegotiationAttackPreventionMode(TSBRenegotiationAttackPreventionMode Value) 
  {
    ((TElSSLClass)FServer).setRenegotiationAttackPreventionMode(Value);
  }

}
