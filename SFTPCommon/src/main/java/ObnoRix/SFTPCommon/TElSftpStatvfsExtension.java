/*
 * Carries one path string as an extended attribute and converts it to and from the attribute's
 * type and data bytes. saveToBuffer stamps the SSH_EXT_STATVFS type and encodes FPath, and
 * loadFromBuffer accepts only that type and decodes FPath back. Both directions use the FUseUTF8
 * flag and the matching remote-encoding converter.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.SSHCommon.SBSSHCommon;
import ObnoRix.SSHCommon.SBSSHUtils;

public class TElSftpStatvfsExtension extends TSBSftpExtendedAttribute {
	
	String FPath;
	
	public void Destroy() {

		{
			String[] StringTypeDef = new String[0];
			StringTypeDef = new String[1];
			StringTypeDef[0] = FPath;
			SBUtils.releaseString(StringTypeDef);
			FPath = StringTypeDef[0];
		}
		super.Destroy();
	}

	public void assign(TSBSftpExtendedAttribute Source) {

		super.assign(Source);
		if(  !((Source instanceof TElSftpStatvfsExtension) )   ) {
			throw new  EElSFTPError("Invalid parameter");
		}

		FPath = ((TElSftpStatvfsExtension)Source).FPath;

	}

	public boolean loadFromBuffer() {

		boolean result = false;
		byte[] Tmp = new byte[0];
		int Index = 0, Size = 0;

		result = false;

		// Any other extension type returns false and leaves FPath unchanged.
		if(  !(SBUtils.compareContent(this.FExtType, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_STATVFS)))   ) {
			return result;
		}

		Index = 0;
		Size = (this.FExtData != null?this.FExtData.length:0);
		try {
			{
				// The string is read from offset 0 of FExtData. A decoding failure goes to
				// SBUtils.defaultExceptionHandler, and if that does not rethrow, false is
				// returned.
				Tmp = SBSSHUtils.readBuffer(this.FExtData, Index, Size);
				FPath = SBSSHCommon.sshDecodeString(Tmp, this.FUseUTF8, this.FRemoteEncodingToLocal);
				byte[][] ByteArrayTypeDef = new byte[0][];
				ByteArrayTypeDef = new byte[1][];
				ByteArrayTypeDef[0] = Tmp;
				SBUtils.releaseArray(ByteArrayTypeDef);
				Tmp = ByteArrayTypeDef[0];
			}
			result = true;
		}
		catch(  Exception E  ) {
			if (   SBUtils.defaultExceptionHandler(E)  )
			 throw E;
		}
		return result;
	}

	public void saveToBuffer() {

		this.FExtType = TByteArrayConst.assign(SBSftpCommon.SSH_EXT_STATVFS);
		this.FExtData = SBSSHUtils.writeString(SBSSHCommon.sshEncodeString(FPath, this.FUseUTF8, this.FRemoteEncodingFromLocal), false);
	}

	public String getPath() {

		String result;

		result = FPath;
		return result;
	}

	public void setPath(String Value) {

		FPath = Value;
	}
}
