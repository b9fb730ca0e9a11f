package ObnoRix.SSHServer;

import org.freepascal.rtl.TObject;

public class TSSHAuthPasswordEventParams extends TObject
{
    static
    {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

    /* Properties */
    public boolean Accept;
    /**
     * Both fields are false on a new instance until a handler sets them.
     */
    public boolean ForceChangePassword;
}
