package ObnoRix.FTPSServer;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDataEvent;
import ObnoRix.SSLCommon.TSBOpenConnectionEvent;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBSendEvent;
import ObnoRix.SSLServer.TElSSLServer;
import ObnoRix.SSLServer.TSBServerSSLPredefinedConfiguration;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Drives one FTPS session through handlers. open refuses to start unless the command, data and
 * transfer handlers and the message table are all set, and every other public entry point except
 * the setters needs it to be open.
 */
public class TElFTPSServer extends TSBBaseObject
{

    protected boolean FActive;
    protected boolean FAuthenticated;
    protected boolean FASCIIMode;
	protected boolean FPassiveMode;
    protected boolean FExtPassiveOnly;
	protected TElFTPSServerMessageTable FMessageTable;
	protected byte[] FCommandSpool;
    protected byte[] FReplySpool;
	protected byte[] FReplySSLSpool;
    protected byte[] FDataInSpool;
    protected byte[] FDataOutSpool;
    protected boolean FDownloadInProgress;
    protected boolean FUploadInProgress;
    protected boolean FTransferFinished;
    protected boolean FTransferDataFinished;
    protected boolean FTransferSizeKnown;
    protected long FTransferSize;
    protected long FTransferProgress;
    protected boolean FReplySent;
    protected String FSystemType;
    protected String FLastCommand;
    protected String FLastTransferCommand;
    protected int FTransferBlockSize;
    protected boolean FWasRNFR;
    protected boolean FImplicitSSL;
    protected int FSecurityOptions;
    protected boolean FControlChannelEncrypted;
    protected boolean FClearingControlChannel;
    protected boolean FDataChannelEncrypted;
    protected boolean FEncryptDataChannel;
    protected boolean FControlChannelClosed;
	protected TSBFTPSInternalConnectionStatus FDataChannelStatus;
    protected TElSSLServer FTplServer;
    protected TElSSLServer FCmdSSLServer;
    protected TElSSLServer FDataSSLServer;
    protected boolean FUseUTF8;
	protected TNotifyEvent FOnOpen;
    protected TSBReceiveEvent FOnCmdReceive;
	protected TSBSendEvent FOnCmdSend;
    protected TSBReceiveEvent FOnDataReceive;
	protected TSBSendEvent FOnDataSend;
    protected TSBReceiveEvent FOnTransferDataNeeded;
	protected TSBSendEvent FOnTransferDataAvailable;
    protected TSBFTPSServerTransferProgressEvent FOnTransferProgress;
	protected TNotifyEvent FOnTransferCompleted;
    protected TNotifyEvent FOnAbortTransfer;
	protected TNotifyEvent FOnClose;
    protected TSBFTPSServerUsernameReceivedEvent FOnUsernameReceived;
	protected TSBFTPSServerCommandReceivedEvent FOnCommandReceived;
    protected TSBFTPSServerCommandUnhandledEvent FOnCommandUnhandled;
	protected TSBFTPSServerCommandProcessedEvent FOnCommandProcessed;
    protected TSBFTPSServerBeforeSendReplyEvent FOnBeforeSendReply;
	protected TSBFTPSServerEstablishSecureConnectionEvent FOnEstablishSecureConnection;

    // Format of the greeting used for evaluation installations; receives the remaining days.
    static String open$$434$SB_EVAL_CONTENT_TPL;

