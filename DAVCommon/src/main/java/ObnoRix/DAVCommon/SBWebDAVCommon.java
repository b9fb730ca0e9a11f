/*
 * Provides shared WebDAV helpers: message texts, namespace URIs, numeric error and privilege
 * codes, and static functions that convert depth, lock scope and privilege values to and from
 * text, manipulate URL paths, percent-encode URLs and generate random strings. Privilege codes are
 * bit flags. Several flags, the standard property names, the lock-entry fragments and the random
 * alphabet are fields filled by a static initializer when the class loads, so the methods that
 * read them always see them set. URL helpers treat a trailing '/' as marking a collection;
 * urlComparePaths and urlChild first bring both sides to the same slash form with collectionURL
 * and urlAddPostfixSlash, then compare them as text.
 */
package ObnoRix.DAVCommon;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import java.util.Date;

import org.freepascal.rtl.system;

public final class SBWebDAVCommon
{
  /**
   * Message texts; SErrorStatusCode and SFileSystemError contain a %s placeholder to be filled by
   * format-style substitution.
   */
  public static final String SNotImplemented = "Not implemented";
  public static final String SInternalError = "Internal error";
  public static final String SNotAllPropertiesSet = "Not all standard WebDAV property classes set";
  public static final String SNotAllPropertyHandlersSet = "Not all WebDAV property handlers set";
  public static final String SFSAdapterNotSet = "FileSystemAdapter property is not set";
  public static final String SFSAdapterEventsNotSet = "FileSystemAdapter events are not set";
  public static final String SInvalidDepthParameter = "Invalid depth parameter";
  public static final String SInvalidMethodParameters = "Invalid method parameters";
  public static final String SInvalidScopeParameter = "Invalid scope parameter";
  public static final String SInvalidXML = "Invalid XML structure";
  public static final String SInvalidLocksXML = "Invalid serialized XML structure";
  public static final String SCollectionExpected = "Collection object or URL is expected as a parameter";
  public static final String SDocumentExpected = "Document object or URL is expected as a parameter";
  public static final String SInvalidTimeout = "Invalid timeout";
  public static final String SHttpError = "HTTP error";
  public static final String SWrongFileSize = "Can not read file size";
  public static final String SResumeOffsetTooLarge = "Resume offset is too large";
  public static final String SErrorStatusCode = "Status code error: %s";
  public static final String SUsernameNotFound = "Username not found";
  public static final String SGroupNotFound = "Group name not found";
  public static final String SPreconditionError = "Precondition error";
  public static final String SVCardContentType = "text/vcard";
  public static final String SResourceAlreadyExistsOrProtected = "Resource already exists or is protected";
  public static final String SFileSystemError = "File system error: %s";
  

/**
 * Namespace URI strings for WebDAV, CardDAV and CalDAV property elements.
 */
public static final String SB_WEBDAV_DEFAULT_PROPERTY_NAMESPACE = "DAV:";

public static final String SB_CARDDAV_DEFAULT_PROPERTY_NAMESPACE = "urn:ietf:params:xml:ns:carddav";

public static final String SB_CALDAV_DEFAULT_PROPERTY_NAMESPACE = "urn:ietf:params:xml:ns:caldav";

public static final byte SB_WEBDAV_LOCK_INFINITE_TIMEOUT = 0;

public static final byte SB_WEBDAV_LOCK_TOKEN_LEN = 32;

public static final byte SB_WEBDAV_ETAG_LEN = 20;

public static final short SB_WEBDAV_IF_HEADER_MAX_RESOURCES = 256;

/**
 * Numeric error codes passed to EElWebDAVError alongside a message; strToDepth uses
 * SB_WEBDAV_ERROR_INVALID_DEPTH and strToScope uses SB_WEBDAV_ERROR_INVALID_SCOPE.
 */
public static final byte SB_WEBDAV_ERROR_INVALID_XML = 0;

public static final byte SB_WEBDAV_ERROR_INVALID_DEPTH = 1;

public static final byte SB_WEBDAV_ERROR_INVALID_SCOPE = 2;

public static final byte SB_WEBDAV_ERROR_INVALID_TIMEOUT = 3;

public static final byte SB_WEBDAV_ERROR_INVALID_LOCKS_XML = 4;

public static final byte SB_WEBDAV_PRECOND_ERROR_SUPPORTED_COLLATION = 5;

public static final byte SB_WEBDAV_ERROR_RESOUCE_EXISTS_OR_PROTECTED = 6;

public static final byte SB_WEBDAV_ERROR_FILESYSTEM = 7;

public static final byte SB_WEBDAV_ERROR_INTERNAL = 8;

/**
 * Inclusive 1-based index bounds of property ranges; the standard range 1..10 matches the ten
 * names placed in WebDAVStandardProperties.
 */
public static final byte SB_WEBDAV_PROPERTY_FIRST = 1;

public static final byte SB_WEBDAV_PROPERTY_LAST = 10;

public static final byte SB_WEBDAV_PROTECTED_PROPERTY_FIRST = 1;

public static final byte SB_WEBDAV_PROTECTED_PROPERTY_LAST = 19;

public static final byte SB_WEBDAV_ACL_PROPERTY_FIRST = 1;

public static final byte SB_WEBDAV_ACL_PROPERTY_LAST = 12;

public static final byte SB_WEBDAV_PRINCIPAL_PROPERTY_FIRST = 1;

public static final byte SB_WEBDAV_PRINCIPAL_PROPERTY_LAST = 3;

/**
 * Privilege bit flags: each privilege has its own power of two, so a set of privileges is combined
 * with OR and tested with AND, as privilegesArray does.
 */
public static final byte wdpcRead = 1;

public static final byte wdpcWrite = 2;

public static final byte wdpcAll = 4;

/**
 * Assigned 8 in initializeImplicit; the non-final flags below continue the doubling up to
 * wdpcUnlock = 1024.
 */
public static short wdpcWriteProps;

public static short wdpcWriteContent;

public static short wdpcWriteACL;

public static short wdpcBind;

public static short wdpcUnbind;

public static short wdpcReadACL;

public static short wdpcReadCurrUserPrivilegeSet;

public static short wdpcUnlock;

/**
 * The next bit after wdpcUnlock (1024).
 */
public static final short wdpcCalReadFreeBusy = (short)2048;

/**
 * Standard DAV property names without namespace prefix, ten entries filled in a fixed order by
 * initializeImplicit.
 */
public static String[] WebDAVStandardProperties;

/**
 * Lock-entry XML fragments for write locks with shared or exclusive scope, set in
 * initializeImplicit; their elements carry no namespace prefix.
 */
public static String SB_WEBDAV_SUPPORT_SHARED_LOCKS_XML;

public static String SB_WEBDAV_SUPPORT_EXCLUSIVE_LOCKS_XML;

/**
 * Alphabet for generateRandomStr; each random byte selects one of its 16 characters.
 */
static String randomHexChars;

/**
 * Thin wrapper over SBXMLUtils.xmlStringToDateTime, so the accepted format and failure behavior
 * are those of that parser.
 */
public final static Date isoTimeToDateTime(String ISOTime) {
  Date tmpRet = SBXMLUtils.xmlStringToDateTime(ISOTime);
  
  return tmpRet;
} // isoTimeToDateTime

/**
 * Inverse of isoTimeToDateTime, formatting through SBXMLUtils.dateTimeToXMLString.
 */
public final static String dateTimeToISOTime(Date DT) {
  String tmp = "";
  
  tmp = SBXMLUtils.dateTimeToXMLString(DT);
  
  return tmp;
} // dateTimeToISOTime

/**
 * Maps by ordinal position, 0 to "0", 1 to "1" and 2 to "Infinity", so it depends on the
 * declaration order of TSBWebDAVDepth; any other ordinal yields an empty string.
 */
public final static String depthToStr(TSBWebDAVDepth Depth) {
  String tmp = "";
  
  tmp = "";
  switch (Depth.fpcOrdinal()) {
    case 0:
      tmp = "0";
      break;
    case 1:
      tmp = "1";
      break;
    case 2:
      tmp = "Infinity";
      break;
    default:
      break;
  }
  
  return tmp;
} // depthToStr

/**
 * "0" and "1" must match exactly, while "infinity" is matched after lower-casing, so "Infinity"
 * and "INFINITY" both give wddInfinity; anything else, such as an empty string or " 1" with a
 * space, raises EElWebDAVError with SB_WEBDAV_ERROR_INVALID_DEPTH.
 */
public final static TSBWebDAVDepth strToDepth(String Depth) {
  TSBWebDAVDepth tmp = TSBWebDAVDepth.wddZero;
  
  tmp = TSBWebDAVDepth.wddZero;
  // fpc_unicodestr_compare_equal returns 0 when both strings are equal
  if (system.fpc_unicodestr_compare_equal(Depth, "0") == 0) {
    tmp = TSBWebDAVDepth.wddZero;
  }
  else {
    if (system.fpc_unicodestr_compare_equal(Depth, "1") == 0) {
      tmp = TSBWebDAVDepth.wddOne;
    }
    else {
      if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Depth), "infinity") == 0)
        tmp = TSBWebDAVDepth.wddInfinity;
      else
        throw new EElWebDAVError("Invalid depth parameter", SB_WEBDAV_ERROR_INVALID_DEPTH);
    }
  }
  
  return tmp;
} // strToDepth

