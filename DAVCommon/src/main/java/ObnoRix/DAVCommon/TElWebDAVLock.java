/*
 * Represents one WebDAV write lock on a URL: its owner, token, scope, depth, lifetime and two
 * flags. The constructor and refresh set an absolute UTC expiry of now plus the timeout in
 * seconds; getTTL and getUnlocked measure against that expiry. toXML and saveToXML write the lock
 * as an activelock element, and loadFromXML and readTokenFromXML read one back. locksURL,
 * compatibleWith and conflictsWith let a caller decide whether a new lock or a request may go
 * ahead, and beginUse and endUse mark the lock as held.
 */
package ObnoRix.DAVCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import java.util.Date;

import org.freepascal.rtl.TObject;

public class TElWebDAVLock extends TObject
{
    /**
     * Resource path the lock covers, compared with request URLs by locksURL.
     */
    protected String FURL;
    protected String FOwner;
    protected String FToken;
    protected TSBWebDAVLockScope FScope;
    protected TSBWebDAVDepth FDepth;
    /**
     * Lifetime in seconds as given at creation; refresh moves the expiry but leaves this value as
     * it was.
     */
    protected long FTimeout;
    /**
     * Absolute expiry time, now plus the timeout when set.
     */
    protected Date FUnlockTime;
    /**
     * Once true it stays true: getUnlocked sets it when the expiry has passed, and unlock sets it
     * directly. Neither refresh nor any other member clears it.
     */
    protected boolean FUnlocked;
    /**
     * Busy flag, tested and set by beginUse and cleared by endUse.
     */
    protected boolean FInUse;

    /**
     * Wraps the token in angle brackets unless it already starts with "<", then in parentheses.
     * For example, "abc" gives "(<abc>)" and "<abc>" gives "(<abc>)".
     */
    protected final String getIfHeader()
    {
        String result = "";
        if (!SBStrUtils.stringStartsWith( FToken, "<" ))
            result += "(<"+FToken+">)";
        else
            result += "("+FToken+")";
        return result;
    }

    /**
     * Same bracket rule as getIfHeader, without the parentheses: "abc" becomes "<abc>".
     */
    protected final String getHeaderValue()
    {
        String result = "";
        if (!SBStrUtils.stringStartsWith( FToken, "<" ))
            result = "<"+FToken+">";
        else
            result = FToken;
        return result;
    }

    /**
     * Seconds left before expiry, never negative. A lock created with timeout 600 gives about 600
     * at once and 0 once the expiry has passed.
     */
    public final long getTTL()
    {
        long result = 0;
        long Now;
        Now = SBUtils.dateTimeToUnixTime( SBUtils.utcNow() );
        result = SBUtils.dateTimeToUnixTime(FUnlockTime) - Now;
        if (result < 0)
            result = 0;
        return result;
    }

    /**
     * Reading this is what marks an expired lock as unlocked, so the getter changes state.
     */
    public final boolean getUnlocked()
    {
        boolean result = false;
        long Now;
        Now = SBUtils.dateTimeToUnixTime( SBUtils.utcNow() );
        if  (SBUtils.dateTimeToUnixTime( FUnlockTime ) - Now <= 0)
            FUnlocked = true;
        result = FUnlocked;
        return result;
    }

    /**
     * Only wddZero (ordinal 0) and wddInfinity (ordinal 2) are accepted; wddOne throws before any
     * field is set. The unlock time is computed from the current clock, so two locks built with
     * the same timeout at different moments expire at different times.
     */
    public TElWebDAVLock( String URL, String Owner, TSBWebDAVLockScope Scope, TSBWebDAVDepth Depth, long Timeout, String Token )
    {
        // only depth "0" and "infinity" are allowed for locks
        if( (Depth.fpcOrdinal() == 0) || (Depth.fpcOrdinal() == 2) )
            FURL = URL;
        else
        {
            throw new EElWebDAVError( "Invalid depth parameter", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_DEPTH );
        }
        FOwner = Owner;
        FScope = Scope;
        FDepth = Depth;
        FTimeout = Timeout;
        FToken = Token;
        FUnlocked = false;
        FInUse = false;
        long Now = SBUtils.dateTimeToUnixTime(SBUtils.utcNow());
        FUnlockTime = SBUtils.unixTimeToDateTime(FTimeout + Now);
    }

