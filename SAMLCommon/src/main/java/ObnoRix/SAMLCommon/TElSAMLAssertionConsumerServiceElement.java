/*
 * Names the indexed endpoint element AssertionConsumerService; all other behaviour is inherited
 * from the indexed endpoint type.
 */
package ObnoRix.SAMLCommon;

public class TElSAMLAssertionConsumerServiceElement extends TElSAMLIndexedEndpointType
{
	public TElSAMLAssertionConsumerServiceElement()
	{
		super();
		FElementName = "AssertionConsumerService";
	}

	@Override
	public void Destroy()
	{
		super.Destroy();
	}
}
