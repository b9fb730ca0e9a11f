/*
 * Exposes the FTP settings of a TElSimpleFTPSClient as get/set pairs that forward straight to the
 * client held in FClient, keeping no value of its own. Reads such as getLastReply and the
 * getExt...Supported flags return whatever the client currently reports, and those flags have no
 * setter here. Every method dereferences FClient, so the client must be supplied through the
 * one-argument constructor before any accessor or assign is called. assign pulls settings from
 * another instance's client into this one's.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TSBBaseObject;
import ObnoRix.FTPSClient.TElSimpleFTPSClient;

public class TElAS3FTPOptions extends TSBBaseObject
{
	/**
	 * Shared with the caller rather than owned: the one-argument constructor stores it and the
	 * no-argument constructor leaves it null.
	 */
	TElSimpleFTPSClient FClient;



	public final String getAccountInfo()
	{
		String result = "";
		result = FClient.getAccountInfo();
		return result;
	}

	public final boolean getAdjustPasvAddress()
	{
		boolean result = false;
		result = FClient.getAdjustPasvAddress();
		return result;
	}

	public final short getAuthCmd()
	{
		short result = (short)0;
		result = FClient.getAuthCmd();
		return result;
	}

	public final boolean getExtMDTMSupported()
	{
		boolean result = false;
		result = FClient.getExtMDTMSupported();
		return result;
	}

	public final boolean getExtMLSTSupported()
	{
		boolean result = false;
		result = FClient.getExtMLSTSupported();
		return result;
	}

	public final boolean getExtRESTSupported()
	{
		boolean result = false;
		result = FClient.getExtRESTSupported();
		return result;
	}

	public final boolean getExtSIZESupported()
	{
		boolean result = false;
		result = FClient.getExtSIZESupported();
		return result;
	}

	public final boolean getExtXCRCSupported()
	{
		boolean result = false;
		result = FClient.getExtXCRCSupported();
		return result;
	}

	public final boolean getExtXMD5Supported()
	{
		boolean result = false;
		result = FClient.getExtXMD5Supported();
		return result;
	}

	public final boolean getExtXSHA1Supported()
	{
		boolean result = false;
		result = FClient.getExtXSHA1Supported();
		return result;
	}

	public final String getLastReply()
	{
		String result = "";
		result = FClient.getLastReceivedReply();
		return result;
	}

	public final boolean getModeZ()
	{
		boolean result = false;
		result = FClient.getModeZ();
		return result;
	}

	public final byte getModeZLevel()
	{
		short result = (short)0;
		// Because (byte)255 is -1, the mask is all ones and keeps every bit, so a level of 9 comes
		// back as 9 and a stored -1 comes back as -1.
		result = (short)((int)FClient.getModeZLevel() & (int)(short)(int)(byte)255);
		return (byte)result;
	}

	public final boolean getModeZSupported()
	{
		boolean result = false;
		result = FClient.getModeZSupported();
		return result;
	}

	public final int getOptions()
	{
		int result = 0;
		result = FClient.getOptions();
		return result;
	}

	public final boolean getPassiveMode()
	{
		boolean result = false;
		result = FClient.getPassiveMode();
		return result;
	}

	public final String getPassword()
	{
		String result = "";
		result = FClient.getPassword();
		return result;
	}

	public final String getRemoteCharset()
	{
		String result = "";
		result = FClient.getRemoteCharset();
		return result;
	}

	public final short getTransferType()
	{
		short result = (short)0;
		result = FClient.getTransferType();
		return result;
	}

	public final boolean getUseFEATCmd()
	{
		boolean result = false;
		result = FClient.getUseFEATCmd();
		return result;
	}

	public final String getUserName()
	{
		String result = "";
		result = FClient.getUsername();
		return result;
	}

	public final boolean getUseSIZECmd()
	{
		boolean result = false;
		result = FClient.getUseSIZECmd();
		return result;
	}

	public final void setAccountInfo(String Value)
	{
		FClient.setAccountInfo(Value);
	}

	public final void setAdjustPasvAddress(boolean Value)
	{
		FClient.setAdjustPasvAddress(Value);
	}

	public final void setAuthCmd(short Value)
	{
		FClient.setAuthCmd(Value);
	}

	public final void setModeZ(boolean Value)
	{
		FClient.setModeZ(Value);
	}

	public final void setModeZLevel(byte b)
	{
		// The first mask with -1 keeps b's sign-extended bits, then & 255 folds them into 0..255
		// before the byte cast restores them; for example, b = -1 becomes 255 and then -1 again,
		// so the client receives b unchanged.
		short Value = (short)((int)(short)(int)((int)(short)(int)(byte)b & (int)(short)(byte)255) & 255);
		FClient.setModeZLevel((byte)Value);
	}

	public final void setOptions(int Value)
	{
		FClient.setOptions(Value);
	}

	public final void setPassiveMode(boolean Value)
	{
		FClient.setPassiveMode(Value);
	}

	public final void setPassword(String Value)
	{
		FClient.setPassword(Value);
	}

	public final void setRemoteCharset(String Value)
	{
		FClient.setRemoteCharset(Value);
	}

	public final void setTransferType(short Value)
	{
		FClient.setTransferType(Value);
	}

	public final void setUseFEATCmd(boolean Value)
	{
		FClient.setUseFEATCmd(Value);
	}

	public final void setUserName(String Value)
	{
		FClient.setUsername(Value);
	}

	public final void setUseSIZECmd(boolean Value)
	{
		FClient.setUseSIZECmd(Value);
	}


	/**
	 * Stores the given client itself, so changes made here and changes made directly on the client
	 * are visible through both.
	 */
	public TElAS3FTPOptions(TElSimpleFTPSClient AClient)
	{

		FClient = AClient;
	}

	public final void assign(TElAS3FTPOptions Source)
	{

		// Only ten settings are copied, read directly from Source's client, which must therefore
		// be set; password, passive mode and remote charset keep this client's existing values.
		FClient.setAccountInfo(Source.FClient.getAccountInfo());
		FClient.setAdjustPasvAddress(Source.FClient.getAdjustPasvAddress());
		FClient.setAuthCmd(Source.FClient.getAuthCmd());
		FClient.setModeZ(Source.FClient.getModeZ());
		// The same masking and casts as setModeZLevel, so the source level arrives unchanged.
		FClient.setModeZLevel((byte)((int)(short)(int)((int)(short)(int)(byte)Source.FClient.getModeZLevel() & (int)(short)(byte)255) & 255));
		FClient.setOptions(Source.FClient.getOptions());
		FClient.setTransferType(Source.FClient.getTransferType());
		FClient.setUseFEATCmd(Source.FClient.getUseFEATCmd());
		FClient.setUsername(Source.FClient.getUsername());
		FClient.setUseSIZECmd(Source.FClient.getUseSIZECmd());
	}

	/**
	 * Leaves FClient null, so assign or any accessor called on this instance dereferences a null
	 * client.
	 */
	public TElAS3FTPOptions()
	{
	}
	

}