    /**
     * Clears only the strings; scope, depth, times and flags keep their values.
     */
    public void Destroy()
    {
        FURL = "";
        FOwner = "";
        FToken = "";

        super.Destroy();
    }

    /**
     * The class argument is not used. A positive value gives "Second-" plus the number, such as
     * 600 giving "Second-600". Zero and negative values give "Infinite".
     */
    public static String timeoutToString( Class<? extends TElWebDAVLock> c, int Timeout )
    {
        String result = "";
        if (Timeout > 0)
            result = "Second-" + SBStrUtils.intToStr(Timeout);
        else
            result = "Infinite";
        return result;
    }

    /**
     * The class argument is not used. Any text containing "infinite" or "infinity", in any case,
     * maps to 4100000000 seconds. Otherwise everything after the first '-' is parsed as a 64-bit
     * integer, as in "Second-600".
     */
    public static long stringToTimeout( Class<? extends TElWebDAVLock> c, String S )
    {
        String LS = "";
        long result = 0;
        int Offset = 0;
        try
        {
            LS = SBStrUtils.lowerCase(S);
            // an infinite timeout is mapped to a very large number of seconds
            if (SBStrUtils.stringIndexOf(LS, "infinite") >= 1 || SBStrUtils.stringIndexOf(LS, "infinity") >= 1)
                result = 4100000000L;
            else
            {
                Offset = SBStrUtils.stringIndexOf(LS,'-');
                result = SBStrUtils.strToInt64( SBStrUtils.stringSubstring(LS, Offset + 1));
            }
        }
        catch (Exception e)
        {
            // When the default handler does not claim the exception, it becomes an invalid-timeout
            // WebDAV error; otherwise the original exception is rethrown.
            if (!SBUtils.defaultExceptionHandler( e ))
                throw  new EElWebDAVError("Invalid timeout", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_TIMEOUT);
            else
                throw  e;
        }
        finally
        {
            LS="";
        }
        return result;
        
    }

    /**
     * Follows the path document element, lockdiscovery, activelock, locktoken, matching each step
     * by local name only. A missing step throws an invalid-XML error. The token is the inner XML
     * of locktoken's href child, or of locktoken itself when it has no href.
     */
    public static String readTokenFromXML( Class<? extends TElWebDAVLock> c, TElStream Strm )
    {
        String result = "";
        TElXMLDOMDocument Doc = null;
        TElXMLDOMNode Base = null;
        TElXMLDOMNode Child = null;
        result = "";
        Doc = new TElXMLDOMDocument();
        try
        {
            Doc.loadFromStream( Strm );
            
            if (!Doc.hasChildNodes())
            {
                throw new EElWebDAVError( "Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML );
            }
            
            Base = Doc.getDocumentElement();
            
            Base = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Base, "lockdiscovery");
            
            if (null == Base)
            {
                throw new EElWebDAVError( "Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML );
            }
            
            Base = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Base, "activelock");
            if (null == Base)
            {
                throw new EElWebDAVError( "Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML );
            }
            
            Base = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Base, "locktoken");
            if (null == Base)
            {
                throw new EElWebDAVError( "Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML );
            }
            
            Child = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Base, "href");
            if (Child != null)
                result = ((TElXMLDOMElement) Child).getInnerXML();
            else
                result = ((TElXMLDOMElement) Base).getInnerXML();
                
            
        }
        finally
        {
            // Frees the DOM document on both the success path and the throwing paths.
            Object[] DocRef = new Object[] { Doc };
            SBUtils.freeAndNil(DocRef);
            Doc = (TElXMLDOMDocument) DocRef[0];
        }
        return result;
    }

