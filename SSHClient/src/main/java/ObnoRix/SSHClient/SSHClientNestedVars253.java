/*
 * Record whose only member is the public TElSSHClient field self.
 */
package ObnoRix.SSHClient;

import org.freepascal.rtl.FpcBaseRecordType;

final class SSHClientNestedVars253 extends FpcBaseRecordType
{
    public TElSSHClient self;

    public SSHClientNestedVars253()
    {
    }
}
