package ObnoRix.SAMLSP;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record whose only field, $self, holds a TElSAMLServiceProvider; it carries no other state.
 */
final class $SBSAMLServiceProvider$$_fpc_nestedvars$188 extends FpcBaseRecordType {
	public TElSAMLServiceProvider $self;

	public $SBSAMLServiceProvider$$_fpc_nestedvars$188() {
	}
}
