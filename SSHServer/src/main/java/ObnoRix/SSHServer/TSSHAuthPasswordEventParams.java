/*
 * Holds two public flags, Accept and ForceChangePassword, and has no methods.
 */
package ObnoRix.SSHServer;

import org.freepascal.rtl.TObject;

public class TSSHAuthPasswordEventParams extends TObject
{

    /* Properties */
    public boolean Accept;
    public boolean ForceChangePassword;
}
