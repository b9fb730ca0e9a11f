package ObnoRix.PKI;

import java.util.Date;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElTSPInfo;

/**
 * The TSTInfo fields (RFC 3161) a time-stamping server puts into the tokens it issues: the server
 * sets the serial number, time, accuracy and TSA name; the nonce comes from the request.
 */
public class TElServerTSPInfo extends TElTSPInfo
{
	public TElServerTSPInfo()
	{
		super();
	}

	public void setNonce(byte[] Value)
	{
		FNonce = SBUtils.cloneArray(Value);
	}

	/** The serial number as the content of its INTEGER. */
	public void setSerialNumber(byte[] Value)
	{
		FSerialNumber = SBUtils.cloneArray(Value);
	}

	public void setTime(Date Value)
	{
		FTime = Value;
	}

	/** Sets the accuracy and marks it to be written. */
	public void setAccuracy(int Sec, int Milli, int Micro)
	{
		FAccuracySec = Sec;
		FAccuracyMilli = Milli;
		FAccuracyMicro = Micro;
		FAccuracySet = true;
	}

	/** Whether the TSA name (getTSAName) is written into the tokens. */
	public void setTSANameSet(boolean Value)
	{
		FTSANameSet = Value;
	}
}
