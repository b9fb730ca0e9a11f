/*
 * Keeps a file's encryption data: the checksum type and checksum bytes as attributes, plus three
 * owned child objects for the algorithm, key-derivation and start-key-generation elements.
 * loadFromXML clears everything and reads the attributes, Base64-decoding the checksum. It then
 * hands each child element it finds to the matching object, so children missing from the XML stay
 * cleared. saveToXML writes the attributes, then algorithm and key-derivation every time, and
 * start-key-generation only when it has a name, each directly or through a formatter. The modified
 * state is the object's own flag or any child's flag.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElOpenOfficeXMLManifestEncryptionData extends TElOfficeOpenXMLElement
{
byte[] FChecksum;
String FChecksumType;
/**
 * Created with this object and owned by it; Destroy frees all three, and the getters return these
 * same instances.
 */
TElOpenOfficeXMLManifestAlgorithm FAlgorithm = new TElOpenOfficeXMLManifestAlgorithm();
TElOpenOfficeXMLManifestKeyDerivation FKeyDerivation = new TElOpenOfficeXMLManifestKeyDerivation();
TElOpenOfficeXMLManifestStartKeyGeneration FStartKeyGeneration = new TElOpenOfficeXMLManifestStartKeyGeneration();

public final void setChecksum(byte[] value)
{
    FChecksum = SBUtils.cloneArray(value);
    FModified = true;
}

public final void setChecksumType(String value)
{
    FChecksumType = value;
    FModified = true;
}

@Override
public  boolean getIsModified()
{
    boolean result = false;
    result = super.getIsModified();
    if (!result)
    {
      // True if any of the three children reports modified, even when this object's own flag is
      // false.
      if (!FAlgorithm.getIsModified() && !FKeyDerivation.getIsModified() && !FStartKeyGeneration.getIsModified())
	result = false;
      else
	result = true;
    }

    return result;
}

@Override
public  void setIsModified(boolean value)
{
    super.setIsModified(value);
    // Only a reset to false cascades; setting true marks this object alone, which getIsModified
    // already reports.
    if (!value)
    {
      FAlgorithm.setIsModified(false);
      FKeyDerivation.setIsModified(false);
      FStartKeyGeneration.setIsModified(false);
    }
}

public TElOpenOfficeXMLManifestEncryptionData()
{
    super();
    // The checksum starts as a zero-length array, set through a one-element holder and read back,
    // and the type starts empty.
    byte[][] bs = new byte[][] { FChecksum };
    SBUtils.setLength(bs, 0);
    FChecksum = bs[0];
    FChecksumType = SBXMLDefs.EmptyXMLString;
}

@Override
public  void Destroy()
{
    // The children are freed in reverse order of declaration, then the checksum and type are
    // released, and only then does the base Destroy run.
    Object[] os = new Object[] { FStartKeyGeneration };
    SBUtils.freeAndNil(os);
    FStartKeyGeneration = (TElOpenOfficeXMLManifestStartKeyGeneration)os[0];
    Object[] os1 = new Object[] { FKeyDerivation };
    SBUtils.freeAndNil(os1);
    FKeyDerivation = (TElOpenOfficeXMLManifestKeyDerivation)os1[0];
    Object[] os2 = new Object[] { FAlgorithm };
    SBUtils.freeAndNil(os2);
    FAlgorithm = (TElOpenOfficeXMLManifestAlgorithm)os2[0];
    byte[][] bs = new byte[][] { FChecksum };
    SBUtils.releaseArray(bs);
    FChecksum = bs[0];
    String[] ss = new String[] { FChecksumType };
    SBUtils.releaseString(ss);
    FChecksumType = ss[0];
    super.Destroy();
}

@Override
public  void clear()
{
    super.clear();
    // Resetting the children here lets loadFromXML skip a missing child element without keeping
    // values from an earlier load.
    FAlgorithm.clear();
    FKeyDerivation.clear();
    FStartKeyGeneration.clear();
    byte[][] bs = new byte[][] { FChecksum };
    SBUtils.setLength(bs, 0);
    FChecksum = bs[0];
    FChecksumType = SBXMLDefs.EmptyXMLString;
}

