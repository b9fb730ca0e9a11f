/*
 * An empty record type built on FpcBaseRecordType, with no fields.
 */
package ObnoRix.SFTPServer;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBSimpleSFTPServerNestedVars extends FpcBaseRecordType
{
	
	
	public SBSimpleSFTPServerNestedVars() { }
}
