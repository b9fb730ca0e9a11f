/*
 * Keeps an algorithm name and an initialisation vector for an "algorithm" element of the manifest
 * namespace, with the vector held as raw bytes and carried in XML as Base64. Both setters mark the
 * object modified. loadFromXML clears, checks the element, then reads both attributes, and
 * saveToXML writes both onto a new element.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElOpenOfficeXMLManifestAlgorithm extends TElOfficeOpenXMLElement
{
/**
 * Starts empty, and clear resets it to the same value.
 */
String FAlgorithmName = SBXMLDefs.EmptyXMLString;
byte[] FIV;

public final void setAlgorithmName(String value)
{
    FAlgorithmName = value;
    FModified = true;
}

public final void setIV(byte[] value)
{
    FIV = SBUtils.cloneArray(value);
    FModified = true;
}

public TElOpenOfficeXMLManifestAlgorithm()
{
    super();
    // The one-element array lets setLength replace the field's array with a zero-length one, which
    // is then read back into the field.
    byte[][] bs = new byte[][] { FIV };
    SBUtils.setLength(bs, 0);
    FIV = bs[0];
}

@Override
public  void Destroy()
{
    // Same holder pattern: each release helper receives the field wrapped in an array, and the
    // result is written back.
    byte[][] bs = new byte[][] { FIV };
    SBUtils.releaseArray(bs);
    FIV = bs[0];
    String[] ss = new String[] { FAlgorithmName };
    SBUtils.releaseString(ss);
    FAlgorithmName = ss[0];
    super.Destroy();
}

@Override
public  void clear()
{
    super.clear();
    FAlgorithmName = SBXMLDefs.EmptyXMLString;
    byte[][] bs = new byte[][] { FIV };
    SBUtils.setLength(bs, 0);
    FIV = bs[0];
}

@Override
public  void loadFromXML(TElXMLDOMElement element)
{
    clear();
    if (element != null)
    {
      if (!(element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(element.getLocalName(), "algorithm") != 0 || system.fpc_unicodestr_compare_equal(element.getNamespaceURI(), "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0") != 0)
	throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");

      FXMLElement = element;
      // Both attributes are read with getManifestAttribute; the vector attribute is Base64-decoded
      // into bytes.
      FAlgorithmName = SBOfficeXMLCore.getManifestAttribute(element, "algorithm-name");
      FIV = SBXMLUtils.convertFromBase64String(SBOfficeXMLCore.getManifestAttribute(element, "initialisation-vector"));
    }
    else
      throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_ELEMENT_PARAMETER, "No XML element available");
}

public  TElXMLDOMElement saveToXML(TElXMLDOMDocument document, TElXMLCustomFormatter Formatter)
{
    TElXMLDOMElement result = null;
    if (document != null)
    {
      result = document.createElementNS("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "algorithm");
      FXMLElement = result;
      // Both attributes are written even when empty; the vector is Base64-encoded.
      result.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "algorithm-name", FAlgorithmName);
      result.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "initialisation-vector", SBXMLUtils.convertToBase64String(FIV));
    }
    else
      throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_DOCUMENT_PARAMETER, "No XML document available");
    return result;
}

public  String getAlgorithmName()
{
    String result = "";
    result = FAlgorithmName;
    return result;
}


public  byte[] getIV()
{
    byte[] result = new byte[0];
    // Returns the stored array itself, so changing its contents alters this object without setting
    // the modified flag.
    result = FIV;
    return result;
}
}
