package ObnoRix.SSHCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.TObject;

/**
 * Tunnel that runs commands on the remote side, one session for each entry of Commands in turn;
 * ActiveCommand is the index of the command whose session the SSH class opens next. As with a
 * shell tunnel, a terminal can be requested and its size changes are sent to every open
 * connection of the tunnel.
 */
public class TElCommandSSHTunnel extends TElCustomSSHTunnel
{
	TElStringList FCommands = new TElStringList();
	TElStringList FEnvironment = new TElStringList();
	TElTerminalInfo FTerminalInfo = null;
	boolean FRequestTerminal = true;
	int FActiveCommand = 0;

	/**
	 * Sends a resize for each connection, on that connection's parent and remote channel, once the
	 * tunnel is in a list that has an SSH class and terminal info is set.
	 */
	final protected void terminalChange(TObject Sender)
	{
		if ((FTunnelList != null) && (FTunnelList.getSSHClass() != null) && (FTerminalInfo != null))
			for (int i = 0; i <= getConnectionCount() - 1; i++)
				getConnectionsIntPrp(i).FParent.sendTerminalResize(getConnectionsIntPrp(i).FRemoteChannel,
					FTerminalInfo.getCols(), FTerminalInfo.getRows(), FTerminalInfo.getWidth(), FTerminalInfo.getHeight());
	}

	/**
	 * Makes Value the only command.
	 */
	public final void setCommand(String Value)
	{
		FCommands.clear();
		FCommands.add(Value);
	}

	public final TElStringList getCommands()
	{
		return FCommands;
	}

	public final int getActiveCommand()
	{
		return FActiveCommand;
	}

	/**
	 * Set by the SSH client when the session of the active command ends and the next one is
	 * opened.
	 */
	public final void setActiveCommand(int Value)
	{
		FActiveCommand = Value;
	}

	public final TElTerminalInfo getTerminalInfo()
	{
		return FTerminalInfo;
	}

	/**
	 * Unsubscribes from the previous terminal info, then subscribes to the new one.
	 */
	public final void setTerminalInfo(TElTerminalInfo Info)
	{
		if (FTerminalInfo == Info)
			return;
		if (FTerminalInfo != null)
			FTerminalInfo.removeChangeNotification(new TSBTerminalChangeNotificationEvent(this, "terminalChange", new Class[]{TObject.class}));
		FTerminalInfo = Info;
		if (FTerminalInfo != null)
			FTerminalInfo.addChangeNotification(new TSBTerminalChangeNotificationEvent(this, "terminalChange", new Class[]{TObject.class}));
	}

	public TElStringList getEnvironment()
	{
		return FEnvironment;
	}

	public boolean getRequestTerminal()
	{
		return FRequestTerminal;
	}

	public void setRequestTerminal(boolean Value)
	{
		FRequestTerminal = Value;
	}

	public void Destroy()
	{
		setTerminalInfo(null);
		Object[] os = new Object[] { FCommands };
		SBUtils.freeAndNil(os);
		FCommands = (TElStringList) os[0];
		os[0] = FEnvironment;
		SBUtils.freeAndNil(os);
		FEnvironment = (TElStringList) os[0];
		super.Destroy();
	}
}
