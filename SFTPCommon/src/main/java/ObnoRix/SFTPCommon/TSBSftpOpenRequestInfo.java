package ObnoRix.SFTPCommon;

import org.freepascal.rtl.TObject;

public class TSBSftpOpenRequestInfo extends TObject {

    static {
        fpc_init_typed_consts_helper();
    }

    /**
     * Open mode flags, stored as given with no checks here.
     */
    public int Modes;

    public static void fpc_init_typed_consts_helper() {}
}