@Override
public  void loadFromXML(TElXMLDOMElement element)
{
    TElXMLDOMElement t = null;
    clear();
    if (element != null)
    {
      if (!(element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(element.getLocalName(), "encryption-data") != 0 || system.fpc_unicodestr_compare_equal(element.getNamespaceURI(), "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0") != 0)
	throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");

      FXMLElement = element;
      FChecksumType = SBOfficeXMLCore.getManifestAttribute(element, "checksum-type");
      // The checksum attribute is Base64-decoded into bytes, while checksum-type stays as text.
      FChecksum = SBXMLUtils.convertFromBase64String(SBOfficeXMLCore.getManifestAttribute(element, "checksum"));
      // findChildElement takes the local name, namespace URI and the "manifest" prefix; on a null
      // result that child is left as cleared.
      t = SBXMLUtils.findChildElement(element, "algorithm", "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "manifest");
      if (t != null)
	FAlgorithm.loadFromXML(t);

      t = SBXMLUtils.findChildElement(element, "key-derivation", "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "manifest");
      if (t != null)
	FKeyDerivation.loadFromXML(t);

      t = SBXMLUtils.findChildElement(element, "start-key-generation", "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "manifest");
      if (t != null)
	FStartKeyGeneration.loadFromXML(t);

    }
    else
      throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_ELEMENT_PARAMETER, "No XML element available");
}

public  TElXMLDOMElement saveToXML(TElXMLDOMDocument document, TElXMLCustomFormatter Formatter)
{
    TElXMLDOMElement result = null;
    TElXMLDOMElement t = null;
    if (document != null)
    {
      result = document.createElementNS("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "encryption-data");
      FXMLElement = result;
      // Both attributes are written even when empty; the checksum bytes are Base64-encoded.
      result.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "checksum-type", FChecksumType);
      result.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "checksum", SBXMLUtils.convertToBase64String(FChecksum));
      // Algorithm and then key-derivation are written every time; without a formatter, each
      // child's saveToXML(document) is appended, and otherwise the formatter appends it.
      if (Formatter == null)
      {
	t = FAlgorithm.saveToXML(document);
	result.appendChild( t);
      }
      else
      {
	Formatter.appendElement(result, FAlgorithm, document);
      }

      if (Formatter == null)
      {
	t = FKeyDerivation.saveToXML(document);
	result.appendChild( t);
      }
      else
      {
	Formatter.appendElement(result, FKeyDerivation, document);
      }

      // the start-key-generation element is written only when it has a name
      if (FStartKeyGeneration.getStartKeyGenerationName() != null && FStartKeyGeneration.getStartKeyGenerationName().length() > 0)
      {
	// A null or empty name both skip this element, so a start-key-generation element that was
	// loaded is dropped on save whenever getStartKeyGenerationName returns null or empty.
	if (Formatter == null)
	{
	  t = FStartKeyGeneration.saveToXML(document);
	  result.appendChild( t);
	}
	else
	{
	  Formatter.appendElement(result, FStartKeyGeneration, document);
	}

      }

    }
    else
      throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_DOCUMENT_PARAMETER, "No XML document available");
    return result;
}

public  byte[] getChecksum()
{
    byte[] result = new byte[0];
    // Returns the stored array itself, so changing its contents alters this object without setting
    // the modified flag.
    result = FChecksum;
    return result;
}

public  String getChecksumType()
{
    String result = "";
    result = FChecksumType;
    return result;
}

public  TElOpenOfficeXMLManifestAlgorithm getAlgorithm()
{
    TElOpenOfficeXMLManifestAlgorithm result = null;
    // Returns the owned instance rather than a copy; it stays usable only until Destroy frees it.
    result = FAlgorithm;
    return result;
}

public  TElOpenOfficeXMLManifestKeyDerivation getKeyDerivation()
{
    TElOpenOfficeXMLManifestKeyDerivation result = null;
    result = FKeyDerivation;
    return result;
}

public  TElOpenOfficeXMLManifestStartKeyGeneration getStartKeyGeneration()
{
    TElOpenOfficeXMLManifestStartKeyGeneration result = null;
    result = FStartKeyGeneration;
    return result;
}
}
