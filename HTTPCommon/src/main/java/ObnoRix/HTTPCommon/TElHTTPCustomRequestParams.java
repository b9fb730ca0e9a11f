/*
 * Adds the request-only header fields to the shared fields of TElHTTPParams, held as plain
 * properties. Each string setter runs its value through str, so these getters give "" rather than
 * null. The two date setters store whatever they get. assign copies field by field after the base
 * class, and copies the ranges object by content. The params then own their own TElHTTPRanges,
 * which Destroy frees.
 */
package ObnoRix.HTTPCommon;

import ObnoRix.Base.SBUtils;
import java.util.Date;
import org.freepascal.rtl.TObject;

/**
 * The header fields of a request, beyond those shared with responses: what the client accepts,
 * who it is (User-Agent, Referer, Host), its credentials (Authorization, or Username and Password
 * from which the client makes one) and the conditions of the request (If-*). Empty strings and
 * the empty date mean "not given".
 */
public class TElHTTPCustomRequestParams extends TElHTTPParams
{
	protected String FAccept = "";
	protected String FAcceptCharset = "";
	protected String FAcceptLanguage = "";
	/**
	 * This object is owned by these params: it is created here, filled by assign rather than
	 * shared, and freed in Destroy.
	 */
	protected TElHTTPRanges FAcceptRanges = new TElHTTPRanges();
	protected String FAuthorization = "";
	protected String FConnection = "";
	protected String FHost = "";
	protected String FIfMatch = "";
	protected String FIfNoneMatch = "";
	/**
	 * The empty date from SBUtils.emptyDateTime marks the condition as not given, as the class
	 * comment states.
	 */
	protected Date FIfModifiedSince = SBUtils.emptyDateTime();
	protected Date FIfUnmodifiedSince = SBUtils.emptyDateTime();
	protected String FPassword = "";
	protected String FReferer = "";
	protected String FUserAgent = "";
	protected String FUsername = "";

	public TElHTTPCustomRequestParams()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		// The ranges belong to this class alone, so it frees them here before the base class's own
		// cleanup.
		FAcceptRanges.Free();
		super.Destroy();
	}

	@Override
	public void assign(TObject Source)
	{
		// The base class copies the shared fields, or does nothing for a source that isn't
		// TElHTTPParams. The early return below then leaves a params object without request fields
		// giving only the shared fields.
		super.assign(Source);
		if (!(Source instanceof TElHTTPCustomRequestParams))
			return;
		TElHTTPCustomRequestParams Src = (TElHTTPCustomRequestParams) Source;
		FAccept = Src.FAccept;
		FAcceptCharset = Src.FAcceptCharset;
		FAcceptLanguage = Src.FAcceptLanguage;
		// TElHTTPRanges.assign clones both bound arrays, so later changes to either object's
		// ranges leave the other's unchanged.
		FAcceptRanges.assign(Src.FAcceptRanges);
		FAuthorization = Src.FAuthorization;
		FConnection = Src.FConnection;
		FHost = Src.FHost;
		FIfMatch = Src.FIfMatch;
		FIfNoneMatch = Src.FIfNoneMatch;
		// The Date references are shared, not cloned, so both params point to the same Date
		// objects.
		FIfModifiedSince = Src.FIfModifiedSince;
		FIfUnmodifiedSince = Src.FIfUnmodifiedSince;
		FPassword = Src.FPassword;
		FReferer = Src.FReferer;
		FUserAgent = Src.FUserAgent;
		FUsername = Src.FUsername;
	}

	/**
	 * Maps null to "", keeping the rule that an empty string means not given. For example,
	 * setHost(null) followed by getHost() gives "".
	 */
	private static String str(String S)
	{
		return S == null ? "" : S;
	}

	public String getAccept()
	{
		return FAccept;
	}

	public void setAccept(String Value)
	{
		FAccept = str(Value);
	}

	public String getAcceptCharset()
	{
		return FAcceptCharset;
	}

	public void setAcceptCharset(String Value)
	{
		FAcceptCharset = str(Value);
	}

	public String getAcceptLanguage()
	{
		return FAcceptLanguage;
	}

	public void setAcceptLanguage(String Value)
	{
		FAcceptLanguage = str(Value);
	}

	/** The byte ranges asked for (Range header). */
	public TElHTTPRanges getAcceptRanges()
	{
		return FAcceptRanges;
	}

	public String getAuthorization()
	{
		return FAuthorization;
	}

	public void setAuthorization(String Value)
	{
		FAuthorization = str(Value);
	}

	public String getConnection()
	{
		return FConnection;
	}

	public void setConnection(String Value)
	{
		FConnection = str(Value);
	}

	public String getHost()
	{
		return FHost;
	}

	public void setHost(String Value)
	{
		FHost = str(Value);
	}

	public String getIfMatch()
	{
		return FIfMatch;
	}

	public void setIfMatch(String Value)
	{
		FIfMatch = str(Value);
	}

	public String getIfNoneMatch()
	{
		return FIfNoneMatch;
	}

	public void setIfNoneMatch(String Value)
	{
		FIfNoneMatch = str(Value);
	}

	public Date getIfModifiedSince()
	{
		return FIfModifiedSince;
	}

	/**
	 * Stored as given, with no null check. To clear the condition, set the empty date from
	 * SBUtils.emptyDateTime.
	 */
	public void setIfModifiedSince(Date Value)
	{
		FIfModifiedSince = Value;
	}

	public Date getIfUnmodifiedSince()
	{
		return FIfUnmodifiedSince;
	}

	public void setIfUnmodifiedSince(Date Value)
	{
		FIfUnmodifiedSince = Value;
	}

	public String getPassword()
	{
		return FPassword;
	}

	public void setPassword(String Value)
	{
		FPassword = str(Value);
	}

	public String getReferer()
	{
		return FReferer;
	}

	public void setReferer(String Value)
	{
		FReferer = str(Value);
	}

	public String getUserAgent()
	{
		return FUserAgent;
	}

	public void setUserAgent(String Value)
	{
		FUserAgent = str(Value);
	}

	public String getUsername()
	{
		return FUsername;
	}

	public void setUsername(String Value)
	{
		FUsername = str(Value);
	}
}
