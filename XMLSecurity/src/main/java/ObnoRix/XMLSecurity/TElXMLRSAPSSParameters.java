/*
 * Holds the RSA-PSS signature settings (digest method, mask generation function, salt length and
 * trailer field) and converts them to and from an RSAPSSParams element in the xmldsig-more
 * namespace. Each field starts at its SBXMLSec default, and clear() puts it back there.
 * loadFromXML resets first and then overwrites only what the element supplies. saveToXML writes
 * only the values that differ from those defaults, and returns null when none differ. The getters
 * and setters read and write the four fields directly, with no checks.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

/**
 * This class serves as a container for RSA PSS Signature Algorithm Parameters.
 */
public class TElXMLRSAPSSParameters extends TElXMLAlgorithmParameters
{

  /**
   * <p>Indicates the digest method algorithm used for signing.
   */


  protected short FDigestMethod = SBXMLSec.DefaultDigestMethod;
  /**
   * <p>Indicates the mask generation algorithm used for signing.
   */


  protected int FMaskGenerationFunction = SBXMLSec.DefaultMaskGenerationFunction;
  /**
   * <p>Captures the length in octets of the salt.
   */


  protected int FSaltLength = SBXMLSec.DefaultSaltLength;
  /**
   * <p>Identifies the trailer field of the encoding method.
   */


  protected int FTrailerField = SBXMLSec.DefaultTrailerField;















  /**
   * Restores the four PSS fields to their SBXMLSec defaults and then lets the base class reset its
   * own state.
   */
  public void clear()
  {
    FDigestMethod = SBXMLSec.DefaultDigestMethod;
    FMaskGenerationFunction = SBXMLSec.DefaultMaskGenerationFunction;
    FSaltLength = SBXMLSec.DefaultSaltLength;
    FTrailerField = SBXMLSec.DefaultTrailerField;
    super.clear();
  }

  /**
   * Creates a fresh instance and copies only the four PSS fields into it; nothing else is assigned
   * here.
   */
  public TElXMLAlgorithmParameters clone_2()
  {
    TElXMLAlgorithmParameters result = null;
    result = new TElXMLRSAPSSParameters();
    ((TElXMLRSAPSSParameters) (result)).FDigestMethod = FDigestMethod;
    ((TElXMLRSAPSSParameters) (result)).FMaskGenerationFunction = FMaskGenerationFunction;
    ((TElXMLRSAPSSParameters) (result)).FSaltLength = FSaltLength;
    ((TElXMLRSAPSSParameters) (result)).FTrailerField = FTrailerField;
    return result;
  }

  public void loadFromXML(TElXMLDOMElement element)
  {
    TElXMLDOMElement Child = null;
    // Resetting before the checks means a null or wrong element, which throws below, still leaves
    // every field at its default.
    clear();
    if (null == element)
      throw new EElXMLError(725003, "No XML element available.");
    // Only an element whose local name is RSAPSSParams and whose namespace is xmldsig-more is
    // accepted; any other element throws error 725009.
    if (!((0 == system.fpc_unicodestr_compare_equal(element.getLocalName(), "RSAPSSParams")) && (0 == system.fpc_unicodestr_compare_equal(element.getNamespaceURI(), "http://www.w3.org/2007/05/xmldsig-more#"))))
      throw new EElXMLError(725009, "Invalid XML element.");
    FXMLElement = element;

    // A top-level DigestMethod sets the digest; if the element or its Algorithm attribute is
    // missing, the default is kept.
    Child = SBXMLUtils.findChildElement(element, "DigestMethod", "http://www.w3.org/2000/09/xmldsig#", "ds");
    if ((Child != null) && (Child.hasAttribute("Algorithm")))
      FDigestMethod = SBXMLSec.uriToDigestMethod(Child.getAttribStrings("Algorithm"));
    Child = SBXMLUtils.findChildElement(element, "MaskGenerationFunction", "http://www.w3.org/2007/05/xmldsig-more#", "pss");
    if (Child != null)
    {
      if (Child.hasAttribute("Algorithm"))
        FMaskGenerationFunction = SBXMLSec.uriToMaskGenerationFunction(Child.getAttribStrings("Algorithm"));
      // The DigestMethod nested in MaskGenerationFunction is read after the top-level one, so when
      // both are present the nested value wins.
      Child = SBXMLUtils.findChildElement(Child, "DigestMethod", "http://www.w3.org/2000/09/xmldsig#", "ds");
      if ((Child != null) && (Child.hasAttribute("Algorithm")))
        FDigestMethod = SBXMLSec.uriToDigestMethod(Child.getAttribStrings("Algorithm"));
    }
    // The salt is handled after the digest is settled because its fallback depends on
    // FDigestMethod; for example, with a 256-bit digest the fallback is 256 >>> 3 = 32 bytes.
    Child = SBXMLUtils.findChildElement(element, "SaltLength", "http://www.w3.org/2007/05/xmldsig-more#", "pss");
    // When TrailerField is absent, the default set by clear() is kept; an absent SaltLength
    // means the digest size in bytes.
    if (Child != null)
      FSaltLength = SBStrUtils.strToInt(SBXMLUtils.getStrictTextFromXMLElement(Child));
    else
      FSaltLength = (SBUtils.getDigestSizeBits(SBXMLSec.digestMethodToHashAlgorithm(FDigestMethod))) >>> 3;
    Child = SBXMLUtils.findChildElement(element, "TrailerField", "http://www.w3.org/2007/05/xmldsig-more#", "pss");
    if (Child != null)
      FTrailerField = SBStrUtils.strToInt(SBXMLUtils.getStrictTextFromXMLElement(Child));
  }

