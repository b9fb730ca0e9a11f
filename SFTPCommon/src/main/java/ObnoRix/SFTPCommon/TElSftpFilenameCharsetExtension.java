/*
 * Maps the filename-charset extended attribute to a charset string. loadFromBuffer accepts the
 * data only when the stored type equals that extension's name, and saveToBuffer sets both the type
 * and the data from FCharset.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;

public class TElSftpFilenameCharsetExtension extends TSBSftpExtendedAttribute 
{
	
	String FCharset;

	public TElSftpFilenameCharsetExtension(){}
	
	public  void assign(TSBSftpExtendedAttribute Source)
	{
		super.assign(Source);
		// The base fields are already copied by the time a source of the wrong class throws here.
		if (!(Source instanceof TElSftpFilenameCharsetExtension))
		{
			throw new EElSFTPError("Invalid parameter");
		}
		
		FCharset = ((TElSftpFilenameCharsetExtension)(Source)).FCharset;
	}

	public  boolean loadFromBuffer()
	{
		boolean result = false;
		result = false;
		if (SBUtils.compareContent(FExtType, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_FILENAME_CHARSET)))
		{
			// The whole data block becomes the charset name, with no length prefix.
			FCharset = SBUtils.stringOfBytes(FExtData);
			result = true;
		}
		
		return result;
	}

	public  void saveToBuffer()
	{
		FExtType = TByteArrayConst.assign(SBSftpCommon.SSH_EXT_FILENAME_CHARSET);
		FExtData = SBUtils.bytesOfString(FCharset);
	}

	public String getCharset()
	{
		String result = "";
		result = FCharset;
		return result;
	}

	public void      setCharset(String charset)
	{
		FCharset = charset;
	}

}  /*class*/
