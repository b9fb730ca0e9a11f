/*
 * Holds the newline byte sequence of the newline extension. loadFromBuffer recognises two type
 * names, a standard one and a variant, and clears the value for any other type. saveToBuffer
 * always writes the standard form.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.SSHCommon.SBSSHUtils;

public class TElSftpNewlineExtension extends TSBSftpExtendedAttribute 
{
	
	byte[] FNewline;

	public TElSftpNewlineExtension()
	{
		super();
		
		
	}

	public  void assign(TSBSftpExtendedAttribute Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElSftpNewlineExtension))
		{
			throw new EElSFTPError("Invalid parameter");
		}
		
		// Only the reference is copied, so source and target share one array.
		FNewline = ((TElSftpNewlineExtension)(Source)).FNewline;
	}

	public  boolean loadFromBuffer()
	{
		boolean result = false;
		if (SBUtils.compareContent(FExtType, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_NEWLINE)))
		{
			// In the standard form the data is the newline bytes exactly as sent.
			FNewline = FExtData;
			result = true;
		}
		else
		{
			// For example, the data 0D 0A is kept as it is, while data that begins with 00, such
			// as 00 00 00 02 0D 0A, is parsed as a length-prefixed buffer.
			if (SBUtils.compareContent(FExtType, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_NEWLINE_VANDYKE)))
			{
				// raw newline bytes, unless the data starts with a zero byte of an encoded length
				if ((FExtData != null ? FExtData.length : 0) <= 0 || (FExtData[0] & 0xff) != 0)
				{
					FNewline = FExtData;
				}
				else
				{
					FNewline = SBSSHUtils.readBuffer(FExtData, 0, FExtData != null ? FExtData.length : 0);
				}
				
				result = true;
			}
			else
			{
				// An unrecognised type leaves an empty newline rather than the previous value.
				FNewline = SBUtils.emptyArray();
				result = false;
			}
			
		}
		
		return result;
	}

	public  void saveToBuffer()
	{
		// A value loaded from the variant type is written back under the standard name, without
		// any length prefix.
		FExtType = TByteArrayConst.assign(SBSftpCommon.SSH_EXT_NEWLINE);
		FExtData = FNewline;
	}

	public byte[] getNewline()
	{
		byte[] result = new byte[0];
		result = FNewline;
		return result;
	}

	public void      setNewline(byte[] newline)
	{
		FNewline = newline;
	}

}  /*class*/
