/*
 * Carries the path of the SFTP space-available extension and converts it to and from the SSH
 * string held in the base class's extension data. saveToBuffer sets the extension type and encodes
 * the path using the UTF-8 flag and the outgoing encoding converter. loadFromBuffer reverses this,
 * but only when the stored type matches the space-available name.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.SSHCommon.SBSSHCommon;
import ObnoRix.SSHCommon.SBSSHUtils;

import org.freepascal.rtl.system;

public class TElSftpSpaceAvailableExtension extends TSBSftpExtendedAttribute
{
	String FPath;

	/* property methods */
	public String getPath() { return FPath; }
	public void setPath(String value) { FPath = value; }

	public TElSftpSpaceAvailableExtension()
	{
	}

	public void Destroy()
	{
		String[] pathHolder = new String[1];
		system.fpc_initialize_array_unicodestring(pathHolder, 0);
		pathHolder[0] = FPath;
		SBUtils.releaseString(pathHolder);
		FPath = pathHolder[0];
		super.Destroy();
	}

	public void assign(TSBSftpExtendedAttribute Source)
	{
		// The base fields are copied before the type check, so a wrong source type throws only
		// after they have already been overwritten.
		super.assign(Source);
		if (!(Source instanceof TElSftpSpaceAvailableExtension))
			throw new EElSFTPError("Invalid parameter");
		TElSftpSpaceAvailableExtension src = (TElSftpSpaceAvailableExtension)Source;
		FPath = src.FPath;
	}

	/**
	 * Returns false and leaves FPath alone when the extension type differs. The path is the only
	 * field, so it is read from offset 0. A malformed buffer makes the read throw; the default
	 * handler either rethrows that exception or swallows it, in which case the result stays false.
	 */
	public boolean loadFromBuffer()
	{
		boolean result = false;
		byte[] Tmp = new byte[0];
		int Index = 0;
		int Size = 0;

		result = false;
		// check the extension type
		if (SBUtils.compareContent(FExtType, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_SPACE_AVAILABLE)))
		{
			Index = 0;
			Size = FExtData != null ? FExtData.length : 0;
			try
			{
				// get path name
				Tmp = SBSSHUtils.readBuffer(FExtData, Index, Size);
				// set to new path
				FPath = SBSSHCommon.sshDecodeString(Tmp, FUseUTF8, this.FRemoteEncodingToLocal);
				byte[][] mArray = new byte[1][];
				mArray[0] = Tmp;
				SBUtils.releaseArray(mArray);
				Tmp = mArray[0];
				result = true;
			}
			catch (Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
			}
		}
		return result;
	}

	public void saveToBuffer()
	{
		FExtType = TByteArrayConst.assign(SBSftpCommon.SSH_EXT_SPACE_AVAILABLE);
		FExtData = SBSSHUtils.writeString(SBSSHCommon.sshEncodeString(FPath, FUseUTF8, this.FRemoteEncodingFromLocal), false); // write the path
	}
}
