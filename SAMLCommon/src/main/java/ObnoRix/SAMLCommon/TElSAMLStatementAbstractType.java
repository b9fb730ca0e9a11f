/*
 * SAML element subclass that adds no state or behaviour beyond its parent's.
 */
package ObnoRix.SAMLCommon;

public class TElSAMLStatementAbstractType extends TElSAMLElement
{
    
	public TElSAMLStatementAbstractType()
	{
		super();
	}
}
