/*
 * Carries the username of the home-directory extension. The data holds a length-prefixed SSH
 * string. Loading reads that string and decodes it using the inherited UTF-8 flag and the
 * remote-to-local converter. Saving encodes with the local-to-remote converter and wraps the
 * result, so the encoding state must be set before either call.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.SSHCommon.SBSSHCommon;
import ObnoRix.SSHCommon.SBSSHUtils;

public class TElSftpHomeDirectoryExtension extends TSBSftpExtendedAttribute 
{
	String FUsername;

	public  TElSftpHomeDirectoryExtension()
	{
		super();
		
		
	}

	public  void Destroy()
	{
		String[] username = { FUsername };
		SBUtils.releaseString(username);
		FUsername = username[0];
		super.Destroy();
	}

	public  void assign(TSBSftpExtendedAttribute Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElSftpHomeDirectoryExtension))
		{
			throw new EElSFTPError("Invalid parameter");
		}
		
		FUsername = ((TElSftpHomeDirectoryExtension)(Source)).FUsername;
	}

	public  boolean loadFromBuffer()
	{
		byte[] Tmp = new byte[0];
		boolean result = false;
		result = false;
		if (SBUtils.compareContent(FExtType, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_HOME_DIRECTORY)))
		{
			try 
			{
				// Reads the length-prefixed string that starts at offset 0.
				Tmp = SBSSHUtils.readBuffer(FExtData, 0, FExtData != null ? FExtData.length : 0);
				// The decoding follows FUseUTF8 and the converter inherited from the base class.
				FUsername = SBSSHCommon.sshDecodeString(Tmp, FUseUTF8, FRemoteEncodingToLocal);
				byte[][] tmpData = { Tmp };
				SBUtils.releaseArray(tmpData);
				Tmp = tmpData[0];
				result = true;
			} 
			
			catch (Exception E)
			{
				// If reading or decoding fails and the handler does not rethrow, the result stays
				// false and FUsername keeps its previous value.
				if (SBUtils.defaultExceptionHandler(E))
			 		throw E;
			
			}
		}
		
		return result;
	}

	public  void saveToBuffer()
	{
		byte[] Tmp = new byte[0];
		FExtType = TByteArrayConst.assign(SBSftpCommon.SSH_EXT_HOME_DIRECTORY);
		// The encoding mirrors the decoding, so a value that is saved and then loaded with the
		// same settings gives back the same username.
		Tmp = SBSSHCommon.sshEncodeString(FUsername, FUseUTF8, FRemoteEncodingFromLocal);
		FExtData = SBSSHUtils.writeString(Tmp, false);
		byte[][] tmpData = { Tmp };
		SBUtils.releaseArray(tmpData);
		Tmp = tmpData[0];
	}

	public String getUsername()
	{
		String result = "";
		result = FUsername;
		return result;
	}

	public void      setUsername(String username)
	{
		FUsername = username;
	}

}  /*class*/
