/*
 * Record whose one public field self refers to a TElSSHClient.
 */
package ObnoRix.SSHClient;

import org.freepascal.rtl.FpcBaseRecordType;

final class SSHClientNestedVars129 extends FpcBaseRecordType
{
    public TElSSHClient self;

    public SSHClientNestedVars129()
    {
    }
}