/**
 * Ordinal 0 gives "exclusive" and 1 gives "shared", the lock-scope element names; any other
 * ordinal gives an empty string.
 */
public final static String scopeToStr(TSBWebDAVLockScope Scope) {
  String tmp = "";
  
  tmp = "";
  switch (Scope.fpcOrdinal()) {
    case 0:
      tmp = "exclusive";
      break;
    case 1:
      tmp = "shared";
      break;
    default:
      break;
  }
  
  return tmp;
} // scopeToStr

/**
 * Accepts the bare word or the empty-element form after lower-casing: "Shared" and "<SHARED/>"
 * both give wlsShared. A prefixed element such as "<D:shared/>" or text with surrounding spaces
 * matches neither branch and raises EElWebDAVError with SB_WEBDAV_ERROR_INVALID_SCOPE.
 */
public final static TSBWebDAVLockScope strToScope(String Scope) {
  TSBWebDAVLockScope tmp = TSBWebDAVLockScope.wlsExclusive;
  
  tmp = TSBWebDAVLockScope.wlsExclusive;
  if ((system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Scope), "exclusive") == 0) || (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Scope), "<exclusive/>") == 0))
    tmp = TSBWebDAVLockScope.wlsExclusive;
  else {
    if ((system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Scope), "shared") == 0) || (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Scope), "<shared/>") == 0)) {
      tmp = TSBWebDAVLockScope.wlsShared;
    }
    else {
      throw new EElWebDAVError("Invalid scope parameter", SB_WEBDAV_ERROR_INVALID_SCOPE);
    }
  }
  
  return tmp;
} // strToScope

