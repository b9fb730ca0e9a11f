/*
 * Defines the constants shared by the ASiC container code: error codes, file names, MIME types,
 * XML namespaces and message texts. It also holds static helpers that pick a signature method from
 * a certificate, wrap bytes in a readable stream and read ODF manifest attributes. Most of the
 * code handles part names. normalizePartIRI chains three steps: it percent-escapes non-ASCII
 * bytes, canonicalizes separators, escapes and dot segments, then decodes the result back to
 * readable text. resolveRelativePartURI joins a base and a target and reuses the same
 * normalization. The helpers keep no state between calls.
 */
package ObnoRix.ASiC;

import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

/**
 * Every member is static, so the class only groups constants, message texts and the part-name
 * helpers below.
 */
public final class SBASiCContainer
{
  
  
  //======================================================================================================================
  //=========================================== Error codes ==============================================================
  //======================================================================================================================
  
  
  /** The base constant for ASiC-specific exceptions.*/
  public static final int SB_ASIC_ERROR_BASE = 737280;
 /** An invalid XML element was supplied in the input parameters.*/
  public static final int SB_ASIC_ERROR_INVALID_XML_ELEMENT = SB_ASIC_ERROR_BASE + 1;
 /** An XML element parameter was expected but null was passed.*/
  public static final int SB_ASIC_ERROR_NO_XML_ELEMENT_PARAMETER = SB_ASIC_ERROR_BASE + 2;
 /** An XML document parameter was expected but null was passed.*/
  public static final int SB_ASIC_ERROR_NO_XML_DOCUMENT_PARAMETER = SB_ASIC_ERROR_BASE + 3;
 /** Index out of bounds.*/
  public static final int SB_ASIC_ERROR_INDEX_OUT_OF_BOUNDS = SB_ASIC_ERROR_BASE + 4;
  
  /**
   * This value equals SB_ASIC_ERROR_BASE, since 0xB4000 is 737280, so the four ASiC error codes
   * above are this value plus 1 to 4.
   */
  public static final int ERROR_FACILITY_ASIC = 0xB4000;
  
/** ASiC-S archive file extension.*/
  public static String ASiCSContainerExtension = "asics";
 /** ASiC-S archive short file extension.*/
  public static String ASiCSContainerExtensionShort = "scs";
 /** ASiC-S MIME type.*/
  public static String ASiCSMimeType = "application/vnd.etsi.asic-s+zip";
 /** ASiC-E archive file extension.*/
  public static String ASiCEContainerExtension = "asice";
 /** ASiC-E archive short file extension.*/
  public static String ASiCEContainerExtensionShort = "sce";
 /** ASiC-E MIME type.*/
  public static String ASiCEMimeType = "application/vnd.etsi.asic-e+zip";
  
 /** Path prefix for ASiC-related files.*/
  public static String ASiCMETAINF = "META-INF";
  
 /** A file name for mimetype entry.*/
  public static String ASiCMimeTypeEntry = "mimetype";
  
 /** File name of ASiC-S timestamp entry.*/
  public static final String ASiCSTimestampName = "timestamp.tst";
 /** File name of a CAdES signature in ASiC form.*/
  public static final String ASiCSCAdESSignature = "signature.p7s";
 /** File name of an XAdES signature in ASiC form.*/
  public static final String ASiCSXAdESSignature = "signatures.xml";
  
 /** MIME type of an in-ASiC CAdES signature.*/
  public static final String ASiCPKCS7SignatureMimeType = "application/x-pkcs7-signature";
 /** MIME type of an in-ASiC timestamp.*/
  public static final String ASiCTimestampTokenMimeType = "application/vnd.etsi.timestamp-token";
 /** MIME type of an in-ASiC XAdES signature.*/
  public static final String ASiCXAdESSignatureMimeType = "text/xml";
  
 /** Namespace for ASiC-related files.*/
  public static final String ASiCSignaturesNamespace = "http://uri.etsi.org/02918/v1.2.1#";
 /** Namespace for XML DSig files in ASiC.*/
  public static final String ASiCXMLDSigNamespace = "http://www.w3.org/2000/09/xmldsig#";
  
