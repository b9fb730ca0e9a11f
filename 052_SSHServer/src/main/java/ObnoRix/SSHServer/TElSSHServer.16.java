/*
 * Handles SSH2 client messages on the server side: channel requests, window adjustments and global
 * requests, plus a lookup of a stored key by its blob. Each parser reads fields from Buffer at
 * offsets built from the lengths of earlier fields. It then finds the tunnel connection by local
 * channel number, lets a hook or handler decide, and answers with success or failure when the
 * client asked for a reply. A read failure leads to doError(6) and closeByError(2, "Invalid
 * packet"), unless SBUtils.defaultExceptionHandler chooses to rethrow. A session channel moves
 * from requested to completed once a shell, command or subsystem is started, and FTermInfo is
 * shared state filled by pty-req.
 */
package ObnoRix.SSHServer;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBInteger;
import ObnoRix.SSHCommon.EElSSHSilentException;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElTerminalInfo;
import org.freepascal.rtl.system;

public class TElSSHServer  extends TElSSHClass {

	/**
	 * Open events, invoked only after the matching before-open hook returns true and only if a
	 * handler is assigned.
	 */
	protected TSSHOpenShellEvent FOnOpenShell;
	protected TSSHOpenCommandEvent FOnOpenCommand;
	protected TSSHOpenSubsystemEvent FOnOpenSubsystem;
	/**
	 * Subsystem names a client may open; any name not found here is refused before the hook is
	 * consulted.
	 */
	protected TElStringList FAllowedSubsystems;
	protected TElTerminalInfo FTermInfo;