// StartIndex and EndIndex are 1-based and inclusive
public final static String substring(String S, int StartIndex, int EndIndex) {
  // Builds the result one character at a time; when EndIndex is below StartIndex the loop does not
  // run and the result is empty, which urlExtractExtension and urlExtractResourceName get when
  // nothing follows the separator. Example: substring("abc.txt", 5, 7) returns "txt".
  String tmp = "";
  
  tmp = "";
  for (int i = StartIndex; i <= EndIndex; i++)
    tmp = tmp + S.charAt(i - 1);
  
  return tmp;
} // substring

/**
 * Compares two paths while tolerating a trailing slash on only one side: null or empty inputs
 * become "/", and if just one side ends in '/' (and the other is not "/") a slash is appended to
 * the other. Example: "/docs/" against "/docs" becomes "/docs/" against "/docs/", giving true.
 */
public final static boolean urlComparePaths(String URL1, String URL2_) {
  String URL2 = URL2_;
  boolean tmp = false;
  
  if ((URL1 != null ? URL1.length() : 0) == 0) URL1 = "/";
  if ((URL2 != null ? URL2.length() : 0) == 0) URL2 = "/";
  
  if (collectionURL(URL1) && (system.fpc_unicodestr_compare_equal(URL2, "/") != 0) && !collectionURL(URL2)) {
    URL2 += "/";
  }
  else {
    if (collectionURL(URL2) && (system.fpc_unicodestr_compare_equal(URL1, "/") != 0) && !collectionURL(URL1))
      URL1 += "/";
  }
  
  if (system.fpc_unicodestr_compare_equal(URL1, URL2) != 0) {
    tmp = false;
  }
  else {
    tmp = true;
  }
  
  return tmp;
} // urlComparePaths

/**
 * Tests whether SubURL lies at or under URL by prefix matching after both get a trailing slash
 * (null or empty becomes "/"). The added slash keeps "/docs" from matching "/docsX/file", because
 * "/docs/" is not a prefix of "/docsX/file/". A path counts as its own child: urlChild("/a",
 * "/a/") is true.
 */
public final static boolean urlChild(String URL, String SubURL_) {
  String SubURL = SubURL_;
  boolean tmp = false;
  
  if ((URL != null ? URL.length() : 0) != 0) URL = urlAddPostfixSlash(URL);
  else  URL = "/";
  if ((SubURL != null ? SubURL.length() : 0) != 0) SubURL = urlAddPostfixSlash(SubURL);
  else  SubURL = "/";
  
  if (collectionURL(URL) && (system.fpc_unicodestr_compare_equal(SubURL, "/") != 0) && !collectionURL(SubURL))
    SubURL += "/";
  
  // stringIndexOf returns a 1-based position, so 1 means URL occurs at the very start of SubURL; 0
  // or a later position means SubURL is not below URL.
  if (SBStrUtils.stringIndexOf(SubURL, URL) != 1) {
    tmp = false;
  }
  else {
    tmp = true;
  }
  
  return tmp;
} // urlChild

/**
 * Drops one trailing slash, scans back to the previous '/', and removes everything after it while
 * keeping that slash: "/a/b/c/" becomes "/a/b/c", the scan stops at position 5, and the result is
 * "/a/b/". For "/a" the scan stops at position 1 and the result is "/".
 */
