/*
 * Field-less record type extending FpcBaseRecordType, with an empty constructor.
 */
package ObnoRix.SSHClient;

import org.freepascal.rtl.FpcBaseRecordType;

final class SSHClientNestedVars326 extends FpcBaseRecordType
{
    public SSHClientNestedVars326()
    {
    }
}
