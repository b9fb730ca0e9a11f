/*
 * Holds the settings for an HTTP response the server will send: status code and reason phrase,
 * Location and Server values, Expires and Last-Modified dates, and flags for keep-alive, chunked
 * transfer, compression and range support. The constructor sets working defaults, and assign and
 * clone_2 copy one set of params onto another. The getters and setters store and return values
 * exactly as given, without validation or conversion.
 */
package ObnoRix.HTTPServer;

import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.HTTPCommon.TElHTTPParams;

import java.util.Date;

import org.freepascal.rtl.TObject;

public class TElHTTPServerResponseParams extends TElHTTPParams
{
	protected boolean FRealKeepAlive;
    protected boolean FRealChunked;
    protected boolean FRealCompressed;
                
    protected boolean FGZipped;
    protected boolean FDeflated;
    protected boolean FPreferGzip;
    protected int FCompLevel;
    
    protected TSBHTTPVersion FHTTPVersion;
    protected boolean FAcceptRanges;
    protected String FLocation;
    protected int FStatusCode;
    protected boolean FUseKeepAlive;
    protected String FServer;
    protected Date FExpires;
    protected boolean FUseCompression;
    protected boolean FUseChunkedTransfer;
    protected Date FLastModified;
    protected String FReasonPhrase;
    protected boolean FWebSocketResponse;
	
	public void Destroy()
	{
		FLocation = "";
	    // The content-type field belongs to the base class and is cleared here with this class's
	    // strings before the base destroy runs.
	    super.FContentType = "";
	    FServer = "";
	    FReasonPhrase = "";
	    super.Destroy();
	}
	
	public void assign(TObject Source)
	{
		super.assign(Source);
		
	    if(!(Source instanceof TElHTTPServerResponseParams))
	    {
	    	super.assign(Source);
	    }
	    else
	    {
	    	// From another response params this copies accept-ranges, chunked transfer, location,
	    	// status code, both dates, keep-alive, reason phrase and server; compression settings,
	    	// HTTP version and the WebSocket flag keep this object's values.
	    	FAcceptRanges = ((TElHTTPServerResponseParams)Source).FAcceptRanges;
	    	FUseChunkedTransfer = ((TElHTTPServerResponseParams)Source).FUseChunkedTransfer;
	    	FLocation = ((TElHTTPServerResponseParams)Source).getLocation();
	    	FStatusCode = ((TElHTTPServerResponseParams)Source).FStatusCode;
			// The Date objects are shared, not copied, so after assign or clone_2 both params hold
			// the same Expires and Last-Modified instances and a change made through one is seen
			// by both.
			setExpires( ((TElHTTPServerResponseParams)Source).getExpires());
	    	setUseKeepAlive(((TElHTTPServerResponseParams)Source).getUseKeepAlive());
	    	setLocation(((TElHTTPServerResponseParams)Source).getLocation());
	    	setReasonPhrase(((TElHTTPServerResponseParams)Source).getReasonPhrase());
	    	setServer(((TElHTTPServerResponseParams)Source).getServer());
	    	setStatusCode(((TElHTTPServerResponseParams)Source).getStatusCode());
	    	setLastModified(((TElHTTPServerResponseParams)Source).getLastModified());
	    }
	}

	public TObject clone_2()
	{
		TObject result = null;
		TElHTTPServerResponseParams Res = null;
		
		// The clone starts from constructor defaults, so the fields assign skips keep them, such
		// as compression level -1 and WebSocket response false.
		Res = new TElHTTPServerResponseParams();
		Res.assign(this);
		result = Res;
		
		return result;
	}
	
	public boolean getAcceptRanges()
	{
		boolean result = false;
		result = FAcceptRanges;
		
		return result;
	}
	
	public void setAcceptRanges(boolean value)
	{
		FAcceptRanges = value;
	}
	
	public String getLocation()
	{
		String result = "";
		result = FLocation;
		
		return result;
	}
	
	public void setLocation(String value)
	{
		FLocation = value;
	}
	
	public int getStatusCode()
	{
		int result = 0;
		 result = FStatusCode;			     
		return result;
	}
	
	public void setStatusCode(int value)
	{
		FStatusCode = value;
	}
	
	public Date getExpires()
	{
		Date result = null;
		 // Returns the stored Date itself, so a caller that mutates it changes this params'
		 // Expires value.
		 result = FExpires;			     
		return result;
	}
	
	public void setExpires(Date value)
	{
		FExpires = value;
	}
	
	public Date getLastModified()
	{
		Date result = null;
		 result = FLastModified;			     
		return result;
	}
	
	public void setLastModified(Date value)
	{
		FLastModified = value;
	}
	
	public String getReasonPhrase()
	{
		String result = "";
		 result = FReasonPhrase;			     
		return result;
	}
	
	public void setReasonPhrase(String value)
	{
		FReasonPhrase = value;
	}
	
	public String getServer()
	{
		String result = "";
		result = FServer;
		
		return result;
	}
	
	public void setServer(String value)
	{
		FServer = value;
	}
	
	public boolean getUseChunkedTransfer()
	{
		boolean result = false;
		 result = FUseChunkedTransfer;			     
		return result;
	}
	
	public void setUseChunkedTransfer(boolean value)
	{
		FUseChunkedTransfer = value;
	}
	
	public boolean getUseCompression()
	{
		boolean result = false;
		 result = FUseCompression;			     
		return result;
	}
	
	public void setUseCompression(boolean value)
	{
		FUseCompression = value;
	}
	
	public int getCompressionLevel()
	{
		int result = 0;
		 result = FCompLevel;			     
		return result;
	}
	
	public void setCompressionLevel(int value)
	{
		FCompLevel = value;
	}
	
	public boolean getUseKeepAlive()
	{
		boolean result = false;
		 result = FUseKeepAlive;			     
		return result;
	}
	
	public void setUseKeepAlive(boolean value)
	{
		FUseKeepAlive = value;
	}
	
	public boolean getWebSocketResponse()
	{
		boolean result = false;
		 result = FWebSocketResponse;			     
		return result;
	}
	
	public void setWebSocketResponse(boolean value)
	{
		FWebSocketResponse = value;
	}
	
	public TElHTTPServerResponseParams()
	{
		// Both dates start at time value 0 rather than null, so a new object returns non-null
		// Expires and Last-Modified.
		FLastModified = new Date(0);
        FExpires = new Date(0);
        // Chunked transfer and range support start on, while keep-alive and compression keep their
        // false defaults and the status code stays 0 until set.
        FUseChunkedTransfer = true;
        FAcceptRanges = true;
        // Starts at -1; setCompressionLevel stores any int without a range check.
        FCompLevel = -1;
        FLocation = "";
        super.FContentType = "";
        FServer = "";
        FReasonPhrase = "";
        FWebSocketResponse = false;
	}
}