public final static String urlExtractParent(String URL) {
  String tmp = "";
  
  int Len;
  int i;
  Len = 0;
  i = 0;
  
  Len = URL != null ? URL.length() : 0;
  if (URL.charAt(Len-1) == '/') {
    URL = SBStrUtils.stringRemove(URL, Len, 1);
    Len --;
  }
  
  for (i = Len; i >= 1; i--) {
    if ((URL.charAt(i-1) == '/') || (i <= 1))
      break;
  }
  
  URL = SBStrUtils.stringRemove(URL, i + 1, Len - i);
  
  tmp = URL;
  
  return tmp;
} // urlExtractParent

/**
 * Walks back from the end until a '.' or '/' (or the first character) is found; only a '.' found
 * this way yields an extension, so a dot in a parent segment is ignored: "/a.d/file" gives "" and
 * "/x/doc.tar.gz" gives "gz". The result excludes the dot, and a URL ending in '.' gives an empty
 * string.
 */
public final static String urlExtractExtension(String URL) {
  String tmp = "";
  
  int i1;
  
  i1 = 0;
  
  tmp = "";
  if ((URL != null ? URL.length() : 0) != 0) {
    i1 = URL != null ? URL.length() : 0;
    for (i1 = i1; i1 >= 1; i1--) {
      if ((URL.charAt(i1-1) == '.') || (URL.charAt(i1-1) == '/') || (i1 <= 1))
        break;
    }
    if (URL.charAt(i1-1) == '.')
      tmp = substring(URL, i1 + 1, URL != null ? URL.length() : 0);
  }
  
  return tmp;
} // urlExtractExtension

/**
 * Drops a single trailing slash first so collections are named too: "/a/b/" gives "b" and
 * "/a/file.txt" gives "file.txt"; "/" reduces to an empty string and yields an empty name.
 */
public final static String urlExtractResourceName(String URL_) {
  String URL = URL_;
  String tmp = "";
  
  int Len;
  
  Len = 0;
  
  tmp = "";
  if ((URL != null ? URL.length() : 0) != 0) {
    if (URL.charAt((URL != null ? URL.length() : 0)-1) == '/') URL = SBStrUtils.stringRemove(URL, URL != null ? URL.length() : 0, 1);
    Len = URL != null ? URL.length() : 0;
    for (Len = Len; Len >= 1; Len--) {
      if ((URL.charAt(Len-1) == '/') || (Len <= 1))
        break;
    }
    tmp = substring(URL, Len + 1, URL != null ? URL.length() : 0);
  }
  
  return tmp;
} // urlExtractResourceName

/**
 * A URL names a collection exactly when it is non-empty and ends in '/'; null or empty is never a
 * collection.
 */
public final static boolean collectionURL(String URL) {
  boolean tmp = false;
  
  tmp = ((URL != null ? URL.length() : 0) > 0) && (URL.charAt((URL != null ? URL.length() : 0)-1) == '/');
  
  return tmp;
} // collectionURL

/**
 * A value that already starts with '/' is returned unchanged; anything else is parsed as a full
 * URL by SBStrUtils.parseURL, and only its path part is kept, discarding protocol, credentials,
 * host, port, anchor and parameters.
 */
public final static String urlExtractPath(String URL_) {
  String URL = URL_;
  String tmp = "";
  
  String Protocol = "";
  String Username = "";
  String Password = "";
  String Host = "";
  String Path = "";
  String Anch = "";
  String Params = "";
  int Port = 0;
  
  Protocol = "";
  Username = "";
  Password = "";
  Host = "";
  Path = "";
  Anch = "";
  Params = "";
  Port = 0;
  
  if (((URL != null ? URL.length() : 0) > 0) && (URL.charAt(0) == '/'))
    tmp = URL;
  else {
    // Only the path holder is read back after parsing; the other parts go into one-element arrays
    // that are not kept.
    java.lang.String[] PathHolder = new java.lang.String[]{ Path };
    SBStrUtils.parseURL(URL, true, new java.lang.String[]{ Protocol }, new java.lang.String[]{ Username }, new java.lang.String[]{ Password }, new java.lang.String[]{ Host }, new short[]{ ((short) Port) }, PathHolder, new java.lang.String[]{ Anch }, new java.lang.String[]{ Params });
    Path = PathHolder[0];
    tmp = Path;
  }
  Protocol = "";
  Username = "";
  Password = "";
  Host = "";
  Path = "";
  Anch = "";
  Params = "";
  
  return tmp;
} // urlExtractPath

/**
 * Moves URL from under SrcURL to the same relative position under DestURL: the SrcURL prefix, less
 * its trailing slash, is cut from URL and the remainder is appended to DestURL, less its trailing
 * slash. Example: SrcURL "/a/", DestURL "/b/" and URL "/a/x/y" leave the remainder "/x/y" and give
 * "/b/x/y".
 */
