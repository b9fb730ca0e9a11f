package ObnoRix.HTTPClient;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBHTTPSConstants;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDataStream;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBDNSKeyNeededEvent;
import ObnoRix.Base.TSBDNSKeyValidateEvent;
import ObnoRix.Base.TSBDNSResolveEvent;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPCommon.SBHTTPSCommon;
import ObnoRix.HTTPCommon.TElCustomSAMLAdapter;
import ObnoRix.HTTPCommon.TElHTTPChunkedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPMultipartList;
import ObnoRix.HTTPCommon.TElHTTPMultipartPart;
import ObnoRix.HTTPCommon.TElHTTPSClientParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPCommon.TSBHTTPHeadersEvent;
import ObnoRix.HTTPCommon.TSBHTTPMultipartMode;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import ObnoRix.SSLClient.TSBCertificateNeededExEvent;
import ObnoRix.SSLClient.TSBCertificateStatusEvent;
import ObnoRix.SSLClient.TSBChooseCertificateEvent;
import ObnoRix.SSLClient.TSBClientKeyNeededEvent;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDataEvent;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBExtensionsPreparedEvent;
import ObnoRix.SSLCommon.TSBExtensionsReceivedEvent;
import ObnoRix.SSLCommon.TSBRenegotiationRequestEvent;
import java.util.Date;
import org.freepascal.rtl.TObject;

/**
 * An HTTP/1.1 client (RFC 7230-7235) over the TLS client's connection: http URLs go over a plain
 * connection, https ones over TLS, either directly or through an HTTP proxy (a CONNECT tunnel for
 * https). Each request method sends the request with the headers made from RequestParameters and
 * gives the status code; the response headers are in ResponseHeaders and the body, freed of its
 * chunked and gzip/deflate codings, goes to OutputStream and OnData. Redirections are followed
 * (up to MaxRedirections, asking OnRedirection), Basic, Digest and Bearer (UseOAuth2, the token
 * being the password) authentication is made, and the connection is kept for the next request to
 * the same server as KeepAlivePolicy and the server allow.
 */
public class TElHTTPSClient extends TElCustomSimpleSSLClient
{
	protected TElHTTPCustomRequestParams FRequestParameters = new TElHTTPCustomRequestParams();
	protected TElStringList FResponseHeaders = new TElStringList();
	protected TElStream FOutputStream;
	protected int FServerStatusCode;
	protected String FServerReasonPhrase = "";
	/** The Content-Length of the last response, -1 when it had none. */
	protected long FContentLength = -1;
	protected TSBHTTPVersion FHTTPVersion = TSBHTTPVersion.hvHTTP11;
	protected TSBHTTPKeepAlivePolicy FKeepAlivePolicy = TSBHTTPKeepAlivePolicy.kapStandardDefined;
	protected int FMaxRedirections = 10;
	protected boolean FUseCompression = true;
	protected boolean FUseDigestAuth;
	protected boolean FUseOAuth2;
	protected boolean FUseHTTPProxy;
	protected String FHTTPProxyHost = "";
	protected int FHTTPProxyPort = 3128;
	protected String FHTTPProxyUsername = "";
	protected String FHTTPProxyPassword = "";
	protected boolean FSSLEnabled;
	/** WebSocket mode: a 101 answer ends the exchange and the connection stays with its owner. */
	protected boolean FWSMode;
	protected volatile boolean FCancel;
	protected TElCustomSAMLAdapter FSAMLAdapter;
	/** The exchange in progress. */
	protected TElHTTPSClientParams FParams;
	/** The positions the body streams of the exchange start at, for sending them again. */
	protected long[] FBodyStarts = new long[0];
	/** The server the open connection goes to, and whether it may carry the next request. */
	protected String FConnHost = "";
	protected int FConnPort;
	protected boolean FConnSSL;
	protected boolean FConnProxy;
	protected boolean FKeepConnection;
	/** Received bytes not read yet: FRecv[FRecvPos..]. */
	protected byte[] FRecv = new byte[0];
	protected int FRecvPos;
	/** The Digest challenge of the last 401 answer, and the count of requests made with it. */
	protected String FDigestChallenge = "";
	protected int FDigestCount;
	/** Whether the exchange was redirected to another host or from https to http, where its credentials don't go. */
	protected boolean FDropCredentials;
	protected TSBHTTPCookieEvent FOnCookie = new TSBHTTPCookieEvent();
	protected TSBHTTPHeadersEvent FOnPreparedHeaders = new TSBHTTPHeadersEvent();
	protected TSBHTTPHeadersEvent FOnReceivingHeaders = new TSBHTTPHeadersEvent();
	protected TSBHTTPRedirectionEvent FOnRedirection = new TSBHTTPRedirectionEvent();
	protected TNotifyEvent FOnDocumentBegin = new TNotifyEvent();
	protected TNotifyEvent FOnDocumentEnd = new TNotifyEvent();
	protected TSBProgressEvent FOnProgress = new TSBProgressEvent();
	protected TSBDataEvent FOnData = new TSBDataEvent();
	protected TSBErrorEvent FOnError = new TSBErrorEvent();
	protected TSBCloseConnectionEvent FOnCloseConnection = new TSBCloseConnectionEvent();

	public TElHTTPSClient()
	{
		super();
	}

	protected TElHTTPSClient(boolean WSMode)
	{
		super();
		FWSMode = WSMode;
	}

	@Override
	public void Destroy()
	{
		freeParams();
		FRequestParameters.Free();
		super.Destroy();
	}

	protected final void freeParams()
	{
		if (FParams != null)
			FParams.Free();
		FParams = null;
	}

	// ---- the events of the connection

	@Override
	protected void doError(TObject Sender, int ErrorCode, boolean Fatal, boolean Remote)
	{
		super.doError(Sender, ErrorCode, Fatal, Remote);
		if (FOnError.method.code != null)
			FOnError.invoke(this, ErrorCode, Fatal, Remote);
	}

	@Override
	protected void doCloseConnection(TObject Sender, TSBCloseReason CloseReason)
	{
		super.doCloseConnection(Sender, CloseReason);
		if (FOnCloseConnection.method.code != null)
			FOnCloseConnection.invoke(this, CloseReason);
	}

	// ---- the requests

	public int get(String URL)
	{
		return performRequest(TElHTTPSClientParams.HTTP_METHOD_GET, "", URL, null, false);
	}

	public int head(String URL)
	{
		return performRequest(TElHTTPSClientParams.HTTP_METHOD_HEAD, "", URL, null, false);
	}

	public int options(String URL)
	{
		return performRequest(TElHTTPSClientParams.HTTP_METHOD_OPTIONS, "", URL, null, false);
	}

	public int delete(String URL)
	{
		return performRequest(TElHTTPSClientParams.HTTP_METHOD_DELETE, "", URL, null, false);
	}

