package ObnoRix.SAMLIDP;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record holding one TElSAMLServiceProviderInfo reference in the field named $self.
 */
final class SBSAMLIdentityProviderNestedVars255 extends FpcBaseRecordType
	{
	public TElSAMLServiceProviderInfo $self;
	


	public SBSAMLIdentityProviderNestedVars255()
	{
	}

	
}