public final static String urlCalculateDestPath(String SrcURL_, String DestURL_, String URL_) {
  String URL = URL_;
  String DestURL = DestURL_;
  String SrcURL = SrcURL_;
  String tmp = "";
  
  int Len = 0;
  
  tmp = "";
  // URL must begin with SrcURL (position 1 in the 1-based stringIndexOf); otherwise an exception
  // with the SInternalError message is thrown unchecked through sneakyThrow.
  if (SBStrUtils.stringIndexOf(URL, SrcURL) != 1)
    throw sneakyThrow(new java.lang.Exception(SBWebDAVCommon.SInternalError));
  
  // Keeping the source's trailing slash out of the cut leaves the remainder starting with '/', so
  // it joins onto DestURL once DestURL loses its own trailing slash.
  if (!collectionURL(SrcURL)) Len = SrcURL != null ? SrcURL.length() : 0;
  else  Len = (SrcURL != null ? SrcURL.length() : 0) - 1;
  
  URL = SBStrUtils.stringRemove(URL, 1, Len);
  
  if (collectionURL(DestURL)) DestURL = SBStrUtils.stringRemove(DestURL, DestURL != null ? DestURL.length() : 0, 1);
  
  tmp = DestURL + URL;
  
  return tmp;
} // urlCalculateDestPath

/**
 * Empty, "/" and values already starting with '/' pass through unchanged, and null is returned as
 * null; otherwise a leading '/' is added.
 */
public final static String urlAddPrefixSlash(String URL) {
  String tmp = "";
  
  tmp = "";
  if ((((URL != null ? URL.length() : 0) <= 0) || (system.fpc_unicodestr_compare_equal(URL, "/") == 0) || (URL.charAt(0) == '/'))) tmp = URL;
  else  tmp = "/" + URL;
  
  return tmp;
} // urlAddPrefixSlash

/**
 * Appends '/' unless the value is null, empty or already ends with one, so applying it twice
 * equals applying it once; urlChild relies on this to bring both of its arguments to the same
 * form.
 */
public final static String urlAddPostfixSlash(String URL) {
  String tmp = "";
  
  tmp = "";
  if ((((URL != null ? URL.length() : 0) <= 0) || (system.fpc_unicodestr_compare_equal(URL, "/") == 0) || (URL.charAt((URL != null ? URL.length() : 0)-1) == '/'))) tmp = URL;
  else  tmp = URL + "/";
  
  return tmp;
} // urlAddPostfixSlash

/**
 * Removes exactly one trailing slash and never reduces "/" to an empty string: "/a//" gives "/a/"
 * and "/" stays "/".
 */
public final static String urlRemoveSlash(String URL) {
  String tmp = "";
  
  tmp = "";
  if ((((URL != null ? URL.length() : 0) <= 0) || (system.fpc_unicodestr_compare_equal(URL, "/") == 0) || (URL.charAt((URL != null ? URL.length() : 0)-1) != '/'))) tmp = URL;
  else  tmp = SBStrUtils.stringRemove(URL, URL != null ? URL.length() : 0, 1);
  
  return tmp;
} // urlRemoveSlash

/**
 * Replaces each backslash with a forward slash, so a\b\c becomes a/b/c. Index i1 is 1-based to
 * match fpc_unicodestr_setchar, and each replacement keeps the length, so the bound taken from URL
 * still fits tmp.
 */
public final static String urlFixSlashes(String URL_) {
  String URL = URL_;
  String tmp = "";
  
  int i1;
  
  i1 = 0;
  
  tmp = URL;
  for (i1 = 1; i1 <= (URL != null ? URL.length() : 0); i1++)
    if (tmp.charAt(i1-1) == '\\') tmp = system.fpc_unicodestr_setchar(tmp, i1, '/');
  
  return tmp;
} // urlFixSlashes

/**
 * Percent-encodes the UTF-8 bytes of URL: ASCII letters, digits and the characters - . _ ~ / are
 * copied as they are, and every other byte becomes %XX with two uppercase hex digits. Because
 * encoding is per byte, 'é' (UTF-8 C3 A9) becomes "%C3%A9" and a space becomes "%20"; leaving '/'
 * unescaped keeps the path segments apart.
 */