	/** A POST with an empty body. */
	public int post(String URL)
	{
		return post(URL, new byte[0]);
	}

	/** A POST of Content (as UTF-8). */
	public int post(String URL, String Content)
	{
		return post(URL, SBStrUtils.strToUTF8(Content == null ? "" : Content));
	}

	public int post(String URL, byte[] Content)
	{
		return post(URL, Content, 0, Content == null ? 0 : Content.length);
	}

	public int post(String URL, byte[] Content, int StartIndex, int Count)
	{
		return performRequest(TElHTTPSClientParams.HTTP_METHOD_POST, "", URL, new TElMemoryStream(Content == null ? new byte[0] : Content, StartIndex, Count), true);
	}

	/** A POST of the rest of Content (from its position); with CloseStream the stream is freed afterwards. */
	public int post(String URL, TElStream Content, boolean CloseStream)
	{
		return performRequest(TElHTTPSClientParams.HTTP_METHOD_POST, "", URL, Content, CloseStream);
	}

	public int put(String URL, String Content)
	{
		return put(URL, SBStrUtils.strToUTF8(Content == null ? "" : Content));
	}

	public int put(String URL, byte[] Content)
	{
		return put(URL, Content, 0, Content == null ? 0 : Content.length);
	}

	public int put(String URL, byte[] Content, int StartIndex, int Count)
	{
		return performRequest(TElHTTPSClientParams.HTTP_METHOD_PUT, "", URL, new TElMemoryStream(Content == null ? new byte[0] : Content, StartIndex, Count), true);
	}

	public int put(String URL, TElStream Content, boolean CloseStream)
	{
		return performRequest(TElHTTPSClientParams.HTTP_METHOD_PUT, "", URL, Content, CloseStream);
	}

	/** A request with any method, without a body. */
	public int customRequest(String URL, String Method)
	{
		return performRequest(methodCode(Method), Method, URL, null, false);
	}

	/** A request with any method and the rest of Content as its body. */
	public int customRequest(String URL, String Method, TElStream Content, boolean CloseStream)
	{
		return performRequest(methodCode(Method), Method, URL, Content == null ? new TElMemoryStream() : Content, Content == null || CloseStream);
	}

	private static int methodCode(String Method)
	{
		String M = Method == null ? "" : Method.toUpperCase();
		switch (M)
		{
			case "GET":
				return TElHTTPSClientParams.HTTP_METHOD_GET;
			case "POST":
				return TElHTTPSClientParams.HTTP_METHOD_POST;
			case "HEAD":
				return TElHTTPSClientParams.HTTP_METHOD_HEAD;
			case "PUT":
				return TElHTTPSClientParams.HTTP_METHOD_PUT;
			case "DELETE":
				return TElHTTPSClientParams.HTTP_METHOD_DELETE;
			case "OPTIONS":
				return TElHTTPSClientParams.HTTP_METHOD_OPTIONS;
			case "TRACE":
				return TElHTTPSClientParams.HTTP_METHOD_TRACE;
			default:
				return TElHTTPSClientParams.HTTP_METHOD_CUSTOM;
		}
	}

	private static String methodName(int Code, String Custom)
	{
		switch (Code)
		{
			case TElHTTPSClientParams.HTTP_METHOD_GET:
				return "GET";
			case TElHTTPSClientParams.HTTP_METHOD_POST:
				return "POST";
			case TElHTTPSClientParams.HTTP_METHOD_HEAD:
				return "HEAD";
			case TElHTTPSClientParams.HTTP_METHOD_PUT:
				return "PUT";
			case TElHTTPSClientParams.HTTP_METHOD_DELETE:
				return "DELETE";
			case TElHTTPSClientParams.HTTP_METHOD_OPTIONS:
				return "OPTIONS";
			case TElHTTPSClientParams.HTTP_METHOD_TRACE:
				return "TRACE";
			default:
				return Custom.toUpperCase();
		}
	}

	/**
	 * Posts a form: the lines "name=value" of Fields as application/x-www-form-urlencoded, or, with
	 * a FileStream, as multipart/form-data with the file (its rest, from its position) as the part
	 * FileField, named FileName, of type ContentType (application/octet-stream when empty).
	 */
	public int postWebForm(String URL, TElStringList Fields, String FileField, String FileName, TElStream FileStream, String ContentType, boolean CloseStream)
	{
		if (FileStream == null)
		{
			StringBuilder S = new StringBuilder();
			for (int i = 0; (Fields != null) && (i < Fields.getCount()); i++)
			{
				String[] Name = new String[] { "" };
				String[] Value = new String[] { "" };
				boolean HasValue = SBStrUtils.stringSplitPV(Fields.getString(i), Name, Value);
				if (S.length() > 0)
					S.append('&');
				S.append(SBEncoding.urlEncode(HasValue ? Name[0] : Fields.getString(i)));
				if (HasValue)
					S.append('=').append(SBEncoding.urlEncode(Value[0]));
			}
			return postWithType(URL, SBUtils.bytesOfString(S.toString()), "application/x-www-form-urlencoded");
		}
		TElHTTPMultipartList Parts = new TElHTTPMultipartList();
		try
		{
			for (int i = 0; (Fields != null) && (i < Fields.getCount()); i++)
			{
				String[] Name = new String[] { "" };
				String[] Value = new String[] { "" };
				if (!SBStrUtils.stringSplitPV(Fields.getString(i), Name, Value))
				{
					Name[0] = Fields.getString(i);
					Value[0] = "";
				}
				TElHTTPMultipartPart Part = new TElHTTPMultipartPart();
				Part.setContentDisposition("form-data; name=\"" + Name[0] + "\"");
				Part.setStream(new TElMemoryStream(SBStrUtils.strToUTF8(Value[0]), 0, SBStrUtils.strToUTF8(Value[0]).length));
				Part.setCloseStream(true);
				Parts.add(Part);
			}
			TElHTTPMultipartPart File = new TElHTTPMultipartPart();
			File.setContentDisposition("form-data; name=\"" + (FileField == null ? "" : FileField) + "\"; filename=\"" + (FileName == null ? "" : FileName) + "\"");
			File.setContentType(SBStrUtils.stringIsEmpty(ContentType) ? "application/octet-stream" : ContentType);
			File.setStream(FileStream);
			File.setCloseStream(CloseStream);
			Parts.add(File);
			return postMultipart(URL, TSBHTTPMultipartMode.hmpFormData, "", "", "", Parts);
		}
		finally
		{
			Parts.Free();
		}
	}

