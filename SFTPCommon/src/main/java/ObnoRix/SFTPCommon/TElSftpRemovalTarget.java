/*
 * Holds one file queued for removal: its request id, remote name and state.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.TObject;

public class TElSftpRemovalTarget extends TObject
{
	protected int FId;
	protected String FName;
	protected TSBSftpTransferBlockState FState;
	
	public TElSftpRemovalTarget()
	{
	}
	
}
