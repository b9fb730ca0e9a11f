/*
 * Carries a single public int, Modes, as plain data with no behaviour.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.TObject;

public class TSBSftpOpenRequestInfo extends TObject {

    public int Modes;
}
