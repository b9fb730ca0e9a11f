/*
 * Endpoint element type whose only job is to set its XML element name to SingleLogoutService.
 */
package ObnoRix.SAMLCommon;

public class TElSAMLSingleLogoutServiceElement extends TElSAMLEndpointType
{
    
	public TElSAMLSingleLogoutServiceElement()
	{
		super();
		FElementName = "SingleLogoutService";
	}
	
	@Override
	public void Destroy()
	{
		super.Destroy();
	}
}
