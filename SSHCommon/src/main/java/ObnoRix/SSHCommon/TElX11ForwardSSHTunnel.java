/*
 * Holds the settings of an X11 forwarding tunnel: screen number, authentication protocol and
 * cookie bytes, an environment list, whether a terminal is requested (true by default), and an
 * optional target tunnel. setTarget limits the target to shell, subsystem or command tunnels. When
 * a TElTerminalInfo is attached, this object registers its terminalChange method with it, so each
 * size change sends a terminal resize on every connection's remote channel. Destroy detaches the
 * terminal info before freeing the environment list.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.TObject;

public class TElX11ForwardSSHTunnel extends TElCustomSSHTunnel 
{

	int FScreenNumber;

	byte[] FAuthenticationProtocol;

	byte[] FCookie;

	TElStringList FEnvironment;

	boolean FRequestTerminal;

	TElTerminalInfo FTerminalInfo;

	TElCustomSSHTunnel FTarget;

	final public TElTerminalInfo getTerminalInfo()
	{
		TElTerminalInfo result = null;
		result = this.FTerminalInfo;
		return result;
	}

	final public void setTerminalInfo(TElTerminalInfo Info)
	{
		// Returning here when the same object is set again avoids adding a second listener.
		if (this.FTerminalInfo == Info)
			return;
		// The freshly built event names this object and terminalChange; removeChangeNotification
		// matches on method and object, so it finds the entry that was added when this info was
		// attached.
		if (this.FTerminalInfo != null)
			this.FTerminalInfo.removeChangeNotification(new TSBTerminalChangeNotificationEvent(this, "terminalChange", new Class[] { TObject.class }));
		this.FTerminalInfo = Info;
		if (this.FTerminalInfo != null)
			this.FTerminalInfo.addChangeNotification(new TSBTerminalChangeNotificationEvent(this, "terminalChange", new Class[] { TObject.class }));
	}

	final public void setTarget(TElCustomSSHTunnel Value)
	{
		// Null is accepted so the target can be cleared; any other tunnel type raises EElSSHError
		// and leaves the old target in place.
		if ((Value == null) || (Value instanceof TElShellSSHTunnel) || (Value instanceof TElSubsystemSSHTunnel) || (Value instanceof TElCommandSSHTunnel))
			this.FTarget = Value;
		else
			throw new EElSSHError("Session-requesting tunnel objects are only allowed");
	}

	protected final void terminalChange(TObject Sender)
	{
		int I = 0;
		// Resizes go out only when the tunnel belongs to a list with an SSH class set and terminal
		// info is attached. Each connection's parent sends the current cols, rows, width and
		// height for that connection's remote channel.
		if ((FTunnelList != null) && (FTunnelList.getSSHClass() != null) && (this.FTerminalInfo != null))
			for (I = 0; I <= getConnectionCount() - 1; ++I)
				getConnectionsIntPrp(I).FParent.sendTerminalResize(getConnectionsIntPrp(I).FRemoteChannel, this.FTerminalInfo.getCols(), this.FTerminalInfo.getRows(), this.FTerminalInfo.getWidth(), this.FTerminalInfo.getHeight());
	}

	public TElX11ForwardSSHTunnel()
	{
		super();
		this.FEnvironment = new TElStringList();
		this.FRequestTerminal = true;
		this.FTarget = null;
	}

	@Override
	public void Destroy() 
	{
		// The terminal info is not freed here, so it is detached first to drop this object's
		// listener from its list.
		setTerminalInfo(null);
		Object[] os = new Object[] { this.FEnvironment };
		SBUtils.freeAndNil(os);
		this.FEnvironment = (TElStringList) os[0];
		super.Destroy();
	}

	public byte[] getAuthenticationProtocol() { return FAuthenticationProtocol; }

	public void setAuthenticationProtocol(byte[] value) { this.FAuthenticationProtocol = value; }

	public byte[] getCookie() { return FCookie; }

	public void setCookie(byte[] value) { this.FCookie = value; }

	public int getScreenNumber() { return FScreenNumber; }

	public void setScreenNumber(int value) { this.FScreenNumber = value; }

	public TElStringList getEnvironment() { return FEnvironment; }

	public boolean getRequestTerminal() { return FRequestTerminal; }

	public void setRequestTerminal(boolean value) { this.FRequestTerminal = value; }

	public TElCustomSSHTunnel getTarget() { return FTarget; }


}
