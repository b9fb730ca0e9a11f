/*
 * Endpoint element type whose only job is to set its XML element name to SingleSignOnService.
 */
package ObnoRix.SAMLCommon;

public class TElSAMLSingleSignOnServiceElement extends TElSAMLEndpointType
{
    
	public TElSAMLSingleSignOnServiceElement()
	{
		super();
		FElementName = "SingleSignOnService";
	}
	
	@Override
	public void Destroy()
	{
		super.Destroy();
	}
}
