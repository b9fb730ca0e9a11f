/*
 * Carries the single boolean flag of the filename-translation-control extension. loadFromBuffer
 * needs a matching type and at least one data byte, and saveToBuffer writes the type and the
 * encoded flag.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.SSHCommon.SBSSHUtils;

public class TElSftpFilenameTranslationExtension extends TSBSftpExtendedAttribute 
{
	boolean FDoTranslate;

	public TElSftpFilenameTranslationExtension()
	{
		super();
		
		
	}

	public  void assign(TSBSftpExtendedAttribute Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElSftpFilenameTranslationExtension))
		{
			throw new EElSFTPError("Invalid parameter");
		}
		// The base fields are copied before the class check, so a rejected source has already
		// changed them.
		FDoTranslate = ((TElSftpFilenameTranslationExtension)(Source)).FDoTranslate;
	}

	public  boolean loadFromBuffer()
	{
		boolean result = false;
		result = false;
		if (SBUtils.compareContent(FExtType, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_FILENAME_TRANSLATION_CONTROL)))
		{
			// When the type matches but the data is empty, FDoTranslate is left unchanged and the
			// method returns false.
			if ((FExtData != null ? FExtData.length : 0) > 0)
			{
				FDoTranslate = SBSSHUtils.readBoolean(FExtData, 0, FExtData != null ? FExtData.length : 0);
				result = true;
			}
			
		}
		
		return result;
	}

	public  void saveToBuffer()
	{
		FExtType = TByteArrayConst.assign(SBSftpCommon.SSH_EXT_FILENAME_TRANSLATION_CONTROL);
		FExtData = SBSSHUtils.writeBoolean(FDoTranslate);
	}

	public boolean getDoTranslate()
	{
		boolean result = false;
		result = FDoTranslate;
		return result;
	}

	public void      setDoTranslate(boolean doTranslate)
	{
		FDoTranslate = doTranslate;
	}

}  /*class*/
