/*
 * Concrete SubjectQuery request that only sets the element name; loading and saving are inherited.
 */
package ObnoRix.SAMLCommon;

public class TElSAMLSubjectQueryElement extends TElSAMLSubjectQueryAbstractType
{

	public TElSAMLSubjectQueryElement()
	{
		super();
		FElementName = "SubjectQuery";
	}
}
