/*
 * Endpoint type whose element name is set to AttributeService; it adds nothing else.
 */
package ObnoRix.SAMLCommon;

public class TElSAMLAttributeServiceElement extends TElSAMLEndpointType
{
	public TElSAMLAttributeServiceElement()
	{
		super();
		super.FElementName = "AttributeService";
	}
	
	public void Destroy()
	{
		super.Destroy();
	}
}