final static String urlEncodeEx_(String URL) {
  String tmp = "";
  
  byte[] UTF8Buf = new byte[0];
  int i1;
  short I;
  
  i1 = 0;
  I = 0;
  
  tmp = "";
  try {
    UTF8Buf = SBStrUtils.strToUTF8(URL);
    for (i1 = 0; i1 <= (UTF8Buf != null ? UTF8Buf.length : 0) - 1; i1++) {
      // Masking with 0xFF turns the signed Java byte into its 0..255 value; without it, bytes of
      // 0x80 and above would be negative and miss every range test.
      I = ((short) (UTF8Buf[i1] & 0xFF));
      if (!(((I >= (short)65) && (I <= (short)90)) || ((I >= (short)97) && (I <= (short)122)) || ((I >= (short)48) && (I <= (short)57)) || (I == (short)(byte)'-') || (I == (short)(byte)'.') || (I == (short)(byte)'_') || (I == (short)(byte)'~') || (I == (short)(byte)'/')))
        tmp = tmp + "%" + SBStrUtils.upperCase(SBUtils.intToHex(I, 2));
      else
        tmp = tmp + ((char) I);
    }
  } finally {
    // The buffer goes to SBUtils.releaseArray through a one-element holder, the by-reference
    // pattern used throughout this code; being in finally, this runs even when encoding throws.
    byte[][] UTF8Holder = new byte[][]{ UTF8Buf };
    SBUtils.releaseArray(UTF8Holder);
    UTF8Buf = UTF8Holder[0];
  }
  
  return tmp;
} // urlEncodeEx_

/**
 * Null, empty and slash-rooted values are encoded whole. Full URLs are split with parseURL, only
 * the path is encoded, and the URL is rebuilt with composeURL from protocol, credentials, host,
 * port and the encoded path; anchor and parameters are passed as empty strings, so they are left
 * out of the result.
 */
public final static String urlEncodeEx(String Data_) {
  String Data = Data_;
  String tmp = "";
  
  String Protocol = "";
  String Host = "";
  String Path = "";
  String Anchor = "";
  String UName = "";
  String Psswd = "";
  String Par = "";
  int Port = 0;
  
  Protocol = "";
  UName = "";
  Psswd = "";
  Host = "";
  Path = "";
  Anchor = "";
  Par = "";
  Port = 0;
  
  tmp = "";
  if (((Data != null ? Data.length() : 0) <= 0) || (Data.charAt(0) == '/'))
    tmp = urlEncodeEx_(Data);
  else {
    java.lang.String[] ProtocolHolder = new java.lang.String[]{ Protocol };
    java.lang.String[] UNameHolder = new java.lang.String[]{ UName };
    java.lang.String[] PsswdHolder = new java.lang.String[]{ Psswd };
    java.lang.String[] HostHolder = new java.lang.String[]{ Host };
    short[] PortHolder = new short[]{ ((short) Port) };
    java.lang.String[] PathHolder = new java.lang.String[]{ Path };
    SBStrUtils.parseURL(Data, true, ProtocolHolder, UNameHolder, PsswdHolder, HostHolder, PortHolder, PathHolder, new java.lang.String[]{ Anchor }, new java.lang.String[]{ Par });
    Protocol = ProtocolHolder[0];
    UName = UNameHolder[0];
    Psswd = PsswdHolder[0];
    Host = HostHolder[0];
    // The port arrives as a 16-bit short; masking with 0xFFFF keeps ports above 32767 positive in
    // the int.
    Port = PortHolder[0] & 0xFFFF;
    Path = PathHolder[0];
    Path = urlEncodeEx_(Path);
    tmp = SBStrUtils.composeURL(Protocol, UName, Psswd, Host, (short) Port, Path, "", "");
  }
  Protocol = "";
  UName = "";
  Psswd = "";
  Host = "";
  Path = "";
  Anchor = "";
  Par = "";
  
  return tmp;
} // urlEncodeEx

public final static String urlConcat(String URL_, String Path_) {
  String Path = Path_;
  String URL = URL_;
  String tmp = "";
  
  tmp = "";
  if (!SBStrUtils.stringEndsWith(URL, "/"))
    URL += "/";
  
  if (SBStrUtils.stringStartsWith(Path, "/"))
    Path = SBStrUtils.stringSubstring(Path, 2);
  
  tmp = URL + Path;
  
  return tmp;
} // urlConcat

/**
 * True when "200 OK" occurs anywhere in S, as in the status line "HTTP/1.1 200 OK"; a position
 * below 1 means not found. Other success codes such as 201 or 207 return false.
 */
public final static boolean checkStatusCode(String S) {
  boolean tmp = false;
  
  if (SBStrUtils.stringIndexOf(S, "200 OK") < 1) {
    tmp = false;
  }
  else {
    tmp = true;
  }
  
  return tmp;
} // checkStatusCode

/**
 * Returns the first child of node type 1, the DOM element type, skipping text and comment nodes
 * such as whitespace between tags; returns null when Elem has no element child. Later element
 * children are not examined.
 */
public final static TElXMLDOMElement singleChildElement(TElXMLDOMNode Elem) {
  TElXMLDOMElement tmp = null;
  TElXMLDOMNode Child = null;
  
  tmp = null;
  Child = Elem.getFirstChild();
  while (Child != null) {
    if (Child.getNodeType() == 1) {
      tmp = ((TElXMLDOMElement) Child);
      return tmp;
    }
    Child = Child.getNextSibling();
  }
  
  return tmp;
} // singleChildElement

