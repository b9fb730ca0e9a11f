/*
 * Holds a set of protocol version numbers as a bit mask and converts it to and from a
 * comma-separated text list stored as the extension's data. Version n maps to bit value 1 << n, so
 * versions 1 to 6 use the values 2 to 64. loadFromBuffer fills the mask from FExtData, and
 * saveToBuffer rebuilds FExtType and FExtData from the mask.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;

public class TElSftpVersionsExtension extends TSBSftpExtendedAttribute
{
	/**
	 * Bit mask of versions. For example, versions 3 and 6 give 8 | 64 = 72.
	 */
	short FVersions;
	String FVersionsStr;
	/**
	 * The base part is copied before the type check, so a source of the wrong type is partly
	 * copied and then raises EElSFTPError.
	 */
	@Override public void assign(TSBSftpExtendedAttribute Source)
	{
		super.assign(Source);
		if(!(Source instanceof TElSftpVersionsExtension))
			throw(new EElSFTPError("Invalid parameter"));
		FVersions = ((TElSftpVersionsExtension)Source).FVersions;
		FVersionsStr = ((TElSftpVersionsExtension)Source).FVersionsStr;
	}
	@Override public boolean loadFromBuffer()
	{
		String[] VerStrArr = new String[0];
		boolean result = false;
		int idx = 0;
		result = false;
		// The result is false only when the extension type differs. Unknown or empty tokens are
		// skipped, so the result is still true even if no bit gets set.
		if(SBUtils.compareContent(FExtType, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_VERSIONS)))
		{
			FVersionsStr = SBUtils.stringOfBytes(FExtData);
			FVersions = 0;
			// Splits on commas. For example, "3,6" sets 8 and 64, giving 72.
			VerStrArr = SBStrUtils.stringSplit(FVersionsStr, (char)44);
			for(idx = 0; idx <= (VerStrArr == null ? 0 : VerStrArr.length) - 1; idx++)
			{
				if(!String.valueOf(VerStrArr[idx]).equals("1"))
				{
					if(!String.valueOf(VerStrArr[idx]).equals("2"))
					{
						if(!String.valueOf(VerStrArr[idx]).equals("3"))
						{
							if(!String.valueOf(VerStrArr[idx]).equals("4"))
							{
								if(!String.valueOf(VerStrArr[idx]).equals("5"))
								{
									if(String.valueOf(VerStrArr[idx]).equals("6"))
										FVersions |= 64;
								}
								else
									FVersions |= 32;
							}
							else
								FVersions |= 16;
						}
						else
							FVersions |= 8;
					}
					else
						FVersions |= 4;
				}
				else
					FVersions |= 2;
			}
			result = true;
		}
		return(result);
	}
	@Override public void saveToBuffer()
	{
		// Versions are written in ascending order whatever order they were read in. Bit value 1
		// and bits above 64 are never written.
		FExtType = TByteArrayConst.assign(SBSftpCommon.SSH_EXT_VERSIONS);
		FVersionsStr = "";
		if((short)(FVersions & 2) != 0)
			FVersionsStr += "1,";
		if((short)(FVersions & 4) != 0)
			FVersionsStr += "2,";
		if((short)(FVersions & 8) != 0)
			FVersionsStr += "3,";
		if((short)(FVersions & 16) != 0)
			FVersionsStr += "4,";
		if((short)(FVersions & 32) != 0)
			FVersionsStr += "5,";
		if((short)(FVersions & 64) != 0)
			FVersionsStr += "6,";
		// drop the trailing comma
		if((FVersionsStr == null ? 0 : FVersionsStr.length()) > 0)
			FVersionsStr = SBStrUtils.stringSubstring(FVersionsStr, 1, (FVersionsStr == null ? 0 : FVersionsStr.length()) - 1);
		FExtData = SBUtils.bytesOfString(FVersionsStr);
	}
	public short getVersions()
	{
		short result = 0;
		result = FVersions;
		return result;
	}
	public void setVersions(short __fpc_newval__)
	{
		FVersions = __fpc_newval__;
	}
	public String getVersionsStr()
	{
		String result = "";
		result = FVersionsStr;
		return result;
	}
	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
