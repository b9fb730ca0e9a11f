/*
 * Record whose single public field self holds a TElSSHClient.
 */
package ObnoRix.SSHClient;

import org.freepascal.rtl.FpcBaseRecordType;

final class SSHClientNestedVars333 extends FpcBaseRecordType
{
    public TElSSHClient self;

    public SSHClientNestedVars333()
    {
    }
}