	/**
	 * Posts Parts as one multipart body: multipart/form-data, multipart/mixed, or multipart/related
	 * (RFC 2387) with the root part PrimaryMessageID (start), RelatedStartInfo (start-info) and
	 * RelatedType (type) when given.
	 */
	public int postMultipart(String URL, TSBHTTPMultipartMode Mode, String PrimaryMessageID, String RelatedStartInfo, String RelatedType, TElHTTPMultipartList Parts)
	{
		byte[] Rnd = new byte[16];
		SBRandom.sbRndGenerate(Rnd, 0, Rnd.length);
		String Boundary = "----=_Part_" + SBUtils.binaryToString(Rnd);
		StringBuilder CType = new StringBuilder();
		switch (Mode)
		{
			case hmpFormData:
				CType.append("multipart/form-data");
				break;
			case hmpRelated:
				CType.append("multipart/related");
				if (!SBStrUtils.stringIsEmpty(RelatedType))
					CType.append("; type=\"").append(RelatedType).append('"');
				if (!SBStrUtils.stringIsEmpty(PrimaryMessageID))
					CType.append("; start=\"").append(TElHTTPMultipartPart.bracketed(PrimaryMessageID)).append('"');
				if (!SBStrUtils.stringIsEmpty(RelatedStartInfo))
					CType.append("; start-info=\"").append(RelatedStartInfo).append('"');
				break;
			default:
				CType.append("multipart/mixed");
		}
		CType.append("; boundary=\"").append(Boundary).append('"');
		TElMemoryStream Body = new TElMemoryStream();
		Parts.saveToStream(Body, Boundary);
		Body.setPosition(0);
		return performRequest(TElHTTPSClientParams.HTTP_METHOD_POST, "", URL, Body, true, CType.toString());
	}

	private int postWithType(String URL, byte[] Content, String ContentType)
	{
		return performRequest(TElHTTPSClientParams.HTTP_METHOD_POST, "", URL, new TElMemoryStream(Content, 0, Content.length), true, ContentType);
	}

	/** Stops the request in progress; it ends in EObnoRixError. */
	public void cancelRequest()
	{
		FCancel = true;
	}

	protected final int performRequest(int Method, String CustomMethod, String URL, TElStream Body, boolean CloseStream)
	{
		return performRequest(Method, CustomMethod, URL, Body, CloseStream, FRequestParameters.getContentType());
	}

	/**
	 * Makes the exchange for a request (with Body the request's body, freed at the end with
	 * CloseStream): sends it, follows redirections and Digest challenges, and takes the document;
	 * a SAML adapter may have it go on with further requests. Gives the last status code.
	 */
	protected int performRequest(int Method, String CustomMethod, String URL, TElStream Body, boolean CloseStream, String ContentType)
	{
		FCancel = false;
		freeParams();
		TElHTTPSClientParams P = new TElHTTPSClientParams();
		FParams = P;
		P.setURL(URL);
		P.setRequestMethod(Method);
		P.setCustomMethod(CustomMethod == null ? "" : CustomMethod);
		P.setContentType(ContentType);
		P.getDataStreams().add(new TElDataStream(new TElMemoryStream(), true));
		if (Body != null)
			P.getDataStreams().add(new TElDataStream(Body, CloseStream));
		boolean HasBody = (Body != null) || (Method == TElHTTPSClientParams.HTTP_METHOD_POST) || (Method == TElHTTPSClientParams.HTTP_METHOD_PUT);
		boolean WriteOutput = true;
		boolean AuthTried = false;
		int Redirections = 0;
		FDropCredentials = false;
		saveBodyStarts(P);
		try
		{
			while (true)
			{
				if (FSAMLAdapter != null)
					FSAMLAdapter.handlePerformExchange(P);
				sendAndReceiveHeaders(P, HasBody);
				int Code = FServerStatusCode;
				P.setServerStatusCode(Code);
				if (FWSMode && (Code == 101))
					return Code;
				String Location = TElHTTPUtils.getHeaderByName(FResponseHeaders, "Location");
				if (isRedirection(Code) && (Location.length() > 0) && (Redirections < FMaxRedirections))
				{
					TSBString NewURL = TSBString.assign(resolveURL(P.getURL(), Location));
					TSBBoolean Allow = TSBBoolean.assign(true);
					if (FOnRedirection.method.code != null)
						FOnRedirection.invoke(this, P.getURL(), NewURL, Allow);
					P.setNewURL(NewURL.value);
					P.setAllowRedirection(Allow.value);
					if (FSAMLAdapter != null)
						FSAMLAdapter.handleRedirection(P);
					if (P.getAllowRedirection())
					{
						readBody(P, false);
						Redirections++;
						// 303, and 301/302 after a POST, go on with a GET without the body (RFC 7231 6.4)
						if ((Code == 303) || ((Code == 301) || (Code == 302)) && (P.getRequestMethod() == TElHTTPSClientParams.HTTP_METHOD_POST))
						{
							if (P.getRequestMethod() != TElHTTPSClientParams.HTTP_METHOD_HEAD)
								P.setRequestMethod(TElHTTPSClientParams.HTTP_METHOD_GET);
							while (P.getDataStreams().size() > 1)
								P.getSentStreams().add(P.getDataStreams().remove(1));
							HasBody = false;
						}
						else
							rewindBody(P);
						if (leavesOrigin(P.getURL(), P.getNewURL()))
							FDropCredentials = true;
						P.setURL(P.getNewURL());
						continue;
					}
				}
				if ((Code == 401) && !AuthTried && FUseDigestAuth && !FUseOAuth2 && (getUsername(P.getURL()).length() > 0))
				{
					String Challenge = digestChallenge();
					if (Challenge.length() > 0)
					{
						AuthTried = true;
						readBody(P, false);
						FDigestChallenge = Challenge;
						FDigestCount = 0;
						rewindBody(P);
						continue;
					}
				}
				if (FSAMLAdapter != null)
					FSAMLAdapter.reset();
				if (FOnDocumentBegin.method.code != null)
					FOnDocumentBegin.invoke(this);
				readBody(P, WriteOutput);
				if (FOnDocumentEnd.method.code != null)
					FOnDocumentEnd.invoke(this);
				if (FSAMLAdapter != null)
				{
					FSAMLAdapter.handleDocumentEnd(P);
					if (P.getDoReconnect())
					{
						P.setDoReconnect(false);
						P.setURL(P.getRelocationURL());
						HasBody = P.getDataStreams().size() > 1;
						WriteOutput = P.getIntoDataRedirection();
						AuthTried = false;
						saveBodyStarts(P);
						continue;
					}
				}
				return Code;
			}
		}
		finally
		{
			// the body streams given with CloseStream are freed with the exchange
			freeParams();
		}
	}

	private static boolean isRedirection(int Code)
	{
		return (Code == 301) || (Code == 302) || (Code == 303) || (Code == 307) || (Code == 308);
	}

