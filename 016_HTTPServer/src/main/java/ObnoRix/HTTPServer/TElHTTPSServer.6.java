package ObnoRix.HTTPServer;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBHTTPSConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.HTTPCommon.TElHTTPChunkedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPCommon.TSBHTTPHeadersEvent;
import ObnoRix.SSLCommon.IElSSLCertificateHandlerContainer;

import java.util.Date;

public class TElHTTPSServer extends TSBBaseObject implements
	IElSSLCertificateHandlerContainer {

    protected int FAuthDigestExpire;
    protected boolean FCloseConnectionOnUnauthorizedData;
    protected TSBHTTPHeadersEvent FOnPreparedHeaders;

    protected TSBHTTPServerConnStage FConnStage;

    protected TElHTTPChunkedProcessor FRespChunkedProcessor;
    protected TElHTTPCompressedProcessor FRespCompressedProcessor;

    protected TElHTTPServerRequestParams FCurrentRequestParams;
    protected TElHTTPServerResponseParams FCurrentResponseParams;

    protected final void splitHeaders(byte[] Headers, byte[] Delimiter) {
	String TmpS = "";
	int Index = 0, StartIndex = 0, Len = 0, DLen = 0;

	// Previous custom headers are dropped, and each delimiter-separated segment becomes one entry.
	// For example, "A: 1\r\nB: 2" split on CRLF gives two entries. A trailing delimiter adds an
	// empty last entry.
	FCurrentRequestParams.getCustomHeaders().clear();
	Len = Headers != null ? (int) Headers.length : 0;
	DLen = Delimiter != null ? (int) Delimiter.length : 0;
	Index = 0;
	do {
	    StartIndex = Index;
	    Index = SBStrUtils.sbPos(Delimiter, Headers, Index);
	    if (Index != -1) {
		TmpS = SBUtils.stringOfBytes(SBStrUtils.sbCopy(Headers, StartIndex, Index
			- StartIndex));
		Index += DLen;
	    } else {
		TmpS = SBUtils.stringOfBytes(SBStrUtils.sbCopy(Headers, StartIndex, Len
			- StartIndex));
	    }
	    FCurrentRequestParams.getCustomHeaders().add(TmpS);
	} while (!(Index == -1));

	String[] tmpRef = new String[] { TmpS };
	SBUtils.releaseString(tmpRef);
	TmpS = tmpRef[0];
    }

    protected final byte[] composeResponseHeader(
	    TElHTTPServerResponseParams ResponseParameters) {
	byte[] result = new byte[0];
	String Cookies = "";
	String AReasonPhrase = "", ARange = "";
	TElStringList ResponseHeaders = null;
	boolean AGzip = false;
	int index = 0;

	ResponseHeaders = new TElStringList();
	try {
	    AReasonPhrase = ResponseParameters.getReasonPhrase();
	    if ((AReasonPhrase == null ? 0 : AReasonPhrase.length()) == 0) {
		AReasonPhrase = SBHTTPSServer
			.getDefaultReasonPhrase(ResponseParameters
				.getStatusCode());
	    }
	    ResponseHeaders.add(SBHTTPSConstants.HTTPVersionStrings[ResponseParameters.FHTTPVersion
		    .fpcOrdinal()]
		    + " "
		    + SBStrUtils.intToStr(ResponseParameters.getStatusCode())
		    + " " + AReasonPhrase);
	    if (!ResponseParameters.getWebSocketResponse()) {
		if (!ResponseParameters.FRealKeepAlive) {
		    // Connection: close is sent only when the version ordinal is nonzero.
		    if (ResponseParameters.FHTTPVersion.fpcOrdinal() != 0) {
			ResponseHeaders.add("Connection: close");
		    }
		} else {
		    ResponseHeaders.add("Connection: keep-alive");
		}
	    } else {
		ResponseHeaders.add("Connection: Upgrade");
		ResponseHeaders.add("Upgrade: websocket");
	    }
	    if ((ResponseParameters.getLocation() == null ? 0
		    : ResponseParameters.getLocation().length()) > 0) {
		ResponseHeaders.add("Location: "
			+ ResponseParameters.getLocation());
	    }
	    if ((ResponseParameters.getServer() == null ? 0
		    : ResponseParameters.getServer().length()) > 0) {
		ResponseHeaders.add("Server: "
			+ ResponseParameters.getServer());
	    }
	    // An epoch Date(0) means "not set", so such dates are left out.
	    if (!ResponseParameters.getDate().equals(new Date(0)))
		ResponseHeaders.add("Date: "
			+ TElHTTPUtils.dateTimeToHTTPTime(ResponseParameters
				.getDate()));
	    if (!ResponseParameters.getLastModified().equals(new Date(0)))
		ResponseHeaders.add("Last-Modified: "
			+ TElHTTPUtils
				.dateTimeToHTTPTime(ResponseParameters
					.getLastModified()));
	    if (!ResponseParameters.getExpires().equals(new Date(0)))
		ResponseHeaders.add("Expires: "
			+ TElHTTPUtils.dateTimeToHTTPTime(ResponseParameters
				.getExpires()));
	    if ((ResponseParameters.getContentType() == null ? 0
		    : ResponseParameters.getContentType().length()) > 0) {
		ResponseHeaders.add("Content-Type: "
			+ ResponseParameters.getContentType());
	    }
	    // Content-Length is left out for chunked responses and for negative lengths.
	    if (ResponseParameters.getContentLength() >= 0 && !(ResponseParameters.FRealChunked)) {
		ResponseHeaders.add("Content-Length: "
			+ SBStrUtils.intToStr(ResponseParameters
				.getContentLength()));
	    }
	    if (!ResponseParameters.getAcceptRanges()) {
		ResponseHeaders.add("Accept-Ranges: none");
	    } else {
		ResponseHeaders.add("Accept-Ranges: bytes");
	    }
	    if (ResponseParameters.FRealChunked) {
		ResponseHeaders.add("Transfer-Encoding: chunked");
	    }
	    if (ResponseParameters.FRealCompressed) {
		// When both gzip and deflate are flagged, FPreferGzip picks one. Otherwise gzip is used
		// only if FGZipped is set, so deflate is also chosen when neither flag is set.
		if (!(ResponseParameters.FGZipped && ResponseParameters.FDeflated)) {
		    AGzip = ResponseParameters.FGZipped;
		} else {
		    AGzip = ResponseParameters.FPreferGzip;
		}
		if (!AGzip)
		    ResponseHeaders.add("Content-Encoding: deflate");
		else {
		    ResponseHeaders.add("Content-Encoding: gzip");
		}
	    }
	    if (ResponseParameters.getContentRangeStart() >= 0
		    && ResponseParameters.getContentRangeEnd() > 0) {
		ARange += "Content-Range: bytes "
			+ SBStrUtils.intToStr(ResponseParameters
				.getContentRangeStart())
			+ "-"
			+ SBStrUtils.intToStr(ResponseParameters
				.getContentRangeEnd()) + "/";
		if (ResponseParameters.getContentRangeFullSize() != -1) {
		    ARange += SBStrUtils.intToStr(ResponseParameters
			    .getContentRangeFullSize());
		} else {
		    ARange += "*";
		}
		ResponseHeaders.add(ARange);
	    }
	    Cookies = getResponseCookies();

	    if ((Cookies == null ? 0 : Cookies.length()) > 0) {
		// Cookies go at index 1, right after the status line. Several cookies form one entry
		// joined by CRLF, so each still becomes its own Set-Cookie line.
		ResponseHeaders.insert(1, Cookies);
	    }

	    for (index = 0; index <= ResponseParameters.getCustomHeaders()
		    .getCount() - 1; index++) {
		ResponseHeaders.add(ResponseParameters.getCustomHeaders()
			.getString(index));
	    }

	    // The handler may edit the list before it is serialized. Its exceptions are rethrown only
	    // when defaultExceptionHandler says so.
	    if (FOnPreparedHeaders.method.code != null) {
		try {
		    FOnPreparedHeaders.invoke(this, ResponseHeaders);
		} catch (Exception e) {
		    if (SBUtils.defaultExceptionHandler(e)) {
			throw e;
		    }
		}
	    }

	    // The appended CRLF ends the header block.
	    result = SBUtils.bytesOfString(ResponseHeaders.getText() + "\r\n");
	    index = 0;

	} finally {
	    Object[] headersRef = new Object[] { ResponseHeaders };
	    SBUtils.freeAndNil(headersRef);
	    ResponseHeaders = (TElStringList) headersRef[0];
	    ARange = "";
	}

	// Both body encoders are reset after every header block so the next body starts with fresh
	// state.
	FRespCompressedProcessor.initialize(true);
	FRespChunkedProcessor.initialize(true);

	return result;
    }

    protected final String getResponseCookies() {
	String result = "";
	String strbuf = "";
	int index = 0;

	if (FCurrentResponseParams.getCookies().getCount() <= 0) {
	    result = strbuf;
	    return result;
	}
	strbuf = "";
	for (index = 0; index <= FCurrentResponseParams.getCookies().getCount() - 1; index++) {
	    // Cookies marked "secure" are only sent over SSL
	    if (getSSLMode() || SBStrUtils.stringIndexOf(
		    SBStrUtils.lowerCase(FCurrentResponseParams.getCookies()
			    .getString(index)), "secure") < 1) {
		if (strbuf.length() > 0)
		    strbuf += "\r\n";
		strbuf += "Set-Cookie: "
			+ FCurrentResponseParams.getCookies().getString(index);
	    }
	}
	result = strbuf;

	return result;
    }

    protected final void sendAuthRequired(boolean Stale) {
	TElHTTPServerResponseParams Resp = null;

	// An empty AuthRealm raises error 100358 instead of sending a 401.
	if (!SBStrUtils.stringIsEmpty(getAuthRealm())) {
	    Resp = new TElHTTPServerResponseParams();
	    try {
		Resp.setStatusCode(401);
		Resp.setReasonPhrase(SBHTTPSServer
			.getDefaultReasonPhrase(401));
		Resp.setContentLength(0L);
		Resp.setUseChunkedTransfer(false);
		// If the rejected request carries a body, the connection may be dropped rather than
		// reading that body.
		if (FCloseConnectionOnUnauthorizedData
			&& ((FCurrentRequestParams.getContentLength() > 0) || FCurrentRequestParams
				.getChunked())) {
		    Resp.setUseKeepAlive(false);
		} else {
		    Resp.setUseKeepAlive(FCurrentRequestParams.getKeepAlive());
		}
		addAuthHeaders(Resp.getCustomHeaders(), Stale);
	    } catch (Throwable e) {
		Object[] respRef = new Object[] { Resp };
		SBUtils.freeAndNil(respRef);
		Resp = (TElHTTPServerResponseParams) respRef[0];
		throw e;
	    }
	    sendResponseHeaders(FCurrentRequestParams, Resp);
	    responseComplete();

	    // After closing, the request params are released and become null.
	    if (!Resp.getUseKeepAlive()) {
		close(true);
		Object[] reqRef = new Object[] { FCurrentRequestParams };
		SBUtils.freeAndNil(reqRef);
		FCurrentRequestParams = (TElHTTPServerRequestParams) reqRef[0];
	    } else {
		// On keep-alive the connection stays in the body stage so any request body is still read.
		// A request with no declared length and no chunking gets length 0, so nothing is awaited.
		FConnStage = TSBHTTPServerConnStage.csBody;
		if ((FCurrentRequestParams.getContentLength() < 0)
			&& !FCurrentRequestParams.getChunked()) {
		    FCurrentRequestParams.setContentLength(0L);
		}
	    }

	} else {
	    throw new EElHTTPSServerError(
		    "Unable to authorize the user: AuthRealm property value not set", 100358);
	}

    }

    protected final boolean validateDigestNonce(String Nonce) {
	String DateStr = "";
	boolean result = false;
	Date nonceDate = null;

	result = true;
	// A FAuthDigestExpire of zero or less turns off expiry checks, so every nonce passes.
	if (FAuthDigestExpire > 0) {
	    try {
		// The leading part of the nonce is read as a base64 UTC time. The nonce expires
		// FAuthDigestExpire seconds after that time.
		DateStr = SBStrUtils.stringSubstring(Nonce, 1, 20);
		DateStr = SBEncoding.base64DecodeString(DateStr);
		nonceDate = SBUtils.utcTimeToDateTime(DateStr, false);
		nonceDate = SBUtils.dateTimeAddSeconds(nonceDate,
			FAuthDigestExpire);
		String[] dateRef = new String[] { DateStr };
		SBUtils.releaseString(dateRef);
		DateStr = dateRef[0];
		if ((SBUtils.dateTimeCompare(nonceDate, SBUtils.dateTimeNow()) == -1)) {
		    result = false;
		}
	    } catch (Throwable E) {
		result = false;
	    }
	    // An expired or unparsable nonce sends a stale 401 before returning false.
	    if (!result) {
		sendAuthRequired(true);
	    }
	}
	return result;
    }

    protected final boolean sendStatusCode(int StatusCode) {
	boolean result = false;

	// Sends the status with an empty body and no OAuth2 error report.
	result = sendPageWithStatusCode(StatusCode, SBUtils.emptyArray());

	return result;
    }

    protected final boolean sendPageWithStatusCode(int StatusCode,
	    byte[] Content) {
	boolean result = false;

	result = sendPageWithStatusCode(StatusCode, Content,
		SBStrUtils.EmptyString, SBStrUtils.EmptyString,
		SBStrUtils.EmptyString, SBStrUtils.EmptyString,
		TSBOAUTH2ErrorReportType.oerNone);

	return result;
    }

}