	/**
	 * Reads the packet as type byte, recipient channel at 1, request name at 5, want-reply at 9
	 * plus the name length, and request data from 10 plus that length; for "exec" (4 bytes),
	 * want-reply is at 13 and the command at 14.
	 */
	protected final void ssh2ParseClientChannelRequest(byte[] Buffer, int Size)
	{
		 byte[]  Signal = new byte[0];
		 byte[]  S = new byte[0];
		 byte[]  cmd = new byte[0];
		 String XAuthProt;
		 String XAuthCookie;
		 String CmdS;
		 byte[]  TermType = new byte[0];
		 byte[]  TermModes = new byte[0];
		int  LocCh;
		boolean  Succ;
		boolean  B1;
		int  Index;
		boolean  XSingle;
		int  XScreenNum;
		int  Cols;
		int  Rows;
		int  Width;
		int  Height;
		TElSSHServerTunnelConnection  Conn;
		ChannelType  Channel;
		boolean  FireEvent;
		XAuthProt = "";
		XAuthCookie = "";
		CmdS = "";
		Conn = null;
		Channel = ChannelType.ctNone;
		try
		{
			try
			{
				// LocCh is this server's channel number, used for every connection lookup below.
				LocCh = SBSSHUtils.readLength(Buffer, 1, Size);
				S = SBSSHUtils.readBuffer(Buffer, 5, Size);
				B1 = SBSSHUtils.readBoolean(Buffer, (( S != null ) ? S.length : 0) + 9, Size);
			}
			catch(Exception e)
			{
				if (!SBUtils.defaultExceptionHandler(e))
				{
					doError(6);
					closeByError(2, "Invalid packet");
					return;
				}
				else
					throw e;
			}
			// FireEvent is set only by shell, exec and subsystem requests that passed their
			// session checks.
			FireEvent = false;
			Conn = null;
			if(SBUtils.compareContent( S , TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_ENV) ))
			{
				// An env request is accepted without reading its name or value.
				Succ = true;
			}
			else
			if(SBUtils.compareContent( S , TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_SHELL) ))
			{
				Conn = ssh2GetTunnelConnectionByLocalChannel(LocCh);
				Succ = false;
				Channel = ChannelType.ctShell;
				// A shell needs a session that was requested and not yet completed.
				if(Conn == null || Conn.FSessionCompleted || !Conn.FSessionRequested)
				{
					// A missing or never-requested channel closes the connection, while an already
					// completed one only gets a failure reply.
					if(Conn == null || !Conn.FSessionCompleted)
					{
						closeByError(2, "Invalid channel ID");
					}
					else
					{
						Succ = false;
					}
				}
				else
				{
					FireEvent = true;
					Succ = doBeforeOpenShell(Conn);
				}
			}
			else
			if(SBUtils.compareContent( S , TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_EXEC) ))
			{
				Index = 10 + ((S != null) ? S.length : 0);
				try
				{
					cmd = SBSSHUtils.readBuffer(Buffer, Index, Size);
					CmdS = decodeString(cmd);
				}
				catch(Exception e)
				{
					if (!SBUtils.defaultExceptionHandler(e))
					{
						doError(6);
						closeByError(2, "Invalid packet");
						return;
					}
					else
						throw e;
				}
				Conn = ssh2GetTunnelConnectionByLocalChannel(LocCh);
				Channel = ChannelType.ctCommand;
				if(Conn == null || Conn.FSessionCompleted || !Conn.FSessionRequested)
				{
					Succ = false;
				}
				else
				{
					FireEvent = true;
					Succ = doBeforeOpenCommand(Conn, CmdS);
				}
			}
			else
			if(SBUtils.compareContent( S , TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_SUBSYSTEM) ))
			{
				try
				{
					cmd = SBSSHUtils.readBuffer(Buffer, 10 + ((S != null) ? S.length : 0), Size);
					CmdS = decodeString(cmd);
				}
				catch(Exception e)
				{
					if (!SBUtils.defaultExceptionHandler(e))
					{
						doError(6);
						closeByError(2, "Invalid packet");
						return;
					}
					else
						throw e;
				}
				Conn = ssh2GetTunnelConnectionByLocalChannel(LocCh);
				Succ = false;
				if(Conn == null || Conn.FSessionCompleted || !Conn.FSessionRequested)
				{
				}
				else
				{
					Channel = ChannelType.ctSubsystem;
					// With a valid session but an unlisted subsystem, Succ stays false and no
					// event is prepared.
					if(FAllowedSubsystems.indexOf(CmdS) < 0)
					{
						Succ = false;
					}
					else
					{
						FireEvent = true;
						Succ = doBeforeOpenSubsystem(Conn, CmdS);
					}
				}
			}
			else
			if(SBUtils.compareContent( S , TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_WINDOW_CHANGE) ))
			{
				Index = 10 + ((S != null) ? S.length : 0);
				try
				{
					// The four dimensions are consecutive 4-byte values; a short packet makes a
					// read throw and closes the connection.
					Cols = SBSSHUtils.readLength(Buffer, Index, Size);
					Rows = SBSSHUtils.readLength(Buffer, Index + 4, Size);
					Width = SBSSHUtils.readLength(Buffer, Index + 8, Size);
					Height = SBSSHUtils.readLength(Buffer, Index + 12, Size);
				}
				catch(Exception e)
				{
					if (!SBUtils.defaultExceptionHandler(e))
					{
						doError(6);
						closeByError(2, "Invalid packet");
						return;
					}
					else
						throw e;
				}
				Conn = ssh2GetTunnelConnectionByLocalChannel(LocCh);
				if(Conn != null)
				{
					Conn.doWindowChanged(Cols, Rows, Width, Height);
				}
				// Clearing B1 means a window-change never gets a success or failure reply, even if
				// the client asked for one.
				B1 = false;
				Succ = true;
			}
			else
			if(SBUtils.compareContent( S , TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_SIGNAL) ))
			{
				try
				{
					// A signal that asks for a reply throws the silent exception, so it takes the
					// same catch path as a malformed packet.
					if(B1)
					{
						raiseSpecException();
					}
					Signal = SBSSHUtils.readBuffer(Buffer, 10 + ((S != null) ? S.length : 0), Size);
				}
				catch(Exception e)
				{
					if (!SBUtils.defaultExceptionHandler(e))
					{
						doError(6);
						closeByError(2, "Invalid packet");
						return;
					}
					else
						throw e;
				}
				Conn = ssh2GetTunnelConnectionByLocalChannel(LocCh);
				if(Conn == null)
				{
					Succ = false;
				}
				else
				{
					Succ = true;
				}
			}
			else
			if(SBUtils.compareContent( S , TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_X11_REQ) ))
			{
				Index = 10 + ((S != null) ? S.length : 0);
				try
				{
					XSingle = SBSSHUtils.readBoolean(Buffer, Index, Size);
					Index = Index + 1;
					// Each string advances Index by its 4-byte length prefix plus its length, so a
					// 3-character protocol name moves Index on by 7.
					XAuthProt = SBSSHUtils.readString(Buffer, Index, Size);
					Index = Index + 4 + (( XAuthProt == null ) ? 0 : XAuthProt.length());
					XAuthCookie = SBSSHUtils.readString(Buffer, Index, Size);
					Index = Index + 4 + (( XAuthCookie == null ) ? 0 : XAuthCookie.length());
					XScreenNum = SBSSHUtils.readLength(Buffer, Index, Size);
				}
				catch(Exception e)
				{
					if (!SBUtils.defaultExceptionHandler(e))
					{
						doError(6);
						closeByError(2, "Invalid packet");
						return;
					}
					else
						throw e;
				}
				Succ = doX11ForwardingRequest(XSingle, XAuthProt, XAuthCookie, XScreenNum);
			}
			else
			if(SBUtils.compareContent( S , TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_KEEPALIVE) ))
			{
				Succ = false;
			}
			else
			if(SBUtils.compareContent( S , TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PTY_REQ) ))
			{
				Index = 10 + ((S != null) ? S.length : 0);
				try
				{
					// pty-req data is the terminal type, then cols, rows, width and height as
					// 4-byte values, then the encoded modes string.
					TermType = SBSSHUtils.readBuffer(Buffer, Index, Size);
					Index = Index + ((TermType != null) ? TermType.length : 0) + 4;
					Cols = SBSSHUtils.readLength(Buffer, Index, Size);
					Rows = SBSSHUtils.readLength(Buffer, Index + 4, Size);
					Width = SBSSHUtils.readLength(Buffer, Index + 8, Size);
					Height = SBSSHUtils.readLength(Buffer, Index + 12, Size);
					Index = Index + 16;
					TermModes = SBSSHUtils.readBuffer(Buffer, Index, Size);
					// Modes are decoded into the shared FTermInfo before the dimensions and
					// terminal type are set on it.
					ssh2DecodePtyModes(TermModes, FTermInfo);
					FTermInfo.setCols(Cols);
					FTermInfo.setRows(Rows);
					FTermInfo.setWidth(Width);
					FTermInfo.setHeight(Height);
					FTermInfo.setTerminalType(SBUtils.stringOfBytes(TermType));
				}
				catch(Exception e)
				{
					if (!SBUtils.defaultExceptionHandler(e))
					{
						doError(6);
						closeByError(2, "Invalid packet");
						return;
					}
					else
						throw e;
				}
				Conn = ssh2GetTunnelConnectionByLocalChannel(LocCh);
				// Unlike shell or exec, a terminal request does not check FSessionCompleted.
				if(Conn == null || !Conn.FSessionRequested)
				{
					Succ = false;
				}
				else
				{
					Succ = doTerminalRequest(Conn, FTermInfo);
				}
			}
			else
			{
				Succ = false;
			}
			// A reply is sent only when want-reply was set; without a channel to reply on, the
			// connection is closed with error 102.
			if(B1)
			{
				Conn = ssh2GetTunnelConnectionByLocalChannel(LocCh);
				if(Conn == null)
				{
					doError(102);
					closeByError(2, "Invalid packet");
				}
				else
				if(!Succ)
				{
					ssh2SendChannelFailure(Conn.getRemoteChannel());
				}
				else
				{
					ssh2SendChannelSuccess(Conn.getRemoteChannel());
				}
			}
			// The open event runs after the reply has been sent, and only for an accepted request.
			if(FireEvent && Conn != null && Succ)
			{
				if(Channel == ChannelType.ctShell && FOnOpenShell.method.code != null)
				{
					FOnOpenShell.invoke(this, Conn);
				}
				else
				if(Channel == ChannelType.ctCommand && FOnOpenCommand.method.code != null)
				{
					FOnOpenCommand.invoke(this, Conn, CmdS);
				}
				else
				if(Channel == ChannelType.ctSubsystem && FOnOpenSubsystem.method.code != null)
				{
					FOnOpenSubsystem.invoke(this, Conn, CmdS);
				}
				// Marking the session completed makes any later shell, exec or subsystem request
				// on this channel fail.
				Conn.FSessionCompleted = true;
			}
		}
		finally
		{
			// The finally block releases every buffer and string, including on the early returns
			// after a parse error.
			SBUtils.releaseArray(new byte[][] { Signal });
			SBUtils.releaseArray(new byte[][] { S });
			SBUtils.releaseArray(new byte[][] { cmd });
			SBUtils.releaseString(new String[] { XAuthProt });
			SBUtils.releaseString(new String[] { XAuthCookie });
			SBUtils.releaseString(new String[] { CmdS });
			SBUtils.releaseArray(new byte[][] { TermType });
			SBUtils.releaseArray(new byte[][] { TermModes });
		}
	}

	/**
	 * Thrown internally and handled silently.
	 */
	public static final void raiseSpecException() {
	    throw new EElSSHSilentException("Internally used and handled exception. Please ignore.");
	}

	/**
	 * Reads the recipient channel at 1 and the byte count at 5, then grows that connection's
	 * window by the count; an unknown channel is ignored.
	 */
	protected final void ssh2ParseClientChannelWindowAdjust(byte[] Buffer, int Size)
	{
		int  LocCh;
		int  BytesToAdd;
		TElSSHServerTunnelConnection  Conn;
		LocCh = 0;
		BytesToAdd = 0;
		Conn = null;
		try
		{
			LocCh = SBSSHUtils.readLength(Buffer, 1, Size);
			BytesToAdd = SBSSHUtils.readLength(Buffer, 5, Size);
			Conn = ssh2GetTunnelConnectionByLocalChannel(LocCh);
			if(Conn != null)
			{
				Conn.setWindowSize(BytesToAdd + Conn.getWindowSize());
				// Both empty sends run after the window has been enlarged.
				Conn.sendExtendedData(SBUtils.emptyArray());
				Conn.sendData(SBUtils.emptyArray());
			}
		}
		catch(Exception e)
		{
			if (!SBUtils.defaultExceptionHandler(e))
			{
				doError(6);
				closeByError(2, "Invalid packet");
				return;
			}
			else
				throw e;
		}
	}

	/**
	 * Reads the request name at 1 and want-reply at 5 plus the name length; for "tcpip-forward"
	 * (13 characters), want-reply is at 18, the address at 19, and with an empty address the port
	 * is at 23.
	 */
	protected final void ssh2ParseClientGlobalRequest(byte[] Buffer, int Size)
	{
		TSBInteger RealPort = new TSBInteger();
		String S;
		String Addr;
		boolean B;
		int  Port;
		boolean  Succ;
		// RealPort starts at 0 and is filled by doServerForwardingRequest.
		TSBInteger.assign(0).fpcDeepCopy(RealPort);
		S = "";
		Addr = "";
		B = false;
		Port = 0;
		Succ = false;
		try
		{
			Port = 0;
			B = false;
			try
			{
				S = SBUtils.stringOfBytes(SBSSHUtils.readBuffer(Buffer, 1, Size));
				B = SBSSHUtils.readBoolean(Buffer, 5 + (( S == null ) ? 0 : S.length()), Size);
				// Only forwarding requests carry an address and port; the two keepalive names are
				// answered right here.
				if(system.fpc_unicodestr_compare_equal(S, "tcpip-forward") == 0 || system.fpc_unicodestr_compare_equal(S, "cancel-tcpip-forward") == 0)
				{
					Addr = SBUtils.stringOfBytes(SBSSHUtils.readBuffer(Buffer, 6 + (( S == null ) ? 0 : S.length()), Size));
					Port = SBSSHUtils.readLength(Buffer, 10 + (( Addr == null ) ? 0 : Addr.length()) + (( S == null ) ? 0 : S.length()), Size);
				}
				else
				if(system.fpc_unicodestr_compare_equal(S, "keep-alive@bitvise.com") == 0)
				{
					ssh2SendRequestSuccess(SBUtils.emptyArray());
				}
				else
				if(system.fpc_unicodestr_compare_equal(S, "keepalive@openssh.com") == 0)
				{
					ssh2SendRequestFailure();
				}
			}
			catch(Exception e)
			{
				if (!SBUtils.defaultExceptionHandler(e))
				{
					doError(6);
					closeByError(2, "Invalid packet");
					return;
				}
				else
					throw e;
			}
			if(system.fpc_unicodestr_compare_equal(S, "tcpip-forward") != 0)
			{
				if(system.fpc_unicodestr_compare_equal(S, "cancel-tcpip-forward") == 0)
				{
					doServerForwardingCancel(Addr, Port);
				}
			}
			else
			{
				Succ = doServerForwardingRequest(Addr, Port, RealPort);
				// A success reply carrying the bound port is sent only when port 0 was requested,
				// the handler agreed and a reply was wanted.
				if(Port == 0 && Succ && B)
				{
					ssh2SendRequestSuccess(SBUtils.getBytes32(RealPort.value));
				}
			}
		}
		finally
		{
			SBUtils.releaseString(new String[] { S });
			SBUtils.releaseString(new String[] { Addr });
		}
	}

	/**
	 * Scans the key storage in order and returns the index of the first key whose blob matches, or
	 * -1 when none matches or there is no storage.
	 */
	protected final int findKeyByBlob(byte[]  blob)
	{
		int result = 0;
		int  i;
		int  k;
		boolean  found;
		int a1;
		result = -1;
		if(getKeyStorage() == null)
		{
			return result;
		}
		found = false;
		i = 0;
		a1 = getKeyStorage().getCount() - 1;
		// With an empty storage, a1 is -1, so the loop is skipped and -1 is returned.
		if(a1 >= i)
		{
			do
			{
				// i runs one ahead of k, so a match at k = 2 leaves i = 3 and the result is i - 1
				// = 2.
				k = i++;
				if(SBUtils.compareContent( getKeyBlob(getKeyStorage().getKey(k)) , blob ))
				{
					found = true;
				}
			}
			while (!((k == a1) || found));
		}
		if(found)
		{
			result = i - 1;
		}
		return result;
	}

	/**
	 * Records which kind of session start is pending, so the right open event fires; ctNone means
	 * no event.
	 */
	public enum ChannelType
	{
		ctNone,
		ctShell,
		ctCommand,
		ctSubsystem;
	}

}
