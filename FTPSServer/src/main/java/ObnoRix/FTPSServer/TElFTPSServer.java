package ObnoRix.FTPSServer;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBString;
import ObnoRix.SSLCommon.TElSSLConnectionInfo;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDataEvent;
import ObnoRix.SSLCommon.TSBOpenConnectionEvent;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBSendEvent;
import ObnoRix.SSLServer.TElSSLServer;
import ObnoRix.SSLServer.TElSessionPool;
import ObnoRix.SSLServer.TSBAuthenticationLevel;
import ObnoRix.SSLServer.TSBServerSSLPredefinedConfiguration;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElFTPSServer extends TSBBaseObject 
{
	/**
	 * True between a successful open and close. dataAvailable and close throw while it is false,
	 * open throws while it is already true, and Destroy calls close only while it is set.
	 */
	protected boolean FActive;

  // Logged in
	protected boolean FAuthenticated;

	/**
	 * Name accepted by USER. PASS replies with a bad-sequence code while it is empty. A refused
	 * USER or PASS clears it, and so does REIN. USER stores it whether or not a password is still
	 * needed.
	 */
	protected String FUsername;

	/**
	 * First word of the SYST reply, followed by a space and "Type: L8". The constructor sets
	 * "WINDOWS", which gives "WINDOWS Type: L8".
	 */
	protected String FSystemType;

  //last one-word command, used to display in replies
	protected String FLastCommand;

	/**
	 * Command whose data transfer is running. doDataConnectionNeeded copies FLastCommand into it
	 * once the channel is connected. transferDataNeeded picks the listing format from it and
	 * transferCompleted picks the completion reply from it. While a transfer is in progress,
	 * sendReply skips OnCommandProcessed for replies that name this command.
	 */
	protected String FLastTransferCommand;

	/**
	 * Set by a successful RNFR. processCommand clears it, together with FRenameFrom, when any
	 * command other than RNTO arrives. RNTO clears it after trying, so RNTO is accepted only
	 * directly after RNFR.
	 */
	protected boolean FWasRNFR;

  //filename set by RNFR
	protected String FRenameFrom;

	/**
	 * PORT and EPRT clear it before their port handler runs. PASV and EPSV set it only after their
	 * reply is queued. The server does not read it anywhere else; the host that opens the data
	 * connection gets it through getPassiveMode.
	 */
	protected boolean FPassiveMode;

	/**
	 * Set by "EPSV ALL". While it is set, PORT, PASV and EPRT are refused. Only open resets it.
	 */
	protected boolean FExtPassiveOnly;

  //whether the file is being transferred in ASCII mode
	protected boolean FASCIIMode;

  // Data connection and transfer
	protected boolean FCurrentASCIIMode;

	/**
	 * Chooses UTF-8 or the default encoding for decoding command parameters and for encoding
	 * replies and listing lines. OPTS UTF8 ON and OFF switch it, and the constructor turns it on.
	 */
	protected boolean FUseUTF8;

	/**
	 * Supplies each reply text by code and command name. The callers substitute placeholders such
	 * as %cmd%, %param%, %dir% and %address%. open throws while it is null, and the constructor
	 * leaves it null.
	 */
	protected TElFTPSServerMessageTable FMessageTable;

	/**
	 * Control-channel plaintext not parsed yet. readCommandData appends to it directly, or
	 * handleSSLServerData does so when the control channel is encrypted. processCommandData
	 * consumes every complete line and keeps the unterminated rest at the front.
	 */
	protected byte[] FCommandSpool;

	/**
	 * Bytes waiting for the command-send handler. When the control channel is clear these are
	 * plaintext replies; when it is encrypted they are TLS records that FCmdSSLServer produced
	 * through handleSSLServerSend. sendReplyData hands all of it over and empties it.
	 */
	protected byte[] FReplySpool;

	/**
	 * Encoded replies queued while FCmdSSLServer exists but is not active yet, such as the
	 * greeting with implicit SSL. handleSSLServerOpenConnection pushes them through the session
	 * once the handshake opens the connection.
	 */
	protected byte[] FReplySSLSpool;

  // I/O spools
	protected byte[] FDataInSpool;

	/**
	 * Encrypted bytes read from the data connection that FDataSSLServer has not consumed yet.
	 * receiveData fills it, and handleSSLServerReceive serves it to the TLS engine in chunks.
	 */
	protected byte[] FDataInSSLSpool;

	/**
	 * Plaintext bound for the data connection, filled by processTransferData during downloads.
	 * sendData passes it straight to the data-send handler or, for an encrypted channel, into
	 * FDataSSLServer.
	 */
	protected byte[] FDataOutSpool;

	/**
	 * TLS records for the data connection, produced by FDataSSLServer through handleSSLServerSend.
	 * sendData hands them to the data-send handler, and the shutdown path in performTransfer waits
	 * for this spool to empty.
	 */
	protected byte[] FDataOutSSLSpool;

  // Transfer spool
	protected byte[] FTransferSpool;

	/**
	 * Number of bytes requested per call from OnTransferDataNeeded and OnDataReceive. The same
	 * value shifted left by three caps the spools: a spool is refilled only while it holds fewer
	 * than eight blocks, which is 524288 bytes for the default of 65536.
	 */
	protected int FTransferBlockSize;

	/**
	 * Largest number of list items requested from OnFileListItemRequest in one transferDataNeeded
	 * call. A long listing is therefore produced in batches, 64 items each by default.
	 */
	protected int FTransferListItems;

	/**
	 * Set when the progress handler returns true in its last parameter. The next pass of
	 * performTransfer then aborts the transfer, closes the data connection and sends the
	 * transfer-aborted reply.
	 */
	protected boolean FTransferAborted;

	/**
	 * Set by performTransfer once a download has drained or an upload's data is finished, and also
	 * by closeDataConnection. From then on performTransfer skips the transfer step and waits for
	 * the closing status.
	 */
	protected boolean FTransferFinished;

	/**
	 * Set when the data source is used up: a listing is complete, the host called
	 * transferDataFinished, or an upload's data channel reported its end. After that no more data
	 * is requested, and a download finishes once FDataOutSpool is empty.
	 */
	protected boolean FTransferDataFinished;

	/**
	 * True while a LIST, NLST or MLSD transfer produces its lines from OnFileListItemRequest
	 * instead of OnTransferDataNeeded.
	 */
	protected boolean FListInProgress;

	/**
	 * Set when OnFileListItemRequest returns a non-zero code. The current batch is then processed
	 * as the last one.
	 */
	protected boolean FListCompleted;

	/**
	 * Tells whether FTransferSize holds a real total. RETR takes the total from the file size, and
	 * the end of the data fixes it to FTransferProgress.
	 */
	protected boolean FTransferSizeKnown;

	/**
	 * Total passed to the progress handler. It is the file size for RETR and the ALLO size for
	 * STOR and APPE when that size is positive. Otherwise it is zero until the data ends.
	 */
	protected long FTransferSize;

	/**
	 * Size accepted by the last ALLO. STOR and APPE use it as FTransferSize when it is above zero,
	 * and transferCompleted and abortTransfer reset it, so it applies to one upload only.
	 */
	protected long FAllocateSize;

	/**
	 * Bytes handled so far. For downloads these are the source bytes removed from FTransferSpool,
	 * counted before the ASCII line-ending conversion; for uploads they are the bytes moved out of
	 * FDataInSpool.
	 */
	protected long FTransferProgress;

  //transfer states
	protected boolean FDownloadInProgress;

	/**
	 * True during STOR or APPE. dataAvailable runs performTransfer while this flag or
	 * FDownloadInProgress is set.
	 */
	protected boolean FUploadInProgress;

	/**
	 * Once true, sendReply drops further replies. processCommand clears it before each command, so
	 * each command sends one reply. Code that needs a second reply, such as a preliminary 125 or
	 * 150 followed later by 226, clears it again.
	 */
	protected boolean FReplySent;

	/**
	 * When this is set and bit 2 of FSecurityOptions is set, open starts TLS on the control
	 * channel before it queues the greeting, so no AUTH is needed.
	 */
	protected boolean FImplicitSSL;

	/**
	 * Bit flags as this class tests them: 1 lets USER work on a clear control channel; 2 allows
	 * TLS at all (AUTH, PROT, implicit SSL); 4 enables AUTH and PBSZ; 8 enables CCC; 16 allows a
	 * clear data channel (PROT C, AUTH TLS-C); 32 allows a protected one (PROT P, AUTH SSL or
	 * TLS-P). The default 63 sets all six.
	 */
	protected int FSecurityOptions;

	/**
	 * Routes control traffic through FCmdSSLServer. readCommandData then reads through the TLS
	 * engine, and sendReply hands replies to the session or queues them in FReplySSLSpool.
	 */
	protected boolean FControlChannelEncrypted;

	/**
	 * Set by CCC while the control TLS session shuts down. handleSSLServerCloseConnection then
	 * does not treat the close as the end of the session, and readCommandData drops the session
	 * once it is inactive.
	 */
	protected boolean FClearingControlChannel;

  // data channel encryption state
	protected boolean FDataChannelEncrypted;

	/**
	 * Whether the next data connection gets its own TLS session; doDataConnectionNeeded reads it.
	 * PROT sets it, AUTH SSL or TLS-P sets it true, AUTH TLS-C sets it false, and plain AUTH TLS
	 * leaves it as it was.
	 */
	protected boolean FEncryptDataChannel;

	/**
	 * Set when the control TLS session closes outside CCC. readCommandData then frees the session
	 * and calls close.
	 */
	protected boolean FControlChannelClosed;

	/**
	 * Data connection state, always compared by ordinal. Ordinals 0 to 2 stop performTransfer
	 * before it moves data. Ordinal 4 sends it down the TLS shutdown path, and ordinal 5 lets a
	 * finished transfer complete.
	 */
	protected TSBFTPSInternalConnectionStatus FDataChannelStatus;

	/**
	 * Template TLS server that holds the settings exposed by the cipher, version, certificate and
	 * session-pool accessors. Every control or data session copies it through assignFromTemplate
	 * when the session is created.
	 */
	protected TElSSLServer FTplServer;

	/**
	 * Control-channel TLS session. It stays null until AUTH or implicit SSL creates it, and it is
	 * freed after CCC, on a TLS close and in close.
	 */
	protected TElSSLServer FCmdSSLServer;

	/**
	 * Data-channel TLS session for one transfer. doDataConnectionNeeded creates it when
	 * FEncryptDataChannel is set, and dataConnectionClosed or close frees it.
	 */
	protected TElSSLServer FDataSSLServer;

	  /**
	   * MLST fact bits: SIZE 1, TYPE 4, MODIFY 8, CREATE 16, UNIX.MODE 32.
	   */
  //attributes to be included in FEAT answer
  // Directory and file listing
	protected int FMLSDFileAttributes;

  //internal
  // Helper structures
	protected TElFTPSServerFileInfo FTemporaryFileInfo;

	protected TNotifyEvent FOnOpen;

	/**
	 * Required by open. Pulls raw control-channel bytes from the host; it gets a buffer and its
	 * capacity and sets a count to the bytes it wrote. With TLS it is reached through
	 * handleSSLServerReceive.
	 */
	protected TSBReceiveEvent FOnCmdReceive;

	/**
	 * Required by open. Receives every byte block queued in FReplySpool, clear or encrypted, and
	 * must take all of it, because the spool is emptied afterwards.
	 */
	protected TSBSendEvent FOnCmdSend;

	protected TSBReceiveEvent FOnDataReceive;

	protected TSBSendEvent FOnDataSend;

	/**
	 * Required by open. Supplies download data in blocks of up to FTransferBlockSize bytes. Its
	 * arguments carry no end flag, so the host ends a download by calling transferDataFinished.
	 */
	protected TSBReceiveEvent FOnTransferDataNeeded;

	/**
	 * Required by open. Receives upload data as the whole of FTransferSpool at once; the spool is
	 * emptied afterwards.
	 */
	protected TSBSendEvent FOnTransferDataAvailable;

	/**
	 * Called with the progress and the total after each transfer step. Setting its last parameter
	 * to true aborts the transfer.
	 */
	protected TSBFTPSServerTransferProgressEvent FOnTransferProgress;

	protected TNotifyEvent FOnTransferCompleted;

	protected TNotifyEvent FOnAbortTransfer;

	protected TNotifyEvent FOnClose;

	/**
	 * Decides a USER command through Allow and NeedsPassword. Without a handler Allow stays false,
	 * so every user is refused.
	 */
	protected TSBFTPSServerUsernameReceivedEvent FOnUsernameReceived;

	/**
	 * Sees each parsed command before dispatch. Setting Ignore skips the built-in processing,
	 * including its reply; the host can answer with sendCustomReply instead.
	 */
	protected TSBFTPSServerCommandReceivedEvent FOnCommandReceived;

	protected TSBFTPSServerCommandUnhandledEvent FOnCommandUnhandled;

	protected TSBFTPSServerCommandProcessedEvent FOnCommandProcessed;

	protected TSBFTPSServerPasswordAuthEvent FOnPasswordAuth;

	/**
	 * May change the reply code and text just before formatting. It runs only for replies that
	 * pass the one-reply guard.
	 */
	protected TSBFTPSServerBeforeSendReplyEvent FOnBeforeSendReply;

	protected TSBFTPSServerDirectoryRequestEvent FOnWorkingDirectoryRequest;

	protected TSBFTPSServerDirectoryRequestEvent FOnMakeDirectoryRequest;

	protected TSBFTPSServerDirectoryRequestEvent FOnRemoveDirectoryRequest;

	protected TSBFTPSServerRestartTransferRequestEvent FOnRestartTransferRequest;

	protected TSBFTPSServerDirectoryRequestEvent FOnChangeDirectoryRequest;

  // Events
	protected TSBFTPSServerDataPortChangeEvent FOnDataPortChange;

	protected TSBFTPSServerPassiveModeRequestEvent FOnPassiveModeRequest;

	/**
	 * Returns the data connection status after the host tries to connect. Ordinal 0 means failure,
	 * 1 means pending, and any other ordinal means connected.
	 */
	protected TSBFTPSServerDataConnectionNeededEvent FOnDataConnectionNeeded;

	protected TSBFTPSServerDataConnectionCloseEvent FOnDataConnectionClose;

	protected TSBFTPSServerDirectoryRequestEvent FOnFileListRequest;

	/**
	 * Fills FTemporaryFileInfo with the next directory entry and reports a non-zero error code
	 * when no entries remain. LIST, NLST, MLSD and STAT on a directory need it.
	 */
	protected TSBFTPSServerFileListItemRequestEvent FOnFileListItemRequest;

	protected TNotifyEvent FOnFileListCompleted;

	protected TSBFTPSServerInformationRequestEvent FOnStatusRequest;

	protected TSBFTPSServerFileRequestEvent FOnFileRetrieveRequest;

	protected TSBFTPSServerFileAllocateEvent FOnFileAllocate;

	protected TSBFTPSServerFileRequestEvent FOnFileStoreRequest;

	protected TSBFTPSServerFileRequestEvent FOnFileAppendRequest;

	/**
	 * Fills FTemporaryFileInfo for a path. Callers set the wanted fact bits first and test
	 * attributeIncluded afterwards, so a fact left out of the included attributes counts as
	 * unavailable.
	 */
	protected TSBFTPSServerFileInfoNeededEvent FOnFileInfoNeeded;

	protected TSBFTPSServerFileRequestEvent FOnFileRemoveRequest;

	protected TSBFTPSServerFileRenameRequestEvent FOnFileRenameRequest;

	/**
	 * Receives each new control or data TLS server before open is called on it, so the host can
	 * adjust the session beyond the template.
	 */
	protected TSBFTPSServerEstablishSecureConnectionEvent FOnEstablishSecureConnection;

	protected TSBFTPSServerHostRequestEvent FOnHostRequest;

	protected TSBFTPSServerExtPassiveModeRequestEvent FOnExtPassiveModeRequest;

	/**
	 * Handles SITE. It gets the parameter and may set a reply code and a response text. An empty
	 * text makes the server send the message-table reply for that code.
	 */
	protected TSBFTPSServerSiteCommandEvent FOnSiteCommand;

	/**
	 * True while any download, including a listing, or any upload runs. Meanwhile LIST, NLST,
	 * MLST, MLSD, RETR, STOR, APPE and ALLO are refused with an action-unavailable reply, while
	 * ABOR, REIN and close abort the transfer.
	 */
	public final boolean getTransferInProgress() 
	{
		boolean result = false;
		result = FDownloadInProgress || FUploadInProgress;
		return result;
	}

	/**
	 * Encodes reply and listing text with the encoding FUseUTF8 selects. It is the counterpart of
	 * convertStringToLocal, so OPTS UTF8 changes both directions at once.
	 */
	protected final byte[] convertStringFromLocal(String St) 
	{
		byte[] result = new byte[0];
		if (!FUseUTF8)
			result = SBStrUtils.strToDefEncoding(St);
		else
			result = SBStrUtils.strToUTF8(St);
		return result;
	}

	/**
	 * Decodes command parameters only. processCommand turns the command word itself into a string
	 * with stringOfBytes, independent of FUseUTF8.
	 */
	protected final String convertStringToLocal(byte[] St) 
	{
		String result = "";
		if (!FUseUTF8)
			result = SBStrUtils.defEncodingToStr(St);
		else
			result = SBStrUtils.utf8ToStr(St);
		return result;
	}

	// Month abbreviations used in LIST output lines
	static String[] Monthes;

    // Format of the greeting used for evaluation installations; receives the remaining days.
	static String open$$434$SB_EVAL_CONTENT_TPL;

	/**
	 * Builds one Unix ls-style line for LIST and STAT. A null argument gives the "total 8" header
	 * line that LIST puts first. The owner, group and link count are fixed, and the size, date and
	 * name come from the file info whether or not those facts were included.
	 */
	protected final String listLineForFile(TElFTPSServerFileInfo FileInfo) 
	{
		String result = "";
		String St = "";
		if (FileInfo != null) 
		{
			// Without the UNIX.mode fact (bit 32) the permissions are made up. Entries whose type
			// ordinal is not 1 get 0777, and ordinal 1, the type mListLineForFile writes as
			// type=dir, gets 01777.
			if (!FileInfo.attributeIncluded(32))
				if (FileInfo.getFileType().fpcOrdinal() != 1) 
				{
					result = SBFTPSCommon.unixPermissionsToStringRwx(0777);
				}
				else 
				{
					result = SBFTPSCommon.unixPermissionsToStringRwx(01777);
				}
			else
				result = SBFTPSCommon.unixPermissionsToStringRwx(FileInfo.getUnixPermissions());
			// The link count, owner and group columns are fixed text, whatever the file info
			// holds.
			result = result + "    1";
			result = result + " user";
			result = result + "    ";
			result = result + " group";
			result = result + "     ";
			// The size is left-padded to 12 characters, so 1234 becomes eight spaces followed by
			// "1234". Longer numbers are kept whole and widen the line.
			St = SBStrUtils.intToStr(FileInfo.getSize());
			while ((St == null ? 0 : St.length()) < 12)
				St = " " + St;
			result = result + St;
			result = result + " ";
			// Monthes is indexed directly, so getMonth must return 0 to 11. The year adds 1900, so
			// getYear counts from 1900. The day below is padded to 4 characters.
			result = result + Monthes[FileInfo.getModificationDate().getMonth()];
			result = result + " ";
			St = SBStrUtils.intToStr(FileInfo.getModificationDate().getDate());
			while ((St == null ? 0 : St.length()) < 4)
				St = " " + St;
			result = result + St;
			result = result + " ";
			result = result + SBStrUtils.intToStr(FileInfo.getModificationDate().getYear() + 1900);
			result = result + " ";
			// The name goes last, unchanged, followed by CRLF.
			result = result + FileInfo.getName();
			result = result + "\r\n";
		}
		else
			result = "total" + " " + SBStrUtils.intToStr(8) + "\r\n";
		return result;
	}

	/**
	 * Builds an MLSx fact line: the facts in the fixed order type, size, modify, create,
	 * UNIX.mode, each ending in ';', then a space, the name and CRLF. For a file with facts 1 and
	 * 4 and a size of 10 the result is "type=file;size=10; name" plus CRLF. With no facts included
	 * it is a space, the name and CRLF.
	 */
	protected final String mListLineForFile(TElFTPSServerFileInfo FileInfo) 
	{
		String result = "";
		result = "";
		// Type ordinal 1 writes type=dir, 0 writes type=file and 2 writes type=cdir. Any other
		// ordinal writes no type fact, even when bit 4 is set.
		if (FileInfo.attributeIncluded(4)) 
		{
			if (FileInfo.getFileType().fpcOrdinal() != 1) 
			{
				if (FileInfo.getFileType().fpcOrdinal() != 0) 
				{
					if (FileInfo.getFileType().fpcOrdinal() == 2) 
					{
						result = result + "type=cdir;";
					}
				}
				else
					result = result + "type=file;";
			}
			else
				result = result + "type=dir;";
		}
		// The size is written only for entries whose type ordinal is not 1, even when the size
		// fact was requested.
		if (FileInfo.attributeIncluded(1) && FileInfo.getFileType().fpcOrdinal() != 1)
			result = result + "size=" + SBStrUtils.intToStr(FileInfo.getSize()) + ";";
		if (FileInfo.attributeIncluded(8))
			result = result + "modify=" + SBFTPSCommon.dateTimeToFTPTimeVal(FileInfo.getModificationDate()) + ";";
		if (FileInfo.attributeIncluded(16))
			result = result + "create=" + SBFTPSCommon.dateTimeToFTPTimeVal(FileInfo.getCreationDate()) + ";";
		if (FileInfo.attributeIncluded(32))
			result = result + "UNIX.mode=" + SBFTPSCommon.unixPermissionsToStringOct(FileInfo.getUnixPermissions()) + ";";
		result = result + " ";
		result = result + FileInfo.getName();
		result = result + "\r\n";
		return result;
	}

	/**
	 * Pulls control-channel bytes into FCommandSpool. In clear mode it asks the command-receive
	 * handler directly. With TLS it lets FCmdSSLServer pull ciphertext through
	 * handleSSLServerReceive and deliver plaintext through handleSSLServerData. It also completes
	 * CCC and handles a TLS-side close.
	 */
	protected final void readCommandData() 
	{
		TSBInteger ReadSize = new TSBInteger();
		byte[] Buffer = new byte[0];
		int OldSize = 0;
		if (!FControlChannelEncrypted) 
		{
			// At most 256 clear bytes are read per call, so a longer burst is parsed over several
			// dataAvailable calls.
			ReadSize = TSBInteger.assign(256);
			OldSize = FCommandSpool != null ? FCommandSpool.length : 0;
			byte[][] spoolBox = new byte[1][];
			system.fpc_initialize_array_dynarr(spoolBox,0);
			byte[][] spoolBox1 = spoolBox;
			spoolBox1[0] = Buffer;
			SBUtils.setLength(spoolBox1,TSBInteger.assign(ReadSize));
			Buffer = spoolBox1[0];
			// The handler reports the bytes it wrote in ReadSize. Zero or less leaves the spool
			// unchanged.
			FOnCmdReceive.invoke(this, Buffer,TSBInteger.assign(ReadSize),ReadSize);
			if (TSBInteger.greater(ReadSize,0)) 
			{
				byte[][] spoolBox2 = new byte[1][];
				system.fpc_initialize_array_dynarr(spoolBox2,0);
				byte[][] spoolBox3 = spoolBox2;
				spoolBox3[0] = FCommandSpool;
				SBUtils.setLength(spoolBox3,TSBInteger.assign(TSBInteger.plus(OldSize,ReadSize)));
				FCommandSpool = spoolBox3[0];
				SBUtils.sbMove(Buffer,0,FCommandSpool,OldSize,TSBInteger.assign(ReadSize));
			}
		}
		else 
		{
			// Second half of CCC: clearCommandSSLSession started the shutdown, and once the
			// session is inactive it is freed here and the channel is clear again. Returning at
			// this point leaves reading to the next call, which then uses the clear path.
			if (FClearingControlChannel && !FCmdSSLServer.getActive()) 
			{
				Object[] sslBox = new Object[1];
				sslBox[0] = FCmdSSLServer;
				SBUtils.freeAndNil(sslBox);
				FCmdSSLServer = (TElSSLServer) sslBox[0];
				FControlChannelEncrypted = false;
				FClearingControlChannel = false;
				return;
			}
			FCmdSSLServer.dataAvailable();
			// A close signalled during dataAvailable sets FControlChannelClosed through
			// handleSSLServerCloseConnection. The session is closed and freed here, and close()
			// below ends the server session.
			if (FControlChannelClosed) 
			{
				FCmdSSLServer.close(true);
				Object[] sslBox = new Object[1];
				sslBox[0] = FCmdSSLServer;
				SBUtils.freeAndNil(sslBox);
				FCmdSSLServer = (TElSSLServer) sslBox[0];
				FControlChannelEncrypted = false;
			}
		}
		if (FControlChannelClosed)
			close();
	}

	/**
	 * Splits FCommandSpool at line feeds and dispatches each line after cutting its trailing CR
	 * and LF bytes. For "NOOP\r\nPWD\r\nLI" it calls processCommand for "NOOP" and "PWD" and keeps
	 * "LI" at the front for the next call.
	 */
	protected final void processCommandData() 
	{
		int start=0,pos=0,end=0,length=0;
		int ch = 0;
		start = 0;
		pos = 0;
		length = FCommandSpool != null ? FCommandSpool.length : 0;
		while (length > pos) 
		{
			if ((FCommandSpool[pos] & 0xFF) != 10) 
			{
				pos = pos + 1;
				continue;
			}
			// Walks back from the LF over any CR or LF bytes. For "NOOP\r\n" starting at index 0
			// the LF is at 5 and end stops at 3, so the command is 3 - 0 + 1 = 4 bytes long.
			end = pos;
			while (end >= start) 
			{
				ch = FCommandSpool[end] & 0xFF;
				if (ch == 10 || ch == 13) 
				{
					end = end - 1;
				}
				else
					break;
			}
			processCommand(FCommandSpool,start,end-start + 1);
			// pos still points at the LF here. This skip is what moves past it, and it also drops
			// blank lines and leading blanks of the next command.
			while (length > pos && SBFTPSCommon.isWhitespace((byte)(FCommandSpool[pos] & 0xFF)))
				pos = pos + 1;
			start = pos;
		}
		// Only an unterminated tail survives. Its bytes move to the front and the spool shrinks to
		// it, or to nothing when every byte was consumed.
		if (length > start)
			SBUtils.sbMove(FCommandSpool,start,FCommandSpool,0,length - start);
		byte[][] spoolBox = new byte[1][];
		system.fpc_initialize_array_dynarr(spoolBox,0);
		byte[][] spoolBox1 = spoolBox;
		spoolBox1[0] = FCommandSpool;
		SBUtils.setLength(spoolBox1,length - start);
		FCommandSpool = spoolBox1[0];
	}

	/**
	 * Hands every queued reply byte to the command-send handler in one call and then empties the
	 * spool, so the handler must accept the whole block.
	 */
	protected final void sendReplyData() 
	{
		int size = 0;
		size = FReplySpool != null ? FReplySpool.length : 0;
		if (size > 0) 
		{
			FOnCmdSend.invoke(this, FReplySpool);
			byte[][] spoolBox = new byte[1][];
			system.fpc_initialize_array_dynarr(spoolBox,0);
			byte[][] spoolBox1 = spoolBox;
			spoolBox1[0] = FReplySpool;
			SBUtils.setLength(spoolBox1,0);
			FReplySpool = spoolBox1[0];
		}
	}


    /**
     * Parses one command line and dispatches it. The command word runs up to the first whitespace
     * byte and is upper-cased. The parameter starts one byte after the word, so "CWD  dir" with
     * two spaces yields " dir" with a leading space; trailing whitespace is trimmed from it.
     */
    protected final void processCommand(byte[] Command, int Index, int Size)
    {
        TSBBoolean Ignore = new TSBBoolean();
        byte[] TmpBuf = new byte[0];
        String Cmd = "";
        String Param = "";
        int CmdSize = 0;
        // The license check runs for every command line, before any parsing.
        SBUtils.checkLicenseKey();
        // skip leading Telnet control bytes
        for (CmdSize = 0; (Size > 0) && ((Command[Index] & 0xff) >= 240); Index++, Size--)
            ;
        for (CmdSize = 0; (Size > CmdSize) && (SBFTPSCommon.isWhitespace(Command[Index + CmdSize])
                == false); CmdSize++)
            ;
        byte[][] cmdHolder = new byte[1][];
        cmdHolder[0] = TmpBuf;
        SBUtils.setLength(cmdHolder, CmdSize);
        TmpBuf = cmdHolder[0];
        SBUtils.sbMove(Command, Index, TmpBuf, 0, CmdSize);
        // The command word goes through stringOfBytes rather than convertStringToLocal, so
        // FUseUTF8 affects only the parameter.
        Cmd = SBUtils.stringOfBytes(TmpBuf);
        Cmd = SBStrUtils.upperCase(Cmd);
        // A command word that fills the whole line means there is no parameter, so Param stays
        // empty.
        if (CmdSize < Size)
        {
            byte[][] argHolder = new byte[1][];
            argHolder[0] = TmpBuf;
            SBUtils.setLength(argHolder, Size - CmdSize - 1);
            TmpBuf = argHolder[0];
            SBUtils.sbMove(Command, Index + CmdSize + 1, TmpBuf, 0, Size - CmdSize - 1);
            // trim trailing whitespace from the parameter
            for (CmdSize = (TmpBuf != null) ? TmpBuf.length : 0; (CmdSize > 0) && SBFTPSCommon.isWhitespace(TmpBuf[CmdSize - 1]);
                 CmdSize--)
                ;
            byte[][] paramHolder = new byte[1][];
            paramHolder[0] = TmpBuf;
            SBUtils.setLength(paramHolder, CmdSize);
            TmpBuf = paramHolder[0];
            Param = convertStringToLocal(TmpBuf);
        }
        else
            Param = "";
        // Each command may send one reply; sendReply sets the guard after the first one.
        FReplySent = false;
        FLastCommand = Cmd;
        // With Ignore set, the command is consumed here. No built-in reply is sent, and a pending
        // RNFR is not cleared either, because that happens below.
        if (FOnCommandReceived.method.code != null)
        {

            TSBBoolean.assign(false).fpcDeepCopy(Ignore);
            FOnCommandReceived.invoke(this, Cmd, Param, Ignore);
            if (TSBBoolean.assign(Ignore))
                return;
        }
        // RNFR state survives only into the very next command. Anything but RNTO drops it, so a
        // later RNTO gets the bad-sequence reply.
        if (FWasRNFR && (SBUtils.compareStr(Cmd, "RNTO") != 0))
        {
            FWasRNFR = false;
            FRenameFrom = "";
        }
        if (SBUtils.compareStr(Cmd, "CWD") == 0)
            processCommandCwd(Param);
        else if (SBUtils.compareStr(Cmd, "PWD") == 0)
            processCommandPwd(Param);
        else if (SBUtils.compareStr(Cmd, "LIST") == 0)
            processCommandList(Param);
        else if (SBUtils.compareStr(Cmd, "DELE") == 0)
            processCommandDele(Param);
        else if (SBUtils.compareStr(Cmd, "ABOR") == 0)
            processCommandAbor(Param);
        else if (SBUtils.compareStr(Cmd, "MDTM") == 0)
            processCommandMdtm(Param);
        else if (SBUtils.compareStr(Cmd, "MKD") == 0)
            processCommandMkd(Param);
        else if (SBUtils.compareStr(Cmd, "NLST") == 0)
            processCommandNlst(Param);
        else if (SBUtils.compareStr(Cmd, "MLST") == 0)
            processCommandMlst(Param);
        else if (SBUtils.compareStr(Cmd, "MLSD") == 0)
            processCommandMlsd(Param);
        else if (SBUtils.compareStr(Cmd, "PASS") == 0)
            processCommandPass(Param);
        else if (SBUtils.compareStr(Cmd, "PASV") == 0)
            processCommandPasv(Param);
        else if (SBUtils.compareStr(Cmd, "PORT") == 0)
            processCommandPort(Param);
        else if (SBUtils.compareStr(Cmd, "QUIT") == 0)
            processCommandQuit(Param);
        else if (SBUtils.compareStr(Cmd, "RETR") == 0)
            processCommandRetr(Param);
        else if (SBUtils.compareStr(Cmd, "RMD") == 0)
            processCommandRmd(Param);
        else if (SBUtils.compareStr(Cmd, "RNFR") == 0)
            processCommandRnfr(Param);
        else if (SBUtils.compareStr(Cmd, "RNTO") == 0)
            processCommandRnto(Param);
        else if (SBUtils.compareStr(Cmd, "SIZE") == 0)
            processCommandSize(Param);
        else if (SBUtils.compareStr(Cmd, "ALLO") == 0)
            processCommandAllo(Param);
        else if (SBUtils.compareStr(Cmd, "STOR") == 0)
            processCommandStor(Param);
        else if (SBUtils.compareStr(Cmd, "APPE") == 0)
        {

            // APPE and EPSV take the parameter wrapped in a TSBString; the other commands take the
            // plain String.
            TSBString string = new TSBString();
            TSBString.assign(Param).fpcDeepCopy(string);
            processCommandAppe(string);
        }
        else if (SBUtils.compareStr(Cmd, "TYPE") == 0)
            processCommandType(Param);
        else if (SBUtils.compareStr(Cmd, "USER") == 0)
            processCommandUser(Param);
        else if (SBUtils.compareStr(Cmd, "HELP") == 0)
            processCommandHelp(Param);
        else if (SBUtils.compareStr(Cmd, "NOOP") == 0)
            processCommandNoop(Param);
        else if (SBUtils.compareStr(Cmd, "CDUP") == 0)
            processCommandCdup(Param);
        else if (SBUtils.compareStr(Cmd, "STAT") == 0)
            processCommandStat(Param);
        else if (SBUtils.compareStr(Cmd, "SYST") == 0)
            processCommandSyst(Param);
        else if (SBUtils.compareStr(Cmd, "REST") == 0)
            processCommandRest(Param);
        else if (SBUtils.compareStr(Cmd, "FEAT") == 0)
            processCommandFeat(Param);
        else if (SBUtils.compareStr(Cmd, "HOST") == 0)
            processCommandHost(Param);
        else if (SBUtils.compareStr(Cmd, "OPTS") == 0)
            processCommandOpts(Param);
        else if (SBUtils.compareStr(Cmd, "AUTH") == 0)
            processCommandAuth(Param);
        else if (SBUtils.compareStr(Cmd, "PBSZ") == 0)
            processCommandPbsz(Param);
        else if (SBUtils.compareStr(Cmd, "PROT") == 0)
            processCommandProt(Param);
        else if (SBUtils.compareStr(Cmd, "CCC") == 0)
            processCommandCcc(Param);
        else if (SBUtils.compareStr(Cmd, "REIN") == 0)
            processCommandRein(Param);
        else if (SBUtils.compareStr(Cmd, "MODE") == 0)
            processCommandMode(Param);
        else if (SBUtils.compareStr(Cmd, "EPRT") == 0)
            processCommandEPrt(Param);
        else if (SBUtils.compareStr(Cmd, "EPSV") == 0)
        {

            TSBString string = new TSBString();
            TSBString.assign(Param).fpcDeepCopy(string);
            processCommandEPsv(string);
        }
        else if (SBUtils.compareStr(Cmd, "SITE") == 0)
            processCommandSite(Param);
        else
        {

            // Unknown commands go to OnCommandUnhandled with the upper-cased name. Unless the
            // handler sets Ignore, the not-implemented reply follows.
            TSBBoolean.assign(false).fpcDeepCopy(Ignore);
            if (FOnCommandUnhandled.method.code != null)
            {

                FOnCommandUnhandled.invoke(this, FLastCommand, Param, Ignore);
            }
            if (TSBBoolean.not(Ignore))
                sendCommandReply(Cmd, Param, SBFTPSServer.FTP_CODE_CMD_NOT_IMPLEMENTED);
        }
    }

    /**
     * NOOP needs no login and replies 200 whatever its parameter is.
     */
    protected final void processCommandNoop(String Param)
    {

        sendCommandReply("NOOP", Param, 200);
    }

    /**
     * USER logs the session out first and then asks OnUsernameReceived. It is refused outright
     * unless the control channel is encrypted or bit 1 of FSecurityOptions allows clear logins. An
     * empty name gets the account-needed reply.
     */
    protected final void processCommandUser(String Param)
    {
        TSBBoolean Allow = new TSBBoolean();
        TSBBoolean NeedsPassword = new TSBBoolean();
        if (((Param == null) ? 0 : Param.length()) != 0)
        {

            if (FControlChannelEncrypted || ((FSecurityOptions & 1) == 1))
            {
                FAuthenticated = false;
                TSBBoolean.assign(false).fpcDeepCopy(Allow);
                TSBBoolean.assign(true).fpcDeepCopy(NeedsPassword);
                // Allow starts false and NeedsPassword true, so without a handler every name is
                // refused.
                if (FOnUsernameReceived.method.code != null)
                {

                    FOnUsernameReceived.invoke(this, Param, Allow, NeedsPassword);
                }
                if (!TSBBoolean.assign(Allow))
                {

                    sendCommandReply("USER", Param, SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
                    FUsername = "";
                }
                else
                {
                    // NeedsPassword true asks for PASS. False logs the user in at once with 230.
                    if (!TSBBoolean.not(NeedsPassword))
                    {
                        sendCommandReply("USER", Param, SBFTPSServer.FTP_CODE_PASSWORD_NEEDED);

                    }
                    else
                    {

                        sendCommandReply("USER", Param, 230);
                        FAuthenticated = true;
                    }
                    // The name is kept in both cases, because PASS needs it.
                    FUsername = Param;
                }
            }
            else
                sendCommandReply("USER", Param, SBFTPSServer.FTP_CODE_REQUEST_DENIED);

        }
        else

            sendCommandReply("USER", Param, SBFTPSServer.FTP_CODE_ACCOUNT_NEEDED);
    }

    /**
     * PASS checks the password for the name stored by USER through OnPasswordAuth. Allow starts
     * false, so without a handler every password is refused. The replies pass an empty string
     * instead of the parameter, so the password never appears in a reply.
     */
    protected final void processCommandPass(String Param)
    {
        TSBBoolean Allow = new TSBBoolean();
        if (!(((FUsername == null) ? 0 : FUsername.length()) != 0))
            sendCommandReply("PASS", "", SBFTPSServer.FTP_CODE_BAD_CMD_SEQUENCE);
        else

        {

            TSBBoolean.assign(false).fpcDeepCopy(Allow);
            if (FOnPasswordAuth.method.code != null)
                FOnPasswordAuth.invoke(this, FUsername, Param, Allow);
            if (!TSBBoolean.assign(Allow))

            {

                // A refused password also clears the name, so another PASS gets the bad-sequence
                // reply until USER is sent again.
                FUsername = "";
                sendCommandReply("PASS", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);

            }
            else

            {

                FAuthenticated = true;
                sendCommandReply("PASS", "", 230);
            }
        }
    }

    /**
     * SYST needs a login and no parameter. The reply text is built here rather than taken from the
     * message table; with the default system type it is 215 "WINDOWS Type: L8".
     */
    protected final void processCommandSyst(String Param)
    {
        String TypeReply = "";
        if (!FAuthenticated)
            sendCommandReply("SYST", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
        else

        {

            if (((Param == null) ? 0 : Param.length()) <= 0)
            {

                String[] replyHolder = new String[1];
                replyHolder[0] = TypeReply;
                String[] partsHolder = new String[3];
                String[] partsAlias = partsHolder;
                String[] partsRef = partsAlias;
                partsRef[0] = FSystemType;
                partsRef[1] = " ";
                partsRef[2] = "Type: L8";
                system.fpc_unicodestr_concat_multi(replyHolder, partsHolder);
                TypeReply = replyHolder[0];
                sendReply(215, TypeReply, "SYST", false);

            }
            else
                sendCommandReply("SYST", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);

        }
    }

    protected final void processCommandPwd(String Param)
    {
        TSBString CurDir = new TSBString();
        TSBInteger ErrorCode = new TSBInteger();
        String Msg = "";
        if (!FAuthenticated)
            sendCommandReply("PWD", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
        else

        {

            if (((Param == null) ? 0 : Param.length()) <= 0)
            {

                TSBString.assign("").fpcDeepCopy(CurDir);
                // The error code is preset to 104448. Without a handler, or with one that leaves
                // the code alone, vfsCodeToFTPCode turns it into 450. The handler sets zero on
                // success and fills CurDir.
                TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
                if (FOnWorkingDirectoryRequest.method.code != null)
                    FOnWorkingDirectoryRequest.invoke(this, CurDir, ErrorCode);
                if (!TSBInteger.not_equal(ErrorCode, 0))

                {

                    // The directory-OK text from the message table gets %dir% replaced with the
                    // handler's directory. stringIndexOf reports a hit as 1 or more here, so 0
                    // means the placeholder is absent.
                    Msg = FMessageTable.getMessage(SBFTPSServer.FTP_CODE_DIRECTORY_OK, FLastCommand);
                    if (SBStrUtils.stringIndexOf(Msg, "%dir%") >= 1)
                    {

                        Msg = SBStrUtils.stringReplace(Msg, "%dir%", TSBString.assign(CurDir));
                    }
                    sendReply(SBFTPSServer.FTP_CODE_DIRECTORY_OK, Msg, FLastCommand, false);

                }
                else

                    sendCommandReply("PWD", "", vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));

            }
            else
                sendCommandReply("PWD", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);

        }
    }

    protected final void processCommandType(String Param)
    {
        String typeArg = "";
        char typeChar = (char) 0;
        if (!FAuthenticated)
            sendCommandReply("TYPE", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
        else

        {

            if (((Param == null) ? 0 : Param.length()) != 0)
            {

                typeChar = system.upCase(Param.charAt(0));
                if (((Param == null) ? 0 : Param.length()) > 1)
                {

                    if ((((Param == null) ? 0 : Param.length()) < 3) || (Param.charAt(1) != ' '))
                    {

                        sendCommandReply("TYPE", Param, SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
                        return;

                    }
                    typeArg = SBStrUtils.stringSubstring(Param, 3, ((Param == null) ? 0 : Param.length()) - 2);
                }
                switch (typeChar)
                {
                    case 'A':
                    {
                        if ((((typeArg == null) ? 0 : typeArg.length()) != 0) && (SBUtils.compareStr(typeArg, "N") != 0))
                        {

                            sendCommandReply("TYPE", Param, SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
                            return;
                        }
                        // The mode applies from the next transfer on. prepareTransfer copies it
                        // into FCurrentASCIIMode, so a running transfer keeps its mode.
                        FASCIIMode = true;
                        break;
                    }
                    case 'I':
                    {
                        FASCIIMode = false;
                        break;
                    }
                    // "L 8" is accepted without changing FASCIIMode.
                    case 'L':
                    {
                        if (SBUtils.compareStr(typeArg, "8") != 0)
                        {

                            sendCommandReply("TYPE", Param, SBFTPSServer.FTP_CODE_PARAM_NOT_IMPLEMENTED);
                            return;
                        }
                        break;
                    }
                    default:
                    {
                        sendCommandReply("TYPE", Param, SBFTPSServer.FTP_CODE_PARAM_NOT_IMPLEMENTED);
                        return;
                    }
                }
                sendCommandReply("TYPE", Param, 200);

            }
            else
                sendCommandReply("TYPE", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);

        }
    }

    /**
     * REST accepts only decimal digits and hands the offset to OnRestartTransferRequest. The
     * server stores no offset itself, so any restart is up to the host. Success starts false, so
     * without a handler the reply is action-unavailable.
     */
    protected final void processCommandRest(String Param)
    {
        TSBBoolean Success = new TSBBoolean();
        String Msg = "";
        int idx = 0;
        long Size = 0L;
        if (!FAuthenticated)
            sendCommandReply("REST", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
        else

        {

            if (!(((Param == null) ? 0 : Param.length()) != 0))
                sendCommandReply("REST", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
            else

            {

                for (idx = 1; idx <= ((Param == null) ? 0 : Param.length()); idx++)
                {

                    if ((Param.charAt(idx - 1) < '0') || (Param.charAt(idx - 1) > '9'))
                    {

                        sendCommandReply("REST", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
                        return;

                    }
                }
                // A digit string that strToInt64Def cannot convert yields the -1 default and the
                // parameter-error reply.
                Size = SBStrUtils.strToInt64Def(Param, -1L);
                if (Size != -1L)
                {

                    TSBBoolean.assign(false).fpcDeepCopy(Success);
                    if (FOnRestartTransferRequest.method.code != null)
                        FOnRestartTransferRequest.invoke(this, Size, Success);
                    if (!TSBBoolean.not(Success))

                    {

                        Msg = FMessageTable.getMessage(SBFTPSServer.FTP_CODE_FILE_ACTION_PENDING, FLastCommand);
                        // %pos% in the pending-action text is replaced with the offset exactly as
                        // the client sent it.
                        if (SBStrUtils.stringIndexOf(Msg, "%pos%") >= 1)
                        {

                            Msg = SBStrUtils.stringReplace(Msg, "%pos%", Param);
                        }
                        sendReply(SBFTPSServer.FTP_CODE_FILE_ACTION_PENDING, Msg, FLastCommand, false);

                    }
                    else

                        sendCommandReply("REST", "", SBFTPSServer.FTP_CODE_ACTION_UNAVAILABLE);

                }
                else

                    sendCommandReply("REST", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);

            }
        }
    }

    /**
     * QUIT needs no login. In clear mode the 221 reply stays in FReplySpool, since close() does
     * not empty it, and dataAvailable still flushes it through sendReplyData after
     * processCommandData returns.
     */
    protected final void processCommandQuit(String Param)
    {
        if (((Param == null) ? 0 : Param.length()) <= 0)
        {

            sendCommandReply("QUIT", Param, 221);
            close();

        }
        else

        {

            sendCommandReply("QUIT", Param, SBFTPSServer.FTP_CODE_CMD_NOT_UNDERSTOOD);
        }
    }

    /**
     * CWD passes the path to OnChangeDirectoryRequest with the 104448 preset, which becomes 450
     * unless the handler sets zero. Success replies 250.
     */
    protected final void processCommandCwd(String Param)
    {
        TSBInteger ErrorCode = new TSBInteger();
        TSBString Dir = new TSBString();
        if (!FAuthenticated)
            sendCommandReply("CWD", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
        else

        {

            if (!(((Param == null) ? 0 : Param.length()) != 0))
                sendCommandReply("CWD", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
            else

            {

                TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
                TSBString.assign(Param).fpcDeepCopy(Dir);
                if (FOnChangeDirectoryRequest.method.code != null)
                    FOnChangeDirectoryRequest.invoke(this, Dir, ErrorCode);
                if (!TSBInteger.not_equal(ErrorCode, 0))

                {

                    sendCommandReply("CWD", Param, 250);

                }
                else

                    sendCommandReply("CWD", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));

            }
        }
    }

  /**
   * PORT takes six comma-separated decimals h1..h4,p1,p2. Only digits and commas are allowed, each
   * value must stay at or below 255, and missing or empty fields count as 0. The host gets the
   * dotted address and the port through OnDataPortChange; without a handler Success stays false
   * and the reply is service-unavailable.
   */
  protected final void processCommandPort(String Param)
  {
    TSBBoolean Success = new TSBBoolean();
    int[] Numbers = new int[6];
    String Address = "";
    int I = 0;
    int N = 0;

    int ALen = 0;
    if (!(FAuthenticated))
    {
      sendCommandReply("PORT", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
      return;
    }
    if (FExtPassiveOnly)
    {
      sendCommandReply("EPRT", "", SBFTPSServer.FTP_CODE_SERVICE_UNAVAILABLE);
      return;
    }
    if (((Param == null) ? 0 : Param.length()) == 0)
    {
      sendCommandReply("PORT", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
      return;
    }
    // Gate shared by PORT, PASV, EPRT and EPSV: when getVersion is non-zero or the user name
    // differs from the company name, tickCounter must return true, or the command is refused. EPRT
    // and EPSV also close the session in that case.
    if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
      if (!SBFTPSServer.tickCounter())
      {
        sendCommandReply("PORT", "", SBFTPSServer.FTP_CODE_SERVICE_UNAVAILABLE);
        return;
      }

    for (I = 1; I <= ((Param == null) ? 0 : Param.length()); I++)
      if ((Param.charAt(I - 1)) != ',')
      {
        if ((((Param.charAt(I - 1)) < '0') || ((Param.charAt(I - 1)) > '9')))
        {
          sendCommandReply("PORT", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
          return;
        }

      }

    I = 1;
    N = 1;
    ALen = 6;
    // Each of the six slots reads digits until a non-digit, and then N skips that separator. For
    // "...,19,137" the last two slots become 19 and 137.
    for (int stop = ALen ; I <= stop; ++I)
    {
      Numbers[I - 1] = 0;
      while ((((Param == null) ? 0 : Param.length()) >= N) && ((Param.charAt(N - 1)) >= '0') && ((Param.charAt(N - 1)) <= '9'))
      {
        Numbers[I - 1] = Numbers[I - 1] * 10 + ((Param.charAt(N - 1)) - 48);
        // The check runs after every digit, so an over-long value is refused as soon as it passes
        // 255.
        if (Numbers[I - 1] > 255)
        {
          sendCommandReply("PORT", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
          return;
        }
        ++N;
      }

      ++N;
    }

    Address = SBStrUtils.intToStr(Numbers[0]) + "." + SBStrUtils.intToStr(Numbers[1]) + "." + SBStrUtils.intToStr(Numbers[2]) + "." + SBStrUtils.intToStr(Numbers[3]);
    // The port is p1 * 256 + p2, so 19 and 137 give 4864 + 137 = 5001.
    I = (Numbers[4] << 8) + Numbers[5];
    TSBBoolean.assign(false).fpcDeepCopy(Success);
    // Active mode is set before the handler runs, so a handler that opens the data connection
    // connects to the new port instead of taking one from the listener of an earlier PASV.
    FPassiveMode = false;
    if (FOnDataPortChange.method.code != null)
      FOnDataPortChange.invoke(this, Address, I, Success);
    // Success starts false, so a missing handler or one that declines leaves the port unset and
    // refuses the command.
    if (TSBBoolean.not(Success))
    {
      sendCommandReply("PORT", Param, SBFTPSServer.FTP_CODE_SERVICE_UNAVAILABLE);
      return;
    }
    sendCommandReply("PORT", Param, 200);
  }

  /**
   * PASV needs a login and no parameter. OnPassiveModeRequest must return Success, an IPv4 address
   * and the listening port. The address is checked and split into up to four parts, the port into
   * its high and low byte, and the 227 text gets %address% replaced by "(h1,h2,h3,h4,p1,p2)".
   */
  protected final void processCommandPasv(String Param)
  {
    TSBBoolean Success = new TSBBoolean();
    TSBInteger Port = new TSBInteger();
    int[] Numbers = new int[6];
    TSBString SAddress = new TSBString();
    String Msg = "";
    String Address = "";
    int I = 0;
    int N = 0;
    int ALen = 0;
    int L = 0;

    if (!(FAuthenticated))
    {
      sendCommandReply("PASV", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
      return;
    }
    if (FExtPassiveOnly)
    {
      sendCommandReply("EPRT", "", SBFTPSServer.FTP_CODE_SERVICE_UNAVAILABLE);
      return;
    }
    if (((Param == null) ? 0 : Param.length()) > 0)
    {
      sendCommandReply("PASV", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
      return;
    }
    if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
      if (!SBFTPSServer.tickCounter())
      {
        sendCommandReply("PASV", "", SBFTPSServer.FTP_CODE_SERVICE_UNAVAILABLE);
        return;
      }

    // Success starts false and Address empty. Without a handler the reply is service-unavailable.
    TSBBoolean.assign(false).fpcDeepCopy(Success);
    if (FOnPassiveModeRequest.method.code != null)
    {
      TSBString.assign(Address).fpcDeepCopy(SAddress);
      FOnPassiveModeRequest.invoke(this, SAddress, Port, Success);
      Address = TSBString.assign(SAddress);
    }
    if (TSBBoolean.not(Success))
    {
      sendCommandReply("PORT", Param, SBFTPSServer.FTP_CODE_SERVICE_UNAVAILABLE);
      return;
    }

    I = 1;
    N = 1;
    L = 0;
    // Only digits and dots are allowed, and a part ends at a dot or at the last character. More
    // than four parts is refused; fewer leave the rest at 0. The parts are not range-checked.
    ALen = ((Address == null) ? 0 : Address.length());
    for (int stop = ALen ; I <= stop; ++I)
    {
      if (((((Address.charAt(I - 1) < '0') || (Address.charAt(I - 1) > '9'))) && ((Address.charAt(I - 1)) != '.')))
      {
        sendCommandReply("PORT", Param, SBFTPSServer.FTP_CODE_SERVICE_UNAVAILABLE);
        return;
      }

      // a number ends at a dot or at the last character of the address
      if ((Address.charAt(I - 1)) != '.')
      {
        if (((Address == null) ? 0 : Address.length()) > I)
          continue;
      }

      // Parts are counted as they end, so a fifth part is refused.
      ++L;
      if (L > 4)
      {
        sendCommandReply("PORT", Param, SBFTPSServer.FTP_CODE_SERVICE_UNAVAILABLE);
        return;
      }

      Numbers[L - 1] = 0;
      for (int I1 = N ; I1 <= I - 1; ++I1)
        Numbers[L - 1] = Numbers[L - 1] * 10 + ((Address.charAt(I1 - 1)) - 48);

      if ((Address.charAt(I - 1)) != '.')
        Numbers[L - 1] = Numbers[L - 1] * 10 + ((Address.charAt(I - 1)) - 48);

      N = I + 1;
    }

    // Port 5001 splits into 5001 >> 8 = 19 and 5001 & 255 = 137.
    Numbers[4] = TSBInteger.shr(Port, 8);
    Numbers[5] = TSBInteger.and(Port, 255);
    Address = "(" + SBStrUtils.intToStr(Numbers[0]) + "," + SBStrUtils.intToStr(Numbers[1]) + "," + SBStrUtils.intToStr(Numbers[2]) + "," + SBStrUtils.intToStr(Numbers[3]) + "," + SBStrUtils.intToStr(Numbers[4]) + "," + SBStrUtils.intToStr(Numbers[5]) + ")";
    Msg = FMessageTable.getMessage(227, "PASV");
    if (SBStrUtils.stringIndexOf(Msg, "%address%") >= 1)
      Msg = SBStrUtils.stringReplace(Msg, "%address%", Address);
    sendReply(227, Msg, "PASV", false);
    // Passive mode is recorded only after the reply has been queued.
    FPassiveMode = true;
  }

  /**
   * LIST needs a login, no running transfer and both list handlers. OnFileListRequest opens the
   * listing for the path. Then the data connection is requested and, if it is available or
   * pending, a download is set up whose data comes from OnFileListItemRequest in
   * transferDataNeeded.
   */
  protected final void processCommandList(String Param)
  {
    TSBInteger ErrorCode = new TSBInteger();
    TSBBoolean Success = new TSBBoolean();
    TSBString St = new TSBString();

    if (!(FAuthenticated))
    {
      sendCommandReply("LIST", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
      return;
    }
    if (getTransferInProgress())
    {
      sendCommandReply("LIST", Param, SBFTPSServer.FTP_CODE_ACTION_UNAVAILABLE);
      return;
    }

    // Both list handlers are needed: one opens the listing, and the other delivers the items
    // during the transfer.
    if ((FOnFileListRequest.method.code == null) || (FOnFileListItemRequest.method.code == null))
    {
      sendCommandReply("LIST", Param, SBFTPSServer.FTP_CODE_ACTION_UNAVAILABLE);
      return;
    }

    // The 104448 preset becomes 450 through vfsCodeToFTPCode unless the handler reports zero.
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    TSBString.assign(Param).fpcDeepCopy(St);
    FOnFileListRequest.invoke(this, St, ErrorCode);
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
      // in this case here we must notify the client application about
      // error. Application should determine the error and return it
      // to client's FTP software.
      sendCommandReply("LIST", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
      return;
    }

    // now we have a new directory listing session. Let's open sending port
    doDataConnectionNeeded(Success);
    // When Success is false, doDataConnectionNeeded has already sent the failure reply.
    if (!(TSBBoolean.assign((Success))))
      return;

    // doDataConnectionNeeded may have sent a preliminary reply. Clearing the guard lets the final
    // 226 from transferCompleted go out.
    FReplySent = false;
    TSBBoolean.assign(false).fpcDeepCopy(Success);
    // prepareTransfer empties FTransferSpool, so the header line must be added after this call.
    prepareTransfer();
    // The "total 8" header starts the listing. It goes through bytesOfString, not the FUseUTF8
    // encoding used for the item lines.
    FTransferSpool = SBUtils.bytesOfString(listLineForFile(null));
    // These flags make the same dataAvailable call run performTransfer, after it has flushed the
    // queued replies.
    FDownloadInProgress = true;
    FListInProgress = true;
  }

  /**
   * NLST works like LIST but without the header line. transferDataNeeded writes each entry as its
   * name plus CRLF.
   */
  protected final void processCommandNlst(String Param)
  {
    TSBInteger ErrorCode = new TSBInteger();
    TSBBoolean Success = new TSBBoolean();
    TSBString St = new TSBString();

    if (!(FAuthenticated))
    {
      sendCommandReply("NLST", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
      return;
    }
    if (getTransferInProgress())
    {
      sendCommandReply("NLST", Param, SBFTPSServer.FTP_CODE_ACTION_UNAVAILABLE);
      return;
    }

    if ((FOnFileListRequest.method.code == null) || (FOnFileListItemRequest.method.code == null))
    {
      sendCommandReply("NLST", Param, SBFTPSServer.FTP_CODE_ACTION_UNAVAILABLE);
      return;
    }

    TSBBoolean.assign(false).fpcDeepCopy(Success);
    TSBString.assign(Param).fpcDeepCopy(St);
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    FOnFileListRequest.invoke(this, St, ErrorCode);
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
      // in this case here we must notify the client application about
      // error. Application should determine the error and return it
      // to client's FTP software.
      sendCommandReply("NLST", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
      return;
    }

    // now we have a new directory listing session. Let's open sending port
    doDataConnectionNeeded(Success);
    if (!(TSBBoolean.assign((Success))))
      return;

    FReplySent = false;
    TSBBoolean.assign(false).fpcDeepCopy(Success);
    prepareTransfer();
    FDownloadInProgress = true;
    FListInProgress = true;
  }

  /**
   * MLST answers on the control channel, not over a data connection. It fetches the facts for one
   * path, using the mask set by OPTS MLST, and sends a three-part reply. With no fact handler, or
   * with a non-zero code, the error reply is sent instead.
   */
  protected final void processCommandMlst(String Param)
  {
    TSBInteger ErrorCode = new TSBInteger();
    String St = "";
    String Reply = "";

    if (!(FAuthenticated))
    {
      sendCommandReply("MLST", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
      return;
    }
    if (getTransferInProgress())
    {
      sendCommandReply("MLST", Param, SBFTPSServer.FTP_CODE_ACTION_UNAVAILABLE);
      return;
    }

    if (FOnFileInfoNeeded.method.code == null)
    {
      sendCommandReply("MLST", Param, SBFTPSServer.FTP_CODE_ACTION_UNAVAILABLE);
      return;
    }

    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    // The fact mask chosen by OPTS MLST decides what the handler is asked for and what
    // mListLineForFile writes.
    FTemporaryFileInfo.setIncludedAttributes(FMLSDFileAttributes);
    doFileInfoNeeded(Param, FTemporaryFileInfo, ErrorCode);
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
      // in this case here we must notify the client application about
      // error. Application should determine the error and return it
      // to client's FTP software.
      sendCommandReply("MLST", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
      return;
    }

    // now format the file/directory info
    St = mListLineForFile(FTemporaryFileInfo);
    // %path% in the table text is replaced with the client's path, unchanged.
    Reply = FMessageTable.getMessage(250, "MLST");
    if (SBStrUtils.stringIndexOf(Reply, "%path%") >= 1)
      Reply = SBStrUtils.stringReplace(Reply, "%path%", Param);

    // A raw multi-line reply is assembled here: "250-" plus the table text, then a space and the
    // fact line, which ends in CRLF, then "250 End". An example is "250-text", CRLF, "
    // type=file;size=10; name", CRLF, "250 End", CRLF.
    Reply = SBStrUtils.intToStr(250) + "-" + Reply + "\r\n";
    Reply = Reply + " " + St;
    Reply = Reply + SBStrUtils.intToStr(250) + " End\r\n";
    // Raw mode sends the text unchanged, so sendReply adds no code prefixes of its own.
    sendReply(250, Reply, "MLST", true);
  }

  /**
   * MLSD sets up a listing download like LIST, with fact lines from mListLineForFile and no
   * header.
   */
  protected final void processCommandMlsd(String Param)
  {
    TSBBoolean Success = new TSBBoolean();
    TSBString St = new TSBString();
    TSBInteger ErrorCode = new TSBInteger();

    if (!(FAuthenticated))
    {
      sendCommandReply("MLSD", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
      return;
    }
    if (getTransferInProgress())
    {
      sendCommandReply("MLSD", Param, SBFTPSServer.FTP_CODE_ACTION_UNAVAILABLE);
      return;
    }

    if ((FOnFileListRequest.method.code == null) || (FOnFileListItemRequest.method.code == null))
    {
      sendCommandReply("MLSD", Param, SBFTPSServer.FTP_CODE_ACTION_UNAVAILABLE);
      return;
    }

    TSBBoolean.assign(false).fpcDeepCopy(Success);
    TSBString.assign(Param).fpcDeepCopy(St);
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    FOnFileListRequest.invoke(this, St, ErrorCode);
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
      // in this case here we must notify the client application about
      // error. Application should determine the error and return it
      // to client's FTP software.
      sendCommandReply("MLSD", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
      return;
    }

    // now we have a new directory listing session. Let's open sending port
    doDataConnectionNeeded(Success);
    if (!(TSBBoolean.assign((Success))))
      return;

    FReplySent = false;
    TSBBoolean.assign(false).fpcDeepCopy(Success);
    // In MLSD things are a bit different:
    // we always use binary mode for listing directory.
    prepareTransfer();
    // This is set after prepareTransfer, which copies FASCIIMode, so MLSD data is never
    // line-ending converted, even in ASCII mode.
    FCurrentASCIIMode = false;
    FDownloadInProgress = true;
    FListInProgress = true;
  }

  /**
   * RETR looks up the file size first, lets OnFileRetrieveRequest open the file, requests the data
   * connection and sets up a download fed by OnTransferDataNeeded. Without a retrieve handler the
   * 104448 preset gives 450.
   */
  protected final void processCommandRetr(String Param)
  {
    TSBInteger ErrorCode = new TSBInteger();
    TSBBoolean Success = new TSBBoolean();

    if (!(FAuthenticated))
    {
      sendCommandReply("RETR", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
      return;
    }
    if (getTransferInProgress())
    {
      sendCommandReply("RETR", Param, SBFTPSServer.FTP_CODE_ACTION_UNAVAILABLE);
      return;
    }

    // first obtain the file size
    FTemporaryFileInfo.setIncludedAttributes(1);
    // A failed size lookup does not stop RETR. The size fact is cleared, so the transfer runs with
    // an unknown total.
    doFileInfoNeeded(Param, FTemporaryFileInfo, ErrorCode);
    if (TSBInteger.not_equal(ErrorCode, 0))
      FTemporaryFileInfo.setIncludedAttributes(0);
    // doFileInfoNeeded overwrote the code, so it is preset again for the retrieve handler.
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);

    // now let the application prepare the file for sending
    if (FOnFileRetrieveRequest.method.code != null)
      FOnFileRetrieveRequest.invoke(this, Param, ErrorCode);
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
      // in this case here we must notify the client application about
      // error. Application should determine the error and return it
      // to client's FTP software.
      sendCommandReply("RETR", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
      return;
    }

    // now we have a downloading session. Let's open a sending port
    doDataConnectionNeeded(Success);
    // The failure reply was already sent. abortTransfer notifies the host through OnAbortTransfer,
    // because the file request had succeeded, and clears the transfer state.
    if (!(TSBBoolean.assign((Success))))
    {
      // here we need to close the connection and notify the event handler
      abortTransfer();
      return;
    }

    FReplySent = false;
    prepareTransfer();
    // A negative size or a missing size fact leaves the total unknown and zero. Otherwise the file
    // size becomes the progress total.
    if (!FTemporaryFileInfo.attributeIncluded(1) || FTemporaryFileInfo.getSize() < 0)
      FTransferSizeKnown = false;
    else
      FTransferSizeKnown = true;
    if (!FTransferSizeKnown)
      FTransferSize = 0;
    else
      FTransferSize = FTemporaryFileInfo.getSize();
    FDownloadInProgress = true;
  }

  /**
   * ABOR needs a login and no parameter. Without a transfer it only replies 226. With one it
   * aborts the transfer, closes the data connection and sends two replies: transfer-aborted, then
   * 226.
   */
  protected final void processCommandAbor(String Param)
  {
    if (!(FAuthenticated))
    {
      sendCommandReply("ABOR", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
      return;
    }

    if (((Param == null) ? 0 : Param.length()) > 0)
    {
      sendCommandReply("ABOR", Param, SBFTPSServer.FTP_CODE_CMD_NOT_UNDERSTOOD);
      return;
    }

    if (!getTransferInProgress())
    {
      sendCommandReply("ABOR", Param, 226);
      return;
    }

    abortTransfer();
    dataConnectionClosed(true);
    sendCommandReply("ABOR", Param, SBFTPSServer.FTP_CODE_TRANSFER_ABORTED);
    // The first reply set the guard; clearing it lets the 226 follow.
    FReplySent = false;
    sendCommandReply("ABOR", Param, 226);
  }

  /**
   * ALLO needs a login and no running transfer. The whole parameter must parse as a 64-bit number,
   * so "512 R 64" is a parameter error, and "-1" itself is treated as unparsable. Success starts
   * true, so without a handler the allocation is accepted and kept for the next STOR or APPE.
   */
  protected final void processCommandAllo(String Param)
  {
    TSBBoolean Success = new TSBBoolean();
    long Size = 0;

    if (!(FAuthenticated))
    {
      sendCommandReply("ALLO", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
      return;
    }
    if (getTransferInProgress())
    {
      sendCommandReply("ALLO", Param, SBFTPSServer.FTP_CODE_ACTION_UNAVAILABLE);
      return;
    }

    Size = SBStrUtils.strToInt64Def(Param, -1);
    if (Size == -1)
    {
      sendCommandReply("ALLO", Param, SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
      return;
    }

    // allocation is allowed unless the application refuses it
    TSBBoolean.assign(true).fpcDeepCopy(Success);
    // A handler that sets Success to false gets the disk-quota reply, and the previous ALLO size
    // stays.
    if (FOnFileAllocate.method.code != null)
      FOnFileAllocate.invoke(this, Size, Success);
    if (TSBBoolean.not(Success))
    {
      sendCommandReply("ALLO", Param, SBFTPSServer.FTP_CODE_DISK_QUOTA_EXCEEDED);
      return;
    }
    // Remembered for the next upload only; transferCompleted and abortTransfer reset it.
    FAllocateSize = Size;
    sendCommandReply("ALLO", Param, 200);
  }

  /**
   * STOR asks OnFileStoreRequest to prepare the file; without a handler the 104448 preset gives
   * 450. It then requests the data connection and sets up an upload whose data reaches the host
   * through OnTransferDataAvailable.
   */
  protected final void processCommandStor(String Param)
  {
    TSBBoolean Success = new TSBBoolean();
    TSBInteger ErrorCode = new TSBInteger();

    if (!(FAuthenticated))
    {
      sendCommandReply("STOR", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
      return;
    }
    if (getTransferInProgress())
    {
      sendCommandReply("STOR", Param, SBFTPSServer.FTP_CODE_ACTION_UNAVAILABLE);
      return;
    }

    // now let the application prepare to store the file
    TSBBoolean.assign(false).fpcDeepCopy(Success);
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    if (FOnFileStoreRequest.method.code != null)
      FOnFileStoreRequest.invoke(this, Param, ErrorCode);
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
      // in this case here we must notify the client application about
      // error. Application should determine the error and return it
      // to client's FTP software.
      sendCommandReply("STOR", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
      return;
    }

    // now we have an uploading session. Let's open a receiving port
    doDataConnectionNeeded(Success);
    if (!(TSBBoolean.assign((Success))))
    {
      // here we need to close the connection and notify the event handler
      abortTransfer();
      return;
    }

    FReplySent = false;
    prepareTransfer();
    // A positive ALLO size becomes the progress total. Otherwise the total stays zero and unknown.
    if (FAllocateSize > 0)
      FTransferSize = FAllocateSize;
    FUploadInProgress = true;
  }


  /**
   * APPE follows the STOR steps with OnFileAppendRequest. Its completion reply comes from the last
   * branch of transferCompleted, because only LIST, NLST, MLSD, RETR and STOR have their own
   * branches there.
   */
  protected final void processCommandAppe(TSBString Param)
  {
    TSBBoolean Success;

    TSBInteger ErrorCode = new TSBInteger();

    if (!FAuthenticated)
    {
      sendCommandReply("APPE", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
      return;
    }
    if (getTransferInProgress())
    {
      sendCommandReply("APPE", TSBString.assign(Param), SBFTPSServer.FTP_CODE_ACTION_UNAVAILABLE);
      return;
    }
    Success = TSBBoolean.assign(false);
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);

    if (FOnFileAppendRequest.method.code != null) {
        FOnFileAppendRequest.invoke(this, TSBString.assign(Param), ErrorCode);
    }
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
    	sendCommandReply("APPE", TSBString.assign(Param), vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
    }
    else
    {

      doDataConnectionNeeded(Success);
      if (!TSBBoolean.assign(Success))

        abortTransfer();

      else
      {


        FReplySent = false;
        prepareTransfer();
        if(FAllocateSize > 0)
        {
        	FTransferSize = FAllocateSize;
        }
        FUploadInProgress = true;

      }
    }

  }

  /**
   * CDUP needs a login and no parameter, and it goes to OnChangeDirectoryRequest as a change to
   * "..". Success replies 250.
   */
  protected final void processCommandCdup(String Param)
  {
    TSBString Dir;

    TSBInteger ErrorCode = new TSBInteger();

    if (!FAuthenticated)
    {
      sendCommandReply("CDUP", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
      return;
    }
    if ((Param == null ? 0 : Param.length()) > 0)
    {
      sendCommandReply("CDUP", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
      return;
    }
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    Dir = TSBString.assign("..");
    if (FOnChangeDirectoryRequest.method.code != null) {
        FOnChangeDirectoryRequest.invoke(this, Dir, ErrorCode);
    }
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
    	sendCommandReply("CDUP", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
    }
    else
    {
      sendCommandReply("CDUP", Param, 250);
    }

  }

  /**
   * SIZE needs a login and a path. In ASCII mode no lookup is made and the size fact is cleared,
   * so the reply is action-unavailable. In binary mode the size fact is requested and sent as a
   * 213 reply holding the plain number.
   */
  protected final void processCommandSize(String Param)
  {
    TSBInteger ErrorCode = new TSBInteger();

    String Reply;

    Reply = "";
    if (!FAuthenticated)
    {
      sendCommandReply("SIZE", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
      return;
    }
    if ((Param == null ? 0 : Param.length()) == 0)
    {
      sendCommandReply("SIZE", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
      return;
    }
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);

    if (!FASCIIMode)
    {
      FTemporaryFileInfo.setIncludedAttributes(1);
      doFileInfoNeeded(Param, FTemporaryFileInfo, ErrorCode);
    }
    else
      FTemporaryFileInfo.setIncludedAttributes(0);

    if (TSBInteger.not_equal(ErrorCode, 0))
    {
    	sendCommandReply("SIZE", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
    }
    else
    {

      // The handler can clear the size fact to say that no size is known, which gives the
      // action-unavailable reply.
      if (!FTemporaryFileInfo.attributeIncluded(1))

        sendCommandReply("SIZE", Param, SBFTPSServer.FTP_CODE_ACTION_UNAVAILABLE);

      else
      {


        Reply = SBStrUtils.intToStr(FTemporaryFileInfo.getSize());
        sendReply(213, Reply, "SIZE", false);

      }
    }

  }

  /**
   * MDTM asks for the modification fact (bit 8) and replies 213 with dateTimeToFTPTimeVal of the
   * date. A handler that clears the fact gets action-unavailable; with no handler the preset gives
   * 450.
   */
  protected final void processCommandMdtm(String Param)
  {
  	TSBInteger ErrorCode = new TSBInteger();

    String Reply;

    Reply = "";
    if (!FAuthenticated)
    {
      sendCommandReply("MDTM", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
      return;
    }
    if ((Param == null ? 0 : Param.length()) == 0)
    {
      sendCommandReply("MDTM", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
      return;
    }
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);

    FTemporaryFileInfo.setIncludedAttributes(8);
    doFileInfoNeeded(Param, FTemporaryFileInfo, ErrorCode);

    if (TSBInteger.not_equal(ErrorCode, 0))
    {
    	sendCommandReply("MDTM", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
    }
    else
    {

      if (!FTemporaryFileInfo.attributeIncluded(8))

        sendCommandReply("MDTM", Param, SBFTPSServer.FTP_CODE_ACTION_UNAVAILABLE);

      else
      {


        Reply = SBFTPSCommon.dateTimeToFTPTimeVal(FTemporaryFileInfo.getModificationDate());
        sendReply(213, Reply, "MDTM", false);

      }
    }

  }

  /**
   * MKD passes the name to OnMakeDirectoryRequest as a TSBString that the handler may rewrite. On
   * success the directory-OK text gets %dir% replaced by the handler's value, which need not match
   * the client's parameter.
   */
  protected final void processCommandMkd(String Param)
  {
    TSBInteger ErrorCode = new TSBInteger();
    TSBString Dir;

    String Msg;

    Msg = "";
    if (!FAuthenticated)
    {
      sendCommandReply("MKD", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
      return;
    }
    if ((Param == null ? 0 : Param.length()) == 0)
    {
      sendCommandReply("MKD", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
      return;
    }
    Dir = TSBString.assign(Param);
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    if (FOnMakeDirectoryRequest.method.code != null) {
        FOnMakeDirectoryRequest.invoke(this, Dir, ErrorCode);
    }
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
    	sendCommandReply("MKD", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
    }
    else
    {
      Msg = FMessageTable.getMessage(SBFTPSServer.FTP_CODE_DIRECTORY_OK, FLastCommand);
      if (SBStrUtils.stringIndexOf(Msg, "%dir%") >=  1)
        Msg = SBStrUtils.stringReplace(Msg, "%dir%", TSBString.assign(Dir));
      sendReply(SBFTPSServer.FTP_CODE_DIRECTORY_OK, Msg, FLastCommand, false);
    }

  }

  /**
   * RMD sends the path to OnRemoveDirectoryRequest. Zero replies 250, and any other code goes
   * through vfsCodeToFTPCode; with no handler the preset gives 450.
   */
  protected final void processCommandRmd(String Param)
  {
    TSBInteger ErrorCode = new TSBInteger();
    TSBString Dir;

    if (!FAuthenticated)
    {
      sendCommandReply("RMD", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
      return;
    }
    if ((Param == null ? 0 : Param.length()) == 0)
    {
      sendCommandReply("RMD", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
      return;
    }
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    Dir = TSBString.assign(Param);
    if (FOnRemoveDirectoryRequest.method.code != null) {
        FOnRemoveDirectoryRequest.invoke(this, Dir, ErrorCode);
    }
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
    	sendCommandReply("RMD", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
    }
    else
    {
      sendCommandReply("RMD", Param, 250);
    }

  }

  /**
   * DELE works the same way through OnFileRemoveRequest.
   */
  protected final void processCommandDele(String Param)
  {
    TSBInteger ErrorCode = new TSBInteger();

    if (!FAuthenticated)
    {
      sendCommandReply("DELE", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
      return;
    }
    if ((Param == null ? 0 : Param.length()) == 0)
    {
      sendCommandReply("DELE", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
      return;
    }
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    if (FOnFileRemoveRequest.method.code != null) {
	    FOnFileRemoveRequest.invoke(this, Param, ErrorCode);
	  }

    if (TSBInteger.not_equal(ErrorCode, 0))
    {
    	sendCommandReply("DELE", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
    }
    else
    {
      sendCommandReply("DELE", Param, 250);
    }

  }

  /**
   * RNFR checks the source by asking OnFileInfoNeeded for the type fact. Without that handler the
   * 104448 preset stays and the reply is 450. On success the name is stored for RNTO and the
   * pending-action reply is sent.
   */
  protected final void processCommandRnfr(String Param)
  {
    TSBInteger ErrorCode = new TSBInteger();

    if (!FAuthenticated)
    {
      sendCommandReply("RNFR", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
      return;
    }
    if ((Param == null ? 0 : Param.length()) == 0)
    {
      sendCommandReply("RNFR", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
      return;
    }
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);

    if (FOnFileInfoNeeded.method.code != null) {
      FTemporaryFileInfo.setIncludedAttributes(4);
      FOnFileInfoNeeded.invoke(this, Param, FTemporaryFileInfo, ErrorCode);
    }

    if (TSBInteger.not_equal(ErrorCode, 0))
    {
      sendCommandReply("RNFR", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
    }
    else
    {
      FWasRNFR = true;
      FRenameFrom = Param;
      sendCommandReply("RNFR", Param, SBFTPSServer.FTP_CODE_FILE_ACTION_PENDING);
    }

  }

  /**
   * RNTO needs a login, a name and an RNFR directly before it. OnFileRenameRequest gets the old
   * and the new name, and the rename state is dropped whatever the outcome.
   */
  protected final void processCommandRnto(String Param)
  {
    TSBInteger ErrorCode = new TSBInteger();

    if (!FAuthenticated)
    {
      sendCommandReply("RNTO", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
      return;
    }
    if ((Param == null ? 0 : Param.length()) == 0)
    {
      sendCommandReply("RNTO", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
      return;
    }
    if (!FWasRNFR)
    {
      sendCommandReply("RNTO", "", SBFTPSServer.FTP_CODE_BAD_CMD_SEQUENCE);
      return;
    }
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    if (FOnFileRenameRequest.method.code != null) {
    	FOnFileRenameRequest.invoke(this, FRenameFrom,
      Param, ErrorCode);
    }
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
      sendCommandReply("RNTO", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
    }
    else
    {
      sendCommandReply("RNTO", Param, 250);
    }
    FWasRNFR = false;
    FRenameFrom = "";

  }

  /**
   * FEAT builds a raw multi-line reply: "211-" with the table text, then one feature per line
   * indented by a space, then "211 END". UTF8, MLST and MLSD are always listed; HOST, SIZE, MDTM
   * and REST STREAM only when the handlers that serve them are set. The TLS lines depend on
   * FSecurityOptions.
   */
  protected final void processCommandFeat(String Param)
  {
    String Features;

    Features = "";
    if (!FAuthenticated)
    {
      sendCommandReply("FEAT", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
      return;
    }

    if ((Param == null ? 0 : Param.length()) > 0)
    {
      sendCommandReply("FEAT", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
      return;
    }

    Features = FMessageTable.getMessage(211, "FEAT");
    Features = SBStrUtils.intToStr(211) + "-" + Features + "\r\n";
    Features = Features + " UTF8\r\n";

    if (FOnHostRequest.method.code != null)
        Features = Features + " HOST\r\n";
    if (FOnFileInfoNeeded.method.code != null)
    {
        Features = Features + " SIZE\r\n";
        Features = Features + " MDTM\r\n";
    }
    if (FOnRestartTransferRequest.method.code != null)
        Features = Features + " REST STREAM\r\n";

    // Facts enabled in FMLSDFileAttributes get a '*'. With the default mask 31 the line reads "
    // MLST Type*,Size*,Modify*,Create*". UNIX.mode is not advertised here.
    Features = Features + " MLST ";
    if ((FMLSDFileAttributes & 4) == 0)
      Features = Features + "Type,";
    else
      Features = Features + "Type*,";

    if ((FMLSDFileAttributes & 1) == 0)
      Features = Features + "Size,";
    else
      Features = Features + "Size*,";

    if ((FMLSDFileAttributes & 8) == 0)
      Features = Features + "Modify,";
    else
      Features = Features + "Modify*,";

    if ((FMLSDFileAttributes & 16) == 0)
      Features = Features + "Create";
    else
      Features = Features + "Create*";

    Features = Features + "\r\n MLSD\r\n";

    // AUTH and PBSZ are advertised when bits 4 and 2 are both set. With the default 63 the AUTH
    // line reads " AUTH TLS;SSL;TLS-C;TLS-P", and CCC follows because bit 8 is set.
    if ((FSecurityOptions & 4) != 0 && (FSecurityOptions & 2) != 0)
    {
      Features = Features + " PBSZ\r\n";
      Features = Features + " AUTH TLS";
      if ((FSecurityOptions & 16) != 0)
      {
          Features = Features + ";SSL;TLS-C";
      }
      if ((FSecurityOptions & 32) != 0)
      {
        Features = Features + ";TLS-P";
      }
      Features = Features + "\r\n";
      if ((FSecurityOptions & 8) != 0)
          Features = Features + " CCC\r\n";
    }

    // PROT lists C for bit 16 and P for bit 32, or "C;P;" when both are set.
    if ((FSecurityOptions & 2) != 0)
    {
      if ((FSecurityOptions & 16) != 0 && (FSecurityOptions & 32) != 0)
          Features = Features + " PROT C;P;\r\n";
      else
        if ((FSecurityOptions & 16) != 0)
          
          Features = Features + " PROT C\r\n";
        else
        if ((FSecurityOptions & 32) != 0)
          
          Features = Features + " PROT P\r\n";
        
    }
    Features = Features + SBStrUtils.intToStr(211) + " END\r\n";

    sendReply(211, Features, "FEAT", true);

  }

	/**
	 * OPTS needs a login and a parameter, which is split at its first space into a command and
	 * options, both upper-cased. "MLST" sets the fact mask, and "UTF8 ON" or "UTF8 OFF" switches
	 * the encoding. Anything else, including UTF8 with other options, gets the parameter-error
	 * reply.
	 */
	protected final void processCommandOpts(String Param)
	{
		String Cmd;
		TSBBoolean Success = new TSBBoolean();
		String Options;
		String Response;
		int pos;
		int start;

		Cmd = "";
		Options = "";
		pos = 0;
		start = 0;
		Response = "";
		if (!FAuthenticated)
			sendCommandReply("OPTS", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
		else
		{
			if (((Param == null) ? 0 : Param.length()) == 0)
				sendCommandReply("OPTS", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
			else
			{
				pos = 1;
				while ((pos - 1 < ((Param == null) ? 0 : Param.length())) && (Param.charAt( pos - 1) != (char)32))
					pos++;
				if (pos - 1 < ((Param == null) ? 0 : Param.length()))
				{
					Cmd = SBStrUtils.stringSubstring(Param, 1, pos - 1);
					// For "UTF8 ON" the space is at pos 5, so the command is characters 1 to 4 and
					// the options start at 6 with length 7 - 5 = 2, which is "ON".
					Options = SBStrUtils.stringSubstring(Param, pos + 1, ((Param == null) ? 0 : Param.length()) - pos);
				}
				// No space means the whole parameter is the command and the options are empty.
				if (((Cmd == null) ? 0 : Cmd.length()) == 0)
				{
					Cmd = Param;
					Options = "";
				}

				Cmd = SBStrUtils.upperCase(Cmd);
				Options = SBStrUtils.upperCase(Options);

				TSBBoolean.assign(false).fpcDeepCopy(Success);
				if (SBUtils.compareStr(Cmd, "MLST") == 0)
				{
					// The mask is rebuilt from scratch, so "OPTS MLST" with no facts turns every
					// fact off.
					FMLSDFileAttributes = 0;
					pos = 1;
					start = pos;
					while (pos - 1 < ((Options == null) ? 0 : Options.length()))
					{
						// A fact counts only when a ';' ends it: "type;size" enables TYPE only,
						// while "type;size;" enables both. Unknown facts are ignored.
						if (Options.charAt( pos - 1) == (char)59)
						{
							Cmd = SBStrUtils.stringSubstring(Options, start, pos - start);

							if (SBUtils.compareStr(Cmd, "TYPE") != 0)
							{
								if (SBUtils.compareStr(Cmd, "SIZE") != 0)
								{
									if (SBUtils.compareStr(Cmd, "MODIFY") != 0)
									{
										if (SBUtils.compareStr(Cmd, "CREATE") != 0)
										{
											if (SBUtils.compareStr(Cmd, "UNIX.MODE") == 0)
												FMLSDFileAttributes |= 32;
										}
										else
											FMLSDFileAttributes |= 16;
									}
									else
										FMLSDFileAttributes |= 8;
								}
								else
									FMLSDFileAttributes |= 1;

							}
							else
								FMLSDFileAttributes |= 4;
							start = pos + 1;
						}
						pos++;
					}
					// The reply lists the facts now enabled, for example "MLST OPTS Type;Size;"
					// after "type;size;".
					Response = "MLST OPTS ";
					if ((FMLSDFileAttributes & 4) != 0)
					{
						String ref[] = {Response}; system.fpc_unicodestr_concat(ref, Response, "Type;"); Response = ref[0];
					}
					if ((FMLSDFileAttributes & 1) != 0)
					{
						String ref[] = {Response}; system.fpc_unicodestr_concat(ref, Response, "Size;"); Response = ref[0];
					}
					if ((FMLSDFileAttributes & 8) != 0)
					{
						String ref[] = {Response}; system.fpc_unicodestr_concat(ref, Response, "Modify;"); Response = ref[0];
					}
					if ((FMLSDFileAttributes & 16) != 0)
					{
						String ref[] = {Response}; system.fpc_unicodestr_concat(ref, Response, "Create;"); Response = ref[0];
					}
					if ((FMLSDFileAttributes & 32) != 0)
					{
						String ref[] = {Response}; system.fpc_unicodestr_concat(ref, Response, "UNIX.mode;"); Response = ref[0];
					}
					TSBBoolean.assign(true).fpcDeepCopy(Success);
				}
				else if (SBUtils.compareStr(Cmd, "UTF8") == 0)
					if (SBUtils.compareStr(Options, "ON") != 0)
					{
						// OFF and ON both reply with "OPTS UTF8 " followed by the table's 200 text
						// for an empty command name.
						if (SBUtils.compareStr(Options, "OFF") == 0)
						{
							FUseUTF8 = false;
							TSBBoolean.assign(true).fpcDeepCopy(Success);
							String ref[] = {Response}; system.fpc_unicodestr_concat(ref, "OPTS UTF8 ", FMessageTable.getMessage(200, "")); Response = ref[0];
						}
					}
					else
					{
						FUseUTF8 = true;
						TSBBoolean.assign(true).fpcDeepCopy(Success);
						String ref[] = {Response}; system.fpc_unicodestr_concat(ref, "OPTS UTF8 ", FMessageTable.getMessage(200, "")); Response = ref[0];
					}

				if (!TSBBoolean.assign(Success))
					sendCommandReply("OPTS", Param, SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
				else
					sendReply(200, Response, "OPTS", false);
			}
		}
	}

	/**
	 * HELP needs no login. A parameter selects the table entry for "HELP <PARAM>", and an empty
	 * result falls back to the plain "HELP" entry. The text is prefixed with "214-", %code% is
	 * replaced by 214, and the result goes out raw, so any closing line must come from the table
	 * text.
	 */
	protected final void processCommandHelp(String Param)
	{
		String HelpMessage;

		HelpMessage = "";
		if (((Param == null) ? 0 : Param.length()) > 0)
		{
			String ref[] = {""}; system.fpc_unicodestr_concat(ref, "HELP ", SBStrUtils.upperCase(Param)); HelpMessage = FMessageTable.getMessage(214, ref[0]);
		}
		else
			HelpMessage = "";

		if (((HelpMessage == null) ? 0 : HelpMessage.length()) == 0)
			HelpMessage = FMessageTable.getMessage(214, "HELP");

		// Prepends "214-" to the help text.
		String ref[] = {HelpMessage}; system.fpc_unicodestr_concat_multi(ref, new String[] {String.valueOf(SBStrUtils.intToStr(214)), "-", HelpMessage}); HelpMessage = ref[0];

		if (SBStrUtils.stringIndexOf(HelpMessage, "%code%") >= 1)
			HelpMessage = SBStrUtils.stringReplace(HelpMessage, "%code%", SBStrUtils.intToStr(214));

		this.sendReply(214, HelpMessage, "HELP", true);
	}

	/**
	 * STAT needs a login. Without a parameter it reports the text from OnStatusRequest. With one
	 * it looks up the path and replies with a single listing line for a file or a full listing for
	 * a directory.
	 */
	protected final void processCommandStat(String Param)
	{
		TSBInteger ErrorCode = new TSBInteger();
		TSBString Status = new TSBString();
		TSBString Msg = new TSBString();

		if (!FAuthenticated)
			sendCommandReply("STAT", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
		else
		{
			if (((Param == null) ? 0 : Param.length()) == 0)
			{
				TSBString.assign("").fpcDeepCopy(Status);
				if (FOnStatusRequest.method.code != null)
					FOnStatusRequest.invoke(this, Status);
				// An empty status text, or no handler, gives the action-not-taken reply. Otherwise
				// %param% and %status% fill the table's 200 text.
				if (SBStrUtils.sbLength(Status) <= 0)
					sendCommandReply("STAT", Param, SBFTPSServer.FTP_CODE_ACTION_NOT_TAKEN);
				else
				{
					TSBString.assign(FMessageTable.getMessage(200, "STAT")).fpcDeepCopy(Msg);
					TSBString.assign(SBStrUtils.stringReplace(TSBString.assign(Msg), "%param%", Param)).fpcDeepCopy(Msg);
					TSBString.assign(SBStrUtils.stringReplace(TSBString.assign(Msg), "%status%", TSBString.assign(Status))).fpcDeepCopy(Msg);
					sendReply(200, TSBString.assign(Msg), "STAT", false);
				}
			}
			else
			{
				// The path needs the type fact, since that decides between a file line and a
				// directory listing.
				FTemporaryFileInfo.setIncludedAttributes(FMLSDFileAttributes);
				doFileInfoNeeded(Param, FTemporaryFileInfo, ErrorCode);
				if (!TSBInteger.not_equal(ErrorCode, 0))
				{
					if (!FTemporaryFileInfo.attributeIncluded(4))
						sendCommandReply("STAT", Param, SBFTPSServer.FTP_CODE_ACTION_NOT_TAKEN);
					else
					{
						// Type ordinal 1 is listed as a directory through the list handlers; any
						// other type gets a single line.
						if (FTemporaryFileInfo.getFileType().fpcOrdinal() == 1)
						{
							if (FOnFileListRequest.method.code != null && FOnFileListItemRequest.method.code != null)
							{
								TSBString.assign(Param).fpcDeepCopy(Msg);
								TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
								FOnFileListRequest.invoke(this, Msg, ErrorCode);
								if (!TSBInteger.not_equal(ErrorCode, 0))
								{
									TSBString.assign("").fpcDeepCopy(Status);
									// The error code is not reset between items, so the handler
									// must set a non-zero code to end the loop. There is no batch
									// limit here, and every item goes into one reply.
									do
									{
										FTemporaryFileInfo.setIncludedAttributes(FMLSDFileAttributes);
										FOnFileListItemRequest.invoke(this, FTemporaryFileInfo, ErrorCode);
										if (TSBInteger.equal(ErrorCode, 0))
											TSBString.plus(Status, listLineForFile(FTemporaryFileInfo)).fpcDeepCopy(Status);
									}
									while (!TSBInteger.not_equal(ErrorCode, 0));
									// The collected lines, each ending in CRLF, replace %status%
									// in the 212 text. The reply is not raw, so sendReply prefixes
									// every line with 212.
									TSBString.assign(FMessageTable.getMessage(212, "STAT")).fpcDeepCopy(Msg);
									TSBString.assign(SBStrUtils.stringReplace(TSBString.assign(Msg), "%param%", Param)).fpcDeepCopy(Msg);
									TSBString.assign(SBStrUtils.stringReplace(TSBString.assign(Msg), "%status%", TSBString.assign(Status))).fpcDeepCopy(Msg);
									sendReply(212, TSBString.assign(Msg), "STAT", false);
								}
								else
									sendCommandReply("STAT", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
							}
							else
								sendCommandReply("STAT", Param, SBFTPSServer.FTP_CODE_ACTION_NOT_TAKEN);
						}
						else
						{
							// An entry that is not a directory gets one listLineForFile line in a
							// 213 reply.
							TSBString.assign(listLineForFile(FTemporaryFileInfo)).fpcDeepCopy(Status);
							TSBString.assign(FMessageTable.getMessage(213, "STAT")).fpcDeepCopy(Msg);
							TSBString.assign(SBStrUtils.stringReplace(TSBString.assign(Msg), "%param%", Param)).fpcDeepCopy(Msg);
							TSBString.assign(SBStrUtils.stringReplace(TSBString.assign(Msg), "%status%", TSBString.assign(Status))).fpcDeepCopy(Msg);
							sendReply(213, TSBString.assign(Msg), "STAT", false);
						}
					}
				}
				else
					sendCommandReply("STAT", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
			}
		}
	}

	/**
	 * AUTH needs no login, but it needs a parameter and bits 4 and 2. The 234 reply is queued
	 * before establishCommandSSLSession sets FControlChannelEncrypted, so it leaves in clear text
	 * ahead of the handshake.
	 */
	protected final void processCommandAuth(String Param)
	{
		String Cmd;

		Cmd = "";
		if (((Param == null) ? 0 : Param.length()) == 0)
			sendCommandReply("AUTH", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
		else
		{
			if ((FSecurityOptions & 4) == 0 || (FSecurityOptions & 2) == 0)
				sendCommandReply("AUTH", Param, SBFTPSServer.FTP_CODE_REQUEST_DENIED);
			else
			{
				// TLS keeps the current data-channel setting. TLS-C needs bit 16 and turns data
				// encryption off, SSL and TLS-P need bit 32 and turn it on, and other mechanisms
				// get the not-implemented reply.
				Cmd = SBStrUtils.upperCase(Param);
				if (SBUtils.compareStr(Cmd, "TLS") != 0)
				{
					if (SBUtils.compareStr(Cmd, "TLS-C") != 0)
					{
						if (SBUtils.compareStr(Cmd, "SSL") != 0 && SBUtils.compareStr(Cmd, "TLS-P") != 0)
							sendCommandReply("AUTH", Param, SBFTPSServer.FTP_CODE_PARAM_NOT_IMPLEMENTED);
						else
						{
							if ((FSecurityOptions & 32) != 0)
							{
								sendCommandReply("AUTH", Param, 234);
								establishCommandSSLSession();
								// Dropping the login makes the client send USER and PASS again
								// over the encrypted channel.
								FAuthenticated = false;
								FEncryptDataChannel = true;
							}
							else
								sendCommandReply("AUTH", Param, SBFTPSServer.FTP_CODE_REQUEST_DENIED);
						}
					}
					else
					{
						if ((FSecurityOptions & 16) != 0)
						{
							sendCommandReply("AUTH", Param, 234);
							establishCommandSSLSession();
							FAuthenticated = false;
							FEncryptDataChannel = false;
						}
						else
							sendCommandReply("AUTH", Param, SBFTPSServer.FTP_CODE_REQUEST_DENIED);
					}
				}
				else
				{
					sendCommandReply("AUTH", Param, 234);
					establishCommandSSLSession();
					FAuthenticated = false;
				}
			}
		}
	}

	/**
	 * PBSZ needs bit 4 and accepts only "0". It needs no login and changes no state.
	 */
	protected final void processCommandPbsz(String Param)
	{
		if ((FSecurityOptions & 4) != 0)
		{
			if (((Param == null) ? 0 : Param.length()) != 0)
			{
				if (SBUtils.compareStr(Param, "0") == 0)
					sendCommandReply("PBSZ", Param, 200);
				else
					sendCommandReply("PBSZ", Param, SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
			}
			else
				sendCommandReply("PBSZ", Param, SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
		}
		else
			sendCommandReply("PBSZ", Param, SBFTPSServer.FTP_CODE_REQUEST_DENIED);
	}

	/**
	 * PROT needs bit 2; "C" also needs bit 16, and "P" needs bit 32. It sets FEncryptDataChannel,
	 * which takes effect at the next data connection, so a connection already open keeps its mode.
	 */
	protected final void processCommandProt(String Param)
	{
		if ((FSecurityOptions & 2) != 0)
		{
			if (((Param == null) ? 0 : Param.length()) != 0)
				if (SBUtils.compareStr(Param, "C") != 0)
				{
					if (SBUtils.compareStr(Param, "P") != 0)
						sendCommandReply("PROT", Param, SBFTPSServer.FTP_CODE_PARAM_NOT_IMPLEMENTED);
					else
						if ((FSecurityOptions & 32) == 0)
							sendCommandReply("PROT", Param, SBFTPSServer.FTP_CODE_REQUEST_DENIED);
						else
						{
							FEncryptDataChannel = true;
							sendCommandReply("PROT", Param, 200);
						}

				}
				else
					if ((FSecurityOptions & 16) == 0)
						sendCommandReply("PROT", Param, SBFTPSServer.FTP_CODE_REQUEST_DENIED);
					else
					{
						FEncryptDataChannel = false;
						sendCommandReply("PROT", Param, 200);
					}

			else
				sendCommandReply("PROT", Param, SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
		}
		else
			sendCommandReply("PROT", Param, SBFTPSServer.FTP_CODE_REQUEST_DENIED);
	}

	/**
	 * CCC needs a login, bits 4 and 8, and an encrypted control channel. The 200 reply still goes
	 * through TLS, because it is queued before clearCommandSSLSession starts the shutdown.
	 */
	protected final void processCommandCcc(String Param)
	{
		if (!FAuthenticated)
			sendCommandReply("OPTS", "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN);
		else
		{
			if ((FSecurityOptions & 4) == 0 || (FSecurityOptions & 8) == 0)
				sendCommandReply("AUTH", Param, SBFTPSServer.FTP_CODE_REQUEST_DENIED);
			else
			{
				if (((Param == null) ? 0 : Param.length()) <= 0)
				{
					if (!FControlChannelEncrypted)
						sendCommandReply("CCC", Param, SBFTPSServer.FTP_CODE_CMD_NOT_SECURED);
					else
					{
						sendCommandReply("CCC", Param, 200);
						clearCommandSSLSession();
					}
				}
				else
					sendCommandReply("CCC", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
			}
		}
	}

	/**
	 * REIN needs no login and no parameter. It drops the login, the user name and the RNFR flag,
	 * restores ASCII mode and aborts a running transfer. The TLS state and data-channel protection
	 * stay as they are.
	 */
	protected final void processCommandRein(String Param)
	{
		if (((Param == null) ? 0 : Param.length()) <= 0)
		{
			FAuthenticated = false;
			FASCIIMode = true;
			FUsername = "";
			FWasRNFR = false;
			if (getTransferInProgress())
			{
				abortTransfer();
				dataConnectionClosed(true);
			}
			sendCommandReply("REIN", Param, 220);
		}
		else
			sendCommandReply("REIN", Param, SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
	}

	protected final void processCommandHost(String Param)
	{
		TSBInteger ErrorCode = new TSBInteger();
		if (((Param == null) ? 0 : Param.length()) == 0)
			sendCommandReply("HOST", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
		else
		{
			// The preset 250 here is a reply code, not a file-system error code. The host sets the
			// reply code directly, and without a handler HOST always succeeds.
			TSBInteger.assign(250).fpcDeepCopy(ErrorCode);
			if (FOnHostRequest.method.code != null)
				FOnHostRequest.invoke(this, Param, ErrorCode);
			sendCommandReply("HOST", Param, TSBInteger.assign(ErrorCode));
		}
	}

	protected final void processCommandMode(String Param)
	{
		// Only stream mode "S", in either case, is accepted. MODE needs no login and changes
		// nothing.
		if (((Param == null) ? 0 : Param.length()) == 0 || system.fpc_unicodestr_compare_equal(SBStrUtils.upperCase(Param), "S") != 0)
			sendCommandReply("MODE", Param, SBFTPSServer.FTP_CODE_PARAMETERS_ERROR);
		else
			sendCommandReply("MODE", Param, 200);
	}


/**
 * EPRT needs a login, ext-passive-only off, and a parameter that splits at '|' into exactly three
 * parts: protocol, address and port. The address is checked for its protocol and the port must be
 * 1 to 65535. The host gets the address text unchanged through OnDataPortChange, and a false
 * Success gives the cannot-open-data-connection reply.
 */
protected final void processCommandEPrt( String Param )
{
    final String EPRT = "EPRT";
	TSBBoolean Success = new TSBBoolean(  );
	String[] Params = new String[0];;
	String S = "";
	int I1 = 0;
	if ( !FAuthenticated )
	{
		sendCommandReply( EPRT, "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN );
		return;
	}
	if ( FExtPassiveOnly )
	{
		sendCommandReply( EPRT, "", SBFTPSServer.FTP_CODE_ACTION_UNAVAILABLE );
		return;
	}
	if ( (Param == null ? 0 : Param.length()) == 0 )
	{
		sendCommandReply( EPRT, "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR );
		return;
	}

	// Same gate as PORT, but a refusal here also ends the session through close().
	if ( (0) != SBUtils.getVersion() || (system.fpc_unicodestr_compare_equal( SBUtils.getUserName(), SBUtils.getCompanyName() ) != 0) )
	{
		if ( !SBFTPSServer.tickCounter(  )
		 )
		{
			sendCommandReply( EPRT, "", SBFTPSServer.FTP_CODE_SERVICE_UNAVAILABLE );
			close(  );
			return;
		}
	}
	Params = SBStrUtils.stringSplit( Param, (char) (124), true );
	if ( (Params != null ? Params.length : 0) != 3 )
	{
		sendCommandReply( EPRT, "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR );
		return;
	}
	// Protocol "1" allows only digits and dots in the address. Protocol "2" allows only hex digits
	// and colons. Any other protocol gets 522, which lists 1 and 2.
	if ( system.fpc_unicodestr_compare_equal( Params[ 0 ], "1" ) == 0 )
	{
		S = Params[ 1 ];
		for ( I1 = 1; I1 <= (S == null ? 0 : S.length()) ; I1++ )
			if ( (S.charAt( I1 - 1 ) != 46) && ((S.charAt( I1 - 1 ) < 48) || (S.charAt( I1 - 1 ) > 57)) )
			{
				sendCommandReply( "PORT", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR );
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
			sendCommandReply( EPRT, "1,2", SBFTPSServer.FTP_CODE_UNKNOWN_PROTOCOL );
			return;
		}
		S = Params[ 1 ];
		for ( I1 = 1; I1 <= (S == null ? 0 : S.length()) ; I1++ )
			if ( (S.charAt( I1 - 1 ) != 58) && ((S.charAt( I1 - 1 ) < 48) || (S.charAt( I1 - 1 ) > 57))
				&& ((S.charAt( I1 - 1 ) < 'a') || (S.charAt( I1 - 1 ) > 'f')) && ((S.charAt( I1 - 1 ) < 'A') || (S.charAt( I1 - 1 ) > 'F')) )
			{
				sendCommandReply( "PORT", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR );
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
	// tryStrToInt fails for a port that is not a number. "5001" parses and passes the range check
	// below, while "0" fails that check.
	boolean tempSet = SBStrUtils.tryStrToInt( Params[ 2 ], pLocal3 );
	I1 = pLocal3[ 0 ];
	if ( !tempSet  || I1 < 1 || I1 > 65535 )
	{
		sendCommandReply( "PORT", "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR );
		return;
	}
	TSBBoolean.assign(false).fpcDeepCopy(Success)
;
	// Active mode is set before the handler runs, as PORT sets it, so the data connection goes
	// to the address EPRT names and not to the listener of an earlier EPSV or PASV.
	FPassiveMode = false;
	if ( FOnDataPortChange.method.code != null )
		FOnDataPortChange.invoke(this, Params[ 1 ], I1, Success)
;
	if ( TSBBoolean.not(Success) )
	{
		sendCommandReply( EPRT, "", SBFTPSServer.FTP_CODE_CANNOT_OPEN_DC );
		return;
	}

	sendCommandReply( EPRT, "", 200 );
}

/**
 * EPSV needs a login. "EPSV ALL" only switches to ext-passive-only and replies 200. Otherwise the
 * parameter may be empty, "1" or "2". OnExtPassiveModeRequest returns the listening port, and 229
 * is sent with "|||port|" as the %param% text, which is "|||5001|" for port 5001.
 */
protected final void processCommandEPsv( TSBString Param )
{
    final String EPSV = "EPSV";
	TSBBoolean Success = new TSBBoolean(  );
	TSBInteger Port = new TSBInteger(  );
	String s = "";
	if ( !FAuthenticated )
	{
		sendCommandReply( EPSV, "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN );
		return;
	}
	if ( SBStrUtils.stringEquals(TSBString.assign(Param),"ALL",true) )
	{

		FExtPassiveOnly = true;
		sendCommandReply( EPSV, "", 200 );
		return;
	}

	if (!( SBStrUtils.stringIsEmpty(TSBString.assign(Param)) ))
	{
		if ( TSBString.not_equal(Param,"1") )
		{
			if ( TSBString.not_equal(Param,"2") )
			{
				sendCommandReply( EPSV, "", SBFTPSServer.FTP_CODE_PARAMETERS_ERROR );
				return;
			}
		}
	}

	if ( (0) != SBUtils.getVersion() || (system.fpc_unicodestr_compare_equal( SBUtils.getUserName(), SBUtils.getCompanyName() ) != 0) )
	{
		if ( !SBFTPSServer.tickCounter(  )
		 )
		{
			sendCommandReply( EPSV, "", SBFTPSServer.FTP_CODE_SERVICE_UNAVAILABLE );
			close(  );
			return;
		}
	}
	TSBBoolean.assign(false).fpcDeepCopy(Success)
;
	if ( FOnExtPassiveModeRequest.method.code != null )
		FOnExtPassiveModeRequest.invoke(this, TSBString.assign(Param), Port, Success)
;
	// On failure, an empty parameter gives action-unavailable. A requested protocol the host could
	// not serve gives the unknown-protocol reply naming the other protocol.
	if ( TSBBoolean.not(Success) )
	{
		if ( SBStrUtils.stringIsEmpty(TSBString.assign(Param)) )
		{
			sendCommandReply( EPSV, TSBString.assign(Param), SBFTPSServer.FTP_CODE_ACTION_UNAVAILABLE );
			return;
		}
		if ( TSBString.not_equal(Param,"1") )
		{
			if ( TSBString.not_equal(Param,"2") )
			{
				sendCommandReply( EPSV, "1,2", SBFTPSServer.FTP_CODE_UNKNOWN_PROTOCOL );
			}
			else
			{

				sendCommandReply( EPSV, "1", SBFTPSServer.FTP_CODE_UNKNOWN_PROTOCOL );
			}
		}
		else
		{

			sendCommandReply( EPSV, "2", SBFTPSServer.FTP_CODE_UNKNOWN_PROTOCOL );
		}
		return;
	}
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
	// Unlike PASV, EPSV is still allowed after EPSV ALL.
	FPassiveMode = true;
}

/**
 * SITE needs a login, and the host interprets the parameter through OnSiteCommand. The code starts
 * as not-implemented, so without a handler that reply is sent.
 */
protected final void processCommandSite( String Param )
{
    final String SITE = "SITE";
	TSBInteger ErrorCode = new TSBInteger(  );
	TSBString Response = new TSBString(  );
	if ( !FAuthenticated )
	{
		sendCommandReply( SITE, "", SBFTPSServer.FTP_CODE_NOT_LOGGED_IN );
		return;
	}
	TSBInteger.assign(SBFTPSServer.FTP_CODE_CMD_NOT_IMPLEMENTED).fpcDeepCopy(ErrorCode)
;
	TSBString.assign(SBStrUtils.EmptyString).fpcDeepCopy(Response)
;
	if ( FOnSiteCommand.method.code != null )
		FOnSiteCommand.invoke(this, Param, ErrorCode, Response)
;
	// An empty response uses the message table for the code. A non-empty one is sent as the reply
	// text through sendCustomReply, which ignores the one-reply guard.
	if ( (Response.value == null ? 0 : Response.value.length()) <= 0 )
		sendCommandReply( SITE, Param, TSBInteger.assign(ErrorCode) );
	else

		sendCustomReply( TSBInteger.assign(ErrorCode), TSBString.assign(Response) );
}

/**
 * Formats and queues one reply. It returns at once when this command has already replied.
 * Otherwise it lets OnBeforeSendReply edit the code and text, reports OnCommandProcessed, prefixes
 * each line with the code unless Raw is set, encodes the text and queues it for the clear or TLS
 * control channel.
 */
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
	if ( FReplySent )
		return;
	ReplyToSend = Reply;
	if ( FOnBeforeSendReply.method.code != null )
	{
		TSBInteger.assign(Code).fpcDeepCopy(SCode)
;
		TSBString.assign(ReplyToSend).fpcDeepCopy(SReplyToSend)
;
		FOnBeforeSendReply.invoke(this, SCode, SReplyToSend, Command);
		Code = TSBInteger.assign(SCode);
		ReplyToSend = TSBString.assign(SReplyToSend);
	}
	if ( FOnCommandProcessed.method.code != null )
	{
		// While the transfer is in progress, replies for the running transfer command do not
		// trigger OnCommandProcessed. The final 226 does, because transferCompleted clears the
		// in-progress flags first.
		if ( !getTransferInProgress(  ) || SBUtils.compareStr(Command, FLastTransferCommand ) != 0 )
		{
			FOnCommandProcessed.invoke(this, Command, Code);
		}
	}

	LineStart = 0;
	NormStr = "";
	// Each line ends at an LF or at the last character and loses its trailing whitespace. It then
	// gets the code plus '-' if more text follows, or the code plus ' ' if it is the last line;
	// "Hello" LF "World" with code 220 becomes "220-Hello" CRLF "220 World" CRLF.
	if ( !Raw )
	{
		// Each line gets the code prefix: "Code-" for inner lines, "Code " for the last one
		for ( I = 0; I <= (ReplyToSend == null ? 0 : ReplyToSend.length()) - 1; I++ )
		{
			if ( (ReplyToSend.charAt( I ) != 10) && ((ReplyToSend == null ? 0 : ReplyToSend.length()) - 1 != I) )
				continue;

			for ( LineEnd = I; LineStart <= LineEnd; LineEnd--)
				if ( !SBFTPSCommon.isWhitespace((byte)(ReplyToSend.charAt( LineEnd ))) )
					break;

			// stringSubstring counts from 1 here, hence LineStart + 1.
			TmpStr = SBStrUtils.stringSubstring( ReplyToSend, (LineStart + 1), (LineEnd - LineStart + 1));
			if ( (ReplyToSend == null ? 0 : ReplyToSend.length()) - 1 != I )
				NormChar = 45;
			else
				NormChar = 32;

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
	// An empty reply produces no bytes but still sets FReplySent below, so the command gets no
	// further reply.
	ReplyData = convertStringFromLocal( NormStr );
	// There are three routes. Clear text goes to FReplySpool. With TLS set up but not active yet,
	// the bytes wait in FReplySSLSpool for handleSSLServerOpenConnection. With an active session
	// they are encrypted, and the records arrive in FReplySpool through handleSSLServerSend.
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
	else if ( !FCmdSSLServer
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

/**
 * Looks the text up in the message table by code and command, fills %cmd% and %param%, and sends
 * it in line-prefixed form.
 */
protected final void sendCommandReply( String Command, String Parameters, 
	int Reply )
{
	String Msg = "";
	Msg = FMessageTable.getMessage( Reply, Command );
	if ( SBStrUtils.stringIndexOf( Msg, "%cmd%" ) >= 1 )
		Msg = SBStrUtils.stringReplace( Msg, "%cmd%", Command );
	if ( SBStrUtils.stringIndexOf( Msg, "%param%" ) >= 1 )
		Msg = SBStrUtils.stringReplace( Msg, "%param%", Parameters );
	sendReply( Reply, Msg, Command, false
	 );
}

/**
 * The 104448 preset makes a missing handler come out as 450 through vfsCodeToFTPCode.
 */
protected final void doFileInfoNeeded( String Path, TElFTPSServerFileInfo Info, 
	TSBInteger ErrorCode )
{
	TSBInteger.assign(104448).fpcDeepCopy(ErrorCode)
;
	if ( FOnFileInfoNeeded.method.code != null )
		FOnFileInfoNeeded.invoke(this, Path, Info, ErrorCode)
;
}

/**
 * Asks the host for the data connection and sends the matching reply. Mapped status ordinal 0
 * fails, with 226 if the channel was at ordinal 3 before and the cannot-open reply otherwise. In
 * any other case Success is set: a connection made from ordinal 0 gets 125, a pending one gets
 * 150, and at ordinal 3 the transfer command is recorded and, with PROT P, a data TLS session
 * starts.
 */
protected final void doDataConnectionNeeded( TSBBoolean Success )
{
	try
	{
	TSBFTPSInternalConnectionStatus PrevStatus = TSBFTPSInternalConnectionStatus.fcisNotConnected;
	TSBFTPSConnectionStatus NewStatus = TSBFTPSConnectionStatus.fcsDisconnected;
	TSBBoolean.assign(false).fpcDeepCopy(Success)
;
	if ( FOnDataConnectionNeeded.method.code == null )
	{
		sendCommandReply( FLastCommand, "", SBFTPSServer.FTP_CODE_PROCESSING_ERROR );
		return;
	}
	PrevStatus = FDataChannelStatus;
	NewStatus = FOnDataConnectionNeeded.invoke(this);
	// Host status ordinal 0 maps to not connected, 1 to pending, and anything else to connected.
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
	// Success stays false here, so callers stop. RETR, STOR and APPE then also call abortTransfer.
	if ( FDataChannelStatus.fpcOrdinal() ==
	 0 )
	{
		if ( PrevStatus.fpcOrdinal() ==
		 3 )
			sendCommandReply( FLastCommand, "", 226 );
		else
			sendCommandReply( FLastCommand, "", SBFTPSServer.FTP_CODE_CANNOT_OPEN_DC );
		return;
	}
	TSBBoolean.assign(true).fpcDeepCopy(Success)
;
	if ( FDataChannelStatus.fpcOrdinal() ==
	 3 )
	{
		// A preliminary reply is sent only when the channel starts from ordinal 0. When
		// checkDataConnection calls again for a pending channel, the previous ordinal is 1 and
		// nothing more is sent.
		if ( PrevStatus.fpcOrdinal() ==
		 0 )
		{
			sendCommandReply( FLastCommand, "", 125 );
			// Clearing the guard lets the later completion reply go out.
			FReplySent = false;
		}
		// Only a connected channel records the transfer command, which transferDataNeeded and
		// transferCompleted rely on.
		FLastTransferCommand = FLastCommand;
		// The data TLS session copies the template and routes its callbacks to the same
		// handleSSLServer methods as the control session, which tell the two apart by sender. The
		// host may adjust the session before open, and the status then waits for
		// handleSSLServerOpenConnection to report the handshake done.
		if ( FEncryptDataChannel )
		{
			FDataSSLServer = new TElSSLServer(  );
			FDataSSLServer.assignFromTemplate( FTplServer );
			FDataSSLServer.setOnReceive(new TSBReceiveEvent(this, "handleSSLServerReceive", new Class[]{TObject.class, Class.forName("[B"), int.class, TSBInteger.class}));
			FDataSSLServer.setOnSend(new TSBSendEvent(this, "handleSSLServerSend", new Class[]{TObject.class, Class.forName("[B")}));
			FDataSSLServer.setOnData(new TSBDataEvent(this, "handleSSLServerData", new Class[]{TObject.class, Class.forName("[B")}));
			FDataSSLServer.setOnOpenConnection(new TSBOpenConnectionEvent(this, "handleSSLServerOpenConnection", new Class[]{TObject.class}));
			FDataSSLServer.setOnCloseConnection(new TSBCloseConnectionEvent(this, "handleSSLServerCloseConnection", new Class[]{TObject.class, TSBCloseReason.class}));
			if ( FOnEstablishSecureConnection.method.code != null )
				FOnEstablishSecureConnection.invoke(this, FDataSSLServer);
			FDataSSLServer.open(  );
			// The ciphertext spools start empty for each data session.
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
		// A pending connection gets 150 only the first time, coming from ordinal 0.
		sendCommandReply( FLastCommand, "", 150 );
		FReplySent = false;
	}
	}
	catch ( Throwable undeclared )
	{
		// rethrow$ passes checked exceptions, such as those of Class.forName, on unchanged.
		throw rethrow$( undeclared );
	}
}

/**
 * Advances a data connection that is not ready. Ordinal 1 asks the host again. Ordinal 2 runs one
 * round of the TLS handshake: it reads ciphertext, lets FDataSSLServer process it and sends what
 * the session produced.
 */
protected final void checkDataConnection(  )
{
	TSBBoolean Success = new TSBBoolean(  );
	TSBBoolean.assign(false).fpcDeepCopy(Success)
;
	if ( FDataChannelStatus.fpcOrdinal() ==
	 1 )
		doDataConnectionNeeded( Success );
	if ( FDataChannelStatus.fpcOrdinal() ==
	2 )
	{
		receiveData(  );
		FDataSSLServer.dataAvailable(  );
		sendData(  );
	}
}

  /**
   * Moves bytes between the transfer spool and the data spools. Downloads go from FTransferSpool
   * to FDataOutSpool, unchanged in binary mode and with line endings normalised in ASCII mode.
   * Uploads go from FDataInSpool to FTransferSpool unchanged, whatever the mode.
   */
  protected final void processTransferData(boolean Last) {
    byte[] DataBlock;
    int i, b;
    int e;
    int Size;
    int NewSize;
    byte[][] ref = new byte[1][];
    
    ref[0] = new byte[0];
    SBUtils.setLength(ref, 0);
    DataBlock = ref[0];
    if(FDownloadInProgress && ((FTransferSpool!= null)? FTransferSpool.length : 0) > 0){
      if(!FCurrentASCIIMode){
        ref[0] = DataBlock;
        SBUtils.setLength(ref, ((FTransferSpool!= null)? FTransferSpool.length : 0));
        DataBlock = ref[0];
        SBUtils.sbMove(FTransferSpool, 0,  DataBlock, 0,  ((FTransferSpool!= null)? FTransferSpool.length : 0));
        FTransferProgress = FTransferProgress + ((FTransferSpool!= null)? FTransferSpool.length : 0);
        ref[0] = FTransferSpool;
        SBUtils.setLength(ref, 0);
        FTransferSpool = ref[0];
      }
      else{
        // convert every line ending (LF with any preceding CRs) to CRLF
        b = 0;
        // Each LF ends a line: the CRs right before it are dropped and CRLF is written instead.
        // "ab\r\r\ncd" gives "ab\r\n" and leaves "cd" for the next call or the end of data, and a
        // bare "x\n" becomes "x\r\n".
        for( i = 0; i<= ((FTransferSpool!= null)? FTransferSpool.length : 0) - 1; i++ )
          if(((FTransferSpool[i])& 255) == 10){
            e = i - 1;
            while(e >= b && ((FTransferSpool[e])& 255) == 13)
              e--;
            Size = ((DataBlock!= null)? DataBlock.length : 0);
            // NewSize adds the e - b + 1 line bytes plus CR and LF; for "ab" with b = 0 and e = 1
            // that is 0 + 1 + 3 - 0 = 4. When only CRs precede the LF, e falls below b and just
            // CRLF is added.
            NewSize = Size + e + 3 - b;
            ref[0] = DataBlock;
            SBUtils.setLength(ref, NewSize);
            DataBlock = ref[0];
            if(b <= e)
              SBUtils.sbMove(FTransferSpool, b,  DataBlock, Size,  (e - b + 1));
            DataBlock[NewSize - 2] = 13;
            DataBlock[NewSize - 1] = 10;
            b = i + 1;
          }
        // Progress counts the b source bytes consumed, 5 for "ab\r\r\n", not the 4 bytes produced.
        if(b > 0){
          Size = ((FTransferSpool!= null)? FTransferSpool.length : 0) - b;
          if(Size > 0)
            SBUtils.sbMove(FTransferSpool, b,  FTransferSpool, 0,  Size);
          ref[0] = FTransferSpool;
          SBUtils.setLength(ref, Size);
          FTransferSpool = ref[0];
          FTransferProgress = FTransferProgress + b;
        }
        // At the end of the data the incomplete last line is sent as it is, without a CRLF being
        // added.
        if(Last || FTransferDataFinished){
          Size = ((DataBlock!= null)? DataBlock.length : 0);
          ref[0] = DataBlock;
          SBUtils.setLength(ref, Size + ((FTransferSpool!= null)? FTransferSpool.length : 0));
          DataBlock = ref[0];
          SBUtils.sbMove(FTransferSpool, 0,  DataBlock, Size,  ((FTransferSpool!= null)? FTransferSpool.length : 0));
          FTransferProgress = FTransferProgress + ((FTransferSpool!= null)? FTransferSpool.length : 0);
          ref[0] = FTransferSpool;
          SBUtils.setLength(ref, 0);
          FTransferSpool = ref[0];
        }
      }

      // If nothing was produced, for example an ASCII chunk without an LF, FDataOutSpool is left
      // untouched.
      if(!(((DataBlock!= null)? DataBlock.length : 0) > 0))
        return;


      Size = ((FDataOutSpool!= null)? FDataOutSpool.length : 0);
      ref[0] = FDataOutSpool;
      SBUtils.setLength(ref, Size + ((DataBlock!= null)? DataBlock.length : 0));
      FDataOutSpool = ref[0];
      SBUtils.sbMove(DataBlock, 0,  FDataOutSpool, Size,  ((DataBlock!= null)? DataBlock.length : 0));
    }
    else{
      // Upload bytes pass through without ASCII conversion.
      if(FUploadInProgress && ((FDataInSpool!= null)? FDataInSpool.length : 0) > 0){
        Size = ((FTransferSpool!= null)? FTransferSpool.length : 0);
        ref[0] = FTransferSpool;
        SBUtils.setLength(ref, Size + ((FDataInSpool!= null)? FDataInSpool.length : 0));
        FTransferSpool = ref[0];
        SBUtils.sbMove(FDataInSpool, 0,  FTransferSpool, Size,  ((FDataInSpool!= null)? FDataInSpool.length : 0));
        FTransferProgress = FTransferProgress + ((FDataInSpool!= null)? FDataInSpool.length : 0);
        ref[0] = FDataInSpool;
        SBUtils.setLength(ref, 0);
        FDataInSpool = ref[0];
      }
    }
  }

  /**
   * Refills the download pipeline. For listings it fetches up to FTransferListItems entries and
   * formats them for the recorded command. For files it asks OnTransferDataNeeded for one block
   * while the output spool holds less than eight blocks. Then it reports progress, and the
   * progress handler can request an abort.
   */
  protected final void transferDataNeeded(){
    TSBBoolean Last = new TSBBoolean();
    TSBInteger ErrorCode = new TSBInteger();
    TSBInteger Size = new TSBInteger();
    byte[] Buffer;
    int i, NewSize;
    byte[][] ref = new byte[1][];
    
    Buffer = new byte[0];
    if(FListInProgress && !FListCompleted){
      for( i = 1; i<= FTransferListItems; i++ ){
        // preset error code, the handler resets it when it supplies an item
        TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
        // The fact mask is set again before every item, because the same FTemporaryFileInfo is
        // reused for each entry.
        FTemporaryFileInfo.setIncludedAttributes(FMLSDFileAttributes);
        FOnFileListItemRequest.invoke(this, FTemporaryFileInfo, ErrorCode);
        // The first non-zero code ends the listing. Entries fetched earlier in this batch are
        // still processed below as the final chunk.
        if(!TSBInteger.equal(ErrorCode, 0)){
          FListCompleted = true;
          break;
        }
        // LIST gets ls-style lines, NLST gets bare names and MLSD gets fact lines; other commands
        // add nothing.
        if(!(SBUtils.compareStr(FLastTransferCommand, "LIST") != 0))
          Buffer = convertStringFromLocal(listLineForFile(FTemporaryFileInfo));
        else if(!(SBUtils.compareStr(FLastTransferCommand, "NLST") != 0)){
          String[] Line = new String[1];
          Line[0] = "";
          system.fpc_unicodestr_concat(Line, FTemporaryFileInfo.getName(), "\r\n");
          

          Buffer = convertStringFromLocal(Line[0]);
        }
        else if(!(SBUtils.compareStr(FLastTransferCommand, "MLSD") != 0))
          Buffer = convertStringFromLocal(mListLineForFile(FTemporaryFileInfo));
        else
          Buffer = SBUtils.emptyArray();
        if(((Buffer!= null)? Buffer.length : 0) > 0){
          TSBInteger.assign(((FTransferSpool!= null)? FTransferSpool.length : 0)).fpcDeepCopy(Size);
          ref[0] = FTransferSpool;
          SBUtils.setLength(ref, TSBInteger.assign(TSBInteger.plus(Size, ((Buffer!= null)? Buffer.length : 0))));
          FTransferSpool = ref[0];
          SBUtils.sbMove(Buffer, 0,  FTransferSpool, TSBInteger.assign(Size),  ((Buffer!= null)? Buffer.length : 0));
        }
      }
      // processTransferData runs even when no items were added, so for an empty directory LIST
      // still sends its header line.
      processTransferData(FListCompleted);
      // After the last entry the total becomes the number of bytes produced, and
      // FTransferDataFinished lets performTransfer close once FDataOutSpool drains.
      if(FListCompleted){
        FTransferSize = FTransferProgress;
        FTransferSizeKnown = true;
        FTransferDataFinished = true;
      }
    }
    if(!FListInProgress && !FTransferDataFinished){
      // Backpressure: no new block is requested while eight or more blocks wait for the data
      // connection.
      if(((FDataOutSpool!= null)? FDataOutSpool.length : 0) < (FTransferBlockSize << 3))
      {
        TSBInteger.assign(FTransferBlockSize).fpcDeepCopy(Size);
        ref[0] = Buffer;
        SBUtils.setLength(ref, TSBInteger.assign(Size));
        Buffer = ref[0];
        // Last is not passed to the handler, so this branch never marks the end of the data; the
        // host does that with transferDataFinished.
        TSBBoolean.assign(false).fpcDeepCopy(Last);
        // The handler gets the buffer and its capacity and reports the bytes it wrote in Size.
        FOnTransferDataNeeded.invoke(this, Buffer, TSBInteger.assign(Size), Size);
        if(TSBInteger.greater(Size, 0)){
          NewSize = TSBInteger.assign(TSBInteger.plus(((FTransferSpool!= null)? FTransferSpool.length : 0), Size));
          ref[0] = FTransferSpool;
          SBUtils.setLength(ref, NewSize);
          FTransferSpool = ref[0];
          SBUtils.sbMove(Buffer, 0,  FTransferSpool, TSBInteger.assign(TSBInteger.minus(NewSize, Size)),  TSBInteger.assign(Size));
        }
        processTransferData(TSBBoolean.assign(Last));
        if(TSBBoolean.assign(Last)){
          FTransferSize = FTransferProgress;
          FTransferSizeKnown = true;
          FTransferDataFinished = true;
        }
      }
    }
    if(FOnTransferProgress.method.code != null){
      TSBBoolean.assign(false).fpcDeepCopy(Last);
      FOnTransferProgress.invoke(this, FTransferProgress, FTransferSize, Last);
      // performTransfer acts on an abort request from the progress handler after this step.
      if(TSBBoolean.assign(Last))
        FTransferAborted = true;
    }
  }

  /**
   * Hands received upload data to the host. Last is true when the data channel status has ordinal
   * 4 or 5. In that case the remaining bytes are delivered, the total is fixed, and the data is
   * marked finished once the transfer spool is empty.
   */
  protected final void transferDataAvailable(){
    TSBBoolean Last = new TSBBoolean();
    byte[][] ref = new byte[1][];
    TSBBoolean.assign(FDataChannelStatus.fpcOrdinal() == 5).fpcDeepCopy(Last);
    TSBBoolean.assign(TSBBoolean.or(Last, FDataChannelStatus.fpcOrdinal() == 4)).fpcDeepCopy(Last);
    processTransferData(TSBBoolean.assign(Last));
    if(((FTransferSpool!= null)? FTransferSpool.length : 0) > 0){
      FOnTransferDataAvailable.invoke(this, FTransferSpool);
      ref[0] = FTransferSpool;
      SBUtils.setLength(ref, 0);
      FTransferSpool = ref[0];
    }
    if(TSBBoolean.assign(Last)){
      FTransferSize = FTransferProgress;
      FTransferSizeKnown = true;
      if(((FTransferSpool!= null)? FTransferSpool.length : 0) == 0)
        FTransferDataFinished = true;
    }
    if(FOnTransferProgress.method.code != null){
      TSBBoolean.assign(false).fpcDeepCopy(Last);
      FOnTransferProgress.invoke(this, FTransferProgress, FTransferSize, Last);
      if(TSBBoolean.assign(Last))
        FTransferAborted = true;
    }
  }

  /**
   * Reads one block from the data-receive handler: clear data into FDataInSpool, encrypted data
   * into FDataInSSLSpool for FDataSSLServer. Each spool is read into only while it holds fewer
   * than eight blocks, so a slow consumer holds back further reads.
   */
  protected final void receiveData(){
    TSBInteger Size = new TSBInteger();
    byte[] Buffer;
    int OldSize;
    byte[][] ref = new byte[1][];
    
    Buffer = new byte[0];
    if(!FDataChannelEncrypted && ((FDataInSpool!= null)? FDataInSpool.length : 0) < (FTransferBlockSize << 3)){
      OldSize = ((FDataInSpool!= null)? FDataInSpool.length : 0);
      ref[0] = Buffer;
      SBUtils.setLength(ref, FTransferBlockSize);
      Buffer = ref[0];
      // The handler gets the buffer and FTransferBlockSize as its capacity and reports the bytes
      // it wrote in Size. Zero or less adds nothing.
      FOnDataReceive.invoke(this, Buffer, FTransferBlockSize, Size);
      if(!TSBInteger.greater(Size, 0))
        return;
      ref[0] = FDataInSpool;
      SBUtils.setLength(ref, TSBInteger.assign(TSBInteger.plus(OldSize, Size)));
      FDataInSpool = ref[0];
      SBUtils.sbMove(Buffer, 0,  FDataInSpool, OldSize,  TSBInteger.assign(Size));
      return;
    }
    if(FDataChannelEncrypted && ((FDataInSSLSpool!= null)? FDataInSSLSpool.length : 0) < (FTransferBlockSize << 3)){
      OldSize = ((FDataInSSLSpool!= null)? FDataInSSLSpool.length : 0);
      ref[0] = Buffer;
      SBUtils.setLength(ref, FTransferBlockSize);
      Buffer = ref[0];
      FOnDataReceive.invoke(this, Buffer, FTransferBlockSize, Size);
      if(TSBInteger.greater(Size, 0)){
        ref[0] = FDataInSSLSpool;
        SBUtils.setLength(ref, TSBInteger.assign(TSBInteger.plus(OldSize, Size)));
        FDataInSSLSpool = ref[0];
        SBUtils.sbMove(Buffer, 0,  FDataInSSLSpool, OldSize,  TSBInteger.assign(Size));
      }
    }
  }
  /**
   * Flushes the data output. In clear mode FDataOutSpool goes to the data-send handler. With TLS
   * the plaintext first goes into FDataSSLServer, whose records land in FDataOutSSLSpool through
   * handleSSLServerSend and are sent later in the same call.
   */
  protected final void sendData(){
    byte[][] ref = new byte[1][];
    if(!FDataChannelEncrypted){
      if(((FDataOutSpool!= null)? FDataOutSpool.length : 0) > 0){
        FOnDataSend.invoke(this, FDataOutSpool);
        ref[0] = FDataOutSpool;
        SBUtils.setLength(ref, 0);
        FDataOutSpool = ref[0];
      }
    }
    else{
      if(((FDataOutSpool!= null)? FDataOutSpool.length : 0) > 0){
        FDataSSLServer.sendData(FDataOutSpool);
        ref[0] = FDataOutSpool;
        SBUtils.setLength(ref, 0);
        FDataOutSpool = ref[0];
      }
      if(((FDataOutSSLSpool!= null)? FDataOutSSLSpool.length : 0) > 0){
        FOnDataSend.invoke(this, FDataOutSSLSpool);
        ref[0] = FDataOutSSLSpool;
        SBUtils.setLength(ref, 0);
        FDataOutSSLSpool = ref[0];
      }
    }
  }

  /**
   * Resets every transfer spool and flag before a new transfer and fixes the transfer mode.
   * FCurrentASCIIMode takes FASCIIMode here, so a TYPE sent during the transfer does not affect
   * it.
   */
  protected final void prepareTransfer(){
    byte[][] ref = new byte[1][];
    ref[0] = FTransferSpool;
    SBUtils.setLength(ref, 0);
    FTransferSpool = ref[0];
    ref[0] = FDataInSpool;
    SBUtils.setLength(ref, 0);
    FDataInSpool = ref[0];
    ref[0] = FDataInSSLSpool;
    SBUtils.setLength(ref, 0);
    FDataInSSLSpool = ref[0];
    ref[0] = FDataOutSpool;
    SBUtils.setLength(ref, 0);
    FDataOutSpool = ref[0];
    ref[0] = FDataOutSSLSpool;
    SBUtils.setLength(ref, 0);
    FDataOutSSLSpool = ref[0];
    FDownloadInProgress = false;
    FUploadInProgress = false;
    FListInProgress = false;
    FListCompleted = false;
    FTransferAborted = false;
    FTransferFinished = false;
    FTransferDataFinished = false;
    FTransferSizeKnown = false;
    FTransferSize = 0L;
    FTransferProgress = 0L;
    FCurrentASCIIMode = FASCIIMode;
  }

	/**
	 * Performs the actual transfer.
	 */
	protected final void performTransfer()
	{
		// Runs one step of the active transfer from dataAvailable. It waits until the data
		// connection is ready, moves data in the direction of the transfer, and then completes,
		// closes or aborts depending on the resulting status and flags. Exceptions that the
		// default handler does not rethrow end in an aborted transfer.
		try 
		{
			// Ordinals 0 to 2 mean not ready. checkDataConnection polls the host or advances the
			// TLS handshake, and the step ends here unless ordinal 3 is reached.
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
						// Pending client records are fed to the TLS engine until its input spool
						// is empty. Each dataAvailable takes bytes through handleSSLServerReceive,
						// which shrinks the spool.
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
					
					// A download finishes only when its source is done and every plaintext byte
					// has left FDataOutSpool. A clear channel is marked closed at once; a TLS
					// channel starts a shutdown and reaches completion through the ordinal 4
					// branch below.
					if (FTransferDataFinished)
					{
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
					// Uploads read first, decrypt through TLS when needed, and then hand the data
					// to the host. TLS records produced during decryption are sent by sendData.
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
					
					// FTransferFinished alone does not complete an upload; the completion below
					// also needs status ordinal 5.
					if (FTransferDataFinished)
					{
						FTransferFinished = true;
					}
				}
			}
			// Ordinal 4 is the TLS shutdown. The close exchange continues until the session is
			// inactive and its last records are sent, and only then is the transfer completed and
			// the connection closed.
			if (FDataChannelStatus.fpcOrdinal() != 4)
			{
				if (!FTransferAborted)
				{
					// A normal end replies through transferCompleted and then closes the data
					// connection.
					if (FTransferFinished && FDataChannelStatus.fpcOrdinal() 
						== 5)
					{
						transferCompleted();
						dataConnectionClosed(true);
					}
				}
				else
				{
					// An abort requested by the progress handler clears the state, closes the data
					// connection and sends the transfer-aborted reply.
					abortTransfer();
					dataConnectionClosed(true);
					sendCommandReply(FLastCommand, "", SBFTPSServer.FTP_CODE_TRANSFER_ABORTED);
				}
			}
			else
			{
				receiveData();
				if (FDataSSLServer.getActive())
				{
					FDataSSLServer.dataAvailable();
				}
				
				sendData();
				if (!FDataSSLServer.getActive())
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
			// Exceptions that the default handler rethrows leave the transfer state untouched; any
			// other exception aborts the transfer with a reply.
			if (SBUtils.defaultExceptionHandler(e))
			{
				throw e;
			}
			abortTransfer();
			dataConnectionClosed(true);
			sendCommandReply(FLastCommand, "", SBFTPSServer.FTP_CODE_TRANSFER_ABORTED);
		}
	}

	/**
	 * Notifies the host, clears the in-progress flags for the recorded command, sends 226 (or 250
	 * naming FLastCommand for other commands) and drops the ALLO size. The flags are cleared
	 * before the reply, so OnCommandProcessed fires for it.
	 */
	protected final void transferCompleted()
	{
		if (FOnTransferCompleted.method.code != null)
		{
			FOnTransferCompleted.invoke(this);
		}
		
		// reply according to the command whose transfer has completed
		if (SBUtils.compareStr(FLastTransferCommand, "LIST") == 0)
		{
			FDownloadInProgress = false;
			FListInProgress = false;
			sendCommandReply("LIST", "", 226);
			// OnFileListCompleted follows the 226 reply for LIST, NLST and MLSD.
			if (FOnFileListCompleted.method.code != null)
			{
				FOnFileListCompleted.invoke(this);
			}
		}
		else if (SBUtils.compareStr(FLastTransferCommand, "NLST") == 0)
		{
			FDownloadInProgress = false;
			FListInProgress = false;
			
			sendCommandReply("NLST", "", 226);
			if (FOnFileListCompleted.method.code != null)
			{
				FOnFileListCompleted.invoke(this);
			}
		}
		else if (SBUtils.compareStr(FLastTransferCommand, "MLSD") == 0)
		{
			FDownloadInProgress = false;
			FListInProgress = false;
			
			sendCommandReply("MLSD", "", 226);
			if (FOnFileListCompleted.method.code != null)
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
			// Commands without their own branch, such as APPE, clear every transfer flag and reply
			// 250.
			FUploadInProgress = false;
			FDownloadInProgress = false;
			FListInProgress = false;
			
			sendCommandReply(FLastCommand, "", 250);
		}
		FAllocateSize = 0;
	}

	/**
	 * Notifies the host first, then empties every transfer spool and clears the transfer flags and
	 * sizes. It neither changes the data channel status nor sends a reply; callers follow it with
	 * dataConnectionClosed and a reply where needed.
	 */
	protected final void abortTransfer()
	{
		if (FOnAbortTransfer.method.code != null)
		{
			FOnAbortTransfer.invoke(this);
		}
		
		{
			byte[][] transferSpoolRef = new byte[1][];
			transferSpoolRef[0] = FTransferSpool;
			SBUtils.setLength(transferSpoolRef, 0);
			FTransferSpool = transferSpoolRef[0];
		}
		{
			byte[][] dataInSpoolRef = new byte[1][];
			dataInSpoolRef[0] = FDataInSpool;
			SBUtils.setLength(dataInSpoolRef, 0);
			FDataInSpool = dataInSpoolRef[0];
		}
		{
			byte[][] dataInSSLSpoolRef = new byte[1][];
			dataInSSLSpoolRef[0] = FDataInSSLSpool;
			SBUtils.setLength(dataInSSLSpoolRef, 0);
			FDataInSSLSpool = dataInSSLSpoolRef[0];
		}
		{
			byte[][] dataOutSpoolRef = new byte[1][];
			dataOutSpoolRef[0] = FDataOutSpool;
			SBUtils.setLength(dataOutSpoolRef, 0);
			FDataOutSpool = dataOutSpoolRef[0];
		}
		{
			byte[][] dataOutSSLSpoolRef = new byte[1][];
			dataOutSSLSpoolRef[0] = FDataOutSSLSpool;
			SBUtils.setLength(dataOutSSLSpoolRef, 0);
			FDataOutSSLSpool = dataOutSSLSpoolRef[0];
		}
		
		FDownloadInProgress = false;
		FUploadInProgress = false;
		FListInProgress = false;
		
		FTransferSizeKnown = false;
		FTransferSize = 0;
		FAllocateSize = 0;
		FTransferProgress = 0;
	}

	/**
	 * Returns the data channel to fcisNotConnected and notifies the host last. With TLS, close
	 * receives !Forced, then the session is freed and the channel counts as clear again.
	 */
	protected final void dataConnectionClosed(boolean Forced)
	{
		if (!FDataChannelEncrypted)
		{
			FDataChannelStatus = (TSBFTPSInternalConnectionStatus.fcisNotConnected);
			if (FOnDataConnectionClose.method.code != null)
			{
				FOnDataConnectionClose.invoke(this);
			}
		}
		else
		{
			FDataSSLServer.close(!Forced);
			FDataChannelEncrypted = false;
			FDataChannelStatus = (TSBFTPSInternalConnectionStatus.fcisNotConnected);
			{
				Object[]  dataSSLServerRef;
				dataSSLServerRef = new Object[1];
				dataSSLServerRef[0] = FDataSSLServer;
				SBUtils.freeAndNil(dataSSLServerRef);
				FDataSSLServer = (TElSSLServer)dataSSLServerRef[0];
			}
			if (FOnDataConnectionClose.method.code != null)
			{
				FOnDataConnectionClose.invoke(this);
			}
		}
	}

	/**
	 * Starts TLS on the control channel. A new session copies the template, its callbacks go to
	 * the handleSSLServer methods, the host may adjust it, and after open the channel is flagged
	 * encrypted. Replies queued before the flag is set stay in clear text.
	 */
	protected final void establishCommandSSLSession()
	{
		try
		{
			FCmdSSLServer = new TElSSLServer();
			FCmdSSLServer.assignFromTemplate(FTplServer);
			FCmdSSLServer.setOnReceive(new TSBReceiveEvent(this, 
						"handleSSLServerReceive", new Class[]{TObject.class, byte[].class, Integer.TYPE, 
						TSBInteger.class}));
			FCmdSSLServer.setOnSend(new TSBSendEvent(this, "handleSSLServerSend", new Class[]{TObject.class, byte[].class}));
			FCmdSSLServer.setOnData(new TSBDataEvent(this, "handleSSLServerData", 
						new Class[]{TObject.class, 
						byte[].class}));
			FCmdSSLServer.setOnOpenConnection(new TSBOpenConnectionEvent(this, 
						"handleSSLServerOpenConnection", new Class[]{TObject.class}));
			FCmdSSLServer.setOnCloseConnection(new TSBCloseConnectionEvent(
						this, "handleSSLServerCloseConnection", new Class[]{TObject.class, 
						TSBCloseReason.class}));
			
			// The host sees the session after the template copy and before open, so its changes
			// apply to this session only.
			if (FOnEstablishSecureConnection.method.code != null)
			{
				FOnEstablishSecureConnection.invoke(this, FCmdSSLServer);
			}
			
			FCmdSSLServer.open();
			FControlChannelEncrypted = true;
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}

	/**
	 * First half of CCC: starts the TLS shutdown and marks it as intended. readCommandData frees
	 * the session once it is inactive.
	 */
	protected final void clearCommandSSLSession()
	{
		FClearingControlChannel = true;
		FCmdSSLServer.close(false);
	}

	/**
	 * Decrypted application data from either session. Control plaintext is appended to
	 * FCommandSpool for processCommandData, and data plaintext to FDataInSpool for
	 * processTransferData.
	 */
	protected final void handleSSLServerData(TObject Sender, byte[] Buffer)
	{
		int NewSize = 0;
		int Size = 0;
		
		Size = (Buffer != null ? Buffer.length : 0);
		if (FCmdSSLServer == Sender)
		{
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

	/**
	 * The TLS engines ask for ciphertext here. The control session reads straight from the
	 * command-receive handler, and the data session is served from FDataInSSLSpool. An unknown
	 * sender gets zero bytes.
	 */
	protected final void handleSSLServerReceive(TObject Sender, byte[] Buffer, int MaxSize, 
		TSBInteger Written)
	{
		int Size = 0;
		if (FCmdSSLServer == Sender)
		{
			Size = MaxSize;
			FOnCmdReceive.invoke(this, Buffer, Size, Written);
		}
		else if (FDataSSLServer == Sender)
		{
			// Serves at most MaxSize bytes and keeps the rest. A 10-byte spool with MaxSize 4
			// hands over 4 bytes, shifts 6 to the front and shrinks to 6, with Written set to 4.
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

	/**
	 * Encrypted output from either session. Control records join FReplySpool for sendReplyData,
	 * and data records join FDataOutSSLSpool for sendData.
	 */
	protected final void handleSSLServerSend(TObject Sender, byte[] Buffer)
	{
		int NewSize = 0;
		int Size = 0;
		
		Size = (Buffer != null ? Buffer.length : 0);
		if (FCmdSSLServer == Sender)
		{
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

	/**
	 * Called when a handshake completes. For the control session, replies queued during the
	 * handshake, such as the greeting with implicit SSL, are sent now. For the data session the
	 * status becomes fcisConnected, which lets performTransfer proceed.
	 */
	protected final void handleSSLServerOpenConnection(TObject Sender)
		
	{
		if (FCmdSSLServer == Sender)
		{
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

	/**
	 * A control-session close not caused by CCC marks the channel closed for readCommandData. A
	 * data-session close with records still to send switches to fcisShuttingDownSSL, so
	 * performTransfer flushes them.
	 */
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
			if ((FDataOutSSLSpool != null ? FDataOutSSLSpool.length : 0) > 0)
			{
				FDataChannelStatus = (TSBFTPSInternalConnectionStatus.fcisShuttingDownSSL);
			}
		}
	}

	/**
	 * Maps host error codes to FTP reply codes. 0 gives 250; 103426, 103427 and 103429 give 550;
	 * 103511 gives 504; every other value, including the 104448 preset that remains when no
	 * handler answered, gives 450.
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
	 * The cipher, compression, version, authentication, certificate and session-pool accessors
	 * read and write the template FTplServer. Changes apply to TLS sessions created afterwards,
	 * not to sessions already open.
	 */
	public final boolean getCipherSuite(short Index)
	{
		boolean result = false;
		{
			result = FTplServer.getCipherSuite(Index);
		}
		return result;
	}

	public final void setCipherSuite(short Index, boolean Value)
	{
		FTplServer.setCipherSuite(Index, Value);
	}

	public final int getCipherSuitePriority(short Index)
	{
		int result = 0;
		{
			result = FTplServer.getCipherSuitePriority(Index);
		}
		return result;
	}

	public final void setCipherSuitePriority(short Index, int Value)
	{
		FTplServer.setCipherSuitePriority(Index, Value);
	}

	public final boolean getCompressionAlgorithm(short Index)
	{
		boolean result = false;
		{
			result = FTplServer.getCompressionAlgorithm(Index);
		}
		return result;
	}

	public final void setCompressionAlgorithm(short Index, boolean Value)
	{
		FTplServer.setCompressionAlgorithm(Index, Value);
	}

	public final short getVersions()
	{
		short result = 0;
		{
			result = FTplServer.getVersions();
		}
		return result;
	}

	public final void setVersions(short Value)
	{
		FTplServer.setVersions(Value);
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

    
    public final void setCertStorage(TElCustomCertStorage Value)
    {
        (FTplServer).setCertStorage(Value);
    }
    
    public final TElCustomCertStorage getClientCertStorage()
    {
        TElCustomCertStorage result = null;
        result = (FTplServer).getClientCertStorage();
        return result;
    }
    
    public final void setClientCertStorage(TElCustomCertStorage Value)
    {
        (FTplServer).setClientCertStorage(Value);
    }
    
    public final TElSessionPool getSessionPool()
    {
        TElSessionPool result = null;
        result = (FTplServer).getSessionPool();
        return result;
    }
    
    public final void setSessionPool(TElSessionPool Value)
    {
        (FTplServer).setSessionPool(Value);
    }
    
    /**
     * Control-channel accessors report on the live session. Without one they return defaults: 0
     * for compression and cipher, 1 for the version and null for the connection info.
     */
    public final short getControlChannelSSLCompressionAlgorithm()
    {
        short result = 0;
        if (FCmdSSLServer == null)
            result = ((short) 0);
        else
            result = FCmdSSLServer.getCompressionAlgorithm();
        return result;
    }
    
    public final short getControlChannelSSLCipherSuite()
    {
        short result = 0;
        if (FCmdSSLServer == null)
            result = ((short) 0);
        else
            result = (FCmdSSLServer).getCipherSuite();
        return result;
    }
    
    public final short getControlChannelSSLVersion()
    {
        short result = 0;
        if (FCmdSSLServer == null)
            result = ((short) 1);
        else
            result = FCmdSSLServer.getCurrentVersion();
        return result;
    }
    
    public final TElSSLConnectionInfo getControlChannelSSLConnectionInfo()
    {
        TElSSLConnectionInfo result = null;
        if (FCmdSSLServer == null)
            result = null;
        else
            result = FCmdSSLServer.getConnectionInfo();
        return result;
    }
    
    /**
     * Data-channel counterparts, which read FDataSSLServer and return the same defaults when no
     * data TLS session exists.
     */
    public final short getDataChannelSSLCompressionAlgorithm()
    {
        short result = 0;
        if (FDataSSLServer == null)
            result = ((short) 0);
        else
            result = FDataSSLServer.getCompressionAlgorithm();
        return result;
    }
    
    public final short getDataChannelSSLCipherSuite()
    {
        short result = 0;
        if (FDataSSLServer == null)
            result = ((short) 0);
        else
            result = (FDataSSLServer).getCipherSuite();
        return result;
    }
    
    public final short getDataChannelSSLVersion()
    {
        short result = 0;
        if (FDataSSLServer == null)
            result = ((short) 1);
        else
            result = FDataSSLServer.getCurrentVersion();
        return result;
    }
    
    public final TElSSLConnectionInfo getDataChannelSSLConnectionInfo()
    {
        TElSSLConnectionInfo result = null;
        if (FDataSSLServer == null)
            result = null;
        else
            result = FDataSSLServer.getConnectionInfo();
        return result;
    }
    
    /**
     * Sets the defaults: all six security options (63), fact mask 31, 64 list items and 65536-byte
     * blocks per step, ASCII mode, UTF-8 on, system type "WINDOWS" and no message table, which
     * must be assigned before open. The template TLS server is created last.
     */
    public TElFTPSServer()
    {
        FOnOpen = new TNotifyEvent();
        FOnCmdReceive = new TSBReceiveEvent();
        FOnCmdSend = new TSBSendEvent();
        FOnDataReceive = new TSBReceiveEvent();
        FOnDataSend = new TSBSendEvent();
        FOnTransferDataNeeded = new TSBReceiveEvent();
        FOnTransferDataAvailable = new TSBSendEvent();
        FOnTransferProgress = new TSBFTPSServerTransferProgressEvent();
        FOnTransferCompleted = new TNotifyEvent();
        FOnAbortTransfer = new TNotifyEvent();
        FOnClose = new TNotifyEvent();
        FOnUsernameReceived = new TSBFTPSServerUsernameReceivedEvent();
        FOnCommandReceived = new TSBFTPSServerCommandReceivedEvent();
        FOnCommandUnhandled = new TSBFTPSServerCommandUnhandledEvent();
        FOnCommandProcessed = new TSBFTPSServerCommandProcessedEvent();
        FOnPasswordAuth = new TSBFTPSServerPasswordAuthEvent();
        FOnBeforeSendReply = new TSBFTPSServerBeforeSendReplyEvent();
        FOnWorkingDirectoryRequest = new TSBFTPSServerDirectoryRequestEvent();
        FOnMakeDirectoryRequest = new TSBFTPSServerDirectoryRequestEvent();
        FOnRemoveDirectoryRequest = new TSBFTPSServerDirectoryRequestEvent();
        FOnRestartTransferRequest = new TSBFTPSServerRestartTransferRequestEvent();
        FOnChangeDirectoryRequest = new TSBFTPSServerDirectoryRequestEvent();
        FOnDataPortChange = new TSBFTPSServerDataPortChangeEvent();
        FOnPassiveModeRequest = new TSBFTPSServerPassiveModeRequestEvent();
        FOnDataConnectionNeeded = new TSBFTPSServerDataConnectionNeededEvent();
        FOnDataConnectionClose = new TSBFTPSServerDataConnectionCloseEvent();
        FOnFileListRequest = new TSBFTPSServerDirectoryRequestEvent();
        FOnFileListItemRequest = new TSBFTPSServerFileListItemRequestEvent();
        FOnFileListCompleted = new TNotifyEvent();
        FOnStatusRequest = new TSBFTPSServerInformationRequestEvent();
        FOnFileRetrieveRequest = new TSBFTPSServerFileRequestEvent();
        FOnFileAllocate = new TSBFTPSServerFileAllocateEvent();
        FOnFileStoreRequest = new TSBFTPSServerFileRequestEvent();
        FOnFileAppendRequest = new TSBFTPSServerFileRequestEvent();
        FOnFileInfoNeeded = new TSBFTPSServerFileInfoNeededEvent();
        FOnFileRemoveRequest = new TSBFTPSServerFileRequestEvent();
        FOnFileRenameRequest = new TSBFTPSServerFileRenameRequestEvent();
        FOnEstablishSecureConnection = new TSBFTPSServerEstablishSecureConnectionEvent();
        FOnHostRequest = new TSBFTPSServerHostRequestEvent();
        FOnExtPassiveModeRequest = new TSBFTPSServerExtPassiveModeRequestEvent();
        FOnSiteCommand = new TSBFTPSServerSiteCommandEvent();
        FActive = false;
        FPassiveMode = false;
        FExtPassiveOnly = false;
        // each spool is emptied through a one-element holder array (by-reference SetLength)
        byte[][] tmpFCommandSpool = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpFCommandSpool, 0);
        tmpFCommandSpool[0] = FCommandSpool;
        SBUtils.setLength(tmpFCommandSpool, 0);
        FCommandSpool = tmpFCommandSpool[0];
        byte[][] tmpFReplySpool = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpFReplySpool, 0);
        tmpFReplySpool[0] = FReplySpool;
        SBUtils.setLength(tmpFReplySpool, 0);
        FReplySpool = tmpFReplySpool[0];
        byte[][] tmpFDataInSpool = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpFDataInSpool, 0);
        tmpFDataInSpool[0] = FDataInSpool;
        SBUtils.setLength(tmpFDataInSpool, 0);
        FDataInSpool = tmpFDataInSpool[0];
        byte[][] tmpFDataOutSpool = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpFDataOutSpool, 0);
        tmpFDataOutSpool[0] = FDataOutSpool;
        SBUtils.setLength(tmpFDataOutSpool, 0);
        FDataOutSpool = tmpFDataOutSpool[0];
        byte[][] tmpFTransferSpool = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpFTransferSpool, 0);
        tmpFTransferSpool[0] = FTransferSpool;
        SBUtils.setLength(tmpFTransferSpool, 0);
        FTransferSpool = tmpFTransferSpool[0];
        FUsername = "";
        FSystemType = "WINDOWS";
        FLastCommand = "";
        FLastTransferCommand = "";
        FRenameFrom = "";
        FASCIIMode = true;
        FDownloadInProgress = false;
        FUploadInProgress = false;
        FTransferBlockSize = 65536;
        FTransferListItems = 64;
        FWasRNFR = false;
        FImplicitSSL = false;
        FSecurityOptions = 63;
        FControlChannelEncrypted = false;
        FClearingControlChannel = false;
        FDataChannelEncrypted = false;
        FEncryptDataChannel = false;
        FControlChannelClosed = false;
        FDataChannelStatus = TSBFTPSInternalConnectionStatus.fcisNotConnected;
        FCmdSSLServer = null;
        FDataSSLServer = null;
        // 31 enables every fact bit except UNIX.mode (32).
        FMLSDFileAttributes = 31;
        FTemporaryFileInfo = new TElFTPSServerFileInfo();
        FTemporaryFileInfo.setIncludedAttributes(FMLSDFileAttributes);
        FUseUTF8 = true;
        // reset the event handlers to empty ones
        new TNotifyEvent().fpcDeepCopy(FOnOpen);
        new TSBReceiveEvent().fpcDeepCopy(FOnCmdReceive);
        new TSBSendEvent().fpcDeepCopy(FOnCmdSend);
        new TSBReceiveEvent().fpcDeepCopy(FOnDataReceive);
        new TSBSendEvent().fpcDeepCopy(FOnDataSend);
        new TSBReceiveEvent().fpcDeepCopy(FOnTransferDataNeeded);
        new TSBSendEvent().fpcDeepCopy(FOnTransferDataAvailable);
        new TSBFTPSServerTransferProgressEvent().fpcDeepCopy(FOnTransferProgress);
        new TNotifyEvent().fpcDeepCopy(FOnAbortTransfer);
        new TNotifyEvent().fpcDeepCopy(FOnClose);
        new TSBFTPSServerCommandReceivedEvent().fpcDeepCopy(FOnCommandReceived);
        new TSBFTPSServerCommandUnhandledEvent().fpcDeepCopy(FOnCommandUnhandled);
        new TSBFTPSServerCommandProcessedEvent().fpcDeepCopy(FOnCommandProcessed);
        new TSBFTPSServerUsernameReceivedEvent().fpcDeepCopy(FOnUsernameReceived);
        new TSBFTPSServerBeforeSendReplyEvent().fpcDeepCopy(FOnBeforeSendReply);
        new TSBFTPSServerDirectoryRequestEvent().fpcDeepCopy(FOnWorkingDirectoryRequest);
        new TSBFTPSServerDirectoryRequestEvent().fpcDeepCopy(FOnMakeDirectoryRequest);
        new TSBFTPSServerDirectoryRequestEvent().fpcDeepCopy(FOnRemoveDirectoryRequest);
        new TSBFTPSServerRestartTransferRequestEvent().fpcDeepCopy(FOnRestartTransferRequest);
        new TSBFTPSServerDirectoryRequestEvent().fpcDeepCopy(FOnChangeDirectoryRequest);
        new TSBFTPSServerDataPortChangeEvent().fpcDeepCopy(FOnDataPortChange);
        new TSBFTPSServerPassiveModeRequestEvent().fpcDeepCopy(FOnPassiveModeRequest);
        new TSBFTPSServerDataConnectionNeededEvent().fpcDeepCopy(FOnDataConnectionNeeded);
        new TSBFTPSServerDataConnectionCloseEvent().fpcDeepCopy(FOnDataConnectionClose);
        new TSBFTPSServerDirectoryRequestEvent().fpcDeepCopy(FOnFileListRequest);
        new TSBFTPSServerFileListItemRequestEvent().fpcDeepCopy(FOnFileListItemRequest);
        new TNotifyEvent().fpcDeepCopy(FOnFileListCompleted);
        new TSBFTPSServerFileRequestEvent().fpcDeepCopy(FOnFileRetrieveRequest);
        new TSBFTPSServerFileRequestEvent().fpcDeepCopy(FOnFileStoreRequest);
        new TSBFTPSServerFileRequestEvent().fpcDeepCopy(FOnFileAppendRequest);
        new TSBFTPSServerFileInfoNeededEvent().fpcDeepCopy(FOnFileInfoNeeded);
        new TSBFTPSServerFileRequestEvent().fpcDeepCopy(FOnFileRemoveRequest);
        new TSBFTPSServerFileRenameRequestEvent().fpcDeepCopy(FOnFileRenameRequest);
        new TNotifyEvent().fpcDeepCopy(FOnTransferCompleted);
        new TSBFTPSServerInformationRequestEvent().fpcDeepCopy(FOnStatusRequest);
        new TSBFTPSServerEstablishSecureConnectionEvent().fpcDeepCopy(FOnEstablishSecureConnection);
        FMessageTable = null;
        FAllocateSize = 0;
        FTplServer = new TElSSLServer();
    }
    
    @Override
    public void Destroy()
    {
        super.Destroy();
        // An open session is closed first, which aborts a running transfer and frees the TLS
        // sessions. The file-info helper and the template are freed next.
        if (FActive)
            close();
        Object[] tmpFTemporaryFileInfo = new Object[1];
        tmpFTemporaryFileInfo[0] = FTemporaryFileInfo;
        SBUtils.freeAndNil(tmpFTemporaryFileInfo);
        FTemporaryFileInfo = (TElFTPSServerFileInfo) tmpFTemporaryFileInfo[0];
        Object[] tmpFTplServer = new Object[1];
        tmpFTplServer[0] = FTplServer;
        SBUtils.freeAndNil(tmpFTplServer);
        FTplServer = (TElSSLServer) tmpFTplServer[0];
    }


    /**
     * <p>Opens the server.</p>
     * <p>Call this method to start the server. You have to assign the event handlers and message table
     * before calling this method.</p> 
     */
	public final void open()
	{
		// Starts a session. It checks the license, the six required I/O handlers, the message
		// table and that the server is not open yet, then resets per-session state and spools,
		// starts TLS at once with implicit SSL, and queues the 220 greeting. Nothing is sent here;
		// sending waits for dataAvailable or for the handshake.
		try
		{
			SBUtils.checkLicenseKey();
			if(!SBUtils.getLicense().contains(TSBLicenseType.ltFTPSS))
				throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

	        // The command, data and transfer handlers are all mandatory, and the same message
	        // covers all three pairs.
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
	        // A reopened server starts clear, with no TLS, no pending close and no passive setting
	        // left over from the last session.
	        FControlChannelEncrypted = false;
	        FClearingControlChannel = false;
	        FDataChannelEncrypted = false;
	        FEncryptDataChannel = false;
	        FControlChannelClosed = false;
	        FDataChannelStatus = TSBFTPSInternalConnectionStatus.fcisNotConnected;
	        FPassiveMode = false;
	        FExtPassiveOnly = false;
	        // setLength takes the array by reference, so each spool is passed in a one-element holder
	        byte[][] spool = new byte[][] { FCommandSpool };
	        SBUtils.setLength(spool, 0);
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
	        // Marked active before the greeting, so close and dataAvailable accept calls from now
	        // on.
	        FActive = true;
	        // Implicit SSL also needs bit 2. The session is wired the same way as after AUTH, and
	        // because FControlChannelEncrypted is set, the greeting waits for the handshake.
	        if((FImplicitSSL) && ((FSecurityOptions & 2) != 0))
	        {
	            FCmdSSLServer = new TElSSLServer();
	            FCmdSSLServer.assignFromTemplate(FTplServer);
	            FCmdSSLServer.setOnReceive( new TSBReceiveEvent(this, "handleSSLServerReceive", new Class[] { TObject.class, Class.forName("[B"), int.class, TSBInteger.class }));
	            FCmdSSLServer.setOnSend( new TSBSendEvent(this, "handleSSLServerSend", new Class[] { TObject.class, Class.forName("[B") }));
	            FCmdSSLServer.setOnData( new TSBDataEvent(this, "handleSSLServerData", new Class[] { TObject.class, Class.forName("[B") }));
				FCmdSSLServer.setOnOpenConnection(new TSBOpenConnectionEvent(this, "handleSSLServerOpenConnection", new Class[] {TObject.class}));
				FCmdSSLServer.setOnCloseConnection(new TSBCloseConnectionEvent(this, "handleSSLServerCloseConnection", new Class[] {TObject.class, TSBCloseReason.class} ) );

	            if (FOnEstablishSecureConnection.method.code != null)
	                FOnEstablishSecureConnection.invoke(this, FCmdSSLServer);
	            FCmdSSLServer.open();
	            FControlChannelEncrypted = true;
	        }
	        // Same condition as the tickCounter gate. The table greeting is replaced with the
	        // evaluation template filled with the remaining days.
	        if((SBUtils.getVersion() != 0) || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
	            FMessageTable.setGreeting(String.format(open$$434$SB_EVAL_CONTENT_TPL, SBUtils.getRemainingDays())); 
	        // The greeting sets FReplySent, which processCommand clears before the first command.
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
        // close requires an open session. It aborts a running transfer, drops the login, frees
        // both TLS sessions and notifies OnClose last. Queued replies stay in FReplySpool.
        if(!FActive)
            throw new EElFTPSServerError("Server is not opened");
        if(getTransferInProgress())
        {
            abortTransfer();
            dataConnectionClosed(true);
        }
        FActive = false;
        FAuthenticated = false;
        if(FCmdSSLServer != null)
        {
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
        // Lets the host report that the data connection has ended. The new status and
        // FTransferFinished let performTransfer finish the transfer on its next step.
        FDataChannelStatus = TSBFTPSInternalConnectionStatus.fcisDisconnected;
        FTransferFinished = true;
    }

    
    /**
     * <p>Notifies the component that the data transfer has finished.</p>
     * <p>Processes the remaining transfer data and fixes the transfer size to the amount transferred so far.</p> 
     */
	
	public final void transferDataFinished()
	{
        // The host's way to end a download. Last = true flushes the ASCII tail, the total becomes
        // the bytes produced, and no more data is requested.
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
        // The single driver of the session: it reads control input, runs complete commands,
        // flushes replies and, while a transfer is in progress, advances it one step. The host
        // calls it whenever control or data input may be waiting, because the transfer advances
        // only inside this call.
        if(!FActive)
            throw new EElFTPSServerError("Server is not opened");
        readCommandData();
        processCommandData();
        sendReplyData();
        // The transfer step comes after sendReplyData, so a 150 or 125 reply is flushed before the
        // first data is sent.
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
        // Clears the one-reply guard, so the custom reply goes out even after the command already
        // replied, for example for a command that OnCommandReceived claimed with Ignore.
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
		// Copies TLS settings from another server object into the template used for later
		// sessions.
		FTplServer.assignFromTemplate(Tpl);
    }

    
    /**
     * <p>Configures the secure channels with a predefined configuration.</p>
     * @param Configuration : TLS configuration.
     * @see #assignTLSParamsFromTemplate
     */
	
	public final void configureTLS(TSBServerSSLPredefinedConfiguration Configuration)
	{
		// Applies a predefined TLS configuration to the template; sessions already open keep their
		// settings.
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
	 * Lets the host mark the session as logged in or out without USER and PASS.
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
	
	
	/**
	 * See FSecurityOptions for the meaning of the bits. The value is read as commands arrive, so a
	 * change applies from the next command on.
	 */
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
	
	
	/**
	 * A new block size changes the read and refill sizes and the eight-block spool cap from the
	 * next step on.
	 */
	public void setTransferBlockSize(int value)
	{
		FTransferBlockSize = value;
	}
	
	
	/**
	 * Event getters fill a new object from the field with fpcDeepCopy, and setters copy into the
	 * field object created in the constructor instead of replacing it.
	 */
	public TNotifyEvent getOnOpen()
	{
		TNotifyEvent result = new TNotifyEvent();
		FOnOpen.fpcDeepCopy(result);
		return result;
	}
	
	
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

	public TSBFTPSServerPasswordAuthEvent getOnPasswordAuth() {
		TSBFTPSServerPasswordAuthEvent result = new TSBFTPSServerPasswordAuthEvent();
		FOnPasswordAuth.fpcDeepCopy(result);
		return result;
	}

	public void setOnPasswordAuth(TSBFTPSServerPasswordAuthEvent Value) {
		Value.fpcDeepCopy(FOnPasswordAuth);
	}
	public TSBFTPSServerDirectoryRequestEvent getOnWorkingDirectoryRequest() {
		TSBFTPSServerDirectoryRequestEvent result = new TSBFTPSServerDirectoryRequestEvent();
		FOnWorkingDirectoryRequest.fpcDeepCopy(result);
		return result;
	}

	public void setOnWorkingDirectoryRequest(TSBFTPSServerDirectoryRequestEvent Value) {
		Value.fpcDeepCopy(FOnWorkingDirectoryRequest);
	}
	public TSBFTPSServerDirectoryRequestEvent getOnMakeDirectoryRequest() {
		TSBFTPSServerDirectoryRequestEvent result = new TSBFTPSServerDirectoryRequestEvent();
		FOnMakeDirectoryRequest.fpcDeepCopy(result);
		return result;
	}

	public void setOnMakeDirectoryRequest(TSBFTPSServerDirectoryRequestEvent Value) {
		Value.fpcDeepCopy(FOnMakeDirectoryRequest);
	}
	public TSBFTPSServerDirectoryRequestEvent getOnRemoveDirectoryRequest() {
		TSBFTPSServerDirectoryRequestEvent result = new TSBFTPSServerDirectoryRequestEvent();
		FOnRemoveDirectoryRequest.fpcDeepCopy(result);
		return result;
	}

	public void setOnRemoveDirectoryRequest(TSBFTPSServerDirectoryRequestEvent Value) {
		Value.fpcDeepCopy(FOnRemoveDirectoryRequest);
	}
	public TSBFTPSServerRestartTransferRequestEvent getOnRestartTransferRequest() {
		TSBFTPSServerRestartTransferRequestEvent result = new TSBFTPSServerRestartTransferRequestEvent();
		FOnRestartTransferRequest.fpcDeepCopy(result);
		return result;
	}

	public void setOnRestartTransferRequest(TSBFTPSServerRestartTransferRequestEvent Value) {
		Value.fpcDeepCopy(FOnRestartTransferRequest);
	}
	public TSBFTPSServerDirectoryRequestEvent getOnChangeDirectoryRequest() {
		TSBFTPSServerDirectoryRequestEvent result = new TSBFTPSServerDirectoryRequestEvent();
		FOnChangeDirectoryRequest.fpcDeepCopy(result);
		return result;
	}

	public void setOnChangeDirectoryRequest(TSBFTPSServerDirectoryRequestEvent Value) {
		Value.fpcDeepCopy(FOnChangeDirectoryRequest);
	}
	public TSBFTPSServerDataPortChangeEvent getOnDataPortChange() {
		TSBFTPSServerDataPortChangeEvent result = new TSBFTPSServerDataPortChangeEvent();
		FOnDataPortChange.fpcDeepCopy(result);
		return result;
	}

	public void setOnDataPortChange(TSBFTPSServerDataPortChangeEvent Value) {
		Value.fpcDeepCopy(FOnDataPortChange);
	}
	public TSBFTPSServerPassiveModeRequestEvent getOnPassiveModeRequest() {
		TSBFTPSServerPassiveModeRequestEvent result = new TSBFTPSServerPassiveModeRequestEvent();
		FOnPassiveModeRequest.fpcDeepCopy(result);
		return result;
	}

	public void setOnPassiveModeRequest(TSBFTPSServerPassiveModeRequestEvent Value) {
		Value.fpcDeepCopy(FOnPassiveModeRequest);
	}
	public TSBFTPSServerDataConnectionNeededEvent getOnDataConnectionNeeded() {
		TSBFTPSServerDataConnectionNeededEvent result = new TSBFTPSServerDataConnectionNeededEvent();
		FOnDataConnectionNeeded.fpcDeepCopy(result);
		return result;
	}

	public void setOnDataConnectionNeeded(TSBFTPSServerDataConnectionNeededEvent Value) {
		Value.fpcDeepCopy(FOnDataConnectionNeeded);
	}
	public TSBFTPSServerDataConnectionCloseEvent getOnDataConnectionClose() {
		TSBFTPSServerDataConnectionCloseEvent result = new TSBFTPSServerDataConnectionCloseEvent();
		FOnDataConnectionClose.fpcDeepCopy(result);
		return result;
	}

	public void setOnDataConnectionClose(TSBFTPSServerDataConnectionCloseEvent Value) {
		Value.fpcDeepCopy(FOnDataConnectionClose);
	}
	public TSBFTPSServerDirectoryRequestEvent getOnFileListRequest() {
		TSBFTPSServerDirectoryRequestEvent result = new TSBFTPSServerDirectoryRequestEvent();
		FOnFileListRequest.fpcDeepCopy(result);
		return result;
	}

	public void setOnFileListRequest(TSBFTPSServerDirectoryRequestEvent Value) {
		Value.fpcDeepCopy(FOnFileListRequest);
	}
	public TSBFTPSServerFileListItemRequestEvent getOnFileListItemRequest() {
		TSBFTPSServerFileListItemRequestEvent result = new TSBFTPSServerFileListItemRequestEvent();
		FOnFileListItemRequest.fpcDeepCopy(result);
		return result;
	}

	public void setOnFileListItemRequest(TSBFTPSServerFileListItemRequestEvent Value) {
		Value.fpcDeepCopy(FOnFileListItemRequest);
	}
	public TNotifyEvent getOnFileListCompleted() {
		TNotifyEvent result = new TNotifyEvent();
		FOnFileListCompleted.fpcDeepCopy(result);
		return result;
	}

	public void setOnFileListCompleted(TNotifyEvent Value) {
		Value.fpcDeepCopy(FOnFileListCompleted);
	}
	public TSBFTPSServerFileRequestEvent getOnFileRetrieveRequest() {
		TSBFTPSServerFileRequestEvent result = new TSBFTPSServerFileRequestEvent();
		FOnFileRetrieveRequest.fpcDeepCopy(result);
		return result;
	}

	public void setOnFileRetrieveRequest(TSBFTPSServerFileRequestEvent Value) {
		Value.fpcDeepCopy(FOnFileRetrieveRequest);
	}
	public TSBFTPSServerFileAllocateEvent getOnFileAllocate() {
		TSBFTPSServerFileAllocateEvent result = new TSBFTPSServerFileAllocateEvent();
		FOnFileAllocate.fpcDeepCopy(result);
		return result;
	}

	public void setOnFileAllocate(TSBFTPSServerFileAllocateEvent Value) {
		Value.fpcDeepCopy(FOnFileAllocate);
	}
	public TSBFTPSServerFileRequestEvent getOnFileStoreRequest() {
		TSBFTPSServerFileRequestEvent result = new TSBFTPSServerFileRequestEvent();
		FOnFileStoreRequest.fpcDeepCopy(result);
		return result;
	}

	public void setOnFileStoreRequest(TSBFTPSServerFileRequestEvent Value) {
		Value.fpcDeepCopy(FOnFileStoreRequest);
	}
	public TSBFTPSServerFileRequestEvent getOnFileAppendRequest() {
		TSBFTPSServerFileRequestEvent result = new TSBFTPSServerFileRequestEvent();
		FOnFileAppendRequest.fpcDeepCopy(result);
		return result;
	}

	public void setOnFileAppendRequest(TSBFTPSServerFileRequestEvent Value) {
		Value.fpcDeepCopy(FOnFileAppendRequest);
	}
	public TSBFTPSServerFileInfoNeededEvent getOnFileInfoNeeded() {
		TSBFTPSServerFileInfoNeededEvent result = new TSBFTPSServerFileInfoNeededEvent();
		FOnFileInfoNeeded.fpcDeepCopy(result);
		return result;
	}

	public void setOnFileInfoNeeded(TSBFTPSServerFileInfoNeededEvent Value) {
		Value.fpcDeepCopy(FOnFileInfoNeeded);
	}
	public TSBFTPSServerFileRequestEvent getOnFileRemoveRequest() {
		TSBFTPSServerFileRequestEvent result = new TSBFTPSServerFileRequestEvent();
		FOnFileRemoveRequest.fpcDeepCopy(result);
		return result;
	}

	public void setOnFileRemoveRequest(TSBFTPSServerFileRequestEvent Value) {
		Value.fpcDeepCopy(FOnFileRemoveRequest);
	}
	public TSBFTPSServerFileRenameRequestEvent getOnFileRenameRequest() {
		TSBFTPSServerFileRenameRequestEvent result = new TSBFTPSServerFileRenameRequestEvent();
		FOnFileRenameRequest.fpcDeepCopy(result);
		return result;
	}

	public void setOnFileRenameRequest(TSBFTPSServerFileRenameRequestEvent Value) {
		Value.fpcDeepCopy(FOnFileRenameRequest);
	}
	public TSBFTPSServerInformationRequestEvent getOnStatusRequest() {
		TSBFTPSServerInformationRequestEvent result = new TSBFTPSServerInformationRequestEvent();
		FOnStatusRequest.fpcDeepCopy(result);
		return result;
	}

	public void setOnStatusRequest(TSBFTPSServerInformationRequestEvent Value) {
		Value.fpcDeepCopy(FOnStatusRequest);
	}
/**
 * The HOST command handler is exposed as the virtual-host request event, and FEAT lists HOST only
 * when it is set.
 */
public TSBFTPSServerHostRequestEvent getOnVirtualHostRequest() { TSBFTPSServerHostRequestEvent result = new TSBFTPSServerHostRequestEvent(); FOnHostRequest.fpcDeepCopy(result); return result; }
public void setOnVirtualHostRequest(TSBFTPSServerHostRequestEvent Value) { Value.fpcDeepCopy(FOnHostRequest); }
public TSBFTPSServerEstablishSecureConnectionEvent getOnEstablishSecureConnection()
{ TSBFTPSServerEstablishSecureConnectionEvent result = new TSBFTPSServerEstablishSecureConnectionEvent();
	FOnEstablishSecureConnection.fpcDeepCopy(result);
	return result; }
public void setOnEstablishSecureConnection(TSBFTPSServerEstablishSecureConnectionEvent Value)
{ Value.fpcDeepCopy(FOnEstablishSecureConnection); }
public TSBFTPSServerExtPassiveModeRequestEvent getOnExtPassiveModeRequest()
{ TSBFTPSServerExtPassiveModeRequestEvent result = new TSBFTPSServerExtPassiveModeRequestEvent();
	FOnExtPassiveModeRequest.fpcDeepCopy(result);
	return result; }
public void setOnExtPassiveModeRequest(TSBFTPSServerExtPassiveModeRequestEvent Value)
{ Value.fpcDeepCopy(FOnExtPassiveModeRequest); }
public TSBFTPSServerSiteCommandEvent getOnSiteCommand() { TSBFTPSServerSiteCommandEvent result = new TSBFTPSServerSiteCommandEvent(); FOnSiteCommand.fpcDeepCopy(result); return result; }
public void setOnSiteCommand(TSBFTPSServerSiteCommandEvent Value) { Value.fpcDeepCopy(FOnSiteCommand); }
  @SuppressWarnings({"unchecked","unused"})
  private static <E extends Throwable> RuntimeException rethrow$(Throwable e) throws E {
    throw (E)e;
  }

	static 
	{
		// The month table has exactly 12 entries, indexed from 0, which listLineForFile indexes
		// with getMonth.
		String[] monthes = new String[12];
		system.fpc_initialize_array_unicodestring(monthes, 0);
		Monthes = monthes;
		open$$434$SB_EVAL_CONTENT_TPL = "Welcome to ObnoRix FTP server (this is an EVALUATION version that will expire in %d days)";
		Monthes[0] = "Jan";
		Monthes[1] = "Feb";
		Monthes[2] = "Mar";
		Monthes[3] = "Apr";
		Monthes[4] = "May";
		Monthes[5] = "Jun";
		Monthes[6] = "Jul";
		Monthes[7] = "Aug";
		Monthes[8] = "Sep";
		Monthes[9] = "Oct";
		Monthes[10] = "Nov";
		Monthes[11] = "Dec";
	}
}
