package ObnoRix.FTPSServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDataEvent;
import ObnoRix.SSLCommon.TSBOpenConnectionEvent;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBSendEvent;
import ObnoRix.SSLServer.TElSSLServer;
import ObnoRix.SSLServer.TSBAuthenticationLevel;
import org.freepascal.rtl.TObject;

public class TElFTPSServer extends TSBBaseObject
{
	protected byte[] FCommandSpool;

	protected byte[] FReplySpool;

	protected byte[] FReplySSLSpool;

	protected byte[] FDataInSpool;

	protected byte[] FDataInSSLSpool;

	protected byte[] FDataOutSpool;

	protected byte[] FDataOutSSLSpool;

	protected byte[] FTransferSpool;

	protected boolean FDownloadInProgress;

	protected boolean FUploadInProgress;

	protected boolean FTransferAborted;

	protected boolean FTransferFinished;

	protected boolean FTransferDataFinished;

	protected boolean FListInProgress;

	protected boolean FTransferSizeKnown;

	protected long FTransferSize;

	protected long FAllocateSize;

	protected long FTransferProgress;

	protected String FLastCommand;

	protected String FLastTransferCommand;

	protected boolean FControlChannelEncrypted;

	protected boolean FClearingControlChannel;

	protected boolean FDataChannelEncrypted;

	protected boolean FControlChannelClosed;

	protected TSBFTPSInternalConnectionStatus FDataChannelStatus;

	protected TElSSLServer FTplServer;

	protected TElSSLServer FCmdSSLServer;

	protected TElSSLServer FDataSSLServer;

	protected TSBReceiveEvent FOnCmdReceive;

	protected TNotifyEvent FOnTransferCompleted;

	protected TNotifyEvent FOnAbortTransfer;

	protected TSBFTPSServerDataConnectionCloseEvent FOnDataConnectionClose;

	protected TNotifyEvent FOnFileListCompleted;

	protected TSBFTPSServerEstablishSecureConnectionEvent 
		FOnEstablishSecureConnection;

	/**
	 * Performs the actual transfer.
	 */
	protected final void performTransfer()
	{
		try 
		{
			// Ordinals 0 to 2 mean no usable data connection yet: checkDataConnection may advance
			// it, and the transfer waits for a later call unless it reaches ordinal 3.
			if (FDataChannelStatus.fpcOrdinal() == 0 || 
				FDataChannelStatus.fpcOrdinal() == 1 || 
				FDataChannelStatus.fpcOrdinal() == 2)
			{
				checkDataConnection();
				if (FDataChannelStatus.fpcOrdinal() != 3)
				{
					return;
				}
			}
			
			// transfer
			if (!FTransferFinished)
			{
				if (FDownloadInProgress)
				{
					if (!FTransferDataFinished)
					{
						transferDataNeeded();
					}
					
					if (FDataChannelEncrypted)
					{
						// Each dataAvailable call pulls bytes out of this spool through
						// handleSSLServerReceive, so the loop ends only once every received TLS
						// byte has been processed.
						while ((FDataInSSLSpool != null ? FDataInSSLSpool.length : 0) 
							> 0)
						{
							FDataSSLServer.dataAvailable();
						}
						
						sendData();
						receiveData();
					}
					else
					{
						sendData();
					}
					
					if (FTransferDataFinished)
					{
						// A download counts as finished only after every queued outgoing byte has
						// been flushed, not merely when the source has run dry.
						if ((FDataOutSpool != null ? FDataOutSpool.length 
							: 0) == 0)
						{
							FTransferFinished = true;
							if (!FDataChannelEncrypted)
							{
								FDataChannelStatus = (TSBFTPSInternalConnectionStatus.fcisDisconnected);
							}
							else
							{
								FDataSSLServer.close(false);
								FDataChannelStatus = (TSBFTPSInternalConnectionStatus.fcisShuttingDownSSL);
							}
						}
					}
				}
				else if (FUploadInProgress)
				{
					if (FDataChannelEncrypted)
					{
						receiveData();
						while ((FDataInSSLSpool != null ? FDataInSSLSpool
							.length : 0) > 0)
						{
							FDataSSLServer.dataAvailable();
						}
						
						sendData();
					}
					else
					{
						receiveData();
					}
					
					if (!FTransferDataFinished)
					{
						transferDataAvailable();
					}
					
					if (FTransferDataFinished)
					{
						FTransferFinished = true;
					}
				}
			}
			// At ordinal 4 the TLS data session is still shutting down, so keep pumping it;
			// completion is reported only once it is inactive and its encrypted output has gone
			// out.
			if (FDataChannelStatus.fpcOrdinal() != 4)
			{
				if (!FTransferAborted)
				{
					// Completion is reported once, when the payload is done and the channel has
					// reached ordinal 5.
					if (FTransferFinished && FDataChannelStatus.fpcOrdinal() 
						== 5)
					{
						transferCompleted();
						dataConnectionClosed(true);
					}
				}
				else
				{
					abortTransfer();
					dataConnectionClosed(true);
					sendCommandReply(FLastCommand, "", 426);
				}
			}
			else
			{
				receiveData();
				if (((TElSSLClass)(FDataSSLServer)).getActive())
				{
					FDataSSLServer.dataAvailable();
				}
				
				sendData();
				if (!((TElSSLClass)(FDataSSLServer)).getActive())
				{
					if ((FDataOutSSLSpool != null ? FDataOutSSLSpool.length 
						: 0) == 0)
					{
						transferCompleted();
						dataConnectionClosed(true);
					}
				}
			}
		}
		catch (Exception e)
		{
			// If the default handler claims the exception it propagates; otherwise the transfer is
			// aborted like a client abort and answered with 426.
			if (SBUtils.defaultExceptionHandler(e))
			{
				throw e;
			}
			abortTransfer();
			dataConnectionClosed(true);
			sendCommandReply(FLastCommand, "", 426);
		}
	}