	/** Remembers where the body streams start, to send them again after a redirection or challenge. */
	protected final void saveBodyStarts(TElHTTPSClientParams P)
	{
		FBodyStarts = new long[P.getDataStreams().size()];
		for (int i = 1; i < FBodyStarts.length; i++)
			FBodyStarts[i] = ((TElStream) P.getDataStreams().get(i)).getPosition();
	}

	protected final void rewindBody(TElHTTPSClientParams P)
	{
		for (int i = 1; (i < P.getDataStreams().size()) && (i < FBodyStarts.length); i++)
			((TElStream) P.getDataStreams().get(i)).setPosition(FBodyStarts[i]);
	}

	/** Location (absolute, or relative to URL) as an absolute URL. */
	public static String resolveURL(String URL, String Location)
	{
		if (SBStrUtils.stringIndexOf(Location, "://") > 0)
			return Location;
		String[] Proto = new String[1], User = new String[1], Pass = new String[1], Host = new String[1], Path = new String[1], Anchor = new String[1], Pars = new String[1];
		short[] Port = new short[1];
		SBStrUtils.parseURL(URL, true, Proto, User, Pass, Host, Port, Path, Anchor, Pars);
		String Scheme = SBStrUtils.stringIsEmpty(Proto[0]) ? "http" : Proto[0];
		if (Location.startsWith("//"))
			return Scheme + ":" + Location;
		String Origin = Scheme + "://" + Host[0] + ((Port[0] & 0xFFFF) != 0 ? ":" + (Port[0] & 0xFFFF) : "");
		if (Location.startsWith("/"))
			return Origin + Location;
		if (Location.startsWith("?"))
			return Origin + (SBStrUtils.stringIsEmpty(Path[0]) ? "/" : Path[0]) + Location;
		String Dir = SBStrUtils.stringIsEmpty(Path[0]) ? "/" : Path[0].substring(0, Path[0].lastIndexOf('/') + 1);
		return Origin + Dir + Location;
	}

	/** Whether a redirection from URL to NewURL goes to another host, or from https to plain http. */
	private static boolean leavesOrigin(String URL, String NewURL)
	{
		String[] Proto = new String[1], User = new String[1], Pass = new String[1], Host = new String[1], Path = new String[1], Anchor = new String[1], Pars = new String[1];
		short[] Port = new short[1];
		SBStrUtils.parseURL(URL, true, Proto, User, Pass, Host, Port, Path, Anchor, Pars);
		String OldHost = Host[0];
		boolean OldSSL = "https".equalsIgnoreCase(Proto[0]);
		SBStrUtils.parseURL(NewURL, true, Proto, User, Pass, Host, Port, Path, Anchor, Pars);
		return !OldHost.equalsIgnoreCase(Host[0]) || (OldSSL && !"https".equalsIgnoreCase(Proto[0]));
	}

	// ---- sending

	/** The user name for URL: the one of RequestParameters, else the one in the URL. */
	private String getUsername(String URL)
	{
		if (FRequestParameters.getUsername().length() > 0)
			return FRequestParameters.getUsername();
		String[] Proto = new String[1], User = new String[1], Pass = new String[1], Host = new String[1], Path = new String[1], Anchor = new String[1], Pars = new String[1];
		short[] Port = new short[1];
		SBStrUtils.parseURL(URL, true, Proto, User, Pass, Host, Port, Path, Anchor, Pars);
		return SBEncoding.urlDecode(User[0], false);
	}

	/**
	 * Connects (or takes the kept connection), sends the request of P and reads the status line and
	 * headers of the answer; a kept connection that the server has closed meanwhile is replaced
	 * once.
	 */
	protected final void sendAndReceiveHeaders(TElHTTPSClientParams P, boolean HasBody)
	{
		String[] Proto = new String[1], User = new String[1], Pass = new String[1], Host = new String[1], Path = new String[1], Anchor = new String[1], Pars = new String[1];
		short[] Port = new short[1];
		SBStrUtils.parseURL(P.getURL(), true, Proto, User, Pass, Host, Port, Path, Anchor, Pars);
		String Scheme = SBStrUtils.stringIsEmpty(Proto[0]) ? "http" : Proto[0].toLowerCase();
		if (!Scheme.equals("http") && !Scheme.equals("https"))
			throw new EObnoRixError("Unsupported protocol: " + Proto[0]);
		if (SBStrUtils.stringIsEmpty(Host[0]))
			throw new EObnoRixError("Invalid URL: " + P.getURL());
		boolean SSL = Scheme.equals("https");
		int ThePort = (Port[0] & 0xFFFF) != 0 ? Port[0] & 0xFFFF : (SSL ? 443 : 80);
		boolean Proxy = FUseHTTPProxy && !SSL;
		for (int Attempt = 0; ; Attempt++)
		{
			if (FCancel)
				throw new EObnoRixError("The request was cancelled");
			boolean Reused = connect(Host[0], ThePort, SSL);
			TElStringList Headers = composeHeaders(P, HasBody, Scheme, Host[0], ThePort, SSL, Proxy, User[0], Pass[0], Path[0], Pars[0]);
			if (FOnPreparedHeaders.method.code != null)
				FOnPreparedHeaders.invoke(this, Headers);
			TElStream Head = (TElStream) P.getDataStreams().get(0);
			Head.setLength(0);
			byte[] Bytes = SBUtils.bytesOfString(Headers.getText() + "\r\n");
			Head.write(Bytes, 0, Bytes.length);
			Head.setPosition(0);
			boolean Got;
			try
			{
				sendStreams(P, HasBody);
				Got = readResponseHeaders();
			}
			catch (RuntimeException e)
			{
				// a kept connection may have gone meanwhile: that shows in sending or at once
				if (!Reused || (Attempt > 0) || FCancel)
					throw e;
				Got = false;
			}
			if (Got)
				return;
			close(true);
			FKeepConnection = false;
			if (!Reused || (Attempt > 0))
				throw new EObnoRixError("The connection was closed before a response came");
			rewindBody(P);
		}
	}