  public TElXMLDOMElement saveToXML(TElXMLDOMDocument document, TElXMLCustomFormatter formatter)
  {
    TElXMLDOMElement result = null;
    String S = "";
    TElXMLDOMElement NewElem = null, SubElem = null;

    // When all four fields equal their defaults, no element is built and null is returned, so
    // callers must handle a null result.
    if ((SBXMLSec.DefaultDigestMethod == this.FDigestMethod) && (SBXMLSec.DefaultMaskGenerationFunction == this.FMaskGenerationFunction) && (SBXMLSec.DefaultSaltLength == this.FSaltLength) && (SBXMLSec.DefaultTrailerField == this.FTrailerField))
      result = null;
    else
    {
      result = document.createElementNS("http://www.w3.org/2007/05/xmldsig-more#", "pss:RSAPSSParams");
      // The new element is also stored as this object's XML element, as loadFromXML does with the
      // element it reads.
      FXMLElement = result;

      if (this.FDigestMethod != SBXMLSec.DefaultDigestMethod)
      {
        NewElem = document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
        NewElem.setAttribStrings("Algorithm", SBXMLSec.digestMethodToURI(this.FDigestMethod));
        // Without a formatter the child is appended directly; with one, the formatter does the
        // appending.
        if (formatter == null)
          result.appendChild(NewElem);
        else
          formatter.appendElement(result, NewElem);
      }
      if (this.FMaskGenerationFunction != SBXMLSec.DefaultMaskGenerationFunction)
      {
        NewElem = document.createElementNS("http://www.w3.org/2007/05/xmldsig-more#", "MaskGenerationFunction");
        NewElem.setAttribStrings("Algorithm", SBXMLSec.maskGenerationFunctionToURI(this.FMaskGenerationFunction));
        // The digest is repeated inside MaskGenerationFunction only when it is non-default, which
        // matches the nested DigestMethod that loadFromXML reads.
        if (this.FDigestMethod != SBXMLSec.DefaultDigestMethod)
        {
          SubElem = document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
          SubElem.setAttribStrings("Algorithm", SBXMLSec.digestMethodToURI(this.FDigestMethod));
          if (formatter == null)
            NewElem.appendChild(SubElem);
          else
            formatter.appendElement(NewElem, SubElem);
        }
        if (formatter == null)
          result.appendChild(NewElem);
        else
          formatter.appendElement(result, NewElem);
      }
      // SaltLength is written only when it differs from the digest size in bytes, the same value
      // loadFromXML falls back to, so leaving it out still round-trips; for example, a 32-byte
      // salt with a 256-bit digest is omitted. This test compares against the digest size, while
      // the all-defaults check above compares against DefaultSaltLength.
      if ((SBUtils.getDigestSizeBits(SBXMLSec.digestMethodToHashAlgorithm(this.FDigestMethod))) >>> 3 != FSaltLength)
      {
        NewElem = document.createElementNS("http://www.w3.org/2007/05/xmldsig-more#", "SaltLength");
        S = SBStrUtils.intToStr(this.FSaltLength);
        if (formatter == null)
        {
          SBXMLUtils.addTextToXMLElement(S, NewElem);
          result.appendChild(NewElem);
        }
        else
          formatter.appendElementWithText(result, NewElem, S, (short) 0);
        // S is passed to releaseString through a one-element array that serves as a by-reference
        // argument, and is read back afterwards.
        String[] refS = new String[] { S };
        SBUtils.releaseString(refS);
        S = refS[0];
      }
      // TrailerField is emitted only when it is non-default, matching loadFromXML, which keeps the
      // default when the element is absent.
      if (FTrailerField != SBXMLSec.DefaultTrailerField)
      {
        NewElem = document.createElementNS("http://www.w3.org/2007/05/xmldsig-more#", "TrailerField");
        S = SBStrUtils.intToStr(this.FTrailerField);
        if (formatter == null)
        {
          SBXMLUtils.addTextToXMLElement(S, NewElem);
          result.appendChild(NewElem);
        }
        else
          formatter.appendElementWithText(result, NewElem, S, (short) 0);
        String[] refS = new String[] { S };
        SBUtils.releaseString(refS);
        S = refS[0];
      }
    }
    return result;
  }

  /**
   * Returns null; this class builds no crypto-provider parameters.
   */
  public TElCPParameters getCryptoProviderParameters()
  {
    TElCPParameters result = null;
    result = null;
    return result;
  }

  public short getDigestMethod()
  {
    short result =0;
    result = FDigestMethod;
    return result;
  }

  public void setDigestMethod(short newValue)
  {
    FDigestMethod = newValue;
  }

  public int getMaskGenerationFunction()
  {
    int result =0;
    result = FMaskGenerationFunction;
    return result;
  }

  public void setMaskGenerationFunction(int newValue)
  {
    FMaskGenerationFunction = newValue;
  }

  public int getSaltLength()
  {
    int result =0;
    result = FSaltLength;
    return result;
  }

  public void setSaltLength(int newValue)
  {
    FSaltLength = newValue;
  }

  public int getTrailerField()
  {
    int result =0;
    result = FTrailerField;
    return result;
  }

  public void setTrailerField(int newValue)
  {
    FTrailerField = newValue;
  }

}
