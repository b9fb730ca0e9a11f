/*
 * Localized name element whose XML name is set to OrganizationName for reading and writing.
 */
package ObnoRix.SAMLCommon;

public class TElSAMLOrganizationNameElement extends TElSAMLLocalizedNameType 
{
	public TElSAMLOrganizationNameElement()
	{
		super();
		
		this.FElementName = "OrganizationName";
	}
	
	public void Destroy() {		
		super.Destroy();
	}	
}
