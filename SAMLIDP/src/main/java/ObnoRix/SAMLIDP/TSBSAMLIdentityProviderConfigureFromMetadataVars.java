/*
 * Record type that carries one TElSAMLServiceProviderInfo reference in its public field self.
 */
package ObnoRix.SAMLIDP;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBSAMLIdentityProviderConfigureFromMetadataVars extends FpcBaseRecordType
	{
	public TElSAMLServiceProviderInfo self;
	


	public TSBSAMLIdentityProviderConfigureFromMetadataVars()
	{
	}

	
}
