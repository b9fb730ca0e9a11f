/*
 * Record type with no fields, created by its empty constructor alone.
 */
package ObnoRix.SSHClient;

import org.freepascal.rtl.FpcBaseRecordType;

final class SSHClientNestedVars262 extends FpcBaseRecordType
{
    public SSHClientNestedVars262()
    {
    }
}