	/** Opens a connection to Host:Port unless the kept one goes there; gives whether it was kept. */
	protected boolean connect(String Host, int Port, boolean SSL)
	{
		boolean Proxy = FUseHTTPProxy && !SSL;
		boolean Tunnel = FUseHTTPProxy && SSL;
		String ConnHost = Proxy ? FHTTPProxyHost : Host;
		int ConnPort = Proxy ? FHTTPProxyPort : Port;
		if (getActive() && FKeepConnection && ConnHost.equalsIgnoreCase(FConnHost) && (ConnPort == FConnPort) && (SSL == FConnSSL) && (Proxy == FConnProxy))
			return true;
		close(true);
		FRecv = new byte[0];
		FRecvPos = 0;
		setAddress(ConnHost);
		setPort(ConnPort);
		setEnabled(SSL);
		boolean OldTunneling = FUseWebTunneling;
		String OldAddress = FWebTunnelAddress;
		int OldPort = FWebTunnelPort;
		int OldAuth = FWebTunnelAuthentication;
		String OldUser = FWebTunnelUserId;
		String OldPassword = FWebTunnelPassword;
		if (Tunnel)
		{
			// https goes through the proxy in a CONNECT tunnel (RFC 7231 4.3.6)
			FUseWebTunneling = true;
			FWebTunnelAddress = FHTTPProxyHost;
			FWebTunnelPort = FHTTPProxyPort;
			FWebTunnelAuthentication = FHTTPProxyUsername.length() > 0 ? 1 : 0;
			FWebTunnelUserId = FHTTPProxyUsername;
			FWebTunnelPassword = FHTTPProxyPassword;
		}
		try
		{
			open();
		}
		finally
		{
			FUseWebTunneling = OldTunneling;
			FWebTunnelAddress = OldAddress;
			FWebTunnelPort = OldPort;
			FWebTunnelAuthentication = OldAuth;
			FWebTunnelUserId = OldUser;
			FWebTunnelPassword = OldPassword;
		}
		FConnHost = ConnHost;
		FConnPort = ConnPort;
		FConnSSL = SSL;
		FConnProxy = Proxy;
		FSSLEnabled = SSL;
		FKeepConnection = true;
		return false;
	}

	/** The header block of the request of P: the request line first, then "Name: Value" lines. */
	protected TElStringList composeHeaders(TElHTTPSClientParams P, boolean HasBody, String Scheme, String Host, int Port, boolean SSL, boolean Proxy, String URLUser, String URLPassword, String Path, String Pars)
	{
		TElHTTPCustomRequestParams R = FRequestParameters;
		TElStringList H = new TElStringList();
		String Target = (SBStrUtils.stringIsEmpty(Path) ? "/" : Path) + (SBStrUtils.stringIsEmpty(Pars) ? "" : "?" + Pars);
		boolean DefaultPort = Port == (SSL ? 443 : 80);
		String HostPort = Host + (DefaultPort ? "" : ":" + Port);
		if (Proxy)
			Target = Scheme + "://" + HostPort + Target;
		String Method = methodName(P.getRequestMethod(), P.getCustomMethod());
		H.add(Method + " " + Target + " " + SBHTTPSConstants.HTTPVersionStrings[FHTTPVersion.fpcOrdinal()]);
		H.add("Host: " + (R.getHost().length() > 0 ? R.getHost() : HostPort));
		if (R.getUserAgent().length() > 0)
			H.add("User-Agent: " + R.getUserAgent());
		H.add("Accept: " + (R.getAccept().length() > 0 ? R.getAccept() : "*/*"));
		if (R.getAcceptLanguage().length() > 0)
			H.add("Accept-Language: " + R.getAcceptLanguage());
		if (R.getAcceptCharset().length() > 0)
			H.add("Accept-Charset: " + R.getAcceptCharset());
		if (FUseCompression)
			H.add("Accept-Encoding: gzip, deflate");
		if (R.getReferer().length() > 0)
			H.add("Referer: " + R.getReferer());
		if (R.getConnection().length() > 0)
			H.add("Connection: " + R.getConnection());
		else if (FKeepAlivePolicy == TSBHTTPKeepAlivePolicy.kapPreferKeepAlive)
			H.add((Proxy ? "Proxy-Connection: " : "Connection: ") + "keep-alive");
		String User = R.getUsername().length() > 0 ? R.getUsername() : SBEncoding.urlDecode(URLUser, false);
		String Password = R.getUsername().length() > 0 ? R.getPassword() : SBEncoding.urlDecode(URLPassword, false);
		if (FDropCredentials)
		{
			// a redirection led to another host or to plain http: no credentials go there
		}
		else if (R.getAuthorization().length() > 0)
			H.add("Authorization: " + R.getAuthorization());
		else if (FUseOAuth2)
			H.add("Authorization: Bearer " + R.getPassword());
		else if (User.length() > 0)
		{
			if (!FUseDigestAuth)
				H.add("Authorization: Basic " + SBEncoding.base64EncodeArray(SBStrUtils.strToUTF8(User + ":" + Password), false));
			else if (FDigestChallenge.length() > 0)
				H.add("Authorization: " + digestAuthorization(FDigestChallenge, User, Password, Method, Target));
		}
		if (Proxy && (FHTTPProxyUsername.length() > 0))
			H.add("Proxy-Authorization: Basic " + SBEncoding.base64EncodeArray(SBStrUtils.strToUTF8(FHTTPProxyUsername + ":" + FHTTPProxyPassword), false));
		if (R.getIfMatch().length() > 0)
			H.add("If-Match: " + R.getIfMatch());
		if (R.getIfNoneMatch().length() > 0)
			H.add("If-None-Match: " + R.getIfNoneMatch());
		if (!isUnset(R.getIfModifiedSince()))
			H.add("If-Modified-Since: " + TElHTTPUtils.dateTimeToHTTPTime(R.getIfModifiedSince()));
		if (!isUnset(R.getIfUnmodifiedSince()))
			H.add("If-Unmodified-Since: " + TElHTTPUtils.dateTimeToHTTPTime(R.getIfUnmodifiedSince()));
		if (!isUnset(R.getDate()))
			H.add("Date: " + TElHTTPUtils.dateTimeToHTTPTime(R.getDate()));
		if (R.getCookies().getCount() > 0)
		{
			StringBuilder C = new StringBuilder();
			for (int i = 0; i < R.getCookies().getCount(); i++)
				C.append(i > 0 ? "; " : "").append(R.getCookies().getString(i));
			H.add("Cookie: " + C);
		}
		long Start = R.getContentRangeStart();
		long End = R.getContentRangeEnd();
		// a range is set when either bound is above 0 (0-0 and -1 both mean none)
		if ((Start >= 0) && ((Start > 0) || (End > 0)))
		{
			if (HasBody)
				H.add("Content-Range: bytes " + Start + "-" + End + "/" + (R.getContentRangeFullSize() > 0 ? String.valueOf(R.getContentRangeFullSize()) : "*"));
			else
				H.add("Range: bytes=" + Start + "-" + (End >= Start ? String.valueOf(End) : ""));
		}
		if (HasBody)
		{
			if (P.getContentType().length() > 0)
				H.add("Content-Type: " + P.getContentType());
			H.add("Content-Length: " + (P.getContentLength() >= 0 ? P.getContentLength() : bodyLength(P)));
		}
		for (int i = 0; i < R.getCustomHeaders().getCount(); i++)
			if (R.getCustomHeaders().getString(i).length() > 0)
				H.add(R.getCustomHeaders().getString(i));
		return H;
	}

	private static boolean isUnset(Date D)
	{
		return SBUtils.isEmptyDateTime(D) || (D.getTime() == 0);
	}

