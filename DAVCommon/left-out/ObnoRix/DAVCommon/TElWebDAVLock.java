/*
 * Models one WebDAV write lock: the locked URL, owner, token, scope, depth and a timeout in
 * seconds. It also keeps an absolute UTC expiry, computed as now plus the timeout when the lock is
 * built or refreshed. getTTL and getUnlocked read that expiry against the current clock, so their
 * answers change over time without any other call. toXML renders the lock as an activelock
 * element, optionally namespace-prefixed, and saveToXML parses that text into a DOM node;
 * loadFromXML reads the same shape back, and readTokenFromXML pulls only the token out of a
 * lockdiscovery response. locksURL, conflictsWith and compatibleWith answer coverage questions
 * between locks, while beginUse and endUse guard a single in-use flag.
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
import org.freepascal.rtl.system;

public class TElWebDAVLock extends TObject
{
  /**
   * Locked resource path; locksURL compares against it and toXML writes it into lockroot.
   */
  protected String FURL;

  protected String FOwner;

  /**
   * Token text, stored with or without surrounding angle brackets; getHeaderValue and getIfHeader
   * add brackets only when the first character is not "<".
   */
  protected String FToken;

  protected TSBWebDAVLockScope FScope;

  protected TSBWebDAVDepth FDepth;

  /**
   * Timeout in seconds as passed to the constructor; refresh moves the expiry but leaves this
   * value unchanged.
   */
  protected long FTimeout;

  /**
   * Absolute expiry instant; getTTL and getUnlocked compare it with the current UTC time in whole
   * Unix seconds.
   */
  protected Date FUnlockTime;

  /**
   * Sticky flag: once set by unlock or by getUnlocked seeing the expiry pass, no method clears it,
   * not even refresh.
   */
  protected boolean FUnlocked;

  /**
   * Set by beginUse and cleared by endUse.
   */
  protected boolean FInUse;

  static
  {
    fpc_init_typed_consts_helper();
  }

  protected final String getIfHeader() 
  {
    String result;
    result = "";
    // Example: token "abc" gives "(<abc>)", and "<abc>" also gives "(<abc>)" because existing
    // brackets are kept.
    if (!SBStrUtils.stringStartsWith(FToken, "<"))
    {
      {
        String[] parts = new String[3];
        parts[0] = "(<";
        parts[1] = FToken;
        parts[2] = ">)";
        String[] dest = new String[]{result};
        system.fpc_unicodestr_concat_multi(dest, parts);
        result = dest[0];
      }
    }
    else
    {
      {
        String[] parts = new String[3];
        parts[0] = "(";
        parts[1] = FToken;
        parts[2] = ")";
        String[] dest = new String[]{result};
        system.fpc_unicodestr_concat_multi(dest, parts);
        result = dest[0];
      }
    }
    return result;
  }

  protected final String getHeaderValue() 
  {
    String result;
    result = "";
    // Same bracket rule as getIfHeader without the parentheses: "abc" becomes "<abc>", while
    // "<abc>" is returned unchanged.
    if (!SBStrUtils.stringStartsWith(FToken, "<"))
    {
      {
        String[] parts = new String[3];
        parts[0] = "<";
        parts[1] = FToken;
        parts[2] = ">";
        String[] dest = new String[]{result};
        system.fpc_unicodestr_concat_multi(dest, parts);
        result = dest[0];
      }
    }
    else
      result = FToken;
    return result;
  }

  public final long getTTL() 
  {
    long result;
    long now = 0;
    result = 0;
    now = SBUtils.dateTimeToUnixTime(SBUtils.utcNow());
    // Remaining seconds until expiry: an expiry 90 seconds ahead gives 90, and one already passed
    // would be negative, so it is clamped to 0.
    result = SBUtils.dateTimeToUnixTime(FUnlockTime) - now;
    if (result < 0)
      result = 0;
    return result;
  }

  public final boolean getUnlocked() 
  {
    boolean result;
    long now = 0;
    result = false;
    now = SBUtils.dateTimeToUnixTime(SBUtils.utcNow());
    // An expiry at or before the current second sets FUnlocked, so this getter has a side effect
    // and keeps returning true afterwards.
    if (SBUtils.dateTimeToUnixTime(FUnlockTime) - now <= 0)
      FUnlocked = true;
    result = FUnlocked;
    return result;
  }

  public TElWebDAVLock(String URL, String Owner, TSBWebDAVLockScope Scope, TSBWebDAVDepth Depth, long Timeout, 
    String Token) 
  {
    // Only depth ordinals 0 (wddZero) and 2 are accepted; locksURL handles exactly these two and
    // raises an internal error for any other.
    int depthOrdinal = Depth.fpcOrdinal();
    if (depthOrdinal != 0 && depthOrdinal != 2)
      throw new EElWebDAVError("Invalid depth parameter", 1);
    FURL = URL;
    FOwner = Owner;
    FScope = Scope;
    FDepth = Depth;
    FTimeout = Timeout;
    FToken = Token;
    FUnlocked = false;
    FInUse = false;
    {
      long now = 0;
      now = SBUtils.dateTimeToUnixTime(SBUtils.utcNow());
      // The countdown starts at construction: a Timeout of 600 yields an unlock time 600 seconds
      // after now. loadFromXML builds locks this way too, so a parsed lock restarts its countdown
      // from the parse time.
      FUnlockTime = SBUtils.unixTimeToDateTime(FTimeout + now);
    }
  }

  @Override
  public void Destroy()
  {
    FURL = "";
    FOwner = "";
    FToken = "";
    super.Destroy();
  }

  public static String timeoutToString(Class<? extends TElWebDAVLock> cls, int Timeout) 
  {
    String result;
    result = "";
    // Zero or negative means no limit: 300 gives "Second-300", while 0 or -5 give "Infinite".
    if (Timeout > 0)
    {
      String[] dest = new String[]{result};
      system.fpc_unicodestr_concat(dest, "Second-", SBStrUtils.intToStr(Timeout));
      result = dest[0];
    }
    else
      result = "Infinite";
    return result;
  }

  public static long stringToTimeout(Class<? extends TElWebDAVLock> cls, String S) 
  {
    String LS = "";
    long result;
    int Offset = 0;
    result = 0;
    try
    {
      // Lower-casing makes the check case-insensitive, so "Infinite" and "INFINITY" both match,
      // wherever they occur in the text.
      LS = SBStrUtils.lowerCase(S);
      // an infinite timeout is represented by a very large value
      if ((SBStrUtils.stringIndexOf(LS, "infinite") >= 1) || SBStrUtils.stringIndexOf(LS, "infinity") >= 1)
        result = 4100000000l;
      else
      {
        // Otherwise the text after the first hyphen is parsed as a 64-bit integer, so "Second-300"
        // gives 300. Text with no number after the hyphen raises an exception that the handler
        // below processes.
        Offset = SBStrUtils.stringIndexOf(LS, (char) 45);
        result = SBStrUtils.strToInt64(SBStrUtils.stringSubstring(LS, Offset + 1));
      }
    }
    catch (Exception __ex)
    {
      // When the default handler declines the exception, it is replaced by EElWebDAVError code 3;
      // otherwise the original exception propagates.
      if (!SBUtils.defaultExceptionHandler(__ex))
        throw new EElWebDAVError("Invalid timeout", 3);
      else
        throw __ex;
    }
    finally
    {
      LS = "";
    }
    return result;
  }

  public static String readTokenFromXML(Class<? extends TElWebDAVLock> cls, TElStream Strm) 
  {
    String result;
    TElXMLDOMDocument Doc = null;
    TElXMLDOMNode Base = null;
    TElXMLDOMNode Child = null;
    result = "";
    // The document is owned here and freed in the finally block whether parsing succeeds or
    // throws.
    Doc = new TElXMLDOMDocument();
    try
    {
      ((TElXMLDOMDocument) (Doc)).loadFromStream(Strm);
      if (!Doc.hasChildNodes())
        throw new EElWebDAVError("Invalid XML structure", 0);
      // Path walked: the document element, then its lockdiscovery, activelock and locktoken
      // children; any missing step raises EElWebDAVError code 0.
      Base = Doc.getDocumentElement();
      Base = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement) (Base)), "lockdiscovery");
      if (!(Base != null))
        throw new EElWebDAVError("Invalid XML structure", 0);
      Base = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement) (Base)), "activelock");
      if (!(Base != null))
        throw new EElWebDAVError("Invalid XML structure", 0);
      Base = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement) (Base)), "locktoken");
      if (!(Base != null))
        throw new EElWebDAVError("Invalid XML structure", 0);
      Child = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement) (Base)), "href");
      // The href child is optional; without it the whole inner XML of the locktoken element is
      // returned.
      if (Child != null)
        result = ((TElXMLDOMElement) (Child)).getInnerXML();
      else
        result = ((TElXMLDOMElement) (Base)).getInnerXML();
    }
    finally
    {
      Object[] docRef = new Object[]{Doc};
      SBUtils.freeAndNil(docRef);
      Doc = (TElXMLDOMDocument) docRef[0];
    }
    return result;
  }

  public static TElWebDAVLock loadFromXML(Class<? extends TElWebDAVLock> cls, TElXMLDOMElement Elem) 
  {
    TElWebDAVLock result;
    String URL = "";
    String Owner = "";
    String Token = "";
    TElXMLDOMElement Base = null;
    TElXMLDOMElement Sub = null;
    TElXMLDOMElement Tmp = null;
    TSBWebDAVLockScope Scope;
    Scope = TSBWebDAVLockScope.wlsExclusive;
    TSBWebDAVDepth Depth;
    Depth = TSBWebDAVDepth.wddZero;
    long Timeout = 0;
    result = null;
    // Elem is the parent of activelock, not activelock itself; each required child that is missing
    // raises EElWebDAVError code 4.
    Base = SBXMLUtils.findChildElementByLocalName(Elem, "activelock");
    if (!(Base != null))
      throw new EElWebDAVError("Invalid serialized XML structure", 4);
    Sub = SBXMLUtils.findChildElementByLocalName(Base, "lockroot");
    if (!(Sub != null))
      throw new EElWebDAVError("Invalid serialized XML structure", 4);
    Sub = SBXMLUtils.findChildElementByLocalName(Sub, "href");
    if (!(Sub != null))
      throw new EElWebDAVError("Invalid serialized XML structure", 4);
    URL = Sub.getInnerXML();
    // owner and locktoken accept either an href child or plain content, whereas lockroot requires
    // href.
    Sub = SBXMLUtils.findChildElementByLocalName(Base, "owner");
    if (!(Sub != null))
      throw new EElWebDAVError("Invalid serialized XML structure", 4);
    Tmp = SBXMLUtils.findChildElementByLocalName(Sub, "href");
    if (Tmp != null)
      Owner = Tmp.getInnerXML();
    else
      Owner = Sub.getInnerXML();
    Sub = SBXMLUtils.findChildElementByLocalName(Base, "locktoken");
    if (!(Sub != null))
      throw new EElWebDAVError("Invalid serialized XML structure", 4);
    Tmp = SBXMLUtils.findChildElementByLocalName(Sub, "href");
    if (Tmp != null)
      Token = Tmp.getInnerXML();
    else
      Token = Sub.getInnerXML();
    Sub = SBXMLUtils.findChildElementByLocalName(Base, "lockscope");
    if (!(Sub != null))
      throw new EElWebDAVError("Invalid serialized XML structure", 4);
    Scope = SBWebDAVCommon.strToScope(Sub.getInnerXML());
    Sub = SBXMLUtils.findChildElementByLocalName(Base, "depth");
    if (!(Sub != null))
      throw new EElWebDAVError("Invalid serialized XML structure", 4);
    Depth = SBWebDAVCommon.strToDepth(Sub.getInnerXML());
    Sub = SBXMLUtils.findChildElementByLocalName(Base, "timeout");
    if (!(Sub != null))
      throw new EElWebDAVError("Invalid serialized XML structure", 4);
    // The timeout text goes through stringToTimeout, so "Infinite" maps to the large constant and
    // "Second-N" to N seconds.
    Timeout = stringToTimeout(cls, Sub.getInnerXML());
    // The constructor validates depth, so a parsed depth other than ordinals 0 and 2 raises code 1
    // here.
    result = new TElWebDAVLock(URL, Owner, Scope, Depth, Timeout, Token);
    URL = "";
    Owner = "";
    Token = "";
    return result;
  }

  /**
   * Copies FUnlockTime and FInUse so the clone keeps the original expiry rather than restarting
   * the countdown from now. FUnlocked is copied too, so an explicit unlock() on the source is
   * carried over.
   */
  public final TObject clone_2() 
  {
    TObject result;
    TElWebDAVLock Res = null;
    Res = new TElWebDAVLock(FURL, FOwner, FScope, FDepth, FTimeout, FToken);
    Res.FInUse = FInUse;
    Res.FUnlocked = FUnlocked;
    Res.FUnlockTime = FUnlockTime;
    result = Res;
    return result;
  }

  public final String toXML(boolean WithToken, String NS, boolean EncodeURL) 
  {
    String result;
    String URL = "";
    String TokenStr = "";
    result = "";
    // EncodeURL affects only the lockroot URL; owner and token are inserted as stored.
    if (!EncodeURL)
      URL = FURL;
    else
      URL = SBWebDAVCommon.urlEncodeEx(FURL);
    // A null NS and an empty NS both select the unprefixed form.
    if ((NS == null ? 0 : NS.length()) <= 0)
    {
      // Without the token, the locktoken element is still written, but with an empty href.
      if (!WithToken)
        TokenStr = "<locktoken><href></href></locktoken>";
      else
      {
        String[] parts = new String[3];
        parts[0] = "<locktoken><href>";
        parts[1] = FToken;
        parts[2] = "</href></locktoken>";
        String[] dest = new String[]{TokenStr};
        system.fpc_unicodestr_concat_multi(dest, parts);
        TokenStr = dest[0];
      }
      {
        String[] parts = new String[17];
        parts[0] = "<activelock><locktype><write/></locktype><lockscope><";
        parts[1] = SBWebDAVCommon.scopeToStr(FScope);
        parts[2] = "/></lockscope>";
        parts[3] = "<depth>";
        parts[4] = SBWebDAVCommon.depthToStr(FDepth);
        parts[5] = "</depth>";
        parts[6] = "<owner><href>";
        parts[7] = FOwner;
        parts[8] = "</href></owner>";
        parts[9] = "<timeout>";
        // The TTL is cast to int before formatting. A lock built with the 4100000000 infinite
        // value has a TTL above the int range, so it wraps to a negative number and is written as
        // "Infinite"; an expired lock with TTL 0 takes that branch as well.
        parts[10] = timeoutToString(TElWebDAVLock.class, (int)getTTL());
        parts[11] = "</timeout>";
        parts[12] = TokenStr;
        parts[13] = "<lockroot><href>";
        parts[14] = URL;
        parts[15] = "</href></lockroot>";
        parts[16] = "</activelock>";
        String[] dest = new String[]{result};
        system.fpc_unicodestr_concat_multi(dest, parts);
        result = dest[0];
      }
    }
    else
    {
      // In the prefixed form every element name becomes NS plus a colon; for example, NS "D" gives
      // "<D:locktoken><D:href></D:href></D:locktoken>" when WithToken is false.
      if (!WithToken)
      {
        String[] parts = new String[9];
        parts[0] = "<";
        parts[1] = NS;
        parts[2] = ":locktoken><";
        parts[3] = NS;
        parts[4] = ":href></";
        parts[5] = NS;
        parts[6] = ":href></";
        parts[7] = NS;
        parts[8] = ":locktoken>";
        String[] dest = new String[]{TokenStr};
        system.fpc_unicodestr_concat_multi(dest, parts);
        TokenStr = dest[0];
      }
      else
      {
        String[] parts = new String[11];
        parts[0] = "<";
        parts[1] = NS;
        parts[2] = ":locktoken><";
        parts[3] = NS;
        parts[4] = ":href>";
        parts[5] = FToken;
        parts[6] = "</";
        parts[7] = NS;
        parts[8] = ":href></";
        parts[9] = NS;
        parts[10] = ":locktoken>";
        String[] dest = new String[]{TokenStr};
        system.fpc_unicodestr_concat_multi(dest, parts);
        TokenStr = dest[0];
      }
      {
        // Same element order as the unprefixed branch: locktype, lockscope, depth, owner, timeout,
        // locktoken, lockroot.
        String[] parts = new String[60];
        parts[0] = "<";
        parts[1] = NS;
        parts[2] = ":activelock><";
        parts[3] = NS;
        parts[4] = ":locktype><";
        parts[5] = NS;
        parts[6] = ":write/></";
        parts[7] = NS;
        parts[8] = ":locktype>";
        parts[9] = "<";
        parts[10] = NS;
        parts[11] = ":lockscope><";
        parts[12] = NS;
        parts[13] = ":";
        parts[14] = SBWebDAVCommon.scopeToStr(FScope);
        parts[15] = "/></";
        parts[16] = NS;
        parts[17] = ":lockscope>";
        parts[18] = "<";
        parts[19] = NS;
        parts[20] = ":depth>";
        parts[21] = SBWebDAVCommon.depthToStr(FDepth);
        parts[22] = "</";
        parts[23] = NS;
        parts[24] = ":depth>";
        parts[25] = "<";
        parts[26] = NS;
        parts[27] = ":owner>";
        parts[28] = "<";
        parts[29] = NS;
        parts[30] = ":href>";
        parts[31] = FOwner;
        parts[32] = "</";
        parts[33] = NS;
        parts[34] = ":href>";
        parts[35] = "</";
        parts[36] = NS;
        parts[37] = ":owner>";
        parts[38] = "<";
        parts[39] = NS;
        parts[40] = ":timeout>";
        parts[41] = timeoutToString(TElWebDAVLock.class, (int)getTTL());
        parts[42] = "</";
        parts[43] = NS;
        parts[44] = ":timeout>";
        parts[45] = TokenStr;
        parts[46] = "<";
        parts[47] = NS;
        parts[48] = ":lockroot><";
        parts[49] = NS;
        parts[50] = ":href>";
        parts[51] = URL;
        parts[52] = "</";
        parts[53] = NS;
        parts[54] = ":href></";
        parts[55] = NS;
        parts[56] = ":lockroot>";
        parts[57] = "</";
        parts[58] = NS;
        parts[59] = ":activelock>";
        String[] dest = new String[]{result};
        system.fpc_unicodestr_concat_multi(dest, parts);
        result = dest[0];
      }
    }
    URL = "";
    TokenStr = "";
    return result;
  }

  public final void saveToXML(TElXMLDOMDocument Doc, TElXMLDOMNode Base, boolean WithToken, boolean EncodeURL) 
  {
    TElXMLDOMElement Elem = null;
    // The prefix of Base is reused as NS, so the new activelock gets the same namespace prefix as
    // its parent; the text is parsed against Doc before being appended to Base.
    Elem = SBXMLUtils.parseElementFromXMLString(toXML(WithToken, ((TElXMLDOMNode) (Base)).getPrefix(), 
      EncodeURL), Doc);
    ((TElXMLDOMNode) (Base)).appendChild(((TElXMLDOMNode) (Elem)));
  }

  public final boolean locksURL(String URL) 
  {
    boolean result;
    result = false;
    // Depth 0 covers only the same path; depth ordinal 2 also covers any URL that urlChild reports
    // as beneath FURL. Example: a lock on /a with ordinal 2 covers /a and /a/b, but with depth 0
    // it covers only /a.
    switch (FDepth.fpcOrdinal())
    {
      case 0:
        result = SBWebDAVCommon.urlComparePaths(FURL, URL);
        break;
      case 2:
        result = SBWebDAVCommon.urlComparePaths(FURL, URL) || SBWebDAVCommon.urlChild(FURL, URL);
        break;
      default:
        throw new EElWebDAVError("Internal error");
    }
    return result;
  }

  public final boolean compatibleWith(TElWebDAVLock Lock) 
  {
    boolean result;
    result = false;
    // True only when both locks have scope ordinal 1; any other pair, including two exclusive
    // locks, is reported incompatible.
    if (FScope.fpcOrdinal() == 1 && Lock.getScope().fpcOrdinal() == 1)
      result = true;
    return result;
  }

  public final boolean conflictsWith(TElWebDAVLock Lock) 
  {
    boolean result;
    result = false;
    // Only the other lock's scope and coverage count: it conflicts when that lock is exclusive and
    // its range includes FURL, and this lock's own scope is not consulted. Example: an exclusive
    // ordinal-2 lock on /a conflicts with this lock on /a/b, but not the other way round.
    if (Lock.getScope() != TSBWebDAVLockScope.wlsExclusive || !Lock.locksURL(FURL))
      result = false;
    else
      result = true;
    return result;
  }

  public final void refresh(long Timeout) 
  {
    long now = 0;
    // The new expiry counts from now, not from the old expiry; FTimeout keeps its old value, and
    // an FUnlocked flag that is already set stays set.
    now = SBUtils.dateTimeToUnixTime(SBUtils.utcNow()) + Timeout;
    FUnlockTime = SBUtils.unixTimeToDateTime(now);
  }

  public final void unlock() 
  {
    FUnlocked = true;
  }

  public final boolean beginUse() 
  {
    boolean result;
    result = false;
    // Test-and-set: the first caller gets true, and later callers get false until endUse clears
    // the flag.
    if (!FInUse)
    {
      FInUse = true;
      return true;
    }
    else
      result = false;
    return result;
  }

  public final void endUse() 
  {
    FInUse = false;
  }

  @Override
  public String toString()
  {
    String result;
    result = "";
    // Same value as the header form, e.g. "<abc>".
    result = getHeaderValue();
    return result;
  }

  public String getURL()
  {
    String result;
    result = "";
    result = FURL;
    return result;
  }

  public String getOwner()
  {
    String result;
    result = "";
    result = FOwner;
    return result;
  }

  public String getToken()
  {
    String result;
    result = "";
    result = FToken;
    return result;
  }

  public TSBWebDAVLockScope getScope()
  {
    TSBWebDAVLockScope result;
    result = TSBWebDAVLockScope.wlsExclusive;
    result = FScope;
    return result;
  }

  public TSBWebDAVDepth getDepth()
  {
    TSBWebDAVDepth result;
    result = TSBWebDAVDepth.wddZero;
    result = FDepth;
    return result;
  }

  public long getTimeout()
  {
    long result;
    result = 0;
    result = FTimeout;
    return result;
  }

  public Date getUnlockTime()
  {
    Date result;
    result = null;
    result = FUnlockTime;
    return result;
  }

  public boolean getInUse()
  {
    boolean result;
    result = false;
    result = FInUse;
    return result;
  }

  public final String getToIfHeader()
  {
    String result;
    result = "";
    result = getIfHeader();
    return result;
  }

  /**
   * Leaves every field at its Java default, with no expiry time and no depth; the full constructor
   * is what sets the fields that the other methods read.
   */
  public TElWebDAVLock()
  {
  }

  public static void fpc_init_typed_consts_helper()
  {
  }

}
