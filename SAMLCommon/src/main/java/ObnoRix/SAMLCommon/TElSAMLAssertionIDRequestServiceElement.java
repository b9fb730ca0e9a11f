/*
 * Endpoint entry whose inherited load and save use the AssertionIDRequestService element name.
 */
package ObnoRix.SAMLCommon;

public class TElSAMLAssertionIDRequestServiceElement extends TElSAMLEndpointType
{
	public TElSAMLAssertionIDRequestServiceElement()
	{

		super.FElementName = "AssertionIDRequestService";
	}

	public void Destroy() 
	{

		super.Destroy();
	}
	

	
	
}