	/** The count of bytes left in the body streams. */
	private static long bodyLength(TElHTTPSClientParams P)
	{
		long Len = 0;
		for (int i = 1; i < P.getDataStreams().size(); i++)
		{
			TElStream S = (TElStream) P.getDataStreams().get(i);
			Len += Math.max(0, S.getLength() - S.getPosition());
		}
		return Len;
	}

	/** Sends the header stream and (with HasBody) the body streams, each from its position. */
	protected final void sendStreams(TElHTTPSClientParams P, boolean HasBody)
	{
		byte[] Buf = new byte[32768];
		int Count = HasBody ? P.getDataStreams().size() : 1;
		for (int i = 0; i < Count; i++)
		{
			TElStream S = (TElStream) P.getDataStreams().get(i);
			int n;
			while ((n = S.read(Buf, 0, Buf.length)) > 0)
			{
				if (FCancel)
				{
					close(true);
					throw new EObnoRixError("The request was cancelled");
				}
				sendData(Buf, 0, n);
			}
		}
	}

	// ---- Digest authentication (RFC 7616)

	/** The Digest challenge of the WWW-Authenticate headers of the last answer, or "". */
	private String digestChallenge()
	{
		TElStringList Values = new TElStringList();
		TElHTTPUtils.getHeadersByName(FResponseHeaders, "WWW-Authenticate", Values);
		for (int i = 0; i < Values.getCount(); i++)
			if (Values.getString(i).regionMatches(true, 0, "Digest ", 0, 7))
				return Values.getString(i).substring(7).trim();
		return "";
	}

	/** The value of the parameter Name of a challenge ('name="value", name=value'), or "". */
	static String challengeParam(String Challenge, String Name)
	{
		int i = 0;
		int Len = Challenge.length();
		while (i < Len)
		{
			while ((i < Len) && ((Challenge.charAt(i) == ',') || (Challenge.charAt(i) == ' ')))
				i++;
			int Eq = Challenge.indexOf('=', i);
			if (Eq < 0)
				break;
			String Key = Challenge.substring(i, Eq).trim();
			i = Eq + 1;
			StringBuilder Value = new StringBuilder();
			if ((i < Len) && (Challenge.charAt(i) == '"'))
			{
				i++;
				while ((i < Len) && (Challenge.charAt(i) != '"'))
				{
					if ((Challenge.charAt(i) == '\\') && (i + 1 < Len))
						i++;
					Value.append(Challenge.charAt(i++));
				}
				i++;
			}
			else
				while ((i < Len) && (Challenge.charAt(i) != ','))
					Value.append(Challenge.charAt(i++));
			if (Key.equalsIgnoreCase(Name))
				return Value.toString().trim();
		}
		return "";
	}

	private static String md5Hex(String S)
	{
		byte[] Data = SBStrUtils.strToUTF8(S);
		return SBUtils.binaryToString(TElHashFunction.hash(TElHashFunction.class, 28930, Data, 0, Data.length)).toLowerCase();
	}

	/** The Digest credentials (MD5, with qop auth when the server offers it) for a request. */
	protected String digestAuthorization(String Challenge, String User, String Password, String Method, String URI)
	{
		String Realm = challengeParam(Challenge, "realm");
		String Nonce = challengeParam(Challenge, "nonce");
		String Opaque = challengeParam(Challenge, "opaque");
		boolean Auth = false;
		for (String Q : challengeParam(Challenge, "qop").split(","))
			Auth |= Q.trim().equalsIgnoreCase("auth");
		String HA1 = md5Hex(User + ":" + Realm + ":" + Password);
		String HA2 = md5Hex(Method + ":" + URI);
		StringBuilder S = new StringBuilder("Digest username=\"" + User + "\", realm=\"" + Realm + "\", nonce=\"" + Nonce + "\", uri=\"" + URI + "\"");
		if (Auth)
		{
			byte[] Rnd = new byte[8];
			SBRandom.sbRndGenerate(Rnd, 0, Rnd.length);
			String CNonce = SBUtils.binaryToString(Rnd).toLowerCase();
			String NC = String.format("%08x", ++FDigestCount);
			S.append(", qop=auth, nc=").append(NC).append(", cnonce=\"").append(CNonce).append('"');
			S.append(", response=\"").append(md5Hex(HA1 + ":" + Nonce + ":" + NC + ":" + CNonce + ":auth:" + HA2)).append('"');
		}
		else
			S.append(", response=\"").append(md5Hex(HA1 + ":" + Nonce + ":" + HA2)).append('"');
		if (Opaque.length() > 0)
			S.append(", opaque=\"").append(Opaque).append('"');
		S.append(", algorithm=MD5");
		return S.toString();
	}

	// ---- receiving

	/** Reads more of the connection into FRecv; false when nothing more comes. */
	protected final boolean fillRecv()
	{
		if (FCancel)
		{
			close(true);
			throw new EObnoRixError("The request was cancelled");
		}
		byte[] Buf = new byte[32768];
		int n = receiveData(Buf, 0, Buf.length, false);
		if (n <= 0)
			return false;
		int Left = FRecv.length - FRecvPos;
		byte[] R = new byte[Left + n];
		System.arraycopy(FRecv, FRecvPos, R, 0, Left);
		System.arraycopy(Buf, 0, R, Left, n);
		FRecv = R;
		FRecvPos = 0;
		return true;
	}

