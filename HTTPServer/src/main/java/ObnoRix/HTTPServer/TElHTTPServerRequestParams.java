/*
 * Carries the server-side state of one incoming HTTP request: method and custom method name, URL,
 * HTTP version, transfer and encoding flags, keep-alive and 100-continue, and the authentication
 * requirements. isAuthenticated combines the skip flag, the RequireAuth and RequireOAuth2 flags
 * and the attached session's status into one yes/no answer. assign and clone_2 copy only part of
 * this state, so a clone is not a full duplicate of the request.
 */
package ObnoRix.HTTPServer;

import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TSBHTTPMethod;

import org.freepascal.rtl.TObject;

public class TElHTTPServerRequestParams extends TElHTTPCustomRequestParams
{
	protected String FAuthMethod;
    protected TSBHTTPVersion FHTTPVersion;
    protected TSBHTTPMethod FMethod;
    protected String FMethodStr;
    protected String FCustomMethod;
    protected String FURL;
    protected long FContentReceived;
    protected boolean FTransferEncSet;
    protected boolean FInvalidTransferEnc;
    protected boolean FChunked;
    protected boolean FCompressed;
    protected boolean FGZipped;
    protected boolean FDeflated;
    protected boolean FIdentity;
    protected boolean FAcceptCompression;
    protected boolean FAcceptChunked;
    protected boolean FAcceptGZip;
    protected boolean FAcceptDeflate;
    protected boolean FPreferGzip;
    protected boolean FAcceptIdentity;
    protected boolean FExpects100Continue;
    protected boolean FKeepAlive;
    protected boolean FRequireAuth;
    protected boolean FSkipAuth;
    protected boolean FWebSocketRequest;
    /**
     * The session consulted by isAuthenticated; the constructor sets it to null and assign never
     * copies it.
     */
    protected TElHTTPSession FSession;
    protected boolean FRequireOAuth2;
	
	public void Destroy()
	{
        FURL = "";
        FCustomMethod = "";
        super.Destroy();
	}
	
	public void assign(TObject Source)
	{
		// Base fields are copied first; the server fields below are copied only when the source is
		// also server request params, otherwise this object's own values stay as they were.
		super.assign(Source);
		
	    if(Source instanceof TElHTTPServerRequestParams)
	    {
	    	setHTTPVersion(((TElHTTPServerRequestParams)Source).getHTTPVersion());
	        setMethod(((TElHTTPServerRequestParams)Source).getMethod());
	        setCustomMethod(((TElHTTPServerRequestParams)Source).getCustomMethod());
	        setURL(((TElHTTPServerRequestParams)Source).getURL());
	        
	        // Only these five values are copied; session, authentication flags, keep-alive and the
	        // encoding and accept flags keep this object's values.
	        FWebSocketRequest = ((TElHTTPServerRequestParams)Source).getWebSocketRequest();
	    }
	}
	
	public TObject clone_2()
	{
		TObject result = null;
		TElHTTPServerRequestParams Res = null;
		
		// A fresh instance filled through assign, so it carries the base fields plus version,
		// method, custom method, URL and WebSocket flag, with a null session and all auth flags
		// false.
		Res = new TElHTTPServerRequestParams();
		Res.assign(this);
		 result = Res;
		
		return result;
	}
	
	public final boolean isAuthenticated()
	{
		boolean result = false;
		
		// SkipAuth returns true before any other check, the OAuth2 requirement included.
		result = FSkipAuth;
		if(result)
		{
		    return result;
		}
		
		// Without SkipAuth, this stage passes when RequireAuth is off, or when it is on and a
		// session is attached and reports getAuthenticated; for example, RequireAuth on with no
		// session gives false.
		if (!getRequireAuth() || (FSession == null) || !FSession.getAuthenticated())
		{
			if (getRequireAuth())
			{
				result = false;
			}
			else
			{
	            result = true;
			}
		}
		else
		{
	        result = true;
		}
		
		// The OAuth2 check runs only after the first stage passed and applies even when
		// RequireAuth is off; it needs a non-null session reporting getOAuth2Authenticated.
		// Example: RequireAuth off, RequireOAuth2 on and no session gives false.
		if(result && FRequireOAuth2)
		{
			if (!result || (FSession == null) || !FSession.getOAuth2Authenticated())
			{
				result = false;
			}
			else
			{
		        result = true;
			}
		}

		return result;
	}
	