   /** Namespace for ODF manifest documents.*/
  public static final String odfManifestNamespace = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0";
 /** Prefix for ODF manifest namespace entries.*/
  public static final String odfManifestPrefix = "manifest";
  
  
  //======================================================================================================================
  //======================================= Resource strings =============================================================
  //======================================================================================================================
/** Exception message: Invalid parameter*/
  static final String SInvalidParameter = "Invalid parameter";
 /** Exception message: Not implemented*/
  static final String SNotImplemented = "Requested functionality is not implemented";
  
 /** Exception message: Only one timestamp is allowed in ASiC*/
  static final String SASiCOnlyOneTimestampAllowed = "Only one timestamp is allowed in ASiC";
 /** Exception message: Only one CAdES signature is allowed in ASiC-S*/
  static final String SASiCSOnlyOneCAdESSignatureAllowed = "Only one CAdES signature is allowed in ASiC-S";
 /** Exception message: Only one XAdES signature is allowed in ASiC-S*/
  static final String SASiCSOnlyOneXAdESSignatureAllowed = "Only one XAdES signature is allowed in ASiC-S";
 /** Exception message: Archive already contains entry with ASiC-S timestamp path*/
  static final String SASiCTimestampEntryAlreadyExists = "Archive already contains entry with ASiC-S timestamp path";
 /** Exception message: Archive already contains entry with ASiC-S CAdES signature path*/
  static final String SASiCSCAdESSignatureEntryAlreadyExists = "Archive already contains entry with ASiC-S CAdES signature path";
 /** Exception message: Archive already contains entry with ASiC-S XAdES signature path*/
  static final String SASiCSXAdESSignatureEntryAlreadyExists = "Archive already contains entry with ASiC-S XAdES signature path";
  /**
   * Unlike SASiCIndexOutOfBounds below, these message texts have no format placeholders.
   */
  static final String SASiCSCanBeUsedOnlyWithSingleDocument = "ASiC-S can be used only with single document in archive";
  static final String SNoSignerForCAdESSignatureSpecified = "No signers for CAdES signature specified";
  static final String SNoSignatureEntriesForXAdESSignatureSpecified = "No signature entries for XAdES signature specified";
  static final String SInvalidMETAINFDirectory = "Invalid META-INF directory (or not a directory)";
  
  static final String SNoTimestampClient = "Cannot calculate timestamp : no timestamp client";
  static final String SSigningFailedHashNotCalculated = "Signing failed : hash is not calculated";
  static final String STimestampingFailed = "Timestamping failed";
  static final String SUnknownMimeType = "Unknown MIME type";

  static final String SInvalidSignatureRootElement = "Invalid signature root element";
  static final String SInvalidXAdESSignatureMethod = "Invalid XAdES signature method";
  static final String SOperationApplicableOnlyToASiCS = "Operation is applicable only to ASiC-S signature form";
  static final String SOperationApplicableOnlyToASiCE = "Operation is applicable only to ASiC-E signature form";
  
  static final String SManifestWithoutSignatureIsNotAllowed = "Manifest without signature reference is not allowed";
  static final String SInvalidSignatureTypeInManifest = "Invalid signature type referenced in manifest";
  static final String SCannotSignASICEWithoutManifest = "Cannot calculate ASiC-E signature or timestamp without manifest";
  static final String SInvalidManifestRootElement = "Invalid ASiC manifest root element";
  static final String STooManySignatureReferencesInManifest = "Too many signature references in manifest";
  static final String SInvalidManifestSignatureReference = "Invalid signature reference in manifest";
  static final String SUnknownSignatureMimeType = "Unknown signature mime type in manifest";
  static final String SInvalidDataObjectReference = "Invalid data object reference";
  
