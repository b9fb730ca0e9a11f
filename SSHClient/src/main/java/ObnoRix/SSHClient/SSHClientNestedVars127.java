/*
 * Record type with no fields, built only through its empty constructor.
 */
package ObnoRix.SSHClient;

import org.freepascal.rtl.FpcBaseRecordType;

final class SSHClientNestedVars127 extends FpcBaseRecordType
{
    public SSHClientNestedVars127()
    {
    }
}
