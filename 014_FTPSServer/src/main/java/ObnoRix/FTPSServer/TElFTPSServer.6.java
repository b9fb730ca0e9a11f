package ObnoRix.FTPSServer;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDataEvent;
import ObnoRix.SSLCommon.TSBOpenConnectionEvent;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBSendEvent;
import ObnoRix.SSLServer.TElSSLServer;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElFTPSServer extends TSBBaseObject
{

protected boolean FAuthenticated;
protected boolean FPassiveMode;
protected boolean FExtPassiveOnly;
protected TElFTPSServerMessageTable FMessageTable;
protected byte[] FReplySpool;
protected byte[] FReplySSLSpool;
protected byte[] FDataInSSLSpool;
protected byte[] FDataOutSSLSpool;
protected boolean FReplySent;
protected String FLastCommand;
protected String FLastTransferCommand;
protected boolean FControlChannelEncrypted;
protected boolean FDataChannelEncrypted;
protected boolean FEncryptDataChannel;
protected TSBFTPSInternalConnectionStatus FDataChannelStatus;
protected TElSSLServer FTplServer;
protected TElSSLServer FCmdSSLServer;
protected TElSSLServer FDataSSLServer;
protected TSBFTPSServerCommandProcessedEvent FOnCommandProcessed;
protected TSBFTPSServerBeforeSendReplyEvent FOnBeforeSendReply;
protected TSBFTPSServerDataPortChangeEvent FOnDataPortChange;
protected TSBFTPSServerDataConnectionNeededEvent FOnDataConnectionNeeded;
protected TSBFTPSServerFileInfoNeededEvent FOnFileInfoNeeded;
protected TSBFTPSServerEstablishSecureConnectionEvent FOnEstablishSecureConnection;
protected TSBFTPSServerExtPassiveModeRequestEvent FOnExtPassiveModeRequest;
protected TSBFTPSServerSiteCommandEvent FOnSiteCommand;


protected final void processCommandEPrt( String Param )
{
    final String EPRT = "EPRT";
	TSBBoolean Success = new TSBBoolean(  );
	String[] Params = new String[0];;
	String S = "";
	int I1 = 0;
	if ( !FAuthenticated )
	{
		sendCommandReply( EPRT, "", 530 );
		return;
	}
	if ( FExtPassiveOnly )
	{
		sendCommandReply( EPRT, "", 550 );
		return;
	}
	if ( (Param == null ? 0 : Param.length()) == 0 )
	{
		sendCommandReply( EPRT, "", 501 );
		return;
	}

	if ( (0) != SBUtils.getVersion() || (system.fpc_unicodestr_compare_equal( SBUtils.getUserName(), SBUtils.getCompanyName() ) != 0) )
	{
		if ( !SBFTPSServer.tickCounter(  )
		 )
		{
			sendCommandReply( EPRT, "", 421 );
			close(  );
			return;
		}
	}
	// The split must give exactly three fields: protocol, address and port.
	Params = SBStrUtils.stringSplit( Param, (char) (124), true );
	if ( (Params != null ? Params.length : 0) != 3 )
	{
		sendCommandReply( EPRT, "", 501 );
		return;
	}
	// Protocol "1" allows only digits and dots in the address. Protocol "2" allows only digits and
	// colons. Any other protocol gets 522, which lists 1 and 2.
	if ( system.fpc_unicodestr_compare_equal( Params[ 0 ], "1" ) == 0 )
	{
		S = Params[ 1 ];
		for ( I1 = 1; I1 <= (S == null ? 0 : S.length()) ; I1++ )
			if ( (S.charAt( I1 - 1 ) != (char) (46)) && ((S.charAt( I1 - 1 ) < (char) (48)) || (S.charAt( I1 - 1 ) > (char) (57))) )
			{
				sendCommandReply( "PORT", "", 501 );
				String[] pLocal0 = new String[1];
				system.fpc_initialize_array_unicodestring( pLocal0, 0 );;
				pLocal0[ 0 ] = S;
				SBUtils.releaseString( pLocal0 );
				S = pLocal0[ 0 ];
				return;
			}
	}
	else
	{
		if ( system.fpc_unicodestr_compare_equal( Params[ 0 ], "2" ) != 0 )
		{
			sendCommandReply( EPRT, "1,2", 522 );
			return;
		}
		S = Params[ 1 ];
		for ( I1 = 1; I1 <= (S == null ? 0 : S.length()) ; I1++ )
			if ( (S.charAt( I1 - 1 ) != (char) (58)) && ((S.charAt( I1 - 1 ) < (char) (48)) || (S.charAt( I1 - 1 ) > (char) (57))) )
			{
				sendCommandReply( "PORT", "", 501 );
				String[] pLocal1 = new String[1];
				system.fpc_initialize_array_unicodestring( pLocal1, 0 );;
				pLocal1[ 0 ] = S;
				SBUtils.releaseString( pLocal1 );
				S = pLocal1[ 0 ];
				return;
			}
	}

	String[] pLocal2 = new String[1];
	system.fpc_initialize_array_unicodestring( pLocal2, 0 );;
	pLocal2[ 0 ] = S;
	SBUtils.releaseString( pLocal2 );
	S = pLocal2[ 0 ];
	int[] pLocal3 = new int[1];
	boolean tempSet = SBStrUtils.tryStrToInt( Params[ 2 ], pLocal3 );
	I1 = pLocal3[ 0 ];
	// The port must parse and lie in 1..65535.
	if ( !tempSet  || I1 < 1 || I1 > 65535 )
	{
		sendCommandReply( "PORT", "", 501 );
		return;
	}
	// Success starts false, so with no OnDataPortChange handler EPRT always answers 425.
	TSBBoolean.assign(false).fpcDeepCopy(Success)
;
	if ( ((TSBFTPSServerDataPortChangeEvent)( (FOnDataPortChange))).method.code != null )
		((TSBFTPSServerDataPortChangeEvent)( (FOnDataPortChange))).invoke(this, Params[ 1 ], I1, Success)
;
	if ( TSBBoolean.not(Success) )
	{
		sendCommandReply( EPRT, "", 425 );
		return;
	}

	// Active mode is set only after the handler accepted the address and port.
	FPassiveMode = false;
	sendCommandReply( EPRT, "", 200 );
}

protected final void processCommandEPsv( TSBString Param )
{
    final String EPSV = "EPSV";
	TSBBoolean Success = new TSBBoolean(  );
	TSBInteger Port = new TSBInteger(  );
	String s = "";
	if ( !FAuthenticated )
	{
		sendCommandReply( EPSV, "", 530 );
		return;
	}
	if ( SBStrUtils.stringEquals(TSBString.assign(Param),"ALL",true) )
	{

		// After EPSV ALL, EPRT is refused with 550 for the rest of the session.
		FExtPassiveOnly = true;
		sendCommandReply( EPSV, "", 200 );
		return;
	}

	// Empty, "1" or "2" are accepted. Anything else gets 501.
	if (!( SBStrUtils.stringIsEmpty(TSBString.assign(Param)) ))
	{
		if ( TSBString.not_equal(Param,"1") )
		{
			if ( TSBString.not_equal(Param,"2") )
			{
				sendCommandReply( EPSV, "", 501 );
				return;
			}
		}
	}

	if ( (0) != SBUtils.getVersion() || (system.fpc_unicodestr_compare_equal( SBUtils.getUserName(), SBUtils.getCompanyName() ) != 0) )
	{
		if ( !SBFTPSServer.tickCounter(  )
		 )
		{
			sendCommandReply( EPSV, "", 421 );
			close(  );
			return;
		}
	}
	TSBBoolean.assign(false).fpcDeepCopy(Success)
;
	if ( ((TSBFTPSServerExtPassiveModeRequestEvent)( (FOnExtPassiveModeRequest))).method.code != null )
		((TSBFTPSServerExtPassiveModeRequestEvent)( (FOnExtPassiveModeRequest))).invoke(this, TSBString.assign(Param), Port, Success)
;
	// A refusal of an empty parameter gets 550. A refusal of "1" or "2" gets 522, which names the
	// other protocol.
	if ( TSBBoolean.not(Success) )
	{
		if ( SBStrUtils.stringIsEmpty(TSBString.assign(Param)) )
		{
			sendCommandReply( EPSV, TSBString.assign(Param), 550 );
			return;
		}
		if ( TSBString.not_equal(Param,"1") )
		{
			if ( TSBString.not_equal(Param,"2") )
			{
				sendCommandReply( EPSV, "1,2", 522 );
			}
			else
			{

				sendCommandReply( EPSV, "1", 522 );
			}
		}
		else
		{

			sendCommandReply( EPSV, "2", 522 );
		}
		return;
	}
	// The port goes in the 229 text between delimiters: port 50000 gives "|||50000|".
	s = "";
	String[] pLocal4 = new String[1];
	system.fpc_initialize_array_unicodestring( pLocal4, 0 );;
	pLocal4[ 0 ] = s;
	String[] pLocal5 = new String[3];
	system.fpc_initialize_array_unicodestring( pLocal5, 0 );;
	pLocal5[ 0 ] = "|||";
	pLocal5[ 1 ] = SBStrUtils.intToStr(TSBInteger.assign(Port));
	pLocal5[ 2 ] = "|";
	system.fpc_unicodestr_concat_multi( pLocal4, pLocal5 );
	s = pLocal4[ 0 ];
	sendCommandReply( EPSV, s, 229
	 );
	FPassiveMode = true;
}

protected final void processCommandSite( String Param )
{
    final String SITE = "SITE";
	TSBInteger ErrorCode = new TSBInteger(  );
	TSBString Response = new TSBString(  );
	if ( !FAuthenticated )
	{
		sendCommandReply( SITE, "", 530 );
		return;
	}
	// The preset 502 and empty response apply when no OnSiteCommand handler is set.
	TSBInteger.assign(502).fpcDeepCopy(ErrorCode)
;
	TSBString.assign(SBStrUtils.EmptyString).fpcDeepCopy(Response)
;
	if ( ((TSBFTPSServerSiteCommandEvent)( (FOnSiteCommand))).method.code != null )
		((TSBFTPSServerSiteCommandEvent)( (FOnSiteCommand))).invoke(this, Param, ErrorCode, Response)
;
	// An empty response uses the message table. Otherwise the handler's text is sent as a custom
	// reply with its code.
	if ( (Response.value == null ? 0 : Response.value.length()) <= 0 )
		sendCommandReply( SITE, Param, TSBInteger.assign(ErrorCode) );
	else

		sendCustomReply( TSBInteger.assign(ErrorCode), TSBString.assign(Response) );
}

protected final void sendReply( int Code, String Reply, String Command, 
	boolean Raw )
{

	TSBInteger SCode = new TSBInteger(  );
	TSBString SReplyToSend = new TSBString(  );
	byte[] ReplyData = new byte[0];
	String ReplyToSend = "";
	String TmpStr = "";
	String NormStr = "";
	int LineStart = 0;
	int LineEnd = 0;
	int I = 0;
	char NormChar = (char) 0;
	ReplyData = SBUtils.emptyArray();
	// Only one reply goes out per command. doDataConnectionNeeded clears this flag after a
	// preliminary 125 or 150 so the final reply can still follow.
	if ( FReplySent )
		return;
	ReplyToSend = Reply;
	// The handler may change both the code and the text. The changed code is what
	// OnCommandProcessed reports and what prefixes every line.
	if ( ((TSBFTPSServerBeforeSendReplyEvent)( (FOnBeforeSendReply))).method.code != null )
	{
		TSBInteger.assign(Code).fpcDeepCopy(SCode)
;
		TSBString.assign(ReplyToSend).fpcDeepCopy(SReplyToSend)
;
		((TSBFTPSServerBeforeSendReplyEvent)( (FOnBeforeSendReply))).invoke(this, SCode, SReplyToSend, Command);
		Code = TSBInteger.assign(SCode);
		ReplyToSend = TSBString.assign(SReplyToSend);
	}
	if ( ((TSBFTPSServerCommandProcessedEvent)( (FOnCommandProcessed))).method.code != null )
	{
		// While a transfer runs, replies to the transfer command itself do not fire
		// OnCommandProcessed. Replies to other commands still do.
		if ( !getTransferInProgress(  ) || SBUtils.compareStr(Command, FLastTransferCommand ) != 0 )
		{
			((TSBFTPSServerCommandProcessedEvent)( (FOnCommandProcessed))).invoke(this, Command, Code);
		}
	}

	LineStart = 0;
	NormStr = "";
	// An empty reply skips the loop and sends nothing, but FReplySent is still set.
	if ( !Raw )
	{
		// Each line gets the code prefix: "Code-" for inner lines, "Code " for the last one
		for ( I = 0; I <= (ReplyToSend == null ? 0 : ReplyToSend.length()) - 1; I++ )
		{
			// Work happens only at a line feed or at the last character. Trailing characters for
			// which isWhitespace holds are cut from each line. For code 211 and two lines, the
			// first becomes "211-..." and the last "211 ...", each ended by CRLF.
			if ( (ReplyToSend.charAt( I + 1 - 1 ) != (char) (10)) && ((ReplyToSend == null ? 0 : ReplyToSend.length()) - 1 != I) )
				continue;

			for ( LineEnd = I; LineStart <= LineEnd; LineEnd--)
				if ( !SBFTPSCommon.isWhitespace((byte)(ReplyToSend.charAt( LineEnd + 1 - 1 ))) )
					break;

			TmpStr = SBStrUtils.stringSubstring( ReplyToSend, (LineStart + 1), (LineEnd - LineStart + 1));
			if ( (ReplyToSend == null ? 0 : ReplyToSend.length()) - 1 != I )
				NormChar = (char) (45);
			else
				NormChar = (char) (32);

			String[] pLocal6 = new String[1];
			system.fpc_initialize_array_unicodestring( pLocal6, 0 );;
			pLocal6[ 0 ] = NormStr;
			String[] pLocal7 = new String[5];
			system.fpc_initialize_array_unicodestring( pLocal7, 0 );;
			pLocal7[ 0 ] = NormStr;
			pLocal7[ 1 ] = SBStrUtils.intToStr(Code);
			pLocal7[ 2 ] = system.fpc_uchar_to_unicodestr( NormChar );
			pLocal7[ 3 ] = TmpStr;
			pLocal7[ 4 ] = "\r\n";
			system.fpc_unicodestr_concat_multi( pLocal6, pLocal7 );
			NormStr = pLocal6[ 0 ];
			LineStart = I + 1;
		}
	}
	else

		NormStr = ReplyToSend;
	ReplyData = convertStringFromLocal( NormStr );
	// Plain control channel: append to FReplySpool. Encrypted channel whose SSL session is not
	// active yet: hold the bytes in FReplySSLSpool. Otherwise send through SSL.
	if ( !FControlChannelEncrypted )
	{
		I = FReplySpool != null ? FReplySpool.length : 0;
		byte[][] pLocal8 = new byte[1][];
		system.fpc_initialize_array_dynarr( pLocal8, 0 );;
		pLocal8[ 0 ] = FReplySpool;
		SBUtils.setLength( pLocal8, (I + (ReplyData  != null ? ReplyData.length : 0 )));
		FReplySpool = pLocal8[ 0 ];
		SBUtils.sbMove(ReplyData, 0, FReplySpool, I, (ReplyData  != null ? ReplyData.length : 0 ));
	}
	else if ( !((TElSSLClass)(((TElSSLServer)( (FCmdSSLServer)) )))
	.getActive(  ) )
	{
		I = FReplySSLSpool != null ? FReplySSLSpool.length : 0;
		byte[][] pLocal9 = new byte[1][];
		system.fpc_initialize_array_dynarr( pLocal9, 0 );;
		pLocal9[ 0 ] = FReplySSLSpool;
		SBUtils.setLength( pLocal9, (I + (ReplyData  != null ? ReplyData.length : 0 )));
		FReplySSLSpool = pLocal9[ 0 ];
		SBUtils.sbMove(ReplyData, 0, FReplySSLSpool, I, (ReplyData  != null ? ReplyData.length : 0 ));
	}
	else
		FCmdSSLServer.sendData( ReplyData);
	FReplySent = true;
}

protected final void sendCommandReply( String Command, String Parameters, 
	int Reply )
{
	String Msg = "";
	Msg = FMessageTable.getMessage( Reply, Command );
	// stringIndexOf is 1-based, so a result of 1 or more means the placeholder was found.
	if ( SBStrUtils.stringIndexOf( Msg, "%cmd%" ) >= 1 )
		Msg = SBStrUtils.stringReplace( Msg, "%cmd%", Command );
	if ( SBStrUtils.stringIndexOf( Msg, "%param%" ) >= 1 )
		Msg = SBStrUtils.stringReplace( Msg, "%param%", Parameters );
	sendReply( Reply, Msg, Command, false
	 );
}

protected final void doFileInfoNeeded( String Path, TElFTPSServerFileInfo Info, 
	TSBInteger ErrorCode )
{
	// ErrorCode is preset before the handler runs, so without a handler the caller gets this value
	// back.
	TSBInteger.assign(104448).fpcDeepCopy(ErrorCode)
;
	if ( ((TSBFTPSServerFileInfoNeededEvent)( (FOnFileInfoNeeded))).method.code != null )
		((TSBFTPSServerFileInfoNeededEvent)( (FOnFileInfoNeeded))).invoke(this, Path, Info, ErrorCode)
;
}

protected final void doDataConnectionNeeded( TSBBoolean Success )
{
	try
	{
	TSBFTPSInternalConnectionStatus PrevStatus = TSBFTPSInternalConnectionStatus.fcisNotConnected;
	TSBFTPSConnectionStatus NewStatus = TSBFTPSConnectionStatus.fcsDisconnected;
	TSBBoolean.assign(false).fpcDeepCopy(Success)
;
	// With no handler the command gets 451 and Success stays false.
	if ( ((TSBFTPSServerDataConnectionNeededEvent)( (FOnDataConnectionNeeded))).method.code == null )
	{
		sendCommandReply( FLastCommand, "", 451 );
		return;
	}
	PrevStatus = FDataChannelStatus;
	NewStatus = ((TSBFTPSServerDataConnectionNeededEvent)( (FOnDataConnectionNeeded))).invoke(this);
	// Handler status ordinal 0 maps to not connected, 1 to pending, anything else to connected.
	switch ( NewStatus.fpcOrdinal() )
	{
		case 0:
			FDataChannelStatus = TSBFTPSInternalConnectionStatus.fcisNotConnected;
			break;
		case 1:
			FDataChannelStatus = TSBFTPSInternalConnectionStatus.fcisPending;
			break;
		default :
			FDataChannelStatus = TSBFTPSInternalConnectionStatus.fcisConnected;
			break;
	}
	if ( FDataChannelStatus.fpcOrdinal() ==
	 0 )
	{
		// A channel that closes after being at ordinal 3 means the transfer ended: 226. Otherwise
		// it never opened: 425.
		if ( PrevStatus.fpcOrdinal() ==
		 3 )
			sendCommandReply( FLastCommand, "", 226 );
		else
			sendCommandReply( FLastCommand, "", 425 );
		return;
	}
	TSBBoolean.assign(true).fpcDeepCopy(Success)
;
	if ( FDataChannelStatus.fpcOrdinal() ==
	 3 )
	{
		if ( PrevStatus.fpcOrdinal() ==
		 0 )
		{
			// 125 is sent only when the channel goes straight from not connected to connected.
			sendCommandReply( FLastCommand, "", 125 );
			FReplySent = false;
		}
		// Recorded so that replies for this transfer command skip OnCommandProcessed while the
		// transfer runs.
		FLastTransferCommand = FLastCommand;
		if ( FEncryptDataChannel )
		{
			// Each data connection gets a fresh SSL server copied from FTplServer. Handlers are
			// attached before the user hook and open(), so the hook can still adjust the server
			// before it starts.
			FDataSSLServer = new TElSSLServer(  );
			FDataSSLServer.assignFromTemplate( FTplServer );
			((TElSSLClass)(((TElSSLServer)( (FDataSSLServer)) ))).setOnReceive((TSBReceiveEvent) new TSBReceiveEvent(this, "handleSSLServerReceive", new Class[]{TObject.class, Class.forName("[B"), int.class, TSBInteger.class}));
			FDataSSLServer.setOnSend((TSBSendEvent) new TSBSendEvent(this, "handleSSLServerSend", new Class[]{TObject.class, Class.forName("[B")}));
			FDataSSLServer.setOnData((TSBDataEvent) new TSBDataEvent(this, "handleSSLServerData", new Class[]{TObject.class, Class.forName("[B")}));
			FDataSSLServer.setOnOpenConnection((TSBOpenConnectionEvent) new TSBOpenConnectionEvent(this, "handleSSLServerOpenConnection", new Class[]{TObject.class}));
			FDataSSLServer.setOnCloseConnection((TSBCloseConnectionEvent) new TSBCloseConnectionEvent(this, "handleSSLServerCloseConnection", new Class[]{TObject.class, TSBCloseReason.class}));
			if ( ((TSBFTPSServerEstablishSecureConnectionEvent)( (FOnEstablishSecureConnection))).method.code != null )
				((TSBFTPSServerEstablishSecureConnectionEvent)( (FOnEstablishSecureConnection))).invoke(this, FDataSSLServer);
			FDataSSLServer.open(  );
			// Both data spools are emptied so no bytes from an earlier transfer leak into this
			// one.
			byte[][] pLocal10 = new byte[1][];
			system.fpc_initialize_array_dynarr( pLocal10, 0 );;
			pLocal10[ 0 ] = FDataInSSLSpool;
			SBUtils.setLength( pLocal10, 0 );
			FDataInSSLSpool = pLocal10[ 0 ];
			byte[][] pLocal11 = new byte[1][];
			system.fpc_initialize_array_dynarr( pLocal11, 0 );;
			pLocal11[ 0 ] = FDataOutSSLSpool;
			SBUtils.setLength( pLocal11, 0 );
			FDataOutSSLSpool = pLocal11[ 0 ];
			FDataChannelStatus = TSBFTPSInternalConnectionStatus.fcisEstablishingSSL;
			FDataChannelEncrypted = true;
		}
	}
	else if ( PrevStatus.fpcOrdinal() ==
	 0 )
	{
		// A pending channel reached from not connected gets 150, and the reply flag is cleared for
		// the final reply.
		sendCommandReply( FLastCommand, "", 150 );
		FReplySent = false;
	}
	}
	catch ( Throwable undeclared$ )
	{
		// Class.forName can throw a checked exception. It is passed on through rethrow$.
		throw rethrow$( undeclared$ );
	}
}

protected final void checkDataConnection(  )
{
	TSBBoolean Success = new TSBBoolean(  );
	TSBBoolean.assign(false).fpcDeepCopy(Success)
;
	// The handler is asked only while the status has ordinal 1.
	if ( FDataChannelStatus.fpcOrdinal() ==
	 1 )
		doDataConnectionNeeded( Success );
	if ( FDataChannelStatus.fpcOrdinal() ==
	2 )
	{
		// For ordinal 2, incoming bytes are read first so dataAvailable has input to process.
		// Output the SSL layer produced is then sent.
		receiveData(  );
		FDataSSLServer.dataAvailable(  );
		sendData(  );
	}
}

}
