package ObnoRix.SAMLCommon;

/*
*                   SAMLAuthzServiceElement 
*/
public class TElSAMLAuthzServiceElement extends TElSAMLEndpointType {
	static {
		// An endpoint type with no members of its own; its static helper is empty.
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper() {
	}
}
