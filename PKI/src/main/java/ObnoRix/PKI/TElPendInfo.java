package ObnoRix.PKI;

import java.util.Date;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * The PendInfo of a CMC status (RFC 5272): the token to quote when asking again, and the time
 * the answer is expected.
 */
public class TElPendInfo extends TObject
{
	protected byte[] FPendToken = SBUtils.emptyArray();
	protected Date FPendTime = SBUtils.dateTimeFromOADate(0);

	public final byte[] getPendToken()
	{
		return FPendToken;
	}

	public final Date getPendTime()
	{
		return FPendTime;
	}
}
