package ObnoRix.SAMLCommon;

/**
 * A concrete query that differs from its base only in the element name "SubjectQuery".
 */
public class TElSAMLSubjectQueryElement extends TElSAMLSubjectQueryAbstractType
{
	static
	{
		fpc_init_typed_consts_helper();
	}

	public TElSAMLSubjectQueryElement()
	{
		super();
		FElementName = "SubjectQuery";
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
