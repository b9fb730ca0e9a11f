/*
 * Record type that declares no fields and has an empty constructor.
 */
package ObnoRix.SSHClient;

import org.freepascal.rtl.FpcBaseRecordType;

final class SSHClientNestedVars351 extends FpcBaseRecordType
{
    public SSHClientNestedVars351()
    {
    }
}
