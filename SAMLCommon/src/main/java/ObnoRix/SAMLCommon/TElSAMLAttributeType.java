package ObnoRix.SAMLCommon;

/**
 * Common base type, so an AttributeStatement can hold plain and encrypted attributes in one list.
 */
public class TElSAMLAttributeType extends TElSAMLElement
{
	static 
	{
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
}