	/**
	 * Sends the final reply for the last transfer command: 226 for LIST, NLST, MLSD, RETR and
	 * STOR, and 250 with FLastCommand for any other command.
	 */
	protected final void transferCompleted()
	{
		if ((Object)(FOnTransferCompleted).method.code != null)
		{
			FOnTransferCompleted.invoke(this);
		}
		
		// reply according to the command whose transfer has completed
		if (SBUtils.compareStr(FLastTransferCommand, "LIST") == 0)
		{
			FDownloadInProgress = false;
			FListInProgress = false;
			sendCommandReply("LIST", "", 226);
			// The file-list event fires only after the 226 reply has been queued.
			if ((Object)(FOnFileListCompleted).method.code != null)
			{
				FOnFileListCompleted.invoke(this);
			}
		}
		else if (SBUtils.compareStr(FLastTransferCommand, "NLST") == 0)
		{
			FDownloadInProgress = false;
			FListInProgress = false;
			
			sendCommandReply("NLST", "", 226);
			if ((Object)(FOnFileListCompleted).method.code != null)
			{
				FOnFileListCompleted.invoke(this);
			}
		}
		else if (SBUtils.compareStr(FLastTransferCommand, "MLSD") == 0)
		{
			FDownloadInProgress = false;
			FListInProgress = false;
			
			sendCommandReply("MLSD", "", 226);
			if ((Object)(FOnFileListCompleted).method.code != null)
			{
				FOnFileListCompleted.invoke(this);
			}
		}
		else if (SBUtils.compareStr(FLastTransferCommand, "RETR") == 0)
		{
			FDownloadInProgress = false;
			sendCommandReply("RETR", "", 226);
		}
		else if (SBUtils.compareStr(FLastTransferCommand, "STOR") == 0)
		{
			FUploadInProgress = false;
			sendCommandReply("STOR", "", 226);
		}
		else
		{
			FUploadInProgress = false;
			FDownloadInProgress = false;
			FListInProgress = false;
			
			sendCommandReply(FLastCommand, "", 250);
		}
		FAllocateSize = 0;
	}