    /**
     * <p>Opens the server.</p>
     * <p>Call this method to start the server. You have to assign the event handlers and message table
     * before calling this method.</p> 
     */
	public final void open()
	{
		// Class.forName declares a checked exception. Catching Throwable and throwing what
		// rethrow$ returns lets open declare no checked exceptions.
		try
		{
			SBUtils.checkLicenseKey();
			if(!SBUtils.getLicense().contains(TSBLicenseType.ltFTPSS))
				throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

	        if((FOnCmdReceive.method.code == null) || (FOnCmdSend.method.code == null))
	            throw new EElFTPSServerError("Receive or send handler not set");
	        if((FOnDataReceive.method.code == null) || (FOnDataSend.method.code == null))
	            throw new EElFTPSServerError("Receive or send handler not set");
	        if((FOnTransferDataNeeded.method.code == null) || (FOnTransferDataAvailable.method.code == null))
	            throw new EElFTPSServerError("Receive or send handler not set");
	        if(FMessageTable == null)
	            throw new EElFTPSServerError("No message table assigned");
	        if(FActive)
	            throw new EElFTPSServerError("Server is already open");
	        FControlChannelEncrypted = false;
	        FClearingControlChannel = false;
	        FDataChannelEncrypted = false;
	        FEncryptDataChannel = false;
	        FControlChannelClosed = false;
	        // Every per-session flag and spool is reset here, so a closed server can be opened
	        // again without leftover state.
	        FDataChannelStatus = TSBFTPSInternalConnectionStatus.fcisNotConnected;
	        FPassiveMode = false;
	        FExtPassiveOnly = false;
	        // setLength takes the array by reference, so each spool is passed in a one-element holder
	        byte[][] spool = new byte[][] { FCommandSpool };
	        SBUtils.setLength(spool, 0);
	        // The array is read back from the holder because setLength may leave a different array
	        // there.
	        FCommandSpool = spool[0];
	        spool = new byte[][] { FReplySpool };
	        SBUtils.setLength(spool, 0);
	        FReplySpool = spool[0];
	        spool = new byte[][] { FReplySSLSpool };
	        SBUtils.setLength(spool, 0);
	        FReplySSLSpool = spool[0];
	        spool = new byte[][] { FDataInSpool };
	        SBUtils.setLength(spool, 0);
	        FDataInSpool = spool[0];
	        spool = new byte[][] { FDataOutSpool };
	        SBUtils.setLength(spool, 0);
	        FDataOutSpool = spool[0];
	        FReplySent = false;
	        FWasRNFR = false;
	        // FActive is set before the implicit SSL channel is opened and the greeting is sent.
	        // If either of those throws, the object stays active and a second open fails with
	        // "already open" until close is called.
	        FActive = true;
	        // The implicit channel is built only when ImplicitSSL is on and bit value 2 of
	        // SecurityOptions is set. Changing either after open has no effect on the current
	        // session.
	        if((FImplicitSSL) && ((FSecurityOptions & 2) != 0))
	        {
	            FCmdSSLServer = new TElSSLServer();
	            FCmdSSLServer.assignFromTemplate(FTplServer);
	            FCmdSSLServer.setOnReceive( new TSBReceiveEvent(this, "handleSSLServerReceive", new Class[] { TObject.class, Class.forName("[B"), int.class, TSBInteger.class }));
	            FCmdSSLServer.setOnSend( new TSBSendEvent(this, "handleSSLServerSend", new Class[] { TObject.class, Class.forName("[B") }));
	            FCmdSSLServer.setOnData( new TSBDataEvent(this, "handleSSLServerData", new Class[] { TObject.class, Class.forName("[B") }));
				FCmdSSLServer.setOnOpenConnection((TSBOpenConnectionEvent) new TSBOpenConnectionEvent(this, "handleSSLServerOpenConnection", new Class[] {TObject.class}));
				FCmdSSLServer.setOnCloseConnection((TSBCloseConnectionEvent) new TSBCloseConnectionEvent(this, "handleSSLServerCloseConnection", new Class[] {TObject.class, TSBCloseReason.class} ) );

	            // The handler runs after the template settings are copied and before open, so it
	            // sees and can adjust the command-channel SSL server before it starts.
	            if (FOnEstablishSecureConnection.method.code != null)
	                FOnEstablishSecureConnection.invoke(this, FCmdSSLServer);
	            FCmdSSLServer.open();
	            FControlChannelEncrypted = true;
	        }
	        // This replaces the greeting in the message table itself, not just for this reply,
	        // with the template filled with the remaining days. Any greeting set on the table is
	        // overwritten here.
	        if((SBUtils.getVersion() != 0) || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
	            FMessageTable.setGreeting(String.format(open$$434$SB_EVAL_CONTENT_TPL, SBUtils.getRemainingDays())); 
	        // The greeting is the last step of open, sent only after the implicit SSL channel, if
	        // any, has been set up.
	        sendReply(220, FMessageTable.getGreeting(), "", false);
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
    }

    /**
     * <p>Closes the server.</p>
     * <p>Call this method to stop the server.</p> 
     */
	
	public final void close()
	{
        // Closing twice throws, because the second call finds FActive false.
        if(!FActive)
            throw new EElFTPSServerError("Server is not opened");
        // A running transfer is aborted and its data connection closed before the active flag is
        // cleared.
        if(getTransferInProgress())
        {
            abortTransfer();
            dataConnectionClosed(true);
        }
        // FActive is cleared before FOnClose runs, so the handler already sees a closed server.
        FActive = false;
        FAuthenticated = false;
        if(FCmdSSLServer != null)
        {
            // freeAndNil takes the reference through a holder; the field is assigned back from it
            // afterwards.
            Object[] holder = new Object[] { FCmdSSLServer };
            SBUtils.freeAndNil(holder);
        	FCmdSSLServer = (TElSSLServer) holder[0];
        }
        if(FDataSSLServer != null)
        {
            Object[] holder = new Object[] { FDataSSLServer };
            SBUtils.freeAndNil(holder);
            FDataSSLServer = (TElSSLServer) holder[0];
        }
        if(FOnClose.method.code != null)
            FOnClose.invoke(this);
    }

    /**
     * <p>Closes the data connection.</p>
     * <p>Marks the data channel as disconnected and the transfer as finished.</p>
     */
	
	public final void closeDataConnection()
	{
        // Only flags change here; no handler is called and no data is sent.
        FDataChannelStatus = TSBFTPSInternalConnectionStatus.fcisDisconnected;
        FTransferFinished = true;
    }

    
    /**
     * <p>Notifies the component that the data transfer has finished.</p>
     * <p>Processes the remaining transfer data and fixes the transfer size to the amount transferred so far.</p> 
     */
	
	public final void transferDataFinished()
	{
        // Remaining data is processed first, so the size is fixed only after it is counted. For
        // example, if 4096 bytes were counted, the size becomes 4096 and is marked known.
        processTransferData(true);
        FTransferSize = FTransferProgress;
        FTransferSizeKnown = true;
        FTransferDataFinished = true;
    }

    
    /**
     * <p>Supplies the server object with next data.</p>
     * <p>Reads and processes the pending command data, sends the queued replies and continues a running upload or download.</p> 
     */
	public final void dataAvailable()
	{
        // The order is read, parse, then reply, so replies queued while parsing go out in the same
        // call, before any transfer work.
        if(!FActive)
            throw new EElFTPSServerError("Server is not opened");
        readCommandData();
        processCommandData();
        sendReplyData();
        if((FUploadInProgress) || (FDownloadInProgress))
            performTransfer();
    }

    
    /**
     * <p>Sends custom reply to the client.</p>
     * <p>Call this method to send a custom reply to client. The method supposes that the application knows what to reply and uses this method to send this custom reply.</p> 
     * @param Code : Reply code.
     * @param Reply : Message.
     */
	
	public final void sendCustomReply(int Code, String Reply)
	{
        // After this, FReplySent is always false when sendReply is called from here. The reply is
        // tagged with the last received command.
        if(FReplySent)
            FReplySent = false;
        sendReply(Code, Reply, FLastCommand, false);
    }

    
    /**
     * <p>Assigns the settings stored in a TElSSLServer object to the secure channel context.</p>
     * <p>Use this method to copy the SSL-layer parameters of the specified SSL server object into the template used for the secure channels.</p> 
     * @param Tpl : The SSL server component to assign encryption settings from
     * @see #configureTLS
     */
	
	public final void assignTLSParamsFromTemplate(TElSSLServer Tpl)
	{
		// The settings go into the template. The implicit control channel copies the template in
		// open, so call this before open for it to apply there.
		FTplServer.assignFromTemplate(Tpl);
    }

    
    /**
     * <p>Configures the secure channels with a predefined configuration.</p>
     * @param Configuration : TLS configuration.
     * @see #assignTLSParamsFromTemplate
     */
	
	public final void configureTLS(TSBServerSSLPredefinedConfiguration Configuration)
	{
		// This also changes only the template, with the same timing as
		// assignTLSParamsFromTemplate.
		FTplServer.configure(Configuration);
    }

	
	public boolean getActive()
	{
		return FActive;
	}
	
	
	public boolean getASCIIMode()
	{
		return FASCIIMode;
	}
	
	
	public boolean getAuthenticated()
	{
		return FAuthenticated;
	}
	
	
	/**
	 * close always resets this to false.
	 */
	public void setAuthenticated(boolean value)
	{
		FAuthenticated = value;
	}
	
	
	public boolean getPassiveMode()
	{
		return FPassiveMode;
	}
	
	
	public boolean getExtPassiveOnly()
	{
		return FExtPassiveOnly;
	}
	
	
	public TElFTPSServerMessageTable getMessageTable()
	{
		return FMessageTable;
	}
	
	
	public void setMessageTable(TElFTPSServerMessageTable value)
	{
		FMessageTable = value;
	}
	
	
	public String getLastCommand()
	{
		return FLastCommand;
	}
	
	
	public String getLastTransferCommand()
	{
		return FLastTransferCommand;
	}
	
	
	public boolean getControlChannelEncrypted()
	{
		return FControlChannelEncrypted;
	}
	
	
	public boolean getDataChannelEncrypted()
	{
		return FDataChannelEncrypted;
	}
	
	
	public String getSystemType()
	{
		return FSystemType;
	}
	
	
	public void setSystemType(String value)
	{
		FSystemType = value;
	}
	
	
	public boolean getImplicitSSL()
	{
		return FImplicitSSL;
	}
	
	
	public void setImplicitSSL(boolean value)
	{
		FImplicitSSL = value;
	}
	
	
	public int getSecurityOptions()
	{
		return FSecurityOptions;
	}
	
	
	public void setSecurityOptions(int value)
	{
		FSecurityOptions = value;
	}
	
	
	public boolean getUseUTF8()
	{
		return FUseUTF8;
	}
	
	
	public void setUseUTF8(boolean value)
	{
		FUseUTF8 = value;
	}
	
	
	public int getTransferBlockSize()
	{
		return FTransferBlockSize;
	}
	
	
	public void setTransferBlockSize(int value)
	{
		FTransferBlockSize = value;
	}
	
	
	/**
	 * Returns a copy, so changing the result does not change the stored handler.
	 */
	public TNotifyEvent getOnOpen()
	{
		TNotifyEvent result = new TNotifyEvent();
		FOnOpen.fpcDeepCopy(result);
		return result;
	}
	
	
	/**
	 * The value is copied into the held event object rather than stored. Later changes to value
	 * are not seen, and a null value throws NullPointerException.
	 */
	public void setOnOpen(TNotifyEvent value)
	{
		value.fpcDeepCopy(FOnOpen);
	}
	
	
	public TSBReceiveEvent getOnCmdReceive()
	{
		TSBReceiveEvent result = new TSBReceiveEvent();
		FOnCmdReceive.fpcDeepCopy(result);
		return result;
	}
	
	
	/**
	 * The receive and send handlers for commands, data and transfer data must all have code
	 * assigned before open, or open throws.
	 */
	public void setOnCmdReceive(TSBReceiveEvent value)
	{
		value.fpcDeepCopy(FOnCmdReceive);
	}
	
	
	public TSBSendEvent getOnCmdSend()
	{
		TSBSendEvent result = new TSBSendEvent();
		FOnCmdSend.fpcDeepCopy(result);
		return result;
	}
	
	
	public void setOnCmdSend(TSBSendEvent value)
	{
		value.fpcDeepCopy(FOnCmdSend);
	}
	
	
	public TSBReceiveEvent getOnDataReceive()
	{
		TSBReceiveEvent result = new TSBReceiveEvent();
		FOnDataReceive.fpcDeepCopy(result);
		return result;
	}
	
	
	public void setOnDataReceive(TSBReceiveEvent value)
	{
		value.fpcDeepCopy(FOnDataReceive);
	}
	
	
	public TSBSendEvent getOnDataSend()
	{
		TSBSendEvent result = new TSBSendEvent();
		FOnDataSend.fpcDeepCopy(result);
		return result;
	}
	
	
	public void setOnDataSend(TSBSendEvent value)
	{
		value.fpcDeepCopy(FOnDataSend);
	}
	
	
	public TSBReceiveEvent getOnTransferDataNeeded()
	{
		TSBReceiveEvent result = new TSBReceiveEvent();
		FOnTransferDataNeeded.fpcDeepCopy(result);
		return result;
	}
	
	
	public void setOnTransferDataNeeded(TSBReceiveEvent value)
	{
		value.fpcDeepCopy(FOnTransferDataNeeded);
	}
	
	
	public TSBSendEvent getOnTransferDataAvailable()
	{
		TSBSendEvent result = new TSBSendEvent();
		FOnTransferDataAvailable.fpcDeepCopy(result);
		return result;
	}
	
	
	public void setOnTransferDataAvailable(TSBSendEvent value)
	{
		value.fpcDeepCopy(FOnTransferDataAvailable);
	}
	
	
	public TSBFTPSServerTransferProgressEvent getOnTransferProgress()
	{
		TSBFTPSServerTransferProgressEvent result = new TSBFTPSServerTransferProgressEvent();
		FOnTransferProgress.fpcDeepCopy(result);
		return result;
	}
	
	
	public void setOnTransferProgress(TSBFTPSServerTransferProgressEvent value)
	{
		value.fpcDeepCopy(FOnTransferProgress);
	}
	
	
	public TNotifyEvent getOnTransferCompleted()
	{
		TNotifyEvent result = new TNotifyEvent();
		FOnTransferCompleted.fpcDeepCopy(result);
		return result;
	}
	
	
	public void setOnTransferCompleted(TNotifyEvent value)
	{
		value.fpcDeepCopy(FOnTransferCompleted);
	}
	
	
	public TNotifyEvent getOnAbortTransfer()
	{
		TNotifyEvent result = new TNotifyEvent();
		FOnAbortTransfer.fpcDeepCopy(result);
		return result;
	}
	
	
	public void setOnAbortTransfer(TNotifyEvent value)
	{
		value.fpcDeepCopy(FOnAbortTransfer);
	}
	
	
	public TNotifyEvent getOnClose()
	{
		TNotifyEvent result = new TNotifyEvent();
		FOnClose.fpcDeepCopy(result);
		return result;
	}
	
	
	public void setOnClose(TNotifyEvent value)
	{
		value.fpcDeepCopy(FOnClose);
	}
	
	
	public TSBFTPSServerCommandReceivedEvent getOnCommandReceived()
	{
		TSBFTPSServerCommandReceivedEvent result = new TSBFTPSServerCommandReceivedEvent();
		FOnCommandReceived.fpcDeepCopy(result);
		return result;
	}
	
	
	public void setOnCommandReceived(TSBFTPSServerCommandReceivedEvent value)
	{
		value.fpcDeepCopy(FOnCommandReceived);
	}
	
	
	public TSBFTPSServerCommandUnhandledEvent getOnCommandUnhandled()
	{
		TSBFTPSServerCommandUnhandledEvent result = new TSBFTPSServerCommandUnhandledEvent();
		FOnCommandUnhandled.fpcDeepCopy(result);
		return result;
	}
	
	
	public void setOnCommandUnhandled(TSBFTPSServerCommandUnhandledEvent value)
	{
		value.fpcDeepCopy(FOnCommandUnhandled);
	}
	
	
	public TSBFTPSServerCommandProcessedEvent getOnCommandProcessed()
	{
		TSBFTPSServerCommandProcessedEvent result = new TSBFTPSServerCommandProcessedEvent();
		FOnCommandProcessed.fpcDeepCopy(result);
		return result;
	}
	
	
	public void setOnCommandProcessed(TSBFTPSServerCommandProcessedEvent value)
	{
		value.fpcDeepCopy(FOnCommandProcessed);
	}
	
	
	public TSBFTPSServerBeforeSendReplyEvent getOnBeforeSendReply()
	{
		TSBFTPSServerBeforeSendReplyEvent result = new TSBFTPSServerBeforeSendReplyEvent();
		FOnBeforeSendReply.fpcDeepCopy(result);
		return result;
	}
	
	
	public void setOnBeforeSendReply(TSBFTPSServerBeforeSendReplyEvent value)
	{
		value.fpcDeepCopy(FOnBeforeSendReply);
	}
	
	
	public TSBFTPSServerUsernameReceivedEvent getOnUsernameReceived()
	{
		TSBFTPSServerUsernameReceivedEvent result = new TSBFTPSServerUsernameReceivedEvent();
		FOnUsernameReceived.fpcDeepCopy(result);
		return result;
	}
	
	
	public void setOnUsernameReceived(TSBFTPSServerUsernameReceivedEvent value)
	{
		value.fpcDeepCopy(FOnUsernameReceived);
	}
}
