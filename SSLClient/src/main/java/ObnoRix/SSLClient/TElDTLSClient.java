/*
 * Turns the inherited SSL client into a DTLS client. Both constructors run the base constructor,
 * set FUseDTLS and FVersions, and then call disableNonDTLSCipherSuites, in that order.
 * retransmissionTimerNeeded returns true in every case. The datagram, data-size, split and timer
 * property overrides pass straight through to the base class without changing values.
 */
package ObnoRix.SSLClient;

import org.freepascal.rtl.TObject;

public class TElDTLSClient
extends TElSSLClient
{
	
	
	protected boolean retransmissionTimerNeeded()
	{
		boolean Result = false;
		Result = true;
		return Result;
	}
	
	public TElDTLSClient(TObject Owner)
	{
		super(Owner);
		FUseDTLS = true;
		// Both constructors repeat the same three steps, so a change to one should be mirrored in
		// the other.
		FVersions = 28;
		this.disableNonDTLSCipherSuites();
	}
	
	public TElDTLSClient()
	{
		super();
		FUseDTLS = true;
		FVersions = 28;
		this.disableNonDTLSCipherSuites();
	}
	
	@Override
	public void Destroy()
	{
		super.Destroy();
	}
	
	@Override
	public int getDatagramSize()
	{
		int Result = 0;
		Result = super.getDatagramSize();
		return Result;
	}
	
	@Override
	public void setDatagramSize(int Value)
	{
		super.setDatagramSize(Value);
	}
	
	@Override
	public int getMaxDataSize()
	{
		int Result = 0;
		Result = super.getMaxDataSize();
		return Result;
	}
	
	@Override
	public boolean getSplitLongData()
	{
		boolean Result = false;
		Result = super.getSplitLongData();
		return Result;
	}
	
	@Override
	public void setSplitLongData(boolean Value)
	{
		super.setSplitLongData(Value);
	}
	
	@Override
	public boolean getUseRetransmissionTimer()
	{
		boolean Result = false;
		Result = super.getUseRetransmissionTimer();
		return Result;
	}
	
	@Override
	public void setUseRetransmissionTimer(boolean Value)
	{
		super.setUseRetransmissionTimer(Value);
	}
	
	@Override
	public int getTimerValue()
	{
		int Result = 0;
		Result = super.getTimerValue();
		return Result;
	}
	
	@Override
	public void setTimerValue(int Value)
	{
		super.setTimerValue(Value);
	}
	
	@Override
	public boolean getAutoAdjustTimerValue()
	{
		boolean Result = false;
		Result = super.getAutoAdjustTimerValue();
		return Result;
	}
	
	@Override
	public void setAutoAdjustTimerValue(boolean Value)
	{
		super.setAutoAdjustTimerValue(Value);
	}
}
