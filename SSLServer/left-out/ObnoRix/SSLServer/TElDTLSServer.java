/*
 * DTLS variant of the SSL server. The constructor turns on DTLS mode, sets the version mask to 28
 * and disables non-DTLS cipher suites, so it has to run before any handshake. generateCookie
 * supplies the cookie bytes and retransmissionTimerNeeded always answers true. The datagram, timer
 * and client-verification properties pass straight through to the superclass, which keeps their
 * state.
 */
package ObnoRix.SSLServer;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public class TElDTLSServer extends TElSSLServer
{
	static
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * Returns an empty array when the option bit with value 2 is set. Otherwise it returns 32
	 * fresh random bytes, so each call gives a different cookie.
	 */
	protected byte []
	generateCookie()
	{
		byte [] Result = {};

		if ((short)(getOptions() & 2) != 0)
			Result = SBUtils.emptyArray();
		else
		{
			byte[][] result = new byte[][] {null};
			system.fpc_initialize_array_dynarr(result, 0);
			result[0] = Result;
			SBUtils.setLength(result, 32);
			Result = result[0];

			// Fills the whole buffer, from offset 0 to its length. If the array is null, the
			// length passed is 0.
			SBRandom.sbRndGenerate(Result, 0, Result != null ? Result.length : 0);
		}

		return Result;
	}

	protected void
	dtlsIncHandshakeMessageSeq()
	{
		super.dtlsIncHandshakeMessageSeq();
	}

	public static void
	fpc_init_typed_consts_helper()
	{
	}

	/**
	 * Always returns true, because the false value is replaced before the return.
	 */
	protected boolean
	retransmissionTimerNeeded()
	{
		boolean result;

		result = false;
		result = true;
		return result;
	}

	public TElDTLSServer()
	{
		FUseDTLS = true;
		FVersions = 28;
		// Must follow the DTLS flag and version settings so the cipher suite list matches DTLS.
		disableNonDTLSCipherSuites();
	}

	/**
	 * This getter and the accessors after it only delegate to the superclass.
	 */
	public int
	getDatagramSize()
	{
		int result;

		result = 0;
		result = super.getDatagramSize();
		return result;
	}

	public void
	setDatagramSize(int Value)
	{
		super.setDatagramSize(Value);
	}

	public int
	getMaxDataSize()
	{
		int result;

		result = 0;
		result = super.getMaxDataSize();
		return result;
	}

	public boolean
	getSplitLongData()
	{
		boolean result;

		result = false;
		result = super.getSplitLongData();
		return result;
	}

	public void
	setSplitLongData(boolean Value)
	{
		super.setSplitLongData(Value);
	}

	public boolean
	getUseRetransmissionTimer()
	{
		boolean result;

		result = false;
		result = super.getUseRetransmissionTimer();
		return result;
	}

	public void
	setUseRetransmissionTimer(boolean Value)
	{
		super.setUseRetransmissionTimer(Value);
	}

	public int
	getTimerValue()
	{
		int result;

		result = 0;
		result = super.getTimerValue();
		return result;
	}

	public void
	setTimerValue(int Value)
	{
		super.setTimerValue(Value);
	}

	public boolean
	getAutoAdjustTimerValue()
	{
		boolean result;

		result = false;
		result = super.getAutoAdjustTimerValue();
		return result;
	}

	public void
	setAutoAdjustTimerValue(boolean Value)
	{
		super.setAutoAdjustTimerValue(Value);
	}

	public boolean
	getUseClientVerification()
	{
		boolean result;

		result = false;
		result = super.getUseClientVerification();
		return result;
	}

	public void
	setUseClientVerification(boolean Value)
	{
		super.setUseClientVerification(Value);
	}

}
