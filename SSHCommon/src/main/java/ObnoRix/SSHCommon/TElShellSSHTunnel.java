/*
 * Shell tunnel that adds an environment list, a request-terminal flag and an optional terminal
 * description. While terminal info is attached, the tunnel subscribes to its change notifications
 * and sends each new size to all of its connections. Destroy detaches the info before freeing the
 * environment.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.TObject;

public class TElShellSSHTunnel extends TElCustomSSHTunnel
{
	TElTerminalInfo FTerminalInfo = null;
	TElStringList FEnvironment = new TElStringList();
    boolean FRequestTerminal = true;
	
	/**
	 * Acts only when the tunnel sits in a list with an SSH object and has terminal info. Each
	 * connection's own parent sends the resize on that connection's remote channel.
	 */
	final protected void terminalChange(TObject Sender)
	{
		int i = 0;
		if ((super.FTunnelList != null) && (super.FTunnelList.getSSHClass() != null) && (FTerminalInfo != null))
			for (i = 0; i <= ((TElCustomSSHTunnel)this).getConnectionCount() - 1; i++)
				((TElCustomSSHTunnel)this).getConnectionsIntPrp(i).FParent.sendTerminalResize(((TElCustomSSHTunnel)this).getConnectionsIntPrp(i).FRemoteChannel,
				  FTerminalInfo.getCols(), FTerminalInfo.getRows(), FTerminalInfo.getWidth(), FTerminalInfo.getHeight());
	}
	
	
	public final TElTerminalInfo getTerminalInfo()
	{
		TElTerminalInfo result = null;
		result = FTerminalInfo;

		return result;
	}

	/**
	 * Assigning the same object does nothing. Otherwise the old info is unsubscribed before the
	 * new one is stored and subscribed.
	 */
	public final void setTerminalInfo(TElTerminalInfo Info)
	{
		if (FTerminalInfo != Info)
		{
			if (FTerminalInfo != null)
				FTerminalInfo.removeChangeNotification(new TSBTerminalChangeNotificationEvent(this, "terminalChange", new Class[]{TObject.class}));
			FTerminalInfo = Info;
			if (FTerminalInfo != null)
				FTerminalInfo.addChangeNotification(new TSBTerminalChangeNotificationEvent(this, "terminalChange", new Class[]{TObject.class}));
		}
	}
	
	public void Destroy()
	{
		setTerminalInfo(null);
		Object[] environmentRef = new Object[1];
		environmentRef[0] = FEnvironment;
		SBUtils.freeAndNil(environmentRef);
		FEnvironment = (TElStringList)environmentRef[0];
		super.Destroy();
	}
	
	
	public TElStringList getEnvironment()
	{
		TElStringList result = null;
		result = FEnvironment;

		return result;
	}
	
	
	public boolean getRequestTerminal()
    {
		boolean result = false;
		result = FRequestTerminal;

		return result;
	}

	public void setRequestTerminal(boolean value)
    {
		FRequestTerminal = value;
	}
}