	/**
	 * Drops all pending data-channel bytes and resets the size and progress counters; the command
	 * and reply spools are left untouched.
	 */
	protected final void abortTransfer()
	{
		if ((Object)(FOnAbortTransfer).method.code != null)
		{
			FOnAbortTransfer.invoke(this);
		}
		
		{
			// setLength works on a one-element holder so that it can replace the array reference,
			// which is then written back to the field.
			byte[][] tempVar0FPC = new byte[1][];
			tempVar0FPC[0] = FTransferSpool;
			SBUtils.setLength(tempVar0FPC, 0);
			FTransferSpool = tempVar0FPC[0];
		}
		{
			byte[][] tempVar1FPC = new byte[1][];
			tempVar1FPC[0] = FDataInSpool;
			SBUtils.setLength(tempVar1FPC, 0);
			FDataInSpool = tempVar1FPC[0];
		}
		{
			byte[][] tempVar2FPC = new byte[1][];
			tempVar2FPC[0] = FDataInSSLSpool;
			SBUtils.setLength(tempVar2FPC, 0);
			FDataInSSLSpool = tempVar2FPC[0];
		}
		{
			byte[][] tempVar3FPC = new byte[1][];
			tempVar3FPC[0] = FDataOutSpool;
			SBUtils.setLength(tempVar3FPC, 0);
			FDataOutSpool = tempVar3FPC[0];
		}
		{
			byte[][] tempVar4FPC = new byte[1][];
			tempVar4FPC[0] = FDataOutSSLSpool;
			SBUtils.setLength(tempVar4FPC, 0);
			FDataOutSSLSpool = tempVar4FPC[0];
		}
		
		FDownloadInProgress = false;
		FUploadInProgress = false;
		FListInProgress = false;
		
		FTransferSizeKnown = false;
		FTransferSize = 0;
		FAllocateSize = 0;
		FTransferProgress = 0;
	}

	protected final void dataConnectionClosed(boolean Forced)
	{
		if (!FDataChannelEncrypted)
		{
			FDataChannelStatus = (TSBFTPSInternalConnectionStatus.fcisNotConnected);
			if ((Object)(FOnDataConnectionClose).method.code != null)
			{
				FOnDataConnectionClose.invoke(this);
			}
		}
		else
		{
			// Passes the inverse of Forced to close; afterwards FDataSSLServer is freed and set to
			// null, so nothing may use it until a new data session is created.
			FDataSSLServer.close(!Forced);
			FDataChannelEncrypted = false;
			FDataChannelStatus = (TSBFTPSInternalConnectionStatus.fcisNotConnected);
			{
				Object[]  tempVar5FPC;
				tempVar5FPC = new Object[1];
				tempVar5FPC[0] = (Object)FDataSSLServer;
				SBUtils.freeAndNil(tempVar5FPC);
				FDataSSLServer = (TElSSLServer)tempVar5FPC[0];
			}
			// In both branches the close event fires only after the status has been reset to
			// fcisNotConnected.
			if ((Object)(FOnDataConnectionClose).method.code != null)
			{
				FOnDataConnectionClose.invoke(this);
			}
		}
	}