  static final String SASiCInvalidXMLElement = "Invalid XML element";
  static final String SASiCNoXMLDocumentAvailable = "No XML document available";
  static final String SASiCNoXMLElementAvailable = "No XML element available";
  /**
   * This is the only message with a placeholder, and %d takes one integer value.
   */
  static final String SASiCIndexOutOfBounds = "Index out of bounds (%d)";
  
  
  // Maps the certificate's public key algorithm to a signature method; everything unlisted gets method 2
  static final short chooseSignatureMethod(TElX509Certificate Certificate)
  {
	  // Certificate must be non-null because its algorithm is read directly, and one of the switch
	  // branches always overwrites the initial zero.
	  short result = 0;
    switch (Certificate.getPublicKeyAlgorithm())
    {
    // Algorithm values 4 and 5 share the same result, 0.
    case 4:
    case 5:
      result = 0;
      break;
    case 21:
      result = 7;
      break;
    case 23:
      result = 8;
      break;
    case 24:
      result = 9;
      break;
    default:
      result = 2;
      break;
    }
    return result;
  }
  
  /**
   * A null Data array writes zero bytes, so the caller gets an empty stream instead of an
   * exception.
   */
  static final TElMemoryStream createMemoryStream(byte[] Data)
  {
	  TElMemoryStream result = null;
    result = new TElMemoryStream();
    result.write(Data, 0, (Data != null ? Data.length : 0));
    ((TElStream)result).setPosition(0);
    return result;
  }
  
