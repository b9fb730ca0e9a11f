/*
 * Record holding two TElSSHForwardingIntercept references and one TElSSHForwardedConnection in
 * public fields, which callers set directly because the constructor assigns nothing.
 */
package ObnoRix.SSHClient;

import org.freepascal.rtl.FpcBaseRecordType;

final class SSHForwardingNestedVars1099 extends FpcBaseRecordType
{
    public TElSSHForwardingIntercept Intercept;
    public TElSSHForwardedConnection self;
    public TElSSHForwardingIntercept hiddenIntercept;

    public SSHForwardingNestedVars1099()
    {
    }
}