	/**
	 * Reads the status line and headers of the answer (passing over 100 Continue and other interim
	 * answers) into ResponseHeaders, the status line first. Gives false when the connection ends
	 * before any byte of it; raises EObnoRixError for an answer that isn't HTTP.
	 */
	protected final boolean readResponseHeaders()
	{
		while (true)
		{
			byte[][] Delimiter = new byte[][] { new byte[0] };
			int[] End = new int[] { 0 };
			while (!SBHTTPSCommon.httpHeaderGetDelimiter(FRecv, FRecvPos, FRecv.length - FRecvPos, Delimiter, End))
			{
				boolean Empty = FRecvPos >= FRecv.length;
				if (FRecv.length - FRecvPos > 1048576)
					throw new EObnoRixError("The response header is too long");
				if (!fillRecv())
				{
					if (Empty)
						return false;
					throw new EObnoRixError("The connection was closed in the response header");
				}
			}
			String Block = SBUtils.stringOfBytes(FRecv, FRecvPos, End[0] - FRecvPos);
			FRecvPos = End[0] + 2 * Delimiter[0].length;
			TElStringList Lines = new TElStringList();
			Lines.setText(Block);
			{
				// blank lines before the status line are passed over (RFC 7230 3.5)
				while ((Lines.getCount() > 0) && (Lines.getString(0).trim().length() == 0))
					Lines.removeAt(0);
				String Status = Lines.getCount() > 0 ? Lines.getString(0) : "";
				if (!Status.startsWith("HTTP/"))
					throw new EObnoRixError("Invalid HTTP response: " + Status);
				String[] Parts = Status.split(" ", 3);
				int Code = Parts.length > 1 ? SBStrUtils.strToIntDef(Parts[1].trim(), -1) : -1;
				if (Code < 100)
					throw new EObnoRixError("Invalid HTTP response: " + Status);
				if ((Code < 200) && (Code != 101))
					continue;
				FServerStatusCode = Code;
				FServerReasonPhrase = Parts.length > 2 ? Parts[2] : "";
				FResponseHeaders.clear();
				for (int i = 0; i < Lines.getCount(); i++)
				{
					String L = Lines.getString(i);
					// a line folded onto the next (obs-fold) joins the header before it
					if ((i > 1) && (L.length() > 0) && ((L.charAt(0) == ' ') || (L.charAt(0) == '\t')))
						FResponseHeaders.setString(FResponseHeaders.getCount() - 1, FResponseHeaders.getString(FResponseHeaders.getCount() - 1) + " " + L.trim());
					else
						FResponseHeaders.add(L);
				}
			}
			break;
		}
		if (FOnReceivingHeaders.method.code != null)
			FOnReceivingHeaders.invoke(this, FResponseHeaders);
		TElStringList Cookies = new TElStringList();
		TElHTTPUtils.getHeadersByName(FResponseHeaders, "Set-Cookie", Cookies);
		if (FOnCookie.method.code != null)
			for (int i = 0; i < Cookies.getCount(); i++)
				FOnCookie.invoke(this, Cookies.getString(i));
		String Len = TElHTTPUtils.getHeaderByName(FResponseHeaders, "Content-Length");
		FContentLength = Len.length() > 0 ? SBStrUtils.strToInt64Def(Len, -1) : -1;
		return true;
	}

	/**
	 * Reads the body of the answer, as its headers frame it (none, chunked, Content-Length, or up
	 * to the end of the connection), decodes its gzip or deflate coding and, with Deliver, hands it
	 * to OutputStream, OnData and the SAML adapter; without, it is passed over. Then decides
	 * whether the connection may carry another request.
	 */
	protected final void readBody(TElHTTPSClientParams P, boolean Deliver)
	{
		int Code = FServerStatusCode;
		boolean NoBody = (P.getRequestMethod() == TElHTTPSClientParams.HTTP_METHOD_HEAD) || (Code == 204) || (Code == 304) || (Code < 200);
		boolean Chunked = TElHTTPUtils.getHeaderByName(FResponseHeaders, "Transfer-Encoding").toLowerCase().contains("chunked");
		boolean ToClose = !NoBody && !Chunked && (FContentLength < 0);
		String Coding = TElHTTPUtils.getHeaderByName(FResponseHeaders, "Content-Encoding").toLowerCase().trim();
		TElHTTPChunkedProcessor Chunks = null;
		TElHTTPCompressedProcessor Inflate = null;
		if (Chunked)
		{
			Chunks = new TElHTTPChunkedProcessor();
			Chunks.initialize(false);
		}
		if (Coding.equals("gzip") || Coding.equals("x-gzip") || Coding.equals("deflate"))
		{
			Inflate = new TElHTTPCompressedProcessor();
			Inflate.initialize(false);
		}
		try
		{
			long Left = FContentLength;
			long Received = 0;
			TSBBoolean Done = new TSBBoolean();
			int[] Used = new int[1];
			while (!NoBody)
			{
				if ((FRecvPos >= FRecv.length) && !(!Chunked && !ToClose && (Left == 0)))
				{
					if (!fillRecv())
					{
						if (ToClose)
							break;
						throw new EObnoRixError("The connection was closed in the response body");
					}
				}
				int Avail = FRecv.length - FRecvPos;
				byte[] Piece;
				if (Chunked)
				{
					Piece = Chunks.decodeData(FRecv, FRecvPos, Avail, Used, Done);
					FRecvPos += Used[0];
				}
				else
				{
					int n = ToClose ? Avail : (int) Math.min(Avail, Left);
					Piece = SBUtils.cloneArray(FRecv, FRecvPos, n);
					FRecvPos += n;
					if (!ToClose)
						Left -= n;
					Done.value = !ToClose && (Left == 0);
				}
				Received += Piece.length;
				if ((Inflate != null) && (Piece.length > 0))
				{
					TSBBoolean End = new TSBBoolean();
					Piece = Inflate.decodeData(Piece, 0, Piece.length, Used, End);
				}
				if (Deliver && (Piece.length > 0))
					deliver(Piece);
				if (FOnProgress.method.code != null)
				{
					TSBBoolean Cancel = TSBBoolean.assign(false);
					FOnProgress.invoke(this, Math.max(FContentLength, 0), Received, Cancel);
					if (Cancel.value)
						FCancel = true;
				}
				if (FCancel)
				{
					close(true);
					throw new EObnoRixError("The request was cancelled");
				}
				if (Done.value)
					break;
			}
		}
		finally
		{
			if (Chunks != null)
				Chunks.Free();
			if (Inflate != null)
				Inflate.Free();
		}
		String Connection = TElHTTPUtils.getHeaderByName(FResponseHeaders, "Connection").toLowerCase();
		boolean Server11 = FResponseHeaders.getCount() > 0 && FResponseHeaders.getString(0).startsWith("HTTP/1.1");
		boolean ServerKeeps = Server11 ? !Connection.contains("close") : Connection.contains("keep-alive");
		boolean WeKeep = (FKeepAlivePolicy == TSBHTTPKeepAlivePolicy.kapPreferKeepAlive) || (FHTTPVersion == TSBHTTPVersion.hvHTTP11);
		FKeepConnection = ServerKeeps && WeKeep && !ToClose && !FRequestParameters.getConnection().equalsIgnoreCase("close");
		if (!FKeepConnection)
			close(true);
	}

	protected void deliver(byte[] Piece)
	{
		if (FOutputStream != null)
			FOutputStream.write(Piece, 0, Piece.length);
		if (FOnData.method.code != null)
			FOnData.invoke(this, Piece);
		if (FSAMLAdapter != null)
			FSAMLAdapter.handleReadyData(Piece);
	}

	// ---- headers

	/** The value of the first header Name in Headers, or "". */
	public String getHeaderByName(TElStringList Headers, String Name)
	{
		return TElHTTPUtils.getHeaderByName(Headers, Name);
	}

	/** Adds to Values the values of all headers Name in Headers. */
	public void getHeadersByName(TElStringList Headers, String Name, TElStringList Values)
	{
		TElHTTPUtils.getHeadersByName(Headers, Name, Values);
	}

	// ---- properties

	public TElHTTPCustomRequestParams getRequestParameters()
	{
		return FRequestParameters;
	}