/**
 * Date(Long.MAX_VALUE) is the latest instant a java.util.Date can hold, so no real time compares
 * after it.
 */
public final static Date maxDateTime() {
  Date tmp = null;
  
  tmp = new Date(Long.MAX_VALUE);
  
  return tmp;
} // maxDateTime

/**
 * Fills Len random bytes from SBRandom and maps each byte to a character of randomHexChars by
 * taking it modulo the alphabet length (16). Since 256 is a multiple of 16, every character is
 * equally likely; a Len of 32 gives a 32-character uppercase hex string.
 */
public final static String generateRandomStr(int Len) {
  String tmp = "";
  
  byte[] Buf = new byte[0];
  int i;
  
  i = 0;
  
  tmp = "";
  // Sizes the buffer to Len bytes; Len of 0 gives an empty string.
  Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Len], false, true);
  try {
    SBRandom.sbRndGenerate(Buf, Len);
    for (i = 0; i <= Len - 1; i++)
      tmp = tmp + randomHexChars.charAt(((Buf[i] & 0xFF) % (randomHexChars != null ? randomHexChars.length() : 0)));
    
  } finally {
    // Released in finally, so the random bytes go through SBUtils.releaseArray even if generation
    // throws.
    byte[][] BufHolder = new byte[][]{ Buf };
    SBUtils.releaseArray(BufHolder);
    Buf = BufHolder[0];
  }
  
  return tmp;
} // generateRandomStr

/**
 * Maps one privilege name to its single bit flag; the eleven names match privilegeToStr's output,
 * so the two round-trip. Any other name, an empty string included, raises EElWebDAVError with the
 * SInternalError message.
 */