  static final String getManifestAttribute(TElXMLDOMElement Element, String LocalName)
  {
	  String result = "";
    result = Element.getAttributeNS(odfManifestNamespace, LocalName);
    // A null or empty namespaced value counts as missing. So an attribute that is present but
    // empty in the manifest namespace still triggers the unprefixed lookup.
    if ((result == null ? 0 : result.length()) == 0)
    {
      // fall back to the attribute without namespace
      result = Element.getAttribStrings(LocalName);
    }
    return result;
  }
  
  
    // RFC 3986 unreserved characters
    static final boolean is_unreserved(char c)
    {
    	boolean result = false;
      result = (c == '-') || (c == '.') || ((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')) || (c == '_') || (c == '~');
      return result;
    }
    
    /**
     * Both characters after a '%' are checked with this before they are decoded, so malformed
     * escapes are never passed to hexToDecDigit.
     */
    static final boolean is_hexchar(char c)
    {
    	boolean result = false;
      result = ((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'F')) || ((c >= 'a') && (c <= 'f'));
      return result;
    }
    
    /**
     * URI to IRI conversion: decodes percent-encoded characters except reserved ASCII ones,
     * keeps valid UTF-8 sequences and percent-encodes other non-ASCII characters.
     */
    static final String convertPartURIToIRI(String URI)
    {
    	String result = "";
      String source = "";
      String target = "";
      int pos = 0;
      char ch = (char) 0;
      char pct = (char) 0;
      int code = 0;
      // The first pass builds source from URI by resolving percent escapes. A null URI makes both
      // loops run zero times.
      source = "";
      try
      {
        // Positions are 1-based here, so URI.charAt(pos) is the character right after the
        // current one.
        for (pos = 1; pos <= ((URI == null) ? 0 : URI.length()); pos++)
        {
          ch = URI.charAt(pos - 1);
          if (ch != '%')
            source = source + (char)ch;
          else
          {
            // A '%' without two hex digits after it, such as a trailing '%' or '%G1', is kept as a
            // literal by writing '%25'.
            if ((pos + 2 > ((URI == null) ? 0 : URI.length())) || (!is_hexchar(URI.charAt(pos))) || (!is_hexchar(URI.charAt(pos + 1))))
            {
              source = source + "%25";
            }
            else
            {
              // The two hex digits are combined high nibble first, so '%4A' gives 4*16+10 = 74,
              // the letter 'J'.
              pct = (char) ((SBMath.hexToDecDigit(URI.charAt(pos)) << 4) + SBMath.hexToDecDigit(URI.charAt(pos + 1)));
              // Reserved ASCII bytes stay escaped with their original digits, so '%2F' never
              // becomes a separator. Unreserved bytes, the space and bytes of 128 or more are
              // decoded: '%41' becomes 'A' and '%C3' becomes char 0xC3.
              if ((!is_unreserved((char)pct)) && ((char)pct < 128) && ((char)pct != ' '))
                source = source + ch + URI.charAt(pos) + URI.charAt(pos + 1);
              else
                source = source + (char)pct;
              // This skips the two hex digits, and the loop increment then moves to the character
              // after them.
              pos += 2;
            }
          }
        }
        // The second pass treats each char of source as one UTF-8 byte value. Only well-formed
        // multi-byte sequences are copied as they are.
        target = "";
        for (pos = 1; pos <= ((source == null) ? 0 : source.length()); pos++)
        {
          ch = source.charAt(pos - 1);
          code = ch;
          if (code < 128)
            target = target + (char)ch;
          else
          {
            // the loop increment moves past the last byte of a copied sequence
            if ((code >= 0xC2) && (code <= 0xDF))
            {
              // This is the two-byte form: a lead byte in 0xC2–0xDF followed by one continuation
              // byte in 0x80–0xBF. For example, 0xC3 0xA9 is copied as a pair and pos advances by
              // one.
              if ((pos + 1 <= ((source == null) ? 0 : source.length())) && ((source.charAt(pos) >= 0x80) && (source.charAt(pos) <= 0xBF)))
              {
                target = target + (char)ch + (char)source.charAt(pos);
                pos += 1;
                continue;
              }
            }
            else if ((code >= 0xE0) && (code <= 0xEF))
            {
              // This is the three-byte form: a lead byte in 0xE0–0xEF followed by two continuation
              // bytes in 0x80–0xBF.
              if ((pos + 2 <= ((source == null) ? 0 : source.length())) && ((source.charAt(pos) >= 0x80) && (source.charAt(pos) <= 0xBF)) && ((source.charAt(pos + 1) >= 0x80) && (source.charAt(pos + 1) <= 0xBF)))
              {
                target = target + (char)ch + (char)source.charAt(pos) + (char)source.charAt(pos + 1);
                pos += 2;
                continue;
              }
            }
            else if ((code >= 0xF0) && (code <= 0xF4))
            {
              // This is the four-byte form: a lead byte in 0xF0–0xF4 followed by three
              // continuation bytes. The length test comes first, so charAt never reads past the
              // end of source.
              if ((pos + 3 <= ((source == null) ? 0 : source.length())) && ((source.charAt(pos) >= 0x80) && (source.charAt(pos) <= 0xBF)) && ((source.charAt(pos + 1) >= 0x80) && (source.charAt(pos + 1) <= 0xBF)) && ((source.charAt(pos + 2) >= 0x80) && (source.charAt(pos + 2) <= 0xBF)))
              {
                target = target + (char)ch + (char)source.charAt(pos) + (char)source.charAt(pos + 1) + (char)source.charAt(pos + 2);
                pos += 3;
                continue;
              }
            }
            
            // A byte of 128 or more that does not start a complete sequence, such as a lone 0x80
            // or a 0xC3 at the very end, is written back as '%' plus two hex digits.
            target = target + '%' + SBUtils.intToHex(ch, 2);
          }
        }
        // The chars of target are turned into bytes and decoded as UTF-8. Each copied sequence
        // becomes its character, while the escapes stay as text.
        result = SBStrUtils.utf8ToStr(SBUtils.bytesOfString(target));
        return result;
      }
      finally
      {
        String[] sourceRef = new String[] { source };
        SBUtils.releaseString(sourceRef);
        source = sourceRef[0];
        String[] targetRef = new String[] { target };
        SBUtils.releaseString(targetRef);
        target = targetRef[0];
      }
    }
    
    // Percent-encodes the UTF-8 bytes of non-ASCII characters
    static final String convertPartIRIToURI(String IRI)
    {
    	String result = "";
      byte[] utf8Bytes = new byte[0];
      int index = 0;
      // The IRI is encoded to UTF-8 first, so each non-ASCII character becomes its multi-byte
      // sequence before escaping.
      utf8Bytes = SBStrUtils.strToUTF8(IRI);
      try
      {
        result = "";
        for (index = 0; index <= (utf8Bytes != null ? utf8Bytes.length : 0) - 1; index++)
        {
          // Bytes are masked with 0xFF because Java bytes are signed; without the mask, 0xC3 would
          // read as -61 and never be escaped. For example, 'é' gives bytes 0xC3 0xA9 and is
          // written as two percent escapes, while ASCII passes through unchanged.
          if ((utf8Bytes[index] & 0xFF) >= 128)
        	  result = result + '%' + SBUtils.intToHex(utf8Bytes[index] & 0xFF, 2);
          else
            result = result + (char) (utf8Bytes[index] & 0xFF);
        }
      }
      finally
      {
        byte[][] utf8BytesRef = new byte[][] { utf8Bytes };
        SBUtils.releaseArray(utf8BytesRef);
        utf8Bytes = utf8BytesRef[0];
      }
      return result;
    }
    
    

    /**
     * This turns a part URI into one absolute path. Both slash kinds become a single '/', escapes
     * are made canonical, dot segments are resolved, and the result always starts with '/'. For
     * example, 'a\b/./c/../d.' becomes '/a/b/d'.
     */
    static final String normalizePartURI(String URI)
    
    {
    	String result = "";
      String[] ss = new String[0];
      system.fpc_initialize_array_unicodestring(ss,0);
      String[] segments = ss;
      String segment = "";
      int pos = 0;
      int start = 0;
      int segCount = 0;
      char ch = (char) 0;
      char pct = (char) 0;
      boolean hasNonDot = false;
      segment = "";
      segCount = 0;
      try
      {
        // The first pass copies URI into segment one character at a time. segCount counts the '/'
        // separators written, so the array can be sized afterwards.
        for (pos = 1; pos <= ((URI == null) ? 0 : URI.length()); pos++)
        {
          ch = URI.charAt(pos - 1);
          switch (ch)
          {
            case '[' :
            case ']' :
              segment = segment + '%' + SBUtils.intToHex(ch, 2);
              break;
            // A backslash counts as a separator, and a separator right after another one is
            // dropped, so 'a//b' and 'a\/b' both give 'a/b'.
            case '\\' :
            case '/' :
              if ((((segment == null) ? 0 : segment.length()) != 0) && (segment.charAt(((segment == null) ? 0 : segment.length()) - 1) == '/'))
                break;
              segment = segment + '/';
              segCount++;
              break;
            case '%' :
              // An incomplete escape becomes a literal '%25', just as in convertPartURIToIRI.
              if ((pos + 2 > ((URI == null) ? 0 : URI.length())) || (!is_hexchar(URI.charAt(pos))) || (!is_hexchar(URI.charAt(pos + 1))))
                segment = segment + "%25";
              else
              {
                pct = (char) ((SBMath.hexToDecDigit(URI.charAt(pos)) << 4) + SBMath.hexToDecDigit(URI.charAt(pos + 1)));
                // Escaped unreserved characters are decoded, so '%7E' becomes '~'. An escaped
                // slash or backslash becomes a separator, and any other escape keeps its original
                // hex digits.
                if (!is_unreserved((char)pct))
                {
                  if (((char)pct == '/') || ((char)pct == '\\'))
                  {
                    if (!((((segment == null) ? 0 : segment.length()) != 0) && (segment.charAt(((segment == null) ? 0 : segment.length()) - 1) == '/')))
                    {
                      segment = segment + '/';
                      segCount++;
                    }
                  }
                  else
                    segment = segment + ch + URI.charAt(pos) + URI.charAt(pos + 1);
                }
                else
                  segment = segment + ((char)pct);
                pos += 2;
              }
              break;
            default :
              // A raw character outside the unreserved set, such as a space (code 32), is escaped
              // as '%20' by writing its code in two hex digits.
              if ((is_unreserved((char)ch)))
                segment = segment + ((char)ch);
              else
                segment = segment + '%' + SBUtils.intToHex(ch, 2);
              break;
          }
        }
        String[][] segmentsHolder = new String[][] { segments };
        // There is one more slot than separators, because n slashes split the text into n+1
        // pieces. A leading '/' leaves segments[0] empty.
        SBUtils.setLength(segmentsHolder, segCount + 1);
        segments = segmentsHolder[0];
        segCount = 0;
        start = 1;
        for (pos = 1; pos <= ((segment == null) ? 0 : segment.length()); pos++)
        {
          // Each '/' closes the piece that began at start, using 1-based positions. The text after
          // the last '/' is stored once the loop ends.
          if (segment.charAt(pos - 1) == '/')
          {
            segments[segCount] = SBStrUtils.stringSubstring(segment, start, pos - start);
            segCount++;
            start = pos + 1;
          }
        }
        segments[segCount] = SBStrUtils.stringSubstring(segment, start);
        // The second pass resolves dot segments, and only segments ending in '.' are examined.
        for (pos = 0; pos <= (segments != null ? segments.length : 0) - 1; pos++)
        {
          if (((segments[pos] == null) ? 0 : segments[pos].length()) > 0)
          {
            if (segments[pos].charAt(((segments[pos] == null) ? 0 : segments[pos].length()) - 1) == '.')
            {
              segment = segments[pos];
              hasNonDot = false;
              for (start = 1; start <= ((segment == null) ? 0 : segment.length()); start++)
              {
                if (segment.charAt(start - 1) != '.')
                {
                  hasNonDot = true;
                  break;
                }
              }
              // A segment made only of dots is removed. A '..' also clears the nearest non-empty
              // segment before it: the search goes down to index 1 and clears index 0 if none is
              // found. Longer runs such as '...' are simply dropped.
              if (!hasNonDot)
              {
                if ((((segment == null) ? 0 : segment.length()) == 2) && (pos > 0))
                {
                  for (start = pos - 1; start > 0; start--)
                  {
                    if (((segments[start] == null) ? 0 : segments[start].length()) != 0)
                      break;
                  }
                  segments[start] = "";
                }
                segments[pos] = "";
              }
              else
                segments[pos] = SBStrUtils.stringRemove(segments[pos], (segment == null) ? 0 : segment.length(), 1);
            }
          }
        }
        result = "";
        // Empty segments are skipped, whether they come from a leading '/' or from cleared dot
        // segments. Each kept segment gets a '/' in front of it.
        for (pos = 0; pos <= (segments != null ? segments.length : 0) - 1; pos++)
        {
          if (((segments[pos] == null) ? 0 : segments[pos].length()) > 0)
            result = result + "/" + segments[pos];
        }
        // An input that leaves nothing, such as '', '/' or '..', normalizes to the root '/'.
        if (((result == null) ? 0 : result.length()) == 0)
          result = "/";
      }
      finally
      {
        String[][] segmentsRef = new String[][] { segments };
        SBUtils.releaseArray(segmentsRef);
        segments = segmentsRef[0];
        String[] segmentRef = new String[] { segment };
        SBUtils.releaseString(segmentRef);
        segment = segmentRef[0];
      }
      return result;
    }
    
    static final String normalizePartIRI(String IRI)
    {
    	String result = "";
      // Non-ASCII characters are escaped first, so normalizePartURI sees only ASCII; it would
      // otherwise escape raw non-unreserved characters from their char codes. The normalized
      // result is then decoded back.
      result = convertPartURIToIRI(normalizePartURI(convertPartIRIToURI(IRI)));
      return result;
    }

  
  
  /**
   * Combines a base URI and a relative URI and normalizes the result.
   */
  static final String resolveRelativePartURI(String BaseURI, String TargetURI)
  {
    String result = "";
    // The parts are joined only when both are non-empty and the target is relative; an absolute
    // target or an empty base is used unchanged. For example, base '/META-INF' and target
    // '../doc.xml' join to '/META-INF/../doc.xml', which normalizes to '/doc.xml'.
    if ((((TargetURI == null) ? 0 : TargetURI.length()) > 0) && (((BaseURI == null) ? 0 : BaseURI.length()) > 0) && (TargetURI.charAt(0) != '/'))
    {
      // A '/' is added only when the base lacks one, and normalization would collapse a doubled
      // slash anyway.
      if ((BaseURI.charAt(((BaseURI == null) ? 0 : BaseURI.length()) - 1) != '/'))
        result = BaseURI + '/' + TargetURI;
      else
        result = BaseURI + TargetURI;
    }
    else
      result = TargetURI;
    result = SBASiCContainer.normalizePartURI(result);
    return result;
  }

  static final int comparePartURI(String X, String Y)
  {
    int result = 0;
    // The comparison ignores case, so '/Doc.xml' and '/doc.XML' are equal. X must be non-null, and
    // the inputs are compared as given, without normalizing them first.
    result = X.compareToIgnoreCase(Y);
    return result;
  }
  

   private static final void finalizeImplicit()
  {}
  
}
