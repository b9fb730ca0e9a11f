/*
 * Record carrying a single TElSSHClient reference in its public field self.
 */
package ObnoRix.SSHClient;

import org.freepascal.rtl.FpcBaseRecordType;

final class SSHClientNestedVars130 extends FpcBaseRecordType
{
    public TElSSHClient self;

    public SSHClientNestedVars130()
    {
    }
}