public final static short strToPrivilege(String S) {
  short tmp = 0;
  
  if (SBStrUtils.stringEquals(S, "read")) {
    tmp = wdpcRead;
  }
  else {
    if (SBStrUtils.stringEquals(S, "write")) {
      tmp = wdpcWrite;
    }
    else {
      if (SBStrUtils.stringEquals(S, "all")) {
        tmp = wdpcAll;
      }
      else {
        if (SBStrUtils.stringEquals(S, "write-properties")) {
          tmp = wdpcWriteProps;
        }
        else {
          if (SBStrUtils.stringEquals(S, "write-content")) {
            tmp = wdpcWriteContent;
          }
          else {
            if (SBStrUtils.stringEquals(S, "write-acl")) {
              tmp = wdpcWriteACL;
            }
            else {
              if (SBStrUtils.stringEquals(S, "bind")) {
                tmp = wdpcBind;
              }
              else {
                if (SBStrUtils.stringEquals(S, "unbind")) {
                  tmp = wdpcUnbind;
                }
                else {
                  if (SBStrUtils.stringEquals(S, "read-acl")) {
                    tmp = wdpcReadACL;
                  }
                  else {
                    if (SBStrUtils.stringEquals(S, "read-current-user-privilege-set")) {
                      tmp = wdpcReadCurrUserPrivilegeSet;
                    }
                    else {
                      if (SBStrUtils.stringEquals(S, "unlock")) {
                        tmp = wdpcUnlock;
                      }
                      else {
                        throw new EElWebDAVError(SBWebDAVCommon.SInternalError);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  
  return tmp;
} // strToPrivilege

/**
 * Accepts one flag at a time: a combined value such as wdpcRead | wdpcWrite (3) matches no branch
 * and raises EElWebDAVError. Most flags are non-final fields, which Java does not allow as switch
 * case labels, hence the if-chain.
 */
public final static String privilegeToStr(short Privilege) {
  String tmp = "";
  
  if (Privilege == wdpcWriteProps)
    tmp = "write-properties";
  else if (Privilege == wdpcWriteContent)
    tmp = "write-content";
  else if (Privilege == wdpcWriteACL)
    tmp = "write-acl";
  else if (Privilege == wdpcBind)
    tmp = "bind";
  else if (Privilege == wdpcUnbind)
    tmp = "unbind";
  else if (Privilege == wdpcReadACL)
    tmp = "read-acl";
  else if (Privilege == wdpcReadCurrUserPrivilegeSet)
    tmp = "read-current-user-privilege-set";
  else if (Privilege == wdpcUnlock)
    tmp = "unlock";
  else if (Privilege == wdpcRead)
    tmp = "read";
  else if (Privilege == wdpcWrite)
    tmp = "write";
  else if (Privilege == wdpcAll)
    tmp = "all";
  else
    throw new EElWebDAVError(SBWebDAVCommon.SInternalError);
  
  return tmp;
} // privilegeToStr

/**
 * Splits a privilege bit set into single flags in a fixed order, in three groups chosen
 * separately: IncludeAll adds read, write and unlock; IncludeRead adds read-acl and
 * read-current-user-privilege-set; IncludeWrite adds write-properties, write-content, write-acl,
 * bind and unbind. Example: 265 (1|8|256) with all three true gives [1, 256, 8]. wdpcAll itself is
 * never emitted.
 */
public final static short[] privilegesArray(short Privileges, boolean IncludeAll, boolean IncludeRead, boolean IncludeWrite) {
  short[] tmp = new short[0];
  int i;
  
  i = 0;
  
  // Ten slots hold everything the three groups can add (3 + 2 + 5), so index i cannot run past the
  // end.
  tmp = (short[]) system.fpc_setlength_dynarr_generic(tmp, new short[10], false, true);
  i = 0;
  if (IncludeAll) {
    if ((Privileges & wdpcRead) == wdpcRead) {
      tmp[i] = wdpcRead;
      i ++;
    }
    if ((Privileges & wdpcWrite) == wdpcWrite) {
      tmp[i] = wdpcWrite;
      i ++;
    }
    if ((Privileges & wdpcUnlock) == wdpcUnlock) {
      tmp[i] = wdpcUnlock;
      i ++;
    }
  }
  
  if (IncludeRead) {
    if ((Privileges & wdpcReadACL) == wdpcReadACL) {
      tmp[i] = wdpcReadACL;
      i ++;
    }
    if ((Privileges & wdpcReadCurrUserPrivilegeSet) == wdpcReadCurrUserPrivilegeSet) {
      tmp[i] = wdpcReadCurrUserPrivilegeSet;
      i ++;
    }
  }
  
  if (IncludeWrite) {
    if ((Privileges & wdpcWriteProps) == wdpcWriteProps) {
      tmp[i] = wdpcWriteProps;
      i ++;
    }
    if ((Privileges & wdpcWriteContent) == wdpcWriteContent) {
      tmp[i] = wdpcWriteContent;
      i ++;
    }
    if ((Privileges & wdpcWriteACL) == wdpcWriteACL) {
      tmp[i] = wdpcWriteACL;
      i ++;
    }
    if ((Privileges & wdpcBind) == wdpcBind) {
      tmp[i] = wdpcBind;
      i ++;
    }
    if ((Privileges & wdpcUnbind) == wdpcUnbind) {
      tmp[i] = wdpcUnbind;
      i ++;
    }
  }
  
  // Trims the array to the i entries actually filled; when no tested bit is set, the result is an
  // empty array.
  tmp = (short[]) system.fpc_setlength_dynarr_generic(tmp, new short[i], false, true);
  return tmp;
} // privilegesArray

// Throws a checked exception without declaring it
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
  // The unchecked cast lets a checked exception leave a method that declares none; the
  // RuntimeException return type lets callers write "throw sneakyThrow(...)", so the compiler
  // treats that path as ended even though the method itself never returns.
  throw (T) thrown;
} // sneakyThrow

/**
 * Sets the non-final privilege flags from 8 to 1024, doubling once per flag, fills the ten
 * standard property names in the order covered by SB_WEBDAV_PROPERTY_FIRST..LAST, and sets the
 * lock-entry fragments and the hex alphabet. Runs once from the static block when the class is
 * loaded, before any method can read these fields.
 */
private static void initializeImplicit() {
  
  wdpcWriteProps = (short)8;
  wdpcWriteContent = (short)16;
  wdpcWriteACL = (short)32;
  wdpcBind = (short)64;
  wdpcUnbind = (short)128;
  wdpcReadACL = (short)256;
  wdpcReadCurrUserPrivilegeSet = (short)512;
  wdpcUnlock = (short)1024;
  WebDAVStandardProperties = new String[10];
  WebDAVStandardProperties[0] = "creationdate";
  WebDAVStandardProperties[1] = "displayname";
  WebDAVStandardProperties[2] = "getcontentlanguage";
  WebDAVStandardProperties[3] = "getcontentlength";
  WebDAVStandardProperties[4] = "getcontenttype";
  WebDAVStandardProperties[5] = "getetag";
  WebDAVStandardProperties[6] = "getlastmodified";
  WebDAVStandardProperties[7] = "lockdiscovery";
  WebDAVStandardProperties[8] = "resourcetype";
  WebDAVStandardProperties[9] = "supportedlock";
  SB_WEBDAV_SUPPORT_EXCLUSIVE_LOCKS_XML = "<lockentry><lockscope><exclusive/></lockscope><locktype><write/></locktype></lockentry>";
  SB_WEBDAV_SUPPORT_SHARED_LOCKS_XML = "<lockentry><lockscope><shared/></lockscope><locktype><write/></locktype></lockentry>";
  randomHexChars = "0123456789ABCDEF";
} // initialize

static {
  initializeImplicit();
}

} // SBWebDAVCommon
