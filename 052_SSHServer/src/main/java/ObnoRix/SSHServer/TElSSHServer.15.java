/*
 * Handles SSH2 channel messages from the client: channel open requests for session, direct-tcpip
 * and x11 channels, channel open failures, EOF and close. Each parser reads fields at fixed
 * offsets after the message type byte at index 0. On a parse failure it calls doError(6) and
 * closeByError(2, "Invalid packet"), unless defaultExceptionHandler says to rethrow. Open requests
 * preset a "Forbidden" status, then ask a before-open hook and either send a failure or create,
 * confirm and announce a channel. EOF and close look channels up by local number and keep local
 * and remote closed flags, so a close is sent at most once.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHClass;

public class TElSSHServer extends TElSSHClass {
	protected final void ssh2ParseClientChannelOpen(byte[] Buffer, int Size) {
		String channelType = "";
		TElSSHServerTunnelConnection[] conn = new TElSSHServerTunnelConnection[1];
		int recipientChannel;
		int windowSize;
		int maxPacketSize;

		int remoteBoundPort;
		int remotePeerPort;

		String remoteHost = "";
		String remotePeerHost = "";

		int position;
		conn[0] = null;

		try {
			try {
				// The type string starts at offset 1, right after the message type byte, so every
				// later offset adds 1 plus a 4-byte length prefix plus the type length.
				channelType = SBUtils.stringOfBytes(SBSSHUtils.readBuffer(Buffer, 1, Size));
				// For "session" (7 chars) the recipient channel sits at 7+5=12, the window size at
				// 16 and the maximum packet size at 20, which leaves position at 24 for any
				// type-specific fields.
				recipientChannel = SBSSHUtils.readLength(Buffer, (channelType == null ? 0 : channelType.length()) + 5, Size);
				position = (channelType == null ? 0 : channelType.length()) + 9;
				//window size
				windowSize = SBSSHUtils.readLength(Buffer, position, Size);
				position = position + 4;
				//max packet size
				maxPacketSize = SBSSHUtils.readLength(Buffer, position, Size);
				position = position + 4;
			} catch (RuntimeException e) {
				// A false result means the error is reported as a malformed packet and parsing
				// stops. A true result rethrows the exception unchanged.
				if (!SBUtils.defaultExceptionHandler(e)) {
					doError(6);
					closeByError(2,
							"Invalid packet");
					return;
				} else {
					throw e;
				}
			}

			if (SBUtils.compareStr(channelType, "session") == 0) {
				// The status is set before the hook runs, so a hook that rejects without setting
				// its own status still sends code 1 with "Forbidden". A hook can overwrite both
				// fields.
				FAdditionalSettings.FOperationStatusCode = 1;
				FAdditionalSettings.FOperationStatusString = "Forbidden";

				if (!doBeforeOpenSession()) {
					ssh2SendChannelOpenFailure(recipientChannel, FAdditionalSettings.FOperationStatusCode,
							SBStrUtils.strToUTF8(FAdditionalSettings.FOperationStatusString),
							SBUtils.emptyArray());
				} else {
					conn[0] = null;
					// ssh2CreateChannel returns the new connection through the one-element array,
					// and the setters below rely on it being filled.
					ssh2CreateChannel(null, conn);
					conn[0].setRemoteChannel(recipientChannel);
					conn[0].setWindowSize(windowSize);
					conn[0].setMaxPacketSize(maxPacketSize);
					// This marks the channel as one opened by a session request; the forwarding
					// branches never set it.
					conn[0].FSessionRequested = true;

					// The confirmation repeats the client's own window and packet sizes, and it is
					// sent before the event handler sees the connection.
					ssh2SendChannelOpenConfirmation(conn[0].getRemoteChannel(),
							conn[0].getLocalChannel(),
							conn[0].getWindowSize(),
							conn[0].getMaxPacketSize());

					if (FOnOpenSession.method.code != null)
						FOnOpenSession.invoke(this, conn[0]);
				}
			} else if (SBUtils.compareStr(channelType, "direct-tcpip") == 0) {
				try {
					// For "direct-tcpip" (12 chars) these fields start at 29: the host to connect
					// to, its port, then the originating host and port. Each string advances
					// position by 4 plus its length.
					remoteHost = SBSSHUtils.readString(Buffer, position, Size);
					//remote host
					position = position + 4 + (remoteHost == null ? 0 : remoteHost.length());
					remoteBoundPort = SBSSHUtils.readLength(Buffer, position, Size);
					position = position + 4;
					remotePeerHost = SBSSHUtils.readString(Buffer, position, Size);
					//peer host
					position = position + 4 + (remotePeerHost == null ? 0 : remotePeerHost.length());
					remotePeerPort = SBSSHUtils.readLength(Buffer, position, Size);
				} catch (RuntimeException e) {
					if (!SBUtils.defaultExceptionHandler(e)) {
						doError(6);
						closeByError(2,
								"Invalid packet");
						return;
					} else {
						throw e;
					}
				}

				FAdditionalSettings.FOperationStatusCode = 1;
				FAdditionalSettings.FOperationStatusString = "Forbidden";

				if (!doBeforeOpenClientForwarding(remoteHost, remoteBoundPort, remotePeerHost, remotePeerPort)) {
					ssh2SendChannelOpenFailure(recipientChannel, FAdditionalSettings.FOperationStatusCode,
							SBStrUtils.strToUTF8(FAdditionalSettings.FOperationStatusString),
							SBUtils.emptyArray());
				} else {
					conn[0] = null;
					ssh2CreateChannel(null, conn);
					conn[0].setRemoteChannel(recipientChannel);
					conn[0].setWindowSize(windowSize);
					conn[0].setMaxPacketSize(maxPacketSize);

					ssh2SendChannelOpenConfirmation(conn[0].getRemoteChannel(),
							conn[0].getLocalChannel(),
							conn[0].getWindowSize(),
							conn[0].getMaxPacketSize());

					if (FOnOpenClientForwarding.method.code != null)
						FOnOpenClientForwarding.invoke(this, conn[0], remoteHost, remoteBoundPort, remotePeerHost, remotePeerPort);
				}
			} else if (SBUtils.compareStr(channelType, "x11") == 0) {
				try {
					//originator address
					remoteHost = SBSSHUtils.readString(Buffer, position, Size - position);
					position = position + 4 + (remoteHost == null ? 0 : remoteHost.length());
					//originator port
					remoteBoundPort = SBSSHUtils.readLength(Buffer, position, Size - position);
				} catch (RuntimeException e) {
					if (!SBUtils.defaultExceptionHandler(e)) {
						doError(6);
						closeByError(2,
								"Invalid packet");
						return;
					} else {
						throw e;
					}
				}

				FAdditionalSettings.FOperationStatusCode = 1;
				FAdditionalSettings.FOperationStatusString = "Forbidden";

				if (!doBeforeOpenX11Forwarding(remoteHost, remoteBoundPort)) {
					ssh2SendChannelOpenFailure(recipientChannel, FAdditionalSettings.FOperationStatusCode,
							SBStrUtils.strToUTF8(FAdditionalSettings.FOperationStatusString),
							SBUtils.emptyArray());
				} else {
					conn[0] = null;
					ssh2CreateChannel(null, conn);
					conn[0].setRemoteChannel(recipientChannel);
					conn[0].setWindowSize(windowSize);
					conn[0].setMaxPacketSize(maxPacketSize);

					ssh2SendChannelOpenConfirmation(conn[0].getRemoteChannel(),
							conn[0].getLocalChannel(),
							conn[0].getWindowSize(),
							conn[0].getMaxPacketSize());

					if (FOnOpenX11Forwarding.method.code != null)
						FOnOpenX11Forwarding.invoke(this, conn[0], remoteHost, remoteBoundPort);
				}
			}
		} finally {
			// This cleanup runs on every path, including the early returns on malformed packets.
			// Each string goes through releaseString by way of a one-element array.
			String[] strRef = new String[] { channelType };
			SBUtils.releaseString(strRef);
			channelType = strRef[0];

			strRef = new String[] { remoteHost };
			SBUtils.releaseString(strRef);
			remoteHost = strRef[0];

			strRef = new String[] { remotePeerHost };
			SBUtils.releaseString(strRef);
			remotePeerHost = strRef[0];
		}
	}

	protected final void ssh2ParseClientChannelOpenFailure(byte[] Buffer, int Size) {
		byte[] info = new byte[0];
		int recipientChannel;
		TElSSHServerTunnelConnection connection = null;

		try {
			try {
				// The recipient channel is at offset 1, the reason code at 5 and the description
				// at 9. The description is passed to doDataDebug only when it is not empty.
				recipientChannel = SBSSHUtils.readLength(Buffer, 1, Size);
				// reason code is read but not used
				SBSSHUtils.readLength(Buffer, 5, Size);
				info = SBSSHUtils.readBuffer(Buffer, 9, Size);

				if ((info == null ? 0 : info.length) > 0)
					doDataDebug(info);

				// The lookup is by local channel number; a failure for an unknown channel is
				// treated as an invalid packet.
				connection = ssh2GetTunnelConnectionByLocalChannel(recipientChannel);

				if (connection == null) {
					doError(6);
					closeByError(2,
							"Invalid packet");
				} else {
					if (getOnServerForwardingFailed().method.code != null)
						getOnServerForwardingFailed().invoke(this, connection.getData());

					((java.util.ArrayList) FChannels).remove(connection);

					// A connection with FLockFlag set is not freed here. It is marked FDirtyFlag
					// instead, which leaves the release to whatever code holds the lock.
					if (!connection.FLockFlag) {
						Object[] objRef = new Object[] { connection };
						SBUtils.freeAndNil(objRef);
						connection = (TElSSHServerTunnelConnection) objRef[0];
					} else
						connection.FDirtyFlag = true;
				}
			} finally {
				byte[][] infoRef = new byte[][] { info };
				SBUtils.releaseArray(infoRef);
				info = infoRef[0];
			}
		} catch (RuntimeException e) {
			// This outer handler also covers failures in the lookup, the event and the list
			// removal, not only the parsing.
			if (!SBUtils.defaultExceptionHandler(e)) {
				doError(6);
				closeByError(2,
						"Invalid packet");
			} else {
				throw e;
			}
		}
	}

	protected final void ssh2ParseClientChannelEOF(byte[] Buffer, int Size) {
		TElSSHServerTunnelConnection conn = null;
		int channel;
		TSBBoolean closeChannel = new TSBBoolean();

		// closeChannel starts false, so a close is sent only if doEOF sets it to true.
		TSBBoolean.assign(false).fpcDeepCopy(closeChannel);

		try {
			channel = SBSSHUtils.readLength(Buffer, 1, Size);
		} catch (RuntimeException e) {
			if (!SBUtils.defaultExceptionHandler(e)) {
				doError(6);
				closeByError(2,
						"Invalid packet");
				return;
			} else {
				throw e;
			}
		}

		conn = ssh2GetTunnelConnectionByLocalChannel(channel);

		if (conn != null) {
			// An EOF on a channel whose local side is already closed is ignored.
			if (!conn.getLocalChannelClosed()) {
				conn.doEOF(closeChannel);

				if (TSBBoolean.assign(closeChannel)) {
					ssh2SendChannelClose(conn.getRemoteChannel());
					// Marking the local side closed here keeps a later close message from the
					// client from sending a second close.
					conn.setLocalChannelClosed(true);
				}
			}
		} else {
			doError(6);
			closeByError(2,
					"Invalid packet");
		}
	}

	protected final void ssh2ParseClientChannelClose(byte[] Buffer, int Size) {
		TElSSHServerTunnelConnection conn = null;
		int channel;

		try {
			channel = SBSSHUtils.readLength(Buffer, 1, Size);
		} catch (RuntimeException e) {
			if (!SBUtils.defaultExceptionHandler(e)) {
				doError(6);
				closeByError(2,
						"Invalid packet");
				return;
			} else {
				throw e;
			}
		}

		conn = ssh2GetTunnelConnectionByLocalChannel(channel);

		if (conn != null) {
			// The client has closed its side. A close is sent back only if one was not sent
			// already, and then the channel is destroyed.
			conn.setRemoteChannelClosed(true);

			if (!conn.getLocalChannelClosed()) {
				ssh2SendChannelClose(conn.getRemoteChannel());
				conn.setLocalChannelClosed(true);
			}

			ssh2DestroyChannel(conn);
		} else {
			doError(6);
			closeByError(2,
					"Invalid packet");
		}
	}

	/**
	 * These event handlers are called only when their method.code is not null, and only after the
	 * open confirmation has been sent.
	 */
	protected TSSHOpenSessionEvent FOnOpenSession;
	protected TSSHOpenClientForwardingEvent FOnOpenClientForwarding;
	protected TSSHOpenX11ForwardingEvent FOnOpenX11Forwarding;
	/**
	 * This holds the status code and text for refused channel opens. It is reset to 1 and
	 * "Forbidden" before each before-open hook runs.
	 */
	protected TElSSHServerAdditionalSettings FAdditionalSettings;
}
