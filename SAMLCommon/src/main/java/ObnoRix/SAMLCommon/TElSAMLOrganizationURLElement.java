/*
 * Localized URI element whose XML name is set to OrganizationURL for reading and writing.
 */
package ObnoRix.SAMLCommon;

public class TElSAMLOrganizationURLElement extends TElSAMLLocalizedURIType 
{
	public TElSAMLOrganizationURLElement()
	{
		super();
		
		this.FElementName = "OrganizationURL";
	}
	
	public void Destroy() {		
		super.Destroy();
	}	
}
