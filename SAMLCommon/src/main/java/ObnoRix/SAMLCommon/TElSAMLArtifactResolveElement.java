/*
 * Represents a SAML 2.0 protocol ArtifactResolve request, which adds one Artifact child to the
 * base request type and keeps its text as a string. loadFromXML lets the base class read the
 * common parts first and then requires the Artifact element. saveToXML appends that element after
 * the base content and then runs doAfterSave. clear and Destroy release the string before handing
 * control to the base class.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElSAMLArtifactResolveElement extends TElSAMLRequestAbstractType
{
	protected String FArtifact;

	private void cleanup()
	{
		String[] artifactRef = new String[] { FArtifact };
		SBUtils.releaseString(artifactRef);
		FArtifact = artifactRef[0];
	}

	public TElSAMLArtifactResolveElement()
	{
		super();
		FElementName = "ArtifactResolve";
	}

	@Override
	public void Destroy()
	{
		cleanup();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		cleanup();
		super.clear();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement Elem = null;
		super.loadFromXML(Element);
		Elem = SBXMLSAMLCore.findChildElement(Element, "Artifact", "urn:oasis:names:tc:SAML:2.0:protocol");
		// A request without an Artifact child in the protocol namespace is rejected with error
		// 725009.
		if (Elem == null)
			throw new EElSAMLError(725009, "Invalid XML element.");
		FArtifact = Elem.getTextContent();
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement Elem = null;
		TElXMLDOMElement result = null;
		result = super.saveToXML(Document, Formatter);
		// The Artifact child is written only when the stored artifact differs from
		// SBStrUtils.EmptyString; doAfterSave runs after the child is appended, so it sees the
		// finished element.
		if (system.fpc_unicodestr_compare_equal(FArtifact, SBStrUtils.EmptyString) != 0)
		{
			Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:protocol", "Artifact");
			Elem.setTextContent(FArtifact);
			result.appendChild(Elem);
		}
		doAfterSave(Document, result);
		return result;
	}

	public String getArtifact()	
	{
		String result = "";
		result = FArtifact;
		return result;
	}

	public void setArtifact(String Value)	
	{
		FArtifact = Value;
	}
}