    /**
     * Reads the activelock child of Elem. lockroot/href, locktoken, lockscope, depth and timeout
     * are required, and any missing one throws an invalid-locks-XML error; owner is optional and
     * stays empty. The class argument is passed only to stringToTimeout, and the result is always
     * a plain TElWebDAVLock with both flags false.
     */
    public static TElWebDAVLock loadFromXML( Class<? extends TElWebDAVLock> c, TElXMLDOMElement Elem )
    {
        String URL = "";
        String Owner = "";
        String Token = "";
        TElXMLDOMElement Base = null;
        TElXMLDOMElement Sub = null;
        TElXMLDOMElement Tmp = null;
        TElXMLDOMElement Href = null;
        TSBWebDAVLockScope Scope = TSBWebDAVLockScope.wlsExclusive;
        TSBWebDAVDepth Depth = TSBWebDAVDepth.wddZero;
        long Timeout = 0;
        TElWebDAVLock result = null;
        Base = SBXMLUtils.findChildElementByLocalName(Elem, "activelock");
        
        if (null != Base)
        {
        }
        else
        {
            throw new EElWebDAVError( "Invalid serialized XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_LOCKS_XML );
        }
        
        Sub = SBXMLUtils.findChildElementByLocalName(Base, "lockroot");
        
        if (null != Sub)
        {
        }
        else
        {
            throw new EElWebDAVError( "Invalid serialized XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_LOCKS_XML );
        }
        
        
        Tmp = SBXMLUtils.findChildElementByLocalName(Sub, "href");
        if (null != Tmp)
        {
        }
        else
        {
            throw new EElWebDAVError( "Invalid serialized XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_LOCKS_XML );
        }
        
        URL = Tmp.getInnerXML();
        
        Sub = SBXMLUtils.findChildElementByLocalName(Base, "owner");
        if (null != Sub)
        {
            Href = SBXMLUtils.findChildElementByLocalName(Sub, "href");
            if (null != Href)
                Owner = Href.getInnerXML();
            else
                Owner = Sub.getInnerXML();
        }
        
        
        Sub = SBXMLUtils.findChildElementByLocalName(Base, "locktoken");
        if (null != Sub)
        {
        }
        else
        {
            throw new EElWebDAVError( "Invalid serialized XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_LOCKS_XML );
        }
        Href = SBXMLUtils.findChildElementByLocalName(Sub, "href");
        if (null != Href)
            Token = Href.getInnerXML();
        else
            Token = Sub.getInnerXML();
        
        
        Sub = SBXMLUtils.findChildElementByLocalName(Base, "lockscope");
        if (null != Sub)
        {
        }
        else
        {
            throw new EElWebDAVError( "Invalid serialized XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_LOCKS_XML );
        }
        Scope = SBWebDAVCommon.strToScope(Sub.getInnerXML());
        
        Sub = SBXMLUtils.findChildElementByLocalName(Base, "depth");
        if (null != Sub)
        {
        }
        else
        {
            throw new EElWebDAVError( "Invalid serialized XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_LOCKS_XML );
        }
        // A serialized depth of one passes here but makes the constructor below throw its
        // invalid-depth error.
        Depth = SBWebDAVCommon.strToDepth(Sub.getInnerXML());
            
        Sub = SBXMLUtils.findChildElementByLocalName(Base, "timeout");
        if (null != Sub)
        {
        }
        else
        {
            throw new EElWebDAVError( "Invalid serialized XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_LOCKS_XML );
        }
        // toXML writes the remaining TTL, not the original timeout. A lock saved with 120 seconds
        // left therefore reloads with a 120-second timeout counted from the moment of loading.
        Timeout = stringToTimeout(c, Sub.getInnerXML());
            
        result = new TElWebDAVLock( URL, Owner, Scope, Depth, Timeout, Token);
        URL = "";
        Owner = "";
        Token = "";
        return result;
    }

    /**
     * The constructor sets a fresh expiry, so the source's expiry and flags are copied over it
     * afterwards. The copy then refers to the same Date instance as the source.
     */
    public final TObject clone_2()
    {
        TObject result = null;
        TElWebDAVLock Res = null;
        Res = new TElWebDAVLock( FURL, FOwner, FScope, FDepth, FTimeout, FToken );
        
        Res.FInUse = FInUse;
        Res.FUnlocked = FUnlocked;
        Res.FUnlockTime = FUnlockTime;
        result = Res;
        return result;
    }

    /**
     * With an empty or null NS the elements are unprefixed; otherwise every element name gets
     * "NS:". Owner and token go into the text as stored. Without WithToken the locktoken element
     * keeps an empty href.
     */
    public final String toXML( boolean WithToken, String NS, boolean EncodeURL )
    {
        String result = "";
        String URL = "";
        String TokenStr = "";
        if (!EncodeURL)
            URL = FURL;
        else
            URL = SBWebDAVCommon.urlEncodeEx(FURL);
        
        if (NS == null || NS.length() <= 0)
        {
            if (!WithToken)
                TokenStr = "<locktoken><href></href></locktoken>";
            else
                TokenStr = "<locktoken><href>" + FToken + "</href></locktoken>";
                
            // The timeout is the remaining TTL cast to int. An infinite lock's TTL of about
            // 4100000000 overflows the cast to a negative int, about -194967296, so it is written
            // as "Infinite". An expired lock's TTL of 0 is written as "Infinite" too.
            result = "<activelock><locktype><write/></locktype><lockscope><"
            + SBWebDAVCommon.scopeToStr(FScope) + "/></lockscope>"
            + "<depth>" + SBWebDAVCommon.depthToStr(FDepth) + "</depth>" +
            "<owner><href>" + FOwner + "</href></owner>" +
            "<timeout>" + timeoutToString(TElWebDAVLock.class, (int) getTTL()) + "</timeout>" +
            TokenStr + "<lockroot><href>" + URL + "</href></lockroot>" + "</activelock>";
        }
        else
        {
            if (!WithToken)
                TokenStr = "<" + NS + ":locktoken><" + NS + ":href></" + NS + ":href></" + NS + ":locktoken>";
            else
                TokenStr = "<" + NS + ":locktoken><" + NS + ":href>" + FToken + "</" + NS + ":href></" + NS + ":locktoken>";
                
            result =
            "<" + NS + ":activelock><" + NS + ":locktype><" + NS + ":write/></" + NS + ":locktype>" +
            "<" + NS + ":lockscope><" + NS + ":" + SBWebDAVCommon.scopeToStr(FScope) + "/></" + NS + ":lockscope>" +
            "<" + NS + ":depth>" + SBWebDAVCommon.depthToStr(FDepth) + "</" + NS + ":depth>" +
            "<" + NS + ":owner><" + NS + ":href>" + FOwner + "</" + NS + ":href>" +
            "</" + NS + ":owner>" +
            "<" + NS + ":timeout>" + timeoutToString(TElWebDAVLock.class, (int) getTTL()) + "</" + NS + ":timeout>" +
            TokenStr +
            "<" + NS + ":lockroot><" + NS + ":href>" + URL + "</" + NS + ":href></" + NS + ":lockroot>" +
            "</" + NS + ":activelock>";
        }
        URL = "";
        TokenStr = "";
        return result;
    }

    public final void saveToXML( TElXMLDOMDocument Doc, TElXMLDOMNode Base, boolean WithToken, boolean EncodeURL )
    {
        TElXMLDOMElement Elem = null;        
        // Base's namespace prefix becomes NS, so the generated activelock uses the same prefix as
        // the node it is appended to.
        Elem = SBXMLUtils.parseElementFromXMLString(toXML(WithToken, Base.getPrefix(), EncodeURL), Doc);        
        Base.appendChild(Elem);
    }

    /**
     * Depth zero covers only the same path. Depth infinity also covers any child path. Depth one
     * cannot come from the argument constructor, so it falls to the default branch.
     */
    public final boolean locksURL( String URL )
    {
        boolean result = false;
        switch (FDepth.fpcOrdinal())
        {
            case 0:
                result = SBWebDAVCommon.urlComparePaths(FURL, URL);
                break;
            case 2:
                if (SBWebDAVCommon.urlComparePaths(FURL, URL) || SBWebDAVCommon.urlChild(FURL, URL))
                    result = true;
                else
                    result = false;
                
                break;
            default:
                throw new EElWebDAVError("Internal error");
        }
        return result;
    }

    /**
     * Ordinal 1 is wlsShared, so the result is true only when both locks are shared; any exclusive
     * side gives false.
     */
    public final boolean compatibleWith( TElWebDAVLock Lock )
    {
        boolean result = false;
        // only two shared locks are compatible
        if (FScope.fpcOrdinal() != 1 || Lock.getScope().fpcOrdinal() != 1)
            result = false;
        else
            result = true;
        return result;
    }

    /**
     * Only the other lock's scope is checked. The result is true when it is exclusive (ordinal 0)
     * and it covers this lock's URL under its own depth.
     */
    public final boolean conflictsWith( TElWebDAVLock Lock )
    {
        boolean result = false;
        if (Lock.getScope().fpcOrdinal() != 0 || !Lock.locksURL(FURL))
            result = false;
        else
            result = true;
        return result;
    }

    /**
     * Resets the expiry to now plus Timeout.
     */
    public final void refresh( long Timeout )
    {
        FUnlockTime = SBUtils.unixTimeToDateTime(Timeout + SBUtils.dateTimeToUnixTime(SBUtils.utcNow()));
    }

    public final void unlock()
    {
        FUnlocked = true;
    }

    /**
     * Returns true and sets the flag only if the lock was free. A false result means another use
     * is still active, and each true result should be paired with one endUse.
     */
    public final boolean beginUse()
    {
        boolean result = false;
        if (!FInUse)
        {
            FInUse = true;
            result = true;
        }
        else
            result = false;
        return result;
    }

    public final void endUse()
    {
        FInUse = false;
    }

    /**
     * Gives the bracketed token, as used for a Lock-Token header value.
     */
    public String toString()
    {
        String result = "";
        result = getHeaderValue();
        return result;
    }

    public String getURL()
    {
        String result = "";
        result = FURL;
        return result;
    }

    public String getOwner()
    {
        String result = "";
        result = FOwner;
        return result;
    }

    public String getToken()
    {
        String result = "";
        result = FToken;
        return result;
    }

    public TSBWebDAVLockScope getScope()
    {
        TSBWebDAVLockScope result = TSBWebDAVLockScope.wlsExclusive;
        result = FScope;
        return result;
    }

    public TSBWebDAVDepth getDepth()
    {
        TSBWebDAVDepth result = TSBWebDAVDepth.wddZero;
        result = FDepth;
        return result;
    }

    public long getTimeout()
    {
        long result = 0;
        result = FTimeout;
        return result;
    }

    public Date getUnlockTime()
    {
        Date result = null;
        result = FUnlockTime;
        return result;
    }

    public boolean getInUse()
    {
        boolean result = false;
        result = FInUse;
        return result;
    }

    /**
     * Gives the parenthesised token form, as used inside an If header.
     */
    public final String getToIfHeader()
    {
        String result = "";
        result = getIfHeader();
        return result;
    }

    /**
     * Leaves every field at its Java default, so depth and scope stay null until set.
     */
    public TElWebDAVLock()
    {
    }

}
