/*
 * Issuer is a NameID whose format defaults to the SAML 2.0 entity format, both on construction and
 * when a loaded Format is empty or the SAML 1.1 unspecified format.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElSAMLIssuerElement extends TElSAMLNameIDElement
{

	public TElSAMLIssuerElement()
	{
		super();
		super.FElementName = "Issuer";
		super.FFormat = "urn:oasis:names:tc:SAML:2.0:nameid-format:entity";
	}
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		super.loadFromXML(Element);
		// compare_equal returns 0 for equal strings, so either match replaces the format the
		// superclass has just read.
		if (system.fpc_unicodestr_compare_equal(super.FFormat, SBStrUtils.EmptyString) == 0 || system.fpc_unicodestr_compare_equal(super.FFormat, "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified") == 0)
		{
			super.FFormat = "urn:oasis:names:tc:SAML:2.0:nameid-format:entity";
		}
	}
	
}