	public String getCustomMethod()
	{
		String result = "";
		 result = FCustomMethod;			     
		return result;
	}
	
	public void setCustomMethod(String value)
	{
		FCustomMethod = value;
	}
	
	public boolean getExpects100Continue()
	{
		boolean result = false;
		 result = FExpects100Continue;
		
		return result;
	}
	
	public void setExpects100Continue(boolean value)
	{
        FExpects100Continue = value;		
	}
	
	public TSBHTTPVersion getHTTPVersion()
	{
		TSBHTTPVersion result = TSBHTTPVersion.hvHTTP10;
		 // The default is overwritten at once, so an unset field returns null rather than
		 // hvHTTP10.
		 result = FHTTPVersion;	     
		return result;
	}
	
	public void setHTTPVersion(TSBHTTPVersion value)
	{
		FHTTPVersion = value;
	}
	
	public boolean getKeepAlive()
	{
		boolean result = false;
		result = FKeepAlive;
		
		return result;
	}
	
	public void setKeepAlive(boolean value)
	{
		FKeepAlive = value;
	}
	
	public TSBHTTPMethod getMethod()
	{
		TSBHTTPMethod result = TSBHTTPMethod.hmGet;
		 // As with the HTTP version, the field is returned as is, null when it was never set.
		 result = FMethod;
		
		return result;
	}
	
	public void setMethod(TSBHTTPMethod value)
	{
		FMethod = value;
	}
	
	public String getURL()
	{
		String result = "";
		 result = FURL;
		
		return result;
	}
	
	public void setURL(String value)
	{
		FURL = value;
	}
	
	public boolean getChunked()
	{
		boolean result = false;
		 result = FChunked;
		
		return result;
	}
	
	public boolean getPreferGzip()
	{
		boolean result = false;
		result = FPreferGzip;
		
		return result;
	}
	
	public boolean getAcceptGZip()
	{
		boolean result = false;
		result = FAcceptGZip;
		
		return result;
	}
	
	public boolean getAcceptDeflate()
	{
		boolean result = false;
		 result = FAcceptDeflate;
			
		return result;
	}
	
	public boolean getAcceptChunked()
	{
		boolean result = false;
		 result = FAcceptChunked;			     
		return result;
	}
	
	public boolean getAcceptIdentity()
	{
		boolean result = false;
		 result = FAcceptIdentity;			     
		return result;
	}
	
	public String getAuthMethod()
	{
		String result = "";
		 result = FAuthMethod;			     
		return result;
	}
	
	public boolean getRequireAuth()
	{
		boolean result = false;
		 result = FRequireAuth;			     
		return result;
	}
	
	public void setRequireAuth(boolean value)
	{
		FRequireAuth = value;
	}

	public boolean getWebSocketRequest()
	{
		boolean result = false;
		 result = FWebSocketRequest;			     
		return result;
	}
	
	public TElHTTPSession getSession()
	{
		TElHTTPSession result = null;
		 result = FSession;			     
		return result;
	}
	
	public void setSession(TElHTTPSession value)
	{
		FSession = value;
	}
	
	public boolean getRequireOAuth2()
	{
		boolean result = false;
		 result = FRequireOAuth2;			     
		return result;
	}
	
	public void setRequireOAuth2(boolean value)
	{
		FRequireOAuth2 = value;
	}
	
	public boolean getSkipAuth()
	{
		boolean result = false;
		 result = FSkipAuth;			     
		return result;
	}
	
	public void setSkipAuth(boolean value)
	{
		FSkipAuth = value;
	}
	
	public TElHTTPServerRequestParams()
	{
		// HTTP version and method are not set here and stay null until a setter or assign supplies
		// them; since every auth flag starts false, a new instance counts as authenticated.
		FURL = "";
		FCustomMethod = "";
		FWebSocketRequest = false;
		FSession = null;
		
		FRequireOAuth2 = false;
		FSkipAuth = false;
	}
}
