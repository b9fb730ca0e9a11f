/*
 * Bundles a string ExtType with two int fields, Request and Id.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.TObject;

public class TSBSftpRequestInfo extends TObject {

    public String ExtType;

    public int Request;

    public int Id;
}
