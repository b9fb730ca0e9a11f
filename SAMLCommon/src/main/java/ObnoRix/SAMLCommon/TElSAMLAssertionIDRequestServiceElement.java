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
	
	
    static {
  fpc_init_typed_consts_helper();
 }
 public static void fpc_init_typed_consts_helper()
 {
 
 }

	
	
}
