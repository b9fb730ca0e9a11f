/*
 * Represents an XML-DSig SignatureMethod element: an algorithm identifier, an optional HMAC output
 * length and an optional TElXMLGOSTR3411Parameters or TElXMLRSAPSSParameters object. loadFromXML
 * clears the state and validates the element. It then reads the Algorithm attribute, the
 * HMACOutputLength child and at most one kind of parameter child. saveToXML writes the same parts
 * back in that order, skipping an empty algorithm and a non-positive length. The parameter object
 * is freed by clear and Destroy.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElXMLSignatureMethodType extends TElXMLCustomElement
{
	protected String FAlgorithm;
  /**
   * Zero or less means absent: isEmpty ignores it and saveToXML omits the child.
   */
  protected int FHMACOutputLength;
  /**
   * Null unless set or loaded; loading creates the subclass that matches the child it finds.
   */
  protected TElXMLAlgorithmParameters FParameters;

	public TElXMLSignatureMethodType()
	{
		FAlgorithm = SBXMLDefs.EmptyXMLString;
    FParameters = null;
    FHMACOutputLength = 0;
	}

	public void Destroy()
	{
		Object[] refBox = new Object[1];
refBox[0] = FParameters;
SBUtils.freeAndNil(refBox);
FParameters = (TElXMLAlgorithmParameters) refBox[0];
		String[] strBox = new String[1];
system.fpc_initialize_array_unicodestring(strBox, 0);
String[] strBoxAlias = strBox;
strBoxAlias[0] = FAlgorithm;
SBUtils.releaseString(strBoxAlias);
FAlgorithm = strBoxAlias[0];
		super.Destroy();
	}

	public void clear()
	{
		super.clear();
    FAlgorithm = SBXMLDefs.EmptyXMLString;
    FHMACOutputLength = 0;
		Object[] refBox = new Object[1];
refBox[0] = FParameters;
SBUtils.freeAndNil(refBox);
FParameters = (TElXMLAlgorithmParameters) refBox[0];
	}

	/**
	 * Only the algorithm text and a positive HMAC length count; the parameter object does not
	 * affect the result.
	 */
	public final boolean isEmpty()
	{
		boolean result = false;

int len = (FAlgorithm == null ? 0 : FAlgorithm.length());
if ((len != 0) || (FHMACOutputLength > 0))
  result = false;
else
  result = true;

		return result;
	}

	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;

clear();
if (Element != null)
{
  // Rejected unless the local name is exactly SignatureMethod and either the namespace is the
  // XML-DSig one or the prefix is ds, so ds:SignatureMethod in another namespace still passes.
  if ((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(), "SignatureMethod") != 0) || 
    ((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), 
    "http://www.w3.org/2000/09/xmldsig#") != 0) && (system.fpc_unicodestr_compare_equal(
    ((TElXMLDOMNode)Element).getPrefix(), "ds") != 0)))
    throw new EElXMLSecurityError(725009, "Invalid XML element.");

	super.FXMLElement = Element;
  FAlgorithm = Element.getAttribStrings("Algorithm");
  T = SBXMLSec.findChildElementSig(Element, "HMACOutputLength");
  if (T != null)
    FHMACOutputLength = SBStrUtils.strToInt(SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement(T)));

  T = SBXMLUtils.findChildElement(Element, "ParametersR3411", "urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec");
  if (T != null)
  {
    // clear has just set FParameters to null, so this branch creates the GOST parameters; the type
    // check matters only for the second child below.
    if (FParameters != null)
    {
      if (!(FParameters instanceof TElXMLGOSTR3411Parameters))
        throw new EElXMLError(725009, "Invalid XML element.");
    }
    else
      FParameters = new TElXMLGOSTR3411Parameters();
    ((TElXMLCustomElement)FParameters).loadFromXML(T);
  }

  T = SBXMLUtils.findChildElement(Element, "RSAPSSParams", "http://www.w3.org/2007/05/xmldsig-more#",
	  "pss");
  if (T != null)
  {
	  // If a ParametersR3411 child was already loaded, an RSAPSSParams child also present finds
	  // GOST parameters here and raises 725009, so only one parameter kind is accepted.
	  if (FParameters != null)
	  {
		  if (!(FParameters instanceof TElXMLRSAPSSParameters))
			  throw new EElXMLError(725009, "Invalid XML element.");
	  }
	  else
		  FParameters = new TElXMLRSAPSSParameters();
	  ((TElXMLCustomElement)FParameters).loadFromXML(T);
  }
}
else
  throw new EElXMLSecurityError(725006, "No XML element available.");
	}

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		String s = "";
		TElXMLDOMElement result = null;
		TElXMLDOMElement T = null;

if (Document != null)
{
  // The element is always created in the XML-DSig namespace under the fixed name, whatever
  // namespace or prefix a loaded element had.
  result = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "SignatureMethod");
  FXMLElement = result;
  int len = (FAlgorithm == null ? 0 : FAlgorithm.length());
  if (len > 0)
    result.setAttribStrings("Algorithm", FAlgorithm);

  // The finally block releases the temporary number string whether or not writing the child
  // throws.
  try
  {
      if (FHMACOutputLength > 0)
      {
        T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "HMACOutputLength");
        s = SBStrUtils.intToStr(FHMACOutputLength);
        if (Formatter == null)
        {
          SBXMLUtils.addTextToXMLElement(s, T);
          ((TElXMLDOMNode)result).appendChild(T);
        }
        else
          Formatter.appendElementWithText(result, T, s, (short)0);
      }
  }
  finally
  {
      String[] strBox = new String[1];
	system.fpc_initialize_array_unicodestring(strBox, 0);
	String[] strBoxAlias = strBox;
	strBoxAlias[0] = s;
	SBUtils.releaseString(strBoxAlias);
	s = strBoxAlias[0];
  }
  // Parameters are written last without an emptiness check; without a formatter, a null result
  // from their saveToXML is skipped.
  if (FParameters != null)
  {
    if (Formatter == null)
    {
      T = ((TElXMLCustomElement)FParameters).saveToXML(Document);
      if (T != null)
        ((TElXMLDOMNode)result).appendChild(T);
    }
    else
      Formatter.appendElement(result, FParameters, Document);
  }
}
else
  throw new EElXMLSecurityError(725002, "No XML document available.");

		return result;
	}

	public String getAlgorithm()
	{
		String result = "";

		result = FAlgorithm;

		return result;
	}

	public void setAlgorithm(String value)
	{
		FAlgorithm = value;
	}

  public int getHMACOutputLength()
	{
		int result = 0;

		result = FHMACOutputLength;

		return result;
	}

  public void setHMACOutputLength(int value)
	{
		FHMACOutputLength = value;
	}
    
  public TElXMLAlgorithmParameters getParameters()
  {
    TElXMLAlgorithmParameters result = null;

    result = FParameters;

    return result;
  }

  /**
   * The given object becomes the one that clear and Destroy free.
   */
  public void setParameters(TElXMLAlgorithmParameters value)
  {
    FParameters = value;
  }
}
