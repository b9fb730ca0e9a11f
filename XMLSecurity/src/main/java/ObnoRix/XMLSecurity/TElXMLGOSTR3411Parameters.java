/*
 * Holds the parameter-set URN of a GOST R 34.11 digest's ParametersR3411 element. loadFromXML
 * takes the trimmed text of the element. saveToXML writes the URN back under the cpxmlsec
 * namespace, or returns null instead of an element when no set is held, so callers must skip
 * appending in that case.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCPParameters;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * The cpxmlsec:ParametersR3411 element of a GOST R 34.11-94 digest: the URN of its parameter set.
 */
public class TElXMLGOSTR3411Parameters extends TElXMLAlgorithmParameters
{
	protected String FParamSet = SBXMLDefs.EmptyXMLString;

	@Override
	public void clear()
	{
		super.clear();
		FParamSet = SBXMLDefs.EmptyXMLString;
	}

	@Override
	public TElXMLAlgorithmParameters clone_2()
	{
		// Copies only the parameter set; the new object has no XML element recorded.
		TElXMLGOSTR3411Parameters result = new TElXMLGOSTR3411Parameters();
		result.FParamSet = FParamSet;
		return result;
	}

	@Override
	public TElCPParameters getCryptoProviderParameters()
	{
		// Returns new, empty provider parameters whatever the set is.
		return new TElCPParameters();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		if (Element == null)
			throw new EElXMLError(725003, "No XML element available.");
		// Only the local name is checked, not the namespace.
		if (!"ParametersR3411".equals(Element.getLocalName()))
			throw new EElXMLError(725009, "Invalid XML element.");
		FXMLElement = Element;
		FParamSet = SBXMLUtils.getTextFromXMLElement(Element).trim();
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLError(725002, "No XML document available.");
		// Nothing is written for the default parameter set.
		if (FParamSet == null || FParamSet.length() == 0)
			return null;
		// The qualified name carries the cpxmlsec prefix, and the set is the element's only text.
		TElXMLDOMElement result = Document.createElementNS("urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec:ParametersR3411");
		FXMLElement = result;
		SBXMLUtils.addTextToXMLElement(FParamSet, result);
		return result;
	}

}
