package ObnoRix.SFTPCommon;

import org.freepascal.rtl.TObject;

public class TSBSftpRequestInfo extends TObject {

    static {
        fpc_init_typed_consts_helper();
    }

    public String ExtType;

    public int Request;

    /**
     * Request identifier, stored as given with no uniqueness check.
     */
    public int Id;

    public static void fpc_init_typed_consts_helper() {}
}
