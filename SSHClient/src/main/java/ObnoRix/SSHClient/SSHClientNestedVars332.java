/*
 * Record holding one TElSSHClient reference in its public field self.
 */
package ObnoRix.SSHClient;

import org.freepascal.rtl.FpcBaseRecordType;

final class SSHClientNestedVars332 extends FpcBaseRecordType
{
    public TElSSHClient self;

    public SSHClientNestedVars332()
    {
    }
}
