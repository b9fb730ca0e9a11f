/*
 * Record type with no fields and only an empty public constructor.
 */
package ObnoRix.SAMLIDP;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBSAMLIdentityProviderNestedVars370 extends FpcBaseRecordType
	{


	public SBSAMLIdentityProviderNestedVars370()
	{
	}

	
}
