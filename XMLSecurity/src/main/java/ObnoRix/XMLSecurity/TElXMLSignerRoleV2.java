package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

/**
 * A SignerRoleV2 element (EN 319 132) with the roles the signer claims; certified roles and
 * signed assertions of another form are not read.
 */
public class TElXMLSignerRoleV2 extends TElXMLSignerRole
{
	public TElXMLSignerRoleV2(short AVersion)
	{
		super(AVersion, "SignerRoleV2");
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		super.loadFromXML(Element);
		FCertifiedRoles.clear();
	}
}
