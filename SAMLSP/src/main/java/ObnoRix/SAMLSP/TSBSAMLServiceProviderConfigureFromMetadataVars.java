package ObnoRix.SAMLSP;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record whose only field, self, holds a TElSAMLServiceProvider; it carries no other state.
 */
final class TSBSAMLServiceProviderConfigureFromMetadataVars extends FpcBaseRecordType {
	public TElSAMLServiceProvider self;

	public TSBSAMLServiceProviderConfigureFromMetadataVars() {
	}
}
