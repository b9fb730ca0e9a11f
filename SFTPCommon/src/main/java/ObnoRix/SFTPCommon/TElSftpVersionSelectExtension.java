/*
 * Stores one selected protocol version as a single bit (version n is 1 << n) and sends it as a
 * length-prefixed text of one digit. getVersionInt and setVersionInt convert between the bit and
 * the version number. saveToBuffer writes the bit as text, and loadFromBuffer turns the text back
 * into the bit.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.SSHCommon.SBSSHUtils;

public class TElSftpVersionSelectExtension extends TSBSftpExtendedAttribute
{
	short FVersion;
	String FVersionStr;
	/**
	 * Only the bit values 2 to 64 map to a number. Anything else, including 1 or a mask with
	 * several bits, gives 0.
	 */
	public final int getVersionInt()
	{		int result = 0;
		result = 0;
		switch(FVersion)
		{
			case 2 :
				result = 1;
				break;
			case 4 :
				result = 2;
				break;
			case 8 :
				result = 3;
				break;
			case 16 :
				result = 4;
				break;
			case 32 :
				result = 5;
				break;
			case 64 :
				result = 6;
				break;
		}
		return(result);
	}
	/**
	 * 0 maps to bit value 1, which getVersionInt reads back as 0. Values outside 0 to 6 leave
	 * FVersion unchanged. For example, 3 gives 8, and 8 gives 3 again.
	 */
	public final void setVersionInt(int Value)
	{
		switch(Value)
		{
			case 0 :
				FVersion = 1;
				break;
			case 1 :
				FVersion = 2;
				break;
			case 2 :
				FVersion = 4;
				break;
			case 3 :
				FVersion = 8;
				break;
			case 4 :
				FVersion = 16;
				break;
			case 5 :
				FVersion = 32;
				break;
			case 6 :
				FVersion = 64;
				break;
		}
	}
	@Override public void assign(TSBSftpExtendedAttribute Source)
	{
		super.assign(Source);
		if(!(Source instanceof TElSftpVersionSelectExtension))
			throw(new EElSFTPError("Invalid parameter"));
		FVersion = ((TElSftpVersionSelectExtension)Source).FVersion;
		FVersionStr = ((TElSftpVersionSelectExtension)Source).FVersionStr;
	}
	@Override public boolean loadFromBuffer()
	{
		boolean result = false;
		result = false;
		if(SBUtils.compareContent(FExtType, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_VERSION_SELECT)))
		{
			// FVersionStr is replaced even when the text is rejected. On rejection the method
			// returns false and FVersion is left as it was.
			FVersionStr = SBSSHUtils.readString(FExtData, 0, FExtData == null ? 0 : FExtData.length);
			if(!String.valueOf(FVersionStr).equals("1"))
			{
				if(!String.valueOf(FVersionStr).equals("2"))
				{
					if(!String.valueOf(FVersionStr).equals("3"))
					{
						if(!String.valueOf(FVersionStr).equals("4"))
						{
							if(!String.valueOf(FVersionStr).equals("5"))
							{
								if(!String.valueOf(FVersionStr).equals("6"))
									return(result);
								else
									FVersion = 64;
							}
							else
								FVersion = 32;
						}
						else
							FVersion = 16;
					}
					else
						FVersion = 8;
				}
				else
					FVersion = 4;
			}
			else
				FVersion = 2;
			result = true;
		}
		return(result);
	}
	@Override public void saveToBuffer()
	{
		byte[] Tmp = new byte[0];
		FExtType = TByteArrayConst.assign(SBSftpCommon.SSH_EXT_VERSION_SELECT);
		// If FVersion is not one of the six bits, FVersionStr is left unchanged, so a value set
		// through setVersionStr is what gets written.
		switch(FVersion)
		{
			case 2 :
				FVersionStr = "1";
				break;
			case 4 :
				FVersionStr = "2";
				break;
			case 8 :
				FVersionStr = "3";
				break;
			case 16 :
				FVersionStr = "4";
				break;
			case 32 :
				FVersionStr = "5";
				break;
			case 64 :
				FVersionStr = "6";
				break;
		}
		Tmp = SBUtils.bytesOfString(FVersionStr);
		FExtData = SBSSHUtils.writeString(Tmp, false);
		byte[][] TmpRef = new byte[][] { Tmp };
		SBUtils.releaseArray(TmpRef);
		Tmp = TmpRef[0];
	}
	public short getVersion()
	{
		short result = 0;
		result = FVersion;
		return result;
	}
	public void setVersion(short Value)
	{
		FVersion = Value;
	}
	public String getVersionStr()
	{
		String result = "";
		result = FVersionStr;
		return result;
	}
	/**
	 * Does not change FVersion. saveToBuffer overwrites this text whenever FVersion is a
	 * recognised bit.
	 */
	public void setVersionStr(String Value)
	{
		FVersionStr = Value;
	}
}