	protected final void establishCommandSSLSession()
	{
		try
		{
			FCmdSSLServer = new TElSSLServer();
			FCmdSSLServer.assignFromTemplate(FTplServer);
			((TElSSLClass)(FCmdSSLServer)).setOnReceive(new TSBReceiveEvent(this, 
						"handleSSLServerReceive", new Class[]{TObject.class, byte[].class, Integer.TYPE, 
						TSBInteger.class}));
			((TElSSLClass)(FCmdSSLServer)).setOnSend(new TSBSendEvent(this, "handleSSLServerSend", new Class[]{TObject.class, byte[].class}));
			((TElSSLClass)(FCmdSSLServer)).setOnData(new TSBDataEvent(this, "handleSSLServerData", 
						new Class[]{TObject.class, 
						byte[].class}));
			((TElSSLClass)(FCmdSSLServer)).setOnOpenConnection(new TSBOpenConnectionEvent(this, 
						"handleSSLServerOpenConnection", new Class[]{TObject.class}));
			FCmdSSLServer.setOnCloseConnection(new TSBCloseConnectionEvent(
						this, "handleSSLServerCloseConnection", new Class[]{TObject.class, 
						TSBCloseReason.class}));
			
			// Fires before open, so a handler can still adjust the per-session server.
			if ((Object)(FOnEstablishSecureConnection).method.code != null)
			{
				FOnEstablishSecureConnection.invoke(this, FCmdSSLServer);
			}
			
			FCmdSSLServer.open();
			// Set only after open returns; if anything above throws, the control channel stays
			// marked unencrypted.
			FControlChannelEncrypted = true;
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}

	protected final void clearCommandSSLSession()
	{
		// Set before close so that the close handler does not treat this as the client dropping
		// the control channel.
		FClearingControlChannel = true;
		FCmdSSLServer.close(false);
	}

	protected final void handleSSLServerData(TObject Sender, byte[] Buffer)
	{
		int NewSize = 0;
		int Size = 0;
		
		Size = (Buffer != null ? Buffer.length : 0);
		if (FCmdSSLServer == Sender)
		{
			// Decrypted bytes are appended to the matching spool: a spool of 10 bytes plus a
			// buffer of 4 grows to 14, with the new data copied in at offset 10.
			NewSize = Size + (FCommandSpool != null ? FCommandSpool.length : 0);
			byte[][] spool = new byte[1][];
			spool[0] = FCommandSpool;
			SBUtils.setLength(spool, NewSize);
			FCommandSpool = spool[0];
			SBUtils.sbMove(Buffer, 0, FCommandSpool, NewSize - Size, Size);
		}
		else if (FDataSSLServer == Sender)
		{
			NewSize = Size + (FDataInSpool != null ? FDataInSpool.length : 0);
			byte[][] spool = new byte[1][];
			spool[0] = FDataInSpool;
			SBUtils.setLength(spool, NewSize);
			FDataInSpool = spool[0];
			SBUtils.sbMove(Buffer, 0, FDataInSpool, NewSize - Size, Size);
		}
	}

	protected final void handleSSLServerReceive(TObject Sender, byte[] Buffer, int MaxSize, 
		TSBInteger Written)
	{
		int Size = 0;
		if (FCmdSSLServer == Sender)
		{
			Size = MaxSize;
			// Command-channel reads are passed straight to FOnCmdReceive, which is called without
			// a null check.
			FOnCmdReceive.invoke(this, Buffer, Size, Written);
		}
		else if (FDataSSLServer == Sender)
		{
			// Gives the TLS engine at most MaxSize bytes from the front of the spool: with 100
			// spooled and MaxSize 64, 64 are copied, the last 36 move to the front, and Written
			// becomes 64.
			if ((FDataInSSLSpool != null ? FDataInSSLSpool.length : 0) >= MaxSize)
			{
				Size = MaxSize;
			}
			else
			{
				Size = (FDataInSSLSpool != null ? FDataInSSLSpool.length : 0);
			}
			SBUtils.sbMove(FDataInSSLSpool, 0, Buffer, 0, Size);
			if ((FDataInSSLSpool != null ? FDataInSSLSpool.length : 0)
				 > Size)
			{
				SBUtils.sbMove(FDataInSSLSpool, Size, FDataInSSLSpool, 0, (FDataInSSLSpool != null ? FDataInSSLSpool.length : 0
					) - Size);
			}
			byte[][] spool = new byte[1][];
			spool[0] = FDataInSSLSpool;
			SBUtils.setLength(spool, (FDataInSSLSpool != null ? FDataInSSLSpool.length : 0) - Size);
			FDataInSSLSpool = spool[0];
			(TSBInteger.assign((Size))).fpcDeepCopy(Written);
		}
		else
		{
			(TSBInteger.assign((0))).fpcDeepCopy(Written);
		}
	}

	protected final void handleSSLServerSend(TObject Sender, byte[] Buffer)
	{
		int NewSize = 0;
		int Size = 0;
		
		Size = (Buffer != null ? Buffer.length : 0);
		if (FCmdSSLServer == Sender)
		{
			// Encrypted output is queued here, not written directly: control traffic goes to
			// FReplySpool and data traffic to FDataOutSSLSpool.
			NewSize = Size + (FReplySpool != null ? FReplySpool.length : 0);
			byte[][] spool = new byte[1][];
			spool[0] = FReplySpool;
			SBUtils.setLength(spool, NewSize);
			FReplySpool = spool[0];
			SBUtils.sbMove(Buffer, 0, FReplySpool, NewSize - Size, Size);
		}
		else if (FDataSSLServer == Sender)
		{
			NewSize = Size + (FDataOutSSLSpool != null ? FDataOutSSLSpool.length
				 : 0);
			byte[][] spool = new byte[1][];
			spool[0] = FDataOutSSLSpool;
			SBUtils.setLength(spool, NewSize);
			FDataOutSSLSpool = spool[0];
			SBUtils.sbMove(Buffer, 0, FDataOutSSLSpool, NewSize - Size, Size);
		}
	}

	protected final void handleSSLServerOpenConnection(TObject Sender)
		
	{
		if (FCmdSSLServer == Sender)
		{
			// Replies queued during the handshake go out once the session opens, and the spool is
			// emptied so they are sent only once.
			if ((FReplySSLSpool != null ? FReplySSLSpool.length : 0) > 0)
			{
				FCmdSSLServer.sendData(FReplySSLSpool);
				byte[][] spool = new byte[1][];
				spool[0] = FReplySSLSpool;
				SBUtils.setLength(spool, 0);
				FReplySSLSpool = spool[0];
				return;
			}
		}
		if (FDataSSLServer == Sender)
		{
			FDataChannelStatus = (TSBFTPSInternalConnectionStatus.fcisConnected);
		}
	}

	protected final void handleSSLServerCloseConnection(TObject Sender, 
		TSBCloseReason CloseReason)
	{
		if (FCmdSSLServer == Sender)
		{
			if (!FClearingControlChannel)
			{
				FControlChannelClosed = true;
			}
		}
		else if (FDataSSLServer == Sender)
		{
			// If encrypted data is still waiting when the data session closes, the status moves to
			// shutting down so that performTransfer keeps flushing it.
			if ((FDataOutSSLSpool != null ? FDataOutSSLSpool.length : 0) > 0)
			{
				FDataChannelStatus = (TSBFTPSInternalConnectionStatus.fcisShuttingDownSSL);
			}
		}
	}

	/**
	 * Codes 0, 103426, 103427, 103429 and 103511 map to specific replies; every other code,
	 * including unknown ones, becomes 450.
	 */
	protected final int vfsCodeToFTPCode(int Code)
	{
		int result = 0;
		switch (Code)
		{
			case 0:
				result = 250;
				break;
			case 103426:
			case 103427:
			case 103429:
				result = 550;
				break;
			case 103443:
			case 103447:
			case 103474:
				result = 450;
				break;
			case 103511:
				result = 504;
				break;
			case 104448:
				result = 450;
				break;
			case 104536:
				result = 450;
				break;
			default:
				result = 450;
				break;
		}
		return result;
	}

	/**
	 * These accessors read and write the template server FTplServer, never a live session server.
	 */
	public final boolean getCipherSuite(short Index)
	{
		boolean result = false;
		{
			result = ((TElSSLClass)(FTplServer)).getCipherSuite(Index);
		}
		return result;
	}

	public final void setCipherSuite(short Index, boolean Value)
	{
		((TElSSLClass)(FTplServer)).setCipherSuite(Index, Value);
	}

	public final int getCipherSuitePriority(short Index)
	{
		int result = 0;
		{
			result = ((TElSSLClass)(FTplServer)).getCipherSuitePriority(Index);
		}
		return result;
	}

	public final void setCipherSuitePriority(short Index, int Value)
	{
		((TElSSLClass)(FTplServer)).setCipherSuitePriority(Index, Value);
	}

	public final boolean getCompressionAlgorithm(short Index)
	{
		boolean result = false;
		{
			result = ((TElSSLClass)(FTplServer)).getCompressionAlgorithm(Index);
		}
		return result;
	}

	public final void setCompressionAlgorithm(short Index, boolean Value)
	{
		((TElSSLClass)(FTplServer)).setCompressionAlgorithm(Index, Value);
	}

	public final short getVersions()
	{
		short result = 0;
		{
			result = ((TElSSLClass)(FTplServer)).getVersions();
		}
		return result;
	}

	public final void setVersions(short Value)
	{
		((TElSSLClass)(FTplServer)).setVersions(Value);
	}

	public final boolean getClientAuthentication()
	{
		boolean result = false;
		{
			result = FTplServer.getClientAuthentication();
		}
		return result;
	}

	public final void setClientAuthentication(boolean Value)
	{
		FTplServer.setClientAuthentication(Value);
	}

	public final TSBAuthenticationLevel getAuthenticationLevel()
	{
		TSBAuthenticationLevel result = TSBAuthenticationLevel.alRequestCert;
		{
			result = FTplServer.getAuthenticationLevel();
		}
		return result;
	}

	public final void setAuthenticationLevel(TSBAuthenticationLevel Value)
	{
		FTplServer.setAuthenticationLevel(Value);
	}

	public final boolean getForceCertificateChain()
	{
		boolean result = false;
		{
			result = FTplServer.getForceCertificateChain();
		}
		return result;
	}

	public final void setForceCertificateChain(boolean Value)
	{
		FTplServer.setForceCertificateChain(Value);
	}

	public final TElCustomCertStorage getCertStorage()
	{
		TElCustomCertStorage result = null;
		{
			result = FTplServer.getCertStorage();
		}
		return result;
	}
}
