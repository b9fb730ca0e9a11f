package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 *
 * <p>
 * This component is an abstraction used for storing state of a single
 * SFTP transfer block.
 * </p>
 * 
 */
public class TElSftpTransferBlock extends TObject {
	protected int FId;
	protected int FStartIndex;
	protected long FOffset;
	protected long FSize;
	protected byte[] FCache;
	protected TSBSftpTransferBlockState FState;
	
	public void Destroy() {

		byte[][] ByteArrayTypeDef = new byte[0][];
		
		ByteArrayTypeDef = new byte[1][];
		// releaseArray works on a one-element array so it can replace the reference. Whatever it
		// leaves is written back to FCache before super.Destroy.
		ByteArrayTypeDef[0] = FCache;
		SBUtils.releaseArray(ByteArrayTypeDef);
		FCache = ByteArrayTypeDef[0];
		
		super.Destroy();
	}
}