	/** The extra headers sent with each request ("Name: Value" lines). */
	public TElStringList getRequestHeaders()
	{
		return FRequestParameters.getCustomHeaders();
	}

	/** The status line and headers of the last answer. */
	public TElStringList getResponseHeaders()
	{
		return FResponseHeaders;
	}

	public TElStream getOutputStream()
	{
		return FOutputStream;
	}

	/** Where the bodies of answers go (not freed by the client). */
	public void setOutputStream(TElStream Value)
	{
		FOutputStream = Value;
	}

	public int getServerStatusCode()
	{
		return FServerStatusCode;
	}

	public String getServerReasonPhrase()
	{
		return FServerReasonPhrase;
	}

	/** The Content-Length of the last answer, -1 when it had none. */
	public long getContentLength()
	{
		return FContentLength;
	}

	/** Whether the last request went over TLS. */
	public boolean getSSLEnabled()
	{
		return FSSLEnabled;
	}

	public TSBHTTPVersion getHTTPVersion()
	{
		return FHTTPVersion;
	}

	public void setHTTPVersion(TSBHTTPVersion Value)
	{
		FHTTPVersion = Value;
	}

	public TSBHTTPKeepAlivePolicy getKeepAlivePolicy()
	{
		return FKeepAlivePolicy;
	}

	public void setKeepAlivePolicy(TSBHTTPKeepAlivePolicy Value)
	{
		FKeepAlivePolicy = Value;
	}

	public int getMaxRedirections()
	{
		return FMaxRedirections;
	}

	public void setMaxRedirections(int Value)
	{
		FMaxRedirections = Value;
	}

	public boolean getUseCompression()
	{
		return FUseCompression;
	}

	/** Whether gzip and deflate answers are asked for. */
	public void setUseCompression(boolean Value)
	{
		FUseCompression = Value;
	}

	public boolean getUseDigestAuth()
	{
		return FUseDigestAuth;
	}

	/** Whether the credentials go as Digest (after the server's challenge) rather than Basic. */
	public void setUseDigestAuth(boolean Value)
	{
		FUseDigestAuth = Value;
	}

	public boolean getUseOAuth2()
	{
		return FUseOAuth2;
	}

	/** Whether requests carry the password of RequestParameters as a Bearer token (RFC 6750). */
	public void setUseOAuth2(boolean Value)
	{
		FUseOAuth2 = Value;
	}

	public boolean getUseHTTPProxy()
	{
		return FUseHTTPProxy;
	}

	public void setUseHTTPProxy(boolean Value)
	{
		FUseHTTPProxy = Value;
	}

	public String getHTTPProxyHost()
	{
		return FHTTPProxyHost;
	}

	public void setHTTPProxyHost(String Value)
	{
		FHTTPProxyHost = Value == null ? "" : Value;
	}

	public int getHTTPProxyPort()
	{
		return FHTTPProxyPort;
	}

	public void setHTTPProxyPort(int Value)
	{
		FHTTPProxyPort = Value;
	}

	public String getHTTPProxyUsername()
	{
		return FHTTPProxyUsername;
	}

	public void setHTTPProxyUsername(String Value)
	{
		FHTTPProxyUsername = Value == null ? "" : Value;
	}

	public String getHTTPProxyPassword()
	{
		return FHTTPProxyPassword;
	}

	public void setHTTPProxyPassword(String Value)
	{
		FHTTPProxyPassword = Value == null ? "" : Value;
	}

	/** The SAML adapter that follows the exchanges (not freed by the client). */
	public void setSAMLAdapter(TElCustomSAMLAdapter Value)
	{
		FSAMLAdapter = Value;
	}

	// ---- events

	public void setOnCookie(TSBHTTPCookieEvent Value)
	{
		Value.fpcDeepCopy(FOnCookie);
	}

	public void setOnPreparedHeaders(TSBHTTPHeadersEvent Value)
	{
		Value.fpcDeepCopy(FOnPreparedHeaders);
	}

	public void setOnReceivingHeaders(TSBHTTPHeadersEvent Value)
	{
		Value.fpcDeepCopy(FOnReceivingHeaders);
	}

	public void setOnRedirection(TSBHTTPRedirectionEvent Value)
	{
		Value.fpcDeepCopy(FOnRedirection);
	}

	public void setOnDocumentBegin(TNotifyEvent Value)
	{
		Value.fpcDeepCopy(FOnDocumentBegin);
	}

	public void setOnDocumentEnd(TNotifyEvent Value)
	{
		Value.fpcDeepCopy(FOnDocumentEnd);
	}

	public void setOnProgress(TSBProgressEvent Value)
	{
		Value.fpcDeepCopy(FOnProgress);
	}

	/** Hands on the pieces of the bodies of answers. */
	public void setOnData(TSBDataEvent Value)
	{
		Value.fpcDeepCopy(FOnData);
	}

	public void setOnError(TSBErrorEvent Value)
	{
		Value.fpcDeepCopy(FOnError);
	}

	public void setOnCloseConnection(TSBCloseConnectionEvent Value)
	{
		Value.fpcDeepCopy(FOnCloseConnection);
	}

	public void setOnCertificateChoose(TSBChooseCertificateEvent Value)
	{
		FClient.setOnCertificateChoose(Value);
	}

	public void setOnCertificateNeededEx(TSBCertificateNeededExEvent Value)
	{
		FClient.setOnCertificateNeededEx(Value);
	}

	public void setOnCertificateStatus(TSBCertificateStatusEvent Value)
	{
		FClient.setOnCertificateStatus(Value);
	}

	public void setOnKeyNeeded(TSBClientKeyNeededEvent Value)
	{
		FClient.setOnKeyNeeded(Value);
	}

	public void setOnRenegotiationRequest(TSBRenegotiationRequestEvent Value)
	{
		FClient.setOnRenegotiationRequest(Value);
	}

	public void setOnCiphersNegotiated(TNotifyEvent Value)
	{
		FClient.setOnCiphersNegotiated(Value);
	}

	public void setOnExtensionsPrepared(TSBExtensionsPreparedEvent Value)
	{
		FClient.setOnExtensionsPrepared(Value);
	}

	public void setOnExtensionsReceived(TSBExtensionsReceivedEvent Value)
	{
		FClient.setOnExtensionsReceived(Value);
	}

	public void setOnDNSKeyNeeded(TSBDNSKeyNeededEvent Value)
	{
		FSocket.setOnDNSKeyNeeded(Value);
	}

	public void setOnDNSKeyValidate(TSBDNSKeyValidateEvent Value)
	{
		FSocket.setOnDNSKeyValidate(Value);
	}

	public void setOnDNSResolve(TSBDNSResolveEvent Value)
	{
		FSocket.setOnDNSResolve(Value);
	}
}
