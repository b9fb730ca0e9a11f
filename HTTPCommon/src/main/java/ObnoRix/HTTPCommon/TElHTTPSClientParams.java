package ObnoRix.HTTPCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;

/**
 * The state of one exchange of the HTTP client, which it hands to its SAML adapter: the URL, the
 * status code got, a redirection (NewURL, AllowRedirection) and the streams of the request
 * (DataStreams: the first one takes the header, the others are the body, sent from the positions
 * they had when the exchange started; SentStreams: streams done with, such as a body a redirection
 * to a GET drops). The params free the streams in both lists. An adapter sets DoReconnect to have
 * the client go on with another request to
 * RelocationURL, with RequestMethod (see the HTTP_METHOD_* values), ContentType, ContentLength
 * (-1: the length of the body streams) and the body now in DataStreams; with IntoDataRedirection
 * the answer to that request goes to the client's output as the document.
 */
public class TElHTTPSClientParams extends TSBBaseObject
{
	public static final int HTTP_METHOD_CUSTOM = 0;
	public static final int HTTP_METHOD_GET = 1;
	public static final int HTTP_METHOD_POST = 2;
	public static final int HTTP_METHOD_HEAD = 3;
	public static final int HTTP_METHOD_PUT = 4;
	public static final int HTTP_METHOD_DELETE = 5;
	public static final int HTTP_METHOD_OPTIONS = 6;
	public static final int HTTP_METHOD_TRACE = 7;

	protected String FURL = "";
	protected String FNewURL = "";
	protected int FServerStatusCode;
	protected boolean FAllowRedirection;
	protected boolean FDoReconnect;
	protected boolean FIntoDataRedirection;
	protected String FRelocationURL = "";
	protected int FRequestMethod = HTTP_METHOD_GET;
	protected String FCustomMethod = "";
	protected long FContentLength = -1;
	protected String FContentType = "";
	protected ArrayList FDataStreams = new ArrayList();
	protected ArrayList FSentStreams = new ArrayList();

	public TElHTTPSClientParams()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		clearStreams(FDataStreams);
		clearStreams(FSentStreams);
		super.Destroy();
	}

	/** Frees the streams in List and empties it. */
	public static void clearStreams(ArrayList List)
	{
		for (Object S : List)
			((TElStream) S).Free();
		List.clear();
	}

	public String getURL()
	{
		return FURL;
	}

	public void setURL(String Value)
	{
		FURL = Value == null ? "" : Value;
	}

	public String getNewURL()
	{
		return FNewURL;
	}

	public void setNewURL(String Value)
	{
		FNewURL = Value == null ? "" : Value;
	}

	public int getServerStatusCode()
	{
		return FServerStatusCode;
	}

	public void setServerStatusCode(int Value)
	{
		FServerStatusCode = Value;
	}

	public boolean getAllowRedirection()
	{
		return FAllowRedirection;
	}

	public void setAllowRedirection(boolean Value)
	{
		FAllowRedirection = Value;
	}

	public boolean getDoReconnect()
	{
		return FDoReconnect;
	}

	public void setDoReconnect(boolean Value)
	{
		FDoReconnect = Value;
	}

	public boolean getIntoDataRedirection()
	{
		return FIntoDataRedirection;
	}

	public void setIntoDataRedirection(boolean Value)
	{
		FIntoDataRedirection = Value;
	}

	public String getRelocationURL()
	{
		return FRelocationURL;
	}

	public void setRelocationURL(String Value)
	{
		FRelocationURL = Value == null ? "" : Value;
	}

	public int getRequestMethod()
	{
		return FRequestMethod;
	}

	public void setRequestMethod(int Value)
	{
		FRequestMethod = Value;
	}

	/** The name of the method when RequestMethod is HTTP_METHOD_CUSTOM. */
	public String getCustomMethod()
	{
		return FCustomMethod;
	}

	public void setCustomMethod(String Value)
	{
		FCustomMethod = Value == null ? "" : Value;
	}

	public long getContentLength()
	{
		return FContentLength;
	}

	public void setContentLength(long Value)
	{
		FContentLength = Value;
	}

	public String getContentType()
	{
		return FContentType;
	}

	public void setContentType(String Value)
	{
		FContentType = Value == null ? "" : Value;
	}

	public ArrayList getDataStreams()
	{
		return FDataStreams;
	}

	public ArrayList getSentStreams()
	{
		return FSentStreams;
	}
}
